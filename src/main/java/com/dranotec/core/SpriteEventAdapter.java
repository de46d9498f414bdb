/*
 * Exposes a SpriteHolder's current sprite and global-events flag through events. Getter messages
 * write the answer into event.data and setter messages read from it. Each handled message cancels
 * the event.
 */
package com.dranotec.core;

public final class SpriteEventAdapter extends BoltObject {
	
	private SpriteHolder spriteHolder;
	
	public SpriteEventAdapter( SpriteHolder spriteHolder ) {
		super( "event_adapter" );
		this.spriteHolder = spriteHolder;
		// Matches the tag name SpriteHolder.save writes.
		type = "GraphicsHolder";
	}
	
	@Override
	public final void handleEvent( Event event ) {
		
		if ( event.type == EventType.GETTER ) {
			if ( event.message.equals( "get_sprite" ) ) {
				event.data = spriteHolder.currentSprite;
				event.cancel();
			}
			else if ( event.message.equals( "get_current_sprite" ) ) {
				event.data = spriteHolder.currentSprite != null ? spriteHolder.currentSprite.name : null;
				event.cancel();
			}
			else if ( event.message.equals( "get_throw_global_events" ) ) {
				event.data = spriteHolder.throwGlobalEvents;
				event.cancel();
			}
		}
		else if ( event.type == EventType.SETTER ) {
			if ( event.message.equals( "set_current_sprite" ) ) {
				// This assigns directly and skips playAnimation, so locked bounding boxes are not
				// refreshed. Data of another type throws ClassCastException.
				spriteHolder.currentSprite = (Sprite)event.data;
				event.cancel();
			}
			else if ( event.message.equals( "set_throw_global_events" ) ) {
				// Unboxing null data throws NullPointerException.
				spriteHolder.throwGlobalEvents = (Boolean)event.data;
				event.cancel();
			}
		}
		
	}
	
}
