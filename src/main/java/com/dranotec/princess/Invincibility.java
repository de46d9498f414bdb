package com.dranotec.princess;

import com.dranotec.drawable.DrawableObject;
import com.dranotec.drawable.Element;
import com.dranotec.platform.Engine;

/**
 * Acts as a timer during which an Enemy is invincible.
 * When the timer runs out, invincibility ends.
 *
 */
public final class Invincibility extends Element {

	/**
	 * The owner must be an Enemy, or the casts throw ClassCastException.
	 */
	private float timeLeft;
	private int blinkPhase;
	public boolean removeOnEnd;

	public Invincibility(float time) {
		super("CInvincibility");
		timeLeft = time;
		blinkPhase = -1;
		removeOnEnd = false;
	}

	@Override
	public final void update() {
		if (disposed) {
			return;
		}

		super.update();

		// When removeOnEnd is true, this element never touches the invincible flag.
		if (!removeOnEnd) {
			((Enemy)getOwner()).invincible = true;
		}
		((Enemy)getOwner()).isClickable = true;
	}

	@Override
	public final void dispose() {
		// The owner is forced visible so a blink cannot leave it hidden.
		if (!removeOnEnd) {
			((Enemy)getOwner()).invincible = false;
		}
		((DrawableObject)getOwner()).isInvisible = false;
		super.dispose();
		((Enemy)getOwner()).isClickable = false;
	}

	@Override
	public final void tick(float delta) {
		super.tick(delta);

		timeLeft -= delta;
		if (timeLeft > 0) {
			if (!removeOnEnd) {
				((Enemy)getOwner()).invincible = true;
			}

			// toggle visibility once per frame to make the owner blink
			if (blinkPhase != Engine.getFrame()) {
				// Keying the toggle on the frame number limits it to once per frame, even with
				// several ticks in that frame.
				blinkPhase = Engine.getFrame();
				((DrawableObject)getOwner()).isInvisible = !((DrawableObject)getOwner()).isInvisible;
			}
		} else {
			destroy();
		}
	}

}
