/*
 * Fades a full-screen black box over the old scene, swaps to the new scene once the box is opaque,
 * then fades the box out and finishes. The constructor starts the fade-in tween. start raises the
 * transition's layer and registers for GUI messages. update polls the box's alpha each frame,
 * first to move from fade-in to fade-out and then to finish.
 */
package com.dranotec.princess;

import com.dranotec.drawable.Engine;
import com.dranotec.drawable.DrawableObject;
import com.dranotec.drawable.Message;
import com.dranotec.drawable.Severity;
import com.dranotec.drawable.Scene;
import com.dranotec.drawable.SceneTransition;
import com.dranotec.drawable.Easing;
import com.dranotec.drawable.Asset;

import java.util.ArrayList;

public final class FadeTransition extends SceneTransition {
	private ArrayList boxes;
	private boolean fadingIn;
	private float duration = 1.5F;
	private int counter;
	private Easing easing;
	
	public FadeTransition(Scene scene1, Scene scene2,
			float duration, Easing easing) {
		super(scene1, scene2);
		this.easing = easing;
		this.duration = duration;
		fadingIn = true;
		boxes = new ArrayList<DrawableObject>();
		DrawableObject box = DrawableObject.obtain("box");
		box.graphics.setAsset(Asset.get("gfx/pixel"));
		box.scale.setXY(1920f, 1080f);
		box.color.setColor(0f, 0f, 0f, 0f);
		// The box fades in to opaque black over the given duration, and update waits for its alpha
		// to equal exactly 1 before swapping.
		box.color.fadeTo(0f, 0f, 0, 1f, duration, easing);
		addObject(box);
		boxes.add(box);
		((DrawableObject)boxes.get(0)).needsUpdate = true;
	}
	
	@Override
	public final void start() {
		// Returning early keeps the layer and listener setup from running a second time.
		if(started) {
			return;
		}
		super.start();
		Engine.root.getLayer(location.getZ()).zIndex = 1;
		Message.listen(this, Severity.GUI);
	}
	
	@Override
	public final void handleEvent(Message msg) {
		if(!msg.isConsumed()) {
			super.handleEvent(msg);
		}
	}
	
	@Override
	public final void update(float f) {
		super.update(f);
		if(fadingIn) {
			// Fully faded in: swap the scenes, then fade back out
			if(((DrawableObject)boxes.get(boxes.size() - 1)).color.alpha == 1f
					&& !waiting) {
				swapScenes();
				Engine.root.getLayer(location.getZ()).zIndex = 1;
				// Clearing the flag here means later frames only watch for the fade-out to reach
				// zero, so the swap runs once.
				fadingIn = false;
				((DrawableObject)boxes.get(0)).color.fadeTo(
						0f, 0f, 0f, 0f, duration, easing);
			}
		} else {
			if(((DrawableObject)boxes.get(boxes.size() - 1)).color.alpha <= 0f) {
				finish();
			}
		}
	}
}
