package com.dranotec.princess;

import com.dranotec.drawable.Engine;
import com.dranotec.drawable.DrawableObject;
import com.dranotec.drawable.Message;
import com.dranotec.drawable.PathType;
import com.dranotec.drawable.Resource;
import com.dranotec.drawable.Severity;
import com.dranotec.drawable.Scene;
import com.dranotec.drawable.Sound;
import com.dranotec.drawable.TextObject;
import com.dranotec.drawable.SceneManager;
import com.dranotec.drawable.LoopMode;
import com.dranotec.drawable.Easing;

public final class CreditsScene extends Scene {
	private DrawableObject sprite;
	private boolean done;
	
	public CreditsScene() {
		super("SceneGameOver");
		
		backgroundColor.set(0.0f, 0.0f, 0.0f, 1.0f);
	}
	
	@Override
	public void load() {
		if (loaded) {
			return;
		}
		
		super.load();
		
		Resource creditsStringData = Resource.load("sound/sound_credits.txt", PathType.RELATIVE);

		// Secondary music
		Sound.play(Sound.load("credits_bgm", Resource.get("sound/credits_bgm")));
		
		// Reset the camera
		Engine.camera.location.followTarget = null;
		Engine.camera.location.followBounds = null;
		Engine.camera.location.setXY(0.0f, 0.0f);
		Engine.camera.reset();
		
		DrawableObject bg = DrawableObject.obtain("bg");
		bg.graphics.setDefaultSprite(Resource.get("gfx/ui/logo/bg"));
		bg.location.setXYZ(0.0f, 0.0f, -100.0f);
		bg.color.set(1.0f, 1.0f, 1.0f, 1.0f);
		Engine.scene.add(bg);
		
		TextObject creditsText = new TextObject("credits_text",
			Resource.get("fnt/xolonium"));
		creditsText.setText("Credits");
		creditsText.location.setXY(0.0f, -400.0f);
		Engine.scene.add(creditsText);
		
		TextObject subtext = new TextObject("subtext",
			Resource.get("fnt/xolonium"));
		String soundText = (String)creditsStringData.getEntry(0);
		if (soundText.contains("\n")) {
			soundText = "\n"+soundText;
		}
		if (!creditsStringData.isEmpty()) {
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
		while (subtext.getWidth() > 1920.0f) {
			subtext.scale.addXY(-0.01f, -0.01f);
		}
		while (subtext.getHeight() > 650.0f) {
			subtext.scale.addXY(-0.01f, -0.01f);
		}
		Engine.scene.add(subtext);
		
		DrawableObject continueText = DrawableObject.obtain("continue_text");
		continueText.graphics.setDefaultSprite(Resource.get("gfx/ui/press_enter_to_continue"));
		continueText.location.setXY(0.0f, creditsText.location.getY() + 800.0f);
		continueText.color.setCurrent(1.0f, 1.0f, 1.0f, 0.0f);
		continueText.color.tween.loopMode = LoopMode.REVERSE;
		Engine.scene.add(continueText);
		Engine.scene.refresh();
	}
	
	@Override
	protected void onEnter() {
		Engine.scene.find("continue_text").color.fadeTo(1.0f, 1.0f, 1.0f, 1.0f, 0.5f, Easing.HERMITE);
	}
	
	@Override
	protected void onExit() {
		Sound.stop("credits_bgm");
	}
	
	@Override
	public void handleEvent(final Message m) {
		if (m.type == Severity.KEYBOARD && m.name.equals("enter_up")) {
			final Sound bgm = Sound.get("credits_bgm");
			if (bgm != null) {
				bgm.fadeTo(0.0f, 1.0f, Easing.CONSTANT);
			}
			SceneManager.setScene(new TitleScene(), false);
			m.consume();
		}
		if (!m.isConsumed()) {
			super.handleEvent(m);
		}
	}
}
