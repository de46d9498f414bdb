package com.dranotec.engine;

/** Represent an x/y scale vector and optional x/y limits. Accepts external velocities and can tween a scale adjustment
 * to a final value over a set period of time using supplied easing function. */
public final class Scale extends Copyable {

	/**
	 * Shared by every Scale; stays null until the first create call.
	 */
	private static ObjectPool pool = null;

	/** defers instantiation until first acquire */
	public static Scale create(float startScaleX, float startScaleY) {
		if (Scale.pool == null)
			Scale.pool = new ObjectPool(new Scale(1.0f, 1.0f));
		Scale s = (Scale)Scale.pool.acquire();
		s.scaleX = startScaleX;
		s.scaleY = startScaleY;
		return s;
	}

	private void recycle() {
		// Clearing the tween before release stops the next acquirer from inheriting a running
		// tween.
		tween = null;
		Scale.pool.release(this);
	}

	/* INSTANCE VARIABLES */

	// scale factors; 1,1 is unscaled
	private float scaleX, scaleY;

	// tween used when a scale change has a duration
	public Tween tween;

	// node notified whenever the scale changes
	public SceneNode owner;
	private Limit limitX, limitY;

	/* velocities */
	private Velocity velocity;

	// if set, tween will end and send the reached_target_scale event upon completion
	private Scale target;
	private boolean notifyOnFinish;

	// flag tracking whether object currently caches its own scale
	private boolean cacheEnabled;
	private boolean cached;
	private float[] cachedScale;

	/* FUNCTIONS */

	// constructor
	private Scale(float startScaleX, float startScaleY) {
		this.scaleX = startScaleX;
		this.scaleY = startScaleY;
		this.tween = null;
		this.owner = null;
		this.limitX = null;
		this.limitY = null;
		// Velocity is never null; update, serialize and cloneOnto use it without checks.
		this.velocity = Velocity.obtain(0.0f, 0.0f);
		this.notifyOnFinish = false;
		this.target = null;
		this.cacheEnabled = true;
		this.cached = false;
		// getScaleVector hands out this same array, so the values a caller holds change on the
		// next uncached call.
		this.cachedScale = new float[2];
	}

	// apply limits; called when either scale value changes automatically
	private void applyLimits() {
		// Limits only clamp. The owner is notified only when a clamp actually changes a value, and
		// it can be notified once per axis.
		if (this.limitX != null) {
			final float oldX = this.scaleX;
			this.scaleX = this.limitX.clamp(this.scaleX);
			if (this.scaleX != oldX && this.owner != null)
				this.owner.notifyChanged(ChangeType.SCALE);
		}
		if (this.limitY != null) {
			final float oldY = this.scaleY;
			this.scaleY = this.limitY.clamp(this.scaleY);
			if (this.scaleY != oldY && this.owner != null)
				this.owner.notifyChanged(ChangeType.SCALE);
		}
	}

	/* getters */

	public final float getScaleX() { return this.scaleX; }
	public final float getScaleY() { return this.scaleY; }
	/**
	 * The copy is built with the constructor, not taken from the pool.
	 */
	private Scale copyTarget() {
		if (this.target == null)
			return null;
		else
			return new Scale(this.target.scaleX, this.target.scaleY);
	}

	/* caching */

	// called when scale state changes
	public final void invalidateCache() {
		this.cached = false;
	}

	private boolean isCached() { return this.cached; }

	/**
	 * The cached vector is used only while the cache is enabled and still valid. It is only marked
	 * valid when there is an owner, so an ownerless Scale recomputes on every call.
	 */
	public final float[] getScaleVector() {
		if (this.cached && this.cacheEnabled)
			// return cached scale vector
			return this.cachedScale;

		// cache result
		if (this.owner != null)
			this.cached = true;

		if (this.owner != null && this.owner.scale != null) {
			// if owner has a parent, multiply scale by parent's
			final float[] parent = this.owner.scale.getScaleVector();
			// With an owner vector of (2, 3) and a local scale of (0.5, 1), the result is (1, 3).
			this.cachedScale[0] = parent[0] * this.scaleX;
			this.cachedScale[1] = parent[1] * this.scaleY;
			return this.cachedScale;
		}

		// otherwise scale = local
		this.cachedScale[0] = this.scaleX;
		this.cachedScale[1] = this.scaleY;
		return this.cachedScale;
	}

	/* interface */

	// for internal use while determining if parents and self are finished
	private boolean isSettled() {
		// Settled means no pending target and zero velocity. The tween's own state is not
		// consulted.
		if (this.target == null && this.velocity.isZero())
			return true;
		else return false;
	}

	public final boolean isFinished() {
		Scale s;
		// Walks up through each owner's scale and returns true only if every Scale on the chain is
		// settled.
		for (s = this; s.owner != null; s = s.owner.scale) {
			// drill down through nesting until we reach an unfinished node
			if (! s.isSettled())
				return false;
			else if (s.owner.scale == null)
				// once we've reached the head node and it's finished, return
				return true;
		}
		// Reached a Scale with no owner, so only its own state decides.
		return s.isSettled();
	}

	// relative scale adjustment; the step is fixed at -0.01 on both axes
	public final void shrinkBy(float x, float y) {
		// with an active tween duration, tween to the new scale
		if (this.tween != null && this.tween.duration != 0.0f) {
			// supply a new tween
			if (this.tween == null)
				this.tween = new Tween();

			// The tween is reused with its current settings; only the start and end values change.
			this.tween.setValues(new float[]{this.scaleX, this.scaleY}, new float[]{this.scaleX + -0.01f, this.scaleY + -0.01f});
			this.target = new Scale(this.scaleX + -0.01f, this.scaleY + -0.01f);

		} else {
			// otherwise, simply apply scale
			if (this.tween != null) {
				this.tween.duration = 0.0f;
				this.tween.reset();
			}
			// Each call lowers both factors by 0.01, so 0.5 becomes 0.49.
			this.scaleX += -0.01f;
			this.scaleY += -0.01f;
			this.target = null;
			this.applyLimits();
		}

		// The owner is notified even in the tween branch, before any value has moved.
		if (this.owner != null)
			this.owner.notifyChanged(ChangeType.SCALE);
	}

	// set absolute scale, tweening if the current tween has a duration
	public final void setScale(float x, float y) {
		// A tween is used only if one already exists with a nonzero duration.
		if (this.tween != null && this.tween.duration != 0.0f) {
			// tween to the new scale
			if (this.tween == null)
				this.tween = new Tween();

			this.tween.setValues(new float[]{this.scaleX, this.scaleY}, new float[]{x, y});
			this.target = new Scale(x, y);

		} else {
			// otherwise, apply scale directly
			if (this.tween != null) {
				// Zeroing the duration keeps later setScale and shrinkBy calls on the immediate
				// branch until scaleTo or scaleBy gives a new duration.
				this.tween.duration = 0.0f;
				this.tween.reset();
			}
			this.scaleX = x;
			this.scaleY = y;
			this.target = null;
			this.applyLimits();
		}

		if (this.owner != null)
			this.owner.notifyChanged(ChangeType.SCALE);
	}
	private void setScaleFrom(Scale s2) {
		this.setScale(s2.scaleX, s2.scaleY);
	}

	/* increment scale offset over time */
	private void scaleBy(float x, float y, float duration, Easing easing) {
		// An exact-zero check, so any nonzero duration starts a tween.
		if (duration == 0.0f) {
			// with no duration, shift scale immediately
			if (this.tween != null) {
				this.tween.duration = 0.0f;
				this.tween.reset();
			}
			this.scaleX += x;
			this.scaleY += y;
			this.target = null;
			this.applyLimits();
		} else {
			// create tween
			if (this.tween == null)
				this.tween = new Tween();
			this.tween.setValues(new float[]{this.scaleX, this.scaleY},
					new float[]{this.scaleX + x, this.scaleY + y}, duration, easing);
			// A non-null target is what update treats as a tween in progress.
			this.target = new Scale(this.scaleX + x, this.scaleY + y);
		}
		if (this.owner != null)
			this.owner.notifyChanged(ChangeType.SCALE);
	}

	/* fade to absolute scale value over time */
	public final void scaleTo(float x, float y, float duration, Easing easing) {
		if (duration == 0.0f) {
			// with no duration, set scale directly
			if (this.tween != null) {
				this.tween.duration = 0.0f;
				this.tween.reset();
			}
			this.scaleX = x;
			this.scaleY = y;
			this.target = null;
			this.applyLimits();
		} else {
			// create tween
			if (this.tween == null)
				this.tween = new Tween();
			this.tween.setValues(new float[]{this.scaleX, this.scaleY},
					new float[]{x, y}, duration, easing);
			this.target = new Scale(x, y);
		}
		if (this.owner != null)
			this.owner.notifyChanged(ChangeType.SCALE);
	}
	private void tweenFrom(Scale s2, float duration, Easing easing) {
		this.scaleTo(s2.scaleX, s2.scaleY, duration, easing);
	}

	/* update */
	public final void update(float elapsed) {
		// Every path that sets target also guarantees a tween exists, so tween is not null-checked
		// here.
		if (this.target != null) {
			if (!this.tween.isFinished()) {
				float[] values = this.tween.update(elapsed);
				this.scaleX = values[0];
				this.scaleY = values[1];
			} else {
				// Clearing target first means reached_target_scale is sent only once per tween. It
				// goes straight to owner.owner and is dispatched globally only when notifyOnFinish
				// is set.
				this.target = null;
				if (this.owner != null) {
					// send event
					final Event e = new Event(this.owner.owner, EventType.GAME, "reached_target_scale");
					this.owner.owner.handleEvent(e);
					if (this.notifyOnFinish)
						Event.dispatch(e);
				}
			}
			if (this.owner != null)
				this.owner.notifyChanged(ChangeType.SCALE);
		}

		float vx = this.velocity.x;
		float vy = this.velocity.y;
		if (vx != 0.0f || vy != 0.0f) {
			// Velocity is per unit of elapsed time: vx 0.5 with elapsed 0.1 adds 0.05.
			this.scaleX += vx * elapsed;
			this.scaleY += vy * elapsed;
			if (this.owner != null)
				this.owner.notifyChanged(ChangeType.SCALE);
		}
		// Limits run every update, so tween-driven values are clamped too.
		this.applyLimits();
		// The velocity is advanced after it is applied, so any change to it takes effect next
		// frame. It is also advanced when it has a child, even at zero.
		if (vx != 0.0f || vy != 0.0f || this.velocity.child != null)
			this.velocity.update(elapsed);
	}

	/* SERIALIZATION */

	public final void serialize(TagDataWriter data) {
		boolean simple = false;
		if (this.owner != null && this.owner.owner.hasTag("simple_serialize"))
			simple = true;

		// In simple mode, a default scale with no limits writes nothing and removes the last line
		// already written. Velocity is never written in simple mode.
		if (simple && this.scaleX == 1.0f && this.limitX == null && this.scaleY == 1.0f && this.limitY == null)
			// if using simple serialization and object has no data, delete object header then exit
			data.removeLastLine();
		else {
			data.openTag("Scale");
			data.writeFloat("x", this.scaleX);
			data.writeFloat("y", this.scaleY);

			if (this.limitX != null) {
				data.writeKey("x_limit");
				this.limitX.serialize(data);
			}
			if (this.limitY != null) {
				data.writeKey("y_limit");
				this.limitY.serialize(data);
			}
			// Velocity is written only when it differs from a zero, unlimited, childless velocity.
			if (!simple && (this.velocity.x != 0.0f || this.velocity.y != 0.0f || this.velocity.xLimit != null ||
				this.velocity.yLimit != null || this.velocity.child != null)) {
				data.writeKey("velocity");
				this.velocity.save(data);
			}
			data.closeTag();
		}
	}

	// static deserialize function
	public static Scale deserialize(String dataStr) {
		final TagDataReader data = new TagDataReader(dataStr);
		// The header must be exactly <Scale>.
		if (!data.getHeader().equals("<Scale>")) {
			final ErrorInfo errDetails = ErrorInfo.forTag("data_cast_fail");
			errDetails.addDetail(data.getHeader() + " =/= <Scale>");
			Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", errDetails);
		}

		// Starting at 0,0 means a missing x or y key leaves that axis at 0, not 1.
		final Scale s = Scale.create(0.0f, 0.0f);

		// extract attributes
		String key;
		while (data.hasNext()) {
			key = data.next();
			if (key.equals("x"))
				s.scaleX = data.nextFloat();
			else if (key.equals("y"))
				s.scaleY = data.nextFloat();
			else if (key.equals("x_limit"))
				s.limitX = Limit.deserialize(data.next());
			else if (key.equals("y_limit"))
				s.limitY = Limit.deserialize(data.next());
			else if (key.equals("velocity"))
				s.velocity = Velocity.load(data.next());
		}
		return s;
	}

	/* COPYABLE INTERFACE */

	@Override
	public final Copyable clone() {
		// The clone comes from the pool, then receives the full state.
		return this.cloneOnto(Scale.create(this.scaleX, this.scaleY));
	}

	@Override
	public final Copyable cloneOnto(Copyable object) {
		if (object == null)
			object = new Scale(this.scaleX, this.scaleY);
		Scale obj = (Scale)object;

		obj.notifyOnFinish = this.notifyOnFinish;

		if (this.target != null)
			obj.target = (Scale)this.target.cloneOnto((Copyable)Scale.pool.acquire());
		else
			obj.target = null;

		obj.scaleX = this.scaleX;
		obj.scaleY = this.scaleY;

		if (this.tween != null) {
			if (obj.tween == null)
				obj.tween = this.tween.copy();
			else
				this.tween.copyInto(obj.tween);
		} else {
			obj.tween = null;
		}

		// A clone is never attached to an owner; the caller must set one.
		obj.owner = null;

		if (this.limitX != null) {
			if (obj.limitX == null)
				obj.limitX = Limit.create(this.limitX.min, this.limitX.max);
			else
				this.limitX.copyInto(obj.limitX);
		} else
			obj.limitX = null;

		if (this.limitY != null) {
			if (obj.limitY == null)
				obj.limitY = Limit.create(this.limitY.min, this.limitY.max);
			else
				this.limitY.copyInto(obj.limitY);
		} else
			obj.limitY = null;

		// Velocity is copied into the destination's own instance, so the two never share it.
		this.velocity.copyInto(obj.velocity);

		obj.cacheEnabled = this.cacheEnabled;
		// The destination may have a different owner, so its cache starts invalid.
		obj.cached = false;
		return obj;
	}
}
