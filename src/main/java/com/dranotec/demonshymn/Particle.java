/*
 * A short-lived, screen-pinned pixel particle. It starts with a random velocity, is pulled by a
 * constant child velocity and slows by decay. Over its lifetime it tweens from a start color to an
 * end color, and a trigger turns the local "reached_target_color" event into "kill". On a fresh
 * collision it moves to the contact point and pushes off along the contact normal. Each step it
 * also drops a BloodBurst copy of itself onto the stage, leaving a trail, and it dies once it is
 * no longer visible.
 */
package com.dranotec.demonshymn;

import com.dranotec.actor.Actor;
import com.dranotec.a.spatial.CollisionInfo;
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

	/**
	 * When true, each trail copy inherits this particle's velocity scaled by 0.8 on X and 0.95 on
	 * Y. When false, copies keep their default velocity.
	 */
	public boolean slowsDown = true;
	/**
	 * This value is set as the Y of the child velocity in initialize(). A value of 0 skips that
	 * step.
	 */
	public float gravity = 700.0f;
	/**
	 * This value scales the random initial velocity on each axis.
	 */
	public float boostTimer = 250.0f;
	public float lifetime;

	/**
	 * The default colors run from white to pale yellow.
	 */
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
		addCollisionGroup("particle");
		scale.set(1.0f, 1.0f);
		// The lifetime is 0.5 s offset by a random signed amount scaled by 0.1, so each particle
		// fades at a slightly different rate.
		lifetime = 0.5f + MathUtils.nextSignedFloat()*0.1f;
		pinned = true;
	}

	@Override
	public final void initialize()
	{
		if (initialized) { return; }
		super.initialize();

		alwaysInView = true;
		ignoreSceneCheck = true;

		graphics.setAsset(Asset.load("gfx/pixel"));

		// Start out as the start color and tween to the end color at
		// full alpha over the lifetime.
		color.setColor(startColor.red, startColor.green,
			startColor.blue, startColor.alpha);
		// Alpha always tweens to 1, whatever endColor.alpha is.
		color.tweenTo(endColor.red, endColor.green, endColor.blue, 1.0f,
			lifetime, EasingType.CONSTANT);
		// The trigger maps this particle's local "reached_target_color" event to "kill", tying its
		// life to the color tween.
		addTrigger(new Trigger("kill", new Event(this, EventType.GAME,
			"reached_target_color"), new Event(this, EventType.GAME,
			"kill"), Scope.LOCAL));

		// All initial velocity will be random.
		location.set(location.getX(), location.getY(), location.getZ());
		location.velocity.add(
			MathUtils.nextSignedFloat()*boostTimer,
			MathUtils.nextSignedFloat()*boostTimer);
		if (gravity != 0.0f) {
			location.velocity.setChildXY(0.0f, gravity);
		}
		// Velocity uses decay 0.97, while trail copies use 0.98.
		location.velocity.decay = 0.97f;
	}

	@Override
	public final void handleEvent(Event e)
	{
		// Only collision events that are neither thrown nor dirty are handled.
		if (!e.isThrown() && !e.isDirty() && e.message.equals("collision")) {
			CollisionInfo co = (CollisionInfo)e.data;
			location.set(co.contact.getX(), co.contact.getY());
			// Each velocity component gains half of itself times the matching normal component.
			// For example, normal Y = -1 with velocityY = 200 adds -100, leaving 100.
			location.velocity.add(co.contact.getNormalizedX()*location.velocity.velocityX*0.5f,
				co.contact.getNormalizedY()*location.velocity.velocityY*0.5f);
			e.cancel();
		}

		if (!e.isConsumed()) {
			super.handleEvent(e);
		}
	}

	@Override
	public final void step(float elapsedTime)
	{
		// super.step runs first, so the trail copy uses this step's updated position.
		super.step(elapsedTime);

		// The trail copy is jittered by a random signed amount scaled by 4 on each axis. It copies
		// the current sprite, scale and color.
		BloodBurst burst = new BloodBurst();
		burst.location.set(
			location.getX()+MathUtils.nextSignedFloat()*4.0f,
			location.getY()+MathUtils.nextSignedFloat()*4.0f,
			location.getZ());
		burst.graphics.setAsset(graphics.currentSprite.getAsset());
		burst.scale.set(scale.getX(), scale.getY());
		burst.color.setColor(color.red, color.green, color.blue,
			color.alpha);
		if (slowsDown) {
			burst.location.velocity.setXY(
				location.velocity.velocityX*0.8f,
				location.velocity.velocityY*0.95f);
		}
		burst.location.velocity.decay = 0.98f;
		burst.pinned = true;
		Engine.stage.add(burst);

		// Particles that leave view are killed, even if their color tween has not finished.
		if (!isVisible()) {
			kill();
		}
	}
}
