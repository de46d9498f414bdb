/*
 * Adds to the velocity of objects and particles along the angle MathUtils.angle2D gives from the
 * vortex to them, turned by spin quarter-turns. Inside falloff the full force applies; outside it
 * the force shrinks by falloff over distance. When killOnCollide is set, anything closer than the
 * vortex's scaled width is killed instead. Force, falloff, spin and the kill flag can be reached
 * through GETTER and SETTER events, are copied by copyInto, and are stored as tagged data under a
 * "Vortex" root.
 */
package com.dranotec.particle;

import com.dranotec.core.Copyable;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.MathUtils;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.TagDataWriter;
import com.dranotec.core.TagDataReader;

// pushes affected particles along the angle between them and the vortex,
// turned by spin; the push weakens beyond the falloff distance
public final class Vortex extends ParticleSystemObject
{
	private float force;
	private float falloff;
	private float spin;
	private boolean killOnCollide;
	
	/**
	 * Starts with zero force, a falloff of 100, no spin and killOnCollide on. It is not movable,
	 * so other affectors leave it in place.
	 */
	private Vortex(String tag, float falloff)
	{
		super(tag);
		
		movable = false;
		
		this.force = 0.0f;
		this.falloff = 100.0f;
		this.spin = 0.0f;
		killOnCollide = true;
	}
	
	public final void affectParticle(DrawableObject v, float delta)
	{
		if((v instanceof ParticleSystemObject) && !((ParticleSystemObject)v).movable)
			return;
		
		float distance = MathUtils.distance2D(location.getX(), location.getY(),
							v.location.getX(), v.location.getY());
		// For example, with a scaled width of 10, a particle at distance 4 is killed and gets no
		// push.
		if(killOnCollide && distance < getScaledWidth())
		{
			v.kill();
			return;
		}
		
		float r = MathUtils.angle2D(location.getX(), location.getY(),
							v.location.getX(), v.location.getY());
		// A spin of 1 subtracts π/2, a quarter turn, and a spin of 2 subtracts π, which reverses
		// the push.
		r -= spin * (float)Math.PI/2.0f;
							
		// Velocity changes rather than position, so the push builds up over steps. For example,
		// with force 50, falloff 100 and distance 200, each axis gets 25 times delta times the
		// cosine or sine. A distance of 0 takes the first branch whenever falloff is 0 or more, so
		// there is no division by zero.
		if(distance <= falloff)
			v.location.velocity.add(	force * (float)Math.cos(r) * delta,
							force * (float)Math.sin(r) * delta);
		else
			v.location.velocity.add(	force * (falloff/distance) * (float)Math.cos(r) * delta,
							force * (falloff/distance) * (float)Math.sin(r) * delta);
	}
	
	public final void handleEvent(Event event)
	{
		if(event.type == EventType.GETTER)
		{
			if(event.message.equals("get_force"))
			{
				event.data = force;
				event.cancel();
			}
			else if(event.message.equals("get_falloff"))
			{
				event.data = falloff;
				event.cancel();
			}
			else if(event.message.equals("get_spin"))
			{
				event.data = spin;
				event.cancel();
			}
			else if(event.message.equals("get_kill_on_collide"))
			{
				event.data = killOnCollide;
				event.cancel();
			}
		}
		else if(event.type == EventType.SETTER)
		{
			// The setters unbox event.data directly, so data of any other type throws
			// ClassCastException.
			if(event.message.equals("set_force"))
			{
				force = (Float)event.data;
				event.cancel();
			}
			else if(event.message.equals("set_falloff"))
			{
				falloff = (Float)event.data;
				event.cancel();
			}
			else if(event.message.equals("set_spin"))
			{
				spin = (Float)event.data;
				event.cancel();
			}
			else if(event.message.equals("set_kill_on_collide"))
			{
				killOnCollide = (Boolean)event.data;
				event.cancel();
			}
		}
		
		if(event.isConsumed() == false)
			super.handleEvent(event);
	}
	
	public final void serialize(TagDataWriter output)
	{
		output.openTag("Vortex");
		
		output.writeFloat("force", force);
		output.writeFloat("falloff", falloff);
		output.writeFloat("spin", spin);
		output.writeBoolean("kill_on_collide", killOnCollide);
		
		output.writeKey("base");
		super.serialize(output);
		
		output.closeTag();
	}
	
	private static Vortex create(String data)
	{
		return deserializeOnto(data, null);
	}

	/**
	 * Keys may come in any order, and unknown keys are skipped. With a null component, a new
	 * vortex with the constructor defaults is filled in. The nested base data is applied through
	 * ParticleSystemObject.deserializeOnto.
	 */
	public static Vortex deserializeOnto(String data, Vortex component)
	{
		TagDataReader tags  = new TagDataReader(data);

		if(!tags.getRootTag().equals("<Vortex>"))
		{
			ErrorInfo m = ErrorInfo.forKey("data_cast_fail");
			m.addNote((String)(tags.getRootTag() + " =/= <Vortex>"));
			Event.postWithData(null, EventType.ERROR, "data_cast_fail", m);
		}
		
		Vortex c = null;
		
		if(component == null)
			c = new Vortex("vortex", 0.0f);
		else
			c = component;
		
		String n;
		
		while(tags.hasNext())
		{
			n = tags.next();
			
			if(n.equals("force"))
				c.force = tags.nextFloat();
			else if(n.equals("falloff"))
				c.falloff = tags.nextFloat();
			else if(n.equals("spin"))
				c.spin = tags.nextFloat();
			else if(n.equals("kill_on_collide"))
				c.killOnCollide = tags.nextBoolean();
			else if(n.equals("base"))
				ParticleSystemObject.deserializeOnto(tags.next(), c);
			else if(n.equals("deserialize_action"))
				c.addDeserializeAction("<ParticleSystem>", tags.next());
		}
		
		return c;
	}

	public final Copyable copy()
	{
		return copyInto(null);
	}
	
	/**
	 * A null component gets a fresh vortex first. The base state is copied before the four vortex
	 * fields.
	 */
	public final Copyable copyInto(Copyable component)
	{
		if(component == null)
			component = new Vortex("vortex",  0.0f);
		
		Vortex c = (Vortex)component;
		
		super.copyInto(component);
		
		c.force = force;
		c.falloff = falloff;
		c.spin = spin;
		c.killOnCollide = killOnCollide;
		
		return c;
	}
	
	public final Object clone()
	{
		return copyInto(null);
	}
}
