/*
 * On each "draw_start" event, draws the target a second time with the parent's color, location,
 * rotation, scale and origin, then puts the target's own values back. The target appears at the
 * parent's pose without being moved. Initialization runs at most once and makes the parent handle
 * draw events and forward them here.
 */
package com.dranotec.core;

public final class MirrorDraw extends BoltObject {
	private DrawableObject target;
	private boolean drawn;

	public MirrorDraw(DrawableObject target) {
		super("CMirrorDraw");
		this.target = target;
	}

	public final void initialize() {		
		if(this.initialized) {
			return;
		}

		super.initialize();
		((DrawableObject) this.parent).handleDrawEvent = true;
		((DrawableObject) this.parent).throwEventsToComponents = true;
	}

	public final void handleEvent(Event event) {
		// Any event with this message triggers the draw, whatever its type.
		if(event.message.equals("draw_start")) {
			DrawableObject t_parent = (DrawableObject) this.parent;
			Location temp_location = this.target.location;
			Rotation temp_rotation = this.target.rotation;
			Scale temp_scale = this.target.scale;
			Location temp_origin = this.target.origin;
			BoltColor temp_color = this.target.color;

			// copy in the parent object's values
			this.target.color = t_parent.color;
			// The parent's objects are assigned by reference, so the restore below must follow the
			// draw, or the target keeps the parent's objects.
			this.target.location = t_parent.location;
			this.target.rotation = t_parent.rotation;
			this.target.scale = t_parent.scale;
			this.target.origin = t_parent.origin;

			// The mirrored copy is always drawn with the main camera.
			this.target.draw(Engine.mainCamera);

			this.target.color = temp_color;
			this.target.location = temp_location;
			this.target.rotation = temp_rotation;
			this.target.scale = temp_scale;
			this.target.origin = temp_origin;

			event.markDirty();
		}
	}
}
