/*
 * Keeps a pooled 3D position with a velocity, optional per-axis clamping and an optional tween
 * path, and tells the owning scene node whenever position or depth changes. The move methods
 * either apply a change at once and clamp it, when there is no path or the duration is zero, or
 * load start and end values into the tween and record a target. update(time) must be called each
 * frame to advance the tween, integrate velocity, apply limits and integer rounding, and raise the
 * arrival event. getScreenPos caches the owner-transformed position until invalidate is called,
 * while serialize, deserialize and copyTo move the state to tag data or another instance.
 */
package com.dranotec.engine;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

/**
 * The Location component of a SceneNode, handling position and velocity.
 * 
 * Locations have a position, a velocity, and optional per-axis limits. They can
 * also have a Tween path that moves them smoothly to a target over time. When
 * the path finishes, the owner receives a "reached_target_location" or
 * "reached_target_origin" event.
 */

public final class Location extends Copyable {
    
    //Object pool for Location.
    private static ObjectPool pool = null;
    
    //Whether the arrival event is also dispatched globally.
    private boolean notifyOnTarget;
    
    //Current target for location. Set while moving along a tween.
    private Location target;
    
    //Current position of Location.
    private float x, y, z;
    
    //Optional: tweened movement path for location.
    public Tween path;
    
    //Optional: object that owns this location, if attached to SceneNode.
    public SceneNode owner;
    
    //Whether arriving raises "reached_target_origin" instead of
    //"reached_target_location".
    public boolean originTarget;
    
    //Optional clamping limits per axis.
    public Limit xLimit, yLimit;
    /**
     * Private, unlike xLimit and yLimit, so in the shown code it is only set through deserialize
     * or copyTo.
     */
    private Limit zLimit;
    
    //Velocity, move control.
    public Velocity velocity;
    
    //Whether angular velocity should be used.
    private boolean useAngularVelocity;
    
    //Whether to round to int.
    private boolean useIntClamp;
    
    //Whether to use caching of location coordinates.
    public boolean cacheEnabled;
    
    //Whether cachedPos holds a computed screen position.
    private boolean matrixDirty;
    
    //Cached position vector (pair)
    private float[] cachedPos;
    
    //Reusable temporary object for matrix operations.
    private static Vector3 tmpVector;
    
    //Obtain a Location from pool.
    public static Location obtain(float x, float y) {
        // The pool is created on the first obtain call and shared by every Location; obtain then
        // overwrites the coordinates of the instance that acquire returns.
        if (pool == null) pool = new ObjectPool(new Location(0.0f, 0.0f));
        Location l = (Location) pool.acquire();
        l.x = x;
        l.y = y;
        return l;
    }
    
    //Obtain a Location from pool.
    public static Location obtain(float x, float y, float z) {
        if (pool == null) pool = new ObjectPool(new Location(0.0f, 0.0f));
        Location l = (Location) pool.acquire();
        l.x = x;
        l.y = y;
        l.z = z;
        return l;
    }
    
    //Return this Location to the pool.
    public final void free() {
        // Clearing the path before release stops a reused Location from resuming an old tween;
        // limits, velocity and owner are not cleared here.
        path = null;
        if (pool != null) pool.release(this);
    }
    
    //Constructor.
    private Location(float x, float y) {
        this.x = 0.0f;
        this.y = 0.0f;
        this.z = 0;
        this.path = null;
        this.owner = null;
        this.originTarget = false;
        this.xLimit = null;
        this.yLimit = null;
        this.zLimit = null;
        this.velocity = Velocity.obtain(0.0f, 0.0f);
        this.notifyOnTarget = false;
        this.target = null;
        this.useAngularVelocity = false;
        this.useIntClamp = false;
        this.cacheEnabled = true;
        this.matrixDirty = false;
        // Two slots only, because the screen position is 2D even though the location has a z.
        this.cachedPos = new float[2];
    }
    
    //Constructor.
    private Location(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.path = null;
        this.owner = null;
        this.originTarget = false;
        this.xLimit = null;
        this.yLimit = null;
        this.zLimit = null;
        this.velocity = Velocity.obtain(0.0f, 0.0f, 0.0f);
        this.notifyOnTarget = false;
        this.target = null;
        this.useAngularVelocity = false;
        this.useIntClamp = false;
        this.cacheEnabled = true;
        this.matrixDirty = false;
        this.cachedPos = new float[2];
    }
    
    //Check against limits, and adjust if needed.
    private void applyLimits() {
        // x and y clamps notify the owner only when the clamp actually changed the value; z is
        // clamped without notification.
        if (xLimit != null) {
            float oldVal = x;
            x = xLimit.apply(x);
            if (x != oldVal && owner != null) {
                owner.notifyChanged(ChangeType.LOCATION);
            }
        }
        if (yLimit != null) {
            float oldVal = y;
            y = yLimit.apply(y);
            if (y != oldVal && owner != null) {
                owner.notifyChanged(ChangeType.LOCATION);
            }
        }
        if (zLimit != null) z = zLimit.apply(z);
    }
    
    //getX
    public final float getX() {
        return x;
    }
    
    //getY
    public final float getY() {
        return y;
    }
    
    //getZ
    public final float getZ() {
		return z;
	}
    
    //Helper to return a Location copy of the target.
    //The original location's target should not be changed
    //just because someone asks for that location from the
    //object.
    private Location getTargetCopy() {
        // Returns a pooled copy, so callers cannot mutate the live target through it.
        if (target == null) return null;
        return Location.obtain(target.x, target.y, target.z);
    }
    
    //Drop the current target.
    private void clearTarget() {
        this.target = null;
    }
    
    /**
     * Marks the cached screen position stale so the next getScreenPos recomputes it; call this
     * after the owner's transform changes.
     */
    public final void invalidate() {
        this.matrixDirty = false;
    }
    
    //Whether the cached screen position is set.
    private boolean isDirty() {
        return this.matrixDirty;
    }
    
    //Screen position, transformed by the owner's matrix when attached.
    public final float[] getScreenPos() {
        // The cache is used only when caching is on and a previous call stored a value; the flag
        // is set only when there is an owner, so unattached locations recompute on every call.
        if (this.matrixDirty && this.cacheEnabled) return cachedPos;
        if (owner != null) this.matrixDirty = true;
        // (x, y, 1) is multiplied by the owner's transform; for example, a pure translation by
        // (10, 5) maps (2, 3) to (12, 8).
        if (owner != null && owner.position != null) { //We're attached to an object.
            Matrix4 matrix = owner.getTransform();
            // tmpVector is static and shared by every instance; its value is read right after it
            // is set.
            if (tmpVector == null) tmpVector = new Vector3();
            tmpVector.set(x, y, 1f);
            tmpVector.mul(matrix);
            cachedPos[0] = tmpVector.x;
            cachedPos[1] = tmpVector.y;
            // The same cachedPos array is returned every time, so callers holding it see later
            // updates.
            return cachedPos;
        }
        // Without an owner position, the raw x and y are returned unchanged.
        cachedPos[0] = x;
        cachedPos[1] = y;
        return cachedPos;
    }
    
    //Get a sorting value for this location relative to its parent tree.
    public final float getWorldZ() {
    	// Depth accumulates up the parent chain: a z of 2 under an owner whose position reports a
    	// world z of 5 gives 7.
    	if (owner != null && owner.position != null) return owner.position.getWorldZ() + z;
    	return z;
    }
    
    //Whether this location is at rest: the velocity check passes and no
    //path is active.
    private boolean canMove() {
        // At rest means velocity.isZero() holds and there is either no path or an inactive one.
        boolean movable = true;
        
        movable &= velocity.isZero();
        if (!movable) return false;
        
        if (path == null) return true;
        if (path.isActive()) return false;
        return true;
    }
    
    //Ask whether there are any movements in progress, on this object or anything
    //attached to it. if so return false
    public final boolean isClear() {
        // Unattached locations only check themselves.
        if (owner == null) {
            return canMove();
        } else {
            boolean clear = true;
            
            // The own check runs first, then each non-null component of the owner (position,
            // rotation, scale, origin) in turn, returning false at the first one still moving.
            clear &= canMove();
            if (!clear) return false;
            
            //Check position
            if (owner.position != null) clear &= owner.position.isClear();
            if (!clear) return false;
            
            //Check rotation
            if (owner.rotation != null) clear &= owner.rotation.isClear();
            if (!clear) return false;
            
            //Check scale
            if (owner.scale != null) clear &= owner.scale.isClear();
            if (!clear) return false;
            
            //Check origin
            if (owner.origin != null) clear &= owner.origin.isClear();
            if (!clear) return false;
            
            return true;
        }
    }
    
    //moveBy
    public final void moveBy(float x, float y) {
        // Forwards with a zero z offset.
        moveBy(x, y, 0);
    }
    
    //moveTo
    public final void moveTo(float x, float y) {
        // Keeps the current z.
        moveTo(x, y, z);
    }
    
    //moveBy; add new value to current value. The z offset is not applied.
    public final void moveBy(float x, float y, float z) {
        // A zero x and y offset cancels any tween and target and returns without notifying the
        // owner, even if z is non-zero.
        if (x == 0.0f && y == 0.0f) {
            target = null;
            if (path != null) path.reset();
            return;
        }
        // Applies at once when there is no path or the path has zero duration; the path is reset
        // so it stops being active.
        if (path == null || path.duration == 0) {
            if (path != null) {
                path.duration = 0;
                path.reset();
            }
            this.x += x;
            this.y += y;
            target = null;
            // Limits are applied only on the immediate branch; a tweened move is clamped by update
            // as it advances.
            applyLimits();
        } else {
            if (path == null) path = new Tween();
            // z stays at its current value in both the start and end arrays, so the tween changes
            // only x and y.
            path.setValues(new float[]{this.x, this.y, this.z}, new float[]{this.x + x, this.y + y, this.z});
            // target is built with the constructor, not taken from the pool.
            target = new Location(this.x + x, this.y + y, this.z);
        }
        // Notifies in both branches, even though a tweened move has not changed x or y yet.
        if (owner != null) owner.notifyChanged(ChangeType.LOCATION);
    }
    
    //moveTo
    public final void moveTo(float x, float y, float z) {
        // Exact float equality: moving to the current point cancels any tween and returns without
        // notification.
        if (this.x == x && this.y == y && this.z == z) {
            target = null;
            if (path != null) path.reset();
            return;
        }
        if (path == null || path.duration == 0) {
            if (path != null) {
                path.duration = 0;
                path.reset();
            }
            // z is saved first so a depth change can be reported; for example, moving from z 0 to
            // z 3 sends DEPTH and then LOCATION.
            float oldVal = this.z;
            this.x = x;
            this.y = y;
            this.z = z;
            if (oldVal != this.z && owner != null) owner.notifyChanged(ChangeType.DEPTH);
            target = null;
            applyLimits();
        } else {
            if (path == null) path = new Tween();
            // The tween keeps the path's existing duration; the Over variants set duration and
            // easing explicitly.
            path.setValues(new float[]{this.x, this.y, this.z}, new float[]{x, y, z});
            target = new Location(x, y, z);
        }
        if (owner != null) owner.notifyChanged(ChangeType.LOCATION);
    }
    
    //setLocation
    public final void setLocation(Location l) {
        // Copies coordinates only, so l's limits, velocity and path are not taken over, and the
        // move is tweened if this path has a duration.
        moveTo(l.x, l.y, l.z);
    }
    
    //Move by an offset over a duration. The z offset is not applied.
    public final void moveByOver(float x, float y, float z, float duration, Easing easing) {
        // Like moveBy, but the duration argument, not path.duration, decides between an immediate
        // and a tweened move.
        if (x == 0.0f && y == 0.0f) {
            target = null;
            if (path != null) path.reset();
            return;
        }
        if (duration == 0) {
            if (path != null) {
                path.duration = 0;
                path.reset();
            }
            this.x += x;
            this.y += y;
            target = null;
            applyLimits();
        } else {
            if (path == null) path = new Tween();
            // For example, at (4, 4), moveByOver(2, -1, 0, 0.5f, easing) tweens to (6, 3) over
            // 0.5.
            path.setValues(new float[]{this.x, this.y, this.z}, new float[]{this.x + x, this.y + y, this.z}, duration, easing);
            target = new Location(this.x + x, this.y + y, this.z);
        }
        if (owner != null) owner.notifyChanged(ChangeType.LOCATION);
    }
    
    /**
     * Like moveTo with an explicit duration and easing; a zero duration behaves like an immediate
     * moveTo, including the DEPTH notification.
     */
    public final void moveToOver(float x, float y, float z, float duration, Easing easing) {
        if (this.x == x && this.y == y && this.z == z) {
            target = null;
            if (path != null) path.reset();
            return;
        }
        if (duration == 0) {
            if (path != null) {
                path.duration = 0;
                path.reset();
            }
            float oldVal = this.z;
            this.x = x;
            this.y = y;
            this.z = z;
            if (oldVal != this.z && owner != null) owner.notifyChanged(ChangeType.DEPTH);
            target = null;
            applyLimits();
        } else {
            if (path == null) path = new Tween();
            path.setValues(new float[]{this.x, this.y, this.z}, new float[]{x, y, z}, duration, easing);
            target = new Location(x, y, z);
        }
        if (owner != null) owner.notifyChanged(ChangeType.LOCATION);
    }
    
    //Tween to another location.
    @SuppressWarnings("unused")
	private void slideTo(Location l, float duration, Easing easing) {
        moveToOver(l.x, l.y, l.z, duration, easing);
    }
    
    //Orbit around the given location.
    public final void orbit(Location l, float angle) {
        // Keeps the distance to l and recomputes x and y from angle (in radians) minus the bearing
        // atan2(l.y - y, l.x - x). For example, with l at (0, 0), this at (1, 0) and angle 0: dist
        // is 1, the bearing is π, currAngle is -π, x = 0 - cos(-π) = 1 and y ≈ 0.
        float dist = MathUtil.distance(l.x, l.y, x, y);
        float currAngle = angle - (float) Math.atan2(l.y - y, l.x - x);
        x = l.x - (float) (dist * Math.cos(currAngle));
        y = l.y + (float) (dist * Math.sin(currAngle));
        // Limits are not applied here, unlike in the move methods.
        if (owner != null) owner.notifyChanged(ChangeType.LOCATION);
    }
    
    //Update function.
    public final void update(float time) {
        // z is captured before the tween and velocity steps, so a depth change from either sends a
        // DEPTH notification at the end.
        float oldVal = z;
        if (path != null && path.isActive()) {
            // The tween writes all three coordinates, replacing rather than adding to the current
            // position.
            float[] q = path.getValues(time);
            x = q[0];
            y = q[1];
            z = q[2];
            if (owner != null) owner.notifyChanged(ChangeType.LOCATION);
            // On the frame the tween finishes, target is cleared and the event goes to the owner's
            // owner; notifyOnTarget also dispatches it globally.
            if (path.isFinished()) { //Just got there.
                target = null;
                if (owner != null) {
                    Event e;
                    if (!originTarget) {
                        e = new Event(owner.owner, EventType.GAME, "reached_target_location");
                    } else {
                        e = new Event(owner.owner, EventType.GAME, "reached_target_origin");
                    }
                    owner.owner.handleEvent(e);
                    if (notifyOnTarget) Event.dispatch(e);
                }
            }
        }
        
        float vx = velocity.x;
        float vy = velocity.y;
        float vz = velocity.z;
        // Plain per-axis integration, used when angular velocity is off or there is no owner
        // rotation; for example, vx 10 over time 0.5 adds 5 to x.
        if (!useAngularVelocity || owner == null || owner.rotation == null) {
            x += vx * time;
            y += vy * time;
            z += vz * time;
        } else {
            // Scales vx by the cosine and vy by the sine of the owner's angle plus offset, and
            // leaves z unchanged; for example, angle 0 with vx 4 and time 1 adds 4 to x and
            // nothing to y.
            float angle = owner.rotation.getAngle() + owner.rotation.offset;
            x += vx * (float) Math.cos(angle) * time;
            y += vy * (float) Math.sin(angle) * time;
        }
        //If we moved by velocity, notify the owner.
        if (vx != 0.0f || vy != 0.0f) {
            if (owner != null) owner.notifyChanged(ChangeType.LOCATION);
        }
        // Limits are applied after both the tween and the velocity moves, so neither can leave the
        // clamped range.
        if (xLimit != null || yLimit != null || zLimit != null) applyLimits();
        // Rounding follows Math.round, so 2.5 becomes 3 and -2.5 becomes -2; while this is on, the
        // owner is notified on every update.
        if (useIntClamp) {
            x = Math.round(x);
            y = Math.round(y);
            z = Math.round(z);
            if (owner != null) owner.notifyChanged(ChangeType.LOCATION);
        }
        if (oldVal != z) {
            if (owner != null) owner.notifyChanged(ChangeType.DEPTH);
        }
        // velocity.update runs last, and only when a component is non-zero or a child exists, so
        // the integration above uses this frame's starting velocity.
        if (vx != 0.0f || vy != 0.0f || vz != 0.0f || velocity.child != null) velocity.update(time);
    }
    
    //Serialize.
    public final void serialize(TagDataWriter writer) {
        // Nothing is written only when originTarget is set and every coordinate, limit and
        // velocity field is at its default; in that case removeLastLine is called instead of
        // opening a tag.
        if (originTarget == true &&
                x == 0.0f && y == 0.0f && z == 0 &&
                xLimit == null && yLimit == null && zLimit == null &&
                velocity.x == 0.0f && velocity.y == 0.0f && velocity.z == 0.0f &&
                velocity.xLimit == null && velocity.yLimit == null && velocity.zLimit == null &&
                velocity.child == null) { //Nothing we'd need to save.
            writer.removeLastLine();
            return;
        }
        writer.openTag("Location");
            writer.writeFloat("x", x);
            writer.writeFloat("y", y);
            writer.writeFloat("z", z);
            if (xLimit != null) {
                writer.writeKey("x_limit");
                xLimit.serialize(writer);
            }
            if (yLimit != null) {
                writer.writeKey("y_limit");
                yLimit.serialize(writer);
            }
            if (zLimit != null) {
                writer.writeKey("z_limit");
                zLimit.serialize(writer);
            }
            // For owners tagged simple_serialize, only position and limits are written; velocity
            // and the two flags are left out.
            boolean expanded = true;
            if (owner != null) {
                if (owner.owner.hasTag("simple_serialize")) {
                    expanded = false;
                }
            }
            if (expanded) {
                // Velocity is written only when it differs from rest, using the same fields as the
                // skip check above.
                if (velocity.x != 0.0f || velocity.y != 0.0f || velocity.z != 0.0f ||
                        velocity.xLimit != null || velocity.yLimit != null || velocity.zLimit != null
                        || velocity.child != null) {
                    writer.writeKey("velocity");
                    velocity.save(writer);
                }
                writer.writeBoolean("use_angular_velocity", useAngularVelocity);
                writer.writeBoolean("use_int_clamp", useIntClamp);
            }
        writer.closeTag();
    }
    
    //Deserialize.
    public static Location deserialize(String data) {
        TagDataReader reader = new TagDataReader(data);
        // A header other than <Location> raises a data_cast_fail ERROR event whose detail shows
        // both headers.
        if (!reader.getHeader().equals("<Location>")) { //data_cast_fail
            ErrorInfo info = ErrorInfo.forTag("data_cast_fail");
            info.addDetail(reader.getHeader() + " =/= <Location>");
            Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", info);
        }
        // Starts from a pooled Location at the origin; keys absent from the data leave that
        // instance's fields as obtained.
        Location out = Location.obtain(0.0f, 0.0f, 0.0f);
        // Keys are matched one by one; an unrecognised key matches no branch and is ignored.
        while (reader.hasNext()) {
            String key = reader.next();
            if (key.equals("x")) out.x = reader.nextFloat();
            else if (key.equals("y")) out.y = reader.nextFloat();
            else if (key.equals("z")) out.z = reader.nextFloat();
            else if (key.equals("x_limit")) out.xLimit = Limit.parse(reader.next());
            else if (key.equals("y_limit")) out.yLimit = Limit.parse(reader.next());
            else if (key.equals("z_limit")) out.zLimit = Limit.parse(reader.next());
            else if (key.equals("velocity")) out.velocity = Velocity.load(reader.next());
            else if (key.equals("use_angular_velocity")) out.useAngularVelocity = reader.nextBoolean();
            else if (key.equals("use_int_clamp")) out.useIntClamp = reader.nextBoolean();
        }
        return out;
    }
    
    @Override
    public final Copyable copy() {
        // The destination comes from the pool, so the result is a pooled Location like any
        // obtained one.
        return copyTo((Location) obtain(x, y));
    }
    
    @Override
    public final Copyable copyTo(Copyable l) {
        // A null destination gets a fresh, unpooled instance.
        if (l == null) {
        	l = new Location(x, y, z);
        }
        
        ((Location) l).notifyOnTarget = this.notifyOnTarget;
        // The target is deep-copied into a pooled Location, so source and copy never share it.
        if (this.target != null) {
            ((Location) l).target = (Location) this.target.copyTo((Location) obtain(0.0f, 0.0f));
        } else {
            ((Location) l).target = null;
        }
        ((Location) l).x = this.x;
        ((Location) l).y = this.y;
        ((Location) l).z = this.z;
        // An existing path on the destination is overwritten in place instead of being replaced.
        if (this.path != null) {
            if (((Location) l).path == null) {
                ((Location) l).path = this.path.copy();
            } else {
                this.path.copyInto(((Location) l).path);
            }
        } else {
            ((Location) l).path = null;
        }
        ((Location) l).owner = null;
        ((Location) l).originTarget = this.originTarget;
        // Limits follow one pattern: created from min and max when the destination has none,
        // copied in place otherwise, and cleared when this has none.
        if (this.xLimit != null) {
            if (((Location) l).xLimit == null) {
                ((Location) l).xLimit = Limit.create(this.xLimit.min, this.xLimit.max);
            } else {
                this.xLimit.copyTo(((Location) l).xLimit);
            }
        } else {
            ((Location) l).xLimit = null;
        }
        if (this.yLimit != null) {
            if (((Location) l).yLimit == null) {
                ((Location) l).yLimit = Limit.create(this.yLimit.min, this.yLimit.max);
            } else {
                this.yLimit.copyTo(((Location) l).yLimit);
            }
        } else {
            ((Location) l).yLimit = null;
        }
        if (this.zLimit != null) {
            if (((Location) l).zLimit == null) {
                ((Location) l).zLimit = Limit.create(this.zLimit.min, this.zLimit.max);
            } else {
                this.zLimit.copyTo(((Location) l).zLimit);
            }
        } else {
            ((Location) l).zLimit = null;
        }
        // velocity is copied into the destination's own Velocity rather than shared; owner was
        // cleared above so the copy starts detached, and matrixDirty false forces a fresh screen
        // position.
        this.velocity.copyTo(((Location) l).velocity);
        ((Location) l).useAngularVelocity = this.useAngularVelocity;
        ((Location) l).useIntClamp = this.useIntClamp;
        ((Location) l).cacheEnabled = this.cacheEnabled;
        ((Location) l).matrixDirty = false;
        return (Location) l;
    }
    
}
