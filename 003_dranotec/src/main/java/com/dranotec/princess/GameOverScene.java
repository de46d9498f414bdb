package com.dranotec.princess;

import com.dranotec.drawable.particle.ParticleGenerator;
import com.dranotec.drawable.particle.ParticleForce;
import com.dranotec.drawable.particle.ParticleSystem;
import com.dranotec.drawable.Engine;
import com.dranotec.drawable.DrawableObject;
import com.dranotec.drawable.Message;
import com.dranotec.drawable.Resource;
import com.dranotec.drawable.Severity;
import com.dranotec.drawable.Scene;
import com.dranotec.drawable.Sound;
import com.dranotec.drawable.SceneManager;
import com.dranotec.drawable.Trigger;
import com.dranotec.drawable.MessagePolicy;
import com.dranotec.drawable.TriggerScope;
import com.dranotec.drawable.LoopMode;
import com.dranotec.drawable.Easing;
import com.dranotec.drawable.Vector2;

public final class GameOverScene extends Scene {
	private DrawableObject player;
	private boolean retrying;
	
	public GameOverScene() {
		super("SceneGameOver");
		
		backgroundColor.set(0.0f, 0.0f, 0.0f, 1.0f);
		retrying = false;
	}
	
	@Override
	public void load() {
		if (loaded) {
			return;
		}
		
		super.load();
		
		// Substitute music
		Sound.stopAll();
		Sound.play(Sound.load("game_over_bgm", Resource.get("sound/game_over_bgm")));
		
		// Reset the camera
		Engine.camera.location.followTarget = null;
		Engine.camera.location.followBounds = null;
		Engine.camera.location.setXY(0.0f, 0.0f);
		Engine.camera.reset();
		
		DrawableObject bg = DrawableObject.obtain("bg");
		bg.graphics.setDefaultSprite(Resource.get("gfx/ui/logo/bg"));
		bg.location.setXYZ(0.0f, 0.0f, -100.0f);
		bg.color.set(1.0f, 0.25f, 0.25f, 1.0f);
		Engine.scene.add(bg);
		
		DrawableObject gameOverText = DrawableObject.obtain("game_over_text");
		gameOverText.graphics.setDefaultSprite(Resource.get("gfx/ui/game_over"));
		gameOverText.location.setXY(0.0f, -200.0f);
		Engine.scene.add(gameOverText);
		
		DrawableObject continueText = DrawableObject.obtain("continue_text");
		continueText.graphics.setDefaultSprite(Resource.get("gfx/ui/press_enter_to_continue"));
		continueText.location.setXY(0.0f, gameOverText.location.getY() + 600.0f);
		continueText.color.setCurrent(1.0f, 1.0f, 1.0f, 0.0f);
		continueText.color.tween.loopMode = LoopMode.REVERSE;
		Engine.scene.add(continueText);
		
		player = DrawableObject.obtain("player");
		player.graphics.setDefaultSprite(Resource.get("gfx/actor/player/surprised"));
		player.graphics.addSprite("jump", Resource.get("gfx/actor/player/run/frame0000"));
		player.graphics.addSprite("run", Resource.get("gfx/actor/player/run"));
		player.location.setXYZ(0.0f, gameOverText.location.getY() + 300.0f, 1.0f);
		player.rotation.velocity.setValue(-1.5f);
		player.origin.addXY(0.0f, 40.0f);
		player.location.tweenTo(0.0f, gameOverText.location.getY() + 400.0f, 1.0f, 5.0f, Easing.HERMITE);
		player.location.tween.loopMode = LoopMode.REVERSE;
		Engine.scene.add(player);
	}
	
	@Override
	protected void onEnter() {
		Engine.scene.find("continue_text").color.fadeTo(1.0f, 1.0f, 1.0f, 1.0f, 0.5f, Easing.HERMITE);
	}
	
	@Override
	protected void onExit() {
		Sound.stopAll();
	}
	
	@Override
	public void handleEvent(final Message m) {
		if (m.type == Severity.KEYBOARD && m.name.equals("enter_up") && !retrying) {
			retrying = true;
			// Get rid of the gameover music
			final Sound bgm = Sound.get("game_over_bgm");
			if (bgm != null) {
				bgm.fadeTo(0.0f, 0.5f, Easing.CONSTANT);
			}
			Sound.play(Sound.load("retry", Resource.get("sound/retry")));
			
			// Fade out the texts and brighten the background
			Engine.scene.find("game_over_text").color.fadeTo(1.0f, 1.0f, 1.0f, 0.0f, 0.25f, Easing.CONSTANT);
			Engine.scene.find("continue_text").color.fadeTo(1.0f, 1.0f, 1.0f, 0.0f, 0.25f, Easing.CONSTANT);
			Engine.scene.find("continue_text").color.tween.loopMode = LoopMode.NONE;
			Engine.scene.find("bg").color.fadeTo(1.0f, 1.0f, 1.0f, 1.0f, 0.25f, Easing.CONSTANT);
			
			// make the player jump up in the air and do the sparkly part
			Sound.play(Sound.load("jump", Resource.get("sound/player_jump")));
			player.graphics.showSprite("jump");
			player.rotation.setAngle(0.0f);
			player.rotation.velocity.setValue(0.0f);
			player.location.tween.loopMode = LoopMode.NONE;
			player.location.tweenTo(0.0f, player.location.getY() - 300.0f, player.location.getZ(), 0.5f, Easing.EASEOUT);
			player.addTrigger(new Trigger("fall",
				new Message(player, Severity.GAME, "reached_target_location"),
				new Message[] {
					new Message(player, Severity.GAME, "location.tweenTo", 0.0f, player.location.getY(), player.location.getZ(), 0.5f, Easing.EASEIN),
					new Message(player, Severity.GAME, "enable_trigger", "move_right")
				},
				TriggerScope.LOCAL));
			player.getTrigger("fall").messagePolicy = MessagePolicy.CATCH;
			player.addTrigger(new Trigger("move_right",
				new Message(player, Severity.GAME, "reached_target_location"),
				new Message[] {
					new Message(player, Severity.GAME, "location.tweenTo", Engine.camera.getRight() + player.getWidth()/2.0f, player.location.getY(), player.location.getZ(), 1.5f, Easing.CONSTANT),
					new Message(player, Severity.GAME, "show_sprite", "run"),
					new Message(player, Severity.GAME, "enable_trigger", "finish")
				},
				TriggerScope.LOCAL));
			player.getTrigger("move_right").enabled = false;
			player.getTrigger("move_right").messagePolicy = MessagePolicy.CATCH;
			player.addTrigger(new Trigger("finish",
				new Message(player, Severity.GAME, "reached_target_location"),
				new Message(this, Severity.GAME, "goto_gameplay"),
				TriggerScope.TARGET));
			player.getTrigger("finish").enabled = false;
			player.getTrigger("finish").messagePolicy = MessagePolicy.CATCH;
			// Starts the automatic movement
			player.location.activate();
			
			// Create the sparkle particle system
			final ParticleSystem sparkleSystem = new ParticleSystem("sparkle_psys");
			sparkleSystem.location.setXYZ(0.0f, 0.0f, player.location.getZ());
			Engine.scene.add(sparkleSystem);
			DrawableObject subparticle = DrawableObject.obtain("sparkle_part");
			subparticle.graphics.setDefaultSprite(Resource.get("gfx/fx/sparkle"));
			subparticle.scale.setXY(0.1f, 0.1f);
			subparticle.scale.tweenToXY(1.5f, 0.8f, 0.1f, Easing.CONSTANT);
			subparticle.scale.tween.loopMode = LoopMode.REPEAT;
			subparticle.origin.setXYZ(-10.0f, 0.0f, 0.0f);
			subparticle.origin.tweenTo(10.0f, 0.0f, 0.0f, 0.1f, Easing.CONSTANT);
			subparticle.origin.tween.loopMode = LoopMode.REVERSE;
			DrawableObject particle = DrawableObject.obtain("sparkle_part");
			particle.addChild(subparticle);
			particle.scale.setXY(0.75f, 0.75f);
			particle.scale.tweenToXY(0.0f, 0.0f, 0.75f, Easing.CONSTANT);
			particle.removeIfOffscreen = true;
			particle.isCollidable = true;
			particle.ignoresTransform = true;
			particle.rotation.autoRotate = true;
			
			final ParticleGenerator generator = new ParticleGenerator("gen", particle);
			generator.tempVector.setX(0.0f);
			generator.tempVector.setY(0.0f);
			generator.emissionRate = 8.0f;
			if (Engine.settings.get("particle_amount").equals("low")) {
				generator.emissionRate /= 2;
			}
			generator.topLeftCorner = true;
			generator.lifetime = 1.0f;
			generator.velocity.setXY(950.0f, 0.0f);
			generator.velocity.spread = 0.89f;
			generator.fixedHeight = true;
			generator.lifetimeScale = 1.0f;
			generator.interval = 0.25f;
			generator.location.setXYZ(0.0f, 0.0f, player.location.getZ());
			generator.mask = player;
			sparkleSystem.addComponent(generator);
			
			final ParticleForce gravity = new ParticleForce("gravity", Vector2.of(0.0f, 50.0f));
			gravity.force.setLimits(0.0f, 750.0f);
			sparkleSystem.addComponent(gravity);
			
			m.consume();
		}
		if (m.type == Severity.GAME && m.name.equals("goto_gameplay")) {
			SceneManager.setScene(new GameplayScene(), false);
			
			m.consume();
		}
		if (!m.isConsumed()) {
			super.handleEvent(m);
		}
	}
}
