/*
 * Holds a float value with an optional limit, a per-second rate and an optional tween. setValue,
 * increment, decrement, tweenTo and step all end in ensureInBounds. That method clamps non-looping
 * values and tells the parent, and optionally everyone, about limit hits and changes. handleEvent
 * exposes every field through GETTER and SETTER messages plus a "tweenTo" request. serialize and
 * parse round-trip a "CValue" tag, and copyInto duplicates the full state.
 */
package com.dranotec.core;

public final class TweenValue extends BoltObject
{
    /**
     * Created on first use by tweenTo, handleEvent or copyInto.
     */
    public Tween tween;

    public boolean isUnchangeable;

    private float value;
    /**
     * Value before the latest change. ensureInBounds compares against it to decide whether a
     * minimum or maximum event is due.
     */
    private float previousValue;
    private float delta;
    private Limit limit;

    private ValueBehavior behavior;
    private boolean throwGlobalEvents;
    private boolean throwEventOnChange;

    public TweenValue(final String key, final float value,
        final Limit limit)
    {
        super(key);

        this.value = value;
        this.limit = limit;

        previousValue = value;
        delta = 0.0f;
        isUnchangeable = false;
        tween = null;

        behavior = ValueBehavior.NORMAL;
        throwGlobalEvents = false;
        throwEventOnChange = false;

        // Appends to the inherited type string instead of replacing it.
        type += ":CValue";
    }

    @Override
    public void dispose()
    {
        super.dispose();
    }

    public void setValue(final float value)
    {
        // The tween is reset before the direct assignment, and previousValue records the old value
        // for ensureInBounds.
        if(tween != null)
            tween.reset();

        previousValue = this.value;
        this.value = value;
        
        ensureInBounds();
    }

    public float getValue()
    {
        // Only LOOPING values wrap on read; the stored value is never changed here. For example,
        // limit [0,360] reads 370 as 10 and -30 as 330.
        if(behavior != ValueBehavior.LOOPING)
            return value;

        if(limit != null)
        {
            final float range = limit.max - limit.min;
            float v;

            // A zero-width range returns the raw value, which also keeps the loops below from
            // running forever.
            if(range == 0f)
                return value;

            v = value;

            while(v > limit.max)
                v -= range;

            while(v < limit.min)
                v += range;

            return v;
        }
        else
            return value;
    }

    public void increment(final float delta)
    {
        if(tween != null)
            tween.reset();

        previousValue = value;
        value += delta;
        
        ensureInBounds();
    }

    public void decrement(final float delta)
    {
        if(tween != null)
            tween.reset();

        previousValue = value;
        value -= delta;
        
        ensureInBounds();
    }

    public void setDelta(final float value)
    {
        delta = value;
    }

    public float getDelta()
    {
        return delta;
    }

    public void tweenTo(final float targetValue, final float time,
        final EasingType easing)
    {
        // If the target equals the current value, the tween is reset and nothing else happens.
        if(value == targetValue)
        {
            if(tween != null)
                tween.reset();

            return;
        }

        // A zero time assigns the target at once and clamps it, with no tween step.
        if(time == 0.0f)
        {
            if(tween != null)
            {
                tween.time = 0f;
                tween.reset();
            }

            this.value = targetValue;
            
            ensureInBounds();

            return;
        }

        // On the timed path, the tween starts from the current value toward the target.
        if(tween == null)
            tween = new Tween();

        tween.startWith(new float[] { value }, new float[] { targetValue },
            time, easing);
    }

    /**
     * Returns the target while a tween is unfinished, otherwise the current value; for example, 0
     * tweening to 10 returns 10.
     */
    public float getAccumulatedPriority()
    {
        if(tween != null && !tween.isDone())
            return tween.getTargetValues()[0];
        else
            return value;
    }

    /**
     * A null limit removes all clamping, and getMin and getMax then report infinities.
     */
    public void setLimit(final Limit other)
    {
        limit = other;

        if(limit != null)
            if(limit.apply(value) != value)
            {
                // previousValue is set to the negated value so the clamp normally counts as a
                // change and sends the limit event. For example, value 15 with limit [0,10] clamps
                // to 10 against -15 and sends the maximum event.
                previousValue = -value;
                
                ensureInBounds();
            }
    }

    public float getMax()
    {
        return (limit != null) ? limit.max : Float.POSITIVE_INFINITY;
    }

    public float getMin()
    {
        return (limit != null) ? limit.min : Float.NEGATIVE_INFINITY;
    }

    private void ensureInBounds()
    {
        // LOOPING values are never clamped and never send minimum or maximum events, though the
        // change event below still applies.
        if(limit != null && behavior != ValueBehavior.LOOPING)
        {
            // Call the limiter to ensure the value is within range.
            value = limit.apply(value);
            
            // Limit events fire only when the clamped value differs from previousValue. For
            // example, with limit [0,10] and previous 8, increment(5) clamps 13 to 10 and sends
            // the maximum event. A further increment at 10 sends nothing.
            if(value != previousValue)
            {
                // Did we reach the top or the bottom?
                if(value <= limit.min)
                {
                    // The event names the parent as its source and carries the readable value. It
                    // goes to the parent directly, and globally only when throwGlobalEvents is
                    // set.
                    Event e = new Event(parent,
                            EventType.GAME,
                            name + "_minimum_value_reached", getValue());
    
                    if(parent != null)
                        parent.handleEvent(e);
    
                    if(throwGlobalEvents)
                        Event.dispatch(e);
                }
                else if(value >= limit.max)
                {
                    Event e = new Event(parent,
                            EventType.GAME,
                            name + "_maximum_value_reached", getValue());
    
                    if(parent != null)
                        parent.handleEvent(e);
    
                    if(throwGlobalEvents)
                        Event.dispatch(e);
                }
            }
        }
        
        // The change event fires on every call with the flag set, even when the value did not
        // move, such as increment(0).
        if(throwEventOnChange)
        {
            Event e;
            
            e = new Event(parent,
                    EventType.GAME,
                    name + "_change", getValue());

            if(parent != null)
                parent.handleEvent(e);

            if(throwGlobalEvents)
                Event.dispatch(e);
        }
    }

    @Override
    public void handleEvent(final Event e)
    {
        // Only events whose source is this value can request a tween. The data array holds target,
        // time and easing, with an optional fourth finish policy. Any other length prints an
        // error, and the event is cancelled either way.
        if(e.source == this)
        {
            if(e.message.equals("tweenTo"))
            {
                Object[] parameters = (Object[]) e.data;

                if(parameters.length == 3)
                    tweenTo(
                        ((Float) parameters[0]).floatValue(),
                        ((Float) parameters[1]).floatValue(),
                        (EasingType) parameters[2]);
                else if(parameters.length == 4)
                {
                    if(tween == null)
                        tween = new Tween();

                    // The policy is stored on the tween before tweenTo, so it stays set even when
                    // tweenTo returns early.
                    tween.finishPolicy = (FinishPolicy2) parameters[3];
                    tweenTo(
                        ((Float) parameters[0]).floatValue(),
                        ((Float) parameters[1]).floatValue(),
                        (EasingType) parameters[2]);
                }
                else
                    System.err
                        .println("Invalid number of parameters for CValue.tweenTo ("
                            + parameters.length + ")");

                e.cancel();
                return;
            }
        }

        // Getters reply by writing the field into e.data and cancelling. Only events that are not
        // consumed reach the base class.
        if(e.type == EventType.GETTER)
        {
            if(e.message.equals("get_value"))
            {
                e.data = Float.valueOf(value);
                e.cancel();
            }
            else if(e.message.equals("get_delta"))
            {
                e.data = Float.valueOf(delta);
                e.cancel();
            }
            else if(e.message.equals("get_limit"))
            {
                e.data = limit;
                e.cancel();
            }
            else if(e.message.equals("get_is_unchangeable"))
            {
                e.data = Boolean.valueOf(isUnchangeable);
                e.cancel();
            }
            else if(e.message.equals("get_behavior"))
            {
                e.data = behavior;
                e.cancel();
            }
            else if(e.message.equals("get_throw_global_events"))
            {
                e.data = Boolean.valueOf(throwGlobalEvents);
                e.cancel();
            }
            else if(e.message.equals("get_throw_event_on_change"))
            {
                e.data = Boolean.valueOf(throwEventOnChange);
                e.cancel();
            }
        }
        else if(e.type == EventType.SETTER)
        {
            if(e.message.equals("set_value"))
            {
                // Unlike setValue, this assignment skips the tween reset, clamping and events, and
                // leaves previousValue unchanged.
                value = ((Float) e.data).floatValue();
                e.cancel();
            }
            else if(e.message.equals("set_delta"))
            {
                delta = ((Float) e.data).floatValue();
                e.cancel();
            }
            else if(e.message.equals("set_limit"))
            {
                limit = (Limit) e.data;
                e.cancel();
            }
            else if(e.message.equals("set_is_unchangeable"))
            {
                isUnchangeable = ((Boolean) e.data).booleanValue();
                e.cancel();
            }
            else if(e.message.equals("set_behavior"))
            {
                // Accepts an enum constant or its name. An unknown name makes valueOf throw
                // IllegalArgumentException.
                if(e.data instanceof String)
                    behavior = ValueBehavior.valueOf((String) e.data);
                else
                    behavior = (ValueBehavior) e.data;

                e.cancel();
            }
            else if(e.message.equals("set_throw_global_events"))
            {
                throwGlobalEvents = ((Boolean) e.data).booleanValue();
                e.cancel();
            }
            else if(e.message.equals("set_throw_event_on_change"))
            {
                throwEventOnChange = ((Boolean) e.data).booleanValue();
                e.cancel();
            }
        }

        if(!e.isConsumed())
            super.handleEvent(e);
    }

    @Override
    public void step(final float delta)
    {
        super.step(delta);

        // The rate is per second; for example, delta 2 over a 0.5 step adds 1.
        if(this.delta != 0.0f)
        {
            previousValue = value;
            value += this.delta * delta;

            ensureInBounds();
        }

        // The tween runs after the rate, so when both are active, the tween output replaces the
        // rate's change for that step.
        if(tween != null && tween.isRunning())
        {
            previousValue = value;
            value = tween.update(delta)[0];
            
            ensureInBounds();

            if(tween.isDone())
            {
                Event e = new Event(parent, EventType.GAME,
                        name + "_reached_target_value");

                if(parent != null)
                    parent.handleEvent(e);

                if(throwGlobalEvents)
                    Event.dispatch(e);
            }
        }
    }

    @Override
    public void serialize(final TagDataWriter tdw)
    {
        // Key names match what parse reads. The limit is written only when present, and the
        // inherited state comes last under "base".
        tdw.openTag("CValue");

        tdw.writeFloat("value", value);
        tdw.writeFloat("delta", delta);

        if(limit != null)
        {
            tdw.writeKey("limit");
            limit.serialize(tdw);
        }

        tdw.writeBoolean("is_unchangeable", isUnchangeable);
        tdw.writeKeyValue("behavior", behavior.toString());
        tdw.writeBoolean("throw_global_events", throwGlobalEvents);
        tdw.writeBoolean("throw_event_on_change", throwEventOnChange);

        tdw.writeKey("base");
        super.serialize(tdw);

        tdw.closeTag();
    }

    private static TweenValue create(final String serializedForm)
    {
        return parse(serializedForm, null);
    }

    public static TweenValue parse(final String serializedForm,
        final TweenValue result)
    {
        String key;
        TagDataReader tdr = new TagDataReader(serializedForm);

        // A wrong root tag posts data_cast_fail but parsing still continues.
        if(!tdr.getRootTag().equals("<CValue>"))
        {
            ErrorInfo info = ErrorInfo.forKey("data_cast_fail");
            info.addNote(tdr.getRootTag() + " =/= <CValue>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail", info);
        }

        TweenValue v;

        // A given result is filled in place; otherwise a new unlimited value named "CValue" is
        // made.
        if(result == null)
            v = new TweenValue("CValue", 0.0f, null);
        else
            v = result;

        while(tdr.hasNext())
        {
            key = tdr.next();

            // Fields are assigned directly, so parsed values are not clamped, send no events and
            // leave previousValue unchanged.
            if(key.equals("value"))
                v.value = tdr.nextFloat();
            else if(key.equals("delta"))
                v.delta = tdr.nextFloat();
            else if(key.equals("limit"))
                v.limit = Limit.parse(tdr.next());
            else if(key.equals("is_unchangeable"))
                v.isUnchangeable = tdr.nextBoolean();
            else if(key.equals("behavior"))
                v.behavior = ValueBehavior.valueOf(tdr.next());
            else if(key.equals("throw_global_events"))
                v.throwGlobalEvents = tdr.nextBoolean();
            else if(key.equals("throw_event_on_change"))
                v.throwEventOnChange = tdr.nextBoolean();
            else if(key.equals("base"))
                BoltObject.deserialize(tdr.next(), v);
        }

        return v;
    }
    
    @Override
    public Copyable copy()
    {
        return copyInto(null);
    }

    @Override
    public Copyable copyInto(final Copyable other)
    {
        TweenValue result;

        // A null target becomes a new value with the same name and value and no limit.
        if(other == null)
            result = new TweenValue(name, value, null);
        else
            result = (TweenValue) other;

        result.previousValue = previousValue;
        result.value = value;
        result.delta = delta;

        // The limit goes through setLimit, which can clamp the result's value and send events from
        // the result.
        if(limit != null)
            result.setLimit((Limit) limit.copy());
        else
            result.limit = null;

        result.isUnchangeable = isUnchangeable;

        // The tween state is copied only when this value has a tween; otherwise the target keeps
        // whatever tween it had.
        if(tween != null)
        {
            if(result.tween == null)
                result.tween = new Tween();

            tween.copyInto(result.tween);
        }

        result.behavior = behavior;
        result.throwGlobalEvents = throwGlobalEvents;
        result.throwEventOnChange = throwEventOnChange;

        return result;
    }

    @Override
    public Object clone()
    {
        return copyInto(null);
    }
}
