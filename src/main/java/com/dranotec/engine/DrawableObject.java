/*
 * Implements a scene-graph node that can be drawn, with a sprite group, transform components
 * (location, rotation, scale, origin), a tint color and a sorted list of embedded child objects
 * whose transform nodes hang under this one. Each frame, step advances tweens and sprite
 * animation, children first and then this object. updateVisibility culls against the active view.
 * draw builds or reuses a cached matrix and renders negative-Z children, then its own quad, then
 * the remaining children. getPriority computes world-space corners and bounds, widened by
 * children, and caches them until boundsValid is cleared. Instances come from a shared pool
 * through obtain, are deep-copied by copyTo, and are written and read in a tag format by serialize
 * and parse.
 */
package com.dranotec.engine;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Children are kept in raw lists and cast back to DrawableObject, and the parent field is cast the
 * same way in kill, isVisible and updateVisibility, so an embedded object's parent must itself be
 * a DrawableObject.
 */
public class DrawableObject extends BoltObject {
  public static boolean debugLogging = false;

  /**
   * Shared by every call to obtain; the first call builds it around a prototype instance and
   * registers it with ManagedTexture.
   */
  private static ObjectPool instancePool = null;

  /**
   * Children in their current sort order, which Collections.sort takes from the elements' natural
   * ordering. draw and getPriority index it up to embeddedCount, so that count must match the list
   * size.
   */
  protected ArrayList embeddedObjects;
  /**
   * Snapshot of embeddedObjects that step iterates over. It is rebuilt only when embeddedChanged
   * is set, so children added or removed while the loop runs do not shift the indices being
   * visited.
   */
  private ArrayList sortedEmbedded;
  /**
   * Set by addEmbedded and cleared on removal; addEmbedded rejects any object that already carries
   * it, including one embedded in a different parent.
   */
  protected boolean isEmbedded;
  /**
   * When set, handleEvent forwards events to each child in order until one of them handles the
   * event.
   */
  public boolean propagateMessages;
  /**
   * When set, or when isLayer is set, step re-sorts the children once each time needsSort2 is
   * raised, provided there is more than one child, and then clears needsSort2.
   */
  public boolean keepSorted;
  public boolean needsSort2;

  /**
   * Counts the direct children; add and remove keep it equal to embeddedObjects.size(), and
   * unmarkHidden resets it to zero.
   */
  private int embeddedCount;
  /**
   * Dirty flag for sortedEmbedded, raised by every change to the child list and by a re-sort.
   */
  private boolean embeddedChanged;

  /**
   * -1 means unset; getPriority then falls back to the sprite group's width and height.
   */
  private float width;
  private float height;
  /**
   * Outputs of getPriority. They hold the explicit size when one is set, scaled when
   * sizeIncludesScale is set; otherwise they hold right - left and top - bottom.
   */
  public float boundsWidth;
  public float boundsHeight;

  // World-space bounds of this object and its embedded objects.
  // Computed by <getPriority>.
  public float left;
  public float right;
  public float bottom;
  public float top;
  public boolean boundsValid; // Cleared when the bounds must be recomputed.
  /**
   * While set, getPriority only marks the bounds valid and keeps the last values. draw also uses
   * this flag to decide whether a childless child of a layer gets the circle cull test.
   */
  public boolean boundsLocked;
  /**
   * When set, step does not tween rotation, scale or corner offsets, and draw leaves rotation and
   * scale out of the matrix.
   */
  public boolean ignoresRotationScale;

  /**
   * Set by setSize, setWidth, setHeight and by parse; serialize writes the w and h keys only while
   * it is set.
   */
  protected boolean sizeSet;
  /**
   * When set, getPriority multiplies the explicit width and height by the current scale vector.
   */
  public boolean sizeIncludesScale;
  protected boolean cacheInvalid;

  /**
   * An object flagged as a mask is skipped by draw. The mask field makes draw end and restart
   * Core.spriteBatch after the children, except on Android.
   */
  protected boolean isMask;
  private DrawableObject mask;

  /**
   * draw renders graphics.current; when it is null and there are no children, draw returns early.
   */
  public SpriteGroup graphics;

  /**
   * These components share one SceneNode that carries this object. addEmbedded points a child's
   * node at these same components so the child's transform is taken relative to them.
   */
  public Location location;
  public Rotation rotation;
  public Scale scale;
  public Location origin;
  public AnimatedColor color;

  /**
   * Layers always count as visible, do not animate their own sprite, and have children removed
   * through Core.entities.scheduleRemoval instead of removeEmbedded.
   */
  public boolean isLayer;

  // Anchors the graphics at their corner instead of centering them.
  public boolean ignoresSize = false;

  // Per-corner offsets and colors of the drawn quad.
  public Location cornerTopLeft;
  public Location cornerTopRight;
  public Location cornerBottomRight;
  public Location cornerBottomLeft;
  public AnimatedColor vertexColorTopLeft;
  public AnimatedColor vertexColorTopRight;
  public AnimatedColor vertexColorBottomRight;
  public AnimatedColor vertexColorBottomLeft;
  /**
   * getPriority adds the corner offsets only while this is set, and step tweens the corners only
   * while it is set. getVertices always adds them.
   */
  public boolean hasCorners;
  /**
   * step tweens the four vertex colors only while this is set. draw multiplies them into the
   * vertex colors every time.
   */
  public boolean hasVertexColors;

  /**
   * Four vertices of five floats each. Only the position slots (0, 1, 5, 6, 10, 11, 15, 16) and
   * the color slots (2, 7, 12, 17) are written; the u/v pairs stay (0,0), (1,0), (1,1), (0,1).
   */
  private float[] vertices;
  /**
   * Once set, getVertices returns the stored array without reading the matrix passed to it.
   */
  public boolean verticesComputed;

  // Cache the world location of each corner. This lets us decide
  // (reasonably) quickly, whether objects are onscreen.
  private Location transformedCorner1;
  private Location transformedCorner2;
  private Location transformedCorner3;
  private Location transformedCorner4;
  /**
   * Scratch vector shared by getVertices and getPriority, created on first use by either one.
   */
  private Vector3 tempVector;

  // The world-space corners with the lowest/highest X and Y values.
  // Computed in <getPriority>.
  protected Location minXCorner;
  protected Location maxXCorner;
  protected Location minYCorner;
  protected Location maxYCorner;

  /**
   * Turned on by the first call to getRotatedWidth or getRotatedHeight. After that, getPriority
   * measures the rotated size, but only when there are children; otherwise the rotated size keeps
   * its last value, starting at -1.
   */
  private boolean measureRotated;
  private float rotatedWidth;
  private float rotatedHeight;

  public boolean isPaused;
  public boolean isEnabled;
  public boolean isTouchable;
  public boolean isDetached;
  /**
   * Written by updateVisibility, and by a parent copying its own result down; read by isVisible.
   */
  public boolean visibleInView;
  /**
   * With culling off, updateVisibility marks the object visible and returns without testing the
   * view.
   */
  public boolean isCullingEnabled;
  /**
   * When set, updateVisibility also runs on children that have culling enabled, and an off-screen
   * parent stays visible if one of them is visible.
   */
  public boolean cullsChildren;

  public boolean isInvisible;
  /**
   * Holds the Core.elapsedTime value of the last updateVisibility call, so the test runs at most
   * once per time value. It starts at -1 so that a first call at any other time goes ahead.
   */
  private float lastCullFrame;

  public boolean useBoundingBox;
  public boolean removeWhenCulled;
  public boolean isFrozen;
  public boolean isLocked;
  public boolean isHighlighted;

  /**
   * draw sets each of these to 0.5 when pixelSnap is on and the current sprite's size on that axis
   * is odd. Nothing in draw sets them back to zero.
   */
  public float halfPixelX;
  public float halfPixelY;
  private boolean pixelSnap;

  public boolean needsLayout;
  private float pixelOffset;
  public boolean interactive;
  public boolean wasCulled;
  public boolean needsRedraw;
  public int renderOrder;

  /**
   * The matrix draw built the last time it rebuilt the transform. It is reused while
   * transformDirty is false.
   */
  private Matrix4 cachedTransform;
  /**
   * Starts true so that the first draw builds the matrix and caches it; draw clears it after
   * caching, and copyTo sets it again.
   */
  public boolean transformDirty;

  /**
   * Takes an instance from the shared pool, creating the pool on the first call, and gives it a
   * copy of name. A null name throws NullPointerException from the String copy constructor.
   */
  public static DrawableObject obtain(String name) {
    if (instancePool == null) {
      instancePool = new ObjectPool(new DrawableObject("obj"));
      ManagedTexture.register(DrawableObject.class, instancePool);
    }
    DrawableObject object = (DrawableObject)instancePool.acquire();
    object.name = new String(name);
    return object;
  }

  @Override
  public void recycle() {
    super.recycle();
    Iterator it = embeddedObjects.iterator();
    while (it.hasNext()) {
      DrawableObject obj = (DrawableObject)it.next();
      obj.recycle();
    }
    embeddedObjects.clear();
  }

  /**
   * Protected, so outside code gets instances through obtain, copy or parse. Sets unset sizes to
   * -1, an identity transform, a white tint, zero corner offsets and white vertex colors.
   */
  protected DrawableObject(String name) {
    super(name);
    // Appends to the type string that the base constructor built; for example, a base value of X
    // becomes X:DrawableObject.
    this.type = this.type + ":DrawableObject";

    inheritsPriority = false;
    cachedTransform = null;
    transformDirty = true;

    embeddedObjects = new ArrayList();
    sortedEmbedded = new ArrayList();
    isEmbedded = false;
    propagateMessages = false;
    keepSorted = false;
    needsSort2 = false;
    embeddedCount = 0;
    embeddedChanged = false;

    graphics = new SpriteGroup();
    graphics.owner = this;

    width = -1.0f;
    height = -1.0f;
    boundsWidth = -1.0f;
    boundsHeight = -1.0f;
    top = 0.0f;
    bottom = 0.0f;
    right = 0.0f;
    left = 0.0f;
    boundsValid = false;
    boundsLocked = false;
    ignoresRotationScale = false;

    sizeSet = false;
    sizeIncludesScale = false;

    location = Location.obtain(0.0f, 0.0f, 0.0f);
    rotation = Rotation.obtain(0.0f);
    scale = Scale.create(1.0f, 1.0f);
    origin = Location.obtain(0.0f, 0.0f);
    origin.originTarget = true;
    location.tween = new Tween();
    rotation.tween = new Tween();
    scale.tween = new Tween();
    origin.tween = new Tween();
    // One node carries this object and owns the transform components; addEmbedded and
    // removeEmbedded set its parent references.
    SceneNode sn = new SceneNode(this, null, null, null, null);
    location.owner = sn;
    rotation.owner = sn;
    scale.owner = sn;
    origin.owner = sn;
    color = new AnimatedColor(1.0f, 1.0f, 1.0f, 1.0f);
    color.owner = this;
    isLayer = false;
    cornerTopLeft = Location.obtain(0.0f, 0.0f);
    cornerTopRight = Location.obtain(0.0f, 0.0f);
    cornerBottomRight = Location.obtain(0.0f, 0.0f);
    cornerBottomLeft = Location.obtain(0.0f, 0.0f);
    vertexColorTopLeft = new AnimatedColor(1.0f, 1.0f, 1.0f, 1.0f);
    vertexColorTopLeft.owner = this;
    vertexColorTopRight = new AnimatedColor(1.0f, 1.0f, 1.0f, 1.0f);
    vertexColorTopRight.owner = this;
    vertexColorBottomRight = new AnimatedColor(1.0f, 1.0f, 1.0f, 1.0f);
    vertexColorBottomRight.owner = this;
    vertexColorBottomLeft = new AnimatedColor(1.0f, 1.0f, 1.0f, 1.0f);
    vertexColorBottomLeft.owner = this;
    ignoresSize = false;
    hasCorners = false;
    hasVertexColors = false;
    // Five floats per vertex: x, y, packed color, u, v.
    vertices = new float[] {
      0, 0, 0, 0, 0,
      0, 0, 0, 1, 0,
      0, 0, 0, 1, 1,
      0, 0, 0, 0, 1
    };
    verticesComputed = false;
    transformedCorner1 = Location.obtain(0.0f, 0.0f);
    transformedCorner2 = Location.obtain(0.0f, 0.0f);
    transformedCorner3 = Location.obtain(0.0f, 0.0f);
    transformedCorner4 = Location.obtain(0.0f, 0.0f);
    // A second node, with no object, references the same four components and owns the transformed
    // corners. getPriority reads its transform to map local corners into world space.
    SceneNode sceneNode = new SceneNode(null, location, rotation, scale, origin);
    transformedCorner1.owner = sceneNode;
    transformedCorner2.owner = sceneNode;
    transformedCorner3.owner = sceneNode;
    transformedCorner4.owner = sceneNode;
    // The extreme-corner fields start out pointing at four distinct corners, so copyTo's identity
    // matching finds a match even before the first bounds pass.
    minXCorner = transformedCorner1;
    maxXCorner = transformedCorner2;
    minYCorner = transformedCorner3;
    maxYCorner = transformedCorner4;
    measureRotated = false;
    rotatedWidth = -1.0f;
    rotatedHeight = -1.0f;

    isEnabled = true;
    isTouchable = false;
    visibleInView = true;

    isCullingEnabled = false;
    cullsChildren = false;

    isInvisible = false;
    lastCullFrame = -1; // Last frame this object was checked for culling.
    useBoundingBox = false; // If set, the on-screen test uses the
                            // object's bounding box instead of its
                            // bounding circle.
    removeWhenCulled = false; // If set, culling removes the object.
    isFrozen = false;
    isLocked = false;
    isHighlighted = false;
    mask = null;
    isMask = false;
    cacheInvalid = false;
    halfPixelY = 0;
    halfPixelX = 0;
    pixelSnap = false;
    needsLayout = false;
    pixelOffset = 0;
    interactive = true;
    wasCulled = false;
    needsRedraw = false;
    renderOrder = 0;
  }

  @Override
  public void initialize() {
    if (initialized) {
      return;
    }
    super.initialize();

    if (embeddedCount > 1) {
      Collections.sort(embeddedObjects);
    }
    Iterator it = embeddedObjects.iterator();
    while (it.hasNext()) {
      DrawableObject obj = (DrawableObject)it.next();
      if (!obj.initialized) {
        obj.initialize();
      }
    }
  }

  @Override
  public void dispose() {
    if (disposed || killed) {
      return;
    }
    if (embeddedCount > 0) {
      // Iterates over a copy because removeEmbedded removes from embeddedObjects. Auto-disposing
      // children are disposed; the rest are detached and stay alive.
      ArrayList copy = new ArrayList(embeddedObjects);
      Iterator it = copy.iterator();
      while (it.hasNext()) {
        DrawableObject obj = (DrawableObject)it.next();
        removeEmbedded(obj);
      }
    }
    super.dispose();
  }

  @Override
  public final float getEffectivePriority() {
    return location.getWorldZ();
  }

  @Override
  public final int comparePriority(BoltObject obj) {
    if (obj == null) {
      return 0;
    } else if (obj instanceof DrawableObject) {
      float p1 = location.getWorldZ();
      float p2 = ((DrawableObject)obj).location.getWorldZ();
      if (p1 < p2) {
        return -1;
      } else if (p1 == p2) {
        return 0;
      } else {
        return 1;
      }
    } else {
      return super.comparePriority(obj);
    }
  }

  @Override
  public final void linkObject(Asset asset) {
    if (linked) {
      return;
    }
    if (asset == null || asset.isStale() || asset.getType() != AssetType.OBJECT) {
      return;
    }
    super.linkObject(asset);

    // Check whether the asset is made up of multiple parts.
    if (asset.getItemCount() != 1) {
      for (int i = 0; i < asset.getItemCount(); ++i) {
        BoltObject obj = (BoltObject)asset.getItem(i);
        if (obj instanceof DrawableObject) {
          DrawableObject embed = (DrawableObject)obj.copy();
          // Hidden children are skipped by serialize, so parts copied from the asset are not
          // written out with this object.
          embed.hidden = true;
          addEmbedded(embed);
        }
      }
      return;
    }
    BoltObject obj = (BoltObject)asset.getItem(0);
    if (obj instanceof DrawableObject) {
      DrawableObject source;

      source = (DrawableObject)obj;
      // Copies the source's sprites into this object's own group and then points the group's owner
      // back at this object.
      source.graphics.cloneInto(graphics);
      graphics.owner = this;
      // Copy in the source's embedded objects.
      Iterator it = source.embeddedObjects.iterator();
      while (it.hasNext()) {
        // Reuses the variable for each of the source's children; each child is copied, hidden and
        // embedded in the source's order.
        source = (DrawableObject)it.next();
        DrawableObject embed = (DrawableObject)source.copy();
        embed.hidden = true;
        addEmbedded(embed);
      }
    }
  }

  /**
   * Zeroes every tween's duration, runs one step(1.0f), repeats this for each child, and restores
   * the durations. step already steps the children with their durations intact, so each child is
   * stepped once more here with its own durations zeroed.
   */
  private void resetFrameCount() {
    float locThreshold = 0.0f;
    float rotThreshold = 0.0f;
    float scaleThreshold = 0.0f;
    float originThreshold = 0.0f;
    float colorThreshold = 0.0f;
    Iterator it;

    // The null checks cover components whose tween is missing, for example after parse replaced a
    // component.
    if (location.tween != null) {
      locThreshold = location.tween.duration;
      location.tween.duration = 0;
    }
    if (rotation.tween != null) {
      rotThreshold = rotation.tween.duration;
      rotation.tween.duration = 0;
    }
    if (scale.tween != null) {
      scaleThreshold = scale.tween.duration;
      scale.tween.duration = 0;
    }
    if (origin.tween != null) {
      originThreshold = origin.tween.duration;
      origin.tween.duration = 0;
    }
    if (color.tween != null) {
      colorThreshold = color.tween.duration;
      color.tween.duration = 0;
    }

    step(1.0f);

    // Iterate over a copy, since children may remove themselves.
    ArrayList list = new ArrayList(embeddedObjects);
    for (it = list.iterator(); it.hasNext(); ) {
      DrawableObject obj = (DrawableObject)it.next();
      obj.resetFrameCount();
    }

    if (location.tween != null) {
      location.tween.duration = locThreshold;
    }
    if (rotation.tween != null) {
      rotation.tween.duration = rotThreshold;
    }
    if (scale.tween != null) {
      scale.tween.duration = scaleThreshold;
    }
    if (origin.tween != null) {
      origin.tween.duration = originThreshold;
    }
    if (color.tween != null) {
      color.tween.duration = colorThreshold;
    }
  }

  private boolean isEmbeddedObject() {
    return isEmbedded;
  }

  /**
   * Rejects null and any object already embedded, so adding the same child twice has no effect.
   * Logs at VERBOSE when logging is on or the platform is desktop.
   */
  final public void addEmbedded(DrawableObject embedded) {
    if (embedded == null) {
      return;
    }
    if (embedded.isEmbedded) {
      return;
    }

    if (Log.logging || Core.platform == Platform.DESKTOP) { 
      Log.log(LogLevel.VERBOSE, "Embedding " + embedded.name + " in " + name);
    }

    embeddedObjects.add(embedded);
    ++embeddedCount;
    embeddedChanged = true;
    embedded.parent = this;
    embedded.isEmbedded = true;
    // The new child can widen this object's extent, so the cached bounds are dropped.
    boundsValid = false;

    // From here on, the child's location, rotation, scale and origin resolve relative to this
    // object's components. notifyChanged(ALL) makes the child's node recompute with the new
    // parents.
    embedded.location.owner.parentLocation = location;
    embedded.location.owner.parentRotation = rotation;
    embedded.location.owner.parentScale = scale;
    embedded.location.owner.parentOrigin = origin;
    embedded.location.owner.notifyChanged(ChangeType.ALL);
    location.owner.addChild(embedded.location.owner);
    // Chains the child's tint to this object's color.
    embedded.color.parent = color;
    // Re-sorts after every add, so adding n children one by one sorts n times.
    if (embeddedCount > 1) {
      Collections.sort(embeddedObjects);
    }

    // A child added to an already initialized parent is initialized at once; otherwise the
    // parent's initialize handles it later.
    if (initialized) {
      embedded.initialize();
    }
  }

  private void obtainNamed(String name) {
    // Removes the first child whose name matches. With no match findEmbedded returns null and
    // removeEmbedded ignores it.
    removeEmbedded(findEmbedded(name));
  }

  /**
   * Ignores null. An object whose parent is a different object is refused with a MAJOR warning and
   * left unchanged.
   */
  final public void removeEmbedded(DrawableObject embedded) {
    if (embedded == null) {
      return;
    }

    if (embedded.parent != this) {
      Log.log(LogLevel.MAJOR, "WARNING: Can't remove embedded object " + embedded.getPath() +
              ", which is not embedded in " + getPath() + ".");
      return;
    }

    if (Log.logging || Core.platform == Platform.DESKTOP) { 
      Log.log(LogLevel.VERBOSE, "Removing " + embedded.name + " from " + name);
    }

    // The node link is cut before the list entry is removed.
    location.owner.removeChild(embedded.location.owner);
    embeddedObjects.remove(embedded);
    --embeddedCount;
    embeddedChanged = true;
    boundsValid = false;

    // If <embedded> is auto-disposed, destroy it. Otherwise detach it
    // and leave it to the caller.
    if (embedded.autoDispose) {
      embedded.dispose();
      return;
    }
    embedded.parent = null;
    embedded.isEmbedded = false;
    embedded.location.owner.parentLocation = null;
    embedded.location.owner.parentRotation = null;
    embedded.location.owner.parentScale = null;
    embedded.location.owner.parentOrigin = null;
    // With the parent references cleared, the child's node recomputes from its own values, so the
    // child's world position becomes its local one.
    embedded.location.owner.notifyChanged(ChangeType.ALL);
    embedded.color.parent = null;
  }

  /**
   * Removes every child at once. It cuts all node links first, then disposes each auto-disposing
   * child and detaches the rest. Unlike removeEmbedded it does not check parentage or log per
   * child.
   */
  public final void unmarkHidden() {
    if (Log.logging || Core.platform == Platform.DESKTOP) { 
      Log.log(LogLevel.VERBOSE, "Removing all embedded objects from " + name);
    }

    location.owner.removeAllChildren();

    Iterator it = embeddedObjects.iterator();
    while (it.hasNext()) {
      DrawableObject obj = (DrawableObject)it.next();
      obj.isEmbedded = false;
      if (obj.autoDispose) {
        obj.dispose();
      } else {
        obj.parent = null;
        obj.location.owner.parentLocation = null;
        obj.location.owner.parentRotation = null;
        obj.location.owner.parentScale = null;
        obj.location.owner.parentOrigin = null;
        obj.location.owner.notifyChanged(ChangeType.ALL);
        obj.color.parent = null;
      }
    }
    embeddedObjects.clear();
    embeddedCount = 0;
    embeddedChanged = true;
  }

  /**
   * Searches direct children only, in sort order, and returns the first with that name. A null
   * name never matches, because equals(null) is false, so the result is null.
   */
  final public DrawableObject findEmbedded(String name) {
    DrawableObject object;
    Iterator it = embeddedObjects.iterator();
    while (it.hasNext()) {
      object = (DrawableObject)it.next();
      if (object.name.equals(name)) {
        return object;
      }
    }
    return null;
  }

  /**
   * Returns the number of direct children.
   */
  public final int isLinked() {
    return embeddedCount;
  }

  /**
   * Returns a shallow copy; the caller may change the list freely, but the children in it are the
   * live objects.
   */
  final public ArrayList getEmbeddedList() {
    return new ArrayList(embeddedObjects);
  }

  /**
   * Collects all descendants depth-first in pre-order; for example, children A (with child A1) and
   * B give [A, A1, B].
   */
  final public ArrayList getAllEmbedded() {
    ArrayList list = new ArrayList();
    Iterator it = embeddedObjects.iterator();
    while (it.hasNext()) {
      DrawableObject embedded = (DrawableObject)it.next();
      list.add(embedded);
      ArrayList sublist = embedded.getAllEmbedded();
      Iterator it2 = sublist.iterator();
      while (it2.hasNext()) {
        DrawableObject next = (DrawableObject)it2.next();
        list.add(next);
      }
    }
    return list;
  }

  @Override
  public final void kill() {
    if (killed) {
      return;
    }
    autoDispose = true;
    if (parent != null) {
      if (((DrawableObject)parent).isLayer == false) {
        ((DrawableObject)parent).removeEmbedded(this);
      } else {
        Core.entities.scheduleRemoval(this);
      }
    } else {
      dispose();
    }
  }

  @Override
  public void handleEvent(Event event) {
    if (event.isHandled()) {
      return;
    }

    if (event.source == this &&
        event.type == EventType.GAME) {
      // Data is an Object[] of 4 (r, g, b, a), 6 (adds a float and an Easing) or 7 (adds a
      // LoopMode, set on the color tween before it starts). The numbers must be boxed Float; an
      // Integer throws ClassCastException.
      if (event.message.equals("color.tweenTo")) {
        Object[] params = (Object[])event.data;

        if (params.length == 4) {
          color.tweenRgba((float)(Float)params[0], (float)(Float)params[1], (float)(Float)params[2], (float)(Float)params[3]);
        } else if (params.length == 6) {
          color.tweenRgbaWithEase((float)(Float)params[0], (float)(Float)params[1], (float)(Float)params[2], (float)(Float)params[3],
                                  (float)(Float)params[4], (Easing)params[5]);
        } else if (params.length == 7) {
          color.tween.loopMode = (LoopMode)params[6];
          color.tweenRgbaWithEase((float)(Float)params[0], (float)(Float)params[1], (float)(Float)params[2], (float)(Float)params[3],
                                  (float)(Float)params[4], (Easing)params[5]);
        } else {
          System.err.println("Invalid number of parameters for color.tweenTo (" + params.length + ")");
        }
        event.stopPropagation();
        return;
      }

      // Lengths 2 and 3 move at once to (x, y) or (x, y, z); for example {10f, 20f} moves to (10,
      // 20). Length 5 passes four floats and an Easing to moveToOver, and length 6 also sets the
      // location tween's LoopMode.
      if (event.message.equals("location.tweenTo")) {
        Object[] params = (Object[])event.data;

        if (params.length == 2) {
          location.moveTo((float)(Float)params[0], (float)(Float)params[1]);
        } else if (params.length == 3) {
          location.moveTo((float)(Float)params[0], (float)(Float)params[1], (float)(Float)params[2]);
        } else if (params.length == 5) {
          location.moveToOver((float)(Float)params[0], (float)(Float)params[1], (float)(Float)params[2], (float)(Float)params[3], (Easing)params[4]);
        } else if (params.length == 6) {
          location.tween.loopMode = (LoopMode)params[5];
          location.moveToOver((float)(Float)params[0], (float)(Float)params[1], (float)(Float)params[2], (float)(Float)params[3], (Easing)params[4]);
        } else {
          System.err.println("Invalid number of parameters for location.tweenTo (" + params.length + ")");
        }
        event.stopPropagation();
        return;
      }

      if (event.message.equals("rotation.tweenTo")) {
        Object[] params = (Object[])event.data;
        // Params should be (angle), (angle, duration, easing) or
        // (angle, duration, easing, loopMode).

        if (params.length == 1) {
          rotation.setAngle((float)(Float)params[0]);
        } else if (params.length == 3) {
          rotation.rotateTo((float)(Float)params[0], (float)(Float)params[1], (Easing)params[2]);
        } else if (params.length == 4) {
          rotation.tween.loopMode = (LoopMode)params[3];
          rotation.rotateTo((float)(Float)params[0], (float)(Float)params[1], (Easing)params[2]);
        } else {
          System.err.println("Invalid number of parameters for rotation.tweenTo (" + params.length + ")");
        }
        event.stopPropagation();
        return;
      }

      if (event.message.equals("scale.tweenTo")) {
        Object[] params = (Object[])event.data;
        // Params should be (scaleX, scaleY), (scaleX, scaleY, duration, easing)
        // or (scaleX, scaleY, duration, easing, loopMode).

        if (params.length == 2) {
          scale.setScale((float)(Float)params[0], (float)(Float)params[1]);
        } else if (params.length == 4) {
          scale.scaleTo((float)(Float)params[0], (float)(Float)params[1], (float)(Float)params[2], (Easing)params[3]);
        } else if (params.length == 5) {
          scale.tween.loopMode = (LoopMode)params[4];
          scale.scaleTo((float)(Float)params[0], (float)(Float)params[1], (float)(Float)params[2], (Easing)params[3]);
        } else {
          System.err.println("Invalid number of parameters for scale.tweenTo (" + params.length + ")");
        }
        event.stopPropagation();
        return;
      }

      if (event.message.equals("set_size")) {
        // The data must be a Float[]; an Object[] holding Floats fails this array cast. setSize
        // also invalidates the bounds.
        Float[] params = (Float[])event.data;
        setSize((float)(Float)params[0], (float)(Float)params[1]);
        event.stopPropagation();
        return;
      }

      if (event.message.equals("set_is_invisible")) {
        // The data must be a Boolean; null throws NullPointerException on unboxing.
        isInvisible = (Boolean)event.data;
        event.stopPropagation();
        return;
      }

      if (event.message.equals("show_sprite")) {
        graphics.showSprite((String)event.data);
        event.stopPropagation();
      } else if (event.message.equals("play")) {
        if (event.data == null) {
          // Play without changing the frame or looping.
          graphics.current.play();
        } else if (event.data instanceof Integer) {
          graphics.current.setFrame((int)(Integer)event.data);
        } else {
          Object[] params = (Object[])event.data;
          graphics.current.setFrame((int)(Integer)params[0]);
          graphics.current.looping = (Boolean)params[1];
          if (params.length > 2) {
            graphics.current.playSpeed = (Float)params[2];
          }
        }
        event.stopPropagation();
      } else if (event.message.equals("stop")) {
        // Null stops where the animation is; an Integer stops it at that frame.
        if (event.data == null) {
          graphics.current.stop();
        } else {
          graphics.current.stopAtFrame((int)(Integer)event.data);
        }
        event.stopPropagation();
      }
    }

    if (propagateMessages) {
      // Marks the event as requeued and offers it to each child in order. It returns as soon as
      // one child handles it, so later children and the base handler do not see it.
      event.requeued = true;
      Iterator it = embeddedObjects.iterator();
      while (it.hasNext()) {
        DrawableObject obj = (DrawableObject)it.next();
        obj.handleEvent(event);
        if (event.isHandled()) {
          return;
        }
      }
    }

    super.handleEvent(event);
  }

  /**
   * Gets the quad's world corners by walking the matrix: each translate is relative to the
   * previous one, and getTranslation reads the point reached. The walk goes bottom-left, up by the
   * height to top-left, right to top-right, then down to bottom-right. Corner y offsets are
   * negated to match the flipped y axis in draw.
   */
  private float[] getVertices(Matrix4 m) {
    if (verticesComputed) {
      return vertices;
    }
    verticesComputed = true;
  
    Matrix4 originalMatrix;
    float plHwidth = graphics.getWidth();
    float plHheight = graphics.getHeight();
    float plHwidth2 = plHwidth / 2.0f;
    float plHheight2 = plHheight / 2.0f;

    // For example, with a 32x16 sprite, zero corner offsets and an identity matrix, the walk
    // visits (-16,-8), (-16,8), (16,8) and (16,-8).
    float c1x = cornerTopLeft.getX();
    float c1y = -cornerTopLeft.getY();
    float c2x = cornerTopRight.getX();
    float c2y = -cornerTopRight.getY();
    float c3x = cornerBottomRight.getX();
    float c3y = -cornerBottomRight.getY();
    float c4x = cornerBottomLeft.getX();
    float c4y = -cornerBottomLeft.getY();

    float x1, y1, x2, y2, x3, y3, x4, y4;

    if (ignoresSize) {
      plHwidth2 = 0.0f;
      plHheight2 = 0.0f;
    }

    if (tempVector == null) {
      tempVector = new Vector3();
    }

    // Walk the corners with the given matrix, then restore it.
    originalMatrix = new Matrix4(m);
    m.translate(-plHwidth2 + c4x, -plHheight2 + c4y, 0);
    m.getTranslation(tempVector);
    x1 = tempVector.x;
    y1 = tempVector.y;
    m.translate(-c4x + c1x, plHheight - c4y + c1y, 0);
    m.getTranslation(tempVector);
    x2 = tempVector.x;
    y2 = tempVector.y;
    m.translate(plHwidth2 * 2 - c1x + c2x, -c1y + c2y, 0);
    m.getTranslation(tempVector);
    x3 = tempVector.x;
    y3 = tempVector.y;
    m.translate(-c2x + c3x, -plHheight - c2y + c3y, 0);
    m.getTranslation(tempVector);
    x4 = tempVector.x;
    y4 = tempVector.y;
    m.set(originalMatrix);

    // Stored in the order top-left, top-right, bottom-right, bottom-left, matching the fixed u/v
    // pairs and the color slots that draw fills.
    vertices[0] = x2;
    vertices[1] = y2;
    vertices[5] = x3;
    vertices[6] = y3;
    vertices[10] = x4;
    vertices[11] = y4;
    vertices[15] = x1;
    vertices[16] = y1;
    return vertices;
  }

  /**
   * Builds the quad directly from location, origin, scale and rotation without a matrix. Unrotated
   * example with location (100,50), origin (8,4) and a 32x16 sprite: xOffset -8, right edge 24,
   * worldX 108, which gives x from 100 to 132 and y from 50 to 66. A scale of 2 makes x run from
   * 92 to 156.
   */
  private void computeVertices() {
    float[] verts = vertices;

    float xOffset = -origin.getX();
    float yOffset = -origin.getY();

    float plHwidth = xOffset + graphics.getWidth();
    float plHheight = yOffset + graphics.getHeight();

    float worldX = location.getX() - xOffset;
    float worldY = location.getY() - yOffset;

    float sX = scale.getScaleX();
    float sY = scale.getScaleY();

    float r = rotation.getAngle();

    if (sX != 1.0f || sY != 1.0f) {
      xOffset = xOffset * sX;
      yOffset = yOffset * sY;
      plHwidth = plHwidth * sX;
      plHheight = plHheight * sY;
    }

    // Rotates the offsets about (worldX, worldY) and stores bottom-left, top-left and top-right.
    // The fourth corner completes the parallelogram as bottomLeft + (topRight - topLeft).
    if (r != 0.0f) {
      // Counter-clockwise.
      float cosr = (float)Math.cos(r);
      float sinr = (float)Math.sin(r);
      float x1 = xOffset * cosr;
      float x2 = xOffset * sinr;
      float y1 = yOffset * cosr;
      float y2 = yOffset * sinr;
      float x3 = plHwidth * cosr;
      float x4 = plHwidth * sinr;
      float y3 = plHheight * cosr;
      float y4 = plHheight * sinr;
      float bottomLeftX = x1 - y2 + worldX;
      float bottomLeftY = y1 + x2 + worldY;
      verts[0] = bottomLeftX;
      verts[1] = bottomLeftY;
      float topLeftX = x1 - y4 + worldX;
      float topLeftY = y3 + x2 + worldY;
      verts[5] = topLeftX;
      verts[6] = topLeftY;
      float topRightX = x3 - y4 + worldX;
      float topRightY = y3 + x4 + worldY;
      verts[10] = topRightX;
      verts[11] = topRightY;
      verts[15] = bottomLeftX + (topRightX - topLeftX);
      verts[16] = topRightY - (topLeftY - bottomLeftY);
      return;
    }
    float minX = xOffset + worldX;
    float minY = yOffset + worldY;
    float maxX = plHwidth + worldX;
    float maxY = plHheight + worldY;
    verts[0] = minX;
    verts[1] = minY;
    verts[5] = minX;
    verts[6] = maxY;
    verts[10] = maxX;
    verts[11] = maxY;
    verts[15] = maxX;
    verts[16] = minY;
  }

  /**
   * Computes world bounds: takes half sizes from the explicit size or the sprite, maps the four
   * local corners through the corner node's transform, picks the extreme corners, widens them by
   * the children's bounds, then sets boundsWidth and boundsHeight. Example: a 32x16 sprite under a
   * pure translation of (100,50) gives left 84, right 116, bottom 42, top 58, width 32, height 16.
   */
  public void getPriority() {
    float plHwidth;
    float plHheight;
    Matrix4 m;
    float[] s = null;

    if (boundsLocked) {
      boundsValid = true;
      return;
    }

    plHwidth = graphics.getWidth() / 2.0f;
    plHheight = graphics.getHeight() / 2.0f;

    if (width != -1.0f) {
      plHwidth = width / 2.0f;
    }
    if (height != -1.0f) {
      plHheight = height / 2.0f;
    }

    // Marked valid before the work below, so a bounds getter called during the computation returns
    // the current values instead of starting again.
    boundsValid = true;

    if (tempVector == null) {
      tempVector = new Vector3();
    }
    m = transformedCorner1.owner.getTransform();
    if (hasCorners) {
      // Unlike getVertices, corner y offsets are added here without negation.
      tempVector.set(-plHwidth + cornerTopLeft.getX(), -plHheight + cornerTopLeft.getY(), 0);
      tempVector.mul(m);
      transformedCorner1.moveTo(tempVector.x, tempVector.y);
      tempVector.set(plHwidth + cornerTopRight.getX(), -plHheight + cornerTopRight.getY(), 0);
      tempVector.mul(m);
      transformedCorner2.moveTo(tempVector.x, tempVector.y);
      tempVector.set(plHwidth + cornerBottomRight.getX(), plHheight + cornerBottomRight.getY(), 0);
      tempVector.mul(m);
      transformedCorner3.moveTo(tempVector.x, tempVector.y);
      tempVector.set(-plHwidth + cornerBottomLeft.getX(), plHheight + cornerBottomLeft.getY(), 0);
      tempVector.mul(m);
      transformedCorner4.moveTo(tempVector.x, tempVector.y);
    } else {
      tempVector.set(-plHwidth, -plHheight, 0);
      tempVector.mul(m);
      transformedCorner1.moveTo(tempVector.x, tempVector.y);
      tempVector.set(plHwidth, -plHheight, 0);
      tempVector.mul(m);
      transformedCorner2.moveTo(tempVector.x, tempVector.y);
      tempVector.set(plHwidth, plHheight, 0);
      tempVector.mul(m);
      transformedCorner3.moveTo(tempVector.x, tempVector.y);
      tempVector.set(-plHwidth, plHheight, 0);
      tempVector.mul(m);
      transformedCorner4.moveTo(tempVector.x, tempVector.y);
    }
    transformedCorner1.owner.notifyChanged(ChangeType.ALL);
  
    // Find the min X corner for this object. In the event of a tie,
    // either will work.
    minXCorner = transformedCorner1;
    if (transformedCorner2.getX() < minXCorner.getX()) {
      minXCorner = transformedCorner2;
    }
    if (transformedCorner3.getX() < minXCorner.getX()) {
      minXCorner = transformedCorner3;
    }
    if (transformedCorner4.getX() < minXCorner.getX()) {
      minXCorner = transformedCorner4;
    }

    // Find the max X corner for this object.
    maxXCorner = transformedCorner1;
    if (transformedCorner2.getX() > maxXCorner.getX()) {
      maxXCorner = transformedCorner2;
    }
    if (transformedCorner3.getX() > maxXCorner.getX()) {
      maxXCorner = transformedCorner3;
    }
    if (transformedCorner4.getX() > maxXCorner.getX()) {
      maxXCorner = transformedCorner4;
    }

    // Find the min Y value for this object.
    minYCorner = transformedCorner1;
    if (transformedCorner2.getY() < minYCorner.getY()) {
      minYCorner = transformedCorner2;
    }
    if (transformedCorner3.getY() < minYCorner.getY()) {
      minYCorner = transformedCorner3;
    }
    if (transformedCorner4.getY() < minYCorner.getY()) {
      minYCorner = transformedCorner4;
    }

    // Find the max Y value for this object.
    maxYCorner = transformedCorner1;
    if (transformedCorner2.getY() > maxYCorner.getY()) {
      maxYCorner = transformedCorner2;
    }
    if (transformedCorner3.getY() > maxYCorner.getY()) {
      maxYCorner = transformedCorner3;
    }
    if (transformedCorner4.getY() > maxYCorner.getY()) {
      maxYCorner = transformedCorner4;
    }

    // Widen the bounding box if there are any embedded objects who
    // would otherwise stick out the side or top/bottom.
    if (embeddedCount != 0) {
      Location l1, l2, l3, l4;
      l1 = minXCorner;
      l2 = maxXCorner;
      l3 = minYCorner;
      l4 = maxYCorner;
      float f1, f2, f3, f4, f5, f6, f7, f8;
      f1 = minXCorner.getX();
      f2 = maxXCorner.getX();
      f3 = minYCorner.getY();
      f4 = maxYCorner.getY();

      // Each child getter recomputes that child's bounds if they are invalid, so the widening
      // works recursively down the tree. l1 to l4 remember which Location produced each extreme,
      // for use in the rotated measure.
      for (int i = 0; i < embeddedCount; ++i) {
        DrawableObject child = (DrawableObject)embeddedObjects.get(i);

        // Polygons don't contribute to the bounds.
        if (child instanceof Polygon) {
          continue;
        }

        f5 = child.getPriorityFromAncestor(); // Child's left.
        f6 = child.getElapsedTime();  // Child's right.
        f7 = child.getRoom();  // Child's bottom.
        f8 = child.removeAllChildren();  // Child's top.
        if (f5 < f1) { f1 = f5; l1 = child.minXCorner; }
        if (f6 > f2) { f2 = f6; l2 = child.maxXCorner; }
        if (f7 < f3) { f3 = f7; l3 = child.minYCorner; }
        if (f8 > f4) { f4 = f8; l4 = child.maxYCorner; }
      }
      left = f1;
      right = f2;
      bottom = f3;
      top = f4;

      // Measure the combined extent along this object's own rotated
      // axes, divided by its scale.
      if (measureRotated) {
        // Projects the two pairs of extreme points onto this object's rotated world axes (cos,
        // sin) and (-sin, cos). The code reads index 0 of each returned range as the low end and
        // index 1 as the high end. The combined span is then divided by the scale, and a zero
        // scale gives 0 instead of a division.
        float angle = rotation.getWorldAngle();
        s = scale.getScaleVector();
        float minXx = l1.getX();
        float minXy = l1.getY();
        float maxXx = l2.getX();
        float maxXy = l2.getY();
        float cosA = (float)Math.cos(angle);
        float sinA = (float)Math.sin(angle);
        float[] xRange1 = Geometry.projectOnto(minXx, minXy, maxXx, maxXy, cosA, sinA);
        float[] yRange1 = Geometry.projectOnto(minXx, minXy, maxXx, maxXy, -sinA, cosA);
        float minYx = l3.getX();
        float minYy = l3.getY();
        float maxYx = l4.getX();
        float maxYy = l4.getY();
        float[] xRange2 = Geometry.projectOnto(minYx, minYy, maxYx, maxYy, cosA, sinA);
        float[] yRange2 = Geometry.projectOnto(minYx, minYy, maxYx, maxYy, -sinA, cosA);

        rotatedWidth = s[0] == 0.0f ? 0.0f :
          (Math.max(xRange1[1], xRange2[1]) - Math.min(xRange1[0], xRange2[0])) / s[0];
        rotatedHeight = s[1] == 0.0f ? 0.0f :
          (Math.max(yRange1[1], yRange2[1]) - Math.min(yRange1[0], yRange2[0])) / s[1];
      }
    } else {
      // No embedded objects; use the min/max corners directly.
      left = minXCorner.getX();
      right = maxXCorner.getX();
      bottom = minYCorner.getY();
      top = maxYCorner.getY();
    }

    // Use the specified dimensions if set, adjusted for scale if
    // necessary; otherwise the bounds.
    if (width != -1.0f) {
      if (sizeIncludesScale == false) {
        boundsWidth = width;
      } else {
        if (s == null) {
          s = scale.getScaleVector();
        }
        boundsWidth = width * s[0];
      }
    } else {
      boundsWidth = right - left;
    }

    if (height != -1.0f) {
      if (sizeIncludesScale == false) {
        boundsHeight = height;
        return;
      }
      if (s == null) {
        s = scale.getScaleVector();
      }
      boundsHeight = height * s[1];
      return;
    }
    boundsHeight = top - bottom;
  }

  /**
   * Returns the explicit width, which is -1 when unset, not the sprite's width.
   */
  final public float getWidth() { return width; }
  /**
   * Recomputes the bounds first if they are invalid.
   */
  public float getBoundsWidth() {
    if (boundsValid) {
      return boundsWidth;
    } else {
      getPriority();
      return boundsWidth;
    }
  }
  /**
   * Sets the explicit width and marks the size as set; boundsValid is not cleared here.
   */
  private void setWidth(float w) {
    width = w;
    sizeSet = true;
  } 
  final public float getHeight() { return height; }
  public float getBoundsHeight() {
    if (boundsValid) {
      return boundsHeight;
    } else {
      getPriority();
      return boundsHeight;
    }
  }
  private void setHeight(float h) {
    height = h;
    sizeSet = true;
  }

  /**
   * The first call turns on rotated measuring and forces a recompute; later calls recompute only
   * when the bounds are invalid.
   */
  final public float getRotatedWidth() {
    if (measureRotated == false) {
      measureRotated = true;
      boundsValid = false;
    }
    if (boundsValid == false) {
      getPriority();
    }
    return rotatedWidth;
  }

  final public float getRotatedHeight() {
    if (measureRotated == false) {
      measureRotated = true;
      boundsValid = false;
    }
    if (boundsValid == false) {
      getPriority();
    }
    return rotatedHeight;
  }

  /**
   * For example, bounds of 32 by 16 average to 24.
   */
  final public float getBoundsAverage() {
    return (getBoundsWidth() + getBoundsHeight()) / 2.0f;
  }

  /**
   * Invalidates the bounds; passing -1 for a dimension makes the next getPriority fall back to the
   * sprite's size on that axis.
   */
  public void setSize(float w, float h) {
    width = w;
    height = h;
    sizeSet = true;
    boundsValid = false;
  }

  /**
   * Returns the left bound, recomputing first if the bounds are invalid.
   */
  public float getPriorityFromAncestor() {
    if (boundsValid) {
      return left;
    } else {
      getPriority();
      return left;
    }
  }

  /**
   * Returns the right bound, recomputing first if the bounds are invalid.
   */
  public float getElapsedTime() {
    if (boundsValid) {
      return right;
    } else {
      getPriority();
      return right;
    }
  }

  /**
   * Returns the bottom bound, recomputing first if the bounds are invalid.
   */
  public float getRoom() {
    if (boundsValid) {
      return bottom;
    } else {
      getPriority();
      return bottom;
    }
  }

  /**
   * Returns the top bound, recomputing first if the bounds are invalid.
   */
  public float removeAllChildren() {
    if (boundsValid) {
      return top;
    } else {
      getPriority();
      return top;
    }
  }

  // Returns the four transformed corners as x/y pairs.
  private float[] getPropertyNamesArray() {
    if (boundsValid == false) {
      getPriority();
    }
    // Order follows getPriority's local corners: (-w,-h), (w,-h), (w,h), (-w,h), each with its
    // corner offset when hasCorners is set.
    return new float[] {transformedCorner1.getX(), transformedCorner1.getY(),
                        transformedCorner2.getX(), transformedCorner2.getY(),
                        transformedCorner3.getX(), transformedCorner3.getY(),
                        transformedCorner4.getX(), transformedCorner4.getY()};
  }

  /**
   * Layers are visible. An embedded object needs visibleInView set and isInvisible clear, and,
   * unless its parent is a layer, a visible parent; the check recurses up the chain until it
   * reaches a layer or a non-embedded object. A non-embedded object counts as visible only with
   * culling off.
   */
  final public boolean isVisible() {
    if (isLayer) {
      return true;
    }
    if (isEmbedded) {
      if (((DrawableObject)parent).isLayer) {
        if (visibleInView && isInvisible == false) {
          return true;
        } else {
          return false;
        }
      } else if (((DrawableObject)parent).isVisible() && visibleInView && isInvisible == false) {
        return true;
      } else {
        return false;
      }
    } else if (isCullingEnabled == false) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Off-screen means wholly beyond one edge of the view widened by cullMargin. The box test uses
   * the cached bounds. The circle test uses the screen position and a radius of half the larger
   * sprite dimension times the larger scale; for example, 64x32 at scale (1,2) gives 64.
   */
  private boolean isOnScreen(RenderContext context) {
    RenderContext view = context;
    float r = view.cullMargin;
    boolean visible;

    // The object is offscreen if it lies fully to the left, right,
    // below or above the view, widened by the cull margin.
    if (useBoundingBox) {
      if (getElapsedTime() < view.getMinX() - r) {
        visible = false;
      } else if (getPriorityFromAncestor() > view.getMaxX() + r) {
        visible = false;
      } else if (removeAllChildren() < view.getMinY() - r) {
        visible = false;
      } else if (getRoom() > view.getMaxY() + r) {
        visible = false;
      } else {
        visible = true;
      }
    } else {
      float location[] = this.location.getScreenPos();
      float v[] = scale.getScaleVector();
      float radius = Math.max(graphics.getWidth(), graphics.getHeight()) / 2.0f *
        Math.max(v[0], v[1]);

      // Example: at x = -80 with radius 64, view minX 0 and margin 10, -16 < -10, so the object is
      // off-screen.
      if (location[0] + radius < view.getMinX() - r) {
        visible = false;
      } else if (location[0] - radius > view.getMaxX() + r) {
        visible = false;
      } else if (location[1] + radius < view.getMinY() - r) {
        visible = false;
      } else if (location[1] - radius > view.getMaxY() + r) {
        visible = false;
      } else {
        visible = true;
      }
    }
    return visible;
  }

  /**
   * Runs once per Core.elapsedTime value. Layers are always visible and only refresh their culling
   * children.
   */
  final public void updateVisibility(RenderContext context) {
    if (lastCullFrame == Core.elapsedTime) {
      return;
    }
    lastCullFrame = Core.elapsedTime;
    if (isCullingEnabled == false) {
      visibleInView = true;
      return;
    }
    DrawableObject obj;
    ArrayList list = embeddedObjects;
    int count = list.size();

    if (isLayer) {
      visibleInView = true;

      if (cullsChildren) {
        for (int i = 0; i < count; ++i) {
          obj = (DrawableObject)list.get(i);
          if (obj.isCullingEnabled) {
            obj.updateVisibility(context);
          }
        }
      }
      return;
    }

    // The on-screen test always uses the active view.
    int onScr = isOnScreen(Core.activeView) ? 1 : 0;

    if (onScr == 0) {
      visibleInView = false;

      // The object stays visible if any of its children is.
      if (cullsChildren) {
        // Iterate over a copy, since children may remove themselves.
        ArrayList children = new ArrayList(list);
        // Stops at the first visible child, so children after it are not updated on this call. A
        // child with culling disabled counts with whatever visibleInView it already holds.
        for (int i = 0; i < count; ++i) {
          obj = (DrawableObject)children.get(i);
          if (obj.isCullingEnabled) {
            obj.updateVisibility(context);
          }
          if (obj.visibleInView) {
            visibleInView = true;
            break;
          }
        }
      }
      // Re-read because a child's own updateVisibility may have removed it from this list.
      count = list.size();
      // An object that stays culled and has removeWhenCulled set leaves its parent: it is
      // scheduled for removal under a layer and removed directly otherwise.
      if (visibleInView == false && removeWhenCulled == true) {
        if (parent != null) {
          if (((DrawableObject)parent).isLayer) {
            Core.entities.scheduleRemoval(this);
          } else {
            ((DrawableObject)parent).removeEmbedded(this);
          }
          return;
        }
        System.err.println("Warning: this should not be possible!!");
      }

      // Pass <visibleInView> to all the embedded children.
      for (int i = 0; i < count; ++i) {
        obj = (DrawableObject)list.get(i);
        obj.visibleInView = visibleInView;
      }
    } else {
      visibleInView = true;
      for (int i = 0; i < count; ++i) {
        obj = (DrawableObject)list.get(i);
        obj.visibleInView = true;
      }
    }
  }

  /**
   * Refuses this object's own direct child, printing a message; any other object becomes the mask
   * and is flagged so draw skips it. A null argument throws NullPointerException.
   */
  private void setMask(DrawableObject newMask) {
    if (newMask.isEmbedded && newMask.getParent() == this) {
      System.err.println("Can't use child object as a mask for its parent!");
    } else {
      mask = newMask;
      newMask.isMask = true;
    }
  }

  /**
   * Clears the current mask and its flag; with no mask set it does nothing.
   */
  private void unmarkLinked() {
    if (mask == null) {
      return;
    }
    mask.isMask = false;
    mask = null;
  }

  @Override
  public void step(float delta) {
    if (stepEnabled == false) {
      return;
    }

    super.step(delta);

    if (isLayer || keepSorted) {
      if (embeddedCount > 1) {
        if (needsSort2) {
          Collections.sort(embeddedObjects);
          needsSort2 = false;
          embeddedChanged = true;
        }
      }
    }

    if (embeddedCount > 0) {
      if (embeddedChanged) {
        // Refreshes the snapshot only after a change, so frames without changes reuse the existing
        // list.
        sortedEmbedded.ensureCapacity(embeddedCount);

        sortedEmbedded.clear();
        sortedEmbedded.addAll(embeddedObjects);
        embeddedChanged = false;
      }

      // The count is captured before the loop, so a child added during the loop cannot push the
      // index past the end of the snapshot. A removed child is still visited, and its killed flag
      // is checked before stepping it.
      int embedded_count = embeddedCount;
      for (int i = 0; i < embedded_count; ++i) {
        DrawableObject obj = (DrawableObject)sortedEmbedded.get(i);
        if (obj.stepEnabled && obj.killed == false) {
          obj.step(delta);
        }
      }
    }

    // Layers don't animate their own graphics.
    if (isLayer == false) {
      if (graphics.current != null) {
        graphics.current.update(delta);
      }
    }
    location.update(delta);

    // Uses local Z, whereas getEffectivePriority and comparePriority use world Z.
    setPriority(location.getZ());

    if (ignoresRotationScale == false) {
      rotation.update(delta);
      scale.update(delta);
      if (hasCorners == true) {
        cornerTopLeft.update(delta);
        cornerTopRight.update(delta);
        cornerBottomRight.update(delta);
        cornerBottomLeft.update(delta);
      }
    }
    origin.update(delta);
    color.update(delta);
    if (hasVertexColors) {
      vertexColorTopLeft.update(delta);
      vertexColorTopRight.update(delta);
      vertexColorBottomRight.update(delta);
      vertexColorBottomLeft.update(delta);
    }
  }

  /**
   * Skips a null context and objects that are hidden, disposed, used as a mask or fully
   * transparent (alpha exactly 0).
   */
  public void draw(RenderContext context) {
    if (context == null) {
      return;
    }

    if (!isVisible() || disposed || isMask || color.alpha == 0.0f) {
      return;
    }

    Matrix4 transform;

    // With no current sprite and no children there is nothing to render.
    boolean onEmbed = embeddedCount != 0;
    if (graphics.current == null &&
        onEmbed == false) {
      return;
    }

    // Starts a batch only when this object has a sprite of its own to draw.
    if (Core.batchActive == false && graphics.current != null) {
      Core.beginBatch();
    }

    // For example, a sprite 33 pixels wide gets halfPixelX 0.5.
    if (pixelSnap && graphics.current != null) {
      if (graphics.current.getWidth() % 2 != 0) {
        halfPixelX = 0.5f;
      }
      if (graphics.current.getHeight() % 2 != 0) {
        halfPixelY = 0.5f;
      }
    }

    if (isLayer == false) {
      // Runs the circle test when it has run before (wasCulled) or when the object is a childless,
      // bounds-locked child of a layer. Once an object with a sprite has been tested, wasCulled
      // stays set, so it is tested on every later frame.
      if (wasCulled ||
          (parent != null &&
           ((DrawableObject)parent).isLayer &&
           onEmbed == false &&
           boundsLocked)) {
        if (graphics.current == null) {
          wasCulled = false;
        } else {
          // Perform the bounding-circle test.
          wasCulled = true;
          float viewRotation = context.viewRotation;
          // The radius is the full larger dimension. The test applies only when the view is
          // unrotated; for example, x 500, radius 32, centerX 200 and halfWidth 240 give 468 >
          // 440, so the object is not drawn.
          float radius = Math.max(graphics.getWidth(), graphics.getHeight());
          float x = location.getX();
          float centerX = context.centerX;
          float halfWidth = context.halfWidth;

          if (viewRotation == 0.0f && (x + radius < centerX - halfWidth ||
                                       x - radius > centerX + halfWidth)) {
            return;
          }

          float y = location.getY();
          float centerY = context.centerY;
          float halfHeight = context.halfHeight;

          if (viewRotation == 0.0f && (y + radius < centerY - halfHeight ||
                                       y - radius > centerY + halfHeight)) {
            return;
          }
        }
      }

      // Set up the vertex colors.
      if (graphics.current != null) {
        // Each corner's color is the object's tint times that corner's vertex color, packed with
        // Color.toFloatBits; for example, alpha 0.5 times 0.5 gives 0.25. Slots 2, 7, 12 and 17
        // match the top-left, top-right, bottom-right, bottom-left order of getVertices.
        float[] rgba = color.getRgbaArray();
        float cr, cg, cb, ca;

        cr = rgba[0] * vertexColorTopLeft.red;
        cg = rgba[1] * vertexColorTopLeft.green;
        cb = rgba[2] * vertexColorTopLeft.blue;
        ca = rgba[3] * vertexColorTopLeft.alpha;
        float tlColor = Color.toFloatBits(cr, cg, cb, ca);
        cr = rgba[0] * vertexColorTopRight.red;
        cg = rgba[1] * vertexColorTopRight.green;
        cb = rgba[2] * vertexColorTopRight.blue;
        ca = rgba[3] * vertexColorTopRight.alpha;
        float trColor = Color.toFloatBits(cr, cg, cb, ca);
        cr = rgba[0] * vertexColorBottomRight.red;
        cg = rgba[1] * vertexColorBottomRight.green;
        cb = rgba[2] * vertexColorBottomRight.blue;
        ca = rgba[3] * vertexColorBottomRight.alpha;
        float brColor = Color.toFloatBits(cr, cg, cb, ca);
        cr = rgba[0] * vertexColorBottomLeft.red;
        cg = rgba[1] * vertexColorBottomLeft.green;
        cb = rgba[2] * vertexColorBottomLeft.blue;
        ca = rgba[3] * vertexColorBottomLeft.alpha;
        float blColor = Color.toFloatBits(cr, cg, cb, ca);
        vertices[2] = tlColor;
        vertices[7] = trColor;
        vertices[12] = brColor;
        vertices[17] = blColor;
      }
    }

    // Reuse the cached transform unless it has to be recomputed.
    transform = context.batch.stack.matrix;
    if (transformDirty == false && cachedTransform != null) {
      transform.set(cachedTransform);
    } else {
      // Forces the caching step below to store the newly built matrix.
      transformDirty = true;
      transform.translate(location.getX(), -location.getY(), 0);

      float angle;
      if (ignoresRotationScale == false) {
        if ((angle = rotation.getAngle()) != 0.0f) {
          transform.rotate(0, 0, 1, -angle * 180.0f / (float)Math.PI);
        }
        float u, v;

        u = scale.getScaleX();
        v = scale.getScaleY();
        if (u != 1.0f ||
            v != 1.0f) {
          transform.scale(u, v, 0);
        }
      }
      float x, y;

      x = origin.getX();
      y = origin.getY();
      
      if (x != 0.0f ||
          y != 0.0f) {
        transform.translate(-x, y, 0);
      }
    }

    // Pairs with popTransform at the end; both happen only for objects with children that have not
    // taken the circle cull test.
    if (onEmbed && !wasCulled) {
      context.batch.pushTransform();
    }

    if (transformDirty) {
      if (cachedTransform == null) {
        cachedTransform = new Matrix4();
      }
      cachedTransform.set(transform);

      transformDirty = false;
    }

    int draw_count = 0;

    ArrayList list;

    // Render objects with a negative Z priority.
    list = embeddedObjects;
    for (; draw_count < embeddedCount; ++draw_count) {
      DrawableObject child = (DrawableObject)list.get(draw_count);
      if (child.location.getZ() >= 0.0f) {
        break;
      } else {
        if (child.isInvisible == false) {
          child.draw(context);
        }
      }
    }

    // getVertices reads the matrix as built above, so the quad follows this object's transform.
    if (graphics.current != null) {
      graphics.current.drawTransformed(getVertices(transform), context);
    }

    // Render the remaining child objects.
    for (; draw_count < embeddedCount; ++draw_count) {
      DrawableObject child = (DrawableObject)list.get(draw_count);
      if (child.isInvisible == false) {
        child.draw(context);
      }
    }

    if (mask != null) {
      // Ending and restarting the sprite batch sends the sprites drawn so far before anything that
      // follows.
      if (Core.platform != Platform.ANDROID) {
        Core.spriteBatch.end();
        Core.spriteBatch.begin();
      }
    }

    // Objects that took the circle cull test flush and return without a pop, since they made no
    // push.
    if (wasCulled) {
      context.batch.flushBatch();
      return;
    }

    // Objects with children pop the matrix they pushed and return without flushing; objects with
    // neither flush.
    if (onEmbed) {
      context.batch.popTransform();
      return;
    }

    context.batch.flushBatch();
  }

  /**
   * Embeds each list element in list order into a new pooled object; elements already embedded
   * elsewhere are skipped by addEmbedded.
   */
  private static DrawableObject fromList(ArrayList list) {
    DrawableObject obj = DrawableObject.obtain("obj");
    Iterator it = list.iterator();
    while (it.hasNext()) {
      DrawableObject item = (DrawableObject)it.next();
      obj.addEmbedded(item);
    }
    return obj;
  }

  @Override
  public void serialize(TagDataWriter writer) {
    // Header.
    writer.openTag("DrawableObject");

    if (sizeSet) {
      writer.writeFloat("w", width);
      writer.writeFloat("h", height);
    }
    // Graphics are only written for objects not linked to an asset.
    if (linkObjectName.equals("")) {
      writer.writeKey("graphics");
      graphics.save(writer);
    }

    writer.writeKey("location");
    location.serialize(writer);
    writer.writeKey("rotation");
    rotation.serialize(writer);
    writer.writeKey("scale");
    scale.serialize(writer);
    writer.writeKey("origin");
    origin.serialize(writer);
    writer.writeKey("color");
    color.serialize(writer);

    writer.writeBoolean("is_layer", isLayer);
    writer.writeBoolean("is_invisible", isInvisible);

    // Write embedded objects, skipping hidden and unserializable ones.
    Iterator it = embeddedObjects.iterator();
    while (it.hasNext()) {
      DrawableObject embedded = (DrawableObject)it.next();
      // Children copied in from an asset are hidden and therefore not written; a child tagged
      // unserializable is left out as well.
      if (embedded.hidden || embedded.hasTag("unserializable")) {
        continue;
      }
      writer.writeKey("embedded_object");

      if (DataFile.resolver == null) {
        embedded.serialize(writer);
      } else {
        ObjectResolver resolver = DataFile.resolver;
        embedded.serialize(writer);
      }
    }

    // Save base-object attributes, last.
    writer.writeKey("base");
    super.serialize(writer);

    // Footer.
    writer.closeTag();
  }

  /**
   * Parses into a new pooled object.
   */
  public static DrawableObject fromString(String source) {
    return parse(source, null);
  }

  /**
   * Reads tag data into target, or into a new pooled object when target is null. A header other
   * than DrawableObject raises a data_cast_fail error event through Event.throwEventWithData.
   */
  public static DrawableObject parse(String data, DrawableObject target) {
    DrawableObject obj;

    TagDataReader reader = new TagDataReader(data);
    if (reader.getHeader().equals("<DrawableObject>") == false) {
      ErrorInfo error = ErrorInfo.forTag("data_cast_fail");
      error.addDetail(reader.getHeader() + " =/= <DrawableObject>");
      Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", error);
    }
    String attribute;
    if (target == null) {
      obj = DrawableObject.obtain("obj");
    } else {
      obj = target;
    }
    // A fresh node for the components that parse replaces; components that are not in the data
    // keep the owner they had.
    SceneNode sn = new SceneNode(obj, null, null, null, null);
    while (reader.hasNext()) {
      attribute = reader.next();

      if (attribute.equals("w")) {
        obj.sizeSet = true;
        obj.width = reader.nextFloat();
      }
      else if (attribute.equals("h")) {
        obj.sizeSet = true;
        obj.height = reader.nextFloat();
      }
      else if (attribute.equals("graphics")) {
        // Replaces the sprite group and points its owner at the object being filled.
        obj.graphics = SpriteGroup.load(reader.next());
        obj.graphics.setOwner(obj);
      }
      else if (attribute.equals("location")) {
        obj.location = Location.deserialize(reader.next());
        obj.location.owner = sn;
      }
      else if (attribute.equals("rotation")) {
        obj.rotation = Rotation.deserialize(reader.next());
        obj.rotation.owner = sn;
      }
      else if (attribute.equals("scale")) {
        obj.scale = Scale.deserialize(reader.next());
        obj.scale.owner = sn;
      }
      else if (attribute.equals("origin")) {
        obj.origin = Location.deserialize(reader.next());
        obj.origin.originTarget = true;
        obj.origin.owner = sn;
      }
      else if (attribute.equals("color")) {
        obj.color = AnimatedColor.deserialize(reader.next());
      }
      else if (attribute.equals("is_layer")) {
        obj.isLayer = reader.nextBoolean();
      }

      // These attributes are ignored.
      else if (attribute.equals("draw_bounding_box")) {
      }
      else if (attribute.equals("collision_bounding_box")) {
      }
      else if (attribute.equals("draw_collision_bounding_box")) {
      }
      else if (attribute.equals("is_collision_enabled")) {
      }
      else if (attribute.equals("lock_collision_bb_to_wh")) {
      }

      else if (attribute.equals("is_invisible")) {
        obj.isInvisible = reader.nextBoolean();
      }

      else if (attribute.equals("embedded_object")) {
        // Parses a child through DataFile.parseObject; a null result is skipped, and anything else
        // is cast and embedded so it gets parent links and a sorted position.
        DrawableObject embedded = (DrawableObject)DataFile.parseObject(reader.next());
        if (embedded != null) {
          obj.addEmbedded(embedded);
        }
      }
      else if (attribute.equals("base")) {
        BoltObject.deserialize(reader.next(), obj);
      }
    }

    // The corner node is rebuilt around the possibly replaced components so getPriority maps
    // corners with the new transform, and the bounds are invalidated.
    SceneNode cornerNode = new SceneNode(null, obj.location, obj.rotation, obj.scale, obj.origin);
    obj.transformedCorner1.owner = cornerNode;
    obj.transformedCorner2.owner = cornerNode;
    obj.transformedCorner3.owner = cornerNode;
    obj.transformedCorner4.owner = cornerNode;
    obj.boundsValid = false;

    return obj;
  }

  @Override
  public Copyable copy() {
    // Takes a pooled instance with ObjectPool.suppressed raised for the duration of the call, then
    // fills it through copyTo.
    ObjectPool.suppressed = true;
    DrawableObject copy = DrawableObject.obtain("");
    ObjectPool.suppressed = false;
    return copyTo((Copyable)copy);
  }

  @Override
  public Copyable copyTo(Copyable c) {
    if (c == null) {
      c = new DrawableObject(new String(name));
    }
    DrawableObject copy = (DrawableObject)c;

    Iterator it = copy.embeddedObjects.iterator();
    while (it.hasNext()) {
      DrawableObject obj = (DrawableObject)it.next();
      obj.recycle();
    }
    copy.embeddedObjects.clear();
    super.copyTo(c);

    // The copy rebuilds its matrix on its first draw, and its bounds are recomputed on first read.
    copy.cachedTransform = null;
    copy.transformDirty = true;
    copy.isEmbedded = false; // Embedded state is set again by the new parent.

    copy.propagateMessages = propagateMessages;
    copy.keepSorted = keepSorted;
    copy.needsSort2 = needsSort2;

    // Embedded objects are copied at the end.
    copy.embeddedCount = 0;
    copy.embeddedChanged = true;

    copy.width = width;
    copy.height = height;
    copy.boundsWidth = boundsWidth;
    copy.boundsHeight = boundsHeight;
    copy.left = left;
    copy.right = right;
    copy.bottom = bottom;
    copy.top = top;
    copy.boundsValid = false;
    copy.boundsLocked = boundsLocked;
    copy.ignoresRotationScale = ignoresRotationScale;
    copy.cacheInvalid = false;

    // The copy shares the same mask object; the mask itself is not copied.
    copy.mask = mask;
    copy.isMask = isMask;

    graphics.cloneInto(copy.graphics);
    copy.graphics.setOwner(copy);

    // Copy over the transformed corners.
    copy.transformedCorner1.owner.notifyChanged(ChangeType.ALL);
    copy.transformedCorner1.moveTo(transformedCorner1.getX(), transformedCorner1.getY(), 0.0f);
    copy.transformedCorner2.moveTo(transformedCorner2.getX(), transformedCorner2.getY(), 0.0f);
    copy.transformedCorner3.moveTo(transformedCorner3.getX(), transformedCorner3.getY(), 0.0f);
    copy.transformedCorner4.moveTo(transformedCorner4.getX(), transformedCorner4.getY(), 0.0f);
    if (transformedCorner1 == minXCorner) {
      copy.minXCorner = copy.transformedCorner1;
    } else if (transformedCorner2 == minXCorner) {
      copy.minXCorner = copy.transformedCorner2;
    } else if (transformedCorner3 == minXCorner) {
      copy.minXCorner = copy.transformedCorner3;
    } else if (transformedCorner4 == minXCorner) {
      copy.minXCorner = copy.transformedCorner4;
    } else {
      copy.minXCorner = null;
    }
    if (transformedCorner1 == maxXCorner) {
      copy.maxXCorner = copy.transformedCorner1;
    } else if (transformedCorner2 == maxXCorner) {
      copy.maxXCorner = copy.transformedCorner2;
    } else if (transformedCorner3 == maxXCorner) {
      copy.maxXCorner = copy.transformedCorner3;
    } else if (transformedCorner4 == maxXCorner) {
      copy.maxXCorner = copy.transformedCorner4;
    } else {
      copy.maxXCorner = null;
    }
    if (transformedCorner1 == minYCorner) {
      copy.minYCorner = copy.transformedCorner1;
    } else if (transformedCorner2 == minYCorner) {
      copy.minYCorner = copy.transformedCorner2;
    } else if (transformedCorner3 == minYCorner) {
      copy.minYCorner = copy.transformedCorner3;
    } else if (transformedCorner4 == minYCorner) {
      copy.minYCorner = copy.transformedCorner4;
    } else {
      copy.minYCorner = null;
    }
    if (transformedCorner1 == maxYCorner) {
      copy.maxYCorner = copy.transformedCorner1;
    } else if (transformedCorner2 == maxYCorner) {
      copy.maxYCorner = copy.transformedCorner2;
    } else if (transformedCorner3 == maxYCorner) {
      copy.maxYCorner = copy.transformedCorner3;
    } else if (transformedCorner4 == maxYCorner) {
      copy.maxYCorner = copy.transformedCorner4;
    } else {
      copy.maxYCorner = null;
    }

    copy.sizeSet = sizeSet;
    copy.sizeIncludesScale = sizeIncludesScale;
    // Values are copied into the copy's existing components, which the copy's corner node already
    // references.
    location.copyTo((Copyable)copy.location);
    rotation.copyTo(copy.rotation);
    scale.copyTo(copy.scale);
    origin.copyTo((Copyable)copy.origin);
    color.copyTo(copy.color);
    copy.color.owner = copy;
    // Ensures every tween exists, so handleEvent and resetFrameCount can set fields on them in the
    // copy.
    if (copy.location.tween == null) {
      copy.location.tween = new Tween();
    }
    if (copy.rotation.tween == null) {
      copy.rotation.tween = new Tween();
    }
    if (copy.scale.tween == null) {
      copy.scale.tween = new Tween();
    }
    if (copy.origin.tween == null) {
      copy.origin.tween = new Tween();
    }
    if (copy.color.tween == null) {
      copy.color.tween = new Tween();
    }
    copy.isLayer = isLayer;
    // The copy gets its own node that carries it, replacing the one its constructor made.
    SceneNode sn = new SceneNode(copy, null, null, null, null);
    copy.location.owner = sn;
    copy.rotation.owner = sn;
    copy.scale.owner = sn;
    copy.origin.owner = sn;
    copy.measureRotated = measureRotated;
    copy.rotatedWidth = rotatedWidth;
    copy.rotatedHeight = rotatedHeight;
    copy.isEnabled = isEnabled;
    copy.isTouchable = isTouchable;
    copy.visibleInView = visibleInView;
    copy.isCullingEnabled = isCullingEnabled;
    copy.cullsChildren = cullsChildren;
    copy.isInvisible = isInvisible;
    copy.lastCullFrame = lastCullFrame;
    copy.useBoundingBox = useBoundingBox;
    copy.removeWhenCulled = removeWhenCulled;
    copy.isFrozen = isFrozen;
    copy.isLocked = isLocked;
    copy.isHighlighted = isHighlighted;
    copy.halfPixelX = halfPixelX;
    copy.halfPixelY = halfPixelY;
    copy.pixelSnap = pixelSnap;
    copy.needsLayout = needsLayout;
    copy.pixelOffset = pixelOffset;

    // Children are deep-copied last, through addEmbedded, so they are linked to the copy's
    // finished components; children tagged uncloneable are left out.
    it = embeddedObjects.iterator();
    while (it.hasNext()) {
      DrawableObject obj = (DrawableObject)it.next();
      if (!obj.hasTag("uncloneable")) {
        copy.addEmbedded((DrawableObject)obj.copy());
      }
    }
    copy.interactive = interactive;
    copy.wasCulled = wasCulled;
    copy.needsRedraw = needsRedraw;
    copy.renderOrder = renderOrder;

    return copy;
  }

  /**
   * Returns a pooled instance with the given name.
   */
  private static BoltObject newInstance(String name) {
    return obtain(name);
  }

  /**
   * Parses data into a new pooled object.
   */
  private static BoltObject fromData(String data) {
    String source = data;
    return parse(data, null);
  }
}
