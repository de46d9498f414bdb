/*
 * Holds an RGBA color as floats that can jump or tween toward a target and be scaled by a parent
 * color for output. The mutating methods turn 0–255 input into 0..1, then either set the
 * components directly or give start and end arrays to the Tween. update(__etime) then copies
 * interpolated values from the Tween, adds per-component speeds and clamps to 0..1. eventSource,
 * when set, gets a reached_target_color event when the tween is done and decides whether white is
 * written compactly. Serialization, deserialization and copying cover persistence and duplication.
 */
package com.dranotec.core;

public final class BoltColor extends Copyable{

	//event source
	public DrawableObject eventSource = null;
	/**
	 * When set, getValues multiplies each component by the parent's own combined values.
	 */
	public BoltColor parent = null;

	//actual values for the color
	public float red;
	public float green;
	public float blue;
	public float alpha;

	//speeds for each component of the color
	private float redSpeed;
	private float greenSpeed;
	private float blueSpeed;
	private float alphaSpeed;

	//tweening between two colors
	public Tween tween;

	/**
	 * When true, the reached_target_color event is also passed to Event.dispatch after eventSource
	 * handles it.
	 */
	public boolean throwGlobalEvents;

	/**
	 * Reused array returned by getValues; callers share it and see it overwritten by the next
	 * call.
	 */
	private float[] cachedValues;

	public BoltColor(float __red, float __green, float __blue, float __alpha){
		setColor(__red, __green, __blue, __alpha);
		alphaSpeed = 0.0f;
		blueSpeed = 0.0f;
		greenSpeed = 0.0f;
		redSpeed = 0.0f;
		tween = null;
		throwGlobalEvents = false;
	}

	/**
	 * Stores the components, then treats the color as 0–255 if any of red, green or blue exceeds 1
	 * and divides those three by 255; alpha is never rescaled. Example: (200, 100, 50, 0.5)
	 * becomes about (0.784, 0.392, 0.196, 0.5), while (1, 0.5, 0, 1) is kept as is.
	 */
	public final void setColor(float __red, float __green, float __blue, float __alpha){
		red = __red;
		green = __green;
		blue = __blue;
		alpha = __alpha;

		if((red > 1.0f) || (green > 1.0f) || (blue > 1.0f)){
			red /= 255.f;
			green /= 255.f;
			blue /= 255.f;
		}
	}

	/**
	 * Returns the tween's target array, or null when there is no tween.
	 */
	public final float[] getTweenValues(){
		if(tween == null){
			return null;
		}

		return tween.getTargetValues();
	}

	private boolean isSettled(){
		/*
		 *Check if everything has settled; that is, the speed for each and
		 *every component is zero and no tween is running.
		 */
		boolean speedsZero;
		boolean settled;

		settled = false;
		{
			speedsZero = (redSpeed == 0.0f) && (greenSpeed == 0.0f) && (blueSpeed == 0.0f) && (alphaSpeed == 0.0f);

			//if everything weren't settled, don't go any further
			if(speedsZero == false){
				return settled;
			}
		}

		//if there's no tween, then yes, its settled
		if(tween == null){
			return true;
		}
		//if the tween is running, then nope, its not settled
		if(tween.isRunning() == true){
			return settled;
		}

		return true;
	}

	/**
	 * Adds offsets to the color, and an all-zero offset only resets the tween. When a tween with
	 * nonzero time exists, that tween is restarted from the current values toward the sum;
	 * otherwise the sum is applied at once.
	 */
	private void addColor(float __red, float __green, float __blue, float __alpha){
		if((__red == 0.0f) && (__green == 0.0f) && (__blue == 0.0f) && (__alpha == 0.0f)){
			if(tween != null){
				tween.reset();
			}
			return;
		}

		if((__red > 1.0f) || (__green > 1.0f) || (__blue > 1.0f)){
			__red /= 255.f;
			__green /= 255.f;
			__blue /= 255.f;
		}

		if((tween != null) && (tween.time != 0)){
			if(tween == null){
				tween = new Tween();
			}
			tween.start(
				new float[] {red, green, blue, alpha},
				new float[] {red + __red, green + __green, blue + __blue, alpha + __alpha}
			);

			return;

		}

		if(tween != null){
			tween.time = 0.0f;
			tween.reset();
		}

		//otherwise
		red += __red;
		green += __green;
		blue += __blue;
		alpha += __alpha;
	}

	/**
	 * The equality check runs on the raw arguments, before 0–255 scaling, so (255, 255, 255, 1)
	 * does not match a stored white of (1, 1, 1, 1) and goes on.
	 */
	public final void moveTo(float __red, float __green, float __blue, float __alpha){
		if((__red == red) && (__green == green) && (__blue == blue) && (__alpha == alpha)){
			if(tween != null){
				tween.reset();
			}
			return;
		}

		if((__red > 1.0f) || (__green > 1.0f) || (__blue > 1.0f)){
			__red /= 255.f;
			__green /= 255.f;
			__blue /= 255.f;
		}

		// An existing tween with nonzero time keeps its own settings and animates from the current
		// color to the target instead of jumping.
		if((tween != null) && (tween.time != 0.0f)){
			if(tween == null){
				tween = new Tween();
			}
			tween.start(
				new float[] {red, green, blue, alpha},
				new float[] {__red, __green, __blue, __alpha}
			);

			return;
		}

		if(tween != null){
			tween.time = 0.0f;
			tween.reset();
		}

		red = __red;
		green = __green;
		blue = __blue;
		alpha = __alpha;
	}

	/**
	 * Works like addColor but takes an explicit duration and easing. Zero time stops any tween and
	 * adds at once; otherwise a tween is created on demand and started toward the current color
	 * plus the offset.
	 */
	private void addWithTween(float __addRed, float __addGreen, float __addBlue, float __addAlpha, float __time, EasingType __ease){
		if((__addRed == 0.0f) && (__addGreen == 0.0f) && (__addBlue == 0.0f) && (__addAlpha == 0.0f)){
			if(tween != null){
				tween.reset();
			}
			return;
		}

		if((__addRed > 1.0f) || (__addGreen > 1.0f) || (__addBlue > 1.0f)){
			__addRed /= 255.f;
			__addGreen /= 255.f;
			__addBlue /= 255.f;
		}

		if(__time == 0.0f){
			if(tween != null){
				tween.time = 0.0f;
				tween.reset();
			}

			red += __addRed;
			green += __addGreen;
			blue += __addBlue;
			alpha += __addAlpha;
			return;
		}

		if(tween == null){
			tween = new Tween();
		}
		// Both arrays are snapshots, so the start point is the color at call time, and update
		// applies the interpolated values.
		tween.startWith(
			new float[] {red, green, blue, alpha},
			new float[] {
				red + __addRed, green + __addGreen,
				blue + __addBlue, alpha + __addAlpha
			},
			__time, __ease
		);
	}

	/**
	 * Tweens to absolute components over __time with __ease, and a zero __time stops any tween and
	 * assigns the target directly. As in moveTo, the no-change check compares the unscaled
	 * arguments.
	 */
	public final void tweenTo(float __red, float __green, float __blue, float __alpha, float __time, EasingType __ease){
		if((__red == red) && (__green == green) && (__blue == blue) && (__alpha == alpha)){
			if(tween != null){
				tween.reset();
			}
			return;
		}

		if((__red > 1.0f) || (__green > 1.0f) || (__blue > 1.0f)){
			__red /= 255.f;
			__green /= 255.f;
			__blue /= 255.f;
		}

		if(__time == 0.0f){
			if(tween != null){
				tween.time = 0.0f;
				tween.reset();
			}

			red = __red; green = __green; blue = __blue; alpha = __alpha;
			return;
		}

		if(tween == null){
			tween = new Tween();
		}
		tween.startWith(
			new float[] {red, green, blue, alpha},
			new float[] {__red, __green, __blue, __alpha},
			__time,__ease
		);
	}

	private void tweenToColor(BoltColor __color, float __time, EasingType __ease){
		tweenTo(__color.red, __color.green, __color.blue, __color.alpha, __time, __ease);
	}

	/**
	 * With a parent, the result is the product of each component along the parent chain. Example:
	 * red 0.5 under a parent whose combined red is 0.8 gives 0.4.
	 */
	public final float[] getValues(){
		if(cachedValues == null){
			cachedValues = new float[] {0.0f, 0.0f, 0.0f, 0.0f};
		}

		if(parent == null){
			cachedValues[0] = red;
			cachedValues[1] = green;
			cachedValues[2] = blue;
			cachedValues[3] = alpha;
		}else{
			float[] values;

			// The parent's returned array is its own cache, read at once before any other call can
			// overwrite it.
			values = parent.getValues();
			cachedValues[0] = red * values[0];
			cachedValues[1] = green * values[1];
			cachedValues[2] = blue * values[2];
			cachedValues[3] = alpha * values[3];
		}

		return cachedValues;
	}

	/**
	 * Advances a running tween by __etime and copies its values, then adds speed times __etime and
	 * clamps every component to 0..1, so tween targets outside that range end up clamped.
	 */
	public final void update(float __etime){
		if((tween != null) && (tween.isRunning() == true)){
			float[] vals;
			vals = tween.update(__etime);

			// A null result leaves the components untouched for this step.
			if(vals != null){
				red = vals[0];
				green = vals[1];
				blue = vals[2];
				alpha = vals[3];
			}

			// When the tween is done, the owner handles reached_target_color first, and the same
			// event object is then broadcast when throwGlobalEvents is set.
			if(tween.isDone() == true){
				if(eventSource != null){
					Event evt;
					evt = new Event(eventSource, EventType.GAME, "reached_target_color");
					eventSource.handleEvent(evt);

					if(throwGlobalEvents == true){
						Event.dispatch(evt);
					}
				}
			}
		}

		red += redSpeed * __etime;
		green += greenSpeed * __etime;
		blue += blueSpeed * __etime;
		alpha += alphaSpeed * __etime;

		if(red > 1.0f){red = 1.0f;}
		if(red < 0.0f){red = 0.0f;}
		if(green > 1.0f){green = 1.0f;}
		if(green < 0.0f){green = 0.0f;}
		if(blue > 1.0f){blue = 1.0f;}
		if(blue < 0.0f){blue = 0.0f;}
		if(alpha > 1.0f){alpha = 1.0f;}
		if(alpha < 0.0f){alpha = 0.0f;}

	}

	/**
	 * Writes a BoltColor tag with r, g, b, a and, when the tween has both start and target arrays,
	 * its state under the key tween.
	 */
	public final void serialize(TagDataWriter out){
		boolean debug;

		debug = true;
		if((eventSource != null) && eventSource.hasTag("simple_serialize")){
			debug = false;
		}

		// Opaque white (1,1,1,1) is left out only when eventSource carries the simple_serialize
		// tag; the writer's last line is then removed and no tag is written.
		if((debug == false) && (red == 1.0f) && (green == 1.0f) && (blue == 1.0f) && (alpha == 1.0f)){
			out.removeLastLine();
			return;
		}
		out.openTag("BoltColor");
		out.writeFloat("r", red);
		out.writeFloat("g", green);
		out.writeFloat("b", blue);
		out.writeFloat("a", alpha);

		if((tween != null) && (tween.getInitialValues() != null) && (tween.getTargetValues() != null)){
			out.writeKey("tween");
			tween.writeState(out);
		}
		out.closeTag();
	}

	public static BoltColor deserialize(String data){
		TagDataReader in;
		in = new TagDataReader(data);

		// A root tag other than <BoltColor> posts a data_cast_fail error event, but parsing still
		// goes on.
		if(in.getRootTag().equals("<BoltColor>") == false){
			ErrorInfo err;
			err = ErrorInfo.forKey("data_cast_fail");
			err.addNote(in.getRootTag() + " =/= <BoltColor>");
			Event.postWithData(null, EventType.ERROR, "data_cast_fail", err);
		}

		BoltColor c;
		// Defaults to opaque black, so missing keys leave r, g, b at 0 and a at 1; values read are
		// stored without 255 scaling.
		c = new BoltColor(0.0f, 0.0f, 0.0f, 1.0f);

		String key;
		while(in.hasNext() == true){
			key = in.next();
			if(key.equals("r") == true){
				c.red = in.nextFloat();
			}else if(key.equals("g") == true){
				c.green = in.nextFloat();
			}else if(key.equals("b") == true){
				c.blue = in.nextFloat();
			}else if(key.equals("a") == true){
				c.alpha = in.nextFloat();
			}else if(key.equals("tween") == true){
				c.tween = Tween.fromData(in.next());
			}
		}

		return c;
	}

	@Override
	public final Copyable copy(){
		return copyInto(null);
	}

	/**
	 * Copies into __cpy, which must be a BoltColor, or into a new white color when it is null. A
	 * tween already in the target is overwritten in place, and a missing one is created from a
	 * copy.
	 */
	@Override
	public final Copyable copyInto(Copyable __cpy){
		BoltColor c;

		if(__cpy == null){
			c = new BoltColor(1.0f, 1.0f, 1.0f, 1.0f);
		}else{
			c = (BoltColor)__cpy;
		}

		if(tween != null){
			if(c.tween == null){
				c.tween = (Tween)(tween.copy());
			}else{
				tween.copyInto(c.tween);
			}
		}else{
			c.tween = null;
		}

		// The copy is detached: eventSource and parent are cleared rather than shared, so it fires
		// no events and is not scaled by a parent.
		c.eventSource = null;
		c.parent = null;
		c.red = red;
		c.green = green;
		c.blue = blue;
		c.alpha = alpha;
		c.redSpeed = redSpeed;
		c.greenSpeed = greenSpeed;
		c.blueSpeed = blueSpeed;
		c.alphaSpeed = alphaSpeed;

		c.throwGlobalEvents = throwGlobalEvents;

		return c;
	}

	@Override
	public final Object clone(){
		return copy();
	}

}
