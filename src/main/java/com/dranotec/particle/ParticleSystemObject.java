/*
 * Base for members of a particle system. It holds the owning system, a life value, and the movable
 * and running flags, and subclasses must implement affectParticle, which ParticleSystem.step calls
 * on other objects and particles. The life value and flags can be reached by name through GETTER
 * and SETTER events. They are written as tagged data under a "ParticleSystemObject" root, which
 * subclasses nest under their "base" key. Because the class is abstract, deserializeOnto and
 * copyInto need an existing instance; without one they post an error event and return null.
 */
package com.dranotec.particle;

import com.dranotec.core.Copyable;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Limit;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.TagDataWriter;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.TweenValue;

// base class for objects that affect particles and other objects in a particle system
public abstract class ParticleSystemObject extends DrawableObject
{
	/**
	 * Set by ParticleSystem.addObject, or by initialize when the parent is a ParticleSystem.
	 */
	public ParticleSystem system;
	/**
	 * Starts at 1 with a lower bound of 0; ParticleSystem.step queues the object for removal once
	 * the value is 0 or less.
	 */
	public TweenValue life;
	
	/**
	 * When false, Gravity2 and Vortex return without touching this object.
	 */
	public boolean movable;
	/**
	 * When false, ParticleSystem.step lets this object act on nothing.
	 */
	public boolean running;
	
	public ParticleSystemObject(String tag)
	{
		super(tag);
		
		system = null;
		life = new TweenValue("life", 1.0f, Limit.of(0.0f, Float.MAX_VALUE));
		life.addTag("unserializable");
		addAttribute(life);
		
		movable = true;
		running = true;
	}

	/**
	 * Runs only once per object, and takes the parent as system only when addObject has not
	 * already set it.
	 */
	public final void initialize()
	{
		if(initialized)
			return;
		
		super.initialize();
		
		if(system == null && getParent() instanceof ParticleSystem)
			system = (ParticleSystem)getParent();
	}
	
	public abstract void affectParticle(DrawableObject v, float delta);
	
	public void start()		{ running = true;	}
	public void stop()		{ running = false;	}
	public final boolean isRunning() { return this.running;}
	
	/**
	 * Each handled event is cancelled, and only events that are not consumed go on to
	 * DrawableObject.
	 */
	public void handleEvent(Event event)
	{
		if(event.type == EventType.GETTER)
		{
			if(event.message.equals("get_life"))
			{
				event.data = life;
				event.cancel();
			}
			else if(event.message.equals("get_is_movable"))
			{
				event.data = movable;
				event.cancel();
			}
			else if(event.message.equals("get_is_running"))
			{
				event.data = running;
				event.cancel();
			}
		}
		else if(event.type == EventType.SETTER)
		{
			if(event.message.equals("set_life"))
			{
				// A TweenValue replaces the life object itself, while a Float is written into the
				// current one; any other type throws ClassCastException.
				if(event.data instanceof TweenValue)
					life = (TweenValue)event.data;
				else
					life.setValue(((Float)event.data).floatValue());
				event.cancel();
			}
			else if(event.message.equals("set_is_movable"))
			{
				movable = ((Boolean)event.data);
				event.cancel();
			}
			else if(event.message.equals("set_is_running"))
			{
				running = ((Boolean)event.data);
				event.cancel();
			}
		}
		
		if(!event.isConsumed())
			super.handleEvent(event);
	}
	
	public void serialize(TagDataWriter output)
	{
		output.openTag("ParticleSystemObject");
		
		output.writeKey("life");
		life.serialize(output);
		output.writeBoolean("is_movable", movable);
		output.writeBoolean("is_running", running);
		
		output.writeKey("base");
		super.serialize(output);
		
		output.closeTag();
	}
	
	private static ParticleSystemObject create(String data)
	{
		return deserializeOnto(data, null);
	}

	/**
	 * Subclasses call this with their own instance under their "base" key. Parsing overwrites life
	 * in place, sets both flags, and passes nested base data to DrawableObject.parse.
	 */
	public static ParticleSystemObject deserializeOnto(String data, ParticleSystemObject component)
	{
		TagDataReader tags  = new TagDataReader(data);

		if(!tags.getRootTag().equals("<ParticleSystemObject>"))
		{
			ErrorInfo m = ErrorInfo.forKey("data_cast_fail");
			m.addNote((String)(tags.getRootTag() + " =/= <ParticleSystemObject>"));
			Event.postWithData(null, EventType.ERROR, "data_cast_fail", m);
		}
		
		ParticleSystemObject c = null;
		
		if(component == null)
		{
			ErrorInfo m = ErrorInfo.forKey("abstract_instantiation_error");
			m.addNote((String)("Class: ParticleSystemObject"));
			m.addNote((String)("Function: deserializeOnto"));
			Event.postWithData(null, EventType.ERROR, "abstract_instantiation_error", m);
			return null;
		}
		else
			c = component;
		
		String n;
		
		while(tags.hasNext())
		{
			n = tags.next();
			
			if(n.equals("life"))
				TweenValue.parse(tags.next(), c.life);
			else if(n.equals("is_movable"))
				c.movable = tags.nextBoolean();
			else if(n.equals("is_running"))
				c.running = tags.nextBoolean();
			else if(n.equals("base"))
				DrawableObject.parse(tags.next(), c);
			else if(n.equals("deserialize_action"))
				c.addDeserializeAction("<ParticleSystemObject>", tags.next());
		}
		
		return c;
	}

	public Copyable copy()
	{
		return super.copy();
	}
	
	/**
	 * The base copy runs first. Life is then copied into the target's existing life object rather
	 * than shared, and the two flags are set.
	 */
	public Copyable copyInto(Copyable component)
	{
		if(component == null)
		{
			ErrorInfo m = ErrorInfo.forKey("abstract_instantiation_error");
			m.addNote((String)("Class: ParticleSystemObject"));
			m.addNote((String)("Function: cloneOnto"));
			Event.postWithData(null, EventType.ERROR, "abstract_instantiation_error", m);
			return null;
		}
		
		ParticleSystemObject c = (ParticleSystemObject)component;
		
		super.copyInto(component);
		
		life.copyInto((Copyable)c.life);
		c.movable = movable;
		c.running = running;
		
		return c;
	}
	
	public Object clone()
	{
		return copy();
	}
}
