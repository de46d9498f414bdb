/*
 * Holds an ordered list of texture frames taken from a texture or sprite asset, moves a fractional
 * frame position forward over time, and draws the current frame through the shared sprite batch.
 * update advances the position by playSpeed*delta/frameDelay and then wraps it or clamps it. It
 * fires loop, stop and per-frame tag events to the owner, and also engine-wide when broadcast is
 * set, and it caches the frame's texture, size, origin and zoom scales whenever the whole frame
 * index changes. The draw methods rebuild that cache when it is empty, so a sprite can be drawn
 * before any update. Copies share frame objects but get their own lists, tags and no owner, while
 * save and load write and read the name, asset and playback state as tagged data.
 */
package com.dranotec.engine;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A Sprite handles the drawing of {@link Asset}s with the power of concatenated {@link Matrix4}s.
 * Includes features such as zoom-handling and animation.
 */
public final class Sprite extends Copyable {
	
	private static void initStatics() {
	}
	
	////////////////////////////////////////////////////////////////
	
	/*
	 * Static constructors.
	 */
	
	/**
	 * Creates a new Sprite with arbitrary {@link Asset} using either {@link AssetType#TEXTURE} or {@link AssetType#SPRITE} asset type.
	 * Sprite copies are generated where necessary.
	 * 
	 * @param name The instance name to give the Sprite.
	 * @param asset The base {@link Asset} of type {@link AssetType#TEXTURE} or {@link AssetType#SPRITE}.
	 * @return A new Sprite using the provided {@link Asset}.
	 */
	public static Sprite create(String name, Asset asset) {
		// A null asset skips both branches and falls through to the error reporting below.
		if(asset != null) {
			// A texture asset becomes a one-frame sprite built directly from its first item, with
			// frameDelays left null.
			if(asset.getType() == AssetType.TEXTURE) {
				return new Sprite(name, asset);
			} else if(asset.getType() == AssetType.SPRITE) {
				// A sprite asset holds a template Sprite as its first item, and the result is a
				// copy of it, so the template's playback state is not shared, only its frame
				// objects.
				Sprite source = (Sprite)asset.getItem(0);
				Sprite s = (Sprite)source.copyInto(null);
				// copyInto copies the template's name, so the requested instance name has to be
				// set afterwards.
				s.name = name;
				return s;
			}
		}
		
		// Any other asset type, or null, is reported on stderr with a stack trace of the calling
		// site and in the engine log, and the caller receives null.
		System.err.println("ATTEMPT TO CREATE SPRITE WITH NULL/WRONG ASSET!");
		
		new Exception().printStackTrace();
		
		// The two messages differ so the log shows whether the asset was missing or of the wrong
		// type, and asset.getType() is only reached when asset is non-null.
		if(asset == null) Log.log("ATTEMPT TO CREATE SPRITE WITH NULL ASSET! (Sprite name: "+name+", asset: "+asset+")");
		else Log.log("ATTEMPT TO CREATE SPRITE WITH WRONG ASSET TYPE! (Sprite name: "+name+", asset: "+asset+", asset type: "+asset.getType()+")");
		
		return null;
	}
	
	/**
	 * Builds a sprite in its idle state. Only a texture asset pre-fills the frame list; every
	 * other case, including the null asset used by load, starts with empty frame and delay lists
	 * to be filled later.
	 */
	private Sprite(String name, Asset asset) {
		this.name = name;
		this.asset = asset;
		
		if(asset != null && asset.getType() == AssetType.TEXTURE) {
			frames = new ArrayList();
			frames.add((ManagedTexture)asset.getItem(0));
			// A single texture has no delays, and update and play both return before reading
			// frameDelays when there is only one frame.
			frameDelays = null;
		} else {
			frames = new ArrayList();
			frameDelays = new ArrayList();
		}
		
		currentFrame = 0;
		// Starting at 1 keeps update's playSpeed*delta/frameDelay finite until a real delay has
		// been read.
		frameDelay = 1f;
		// lastFrame 0 with currentFrameObject null means the render cache is empty. The draw
		// methods fill it on first use, and update refills it only when the whole frame index
		// moves away from the one recorded here.
		lastFrame = 0;
		currentFrameObject = null;
		texture = null;
		frameWidth = frameHeight = 0;
		originX = originY = 0;
		scaleX = scaleY = scale = 1;
		tempPosition = new Vector3();
		
		playSpeed = 1f;
		playing = false;
		looping = true;
		
		owner = null;
		advanceOnDraw = false;
		
		frameTags = null;
		broadcast = false;
	}
	
	////////////////////////////////////////////////////////////////
	
	/*
	 * Important variables.
	 */
	
	private Asset asset;
	/**
	 * frames holds ManagedTexture objects, and frameDelays holds one Float per frame under the
	 * same index; frameDelays is null for single-texture sprites.
	 */
	private List frames, frameDelays;
	
	private boolean playing;
	/**
	 * currentFrame is fractional: its integer part selects the frame and the fraction builds up
	 * progress toward the next one. frameDelay is the delay last read in play or update.
	 */
	private float currentFrame, frameDelay;
	/**
	 * Whole frame index that update last computed the render cache for.
	 */
	private int lastFrame;
	/**
	 * Cached frame object with its texture, size, origin and scales below; null means the cache
	 * must be rebuilt before drawing.
	 */
	private ManagedTexture currentFrameObject;
	private Texture texture;
	private int frameWidth, frameHeight;
	/**
	 * Origins are half the frame size times zoom and the scales equal zoom, except along an axis
	 * whose frame size is 1, where the origin is 0.5 and the scale is 1.
	 */
	private float originX, originY, scaleX, scaleY, scale;
	
	////////////////////////////////////////////////////////////////
	
	public final Asset getAsset() {return asset;}
	
	/**
	 * If no existing asset is loaded into this Sprite, provide one.
	 * 
	 * @param asset
	 */
	public final void setAsset(Asset asset) {
		// Only the first non-null asset is kept; later calls are ignored, and the frames are not
		// rebuilt from the new asset.
		if(this.asset == null) this.asset = asset;
	}
	
	/**
	 * Returns the sprite width of the current frame.
	 * 
	 * @return The sprite's frame width.
	 */
	public final int getWidth() {
		// Reads the frame straight from currentFrame rather than from the cache, so the result
		// follows the position even before update or a draw has refreshed the cache.
		ManagedTexture mt = (ManagedTexture)frames.get((int)Math.floor(currentFrame));
		int w = mt.getWidth2();
		int h = mt.getHeight2();
		
		// A frame one pixel high but wider than that is divided by zoom instead of multiplied. For
		// example, with zoom 2 a 64x1 frame reports 32, while a 64x32 frame reports 128.
		return h == 1 && w != 1 ? (int)((float)w / DisplayManager.zoom) : (int)((float)w * DisplayManager.zoom);
	}
	
	/**
	 * Returns the sprite height of the current frame.
	 * 
	 * @return The sprite's frame height.
	 */
	public final int getHeight() {
		ManagedTexture mt = (ManagedTexture)frames.get((int)Math.floor(currentFrame));
		int w = mt.getWidth2();
		int h = mt.getHeight2();

		// Mirrors getWidth: a frame 1 pixel wide and taller than that divides its height by zoom.
		// For example, with zoom 2 a 1x40 frame gives 20 and a 10x40 frame gives 80.
		return w == 1 && h != 1 ? (int)((float)h / DisplayManager.zoom) : (int)((float)h * DisplayManager.zoom);
	}
	
	/**
	 * Returns the greatest width of all frames.
	 * 
	 * @return The sprite's maximum frame width.
	 */
	private int getMaxWidth() {
		// Starting at -1 means an empty frame list returns -1.
		int max = -1;
		ManagedTexture mt;
		int w;
		
		for(int i = 0; i < frames.size(); i++) {
			mt = (ManagedTexture)frames.get(i);
			if((w = mt.getWidth2()) > max) max = w;
		}
		
		return max;
	}
	
	/**
	 * Returns the greatest height of all frames.
	 * 
	 * @return The sprite's maximum frame height.
	 */
	private int getMaxHeight() {
		// Starting at -1 means an empty frame list returns -1.
		int max = -1;
		ManagedTexture mt;
		int h;
		
		for(int i = 0; i < frames.size(); i++) {
			mt = (ManagedTexture)frames.get(i);
			if((h = mt.getHeight2()) > max) max = h;
		}
		
		return max;
	}
	
	/**
	 * Returns the frame count.
	 * 
	 * @return The sprite's frame count.
	 */
	public final int getFrameCount() {return frames.size();}
	
	/**
	 * Returns the frame position such that 0 <= x <= {@link #getFrameCount()}.
	 * 
	 * @return The {@link Sprite}'s animation frame position.
	 */
	public final int getCurrentFrameIndex() {return (int)currentFrame;}
	
	/**
	 * Returns the frame position such that 0 <= x <= {@link #getFrameCount()}.
	 * 
	 * @return The {@link Sprite}'s animation frame position.
	 */
	private float getFramePosition() {return currentFrame;}
	
	/**
	 * Returns the current sprite frame.
	 * 
	 * @return The current {@link ManagedTexture} sprite frame.
	 */
	private ManagedTexture getCurrentFrame() {return (ManagedTexture)frames.get((int)currentFrame);}
	
	/**
	 * Returns a copy of the current sprite frame list. Altering the copy will not alter the Sprite.
	 * 
	 * @return A copy of the current {@link Sprite}'s frames.
	 */
	private ArrayList copyFrames() {return new ArrayList(frames);}
	
	/**
	 * Returns whether or not current animation is playing.
	 * 
	 * @return Whether the sprite is playing.
	 */
	private boolean isPlaying() {return playing;}
	
	/**
	 * Start playing the animation.
	 */
	public final void play() {
		// playing is set before the early returns, so even a one-frame sprite reports itself as
		// playing.
		playing = true;
		
		int fCount = frames.size();
		
		// A single frame never animates, so no delay lookup or play event is needed.
		if(fCount == 1) return;
		// A position at or past the end is pulled back by one length only, for example 5.3 in a
		// 5-frame sprite becomes 0.3, so the delay lookup below reads a valid index.
		if(currentFrame >= fCount) currentFrame -= fCount;
		
		// Reached only with several frames and no delay list; the problem is logged and no play
		// event is sent.
		if(frameDelays == null) {
			System.err.println("The asset does not have frame delays loaded: "+asset.getName());
			Log.log("The asset does not have frame delays loaded: "+asset.getName());
			return;
		}
		
		// Loads the delay of the frame being resumed so that update's first step uses it.
		frameDelay = (Float)frameDelays.get((int)currentFrame);
		
		// Events go to the owner first and, when broadcast is set, to the engine-wide dispatcher
		// as well. The same pattern is used for stop, loop and tag events.
		if(owner != null) {
			Event e = new Event(owner, EventType.GAME, "animation_play", name);
			owner.handleEvent(e);
			if(broadcast) Event.dispatch(e);
		}
	}
	
	/**
	 * Jump to the given frame and start playing from there.
	 * 
	 * @param frame
	 */
	public final void setFrame(int frame) {
		// An out-of-range frame is ignored entirely, including the call to play().
		if(frame >= 0 && frame < frames.size()) {
			currentFrame = frame;
			// Going through play() reloads that frame's delay and fires animation_play.
			play();
		}
	}
	
	/**
	 * Stop playing the animation.
	 */
	public final void stop() {
		playing = false;
		
		if(owner != null) {
			Event e = new Event(owner, EventType.GAME, "animation_stop", name);
			owner.handleEvent(e);
			if(broadcast) Event.dispatch(e);
		}
	}
	
	/**
	 * Stop playing the animation at a certain frame.
	 */
	public final void stopAtFrame(int frame) {
		// An invalid frame leaves the position unchanged, but the animation still stops and the
		// stop event still fires.
		if(frame >= 0 && frame < frames.size()) currentFrame = frame;
		
		playing = false;
		
		if(owner != null) {
			Event e = new Event(owner, EventType.GAME, "animation_stop", name);
			owner.handleEvent(e);
			if(broadcast) Event.dispatch(e);
		}
	}
	
	////////////////////////////////////////////////////////////////
	
	/*
	 * Animation related variables.
	 */
	
	/**
	 * Will attempt to loop the sprite.
	 */
	public boolean looping;
	/**
	 * The speed at which the animation is played.
	 */
	public float playSpeed;
	
	////////////////////////////////////////////////////////////////
	
	/*
	 * Class variables.
	 */
	
	/**
	 * The {@link Sprite}'s owner.
	 */
	public DrawableObject owner;
	/**
	 * The instance name of the {@link Sprite}.
	 */
	public String name;
	/**
	 * Lets the Sprite auto-advance to next frame on the next draw.
	 */
	private boolean advanceOnDraw;
	/**
	 * <Frame index, tag list>
	 */
	private HashMap frameTags;
	/**
	 * Should events sent from this sprite be broadcast to the whole engine or just local
	 * objects.
	 */
	public boolean broadcast;
	
	////////////////////////////////////////////////////////////////
	
	/*
	 * Draw variables.
	 */
	
	private Vector3 tempPosition;
	private static float tempFloat;
	/**
	 * One scratch array shared by all sprites. drawTransformed copies the caller's 20 values into
	 * it, four vertices of five floats each (x, y, packed color, u, v), so the caller's array is
	 * never written.
	 */
	private static float[] vertices;
	
	static {
		Color.toFloatBits(1, 1, 1, 1);
		vertices = new float[20];
	}
	
	////////////////////////////////////////////////////////////////
	
	/**
	 * Update the Sprite animation.
	 * 
	 * @param delta
	 */
	public final void update(float delta) {
		if(frames == null) return;
		
		int size = frames.size();
		
		if(size == 1) return;
		if(!playing) return;
		
		int last;
		// Progress is measured in frames: playSpeed 1, delta 0.016 and frameDelay 0.1 add 0.16
		// frames. The step uses the delay stored by the previous call, before the current frame's
		// delay is reloaded below.
		float playDelta = playSpeed * delta / frameDelay;
		
		// Whole frame before advancing, kept for the tag events below.
		last = (int)currentFrame;
			
		if(playing) {
			frameDelay = (Float)frameDelays.get((int)currentFrame);
			currentFrame += playDelta;
		}
		
		// Past the end, a looping sprite wraps by whole lengths and fires one animation_loop per
		// wrap; for example, 7.4 in a 3-frame sprite becomes 4.4 and then 1.4, with two events. A
		// non-looping sprite parks on the last frame and stops.
		while(currentFrame >= size) {
			if(looping) {
				currentFrame -= size;
				
				if(owner != null) {
					Event e = new Event(owner, EventType.GAME, "animation_loop", name);
					owner.handleEvent(e);
					if(broadcast) Event.dispatch(e);
				}
				
				continue;
			} else {
				currentFrame = size - 1;
				stop();
				break;
			}
		}
		
		// A negative playSpeed moves backward, and the same wrap or clamp applies at the start,
		// parking on frame 0 when not looping.
		while(currentFrame < 0) {
			if(looping) {
				currentFrame += size;
				
				if(owner != null) {
					Event e = new Event(owner, EventType.GAME, "animation_loop", name);
					owner.handleEvent(e);
					if(broadcast) Event.dispatch(e);
				}
				
				continue;
			} else {
				currentFrame = 0;
				stop();
				break;
			}
		}
		
		// Send "animation_frame_<tag>" tag events
		
		if(frameTags != null && (int)currentFrame > last) {
			for(int i = last+1; i <= (int)currentFrame; i++) {
				// frameTags maps an Integer frame index to an ArrayList of tag strings, and
				// autoboxing i makes this lookup match the keys that addFrameTag stores.
				ArrayList list = (ArrayList)frameTags.get(i);
			
				if(list != null && owner != null) {
					Iterator<String> iter = list.iterator();
					while(iter.hasNext()) {
						// Each tag becomes its own event named animation_frame_ plus the tag; for
						// example, the tag step gives animation_frame_step.
						Event e = new Event(owner, EventType.GAME, "animation_frame_"+iter.next(), name);
						owner.handleEvent(e);
						if(broadcast) Event.dispatch(e);
					}
				}
			}
		}
		
		// If the animation has advanced, recalculate values
		
		int nextFrame; 
		// The cache is recomputed only when the whole frame index changes, so progress inside one
		// frame costs no extra work.
		if((nextFrame = (int)currentFrame) != lastFrame) {
			// Marks the owner's vertices as not computed, since the frame size and origin may
			// change.
			if(owner != null) owner.verticesComputed = false;
			
			float zoom = DisplayManager.zoom;
			lastFrame = nextFrame;
			currentFrameObject = (ManagedTexture)frames.get(nextFrame);
			texture = currentFrameObject.getTexture();
			frameWidth = currentFrameObject.getWidth2();
			frameHeight = currentFrameObject.getHeight2();
			// With zoom 2 and a 32x16 frame, the origin becomes 32,16 and every scale becomes 2.
			originX = frameWidth * 0.5f * zoom;
			originY = frameHeight * 0.5f * zoom;
			scaleX = scaleY = scale = zoom;
			
			// A frame one pixel wide keeps origin x at 0.5 with unit x scale, and a taller frame's
			// y origin is divided back by zoom. For example, zoom 2 and a 1x16 frame give origin
			// 0.5,8 with scaleX 1 and scaleY 2.
			if(frameWidth == 1) {
				originX = 0.5f;
				scale = scaleX = 1;
				if(frameHeight != 1) originY /= zoom;
			}
			
			// For a 1x1 frame this block runs after the width block, so the origin ends at 0.5,0.5
			// with scaleX and scaleY at 1, but scale set back to zoom.
			if(frameHeight == 1) {
				originY = 0.5f;
				scaleY = 1;
				scale = zoom;
				if(frameWidth != 1) originX /= zoom;
			}
		}
	}
	
	/**
	 * Draws the current frame from a caller-supplied 20-float quad whose four positions are pushed
	 * through the render context's matrix.
	 */
	public final void drawTransformed(float[] vertices, RenderContext context) {
		if(frames == null) return;
		
		float zoom = DisplayManager.zoom;

		// Fills the render cache when no update has done so yet, for example on the first draw of
		// a new sprite or of a copy.
		if(currentFrameObject == null) {
			currentFrameObject = (ManagedTexture)frames.get((int)currentFrame);
			texture = currentFrameObject.getTexture();
			frameWidth = currentFrameObject.getWidth2();
			frameHeight = currentFrameObject.getHeight2();
			originX = frameWidth * 0.5f * zoom;
			originY = frameHeight * 0.5f * zoom;
			scaleX = scaleY = scale = zoom;
			
			if(frameWidth == 1) {
				originX = 0.5f;
				scaleX = 1;
				scale = 1;
				if(frameHeight != 1) originY /= zoom;
			}
			
			if(frameHeight == 1) {
				originY = 0.5f;
				scaleY = 1;
				scale = 1;
				if(frameWidth != 1) originX /= zoom;
			}
		}
		
		// The texture is read again from the frame object on every draw, so the draw uses whatever
		// that object returns at this moment.
		texture = currentFrameObject.getTexture();
		
		// Reuse a local copy of the vertices instead of creating a copy at every draw
		
		for(int i = 0; i < 20; i++) Sprite.vertices[i] = vertices[i];
		Matrix4 m = context.getMatrix();
		// Only x and y of each vertex (offsets 0, 5, 10 and 15 and the index after each) are
		// transformed, with z fixed at 0. Colors and texture coordinates pass through unchanged.
		tempPosition.set(Sprite.vertices[0], Sprite.vertices[1], 0);
		tempPosition.mul(m);
		Sprite.vertices[0] = tempPosition.x;
		Sprite.vertices[1] = tempPosition.y;
		
		tempPosition.set(Sprite.vertices[5], Sprite.vertices[6], 0);
		tempPosition.mul(m);
		Sprite.vertices[5] = tempPosition.x;
		Sprite.vertices[6] = tempPosition.y;
		
		tempPosition.set(Sprite.vertices[10], Sprite.vertices[11], 0);
		tempPosition.mul(m);
		Sprite.vertices[10] = tempPosition.x;
		Sprite.vertices[11] = tempPosition.y;
		
		tempPosition.set(Sprite.vertices[15], Sprite.vertices[16], 0);
		tempPosition.mul(m);
		Sprite.vertices[15] = tempPosition.x;
		Sprite.vertices[16] = tempPosition.y;

		// Render it
		
		Core.spriteBatch.draw(texture, Sprite.vertices, 0, Sprite.vertices.length);
	}
	
	/*
	 * Draws the current frame through the transform stack, either as a plain region
	 * or as a quad built from the owner's four corners.
	 */
	public final void drawBatch(TransformStack transformStack, float[] color, float physicalScale) {
		// This method reads the owner's corner, rotation, scale, layout and pixel-offset fields,
		// so the sprite needs an owner before it is drawn here.
		if(frames == null) return;
		
		float zoom = DisplayManager.zoom;
		
		if(currentFrameObject == null) {
			currentFrameObject = (ManagedTexture)frames.get((int)currentFrame);
			texture = currentFrameObject.getTexture();
			frameWidth = currentFrameObject.getWidth2();
			frameHeight = currentFrameObject.getHeight2();
			originX = frameWidth * 0.5f * zoom;
			originY = frameHeight * 0.5f * zoom;
			scaleX = scaleY = scale = zoom;
			
			if(frameWidth == 1) {
				originX = 0.5f;
				scaleX = 1;
				scale = 1;
				if(frameHeight != 1) originY /= zoom;
			}
			
			if(frameHeight == 1) {
				originY = 0.5f;
				scaleY = 1;
				scale = 1;
				if(frameWidth != 1) originX /= zoom;
			}
		}
		
		texture = currentFrameObject.getTexture();
		
		// These defaults draw unrotated at unit scale when the owner ignores rotation and scale.
		float rotation = 0;
		float adjustedScaleX = 1;
		float adjustedScaleY = 1;
		
		// Without corners, the batch color is set once for the whole region, and the draw position
		// comes from the transform stack's current matrix.
		if(!owner.hasCorners) {
			Core.spriteBatch.setColor(color[0], color[1], color[2], color[3]);

			if(!owner.ignoresRotationScale) {
				rotation = -owner.rotation.getRadians();
				// The owner's rotation is negated and turned from radians to degrees (57.295776 is
				// 180/pi), since the batch's region draw takes degrees; pi/2 radians becomes -90.
				if(rotation != 0) rotation *= 57.295776f;

				float[] scales = owner.scale.getValues();

				adjustedScaleX = scales[0];
				adjustedScaleY = scales[1];
			}

			// For example, an owner scale of 2 with physicalScale 2 gives an adjusted scale of 1,
			// which is then multiplied by the cached zoom scale when drawing.
			if(physicalScale != 1.0f) {
				adjustedScaleX /= physicalScale;
				adjustedScaleY /= physicalScale;
			}

			// Moving back by the origin shifts the matrix translation from the frame center to its
			// lower-left corner, which is the point the region draw takes as its position.
			transformStack.current.matrix.translate(-originX, -originY, 0);
			transformStack.current.matrix.getTranslation(tempPosition);
		}
		
		Matrix4 m;
		float x1 = 0, y1 = 0, x2 = 0, y2 = 0, x3 = 0, y3 = 0, x4 = 0, y4 = 0;
		
		// For all corners:
		//
		// 1-----2
		// |     |
		// |     |
		// |     |
		// 0-----3
		
		if(owner.hasCorners) {
			// Corner y values are negated, turning the owner's downward y into the batch's upward
			// y, as the other draw methods here do with -y.
			float x_0 = owner.cornerTopLeft.getX();
			float y_0 = -owner.cornerTopLeft.getY();
			float x_1 = owner.cornerTopRight.getX();
			float y_1 = -owner.cornerTopRight.getY();
			float x_2 = owner.cornerBottomRight.getX();
			float y_2 = -owner.cornerBottomRight.getY();
			float x_3 = owner.cornerBottomLeft.getX();
			float y_3 = -owner.cornerBottomLeft.getY();
			
			// This zeroes the cached origin fields themselves, so they stay 0 until the cache is
			// rebuilt.
			if(owner.ignoresSize) originY = originX = 0;
			float fullOriginY = originY*2.0f;
			
			// m is the stack's live current matrix, so each translate below builds on the previous
			// one, and the stack restore afterwards undoes them.
			m = transformStack.current.matrix;
			// The four relative steps trace bottom-left, top-left, top-right and bottom-right,
			// pushing each edge out by the origin. With an unrotated, unscaled matrix, corners 10
			// apart and origin 16,8 give a quad 42 wide and 26 high, running from (-16,-18) to
			// (26,8) relative to the starting translation.
			m.translate(x_3-originX, y_3-originY, 0);
			m.getTranslation(tempPosition);
			
			x1 = tempPosition.x;
			y1 = tempPosition.y;
			m.translate(x_0-x_3, fullOriginY - y_3 + y_0, 0);
			m.getTranslation(tempPosition);
			x2 = tempPosition.x;
			y2 = tempPosition.y;
			m.translate(originX*2.0f - x_0 + x_1, y_1-y_0, 0);
			m.getTranslation(tempPosition);
			x3 = tempPosition.x;
			y3 = tempPosition.y;
			m.translate(x_2-x_1, -fullOriginY - y_1 + y_2, 0);
			m.getTranslation(tempPosition);
			x4 = tempPosition.x;
			y4 = tempPosition.y;
		}
		
		// Undoes the changes made to the current matrix above, after their results have been
		// captured.
		transformStack.restore();

		// Snapping happens after the origin shift, so the frame's lower-left corner lands on a
		// whole pixel. Only the region draw below reads tempPosition; the corner quad uses x1 to
		// x4 as computed.
		if(owner.needsLayout) {
			// Snap to whole pixels
			tempPosition.x = (int)tempPosition.x;
			tempPosition.y = (int)tempPosition.y;
		}
		
		// The half-pixel offsets are added after snapping so they survive it; for example, a
		// snapped 10 plus 0.5 draws at 10.5.
		tempPosition.x += owner.halfPixelX;
		tempPosition.y += owner.halfPixelY;
		
		// Parameters for vertex color. Allows each vertex to have a different color.
		
		float c1 = 0, c2 = 0, c3 = 0, c4 = 0;
		
		if(owner.hasCorners) {

			// Compute vertex colors

			if(owner.hasVertexColors) {
				// Each corner color is the draw color multiplied component by component with that
				// corner's vertex color, then packed into one float as the batch's vertex arrays
				// expect.
				c1 = Color.toFloatBits(color[0]*owner.vertexColorTopLeft.red, color[1]*owner.vertexColorTopLeft.green, color[2]*owner.vertexColorTopLeft.blue, color[3]*owner.vertexColorTopLeft.alpha);
				c2 = Color.toFloatBits(color[0]*owner.vertexColorTopRight.red, color[1]*owner.vertexColorTopRight.green, color[2]*owner.vertexColorTopRight.blue, color[3]*owner.vertexColorTopRight.alpha);
				c3 = Color.toFloatBits(color[0]*owner.vertexColorBottomRight.red, color[1]*owner.vertexColorBottomRight.green, color[2]*owner.vertexColorBottomRight.blue, color[3]*owner.vertexColorBottomRight.alpha);
				c4 = Color.toFloatBits(color[0]*owner.vertexColorBottomLeft.red, color[1]*owner.vertexColorBottomLeft.green, color[2]*owner.vertexColorBottomLeft.blue, color[3]*owner.vertexColorBottomLeft.alpha);
			} else {
				c1 = Color.toFloatBits(color[0], color[1], color[2], color[3]);
				c2 = c1;
				c3 = c1;
				c4 = c1;
			}
			// Vertex order x2, x3, x4, x1 is top-left, top-right, bottom-right, bottom-left,
			// paired with u,v of (0,0), (1,0), (1,1), (0,1), so the texture coordinates span the
			// full texture with v running down from the top.
			Core.spriteBatch.draw(texture, new float[] {
				x2, y2, c1, 0, 0,
				x3, y3, c2, 1, 0,
				x4, y4, c3, 1, 1,
				x1, y1, c4, 0, 1	
			}, 0, 20);
		} else {
			// A regionX of -1 marks a frame that uses its whole texture; otherwise the override
			// size and the region offset select a sub-rectangle of it.
			if(currentFrameObject.regionX == -1) {
				// Origin 0,0 makes rotation and scaling pivot on the lower-left draw position that
				// the origin translate above produced.
				Core.spriteBatch.draw(texture, tempPosition.x, tempPosition.y, 0, 0,
										frameWidth, frameHeight, adjustedScaleX*scale, adjustedScaleY*scale,
										rotation, 0, 0, frameWidth, frameHeight, false, false);
			} else {
				Core.spriteBatch.draw(texture, tempPosition.x, tempPosition.y, 0, 0,
										currentFrameObject.overrideWidth, currentFrameObject.overrideHeight, adjustedScaleX*scale, adjustedScaleY*scale,
										rotation, currentFrameObject.regionX, currentFrameObject.regionY, currentFrameObject.overrideWidth, currentFrameObject.overrideHeight, false, false);
			}
		}
		
		// Advancing here clears the cache so the next draw rebuilds it for the new frame. It wraps
		// to 0 after the last frame whatever looping says, and it does not touch playing, delays
		// or events.
		if(advanceOnDraw) {
			currentFrameObject = null;
			currentFrame++;
			if(currentFrame >= frames.size()) currentFrame = 0;
		}
	}
	
	/**
	 * Draws the current frame at a screen position with its own rotation in radians and scale,
	 * pivoting on the frame center shifted by offsetX and offsetY.
	 */
	private void drawRotated(float screenX, float screenY, float rotation, float drawScaleX, float drawScaleY, float offsetX, float offsetY, float[] color) {
		if(frames == null) return;
		
		float zoom = DisplayManager.zoom;
		
		if(currentFrameObject == null) {
			currentFrameObject = (ManagedTexture)frames.get((int)currentFrame);
			texture = currentFrameObject.getTexture();
			frameWidth = currentFrameObject.getWidth2();
			frameHeight = currentFrameObject.getHeight2();
			originX = frameWidth * 0.5f * zoom;
			originY = frameHeight * 0.5f * zoom;
			scaleX = scaleY = scale = zoom;
			
			if(frameWidth == 1) {
				originX = 0.5f;
				scaleX = 1;
				scale = 1;
				if(frameHeight != 1) originY /= zoom;
			}
			
			if(frameHeight == 1) {
				originY = 0.5f;
				scaleY = 1;
				scale = zoom;
				if(frameWidth != 1) originX /= zoom;
			}
		}
		
		texture = currentFrameObject.getTexture();
		
		Core.spriteBatch.setColor(color[0], color[1], color[2], color[3]);
		
		// Adjust for zoom
		
		screenX -= (originX - offsetX)/zoom;
		// y is flipped to the batch's upward axis, and both coordinates move back by the zoomed
		// origin minus the offset, divided by zoom. For example, zoom 2 and a 32x32 frame (origin
		// 32) with no offset put the draw corner 16 left of and 16 below the given point.
		screenY = -screenY - (originY - offsetY)/zoom;
		
		if(owner.needsLayout) {
			// Snap to whole pixels
			screenX = (int)screenX;
			screenY = (int)screenY;
		}
		
		screenX += owner.halfPixelX;
		screenY += owner.halfPixelY;
		
		float flippedOffsetY = -offsetY;
		if(currentFrameObject.regionX == -1) {
			// The pivot is the origin plus offset divided by the axis scale, which turns it back
			// into frame pixels; origin 32 with scaleX 2 gives 16, the center of a 32-pixel frame.
			// The y offset is negated for the flipped axis, and the radian rotation is negated and
			// turned into degrees.
			Core.spriteBatch.draw(texture, screenX, screenY, (originX + offsetX)/scaleX, (originY + flippedOffsetY)/scaleY,
									frameWidth, frameHeight, drawScaleX*scale, drawScaleY*scale,
									-rotation*180.0f/3.14159265f, 0, 0, frameWidth, frameHeight, false, false);
		} else {
			Core.spriteBatch.draw(texture, screenX, screenY, (originX + offsetX)/scaleX, (originY + flippedOffsetY)/scaleY,
									frameWidth, frameHeight, drawScaleX*scale, drawScaleY*scale,
									-rotation*180.0f/3.14159265f, currentFrameObject.regionX, currentFrameObject.regionY, currentFrameObject.overrideWidth, currentFrameObject.overrideHeight, false, false);
		}
		
		// advanceOnDraw steps one whole frame per draw and wraps to 0 after the last frame.
		if(advanceOnDraw) {
			currentFrame++;
			if(currentFrame >= frames.size()) currentFrame = 0;
		}
	}
	
	////////////////////////////////////////////////////////////////
	
	/*
	 * Static rendering of single-texture assets.
	 */
	
	public static void drawAsset(Asset asset, float x, float y, float rotation, float scaleX, float scaleY, float originX, float originY, float[] color) {
		// Stale assets are logged and nothing is drawn.
		if(asset.isStale()) {
			Log.log("Can't draw bad asset!");
			return;
		}
		
		// Only the asset's first item is drawn, using the same origin and zoom rules as a sprite's
		// frame cache but held in locals, so no Sprite instance is needed.
		ManagedTexture current = (ManagedTexture)asset.getItem(0);
		Texture texture = current.getTexture();
		
		float adjustedOriginX, adjustedOriginY;
		// originScale and originScaleY turn the zoomed origin back into frame pixels for the
		// pivot, and each one drops to 1 on an axis whose size is 1.
		float originScale = 1, originScaleY = 1, scale = 1;
		
		float zoom = DisplayManager.zoom;
		
		int fWidth = current.getWidth2();
		int fHeight = current.getHeight2();
		
		adjustedOriginX = fWidth * 0.5f * zoom;
		adjustedOriginY = fHeight * 0.5f * zoom;
		scale = zoom;
		originScale = zoom;
		originScaleY = zoom;
		
		if(fWidth == 1) {
			adjustedOriginX = 0.5f;
			originScale = 1;
			scale = 1;

			if(fHeight != 1) adjustedOriginY /= zoom;
		}
		if(fHeight == 1) {
			adjustedOriginY = 0.5f;
			originScaleY = 1;
			// A one-pixel axis sets the overall scale to 1 here, whichever axis it is.
			scale = 1;

			if(fWidth != 1) adjustedOriginX /= zoom;
		}
		
		Core.spriteBatch.setColor(color[0], color[1], color[2], color[3]);
		
		if(current.regionX == -1) {
			// Position and pivot follow drawRotated: originX and originY act as offsets from the
			// frame center, y is negated, and the radian rotation is negated and turned into
			// degrees.
			Core.spriteBatch.draw(texture, x - (adjustedOriginX - originX)/zoom, -y - (adjustedOriginY - originY)/zoom, (adjustedOriginX + originX)/originScale, (adjustedOriginY + -originY)/originScaleY,
									fWidth, fHeight, scaleX*scale, scaleY*scale, -rotation*180.0f/3.14159265f, 0, 0, fWidth, fHeight, false, false);
		} else {
			Core.spriteBatch.draw(texture, x - (adjustedOriginX - originX)/zoom, -y - (adjustedOriginY - originY)/zoom, (adjustedOriginX + originX)/originScale, (adjustedOriginY + -originY)/originScaleY,
									fWidth, fHeight, scaleX*scale, scaleY*scale, -rotation*180.0f/3.14159265f, current.regionX, current.regionY, current.overrideWidth, current.overrideHeight, false, false);
		}
	}
	
	/**
	 * Applies position, rotation and scale to the stack's current matrix, shifts it by the frame's
	 * zoomed origin, draws at the resulting translation, and restores the stack to undo those
	 * changes.
	 */
	public static void drawAssetTransformed(Asset asset, float x, float y, float rotation, float scaleX, float scaleY, float originX, float originY, float[] color, TransformStack transformStack, float physicalScale) {
		if(asset.isStale()) {
			Log.log("Can't draw bad asset!");
			return;
		}
		
		Matrix4 m = transformStack.current.matrix;
		
		m.translate(x, -y, 0);
		// Rotation arrives in radians and is converted to degrees for Matrix4.rotate, and the
		// rotate is skipped when the rotation is 0.
		if(rotation != 0) m.rotate(0, 0, 1, -rotation*180.0f/3.1415927f);
		if(scaleX != 1 || scaleY != 1) m.scale(scaleX, scaleY, 0);
		
		ManagedTexture current = (ManagedTexture)asset.getItem(0);
		Texture texture = current.getTexture();
		
		float adjustedOriginX, adjustedOriginY, adjustedOriginScale;
		
		float zoom = DisplayManager.zoom;
		adjustedOriginScale = zoom;
		
		int fWidth = current.getWidth2();
		int fHeight = current.getHeight2();
		
		adjustedOriginX = fWidth * 0.5f * zoom;
		adjustedOriginY = fHeight * 0.5f * zoom;
		
		if(fWidth == 1) {
			adjustedOriginX = 0.5f;
			adjustedOriginScale = 1;
			if(fHeight != 1) adjustedOriginY /= zoom;
		}
		if(fHeight == 1) {
			adjustedOriginY = 0.5f;
			adjustedOriginScale = 1;
			if(fWidth != 1) adjustedOriginX /= zoom;
		}
		
		Core.spriteBatch.setColor(color[0], color[1], color[2], color[3]);
		
		// The batch also receives the rotation, negated and in degrees (57.295776 is 180/pi),
		// because only the translation is read back from the matrix.
		if(rotation != 0) rotation *= -57.295776f;
		// Dividing by physicalScale changes only the scale passed to the batch, not the scale
		// already applied to the matrix.
		if(physicalScale != 1f) {
			scaleX /= physicalScale;
			scaleY /= physicalScale;
		}
		
		m.translate(-adjustedOriginX, -adjustedOriginY, 0);
		// Only the matrix translation is used as the draw position, and a new Vector3 is allocated
		// on each call.
		Vector3 temp = transformStack.current.matrix.getTranslation(new Vector3());
		
		transformStack.restore();
		
		if(current.regionX == -1) {
			// adjustedOriginScale stays at zoom unless a side is 1 pixel, so zoom 2 with scaleX
			// 1.5 draws at three times the frame width.
			Core.spriteBatch.draw(texture, temp.x, temp.y, 0, 0,
									fWidth, fHeight, adjustedOriginScale*scaleX, adjustedOriginScale*scaleY,
									rotation, 0, 0, fWidth, fHeight, false, false);
		} else {
			Core.spriteBatch.draw(texture, temp.x, temp.y, 0, 0,
									current.overrideWidth, current.overrideHeight, adjustedOriginScale*scaleX, adjustedOriginScale*scaleY,
									rotation, current.regionX, current.regionY, current.overrideWidth, current.overrideHeight, false, false);
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	
	/*
	 * Data and object duplication.
	 */
	
	@Override
	public final Copyable duplicate() {return copyInto(null);}
	
	@Override
	public final Copyable copyInto(Copyable copyAgent) {
		// Copying into an existing sprite reuses that sprite's lists. Otherwise a new sprite is
		// built from this one's name and asset, and any frame its constructor pre-fills is removed
		// by the clear below.
		Sprite copy = copyAgent != null ? (Sprite)copyAgent : new Sprite(name, asset);
		
		copy.asset = asset;
		// The copy's list is refilled with the same ManagedTexture objects, so the frames are
		// shared but the list itself is not.
		copy.frames.clear();
		copy.frames.addAll(frames);
		
		// The copy matches whether frameDelays is null here, and creates a list only when one is
		// needed.
		if(frameDelays == null) copy.frameDelays = null;
		else {
			if(copy.frameDelays == null) copy.frameDelays = new ArrayList();
			copy.frameDelays.clear();
			copy.frameDelays.addAll(frameDelays);
		}
		
		copy.playing = playing;
		copy.currentFrame = currentFrame;
		copy.frameDelay = frameDelay;
		// The copy starts without an owner, so it sends no events until one is assigned.
		copy.owner = null;
		copy.name = name;
		copy.looping = looping;
		copy.playSpeed = playSpeed;
		copy.advanceOnDraw = advanceOnDraw;
		// With its cache cleared, the copy's next draw rebuilds the cache from currentFrame.
		copy.currentFrameObject = null;
		copy.broadcast = broadcast;
		// Tags are rebuilt through addFrameTag rather than sharing the map, so tags added later to
		// either sprite stay separate.
		copy.frameTags = null;
		
		if(frameTags != null) {
			// Indices from 0 up to and including the frame count are checked, so tags stored under
			// other keys are not copied.
			for(int i = 0; i <= frames.size(); i++) {
				ArrayList list = (ArrayList)frameTags.get(i);
			
				if(list != null) {
					Iterator<String> iter = list.iterator();
					while(iter.hasNext()) copy.addFrameTag(i, (String)iter.next());
				}
			}
		}
		
		return copy;
	}
	
	/**
	 * Creates the map and a frame's list on first use. The same tag added twice is stored twice,
	 * and update fires an event for each entry.
	 */
	private void addFrameTag(int position, String tag) {
		if(frameTags == null) frameTags = new HashMap();
		
		ArrayList list = (ArrayList)frameTags.get(position);
		
		if(list == null) {
			list = new ArrayList();
			frameTags.put(position, list);
		}
		
		list.add(tag);
	}
	
	////////////////////////////////////////////////////////////////
	
	/*
	 * Serialization and data encapsulation.
	 */
	
	public final void save(TagDataWriter writer) {
		// The name and asset name are always written, while the playback state is written only
		// when the owner lacks the simple_serialize tag, so both owner and asset must be set.
		writer.openTag("Sprite");
		
		writer.writePair("name", name);
		writer.writePair("asset", asset.getName());
		
		if(!owner.hasTag("simple_serialize")) {
			writer.writeBoolean("is_playing", playing);
			writer.writeFloat("current_frame", currentFrame);
			writer.writeBoolean("is_looping", looping);
			writer.writeFloat("play_speed", playSpeed);
			writer.writeBoolean("advance_on_draw", advanceOnDraw);
		}
		
		writer.closeTag();
	}
	
	/**
	 * Parses tagged data into a sprite. A name entry should come before any asset or frame_data
	 * entry, since both read the name as it stands at that point.
	 */
	public static Sprite load(String data) {
		TagDataReader reader = new TagDataReader(data);
		
		// A header other than <Sprite> raises a data_cast_fail error event.
		if(!reader.getHeader().equals("<Sprite>")) {
			ErrorInfo e = ErrorInfo.forTag("data_cast_fail");
			e.addDetail(reader.getHeader()+" =/= <Sprite>");
			Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", e);
		}
		
		Sprite sprite = null;
		String name = "";
		
		while(reader.hasNext()) {
			String s = reader.next();
			
			if(s.equals("name")) {
				name = reader.next();
			} else if(s.equals("asset")) {
				// An asset entry builds the sprite through create, which returns null for a
				// missing asset or one of the wrong type.
				sprite = create(name, Asset.load(reader.next()));
			} else if(s.equals("frame_data")) {
				Asset asset;
				// frame_data with no sprite built yet starts an empty sprite without an asset,
				// which the frame entries then fill.
				if(sprite == null) sprite = new Sprite(name, null);
				
				// Each value has the form delay_path: the part before the first underscore is
				// parsed as a float delay, and the rest names a frame asset under the sprite's
				// name. For example, 0.1_run1 adds delay 0.1 and loads name/run1.
				String temp = reader.next();
				
				try {
					float frameDelay = Float.parseFloat(temp.substring(0, temp.indexOf("_")));
					// The delay is added before the frame asset is loaded, so a failing load
					// leaves one more delay than frames.
					sprite.frameDelays.add(frameDelay);
					
					temp = temp.substring(temp.indexOf("_") + 1);
					
					asset = Asset.load(name+"/"+temp);
					if(asset.isStale()) throw new Exception();
					
					sprite.frames.add((ManagedTexture)asset.getItem(0));
				} catch(Exception e) {
					e.printStackTrace();
					
					ErrorInfo info = ErrorInfo.forTag("bad_frame_data");
					info.addDetail(ErrorInfo.stackTraceOf(e));
					Event.throwEventWithData(null, EventType.ERROR, "bad_frame_data", info);
				}
			} else if(s.equals("is_playing")) {
				// These state entries use the sprite built by an earlier asset or frame_data
				// entry.
				sprite.playing = reader.nextBoolean();
			} else if(s.equals("current_frame")) {
				sprite.currentFrame = reader.nextFloat();
			} else if(s.equals("is_looping")) {
				sprite.looping = reader.nextBoolean();
			} else if(s.equals("play_speed")) {
				sprite.playSpeed = reader.nextFloat();
			} else if(s.equals("advance_on_draw")) {
				sprite.advanceOnDraw = reader.nextBoolean();
			} else if(s.equals("frame_tag")) {
				// A frame tag entry is an integer frame index followed by the tag name.
				sprite.addFrameTag(reader.nextInt(), reader.next());
			}
		}
		
		return sprite;
	}
}
