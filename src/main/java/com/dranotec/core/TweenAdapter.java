/*
 * Exposes a Tween's fields through the event system: GETTER messages place a field's value in
 * evt.data, and SETTER messages write evt.data into the field. It works on the Tween's fields
 * directly, so a set does not restart, stop or recompute anything in the tween. Each recognised
 * message cancels the event after handling; unknown messages and other event types pass through
 * untouched.
 */
package com.dranotec.core;

import java.util.ArrayList;

import com.dranotec.core.Tokenizer;

public final class TweenAdapter extends BoltObject
{
	private Tween tween;

	public TweenAdapter(Tween tween)
	{
		super("event_adapter");
		// Held by reference, so changes made here are seen by every other holder of this tween.
		this.tween = tween;
		type = "Tween";
	}

	@Override
	public final void handleEvent(Event evt)
	{
		if (evt.type == EventType.GETTER)
		{
			if (evt.message.equals("get_initial_values"))
			{
				// Value arrays travel as comma-joined strings; a null and an empty array both read
				// as an empty string, and the length check avoids calling substring with -1 on an
				// empty result.
				if (tween.initialValues != null)
				{
					String str = "";
					if (tween.initialValues.length > 0)
					{
						for (int i = 0; i < tween.initialValues.length; i += 1)
						{
							str += tween.initialValues[i] + ",";
						}
						str = str.substring(0, str.length()-1);
					}
					evt.data = str;
				}
				else
				{
					evt.data = "";
				}
				evt.cancel();
			}
			else if (evt.message.equals("get_target_values"))
			{
				if (tween.targetValues != null)
				{
					String str = "";
					if (tween.targetValues.length > 0)
					{
						for (int i = 0; i < tween.targetValues.length; i += 1)
						{
							str += tween.targetValues[i] + ",";
						}
						str = str.substring(0, str.length()-1);
					}
					evt.data = str;
				}
				else
				{
					evt.data = "";
				}
				evt.cancel();
			}
			else if (evt.message.equals("get_path"))
			{
				// The Path object itself is handed out, not a copy or text form.
				evt.data = tween.path;
				evt.cancel();
			}
			else if (evt.message.equals("get_time"))
			{
				// Numbers and flags go out boxed as Float and Boolean, and enums by name.
				evt.data = Float.valueOf(tween.time);
				evt.cancel();
			}
			else if (evt.message.equals("get_type"))
			{
				evt.data = tween.easing.toString();
				evt.cancel();
			}
			else if (evt.message.equals("get_finish_policy"))
			{
				evt.data = tween.finishPolicy.toString();
				evt.cancel();
			}
			else if (evt.message.equals("get_progress"))
			{
				evt.data = Float.valueOf(tween.progress);
				evt.cancel();
			}
			else if (evt.message.equals("get_is_running"))
			{
				evt.data = Boolean.valueOf(tween.isRunning);
				evt.cancel();
			}
			else if (evt.message.equals("get_is_done"))
			{
				evt.data = Boolean.valueOf(tween.isDone);
				evt.cancel();
			}
			else if (evt.message.equals("get_is_reversed"))
			{
				evt.data = Boolean.valueOf(tween.isReversed);
				evt.cancel();
			}
		}
		else if (evt.type == EventType.SETTER)
		{
			if (evt.message.equals("set_initial_values"))
			{
				// evt.data must be a String; an empty one clears the array to null, so an empty
				// array read out and written back returns as null.
				if (!((String)evt.data).isEmpty())
				{
					String str = (String)evt.data;
					Tokenizer tknzr = new Tokenizer(str, ",");
					ArrayList<Float> temp = new ArrayList<Float>();
					while (tknzr.hasNext())
					{
						// Each comma token goes through Float.parseFloat, which throws
						// NumberFormatException on bad text; "0,1.5" becomes {0.0, 1.5}.
						temp.add(Float.parseFloat(tknzr.next()));
					}
					tween.initialValues = new float[temp.size()];
					for (int i = 0; i < temp.size(); i += 1)
					{
						tween.initialValues[i] = temp.get(i).floatValue();
					}
				}
				else
				{
					tween.initialValues = null;
				}
				evt.cancel();
			}
			else if (evt.message.equals("set_target_values"))
			{
				if (((String)evt.data).isEmpty())
				{
					tween.targetValues = null;
				}
				else
				{
					String str = (String)evt.data;
					Tokenizer tknzr = new Tokenizer(str, ",");
					ArrayList<Float> temp = new ArrayList<Float>();
					while (tknzr.hasNext())
					{
						temp.add(Float.parseFloat(tknzr.next()));
					}
					tween.targetValues = new float[temp.size()];
					for (int i = 0; i < temp.size(); i += 1)
					{
						tween.targetValues[i] = temp.get(i).floatValue();
					}
				}
				evt.cancel();
			}
			else if (evt.message.equals("set_path"))
			{
				tween.path = (Path)evt.data;
				evt.cancel();
			}
			else if (evt.message.equals("set_time"))
			{
				// evt.data must be a Float here and a Boolean for the flag setters, or the cast
				// throws ClassCastException.
				tween.time = ((Float)evt.data).floatValue();
				evt.cancel();
			}
			else if (evt.message.equals("set_type"))
			{
				// The name must match a constant exactly, or valueOf throws
				// IllegalArgumentException.
				tween.easing = EasingType.valueOf((String)evt.data);
				evt.cancel();
			}
			else if (evt.message.equals("set_finish_policy"))
			{
				tween.finishPolicy = FinishPolicy2.valueOf((String)evt.data);
				evt.cancel();
			}
			else if (evt.message.equals("set_progress"))
			{
				tween.progress = ((Float)evt.data).floatValue();
				evt.cancel();
			}
			else if (evt.message.equals("set_is_running"))
			{
				// Flags are written independently, so setting is_running leaves is_done as it was,
				// unlike fromData, which keeps them opposite.
				tween.isRunning = ((Boolean)evt.data).booleanValue();
				evt.cancel();
			}
			else if (evt.message.equals("set_is_done"))
			{
				tween.isDone = ((Boolean)evt.data).booleanValue();
				evt.cancel();
			}
			else if (evt.message.equals("set_is_reversed"))
			{
				tween.isReversed = ((Boolean)evt.data).booleanValue();
				evt.cancel();
			}
		}
	}
}
