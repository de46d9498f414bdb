/*
 * Builds a black credits screen once per scene instance. It starts the credits music, resets the
 * camera, and stacks a background, a heading, a block of credit lines and an initially invisible
 * "press enter" prompt onto the shared stage. The text asset's first item, when available, is
 * added as the sound credit. After setup, onEnter fades the prompt in. Releasing Enter fades the
 * music and runs the transition to the title scene, and onExit stops that music by name.
 */
package com.dranotec.princess;

import com.dranotec.core.Engine;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.FileMode;
import com.dranotec.core.Asset;
import com.dranotec.core.EventType;
import com.dranotec.core.Scene;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.TextLabel;
import com.dranotec.core.Tween;
import com.dranotec.core.FinishPolicy2;
import com.dranotec.core.EasingType;

public final class CreditsScene extends Scene {
	private DrawableObject sprite;
	private boolean done;
	
	public CreditsScene() {
		super("SceneGameOver");
		
		clearColor.setColor(0.0f, 0.0f, 0.0f, 1.0f);
	}
	
	@Override
	public void initialize() {
		// Returning early keeps a re-entered instance from adding a second set of stage objects
		// and starting the music again.
		if (initialized) {
			return;
		}
		
		super.initialize();
		
		Asset creditsStringData = Asset.loadData("sound/sound_credits.txt", FileMode.RELATIVE);

		// Secondary music
		SoundPlayer.play2(SoundPlayer.create("credits_bgm", Asset.load("sound/credits_bgm")));
		
		// Reset the camera
		Engine.mainCamera.location.xLimit = null;
		Engine.mainCamera.location.yLimit = null;
		Engine.mainCamera.location.set(0.0f, 0.0f);
		Engine.mainCamera.reset();
		
		DrawableObject bg = DrawableObject.obtain("bg");
		bg.graphics.setAsset(Asset.load("gfx/ui/logo/bg"));
		bg.location.set(0.0f, 0.0f, -100.0f);
		bg.color.setColor(1.0f, 1.0f, 1.0f, 1.0f);
		Engine.stage.add(bg);
		
		TextLabel creditsText = new TextLabel("credits_text",
			Asset.load("fnt/xolonium"));
		creditsText.setText("Credits");
		creditsText.location.set(0.0f, -400.0f);
		Engine.stage.add(creditsText);
		
		TextLabel subtext = new TextLabel("subtext",
			Asset.load("fnt/xolonium"));
		// An asset that still needs reloading counts as having no text, so the credits fall back
		// to the shorter version without a sound line.
		String soundText = creditsStringData.isNeedsReload() ? null : (String)creditsStringData.getItem(0);
		// Multi-line entries get a leading newline so they start on their own line under "Sound: "
		// instead of running on after the label.
		if (soundText != null && soundText.contains("\n")) {
			soundText = "\n"+soundText;
		}
		if (soundText != null) {
			subtext.setText(
				"Project lead: Alex Harrow"+
				"\n \n"+
				"Graphics: Jamie Lindqvist"+
				"\n \n"+
				"Programming: Sam Ortega"+
				"\n \n"+
				"Sound: "+soundText);
		} else {
			subtext.setText(
				"Project lead: Alex Harrow"+
				"\n \n"+
				"Graphics: Jamie Lindqvist"+
				"\n \n"+
				"Programming: Sam Ortega");
		}
		// Shrink the text until it fits
		while (subtext.getScaledWidth() > 1920.0f) {
			subtext.scale.shrink(-0.01f, -0.01f);
		}
		while (subtext.getScaledHeight() > 650.0f) {
			subtext.scale.shrink(-0.01f, -0.01f);
		}
		Engine.stage.add(subtext);
		
		DrawableObject continueText = DrawableObject.obtain("continue_text");
		continueText.graphics.setAsset(Asset.load("gfx/ui/press_enter_to_continue"));
		// The heading sits at y -400, so the prompt lands at y 400.
		continueText.location.set(0.0f, creditsText.location.getY() + 800.0f);
		// Alpha starts at 0 and is raised in onEnter; the REVERSE policy makes that fade run back
		// when it completes instead of stopping.
		continueText.color.setColor(1.0f, 1.0f, 1.0f, 0.0f);
		continueText.color.tween = new Tween();
		continueText.color.tween.finishPolicy = FinishPolicy2.REVERSE;
		Engine.stage.add(continueText);
		// Flushing the stage queues here puts the prompt on the stage before onEnter looks it up
		// by name.
		Engine.stage.flushQueues();
	}
	
	@Override
	protected void onEnter() {
		Engine.stage.find("continue_text").color.tweenTo(1.0f, 1.0f, 1.0f, 1.0f, 0.5f, EasingType.HERMITE);
	}
	
	@Override
	protected void onExit() {
		SoundPlayer.stopByName("credits_bgm");
	}
	
	@Override
	public void handleEvent(final Event m) {
		// Acts only on the key release. The music fades over 1 second while the transition starts,
		// and cancelling keeps the event from reaching the base handler.
		if (m.type == EventType.KEYBOARD && m.message.equals("enter_up")) {
			final SoundPlayer bgm = SoundPlayer.find("credits_bgm");
			if (bgm != null) {
				bgm.fadeTo(0.0f, 1.0f, EasingType.CONSTANT);
			}
			UiHelper.runTransition(new TitleScene(), false);
			m.cancel();
		}
		// Anything not handled above falls through to the base scene handling.
		if (!m.isConsumed()) {
			super.handleEvent(m);
		}
	}
}
