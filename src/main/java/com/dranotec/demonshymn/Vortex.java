package com.dranotec.demonshymn;

import com.dranotec.core.BoltObject;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.Engine;
import com.dranotec.core.Event;
import com.dranotec.core.Sprite;

/**
 * After-image trail (e.g. "boost_trail"): a component that, for its lifetime,
 * leaves tinted copies of its parent's current sprite frame behind it.
 */
public final class Vortex extends BoltObject {
	/** Lifetime left. */
	private float remaining;
	/** Tint of the copies (r, g, b, a). */
	private float[] tint;
	/** true: the copies fade out. */
	private boolean fade;
	/** true: the copies move with the parent; false: they stay where they were left. */
	private boolean attached;
	/** Time between two copies; each copy lasts as long as the whole trail. */
	private float interval;
	private float life;
	private float timer;

	public Vortex(String name, float time, float[] tint, boolean fade, boolean attached, int copies) {
		super(name);
		remaining = time;
		this.tint = tint;
		this.fade = fade;
		this.attached = attached;
		life = time;
		interval = time / copies;
		timer = 0;
	}

	@Override
	public void step(float dt) {
		super.step(dt);
		remaining -= dt;
		if (remaining < 0) {
			kill();
			return;
		}
		timer -= dt;
		if (timer <= 0) {
			timer += interval;
			leaveCopy();
		}
	}

	/** Leaves one tinted copy of the parent's current frame. */
	private void leaveCopy() {
		DrawableObject owner = (DrawableObject)getParent();
		Sprite sprite = owner.graphics.currentSprite;
		if (sprite == null) return;
		DrawableObject copy = DrawableObject.obtain(name + "_copy");
		copy.graphics.setAsset(sprite.getAsset());
		copy.graphics.currentSprite.stopAt(sprite.getCurrentFrameIndex());
		copy.color.setColor(tint[0], tint[1], tint[2], tint[3]);
		if (fade) {
			copy.color.tweenTo(tint[0], tint[1], tint[2], 0, life, EasingType.CONSTANT);
		}
		Event.attachLifeTimer(copy, life);
		if (attached) {
			copy.location.set(0, 0, -0.1f);
			owner.embed(copy);
		}
		else {
			copy.scale.set(owner.scale.getX(), owner.scale.getY());
			copy.rotation.setValue(owner.rotation.getValue());
			copy.location.set(owner.location.getX(), owner.location.getY(), owner.location.getZ() - 0.1f);
			Engine.stage.add(copy);
		}
	}
}
