package com.dranotec.demonshymn;

import com.dranotec.actor.Actor;
import com.dranotec.collision.Animation;
import com.dranotec.core.Asset;
import com.dranotec.core.BoltColor;
import com.dranotec.core.EasingType;
import com.dranotec.core.Engine;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.MathUtils;
import com.dranotec.core.Scope;
import com.dranotec.core.Trigger;

public final class Particle
	extends Actor
{
	private BoltColor startColor;
	private BoltColor endColor;

	public boolean slowsDown = true;
	public float gravity = 700.0f;
	public float speed = 250.0f;
	public float lifetime;

	private Particle(String name)
	{
		this(name, new BoltColor(1.0f, 1.0f, 1.0f, 1.0f),
			new BoltColor(1.0f, 1.0f, 0.5f, 1.0f));
	}

	public Particle(String name, BoltColor start, BoltColor end)
	{
		super(name);
		startColor = start;
		endColor = end;
		create("particle");
		scale.setXY(1.0f, 1.0f);
		lifetime = 0.5f + MathUtils.nextSignedFloat()*0.1f;
		pinned = true;
	}

	@Override
	public final void initialize()
	{
		if (initialized) { return; }
		super.initialize();

		stepAlways = true;
		alwaysVisible = true;

		graphics.applyLink(Asset.load("gfx/pixel"));

		// Start out as the start color and tween to the end color at
		// full alpha over the lifetime.
		color.setColor(startColor.red, startColor.green,
			startColor.blue, startColor.alpha);
		color.tweenTo(endColor.red, endColor.green, endColor.blue, 1.0f,
			lifetime, EasingType.CONSTANT);
		addTrigger(new Trigger("kill", new Event(this, EventType.GAME,
			"reached_target_color"), new Event(this, EventType.GAME,
			"kill"), Scope.LOCAL));

		// All initial velocity will be random.
		position.setXYZ(position.getX(), position.getY(), position.getZ());
		position.velocity.addXY(
			MathUtils.nextSignedFloat()*speed,
			MathUtils.nextSignedFloat()*speed);
		if (gravity != 0.0f) {
			position.velocity.setChildXY(0.0f, gravity);
		}
		position.velocity.decay = 0.97f;
	}

	@Override
	public final void handleEvent(Event e)
	{
		if (!e.isThrown() && !e.isDirty() && e.message.equals("collision")) {
			Animation co = (Animation)e.data;
			position.placeAt(co.contact.getX(), co.contact.getY());
			position.velocity.addXY(co.contact.getNormalX()*position.velocity.velocityX*0.5f,
				co.contact.getNormalY()*position.velocity.velocityY*0.5f);
			e.cancel();
		}

		if (!e.isConsumed()) {
			super.handleEvent(e);
		}
	}

	@Override
	public final void step(float elapsedTime)
	{
		super.step(elapsedTime);

		BloodBurst burst = new BloodBurst();
		burst.position.setXYZ(
			position.getX()+MathUtils.nextSignedFloat()*4.0f,
			position.getY()+MathUtils.nextSignedFloat()*4.0f,
			position.getZ());
		burst.graphics.applyLink(graphics.current.getAsset());
		burst.scale.setXY(scale.getX(), scale.getY());
		burst.color.setColor(color.red, color.green, color.blue,
			color.alpha);
		if (slowsDown) {
			burst.position.velocity.setXY(
				position.velocity.velocityX*0.8f,
				position.velocity.velocityY*0.95f);
		}
		burst.position.velocity.decay = 0.98f;
		burst.pinned = true;
		Engine.stage.addChild(burst);

		if (!isVisible()) {
			kill();
		}
	}
}
