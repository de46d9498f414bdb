/*
 * A child effect that keeps its EnemyActor parent invincible and touchable for a set time,
 * toggling the parent's visibility at most once per frame so it blinks. When the time runs out it
 * kills itself. dispose then clears invincibility, leaves the parent visible and makes it
 * untouchable.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.BoltObject;
import com.dranotec.engine.Core;
import com.dranotec.engine.DrawableObject;

/**
 * Keeps the parent invincible for a while, making it blink every frame.
 */

public final class InvincibilityEffect extends BoltObject {
	private float timeLeft;
	private int lastBlink;
	private boolean blinking;

	public InvincibilityEffect(float time) {
		super("CInvincibility");
		timeLeft = time;
		lastBlink = -1;
		blinking = false;
	}

	@Override
	public final void initialize() {
		if (initialized) { return; }
		super.initialize();
		((EnemyActor)getParent()).invincible = true;
		((EnemyActor)getParent()).isTouchable = true;
	}

	@Override
	public final void dispose() {
		((EnemyActor)getParent()).invincible = false;
		((DrawableObject)getParent()).isInvisible = false;
		super.dispose();
		((EnemyActor)getParent()).isTouchable = false;
	}

	@Override
	public final void step(float elapsed) {
		super.step(elapsed);
		// Example: a time of 2.0 with steps of 0.5 blinks three times and kills on the fourth
		// step, because zero no longer counts as time left.
		timeLeft -= elapsed;
		if (timeLeft > 0) {
			((EnemyActor)getParent()).invincible = true;
			// lastBlink stops a second step within the same frame from toggling the visibility
			// back.
			if (lastBlink != Core.getFrameCount()) {
				lastBlink = Core.getFrameCount();
				((DrawableObject)getParent()).isInvisible = !((DrawableObject)getParent()).isInvisible;
			}
		} else {
			kill();
		}
	}
}
