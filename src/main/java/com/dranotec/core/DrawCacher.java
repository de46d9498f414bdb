package com.dranotec.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class DrawCacher extends BoltObject {

	private Stage camera;
	private TextureTarget frameBuffer;
	private DrawableObject cacheNode;
	private NodeState lastState;
	private int lastFrame = -1;
	private float cachedWidth;
	private float cachedHeight;
	private boolean rendering;
	private int fixedWidth;
	private int fixedHeight;
	private boolean fixedSize;
	private boolean stale;
	private boolean needsClear;
	private float contentWidth;
	private float contentHeight;
	private DrawCacher parentCacher;
	private ArrayList childCachers;
	private ArrayList scissorRects;

	public DrawCacher() {
		super("CDrawCacher");

		camera = new Stage("cam", -1, -1);
		camera.fitToScreen = false;
		frameBuffer = null;
		cacheNode = DrawableObject.obtain("obj");
		lastState = null;
		cachedWidth = cachedHeight = -1;
		fixedWidth = fixedHeight = -1;
		fixedSize = stale = needsClear = false;
		parentCacher = null;
		contentWidth = contentHeight = -1;
		childCachers = null;
		scissorRects = null;
	}

	private DrawCacher(int width, int height, boolean fixed) {
		this();
		fixedWidth = width;
		fixedHeight = height;
		fixedSize = fixed;
	}

	private DrawCacher(DrawCacher source) {
		this();
		fixedWidth = source.fixedWidth;
		fixedHeight = source.fixedHeight;
		fixedSize = source.fixedSize;
		parentCacher = source;
	}

	@Override
	public final void initialize() {
		if (initialized) {
			return;
		}
		super.initialize();
		
		rendering = true;
		lastState = new NodeState(this, (DrawableObject)parent);

		if (fixedWidth != -1
				&& fixedHeight != -1) {
			frameBuffer = Engine.getCurrentScene().obtainHandle(fixedWidth, fixedHeight);
			cacheNode.graphics.setAsset(Asset.createManual("asset", AssetType.TEXTURE, frameBuffer));
		}
		((DrawableObject)parent).handleDrawEvent = true;
		parent.throwEventsToComponents = true;
		
		if (parentCacher != null) {
			if (parentCacher.childCachers == null) {
				parentCacher.childCachers = new ArrayList();
				parentCacher.scissorRects = new ArrayList();
			}
			parentCacher.childCachers.add(this);
		}
	}

	@Override
	public final void dispose() {
		if (parentCacher != null) {
			parentCacher.stale = true;
			parentCacher.needsClear = true;
			parentCacher.childCachers.remove(this);
			Iterator iter = parentCacher.childCachers.iterator();
			while (iter.hasNext()) {
				DrawCacher cacher = (DrawCacher)iter.next();
				cacher.stale = true;
			}
		}
		else if (frameBuffer != null) {
			Scene scene = Engine.getCurrentScene();
			if (scene != null) {
				scene.releaseHandle(frameBuffer);
			}
			frameBuffer = null;
		}
		cacheNode.dispose();
		super.dispose();
	}

	@Override
	public final void handleEvent(Event event) {
		if (!event.isThrown()) {
			if (event.message.equals("draw_start")) {
				if (parentCacher != null) {
					if (frameBuffer != parentCacher.frameBuffer) {
						frameBuffer = parentCacher.frameBuffer;
						cacheNode.graphics.clear();
						cacheNode.graphics.setAsset(Asset.createManual("asset", AssetType.TEXTURE, frameBuffer));
					}
					event.data = true;
					event.cancel();
					return;
				}
				else if (rendering) {
					if (scissorRects != null) {
						scissorRects.clear();
					}

					Scene scene = Engine.getCurrentScene();
					DrawableObject parentNode = (DrawableObject)parent;
					NodeState savedState = new NodeState(this, parentNode);
					boolean rebuild = lastState.matches(savedState);

					// check buffer scale and reacquire if necessary
					float parentWidth = parentNode.getScaledWidth();
					float parentHeight = parentNode.getScaledHeight();
					if (contentWidth == -1) {
						contentWidth = parentWidth;
					}
					if (contentHeight == -1) {
						contentHeight = parentHeight;
					}
					if (fixedSize) {
						parentWidth = fixedWidth = Display.getWidth2();
						parentHeight = fixedHeight = Display.getHeight2();
					}
					if (parentCacher != null) {
						if (frameBuffer != parentCacher.frameBuffer) {
							frameBuffer = parentCacher.frameBuffer;
							cacheNode.graphics.clear();
							cacheNode.graphics.setAsset(Asset.createManual("asset", AssetType.TEXTURE, frameBuffer));
						}
					}
					else {
						if (parentWidth != cachedWidth
								|| parentHeight != cachedHeight) {
							if (cachedWidth == -1 
									&& cachedHeight == -1) {
								// first time through, just acquire the handle and force a rebuild
								rebuild = false;
							}
							if (frameBuffer != null) {
								scene.removeHandle(frameBuffer);
							}
							frameBuffer = scene.obtainHandle((int)Math.ceil(parentWidth), (int)Math.ceil(parentHeight));
							cachedWidth = parentWidth;
							cachedHeight = parentHeight;
							cacheNode.graphics.clear();
							cacheNode.graphics.setAsset(Asset.createManual("asset", AssetType.TEXTURE, frameBuffer));
						}
					}

					// update and adjust cached handle as necessary
					if (!rebuild
							|| stale) {
						stale = false;

						// setup the camera for the frame buffer we're writing
						if (fixedWidth == -1
								&& fixedHeight == -1) {
							camera.location.set(parentNode.location.getX(), parentNode.location.getY());
						}
						camera.setSize(frameBuffer.getWidth3(), frameBuffer.getHeight3());
						camera.boundsDirty = false;
						camera.computeBounds(); // forces the camera to apply its settings
						camera.updateView(); // forces the camera to apply its settings
						camera.restoreProjection(); // forces the camera to apply its settings

						// change render target
						TextureTarget holder = scene.getActiveHandle();
						scene.setActiveHandle(frameBuffer);

						// render the node to the frame buffer
						Engine.batch.setShader(null);
						Engine.beginBatch();

						if (parentCacher != null
								|| childCachers != null) {
							// clear cache once to prevent previous frames from previous nodes from showing
							if (needsClear) {
								needsClear = false;
								Gdx.gl.glClearColor(0, 0, 0, 0);
								Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
							}

							// clip node to portion of frame buffer that is changing
							Engine.batch.flush(); // flush before enabling scissor
							int x = (int)Math.floor((lastState.positionX + ((float)camera.getScaledWidth() / 2.0f) - (contentWidth / 2.0f))
									- lastState.originX) - 1;
							int y = (int)-Math.floor((lastState.positionY - ((float)camera.getScaledHeight() / 2.0f) + (contentHeight / 2.0f))
									- lastState.originY) - 1 - 48;
							int w = (int)Math.ceil(contentWidth) + 48 + 2;
							int h = (int)Math.ceil(contentHeight) + 48 + 2;
							if (scissorRects != null) {
								scissorRects.add(new int[] { -1, x, y, w, h });
							}
							Gdx.gl.glScissor(x, y, w, h);
							Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);

							Gdx.gl.glClearColor(0, 0, 0, 0);
							Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

							Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
							Engine.batch.flush(); // flush after disabling scissor
						}
						else {
							// clear cache to prevent previous frames from previous nodes from showing
							Gdx.gl.glClearColor(0, 0, 0, 0);
							Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
						}

						// cache to frame buffer
						rendering = false;
						parentNode.draw(camera);
						rendering = true;
						Engine.endAllBatches();

						// reset the default camera
						Stage prevCam = Engine.getCamera(((DrawableObject)getRoot()).cameraId);
						prevCam.boundsDirty = false;
						prevCam.computeBounds(); // forces the camera to apply its settings
						prevCam.updateView(); // forces the camera to apply its settings
						prevCam.restoreProjection(); // forces the camera to apply its settings

						// put things back in order
						scene.setActiveHandle(holder);
						lastState = savedState;
					}

					int oldSrc = Engine.batch.getBlendSrcFunc();
					int oldDst = Engine.batch.getBlendDstFunc();
					if (childCachers != null) {
						// setup the camera for the frame buffer we're writing
						camera.setSize(frameBuffer.getWidth3(), frameBuffer.getHeight3());
						camera.boundsDirty = false;
						camera.computeBounds(); // forces the camera to apply its settings
						camera.updateView(); // forces the camera to apply its settings
						camera.restoreProjection(); // forces the camera to apply its settings

						// change render target
						TextureTarget holder = scene.getActiveHandle();
						scene.setActiveHandle(frameBuffer);

						// render the node to the frame buffer
						Engine.batch.setShader(null);
						Engine.beginBatch();

						// punch holes with transparent pixels for siblings
						Integer ii = (Integer)getAttribute("cacher_child_index");
						if (ii == null) {
							childCachers.add(this);
						}
						else if (ii < childCachers.size()) {
							childCachers.add(ii, this);
						}
						else {
							childCachers.add(this);
						}

						// cache background into parent
						DrawableObject currNode;
						for (int i = 0; i < childCachers.size(); i++) {
							((DrawCacher)childCachers.get(i)).
							setAttribute("cacher_child_index", i);
						}
						Collections.sort(childCachers);
						for (int i = 0; i < childCachers.size(); i++) {
							// change layer and draw
							DrawCacher currCacher = (DrawCacher)childCachers.get(i);
							currNode = (DrawableObject)currCacher.parent;
							currNode.invisible = false;

							// check whether or not to redraw
							NodeState currState = new NodeState(this, currNode);
							boolean currRebuild;
							if ((!(currRebuild = currCacher.lastState.matches(currState))
									|| currCacher.stale)
									|| (Integer)currCacher.getAttribute("cacher_child_index") != i) {
								currCacher.setAttribute("cacher_child_index", i);
								currCacher.stale = false;

								// draw empty space for transparent pixels
								int x = (int)Math.floor((currCacher.lastState.positionX + ((float)camera.getScaledWidth() / 2.0f) - (currCacher.contentWidth / 2.0f))
										- currCacher.lastState.originX) - 1;
								int y = (int)-Math.floor((currCacher.lastState.positionY - ((float)camera.getScaledHeight() / 2.0f) + (currCacher.contentHeight / 2.0f))
										- currCacher.lastState.originY) - 1 - 48;
								int w = (int)Math.ceil(currCacher.contentWidth) + 48 + 2;
								int h = (int)Math.ceil(currCacher.contentHeight) + 48 + 2;
								scissorRects.add(new int[] { i, x, y, w, h });
								Gdx.gl.glScissor(x, y, w, h);
								Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
								Gdx.gl.glClearColor(0, 0, 0, 0);
								Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
								Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
								currCacher.lastState = currState;
								currCacher.contentWidth = ((DrawableObject)currCacher.parent).getScaledWidth();
								currCacher.contentHeight = ((DrawableObject)currCacher.parent).getScaledHeight();
							}
						}

						// draw back on top of scissored areas driven by redrawn elements
						Engine.batch.setBlendFunction(-1, -1);
						Gdx.gl.glBlendFuncSeparate(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
						for (int i = 0; i < scissorRects.size(); i++) {
							int[] rect = (int[])scissorRects.get(i);
							for (int j = 0; j < childCachers.size(); j++) {
								DrawCacher currCacher = (DrawCacher)childCachers.get(j);
								if (j != rect[0]) {
									// avoid drawing the same cacher twice in one frame
									if (currCacher.lastFrame != Engine.getDrawFrames()) {
										int x = (int)Math.floor((currCacher.lastState.positionX + ((float)camera.getScaledWidth() / 2.0f) - (currCacher.contentWidth / 2.0f))
												- currCacher.lastState.originX) - 1;
										int y = (int)-Math.floor((currCacher.lastState.positionY - ((float)camera.getScaledHeight() / 2.0f) + (currCacher.contentHeight / 2.0f))
												- currCacher.lastState.originY) - 1 - 48;
										int w = (int)Math.ceil(currCacher.contentWidth) + 48 + 2;
										int h = (int)Math.ceil(currCacher.contentHeight) + 48 + 2;
										DrawableObject currObj = (DrawableObject)currCacher.parent;
										// don't draw if outside scissored area
										if (!(x > (rect[1] + rect[3])
												|| (x + w) < rect[1]
														|| y > (rect[2] + rect[4])
																|| (y + h) < rect[2])) {
											currObj.draw(camera);
											currCacher.lastFrame = Engine.getDrawFrames();
										}
									}
								}
								else {
									DrawableObject currObj = (DrawableObject)currCacher.parent;
									currObj.draw(camera);
									currCacher.lastFrame = Engine.getDrawFrames();
								}
							}
						}
						childCachers.remove(this);
						// capture all the draw calls into the render target
						Engine.endAllBatches();

						// reset the default camera
						Stage prevCam = Engine.getCamera(((DrawableObject)getRoot()).cameraId);
						prevCam.boundsDirty = false;
						prevCam.computeBounds(); // forces the camera to apply its settings
						prevCam.updateView(); // forces the camera to apply its settings
						prevCam.restoreProjection(); // forces the camera to apply its settings

						// put things back in order
						scene.setActiveHandle(holder);
					}

					// translate the node with the frame buffer we're showing
					if (fixedWidth == -1
							&& fixedHeight == -1) {
						cacheNode.location.set(parentNode.location.getX(), parentNode.location.getY());
					}
					cacheNode.scale.set(1, -1);
					
					// draw node with premultiplied alpha
					Engine.batch.setBlendFunction(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
					cacheNode.draw(Engine.getCamera(((DrawableObject)getRoot()).cameraId));
					Engine.batch.setBlendFunction(oldSrc, oldDst);

					// remember the size drawn this frame
					contentWidth = parentNode.getScaledWidth();
					contentHeight = parentNode.getScaledHeight();

					event.data = true;
					event.cancel();
				}
			}
			else if (event.message.equals("draw_cache_dirty")) {
				stale = true;
				event.cancel();
			}
		}
		// overriding component rethrowing
		if (!event.isConsumed()) {
			super.handleEvent(event);
		}
	}

}
