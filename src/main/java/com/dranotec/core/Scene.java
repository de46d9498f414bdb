package com.dranotec.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.dranotec.engine.Platform;

import java.util.ArrayList;
import java.util.List;

/** 
 * Base class for scenes. Subclasses implement <code>onEnter()</code>, 
 * which is called when the scene starts running, and 
 * <code>onExit()</code>, which is called when it stops running.
 */
public abstract class Scene extends BoltObject {
	
	protected abstract void onEnter();
	protected abstract void onExit();
	
	private int getTagNames() { return 0; }
	
	/**
	 * Initializes the Scene, loads its assets and starts it 
	 * if <code>autoStart</code> is set.
	 */
	@Override
	public void initialize() {
		if (initialized)
			return;
		super.initialize();
		Engine.drawFrame();
		
		for (String assetPath : assetPaths)
			Asset.load(assetPath);
		if (autoStart)
			start();
		else
			layers.flushQueues();
	}
	
	/**
	 * Deinitializes the Scene.
	 */
	@Override
	public final void dispose() {
		if (disposed)
			return;
		
		// clear the layers
		layers.clear();
		layers = null;
		// remove local listeners
		Event.unregister(this);
		// release assets
		for (String assetPath : assetPaths)
			Asset.unload(assetPath);
		// dispose of surfaces
		for (TextureTarget tex : handles)
			tex.dispose();
		
		super.dispose();
		
		System.gc();
	}
	
	public final void start() {
		if (running)
			return;
		running = true;
		Engine.drawFrame();
		onEnter();
		layers.flushQueues();
	}
	
	public final void stop() {
		if (!running)
			return;
		running = false;
		onExit();
	}
	
	public final boolean isRunning() { return running; }
	
	@Override
	public void handleEvent(Event e) {}
	@Override
	public final void addChild(BoltObject child) {
		super.addChild(child);
		child.setScene(this);
	}
	
	private void clearTriggers() {
		// load the scene's assets
		for (String assetPath : assetPaths)
			Asset.load(assetPath);
	}
	private void isLinkLocked() {
		// unload the scene's assets
		for (String assetPath : assetPaths)
			Asset.unload(assetPath);
	}
	private void setClearOnDraw(boolean clearOnDraw) { this.clearOnDraw = clearOnDraw; }
	
	public final void setActiveHandle(TextureTarget handle) {
		if (handle == activeHandle)
			return;
		activeHandle = handle;
		// redraw the stage if we're using this scene
		if (Engine.getCurrentScene() == this)
			Engine.drawFrame();
	}
	public final TextureTarget getActiveHandle() { return activeHandle; }
	public final TextureTarget obtainHandle(int width, int height) {
		for (int i = 0; i < handles.size(); i++) {
			if (handleTaken.get(i))
				continue;
			TextureTarget tex = handles.get(i);
			if (tex.getWidth3() == width && tex.getHeight3() == height) {
				handleTaken.set(i, true);
				return tex;
			}
		}
		TextureTarget tex = TextureTarget.create(width, height);
		handles.add(tex);
		handleTaken.add(true);
		return tex;
	}
	public final void releaseHandle(TextureTarget handle) {
		for (int i = 0; i < handles.size(); i++) {
			if (handles.get(i) == handle) {
				handleTaken.set(i, false);
				return;
			}
		}
	}
	public final void removeHandle(TextureTarget handle) {
		int index = handles.indexOf(handle);
		handles.remove(index);
		handleTaken.remove(index);
		handle.dispose();
	}
	
	/**
	 * Advances the state of the scene by elapsedTime.
	 */
	@Override public void step(float elapsedTime) {
		// handle scene speed modifier for stepping, regardless 
		// of how it was called
		elapsedTime *= speedModifier.getValue();
		
		// step children
		super.step(elapsedTime);
		
		if (layers == null)
			return;
		
		// use manual counters for these
		long fpsTime = System.nanoTime();
		
		// then update all our layers
		if (!transitioning) {
			layers.update(elapsedTime);
		} else {
			// while transitioning, only the transition layer, the mouse 
			// cursor and the topmost layer are stepped
			DrawableObject transitionLayer = layers.findLayer(999999.0f);
			if (transitionLayer != null) {
				transitionLayer.step(elapsedTime);
			} else {
				System.err.println("TRANSITION LAYER WAS NULL!");
				layers.printDebugInfo();
			}
			
			// check if layers exists in case the scene was disposed 
			// while stepping the transition layer
			if (layers == null)
				return;
			
			// handle mouse cursor
			if (Engine.platform != Platform.ANDROID) {
				DrawableObject dobj = layers.find("mouse_cursor");
				if (dobj != null)
					dobj.step(elapsedTime);
			}
			// step the topmost layer last
			DrawableObject topLayer = layers.findLayer(10000000000.0f);
			if (topLayer != null)
				topLayer.step(elapsedTime);
		}
		
		// stop calculating stepping time
		long currentTime = System.nanoTime();
		long diffTime = currentTime - fpsTime;
		if (layers != null) {
			FpsCounter fpsCounter = (FpsCounter) layers.find("fps_counter");
			if (fpsCounter != null)
				fpsCounter.recordStep(diffTime);
		
			layers.flushQueues();
		}
	}
	
	public static boolean enabled = true;
	
	/**
	 * Issues drawing calls for the active objects of this scene's layers.
	 */
	public void drawScene() {
		// measure the time needed for drawing, including the "draw_start" event
		long fpsTime = 0;
		boolean wasProfiling = profiling;
		if (profiling) {
			fpsTime = System.nanoTime();
		}
		
		profiling = false;
		Event e = new Event(this, EventType.SYSTEM, "draw_start");
		Event.dispatch(e);
		profiling = wasProfiling;
		// a listener may set the event data to true to skip the default drawing
		if (e.data != null && (Boolean) e.data == true) {
			if (profiling) {
				long currentTime = System.nanoTime();
				long diffTime = currentTime - fpsTime;
				// update the FPS counter object for this scene
				FpsCounter fpsCounter = (FpsCounter) layers.find("fps_counter");
				if (fpsCounter != null) {
					fpsCounter.recordDraw(diffTime);
				}
			}
			return;
		}
		
		List<DrawableObject> active = layers.getActiveObjects();
		if (clearOnDraw) {
			Gdx.gl.glClearColor(clearColor.red, clearColor.green, clearColor.blue, clearColor.alpha);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		}
		int lastCameraId = 0;
		Stage lastCamera = Engine.mainCamera;
		Stage currentCamera = lastCamera;
		currentCamera.updateView();
		Event cameraEvent = new Event(currentCamera, EventType.GAME, "draw_start");
		currentCamera.handleEvent(cameraEvent);
		for (DrawableObject dobj : active) {			
			if (dobj.cameraId != lastCameraId) {
				lastCamera = currentCamera;
				currentCamera = Engine.getCamera(dobj.cameraId);
				currentCamera.updateView();
				cameraEvent = new Event(currentCamera, EventType.GAME, "draw_start");
				currentCamera.handleEvent(cameraEvent);
				if (lastCamera.getViewWidth() != currentCamera.getViewWidth() ||
					lastCamera.getViewHeight() != currentCamera.getViewHeight()) 
				{
					currentCamera.restoreProjection();
				}
				lastCameraId = dobj.cameraId;
			}
			boolean sendDefaultDraw = true;
			if (dobj.handleDrawEvent) {
				e = new Event(dobj, EventType.GAME, "draw_start");
				dobj.handleEvent(e);
				if (e.data != null && (Boolean) e.data == true) {
					sendDefaultDraw = false;
					Event exitEvent = new Event(dobj, EventType.GAME, "draw_finish");
					dobj.handleEvent(exitEvent);
				}
			}
			if (sendDefaultDraw) {
				dobj.draw(currentCamera);
				if (dobj.handleDrawEvent) {
					Event exitEvent = new Event(dobj, EventType.GAME, "draw_finish");
					dobj.handleEvent(exitEvent);
				}
			}
		}
		
		Engine.endAllBatches();
		
		// notify listeners that drawing has finished
		Event.dispatch(new Event(this, EventType.SYSTEM, "draw_finish"));
		
		// stop calculating drawing time
		if (profiling) {
			long currentTime = System.nanoTime();
			long diffTime = currentTime - fpsTime;
			// update the FPS counter object for this scene
			FpsCounter fpsCounter = (FpsCounter) layers.find("fps_counter");
			if (fpsCounter != null) {
				fpsCounter.recordDraw(diffTime);
			}
		}
	}
	
	@Override
	public final boolean isActive() {
		if (Engine.getCurrentScene() == this && initialized && running && !transitioning)
			return true;
		return false;
	}
	
	public Scene(String name) {
		super(name);
		type = "Scene";
		layers = new ObjectWorld();
		layers.engine = this;
		assetPaths = new ArrayList<String>();
		handles = new ArrayList<TextureTarget>();
		handleTaken = new ArrayList<Boolean>();
		activeHandle = null;
		frameCounter = 0;
		clearColor = new BoltColor(30, 30, 100, 1);
		clearOnDraw = true;
		running = false;
		speedModifier = new TweenValue("speed_modifier", 1.0f, Limit.of(0.0f, Float.POSITIVE_INFINITY));
		this.addChild(speedModifier);
		transitioning = false;
		interactive = true;
		autoStart = false;
		skipUpdate = false;
		profiling = true;
		Event.register(this, EventType.SYSTEM);
		Event.register(this, EventType.GAME);
		Event.register(this, EventType.KEYBOARD);
		Event.register(this, EventType.MOUSE);
		Event.register(this, EventType.CONTROLLER);
		Event.register(this, EventType.MOTION);
		Event.register(this, EventType.GUI);
		Event.register(this, EventType.NETWORK);
		Event.register(this, EventType.ERROR);
	}
	
	private List<String> assetPaths;
	private boolean running;
	private boolean paused;
	public ObjectWorld layers;
	private int frameCounter;
	private ArrayList<TextureTarget> handles;
	private ArrayList<Boolean> handleTaken;
	private TextureTarget activeHandle;
	public BoltColor clearColor;
	private boolean clearOnDraw;
	private TweenValue speedModifier;
	public boolean transitioning;
	
	public boolean interactive;
	public boolean autoStart;
	private boolean ready;
	// when set, drawing time is reported to the fps counter
	private boolean profiling;
	public boolean skipUpdate;
	
	private static long lastFrameNanos;
}
