/*
 * Produces per-frame values that move from a start array to an end array, or along a Path, over a
 * duration shaped by an Easing curve. A caller arms it with setValues and then calls update with
 * each frame's delta. update accumulates elapsed time, handles the end of a run according to
 * loopMode and returns a fresh interpolated array. The active and finished flags report whether a
 * run is in progress, and copyInto duplicates the whole state into another tween.
 */
package com.dranotec.engine;

// interpolates between values using an easing function
public final class Tween
{
	// member variables
	private float[] startValues;
	private float[] endValues;
	private Path spline;
	public float duration;
	private Easing easing;
	public LoopMode loopMode;
	private float elapsed;
	private boolean active;
	private boolean finished;
	private boolean reversed;

	// constructors
	public Tween()
	{
		startValues = null;
		endValues = null;
		spline = null;
		duration = 0.0f;
		easing = Easing.CONSTANT;
		loopMode = LoopMode.NONE;
		elapsed = 0.0f;
		active = false;
		finished = true;
		reversed = false;
	}
	private Tween(float[] endValues, float duration, Easing easing,
			LoopMode loopMode)
	{
		startValues = null;
		this.endValues = endValues;
		spline = null;
		this.duration = duration;
		this.easing = easing;
		this.loopMode = loopMode;
		elapsed = 0.0f;
		active = false;
		finished = true;
		reversed = false;
	}
	private Tween(Path spline, float duration, Easing easing, LoopMode loopMode)
	{
		startValues = null;
		endValues = null;
		this.spline = spline;
		this.duration = duration;
		this.easing = easing;
		this.loopMode = loopMode;
		elapsed = 0.0f;
		active = false;
		finished = true;
		reversed = false;
	}

	// copy start values
	private float[] copyStart()
	{
		float[] result = new float[startValues.length];
		for(int i = 0; i < startValues.length; ++i)
			result[i] = startValues[i];
		return result;
	}

	// get destination values
	public final float[] getValues()
	{
		if(spline == null)
		{
			float[] result = new float[endValues.length];
			for(int i = 0; i < endValues.length; ++i)
				result[i] = endValues[i];
			return result;
		}
		else
		{
			// In spline mode the destination is the last node's point, returned as is rather than
			// copied as in the array branch.
			return spline.getNode(spline.getNodeCount() - 1).point;
		}
	}

	// change values (use active tween)
	private void setStartValues(float[] values)
	{
		active = true;
		elapsed = 0.0f;
		startValues = values;
		finished = false;
	}
	public final void setValues(float[] values, float[] endValues)
	{
		active = true;
		elapsed = 0.0f;
		startValues = values;
		this.endValues = endValues;
		finished = false;
	}
	public final void setValues(float[] values, float[] endValues, float duration, Easing easing)
	{
		active = true;
		elapsed = 0.0f;
		startValues = values;
		this.endValues = endValues;
		this.duration = duration;
		this.easing = easing;
		finished = false;
	}

	// switch to spline mode
	private void setSpline(Path spline, float duration, Easing easing)
	{
		active = true;
		elapsed = 0.0f;
		// These one-element arrays only mark the run as set; update samples the spline directly
		// and never interpolates them.
		startValues = new float[] { 0.0f };
		endValues = new float[] { spline.getNodeCount() };
		this.spline = spline;
		this.duration = duration;
		this.easing = easing;
		finished = false;
	}

	// stop tween
	private void stop()
	{
		active = false;
	}
	// start tween
	private void start()
	{
		// A finished tween with LoopMode.NONE stays inactive, while a looping or unfinished one
		// resumes from its current elapsed time.
		if(!finished || loopMode != LoopMode.NONE)
			active = true;
	}
	// reset tween
	public final void reset()
	{
		active = false;
		finished = true;
	}

	// check if tween is active
	public final boolean isActive()
	{
		return active;
	}
	// check if tween has finished
	public final boolean isFinished()
	{
		return finished;
	}

	// update
	public final float[] update(float delta)
	{
		elapsed += delta;
		if(elapsed >= duration)
		{
			// With NONE the exact end values are returned instead of an overshoot. A zero duration
			// ends here on the first update.
			if(loopMode == LoopMode.NONE)
			{
				float[] values = getValues();
				active = false;
				finished = true;
				return values;
			}
			else if(loopMode == LoopMode.REPEAT)
			{
				// This keeps the remainder. For example, duration 1.0, elapsed 0.9 and delta 0.3
				// give 1.2, then 0.2, so the next pass starts at time 0.2.
				elapsed -= duration;
			}
			else if(loopMode == LoopMode.REVERSE)
			{
				elapsed -= duration;
				float[] endValuesNew = startValues;
				float[] startValuesNew = endValues;
				startValues = startValuesNew;
				endValues = endValuesNew;
				// Swapping the arrays replays the array interpolation backwards. The spline branch
				// ignores the arrays and instead uses reversed to mirror time.
				reversed = !reversed;
			}
		}

		// lerp values
		float time = elapsed / duration;
		float[] newValues;

		if(spline == null)
		{
			newValues = interpolate(time, startValues, endValues, easing);
		}
		else
		{
			if(reversed)
				time = 1.0f - time;
			newValues = spline.sampleAt(time, easing);
		}

		return newValues;
	}

	// interpolate between 2 value arrays
	public static float[] interpolate(float time, float[] startingValues,
			float[] endingValues, Easing easing)
	{
		// interpolate
		float[] interpolatedValues = new float[startingValues.length];
		// Every branch maps time in 0..1 to a factor for lerp. The result has the length of
		// startingValues, so endingValues must be at least that long.
		if(easing == Easing.CONSTANT)
		{
			for(int i = 0; i < startingValues.length; ++i)
				interpolatedValues[i] = MathUtil.lerp(startingValues[i],
						endingValues[i], time);
		}
		else if(easing == Easing.EASEIN)
		{
			// quarter cosine curve
			float cosResult = (float)Math.cos(time * Math.PI * 0.5);
			// This starts slowly: at time 0.5 the factor is 1 − cos(π/4) ≈ 0.293.
			for(int i = 0; i < startingValues.length; ++i)
				interpolatedValues[i] = MathUtil.lerp(startingValues[i], endingValues[i],
						(1.0f - cosResult));
		}
		else if(easing == Easing.EASEOUT)
		{
			// quarter sine curve
			float sinResult = (float)Math.sin(time * Math.PI * 0.5);
			// At time 0.5 the factor is sin(π/4) ≈ 0.707, so most of the move happens early.
			for(int i = 0; i < startingValues.length; ++i)
				interpolatedValues[i] = MathUtil.lerp(startingValues[i], endingValues[i],
						sinResult);
		}
		else if(easing == Easing.HERMITE)
		{
			// The smoothstep factor t²(3 − 2t) gives 0.156 at 0.25 and 0.5 at 0.5, with zero slope
			// at both ends.
			for(int i = 0; i < startingValues.length; ++i)
				interpolatedValues[i] = MathUtil.lerp(startingValues[i], endingValues[i],
						(time * time * (3.0f - 2.0f * time)));
		}
		else if(easing == Easing.EXPOIN)
		{
			// The formula gives 2^-10 ≈ 0.001 rather than 0 at time 0, so that case returns the
			// start exactly.
			for(int i = 0; i < startingValues.length; ++i)
				interpolatedValues[i] = time == 0.0f ? startingValues[i] :
						MathUtil.lerp(startingValues[i], endingValues[i], (float)Math.pow(2.0f, 10.0f * (time - 1.0f)));
		}
		else if(easing == Easing.EXPOOUT)
		{
			// Likewise the formula gives 1 − 2^-10 ≈ 0.999 at time 1, so that case returns the end
			// exactly.
			for(int i = 0; i < startingValues.length; ++i)
				interpolatedValues[i] = time == 1.0f ? endingValues[i] :
						MathUtil.lerp(startingValues[i], endingValues[i], (float)-Math.pow(2.0f, -10.0f * time) + 1.0f);
		}
		else if(easing == Easing.EXPOINOUT)
		{
			for(int i = 0; i < startingValues.length; ++i)
			{
				float doubled;
				// Doubled time splits the curve: the first half uses half the exponential ease-in,
				// the second half uses 1 minus half the ease-out, and both give 0.5 at time 0.5.
				interpolatedValues[i] = time == 0.0f ? startingValues[i]
						: time == 1.0f ? endingValues[i]
								: (doubled = time * 2.0f) < 1.0f ? MathUtil.lerp(startingValues[i], endingValues[i], 0.5f * (float)Math.pow(2.0f, 10.0f * (doubled - 1.0f)))
										: MathUtil.lerp(startingValues[i], endingValues[i], 0.5f * (-(float)Math.pow(2.0f, -10.0f * (doubled - 1.0f)) + 2.0f));
			}
		}
		else if(easing == Easing.ELASTICOUT)
		{
			// This is a decaying oscillation with period 0.3 that overshoots the end. At time 0.15
			// the sine is 1 and the factor is 1 + 2^-1.5 ≈ 1.354.
			for(int i = 0; i < startingValues.length; ++i)
				interpolatedValues[i] = time == 0.0f ? startingValues[i] :
					time == 1.0f ? endingValues[i] :
							MathUtil.lerp(startingValues[i], endingValues[i],
									1.0f * (float)Math.pow(2.0f, -10.0f * time) * (float)Math.sin((time - 0.075f) * (2.0f * Math.PI) / 0.3f) + 1.0f);
		}

		return interpolatedValues;
	}

	/******************************************************************************
	 * Value management (clone)
     ******************************************************************************/
	// copy
	public final Tween copy()
	{
		return copyInto(null);
	}
	public final Tween copyInto(Tween target)
	{
		if(target == null)
			target = new Tween();

		// arrays
		if(startValues != null)
		{
			target.startValues = new float[startValues.length];
			for(int i = 0; i < startValues.length; ++i)
				target.startValues[i] = startValues[i];
		}
		else target.startValues = null;
		if(endValues != null)
		{
			target.endValues = new float[endValues.length];
			for(int i = 0; i < endValues.length; ++i)
				target.endValues[i] = endValues[i];
		}
		else target.endValues = null;

		// generic
		target.spline = spline;
		target.duration = duration;
		target.easing = easing;
		target.loopMode = loopMode;
		target.elapsed = elapsed;
		target.active = active;
		target.finished = this.finished;
		target.reversed = reversed;
		return target;
	}

	/******************************************************************************
	 * Clone
     ******************************************************************************/
	@Override
	public final Object clone()
	{
		return this.copy();
	}
}
