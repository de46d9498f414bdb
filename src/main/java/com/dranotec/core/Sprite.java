/*
 * Holds an animation as an ordered list of texture regions with a per-frame delay list, and
 * advances a fractional frame position over time. update() moves the position, wraps or clamps it,
 * and caches the current frame's size, pivot offsets and scales. It also reports play, stop, loop
 * and frame-tag events to the owner object, and optionally dispatches them globally. The draw
 * methods rebuild that cache whenever currentRegion is null (after setFrame, stopAt, copyInto or a
 * draw that advances the frame) and then submit quads to Engine.batch. Static helpers draw one
 * frame of an asset without an instance, and save/load move the playback state through the tag
 * data reader and writer.
 */
package com.dranotec.core;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * frames and frameDelays are parallel lists, both indexed by the integer part of currentFrame;
 * frameDelays is null for sprites built from a single texture.
 */
public final class Sprite extends Copyable {
  private static Texture.TextureFilter filter = null;
  Asset asset;
  /**
   * Ordered frame regions; copies share the same region objects because copyInto copies only the
   * references.
   */
  private List<TextureTarget> frames;
  /**
   * Seconds-per-frame style divisors, one per frame; null for texture-backed sprites, in which
   * case play() logs and returns before reading a delay.
   */
  private List<Float> frameDelays;
  boolean playing;
  /**
   * Fractional play position; update() keeps it in the range 0 to frameCount minus 1e-5, so
   * floor(currentFrame) is always a valid index after an update.
   */
  float currentFrame;
  /**
   * Divisor for the time step in update(); it starts at 1.0 and is reloaded from frameDelays by
   * play() and update().
   */
  private float frameDelay;
  private boolean dirty;
  /**
   * Index for which update() last rebuilt the cached geometry; it starts at 0, so frame 0 is first
   * cached by a draw method, which fills the cache whenever currentRegion is null.
   */
  private int lastFrameIndex;
  /**
   * Cached region of the current frame; null tells every draw method to reload the region and
   * recompute offsets and scales.
   */
  private TextureTarget currentRegion;
  private Texture texture;
  private int frameWidth;
  private int frameHeight;
  /**
   * Half the frame size in scaled pixels, used as the pivot; a dimension of exactly 1 pixel gets a
   * fixed 0.5 instead.
   */
  private float offsetX;
  private float offsetY;
  private float textureScaleU;
  private float textureScaleV;
  private float drawScale;
  private Vector3 position;
  private static float tempScale;
  /**
   * Shared scratch block of 20 floats, four vertices of x, y, packed color, u, v each; every call
   * of drawWithTransform on any instance overwrites it.
   */
  private static float[] vertexBuffer;
  private Matrix4 transform;
  public DrawableObject owner;
  public String name;
  public boolean looping;
  public float playSpeed;
  /**
   * When true, each draw steps exactly one whole frame and wraps to 0, independent of elapsed
   * time.
   */
  public boolean advanceOnDraw;
  public boolean applyUvs;
  /**
   * Maps a frame index to the tag names whose events fire when update() moves forward onto that
   * frame; created lazily by addFrameTag.
   */
  private HashMap<Integer, ArrayList<String>> frameTags;
  /**
   * When true, each event delivered to the owner is also passed to Event.dispatch.
   */
  public boolean broadcast;

  static {
    Color.toFloatBits(1, 1, 1, 1);
    vertexBuffer = new float[20];
  }

  /**
   * A texture asset yields a one-frame sprite. A sprite asset yields a copy of the template stored
   * as its item 0, renamed to s and with no owner. Any other case logs the problem with a stack
   * trace and returns null, so callers must handle null.
   */
  public static Sprite create(final String s, final Asset asset) {
    if (asset != null) {
      if (asset.getType() == AssetType.TEXTURE) {
        return new Sprite(s, asset);
      } else if (asset.getType() == AssetType.SPRITE) {
        final Sprite template = (Sprite) asset.getItem(0);
        final Sprite sprite = (Sprite) template.copyInto(null);
        sprite.name = s;
        return sprite;
      }
    }
    System.err.println("ATTEMPT TO CREATE SPRITE WITH NULL/WRONG ASSET!");
    // The exception is only created to print the caller's stack, so the log shows where the bad
    // asset came from.
    new Exception().printStackTrace();
    if (asset == null) {
      Log.log(new StringBuilder().append("ATTEMPT TO CREATE SPRITE WITH NULL ASSET! (Sprite name: ").append(s).append(", asset: ").append(asset).append(")").toString());
    } else {
      Log.log(new StringBuilder().append("ATTEMPT TO CREATE SPRITE WITH WRONG ASSET TYPE! (Sprite name: ").append(s).append(", asset: ").append(asset).append(", asset type: ").append(asset.getType()).append(")").toString());
    }
    return null;
  }

  /**
   * Builds a one-frame sprite around a single region; play() and update() return early for a
   * single frame, so the null delay list is never read.
   */
  public static Sprite fromFrame(final String s, final TextureTarget textureTarget) {
    final Sprite sprite = new Sprite(s, null);
    sprite.frames.add(textureTarget);
    sprite.frameDelays = null;
    return sprite;
  }

  /**
   * Texture assets give exactly one frame from item 0 and no delays. Null or other assets start
   * with empty frame and delay lists for load() or copyInto to fill.
   */
  private Sprite(final String name, final Asset asset) {
    this.name = name;
    this.asset = asset;
    if (asset != null) {
      if (asset.getType() == AssetType.TEXTURE) {
        (this.frames = new ArrayList<>()).add((TextureTarget) asset.getItem(0));
        this.frameDelays = null;
      } else {
        this.frames = new ArrayList<>();
        this.frameDelays = new ArrayList<>();
      }
    } else {
      this.frames = new ArrayList<>();
      this.frameDelays = new ArrayList<>();
    }
    this.currentFrame = 0.0f;
    this.frameDelay = 1.0f;
    this.lastFrameIndex = 0;
    this.currentRegion = null;
    this.texture = null;
    this.frameHeight = 0;
    this.frameWidth = 0;
    this.offsetY = 0.0f;
    this.offsetX = 0.0f;
    this.textureScaleU = 1.0f;
    this.textureScaleV = 1.0f;
    this.drawScale = 1.0f;
    this.position = new Vector3();
    new Matrix4();
    this.playSpeed = 1.0f;
    this.playing = false;
    this.looping = true;
    this.owner = null;
    this.advanceOnDraw = false;
    this.applyUvs = true;
    this.frameTags = null;
    this.broadcast = false;
  }

  private static void initStatics() {
  }

  public final Asset getAsset() {
    return this.asset;
  }

  /**
   * The asset can only be set once; later calls are ignored while an asset is already present.
   */
  public final void setAsset(final Asset asset) {
    if (this.asset == null) {
      this.asset = asset;
    }
  }

  /**
   * Reads the frame at floor(currentFrame), so an empty frame list makes get throw. The width is
   * multiplied by uiScale, except for a region 1 pixel tall and wider than 1, where it is divided:
   * width 64, height 64, uiScale 2 gives 128, while width 64, height 1 gives 32.
   */
  public final int getWidth() {
    final TextureTarget textureTarget;
    final int width = (textureTarget = this.frames.get((int)Math.floor(this.currentFrame))).getWidth3();
    final int height;
    if ((height = textureTarget.getHeight3()) == 1 && width != 1) {
      return (int) (width / Display.uiScale);
    }
    return (int)(width * Display.uiScale);
  }

  /**
   * Mirror of getWidth: a region 1 pixel wide and taller than 1 has its height divided by uiScale
   * instead of multiplied.
   */
  public final int getHeight() {
    final TextureTarget textureTarget;
    final int width = (textureTarget = this.frames.get((int)Math.floor(this.currentFrame))).getWidth3();
    final int height = textureTarget.getHeight3();
    if (width == 1 && height != 1) {
      return (int) (height / Display.uiScale);
    }
    return (int)(height * Display.uiScale);
  }

  /**
   * Returns -1 when there are no frames.
   */
  private int maxFrameWidth() {
    int max = -1;
    for (int i = 0; i < this.frames.size(); ++i) {
      final int width;
      if ((width = this.frames.get(i).getWidth3()) > max) {
        max = width;
      }
    }
    return max;
  }

  private int maxFrameHeight() {
    int max = -1;
    for (int i = 0; i < this.frames.size(); ++i) {
      final int height;
      if ((height = this.frames.get(i).getHeight3()) > max) {
        max = height;
      }
    }
    return max;
  }

  public final int getFrameCount() {
    return this.frames.size();
  }

  /**
   * Truncation equals floor here because currentFrame is kept non-negative.
   */
  public final int getCurrentFrameIndex() {
    return (int)this.currentFrame;
  }

  private float getCurrentFrame() {
    return this.currentFrame;
  }

  private void setCurrentFrame(final float currentFrame) {
    this.currentFrame = currentFrame;
  }

  public final TextureTarget getCurrentRegion() {
    return this.frames.get((int) this.currentFrame);
  }

  public final TextureTarget getRegion(final int n) {
    return this.frames.get(n);
  }

  /**
   * Shallow copy: a new list that holds the same region objects.
   */
  private ArrayList copyFrames() {
    return new ArrayList(this.frames);
  }

  public final boolean isPlaying() {
    return this.playing;
  }

  /**
   * playing is set before the early returns, so a one-frame or delay-less sprite still counts as
   * playing but sends no animation_play event. A position past the end is wrapped once by
   * subtracting the frame count: 5.5 with 4 frames becomes 1.5. The current frame's delay is then
   * loaded and the event goes to the owner before any broadcast.
   */
  public final void play() {
    this.playing = true;
    final int size;
    if ((size = this.frames.size()) == 1) {
      return;
    }
    if (this.currentFrame >= size) {
      this.currentFrame -= size;
    }
    if (this.frameDelays == null) {
      System.err.println(new StringBuilder().append("The asset does not have frame delays loaded: ").append(this.asset.getName()).toString());
      Log.log(new StringBuilder().append("The asset does not have frame delays loaded: ").append(this.asset.getName()).toString());
      return;
    }
    this.frameDelay = this.frameDelays.get((int)this.currentFrame);
    if (this.owner != null) {
      final Event event = new Event(this.owner, EventType.GAME, "animation_play", this.name);
      this.owner.handleEvent(event);
      if (this.broadcast) {
        Event.dispatch(event);
      }
    }
  }

  /**
   * Clamps into 0 to frameCount-1 (setFrame(10) on 4 frames gives 3), drops the cached region so
   * the next draw reloads it, and always starts playback through play().
   */
  public final void setFrame(int currentFrame) {
    if (currentFrame < 0) {
      currentFrame = 0;
    }
    if (currentFrame >= this.frames.size()) {
      currentFrame = this.frames.size() - 1;
    }
    this.currentFrame = currentFrame;
    this.currentRegion = null;
    this.play();
  }

  /**
   * The stop event fires only on a playing-to-stopped change with an owner, so repeated calls do
   * not repeat the event.
   */
  public final void stop() {
    if (this.owner != null && this.playing) {
      this.playing = false;
      final Event event = new Event(this.owner, EventType.GAME, "animation_stop", this.name);
      this.owner.handleEvent(event);
      if (this.broadcast) {
        Event.dispatch(event);
      }
    }
    this.playing = false;
  }

  /**
   * Clamps like setFrame but halts playback; unlike stop(), it fires animation_stop whenever an
   * owner is set, even if the sprite was already stopped.
   */
  public final void stopAt(int currentFrame) {
    if (currentFrame < 0) {
      currentFrame = 0;
    }
    if (currentFrame >= this.frames.size()) {
      currentFrame = this.frames.size() - 1;
    }
    this.currentFrame = currentFrame;
    this.currentRegion = null;
    this.playing = false;
    if (this.owner != null) {
      final Event event = new Event(this.owner, EventType.GAME, "animation_stop", this.name);
      this.owner.handleEvent(event);
      if (this.broadcast) {
        Event.dispatch(event);
      }
    }
  }

  /**
   * A frame can carry several tags; adding the same tag twice stores it twice and fires it twice.
   */
  private void addFrameTag(final int i, final String s) {
    if (this.frameTags == null) {
      this.frameTags = new HashMap<>();
    }
    ArrayList<String> list;
    if ((list = this.frameTags.get(i)) == null) {
      list = new ArrayList<>();
      this.frameTags.put(i, list);
    }
    list.add(s);
  }

  /**
   * b is the elapsed time. Single-frame or stopped sprites do nothing. The step is
   * playSpeed*b/frameDelay, using frameDelay as it stood before this call; frameDelay is then
   * reloaded from the current frame, so a new frame's delay applies from the next update. Example:
   * playSpeed 1, b 0.05, frameDelay 0.1 advances 0.5 frames. A negative playSpeed runs the
   * animation backwards.
   */
  public final void update(final float b) {
    if (this.frames == null) {
      return;
    }
    final int n;
    if ((n = this.frames.size()) == 1) {
      return;
    }
    if (!this.playing) {
      return;
    }
    // Index before the step, used below to find which frames were passed.
    final int n2 = (int) this.currentFrame;
    final float n3 = this.playSpeed * b / this.frameDelay;
    if (this.playing) {
      this.frameDelay = this.frameDelays.get((int) this.currentFrame);
      this.currentFrame += n3;
    }
    // Each pass fires one animation_loop, so a large step can loop several times: 4 frames at 9.2
    // loops twice to 1.2. A non-looping sprite parks on the last frame and stops, which ends the
    // loop because n-1 is below n.
    while (this.currentFrame >= n) {
      if (this.looping) {
        this.currentFrame -= n;
        if (this.owner != null) {
          final Event event = new Event(this.owner, EventType.GAME, "animation_loop", this.name);
          this.owner.handleEvent(event);
          if (this.broadcast) {
            Event.dispatch(event);
          }
        }
      } else {
        this.currentFrame = n - 1;
        this.stop();
      }
    }
    // Same handling for backward play: wrap upward with a loop event, or park on frame 0 and stop.
    while (this.currentFrame < 0.0f) {
      if (this.looping) {
        this.currentFrame += n;
        if (this.owner != null) {
          final Event event2 = new Event(this.owner, EventType.GAME, "animation_loop", this.name);
          this.owner.handleEvent(event2);
          if (this.broadcast) {
            Event.dispatch(event2);
          }
        }
      } else {
        this.currentFrame = 0.0f;
        this.stop();
      }
    }
    // Keeps the position just under n so the floor below never indexes past the last frame.
    if (this.currentFrame > n - 1.0E-5f) {
      this.currentFrame = n - 1.0E-5f;
    }
    if (this.currentFrame < 0.0f) {
      this.currentFrame = 0.0f;
    }
    // Fire the tag events of every frame passed during this update.
    if (this.frameTags != null && (int) this.currentFrame > n2) {
      // Only forward moves within one cycle qualify; after a wrap the new index is below n2 and no
      // tags fire. Example: n2 1 and a new position of 3.4 fire the tags of frames 2 and 3 as
      // animation_frame_ plus the tag.
      for (int i = n2 + 1; i <= (int)this.currentFrame; ++i) {
        final ArrayList<String> list;
        if ((list = this.frameTags.get(i)) != null && this.owner != null) {
          for (final String tag : list) {
            final Event event3 = new Event(this.owner, EventType.GAME, new StringBuilder().append("animation_frame_").append(tag).toString(), this.name);
            this.owner.handleEvent(event3);
            if (this.broadcast) {
              Event.dispatch(event3);
            }
          }
        }
      }
    }
    final int n4;
    // Rebuilds the cached geometry only when the integer frame changes. Example: a 32x16 frame at
    // uiScale 2 gives offsets 32 and 16 and drawScale 2. A 1-pixel-wide frame uses offsetX 0.5, U
    // scale 1 and drawScale 1, and returns offsetY to the unscaled half height.
    if ((n4 = (int) Math.floor(this.currentFrame)) != this.lastFrameIndex) {
      if (this.owner != null) this.owner.transformDirty = false;
      final float uiScale = Display.uiScale;
      this.lastFrameIndex = n4;
      this.currentRegion = this.frames.get(n4);
      this.texture = this.currentRegion.getTexture();
      this.frameWidth = this.currentRegion.getWidth3();
      this.frameHeight = this.currentRegion.getHeight3();
      this.offsetX = this.frameWidth * 0.5f * uiScale;
      this.offsetY = this.frameHeight * 0.5f * uiScale;
      this.textureScaleU = uiScale;
      this.textureScaleV = uiScale;
      this.drawScale = uiScale;
      if (this.frameWidth == 1) {
        this.offsetX = 0.5f;
        this.textureScaleU = 1.0f;
        this.drawScale = 1.0f;
        if (this.frameHeight != 1) {
          this.offsetY /= uiScale;
        }
      }
      if (this.frameHeight == 1) {
        this.offsetY = 0.5f;
        this.textureScaleV = 1.0f;
        this.drawScale = uiScale;
        if (this.frameWidth != 1) {
          this.offsetX /= uiScale;
        }
      }
    }
  }

  /**
   * array is a 20-float vertex block laid out like vertexBuffer. It is copied into the shared
   * buffer and each corner is transformed by the stage matrix plus the owner's pixel offset. The
   * u,v slots are optionally overwritten and the result is drawn. owner must be set, because its
   * fields are read unconditionally.
   */
  public final void drawWithTransform(final float[] array, final Stage stage) {
    if (this.frames == null) {
      return;
    }
    final float uiScale = Display.uiScale;
    // Same cache rebuild as update(), indexing by the truncated position.
    if (this.currentRegion == null) {
      this.currentRegion = this.frames.get((int) this.currentFrame);
      this.texture = this.currentRegion.getTexture();
      this.frameWidth = this.currentRegion.getWidth3();
      this.frameHeight = this.currentRegion.getHeight3();
      this.offsetX = this.frameWidth * 0.5f * uiScale;
      this.offsetY = this.frameHeight * 0.5f * uiScale;
      this.textureScaleU = uiScale;
      this.textureScaleV = uiScale;
      this.drawScale = uiScale;
      if (this.frameWidth == 1) {
        this.offsetX = 0.5f;
        this.textureScaleU = 1.0f;
        this.drawScale = 1.0f;
        if (this.frameHeight != 1) {
          this.offsetY /= uiScale;
        }
      }
      if (this.frameHeight == 1) {
        this.offsetY = 0.5f;
        this.textureScaleV = 1.0f;
        this.drawScale = 1.0f;
        if (this.frameWidth != 1) {
          this.offsetX /= uiScale;
        }
      }
    }
    // The region is reset and its texture re-read on every draw, so the texture drawn is whatever
    // the region holds after reset rather than the cached field.
    this.currentRegion.reset();
    this.texture = this.currentRegion.getTexture();
    System.arraycopy(array, 0, Sprite.vertexBuffer, 0, 20);
    // Rounds only the x and y of each vertex (offsets 0, 5, 10 and 15 and the following slot);
    // colors and UVs are untouched.
    if (this.owner.pixelSnap) {
      Sprite.vertexBuffer[0] = Math.round(Sprite.vertexBuffer[0]);
      Sprite.vertexBuffer[1] = Math.round(Sprite.vertexBuffer[1]);
      Sprite.vertexBuffer[5] = Math.round(Sprite.vertexBuffer[5]);
      Sprite.vertexBuffer[6] = Math.round(Sprite.vertexBuffer[6]);
      Sprite.vertexBuffer[10] = Math.round(Sprite.vertexBuffer[10]);
      Sprite.vertexBuffer[11] = Math.round(Sprite.vertexBuffer[11]);
      Sprite.vertexBuffer[15] = Math.round(Sprite.vertexBuffer[15]);
      Sprite.vertexBuffer[16] = Math.round(Sprite.vertexBuffer[16]);
    }
    final Matrix4 unlockVertices = stage.getTransform();
    this.position.set(Sprite.vertexBuffer[0], Sprite.vertexBuffer[1], 0.0f);
    this.position.mul(unlockVertices);
    Sprite.vertexBuffer[0] = this.position.x + this.owner.pixelOffsetX;
    Sprite.vertexBuffer[1] = this.position.y + this.owner.pixelOffsetY;
    this.position.set(Sprite.vertexBuffer[5], Sprite.vertexBuffer[6], 0.0f);
    this.position.mul(unlockVertices);
    Sprite.vertexBuffer[5] = this.position.x + this.owner.pixelOffsetX;
    Sprite.vertexBuffer[6] = this.position.y + this.owner.pixelOffsetY;
    this.position.set(Sprite.vertexBuffer[10], Sprite.vertexBuffer[11], 0.0f);
    this.position.mul(unlockVertices);
    Sprite.vertexBuffer[10] = this.position.x + this.owner.pixelOffsetX;
    Sprite.vertexBuffer[11] = this.position.y + this.owner.pixelOffsetY;
    this.position.set(Sprite.vertexBuffer[15], Sprite.vertexBuffer[16], 0.0f);
    this.position.mul(unlockVertices);
    Sprite.vertexBuffer[15] = this.position.x + this.owner.pixelOffsetX;
    Sprite.vertexBuffer[16] = this.position.y + this.owner.pixelOffsetY;
    // Writes the region's x, y, scaleX, rotation, scaleY, alpha, skew and zoom fields, in that
    // order, into the u,v slots of the four vertices.
    if (this.applyUvs) {
      Sprite.vertexBuffer[3] = this.currentRegion.x;
      Sprite.vertexBuffer[4] = this.currentRegion.y;
      Sprite.vertexBuffer[8] = this.currentRegion.scaleX;
      Sprite.vertexBuffer[9] = this.currentRegion.rotation;
      Sprite.vertexBuffer[13] = this.currentRegion.scaleY;
      Sprite.vertexBuffer[14] = this.currentRegion.alpha;
      Sprite.vertexBuffer[18] = this.currentRegion.skew;
      Sprite.vertexBuffer[19] = this.currentRegion.zoom;
    }
    Engine.batch.draw(this.texture, Sprite.vertexBuffer, 0, 20);
  }

  /**
   * array is an RGBA tint. n divides the owner's world scale, so scale 2 with n 4 draws at 0.5.
   * The position comes from translating stateStack.current by minus the pivot offsets and reading
   * back the translation, after which stateStack.restore() is called once on every path that
   * draws.
   */
  public final void drawTransformed(final StateStack stateStack, final float[] array, final float n) {
    if (this.frames == null) {
      return;
    }
    final float uiScale = Display.uiScale;
    if (this.currentRegion == null) {
      this.currentRegion = this.frames.get((int) this.currentFrame);
      this.texture = this.currentRegion.getTexture();
      this.frameWidth = this.currentRegion.getWidth3();
      this.frameHeight = this.currentRegion.getHeight3();
      this.offsetX = this.frameWidth * 0.5f * uiScale;
      this.offsetY = this.frameHeight * 0.5f * uiScale;
      this.textureScaleU = uiScale;
      this.textureScaleV = uiScale;
      this.drawScale = uiScale;
      if (this.frameWidth == 1) {
        this.offsetX = 0.5f;
        this.textureScaleU = 1.0f;
        this.drawScale = 1.0f;
        if (this.frameHeight != 1) {
          this.offsetY /= uiScale;
        }
      }
      if (this.frameHeight == 1) {
        this.offsetY = 0.5f;
        this.textureScaleV = 1.0f;
        this.drawScale = 1.0f;
        if (this.frameWidth != 1) {
          this.offsetX /= uiScale;
        }
      }
    }
    this.currentRegion.reset();
    this.texture = this.currentRegion.getTexture();
    float n2 = 0.0f;
    float n4;
    float n3 = n4 = 1.0f;
    // Without skew, the owner's rotation in radians is negated and turned into degrees (57.295776
    // per radian). skipRotationScale leaves rotation 0 and both scales 1.
    if (!this.owner.skewEnabled) {
      Engine.batch.setColor(array[0], array[1], array[2], array[3]);
      if (!this.owner.skipRotationScale) {
        if ((n2 = -this.owner.rotation.getValue()) != 0.0f) {
          n2 *= 57.295776f;
        }
        final float[] e;
        n3 = (e = this.owner.scale.getWorldScale())[0];
        n4 = e[1];
      }
      if (n != 1.0f) {
        n3 /= n;
        n4 /= n;
      }
      // Shifting by minus the half-size offsets makes the read-back translation the frame's
      // lower-left corner, so a frame centered on the current matrix origin is drawn from there
      // with origin 0,0.
      stateStack.current.matrix.translate(-this.offsetX, -this.offsetY, 0.0f);
      stateStack.current.matrix.getTranslation(this.position);
    }
    float x = 0.0f;
    float y = 0.0f;
    float x2 = 0.0f;
    float y2 = 0.0f;
    float x3 = 0.0f;
    float y3 = 0.0f;
    float x4 = 0.0f;
    float y4 = 0.0f;
    // Walk the matrix around the quad to get each skewed corner.
    if (this.owner.skewEnabled) {
      // Skew y values are negated to match the flipped y axis. Each translate is relative to the
      // previous one, which places the corners at (-ox,-oy)+v3, (-ox,+oy)+v0, (+ox,+oy)+v1 and
      // (+ox,-oy)+v2, where ox and oy are the half-size offsets.
      final float b = this.owner.skewVertex0.getX();
      final float n5 = -this.owner.skewVertex0.getY();
      final float b2 = this.owner.skewVertex1.getX();
      final float n6 = -this.owner.skewVertex1.getY();
      final float b3 = this.owner.skewVertex2.getX();
      final float n7 = -this.owner.skewVertex2.getY();
      final float b4 = this.owner.skewVertex3.getX();
      final float n8 = -this.owner.skewVertex3.getY();
      // Zeroing the cached offsets collapses all four base corners onto the origin, leaving only
      // the skew displacements; the zeroed offsets stay in the cache until it is next rebuilt.
      if (this.owner.centerAtOrigin) {
        this.offsetY = 0.0f;
        this.offsetX = 0.0f;
      }
      final float n9 = this.offsetY * 2.0f;
      final Matrix4 matrix;
      (matrix = stateStack.current.matrix).translate(-this.offsetX + b4, -this.offsetY + n8, 0.0f);
      matrix.getTranslation(this.position);
      x = this.position.x;
      y = this.position.y;
      matrix.translate(-b4 + b, n9 - n8 + n5, 0.0f);
      matrix.getTranslation(this.position);
      x2 = this.position.x;
      y2 = this.position.y;
      matrix.translate(this.offsetX * 2.0f - b + b2, -n5 + n6, 0.0f);
      matrix.getTranslation(this.position);
      x3 = this.position.x;
      y3 = this.position.y;
      matrix.translate(-b2 + b3, -n9 - n6 + n7, 0.0f);
      matrix.getTranslation(this.position);
      x4 = this.position.x;
      y4 = this.position.y;
    }
    stateStack.restore();
    // Snapping here truncates toward zero with an int cast, whereas drawWithTransform rounds to
    // the nearest value.
    if (this.owner.pixelSnap) {
      this.position.x = (int) this.position.x;
      this.position.y = (int) this.position.y;
      x = (int) x;
      y = (int) y;
      x2 = (int) x2;
      y2 = (int) y2;
      x3 = (int) x3;
      y3 = (int) y3;
      x4 = (int) x4;
      y4 = (int) y4;
    }
    this.position.x += this.owner.pixelOffsetX;
    this.position.y += this.owner.pixelOffsetY;
    if (this.owner.skewEnabled) {
      // Corners are emitted as v0, v1, v2, v3 with UVs (0,0), (1,0), (1,1), (0,1), so the whole
      // texture maps onto the skewed quad; with vertex colors, each corner's color is the tint
      // multiplied by that vertex's color.
      if (this.owner.vertexColorEnabled) {
        final float floatBits = Color.toFloatBits(array[0] * this.owner.vertexColor0.red, array[1] * this.owner.vertexColor0.green, array[2] * this.owner.vertexColor0.blue, array[3] * this.owner.vertexColor0.alpha);
        final float floatBits2 = Color.toFloatBits(array[0] * this.owner.vertexColor1.red, array[1] * this.owner.vertexColor1.green, array[2] * this.owner.vertexColor1.blue, array[3] * this.owner.vertexColor1.alpha);
        final float floatBits3 = Color.toFloatBits(array[0] * this.owner.vertexColor2.red, array[1] * this.owner.vertexColor2.green, array[2] * this.owner.vertexColor2.blue, array[3] * this.owner.vertexColor2.alpha);
        final float floatBits4 = Color.toFloatBits(array[0] * this.owner.vertexColor3.red, array[1] * this.owner.vertexColor3.green, array[2] * this.owner.vertexColor3.blue, array[3] * this.owner.vertexColor3.alpha);
        Engine.batch.draw(this.texture, new float[]{x2, y2, floatBits, 0.0f, 0.0f, x3, y3, floatBits2, 1.0f, 0.0f, x4, y4, floatBits3, 1.0f, 1.0f, x, y, floatBits4, 0.0f, 1.0f}, 0, 20);
      } else {
        final float floatBits4 = Color.toFloatBits(array[0], array[1], array[2], array[3]);
        Engine.batch.draw(this.texture, new float[]{x2, y2, floatBits4, 0.0f, 0.0f, x3, y3, floatBits4, 1.0f, 0.0f, x4, y4, floatBits4, 1.0f, 1.0f, x, y, floatBits4, 0.0f, 1.0f}, 0, 20);
      }
    } else if (this.currentRegion.cropX == -1) {
      Engine.batch.draw(this.texture, this.position.x, this.position.y, 0.0f, 0.0f, this.frameWidth, this.frameHeight, n3 * this.drawScale, n4 * this.drawScale, n2, 0, 0, this.frameWidth, this.frameHeight, false, false);
    } else {
      Engine.batch.draw(this.texture, this.position.x, this.position.y, 0.0f, 0.0f, this.currentRegion.overrideWidth, this.currentRegion.overrideHeight, n3 * this.drawScale, n4 * this.drawScale, n2, this.currentRegion.cropX, this.currentRegion.cropY, this.currentRegion.overrideWidth, this.currentRegion.overrideHeight, false, false);
    }
    // Steps exactly one frame per draw and wraps to 0. Clearing currentRegion makes the next draw
    // reload the region and geometry for the new frame.
    if (this.advanceOnDraw) {
      this.currentRegion = null;
      this.currentFrame += 1.0f;
      if (this.currentFrame >= this.frames.size()) {
        this.currentFrame = 0.0f;
      }
    }
  }

  /**
   * n,n2 is the position with y negated, n3 the rotation in radians, n4,n5 the scale, and b,n6 a
   * pivot shift. With a 32-pixel frame, uiScale 2 and b 0, offsetX is 32, so x is n-16 and the
   * origin is 32/2=16, which puts the pivot at the frame center.
   */
  private void drawRotated(final float n, final float n2, final float n3, final float n4, final float n5, final float b, final float n6, final float[] array) {
    if (this.frames == null) {
      return;
    }
    final float uiScale = Display.uiScale;
    if (this.currentRegion == null) {
      this.currentRegion = this.frames.get((int) this.currentFrame);
      this.texture = this.currentRegion.getTexture();
      this.frameWidth = this.currentRegion.getWidth3();
      this.frameHeight = this.currentRegion.getHeight3();
      this.offsetX = this.frameWidth * 0.5f * uiScale;
      this.offsetY = this.frameHeight * 0.5f * uiScale;
      this.textureScaleU = uiScale;
      this.textureScaleV = uiScale;
      this.drawScale = uiScale;
      if (this.frameWidth == 1) {
        this.offsetX = 0.5f;
        this.textureScaleU = 1.0f;
        this.drawScale = 1.0f;
        if (this.frameHeight != 1) {
          this.offsetY /= uiScale;
        }
      }
      if (this.frameHeight == 1) {
        this.offsetY = 0.5f;
        this.textureScaleV = 1.0f;
        this.drawScale = uiScale;
        if (this.frameWidth != 1) {
          this.offsetX /= uiScale;
        }
      }
    }
    this.currentRegion.reset();
    this.texture = this.currentRegion.getTexture();
    Engine.batch.setColor(array[0], array[1], array[2], array[3]);
    float x;
    float y;
    if (this.owner.pixelSnap) {
      // Snapping casts to int before the owner's pixel offset is added, so fractional pixel
      // offsets still survive.
      x = (int)(n - (this.offsetX - b) / uiScale);
      y = (int)(-n2 - (this.offsetY - n6) / uiScale);
    } else {
      x = n - (this.offsetX - b) / uiScale;
      y = -n2 - (this.offsetY - n6) / uiScale;
    }
    final float x2 = x + this.owner.pixelOffsetX;
    final float n7 = y + this.owner.pixelOffsetY;
    final float n8 = -n6;
    if (this.currentRegion.cropX == -1) {
      Engine.batch.draw(this.texture, x2, n7, (b + this.offsetX) / this.textureScaleU, (n8 + this.offsetY) / this.textureScaleV, this.frameWidth, this.frameHeight, n4 * this.drawScale, n5 * this.drawScale, -n3 * 180.0f / 3.1415927f, 0, 0, this.frameWidth, this.frameHeight, false, false);
    } else {
      Engine.batch.draw(this.texture, x2, n7, (b + this.offsetX) / this.textureScaleU, (n8 + this.offsetY) / this.textureScaleV, this.frameWidth, this.frameHeight, n4 * this.drawScale, n5 * this.drawScale, -n3 * 180.0f / 3.1415927f, this.currentRegion.cropX, this.currentRegion.cropY, this.currentRegion.overrideWidth, this.currentRegion.overrideHeight, false, false);
    }
    if (this.advanceOnDraw) {
      this.currentFrame += 1.0f;
      if (this.currentFrame >= this.frames.size()) {
        this.currentFrame = 0.0f;
      }
    }
  }

  /**
   * Draws one frame of an asset without an instance. Assets flagged for reload are refused. A
   * sprite asset's template supplies frame index, which must lie within its frame count, while a
   * texture asset ignores index. A region with no texture draws nothing. n,n2 is the position with
   * y negated, n3 the rotation in radians and n4,n5 the scale. The pivot is the frame center,
   * computed with the same 1-pixel rules as the instance cache.
   */
  public static void drawFrame(final Asset asset, final int index, final float n, final float n2, final float n3, final float n4, final float n5, final float n6, final float n7, final float[] array) {
    if (asset.isNeedsReload()) {
      Log.log("Can't draw bad asset!");
      return;
    }
    TextureTarget textureTarget;
    if (asset.getType() == AssetType.SPRITE) {
      final Sprite sprite = (Sprite) asset.getItem(0);
      if (index < 0 || index >= sprite.getFrameCount()) {
        Log.log(new StringBuilder().append("Invalid frame given to drawSprite: ").append(index).toString());
        return;
      }
      textureTarget = sprite.frames.get(index);
    } else {
      textureTarget = (TextureTarget) asset.getItem(0);
    }
    textureTarget.reset();
    final Texture texture;
    if ((texture = textureTarget.getTexture()) == null) {
      return;
    }
    texture.getMagFilter();
    final float uiScale = Display.uiScale;
    final int n8 = textureTarget.getWidth3();
    final int n9 = textureTarget.getHeight3();
    float n11 = n8 * 0.5f * uiScale;
    float n12 = n9 * 0.5f * uiScale;
    float textureScaleU;
    float n13 = textureScaleU = uiScale;
    float drawScale = uiScale;
    if (n8 == 1) {
      n11 = 0.5f;
      drawScale = 1.0f;
      textureScaleU = 1.0f;
      if (n9 != 1) {
        n12 /= uiScale;
      }
    }
    if (n9 == 1) {
      n12 = 0.5f;
      drawScale = 1.0f;
      n13 = 1.0f;
      if (n8 != 1) {
        n11 /= uiScale;
      }
    }
    Engine.batch.setColor(array[0], array[1], array[2], array[3]);
    if (textureTarget.cropX == -1) {
      Engine.batch.draw(texture, n - n11 / uiScale, -n2 - (n12 - -0.0f) / uiScale, (n11 + 0.0f) / textureScaleU, (n12 + -0.0f) / n13, n8, n9, n4 * drawScale, n5 * drawScale, -n3 * 180.0f / 3.1415927f, 0, 0, n8, n9, false, false);
    } else {
      Engine.batch.draw(texture, n - n11 / uiScale, -n2 - (n12 - -0.0f) / uiScale, (n11 + 0.0f) / textureScaleU, (n12 + -0.0f) / n13, n8, n9, n4 * drawScale, n5 * drawScale, -n3 * 180.0f / 3.1415927f, textureTarget.cropX, textureTarget.cropY, textureTarget.overrideWidth, textureTarget.overrideHeight, false, false);
    }
  }

  /**
   * Expects item 0 of the asset to be a TextureTarget, which holds for texture assets. The
   * position, rotation (radians) and scale are applied to stateStack.current, then the half-size
   * offsets are subtracted. The resulting translation is read as the draw position and the stack
   * is restored. n3 divides the scales passed to the batch, as in drawTransformed.
   */
  public static void drawAssetAt(final Asset asset, final float x, final float y, float rotation, float n, float n2, final float x2, final float y2, final float[] array, final StateStack stateStack, final float n3) {
    if (asset.isNeedsReload()) {
      Log.log("Can't draw bad asset!");
      return;
    }
    final Matrix4 matrix;
    (matrix = stateStack.current.matrix).translate(x, -y, 0.0f);
    if (rotation != 0.0f) {
      matrix.rotate(0.0f, 0.0f, 1.0f, -rotation * 180.0f / 3.1415927f);
    }
    if (n != 1.0f || n2 != 1.0f) {
      matrix.scale(n, n2, 0.0f);
    }
    final TextureTarget textureTarget = (TextureTarget) asset.getItem(0);
    textureTarget.reset();
    final Texture texture = textureTarget.getTexture();
    final float uiScale = Display.uiScale;
    final int n7 = textureTarget.getWidth3();
    final int n8 = textureTarget.getHeight3();
    float n10 = n7 * 0.5f * uiScale;
    float n11 = n8 * 0.5f * uiScale;
    float drawScale = uiScale;
    if (n7 == 1) {
      n10 = 0.5f;
      drawScale = 1.0f;
      if (n8 != 1) {
        n11 /= uiScale;
      }
    }
    if (n8 == 1) {
      n11 = 0.5f;
      drawScale = 1.0f;
      if (n7 != 1) {
        n10 /= uiScale;
      }
    }
    Engine.batch.setColor(array[0], array[1], array[2], array[3]);
    if (rotation != 0.0f) {
      rotation *= -57.295776f;
    }
    if (n3 != 1.0f) {
      n /= n3;
      n2 /= n3;
    }
    matrix.translate(-n10, -n11, 0.0f);
    final Vector3 translation = stateStack.current.matrix.getTranslation(new Vector3());
    stateStack.restore();
    if (textureTarget.cropX == -1) {
      Engine.batch.draw(texture, translation.x, translation.y, 0.0f, 0.0f, n7, n8, n * drawScale, n2 * drawScale, rotation, 0, 0, n7, n8, false, false);
    } else {
      Engine.batch.draw(texture, translation.x, translation.y, 0.0f, 0.0f, textureTarget.overrideWidth, textureTarget.overrideHeight, n * drawScale, n2 * drawScale, rotation, textureTarget.cropX, textureTarget.cropY, textureTarget.overrideWidth, textureTarget.overrideHeight, false, false);
    }
  }

  @Override
  public final Copyable copy() {
    return this.copyInto(null);
  }

  @Override
  public final Copyable copyInto(Copyable out) {
    if (out == null) {
      out = new Sprite(this.name, this.asset);
    }
    final Sprite sprite;
    (sprite = (Sprite) out).asset = this.asset;
    sprite.frames.clear();
    sprite.frames.addAll(this.frames);
    if (this.frameDelays == null) {
      sprite.frameDelays = null;
    } else {
      if (sprite.frameDelays == null) {
        sprite.frameDelays = new ArrayList<>();
      }
      sprite.frameDelays.clear();
      sprite.frameDelays.addAll(this.frameDelays);
    }
    sprite.playing = this.playing;
    sprite.currentFrame = this.currentFrame;
    sprite.frameDelay = this.frameDelay;
    sprite.owner = null;
    sprite.name = this.name;
    sprite.looping = this.looping;
    sprite.playSpeed = this.playSpeed;
    sprite.advanceOnDraw = this.advanceOnDraw;
    sprite.currentRegion = null;
    sprite.broadcast = this.broadcast;
    sprite.frameTags = null;
    if (this.frameTags != null) {
      for (int i = 0; i <= this.frames.size(); ++i) {
        final ArrayList<String> tags;
        if ((tags = this.frameTags.get(i)) != null) {
          for (final String tag : tags) {
            sprite.addFrameTag(i, tag);
          }
        }
      }
    }
    return sprite;
  }

  /**
   * owner must be set because its tags are checked. With the simple_serialize tag, only the name
   * and asset name are written. Frames, delays and tags are never written; load() recreates the
   * frames through create() from the asset named here.
   */
  public final void save(final TagDataWriter tagDataWriter) {
    tagDataWriter.openTag("Sprite");
    tagDataWriter.writeKeyValue("name", this.name);
    tagDataWriter.writeKeyValue("asset", this.asset.getName());
    if (!this.owner.hasTag("simple_serialize")) {
      tagDataWriter.writeBoolean("is_playing", this.playing);
      tagDataWriter.writeFloat("current_frame", this.currentFrame);
      tagDataWriter.writeBoolean("is_looping", this.looping);
      tagDataWriter.writeFloat("play_speed", this.playSpeed);
      tagDataWriter.writeBoolean("advance_on_draw", this.advanceOnDraw);
    }
    tagDataWriter.closeTag();
  }

  /**
   * A root tag other than <Sprite> posts a data_cast_fail error event but parsing continues. Keys
   * are handled in stream order, so name must precede asset, because create() takes the name read
   * so far. A sprite must also exist through asset or frame_data before any playback key, which
   * writes to it directly.
   */
  public static Sprite load(final String s) {
    final TagDataReader tagDataReader;
    if (!(tagDataReader = new TagDataReader(s)).getRootTag().equals("<Sprite>")) {
      ErrorInfo byKey;
      (byKey = ErrorInfo.forKey("data_cast_fail")).addNote(new StringBuilder().append(tagDataReader.getRootTag()).append(" =/= <Sprite>").toString());
      Event.postWithData(null, EventType.ERROR, "data_cast_fail", byKey);
    }
    Sprite sprite = null;
    String s2 = "";
    boolean boolean1 = false;
    while (tagDataReader.hasNext()) {
      final String next;
      if ((next = tagDataReader.next()).equals("name")) {
        s2 = tagDataReader.next();
      } else if (next.equals("asset")) {
        sprite = create(s2, Asset.load(tagDataReader.next()));
      } else if (next.equals("use_absolute_path")) {
        boolean1 = tagDataReader.nextBoolean();
      } else if (next.equals("frame_data")) {
        if (sprite == null) {
          sprite = new Sprite(s2, null);
        }
        // Each frame_data value is delay, underscore, path: 0.1_walk0 adds delay 0.1 and loads
        // walk0 relative to the sprite name, or as given when use_absolute_path was read as true
        // earlier.
        final String next2 = tagDataReader.next();
        try {
          final float floatValue = Float.parseFloat(next2.substring(0, next2.indexOf("_")));
          sprite.frameDelays.add(floatValue);
          final String substring = next2.substring(next2.indexOf("_") + 1);
          Asset load;
          if (!boolean1) {
            load = Asset.load(new StringBuilder().append(s2).append("/").append(substring).toString());
          } else {
            load = Asset.load(substring);
          }
          // An asset flagged for reload is turned into an exception, so it is reported through the
          // same bad_frame_data error event as a parse failure.
          if (load.isNeedsReload()) {
            throw new Exception();
          }
          if (load.getItem(0) instanceof TextureTarget) {
            sprite.frames.add((TextureTarget) load.getItem(0));
          } else {
            // A sprite asset contributes only its current frame's region, not all of its frames.
            sprite.frames.add(((Sprite) load.getItem(0)).getCurrentRegion());
          }
        }
        catch (Exception ex) {
          final Exception ex2 = ex;
          ex.printStackTrace();
          ErrorInfo byKey2;
          (byKey2 = ErrorInfo.forKey("bad_frame_data")).addNote("Check to make sure your datafile's sprite name is correct.");
          byKey2.addNote(ErrorInfo.stackTraceToString(ex2));
          Event.postWithData(null, EventType.ERROR, "bad_frame_data", byKey2);
        }
      } else if (next.equals("is_playing")) {
        sprite.playing = tagDataReader.nextBoolean();
      } else if (next.equals("current_frame")) {
        sprite.currentFrame = tagDataReader.nextFloat();
      } else if (next.equals("is_looping")) {
        sprite.looping = tagDataReader.nextBoolean();
      } else if (next.equals("play_speed")) {
        sprite.playSpeed = tagDataReader.nextFloat();
      } else if (next.equals("advance_on_draw")) {
        sprite.advanceOnDraw = tagDataReader.nextBoolean();
      } else {
        // Keys not recognised above are skipped.
        if (!next.equals("frame_tag")) {
          continue;
        }
        sprite.addFrameTag(tagDataReader.nextInt(), tagDataReader.next());
      }
    }
    // With no asset or frame data in the stream, an empty sprite named "sprite" is returned
    // instead of null.
    if (sprite == null) {
      return new Sprite("sprite", null);
    }
    return sprite;
  }

  /**
   * Same result as copy(): a new Sprite with no owner and an empty region cache.
   */
  @Override
  public final Object clone() {
    return this.copyInto(null);
  }
}
