/*
 * Answers getter and setter events for one Sprite by matching the event's message string against a
 * fixed set of property names. A getter copies the matching Sprite field into the event's data and
 * marks the event dirty. A setter casts the event's data, writes it into the field and cancels the
 * event. Each matched branch returns at once, and an unmatched message or any other event type
 * leaves the event unchanged.
 */
package com.dranotec.core;

public final class SpriteEventAdapter2 extends BoltObject {
   private Sprite sprite;

   public SpriteEventAdapter2(Sprite sprite_)
   {
		super("event_adapter");
		sprite = sprite_;
      type = "Sprite";
   }

   /** Handles a Sprite's events. */
   @Override
   public final void handleEvent(Event event)
   {
      // Only GETTER and SETTER events are looked at; every other event type passes through
      // untouched.
      if (event.type == EventType.GETTER)
      {
         if (event.message.equals("get_name"))
         {
				event.data = sprite.name;
	         event.markDirty();
	         return;
         }
         if (event.message.equals("get_asset"))
         {
				// The asset's name is returned rather than the Asset itself, matching set_asset,
				// which takes a name and loads it.
				event.data = sprite.asset.getName();
	         event.markDirty();
	         return;
         }
         if (event.message.equals("get_is_playing"))
         {
            event.data = sprite.playing;
            event.markDirty();
      		return;
         }
         if (event.message.equals("get_current_frame"))
         {
            event.data = sprite.currentFrame;
            event.markDirty();
      		return;
         }
         if (event.message.equals("get_is_looping"))
         {
            event.data = sprite.looping;
            event.markDirty();
      		return;
         }
         if (event.message.equals("get_play_speed"))
         {
            event.data = sprite.playSpeed;
            event.markDirty();
      		return;
         }
         if (event.message.equals("get_advance_on_draw"))
         {
            event.data = sprite.advanceOnDraw;
            event.markDirty();
      		return;
         }
         if (event.message.equals("get_throw_global_events"))
         {
            event.data = sprite.broadcast;
            event.markDirty();
			      return;
         }
      }
      else if (event.type == EventType.SETTER)
      {
         if (event.message.equals("set_name"))
         {
				sprite.name = (String)event.data;
            event.cancel();
            return;
         }
         if (event.message.equals("set_asset"))
         {
				// The owner is saved before copyInto and put back after it, so swapping the asset
				// keeps the sprite under the same owner; that owner's transformDirty flag is then
				// cleared.
				com.dranotec.core.DrawableObject owner = sprite.owner;
				Sprite.create(sprite.name, Asset.load((String)event.data)).copyInto(sprite);
				sprite.owner = owner;
            if (owner != null) owner.transformDirty = false;
				event.cancel();
            return;
         }
         if (event.message.equals("set_is_playing"))
         {
				// The cast unboxes event.data, so it must be a Boolean; null or another type
				// throws instead of being ignored.
				sprite.playing = (Boolean)event.data;
			   event.cancel(); 
         return;
         }
         if (event.message.equals("set_current_frame"))
         {
         	// The frame value must arrive as a Float, not an Integer, or the cast throws.
         	sprite.currentFrame = (Float)event.data;
         	event.cancel();
		   	return;
         }
         if (event.message.equals("set_is_looping"))
         {
         	sprite.looping = (Boolean)event.data;
         	event.cancel();
		   	return;
         }
         if (event.message.equals("set_play_speed"))
         {
         	sprite.playSpeed = (Float)event.data;
            event.cancel();
   	      return;
         }
         if (event.message.equals("set_advance_on_draw"))
         {
         	sprite.advanceOnDraw = (Boolean)event.data;
            event.cancel();
		   	return;
         }
         if (event.message.equals("set_throw_global_events"))
         {
         	sprite.broadcast = (Boolean)event.data;
            event.cancel();
			   return;
         }
      }
   }
}
