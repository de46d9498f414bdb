package com.dranotec.princess;

import com.dranotec.drawable.Engine;
import com.dranotec.drawable.DrawableObject;
import com.dranotec.drawable.Message;
import com.dranotec.drawable.Resource;
import com.dranotec.drawable.Severity;
import com.dranotec.drawable.Trigger;
import com.dranotec.drawable.TriggerEnd;
import com.dranotec.drawable.TriggerScope;
import com.dranotec.drawable.Easing;
import com.dranotec.drawable.Timer;

public final class LogoScene extends DrawableObject {
	private DrawableObject subtitle;
	private DrawableObject princess = null;
	private DrawableObject player = null;
	private boolean playerExiting = false;
	
	protected LogoScene() {
		super("logo");
		graphics.setDefaultSprite(Resource.get("gfx/ui/logo/colorado_john"));
		
		subtitle = obtain("subtitle");
		subtitle.graphics.setDefaultSprite(Resource.get("gfx/ui/logo/subtitle"));
		subtitle.location.setXY(275.0f, 235.0f);
		addChild(subtitle);
	}
	
	// Set textual portions to the pre-animation positions.
	public void markEmbedded() {
		subtitle.color.set(1.0f, 1.0f, 1.0f, 0.0f);
		subtitle.location.tweenTo(320.0f, 235.0f, 0.0f, 0.0f, Easing.CONSTANT);
	}
	
	private void resetTransforms() {
		subtitle.color.fadeTo(1.0f, 1.0f, 1.0f, 1.0f, 2.0f, Easing.CONSTANT);
		subtitle.location.tweenTo(275.0f, 235.0f, 0.0f, 2.0f, Easing.EASEOUT);
		subtitle.addTrigger(new Trigger("finish",
			new Message(subtitle, Severity.GAME, "reached_target_location"),
			new Message(this, Severity.GAME, "logo_animation_finish"),
			TriggerScope.GLOBAL));
		subtitle.getTrigger("finish").onEnd = TriggerEnd.KILL;
		
		princess = obtain("princess");
		princess.graphics.addSprite("idle", Resource.get("gfx/actor/princess/idle"));
		princess.graphics.addSprite("laugh", Resource.get("gfx/actor/princess/laugh"));
		princess.location.setXY(40.0f, -35.0f);
		princess.graphics.showSprite("idle");
		subtitle.addChild(princess);
	}
	
	@Override
	public void handleMessage(final Message m) {
		if (m.target == this) {
			if (m.name.equals("title_finish")) {
				// Set up player sprite
				player = obtain("player");
				player.graphics.addSprite("idle", Resource.get("gfx/actor/player/idle"));
				player.graphics.addSprite("surprised", Resource.get("gfx/actor/player/surprised"));
				player.graphics.addSprite("jump", Resource.get("gfx/actor/player/run/frame0000"));
				player.graphics.addSprite("run", Resource.get("gfx/actor/player/run"));
				player.location.setXYZ(-Engine.camera.getWidth()/2.0f - player.getWidth()/2.0f, -120.0f, 10.0f);
				player.location.tweenTo(Engine.camera.getWidth()/2.0f + player.getWidth()/2.0f, -300.0f, player.location.getZ(), 4.0f, Easing.CONSTANT);
				player.graphics.showSprite("run");
				addChild(player);
				
				player.addTrigger(new Trigger("do_subtitle_animation",
					new Message(player, Severity.GAME, "reached_target_location"),
					new Message(this, Severity.GAME, "do_subtitle_animation"),
					TriggerScope.TARGET));
			} else if (m.name.equals("do_subtitle_animation")) {
				player.location.tweenTo(player.location.getX()+100.0f, subtitle.location.getY()-70.0f, player.location.getZ(), 0.0f, Easing.CONSTANT);
				player.location.tweenTo(450.0f, player.location.getY(), player.location.getZ(), 4.0f, Easing.CONSTANT);
				player.graphics.showSprite("run");
				player.scale.setXY(-1.0f, 1.0f);
				
				// Specify the run->idle behavior
				Timer idleAction = new Timer("idle");
				player.attach(idleAction);
				player.addTrigger(new Trigger("stop_moving",
					new Message(player, Severity.GAME, "reached_target_location"),
					new Message[] {
						new Message(player, Severity.GAME, "show_sprite", "idle"),
						new Message(player.getAttachment("idle"), Severity.GAME, "start", 0.6f)
					},
					TriggerScope.TARGET));
				
				player.addTrigger(new Trigger("idle_done",
					new Message(player, Severity.GAME, "idle_timer_finish"),
					new Message(this, Severity.GAME, "surprise"),
					TriggerScope.TARGET));
				
				resetTransforms();
				m.consume();
			} else if (m.name.equals("surprise")) {
				((Timer)player.getAttachment("idle")).start(1.5f);
				player.graphics.showSprite("surprised");
				princess.graphics.showSprite("laugh");
				
				player.addTrigger(new Trigger("idle_done_2",
					new Message(player, Severity.GAME, "idle_timer_finish"),
					new Message(this, Severity.GAME, "player_out"),
					TriggerScope.TARGET));
				m.consume();
			} else if (m.name.equals("player_out")) {
				player.graphics.showSprite("run");
				player.scale.setXY(1.0f, 1.0f);
				player.location.tweenTo(player.location.getX() + 800.0f, player.location.getY(), player.location.getZ(), 2.5f, Easing.CONSTANT);
				playerExiting = true;
				princess.location.tweenTo(princess.location.getX()+800.0f, princess.location.getY(), princess.location.getZ(), 3.0f, Easing.CONSTANT);
				m.consume();
			}
		}
		if (!m.isConsumed()) {
			super.handleMessage(m);
		}
	}
	
	@Override
	public void update(final float deltaTime) {
		super.update(deltaTime);
		if (playerExiting) {
			princess.originOffsetY = 5.0f * (0.5f + (float)Math.sin(Engine.time * 20.0f));
		}
	}
}
