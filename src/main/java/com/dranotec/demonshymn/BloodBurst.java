package com.dranotec.demonshymn;

import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.core.EasingType;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Limit;
import com.dranotec.core.MathUtils;
import com.dranotec.actor.Actor;

// An explosion of blood effect.
public final class BloodBurst extends Actor
{
	// The lifetime of blood particles, with a random offset added.
	private float lifetime = 3.5f;
	
	public BloodBurst()
	{
		super("blood");
		this.addCollisionGroup("particle");
		this.lifetime += MathUtils.nextSignedFloat();
		this.addTag("indestructible");
	}
	
	@Override
	public void initialize()
	{
		if (this.initialized)
			return;
		
		super.initialize();
		
		// Fade out as the lifetime expires.
		this.color.tweenTo(
				this.color.red, this.color.green, this.color.blue, 0.0f,
				this.lifetime, EasingType.EASEIN);
		// Fall down.
		this.location.velocity.setChildXY(0.0f, 460.0f);
	}

	@Override
	public void handleEvent(Event e)
	{
		if (e.type == EventType.GAME && !e.isThrown())
		{
			// If we collide, stop moving and lock in place.
			if (e.message.equals("collision"))
			{
				this.location.velocity.setXY(0, 0);
				this.location.velocity.setChildXY(0, 0);
				this.location.xLimit = Limit.of(this.location.getX(), this.location.getX());
				this.location.yLimit = Limit.of(this.location.getY(), this.location.getY());
				// Stop checking for collision.
				CollisionRegistry.removeObject((BoundingBoxComponent) this.getChildNamed("particle_cbb"));
				// Handled.
				e.cancel();
			}
			// Remove itself if the effect reaches the target color.
			else if (e.message.equals("reached_target_color"))
			{
				this.kill();
				e.cancel();
			}
		}
	}

	@Override
	public void step(float delta)
	{
		super.step(delta);
		
		this.lifetime -= delta;
		if (this.lifetime <= 0.0f)
		{
			this.kill();
		}
	}
}
