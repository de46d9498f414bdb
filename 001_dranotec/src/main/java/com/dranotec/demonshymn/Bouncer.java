package com.dranotec.demonshymn;

import com.dranotec.actor.Actor;
import com.dranotec.actor.AttackData;
import com.dranotec.actor.AttackHitbox;
import com.dranotec.collision.Animation;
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
		alliance = d.owner.alliance;
		position.velocity.setXY(-position.velocity.velocityX,
			position.velocity.velocityY);
		position.velocity.setChildXY(-position.velocity.velocity.velocityX,
			-position.velocity.velocity.velocityY);
		scale.setXY(-scale.getX(), scale.getY());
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
			Animation co = (Animation)e.data;
			if (co.other.name.indexOf("terrain") != -1) {
				kill();
				e.cancel();
			}
		}

		if (!e.isConsumed()) {
			super.handleEvent(e);
		}
	}
}
