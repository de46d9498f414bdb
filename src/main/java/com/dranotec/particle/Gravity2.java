/*
 * Shifts objects by a force scaled by the step time, and reads and writes that force as tagged
 * data under a "Wind" root tag. The owning particle system calls affectParticle for each other
 * object and each particle every step. Non-movable system objects and nested particle systems are
 * left in place.
 */
package com.dranotec.particle;

import com.dranotec.core.DrawableObject;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Limit;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.TagDataWriter;
import com.dranotec.core.TweenValue;

// a basic particle system affector: each time step it shifts every affected
// object, except particle systems, by its x and y forces
public final class Gravity2 extends ParticleSystemObject
{
	private TweenValue xForce;
	private TweenValue yForce;
	
	private Gravity2(	String tag,
									TweenValue xForce,
									TweenValue yForce)
	{
		super(tag);
		
		this.xForce = xForce;
		this.yForce = yForce;
		
		// Gravity2 is not movable, so other affectors return early when they reach it.
		movable = false;
		
		addAttribute(xForce);
		addAttribute(yForce);
	}
	
	/**
	 * The shift is force times delta. For example, an x force of 5 with a delta of 0.2 moves the
	 * object 1 unit, and z is always translated by 0.
	 */
	public final void affectParticle(DrawableObject v, float delta)
	{
		if((v instanceof ParticleSystemObject) && !((ParticleSystemObject)v).movable)
			return;
		
		if(!(v instanceof ParticleSystem))
			v.location.translate(xForce.getValue() * delta, yForce.getValue() * delta, 0.0f);
	}
	
	public final void serialize(TagDataWriter output)
	{
		output.openTag("Wind");
		
		output.writeKey("x_force");
		xForce.serialize(output);
		output.writeKey("y_force");
		yForce.serialize(output);
		
		output.writeKey("base");
		super.serialize(output);
		
		output.closeTag();
	}
	
	/**
	 * Keys may come in any order, and unknown keys are skipped. With a null component, a new
	 * instance is built first with both forces at 0 and unbounded limits. A root tag mismatch only
	 * posts an error event, and parsing then carries on.
	 */
	public static Gravity2 deserialize(String data, Gravity2 component)
	{
		TagDataReader tags  = new TagDataReader(data);
		
		if(!tags.getRootTag().equals("<Wind>"))
		{
			ErrorInfo m = ErrorInfo.forKey("data_cast_fail");
			m.addNote((String)(tags.getRootTag() + " =/= <Wind>"));
			Event.postWithData(null, EventType.ERROR, "data_cast_fail", m);
		}
		
		Gravity2 c = null;
		
		if(component == null)
			c = new Gravity2("wind",
					new TweenValue("x_force", 0.0f, Limit.of(-Float.MAX_VALUE, Float.MAX_VALUE)),
					new TweenValue("y_force", 0.0f, Limit.of(-Float.MAX_VALUE, Float.MAX_VALUE)));
		else
			c = component;
		
		String n;
		
		while(tags.hasNext())
		{
			n = tags.next();
			
			if(n.equals("x_force"))
				TweenValue.parse(tags.next(), c.xForce);
			else if(n.equals("y_force"))
				TweenValue.parse(tags.next(), c.yForce);
			else if(n.equals("base"))
				ParticleSystemObject.deserializeOnto(tags.next(), c);
			else if(n.equals("deserialize_action"))
				c.addDeserializeAction("<Wind>", tags.next());
		}
		
		return c;
	}
}
