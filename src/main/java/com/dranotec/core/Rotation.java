/*
 * Keeps one angle that can change instantly, through a tween, through an angular velocity, or by
 * following the owner's direction of travel, optionally clamped by a limit. setValue, tweenTo and
 * the private adders either write the value at once or start the tween; update then advances
 * tween, velocity matching and velocity each step and clamps the result. When the rotation is
 * linked to a scene node, changes call invalidate on that node, and getCurrentValue adds the value
 * of the rotation reached through the node, caching the sum until invalidateCache. serialize and
 * readRotation convert to and from a Rotation tag.
 */
package com.dranotec.core;

import com.dranotec.engine.SceneNode;

public final class Rotation extends Copyable {

	public boolean throwGlobalEvents;
	/**
	 * Local angle; getCurrentValue adds the linked rotation's current value to it.
	 */
	protected float value;
	public Tween tween;
	public SceneNode nodeLink;
	public Limit limit;
	public Velocity velocity;
	public boolean matchVelocity;
	public float matchVelocityOffset;
	/**
	 * Set true by the constructor and changed only by copyInto, which takes it from the source.
	 */
	private boolean cacheEnabled;
	private boolean cached;
	private float cachedValue;

	public static Rotation create(final float n) {
		return new Rotation(n);
	}

	private void clearTween() {
		this.tween = null;
	}

	private Rotation(final float n) {
		this.value = n;
		this.tween = null;
		this.nodeLink = null;
		this.limit = null;
		this.velocity = Velocity.createZero(0.0f);
		this.matchVelocity = false;
		this.matchVelocityOffset = 0.0f;
		this.throwGlobalEvents = false;
		this.cacheEnabled = true;
		this.cached = false;
		this.cachedValue = 0.0f;
	}

	private void applyLimit() {
		if (this.limit != null) {
			final float value = this.value;
			// Only a value the limit actually changed triggers an invalidation of the linked node.
			this.value = this.limit.apply(this.value);
			if (this.value != value && this.nodeLink != null) {
				this.nodeLink.invalidate(ChangeKind.ROTATION);
			}
		}
	}

	public final float getValue() {
		return this.value;
	}

	private float[] getTweenValues() {
        if (this.tween == null) {
            return null;
        }
        return this.tween.getTargetValues();
    }

	public final void invalidateCache() {
        this.cached = false;
    }

	private boolean isCached() {
		return this.cached;
	}

	public final float getCurrentValue() {
		// The cached sum is returned until invalidateCache clears it; the setters here invalidate
		// the node but do not clear this flag themselves.
		if (this.cached && this.cacheEnabled) {
			return this.cachedValue;
		}
		// Without a node link the flag stays false, so the value is recomputed on every call.
		if (this.nodeLink != null) {
			this.cached = true;
		}
		if (this.nodeLink != null && this.nodeLink.rotation != null) {
			// Adds the linked rotation's current value, which may itself come from its cache: 0.5
			// here over 1.0 there gives 1.5.
			this.cachedValue = this.value + this.nodeLink.rotation.getCurrentValue();
			return this.cachedValue;
		}
		this.cachedValue = this.value;
		return this.cachedValue;
	}

	private boolean isSettled() {
		// Settled means zero velocity and either no tween or one that is not running.
		if (!this.velocity.isZero()) {
			return false;
		}
		if (this.tween == null) {
			return true;
		}
		if (this.tween.isRunning()) {
			return false;
		}
		return true;
	}

	public final boolean isAtRest() {
        Rotation rotation;
        // Walks the chain through each node link's rotation and fails on the first rotation that
        // is not settled; a node with no rotation ends the walk as at rest.
        for (rotation = this; rotation.nodeLink != null; rotation = rotation.nodeLink.rotation) {
            if (!rotation.isSettled()) {
                return false;
            }
            if (rotation.nodeLink.rotation == null) {
                return true;
            }
        }
        // Reached when the last rotation visited has no node link; it must be settled too.
        return rotation.isSettled();
    }

	private void addRotation(final float n) {
        // A tween whose time is 0 means an instant change: the tween is reset and the value is
        // moved and clamped at once. Otherwise the tween runs from the current value to value plus
        // n, and clamping waits for update.
        if (this.tween == null || this.tween.time == 0.0f) {
            if (this.tween != null) {
                this.tween.time = 0.0f;
                this.tween.reset();
            }
            this.value += n;
            this.applyLimit();
        }
        else {
            if (this.tween == null) {
                this.tween = new Tween();
            }
            this.tween.start(new float[] { this.value }, new float[] { this.value + n });
        }
        if (this.nodeLink != null) {
            this.nodeLink.invalidate(ChangeKind.ROTATION);
        }
    }

	public final void setValue(final float n) {
        // Setting the value it already has only resets any tween and returns without invalidating
        // the node.
        if (this.value == n) {
            if (this.tween != null) {
                this.tween.reset();
            }
            return;
        }
        if (this.tween == null || this.tween.time == 0.0f) {
            if (this.tween != null) {
                this.tween.time = 0.0f;
                this.tween.reset();
            }
            this.value = n;
            this.applyLimit();
        }
        else {
            if (this.tween == null) {
                this.tween = new Tween();
            }
            this.tween.start(new float[] { this.value }, new float[] { n });
        }
        if (this.nodeLink != null) {
            this.nodeLink.invalidate(ChangeKind.ROTATION);
        }
    }

	private void setFromRotation(final Rotation rotation) {
        this.setValue(rotation.value);
    }

	private void addTween(final float n, final float n2, final EasingType easingType) {
        // A zero offset only resets any tween; a zero duration n2 applies the offset at once, and
        // any other duration starts an eased tween over n2.
        if (n == 0.0f) {
            if (this.tween != null) {
                this.tween.reset();
            }
            return;
        }
        if (n2 == 0.0f) {
            if (this.tween != null) {
                this.tween.time = 0.0f;
                this.tween.reset();
            }
            this.value += n;
            this.applyLimit();
        }
        else {
            if (this.tween == null) {
                this.tween = new Tween();
            }
            this.tween.startWith(new float[] { this.value }, new float[] { this.value + n }, n2, easingType);
        }
        if (this.nodeLink != null) {
            this.nodeLink.invalidate(ChangeKind.ROTATION);
        }
    }

	public final void tweenTo(final float n, final float n2, final EasingType easingType) {
        if (this.value == n) {
            if (this.tween != null) {
                this.tween.reset();
            }
            return;
        }
        // n2 is the tween duration: 0 jumps straight to n and clamps it, and anything else starts
        // an eased tween from the current value.
        if (n2 == 0.0f) {
            if (this.tween != null) {
                this.tween.time = 0.0f;
                this.tween.reset();
            }
            this.value = n;
            this.applyLimit();
        }
        else {
            if (this.tween == null) {
                this.tween = new Tween();
            }
            this.tween.startWith(new float[] { this.value }, new float[] { n }, n2, easingType);
        }
        if (this.nodeLink != null) {
            this.nodeLink.invalidate(ChangeKind.ROTATION);
        }
    }

	private void tweenFrom(final Rotation rotation, final float n, final EasingType easingType) {
		this.tweenTo(rotation.value, n, easingType);
	}

	public final void update(final float n) {
        // Order matters: tween, then velocity matching, then angular velocity, with the limit
        // applied last so it clamps the result of all three.
        if (this.tween != null && this.tween.isRunning()) {
            // The tween yields one-element arrays, and element 0 becomes the new value.
            this.value = this.tween.update(n)[0];
            if (this.nodeLink != null) {
                this.nodeLink.invalidate(ChangeKind.ROTATION);
            }
            // When an update leaves the tween done, reached_target_rotation goes to the owner, and
            // also out through Event.dispatch when throwGlobalEvents is set.
            if (this.tween.isDone() && this.nodeLink != null) {
                final Event event = new Event(this.nodeLink.owner, EventType.GAME, "reached_target_rotation");
                this.nodeLink.owner.handleEvent(event);
                if (this.throwGlobalEvents) {
                    Event.dispatch(event);
                }
            }
        }
        if (this.matchVelocity && this.nodeLink != null && this.nodeLink.anchor != null) {
            // Faces the owner's direction of travel, in radians from atan2, plus the offset: a
            // velocity of (0, 1) gives pi/2 plus the offset. This overrides any tween result from
            // this step.
            this.value = (float)Math.atan2(this.nodeLink.owner.location.velocity.velocityY, this.nodeLink.owner.location.velocity.velocityX) + this.matchVelocityOffset;
            if (this.nodeLink != null) {
                this.nodeLink.invalidate(ChangeKind.ROTATION);
            }
        }
        final float velocityX;
        if ((velocityX = this.velocity.velocityX) != 0.0f) {
            // velocityX acts as angular speed per unit of n: 2 over a step of 0.5 adds 1.
            this.value += velocityX * n;
            if (this.nodeLink != null) {
                this.nodeLink.invalidate(ChangeKind.ROTATION);
            }
        }
        this.applyLimit();
        // Uses velocityX as read before integration; the velocity itself advances only when it is
        // moving or its velocity field is set.
        if (velocityX != 0.0f || this.velocity.velocity != null) {
            this.velocity.update(n);
        }
    }

	public final void serialize(final TagDataWriter saveBuffer) {
        // b marks compact mode, which comes from the owner's simple_serialize tag.
        boolean b = false;
        if (nodeLink != null) {
            if (nodeLink.owner.hasTag("simple_serialize")) {
                b = true;
            }
        }
        if (b && value == 0.0f && limit == null) {
            // In compact mode, a zero rotation with no limit writes no tag and removes the
            // buffer's last line instead.
            saveBuffer.removeLastLine();
        } else {
        	saveBuffer.openTag("Rotation");
        	saveBuffer.writeFloat("x", value);
        	if (limit != null) {
        		saveBuffer.writeKey("x_limit");
        		limit.serialize(saveBuffer);
        	}
        	// Compact mode leaves out velocity and matching; velocity is written only when its x
        	// speed, x limit or velocity field is set.
        	if ((!b) && (velocity.velocityX != 0 || velocity.limitX != null || velocity.velocity != null)) { saveBuffer.writeKey("velocity"); velocity.write(saveBuffer); }
        	if (!b) {
        		saveBuffer.writeBoolean("match_velocity", matchVelocity);
        		saveBuffer.writeFloat("match_velocity_offset", matchVelocityOffset);
        	}
        	// A tween is written only when both its start and target values are present.
        	if (tween != null && tween.getInitialValues() != null && tween.getTargetValues() != null) {
        		saveBuffer.writeKey("tween");
        		tween.writeState(saveBuffer);
        	}
        	saveBuffer.closeTag();
        }
    }

	public static Rotation readRotation(final String s) {
        final TagDataReader tagReader;
        // A wrong root tag is reported as an error event, and parsing continues.
        if (!(tagReader = new TagDataReader(s)).getRootTag().equals("<Rotation>")) {
            final ErrorInfo forKey = ErrorInfo.forKey("data_cast_fail");
            forKey.addNote(tagReader.getRootTag() + " =/= <Rotation>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail", forKey);
        }
        // Starts from a zero rotation, so keys absent from the data keep the constructor defaults.
        final Rotation rotation = create(0.0f);
        while (tagReader.hasNext()) {
            final String next = tagReader.next();
            if (next.equals("x")) {
                rotation.value = tagReader.nextFloat();
            }
            else if (next.equals("x_limit")) {
                rotation.limit = Limit.parse(tagReader.next());
            }
            else if (next.equals("velocity")) {
                rotation.velocity = Velocity.read(tagReader.next());
            }
            else if (next.equals("match_velocity")) {
                rotation.matchVelocity = tagReader.nextBoolean();
            }
            else if (next.equals("match_velocity_offset")) {
                rotation.matchVelocityOffset = tagReader.nextFloat();
            }
            else {
                // Keys other than these are passed over without consuming a value.
                if (!next.equals("tween")) {
                    continue;
                }
                rotation.tween = Tween.fromData(tagReader.next());
            }
        }
        return rotation;
    }

	@Override
	public final Copyable copy() {
        return this.copyInto(create(this.value));
    }
	
	@Override
	public final Copyable copyInto(Copyable copyable) {
		if ( copyable == null ) {
			copyable = new Rotation(value);
		}
		Rotation rotation;
        (rotation = (Rotation)copyable).throwGlobalEvents = this.throwGlobalEvents;
        rotation.value = this.value;
        // The target's own tween and limit objects are reused when present, so copying onto an
        // existing rotation keeps its instances.
        if (this.tween != null) {
            if (rotation.tween == null) {
                rotation.tween = this.tween.copy();
            }
            else {
                this.tween.copyInto(rotation.tween);
            }
        }
        else {
            rotation.tween = null;
        }
        // The copy is detached from any scene node, so it neither invalidates a node nor adds a
        // linked rotation until nodeLink is set again.
        rotation.nodeLink = null;
        if (this.limit != null) {
            if (rotation.limit == null) {
                rotation.limit = Limit.of(this.limit.min, this.limit.max);
            }
            else {
                this.limit.copyInto(rotation.limit);
            }
        }
        else {
            rotation.limit = null;
        }
        // Velocity is copied into the target's existing Velocity object, which the constructor
        // creates.
        this.velocity.copyInto(rotation.velocity);
        rotation.matchVelocity = this.matchVelocity;
        rotation.matchVelocityOffset = this.matchVelocityOffset;
        rotation.cacheEnabled = this.cacheEnabled;
        // The copy starts uncached, so its first getCurrentValue recomputes the value.
        rotation.cached = false;
        return rotation;
    }
	
	@Override
	public final Object clone() {
		return copy();
	}
}
