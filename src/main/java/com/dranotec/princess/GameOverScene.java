/*
 * Shows a game-over screen with its own music, a red-tinted background, a title, a pulsing prompt
 * and a player sprite that turns and bobs. The first Enter release starts a retry sequence: the
 * texts fade, the background turns white, and the player jumps. A chain of three triggers, each
 * fired by "reached_target_location", then drops the player back down, runs it off the right edge,
 * and sends "goto_gameplay" back to this scene. This scene then transitions to gameplay. The
 * player field is shared between initialize and handleEvent, so initialize must run before Enter
 * is handled.
 */
package com.dranotec.princess;

import com.dranotec.particle.Generator;
import com.dranotec.particle.Gravity;
import com.dranotec.particle.ParticleSystem;
import com.dranotec.core.Engine;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.Asset;
import com.dranotec.core.EventType;
import com.dranotec.core.Scene;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.Trigger;
import com.dranotec.core.Tween;
import com.dranotec.core.HandlePolicy;
import com.dranotec.core.Scope;
import com.dranotec.core.FinishPolicy2;
import com.dranotec.core.EasingType;
import com.dranotec.core.Velocity;

public final class GameOverScene extends Scene {
	private DrawableObject player;
	private boolean retrying;
	
	public GameOverScene() {
		super("SceneGameOver");
		
		clearColor.setColor(0.0f, 0.0f, 0.0f, 1.0f);
		// Set true on the first accepted Enter so later presses cannot rebuild the retry sequence.
		retrying = false;
	}
	
	@Override
	public void initialize() {
		if (initialized) {
			return;
		}
		
		super.initialize();
		
		// Substitute music
		SoundPlayer.stopAll();
		SoundPlayer.play2(SoundPlayer.create("game_over_bgm", Asset.load("sound/game_over_bgm")));
		
		// Reset the camera
		Engine.mainCamera.location.xLimit = null;
		Engine.mainCamera.location.yLimit = null;
		Engine.mainCamera.location.set(0.0f, 0.0f);
		Engine.mainCamera.reset();
		
		DrawableObject bg = DrawableObject.obtain("bg");
		bg.graphics.setAsset(Asset.load("gfx/ui/logo/bg"));
		bg.location.set(0.0f, 0.0f, -100.0f);
		// Full red with reduced green and blue gives the red tint; the retry tweens it to white.
		bg.color.setColor(1.0f, 0.25f, 0.25f, 1.0f);
		Engine.stage.add(bg);
		
		DrawableObject gameOverText = DrawableObject.obtain("game_over_text");
		gameOverText.graphics.setAsset(Asset.load("gfx/ui/game_over"));
		gameOverText.location.set(0.0f, -200.0f);
		Engine.stage.add(gameOverText);
		
		DrawableObject continueText = DrawableObject.obtain("continue_text");
		continueText.graphics.setAsset(Asset.load("gfx/ui/press_enter_to_continue"));
		// With the title at y -200, the prompt sits at y 400.
		continueText.location.set(0.0f, gameOverText.location.getY() + 600.0f);
		continueText.color.setColor(1.0f, 1.0f, 1.0f, 0.0f);
		continueText.color.tween = new Tween();
		continueText.color.tween.finishPolicy = FinishPolicy2.REVERSE;
		Engine.stage.add(continueText);
		
		player = DrawableObject.obtain("player");
		player.graphics.setAsset(Asset.load("gfx/actor/player/surprised"));
		// The first run frame doubles as the still "jump" pose.
		player.graphics.setResource("jump", Asset.load("gfx/actor/player/run/frame0000"));
		player.graphics.setResource("run", Asset.load("gfx/actor/player/run"));
		// Starts 300 below the title (y 100), at depth 1.
		player.location.set(0.0f, gameOverText.location.getY() + 300.0f, 1.0f);
		// The negative rotation velocity keeps the sprite turning until the retry zeroes it.
		player.rotation.velocity.setX(-1.5f);
		player.origin.translate(0.0f, 40.0f);
		// Moves the player from y 100 to y 200 over 5 seconds; REVERSE sends it back each time,
		// giving a slow bob.
		player.location.tweenTo(0.0f, gameOverText.location.getY() + 400.0f, 1.0f, 5.0f, EasingType.HERMITE);
		player.location.tween.finishPolicy = FinishPolicy2.REVERSE;
		Engine.stage.add(player);
	}
	
	@Override
	protected void onEnter() {
		Engine.stage.find("continue_text").color.tweenTo(1.0f, 1.0f, 1.0f, 1.0f, 0.5f, EasingType.HERMITE);
	}
	
	@Override
	protected void onExit() {
		SoundPlayer.stopAll();
	}
	
	@Override
	public void handleEvent(final Event m) {
		// The retrying guard matters because a second pass would add triggers with the same names
		// and a second sparkle system.
		if (m.type == EventType.KEYBOARD && m.message.equals("enter_up") && !retrying) {
			retrying = true;
			// Get rid of the gameover music
			final SoundPlayer bgm = SoundPlayer.find("game_over_bgm");
			if (bgm != null) {
				bgm.fadeTo(0.0f, 0.5f, EasingType.CONSTANT);
			}
			SoundPlayer.play2(SoundPlayer.create("retry", Asset.load("sound/retry")));
			
			// Fade out the texts and brighten the background
			Engine.stage.find("game_over_text").color.tweenTo(1.0f, 1.0f, 1.0f, 0.0f, 0.25f, EasingType.CONSTANT);
			Engine.stage.find("continue_text").color.tweenTo(1.0f, 1.0f, 1.0f, 0.0f, 0.25f, EasingType.CONSTANT);
			// Without NONE, the reversing policy set in initialize would bring the prompt back
			// into view after this fade-out.
			Engine.stage.find("continue_text").color.tween.finishPolicy = FinishPolicy2.NONE;
			Engine.stage.find("bg").color.tweenTo(1.0f, 1.0f, 1.0f, 1.0f, 0.25f, EasingType.CONSTANT);
			
			// make the player jump up in the air and do the sparkly part
			SoundPlayer.play2(SoundPlayer.create("jump", Asset.load("sound/player_jump")));
			player.graphics.playAnimation("jump");
			player.rotation.setValue(0.0f);
			player.rotation.velocity.setX(0.0f);
			// Dropping the bob's REVERSE policy lets the jump tween end at its target instead of
			// turning back.
			player.location.tween.finishPolicy = FinishPolicy2.NONE;
			// Jumps 300 units toward negative y (up) over 0.5 seconds, easing out.
			player.location.tweenTo(0.0f, player.location.getY() - 300.0f, player.location.getZ(), 0.5f, EasingType.EASEOUT);
			// Fires at the jump's peak. It eases the player back to the y and z read while the
			// trigger is built, then enables "move_right" so the next arrival continues the chain.
			player.addTrigger(new Trigger("fall",
				new Event(player, EventType.GAME, "reached_target_location"),
				new Event[] {
					new Event(player, EventType.GAME, "location.tweenTo", new Object[]{0.0f, player.location.getY(), player.location.getZ(), 0.5f, EasingType.EASEIN}),
					new Event(player, EventType.GAME, "enable_trigger", "move_right")
				},
				Scope.LOCAL));
			player.getTrigger("fall").handlePolicy = HandlePolicy.CATCH;
			// Disabled until "fall" enables it. Its target x is the camera's right edge plus half
			// the sprite width, so the sprite ends just off screen after 1.5 seconds of the run
			// animation.
			player.addTrigger(new Trigger("move_right",
				new Event(player, EventType.GAME, "reached_target_location"),
				new Event[] {
					new Event(player, EventType.GAME, "location.tweenTo", new Object[]{Engine.mainCamera.getMaxX() + player.getScaledWidth()/2.0f, player.location.getY(), player.location.getZ(), 1.5f, EasingType.CONSTANT}),
					new Event(player, EventType.GAME, "show_sprite", "run"),
					new Event(player, EventType.GAME, "enable_trigger", "finish")
				},
				Scope.LOCAL));
			player.getTrigger("move_right").enabled = false;
			player.getTrigger("move_right").handlePolicy = HandlePolicy.CATCH;
			// The last link, enabled by "move_right", sends "goto_gameplay" to this scene, where
			// the branch below handles it.
			player.addTrigger(new Trigger("finish",
				new Event(player, EventType.GAME, "reached_target_location"),
				new Event(this, EventType.GAME, "goto_gameplay"),
				Scope.TARGET));
			player.getTrigger("finish").enabled = false;
			player.getTrigger("finish").handlePolicy = HandlePolicy.CATCH;
			// Starts the automatic movement
			player.location.getPosition();
			
			// Create the sparkle particle system
			final ParticleSystem sparkleSystem = new ParticleSystem("sparkle_psys");
			sparkleSystem.location.set(0.0f, 0.0f, player.location.getZ());
			Engine.stage.add(sparkleSystem);
			// Each sparkle's inner sprite grows from 0.1 toward 1.5 by 0.8 every 0.1 seconds,
			// restarting each time. Its origin also swings between -10 and 10, which makes it
			// jitter.
			DrawableObject subparticle = DrawableObject.obtain("sparkle_part");
			subparticle.graphics.setAsset(Asset.load("gfx/fx/sparkle"));
			subparticle.scale.set(0.1f, 0.1f);
			subparticle.scale.tweenTo(1.5f, 0.8f, 0.1f, EasingType.CONSTANT);
			subparticle.scale.tween.finishPolicy = FinishPolicy2.REPEAT;
			subparticle.origin.set(-10.0f, 0.0f, 0.0f);
			subparticle.origin.tweenTo(10.0f, 0.0f, 0.0f, 0.1f, EasingType.CONSTANT);
			subparticle.origin.tween.finishPolicy = FinishPolicy2.REVERSE;
			// The outer particle carries the jittering sprite and shrinks from 0.75 to 0 over 0.75
			// seconds, within its 1-second life.
			DrawableObject particle = DrawableObject.obtain("sparkle_part");
			particle.embed(subparticle);
			particle.scale.set(0.75f, 0.75f);
			particle.scale.tweenTo(0.0f, 0.0f, 0.75f, EasingType.CONSTANT);
			particle.removeIfOffscreen = true;
			particle.isCullingEnabled = true;
			particle.boundsLocked = true;
			particle.rotation.matchVelocity = true;
			
			final Generator generator = new Generator("gen", particle);
			generator.life.setValue(0.0f);
			generator.life.setDelta(0.0f);
			// Eight sparkles are made per burst, or 4 when the "particle_amount" setting is "low".
			generator.amount = 8.0f;
			if (Engine.settings.getAttribute("particle_amount").equals("low")) {
				generator.amount /= 2;
			}
			generator.isInstant = true;
			generator.particleLife = 1.0f;
			// Sparkles launch at 950 along x before direction randomization and slow by the 0.89
			// decay factor.
			generator.initialVelocity.setXY(950.0f, 0.0f);
			generator.initialVelocity.decay = 0.89f;
			generator.useEvenSpread = true;
			generator.randomizeDirection = 1.0f;
			generator.randomizeInitialVelocity = 0.25f;
			generator.location.set(0.0f, 0.0f, player.location.getZ());
			// Anchoring to the player makes the burst come from the sprite wherever it has moved.
			generator.anchor = player;
			sparkleSystem.addObject(generator);
			
			// Pulls toward positive y, which is down the screen here, since the jump's negative
			// offset moves the player up.
			final Gravity gravity = new Gravity("gravity", Velocity.of(0.0f, 50.0f));
			gravity.acceleration.add(0.0f, 750.0f);
			sparkleSystem.addObject(gravity);
			
			m.cancel();
		}
		// Sent by the "finish" trigger once the player has run off screen.
		if (m.type == EventType.GAME && m.message.equals("goto_gameplay")) {
			UiHelper.runTransition(new GameplayScene(), false);
			
			m.cancel();
		}
		if (!m.isConsumed()) {
			super.handleEvent(m);
		}
	}
}
