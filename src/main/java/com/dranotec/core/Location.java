/*
 * Holds a node's position in up to three axes and moves it in one of three ways: instantly, over
 * time through a Tween, or each frame through a Velocity. The setters (set, translate, moveBy,
 * tweenTo) either write the coordinates at once and clamp them with the per-axis limits, or start
 * a tween. update(dt) advances that tween, adds the velocity, then applies the limits and optional
 * integer rounding, and sends a reached-target event once the tween is done. Every change tells
 * the attached SceneNode through invalidate with LOCATION or DEPTH. getPosition maps the local x,y
 * through the node's transform and caches the result until invalidate() is called.
 * serialize/deserialize and copyInto turn the state into tagged text or another instance.
 */
package com.dranotec.core;

import com.dranotec.engine.ObjectPool;
import com.dranotec.engine.SceneNode;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

public final class Location extends Copyable {
    public boolean throwGlobalEvents;
    /**
     * Local coordinates. When the entity has an anchor, getPosition and getWorldZ treat them as
     * relative to that anchor.
     */
    protected float x, y, z;
    public Tween tween;
    public SceneNode entity;
    public boolean targetIsOrigin;
    /**
     * A null limit means that axis is never clamped.
     */
    public Limit xLimit, yLimit, zLimit;
    public Velocity velocity;
    public boolean useAngularVelocity, useIntClamp;
    /**
     * cacheEnabled lets getPosition return cachedPosition without recomputing. cacheValid is
     * cleared only by invalidate() and by copyInto on the target, so moving the location alone
     * does not clear it.
     */
    public boolean cacheEnabled;
    private boolean cacheValid;
    /**
     * Holds two entries, x then y. getPosition returns this same array on every call, so a caller
     * that keeps the array sees it overwritten by the next call.
     */
    private float[] cachedPosition;

    /**
     * Built lazily by the first obtain call, using a 2D prototype at the origin.
     */
    private static ObjectPool defaultInstance=null;
    public static Location create2D(float argX, float argY){ return new Location(argX,argY); }
    public static Location create3D(float argX, float argY, float argZ){ return new Location(argX,argY,argZ); }
    /**
     * Only x and y are assigned on the pooled instance. Every other field keeps whatever value the
     * pool hands back.
     */
    public static Location obtain(float argX, float argY) {
        if (defaultInstance == null) defaultInstance = new ObjectPool(new Location(0.0f, 0.0f));
        Location l = (Location) defaultInstance.acquire();
        l.x = argX;
        l.y = argY;
        return l;
    }
    public static Location obtain(float argX, float argY, float argZ) {
        if (defaultInstance == null) defaultInstance = new ObjectPool(new Location(0.0f, 0.0f));
        Location l = (Location) defaultInstance.acquire();
        l.x = argX;
        l.y = argY;
        l.z = argZ;
        return l;
    }
    /**
     * The tween is dropped before release. If obtain has never run there is no pool, and the
     * instance is simply left alone.
     */
    public final void free() {
        tween = null;
        if (defaultInstance != null) defaultInstance.release(this);
    }
    public final void clearTween() { tween = null; }

    private Location(float argX, float argY) {
        x = argX;
        y = argY;
        z = 0;
        tween = null;
        entity = null;
        targetIsOrigin = false;
        xLimit = null;
        yLimit = null;
        zLimit = null;
        velocity = Velocity.of(0.0f, 0.0f);
        throwGlobalEvents = false;
        useAngularVelocity = false;
        useIntClamp = false;
        cacheEnabled = true;
        cacheValid = false;
        cachedPosition = new float[2];
    }

    private Location(float argX, float argY, float argZ) {
        x = argX;
        y = argY;
        z = argZ;
        tween = null;
        entity = null;
        targetIsOrigin = false;
        xLimit = null;
        yLimit = null;
        zLimit = null;
        velocity = Velocity.of(0.0f, 0.0f, 0.0f);
        throwGlobalEvents = false;
        useAngularVelocity = false;
        useIntClamp = false;
        cacheEnabled = true;
        cacheValid = false;
        cachedPosition = new float[2];
    }

    /**
     * Clamps each axis that has a limit. A change to x or y raises a LOCATION invalidation, but a
     * change to z raises none here, so callers compare z themselves (update does this through
     * oldZ).
     */
    private void applyLimits() {
        float old = x;
        if (xLimit != null) {
            x = xLimit.apply(x);
            if (x != old) if (entity != null) entity.invalidate(ChangeKind.LOCATION);
        }
        old = y;
        if (yLimit != null) {
            y = yLimit.apply(y);
            if (y != old) if (entity != null) entity.invalidate(ChangeKind.LOCATION);
        }
        if (zLimit != null) {
            z = zLimit.apply(z);
        }
    }

    public final float getX() { return x; }
    public final float getY() { return y; }
    public final float getZ() { return z; }

    public final void setZ(float argZ) {
        z = argZ;
        if (entity != null) entity.invalidate(ChangeKind.DEPTH);
    }

    private float[] getTweenValues() {
        if (tween == null) return null;
        return tween.getTargetValues();
    }

    public final void invalidate() { cacheValid = false; }
    private boolean isCacheValid() { return cacheValid; }

    /**
     * One scratch vector shared by every instance, created on first use, so getPosition keeps no
     * per-instance state in it.
     */
    private static Vector3 tmpVector=null;

    public final float[] getPosition() {
        // cacheValid only becomes true when an entity is attached. An unattached location
        // therefore recomputes on every call.
        if (cacheValid && cacheEnabled) return cachedPosition;
        if (entity != null) {
            cacheValid = true;
        }
        // With an anchor, the point (x, y, 1) is multiplied by the entity's transform. Without
        // one, the raw values are returned: x=3, y=4 gives [3, 4].
        if (entity != null && entity.anchor != null) {
            Matrix4 matrix = entity.getTransform();
            if( tmpVector==null ) tmpVector=new Vector3();
                tmpVector.set(x, y, 1);
                tmpVector.mul(matrix);
            cachedPosition[0] = tmpVector.x;
            cachedPosition[1] = tmpVector.y;
            return cachedPosition;
        } else {
            cachedPosition[0] = x;
            cachedPosition[1] = y;
            return cachedPosition;
        }
    }

    public final float getWorldZ() {
        // Recurses up the anchor chain, adding each local z to the anchor's world z.
        if (entity != null && entity.anchor != null)
            return entity.anchor.getWorldZ() + z;
        else
            return z;
    }

    /**
     * True only when the velocity is zero and no tween is running.
     */
    public final boolean isMovable() {
        boolean ok=velocity.isZero();
        if (!ok) return false;
        if (this.tween==null) return true;
        return this.tween.isRunning()==false;
    }

    /**
     * Adds to isMovable the requirement that the anchor, rotation, scale and origin are also at
     * rest, checking each one only if it is present.
     */
    public final boolean isClear() {
        if (entity == null) return this.isMovable();
        boolean ok=this.isMovable();
        if (!ok) return false;
        if (entity.anchor != null) ok = entity.anchor.isClear();
        if (!ok) return false;
        if (entity.rotation != null) ok = entity.rotation.isAtRest();
        if (!ok) return false;
        if (entity.scale != null) ok = entity.scale.isFullySettled();
        if (!ok) return false;
        if (entity.origin != null) ok = entity.origin.isClear();
        if (!ok) return false;
        return true;
    }

    public final void translate(float dx, float dy) { translate(dx, dy, 0); }
    public final void set(float x, float y){ set(x,y,z); }

    /**
     * Three cases. A zero delta resets any tween and returns without invalidating. With no tween,
     * or a tween whose time is 0, the delta applies at once and is clamped. Otherwise a tween
     * starts from the current point to point plus delta: at x=2 with tween.time 0.5,
     * translate(10,0,0) tweens 2→12 and leaves x unchanged until update runs.
     */
    public final void translate(float dx, float dy, float dz) {
        if (dx == 0 && dy == 0 && dz == 0) {
            if (tween != null) tween.reset();
            return;
        } else if (tween==null || tween.time == 0.00f) {
            if (tween != null) {
                tween.time = 0.0f;
                tween.reset();
            }
            x += dx;
            y += dy;
            z += dz;
            if( dz!=0 ) if (entity != null) entity.invalidate(ChangeKind.DEPTH);
            applyLimits();
        } else {
            if (tween == null) tween = new Tween();
            tween.start(new float[]{x, y, z}, new float[]{x + dx, y + dy, z + dz});
        }
        if (entity != null) entity.invalidate(ChangeKind.LOCATION);
    }

    /**
     * Absolute form of translate with the same three cases. Setting an identical point only resets
     * the tween.
     */
    public final void set(float argX, float argY, float argZ) {
        if (x == argX && y == argY && z == argZ) {
            if (tween != null) tween.reset();
            return;
        } else if (tween==null || tween.time == 0.00f) {
            if (tween != null) {
                tween.time = 0;
                tween.reset();
            }
            // z is saved first so that a DEPTH invalidation is raised only when the depth really
            // changed.
            float old = z;
            x = argX;
            y = argY;
            z = argZ;
            if (old != z) {
                if (entity != null) entity.invalidate(ChangeKind.DEPTH);
            }
            applyLimits();
        } else {
            if (tween == null) tween = new Tween();
            tween.start(new float[]{x, y, z}, new float[]{argX, argY, argZ});
        }
        if (entity != null) entity.invalidate(ChangeKind.LOCATION);
    }

    public final void setLocation(Location loc) { set(loc.x, loc.y, loc.z); }

    /**
     * Zero seconds applies the delta at once. A nonzero duration starts a tween with the given
     * easing. A zero delta with a nonzero duration fires the reached event at once, so anything
     * waiting for arrival is still notified. That branch needs entity.owner to be non-null.
     */
    public final void moveBy(float dx, float dy, float dz, float seconds, EasingType easingType) {
        if (dx == 0 && dy == 0 && dz == 0) {
            if (tween != null) tween.reset();
            if (seconds != 0 && entity != null) {
                Event ev=null;
                // targetIsOrigin only selects which message name the arrival event uses.
                if (targetIsOrigin==false) {
                    ev = new Event(entity.owner, EventType.GAME, "reached_target_location");
                }else {
                    ev = new Event(entity.owner, EventType.GAME, "reached_target_origin");
                }
                entity.owner.handleEvent(ev);
                if (throwGlobalEvents) Event.dispatch(ev);
            }
            return;
        } else if (seconds == 0.0f) {
            if (tween != null) {
                tween.time = 0.0f;
                tween.reset();
            }
            x += dx;
            y += dy;
            z += dz;
            if( dz!=0 ) if (entity != null) entity.invalidate(ChangeKind.DEPTH);
            applyLimits();
        } else {
            if (tween == null) tween = new Tween();
            tween.startWith(new float[]{x, y, z}, new float[]{x + dx, y + dy, z + dz}, seconds, easingType);
        }
        if (entity != null) entity.invalidate(ChangeKind.LOCATION);
    }

    /**
     * Absolute counterpart of moveBy. An unchanged target with a nonzero duration also sends the
     * arrival event at once.
     */
    public final void tweenTo(float argX, float argY, float argZ, float seconds, EasingType easingType) {
        if (x == argX && y == argY && z == argZ) {
            if (tween != null) tween.reset();
            if (seconds != 0 && entity != null) {
                Event ev=null;
                if (targetIsOrigin==false) {
                    ev = new Event(entity.owner, EventType.GAME, "reached_target_location");
                }else {
                    ev = new Event(entity.owner, EventType.GAME, "reached_target_origin");
                }
                entity.owner.handleEvent(ev);
                if (throwGlobalEvents) Event.dispatch(ev);
            }
            return;
        } else if (seconds == 0.0f) {
            if (tween != null) {
                tween.time = 0.0f;
                tween.reset();
            }
            float old = z;
            x = argX;
            y = argY;
            z = argZ;
            if( old!=z ) if (entity != null) entity.invalidate(ChangeKind.DEPTH);
            applyLimits();
        } else {
            if (tween == null) tween = new Tween();
            tween.startWith(new float[]{x, y, z}, new float[]{argX, argY, argZ}, seconds, easingType);
        }
        if (entity != null) entity.invalidate(ChangeKind.LOCATION);
    }

    private void tweenToLocation(Location loc, float seconds, EasingType easingType) {
        tweenTo(loc.x, loc.y, loc.z, seconds, easingType);
    }

    /**
     * Places the point at distance d from origin on an angle derived from radians. Only x and y
     * change; z is untouched and no limits are applied. With origin (0,0) and the point at (1,0):
     * radians 0 gives rads = −π and leaves the point at (1,0), while radians π/2 gives rads = −π/2
     * and moves it to (0,−1).
     */
    public final void orbitAround(Location origin, float radians) {
        float distance = MathUtils.distance2D(origin.x, origin.y, x, y);
        float rads = radians - (float) Math.atan2(origin.y - y,
                origin.x - x);
        x = origin.x - (float) (distance * Math.cos(rads));
        y = origin.y + (float) (distance * Math.sin(rads));
        if (entity != null) entity.invalidate(ChangeKind.LOCATION);
    }

    private void orbitAround(float[] origin, float radians) {
        float distance = MathUtils.distance2D(origin[0], origin[1], x, y);
        float rads = radians - (float) Math.atan2(origin[1] - y,
                origin[0] - x);
        x = origin[0] - (float) (distance * Math.cos(rads));
        y = origin[1] + (float) (distance * Math.sin(rads));
        if (entity != null) entity.invalidate(ChangeKind.LOCATION);
    }

    /**
     * Order matters. The tween first overwrites x, y and z with interpolated values. Velocity is
     * then added on top, then the limits, then rounding. Depth invalidation comes last, so it sees
     * the final z.
     */
    public final void update(float dt) {
        float f[];
        float oldZ=z;
        if (tween != null && tween.isRunning()==true) {
            f = tween.update(dt);
            x = f[0];
            y = f[1];
            z = f[2];
            if (entity != null) entity.invalidate(ChangeKind.LOCATION);
            // The arrival event is sent from inside the running branch, so it fires on the update
            // that finishes the tween.
            if (tween.isDone()==true && entity != null) {
                Event ev=null;
                if (targetIsOrigin==false) {
                    ev = new Event(entity.owner, EventType.GAME, "reached_target_location");
                } else {
                    ev = new Event(entity.owner, EventType.GAME, "reached_target_origin");
                }
                entity.owner.handleEvent(ev);
                if (throwGlobalEvents) Event.dispatch(ev);
            }
        }
        float vx = velocity.velocityX;
        float vy = velocity.velocityY;
        float vz = velocity.velocityZ;
        // The plain branch adds each velocity component times dt.
        if (!useAngularVelocity || entity == null || entity.rotation == null) {
            x += vx * dt;
            y += vy * dt;
            z += vz * dt;
        } else {
            float angle = entity.rotation.getValue() + entity.rotation.matchVelocityOffset;
            x += vx * (float) Math.cos(angle) * dt;
            y += vy * (float) Math.sin(angle) * dt;
        }
        // Only x and y velocity raise LOCATION here. A z change is caught by the oldZ check below.
        if (vx != 0 || vy != 0) {
            if (entity != null) entity.invalidate(ChangeKind.LOCATION);
        }
        if( xLimit!=null || yLimit!=null || zLimit!=null ) applyLimits();
        // Rounds all three axes to whole numbers after the limits. This always invalidates, even
        // when nothing changed.
        if (useIntClamp) {
            x = (float) Math.round(x);
            y = (float) Math.round(y);
            z = (float) Math.round(z);
            if (entity != null) entity.invalidate(ChangeKind.LOCATION);
        }
        if( oldZ!=z ) if (entity != null) entity.invalidate(ChangeKind.DEPTH);
        // velocity.update runs only when a component is nonzero or velocity.velocity is set, so a
        // resting velocity costs nothing.
        if( vx!=0 || vy!=0 || vz!=0 || velocity.velocity!=null ) velocity.update(dt);
    }

    // -----------------------------------------------------------------------
    // Serialization
    // -----------------------------------------------------------------------

    public final void serialize(TagDataWriter buf) {
        // A location that targets the origin and is entirely at its default (at zero, no limits,
        // no velocity) writes no tag at all and instead removes the buffer's last line.
        if (targetIsOrigin && x == 0 && y == 0 && z == 0 &&
            xLimit == null && yLimit == null && zLimit == null &&
            velocity.velocityX == 0 && velocity.velocityY == 0 && velocity.velocityZ == 0 &&
            velocity.limitX == null && velocity.limitY == null && velocity.limitZ == null &&
            velocity.velocity == null) {
            buf.removeLastLine();
            return;
        }
        buf.openTag("Location");
        buf.writeFloat("x", x);
        buf.writeFloat("y", y);
        buf.writeFloat("z", z);
        if (xLimit != null) {
            buf.writeKey("x_limit");
            xLimit.serialize(buf);
        }
        if (yLimit != null) {
            buf.writeKey("y_limit");
            yLimit.serialize(buf);
        }
        if (zLimit != null) {
            buf.writeKey("z_limit");
            zLimit.serialize(buf);
        }
        // When the owner is tagged simple_serialize, the velocity block and both flags are left
        // out. This requires a non-null entity.owner whenever entity is set.
        boolean skipVel = false;
        if (entity != null) {
            if (entity.owner.hasTag("simple_serialize")) skipVel = true;
        }
        if (skipVel == false && (velocity.velocityX != 0 || velocity.velocityY != 0 ||
            velocity.velocityZ != 0 || velocity.limitX != null ||
            velocity.limitY != null || velocity.limitZ != null ||
            velocity.velocity != null)) {
            buf.writeKey("velocity");
            velocity.write(buf);
        }
        if (skipVel == false) {
            buf.writeBoolean("use_angular_velocity", useAngularVelocity);
            buf.writeBoolean("use_int_clamp", useIntClamp);
        }
        // The tween is written only when both its initial and its target values exist.
        if (tween != null && tween.getInitialValues() != null && tween.getTargetValues() != null) {
            buf.writeKey("tween");
            tween.writeState(buf);
        }
        buf.closeTag();
    }

    /**
     * A wrong root tag only posts a data_cast_fail error event; parsing still continues into a
     * fresh location at (0,0,0). Unknown keys are skipped, and the result has no entity.
     */
    public static Location deserialize(String data) {
        TagDataReader tr = new TagDataReader(data);
        if (!tr.getRootTag().equals("<Location>")) {
            ErrorInfo inf = ErrorInfo.forKey("data_cast_fail");
            inf.addNote(tr.getRootTag() + " =/= <Location>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail", inf);
        }
        Location loc = Location.create3D(0,0,0);
        while (tr.hasNext()) {
            String entry = tr.next();
            if (entry.equals("x")) {
                loc.x = tr.nextFloat();
            } else if (entry.equals("y")) {
                loc.y = tr.nextFloat();
            } else if (entry.equals("z")) {
                loc.z = tr.nextFloat();
            } else if (entry.equals("x_limit")) {
                loc.xLimit = Limit.parse(tr.next());
            } else if (entry.equals("y_limit")) {
                loc.yLimit = Limit.parse(tr.next());
            } else if (entry.equals("z_limit")) {
                loc.zLimit = Limit.parse(tr.next());
            } else if (entry.equals("velocity")) {
                loc.velocity = Velocity.read(tr.next());
            } else if (entry.equals("use_angular_velocity")) {
                loc.useAngularVelocity = tr.nextBoolean();
            } else if (entry.equals("use_int_clamp")) {
                loc.useIntClamp = tr.nextBoolean();
            } else if (entry.equals("tween")) {
                loc.tween = Tween.fromData(tr.next());
            }
        }
        return loc;
    }

    @Override
    public final Copyable copy() { return copyInto(Location.create2D(x, y)); }

    @Override
    public final Copyable copyInto(Copyable other) {
        // A null target gets a fresh instance. A non-null target must be a Location, or the cast
        // fails.
        if (other == null) other = new Location(x, y, z);
        Location newCopy = (Location) other;
        newCopy.throwGlobalEvents = throwGlobalEvents;
        newCopy.x = x;
        newCopy.y = y;
        newCopy.z = z;
        // An existing tween or limit on the target is reused by copying into it. A field that is
        // null on the source is set to null on the target.
        if (this.tween != null) {
            if (newCopy.tween == null) {
                newCopy.tween = this.tween.copy();
            } else {
                tween.copyInto(newCopy.tween);
            }
        } else {
            newCopy.tween = null;
        }
        // The copy is detached: it never shares this location's scene node.
        newCopy.entity = null;
        newCopy.targetIsOrigin = targetIsOrigin;
        if (xLimit != null) {
            if (newCopy.xLimit == null) {
                newCopy.xLimit = Limit.of(xLimit.min, xLimit.max);
            } else {
                xLimit.copyInto(newCopy.xLimit);
            }
        } else {
            newCopy.xLimit = null;
        }
        if (yLimit != null) {
            if (newCopy.yLimit == null) {
                newCopy.yLimit = Limit.of(yLimit.min, yLimit.max);
            } else {
                yLimit.copyInto(newCopy.yLimit);
            }
        } else {
            newCopy.yLimit = null;
        }
        if (zLimit != null) {
            if (newCopy.zLimit == null) {
                newCopy.zLimit = Limit.of(zLimit.min, zLimit.max);
            } else {
                zLimit.copyInto(newCopy.zLimit);
            }
        } else {
            newCopy.zLimit = null;
        }
        // Copies into the target's own Velocity object, so the two instances never share one.
        velocity.copyInto(newCopy.velocity);
        newCopy.useAngularVelocity = useAngularVelocity;
        newCopy.useIntClamp = useIntClamp;
        newCopy.cacheEnabled = cacheEnabled;
        // The cached position belongs to the old entity and transform, so the copy must recompute
        // it.
        newCopy.cacheValid = false;
        return newCopy;
    }

    @Override
    public final Object clone() { return this.copy(); }
}
