package com.dranotec.heli_robo;

import com.dranotec.engine.BoltObject;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.ResourceCache;

/*
 * Moves the parent's displacement randomly every step, up to the scale in each
 * direction. The displacement is reset to zero when this effect is disposed.
 */

public final class ShakeEffect extends BoltObject {
	public ShakeEffect(String name, float power) {
		super(name);
		scale = power;
	}

	@Override
	public final void dispose() {
		if (parent != null) {
			((DrawableObject)parent).displacement.set(0, 0);
		}
		super.dispose();
	}

	private float scale = 8.0f;

	private void setScale(float value) { scale = value; }
	private float isDisposed() { return scale; }
	
	private void getPropertyNames() {
		((DrawableObject)parent).displacement.set(0, 0);
	}
	
	@Override
	public final void step(float elapsed) {
		((DrawableObject)parent).displacement.set(ResourceCache.randomSigned() * scale, ResourceCache.randomSigned() * scale);
		super.step(elapsed);
	}

	@Override
	public final void handleEvent(Event event) {
		super.handleEvent(event);
	}
}
