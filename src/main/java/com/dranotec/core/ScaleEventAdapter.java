/*
 * Exposes one Scale's fields through GETTER and SETTER events keyed by message strings. Getters
 * put the field's value in the event's data and mark the event dirty; setters write the event's
 * data straight into the field and cancel the event. The adapter holds the Scale it was built with
 * and reads or writes it directly.
 */
package com.dranotec.core;

/**
 * This BoltObject is used to catch getter and setter 
 * Events to access Scale data.
 */
public final class ScaleEventAdapter extends BoltObject {
	
	public ScaleEventAdapter(Scale s) {
		super("event_adapter");
		scale = s;
		type = "Scale";
	}
	
	@Override
	public final void handleEvent(Event e) {
		if (e.type == EventType.GETTER) {
			if (e.message.equals("get_x")) {
				e.data = scale.scaleX;
				e.markDirty();
			} else if (e.message.equals("get_y")) {
				e.data = scale.scaleY;
				e.markDirty();
			} else if (e.message.equals("get_x_limit")) {
				e.data = scale.xLimit;
				e.markDirty();
			} else if (e.message.equals("get_y_limit")) {
				e.data = scale.yLimit;
				e.markDirty();
			} else if (e.message.equals("get_velocity")) {
				e.data = scale.velocity;
				e.markDirty();
			} else if (e.message.equals("get_tween")) {
				// The Tween is created on demand, so a "get_tween" request never returns null and
				// leaves the Scale holding a fresh Tween afterwards.
				if (scale.tween == null)
					scale.tween = new Tween();
				e.data = scale.tween;
				e.markDirty();
			} else if (e.message.equals("get_throw_global_events")) {
				e.data = scale.throwGlobalEvents;
				e.markDirty();
			}
		} else if (e.type == EventType.SETTER) {
			if (e.message.equals("set_x")) {
				// Writes go straight to the field, so unlike Scale.set no limits are applied and a
				// running tween is neither stopped nor restarted.
				scale.scaleX = ((Float) e.data).floatValue();
				e.cancel();
			} else if (e.message.equals("set_y")) {
				scale.scaleY = ((Float) e.data).floatValue();
				e.cancel();
			} else if (e.message.equals("set_x_limit")) {
				scale.xLimit = (Limit) e.data;
				e.cancel();
			} else if (e.message.equals("set_y_limit")) {
				scale.yLimit = (Limit) e.data;
				e.cancel();
			} else if (e.message.equals("set_velocity")) {
				scale.velocity = (Velocity) e.data;
				e.cancel();
			} else if (e.message.equals("set_tween")) {
				 scale.tween = (Tween) e.data;
				 e.cancel();
			} else if (e.message.equals("set_throw_global_events")) {
				scale.throwGlobalEvents = ((Boolean) e.data).booleanValue();
				e.cancel();
			}
			// This runs for every SETTER event, including messages that matched no branch above.
			scale.owner.invalidate(ChangeKind.SCALE);
		}
	}
	
	private Scale scale;
}
