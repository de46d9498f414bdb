/*
 * A scene-graph node that builds a 2D transform matrix from an anchor, a rotation, a scale and an
 * origin, and passes invalidations down to its child nodes and the owning drawable. The same class
 * also keeps a static collision registry: named types map to lists of bounding boxes, and rules
 * are stored in parallel lists that pair two types with their responses and a handler index.
 * clearCollisionState must run before any registration, because every static list starts as null.
 * updateCollisions runs the registered updaters, then each rule's handler. resolveCollision picks
 * the smallest penetration vector between two polygons, moves the objects as the responses
 * require, and sends each side a collision event.
 */
package com.dranotec.engine;

import com.badlogic.gdx.math.Matrix4;
import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.ChangeKind;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Engine;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.FpsCounter;
import com.dranotec.core.Location;
import com.dranotec.core.Log;
import com.dranotec.core.LogLevel;
import com.dranotec.core.Rotation;
import com.dranotec.core.Scale;
import com.dranotec.core.Vector32;
import com.dranotec.a.spatial.CollisionHandler;
import com.dranotec.a.spatial.CollisionResponse;
import com.dranotec.a.spatial.Updatable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SceneNode {
    /**
     * Reused across rebuilds; allocated on the first getTransform call.
     */
    private Matrix4 transform;
    /**
     * True means the matrix is current: getTransform rebuilds only while this is false, and
     * invalidate sets it back to false.
     */
    private boolean dirty;
    private boolean visible;
    private boolean enabled;
    private boolean paused;

    private ArrayList children;
    /**
     * Must match the size of children, because invalidate loops over child nodes by this count.
     */
    private int childCount;

    public Location anchor;
    public Rotation rotation;
    public Scale scale;
    public Location origin;
    public DrawableObject owner;
    public SceneNode parent;

    // Collision support
    public static ArrayList collisionHandlers;
    /**
     * Maps each registered type name to its list of bounding boxes.
     */
    public static HashMap collisionLists;
    /**
     * Holds two entries per rule, primary type then secondary type, so rule k sits at indices 2k
     * and 2k+1.
     */
    public static ArrayList collisionTypePairs;
    /**
     * Holds one entry per rule, used as an index into collisionHandlers. Example: priority 1
     * selects the second registered handler.
     */
    public static ArrayList collisionPriorities;
    /**
     * Holds responses in the same layout as collisionTypePairs: the primary response at 2k and the
     * secondary at 2k+1.
     */
    public static ArrayList collisionBoxPairs;
    public static ArrayList collisionUpdaters;
    private static boolean initialized = false;

    /**
     * Reset at the start of each updateCollisions pass and reported to the fps counter with the
     * elapsed time.
     */
    public static int collisionChecks;
    public static int collisionHits;

    public SceneNode(
            DrawableObject owner,
            Location position,
            Rotation rotation,
            Scale scale,
            Location origin) {
        this.owner = owner;
        this.anchor = position;
        this.rotation = rotation;
        this.scale = scale;
        this.origin = origin;
        this.transform = null;
        this.dirty = false;
        this.children = new ArrayList();
        this.childCount = 0;
    }

    public final void addChild(final SceneNode child) {
        children.add(child);
        childCount++;
    }

    public final void removeChild(final SceneNode child) {
        children.remove(child);
        childCount--;
    }

    public final void clearChildren() {
        children.clear();
        childCount = 0;
    }

    private boolean isTransformDirty() {
        return dirty;
    }

    /**
     * Nothing happens when the owner is both invisible and handling its own drawing, so that node
     * and its subtree are left untouched.
     */
    public final void invalidate(final ChangeKind change) {
        if (owner != null) {
            if ((owner.invisible && owner.handleDrawEvent)) {
                return;
            }
        }

        // Depth changes don't affect transformations, don't change dirty
        if (change != ChangeKind.DEPTH) {
            // Clearing the flag forces getTransform to rebuild the matrix on its next call.
            dirty = false;

            // notify owner DrawableObject
            if (owner != null) {
                owner.boundsDirty = false;
                owner.transformDirty = true;
                owner.transformDirty = false;
            }
        }

        // Each kind invalidates the owner's location, and where it applies and skipRotationScale
        // is off, also the rotation or scale cache; ALL does every one.
        if (owner != null) {
            switch (change) {
                case LOCATION:
                    owner.location.invalidate();
                    break;
                case ROTATION:
                    owner.location.invalidate();
                    if (!owner.skipRotationScale) {
                        owner.rotation.invalidateCache();
                    }
                    break;
                case SCALE:
                    owner.location.invalidate();
                    if (!owner.skipRotationScale) {
                        owner.scale.invalidateCache();
                    }
                    break;
                // A depth change alters only draw order, so the parent is flagged to re-sort and
                // the method returns before any bounding boxes or children are touched.
                case DEPTH:
                    // notify our owner's parent that we need resorting
                    DrawableObject realParent = (DrawableObject)
                            owner.getParent();
                    if (realParent != null) {
                        realParent.needsSort = true;
                    }

                    // depth change does not invalidate this, so don't
                    // invalidate the children.
                    return;
                case ALL:
                    owner.location.invalidate();
                    if (!owner.skipRotationScale) {
                        owner.rotation.invalidateCache();
                    }
                    if (!owner.skipRotationScale) {
                        owner.scale.invalidateCache();
                    }
                    break;
            }

            // Don't do this for depth changes, as they don't affect
            // screen position.
            if (change != ChangeKind.DEPTH) {
                // Bounding boxes locked to the owner's dimensions are asked to refresh, since a
                // moved, rotated or scaled owner changes their extent.
                for (Object o : owner.children) {
                    if (o instanceof BoundingBoxComponent) {
                        BoundingBoxComponent box = (BoundingBoxComponent) o;
                        if (box.lockToDimensions) {
                            box.handleEvent(new Event(
                                    box, EventType.GAME,
                                    "refresh_bounding_box"));
                        }
                    }
                }
            }
        }

        // Child nodes receive the same kind of change, so a single call invalidates the whole
        // subtree.
        for (int i = 0; i < childCount; i++) {
            ((SceneNode) children.get(i)).invalidate(change);
        }
    }

    public final Matrix4 getTransform() {
        // Order of operations: identity, then the anchor entity's transform, translate to the
        // anchor, rotate about z, scale, and translate by the negative origin. Because each step
        // post-multiplies, a point is shifted by the origin first and the parent transform is
        // applied last.
        if (!dirty) {
            if (transform == null) {
                transform = new Matrix4();
            }
            transform.idt();
            dirty = true;

            // With no anchor the node keeps an identity matrix, and because the flag is already
            // set it is not rebuilt until the next invalidation.
            if (anchor == null) {
                return transform;
            }

            if (anchor.entity != null) {
                transform.mul(anchor.entity.getTransform());
            }
            transform.translate(anchor.getX(), anchor.getY(), 0.0f);

            if (rotation != null) {
                // The rotation value is in radians and Matrix4.rotate takes degrees. Example:
                // 1.5707964 × 180 / 3.1415927 ≈ 90 degrees.
                transform.rotate(
                        0.0f, 0.0f, 1.0f, rotation.getValue()*180.0f/3.1415927f);
            }

            if (scale != null) {
                transform.scale(scale.getX(), scale.getY(), 0.0f);
            }

            if (origin != null) {
                transform.translate(-origin.getX(), -origin.getY(), 0.0f);
            }
        }

        return transform;
    }

    /**
     * Only the child list is created; the other fields keep their defaults, so a node built this
     * way returns an identity matrix.
     */
    public SceneNode() {
        this.children = new ArrayList();
    }

    // Collision handling.
    public static void clearCollisionState() {
        // Replaces every registry list and zeroes both counters, dropping all types, rules,
        // colliders and updaters.
        collisionHandlers = new ArrayList();
        collisionLists = new HashMap();
        collisionTypePairs = new ArrayList();
        collisionPriorities = new ArrayList();
        collisionBoxPairs = new ArrayList();
        collisionUpdaters = new ArrayList();
        collisionHits = 0;
        collisionChecks = 0;
    }

    public static void registerCollisionHandler(CollisionHandler handler) {
        collisionHandlers.add(handler);
    }

    // "registerCollisionType" registers a collision type with an empty
    // list of colliders, so it can be used in collision rules.
    public static void registerCollisionType(String type) {
        // A type that is already registered keeps its current list of colliders; the call only
        // logs.
        if (collisionLists.containsKey(type)) {
            Log.log(LogLevel.MINOR,
                    "Collision type " + type + " is already registered.");
            return;
        }

        Log.log(LogLevel.VERBOSE, "Registered collision type: " + type);
        collisionLists.put(type, new ArrayList());
    }

    // "addCollisionRule" adds a rule for collisions against an object of type
    // secondaryType with an object of the type primaryType.
    public static void addCollisionRule(
            String primaryType,
            String secondaryType,
            CollisionResponse primaryHandler,
            CollisionResponse secondaryHandler,
            int priority) {
        // Both types must already be registered; otherwise the rule is dropped with a warning and
        // none of the parallel lists change.
        if (!collisionLists.containsKey(primaryType)) {
            Log.log(LogLevel.MAJOR, "Warning: Unknown collison type " +
                      primaryType);
            return;
        }

        if (!collisionLists.containsKey(secondaryType)) {
            Log.log(LogLevel.MAJOR, "Warning: Unknown collison type " +
                      secondaryType);
            return;
        }

        // All three lists must grow together, since updateCollisions reads them by the shared
        // index i and i / 2.
        collisionTypePairs.add(primaryType);
        collisionTypePairs.add(secondaryType);
        collisionBoxPairs.add(primaryHandler);
        collisionBoxPairs.add(secondaryHandler);
        collisionPriorities.add(priority);
    }

    public static void addCollisionObject(
            String primaryType,
            BoundingBoxComponent primaryCollider) {
        if (!collisionLists.containsKey(primaryType)) {
            Log.log(LogLevel.MAJOR, "Warning: Unknown collision type " +
                    primaryType);
            return;
        }

        ArrayList primaryObjects = (ArrayList)
                collisionLists.get(primaryType);
        // A box already in the type's list is not added a second time.
        if (primaryObjects.contains(primaryCollider)) {
            Log.log(LogLevel.MINOR, "Warning: Object " + primaryCollider.name +
                  " is already registered for collision.");
            return;
        }

        Log.log(LogLevel.VERBOSE, "Registered " + primaryCollider.getPath() +
              " for collision.");
        DrawableObject owner = (DrawableObject)
                primaryCollider.getParent();

        // A box without a parent is refused, because resolveCollision casts the parent to a
        // drawable and moves it.
        if (owner != null) {
            primaryObjects.add(primaryCollider);
        } else {
            Log.log(LogLevel.MAJOR,
                  "Cannot register bounding box for collision if it " +
                  "has no parent. (" + primaryCollider.name + ")");
        }
    }

    public static void removeCollisionObject(BoundingBoxComponent collider) {
        Log.log(LogLevel.VERBOSE, "Deregistered " + collider.getPath() +
              " for collision.");
        // The box is removed from every type list, so the caller does not need to know its type.
        Iterator iter = collisionLists.values().iterator();
        while (iter.hasNext()) {
            ArrayList nextList = (ArrayList) iter.next();
            nextList.remove(collider);
        }
    }

    public static void addCollisionUpdater(Updatable u) {
        collisionUpdaters.add(u);
    }

    private static void removeCollisionUpdater(Updatable u) {
        collisionUpdaters.remove(u);
    }

    // Check for collisions between all registered collidable types.
    public static void updateCollisions() {
        long startTime = System.nanoTime();
        // Updaters run with a zero delta before any rule is checked, so colliders are brought up
        // to date first.
        for (int i = 0; i < collisionUpdaters.size(); i++) {
            ((Updatable) collisionUpdaters.get(i)).update(0.0f);
        }

        collisionChecks = 0;
        collisionHits = 0;
        // The loop steps by two through the type pairs; rule k uses i = 2k for both pair lists and
        // i / 2 = k for its priority.
        for (int i = 0; i < collisionTypePairs.size(); i += 2) {
            String primaryType = (String) collisionTypePairs.get(i);
            String secondaryType = (String) collisionTypePairs.get(i+1);

            ArrayList primaryObjects = (ArrayList)
                    collisionLists.get(primaryType);
            ArrayList secondaryObjects = (ArrayList)
                    collisionLists.get(secondaryType);

            CollisionResponse primaryPolicy = (CollisionResponse)
                    collisionBoxPairs.get(i);
            CollisionResponse secondaryPolicy = (CollisionResponse)
                    collisionBoxPairs.get(i+1);

            CollisionHandler handler = (CollisionHandler)
                    collisionHandlers.get((Integer)
                                          collisionPriorities.get(i / 2));

            handler.run(primaryObjects, secondaryObjects, null,
                        primaryPolicy, secondaryPolicy);
        }


        // Timing is recorded only when there was work to do and the stage has a node named
        // "fps_counter".
        if (collisionUpdaters.size() > 0 || collisionTypePairs.size() > 0) {
            long elapsedTime = System.nanoTime() - startTime;
            FpsCounter fc;
            if ((fc = (FpsCounter)
                 Engine.stage.find("fps_counter")) != null) {
                fc.recordPhysics(elapsedTime, collisionChecks, collisionHits);
            }
        }
    }

    /**
     * Returns true only when the shapes overlap and a valid penetration axis was found; both
     * objects then get their events whatever the responses were.
     */
    private static boolean resolveCollision(
            BoundingBoxComponent primaryBox,
            BoundingBoxComponent secondaryBox,
            CollisionResponse primaryResponse,
            CollisionResponse secondaryResponse) {

        Shape primaryShape = primaryBox.getShape();
        Shape secondaryShape = secondaryBox.getShape();

        // Only polygon pairs are handled; any other shape logs an error and counts as no
        // collision.
        if (!(primaryShape instanceof Polygon &&
              secondaryShape instanceof Polygon)) {
            System.err.println("Unsupported collision bounding box shape " +
                               "(for now)");
            return false;
        }

        Polygon primaryPoly = (Polygon) primaryShape;
        Polygon secondaryPoly = (Polygon) secondaryShape;

        ArrayList intersects = primaryPoly.intersections(secondaryPoly);
        if (intersects.size() == 0) {
            return false;
        }

        ArrayList policies = new ArrayList();
        float min = 999999.0f;
        int index = -1;
        for (int i = 0; i < intersects.size(); i++) {
            // Every candidate is copied into policies, invalid ones included, so an index into
            // intersects also indexes policies; the copy is scaled in place, so policies holds the
            // scaled vectors.
            Vector32 v = ((Vector32) intersects.get(i)).copy();
            policies.add(v);
            if (!((Vector32) intersects.get(i)).valid) {
                continue;
            }

            float[] primaryRange = primaryPoly.projectRange(v);
            float[] secondaryRange = secondaryPoly.projectRange(v);

            float overlap;
            // Projected ranges are [min, max]. Example: primary [0, 5] and secondary [3, 8] give 3
            // - 5 = -2, and a negative value means overlap along that axis.
            if (primaryRange[0] < secondaryRange[0]) {
                overlap = secondaryRange[0] - primaryRange[1];
            } else {
                overlap = primaryRange[0] - secondaryRange[1];
            }

            v.scale(overlap);

            float intersectLength = Math.abs(v.getLength());
            // The starting minimum of 999999 is beaten by any real candidate, so index stays -1
            // only when every axis was invalid.
            if (intersectLength < min) {
                index = i;
                min = intersectLength;
            }
        }

        if (index == -1) {
            System.err.println("No valid penetration vector!");
            return false;
        }

        if (index >= policies.size()) {
            System.err.println("Something weird happened. Index = " + index +
                               ", size = " + policies.size());
            return false;
        }

        Vector32 policy = (Vector32) policies.get(index);

        DrawableObject primaryObject = (DrawableObject) primaryBox.getParent();
        DrawableObject secondaryObject = (DrawableObject)
                secondaryBox.getParent();

        // The event vectors are copied before policy is negated below, so the primary side always
        // gets the original direction and the secondary side its opposite.
        Vector32 primaryVector = policy.copy();
        Vector32 secondaryVector = policy.copy();
        secondaryVector.negate();

        // Under RESOLVE on one side, only that object moves, with the secondary getting the
        // negated vector; under RESOLVE on both sides, each moves the full vector in opposite
        // directions; any other pair moves neither.
        if (primaryResponse == CollisionResponse.RESOLVE &&
            secondaryResponse == CollisionResponse.NONE) {
            applyCorrection(primaryObject, policy);
        } else if (primaryResponse == CollisionResponse.NONE &&
                   secondaryResponse == CollisionResponse.RESOLVE) {
            policy.negate();
            applyCorrection(secondaryObject, policy);
        } else if (primaryResponse == CollisionResponse.RESOLVE &&
                   secondaryResponse == CollisionResponse.RESOLVE) {
            applyCorrection(primaryObject, policy);
            policy.negate();
            applyCorrection(secondaryObject, policy);
        }

        // Each event names the box that was hit and its source is the other object; it is
        // broadcast further only if the receiving object does not consume it.
        Event e1 = new Event(
                secondaryObject, EventType.GAME,
                primaryBox.name + "_collision", primaryVector);
        primaryObject.handleEvent(e1);
        if (!e1.isConsumed()) {
            Event.dispatch(e1);
        }

        Event e2 = new Event(
                primaryObject, EventType.GAME,
                secondaryBox.name + "_collision", secondaryVector);
        secondaryObject.handleEvent(e2);
        if (!e2.isConsumed()) {
            Event.dispatch(e2);
        }

        return true;
    }

    /**
     * Moves the object's location by the vector's x and y.
     */
    public static void applyCorrection(
            DrawableObject applyTo, Vector32 policy) {
        applyTo.location.translate(policy.getX(), policy.getY());
    }
}
