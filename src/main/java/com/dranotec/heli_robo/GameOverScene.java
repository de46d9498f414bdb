/*
 * Game-over screen that plays music and shows a red-tinted background, a title, a pulsing prompt
 * and a swaying player figure, then waits for Enter. The first Enter release fades the music and
 * text and launches the player in a jump. It chains three player triggers on
 * "reached_target_location": fall back down, run past the right edge, then send "goto_gameplay" to
 * this scene, which queues a transition to a new GameplayScene. A sparkle particle system anchored
 * on the player starts at the same moment. Entities are later looked up by the names given to
 * obtain, so those names must match.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Core;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Easing;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.HandlePolicy;
import com.dranotec.heli_robo.InputManager;
import com.dranotec.engine.LoopMode;
import com.dranotec.engine.Screen;
import com.dranotec.engine.Scope;
import com.dranotec.engine.SoundInstance;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Velocity;
import com.dranotec.engine.particle.Gravity;
import com.dranotec.engine.particle.ParticleEmitter;
import com.dranotec.engine.particle.ParticleSystem;

public final class GameOverScene extends Screen {
	
	private DrawableObject player;
	private boolean retryRequested;
	
	public GameOverScene() {
		super("SceneGameOver");
		this.clearColor.set(0.0f, 0.0f, 0.0f, 1.0f);
		
		this.retryRequested = false;
	}
	
	@Override
	public final void initialize() {
		if (this.initialized) {
			return;
		}
		
		super.initialize();
		
		// Stops whatever audio the previous scene left playing before the game-over music starts.
		SoundInstance.stopAll();
		SoundInstance.play(SoundInstance.create("game_over_bgm", Asset.load("sound/game_over_bgm")));
		
		// Reset the camera
		Core.systemCamera.location.yLimit = null;
		Core.systemCamera.location.xLimit = null;
		Core.systemCamera.location.set(0.0f, 0.0f);
		Core.systemCamera.update();
		
		// Set up items on the screen
		DrawableObject bg = DrawableObject.obtain("bg");
		bg.graphics.setDefault(Asset.load("gfx/ui/logo/bg"));
		bg.location.set(0.0f, 0.0f, -100.0f);
		// Red tint, tweened back to white when retry is pressed.
		bg.color.set(1.0f, 0.25f, 0.25f, 1.0f);
		Core.entities.add(bg);
		
		DrawableObject gameoverText = DrawableObject.obtain("game_over_text");
		gameoverText.graphics.setDefault(Asset.load("gfx/ui/game_over"));
		gameoverText.location.set(0.0f, -200.0f);
		Core.entities.add(gameoverText);
		
		DrawableObject continueText = DrawableObject.obtain("continue_text");
		continueText.graphics.setDefault(Asset.load("gfx/ui/press_enter_to_continue"));
		// With the title at y -200, the prompt sits at 400, and the player starts at 100 and bobs
		// to 200.
		continueText.location.set(0.0f, gameoverText.location.getY() + 600.0f);
		// Starting alpha is 0; onEnter tweens it to 1, and REVERSE makes the prompt fade in and
		// out repeatedly.
		continueText.color.setStart(1.0f, 1.0f, 1.0f, 0.0f);
		continueText.color.tween.loopMode = LoopMode.REVERSE;
		Core.entities.add(continueText);
		
		this.player = DrawableObject.obtain("player");
		this.player.graphics.setDefault(Asset.load("gfx/actor/player/surprised"));
		this.player.graphics.add("jump", Asset.load("gfx/actor/player/run/frame0000"));
		this.player.graphics.add("run", Asset.load("gfx/actor/player/run"));
		this.player.location.set(0.0f, gameoverText.location.getY() + 300.0f, 1.0f);
		// The player spins slowly while the location tween moves it between y 100 and 200 over 5
		// seconds and back.
		this.player.rotation.speed.set(-1.5f);
		this.player.offset.setBase(0.0f, 40.0f);
		this.player.location.tweenTo(0.0f, gameoverText.location.getY() + 400.0f, 1.0f, 5.0f, Easing.HERMITE);
		this.player.location.tween.loopMode = LoopMode.REVERSE;
		Core.entities.add(player);
	}
	
	@Override
	protected final void onEnter() {
		Core.entities.get("continue_text").color.tweenTo(1.0f, 1.0f, 1.0f, 1.0f, 0.5f, Easing.HERMITE);
	}
	
	@Override
	protected final void onExit() {
		SoundInstance.stopAll();
	}
	
	@Override
	public final void handleEvent(Event event) {
		// retryRequested keeps further Enter presses from restarting the sequence.
		if (event.type == EventType.KEYBOARD &&
				event.message.equals("enter_up") &&
				!this.retryRequested) {
			
			this.retryRequested = true;
			SoundInstance bgMusic = SoundInstance.get("game_over_bgm");
			if (bgMusic != null) {
				bgMusic.fadeTo(0.0f, 0.5f, Easing.CONSTANT);
			}
			SoundInstance.play(SoundInstance.create("retry", Asset.load("sound/retry")));
			
			Core.entities.get("game_over_text").color.tweenTo(1.0f, 1.0f, 1.0f, 0.0f, 0.25f, Easing.CONSTANT);
			Core.entities.get("continue_text").color.tweenTo(1.0f, 1.0f, 1.0f, 0.0f, 0.25f, Easing.CONSTANT);
			// Looping is switched off so the prompt's fade-out stays at zero instead of reversing.
			Core.entities.get("continue_text").color.tween.loopMode = LoopMode.NONE;
			Core.entities.get("bg").color.tweenTo(1.0f, 1.0f, 1.0f, 1.0f, 0.25f, Easing.CONSTANT);
			
			SoundInstance.play(SoundInstance.create("jump", Asset.load("sound/player_jump")));
			
			// Pop the player out of the ground
			this.player.graphics.show("jump");
			this.player.rotation.set(0.0f);
			this.player.rotation.speed.set(0.0f);
			this.player.location.tween.loopMode = LoopMode.NONE;
			// The jump rises 300 units from wherever the bob had reached, over 0.5 seconds.
			this.player.location.tweenTo(0.0f,
					this.player.location.getY() - 300.0f,
					this.player.location.getZ(),
					0.5f, Easing.EASEOUT);
			
			// The landing y is read while this trigger is built, before startTween runs, so the
			// fall returns the player to the height it jumped from.
			this.player.addTrigger(new Trigger("fall",
					new Event(this.player, EventType.GAME, "reached_target_location"),
					new Event[] {
						new Event(this.player, EventType.GAME, "location.tweenTo",
								new Object[] {
									0.0f,
									this.player.location.getY(),
									this.player.location.getZ(),
									0.5f, Easing.EASEIN}),
						new Event(this.player, EventType.GAME, "enable_trigger", "move_right")
					}, Scope.LOCAL));
			
			this.player.getTrigger("fall").handlePolicy = HandlePolicy.CATCH;
			
			// move_right starts disabled and is enabled by fall's action, and finish is enabled by
			// move_right's, so the steps run in order. The run target is the camera's right edge
			// plus half the player's width, placing the player fully off screen.
			this.player.addTrigger(new Trigger("move_right",
					new Event(this.player, EventType.GAME, "reached_target_location"),
					new Event[] {
						new Event(this.player, EventType.GAME, "location.tweenTo",
								new Object[] {
									Core.systemCamera.getRightEdge() + this.player.getBoundsWidth() / 2.0f,
									this.player.location.getY(),
									this.player.location.getZ(),
									1.5f, Easing.CONSTANT}),
						new Event(this.player, EventType.GAME, "show_sprite", "run"),
						new Event(this.player, EventType.GAME, "enable_trigger", "finish")
					}, Scope.LOCAL));
			
			this.player.getTrigger("move_right").enabled = false;
			this.player.getTrigger("move_right").handlePolicy = HandlePolicy.CATCH;
			
			this.player.addTrigger(new Trigger("finish",
					new Event(this.player, EventType.GAME, "reached_target_location"),
					new Event(this, EventType.GAME, "goto_gameplay"),
					Scope.TARGET));
			
			this.player.getTrigger("finish").enabled = false;
			this.player.getTrigger("finish").handlePolicy = HandlePolicy.CATCH;
			
			// Started only after all three triggers are attached, so the end of the jump is caught
			// by fall.
			this.player.location.startTween();
			
			// Add particle effect to brighten the player
			ParticleSystem sparkleSystem = new ParticleSystem("sparkle_psys");
			sparkleSystem.location.set(0.0f, 0.0f, this.player.location.getZ());
			Core.entities.add(sparkleSystem);
			
			DrawableObject sparkle = DrawableObject.obtain("sparkle_part");
			sparkle.graphics.setDefault(Asset.load("gfx/fx/sparkle"));
			sparkle.scale.set(0.1f, 0.1f);
			
			sparkle.scale.tweenTo(1.5f, 0.8f, 0.1f, Easing.CONSTANT);
			sparkle.scale.tween.loopMode = LoopMode.REPEAT;
			sparkle.offset.set(-10.0f, 0.0f, 0.0f);
			sparkle.offset.tweenTo(10.0f, 0.0f, 0.0f, 0.1f, Easing.CONSTANT);
			sparkle.offset.tween.loopMode = LoopMode.REVERSE;
			
			DrawableObject sparkleMaker = DrawableObject.obtain("sparkle_part");
			sparkleMaker.addEmbedded(sparkle);
			
			sparkleMaker.scale.set(0.75f, 0.75f);
			sparkleMaker.scale.tweenTo(0.0f, 0.0f, 0.75f, Easing.CONSTANT);
			
			sparkleMaker.removeWhenCulled = true;
			sparkleMaker.isCullingEnabled = true;
			sparkleMaker.boundsLocked = true;
			sparkleMaker.rotation.randomized = true;
			ParticleEmitter emitter = new ParticleEmitter("gen", sparkleMaker);
			emitter.amount.setValue(0.0f);
			emitter.amount.setDelta(0.0f);
			// 8 particles, halved to 4 when the particle_amount setting is "low".
			emitter.emissionRate = 8;
			if (Core.settings.get("particle_amount").equals("low")) {
				emitter.emissionRate /= 2.0f;
			}
			emitter.forceFullRate = true;
			emitter.particleLife = 1;
			emitter.spawnPosition.set(950.0f, 0.0f);
			emitter.spawnPosition.damping = 0.89f;
			emitter.accumulateOrbit = true;
			emitter.orbitSpeed = 1.0f;
			emitter.spawnJitter = 0.25f;
			emitter.location.set(0.0f, 0.0f, this.player.location.getZ());
			// Anchoring keeps the sparkles following the player while it jumps and runs.
			emitter.anchor = this.player;
			sparkleSystem.addObject(emitter);
			
			Gravity g = new Gravity("gravity", Velocity.obtain(0.0f, 50.0f));
			g.force.setBounds(0.0f, 750.0f);
			sparkleSystem.addObject(g);
			
			// Stopped so the base screen does not also handle this Enter release.
			event.stopPropagation();
		}
		
		if (event.type == EventType.GAME &&
				event.message.equals("goto_gameplay")) {
			// Reached through the finish trigger's event once the player has run off screen.
			InputManager.addTransition(new GameplayScene(), false);
			event.stopPropagation();
		}
		
		if (!event.isStopped()) {
			super.handleEvent(event);
		}
	}
}
