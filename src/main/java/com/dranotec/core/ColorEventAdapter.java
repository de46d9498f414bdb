/*
 * Exposes a BoltColor's fields through GETTER and SETTER events keyed by message name. Getters put
 * the field in evt.data and mark the event dirty; setters cast evt.data to the field's type,
 * assign it directly and cancel the event. Unknown messages and other event types are ignored.
 */
package com.dranotec.core;

public final class ColorEventAdapter extends BoltObject{

	private BoltColor color;

	public ColorEventAdapter(BoltColor __c){
		super("event_adapter");
		color = __c;
		type = "BoltColor";
	}

	@Override
	public final void handleEvent(Event __evt){
		if(__evt.type == EventType.GETTER){
			if(__evt.message.equals("get_r") == true){
				__evt.data = color.red;
				__evt.markDirty();
			}else if(__evt.message.equals("get_g") == true){
				__evt.data = color.green;
				__evt.markDirty();
			}else if(__evt.message.equals("get_b") == true){
				__evt.data = color.blue;
				__evt.markDirty();
			}else if(__evt.message.equals("get_a") == true){
				__evt.data = color.alpha;
				__evt.markDirty();
			}else if(__evt.message.equals("get_tween") == true){
				// Asking for the tween creates an empty one, so this getter never hands back null.
				if(color.tween == null){
					color.tween = new Tween();
				}
				__evt.data = color.tween;
				__evt.markDirty();
			}else if(__evt.message.equals("get_throw_global_events") == true){
				__evt.data = color.throwGlobalEvents;
				__evt.markDirty();
			}
		}else if(__evt.type == EventType.SETTER){
			if(__evt.message.equals("set_r") == true){
				// Direct assignment skips setColor's 0–255 scaling and update's clamping; data
				// must be a non-null Float, or the cast or unboxing throws.
				color.red = (Float)(__evt.data);
				__evt.cancel();
			}else if(__evt.message.equals("set_g") == true){
				color.green = (Float)(__evt.data);
				__evt.cancel();
			}else if(__evt.message.equals("set_b") == true){
				color.blue = (Float)(__evt.data);
				__evt.cancel();
			}else if(__evt.message.equals("set_a") == true){
				color.alpha = (Float)(__evt.data);
				__evt.cancel();
			}else if(__evt.message.equals("set_tween") == true){
				color.tween = (Tween)(__evt.data);
				__evt.cancel();
			}else if(__evt.message.equals("set_throw_global_events") == true){
				color.throwGlobalEvents = (Boolean)(__evt.data);
				__evt.cancel();
			}
		}
	}

}
