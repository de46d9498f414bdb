/*
 * A pooled angle value attached to a scene node, with a current angle, optional clamp limit,
 * angular velocity and an optional tween toward a target angle. Setters either jump straight to
 * the new angle or start the tween. update advances the tween, the velocity-facing mode and the
 * angular velocity each frame, in that order. Every change is reported to the owning node as
 * ROTATION. getAbsoluteAngle caches the sum of this angle and the owner chain's angles until
 * invalidateCache is called. serialize and deserialize use the same tag keys, and copyInto
 * duplicates all state except the owner.
 */
package com.dranotec.engine;

public final class Rotation extends Copyable {
    /**
     * Created lazily by the first obtain call, with a zero-angle Rotation as the pool's prototype;
     * release relies on it already existing.
     */
    private static ObjectPool pool = null;

    private float angle;
    private Rotation target;
    private boolean notifyOnReach;
    /**
     * Node this angle belongs to; when null, changes are not reported and the absolute-angle cache
     * is never marked valid.
     */
    public SceneNode owner;
    public Limit limit;
    /**
     * Its x component is the angular speed in angle units per second of delta; update adds x *
     * delta to the angle.
     */
    public Velocity velocity;
    public Tween tween;
    public boolean matchVelocity;
    public float matchVelocityOffset;
    private boolean cacheEnabled;
    private boolean cacheValid;
    private float cachedValue;

    /**
     * Only the angle is assigned here, so callers wanting a limit, tween or owner must set those
     * after obtaining.
     */
    public static Rotation obtain(float initialAngle) {
        if (pool == null) {
            pool = new ObjectPool(new Rotation(0.0f));
        }

        Rotation newObj = (Rotation) pool.acquire();
        newObj.angle = initialAngle;
        return newObj;
    }

    private void release() {
        // The tween is dropped before pooling so a reused object does not keep animating toward an
        // old target.
        tween = null;
        pool.release(this);
    }


    private Rotation(float initialAngle) {
        this.angle = initialAngle;
        this.tween = null;
        this.owner = null;
        this.limit = null;
        // Every instance starts with its own velocity, so copyInto can write into o.velocity
        // without a null check.
        this.velocity = Velocity.obtain(0.0f);
        this.matchVelocity = false;
        this.matchVelocityOffset = 0.0f;
        this.notifyOnReach = false;
        this.target = null;
        this.cacheEnabled = true;
        this.cacheValid = false;
        this.cachedValue = 0.0f;
    }

    // applyLimit is used after changing the angle to enforce the
    // limit.
    private void applyLimit() {
        // Example: with a limit of 0 to 1, an angle of 1.3 is clamped to 1.0 and the owner is
        // told; an angle already inside the range sends nothing.
        if (limit != null) {
            float old = angle;
            angle = limit.clamp(angle);
            if (angle != old && owner != null) {
                owner.notifyChanged(ChangeType.ROTATION);
            }
        }
    }

    public final float getAngle() {
        return angle;
    }

    private Rotation getTarget() {
        if (target == null) {
            return null;
        }
        // Returns a new pooled object holding the target's angle rather than the target itself, so
        // the caller cannot alter the pending target.
        return Rotation.obtain(target.angle);
    }

    public final void invalidateCache() {
        cacheValid = false;
    }

    private boolean isCacheValid() {
        return cacheValid;
    }

    // Retrieve the absolute (relative to worldspace) angle. Will be
    // stored and returned from the cache until the cache is
    // invalidated.
    public final float getAbsoluteAngle() {
        // With cacheEnabled false this branch runs on every call, and without an owner the cache
        // is never marked valid, so the sum is rebuilt each time.
        if (!cacheValid || !cacheEnabled) {
            if (owner != null) {
                cacheValid = true;
            }
            // Example: an angle of 0.5 under an owner whose absolute angle is 1.0 yields 1.5; the
            // recursion walks up through each owner's rotation.
            if (owner != null && owner.rotation != null) {
                cachedValue = angle + owner.rotation.getAbsoluteAngle();
            } else {
                cachedValue = angle;
            }
        }

        return cachedValue;
    }

    private boolean isAtRest() {
        // A pending tween target or any angular velocity counts as moving.
        if (target == null && velocity.isZero()) {
            return true;
        }
        return false;
    }

    /**
     * Walks upward through owner rotations and returns false at the first one still moving; a node
     * without an owner is judged by its own state alone.
     */
    public final boolean isAtRestInHierarchy() {
        Rotation currentAngle = this;
        while (currentAngle.owner != null) {
            if (!currentAngle.isAtRest()) {
                return false;
            }

            if (currentAngle.owner.rotation == null) {
                return true;
            }
            currentAngle = currentAngle.owner.rotation;
        }

        return currentAngle.isAtRest();
    }

    private void moveBy(float angle) {
        // A missing tween or a zero duration means the offset applies immediately; otherwise the
        // existing tween animates from the current angle to current plus offset over its own
        // duration and easing.
        if (tween == null || tween.duration == 0.0f) {
            if (tween != null) {
                // Zeroing and resetting stops any tween in progress so a later update cannot
                // overwrite the instant change.
                tween.duration = 0.0f;
                tween.reset();
            }
            this.angle += angle;
            target = null;
            applyLimit();
        } else {
            if (tween == null) {
                tween = new Tween();
            }
            tween.setValues(
                      new float[]{ this.angle },
                      new float[] { this.angle + angle });
            // The target marks a pending move for isAtRest; it is cleared when the tween finishes
            // in update.
            target = new Rotation(this.angle + angle);
        }

        if (owner != null) {
            owner.notifyChanged(ChangeType.ROTATION);
        }
    }

    /**
     * Same branching as moveBy, but toward an absolute angle; the limit is enforced only on the
     * instant path here, while the tweened path is clamped on each update.
     */
    public final void setAngle(float angle) {
        if (tween == null || tween.duration == 0.0f) {
            if (tween != null) {
                tween.duration = 0.0f;
                tween.reset();
            }
            this.angle = angle;
            target = null;
            applyLimit();
        } else {
            if (tween == null) {
                tween = new Tween();
            }
            tween.setValues(
                    new float[]{ this.angle },
                    new float[] { angle });
            target = new Rotation(angle);
        }

        if (owner != null) {
            owner.notifyChanged(ChangeType.ROTATION);
        }
    }

    private void setAngleFrom(Rotation angle) {
        setAngle(angle.angle);
    }

    private void rotateBy(float angle, float time, Easing ease) {
        // Unlike moveBy, the decision rests on the time argument, and a nonzero time replaces the
        // tween's duration and easing.
        if (time == 0.0f) {
            if (tween != null) {
                tween.duration = 0.0f;
                tween.reset();
            }
            this.angle += angle;
            target = null;
            applyLimit();
        } else {
            if (tween == null) {
                tween = new Tween();
            }
            tween.setValues(
                new float[]{ this.angle },
                new float[] { this.angle + angle },
                time, ease);
            target = new Rotation(this.angle + angle);
        }

        if (owner != null) {
            owner.notifyChanged(ChangeType.ROTATION);
        }
    }

    /**
     * A time of zero cancels any tween and jumps to the angle; otherwise the rotation animates
     * from the current angle over time seconds with the given easing.
     */
    public final void rotateTo(float angle, float time, Easing ease) {
        if (time == 0.0f) {
            if (tween != null) {
                tween.duration = 0.0f;
                tween.reset();
            }
            this.angle = angle;
            target = null;
            applyLimit();
        } else {
            if (tween == null) {
                tween = new Tween();
            }
            tween.setValues(
                    new float[]{ this.angle },
                    new float[] { angle }, time, ease);
            target = new Rotation(angle);
        }

        if (owner != null) {
            owner.notifyChanged(ChangeType.ROTATION);
        }
    }

    private void rotateToFrom(Rotation angle, float time, Easing ease) {
        rotateTo(angle.angle, time, ease);
    }

    public final void update(float delta) {
        // The tween returns a one-element array because it was set up with single-value start and
        // end arrays.
        if (tween != null && tween.isActive()) {
            float result[] = tween.update(delta);
            angle = result[0];

            if (owner != null) {
                owner.notifyChanged(ChangeType.ROTATION);
            }

            // On completion, the owning drawable always receives "reached_target_rotation"; the
            // event is broadcast further only when notifyOnReach is set.
            if (tween.isFinished()) {
                target = null;
                if (owner != null) {
                    Event e = new Event(
                            owner.owner, EventType.GAME,
                            "reached_target_rotation");
                    owner.owner.handleEvent(e);
                    if (notifyOnReach) {
                        Event.dispatch(e);
                    }
                }
            }
        }

        // This runs after the tween step, so when enabled it overrides any tweened angle. Example:
        // a drawable velocity of (0, 1) gives atan2(1, 0) ≈ 1.5708 radians plus
        // matchVelocityOffset.
        if (matchVelocity
                && owner != null && owner.position != null) {
            angle = (float)
                    Math.atan2(owner.owner.location.velocity.getY(),
                               owner.owner.location.velocity.getX())
                    + matchVelocityOffset;
            if (owner != null) {
                owner.notifyChanged(ChangeType.ROTATION);
            }
        }

        // Read once so the integration step and the later velocity update test the same value.
        // Example: x = 2 with delta 0.5 adds 1.0 to the angle.
        final float xVelocity = velocity.x;
        if (xVelocity != 0.0f) {
            angle += xVelocity * delta;

            if (owner != null) {
                owner.notifyChanged(ChangeType.ROTATION);
            }
        }

        // Clamping after every step of the frame keeps tweened, velocity-matched and integrated
        // angles inside the limit.
        applyLimit();

        // The velocity object is advanced only when it has a speed or a child value to drive.
        if (xVelocity != 0.0f || velocity.child != null) {
            velocity.update(delta);
        }
    }

    /**
     * Writes the keys that deserialize reads back: x, x_limit, velocity, match_velocity and
     * match_velocity_offset.
     */
    public final void serialize(TagDataWriter writer) {
        boolean serializeSimple = false;
        if (owner != null) {
            if (owner.owner.hasTag("simple_serialize")) {
                serializeSimple = true;
            }
        }

        // When the owning drawable is tagged "simple_serialize" and the rotation has a zero angle
        // and no limit, no tag is written and the writer's last line is removed.
        if (serializeSimple && angle == 0.0f && limit == null) {
            writer.removeLastLine();
            return;
        }

        writer.openTag("Rotation");
        writer.writeFloat("x", angle);
        if (limit != null) {
            writer.writeKey("x_limit");
            limit.serialize(writer);
        }

        // Velocity is written only when it carries a speed, a limit or a child, and never in
        // simple mode; the match-velocity pair is likewise left out of simple output.
        if (!serializeSimple && (velocity.x != 0.0f ||
                                 velocity.xLimit != null ||
                                 velocity.child != null)) {
            writer.writeKey("velocity");
            velocity.save(writer);
        }
        if (!serializeSimple) {
            writer.writeBoolean("match_velocity", matchVelocity);
            writer.writeFloat("match_velocity_offset", matchVelocityOffset);
        }
        writer.closeTag();
    }

    public static Rotation deserialize(String source) {
        TagDataReader reader = new TagDataReader(source);

        // The source must start with a "<Rotation>" header; a mismatch raises a "data_cast_fail"
        // error event that reports both headers.
        if (!reader.getHeader().equals("<Rotation>")) {
            ErrorInfo error = ErrorInfo.forTag("data_cast_fail");
            error.addDetail(
                    reader.getHeader() + " =/= " + "<Rotation>");
            Event.throwEventWithData(
                    null, EventType.ERROR, "data_cast_fail", error);
        }

        Rotation newObj = Rotation.obtain(0.0f);
        String nextTag;
        // Keys may come in any order, and unrecognized keys are skipped; fields with no key keep
        // the values obtain gave them.
        while (reader.hasNext()) {
            nextTag = reader.next();
            if (nextTag.equals("x")) {
                newObj.angle = reader.nextFloat();
            } else if (nextTag.equals("x_limit")) {
                newObj.limit = Limit.deserialize(reader.next());
            } else if (nextTag.equals("velocity")) {
                newObj.velocity = Velocity.load(reader.next());
            } else if (nextTag.equals("match_velocity")) {
                newObj.matchVelocity = reader.nextBoolean();
            } else if (nextTag.equals("match_velocity_offset")) {
                newObj.matchVelocityOffset = reader.nextFloat();
            }
        }

        return newObj;
    }

    // "Copies" this value to a new object.
    @Override
    public final Copyable copy() {
        // The pooled object already holds this angle, and copyInto then copies the remaining state
        // into it.
        return copyInto(Rotation.obtain(this.angle));
    }

    @Override
    public final Copyable copyInto(Copyable copyTo) {
        // A null destination gets a fresh, unpooled instance instead of one from the pool.
        if (copyTo == null) {
            copyTo = new Rotation(this.angle);
        }

        Rotation o = (Rotation) copyTo;
        o.notifyOnReach = this.notifyOnReach;
        if (target != null) {
            // The target is copied deeply into a pooled object, so source and copy never share a
            // target.
            Rotation newTarget = (Rotation) pool.acquire();
            o.target = (Rotation) this.target.copyInto(newTarget);
        } else {
            o.target = null;
        }
        o.angle = this.angle;
        if (tween == null) {
            o.tween = null;
        } else {
            // An existing tween on the destination is reused and overwritten; one is created only
            // when the destination has none.
            if (o.tween == null) {
                o.tween = tween.copy();
            } else {
                tween.copyInto(o.tween);
            }
        }
        // The copy is detached from any node, so its changes report nowhere until an owner is
        // assigned.
        o.owner = null;
        if (limit == null) {
            o.limit = null;
        } else {
            if (o.limit == null) {
                o.limit = Limit.create(this.limit.min, this.limit.max);
            } else {
                limit.copyInto(o.limit);
            }
        }

        this.velocity.copyInto(o.velocity);
        o.matchVelocity = this.matchVelocity;
        o.matchVelocityOffset = this.matchVelocityOffset;
        o.cacheEnabled = this.cacheEnabled;
        // The copy has no owner, so its cached absolute angle would be stale; it is recomputed on
        // first use.
        o.cacheValid = false;

        return o;
    }
}
