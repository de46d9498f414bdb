/*
 * Draws a logo with an embedded subtitle and plays an intro driven by events the logo sends to
 * itself. "title_finish" makes the player run across the screen. On arrival,
 * "do_subtitle_animation" places the player above the subtitle, fades and slides the subtitle in,
 * and adds the princess. A timer then triggers "surprise" and later "player_out", after which both
 * characters run off and step bobs the princess. The handlers must run in this order, because each
 * later one uses the player or princess created by an earlier one. resetSubtitle puts the subtitle
 * in its hidden starting spot before the animation.
 */
package com.dranotec.princess;

import com.dranotec.core.Engine;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.Asset;
import com.dranotec.core.EventType;
import com.dranotec.core.Trigger;
import com.dranotec.core.FinishPolicy;
import com.dranotec.core.Scope;
import com.dranotec.core.EasingType;
import com.dranotec.core.Timer;

public final class LogoScene extends DrawableObject {
	private DrawableObject subtitle;
	/**
	 * The princess and player stay null until the "do_subtitle_animation" and "title_finish"
	 * handlers create them.
	 */
	private DrawableObject princess = null;
	private DrawableObject player = null;
	/**
	 * Set by "player_out" and read every step to bob the princess.
	 */
	private boolean playerExiting = false;
	
	protected LogoScene() {
		super("logo");
		graphics.setAsset(Asset.load("gfx/ui/logo/colorado_john"));
		
		subtitle = obtain("subtitle");
		subtitle.graphics.setAsset(Asset.load("gfx/ui/logo/subtitle"));
		// This is the subtitle's resting place; resetSubtitle moves it 45 to the right, and the
		// animation brings it back here.
		subtitle.location.set(275.0f, 235.0f);
		embed(subtitle);
	}
	
	// Set textual portions to the pre-animation positions.
	public void resetSubtitle() {
		subtitle.color.setColor(1.0f, 1.0f, 1.0f, 0.0f);
		// A zero-duration tween snaps the subtitle to x 320 while it is fully transparent.
		subtitle.location.tweenTo(320.0f, 235.0f, 0.0f, 0.0f, EasingType.CONSTANT);
	}
	
	private void animateSubtitle() {
		subtitle.color.tweenTo(1.0f, 1.0f, 1.0f, 1.0f, 2.0f, EasingType.CONSTANT);
		subtitle.location.tweenTo(275.0f, 235.0f, 0.0f, 2.0f, EasingType.EASEOUT);
		// When the subtitle reaches rest, this trigger broadcasts "logo_animation_finish"
		// globally.
		subtitle.addTrigger(new Trigger("finish",
			new Event(subtitle, EventType.GAME, "reached_target_location"),
			new Event(this, EventType.GAME, "logo_animation_finish"),
			Scope.GLOBAL));
		subtitle.getTrigger("finish").finishPolicy = FinishPolicy.KILL;
		
		princess = obtain("princess");
		princess.graphics.setResource("idle", Asset.load("gfx/actor/princess/idle"));
		princess.graphics.setResource("laugh", Asset.load("gfx/actor/princess/laugh"));
		princess.location.set(40.0f, -35.0f);
		princess.graphics.playAnimation("idle");
		subtitle.embed(princess);
	}
	
	@Override
	public void handleEvent(final Event m) {
		// Only events this logo sent to itself drive the intro; everything else goes straight to
		// the base handler.
		if (m.source == this) {
			if (m.message.equals("title_finish")) {
				// Set up player sprite
				player = obtain("player");
				player.graphics.setResource("idle", Asset.load("gfx/actor/player/idle"));
				player.graphics.setResource("surprised", Asset.load("gfx/actor/player/surprised"));
				player.graphics.setResource("jump", Asset.load("gfx/actor/player/run/frame0000"));
				player.graphics.setResource("run", Asset.load("gfx/actor/player/run"));
				// The player starts half its width beyond the camera's left edge and ends half its
				// width beyond the right edge. For example, with a 1920-wide view and a 100-wide
				// sprite, it runs from x -1010 to x 1010 while rising from y -120 to y -300 over 4
				// seconds.
				player.location.set(-Engine.mainCamera.getScaledWidth()/2.0f - player.getScaledWidth()/2.0f, -120.0f, 10.0f);
				player.location.tweenTo(Engine.mainCamera.getScaledWidth()/2.0f + player.getScaledWidth()/2.0f, -300.0f, player.location.getZ(), 4.0f, EasingType.CONSTANT);
				player.graphics.playAnimation("run");
				embed(player);
				
				player.addTrigger(new Trigger("do_subtitle_animation",
					new Event(player, EventType.GAME, "reached_target_location"),
					new Event(this, EventType.GAME, "do_subtitle_animation"),
					Scope.TARGET));
			} else if (m.message.equals("do_subtitle_animation")) {
				// First snaps the player 100 to the right and 70 above the subtitle (y 165). The
				// second tween then walks it to x 450 over 4 seconds at that height.
				player.location.tweenTo(player.location.getX()+100.0f, subtitle.location.getY()-70.0f, player.location.getZ(), 0.0f, EasingType.CONSTANT);
				player.location.tweenTo(450.0f, player.location.getY(), player.location.getZ(), 4.0f, EasingType.CONSTANT);
				player.graphics.playAnimation("run");
				// A negative x scale mirrors the sprite so it faces the other way; "player_out"
				// flips it back.
				player.scale.set(-1.0f, 1.0f);
				
				// Specify the run->idle behavior
				Timer idleAction = new Timer("idle");
				player.addChild(idleAction);
				player.addTrigger(new Trigger("stop_moving",
					new Event(player, EventType.GAME, "reached_target_location"),
					new Event[] {
						new Event(player, EventType.GAME, "show_sprite", "idle"),
						new Event(player.getChildNamed("idle"), EventType.GAME, "start", 0.6f)
					},
					Scope.TARGET));
				
				player.addTrigger(new Trigger("idle_done",
					new Event(player, EventType.GAME, "idle_timer_finish"),
					new Event(this, EventType.GAME, "surprise"),
					Scope.TARGET));
				
				animateSubtitle();
				m.cancel();
			} else if (m.message.equals("surprise")) {
				((Timer)player.getChildNamed("idle")).setDuration(1.5f);
				player.graphics.playAnimation("surprised");
				princess.graphics.playAnimation("laugh");
				
				player.addTrigger(new Trigger("idle_done_2",
					new Event(player, EventType.GAME, "idle_timer_finish"),
					new Event(this, EventType.GAME, "player_out"),
					Scope.TARGET));
				m.cancel();
			} else if (m.message.equals("player_out")) {
				player.graphics.playAnimation("run");
				player.scale.set(1.0f, 1.0f);
				// The player covers 800 units in 2.5 seconds and the princess the same distance in
				// 3 seconds, so she trails behind.
				player.location.tweenTo(player.location.getX() + 800.0f, player.location.getY(), player.location.getZ(), 2.5f, EasingType.CONSTANT);
				playerExiting = true;
				princess.location.tweenTo(princess.location.getX()+800.0f, princess.location.getY(), princess.location.getZ(), 3.0f, EasingType.CONSTANT);
				m.cancel();
			}
		}
		if (!m.isConsumed()) {
			super.handleEvent(m);
		}
	}
	
	@Override
	public void step(final float deltaTime) {
		// The base step runs first, so the bob is set after the usual update.
		super.step(deltaTime);
		if (playerExiting) {
			// The offset is 5 × (0.5 + sin(20t)), ranging from -2.5 to 7.5 pixels and repeating
			// about every 0.31 seconds.
			princess.pixelOffsetY = 5.0f * (0.5f + (float)Math.sin(Engine.elapsedTime * 20.0f));
		}
	}
}
