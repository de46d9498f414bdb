/*
 * Title-screen drawable that runs a timed reveal and then starts gameplay. The constructor loads a
 * background and embeds two gradient bars, the two word sprites with white tint shaders, and a
 * transparent prompt. initialize starts its own fade-in and slides the bars in. handleEvent chains
 * the steps: its own reached_target_color reveals the first word, that word's reached_target_scale
 * reveals the second word and starts a one-second timer, and the timer's finish arms input and
 * pulses the prompt. Releasing enter or start then records the input mode in LevelManager and
 * dispatches goto_gameplay. draw renders everything into a 64x64 target and then draws that target
 * to the screen.
 */
package com.dranotec.demonshymn;

import com.badlogic.gdx.graphics.Texture;
import com.dranotec.core.Asset;
import com.dranotec.core.AssetType;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.Engine;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.FinishPolicy2;
import com.dranotec.core.Sprite;
import com.dranotec.core.Stage;
import com.dranotec.core.TextureTarget;
import com.dranotec.core.TintShader;
import com.dranotec.core.Timer;
import com.dranotec.heli_robo.InputType;

public final class LogoScreen extends DrawableObject {

	private TextureTarget frameBuffer;

	private DrawableObject gradientTop, gradientBottom, demons, hymn,
			pressStart;

	/**
	 * Stays false until press_start_timer_finish arrives, so earlier enter or start releases are
	 * ignored.
	 */
	private boolean ready = false;

	protected LogoScreen() {
		super("logo");

		graphics.setAsset(Asset.load("gfx/ui/logo/bg"));
		gradientTop = DrawableObject.obtain("gradient_top");
		gradientTop.graphics.setAsset(Asset.load("gfx/ui/logo/gradient_top"));
		// With a height of 16 the bar starts at y = -32 - 16 - 8 = -56, and initialize moves it to
		// -32 + 8 = -24. The bottom bar's start uses the top bar's height, but its target uses its
		// own.
		gradientTop.location.set(0, -32 - gradientTop.graphics.getHeight()
				- 8, 1);
		gradientTop.rendered = true;
		embed(gradientTop);

		gradientBottom = DrawableObject.obtain("gradient_bottom");
		gradientBottom.graphics.setAsset(Asset
				.load("gfx/ui/logo/gradient_bottom"));
		gradientBottom.location.set(0, 32 + gradientTop.graphics.getHeight()
				+ 8, 1);
		gradientBottom.rendered = true;
		embed(gradientBottom);

		demons = DrawableObject.obtain("demons");
		demons.graphics.setAsset(Asset.load("gfx/ui/logo/demons"));
		demons.location.set(0, 0, 2);
		demons.rendered = true;

		embed(demons);

		// handleEvent later fetches this shader by the child name CTintShader and tweens its tint
		// alpha from 1 to 0 over 1.
		TintShader shader = new TintShader(1, 1, 1, 1);
		shader.replace = true;
		demons.addChild(shader);

		hymn = DrawableObject.obtain("hymn");
		hymn.graphics.setAsset(Asset.load("gfx/ui/logo/hymn"));
		hymn.location.set(0, 0, 2);
		hymn.rendered = true;

		embed(hymn);

		shader = new TintShader(1, 1, 1, 1);
		shader.replace = true;
		hymn.addChild(shader);

		pressStart = DrawableObject.obtain("press_start");
		pressStart.graphics.setAsset(Asset.load("gfx/ui/logo/press_start"));
		pressStart.color.setColor(1, 1, 1, 0);
		pressStart.rendered = true;

		embed(pressStart);

		// Starts transparent; handleEvent starts the reveal on a reached_target_color event whose
		// source is this object.
		color.setColor(1, 1, 1, 0);

	}

	@Override
	public void initialize() {
		// The guard stops repeat calls from allocating a second target or registering for events
		// twice.
		if (initialized)
			return;
		super.initialize();

		// Nearest filtering keeps the 64x64 image blocky when it is drawn to the screen.
		frameBuffer = Engine.getCurrentScene().obtainHandle(64, 64);
		frameBuffer.getTexture().setFilter(Texture.TextureFilter.Nearest,
				Texture.TextureFilter.Nearest);

		color.tweenTo(1, 1, 1, 1, 0.5f, EasingType.CONSTANT);

		gradientTop.color.setColor(1, 1, 1, 0);
		gradientTop.color.tweenTo(1, 1, 1, 1, 6, EasingType.EASEOUT);

		gradientTop.location.tweenTo(0, -32
				+ gradientTop.graphics.getHeight() / 2, 1, 6, EasingType.EASEOUT);

		gradientBottom.color.setColor(1, 1, 1, 0);
		gradientBottom.color.tweenTo(1, 1, 1, 1, 6, EasingType.EASEOUT);

		gradientBottom.location.tweenTo(0, 32
				- gradientBottom.graphics.getHeight() / 2, 1, 6, EasingType.EASEOUT);

		demons.color.setColor(1, 1, 1, 0);

		hymn.color.setColor(1, 1, 1, 0);

		Event.register(this, EventType.KEYBOARD);
		Event.register(this, EventType.CONTROLLER);
	}

	@Override
	public void handleEvent(Event event) {

		if (event.message.equals("reached_target_color")
				&& event.source == this) {

			demons.color.setColor(1, 1, 1, 1);

			TintShader shader = (TintShader) demons.getChildNamed("CTintShader");
			shader.tint.tweenTo(1, 1, 1, 0, 1, EasingType.EASEIN);

			demons.scale.set(0, 1);
			demons.scale.tweenTo(1, 1, 0.5f, EasingType.EASEOUT);

			event.cancel();
		}

		// Checking the source means only the first word's scale event triggers this step, not the
		// second word's.
		if (event.message.equals("reached_target_scale")
				&& event.source == demons) {

			hymn.color.setColor(1, 1, 1, 1);

			TintShader shader = (TintShader) hymn.getChildNamed("CTintShader");
			shader.tint.tweenTo(1, 1, 1, 0, 1, EasingType.EASEIN);

			hymn.scale.set(0, 1);
			hymn.scale.tweenTo(1, 1, 0.5f, EasingType.EASEOUT);

			addChild(new Timer("press_start").setDuration(1));

			event.cancel();
		}

		if (event.message.equals("press_start_timer_finish")) {

			ready = true;

			pressStart.color.tweenTo(1, 1, 1, 1, 0.5f, EasingType.CONSTANT);
			// Set after tweenTo so it applies to the tween just started on the prompt's color.
			pressStart.color.tween.finishPolicy = FinishPolicy2.REVERSE;

			event.cancel();
		}

		if ((event.message.equals("enter_up") || event.message
				.equals("start_up"))
				&& ready) {

			// The key used decides the mode: enter_up means keyboard and start_up means
			// controller.
			if (event.message.equals("enter_up")) {
				LevelManager.inputMode = InputType.KEYBOARD;
			} else {
				LevelManager.inputMode = InputType.CONTROLLER;
			}

			Event.dispatch(new Event(null, EventType.GAME, "goto_gameplay"));
			event.cancel();
		}

		// Events that none of the steps above cancelled still reach the base handler.
		if (!event.isConsumed()) {
			super.handleEvent(event);
		}

	}

	@Override
	public void draw(Stage stage) {

		// Batches are ended around the switch of targets: the scene is drawn into frameBuffer,
		// then with the default target restored, the buffer is drawn as a manual texture asset
		// named "canvas".
		Engine.endAllBatches();

		// render world
		Engine.getCurrentScene().setActiveHandle(frameBuffer);
		Engine.beginBatch();

		super.draw(stage);

		Engine.endAllBatches();

		// render buffer
		Engine.getCurrentScene().setActiveHandle((TextureTarget) null);

		Engine.beginBatch();
		Sprite
				.drawFrame(Asset.createManual("canvas", AssetType.TEXTURE,
						frameBuffer), 0, 0, 0, 0, 1, -1, 0, 0, new float[] {
								1, 1, 1, 1 });
		Engine.endAllBatches();
	}

}
