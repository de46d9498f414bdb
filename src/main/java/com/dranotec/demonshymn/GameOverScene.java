/*
 * Shows the game-over screen and plays the retry sequence that leads back into gameplay.
 * initialize stops all sound, starts the game-over music, resets the camera and adds four named
 * objects to Engine.stage, and handleEvent later finds three of them by name, so those names must
 * stay in sync. The first enter release fades the texts, whitens the background, starts a jump and
 * a sparkle burst, and chains three triggers on the player. The last trigger sends goto_gameplay
 * back to this scene, which queues a transition to a new GameplayScene, and enterPressed keeps the
 * sequence from being built twice.
 */
package com.dranotec.demonshymn;

import com.dranotec.core.Asset;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Engine;
import com.dranotec.core.EasingType;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.FinishPolicy2;
import com.dranotec.core.HandlePolicy;
import com.dranotec.core.Scene;
import com.dranotec.core.Scope;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.Trigger;
import com.dranotec.core.Velocity;
import com.dranotec.core.particle.Generator;
import com.dranotec.core.particle.Gravity;
import com.dranotec.particle.ParticleSystem;

public final class GameOverScene extends Scene
{
	/**
	 * Set on the first enter release, so later releases skip the retry block and fall through to
	 * the parent handler.
	 */
	private boolean enterPressed;
	/**
	 * Kept in a field because handleEvent animates the player and hangs its triggers on it.
	 */
	private DrawableObject player;
	
	// Clear to black.
	public GameOverScene()
	{
		super("SceneGameOver");
		this.clearColor.set(0.0f, 0.0f, 0.0f, 1.0f);
		this.enterPressed = false;
	}

	@Override
	public void initialize()
	{
		// Repeated calls return early so the stage objects and the music are not added twice.
		if (this.initialized)
			return;
		
		super.initialize();
		
		SoundPlayer.stopAll();
		// Start playing the game over BGM right away.
		SoundPlayer.play2(SoundPlayer.create("game_over_bgm", Asset.load("sound/game_over_bgm")));
		
		// Remove any limits and move the camera to the origin
		Engine.mainCamera.position.xLimit = null;
		Engine.mainCamera.position.yLimit = null;
		Engine.mainCamera.position.setXY(0.0f, 0.0f);
		Engine.mainCamera.reset();
		
		DrawableObject bg = DrawableObject.createNamed("bg");
		bg.graphics.setAsset(Asset.load("gfx/ui/logo/bg"));
		bg.position.setPosition(0.0f, 0.0f, -100.0f);
		// Tints the background red; the retry sequence tweens it to white.
		bg.color.set(1.0f, 0.25f, 0.25f, 1.0f);
		Engine.stage.add(bg);
		
		DrawableObject gameOver = DrawableObject.createNamed("game_over_text");
		gameOver.graphics.setAsset(Asset.load("gfx/ui/game_over"));
		gameOver.position.setXY(0.0f, -200.0f);
		Engine.stage.add(gameOver);
		
		DrawableObject pressEnter = DrawableObject.createNamed("continue_text");
		pressEnter.graphics.setAsset(Asset.load("gfx/ui/press_enter_to_continue"));
		// With gameOver at y -200, this text sits at y 400 and starts fully transparent.
		pressEnter.position.setXY(0, gameOver.position.getY() + 600.0f);
		pressEnter.color.set(1.0f, 1.0f, 1.0f, 0.0f);
		// The REVERSE policy is set before any color tween starts so that it applies to the
		// fade-in started in getPriority; handleEvent switches it to NONE before fading the text
		// out.
		pressEnter.color.tween.finishPolicy = FinishPolicy2.REVERSE;
		Engine.stage.add(pressEnter);
		
		player = DrawableObject.createNamed("player");
		player.graphics.setAsset(Asset.load("gfx/actor/player/surprised"));
		player.graphics.setNamedAsset("jump", Asset.load("gfx/actor/player/run/frame0000"));
		player.graphics.setNamedAsset("run", Asset.load("gfx/actor/player/run"));
		// The player starts at y 100 and moves toward y 200 over 5 seconds while spinning at -1.5,
		// and the policy below governs what happens when that move ends.
		player.position.setPosition(0.0f, gameOver.position.getY() + 300.0f, 1.0f);
		player.rotation.speed.setValue(-1.5f);
		player.origin.translate(0.0f, 40.0f);
		player.position.moveTo(0.0f, gameOver.position.getY() + 400.0f, 1.0f, 5.0f, EasingType.HERMITE);
		player.position.tween.finishPolicy = FinishPolicy2.REVERSE;
		Engine.stage.add(player);
	}
	
	// Fade the continue text in.
	@Override
	protected void getPriority()
	{
		// Looks the text up by name, so this depends on initialize having already added
		// continue_text.
		Engine.stage.getChild("continue_text").color.tweenTo(1.0f, 1.0f, 1.0f, 1.0f, 0.5f, EasingType.HERMITE);
	}

	@Override
	protected void getStepTime()
	{
		// Stops every playing sound, which includes the game-over music and the retry and jump
		// sounds.
		SoundPlayer.stopAll();
	}

	@Override
	public void handleEvent(Event e)
	{
		// If we press the enter key, fade the texts out, tint the bg white and
		// run the player animation.
		if (e.type == EventType.KEYBOARD &&
			e.message.equals("enter_up") &&
			!this.enterPressed)
		{
			this.enterPressed = true;
			
			// find can return null, in which case the fade is skipped.
			SoundPlayer bgm = SoundPlayer.find("game_over_bgm");
			if (bgm != null)
				bgm.fadeTo(0.0f, 0.5f, EasingType.CONSTANT);
			
			SoundPlayer.play2(SoundPlayer.create("retry", Asset.load("sound/retry")));
			
			Engine.stage.getChild("game_over_text").color.tweenTo(
				1.0f, 1.0f, 1.0f, 0.0f, 0.25f, EasingType.CONSTANT);
			Engine.stage.getChild("continue_text").color.tweenTo(
				1.0f, 1.0f, 1.0f, 0.0f, 0.25f, EasingType.CONSTANT);
			// Clearing REVERSE keeps this fade-out from running back toward visible.
			Engine.stage.getChild("continue_text").color.tween.finishPolicy = FinishPolicy2.NONE;
			Engine.stage.getChild("bg").color.tweenTo(
				1.0f, 1.0f, 1.0f, 1.0f, 0.25f, EasingType.CONSTANT);
			
			SoundPlayer.play2(SoundPlayer.create("jump", Asset.load("sound/player_jump")));
			player.graphics.playAnimation("jump");
			player.rotation.setAngle(0.0f);
			player.rotation.speed.setValue(0.0f);
			// With NONE the jump does not run back by itself, leaving the return to the trigger
			// chain below; the player rises 300 units over half a second.
			player.position.tween.finishPolicy = FinishPolicy2.NONE;
			player.position.moveTo(0.0f, player.position.getY() - 300.0f, player.position.getZ(), 0.5f, EasingType.EASEOUT);			
			// All three triggers wait for the same reached_target_location message, so their
			// enabled flags order them: fall runs first and enables move_right, which enables
			// finish. Target values are read now, so fall brings the player back to the y where
			// the jump began.
			player.addTrigger(new Trigger("fall",
				new Event(player, EventType.GAME, "reached_target_location"),
				new Event[]
				{
					// Move down.
					new Event(player, EventType.GAME, "location.tweenTo",
						new Object[] { 0.0f, player.position.getY(), player.position.getZ(), 0.5f, EasingType.EASEIN }),
					// Enable the moving right trigger.
					new Event(player, EventType.GAME, "enable_trigger",
						"move_right")
				},
				Scope.LOCAL));
			player.getTrigger("fall").handlePolicy = HandlePolicy.CATCH;
			// move_right sends the player to the camera centre plus half its scaled width, on the
			// same y, over 1.5 seconds, while showing the run animation.
			player.addTrigger(new Trigger("move_right",
				new Event(player, EventType.GAME, "reached_target_location"),
				new Event[]
				{
					// Move right.
					new Event(player, EventType.GAME, "location.tweenTo",
						new Object[] { Engine.mainCamera.getCenterX() + player.getScaledWidth()/2.0f,
						player.position.getY(), player.position.getZ(), 1.5f, EasingType.CONSTANT }),
					// Run!
					new Event(player, EventType.GAME, "show_sprite",
						"run"),
					new Event(player, EventType.GAME, "enable_trigger",
						"finish")
				},
				Scope.LOCAL));
			
			// Disabled until fall enables it; otherwise the first arrival would also start the
			// run.
			player.getTrigger("move_right").enabled = false;
			player.getTrigger("move_right").handlePolicy = HandlePolicy.CATCH;
			// finish uses Scope.TARGET and sends goto_gameplay to this scene rather than to the
			// player, which the handler below turns into a scene change.
			player.addTrigger(new Trigger("finish",
				new Event(player, EventType.GAME, "reached_target_location"),
				new Event(this, EventType.GAME, "goto_gameplay"),
				Scope.TARGET));
			player.getTrigger("finish").enabled = false;
			player.getTrigger("finish").handlePolicy = HandlePolicy.CATCH;
			
			player.position.getPosition();
			
			// For the sparkle particle effect, create an animated star
			// billboard and use some tweens to alter its scale and origin.
				
			ParticleSystem psystem;
			// The particle system sits at the origin on the player's z layer.
			psystem = new ParticleSystem("sparkle_psys");
			psystem.position.setPosition(0.0f, 0.0f, player.position.getZ());
			Engine.stage.add(psystem);
			
			// Create the core sparkle that each particle embeds.
			DrawableObject corePart = DrawableObject.createNamed("sparkle_part");
			corePart.graphics.setAsset(
				Asset.load("gfx/fx/sparkle"));
			// The core starts at a tenth of its size and tweens to 1.5 by 0.8 over 0.1 seconds,
			// repeating.
			corePart.scale.setXY(0.1f, 0.1f);
			// Create a scale-pulse effect using a tween.
			corePart.scale.tweenTo(1.5f , 0.8f , 0.1f, EasingType.CONSTANT);
			corePart.scale.tween.finishPolicy = FinishPolicy2.REPEAT;
			// Sway the origin back and forth.
			corePart.origin.setPosition(-10.0f, 0.0f, 0.0f);
			corePart.origin.moveTo(10.0f, 0.0f, 0.0f, 0.1f, EasingType.CONSTANT);
			corePart.origin.tween.finishPolicy = FinishPolicy2.REVERSE;
			
			// The particle template, shrinking away over its life.
			
			DrawableObject part = DrawableObject.createNamed("sparkle_part");
			// Each particle is this template with the core embedded; it shrinks from 0.75 to 0
			// over 0.75 seconds and is drawn additively in screen space without depth.
			part.embed(corePart);
			part.scale.setXY(0.75f, 0.75f);
			part.scale.tweenTo(0.0f , 0.0f , 0.75f, EasingType.CONSTANT);
			part.additiveBlend = true;
			part.noDepth = true;
			part.screenSpace = true;
			part.rotation.relative = true;
			
			// Create the generator for the sparkles.
			
			Generator generator;
			generator = new Generator("gen", part);
			generator.life.setChildX(0);
			generator.life.setChildY(0);
			// Set some base values for the generator.
			generator.amount = 8;
			// Eight sparkles normally; the low particle_amount setting halves that to four.
			if (Engine.settings.getSetting("particle_amount").equals("low"))
				generator.amount /= 2;
			// All particles are emitted at once, evenly spread, with an initial speed of 950 that
			// decays by the factor 0.89.
			generator.isInstant = true;
			generator.particleLife = 1;
			generator.initialVelocity.setXY(950.0f, 0.0f);
			generator.initialVelocity.decay = 0.89f;
			generator.useEvenSpread = true;
			generator.randomizeDirection = 1.0f;
			generator.randomizeInitialVelocity = 0.25f;
			// Anchor the generator to the player.
			generator.position.setPosition(0.0f, 0.0f, player.position.getZ());
			generator.anchor = player;
			
			psystem.addObject(generator);
			
			// Positive y points down, as in the falling blood effect, so the gravity starts at a
			// downward velocity of 50 with another 750 added to its y acceleration, pulling the
			// sparkles down after the outward burst.
			Gravity gravity = new Gravity("gravity", Velocity.of(0.0f, 50.0f));
			gravity.acceleration.addXY(0.0f, 750.0f);
			psystem.addObject(gravity);
			
			// Cancelling keeps the key from being forwarded to the parent handler at the end.
			e.cancel();
		}
		
		// When we get this game manager message, go to the next scene which is
		// the gameplay scene.
		if (e.type == EventType.GAME &&
			e.message.equals("goto_gameplay"))
		{
			// A fresh GameplayScene is queued each time, so the next run goes through its own
			// initialize.
			LevelManager.addTransition(new GameplayScene(), false);
			e.cancel();
		}
		
		// Forward unhandled events to the parent scene class.
		if (!e.isConsumed())
			super.handleEvent(e);
	}
}
