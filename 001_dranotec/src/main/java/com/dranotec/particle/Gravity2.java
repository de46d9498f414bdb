package com.dranotec.particle;

import com.dranotec.core.DrawableObject;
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
		
		movable = false;
		
		addAttribute(xForce);
		addAttribute(yForce);
	}
	
	public final void affectParticle(DrawableObject v, float delta)
	{
		if((v instanceof ParticleSystemObject) && !((ParticleSystemObject)v).movable)
			return;
		
		if(!(v instanceof ParticleSystem))
			v.transform.translate(xForce.attributeNames() * delta, yForce.attributeNames() * delta, 0.0f);
	}
}
