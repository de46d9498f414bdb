package com.dranotec.drawable;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Drawable object that can embed child DrawableObjects
 */
public class DrawableObject extends Element {
	// Pool state and functions
	private static ObjectPool <DrawableObject> pool = null;
	
	/// Forces the transform to be recomputed on every draw
	public static boolean alwaysRecompute = false;
	
	static public DrawableObject obtain(String name) {
		if (pool == null) {
			pool = new ObjectPool <DrawableObject> (new DrawableObject("obj"));
			Pools.register(DrawableObject.class, pool);
		}
		
		DrawableObject object = pool.take();
		
		// Store instance name
		object.name = new String(name);
		
		return object;
	}		
	
	// Transform caching for fast reuse
	private Matrix4 cachedMatrix;
	public boolean matrixDirty;
	
	// Propagation and child nodes
	protected ArrayList <DrawableObject> children; ///< Child DrawableObjects
	private ArrayList <DrawableObject> drawChildren; ///< Snapshot of the children used during update
	protected boolean isEmbedded; ///< Whether this is embedded in another DrawableObject
	public boolean propagatesEvents;	///< Can pass all events to children or not
	private boolean alwaysSortChildren;     ///< Allows sorting children on request when not a layer
	public boolean childrenNeedSort; ///< Set to true to request a sort on the next update
	private int childCount;
	private boolean childrenChanged;

	/// Graphics object associated with this object
	public Graphics graphics;

	private float fixedWidth, fixedHeight; ///< Override width/height (-1 = use graphics size)
	public float width, height; ///< Width and height
	public float left, right, bottom, top; ///< Extremity coordinates
	public boolean boundsValid; ///< Indicates if boundary information is valid or requires updating before use
	public boolean ignoresTransform; ///< Skips bound recalculation and allows the cached draw path
	public boolean noScaleRotation; ///< Ignores rotation and scale
	
	protected boolean hasSizeOverride; ///< Indicates whether size overrides are set or not
	public boolean sizeScaledByScale; ///< Whether the size override is multiplied by the scale
	protected boolean maskFlag;
	private DrawableObject mask; ///< The DrawableObject used to mask this
	protected boolean isMasked; ///< Set on an object used as a mask; it is not drawn itself
   
	/// Location data
	public Location location; 
	/// Rotation data
	public Rotation rotation; 
	/// Scale data
	public Scale scale; 
	/// Origin/center of rotation and scaling
	public Location origin; 
	/// Color data
	public Color color; 
	
	/// Marks this object as a layer
	public boolean isLayer; 

	public boolean isFlagged = false; ///< General purpose flag
	public Location sourceLocation, sourceRotation, sourceScale, sourceOrigin; ///< Source locations
	public Color sourceColor, sourceAlpha; ///< Source color
	public Color tintColor;
	public Color overlayColor;
	public boolean isTouchable;
	public boolean isHidden; 

	// Corner pins/anchors
	private Location topLeftCorner;  ///< Top-left anchor 
	private Location topRightCorner; ///< Top-right anchor  
	private Location bottomRightCorner; ///< Bottom-right anchor  
	private Location bottomLeftCorner; ///< Bottom-left anchor 

	private Vector3 tempVector; ///< A vector re-used during matrix transformations
	
	// The pointers to pinned Location objects
	protected Location leftCorner; ///< Pointer to left-most corner
	protected Location rightCorner; ///< Pointer to right-most corner
	protected Location bottomCorner; ///< Pointer to bottom-most corner
	protected Location topCorner; ///< Pointer to top-most corner
		
	private boolean hasSkewCache; ///< Set to true to compute rotation- and scale-corrected width/height
	private float skewWidth; ///< The width after accounting for rotation/scaling
	private float skewHeight; ///< The height after accounting for rotation/scaling
	public boolean needsPoolRelease; ///< Released through TransformSet on dispose
	
	public boolean isDrawable; 
	public boolean isClickable; 
	/// Whether the object is currently on screen
	public boolean isOnScreen; 
	/// Whether the object takes part in visibility culling
	public boolean isCollidable; 
	/// Whether children are culled individually
	public boolean childrenCulled; 
	/// Should not be drawn at all
	public boolean isInvisible; 
	/// Last frame updated
	private float lastUpdateFrame; 
	public boolean axisAligned;  ///< Whether to cheaply bound as Square or AABB
	public boolean removeIfOffscreen; ///< Removes the object from its parent when it goes offscreen
	public boolean keepAlive;
	public boolean isPersistent;
	public boolean isLocked;
	public float originOffsetX; ///< Half-pixel offset for odd frame widths
	public float originOffsetY; ///< Half-pixel offset for odd frame heights
	private boolean pixelSnap; ///< Whether to apply half-pixel offsets or not

	public boolean isCulled;

	public float depthOffset;
	
	public boolean isSerializable;
	
	public boolean isCached; ///< Whether to draw through the cached fast path
	
	public boolean isCloneable;
	
	public int zIndex;

	/// Recycles all children
	@Override
	public void recycle() {
		super.recycle();
		
		for (DrawableObject obj : children) {
			obj.recycle();
		}
		
		children.clear();
	}	
	
	/** Basic constructor (hidden) **/
	protected DrawableObject(String name) {
		super(name);
		typeName = typeName + ":" + "DrawableObject"; 
		
		hasChanged = false;
		
		// Used for manual (cached) transforms
		cachedMatrix = null;
		matrixDirty = true;
		
		// Allocate embedded ArrayList
		children = new ArrayList <DrawableObject> ();
		drawChildren = new ArrayList <DrawableObject> ();
		
		/// This Object's embedded state
		isEmbedded = false;
		/// This Object propagates events to its children
		propagatesEvents = false;
		/// This flag allows sorting children when not a layer
		alwaysSortChildren = false;
		/// This flag requests its one-time sort
		childrenNeedSort = false;
		/// Zero children initially
		childCount = 0;
		/// Child snapshot is up to date
		childrenChanged = false;
		
		// Graphics data
		
		graphics = new Graphics();
		graphics.owner = this;
		
		// Size flags
		fixedHeight = -1.f;
		fixedWidth = -1.f;
		
		// Size data
		height = width = -1.f;
		top = bottom = right = left = 0.0f;
		boundsValid = false;
		ignoresTransform = false;
		noScaleRotation = false;
		hasSizeOverride = false;
		sizeScaledByScale = false;
		
		// Location behaviors
		location = Location.create(0.0f, 0.0f, 0.0f);
		rotation = Rotation.create(0.0f);		
		scale = Scale.create(1.0f, 1.0f);		
		// Origin coordinates at 0,0
		origin = Location.create(0.0f, 0.0f);
		origin.isOrigin = true;
		
		location.tweener = new Tweener();
		rotation.tweener = new Tweener();
		scale.tweener = new Tweener();
		origin.tweener = new Tweener();
		
		TransformSet tempSet = new TransformSet(this, null, null, null, null);
		
		location.transformSet = tempSet;
		rotation.transformSet = tempSet;
		scale.transformSet = tempSet;
		origin.transformSet = tempSet;
		// Color behavior
		color = new Color(1.0f, 1.0f, 1.0f, 1.0f);
		color.owner = this;
		isLayer = false;

		// Initial parameters
		sourceLocation = Location.create(0.0f, 0.0f);
		sourceRotation = Location.create(0.0f, 0.0f);
		sourceScale = Location.create(0.0f, 0.0f);
		sourceOrigin = Location.create(0.0f, 0.0f);
		sourceColor = new Color(1.0f, 1.0f, 1.0f, 1.0f);
		sourceColor.owner = this;
		sourceAlpha = new Color(1.0f, 1.0f, 1.0f, 1.0f);
		sourceAlpha.owner = this;
		
		// Color flags
		tintColor = new Color(1.0f, 1.0f, 1.0f, 1.0f);
		tintColor.owner = this;
		overlayColor = new Color(1.0f, 1.0f, 1.0f, 1.0f);
		overlayColor.owner = this;
	
		// Flags
		isFlagged = false;
		isTouchable = false;

		// Drawing controls
		isHidden = false;

		// Anchors and pins
		topLeftCorner = Location.create(0.0f, 0.0f);
		topRightCorner = Location.create(0.0f, 0.0f);
		bottomRightCorner = Location.create(0.0f, 0.0f);
		bottomLeftCorner = Location.create(0.0f, 0.0f);
		
		// Set and share (default) TransformSet
		tempSet = new TransformSet(null, location, rotation, scale, origin);	
		topLeftCorner.transformSet = tempSet;
		topRightCorner.transformSet = tempSet;
		bottomRightCorner.transformSet = tempSet;
		bottomLeftCorner.transformSet = tempSet;
		
		// Initialize the pin pointers to the corresponding corner Location
		leftCorner = topLeftCorner;
		rightCorner = topRightCorner;
		bottomCorner = bottomRightCorner;
		topCorner = bottomLeftCorner;

		hasSkewCache = false; 
		skewWidth = skewHeight = -1.f; // mark as invalid
		needsPoolRelease = false;
		
		isDrawable = true;
		isClickable = false;
		isOnScreen = true;
		isCollidable = false;
		childrenCulled = false;
		isInvisible = false;
		lastUpdateFrame = -1.0f;
		axisAligned = false;
		removeIfOffscreen = false;
		keepAlive = false;
		isPersistent = false;
		isLocked = false;
		
		mask = null;
		isMasked = false;
		maskFlag = false;
		
		originOffsetX = originOffsetY = 0.f;
		
		pixelSnap = false;

		isCulled = false;

		depthOffset = 0.f;
		
		isSerializable = true;
		
		isCached = false;
		
		isCloneable = false;
		zIndex = 0;
	}
	
	/**
	 * <h1>update()</h1>
	 * <br />
	 * Updates this object and all child objects
	 */

	@Override
	public void update() {
		// Skip disabled objects
		if (disabled) {
			return;
		}

		// Update element internals
		super.update();
		
		// Enforce depth sorting
		if (childCount > 1) {
			Collections.sort(children);
		}
		
		// Iterate through child instance list
		
		for (DrawableObject child : children) {
			if (!child.disabled) {
				child.update();
			}
		}
	}
	
	/**
	 * <h1>dispose()</h1>
	 * <br />
	 * Release all child objects, then the top-level Object
	 */

	@Override
	public void dispose() {
		// Don't destroy more than once
		if (disposed || destroyed) {
			return;
		}
		
		if (needsPoolRelease) {
			TransformSet.release(this);
		}

		// Remove children through a copy of the list to avoid a
		// ConcurrentModificationException
		
		if (childCount > 0) {
			ArrayList <DrawableObject> childrenCopy = 
				new ArrayList <DrawableObject> (children);
			for (DrawableObject obj: childrenCopy) {
				removeChild(obj);
			}
		}
		
		// Let Element do the rest
		
		super.dispose();	
	}
	
	/**
	 * <h1>getDepth()</h1>
	 * <br />
	 * Gives valid depth value e.g. for auto sorting
	 * 
	 * @return the z-coordinate stored in location
	 */

	@Override
	final public float getDepth() {
		return location.getZ();
	}
	
	/**
	 * <h1>compareDepth(Element)</h1>
	 * <br />
	 * Orders DrawableObjects by z depth
	 * 
	 * @param element the Element this is compared to
	 * @return -1 if this < element, 0 if this = element, 1 if this > element
	 */

	@Override
	final public int compareDepth(Element element) {
		int result = 0;
		
		// Null case 
		if (element == null) {
			return result;
		}
		
		if (element instanceof DrawableObject) {
			float z0 = location.getZ();
			float z1 = ((DrawableObject) element).location.getZ();
			if (z0 < z1) {
				result = -1;
			} else if (z0 == z1) {
				result = 0;
			} else {
				result = 1;
			}
		// Fall back on base implementation if
		// comparing another type
		} else {
			result = super.compareDepth(element);
		}
		
		return result;
	}
	
	/**
	 * <h1>setData(DataNode)</h1>
	 * <br />
	 * Assign-or-embed set method 
	 * 
	 * @param data the incoming data (template) DataNode to embed or clone
	 */

	@Override
	final public void setData(DataNode data) {
		// Permission test
		if (locked) {
			return;
		}
		
		// Early-out invalid requests
		if (data == null || data.isEmpty() || data.getType() != NodeType.OBJECT) {
			return;
		}
		
		// Set base properties 
		super.setData(data);
		// Embedding
		if (data.size() != 1) { // Embed clones of every listed object
			for (int i = 0; i < data.size(); i++) {
				Element e = (Element) data.get(i);
				if (e instanceof DrawableObject) {	
					DrawableObject newObject = (DrawableObject) e.clone();
					newObject.markEmbedded();
					addChild(newObject);
				}
			}
		} else { // Embed clones of the single object's children instead
			Element e = (Element) data.get(0);
			if (e instanceof DrawableObject) {
				DrawableObject baseParent = (DrawableObject) e;
				for (DrawableObject baseChild : baseParent.children) {
					DrawableObject newObject = (DrawableObject) baseChild.clone();
					newObject.markEmbedded();
					addChild(newObject);
				}
			}
		}
	}
	
	/**
	 * <h1>markEmbedded()</h1>
	 * <br />
	 * Flags this object as created from a template
	 */
	
	private void markEmbedded() {
		fromTemplate = true;
	}
	
	/**
	 * <h1>resetTransforms()</h1>
	 * <br />
	 * Runs one update with the tweener values zeroed, recursively
	 */
	
	private void resetTransforms() {
		float locationValue = 0, rotationValue = 0, scaleValue = 0, originValue = 0, alpha = 0;

		// Stash and reset
		if (location.tweener != null) {
			locationValue = location.tweener.value;
			location.tweener.value = 0;
		}
		if (rotation.tweener != null) {
			rotationValue = rotation.tweener.value;
			rotation.tweener.value = 0;
		}
		if (scale.tweener != null) {
			scaleValue = scale.tweener.value;
			scale.tweener.value = 0;
		}
		if (origin.tweener != null) {
			originValue = origin.tweener.value;
			origin.tweener.value = 0;
		}
		if (color.tweener != null) {
			alpha = color.tweener.value;
			color.tweener.value = 0;
		}
		
		// Apply a full step with the stashed values zeroed
		update(1.f);
		// Recurse children
		for (DrawableObject child : new ArrayList <DrawableObject> (children)) {
			child.resetTransforms();
		}
		
		// Restore values for actual updates
		if (location.tweener != null) {
			location.tweener.value = locationValue;
		}
		if (rotation.tweener != null) {
			rotation.tweener.value = rotationValue;
		}
		if (scale.tweener != null) {
			scale.tweener.value = scaleValue;
		}
		if (origin.tweener != null) {
			origin.tweener.value = originValue;
		}
		if (color.tweener != null) {
			color.tweener.value = alpha;
		}
	}
	
	/**
	 * <h1>isEmbedded()</h1>
	 * <br />
	 * Returns embedded status
	 * 
	 * @return embedded status
	 */
	
	private boolean isEmbedded() {
		return isEmbedded;
	}	
	
	/**
	 * <h1>addChild(DrawableObject)</h1>
	 * <br />
	 * Adds a DrawableObject to this, wraps ArrayList.add
	 * 
	 * @param object the DrawableObject
	 */
	
	final public void addChild(DrawableObject object) {
		// New embedded object
		DrawableObject child;
		
		// Ignore null objects
		if (object == null) {
			return;
		}
		
		// Do nothing if the object is already embedded
		if (object.isEmbedded) {
			return;
		}
		
		child = object;

		if (Log.debug || Engine.platform == Platform.DESKTOP) {
			Log.log(Level.VERBOSE, "Embedding " + object.name + " in " + name);
		}
		
		// Add new member to list
		children.add(child);
		childCount++;
		childrenChanged = true;
		
		child.parent = this;
		child.isEmbedded = true;
		boundsValid = false; // size changed
		
		// Link child transformations to parent elements
		child.location.transformSet.parentLocation = this.location;
		child.location.transformSet.parentRotation = this.rotation;
		child.location.transformSet.parentScale = this.scale;
		child.location.transformSet.parentOrigin = this.origin;
		
		// Invalidate child transforms
		child.location.transformSet.invalidate(DirtyFlag.ALL);
		
		location.transformSet.addChild(child.location.transformSet);
		
		// Set the child's reference to the parent's color 
		child.color.parentColor = this.color;
		
		// Sort z-positioned children
		if (childCount > 1) {
			Collections.sort(children);
		}
		
		if (disabled) {
			child.update();
		}
	}
	
	/**
	 * <h1>removeChildNamed(String)</h1>
	 * <br />
	 * Looks for an embedded child and removes it
	 * 
	 * @param string the name of the embedded child
	 */
	
	private void removeChildNamed(String string) {
		// Search
		DrawableObject object = findChild(string);
		// Removal and cleanup
		removeChild(object);
	}
	
	/**
	 * <h1>removeChild(DrawableObject)</h1>
	 * <br />
	 * Removes embedded child 
	 * 
	 * @param object the embedded child to remove
	 */
	
	final public void removeChild(DrawableObject object) {
		// Prune null objects
		if (object == null) {
			return;
		}
		// Warn and exit if object isn't embedded in this
		if (object.parent != this) {
			Log.log(Level.MAJOR, "WARNING: Can't remove embedded object " + 
					object.getDisplayName() + ", which is not embedded in " +
					this.getDisplayName() + ".");
			return;
		}
		
		if (Log.debug || Engine.platform == Platform.DESKTOP) {
			Log.log(Level.VERBOSE, "Removing " + object.name + " from " + name);
		}

		location.transformSet.removeChild(object.location.transformSet);
		
		// Remove the child locally
		children.remove(object);
		childCount--;
		childrenChanged = true;
		
		boundsValid = false; // size changed
		
		// Dispose the object if it is tagged for destruction,
		// otherwise mark it as no longer embedded
		if (object.pendingDestroy) {
			object.dispose();
		} else {
			// Clear references and reset flags
			object.parent = null;
			object.isEmbedded = false;
			
			// Reset transform linking
			object.location.transformSet.parentLocation = null;
			object.location.transformSet.parentRotation = null;
			object.location.transformSet.parentScale = null;
			object.location.transformSet.parentOrigin = null;
			
			// Invalidate child transforms
			object.location.transformSet.invalidate(DirtyFlag.ALL);
			
			// Reset color linkage
			object.color.parentColor = null;
		}
	}
	
	/**
	 * <h1>removeAllChildren()</h1>
	 * <br />
	 * Removes all embedded objects
	 */
	
	final public void removeAllChildren() {
		if (Log.debug || Engine.platform == Platform.DESKTOP) {
			Log.log(Level.VERBOSE, "Removing all embedded objects from " + name);
		}
		
		// Purge TransformSet relative parents
		location.transformSet.clear();
		
		for (DrawableObject object : children) {
			object.isEmbedded = false;
			
			if (object.pendingDestroy) {
				object.dispose();
			} else {
				object.parent = null;
				object.location.transformSet.parentLocation = null;
				object.location.transformSet.parentRotation = null;
				object.location.transformSet.parentScale = null;
				object.location.transformSet.parentOrigin = null;
				object.location.transformSet.invalidate(DirtyFlag.ALL);
				object.color.parentColor = null;
			}
		}
		
		// Remove the children from the ArrayList
		children.clear();
		childCount = 0;
		
		childrenChanged = true;
	}
	
	/**
	 * <h1>findChild(String)</h1>
	 * <br />
	 * Iterate through the children looking for a child by (instance) name
	 * 
	 * @param string the name of the embedded child
	 * @return the embedded child
	 */
	
	final public DrawableObject findChild(String string) {
		// Look for child by name
		DrawableObject child = null;
		// Iterate local children  
		for (DrawableObject potentialChild : children) {
			if (potentialChild.name.equals(string)) {
				child = potentialChild;
				// Exit immediately on first match 
				break;
			}
		}
		return child;
	}
	
	/** 
	 * <h1>getChildCount()</h1>
	 * <br />
	 * 
	 * @return the number of embedded children
	 */
	
	private int getChildCount() {
		return childCount;
	}
	
	/** 
	 * <h1>getChildren()</h1>
	 * <br />
	 * Returns a copy of the child list
	 * 
	 * @return the ArrayList of children
	 */
	
	final public ArrayList <DrawableObject> getChildren() {
		return new ArrayList <DrawableObject> (children);
	}
	
	/** 
	 * <h1>getAllDescendants()</h1>
	 * <br />
	 * Gets the whole tree rooted at this object
	 * 
	 * @return the ArrayList of everything originating from this object
	 */
	
	final public ArrayList <DrawableObject> getAllDescendants() {
		ArrayList <DrawableObject> descendantList = new ArrayList <DrawableObject> ();
		
		for (DrawableObject d : children) {
			descendantList.add(d);
			
			for (DrawableObject descendant : d.getAllDescendants()) {
				descendantList.add(descendant);
			}
		}
		
		return descendantList;
	}
	
	/**
	 * <h1>destroy()</h1>
	 * <br />
	 * Tags the object for destruction and removes it from its parent,
	 * queueing the removal when the parent is a layer
	 */
	
	@Override
	final public void destroy() {
		if (destroyed) {
			return;
		}
		
		// Tag for removal
		
		pendingDestroy = true;
		
		if (parent != null) {
			if (!((DrawableObject) parent).isLayer) { 
				((DrawableObject) parent).removeChild(this);
				return;
			}

			Engine.removalQueue.queue(this);
			
		} else {
			dispose();
		}
	}
	
	/**
	 * <h1>handleMessage()</h1>
	 * <br />
	 * Handles message behaviors
	 */
	
	@Override
	public void handleMessage(Message message) {
		// Skip consumed messages
		if (message.isConsumed()) { 
			return;
		}
		// Game messages addressed to this object
		if (message.sender == this && message.severity == Severity.GAME) {
			if (message.name.equals("color.tweenTo")) {
				Object[] data = (Object[]) message.data;

				if (data.length == 4) {
					color.tweenTo((Float) data[0], (Float) data[1], (Float) data[2],
							(Float) data[3]);
				} else if (data.length == 6) {
					color.tweenTo((Float) data[0], (Float) data[1], (Float) data[2],
							(Float) data[3], (Float) data[4], (Easing) data[5]);
				} else if (data.length == 7) {
					color.tweener.curve = (Curve) data[6];
					color.tweenTo((Float) data[0], (Float) data[1], (Float) data[2],
							(Float) data[3], (Float) data[4], (Easing) data[5]);
				} else {
					System.err.println("Invalid number of parameters for color.tweenTo (" + 
							data.length + ")");
				}
				
				message.consume();
				return;
			} else if (message.name.equals("location.tweenTo")) {
				Object[] data = (Object[]) message.data;
				
				// One-shot
				if (data.length == 2) {
					location.setXY((Float) data[0], (Float) data[1]);
				} else if (data.length == 3) {
					location.setTo((Float) data[0], (Float) data[1], (Float) data[2]);
				// Ramp using global curve
				} else if (data.length == 5) {
					location.tweenTo((Float) data[0], (Float) data[1], (Float) data[2], // xyz
							(Float) data[3], (Easing) data[4]); // speed and easing
				// Ramp using assigned custom curve
				} else if (data.length == 6) {
					location.tweener.curve = (Curve) data[5];
					location.tweenTo((Float) data[0], (Float) data[1], (Float) data[2], // xyz
							(Float) data[3], (Easing) data[4]); // speed and easing
				} else {
					System.err.println("Invalid number of parameters for location.tweenTo (" + 
							data.length + ")");
				}
				
				message.consume();
				return;
			} else if (message.name.equals("rotation.tweenTo")) {
				Object[] data = (Object[]) message.data;
				
				if (data.length == 1) {
					rotation.tweenTo((Float) data[0]);
				} else if (data.length == 3) {
					rotation.tweenTo((Float) data[0], (Float) data[1], (Easing) data[2]);
				} else if (data.length == 4) {
					rotation.tweener.curve = (Curve) data[3];
					rotation.tweenTo((Float) data[0], (Float) data[1], (Easing) data[2]);
				} else {
					System.err.println("Invalid number of parameters for rotation.tweenTo (" + 
							data.length + ")");
				}
				
				message.consume();
				return;
			} else if (message.name.equals("scale.tweenTo")) {
				Object[] data = (Object[]) message.data;

				if (data.length == 2) {
					scale.setTo((Float) data[0], (Float) data[1]);
				} else if (data.length == 4) {
					scale.tweenTo((Float) data[0], (Float) data[1], (Float) data[2], 
							(Easing) data[3]);
				} else if (data.length == 5) {
					scale.tweener.curve = (Curve) data[4];
					scale.tweenTo((Float) data[0], (Float) data[1], (Float) data[2], 
							(Easing) data[3]);
				} else {
					System.err.println("Invalid number of parameters for scale.tweenTo (" + 
							data.length + ")");
				}
				
				message.consume();
				return;
			} else if (message.name.equals("set_size")) {
				Float[] data = (Float[]) message.data;
				setSize(data[0], data[1]);
				
				message.consume();
				return;
			} else if (message.name.equals("set_is_invisible")) {
				isInvisible = (Boolean) message.data;
				
				message.consume();
				return;
			} else if (message.name.equals("show_sprite")) {
				graphics.setSprite((String) message.data);
				
				message.consume();
			} else if (message.name.equals("play")) {
				if (message.data == null) {
					graphics.animation.play();
				} else {
					if (message.data instanceof Integer) {
						graphics.animation.play((Integer) message.data);
					} else {
						// Frame, loop flag and optional speed
						Object[] data = (Object[]) message.data;
						graphics.animation.play((Integer) data[0]);
						// Set loop
						graphics.animation.loop = (Boolean) data[1];
						// Set speed, if specified
						if (data.length > 2) {
							graphics.animation.speed = (Float) data[2];
						}
					}
				}
				message.consume();
			} else if (message.name.equals("stop")) {
				// integer data = stop at that frame
				if (message.data == null) {
					graphics.animation.stop();
				} else {
					graphics.animation.stop((Integer) message.data);
				}
				message.consume();
			}
		}
		// Forward to children if propagating
		if (propagatesEvents) {
			// Track bubbling
			message.propagating = true;
			for (DrawableObject object : children) {
				object.handleMessage(message);
				if (message.isConsumed()) {
					return; // Don't forward event
				}
			}
		}
		
		// Forward it up the chain
		super.handleMessage(message);
	}
	
	/**
	 * <h1>updateBounds()</h1>
	 * <br />
	 * Recalculate bounds
	 */
	
	public void updateBounds() {
		// Skip recalculation when bounds are ignored
		if (ignoresTransform) {
			boundsValid = true;
			return;
		}
		
		// Calculate
		float halfWidth = graphics.getWidth()/2.f;
		float halfHeight = graphics.getHeight()/2.f;
		
		// Override width if requested
		if (fixedWidth != -1.f) {
			halfWidth = fixedWidth/2.f;
		}
		// Override height if requested
		if (fixedHeight != -1.f) {
			halfHeight = fixedHeight/2.f;
		}
		// Assume original texture bounds evenly disposed about center
		
		boundsValid = true;
		
		// Allocate the re-usable Vector3 on first use
		if (tempVector == null) {
			tempVector = new Vector3();
		}
		
		Matrix4 cornerMatrix = topLeftCorner.transformSet.getMatrix();
		
		// Apply transform to all four source corners
		// top left corner
		tempVector.set(-halfWidth, -halfHeight, 0.0f);
		tempVector.mul(cornerMatrix);
		topLeftCorner.setXY(tempVector.x, tempVector.y);
		// top right corner
		tempVector.set(halfWidth, -halfHeight, 0.0f);
		tempVector.mul(cornerMatrix);
		topRightCorner.setXY(tempVector.x, tempVector.y);
		// bottom right corner
		tempVector.set(halfWidth, halfHeight, 0.0f);
		tempVector.mul(cornerMatrix);
		bottomRightCorner.setXY(tempVector.x, tempVector.y);
		// bottom left corner
		tempVector.set(-halfWidth, halfHeight, 0.0f);
		tempVector.mul(cornerMatrix);
		bottomLeftCorner.setXY(tempVector.x, tempVector.y);

		// Invalidate corner transforms
		topLeftCorner.transformSet.invalidate(DirtyFlag.ALL);
		// Set left corner pin
		leftCorner = topLeftCorner;
		if (topRightCorner.getX() < leftCorner.getX()) {
			leftCorner = topRightCorner;
		}
		if (bottomRightCorner.getX() < leftCorner.getX()) {
			leftCorner = bottomRightCorner;
		} 
		if (bottomLeftCorner.getX() < leftCorner.getX()) {
			leftCorner = bottomLeftCorner;
		} 
		// Set right corner pin
		rightCorner = topLeftCorner;
		if (topRightCorner.getX() > rightCorner.getX()) {
			rightCorner = topRightCorner;
		}
		if (bottomRightCorner.getX() > rightCorner.getX()) {
			rightCorner = bottomRightCorner;
		} 
		if (bottomLeftCorner.getX() > rightCorner.getX()) {
			rightCorner = bottomLeftCorner;
		} 
		// Set bottom corner pin
		bottomCorner = topLeftCorner;
		if (topRightCorner.getY() < bottomCorner.getY()) {
			bottomCorner = topRightCorner;
		}
		if (bottomRightCorner.getY() < bottomCorner.getY()) {
			bottomCorner = bottomRightCorner;
		} 
		if (bottomLeftCorner.getY() < bottomCorner.getY()) {
			bottomCorner = bottomLeftCorner;
		} 
		// Set top corner pin
		topCorner = topLeftCorner;
		if (topRightCorner.getY() > topCorner.getY()) {
			topCorner = topRightCorner;
		}
		if (bottomRightCorner.getY() > topCorner.getY()) {
			topCorner = bottomRightCorner;
		} 
		if (bottomLeftCorner.getY() > topCorner.getY()) {
			topCorner = bottomLeftCorner;
		} 

		// Extreme corners including children
		Location cLeft, cRight, cTop, cBottom;
		// Scoped and cached for speed
		float minX, maxX, minY, maxY;
		// Scaling for rotation correction, if needed
		float[] scaleArray = null;
		
		// Iterate children to widen the bounds where they are more extreme
		if (childCount != 0 || hasSkewCache) {
			// Initialize using parent object values
			cLeft = leftCorner;
			cRight = rightCorner;
			cBottom = bottomCorner;
			cTop = topCorner;
			
			minX = leftCorner.getX();
			maxX = rightCorner.getX();
			minY = bottomCorner.getY();
			maxY = topCorner.getY();
			// Iterate child instances
			for (int i = 0; i < childCount; i++) {
				DrawableObject child = children.get(i);
				// Shapes don't contribute to the bounds
				if (child instanceof Shape) {
					continue;
				}
				
				float thisLeft = child.getLeft();
				float thisRight = child.getRight();
				float thisBottom = child.getBottom();
				float thisTop = child.getTop();
				
				if (thisLeft < minX) {
					cLeft = child.leftCorner;
					minX = thisLeft;
				}
				if (thisRight > maxX) {
					cRight = child.rightCorner;
					maxX = thisRight;
				}
				if (thisBottom < minY) {
					cBottom = child.bottomCorner;
					minY = thisBottom;
				}
				if (thisTop > maxY) {
					cTop = child.topCorner;
					maxY = thisTop;				
				}
			}
			
			left = minX;
			
			right = maxX;
			
			bottom = minY;
			
			top = maxY;

			// Set skewed size including children (expensive!)
			if (hasSkewCache) {
				float rotationRadians;
				
				float p1x, p1y, p2x, p2y, p3x, p3y, p4x, p4y;
				
				float cosine, sine;
			
				rotationRadians = rotation.getRadians();
				
				// Grab scale values
				scaleArray = scale.getSizeArray();
				
				// Child-expanded or actual size
				p1x = cLeft.getX();
				p1y = cLeft.getY();
				p2x = cRight.getX();
				p2y = cRight.getY();
				cosine = (float) java.lang.Math.cos(rotationRadians);
				sine = (float) java.lang.Math.sin(rotationRadians);
				
				float[] projectionWidth = MathUtils.projectExtents(p1x, p1y, p2x, p2y, cosine, sine);
				float[] projectionHeight = MathUtils.projectExtents(p1x, p1y, p2x, p2y, -sine, cosine);
				
				p3x = cBottom.getX();
				p3y = cBottom.getY();
				p4x = cTop.getX();
				p4y = cTop.getY();
				
				float[] projectionWidth2 = MathUtils.projectExtents(p3x, p3y, p4x, p4y, cosine, sine);
				float[] projectionHeight2 = MathUtils.projectExtents(p3x, p3y, p4x, p4y, -sine, cosine);
				
				// Divide out the scale
				skewWidth = (scaleArray[0] == 0) ? 0 : (Math.max(projectionWidth[1], projectionWidth2[1]) - 
						Math.min(projectionWidth[0], projectionWidth2[0]))/scaleArray[0];
				skewHeight = (scaleArray[1] == 0) ? 0 : (Math.max(projectionHeight[1], projectionHeight2[1]) - 
						Math.min(projectionHeight[0], projectionHeight2[0]))/scaleArray[1];
			}
			// If there are no children, set bounds to parent corner values
		} else {
			left = leftCorner.getX();
			right = rightCorner.getX();
			bottom = bottomCorner.getY();
			top = topCorner.getY();
		}
		
		// Width
		if (fixedWidth == -1.f) { // Do we override width? No...
			width = right-left;
		} else { // Width was explicitly overridden
			// Is it scaled along with all other geometry?
			if (sizeScaledByScale == false) {
				width = fixedWidth;
			} else {
				if (scaleArray == null) {
					scaleArray = scale.getSizeArray();
				}
				width = fixedWidth * scaleArray[0];
			}
		}
		if (fixedHeight == -1.f) { // Do we override height? No...
			height = top-bottom;
		} else { // Height was explicitly overridden
			// Is it scaled along with geometry?
			if (sizeScaledByScale == false) {
				height = fixedHeight;
			} else {
				if (scaleArray == null) {
					scaleArray = scale.getSizeArray();
				}
				height = fixedHeight * scaleArray[1];
			}
		}
	}
	
	/**
	 * <h1>getFixedWidth()</h1>
	 * <br />
	 * Returns the assigned fixed width or -1 if not set
	 * 
	 * @return the assigned fixed width
	 */
	
	final public float getFixedWidth() {
		return fixedWidth;
	}
	
	/**
	 * <h1>getWidth()</h1>
	 * <br />
	 * Returns bounding width
	 * 
	 * @return bounding width
	 */
	
	public float getWidth() {
		if (boundsValid) {
			return width;
		} else {
			updateBounds();
		}
		
		return width;
	}

	/**
	 * <h1>getFixedHeight()</h1>
	 * <br />
	 * Returns the assigned fixed height or -1 if not set
	 * 
	 * @return the assigned fixed height
	 */
	
	final public float getFixedHeight() {
		return fixedHeight;
	}
	
	/**
	 * <h1>getHeight()</h1>
	 * <br />
	 * Returns bounding height
	 * 
	 * @return bounding height
	 */
	
	public float getHeight() {
		if (boundsValid) {
			return height;
		} else {
			updateBounds();
		}

		return height;
	}

	/**
	 * <h1>setFixedWidth(float)</h1>
	 * <br />
	 * Privatized
	 * 
	 * @param fixedWidth
	 */
	
	private void setFixedWidth(float fixedWidth) {
		this.fixedWidth = fixedWidth;
		hasSizeOverride = true;
	}
	
	/**
	 * <h1>setFixedHeight(float)</h1>
	 * <br />
	 * Privatized
	 * 
	 * @param fixedHeight
	 */
	
	private void setFixedHeight(float fixedHeight) {
		this.fixedHeight = fixedHeight;
		hasSizeOverride = true;
	}
	
	/**
	 * <h1>getRotatedWidth()</h1>
	 * <br />
	 * Returns bounding width (skewed)
	 * 
	 * @return bounding width
	 */
	
	final public float getRotatedWidth() {
		if (hasSkewCache == false) {
			hasSkewCache = true;
			// Need to recalculate skew
			boundsValid = false;
		}
		
		// Recalc
		if (boundsValid == false) {
			updateBounds();
		}
		
		return skewWidth;
	}
	
	/**
	 * <h1>getRotatedHeight()</h1>
	 * <br />
	 * Returns bounding height (skewed)
	 * 
	 * @return bounding height
	 */
	
	final public float getRotatedHeight() {
		if (hasSkewCache == false) {
			hasSkewCache = true;
			// Need to recalculate skew
			boundsValid = false;
		}
		
		// Recalc
		if (boundsValid == false) {
			updateBounds();
		}
		
		return skewHeight;
	}
	
	/** 
	 * <h1>getAverageSize()</h1>
	 * <br />
	 * @return (width+height)/2
	 */
	
	final public float getAverageSize() {
		return (getWidth() + getHeight())/2.f;
	}
	
	/**
	 * <h1>setSize(float, float)</h1>
	 * <br />
	 * Resize the object by providing a new width and height
	 * 
	 * @param argWidth width of the object
	 * @param argHeight height of the object
	 */
	
	public void setSize(float argWidth, float argHeight) {
		// Set new size: still requires updateBounds (expensive calculation)
		fixedWidth = argWidth;
		fixedHeight = argHeight;
		hasSizeOverride = true;
		
		boundsValid = false;
	}
	
	/**
	 * <h1>getLeft()</h1>
	 * <br />
	 * Returns AABB left coordinate
	 * 
	 * @return AABB left coordinate
	 */
	
	public float getLeft() {
		if (boundsValid) {
			return left;
		} else {
			updateBounds();
		}
		
		return left;
	}

	/**
	 * <h1>getRight()</h1>
	 * <br />
	 * Returns AABB right coordinate
	 * 
	 * @return AABB right coordinate
	 */
	
	public float getRight() {
		if (boundsValid) {
			return right;
		} else {
			updateBounds();
		}
		
		return right;
	}

	/**
	 * <h1>getBottom()</h1>
	 * <br />
	 * Returns AABB bottom coordinate
	 * 
	 * @return AABB bottom coordinate
	 */
	
	public float getBottom() {
		if (boundsValid) {
			return bottom;
		} else {
			updateBounds();
		}
		
		return bottom;
	}
	
	/**
	 * <h1>getTop()</h1>
	 * <br />
	 * Returns AABB top coordinate
	 * 
	 * @return AABB top coordinate
	 */
	
	public float getTop() {
		if (boundsValid) {
			return top;
		} else {
			updateBounds();
		}
		
		return top;
	}

	/**
	 * <h1>getCorners()</h1>
	 * <br />
	 * Returns all corner positions
	 * 
	 * @return x and y of each corner
	 */
	
	private float[] getCorners() {
		float cornerArray[]  = new float[8];
		
		// Top left
		cornerArray[0]  = topLeftCorner.getX();
		cornerArray[1]  = topLeftCorner.getY();
		
		// Top right
		cornerArray[2]  = topRightCorner.getX();
		cornerArray[3]  = topRightCorner.getY();
		
		// Bottom right
		cornerArray[4]  = bottomRightCorner.getX();
		cornerArray[5] = bottomRightCorner.getY();
		
		// Bottom left
		cornerArray[6] = bottomLeftCorner.getX();
		cornerArray[7] = bottomLeftCorner.getY();
		
		return cornerArray;
	}
	
	/**
	 * <h1>isVisible()</h1>
	 * <br />
	 * Visibility check
	 * 
	 * @return true if visible false if not
	 */
	
	final public boolean isVisible() {
		boolean result = false;

		// Layers are always visible
		if (isLayer) { 
			return true;
		}
		
		// Embedded object case
		if (isEmbedded) {
			if (((DrawableObject) parent).isLayer) { 
				// Parented by a layer: on screen and not invisible
				if (isOnScreen && !isInvisible) { 
					result = true;
				}
			// Otherwise, the parent must be visible too
			} else if (((DrawableObject) parent).isVisible()
					&& isOnScreen && !isInvisible) {
				result = true;
			}
			
		// Objects without culling are always visible
		} else if (!isCollidable) { 
			result = true;
		}
				
		return result;
	}
	
	/**
	 * <h1>collidesWith(Viewport)</h1>
	 * <br />
	 * See if this overlaps the supplied camera viewport
	 * 
	 * @param viewport the camera viewport to test
	 * @return true if it overlaps the viewport, false if not
	 */
	
	private boolean collidesWith(Viewport viewport) {
		if (axisAligned) { 
			if (!(getRight() < viewport.getLeft()) && !(getLeft() > viewport.getRight()) &&
					!(getTop() < viewport.getBottom()) && !(getBottom() > viewport.getTop())) {
				return true;
			}
		} else {
			float[] xyz = location.getXY();
			float[] size = scale.getSizeArray();
			
			float max = Math.max(graphics.getWidth(), graphics.getHeight())/2.f *
				Math.max(size[0], size[1]);
			
			if (!(xyz[0] + max < viewport.getLeft()) && !(xyz[0] - max > viewport.getRight()) &&
					!(xyz[1] + max < viewport.getBottom()) && !(xyz[1] - max > viewport.getTop())) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * <h1>updateVisibility()</h1>
	 * <br />
	 * Updates visibility state of object wrt the current Camera
	 * 
	 * @param viewport Camera viewport
	 */
	
	final public void updateVisibility(Viewport viewport) {
		// Only update once per frame
		if (lastUpdateFrame == Engine.frameId) {
			return;
		}
	
		lastUpdateFrame = Engine.frameId;
		
		// Immediate exit on permanent visibility
		if (!isCollidable) {
			isOnScreen = true;
			return;
		}

		// Pull child list and count
		ArrayList <DrawableObject> childrenLocal = children;
		int childCount = childrenLocal.size();
		
		// Layers are always on screen; update children if culled individually
		if (isLayer) { 
			isOnScreen = true;
			
			if (childrenCulled) {
				for (int i = 0; i < childCount; i++) {
					DrawableObject child = childrenLocal.get(i);
					
					if (child.isCollidable) {
						child.updateVisibility(viewport);
					}
				}
			}
			
			return;
		} 
		
		// Check camera v. object	
		boolean camTest = collidesWith(Engine.viewport);
	
		if (camTest == false) {
			// Default: assume entirely offscreen
			isOnScreen = false;
			
			if (childrenCulled) {
				for (int i = 0; i < childCount; i++) {
					DrawableObject child = childrenLocal.get(i);
					
					if (child.isCollidable) {
						child.updateVisibility(viewport);
						
						// The child may have removed itself from this list
						if (childrenLocal.size() < childCount) {
							childCount = childrenLocal.size();
							i--;
							continue;
						}
					}
					
					// If a child is on screen, the parent must be
					if (child.isOnScreen) {
						isOnScreen = true;
						break;
					}
				}
			} 
	
			// Remove offscreen objects if requested
			if (isOnScreen == false && removeIfOffscreen) {
				if (parent != null) {
					if (((DrawableObject) parent).isLayer) {
						Engine.removalQueue.queue(this);
						return;
					} else {
						((DrawableObject) parent).removeChild(this);
						return;
					}
				} else {
					System.err.println("Warning: this should not be possible!!");
				}
			}

			// Propagate flags to children
			for (int i = 0; i < childCount; i++) {
				childrenLocal.get(i).isOnScreen = isOnScreen;
			}
		} else {
			isOnScreen = true;
			
			// Propagate flags to children
			for (int i = 0; i < childCount; i++) {
				childrenLocal.get(i).isOnScreen = true;
			}
		}
	}
	
	/**	
	 * <h1>setMask(DrawableObject)</h1>
	 * <br />
	 * Binds a DrawableObject as a mask
	 * 
	 * @param newMask the DrawableObject to be bound as a mask
	 */
	
	private void setMask(DrawableObject newMask) {
		// Proper masking scope
		if (newMask.isEmbedded && newMask.getParent() == this) {
			System.err.println("Can't use child object as a mask for its parent!");
			return;
		}
		
		// Mask, and mark flag on masking object to forego base draw call
		mask = newMask;
		newMask.isMasked = true;
	}
	
	/**	
	 * <h1>clearMask()</h1>
	 * <br />
	 * Clears the mask
	 */
	
	private void clearMask() {
		// Noop on empty mask
		if (mask == null) {
			return;
		}
		
		mask.isMasked = false; // no longer masked
		mask = null;
	}
	
	/**
	 * <h1>update(float)</h1>
	 * <br />
	 * @param delta the amount of time elapsed
	 */
	
	@Override
	public void update(float delta) {
		// Immediate abort if inactive
		if (active == false) {
			return;
		}
		
		// Update internal properties
		super.update(delta);

		// Sort on request for layers or objects that allow it
		if ((isLayer || alwaysSortChildren) && childCount > 1 &&
				childrenNeedSort == true) {
			Collections.sort(children);
			childrenNeedSort = false;
			childrenChanged = true;
		}
		
		if (childCount > 0) {
			// If the children have changed, make a new copy
			if (childrenChanged) {
				drawChildren.ensureCapacity(childCount);
				drawChildren.clear();
				drawChildren.addAll(children);
				childrenChanged = false;
			}

			for (int i = 0, count = childCount; i < count; i++) {
				DrawableObject child = drawChildren.get(i);
				
				if (child.active && !child.destroyed) {
					child.update(delta);
				}
			}
		}
		
		// Update animation
		if (!isLayer) { // Skip if Layer
			if (graphics.animation != null) {
				graphics.animation.update(delta);
			}
		}
		
		// Tween properties
		location.update(delta);
		setDrawZ(location.getDrawZ());

		if (noScaleRotation == false) {
			rotation.update(delta);
			scale.update(delta);
		}

		origin.update(delta);
		color.update(delta);
	}
	
	/** 
	 * <h1>draw(Viewport)</h1>
	 * <br />
	 * 
	 * @param context the viewport to draw into
	 */
	
	public void draw(Viewport context) {
		// No need to draw stuff that's not visible, disposed, masked or transparent
		if (context == null || !isVisible() || disposed ||
				isMasked || color.alpha == 0.f) {
			return;
		}
		
		boolean hasChildren = (childCount != 0);
		
		// Abort for empty draw
		if (graphics.animation == null && !hasChildren) {
			return;
		}
		
		// Start batch if it's not already started
		if (Engine.batchActive == false && graphics.animation != null) {
			Engine.beginBatch();
		}
		
		if (alwaysRecompute) {
			matrixDirty = true;
		}
		
		// Offset by half a pixel when the frame size is odd
		if (pixelSnap && graphics.animation != null) {
			if ((graphics.animation.getFrameWidth()&1)!=0) {
				originOffsetX = 0.5f; // half-pixel
			}
			// Repeat for other axis
			if ((graphics.animation.getFrameHeight()&1)!=0) {
				originOffsetY = 0.5f; // half-pixel
			}
		}
		
		// Handle cached rendering
		if (isCached || (parent != null && ((DrawableObject) parent).isLayer && !hasChildren && 
				ignoresTransform)) {
			if (graphics.animation != null) {
				isCached = true;
				
				float alpha = context.alpha;
				float renderScale = context.scale;
				float diagonal = Math.max(graphics.getWidth(), graphics.getHeight());
				float locx = location.getX();
				float left = context.left;
				float width = context.width;
				
				// Check against both axes individually and early-out
				if (alpha == 0.f) {
					if (locx + diagonal < left - width || locx - diagonal > left + width) {
						return;
					}
				}
				
				float locy = location.getY();
				float bottom = context.bottom;
				float height = context.height;
				
				if (alpha == 0.f) {
					if (locy + diagonal < bottom - height || locy - diagonal > bottom + height) {
						return;
					}
				}
						
				// Direct draw without a matrix
				if (alpha == 0.f && renderScale == 1.f) {
					// x,y,angle,scalex,scaley,origx,origy,alpha
					if (!noScaleRotation) {
						graphics.animation.drawTo(locx - left, 
								locy - bottom, 
								rotation.getAngle(), 
								scale.getX(), scale.getY(), 
								origin.getX(), origin.getY(), 
								color.getAlpha()
								);				
					} else {
						graphics.animation.drawTo(locx - left, 
								locy - bottom, 
								0, // angle
								1, 1, // scalex, scaley
								origin.getX(), origin.getY(), 
								color.getAlpha()
								);					
					}
				} else {
					Matrix4 matrix = context.renderer.transform.matrix;
					
					matrix.translate(locx, -locy, 0);

					if (!noScaleRotation) {
						float matrixAngle = rotation.getAngle();
						
						if (matrixAngle != 0f) {
							matrix.rotate(0, 0, 1, -matrixAngle * 180.0f / 3.1415927f);
						}
						
						float scaleX = scale.getX(), scaleY = scale.getY();
						
						if (scaleX != 1.0f || scaleY != 1.0f) {
							matrix.scale(scaleX, scaleY, 0);					
						}
					}

					float originX = origin.getX(), originY = origin.getY();
					
					if (originX != 0 || originY != 0) {
						matrix.translate(-originX, originY, 0);
					}
					
					// Draw and finish
					graphics.animation.drawTo(context.renderer, color.getAlpha(), renderScale);
					context.renderer.end();
				}
				
				return;
			} else {
				isCached = false;
			}
		}
		
		// Flush and start anew if masked
		if (mask != null && Engine.platform != Platform.ANDROID) {
			Engine.flush();
			Engine.beginBatch();
		}
		
		// Only grab once...
		Matrix4 transform = context.renderer.transform.matrix;

		if (matrixDirty || cachedMatrix == null) {
			// Location
			transform.translate(location.getX(), -location.getY(), 0f);
			
			// Rotation & scale
			if (!noScaleRotation) {
				float matrixAngle = rotation.getAngle();
				
				if (matrixAngle != 0f) {
					transform.rotate(0, 0, 1, -matrixAngle * 180.0f / 3.1415927f);
				}
				
				float scaleX = scale.getX(), scaleY = scale.getY();
				
				if (scaleX != 1.0f || scaleY != 1.0f) {
					transform.scale(scaleX, scaleY, 0);					
				}
			}
			
			float originX = origin.getX(), originY = origin.getY();
			
			if (originX != 0 || originY != 0) {
				transform.translate(-originX, originY, 0);				
			}
		} else { // Recall and apply cached matrix
			transform.set(cachedMatrix);
		}
		
		// Keep the transform for the children
		if (hasChildren) {
			context.renderer.pushMatrix();
		}
		
		// Update local cache
		if (matrixDirty && !alwaysRecompute) {
			if (cachedMatrix == null) {
				cachedMatrix = new Matrix4();
			}
			
			cachedMatrix.set(transform);
			
			matrixDirty = false;
		}
		
		ArrayList <DrawableObject> drawables = children;
		
		// First, the children behind this object (negative z)
		int i = 0;
		
		while (i < childCount) {
			DrawableObject child = drawables.get(i);
			
			if (child.location.getDrawZ() >= 0.f) {
				break;
			}
			
			i++;
			
			if (!child.isInvisible) {
				child.draw(context);
			}
		}
		
		// Draw local graphics between negative and positive z children
		if (graphics.animation != null) {
			graphics.animation.drawTo(context.renderer, color.getAlpha(), context.scale);
		}
		
		// Then the remaining children
		while (i < childCount) {
			DrawableObject child = drawables.get(i);
			i++;
			
			if (!child.isInvisible) {
				child.draw(context);
			}
		}
		
		// Flush and restart the batch after a masked draw
		if (mask != null && Engine.platform != Platform.ANDROID) {
			Engine.spriteBatch.end();
			Engine.spriteBatch.begin();
		}
		
		if (hasChildren) {
			context.renderer.popMatrix();
		} else {
			context.renderer.end();
		}
	}

	/** 
	 * <h1>fromList()</h1>
	 * <br /> 
	 * Create a DrawableObject from a list of DrawableObjects
	 * 
	 * @param list the ArrayList in question
	 * @return the DrawableObject with children as per the list
	 */
	
	private static DrawableObject fromList(ArrayList <DrawableObject> list) {
		DrawableObject object = DrawableObject.obtain("obj");
		
		for (DrawableObject drawable : list) {
			object.addChild(drawable);
		}
		
		return object;
	}
	
	/**
	 * <h1>save()</h1>
	 * 
	 * Archives the properties of this
	 * 
	 * @param writer the TagWriter to write to
	 */
	
	@Override
	public void save(TagWriter writer) {
		// Save data object structure
		writer.begin("DrawableObject");
		if (hasSizeOverride) {
			writer.write("w", fixedWidth);
			writer.write("h", fixedHeight);
		}
		
		writer.open("graphics");
		graphics.save(writer);
		writer.open("location");
		location.save(writer);
		writer.open("rotation");
		rotation.save(writer);
		writer.open("scale");
		scale.save(writer);
		writer.open("origin");
		origin.save(writer);
		writer.open("color");
		color.save(writer);

		// Write layer flag
		writer.write("is_layer", isLayer);

		// Archive invisible state
		writer.write("is_invisible", isInvisible);
		
		// Embedded objects, skipping template-made and unserializable ones
		for (DrawableObject child : children) {
			if (child.fromTemplate || child.hasProperty("unserializable")) {
				continue;
			}
			
			writer.open("embedded_object");

			if (Templates.loader == null) { 
				child.save(writer);
			} else {
				child.save(writer);
			}
		}

		// Always write superclass info last
		writer.open("base");
		
		super.save(writer);
		
		// Finalize data block
		writer.close();
	}
	
	/**
	 * Deserializes a DrawableObject from the supplied string
	 */
	public static DrawableObject load(String string) {
		return load(string, null);
	}
	
	public static DrawableObject load(String filename, DrawableObject reference) {
		TagReader reader = new TagReader(filename);

		// Check for correct type
		if (!reader.getTag().equals("<DrawableObject>")) {
			ErrorInfo info = ErrorInfo.create("data_cast_fail");
			info.append(reader.getTag() + " =/= <DrawableObject>"); 
			Message.send(null, Severity.ERROR, "data_cast_fail", info);
		}
		
		DrawableObject target;
		
		if (reference == null) {
			target = DrawableObject.obtain("obj");
		} else {
			target = reference;
		}

		// Transform set shared by the deserialized transforms
		TransformSet tempSet = new TransformSet(target, null, null, null, null);
		
		// Iterate keys
		String key;
		
		while (reader.hasMoreTags()) {
			key = reader.nextKey();

			// DrawableObject-specific keys
			if (key.equals("w")) {
				target.hasSizeOverride = true;
				target.fixedWidth = reader.readFloat();
			} else if (key.equals("h")) {
				target.hasSizeOverride = true;
				target.fixedHeight = reader.readFloat();

			} else if (key.equals("graphics")) {
				target.graphics = Graphics.deserialize(reader.nextKey());
				target.graphics.setOwner(target);
			} else if (key.equals("location")) {
				target.location = Location.deserialize(reader.nextKey());
				target.location.transformSet = tempSet;
			} else if (key.equals("rotation")) {
				target.rotation = Rotation.deserialize(reader.nextKey());
				target.rotation.transformSet = tempSet;
			} else if (key.equals("scale")) {
				target.scale = Scale.deserialize(reader.nextKey());
				target.scale.transformSet = tempSet;
			} else if (key.equals("origin")) {
				target.origin = Location.deserialize(reader.nextKey());
				target.origin.isOrigin = true;
				target.origin.transformSet = tempSet;
			} else if (key.equals("color")) {
				target.color = Color.deserialize(reader.nextKey());
			} else if (key.equals("is_layer")) {
				target.isLayer = reader.readBoolean();
			} else if (key.equals("draw_bounding_box")
					|| key.equals("collision_bounding_box")
					|| key.equals("draw_collision_bounding_box")
					|| key.equals("is_collision_enabled")
					|| key.equals("lock_collision_bb_to_wh")) {
				// Ignored keys
			} else if (key.equals("is_invisible")) {
				target.isInvisible = reader.readBoolean();
			} else if (key.equals("embedded_object")) {
				DrawableObject embeddedObject = (DrawableObject) Templates.instantiate(reader.nextKey());
				if (embeddedObject != null) {
					target.addChild(embeddedObject);
				}
			} else if (key.equals("base")) {
				// And cede control to the Element base
				Element.deserializeInto(reader.nextKey(), target);
			}
		}
		
		return target;
	}

	/**
	 * <h1>clone()</h1>
	 * 	 
	 * Method for cloning Object instances: create unique copies of
	 * the parent Object
	 *
	 * @return cloned object of the same type
	 *
	 * @see DrawableObject
	 */
	
	@Override
	public Copyable clone() {
		// Obtain the target with the template flag set
		ObjectPool.creatingTemplate = true;

		DrawableObject object = DrawableObject.obtain("");

		ObjectPool.creatingTemplate = false;
		
		return copyInto(object);
	}
	
	/**
	 * <h1>copyInto()</h1>
	 * 	 
	 * Copies this object's state into the target, creating it if null
	 *
	 * @return the target copy
	 *
	 * @see DrawableObject
	 */
	
	@Override
	public Copyable copyInto(Copyable target) {
		if (target == null) {
			target = new DrawableObject(new String(name));
		}

		// Make sure to reset the destination copy first
		
		DrawableObject cast = (DrawableObject) target;
		
		for (DrawableObject object : cast.children) {
			object.recycle();
		}
		
		cast.children.clear();
		
		// Let Element do its part

		super.copyInto(target);
		
		cast.cachedMatrix = null;
		cast.matrixDirty = true;
		/// This Object's embedded state
		cast.isEmbedded = false;
		/// This Object propagates events to its children
		cast.propagatesEvents = propagatesEvents;
		/// This flag allows sorting children when not a layer
		cast.alwaysSortChildren = alwaysSortChildren;
		/// This flag requests its one-time sort
		cast.childrenNeedSort = childrenNeedSort;
		/// Zero children initially
		cast.childCount = 0;
		/// Children changed, need to recompile list
		cast.childrenChanged = true;
		
		// Fixed size flags
		cast.fixedWidth = fixedWidth;
		cast.fixedHeight = fixedHeight;
		
		// Size data
		cast.width = width;
		cast.height = height;
		cast.left = left;
		cast.right = right;
		cast.bottom = bottom;
		cast.top = top;
		cast.boundsValid = false;
		cast.ignoresTransform = ignoresTransform;
		cast.noScaleRotation = noScaleRotation;
		cast.maskFlag = false;
		cast.mask = mask;
		cast.isMasked = isMasked;
		
		graphics.copyInto(cast.graphics);
		cast.graphics.setOwner(cast);
		
		// Top left corner
		cast.topLeftCorner.transformSet.invalidate(DirtyFlag.ALL);
		cast.topLeftCorner.setTo(topLeftCorner.getX(), topLeftCorner.getY(), 0.f);
		// Top right corner
		cast.topRightCorner.setTo(topRightCorner.getX(), topRightCorner.getY(), 0.f);
		// Bottom right corner
		cast.bottomRightCorner.setTo(bottomRightCorner.getX(), bottomRightCorner.getY(), 0.f);
		// Bottom left corner
		cast.bottomLeftCorner.setTo(bottomLeftCorner.getX(), bottomLeftCorner.getY(), 0.f);
		
		// Reset left corner pin
		if (topLeftCorner == leftCorner) {
			cast.leftCorner = cast.topLeftCorner;
		} else if (topRightCorner == leftCorner) {
			cast.leftCorner = cast.topRightCorner;
		} else if (bottomRightCorner == leftCorner) {
			cast.leftCorner = cast.bottomRightCorner;
		} else if (bottomLeftCorner == leftCorner) {
			cast.leftCorner = cast.bottomLeftCorner;
		} else { // Can't link it
			cast.leftCorner = null;
		}
		// Reset right corner pin
		if (topLeftCorner == rightCorner) {
			cast.rightCorner = cast.topLeftCorner;
		} else if (topRightCorner == rightCorner) {
			cast.rightCorner = cast.topRightCorner;
		} else if (bottomRightCorner == rightCorner) {
			cast.rightCorner = cast.bottomRightCorner;
		} else if (bottomLeftCorner == rightCorner) {
			cast.rightCorner = cast.bottomLeftCorner;
		} else { // Can't link it
			cast.rightCorner = null;
		}
		// Reset bottom corner pin
		if (topLeftCorner == bottomCorner) {
			cast.bottomCorner = cast.topLeftCorner;
		} else if (topRightCorner == bottomCorner) {
			cast.bottomCorner = cast.topRightCorner;
		} else if (bottomRightCorner == bottomCorner) {
			cast.bottomCorner = cast.bottomRightCorner;
		} else if (bottomLeftCorner == bottomCorner) {
			cast.bottomCorner = cast.bottomLeftCorner;
		} else { // Can't link it
			cast.bottomCorner = null;
		}
		// Reset top corner pin
		if (topLeftCorner == topCorner) {
			cast.topCorner = cast.topLeftCorner;
		} else if (topRightCorner == topCorner) {
			cast.topCorner = cast.topRightCorner;
		} else if (bottomRightCorner == topCorner) {
			cast.topCorner = cast.bottomRightCorner;
		} else if (bottomLeftCorner == topCorner) {
			cast.topCorner = cast.bottomLeftCorner;
		} else { // Can't link it
			cast.topCorner = null;
		}

		// Persistent flags
		cast.hasSizeOverride = hasSizeOverride;
		cast.sizeScaledByScale = sizeScaledByScale;
		
		// Basic data objects
		location.copyInto(cast.location);
		rotation.copyInto(cast.rotation);
		scale.copyInto(cast.scale);
		origin.copyInto(cast.origin);
		color.copyInto(cast.color);
		// Back-reference color to DrawableObject
		cast.color.owner = cast;
		
		// Create tweeners where missing
		if (cast.location.tweener == null) {
			cast.location.tweener = new Tweener();
		}
		if (cast.rotation.tweener == null) {
			cast.rotation.tweener = new Tweener();
		}
		if (cast.scale.tweener == null) {
			cast.scale.tweener = new Tweener();
		}
		if (cast.origin.tweener == null) {
			cast.origin.tweener = new Tweener();
		}
		if (cast.color.tweener == null) {
			cast.color.tweener = new Tweener();
		}
		
		cast.isLayer = isLayer;
		
		// Back-reference DrawableObject internals for location, rotation,
		// scale, and origin data
		
		TransformSet tempSet = new TransformSet(cast, null, null, null, null);
		
		cast.location.transformSet = tempSet;
		cast.rotation.transformSet = tempSet;
		cast.scale.transformSet = tempSet;
		cast.origin.transformSet = tempSet;

		cast.hasSkewCache = hasSkewCache;
		cast.skewWidth = skewWidth;
		cast.skewHeight = skewHeight;
		
		if (cast.needsPoolRelease) {
			TransformSet.release(cast);
		}
		
		cast.needsPoolRelease = false;
		
		cast.isDrawable = isDrawable;
		
		cast.isClickable = isClickable;
		cast.isCollidable = isCollidable;
		cast.isOnScreen = isOnScreen;
		cast.childrenCulled = childrenCulled;
		
		cast.isInvisible = isInvisible;
		cast.lastUpdateFrame = lastUpdateFrame;
		cast.axisAligned = axisAligned;
		cast.removeIfOffscreen = removeIfOffscreen;
		
		cast.keepAlive = keepAlive;
		cast.isPersistent = isPersistent;
		cast.isLocked = isLocked;
		
		cast.originOffsetX = originOffsetX;
		cast.originOffsetY = originOffsetY;
		
		cast.pixelSnap = pixelSnap;
		
		cast.isCulled = isCulled;
		
		cast.depthOffset = depthOffset;
		
		// Clone the children into the copy
		for (DrawableObject child : children) {
			if (child.hasProperty("uncloneable")) { // Exception attribute
				continue;
			}
			
			cast.addChild((DrawableObject) child.clone());
		}
		
		cast.isSerializable = isSerializable;
		cast.isCached = isCached;
		cast.isCloneable = isCloneable;
		cast.zIndex = zIndex;
		
		return cast;
	}

	/**
	 * <h1>createNamed(String)</h1>
	 * <br />
	 * Obtains a DrawableObject with the given name from the pool
	 * 
	 * @param string the String name of the Element
	 * @return the Element
	 */
	
	private static Element createNamed(String string) {
		return DrawableObject.obtain(string);
	}

	/**
	 * <h1>loadNamed(String)</h1>
	 * <br />
	 * Deserializes and returns an Element
	 * 
	 * @param string the serialized data
	 * @return the requested Element
	 */
	
	private static Element loadNamed(String string) {
		return DrawableObject.load(string, null);
	}
}
