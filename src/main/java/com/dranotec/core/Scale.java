package com.dranotec.core;

import com.dranotec.engine.ObjectPool;
import com.dranotec.engine.SceneNode;

/**
 * Implements scale transforms for SceneNode objects.
 * 
 * @see SceneNode
 * @see Velocity
 * @see Limit
 */
public final class Scale extends Copyable {
	
	private static ObjectPool pool = null;
	
	public static Scale create(float x, float y) {
		return new Scale(x, y);
	}
	
	private void clearTween() { this.tween = null; }
	
	private Scale(
		float scaleX, float scaleY
	) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.tween = null;
		this.owner = null;
		this.xLimit = null;
		this.yLimit = null;
		this.velocity = Velocity.of(0, 0);
		throwGlobalEvents = false;
		cacheEnabled = true;
		cached = false;
		scratch = new float[2];
	}
	
	private void applyLimits() {
		float scale;
		if (xLimit != null) {
			scale = scaleX;
			scaleX = xLimit.apply(scaleX);
			if (scaleX != scale && owner != null)
				owner.invalidate(ChangeKind.SCALE);
		}
		if (yLimit != null) {
			scale = scaleY;
			scaleY = yLimit.apply(scaleY);
			if (scaleY != scale && owner != null)
				owner.invalidate(ChangeKind.SCALE);
		}
	}
	
	public final float getX() { return scaleX; }
	public final float getY() { return scaleY; }
	
	private float[] getTweenValues() {
		if (tween == null)
			return null;
		return tween.getTargetValues();
	}
	
	public final void invalidateCache()  { cached = false; }
	private boolean isCached() { return cached; }
	
	public final float[] getWorldScale() {
		if (cached && cacheEnabled)
			return scratch;
		if (owner != null)
			cached = true;
		if (owner != null && owner.scale != null) {
			float[] mat = owner.scale.getWorldScale();
			scratch[0] = mat[0] * scaleX;
			scratch[1] = mat[1] * scaleY;
			return scratch;
		} else {
			scratch[0] = scaleX;
			scratch[1] = scaleY;
			return scratch;
		}
	}
	
	private boolean isSettled() {
		boolean atRest;
		atRest = velocity.isZero();
		if (!atRest)
			return false;
		if (tween == null)
			return true;
		if (tween.isRunning())
			return false;
		return true;
	}
	public final boolean isFullySettled() {
		Scale scale = this;
		boolean atRest;
		while (true) {
			if (scale.owner == null)
				break;
			atRest = scale.isSettled();
			if (!atRest)
				return false;
			if (scale.owner.scale == null)
				return true;
			scale = scale.owner.scale;
		}
		atRest = scale.isSettled();
		if (!atRest)
			return false;
		return true;
	}
	
	/**
	 * Shrinks the scale by 0.01 on both axes.
	 * The arguments are not used.
	 * 
	 * @see #setScale(float, float)
	 */
	public final void shrink(float x, float y) {
		if (tween != null && tween.time != 0) {
			if (tween == null)
				tween = new Tween();
			tween.start(
				new float [] {scaleX, scaleY}, 
				new float [] {
					scaleX + -0.01f, 
					scaleY + -0.01f
				}
			);
		} else {
			if (tween != null) {
				tween.time = 0;
				tween.reset();
			}
			scaleX += -0.01f;
			scaleY += -0.01f;
			applyLimits();
		}
		if (owner != null)
			owner.invalidate(ChangeKind.SCALE);
	}
	
	/**
	 * Sets the scale to the specified parameters.
	 * 
	 * @param x The x amount to set.
	 * @param y The y amount to set.
	 * 
	 * @see #shrink(float, float)
	 * @see #setFrom(Scale)
	 */
	public final void set(float x, float y) {
		if (tween != null && tween.time != 0) {
			if (tween == null)
				tween = new Tween();
			tween.start(
				new float [] {scaleX, scaleY}, 
				new float [] {x, y}
			);
		} else {
			if (tween != null) {
				tween.time = 0;
				tween.reset();
			}
			scaleX = x;
			scaleY = y;
			applyLimits();
		}
		if (owner != null)
			owner.invalidate(ChangeKind.SCALE);
	}
	
	private void setFrom(Scale from) { set(from.scaleX, from.scaleY); }
	
	private void scaleBy(float x, float y, float time, EasingType easing) {
		if (time == 0) {
			if (tween != null) {
				tween.time = 0;
				tween.reset();
			}
			scaleX += x;
			scaleY += y;
			applyLimits();
		} else {
			if (tween == null)
				tween = new Tween();
			tween.startWith(
				new float[] { scaleX, scaleY }, 
				new float[] { 
					scaleX + x,
					scaleY + y
				}, 
				time, easing
			);
		}
		if (owner != null)
			owner.invalidate(ChangeKind.SCALE);
	}
	
	public final void tweenTo(float x, float y, float time, EasingType easing) {
		if (time == 0) {
			if (tween != null) {
				tween.time = 0;
				tween.reset();
			}
			this.scaleX = x;
			this.scaleY = y;
			applyLimits();
		} else {
			if (tween == null)
				tween = new Tween();
			tween.startWith(
				new float[] { this.scaleX, this.scaleY }, 
				new float[] { x, y },
				time, easing
			);
		}
		if (owner != null)
			owner.invalidate(ChangeKind.SCALE);
	}
	
	private void scaleToward(Scale scale, float time, EasingType easing) {
		tweenTo(
			scale.scaleX, 
			scale.scaleY, 
			time, easing
		);
	}
	
	/**
	 * Advances the Scale by the specified amount of time.
	 *  
	 * @param time The amount of time advance the scale by.
	 */
	public final void update(float time) {
		if (this.tween != null && this.tween.isRunning()) {
			float pair[] = this.tween.update(time);
			scaleX = pair[0];
			scaleY = pair[1];
			if (owner != null)
				owner.invalidate(ChangeKind.SCALE);
			if (tween.isDone() && owner != null) {
				Event e = new Event(owner.owner, EventType.GAME, "reached_target_scale");
				owner.owner.handleEvent(e);
				if (throwGlobalEvents)
					Event.dispatch(e);
			}
		}
		float vx = velocity.velocityX;
		float vy = velocity.velocityY;
		if (vx != 0 || vy != 0) {
			scaleX += vx * time;
			scaleY += vy * time;
			if (owner != null)
				owner.invalidate(ChangeKind.SCALE);
		}
		applyLimits();
		if (vx != 0 || vy != 0 || velocity.velocity != null)
			velocity.update(time);
	}
	
	/**
	 * Serializes the Scale's data with the given writer.
	 * 
	 * @param out The TagDataWriter to use.
	 */
	public final void serialize(TagDataWriter out) {
		boolean isSimple = owner != null && owner.owner.hasTag("simple_serialize");
		if (isSimple) {
			if (scaleX == 1 && xLimit == null &&
				scaleY == 1 && yLimit == null) 
			{
				out.removeLastLine();
				return;
			}
		}
		out.openTag("Scale");
		// the scale values
		out.writeFloat("x", scaleX);
		out.writeFloat("y", scaleY);
		// limits
		if (xLimit != null) {
			out.writeKey("x_limit");
			xLimit.serialize(out);
		}
		if (yLimit != null) {
			out.writeKey("y_limit");
			yLimit.serialize(out);
		}
		// velocity data
		if (!isSimple &&
			(velocity.velocityX != 0 ||
			velocity.velocityY != 0 ||
			velocity.limitX != null ||
			velocity.limitY != null ||
			velocity.velocity != null))
		{
			out.writeKey("velocity");
			velocity.write(out);
		}
		// tween data
		if (tween != null &&
			tween.getInitialValues() != null &&
			tween.getTargetValues() != null)
		{
			out.writeKey("tween");
			tween.writeState(out);
		}
		out.closeTag();
	}
	/**
	 * Creates and returns a Scale transform from the given serialized data.
	 * 
	 * @param data The serialized data string to use.
	 * @return Returns the Scale transform that was created.
	 */
	public static Scale deserialize(String data) {
		TagDataReader in = new TagDataReader(data);
		if (!in.getRootTag().equals("<Scale>")) {
			ErrorInfo err = ErrorInfo.forKey("data_cast_fail");
			err.addNote(in.getRootTag() + " =/= <Scale>");
			Event.postWithData(null, EventType.ERROR, "data_cast_fail", err);
		}
		String key;
		Scale transform = Scale.create(0, 0);
		while (in.hasNext()) {
			key = in.next();
			if (key.equals("x")) {
				transform.scaleX = in.nextFloat();
			} else if (key.equals("y")) {
				transform.scaleY = in.nextFloat();
			} else if (key.equals("x_limit")) {
				transform.xLimit = Limit.parse(in.next());
			} else if (key.equals("y_limit")) {
				transform.yLimit = Limit.parse(in.next());
			} else if (key.equals("velocity")) {
				transform.velocity = Velocity.read(in.next());
			} else if (key.equals("tween")) {
				transform.tween = Tween.fromData(in.next());
			}
		}
		return transform;
	}
	
	/**
	 * Returns an independent, exact copy of this Scale transform.
	 */
	@Override public final Copyable copy() {
		return copyInto(create(scaleX, scaleY));
	}
	
	/**
	 * Fills the passed target Copyable with a copy of this Scale transform.
	 * This can be faster than allocating a new one, since some memory
	 * may be reused.
	 */
	@Override public final Copyable copyInto(Copyable target) {
		if (target == null)
			target = new Scale(scaleX, scaleY);
		
		Scale s = (Scale) target;
		s.throwGlobalEvents = throwGlobalEvents;
		s.scaleX = scaleX;
		s.scaleY = scaleY;
		if (tween != null) { 
			if (s.tween == null)
				s.tween = tween.copy();
			else
				tween.copyInto(s.tween);
		} else {
			s.tween = null;
		}
		s.owner = null;
		if (xLimit != null) {
			if (s.xLimit == null)
				s.xLimit = Limit.of(xLimit.min, xLimit.max);
			else
				xLimit.copyInto(s.xLimit);
		} else {
			s.xLimit = null;
		}
		if (yLimit != null) {
			if (s.yLimit == null)
				s.yLimit = Limit.of(yLimit.min, yLimit.max);
			else
				yLimit.copyInto(s.yLimit);
		} else {
			s.yLimit = null;
		}
		velocity.copyInto(s.velocity);
		s.cacheEnabled = cacheEnabled;
		s.cached = false;
		
		return s;
	}
	@Override public final Object clone() {
		return copy();
	}
	
	// scale data
	float scaleX;
	float scaleY;
	
	public Tween tween;
	
	// owner object
	public SceneNode owner;
	
	// limits
	public Limit xLimit;
	public Limit yLimit;
	
	// instantaneous velocity, defining how fast 
	// the Scale's x and y scale values change
	public Velocity velocity;
	// if set, Scale events are also dispatched globally
	public boolean throwGlobalEvents;
	
	// caches the result of getWorldScale() until invalidate() is called
	private boolean cacheEnabled;
	private boolean cached;
	private float[] scratch;
}
