/*
 * An attack hitbox that can be reflected. When an attack strikes it, it takes the attacker's
 * alliance and reverses its horizontal travel. It removes itself when it hits any actor that is
 * not another hitbox, or when it touches terrain.
 */
package com.dranotec.demonshymn;

import com.dranotec.actor.Actor;
import com.dranotec.actor.AttackData;
import com.dranotec.actor.AttackHitbox;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.core.Event;

public final class Bouncer
	extends AttackHitbox
{
	public Bouncer(String s, Actor o, String[] a)
	{
		super(s, o, a);
	}

	@Override
	public final void onCollision(AttackData d)
	{
		// Flipping X velocity, fully negating the child velocity and negating the X scale together
		// turn the hitbox and its sprite around. For example, velocity (120, 5) becomes (-120, 5).
		alliance = d.owner.alliance;
		location.velocity.setXY(-location.velocity.velocityX,
			location.velocity.velocityY);
		location.velocity.setChildXY(-location.velocity.velocity.velocityX,
			-location.velocity.velocity.velocityY);
		scale.set(-scale.getX(), scale.getY());
		d.landed = true;
	}

	@Override
	public final void applyHit(Actor a)
	{
		if (!(a instanceof AttackHitbox)) {
			kill();
		}
	}

	@Override
	public final void handleEvent(Event e)
	{
		if (e.message.equals("collision")) {
			CollisionInfo co = (CollisionInfo)e.data;
			// Any collision partner whose name contains "terrain" counts as terrain.
			if (co.second.name.indexOf("terrain") != -1) {
				kill();
				e.cancel();
			}
		}

		if (!e.isConsumed()) {
			super.handleEvent(e);
		}
	}
}
