/*
 * Exposes one Rotation's fields by name through getter and setter events. A GETTER event receives
 * the field in its data and is marked dirty; a SETTER event writes the field straight from its
 * data and then invalidates the rotation's node.
 */
package com.dranotec.core;

public final class RotationEventAdapter extends BoltObject {

	private Rotation rotation;

	public RotationEventAdapter(final Rotation rotation) {
		super("event_adapter");
		this.rotation = rotation;
		this.type = "Rotation";
	}

	@Override
	public final void handleEvent(final Event event) {
		if (event.type == EventType.GETTER) {
			if (event.message.equals("get_x")) {
				event.data = this.rotation.value;
				event.markDirty();
				return;
			}
			if (event.message.equals("get_x_limit")) {
				event.data = this.rotation.limit;
				event.markDirty();
				return;
			}
			if (event.message.equals("get_velocity")) {
				event.data = this.rotation.velocity;
				event.markDirty();
				return;
			}
			if (event.message.equals("get_tween")) {
				// Makes an empty Tween on demand, so get_tween always returns a tween.
				if (this.rotation.tween == null) {
					this.rotation.tween = new Tween();
				}
				event.data = this.rotation.tween;
				event.markDirty();
				return;
			}
			if (event.message.equals("get_match_velocity")) {
				event.data = this.rotation.matchVelocity;
				event.markDirty();
				return;
			}
			if (event.message.equals("get_match_velocity_offset")) {
				event.data = this.rotation.matchVelocityOffset;
				event.markDirty();
				return;
			}
			if (event.message.equals("get_throw_global_events")) {
				event.data = this.rotation.throwGlobalEvents;
				event.markDirty();
				return;
			}
		}
		else if (event.type == EventType.SETTER) {
			if (event.message.equals("set_x")) {
				// Setters assign fields directly, bypassing setValue, tweens and the limit; data
				// must be a boxed Float or Boolean of the matching kind, or the cast throws.
				this.rotation.value = (float) ((Float) event.data);
				event.cancel();
			}
			else if (event.message.equals("set_x_limit")) {
				this.rotation.limit = (Limit) event.data;
				event.cancel();
			}
			else if (event.message.equals("set_velocity")) {
				this.rotation.velocity = (Velocity) event.data;
				event.cancel();
			}
			else if (event.message.equals("set_tween")) {
				this.rotation.tween = (Tween) event.data;
				event.cancel();
			}
			else if (event.message.equals("set_match_velocity")) {
				this.rotation.matchVelocity = (boolean) ((Boolean) event.data);
				event.cancel();
			}
			else if (event.message.equals("set_match_velocity_offset")) {
				this.rotation.matchVelocityOffset = (float) ((Float) event.data);
				event.cancel();
			}
			else if (event.message.equals("set_throw_global_events")) {
				this.rotation.throwGlobalEvents = (boolean) ((Boolean) event.data);
				event.cancel();
			}
			// Runs after every SETTER event, whether or not its message matched, and needs the
			// rotation to have a node link.
			this.rotation.nodeLink.invalidate(ChangeKind.ROTATION);
		}
	}
}
