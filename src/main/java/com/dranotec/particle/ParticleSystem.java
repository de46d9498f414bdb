/*
 * Keeps a list of particle system objects and a list of particles, and each step lets every
 * running object act on every other live object and on the particles. Kill events that arrive
 * while the particle loop runs are queued in objectsToRemove and particlesToRemove, and they are
 * applied at the start and end of step. generatorCount counts generators added through addObject.
 * When removeOnZero is set, the system kills itself once no generators and no particles remain.
 * Child objects are not written by serialize; they are registered again from the embedded list
 * after deserializing or copying.
 */
package com.dranotec.particle;

import com.dranotec.core.Copyable;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Limit;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.TagDataWriter;
import com.dranotec.core.Scope;
import com.dranotec.core.Stage;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.TweenValue;
import com.dranotec.core.Trigger;

import java.util.ArrayList;
import java.util.Iterator;

// holds particle system objects and particles; every step each running
// object affects the other objects and the particles
public final class ParticleSystem extends ParticleSystemObject
{
	/**
	 * Holds the affecting objects in insertion order; addObject keeps duplicates out.
	 */
	private ArrayList children2;
	private ArrayList particles;
	private ArrayList objectsToRemove;
	private ArrayList particlesToRemove;
	
	public boolean removeOnZero;
	/**
	 * Incremented by addObject for each new Generator and decremented in step when a queued
	 * Generator is killed.
	 */
	private int generatorCount;
	/**
	 * True only while step walks the particles; handleEvent checks it to choose between queuing a
	 * removal and removing at once.
	 */
	private boolean updating;
	
	public ParticleSystem(String name)
	{
		super(name);
		
		children2 = new ArrayList();
		particles = new ArrayList();
		
		life.setDelta(0.0f);
		objectsToRemove = new ArrayList();
		particlesToRemove = new ArrayList();
		updating = false;
		
		removeOnZero = true;
		generatorCount = 0;
	}
	
	/**
	 * disposeTarget is cleared on each child before it ends. Objects without a parent are
	 * disposed; objects with a parent, and all particles, are killed instead.
	 */
	public final void dispose()
	{
		Iterator i;
		ParticleSystemObject o;
		DrawableObject p;
		
		i = children2.iterator();
		while(i.hasNext())
		{
			o = (ParticleSystemObject)i.next();
			o.disposeTarget = null;

			if(o.getParent() == null)
				o.dispose();
			else
				o.kill();
		}
		
		i = particles.iterator();
		while(i.hasNext())
		{
			p = (DrawableObject)i.next();
			p.disposeTarget = null;
			p.kill();
		}
		
		super.dispose();
	}

	/**
	 * start and stop reach only Generator children; other objects keep their own running flag.
	 */
	public final void start()
	{
		super.start();
		
		Iterator i;
		ParticleSystemObject o;
		
		i = children2.iterator();
		while(i.hasNext())
		{
			o = (ParticleSystemObject)i.next();
			if(o instanceof Generator)
				o.start();
		}
	}
	
	public final void stop()
	{
		super.stop();
		
		Iterator i;
		ParticleSystemObject o;
		
		i = children2.iterator();
		while(i.hasNext())
		{
			o = (ParticleSystemObject)i.next();
			if(o instanceof Generator)
				o.stop();
		}
	}

	/**
	 * Calls reset on each Generator child and touches nothing else.
	 */
	private void getStepTime()
	{
		Iterator i;
		ParticleSystemObject o;
		
		i = children2.iterator();
		while(i.hasNext())
		{
			o = (ParticleSystemObject)i.next();
			if(o instanceof Generator)
				((Generator)o).reset();
		}
	}
	
	// set anchor for particle generators
	private void setMask(DrawableObject mask)
	{
		Iterator i;
		ParticleSystemObject o;
		
		i = children2.iterator();
		while(i.hasNext())
		{
			o = (ParticleSystemObject)i.next();
			if(o instanceof Generator)
				((Generator)o).anchor = mask;
		}
	}
	
	// translate particle generators
	private void translate(float dx, float dy)
	{
		Iterator i;
		ParticleSystemObject o;
		
		i = children2.iterator();
		while(i.hasNext())
		{
			o = (ParticleSystemObject)i.next();
			if(o instanceof Generator)
				((Generator)o).location.translate(dx,dy);
		}
	}
	
	// set particle generator repeat intervals
	private void setWidth(float width)
	{
		Iterator i;
		ParticleSystemObject o;
		
		i = children2.iterator();
		while(i.hasNext())
		{
			o = (ParticleSystemObject)i.next();
			if(o instanceof Generator)
				((Generator)o).repeatInterval = width;
		}
	}
	
	/**
	 * Returns a new ArrayList holding the same objects, so changing the returned list leaves
	 * children2 as it was.
	 */
	private ArrayList isLinkLocked()
	{
		return new ArrayList(children2);
	}

	private ArrayList isSkipSerialize()
	{
		return new ArrayList(particles);
	}

	/**
	 * Registering an object sets its system and routes its disposal to the "remove_object" event,
	 * which handleEvent processes. Adding the same object again changes nothing, so generatorCount
	 * is not counted twice.
	 */
	public final void addObject(ParticleSystemObject object)
	{
		if(!children2.contains(object))
		{
			if(object instanceof Generator)
				generatorCount++;
			
			children2.add(object);
			object.system = this;
			object.disposeTarget = this;
			object.disposeEvent = "remove_object";
		}
	}
	
	/**
	 * The count drops only for generators that still point at this system.
	 */
	private void removeObject(ParticleSystemObject object)
	{
		if( (object instanceof Generator) && (object.system == this) )
			generatorCount--;
		
		children2.remove(object);
	}
	
	/**
	 * A particle without a "particle_life" attribute gets one that starts at 1 and is bounded to
	 * [0,1], plus a local trigger that kills the particle when the value reaches its minimum. A
	 * particle that already has the attribute keeps it. The same particle can be added twice.
	 */
	public final void addParticle(DrawableObject particle)
	{
		if(!particle.hasAttribute("particle_life"))
		{
			particle.addAttribute(new TweenValue("particle_life", 1.0f, Limit.of(0.0f, 1.0f)));
			particle.addTrigger(new Trigger("kill",
							new Event(particle, EventType.GAME, "particle_life_minimum_value_reached"),
							new Event(particle, EventType.GAME, "kill"),
							Scope.LOCAL));
		}
		
		particle.disposeTarget = this;
		particle.disposeEvent = "remove_particle";
		particles.add(particle);
	}
	
	/**
	 * disposeTarget and disposeEvent are cleared before each kill, and the list is then emptied in
	 * one go.
	 */
	private void unlockVertices()
	{
		Iterator i;
		DrawableObject p;

		i = particles.iterator();
		while(i.hasNext())
		{
			p = (DrawableObject)i.next();
			p.disposeTarget = null;
			p.disposeEvent = null;
			p.kill();
		}

		particles.clear();
	}	

	/**
	 * A particle system adds no force of its own when another affector acts on it.
	 */
	public final void affectParticle(DrawableObject v, float delta) {}
	
	public final void step(float delta)
	{
		// Flushes particle removals queued by handleEvent after the previous step ended.
		particles.removeAll(particlesToRemove);
		particlesToRemove.clear();
		
		Iterator i;
		Iterator j;
		ParticleSystemObject o;
		ParticleSystemObject other;
		DrawableObject r;
		
		// remove any objects killed in previous step before advancing
		i = objectsToRemove.iterator();
		while(i.hasNext())
		{
			r = (DrawableObject)i.next();
			r.kill();
		}
		children2.removeAll(objectsToRemove);
		objectsToRemove.clear();
		
		// This check runs after the flush. For example, with removeOnZero true, a generatorCount
		// of 0 and no particles, the system is killed and its children are not stepped.
		if(removeOnZero && generatorCount == 0 && particles.size() == 0)
		{
			kill();
			return;
		}
				
		i = children2.iterator();
		while(i.hasNext())
		{
			o = (ParticleSystemObject)i.next();
			
			// Only objects without a parent are stepped here; the life check below applies to all
			// of them.
			if(o.getParent() == null)
				if(o.stepEnabled)
					o.step(delta);
			// objects with no life left are queued for removal
			if(o.life.getValue() <= 0.0f)
			{
				objectsToRemove.add(o);
				continue;
			}
				
			ParticleSystemObject affector = o;
			
			// A stopped object is still stepped and checked for life, but it acts on nothing.
			if(o.running == false)
				continue;
			
			// object - object interactions
			j = children2.iterator();
			while(j.hasNext())
			{
				other = (ParticleSystemObject)j.next();
				// Skips the object itself and any object whose life has already fallen to 0.
				if(o != other && other.life.getValue() > 0.0f)
					affector.affectParticle(other, delta);
			}
		
			// object - particle interactions
			updating = true;
			j = particles.iterator();
			while(j.hasNext())
			{
				r = (DrawableObject)j.next();
				// A particle is affected only when its particle_life is above 0 and its enabled
				// flag is false. Otherwise it is queued for removal; an enabled particle is queued
				// on every pass, while others are queued only once.
				if(	!(((TweenValue)r.getAttribute("particle_life")).getValue() <= 0.0f)
						&& !r.enabled)
				{
					affector.affectParticle(r, delta);
				}
				else if(r.enabled || !particlesToRemove.contains(r))
				{
					particlesToRemove.add(r);
				}
			}
			updating = false;
		}
		
		// Applies this step's object removals and lowers generatorCount for each Generator that is
		// dropped.
		i = objectsToRemove.iterator();
		while(i.hasNext())
		{
			o = (ParticleSystemObject)i.next();
			if(o instanceof Generator)
				generatorCount--;
			o.kill();
		}
		children2.removeAll(objectsToRemove);
		objectsToRemove.clear();
		
		particles.removeAll(particlesToRemove);
		particlesToRemove.clear();
		
		// The system's own base step runs after all its children have been handled.
		super.step(delta);
	}
	
	/**
	 * Remove events are queued while the particle loop runs; at other times the entry is removed
	 * at once.
	 */
	public final void handleEvent(Event event)
	{
		if(event.type == EventType.GAME)
		{
			if(event.message.equals("remove_particle"))
			{
				if(updating)
					particlesToRemove.add((DrawableObject)event.source);
				else
					particles.remove(event.source);
			}
			else if(event.message.equals("remove_object"))
			{
				if(updating)
					objectsToRemove.add((ParticleSystemObject)event.source);
				else
					children2.remove(event.source);
			}
		}
		
		if(event.isConsumed() == false)
			super.handleEvent(event);
	}
	
	public final void draw(Stage display)
	{
		super.draw(display);
		
		Iterator j;
		ParticleSystemObject o;

		j = children2.iterator();
		while(j.hasNext())
		{
			o = (ParticleSystemObject)j.next();
			o.draw(display);
		}
	}
	
	/**
	 * Only removeOnZero and the base data are written; children and particles are not written
	 * here.
	 */
	public final void serialize(TagDataWriter output)
	{
		output.openTag("ParticleSystem");
		
		output.writeBoolean("remove_on_zero_generators_and_particles", removeOnZero);
		
		output.writeKey("base");
		super.serialize(output);
		
		output.closeTag();
	}
	
	private static ParticleSystem create(String data)
	{
		return deserializeOnto(data, null);
	}

	/**
	 * Membership and generatorCount are not stored, so after parsing each embedded
	 * ParticleSystemObject is registered through addObject. Each embedded Generator is also
	 * anchored to this system.
	 */
	public static ParticleSystem deserializeOnto(String data, ParticleSystem component)
	{
		TagDataReader tags  = new TagDataReader(data);

		if(!tags.getRootTag().equals("<ParticleSystem>"))
		{
			ErrorInfo m = ErrorInfo.forKey("data_cast_fail");
			m.addNote((String)(tags.getRootTag() + " =/= <ParticleSystem>"));
			Event.postWithData(null, EventType.ERROR, "data_cast_fail", m);
		}
		
		ParticleSystem c = null;
		
		if(component == null)
			c = new ParticleSystem("particle_system");
		else
			c = component;
		
		String n;
		
		while(tags.hasNext())
		{
			n = tags.next();

			if(n.equals("remove_on_zero_generators_and_particles"))
				c.removeOnZero = tags.nextBoolean();
			else if(n.equals("base"))
				ParticleSystemObject.deserializeOnto(tags.next(), c);
			else if(n.equals("deserialize_action"))
				c.addDeserializeAction("<ParticleSystem>", tags.next());
		}
		
		Iterator i;
		DrawableObject o;
		
		i = c.getEmbeddedList().iterator();
		while(i.hasNext())
		{
			o = (DrawableObject)i.next();
			if(o instanceof ParticleSystemObject)
			{
				c.addObject((ParticleSystemObject)o);
				if(o instanceof Generator)
					((Generator)o).anchor = c;
			}
		}

		return c;
	}

	public final Copyable copy()
	{
		return copyInto(null);
	}
	
	/**
	 * This runs after super.copyInto, so it walks the copy's embedded list. It registers those
	 * objects and moves generators anchored to the original over to the copy; other anchors are
	 * kept.
	 */
	public final Copyable copyInto(Copyable component)
	{
		if(component == null)
			component = new ParticleSystem("particle_system");
		
		ParticleSystem c = (ParticleSystem)component;
		
		super.copyInto(component);
		
		c.removeOnZero = removeOnZero;
		
		Iterator i;
		DrawableObject o;
		
		i = c.getEmbeddedList().iterator();
		while(i.hasNext())
		{
			o = (DrawableObject)i.next();
			if(o instanceof ParticleSystemObject)
				c.addObject((ParticleSystemObject)o);
			if(o instanceof Generator)
			{
				Generator p = (Generator)o;
				if(p.anchor == this)
					p.anchor = c;
			}
		}
		
		return c;
	}
	
	public final Object clone()
	{
		return copyInto(null);
	}
}
