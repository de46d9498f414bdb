/*
 * Defines a drawable scene object that holds a sprite holder, transform components (location,
 * rotation, scale, origin) and a color, and can contain other drawable objects embedded as
 * children. All of an object's transform components share one SceneNode, and embed points a
 * child's node at its container's node and components so transforms chain down the tree. step
 * advances children, sprite animation and component tweens. draw builds a four-corner quad from
 * the node's world transform, packs colors, and draws negative-z children before the sprite and
 * the rest after it. Bounds, collision sizes and view culling come from the same corners and are
 * cached behind boundsDirty. The object also answers string-keyed events and supports
 * serialization, parsing and copying with its cloneable children.
 */
package com.dranotec.core;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.dranotec.engine.ObjectPool;
import com.dranotec.engine.Platform;
import com.dranotec.engine.Polygon;
import com.dranotec.engine.Line;
import com.dranotec.engine.SceneNode;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Outside code drives the lifecycle through initialize, step and draw, and ends it with dispose or
 * kill; embedded children are stepped and drawn from inside their container's step and draw.
 */
public class DrawableObject extends BoltObject {

	public static boolean debugEnabled = false;
	/**
	 * Factory used throughout this class; it creates a fresh instance on every call and pools
	 * nothing.
	 */
	public static DrawableObject obtain(String name) {
		return new DrawableObject(name);
	}

	/**
	 * Destroys the whole embedded subtree depth first. Layers skip their own BoltObject teardown
	 * but still destroy and drop every embedded child.
	 */
	@Override
	public void destroy() {
		if (isLayer == false) {
			super.destroy();
		}
		for (DrawableObject child : (ArrayList<DrawableObject>) embeddedObjects) {
			child.destroy();
		}
		embeddedObjects.clear();
	}

	/**
	 * Builds a default object: no explicit size, an identity transform, opaque white color, no
	 * children, and texture coordinates covering the full texture.
	 */
	protected DrawableObject(String name) {
		super(name);
		// The type string is appended to rather than replaced, so each class in the constructor
		// chain that does the same adds its own suffix.
		this.type = this.type + ":DrawableObject";
		priorityPropagates = false;
		savedTransform = new Matrix4();

		// embedded objects
		embeddedObjects = new ArrayList<DrawableObject>();
		drawOrderCache = new ArrayList<DrawableObject>();
		isEmbedded = false;
		throwEventsToEmbedded = false;
		sortEmbeddedObjects = false;
		needsSort = false;
		embeddedCount = 0;
		embeddedDirty = false;

		// visual
		graphics = new SpriteHolder();
		graphics.owner = this;
		// -1 marks width and height as unset; computeBounds then derives scaledWidth and
		// scaledHeight from the corner bounds instead.
		height = -1;
		width = -1;
		scaledHeight = -1;
		scaledWidth = -1;
		maxY = 0;
		minY = 0;
		maxX = 0;
		minX = 0;
		boundsDirty = false;
		boundsLocked = false;
		skipRotationScale = false;
		hasSize = false;
		sizeIncludesScale = false;
		location = Location.create3D(0, 0, 0);
		rotation = Rotation.create(0);
		scale = Scale.create(1, 1);
		origin = Location.create2D(0, 0);
		origin.targetIsOrigin = true;
		color = new BoltColor(1, 1, 1, 1);
		color.eventSource = this;
		// link all components to a common scene node
		SceneNode node = new SceneNode(this, null, null, null, null);
		// Location, rotation, scale and origin all point at this one node, so embed,
		// removeEmbedded and copyInto only need to rewire the node to attach or detach the whole
		// transform.
		location.entity = node;
		rotation.nodeLink = node;
		scale.owner = node;
		origin.entity = node;
		// layers
		isLayer = false;
		// drawable area
		skewVertex0 = Location.create2D(0, 0);
		skewVertex1 = Location.create2D(0, 0);
		skewVertex2 = Location.create2D(0, 0);
		skewVertex3 = Location.create2D(0, 0);
		// Vertex colors are multiplied with the main color per corner in draw, but only when
		// vertexColorEnabled is set.
		vertexColor0 = new BoltColor(1, 1, 1, 1);
		vertexColor0.eventSource = this;
		vertexColor1 = new BoltColor(1, 1, 1, 1);
		vertexColor1.eventSource = this;
		vertexColor2 = new BoltColor(1, 1, 1, 1);
		vertexColor2.eventSource = this;
		vertexColor3 = new BoltColor(1, 1, 1, 1);
		vertexColor3.eventSource = this;
		// Each corner's texture coordinates are tweenable values tagged unserializable and
		// uncloneable and added with addChild rather than embedded. Their stepping stays off until
		// lockVertices turns it on. The defaults map corners 0 to 3 to (0,0), (1,0), (1,1) and
		// (0,1).
		texU0 = new TweenValue("u0", 0f, null);
		texU0.addTag("unserializable");
		texU0.addTag("uncloneable");
		texU0.stepEnabled = false;
		addChild(texU0);
		texV0 = new TweenValue("v0", 0f, null);
		texV0.addTag("unserializable");
		texV0.addTag("uncloneable");
		texV0.stepEnabled = false;
		addChild(texV0);
		texU1 = new TweenValue("u1", 1f, null);
		texU1.addTag("unserializable");
		texU1.addTag("uncloneable");
		texU1.stepEnabled = false;
		addChild(texU1);
		texV1 = new TweenValue("v1", 0f, null);
		texV1.addTag("unserializable");
		texV1.addTag("uncloneable");
		texV1.stepEnabled = false;
		addChild(texV1);
		texU2 = new TweenValue("u2", 1f, null);
		texU2.addTag("unserializable");
		texU2.addTag("uncloneable");
		texU2.stepEnabled = false;
		addChild(texU2);
		texV2 = new TweenValue("v2", 1f, null);
		texV2.addTag("unserializable");
		texV2.addTag("uncloneable");
		texV2.stepEnabled = false;
		addChild(texV2);
		texU3 = new TweenValue("u3", 0f, null);
		texU3.addTag("unserializable");
		texU3.addTag("uncloneable");
		texU3.stepEnabled = false;
		addChild(texU3);
		texV3 = new TweenValue("v3", 1f, null);
		texV3.addTag("unserializable");
		texV3.addTag("uncloneable");
		texV3.stepEnabled = false;
		addChild(texV3);
		centerAtOrigin = false;
		skewEnabled = false;
		vertexColorEnabled = false;
		// Interleaved quad buffer of 4 vertices with 5 floats each (x, y, packed color, u, v),
		// starting at indices 0, 5, 10 and 15. computeVertices fills positions and texture
		// coordinates, and draw fills the colors. The u/v defaults here match the texture tweens.
		vertexData = new float[20];
		vertexData[0] = 0f;
		vertexData[1] = 0f;
		vertexData[2] = 0f;
		vertexData[3] = 0f;
		vertexData[4] = 0f;
		vertexData[5] = 0f;
		vertexData[6] = 0f;
		vertexData[7] = 0f;
		vertexData[8] = 1f;
		vertexData[9] = 0f;
		vertexData[10] = 0f;
		vertexData[11] = 0f;
		vertexData[12] = 0f;
		vertexData[13] = 1f;
		vertexData[14] = 1f;
		vertexData[15] = 0f;
		vertexData[16] = 0f;
		vertexData[17] = 0f;
		vertexData[18] = 0f;
		vertexData[19] = 1f;
		transformDirty = false;
		// Transformed quad corners written by computeVertices and reused by computeBounds,
		// getCorners and the hull builders.
		corner0 = new float[] {0f,0f};
		corner1 = new float[] {0f,0f};
		corner2 = new float[] {0f,0f};
		corner3 = new float[] {0f,0f};
		// The extreme-corner references start at opposite corners and are reassigned by
		// computeBounds.
		minXCorner = corner0;
		maxXCorner = corner2;
		minYCorner = corner0;
		maxYCorner = corner2;
		boundsComputed = false;
		// -1 until computeBounds runs its collision projection, which happens only after a
		// collision getter has been called.
		collisionWidth = -1;
		collisionHeight = -1;

		// optimization
		isEnabled = true;
		isTouchable = false;
		autoUpdate = true;
		inView = true;
		isCullingEnabled = false;
		cullChildren = false;
		invisible = false;
		// Holds the Engine.elapsedTime of the last culling pass; -1 before any pass has run.
		lastViewFrame = -1;
		useAabb = false;
		removeIfOffscreen = false;
		userFlag = false;
		auxFlag = false;
		extraFlag = false;
		mask = null;
		isMasked = false;
		maskPending = false;

		pixelOffsetY = 0;
		pixelOffsetX = 0;
		propagatePixelOffset = false;
		pixelSnap = false;
		alwaysDrawAtInt = false;
		depthOffset = 0;
		handleDrawEvent = false;
		spareFlag = false;
		interactive = true;
		quickdraw = false;

		customFlag = false;
		cameraId = 0;
	}

	// general
	public SpriteHolder graphics;
	public Location location;
	public Rotation rotation;
	public Scale scale;
	public Location origin;
	public BoltColor color;
	public boolean isLayer;
	public boolean centerAtOrigin = false;

	// visual appearance (size)
	protected boolean hasSize;
	public boolean sizeIncludesScale;

	/**
	 * Unscaled explicit size, where -1 means unset. setSize, setWidth, setHeight and the
	 * set_width/set_height events also set hasSize.
	 */
	private float width;
	private float height;

	// masking
	protected boolean maskPending;
	private DrawableObject mask;
	protected boolean isMasked;

	// drawable area
	public Location skewVertex0;
	public Location skewVertex1;
	public Location skewVertex2;
	public Location skewVertex3;
	public BoltColor vertexColor0;
	public BoltColor vertexColor1;
	public BoltColor vertexColor2;
	public BoltColor vertexColor3;
	private TweenValue texU0;
	private TweenValue texV0;
	private TweenValue texU1;
	private TweenValue texV1;
	private TweenValue texU2;
	private TweenValue texV2;
	private TweenValue texU3;
	private TweenValue texV3;
	public boolean skewEnabled;
	public boolean vertexColorEnabled;
	private float[] vertexData;
	/**
	 * False means the next computeVertices call rebuilds the positions. computeVertices sets it
	 * true after rebuilding, and skewEnabled clears it again on every call.
	 */
	public boolean transformDirty;
	/**
	 * Scratch matrix that holds the caller's composite transform, so computeVertices can restore
	 * it after translating from corner to corner.
	 */
	private Matrix4 savedTransform;
	private float[] corner0;
	private float[] corner1;
	private float[] corner2;
	private float[] corner3;
	private Vector3 tempVector;
	/**
	 * These always point at this object's own corner arrays. computeBounds widens bounds over
	 * children only through local copies.
	 */
	private float[] minXCorner;
	private float[] maxXCorner;
	private float[] minYCorner;
	private float[] maxYCorner;

	/**
	 * Set by the first getCollisionWidth or getCollisionHeight call; until then computeBounds
	 * skips the collision-size projection.
	 */
	private boolean boundsComputed;
	private float collisionWidth;
	private float collisionHeight;

	// hierarchical structure
	protected ArrayList embeddedObjects;
	/**
	 * Snapshot of embeddedObjects that step iterates. It is rebuilt only when embeddedDirty is
	 * set.
	 */
	private ArrayList drawOrderCache;
	protected boolean isEmbedded;
	public boolean throwEventsToEmbedded;
	public boolean sortEmbeddedObjects;
	public boolean needsSort;
	/**
	 * embed, removeEmbedded and removeAllEmbedded keep this equal to the list size. The loops in
	 * step, draw and computeBounds use it as their bound.
	 */
	private int embeddedCount;
	/**
	 * Set whenever the child list or its order changes, so step rebuilds drawOrderCache.
	 */
	private boolean embeddedDirty;

	// optimization
	public boolean reservedFlag;
	public boolean isEnabled;
	public boolean isTouchable;
	public boolean autoUpdate;
	public float scaledWidth;
	public float scaledHeight;
	public float minX;
	public float maxX;
	public float minY;
	public float maxY;
	/**
	 * True means minX..maxY, the scaled sizes and the corners are current. Getters call
	 * computeBounds only when it is false, and size changes and embedding set it false to force a
	 * recompute.
	 */
	public boolean boundsDirty;
	public boolean boundsLocked;
	public boolean skipRotationScale;
	public boolean inView;
	public boolean isCullingEnabled;
	public boolean cullChildren;
	public boolean invisible;
	private float lastViewFrame;
	public boolean useAabb;
	public boolean removeIfOffscreen;
	public boolean userFlag;
	public boolean auxFlag;
	public boolean extraFlag;
	public float pixelOffsetX;
	public float pixelOffsetY;
	public boolean propagatePixelOffset;
	public boolean pixelSnap;
	public boolean alwaysDrawAtInt;
	public float depthOffset;
	public boolean handleDrawEvent;
	private boolean spareFlag;
	public boolean interactive;
	public boolean quickdraw;
	public boolean customFlag;
	public int cameraId;
	public boolean needsShaderPass;
	public boolean rendered;
	public boolean pinned;
	public boolean ignoreCulling;
	public boolean hiddenInView;
	public boolean staticFlag;
	public boolean cached2;
	public boolean flagged;
	public boolean flickering;
	public boolean particleTemplate;
	public boolean alwaysOnTop;
	public boolean animated;
	public boolean alwaysInView;
	public boolean sensorActive;
	public boolean debugDraw;
	public boolean drawSprite;
	public boolean trackVisibility;

	private static ObjectPool sharedState;

	/**
	 * Runs once per object, guarded by initialized. With two or more children the list is sorted
	 * first, whatever sortEmbeddedObjects says. Each child not yet initialized is then
	 * initialized. Children embedded later are initialized by embed itself.
	 */
	@Override
	public void initialize() {
		if (initialized) {
			return;
		}
		super.initialize();
		if (embeddedCount > 1) {
			Collections.sort(embeddedObjects);
		}
		for (DrawableObject child : (ArrayList<DrawableObject>) embeddedObjects) {
			if (child.initialized == false) {
				child.initialize();
			}
		}
	}

	@Override
	public void dispose() {
		// Skipped when already disposed, and also whenever enabled is true; kill and step treat
		// enabled the same way.
		if (disposed || enabled) {
			return;
		}
		// remove all embedded objects
		if (embeddedCount > 0) {
			// Iterates a copy because removeEmbedded removes each child from embeddedObjects.
			// Children with disposeOnRemove are disposed there, and the others are only detached.
			ArrayList onlyChildren = new ArrayList(embeddedObjects);
			for (DrawableObject child : (ArrayList<DrawableObject>) onlyChildren) {
				removeEmbedded(child);
			}
		}
		super.dispose();
	}

	// 3d priority
	@Override
	public final float getAbsolutePriority() {
		// Priority is the node's world z, so depth comes from the transform chain rather than from
		// a stored value.
		return location.getWorldZ();
	}

	@Override
	public final int comparePriority(BoltObject other) {
		// Orders drawables by world z in ascending order: world z 2 against 5 gives -1. A null
		// argument compares equal, and non-drawables fall back to BoltObject's ordering.
		if (other == null) {
			return 0;
		}
		if (other instanceof DrawableObject) {
			float h = location.getWorldZ();
			float h1 = ((DrawableObject) other).location.getWorldZ();
			if (h < h1) return -1;
			if (h == h1) return 0;
			return 1;
		}
		return super.comparePriority(other);
	}

	// symbol comparison
	private boolean isSameSymbol(DrawableObject other) {
		// Two objects count as the same symbol only when this one has the simple_serialize
		// attribute. They must then either have current sprites from the identical asset instance
		// or share the same non-empty link name; every other case returns false.
		if (other == null) {
			return false;
		}
		if (hasAttribute("simple_serialize")) {
			if (graphics.currentSprite != null && other.graphics.currentSprite != null
					&& graphics.currentSprite.getAsset() == other.graphics.currentSprite.getAsset()) {
				return true;
			} else if (linkObjectName.isEmpty() == false && linkObjectName.equals(other.linkObjectName)) {
				return true;
			}
		}
		return false;
	}

	// inheritance
	@Override
	public void applyLink(Asset parent) {
		// A locked object only logs and returns. Otherwise the parent asset must exist, not need a
		// reload and be of OBJECT type, or nothing is copied.
		if (linkLocked) {
			System.err.println(name + " has inherited already!");
		}
		if (linkLocked == true) {
			return;
		}
		if (parent == null || parent.isNeedsReload() == true || parent.getType() != AssetType.OBJECT) {
			return;
		}
		System.err.println("INHERIT: " + parent.getName());
		super.applyLink(parent);
		// A single-item asset acts as a template: its graphics are copied onto this object and
		// copies of its embedded children are added. With several items, each drawable item itself
		// is copied and embedded. Non-drawable items are ignored in both cases.
		if (parent.getItemCount() == 1) {
			BoltObject obj = (BoltObject) parent.getItem(0);
			// copy all properties of linked object
			if (obj instanceof DrawableObject) {
				((DrawableObject) obj).graphics.copyInto(graphics);
				// Reassert this object as the holder's owner after copying the template's graphics
				// into it.
				graphics.owner = this;
				// copy all embedded objects
				for (Object child : ((DrawableObject) obj).embeddedObjects) {
					DrawableObject copyChild = (DrawableObject) ((DrawableObject) child).copy();
					// skipSerialize keeps inherited copies out of the embedded_object entries that
					// serialize writes.
					copyChild.skipSerialize = true;
					embed(copyChild);
				}
			}
		} else {
			for (int i = 0; i < parent.getItemCount(); i++) {
				BoltObject obj = (BoltObject) parent.getItem(i);
				if (obj instanceof DrawableObject) {
					DrawableObject copyChild = (DrawableObject) obj.copy();
					copyChild.skipSerialize = true;
					embed(copyChild);
				}
			}
		}
	}

	/**
	 * Returns true when this object or one of its ancestors equals the container or one of the
	 * container's ancestors. Both walks stop at layers: the container walk restarts on reaching
	 * null or a layer, and the source walk ends when its next ancestor is a layer. With A holding
	 * B holding C, and none of them a layer, C.isInChainOf(B) fails C against B and A, then
	 * matches B against B. The container must not be null, and source ancestors are cast to
	 * DrawableObject.
	 */
	public final boolean isInChainOf(BoltObject container) {
		BoltObject checkSrc = this;
		BoltObject checkCon = container;
		while (checkSrc != null) {
			if (checkSrc == checkCon) {
				return true;
			}
			checkCon = checkCon.parent;
			if (checkCon == null || ((checkCon instanceof DrawableObject) && ((DrawableObject) checkCon).isLayer)) {
				checkCon = container;
				checkSrc = checkSrc.parent;
				if (checkSrc != null && ((DrawableObject) checkSrc).isLayer) {
					break;
				}
			}
		}
		return false;
	}

	// initial set up
	private void zeroOffsetsThenUpdate() {
		// Runs one step(1) on this object and, recursively, on its children while each component
		// tween's time (location, rotation, scale, origin, color) is set to zero. The saved times
		// are written back afterwards, and components without a tween are skipped both ways.
		float z = 0, r = 0, ox = 0, oy = 0, a = 0;
		// zero the tween rates, keeping the previous values
		if (location.tween != null) {
			z = location.tween.time;
			location.tween.time = 0;
		}
		if (rotation.tween != null) {
			r = rotation.tween.time;
			rotation.tween.time = 0;
		}
		if (scale.tween != null) {
			oy = scale.tween.time;
			scale.tween.time = 0;
		}
		if (origin.tween != null) {
			ox = origin.tween.time;
			origin.tween.time = 0;
		}
		if (color.tween != null) {
			a = color.tween.time;
			color.tween.time = 0;
		}
		// Runs between zeroing and restoring; moved outside that window, it would step with the
		// live tween times.
		step(1);
		// update embedded set
		for (DrawableObject child : new ArrayList<DrawableObject>(embeddedObjects)) {
			// Each child does its own zero, step and restore, so the recursion covers the whole
			// subtree.
			child.zeroOffsetsThenUpdate();
		}
		// restore values
		if (location.tween != null) {
			// Restores the times saved in the locals above, one component at a time.
			location.tween.time = z;
		}
		if (rotation.tween != null) {
			rotation.tween.time = r;
		}
		if (scale.tween != null) {
			scale.tween.time = oy;
		}
		if (origin.tween != null) {
			origin.tween.time = ox;
		}
		if (color.tween != null) {
			color.tween.time = a;
		}
	}

	// embedded objects
	private boolean isEmbedded() { return isEmbedded; }
	private boolean hasEmbeddedObjects() { if (embeddedCount > 0) return true; return false; }

	/**
	 * Attaches a child, doing nothing when it is null or already embedded anywhere. The child is
	 * appended to the list, its scene node is linked under this node, its color is chained to this
	 * color, and it is initialized if this object already is.
	 */
	public final void embed(DrawableObject child) {
		if (child == null) {
			return;
		}
		if (child.isEmbedded == true) {
			return;
		}
		if (Log.level == LogLevel.VERBOSE && (Log.echoEnabled || Engine.platform == Platform.DESKTOP)) {
			Log.log(LogLevel.VERBOSE, "Embedding " + child.name + " in " + this.name);
		}
		embeddedObjects.add(child);
		embeddedCount++;
		embeddedDirty = true;
		child.parent = this;
		child.isEmbedded = true;
		// False forces the next bounds getter to recompute, since the new child may extend the
		// box.
		boundsDirty = false;
		// inherit values from container
		if (child.location.getZ() == 0) {
			// A child at z 0 moves to z 1, so by default it lands in draw's in-front pass; only a
			// negative z draws behind the container's sprite.
			child.location.setZ(1);
		}
		// The child's shared node gets this node as parent, this location as anchor, and this
		// rotation, scale and origin. All of the node is then invalidated.
		child.location.entity.parent = this.location.entity;
		child.location.entity.anchor = this.location;
		child.location.entity.rotation = this.rotation;
		child.location.entity.scale = this.scale;
		child.location.entity.origin = this.origin;
		child.location.entity.invalidate(ChangeKind.ALL);
		this.location.entity.addChild(child.location.entity);
		child.color.parent = this.color;
		// do we need to perform a sort?
		if (sortEmbeddedObjects == true && embeddedCount > 1) {
			// The list is sorted here only when sortEmbeddedObjects is set; otherwise insertion
			// order is kept for now.
			Collections.sort(embeddedObjects);
		}
		// A child added after initialize would otherwise never be initialized, because initialize
		// walks the list only once.
		if (initialized) {
			child.initialize();
		}
	}

	/**
	 * Sorts by the children's natural ordering without touching needsSort or embeddedDirty.
	 */
	private void sortEmbedded() {
		Collections.sort(embeddedObjects);
	}

	/**
	 * Removes the first direct child with this name. With no match, findEmbedded returns null and
	 * removeEmbedded ignores it.
	 */
	public final void removeEmbeddedByName(String name) {
		DrawableObject obtained = findEmbedded(name);
		removeEmbedded(obtained);
	}

	/**
	 * Detaches a direct child; a child whose parent is some other object is logged and left alone.
	 * The child's node leaves this node, the list and count shrink, and bounds are flagged for
	 * recompute. A disposeOnRemove child is then disposed; otherwise every parent, anchor,
	 * component and color link is cleared so it stands alone.
	 */
	public final void removeEmbedded(DrawableObject child) {
		if (child == null) {
			return;
		}
		if (child.parent != this) {
			Log.log(LogLevel.MAJOR, "WARNING: Can't remove embedded object " + child.getPath() + ", which is not embedded in " + this.getPath() + ".");
			return;
		}
		if (Log.echoEnabled || (Engine.platform == Platform.DESKTOP)) {
			Log.log(LogLevel.VERBOSE, "Removing " + child.name + " from " + this.name);
		}
		this.location.entity.removeChild(child.location.entity);
		embeddedObjects.remove(child);
		embeddedCount--;
		embeddedDirty = true;
		boundsDirty = false;
		if (child.disposeOnRemove == true) {
			child.dispose();
		} else {
			child.parent = null;
			child.isEmbedded = false;
			child.location.entity.parent = null;
			child.location.entity.anchor = null;
			child.location.entity.rotation = null;
			child.location.entity.scale = null;
			child.location.entity.origin = null;
			child.location.entity.invalidate(ChangeKind.ALL);
			child.color.parent = null;
		}
	}

	/**
	 * Detaches every child at once. This node's child list is cleared first. Each child is then
	 * disposed or unlinked as in removeEmbedded, without the parent check. Finally the list and
	 * count are reset.
	 */
	public final void removeAllEmbedded() {
		if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
			Log.log(LogLevel.VERBOSE, "Removing all embedded objects from " + this.name);
		}
		this.location.entity.clearChildren();
		for (DrawableObject child : (ArrayList<DrawableObject>) embeddedObjects) {
			child.isEmbedded = false;
			if (child.disposeOnRemove == true) {
				child.dispose();
			} else {
				child.parent = null;
				child.location.entity.parent = null;
				child.location.entity.anchor = null;
				child.location.entity.rotation = null;
				child.location.entity.scale = null;
				child.location.entity.origin = null;
				child.location.entity.invalidate(ChangeKind.ALL);
				child.color.parent = null;
			}
		}
		embeddedObjects.clear();
		embeddedCount = 0;
		embeddedDirty = true;
	}

	/**
	 * Linear search over direct children only, returning the first name match or null.
	 */
	public final DrawableObject findEmbedded(String name) {
		for (DrawableObject child : (ArrayList<DrawableObject>) embeddedObjects) {
			if (child.name.equals(name)) {
				return child;
			}
		}
		return null;
	}

	public final int getEmbeddedCount() {
		return embeddedCount;
	}

	/**
	 * Returns a new list, so callers can change it without affecting embedding; the children
	 * themselves are shared.
	 */
	public final ArrayList getEmbeddedList() {
		return new ArrayList<DrawableObject>(embeddedObjects);
	}

	/**
	 * Collects descendants depth first in pre-order, each direct child followed by its own
	 * descendants. For A with children B and C, and B with child D, the result is B, D, C.
	 */
	public final ArrayList getAllDescendants2() {
		ArrayList childList = new ArrayList<DrawableObject>();
		for (DrawableObject directChild : (ArrayList<DrawableObject>) embeddedObjects) {
			childList.add(directChild);
			for (Object descendant : directChild.getAllDescendants2()) {
				childList.add((DrawableObject) descendant);
			}
		}
		return childList;
	}

	// scene graph operations
	public final void moveToFront() {
		// Puts this object above its siblings: its local z becomes the highest sibling z plus
		// 10000, and the parent is asked to sort on its next step. With siblings at z 1 and 5
		// (this object included in the scan), z becomes 10005. The parent is cast to
		// DrawableObject; without a parent nothing happens.
		if (parent != null) {
			DrawableObject parentObject = ((DrawableObject) parent);
			// mark container as needing sort
			parentObject.sortEmbeddedObjects = true;
			parentObject.needsSort = true;
			// The start value lies below any sibling z greater than -100000000, so the first
			// sibling replaces it.
			float highest = -100000000.0f;
			for (DrawableObject child : (ArrayList<DrawableObject>) parentObject.embeddedObjects) {
				if (child.location.getZ() > highest) {
					highest = child.location.getZ();
				}
			}
			location.setZ(highest + 10000.0f);
		}
	}

	/**
	 * Mirror of moveToFront: local z becomes the lowest sibling z minus 10000. When every sibling
	 * z is under 10000 the result is negative, so draw places this object before the parent's
	 * sprite.
	 */
	private void moveToBack() {
		if (parent != null) {
			DrawableObject parentObject = ((DrawableObject) parent);
			// mark container as needing sort
			parentObject.sortEmbeddedObjects = true;
			parentObject.needsSort = true;
			float lowest = 100000000.0f;
			for (DrawableObject child : (ArrayList<DrawableObject>) parentObject.embeddedObjects) {
				if (child.location.getZ() < lowest) {
					lowest = child.location.getZ();
				}
			}
			// Moves this object below the lowest sibling found above.
			location.setZ(lowest - 10000.0f);
		}
	}

	/**
	 * Removes and disposes this object unless enabled is set.
	 */
	@Override
	public final void kill() {
		if (enabled == true) {
			return;
		}
		// Set first so that removeEmbedded disposes this object on the non-layer path. A layer
		// parent hands removal to the stage, and an object without a parent is disposed directly.
		this.disposeOnRemove = true;
		if (parent != null) {
			if (((DrawableObject) parent).isLayer == false) {
				((DrawableObject) parent).removeEmbedded(this);
			} else {
				Engine.stage.removeObject(this);
			}
		} else {
			this.dispose();
		}
	}

	// internal
	private void lockVertices() {
		// Turns on stepping for all eight texture-coordinate tweens; unlockVertices turns it off
		// again, which is the constructor default.
		texU0.stepEnabled = true;
		texV0.stepEnabled = true;
		texU1.stepEnabled = true;
		texV1.stepEnabled = true;
		texU2.stepEnabled = true;
		texV2.stepEnabled = true;
		texU3.stepEnabled = true;
		texV3.stepEnabled = true;
	}

	private void unlockVertices() {
		texU0.stepEnabled = false;
		texV0.stepEnabled = false;
		texU1.stepEnabled = false;
		texV1.stepEnabled = false;
		texU2.stepEnabled = false;
		texV2.stepEnabled = false;
		texU3.stepEnabled = false;
		texV3.stepEnabled = false;
	}

	/**
	 * Dispatches string-keyed events in three groups. GAME commands apply only when this object is
	 * the event's source. GETTER requests write a field into event.data, and SETTER requests
	 * replace a field from event.data. A matched case cancels the event; afterwards the event may
	 * be forwarded to children and then to BoltObject.
	 */
	@Override
	public void handleEvent(Event event) {
		// An event that is already consumed is ignored entirely, including forwarding to children
		// and to super.
		if (event.isConsumed() == true) {
			return;
		}
		/*~ internal events ~*/
		// game
		if (event.source == this && event.type == EventType.GAME) {
			// The parameter array is chosen by its length. Four floats set the color at once, and
			// six tween it with five floats and an easing. Seven also store a finish policy on the
			// tween before tweenTo starts it. Any other length is only logged, and the event is
			// still cancelled.
			if (event.message.equals("color.tweenTo")) {
				Object[] params = (Object[])event.data;
				if (params.length == 4) {
					color.setColor((Float) params[0], (Float) params[1], (Float) params[2], (Float) params[3]);
				} else if (params.length == 6) {
					color.tweenTo((Float) params[0], (Float) params[1], (Float) params[2], (Float) params[3], (Float) params[4], (EasingType) params[5]);
				} else if (params.length == 7) {
					color.tween.finishPolicy = (FinishPolicy2) params[6];
					color.tweenTo((Float) params[0], (Float) params[1], (Float) params[2], (Float) params[3], (Float) params[4], (EasingType) params[5]);
				} else {
					System.err.println("Invalid number of parameters for color.tweenTo (" + params.length + ")");
				}
				event.cancel();
				return;
			} else if (event.message.equals("location.tweenTo")) {
				Object[] params = (Object[])event.data;
				// A length of 2 or 3 sets x,y or x,y,z directly. A length of 5 tweens with four
				// floats and an easing, and 6 also sets the finish policy first.
				if (params.length == 2) {
					location.set((Float) params[0], (Float) params[1]);
				} else if (params.length == 3) {
					location.set((Float) params[0], (Float) params[1], (Float) params[2]);
				} else if (params.length == 5) {
					location.tweenTo((Float) params[0], (Float) params[1], (Float) params[2], (Float) params[3], (EasingType) params[4]);
				} else if (params.length == 6) {
					location.tween.finishPolicy = (FinishPolicy2) params[5];
					location.tweenTo((Float) params[0], (Float) params[1], (Float) params[2], (Float) params[3], (EasingType) params[4]);
				} else {
					System.err.println("Invalid number of parameters for location.tweenTo (" + params.length + ")");
				}
				event.cancel();
				return;
			} else if (event.message.equals("location.tween")) {
				Object[] params = (Object[])event.data;
				// Uses the same length rules as location.tweenTo, but the values are relative:
				// translate or moveBy.
				if (params.length == 2) {
					location.translate((Float) params[0], (Float) params[1]);
				} else if (params.length == 3) {
					location.translate((Float) params[0], (Float) params[1], (Float) params[2]);
				} else if (params.length == 5) {
					location.moveBy((Float) params[0], (Float) params[1], (Float) params[2], (Float) params[3], (EasingType) params[4]);
				} else if (params.length == 6) {
					location.tween.finishPolicy = (FinishPolicy2) params[5];
					location.moveBy((Float) params[0], (Float) params[1], (Float) params[2], (Float) params[3], (EasingType) params[4]);
				} else {
					System.err.println("Invalid number of parameters for location.tween (" + params.length + ")");
				}
				event.cancel();
				return;
			} else if (event.message.equals("rotation.tweenTo")) {
				Object[] params = (Object[])event.data;
				// One float sets the rotation, three tween it with an easing, and four also add a
				// finish policy.
				if (params.length == 1) {
					rotation.setValue((Float) params[0]);
				} else if (params.length == 3) {
					rotation.tweenTo((Float) params[0], (Float) params[1], (EasingType) params[2]);
				} else if (params.length == 4) {
					rotation.tween.finishPolicy = (FinishPolicy2) params[3];
					rotation.tweenTo((Float) params[0], (Float) params[1], (EasingType) params[2]);
				} else {
					System.err.println("Invalid number of parameters for rotation.tweenTo (" + params.length + ")");
				}
				event.cancel();
				return;
			} else if (event.message.equals("scale.tweenTo")) {
				Object[] params = (Object[])event.data;
				// Two floats set the scale, four tween it with an easing, and five also add a
				// finish policy.
				if (params.length == 2) {
					scale.set((Float) params[0], (Float) params[1]);
				} else if (params.length == 4) {
					scale.tweenTo((Float) params[0], (Float) params[1], (Float) params[2], (EasingType) params[3]);
				} else if (params.length == 5) {
					scale.tween.finishPolicy = (FinishPolicy2) params[4];
					scale.tweenTo((Float) params[0], (Float) params[1], (Float) params[2], (EasingType) params[3]);
				} else {
					System.err.println("Invalid number of parameters for scale.tweenTo (" + params.length + ")");
				}
				event.cancel();
				return;
			} else if (event.message.equals("skew")) {
				Object[] params = (Object[])event.data;
				// params[0] picks skew vertex 0 to 3; any other index leaves l null and is logged.
				// The remaining entries follow location's rules shifted by one. Three or four
				// entries set the offset, six tween it, and seven also add a finish policy.
				if (params.length > 0) {
					Location l = null;
					int p = (Integer) params[0];
					switch (p) {
						case 0:
							l = skewVertex0;
							break;
						case 1:
							l = skewVertex1;
							break;
						case 2:
							l = skewVertex2;
							break;
						case 3:
							l = skewVertex3;
					}
					if (l == null) {
						System.err.println("Unable to locate vertex " + p);
					} else if (params.length == 3) {
						l.set((Float) params[1], (Float) params[2]);
					} else if (params.length == 4) {
						l.set((Float) params[1], (Float) params[2], (Float) params[3]);
					} else if (params.length == 6) {
						l.tweenTo((Float) params[1], (Float) params[2], (Float) params[3], (Float) params[4], (EasingType) params[5]);
					} else if (params.length == 7) {
						l.tween.finishPolicy = (FinishPolicy2) params[6];
						l.tweenTo((Float) params[1], (Float) params[2], (Float) params[3], (Float) params[4], (EasingType) params[5]);
					} else {
						System.err.println("Invalid number of parameters for skew (" + params.length + ")");
					}
				} else {
					System.err.println("Invalid array size for skew, cannot be zero");
				}
				event.cancel();
				return;
			} else if (event.message.equals("set_size")) {
				// Expects a Float array holding width and height; setSize also flags bounds for
				// recompute.
				Float[] params = (Float[])event.data;
				setSize(params[0], params[1]);
				event.cancel();
				return;
			} else if (event.message.equals("set_is_invisible")) {
				this.invisible = (Boolean) event.data;
				event.cancel();
				return;
			} else if (event.message.equals("show_sprite")) {
				// This branch and the play and stop branches do not return after cancelling. The
				// event therefore still passes through the getter, setter and forwarding checks
				// below.
				this.graphics.playAnimation((String)event.data);
				event.cancel();
			} else if (event.message.equals("play")) {
				// data selects the action: null resumes playback, and an Integer jumps to that
				// frame. An array gives the frame, a looping flag and an optional play speed.
				// Every path requires a current sprite.
				if (event.data == null) {
					graphics.currentSprite.play();
				} else if (event.data instanceof Integer) {
					graphics.currentSprite.setFrame((Integer) event.data);
				} else {
					Object[] p = (Object[])event.data;
					graphics.currentSprite.setFrame((Integer)p[0]);
					graphics.currentSprite.looping = (Boolean)p[1];
					if (p.length > 2) {
						graphics.currentSprite.playSpeed = (Float)p[2];
					}
				}
				event.cancel();
			} else if (event.message.equals("stop")) {
				if (event.data == null) {
					graphics.currentSprite.stop();
				} else {
					graphics.currentSprite.stopAt((Integer)event.data);
				}
				event.cancel();
			}
		}
		// getter methods
		if (event.type == EventType.GETTER) {
			// Component getters hand back the component instance itself; primitive fields come
			// back as boxed values.
			if (event.message.equals("get_graphics")) {
				event.data = graphics;
				event.cancel();
			} else if (event.message.equals("get_location")) {
				event.data = location;
				event.cancel();
			} else if (event.message.equals("get_rotation")) {
				event.data = rotation;
				event.cancel();
			} else if (event.message.equals("get_scale")) {
				event.data = scale;
				event.cancel();
			} else if (event.message.equals("get_origin")) {
				event.data = origin;
				event.cancel();
			} else if (event.message.equals("get_color")) {
				event.data = color;
				event.cancel();
			} else if (event.message.equals("get_width")) {
				event.data = width;
				event.cancel();
			} else if (event.message.equals("get_height")) {
				event.data = height;
				event.cancel();
			} else if (event.message.equals("get_quickdraw")) {
				event.data = quickdraw;
				event.cancel();
			} else if (event.message.equals("get_always_draw_at_int")) {
				event.data = alwaysDrawAtInt;
				event.cancel();
			} else if (event.message.equals("get_throw_events_to_embedded_objects")) {
				event.data = throwEventsToEmbedded;
				event.cancel();
			} else if (event.message.equals("get_sort_embedded_objects")) {
				event.data = sortEmbeddedObjects;
				event.cancel();
			} else if (event.message.equals("get_enable_skew")) {
				event.data = skewEnabled;
				event.cancel();
			} else if (event.message.equals("get_enable_vcolor")) {
				event.data = vertexColorEnabled;
				event.cancel();
			} else if (event.message.equals("get_vcolor0")) {
				event.data = vertexColor0;
				event.cancel();
			} else if (event.message.equals("get_vcolor1")) {
				event.data = vertexColor1;
				event.cancel();
			} else if (event.message.equals("get_vcolor2")) {
				event.data = vertexColor2;
				event.cancel();
			} else if (event.message.equals("get_vcolor3")) {
				event.data = vertexColor3;
				event.cancel();
			} else if (event.message.equals("get_handle_draw_event")) {
				event.data = handleDrawEvent;
				event.cancel();
			}
		}
		// setter methods
		if (event.type == EventType.SETTER) {
			// Setters only replace the field. Unlike the constructor, they don't link a new
			// component to the scene node or set its eventSource.
			if (event.message.equals("set_graphics")) {
				graphics = (SpriteHolder) event.data;
				event.cancel();
			} else if (event.message.equals("set_location")) {
				location = (Location) event.data;
				event.cancel();
			} else if (event.message.equals("set_rotation")) {
				rotation = (Rotation) event.data;
				event.cancel();
			} else if (event.message.equals("set_scale")) {
				scale = (Scale) event.data;
				event.cancel();
			} else if (event.message.equals("set_origin")) {
				origin = (Location) event.data;
				event.cancel();
			} else if (event.message.equals("set_color")) {
				color = (BoltColor) event.data;
				event.cancel();
			} else if (event.message.equals("set_width")) {
				// The width and height setters mark the size as explicit but, unlike setSize,
				// leave boundsDirty unchanged.
				this.hasSize = true;
				width = (Float) event.data;
				event.cancel();
			} else if (event.message.equals("set_height")) {
				this.hasSize = true;
				height = (Float) event.data;
				event.cancel();
			} else if (event.message.equals("set_quickdraw")) {
				quickdraw = (Boolean) event.data;
				event.cancel();
			} else if (event.message.equals("set_always_draw_at_int")) {
				alwaysDrawAtInt = (Boolean) event.data;
				event.cancel();
			} else if (event.message.equals("set_throw_events_to_embedded_objects")) {
				throwEventsToEmbedded = (Boolean) event.data;
				event.cancel();
			} else if (event.message.equals("set_sort_embedded_objects")) {
				sortEmbeddedObjects = (Boolean) event.data;
				event.cancel();
			} else if (event.message.equals("set_enable_skew")) {
				skewEnabled = (Boolean) event.data;
				event.cancel();
			} else if (event.message.equals("set_enable_vcolor")) {
				vertexColorEnabled = (Boolean) event.data;
				event.cancel();
			} else if (event.message.equals("set_vcolor0")) {
				vertexColor0 = (BoltColor) event.data;
				event.cancel();
			} else if (event.message.equals("set_vcolor1")) {
				vertexColor1 = (BoltColor) event.data;
				event.cancel();
			} else if (event.message.equals("set_vcolor2")) {
				vertexColor2 = (BoltColor) event.data;
				event.cancel();
			} else if (event.message.equals("set_vcolor3")) {
				vertexColor3 = (BoltColor) event.data;
				event.cancel();
			} else if (event.message.equals("set_handle_draw_event")) {
				handleDrawEvent = (Boolean) event.data;
				event.cancel();
			}
		}
		/*~ propagate only if thrown to other embedded objects ~*/
		if (throwEventsToEmbedded) {
			// Children see the event in list order. Forwarding stops at the first child that
			// consumes it, and BoltObject then never sees the event.
			event.pending = true;
			for (DrawableObject child : (ArrayList<DrawableObject>) embeddedObjects) {
				child.handleEvent(event);
				if (event.isConsumed() == true) {
					return;
				}
			}
		}
		super.handleEvent(event);
	}

	/**
	 * Builds the quad corners from the composite transform and stores the corners plus vertexData
	 * positions and texture coordinates. It stacks operations onto composite: location, rotation,
	 * scale and minus the origin. It then walks from corner to corner, reading the matrix
	 * translation after each step as that corner's position. The caller's matrix is saved into
	 * savedTransform and restored at the end, so composite comes back unchanged.
	 */
	private float[] computeVertices(Matrix4 composite) {
		// Skew can change every frame, so it forces a rebuild on each call.
		if (skewEnabled) {
			transformDirty = false;
		}
		// Without skew, only the first call after transformDirty is cleared rebuilds; later calls
		// return the cached array.
		if (transformDirty == false) {
			transformDirty = true;
			float w;
			float h;
			// The size comes from the sprite when there is one, otherwise from the explicit width
			// and height, which are -1 when unset. Height and the skew y values are negated before
			// use.
			if (graphics.currentSprite != null) {
				// compute orthographic base vertices
				w = graphics.getWidth();
				h = -graphics.getHeight();
			} else {
				w = width;
				h = -height;
			}
			float fullW = w / 2f;
			float fullH = h / 2f;
			float x0 = skewVertex0.getX();
			float y0 = -skewVertex0.getY();
			float x = skewVertex1.getX();
			float y = -skewVertex1.getY();
			float x2 = skewVertex2.getX();
			float y2 = -skewVertex2.getY();
			float x3 = skewVertex3.getX();
			float y3 = -skewVertex3.getY();

			// centerAtOrigin removes the half-size offsets and the vertical extent. Without skew,
			// the walk below then leaves all four corners at one point; with skew, each corner
			// sits at its own skew offset.
			if (centerAtOrigin) {
				fullW = 0f;
				fullH = 0f;
				h = 0f;
			}
			if (tempVector == null) {
				tempVector = new Vector3();
			}
			Matrix4 saved = savedTransform;
			saved.set(composite);
			composite.translate(location.getX(), location.getY(), 0);
			// Rotation is stored in radians and converted for Matrix4.rotate, which takes degrees:
			// pi/2 becomes 90.
			composite.rotate(0, 0, 1, rotation.getValue() * 180f / (float) Math.PI);
			composite.scale(scale.getX(), scale.getY(), 0);
			composite.translate(-origin.getX(), -origin.getY(), 0);
			float transformX0;
			float transformY0;
			float transformX1;
			float transformY1;
			float transformX2;
			float transformY2;
			float transformX3;
			float transformY3;
			// compute transformed vertices
			composite.translate(-fullW + x3, -fullH + y3, 0);
			// Corner 0 sits at (-w/2 + skew3.x, -h/2 + skew3.y) in local space. For a 64 by 32
			// sprite without skew, h is -32, so the four steps land at (-32, 16), (-32, -16), (32,
			// -16) and (32, 16) before the transform applies.
			composite.getTranslation(tempVector);
			transformX0 = tempVector.x;
			transformY0 = tempVector.y;
			corner0[0] = transformX0;
			corner0[1] = transformY0;
			// Each step subtracts the previous corner's skew offset and adds the next one's, so
			// the skew offsets do not accumulate along the walk.
			composite.translate(-x3 + x0, h - y3 + y0, 0);
			composite.getTranslation(tempVector);
			transformX1 = tempVector.x;
			transformY1 = tempVector.y;
			corner1[0] = transformX1;
			corner1[1] = transformY1;
			composite.translate(fullW * 2f - x0 + x, -y0 + y, 0);
			composite.getTranslation(tempVector);
			transformX2 = tempVector.x;
			transformY2 = tempVector.y;
			corner2[0] = transformX2;
			corner2[1] = transformY2;
			composite.translate(-x + x2, -h - y + y2, 0);
			composite.getTranslation(tempVector);
			transformX3 = tempVector.x;
			transformY3 = tempVector.y;
			corner3[0] = transformX3;
			corner3[1] = transformY3;
			// replace saved transform
			composite.set(saved);
			// write position and texture coordinates of each corner; packed colors are set when drawing
			vertexData[0] = transformX1;
			// Corners are written shifted by one slot: vertex 0 gets corner 1, vertex 1 corner 2,
			// vertex 2 corner 3 and vertex 3 corner 0. Each vertex is paired with texture
			// coordinates 0 to 3 in order.
			vertexData[1] = transformY1;
			vertexData[3] = texU0.getValue();
			vertexData[4] = texV0.getValue();

			vertexData[5] = transformX2;
			vertexData[6] = transformY2;
			vertexData[8] = texU1.getValue();
			vertexData[9] = texV1.getValue();

			vertexData[10] = transformX3;
			vertexData[11] = transformY3;
			vertexData[13] = texU2.getValue();
			vertexData[14] = texV2.getValue();

			vertexData[15] = transformX0;
			vertexData[16] = transformY0;
			vertexData[18] = texU3.getValue();
			vertexData[19] = texV3.getValue();
		}
		return vertexData;
	}

	/**
	 * Vertex calculation without the matrix. The box from -origin to -origin plus the sprite size
	 * is scaled, rotated about the local zero point when rotation is non-zero, and offset by
	 * location plus origin. It writes only positions, into the slots computeVertices uses, and
	 * leaves the corners and texture coordinates alone.
	 */
	private void computeBasicVertices() {
		// cache variables
		float[] vertices = vertexData;
		// offset plus/minus origin
		float localX = -origin.getX();
		float localY = -origin.getY();
		float localX2 = localX + graphics.getWidth();
		float localY2 = localY + graphics.getHeight();
		// location offset
		float offsetX = location.getX() - localX;
		// offsetX is location.x plus origin.x, because localX is -origin.x. With origin (8, 8),
		// location (100, 50) and a 16 by 16 sprite, the unrotated box runs from (100, 50) to (116,
		// 66).
		float offsetY = location.getY() - localY;
		// locations with offsets
		float vx0 = localX;
		float vy0 = localY;
		float vw = localX2;
		float vh = localY2;
		// apply scale and rotation
		float scaleX = scale.getX(), scaleY = scale.getY();
		float rotation = this.rotation.getValue();
		// Scaling is skipped when both axes are exactly 1, which would leave the values unchanged
		// anyway.
		if (scaleX != 1.0 || scaleY != 1.0) {
			vx0 *= scaleX;
			vy0 *= scaleY;
			vw *= scaleX;
			vh *= scaleY;
		}
		// rotation requires additional math
		if (rotation != 0.0f) {
			// Each point (px, py) becomes (px cos - py sin, py cos + px sin), the standard 2D
			// rotation, applied to the top-left, bottom-left and bottom-right points.
			float cos = (float) Math.cos(rotation), sin = (float) Math.sin(rotation);
			float cos0 = cos * vx0, sin0 = sin * vx0;
			float cos1 = cos * vy0, sin1 = sin * vy0;
			float cos2 = cos * vw, sin2 = sin * vw;
			float cos3 = cos * vh, sin3 = sin * vh;

			// compute base top left vertices
			float vtlX = cos0 - sin1 + offsetX;
			float vtlY = cos1 + sin0 + offsetY;
			vertices[0] = vtlX;
			vertices[1] = vtlY;

			// compute base bottom left vertices
			float vblX = cos0 - sin3 + offsetX;
			float vblY = cos3 + sin0 + offsetY;
			vertices[5] = vblX;
			vertices[6] = vblY;

			// compute base bottom right vertices
			float vbrX = cos2 - sin3 + offsetX;
			float vbrY = cos3 + sin2 + offsetY;
			vertices[10] = vbrX;
			vertices[11] = vbrY;

			// compute base top right vertices
			float vtrX = vtlX + (vbrX - vblX);
			// Top-right completes the parallelogram: top-left plus the vector from bottom-left to
			// bottom-right.
			float vtrY = vbrY - (vblY - vtlY);
			vertices[15] = vtrX;
			vertices[16] = vtrY;
		} else {
			// compute base top left vertices
			float vtlX = vx0 + offsetX;
			float vtlY = vy0 + offsetY;
			vertices[0] = vtlX;
			vertices[1] = vtlY;

			// compute base bottom left vertices
			float vblX = vx0 + offsetX;
			float vblY = vh + offsetY;
			vertices[5] = vblX;
			vertices[6] = vblY;

			// compute base bottom right vertices
			float vbrX = vw + offsetX;
			float vbrY = vh + offsetY;
			vertices[10] = vbrX;
			vertices[11] = vbrY;

			// compute base top right vertices
			float vtrX = vw + offsetX;
			float vtrY = vy0 + offsetY;
			vertices[15] = vtrX;
			vertices[16] = vtrY;
		}
	}

	// bounds computing
	public void computeBounds() {
		// Recomputes the axis-aligned bounds, the scaled size and, once enabled, the collision
		// size. With boundsLocked, the previous values are kept and only marked current.
		if (boundsLocked == true) {
			boundsDirty = true;
			return;
		}
		graphics.getWidth();
		graphics.getHeight();
		boundsDirty = true;
		if (tempVector == null) {
			tempVector = new Vector3();
		}
		// Uses the node's world transform, so bounds share its space and the corners land in
		// corner0..corner3. computeVertices rebuilds them only when transformDirty is false or
		// skew is on.
		this.computeVertices(this.location.entity.getTransform());

		float minX;
		float maxX;
		float minY;
		float maxY;

		// Linear scans pick the extreme corner on each axis and remember which corner array holds
		// it; ties keep the earlier corner.
		minXCorner = corner0;
		minX = corner0[0];
		if (corner1[0] < minX) {
			minX = corner1[0];
			minXCorner = corner1;
		}
		if (corner2[0] < minX) {
			minX = corner2[0];
			minXCorner = corner2;
		}
		if (corner3[0] < minX) {
			minX = corner3[0];
			minXCorner = corner3;
		}

		maxXCorner = corner0;
		maxX = corner0[0];
		if (corner1[0] > maxX) {
			maxX = corner1[0];
			maxXCorner = corner1;
		}
		if (corner2[0] > maxX) {
			maxX = corner2[0];
			maxXCorner = corner2;
		}
		if (corner3[0] > maxX) {
			maxX = corner3[0];
			maxXCorner = corner3;
		}

		minYCorner = corner0;
		minY = corner0[1];
		if (corner1[1] < minY) {
			minY = corner1[1];
			minYCorner = corner1;
		}
		if (corner2[1] < minY) {
			minY = corner2[1];
			minYCorner = corner2;
		}
		if (corner3[1] < minY) {
			minY = corner3[1];
			minYCorner = corner3;
		}

		maxYCorner = corner0;
		maxY = corner0[1];
		if (corner1[1] > maxY) {
			maxY = corner1[1];
			maxYCorner = corner1;
		}
		if (corner2[1] > maxY) {
			maxY = corner2[1];
			maxYCorner = corner2;
		}
		if (corner3[1] > maxY) {
			maxY = corner3[1];
			maxYCorner = corner3;
		}

		// Holds the world scale once fetched, so the size calculations below fetch it at most
		// once.
		float[] scale = null;
		// check embedded objects
		if (embeddedCount != 0) {
			// extreme corners including embedded objects; the own corner fields stay unchanged
			float[] minXCorner = this.minXCorner;
			float[] maxXCorner = this.maxXCorner;
			float[] minYCorner = this.minYCorner;
			float[] maxYCorner = this.maxYCorner;
			// The locals shadow the fields, so children can widen the bounds without repointing
			// this object's own extreme-corner fields.
			minX = minXCorner[0];
			maxX = maxXCorner[0];
			minY = minYCorner[1];
			maxY = maxYCorner[1];

			// first pass - get basic bounds
			for (int i = 0; i < embeddedCount; i++) {
				DrawableObject drawableChild = (DrawableObject) embeddedObjects.get(i);
				// shapes are not counted
				if (drawableChild instanceof Polygon) {
					// Polygon children don't widen the box.
					continue;
				}
				// A child's getters recompute its bounds when its cache is stale, so this loop
				// covers the whole subtree.
				float childMinX = drawableChild.getMinX();
				float childMaxX = drawableChild.getMaxX();
				float childMinY = drawableChild.getMinY();
				float childMaxY = drawableChild.getMaxY();
				if (childMinX < minX) {
					minX = childMinX;
					minXCorner = drawableChild.minXCorner;
				}
				if (childMaxX > maxX) {
					maxX = childMaxX;
					maxXCorner = drawableChild.maxXCorner;
				}
				if (childMinY < minY) {
					minY = childMinY;
					minYCorner = drawableChild.minYCorner;
				}
				if (childMaxY > maxY) {
					maxY = childMaxY;
					maxYCorner = drawableChild.maxYCorner;
				}
			}
			// update final values
			this.minX = minX;
			this.maxX = maxX;
			this.minY = minY;
			this.maxY = maxY;

			// bounds changed - fix collision boxes
			if (boundsComputed) {
				// The collision size is computed only after a collision getter has run once, and
				// only on this branch, which requires children.
				float r = rotation.getCurrentValue();
				scale = this.scale.getWorldScale();

				// compute usable bounds
				// get highest and lowest
				float left = minXCorner[0], top = minXCorner[1];
				// The extreme-x corners span the object horizontally, and the extreme-y corners
				// span it vertically.
				float right = maxXCorner[0], bottom = maxXCorner[1];
				// additional corner data
				float topX = minYCorner[0], topY = minYCorner[1];
				float bottomX = maxYCorner[0], bottomY = maxYCorner[1];

				// project positional endpoints of corners to find more usable numbers
				float cos = (float) Math.cos(r), sin = (float) Math.sin(r);

				// line from left to right rotated by angle r
				float[] topPair = MathUtils.projectionRange(left, top, right, bottom, cos, sin);
				// Each pair is treated as [low, high] along the axis at angle r or the one
				// perpendicular to it. The collision sizes below are the union of two ranges
				// divided by the world scale, so they are in unscaled units; a zero scale gives 0.
				// A range of -40..40 at world scale 2 gives 40.
				float[] bottomPair = MathUtils.projectionRange(left, top, right, bottom, -sin, cos);

				// line from top to bottom rotated by angle of 90 degrees in alternate dimension
				float[] leftPair = MathUtils.projectionRange(topX, topY, bottomX, bottomY, cos, sin);
				float[] rightPair = MathUtils.projectionRange(topX, topY, bottomX, bottomY, -sin, cos);

				// width is distance from left/right2
				collisionWidth = scale[0] == 0 ? 0 : (Math.max(topPair[1], leftPair[1]) - Math.min(topPair[0], leftPair[0])) / scale[0];
				// height is distance from bottom/top2
				collisionHeight = scale[1] == 0 ? 0 : (Math.max(bottomPair[1], rightPair[1]) - Math.min(bottomPair[0], rightPair[0])) / scale[1];

				if (Float.isNaN(collisionWidth)) {
					collisionWidth = 0;
				}
				if (Float.isNaN(collisionHeight)) {
					collisionHeight = 0;
				}
			}
			// bounds with size
			if (hasSize == true) {
				// An explicit size replaces the computed box with a width-by-height box centred on
				// the world position and shifted by minus the origin. Position (100, 50), size 20
				// by 10 and origin (0, 0) give x 90..110 and y 45..55.
				float[] worldLocation = location.getPosition();
				this.minX = worldLocation[0] - width / 2f - origin.getX();
				this.maxX = worldLocation[0] + width / 2f - origin.getX();
				this.minY = worldLocation[1] - height / 2f - origin.getY();
				this.maxY = worldLocation[1] + height / 2f - origin.getY();
			}
		} else {
			// draw-only bounds
			this.minX = this.minXCorner[0];
			// Without children the box is just the object's own corners; an explicit size does not
			// override it on this branch.
			this.maxX = this.maxXCorner[0];
			this.minY = this.minYCorner[1];
			this.maxY = this.maxYCorner[1];
		}
		// precalculate width/height
		if (this.width != -1) {
			// An explicit size is used as is, or multiplied by the world scale when
			// sizeIncludesScale is set: width 20 at world scale 2 gives 40.
			if (this.sizeIncludesScale == false) {
				scaledWidth = this.width;
			} else {
				if (scale == null) {
					scale = this.scale.getWorldScale();
				}
				scaledWidth = this.width * scale[0];
			}
		} else {
			// An unset width falls back to the box's extent.
			scaledWidth = this.maxX - this.minX;
		}
		if (this.height != -1) {
			if (this.sizeIncludesScale == false) {
				scaledHeight = this.height;
			} else {
				if (scale == null) {
					scale = this.scale.getWorldScale();
				}
				scaledHeight = this.height * scale[1];
			}
		} else {
			scaledHeight = this.maxY - this.minY;
		}
	}

	// dimensions
	public final float getWidth() {
		return this.width;
	}

	/**
	 * Returns the cached value when it is current, otherwise recomputes first. getScaledHeight and
	 * the min/max getters follow the same rule.
	 */
	public float getScaledWidth() {
		if (boundsDirty) {
			return scaledWidth;
		}
		computeBounds();
		return scaledWidth;
	}

	/**
	 * Setting a size marks it explicit and forces the next bounds query to recompute.
	 */
	private void setWidth(float width) {
		this.width = width;
		hasSize = true;
		boundsDirty = false;
	}

	public final float getHeight() {
		return height;
	}

	public float getScaledHeight() {
		if (boundsDirty) {
			return scaledHeight;
		}
		computeBounds();
		return scaledHeight;
	}

	private void setHeight(float height) {
		this.height = height;
		hasSize = true;
		boundsDirty = false;
	}

	/**
	 * The first call switches collision computation on and forces a recompute; later calls
	 * recompute only when bounds are stale. computeBounds calculates collision sizes only when the
	 * object has embedded children, so otherwise this returns the previous value, -1 initially.
	 */
	public final float getCollisionWidth() {
		if (boundsComputed == false) {
			boundsComputed = true;
			boundsDirty = false;
		}
		if (boundsDirty == false) {
			this.computeBounds();
		}
		return collisionWidth;
	}

	public final float getCollisionHeight() {
		if (boundsComputed == false) {
			boundsComputed = true;
			boundsDirty = false;
		}
		if (boundsDirty == false) {
			this.computeBounds();
		}
		return collisionHeight;
	}

	/**
	 * Mean of the scaled width and height: 40 by 20 gives 30.
	 */
	public final float getAverageSize() {
		return (getScaledWidth() + getScaledHeight()) / 2f;
	}

	/**
	 * Sets both explicit sizes in one call; the set_size event uses it.
	 */
	public void setSize(float width, float height) {
		this.width = width;
		this.height = height;
		hasSize = true;
		boundsDirty = false;
	}

	public float getMinX() {
		if (boundsDirty) {
			return minX;
		}
		computeBounds();
		return minX;
	}

	public float getMaxX() {
		if (boundsDirty) {
			return maxX;
		}
		computeBounds();
		return maxX;
	}

	public float getMinY() {
		if (boundsDirty) {
			return minY;
		}
		computeBounds();
		return minY;
	}

	public float getMaxY() {
		if (boundsDirty) {
			return maxY;
		}
		computeBounds();
		return maxY;
	}

	/**
	 * Returns the four corners as a flat x,y array in corner order 0 to 3, recomputing bounds
	 * first when stale. Without a sprite it returns the location position four times and ignores
	 * the corners.
	 */
	private float[] getCorners() {
		// recompute bounds if they are out of date
		if (!boundsDirty) {
			computeBounds();
		}
		// without a sprite all corners collapse to the location
		if (graphics.currentSprite == null) {
			float[] p = location.getPosition();
			return new float[] { p[0], p[1], p[0], p[1], p[0], p[1], p[0], p[1] };
		}
		return new float[] {
			corner0[0],corner0[1],
			corner1[0],corner1[1],
			corner2[0],corner2[1],
			corner3[0],corner3[1]
		};
	}

	/**
	 * Gathers four corners from this object and from each descendant that has a sprite, in
	 * getAllDescendants2 order, and returns their convex hull. Objects without a sprite add no
	 * points.
	 */
	private float[][] getHullPoints() {
		ArrayList<float[]> points = new ArrayList<float[]>();
		float[] corners;
		if (graphics.currentSprite != null) {
			corners = getCorners();
			points.add(new float[] {corners[0], corners[1]});
			points.add(new float[] {corners[2], corners[3]});
			points.add(new float[] {corners[4], corners[5]});
			points.add(new float[] {corners[6], corners[7]});
		}
		for (DrawableObject descendant : (ArrayList<DrawableObject>) this.getAllDescendants2()) {
			if (descendant.graphics.currentSprite != null) {
				corners = descendant.getCorners();
				points.add(new float[] {corners[0], corners[1]});
				points.add(new float[] {corners[2], corners[3]});
				points.add(new float[] {corners[4], corners[5]});
				points.add(new float[] {corners[6], corners[7]});
			}
		}
		return ConvexHull.convexHull(points);
	}

	/**
	 * Gathers points the same way as getHullPoints, then turns the hull into a Polygon named hull
	 * made of Line edges.
	 */
	private Polygon buildHull() {
		ArrayList<float[]> points = new ArrayList<float[]>();
		float[] corners;
		if (graphics.currentSprite != null) {
			corners = getCorners();
			points.add(new float[] {corners[0], corners[1]});
			points.add(new float[] {corners[2], corners[3]});
			points.add(new float[] {corners[4], corners[5]});
			points.add(new float[] {corners[6], corners[7]});
		}
		for (DrawableObject descendant : (ArrayList<DrawableObject>) this.getAllDescendants2()) {
			if (descendant.graphics.currentSprite != null) {
				corners = descendant.getCorners();
				points.add(new float[] {corners[0], corners[1]});
				points.add(new float[] {corners[2], corners[3]});
				points.add(new float[] {corners[4], corners[5]});
				points.add(new float[] {corners[6], corners[7]});
			}
		}
		float[][] hull = ConvexHull.convexHull(points);
		Polygon poly = Polygon.obtainNamed("hull");
		for (int i = 0; i < hull.length; i++) {
			float[] cur = hull[i];
			float[] next;
			// The last edge wraps from the final hull point back to the first, closing the
			// outline; a single-point hull yields one zero-length line.
			if (i < hull.length - 1) {
				next = hull[i + 1];
			} else {
				next = hull[0];
			}
			poly.addShape(Line.create(cur[0], cur[1], next[0], next[1]));
		}
		return poly;
	}

	// visibility
	public final boolean isVisible() {
		// is layer - visible
		if (isLayer == true) {
			return true;
		}
		// embedded
		if (isEmbedded == true) {
			// embedded in a layer
			if (((DrawableObject) parent).isLayer) {
				// A child of a layer depends only on its own inView and invisible flags.
				if (inView && invisible == false) {
					return true;
				}
				return false;
			} else {
				// visibility filtered down from ancestors
				if (((DrawableObject) parent).isVisible() == true && inView && invisible == false) {
					// Below a non-layer parent, visibility also requires every ancestor up to the
					// first layer to be visible, checked recursively.
					return true;
				}
				return false;
			}
		} else {
			// An object that is not embedded is visible only when it is not invisible and culling
			// is disabled. With culling enabled it is reported invisible whatever inView says.
			if (invisible == false) {
				// objects without culling are always visible
				if (isCullingEnabled == false) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Tests this object against a stage's view rectangle. An object without a sprite switches
	 * useAabb on, and the flag stays set after this call.
	 */
	private boolean isInView(Stage layer) {
		if (graphics.currentSprite == null) {
			useAabb = true;
		}
		if (useAabb) {
			// check if AABB intersects objects's bounding box - if not, not in view, return false!
			if ((getMaxX() < layer.getMinX()) || (getMinX() > layer.getMaxX() + 0) || (getMaxY() < layer.getMinY()) || (getMinY() > layer.getMaxY() + 0)) {
				// AABB mode rejects the object only when its bounds lie entirely past one edge;
				// touching an edge counts as in view.
				return false;
			}
			return true;
		} else {
			// Otherwise the object is treated as a square around its world position whose
			// half-size is half the larger sprite side times the larger world scale. A 64 by 32
			// sprite at scale (2, 1) gives 32 times 2 = 64.
			float[] loc = location.getPosition();
			float[] scale = this.scale.getWorldScale();
			float maxSize = Math.max(graphics.getWidth(), graphics.getHeight()) / 2f;
			float scaledSize = maxSize * Math.max(scale[0], scale[1]);
			// is somewhere on screen
			if (loc[0] + scaledSize < layer.getMinX()) {
				return false;
			}
			if (loc[0] - scaledSize > layer.getMaxX() + 0) {
				return false;
			}
			if (loc[1] + scaledSize < layer.getMinY()) {
				return false;
			}
			if (loc[1] - scaledSize > layer.getMaxY() + 0) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Updates inView for this object and possibly its children, at most once per
	 * Engine.elapsedTime value. Layers stay in view and, when cullChildren is set, forward only to
	 * culling-enabled children. Other objects are tested against Engine.mainCamera, and the given
	 * layer is only passed on to children.
	 */
	public final void updateViewCulling(Stage layer) {
		if (lastViewFrame == Engine.elapsedTime) {
			return;
		}
		lastViewFrame = Engine.elapsedTime;
		// With culling off the object is always in view, and children keep their own state.
		if (isCullingEnabled == false) {
			inView = true;
			return;
		}
		// Works on a snapshot, because children's removeIfOffscreen handling can remove them from
		// this list during the pass.
		ArrayList children = new ArrayList(embeddedObjects);
		int childCount = children.size();
		if (isLayer) {
			inView = true;
			// cull children if requested!
			if (cullChildren == true) {
				for (int i0 = 0; i0 < childCount; i0++) {
					DrawableObject child = (DrawableObject) children.get(i0);
					// is culling-ready
					if (child.isCullingEnabled == true) {
						child.updateViewCulling(layer);
					}
				}
			}
			return;
		}
		// the test uses the engine's view, not the given layer
		if (isInView(Engine.mainCamera) == false) {
			// Being out of view is not final yet. With cullChildren, each culling-enabled child is
			// updated, and the object counts as in view as soon as one child is.
			inView = false;
			// try children before giving up
			if (cullChildren == true) {
				for (int i0 = 0; i0 < childCount; i0++) {
					DrawableObject child = (DrawableObject) children.get(i0);
					if (child.isCullingEnabled == true) {
						child.updateViewCulling(layer);
					}
					// check if child is in view
					if (child.inView == true) {
						inView = true;
						break;
					}
				}
			}
			// Removal goes through the stage for a layer parent and through removeEmbedded
			// otherwise; an unparented object is only logged.
			if (inView == false && removeIfOffscreen) {
				if (parent != null) {
					if (((DrawableObject) parent).isLayer) {
						Engine.stage.removeObject(this);
						return;
					}
					((DrawableObject) parent).removeEmbedded(this);
					return;
				}
				System.err.println("Warning: this should not be possible!!");
			}
			// Children inherit the container's final verdict, which overwrites whatever their own
			// update above produced.
			for (int i0 = 0; i0 < childCount; i0++) {
				DrawableObject child = (DrawableObject) children.get(i0);
				child.inView = inView;
			}
			return;
		}
		inView = true;
		for (int i0 = 0; i0 < childCount; i0++) {
			DrawableObject child = (DrawableObject) children.get(i0);
			child.inView = true;
		}
	}

	/**
	 * Links another object as this object's mask; the mask gets isMasked, which makes its own draw
	 * return at once. A direct embedded child is refused with a log message.
	 */
	private void setMask(DrawableObject mask) {
		if (mask.isEmbedded && mask.getParent() == this) {
			System.err.println("Can't use child object as a mask for its parent!");
			return;
		}
		this.mask = mask;
		mask.isMasked = true;
	}

	/**
	 * Releases the mask so it draws normally again; with no mask there is nothing to do.
	 */
	private void clearMask() {
		if (mask == null) {
			return;
		}
		mask.isMasked = false;
		mask = null;
	}

	// core
	@Override
	public void step(float delta) {
		// Advances by delta: BoltObject's step, then child sorting and stepping, sprite animation,
		// and finally each transform and color component. Children are stepped before this
		// object's own components update.
		if (stepEnabled == false) {
			return;
		}
		super.step(delta);
		// sort embedded objects
		if (isLayer || sortEmbeddedObjects) {
			// Sorting happens only for layers or when sortEmbeddedObjects is set, and only after
			// something has raised needsSort, such as moveToFront.
			if (embeddedCount > 1 && needsSort) {
				Collections.sort(embeddedObjects);
				needsSort = false;
				embeddedDirty = true;
			}
		}
		// step embedded objects
		if (embeddedCount > 0) {
			// Because drawOrderCache is a snapshot and j is fixed at the loop start, children
			// embedded or removed while the children step don't change this pass.
			if (embeddedDirty) {
				drawOrderCache.ensureCapacity(embeddedCount);
				drawOrderCache.clear();
				drawOrderCache.addAll(embeddedObjects);
				embeddedDirty = false;
			}
			for (int i = 0, j = embeddedCount; i < j; i++) {
				DrawableObject child = (DrawableObject) drawOrderCache.get(i);
				// Skips children with stepping off or with enabled set, matching the checks in
				// dispose and kill.
				if (child.stepEnabled == false || child.enabled == true) {
					continue;
				}
				child.step(delta);
			}
		}
		// Only non-layer objects advance their current sprite's animation.
		if (isLayer == false) {
			SpriteHolder holder = graphics;
			float delta1 = delta;
			if (holder.currentSprite != null) {
				holder.currentSprite.update(delta1);
			}
		}
		// update components
		location.update(delta);
		setPriority(location.getZ() + 1);
		// skipRotationScale freezes the rotation, scale and skew updates, while location, origin
		// and color keep updating.
		if (skipRotationScale == false) {
			rotation.update(delta);
			scale.update(delta);
			// step skew properties
			if (skewEnabled) {
				skewVertex0.update(delta);
				skewVertex1.update(delta);
				skewVertex2.update(delta);
				skewVertex3.update(delta);
			}
		}
		origin.update(delta);
		color.update(delta);
		if (vertexColorEnabled) {
			vertexColor0.update(delta);
			vertexColor1.update(delta);
			vertexColor2.update(delta);
			vertexColor3.update(delta);
		}
	}

	/**
	 * Draws this object and its embedded subtree into the stage's batch. The stage's current
	 * history matrix takes this node's world transform. Negative-z children draw first, then this
	 * sprite's quad, then the remaining children. At the end the history is restored or popped.
	 */
	public void draw(Stage layer) {
		// Skipped when no stage is given, when isVisible is false, when the object is disposed,
		// when it serves as another object's mask, or when it is fully transparent.
		if (layer == null || !isVisible() || disposed || isMasked == true || color.alpha == 0.0f) {
			return;
		}
		final Stage layer2 = layer;
		final boolean embedded = embeddedCount == 0 ? false : true;
		// don't draw if nothing to draw!
		if (graphics.currentSprite == null && !embedded) {
			// Returns early when there is neither a sprite nor any child to draw.
			return;
		}
		final float[] vertices;
		// The batch is begun on demand, and only when a sprite will be drawn.
		if (Engine.batchActive == false && graphics.currentSprite != null) {
			Engine.beginBatch();
		}
		// fix pixel-perf upscaling
		if (pixelSnap && graphics.currentSprite != null) {
			final DrawableObject sprite1 = this;
			// An odd sprite width or height gets a half-pixel offset on that axis; an even size
			// leaves any earlier offset in place.
			if (sprite1.graphics.currentSprite.getWidth() % 2 != 0) {
				sprite1.pixelOffsetX = 0.5f;
			}
			if (sprite1.graphics.currentSprite.getHeight() % 2 != 0) {
				sprite1.pixelOffsetY = 0.5f;
			}
		}
		if (!isLayer) {
			// quick drawing with an on-screen check relative to the parent layer
			if (quickdraw || (parent != null && ((DrawableObject) parent).isLayer && !embedded && boundsLocked)) {
				// quickdraw also turns on automatically for a childless, bounds-locked direct
				// child of a layer, and it stays set; without a sprite it is turned off.
				if (graphics.currentSprite == null) {
					quickdraw = false;
				} else {
					quickdraw = true;
					// bounds check for on-screen
					float zoom = layer2.cameraRotation;
					float scaleX = scale.getX();
					float scaleY = scale.getY();
					final float maxSize = Math.max(graphics.getWidth() * scaleX, graphics.getHeight() * scaleY);
					// Position is the local location plus the parent's local location, compared
					// with the camera centre plus or minus half the view, with the largest scaled
					// sprite side as margin. For x 500, camera x 100, half width 240 and margin
					// 64, 500 - 64 > 340, so the object is skipped.
					float x = location.getX() + ((DrawableObject) parent).location.getX();
					float x2 = layer2.cameraX;
					float x3 = layer2.halfWidth;
					if (zoom == 0 && (x + maxSize < x2 - x3 || x - maxSize > x2 + x3)) {
						return;
					}
					float y = location.getY() + ((DrawableObject) parent).location.getY();
					x2 = layer2.cameraY;
					x3 = layer2.halfHeight;
					if (zoom == 0 && (y + maxSize < x2 - x3 || y - maxSize > x2 + x3)) {
						return;
					}
				}
			}
			if (graphics.currentSprite != null) {
				final float[] colors = this.color.getValues();
				if (vertexColorEnabled) {
					// Each corner color is the main color times that corner's vertex color, packed
					// into one float for the batch: main alpha 0.5 and vertex alpha 0.5 give 0.25.
					vertexData[2] = Color.toFloatBits(colors[0] * vertexColor0.red, colors[1] * vertexColor0.green, colors[2] * vertexColor0.blue, colors[3] * vertexColor0.alpha);
					vertexData[7] = Color.toFloatBits(colors[0] * vertexColor1.red, colors[1] * vertexColor1.green, colors[2] * vertexColor1.blue, colors[3] * vertexColor1.alpha);
					vertexData[12] = Color.toFloatBits(colors[0] * vertexColor2.red, colors[1] * vertexColor2.green, colors[2] * vertexColor2.blue, colors[3] * vertexColor2.alpha);
					vertexData[17] = Color.toFloatBits(colors[0] * vertexColor3.red, colors[1] * vertexColor3.green, colors[2] * vertexColor3.blue, colors[3] * vertexColor3.alpha);
				} else {
					vertexData[2] = Color.toFloatBits(colors[0], colors[1], colors[2], colors[3]);
					vertexData[7] = Color.toFloatBits(colors[0], colors[1], colors[2], colors[3]);
					vertexData[12] = Color.toFloatBits(colors[0], colors[1], colors[2], colors[3]);
					vertexData[17] = Color.toFloatBits(colors[0], colors[1], colors[2], colors[3]);
				}
			}
		}
		int i0;
		DrawableObject child;
		ArrayList lst;
		// The stage's current history matrix is overwritten with this node's world transform and
		// then passed to computeVertices.
		final Matrix4 matrix = layer2.history.current.matrix;
		matrix.set(location.entity.getTransform());
		// Only objects with children and without quickdraw push a history level, and the pop at
		// the end must match.
		if (embedded && !quickdraw) {
			layer2.history.push();
		}
		i0 = 0;
		lst = embeddedObjects;
		// children behind the sprite
		while (i0 < embeddedCount && ((DrawableObject) lst.get(i0)).location.getZ() < 0) {
			// This loop stops at the first child whose z is not negative, so it depends on list
			// order. A negative-z child that comes later in the list is drawn in the second loop,
			// in front of the sprite.
			child = (DrawableObject) lst.get(i0);
			if (child.invisible) {
				i0++;
				continue;
			}
			// handle draw start event
			Event event;
			// A draw_start handler may set event.data to a Boolean; true skips drawing the child
			// but still sends draw_finish. The data is cast to Boolean, so any other type fails.
			if (child.handleDrawEvent) {
				event = new Event(child, EventType.GAME, "draw_start");
				child.handleEvent(event);
				if (event.data != null) {
					final boolean handled = ((Boolean) event.data).booleanValue();
					// skip draw event
					if (handled == true) {
						child.handleEvent(new Event(child, EventType.GAME, "draw_finish"));
						i0++;
						continue;
					}
				}
			}
			// propagate pixel offset
			if (propagatePixelOffset) {
				// When propagatePixelOffset is set, children receive this object's pixel offsets
				// before drawing.
				child.pixelOffsetX = pixelOffsetX;
				child.pixelOffsetY = pixelOffsetY;
			}
			child.draw(layer2);
			// handle draw finish event
			if (child.handleDrawEvent) {
				event = new Event(child, EventType.GAME, "draw_finish");
				child.handleEvent(event);
			}
			i0++;
		}
		// The sprite is drawn between the two child passes, from vertices built with the matrix
		// set above.
		if (graphics.currentSprite != null) {
			final DrawableObject drawing = this;
			vertices = drawing.computeVertices(matrix);
			graphics.currentSprite.drawWithTransform(vertices, layer2);
		}
		// children in front of the sprite
		while (i0 < embeddedCount) {
			// Continues from where the behind pass stopped, with the same invisible skip, draw
			// events and pixel-offset rules.
			child = (DrawableObject) lst.get(i0);
			if (child.invisible) {
				i0++;
				continue;
			}
			// handle draw start event
			Event event;
			if (child.handleDrawEvent) {
				event = new Event(child, EventType.GAME, "draw_start");
				child.handleEvent(event);
				if (event.data != null) {
					final boolean handled = ((Boolean) event.data).booleanValue();
					// skip draw event
					if (handled == true) {
						child.handleEvent(new Event(child, EventType.GAME, "draw_finish"));
						i0++;
						continue;
					}
				}
			}
			// propagate pixel offset
			if (propagatePixelOffset) {
				child.pixelOffsetX = pixelOffsetX;
				child.pixelOffsetY = pixelOffsetY;
			}
			child.draw(layer2);
			// handle draw finish event
			if (child.handleDrawEvent) {
				event = new Event(child, EventType.GAME, "draw_finish");
				child.handleEvent(event);
			}
			i0++;
		}
		// With a mask, the batch is flushed by ending and beginning it again, except on Android.
		if (mask != null && Engine.platform != Platform.ANDROID) {
			Engine.batch.end();
			Engine.batch.begin();
		}
		/* end - finish stage - restore batch */
		if (quickdraw) {
			// The history is restored for quickdraw and childless objects, and popped only where
			// it was pushed above.
			layer2.history.restore();
		} else if (embedded) {
			layer2.history.pop();
		} else {
			final Stage layer3 = layer2;
			layer3.history.restore();
		}
	}

	/**
	 * Groups objects under a new container placed at their average location. Each object is
	 * shifted by minus the average and embedded, then the container moves to the average. Objects
	 * at (0, 0) and (10, 20) give a container at (5, 10) with children at (-5, -10) and (5, 10).
	 * An already embedded object is still shifted, but embed ignores it. Null or empty input
	 * returns null.
	 */
	private static DrawableObject combine(ArrayList objects) {
		if (objects == null || objects.size() == 0) {
			return null;
		}
		DrawableObject obj = DrawableObject.obtain("obj");
		// compute average location
		float x = 0;
		float y = 0;
		DrawableObject child;
		for (Object o : objects) {
			child = (DrawableObject) o;
			x = x + child.location.getX();
			y = y + child.location.getY();
		}
		x /= objects.size();
		y /= objects.size();
		for (Object o : objects) {
			child = (DrawableObject) o;
			child.location.translate(-x, -y);
			obj.embed(child);
		}
		obj.location.set(x, y);
		return obj;
	}

	// serialization
	@Override
	public void serialize(TagDataWriter writer) {
		// Writes one DrawableObject tag: the optional size, graphics, the five components, flags,
		// optional vertex colors, each serializable child, and the BoltObject data last under
		// base. parse reads the same keys.
		writer.openTag("DrawableObject");
		// The size is written only when it is explicit, so parse sets hasSize only for objects
		// that had one.
		if (hasSize == true) {
			writer.writeFloat("w", width);
			writer.writeFloat("h", height);
		}
		// Graphics are written only when linkObjectName is empty; a linked object receives its
		// graphics through applyLink.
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
		writer.writeBoolean("is_invisible", invisible);
		// Optional flags are written only when true, and parse keeps the defaults when they are
		// absent.
		if (alwaysDrawAtInt) {
			writer.writeBoolean("always_draw_at_int", alwaysDrawAtInt);
		}
		if (skewEnabled) {
			writer.writeBoolean("enable_skew", skewEnabled);
		}
		if (vertexColorEnabled) {
			writer.writeBoolean("enable_vcolor", vertexColorEnabled);
			writer.writeKey("vcolor0");
			vertexColor0.serialize(writer);
			writer.writeKey("vcolor1");
			vertexColor1.serialize(writer);
			writer.writeKey("vcolor2");
			vertexColor2.serialize(writer);
			writer.writeKey("vcolor3");
			vertexColor3.serialize(writer);
		}
		// serializable embedded objects
		for (DrawableObject child : (ArrayList<DrawableObject>) embeddedObjects) {
			// Children copied in by applyLink carry skipSerialize and are left out, as are
			// children tagged unserializable.
			if (child.skipSerialize == false && !child.hasAttribute("unserializable")) {
				writer.writeKey("embedded_object");
				if (DataFiles.objectCache == null) {
					child.serialize(writer);
				} else {
					child.serialize(writer);
				}
			}
		}
		writer.writeKey("base");
		super.serialize(writer);
		writer.closeTag();
	}

	/**
	 * Writes a compact Symbol tag with an id and always includes x, y and z. Rotation, scale,
	 * origin and the color channels are written only when they differ from 0, 1, 0 and 1
	 * respectively.
	 */
	private void serializeSymbol(TagDataWriter writer, int symbol) {
		writer.openTag("Symbol");
		writer.writeInt("id", symbol);
		writer.writeFloat("x", location.getX());
		writer.writeFloat("y", location.getY());
		writer.writeFloat("z", location.getZ());
		if (rotation.getValue() != 0.0f) {
			writer.writeFloat("rx", rotation.getValue());
		}
		if (scale.getX() != 1.0f) {
			writer.writeFloat("sx", scale.getX());
		}
		if (scale.getY() != 1.0f) {
			writer.writeFloat("sy", scale.getY());
		}
		if (origin.getX() != 0.0f) {
			writer.writeFloat("ox", origin.getX());
		}
		if (origin.getY() != 0.0f) {
			writer.writeFloat("oy", origin.getY());
		}
		if (color.red != 1.0f) {
			writer.writeFloat("r", color.red);
		}
		if (color.green != 1.0f) {
			writer.writeFloat("g", color.green);
		}
		if (color.blue != 1.0f) {
			writer.writeFloat("b", color.blue);
		}
		if (color.alpha != 1.0f) {
			writer.writeFloat("a", color.alpha);
		}
		writer.closeTag();
	}

	// deserialization
	private static DrawableObject parse(String raw) {
		// Parses into a newly created object.
		return parse(raw, (DrawableObject) null);
	}

	/**
	 * Reads a tag produced by serialize. With a target, parsed values are copied into the target's
	 * existing components and its own scene node is kept. Without one, a new object is created and
	 * each parsed location, rotation, scale and origin is linked to a new scene node.
	 */
	public static DrawableObject parse(String raw, DrawableObject target) {
		TagDataReader reader = new TagDataReader(raw);
		ErrorInfo error;
		// A wrong root tag posts a data_cast_fail error event, but parsing continues anyway.
		if (reader.getRootTag().equals("<DrawableObject>") == false) {
			error = ErrorInfo.forKey("data_cast_fail");
			error.addNote(reader.getRootTag() + " =/= <DrawableObject>");
			Event.postWithData(null, EventType.ERROR, "data_cast_fail", error);
		}
		final boolean copy = target != null;
		DrawableObject obj;
		if (target == null) {
			obj = DrawableObject.obtain("obj");
		} else {
			obj = target;
		}
		String tag;
		// In the fresh case only components present in the data are linked to this node; a
		// component missing from the data keeps the node that obtain gave it.
		SceneNode node = new SceneNode(obj, null, null, null, null);
		if (copy) {
			node = obj.location.entity;
		}
		while (reader.hasNext()) {
			tag = reader.next();
			if (tag.equals("w")) {
				obj.hasSize = true;
				obj.width = reader.nextFloat();
			} else if (tag.equals("h")) {
				obj.hasSize = true;
				obj.height = reader.nextFloat();
			} else if (tag.equals("graphics")) {
				// graphics replaces the holder and attaches it to the object, in both the fresh
				// and the target case.
				obj.graphics = SpriteHolder.load(reader.next());
				obj.graphics.attach(obj);
			} else if (tag.equals("location")) {
				if (copy == false) {
					obj.location = Location.deserialize(reader.next());
				} else {
					Location.deserialize(reader.next()).copyInto(obj.location);
				}
				// link location to scene node
				obj.location.entity = node;
			} else if (tag.equals("rotation")) {
				if (copy == false) {
					obj.rotation = Rotation.readRotation(reader.next());
				} else {
					Rotation.readRotation(reader.next()).copyInto(obj.rotation);
				}
				obj.rotation.nodeLink = node;
			} else if (tag.equals("scale")) {
				if (copy == false) {
					obj.scale = Scale.deserialize(reader.next());
				} else {
					Scale.deserialize(reader.next()).copyInto(obj.scale);
				}
				obj.scale.owner = node;
			} else if (tag.equals("origin")) {
				if (copy == false) {
					obj.origin = Location.deserialize(reader.next());
				} else {
					Location.deserialize(reader.next()).copyInto(obj.origin);
				}
				obj.origin.entity = node;
				obj.origin.targetIsOrigin = true;
			} else if (tag.equals("color")) {
				if (copy == false) {
					obj.color = BoltColor.deserialize(reader.next());
				} else {
					BoltColor.deserialize(reader.next()).copyInto(obj.color);
				}
			} else if (tag.equals("is_layer")) {
				obj.isLayer = reader.nextBoolean();
			} else if (tag.equals("draw_bounding_box") || tag.equals("collision_bounding_box") || tag.equals("draw_collision_bounding_box") || tag.equals("is_collision_enabled") || tag.equals("lock_collision_bb_to_wh")) {
				// bounding box keys are ignored
			} else if (tag.equals("is_invisible")) {
				obj.invisible = reader.nextBoolean();
			} else if (tag.equals("always_draw_at_int")) {
				obj.alwaysDrawAtInt = reader.nextBoolean();
			} else if (tag.equals("enable_skew")) {
				obj.skewEnabled = reader.nextBoolean();
			} else if (tag.equals("enable_vcolor")) {
				obj.vertexColorEnabled = reader.nextBoolean();
			} else if (tag.equals("vcolor0")) {
				obj.vertexColor0 = BoltColor.deserialize(reader.next());
			} else if (tag.equals("vcolor1")) {
				obj.vertexColor1 = BoltColor.deserialize(reader.next());
			} else if (tag.equals("vcolor2")) {
				obj.vertexColor2 = BoltColor.deserialize(reader.next());
			} else if (tag.equals("vcolor3")) {
				obj.vertexColor3 = BoltColor.deserialize(reader.next());
			} else if (tag.equals("embedded_object")) {
				// Each embedded child is loaded through DataFiles and embedded, and bounds are
				// recomputed after every child.
				DrawableObject loadedChild = (DrawableObject) DataFiles.loadObject(reader.next());
				if (loadedChild != null) {
					obj.embed(loadedChild);
					obj.computeBounds();
				}
			} else if (tag.equals("base")) {
				// BoltObject's own fields come last, matching the order in which serialize writes
				// them.
				BoltObject.deserialize(reader.next(), obj);
			}
		}
		return obj;
	}

	// shallow duplicate by default
	@Override
	public Copyable copy() {
		// Copies into a new, unnamed object from obtain; copyInto also copies each child not
		// tagged uncloneable, recursively.
		return copyInto(obtain(""));
	}

	/**
	 * Turns the given object, or a new one named like this object when it is null, into a copy of
	 * this one and returns it. The target's existing children are destroyed first. Values are
	 * copied into the target's own component instances and scene node, that node is reset to a
	 * root, and cloneable children are copied and embedded.
	 */
	@Override
	public Copyable copyInto(Copyable asset) {
		if (asset == null) {
			asset = new DrawableObject(new String(this.name));
		}
		DrawableObject obj = (DrawableObject) asset;
		// destroy objects being replaced
		for (DrawableObject child : (ArrayList<DrawableObject>) obj.embeddedObjects) {
			child.destroy();
		}
		// The list is emptied here and the count is reset below, before the copied children are
		// embedded again.
		obj.embeddedObjects.clear();
		super.copyInto(asset);
		// set up state
		obj.isEmbedded = false;
		obj.throwEventsToEmbedded = throwEventsToEmbedded;
		obj.sortEmbeddedObjects = sortEmbeddedObjects;
		obj.needsSort = needsSort;
		obj.embeddedCount = 0;
		obj.embeddedDirty = true;
		obj.width = width;
		obj.height = height;
		obj.scaledWidth = scaledWidth;
		obj.scaledHeight = scaledHeight;
		obj.minX = minX;
		obj.maxX = maxX;
		obj.minY = minY;
		obj.maxY = maxY;
		// False makes the copy recompute its bounds on the next query.
		obj.boundsDirty = false;
		obj.boundsLocked = boundsLocked;
		obj.skipRotationScale = skipRotationScale;
		obj.maskPending = false;
		// The mask reference is shared with the source, not copied.
		obj.mask = mask;
		obj.isMasked = isMasked;
		// copy graphics into object
		graphics.copyInto(obj.graphics);
		// attach sprite to object
		obj.graphics.attach(obj);
		obj.boundsDirty = false;
		// Bounds are computed here from the target's state at this point, before its location,
		// rotation, scale and origin receive the copied values below.
		obj.computeBounds();
		obj.hasSize = hasSize;
		obj.sizeIncludesScale = sizeIncludesScale;
		// copy location and save root node
		SceneNode node = obj.location.entity;
		// The target keeps its own scene node; only values flow across.
		location.copyInto(obj.location);
		rotation.copyInto(obj.rotation);
		scale.copyInto(obj.scale);
		origin.copyInto(obj.origin);
		color.copyInto(obj.color);
		// set event source for color copy
		obj.color.eventSource = obj;
		obj.isLayer = isLayer;
		obj.centerAtOrigin = centerAtOrigin;
		// copy drawable region configuration
		obj.skewEnabled = skewEnabled;
		obj.vertexColorEnabled = vertexColorEnabled;
		skewVertex0.copyInto(obj.skewVertex0);
		skewVertex1.copyInto(obj.skewVertex1);
		skewVertex2.copyInto(obj.skewVertex2);
		skewVertex3.copyInto(obj.skewVertex3);
		vertexColor0.copyInto(obj.vertexColor0);
		vertexColor1.copyInto(obj.vertexColor1);
		vertexColor2.copyInto(obj.vertexColor2);
		vertexColor3.copyInto(obj.vertexColor3);
		// texture values
		texU0.copyInto(obj.texU0);
		texV0.copyInto(obj.texV0);
		texU1.copyInto(obj.texU1);
		texV1.copyInto(obj.texV1);
		texU2.copyInto(obj.texU2);
		texV2.copyInto(obj.texV2);
		texU3.copyInto(obj.texU3);
		texV3.copyInto(obj.texV3);
		// The vertex buffer starts over at the constructor defaults with transformDirty false, so
		// the next computeVertices call fills it for the copy.
		obj.vertexData = new float[20];
		obj.vertexData[0] = 0;
		obj.vertexData[1] = 0;
		obj.vertexData[2] = 0;
		obj.vertexData[3] = 0;
		obj.vertexData[4] = 0;
		obj.vertexData[5] = 0;
		obj.vertexData[6] = 0;
		obj.vertexData[7] = 0;
		obj.vertexData[8] = 1;
		obj.vertexData[9] = 0;
		obj.vertexData[10] = 0;
		obj.vertexData[11] = 0;
		obj.vertexData[12] = 0;
		obj.vertexData[13] = 1;
		obj.vertexData[14] = 1;
		obj.vertexData[15] = 0;
		obj.vertexData[16] = 0;
		obj.vertexData[17] = 0;
		obj.vertexData[18] = 0;
		obj.vertexData[19] = 1;
		obj.transformDirty = false;
		// update root node
		node.owner = obj;
		// Clearing anchor, rotation, scale and origin makes the copy's node a root even when the
		// source is embedded, matching isEmbedded being false.
		node.anchor = null;
		node.rotation = null;
		node.scale = null;
		node.origin = null;
		// link into scene graph
		Location copyLocation = obj.location;
		// Relinks the target's components to its node after their values were copied.
		Rotation copyRotation = obj.rotation;
		Scale copyScale = obj.scale;
		copyLocation.entity = node;
		copyRotation.nodeLink = node;
		copyScale.owner = node;
		obj.origin.entity = node;
		// copy collision box
		obj.boundsComputed = boundsComputed;
		obj.collisionWidth = collisionWidth;
		obj.collisionHeight = collisionHeight;
		// optimization
		obj.isEnabled = isEnabled;
		obj.isTouchable = isTouchable;
		// autoUpdate is always turned on for the copy rather than copied from the source.
		obj.autoUpdate = true;
		obj.inView = inView;
		obj.isCullingEnabled = isCullingEnabled;
		obj.cullChildren = cullChildren;
		obj.invisible = invisible;
		obj.lastViewFrame = lastViewFrame;
		obj.useAabb = useAabb;
		obj.removeIfOffscreen = removeIfOffscreen;
		obj.userFlag = userFlag;
		obj.auxFlag = auxFlag;
		obj.extraFlag = extraFlag;
		obj.pixelOffsetX = pixelOffsetX;
		obj.pixelOffsetY = pixelOffsetY;
		obj.propagatePixelOffset = propagatePixelOffset;
		obj.pixelSnap = pixelSnap;
		obj.alwaysDrawAtInt = alwaysDrawAtInt;
		obj.depthOffset = depthOffset;
		obj.handleDrawEvent = handleDrawEvent;
		// set up embedded object state
		DrawableObject child;
		for (Object o : embeddedObjects) {
			child = (DrawableObject) o;
			// Children tagged uncloneable are left out; the others are copied recursively and
			// embedded, which links their nodes under the copy.
			if (child.hasAttribute("uncloneable") == false) {
				obj.embed((DrawableObject) child.copy());
			}
		}
		obj.interactive = interactive;
		obj.quickdraw = quickdraw;
		obj.customFlag = customFlag;
		obj.cameraId = cameraId;
		return obj;
	}

	/**
	 * Cloning performs the same copy as copy().
	 */
	@Override
	public Object clone() {
		return copy();
	}
}
