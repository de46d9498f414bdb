/*
 * Animates a set of float values, or a position along a Path, from start to end over a duration
 * with an easing curve and an end-of-cycle policy. A start method fills the endpoints and marks
 * the tween running; the caller then feeds elapsed time to update, which returns the values for
 * that moment. State lives in package-visible fields that TweenAdapter reads and writes directly.
 * writeState and fromData turn the tween into tagged key/value text and back, and copyInto
 * duplicates it with fresh value arrays.
 */
package com.dranotec.core;

import java.util.ArrayList;

import com.dranotec.core.Tokenizer;

public final class Tween
{
	/**
	 * For a path tween, startPath sets this to {0} and targetValues to {path size}, e.g. {0.0} and
	 * {4.0} for a four-point path.
	 */
	float[] initialValues;
	float[] targetValues;
	Path path;
	public float time;		// the desired time value
	public EasingType easing;	// easing type (EasingType.CONSTANT, etc.)
	public FinishPolicy2 finishPolicy;	// finish policy (NONE, REPEAT, or REVERSE)
	
	/**
	 * Elapsed time since start, in the units of time and lastStep; update divides it by time to
	 * get the blend fraction.
	 */
	public float progress;
	/**
	 * Idle means isRunning false with isDone true; the start methods set both the other way, and
	 * update sets them back when a NONE tween finishes.
	 */
	boolean isRunning;
	boolean isDone;
	/**
	 * Flipped at each REVERSE turnaround; for a path tween it mirrors the sample fraction.
	 */
	boolean isReversed;
	
	public Tween()
	{
		initialValues = null;
		targetValues = null;
		path = null;
		time = 0.0f;
		easing = EasingType.CONSTANT;
		finishPolicy = FinishPolicy2.NONE;
		progress = 0.0f;
		isRunning = false;
		isDone = true;
		isReversed = false;
	}
	
	private Tween(float[] targetValues,
		float time,
		EasingType easing,
		FinishPolicy2 finishPolicy)
	{
		initialValues = null;
		this.targetValues = targetValues;
		path = null;
		this.time = time;
		this.easing = easing;
		this.finishPolicy = finishPolicy;
		progress = 0.0f;
		isRunning = false;
		isDone = true;
		isReversed = false;
	}
	
	private Tween(Path path,
		float time,
		EasingType easing,
		FinishPolicy2 finishPolicy)
	{
		initialValues = null;
		targetValues = null;
		this.path = path;
		this.time = time;
		this.easing = easing;
		this.finishPolicy = finishPolicy;
		progress = 0.0f;
		isRunning = false;
		isDone = true;
		isReversed = false;
	}
	
	public final float[] getInitialValues()
	{
		if (initialValues == null)
		{
			return null;
		}
		float[] ret = new float[initialValues.length];
		for (int i = 0; i < initialValues.length; i += 1)
		{
			ret[i] = initialValues[i];
		}
		return ret;
	}
	
	public final float[] getTargetValues()
	{
		// Null whenever the tween is not running; otherwise a copy of targetValues, or for a path
		// tween the values of the path's last point.
		if (!isRunning)
		{
			return null;
		}

		if (path == null)
		{
			if (targetValues == null)
			{
				return null;
			}
			float[] ret = new float[targetValues.length];
			for (int i = 0; i < targetValues.length; i += 1)
			{
				ret[i] = targetValues[i];
			}
			return ret;
		}
		else
		{
			return path.get(path.size() - 1).values;
		}
	}
	
	private void startFrom(float[] initialValues)
	{
		isRunning = true;
		progress = 0.0f;
		this.initialValues = initialValues;
		isDone = false;
	}
	
	/**
	 * Keeps time, easing and finishPolicy unchanged; the arrays are stored as given, so later
	 * changes the caller makes to them show up in the tween.
	 */
	public final void start(float[] initialValues, float[] targetValues)
	{
		isRunning = true;
		progress = 0.0f;
		this.initialValues = initialValues;
		this.targetValues = targetValues;
		isDone = false;
	}
	
	public final void startWith(float[] initialValues,
		float[] targetValues,
		float time,
		EasingType easing)
	{
		isRunning = true;
		progress = 0.0f;
		this.initialValues = initialValues;
		this.targetValues = targetValues;
		this.time = time;
		this.easing = easing;
		isDone = false;
	}
	
	public final void startPath(Path path, float time, EasingType easing)
	{
		isRunning = true;
		progress = 0.0f;
		initialValues = new float[] { 0.0f };
		targetValues = new float[] { (float)path.size() };
		this.path = path;
		this.time = time;
		this.easing = easing;
		isDone = false;
	}
	
	private void stopRunning()
	{
		isRunning = false;
	}
	
	private void markRunning()
	{
		// Resumes only a tween that has not finished, or one whose policy loops.
		if (!isDone || finishPolicy != FinishPolicy2.NONE)
		{
			isRunning = true;
		}
	}
	
	public final void reset()
	{
		isRunning = false;
		isDone = true;
	}
	
	public final boolean isRunning()
	{
		return isRunning;
	}

	public final boolean isDone()
	{
		return isDone;
	}
	
	private boolean hasPath()
	{
		if (path != null)
		{
			return true;
		}
		return false;
	}
	
	private void swapEndpoints()
	{
		float[] tmp = targetValues;
		targetValues = initialValues;
		initialValues = tmp;
		isReversed = !isReversed;
	}
	
	public final float[] update(float lastStep)
	{
		float[] ret;

		// Example with time 1.0 and REPEAT: progress 0.9 plus a step of 0.3 gives 1.2, which wraps
		// to 0.2, so p is 0.2 and the overshoot is kept.
		progress += lastStep;
		if (progress >= time)
		{
			if (finishPolicy == FinishPolicy2.NONE)
			{
				// Read before isRunning is cleared, because getTargetValues returns null once the
				// tween is stopped; the final call thus yields the exact end values, not an eased
				// sample.
				ret = getTargetValues();
				isRunning = false;
				isDone = true;
				return ret;
			}
			else if (finishPolicy == FinishPolicy2.REPEAT)
			{
				// One cycle is subtracted per call, so with time 1.0 a progress of 2.5 becomes 1.5
				// and p is 1.5 for this frame.
				progress -= time;
			}
			else if (finishPolicy == FinishPolicy2.REVERSE)
			{
				// The swapped endpoints make the next cycle run back toward the old start.
				progress -= time;
				
				// swap initial values with target values
				float[] tmp = targetValues;
				targetValues = initialValues;
				initialValues = tmp;
				isReversed = !isReversed;
			}
		}
		float p = progress / time;
		
		// update the tween
		if (path == null)
		{
			ret = interpolate(p, initialValues, targetValues, easing);
		}
		else
		{
			if (isReversed)
			{
				// A path is sampled directly rather than through the swapped endpoints, so the
				// direction comes from mirroring the fraction: p 0.25 becomes 0.75.
				p = 1.0f - p;
			}
			ret = path.sample(p, easing);
		}
		
		return ret;
	}
	
	public static float[] interpolate(float p,
		float[] start,
		float[] end,
		EasingType type)
	{
		// Each index of start is blended toward end at fraction p, so end must be at least as long
		// as start; a null type matches no branch and leaves the result all zeros.
		float[] ret = new float[start.length];
		if (type == EasingType.CONSTANT)
		{
			for (int i = 0; i < start.length; i += 1)
			{
				ret[i] = MathUtils.lerp(start[i], end[i], p);
			}
		}
		else if (type == EasingType.EASEIN)
		{
			for (int i = 0; i < start.length; i += 1)
			{
				ret[i] = MathUtils.easeOutSine(start[i], end[i], p);
			}
		}
		else if (type == EasingType.EASEOUT)
		{
			for (int i = 0; i < start.length; i += 1)
			{
				ret[i] = MathUtils.easeInSine(start[i], end[i], p);
			}
		}
		else if (type == EasingType.HERMITE)
		{
			for (int i = 0; i < start.length; i += 1)
			{
				ret[i] = MathUtils.smoothStep(start[i], end[i], p);
			}
		}
		else if (type == EasingType.EXPOIN)
		{
			for (int i = 0; i < start.length; i += 1)
			{
				ret[i] = MathUtils.easeInExpo(start[i], end[i], p);
			}
		}
		else if (type == EasingType.EXPOOUT)
		{
			for (int i = 0; i < start.length; i += 1)
			{
				ret[i] = MathUtils.easeOutExpo(start[i], end[i], p);
			}
		}
		else if (type == EasingType.EXPOINOUT)
		{
			for (int i = 0; i < start.length; i += 1)
			{
				ret[i] = MathUtils.easeInOutExpo(start[i], end[i], p);
			}
		}
		else if (type == EasingType.ELASTICOUT)
		{
			for (int i = 0; i < start.length; i += 1)
			{
				ret[i] = MathUtils.easeOutElastic(start[i], end[i], p);
			}
		}
		else if (type == EasingType.BOUNCEOUT)
		{
			for (int i = 0; i < start.length; i += 1)
			{
				ret[i] = MathUtils.easeOutBounce(start[i], end[i], p);
			}
		}
		return ret;
	}
	
	public final void writeState(TagDataWriter out)
	{
		out.openTag("Tween");
		
		if (initialValues != null)
		{
			// Arrays are written only when non-null, as comma-joined text with the trailing comma
			// cut, e.g. {1.0, 2.5} as "1.0,2.5"; isDone and isReversed are not written.
			String str = "";
			for (int i = 0; i < initialValues.length; i += 1)
			{
				str += initialValues[i] + ",";
			}
			out.writeKeyValue("initial_values", str.substring(0, str.length()-1));
		}
		
		if (targetValues != null)
		{
			String str = "";
			for (int i = 0; i < targetValues.length; i += 1)
			{
				str += targetValues[i] + ",";
			}
			out.writeKeyValue("target_values", str.substring(0, str.length()-1));
		}
		
		if (path != null)
		{
			out.writeKey("path");
			path.serialize(out);
		}
		out.writeFloat("time", time);
		out.writeKeyValue("type", easing.toString());
		out.writeKeyValue("finish_policy", finishPolicy.toString());
		out.writeFloat("progress", progress);
		out.writeBoolean("is_running", isRunning);
		
		out.closeTag();
	}
	
	public static Tween fromData(String data)
	{
		TagDataReader in = new TagDataReader(data);
		// A root tag other than <Tween> posts an ERROR event, but parsing still goes on; keys
		// absent from the data keep the defaults of the public constructor.
		if (!in.getRootTag().equals("<Tween>"))
		{
			ErrorInfo err = ErrorInfo.forKey("data_cast_fail");
			err.addNote(in.getRootTag() + " =/= <Tween>");
			Event.postWithData(null, EventType.ERROR, "data_cast_fail", err);
		}
		
		Tween ret = new Tween();
		
		while (in.hasNext())
		{
			String key = in.next();
			if (key.equals("initial_values"))
			{
				String str = in.next();
				Tokenizer tknzr = new Tokenizer(str, ",");
				ArrayList<Float> temp = new ArrayList<Float>();
				while (tknzr.hasNext())
				{
					temp.add(Float.parseFloat(tknzr.next()));
				}
				ret.initialValues = new float[temp.size()];
				for (int i = 0; i < temp.size(); i += 1)
				{
					ret.initialValues[i] = temp.get(i).floatValue();
				}
			}
			else if (key.equals("target_values"))
			{
				String str = in.next();
				Tokenizer tknzr = new Tokenizer(str, ",");
				ArrayList<Float> temp = new ArrayList<Float>();
				while (tknzr.hasNext())
				{
					temp.add(Float.parseFloat(tknzr.next()));
				}
				ret.targetValues = new float[temp.size()];
				for (int i = 0; i < temp.size(); i += 1)
				{
					ret.targetValues[i] = temp.get(i).floatValue();
				}
			}
			else if (key.equals("path"))
			{
				ret.path = Path.parse(in.next());
			}
			else if (key.equals("time"))
			{
				ret.time = in.nextFloat();
			}
			else if (key.equals("type"))
			{
				// An unknown name makes valueOf throw IllegalArgumentException.
				ret.easing = EasingType.valueOf(in.next());
			}
			else if (key.equals("finish_policy"))
			{
				ret.finishPolicy = FinishPolicy2.valueOf(in.next());
			}
			else if (key.equals("progress"))
			{
				ret.progress = in.nextFloat();
			}
			else if (key.equals("is_running"))
			{
				ret.isRunning = in.nextBoolean();
				// isDone is inferred as the opposite of is_running.
				ret.isDone = !ret.isRunning;
			}
		}
		
		return ret;
	}
	
	public final Tween copy()
	{
		return copyInto(null);
	}
	
	public final Tween copyInto(Tween copy)
	{
		// Both value arrays get fresh copies, while the Path is shared by reference, so changes to
		// it are seen by both tweens.
		if (copy == null)
		{
			copy = new Tween();
		}

		if (initialValues != null)
		{
			copy.initialValues = new float[initialValues.length];
			for (int i = 0; i < initialValues.length; i += 1)
			{
				copy.initialValues[i] = initialValues[i];
			}
		}
		else
		{
			copy.initialValues = null;
		}

		if (targetValues != null)
		{
			copy.targetValues = new float[targetValues.length];
			for (int i = 0; i < targetValues.length; i += 1)
			{
				copy.targetValues[i] = targetValues[i];
			}
		}
		else
		{
			copy.targetValues = null;
		}

		copy.path = path;
		copy.time = time;
		copy.easing = easing;  // immutable enumeration value type
		copy.finishPolicy = finishPolicy;  // immutable enumeration value type
		copy.progress = progress;
		copy.isRunning = isRunning;  // immutable boolean value type
		copy.isDone = isDone;  // immutable boolean value type
		copy.isReversed = isReversed;  // immutable boolean value type
		return copy;
	}

	@Override
	public final Object clone()
	{
		// Builds the result through copyInto rather than Object.clone.
		return copyInto(null);
	}
}
