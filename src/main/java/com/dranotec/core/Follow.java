/*
 * Keeps its parent, which must be a DrawableObject, placed at the target's x and y position, with
 * each axis optionally negated, then scaled, then shifted by an offset, while the parent keeps its
 * own z. The position is recomputed on every step, on GAME "draw_start" events and on SYSTEM
 * "camera_follow_finish" events. Initialization makes the parent forward events to its components,
 * so this object receives them, and registers for SYSTEM events only when the target is a Stage.
 */
package com.dranotec.core;

public final class Follow extends BoltObject {
	private DrawableObject target;
	/**
	 * Offsets are TweenValue children rather than plain floats, and updatePosition reads their
	 * current value each time it runs.
	 */
	private TweenValue offsetX;
	private TweenValue offsetY;
	private boolean flipX = false;
	private boolean flipY = false;
	/**
	 * Scale is applied after the flip and before the offset; for example, target x 10 with flipX,
	 * scaleX 2 and offsetX 5 gives -10 * 2 + 5 = -15.
	 */
	private float scaleX = 1.0f;
	private float scaleY = 1.0f;
	private boolean following = true;

	private boolean smooth = false;
	private float margin = 0.0f;

	public Follow(DrawableObject target) {
		this("CFollow", target);
	}

	public Follow(String name, DrawableObject target) {
		this(name, target, 0.0f, 0.0f);
	}

	public Follow(String name, DrawableObject target, float offX, float offY) {
		super(name);
		this.target = target;
		this.offsetX = new TweenValue("offset_x", offX, null);
		this.addChild(this.offsetX);
		this.offsetY = new TweenValue("offset_y", offY, null);
		this.addChild(this.offsetY);
	}

	public Follow(String name, DrawableObject target, float offX, float offY, boolean flipX, boolean flipY) {
		this(name, target, offX, offY);
		
		this.flipX = flipX;
		this.flipY = flipY;
	}

	public final void initialize() {
		super.initialize();
		// This must run after a parent is attached; without forwarding, the parent would never
		// pass "draw_start" on to handleEvent.
		this.parent.throwEventsToComponents = true;

		if(this.target instanceof Stage) {
			this.ignoreSceneCheck = true;
			Event.register(this, EventType.SYSTEM);
		}
	}

	/**
	 * Moves the parent to the target's position, mirrored, scaled and offset as configured.
	 */
	private void updatePosition() {
		if(this.target != null) {
			// The parent's z is read here so the move changes only x and y.
			DrawableObject t_parent = (DrawableObject) this.parent;

			if(this.following) {
				float[] target_position = this.target.location.getPosition();
				((DrawableObject) this.parent).location.set(
					((this.flipX) ? -1 : 1) * target_position[0] * this.scaleX + this.offsetX.getValue(),
					((this.flipY) ? -1 : 1) * target_position[1] * this.scaleY + this.offsetY.getValue(),
					t_parent.location.getZ()
				);
			} else {
				((DrawableObject) this.parent).location.set(
					((this.flipX) ? -1 : 1) * this.target.location.getX() * this.scaleX + this.offsetX.getValue(),
					((this.flipY) ? -1 : 1) * this.target.location.getY() * this.scaleY + this.offsetY.getValue(),
					t_parent.location.getZ()
				);
			}
		}
	}

	public final void handleEvent(Event event) {
		if(event.type == EventType.GAME && event.message.equals("draw_start")) {
			this.updatePosition();
		}
		
		if(event.type == EventType.SYSTEM && event.message.equals("camera_follow_finish")) {
			this.updatePosition();
		}

		// Only unconsumed events go on to the base handler.
		if(!event.isConsumed()) {
			super.handleEvent(event);
		}
	}

	public final void step(float dt) {
		super.step(dt);

		this.updatePosition();		
	}
}
