package com.dranotec.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import com.dranotec.core.Tokenizer;
import com.dranotec.engine.Platform;
import com.dranotec.engine.ObjectPool;

/**
A node in the engine's object tree.  Each object has a parent and zero or more
children, and through its tree linkage belongs to a scene.  Trigger logic is
supported in each object.

BoltObjects perform event processing: built-in getter and game messages are
handled first, then any enabled triggers, then optionally the children, before
the event moves on to the parent.  BoltObjects also have a basic step function,
which by default is applied to the children of the object.

Objects can be serialized and deserialized, copied, and linked to object
assets that serve as templates.
*/
public class BoltObject extends Copyable implements Comparable
{
	private static boolean initChildrenOnAdd = true;
	
	/**
	@return an empty engine BoltObject.
	*/
	private static BoltObject create(String name)
	{
		BoltObject obj = new BoltObject(name);
		return obj;
	}
	
	/**
	Strips object data from the BoltObject and recursively performs the same
	operation on all of its children, then marks the object as freed.
	*/
	public void destroy()
	{
		deserializeActions = null;
		for (BoltObject child : (ArrayList<BoltObject>) children)
		{
			child.destroy();
		}
		children.clear();
		enabled = true;
	}
	
	protected BoltObject(String name)
	{
		enabled = false;
		this.name = name;
		type = "BoltObject";
		priorityPropagates=true;
		attributes = null;
		priority = 0;
		deserializeActions = null;
		initialized = false;
		disposed = false;
		disposeOnRemove = true;
		disposeTarget = null;
		disposeEvent = null;
		linkObjectName ="";
		linkLocked = false;
		skipSerialize = false;
		parent = null;
		scene = null;
		children = new ArrayList();
		sortPending = false;
		throwEventsToComponents = false;
		handleStepEvent = false;
		triggers = null;
		tags = null;
		persistsBetweenScenes = false;
		stepTime = 0;
		stepEnabled = true;
		reservedFlag = false;
		enableEventListening = true;
		ignoreSceneCheck = false;
	}
	
	/**
	Initializes this object and its children, then fires its "initialize" triggers.
	Override to add custom per-instance initialization.
	*/
	public void initialize()
	{
		if (initialized) return;
		if (Log.echoEnabled || Engine.platform==Platform.DESKTOP)
		{
			Log.log(LogLevel.VERBOSE,"Initialized "+name);
		}
		
		initialized = true;
		if (sortPending)
		{
			Collections.sort(children);
			sortPending=false;
		}
		
		if (initChildrenOnAdd)
		{
			int sz=children.size();
			for (int i=0; i<sz; i++,sz=children.size())
			{
				BoltObject child = (BoltObject)children.get(i);
				if (!child.initialized) child.initialize();
			}
		}
		
		if (triggers==null) return;
		for (Trigger t : new ArrayList<Trigger>(triggers))
		{
			if (t.conditions[0].message.equals("initialize"))
			{
				t.fire(t.conditions[0]);
			}
		}
	}
	
	/** @return true if this object has been initialized yet, false if not.*/
	public final boolean isInitialized()
	{
		return initialized;
	}
	
	/**
	Disposes this BoltObject: notifies the dispose target, removes (and by default
	disposes) all of its children, unregisters it from events and destroys it.
	
	WARNING: Do not call this directly!  Unless you really know what
	you're doing, you probably want to be calling the kill event on this object.
	
	@see kill
	*/
	public void dispose()
	{
		if (disposed || enabled)
		{
			return;
		}
		disposed = true;
		
		if (disposeTarget!=null)
		{
			String message = "dispose";
			if (disposeEvent != null) message = disposeEvent;
			disposeTarget.handleEvent(new Event(this, EventType.GAME, message));
		}
		
		if (Log.echoEnabled || Engine.platform==Platform.DESKTOP)
		{
			Log.log(LogLevel.VERBOSE,"Disposed "+name);
		}
		
		ArrayList sbl = new ArrayList(children);
		Iterator i = sbl.iterator();
		while (i.hasNext())
		{
			BoltObject sb = (BoltObject)i.next();
			removeChild(sb);
		}
		
		Event.unregister(this);
		destroy();
	}
	
	/**
	@return true if this object was disposed, false if it wasn't.
	@see dispose()
	*/
	public final boolean isDisposed()
	{
		return disposed;
	}
	
	/** For sorting based on absolute priority.
	@see getAbsolutePriority.
	@param sb another BoltObject.
	@return positive if this component's absolute priority is higher than the other's, negative if it's lower, and 0 if they are equal.*/
	public int comparePriority(BoltObject sb)
	{
		if (sb==null) return 0;
		
		float thisPriority = getAbsolutePriority();
		float otherPriority = sb.getAbsolutePriority();
		if (thisPriority<otherPriority)
		{
			return -1;
		}
		else if (thisPriority==otherPriority)
		{
			return 0;
		}
		
		return 1;
	}
	
	/**
	Attributes are arbitrary data for your custom logic; they are saved
	when the object is serialized.
	@see setAttribute.
	@param key a key to look up.
	@return the attribute for the given key in this object.
	*/
	public final Object getAttribute(String key)
	{
		if (attributes==null) return null;
		return attributes.get(key);
	}
	
	/**
	Use this to set arbitrary data on this object.  It's a simple data structure.
	@param key the key to set data for.
	@param value the value to set for them.
	*/
	public final void setAttribute(String key, Object value)
	{
		if (attributes == null)
			attributes = new LinkedHashMap();
		attributes.put(key,value);
	}
	
	public final void addAttribute(BoltObject value)
	{
		setAttribute(value.name, value);
		addChild(value);
	}
	
	/** @return true if the key exists in attributes, false if not.*/
	public final boolean hasAttribute(String key)
	{
		if (attributes==null) return false;
		return attributes.containsKey(key);
	}
	
	/** Removes the key from the attribute collection.*/
	public final void removeAttribute(String key)
	{
		if (attributes != null)
			attributes.remove(key);
	}
	
	/** @return a string arraylist containing the names of all defined attributes.*/
	private ArrayList attributeNames()
	{
		if (attributes==null)
		{
			return new ArrayList();
		}
		return new ArrayList(attributes.keySet());
	}
	
	
	private float getPriority()
	{
		return priority;
	}
	
	/**
	Sets the priority of this object.  Children are sorted by absolute priority,
	lowest first; if priorityPropagates is set, the parent is marked for resorting.
	*/
	public final void setPriority(float priority)
	{
		this.priority=priority;
		if (parent != null)
		{
			if (priorityPropagates) parent.sortPending=true;
		}
	}
	
	private float getAccumulatedPriority()
	{
		BoltObject top = this;
		while (top.parent != null)
		{
			if (top.priority > 0)
			{
				return (top.parent.getAccumulatedPriority()+top.priority);
			}
			top = top.parent;
		}
		return top.priority;
	}
	
	/**
	Used for sorting.
	@return the sum of the priorities of this object and all of its ancestors.
	*/
	public float getAbsolutePriority()
	{
		if (parent != null)
		{
			return parent.getAbsolutePriority()+priority;
		}
		return priority;
	}

	private float getStepTime()
	{
		return stepTime;
	}
	
	
	private Scene getScene()
	{
		BoltObject top = this;
		while (top.scene==null)
		{
			if (top.parent==null) return null;
			top=top.parent;
		}
		return top.scene;
	}
	
	/**
	Sets the scene of this object; it is found by walking up the parent chain.
	@param scene the scene to set.
	*/
	public final void setScene(Scene scene)
	{
		this.scene = scene;
	}
	
	/** @return the parent BoltObject of this object.*/
	public final BoltObject getParent()
	{
		return parent;
	}
	
	private void setParent(BoltObject parent)
	{
		this.parent = parent;
	}

	/**
	@return the top-most parent.
	*/
	public final BoltObject getRoot()
	{
		BoltObject top = this;
		
		while (top.parent != null)
		{
			top = top.parent;
		}
		
		return top;
	}
	
	private boolean hasAncestor(BoltObject parent)
	{
		BoltObject cur = parent.parent;
		while (cur!=null)
		{
			if (cur==this) return true;
			cur = cur.parent;
		}
		return false;
	}
	
	/**
	@return true if the two objects are linked by a parent chain.*/
	public boolean isInChainOf(BoltObject parent)
	{
		BoltObject par1 = this;
		BoltObject par2 = parent;
		
		while (par1!=null)
		{
			if (par1==par2) return true;
			par2=par2.parent;
			if (par2==null)
			{
				par2 = parent;
				par1 = par1.parent;
			}
		}
		
		return false;
	}
	
	
	/**
	Adds a child to this BoltObject, initializing it if this object is already
	initialized, and marks the children for sorting.
	
	@param child the BoltObject to be added to the tree.
	*/
	public void addChild(BoltObject child)
	{
		if (child==null) return;
		
		children.add(child);
		child.parent = this;
		
		if (initChildrenOnAdd && initialized)
		{
			if (!child.initialized) child.initialize();
		}
		
		sortPending=true;
	}
	
	/** Removes the child and disposes it if its disposeOnRemove flag is set.*/
	public final void removeChild(BoltObject child)
	{
		children.remove(child);
		if(child.disposeOnRemove) child.dispose();
	}
	
	/**
	Remove child by its name.
	@param childName the name the child must have to be removed.
	*/
	public final void removeChildNamed(String childName)
	{

		int sz = children.size();
		if (sz==0) return;
		BoltObject child = null;
		int i=0;
		for (i=0; i<sz; i++)
		{
			child = (BoltObject)children.get(i);
			if (child.name.equals(childName))
			{
				break;
			}
		}
		if (i < sz)
		{
			children.remove(child);
			if(child.disposeOnRemove) child.dispose();
		}
	}
	
	/**
	Removes all of this objects children, gracefully destroying them.
	*/
	private void removeAllChildren()
	{
		for (int i=0; i<children.size(); i++)
		{
			BoltObject child = (BoltObject)children.get(i);
			children.remove(child);
			if(child.disposeOnRemove) child.dispose();
		}
		children.clear();
	}
	
	/**
	@return true if this object has a child with the given name; false if not.
	*/
	public final boolean hasChildNamed(String childName)
	{
		int sz = children.size();
		if (sz==0) return false;
		int i=0;
		for (i=0; i<sz; i++)
		{
			if(((BoltObject)children.get(i)).name.equals(childName))
			{
				return true;
			}
		}
		return false;
	}
	
	/** @return the total number of children of this object.*/
	private int getChildCount()
	{
		return children.size();
	}
	
	/**
	@return the first child of this object with the given name, or null if none.
	*/
	public final BoltObject getChildNamed(String childName)
	{
		int sz = children.size();
		if (sz==0) return null;
		for (int i=0; i<sz; i++)
		{
			BoltObject child = (BoltObject)children.get(i);
			if (child.name.equals(childName))
			{
				return child;
			}
		}
		
		// no luck
		return null;
	}

	/**
	@return a list containing all of the descendants of this object.
	*/
	public final ArrayList getAllDescendants()
	{
		ArrayList descendants = new ArrayList();
		int sz = children.size();
		
		for (int i=0; i<sz; i++)
		{
			BoltObject child = (BoltObject)children.get(i);
			descendants.add(child);
			descendants.addAll(child.getAllDescendants());
		}
		
		return descendants;
	}
	
	/** @return a copy of the list of children.*/
	public final ArrayList getChildren()
	{
		return new ArrayList(children);
	}
	
	/** Allows adding a tag to an object.
	@param tag the tag to be added.*/
	public final void addTag(String tag)
	{
		if (tags == null) tags = new HashMap();
		tags.put(tag,null);
	}
	
	/** Allows removing a tag from an object.
	@param tag the tag to be removed.*/
	public final void removeTag(String tag)
	{
		if (tags == null) return;
		tags.remove(tag);
	}
	
	/** @return true if the object has the given tag, false otherwise.
	@see addTag, removeTag.
	*/
	public final boolean hasTag(String tag)
	{
		if (tags == null) return false;
		return tags.containsKey(tag);
	}
	
	/** @return the names of all tags on this object.
	*/
	public final ArrayList getTags()
	{
		if (tags==null) return new ArrayList();
		return new ArrayList(tags.keySet());
	}
	
	/** Removes the object gracefully: it is removed from its parent and disposed.
	*/
	public void kill()
	{
		if (enabled) return;
		
		disposeOnRemove = true;
		if (parent != null)
		{
			parent.removeChild(this);	
		}
		else ((BoltObject)this).dispose();
	}
	
	/**
	@return a full path string to make locating this object easy; it goes
	from the root object (or its scene) to this object.
	*/
	public final String getPath()
	{
		if (parent==null)
		{
			if (scene==null)
			{
				return name;
			}
			
			return (scene.name+"."+name);
		}
		else return (parent.getPath()+"."+this.name);
	}

	/** Adds the trigger to this object.
	@param trigger the Trigger to be added.*/
	public final void addTrigger(Trigger trigger)
	{
		if (triggers==null) triggers=new ArrayList();
		if (trigger==null || triggers.contains(trigger)) return;
		
		triggers.add(trigger);
		trigger.retarget(this);
	}
	
	/** A simple method to remove a trigger when you know its name.
	@param name the name of the trigger to be removed.*/
	private void removeTriggerNamed(String name)
	{
		if (triggers==null) return;
		
		Iterator itr = triggers.iterator();
		Trigger trig;
		while (itr.hasNext())
		{
			trig = (Trigger)itr.next();
			if (trig.name.equals(name))
			{
				triggers.remove(trig);
				return;
			}
		}
		
		System.err.println("Couldn't remove trigger: "+name);
	}
	
	/** A simple method to remove a trigger when you have it.
	@param trig the trigger to be removed.*/
	public final void removeTrigger(Trigger trig)
	{
		if (triggers ==null) return;
		triggers.remove(trig);
	}
	
	/** Clears out all triggers from this object.*/
	private void clearTriggers()
	{
		if (triggers ==null) return;
		triggers.clear();
	}
	
	/**
	@param name the name of the trigger to look up.
	@return the Trigger with the given name from this object, or null if not found.*/
	public final Trigger getTrigger(String name)
	{
		if (triggers == null) return null;
		Iterator itr = triggers.iterator();
		while (itr.hasNext())
		{
			Trigger t = (Trigger)itr.next();
			if (t.name.equals(name))
			{
				return t;
			}
		}
		return null;
	}
	
	/** stepEnabled is useless if the parent is not enabled.  This checks up the chain
	for that.
	@return true if all parents have step enabled, false if a parent is disabled.*/
	public final boolean isStepEnabledRecursive()
	{
		BoltObject top = this;
		while (top.parent != null)
		{
			if (top.stepEnabled==false) return false;
			top = top.parent;
		}
		return top.stepEnabled;
	}
	
	public void onLoad()
	{
	}
	
	/**
	Checks whether the object is ready to receive events.
	@return true if the object has not been freed, listens to events, has initialized,
	has not disposed, and (unless the scene check is ignored) has a scene that is
	not transitioning and is reachable through an active parent chain.
	*/
	public boolean isActive()
	{
		if (enabled) return false;
		if (enableEventListening==false) return false;
		if (initialized==false) return false;
		if (disposed==true) return false;
		
		Scene scene = getScene();
		
		if (ignoreSceneCheck == false)
		{
			if (scene == null) return false;
			
			if (scene != null && scene.transitioning) return false;
			if (persistsBetweenScenes) return true;
			if (ignoreSceneCheck == false && parent != null && parent instanceof DrawableObject &&
				((DrawableObject)parent).isLayer && parent.enableEventListening)
			{
				if (Engine.getCurrentScene() == scene)
				{
					return true;
				}
				else return false;
			}
			
			if (parent != null) return parent.isActive();
			return false;
		}
		
		// With the scene check ignored, the parent chain still has to be active.
		if (parent != null)
		{
			// A layer parent is accepted directly.
			if (parent instanceof DrawableObject && ((DrawableObject)parent).isLayer)
			{
				return true;
			}
				
			// Suspend the parent's ignore check flag temporarily so that the parent
			// is checked the same way.
			boolean flag = parent.ignoreSceneCheck;
			parent.ignoreSceneCheck = true;
			boolean isActive = parent.isActive();
			parent.ignoreSceneCheck = flag;
			return isActive;
		}
		
		return true;
	}
	
	/** The main event handler.  See class documentation for details.
	@param e the event to be processed.*/
	public void handleEvent(Event e)
	{
		// Built-in messages addressed to this object are handled first, then the
		// triggers, then optionally the children, and finally the parent.
		
		if (e.isConsumed()) return;
		
		if (e.source==this)
		{
			if (e.type == EventType.GAME)
			{
				if (e.message.equals("kill"))
				{
					kill();
					e.cancel();
					return;
				}
				else if (e.message.equals("enable_trigger"))
				{
					Trigger t = getTrigger(((String)e.data));
					if (t != null)
					{
						t.enabled = true;
					}
					e.cancel();
				}
				else if (e.message.equals("disable_trigger"))
				{
					Trigger t = getTrigger(((String)e.data));
					if (t != null)
					{
						t.enabled = false;
					}
					e.cancel();
				}
				else if (e.message.equals("remove_trigger"))
				{
					removeTriggerNamed(((String)e.data));
					e.cancel();
				}
				else if (e.message.equals("set_step_enabled"))
				{
					if (e.data != null)
					{
						this.stepEnabled = ((Boolean)e.data);
					}
					e.cancel();
				}
			}
			else if (e.type == EventType.GETTER)
			{
				if (e.message.equals("get_name"))
				{
					e.data = name;
					e.cancel();
				}	
				else if (e.message.equals("get_dispose_on_remove"))
				{
					e.data = disposeOnRemove;
					e.cancel();
				}
				else if (e.message.equals("get_enable_event_listening"))
				{
					e.data = enableEventListening;
					e.cancel();
				}
				else if (e.message.equals("get_ignore_event_listening_scene_check"))
				{
					e.data = ignoreSceneCheck;
					e.cancel();
				}
				else if (e.message.equals("get_persists_between_scenes"))
				{
					e.data = persistsBetweenScenes;
					e.cancel();
				}
				else if (e.message.equals("get_throw_events_to_components"))
				{
					e.data = throwEventsToComponents;
					e.cancel();
				}
				else if (e.message.equals("get_handle_step_event"))
				{
					e.data = handleStepEvent;
					e.cancel();
				}
				else if (e.message.equals("get_step_enabled"))
				{
					e.data = stepEnabled;
					e.cancel();
				}
			}
		}
		
		if (e.isConsumed()) return;
		
		
		// Fire the enabled triggers; they may consume the event.
		int sz = (triggers==null ? 0 : triggers.size());
		if (sz > 0)
		{
			ArrayList work = new ArrayList(triggers);
			for (int i=0; i<sz; i++)
			{
				Trigger t = (Trigger)work.get(i);
				if (t.enabled)
				{
					if (e.message.equals("scroll"))
					{
						System.err.println("EVALUATING TRIGGER "+t.name+" obj "+this.getPath());
					}
					t.fire(e);
					if (e.isConsumed())
					{
						return;
					}
				}
			}
		}
		
		// Optionally pass the event down to the active children.
		if (throwEventsToComponents)
		{
			e.pending=true;
			sz = children.size();
			if (sz > 0)
			{
				ArrayList work = new ArrayList(children);
				for (int i=0; i<sz; i++)
				{
					BoltObject b = (BoltObject)work.get(i);
					if (b.isActive()) b.handleEvent(e);
					if (e.isConsumed()) return;
				}
			}
			e.pending=false;
		}
		
		// Stop here if the event must not travel up to the parent.
		if (e.isThrown()) return;
		if (e.message.equals("scroll") && parent != null)
		{
			System.err.println("SCROLL GOING TO "+parent.getPath());
		}
		if (parent != null && !e.pending) parent.handleEvent(e);
	}
	
	/**
	Copies the children and triggers of a linked object asset into this object,
	unless linking is locked or the asset needs reloading.  The copied children
	are marked to be skipped when serializing.  Afterwards the link is locked.
	*/
	public void applyLink(Asset link)
	{
		if (linkLocked) return;
		if (link==null || link.isNeedsReload()) return;
		if (link.getItemCount()==1)
		{
			BoltObject obj = (BoltObject)link.getItem(0);
			Iterator i = obj.children.iterator();
			while (i.hasNext())
			{
				BoltObject child = (BoltObject)i.next();
				BoltObject copy = (BoltObject)child.copy();
				copy.skipSerialize=true;
				addChild(copy);
			}
			
			if (obj.triggers != null)
			{
				Iterator i2 = obj.triggers.iterator();
				while (i2.hasNext())
				{
					Trigger t = (Trigger)i2.next();
					addTrigger((Trigger)t.copy());
				}
			}
		}
		linkObjectName = link.getName();
		linkLocked=true;
	}
	
	/**
	Locks down the linking; it was already done.
	*/
	public final void lockLink()
	{
		linkLocked = true;
	}
	
	/**
	Reallow linking.  Probably should not do this after you've initialized the object, or
	at the very least, if you do so, it's up to you to reset the object properly.
	*/
	public final void unlockLink()
	{
		linkLocked = false;
	}

	public final void markSkipSerialize()
	{
		skipSerialize=true;
	}

	public final void unmarkSkipSerialize()
	{
		skipSerialize=false;
	}

	/**
	@return if linkage has been set up or not.
	*/
	private boolean isLinkLocked()
	{
		return linkLocked;
	}
	
	/**
	@return a boolean representing whether the object should be skipped when serializing.
	*/
	private boolean isSkipSerialize()
	{
		return skipSerialize;
	}
	
	/**
	The default step functionality is a direct call to step on all children, in
	priority order, and optionally, to fire a "step" event.
	*/
	public void step(float elapsedTime)
	{
		if (stepEnabled==false)
		{
			return;
		}
		
		if (enabled)
		{
			System.err.println(scene);
			if (Log.echoEnabled || Engine.platform==Platform.DESKTOP)
			{
				Log.log("FREE OBJECT STEPPING!! "+getPath());
			}
			System.err.println("FREE OBJECT STEPPING!! "+name);
		}
		
		stepTime+=elapsedTime;
		int sz = children.size();
		if (sortPending)
		{
			if (sz > 0)
			{
				Collections.sort(children);
			}
			sortPending=false;
		}

		BoltObject[] go = null;
		if (sz > 0)
		{
			go = (BoltObject[])children.toArray(new BoltObject[sz]);
			
			for (int i=0; i<sz; i++)
			{
				BoltObject child = go[i];
				if (child.stepEnabled)
				{
					if (child.enabled) continue;
					child.step(elapsedTime);
				}
			}
		}
		
		if (handleStepEvent)
		{
			handleEvent(new Event(this, EventType.GAME, "step"));
		}
	}

	/**
	Serializes all data of this object: name, type, priority, link, attributes,
	tags and triggers, and then calls serialize() on all serializable children.
	*/
	public void serialize(TagDataWriter tdw)
	{
		tdw.openTag("BoltObject");

		tdw.writeKeyValue("name",name.replace(" ","%SP%"));
		tdw.writeKeyValue("type",type);
		tdw.writeFloat("priority", priority);
		
		if (!linkObjectName.equals(""))
		{
			tdw.writeKeyValue("link_object", linkObjectName);
		}
		
		if (attributes != null)
		{
			Iterator i = attributes.entrySet().iterator();
			while (i.hasNext())
			{
				Map.Entry entry = (Map.Entry)i.next();
				if (entry.getValue() == null) continue;
				tdw.writeKeyValue("data", DataFiles.escape((String)entry.getKey())+" "+DataFiles.escape(entry.getValue().toString()));
			}
		}
		
		if (tags != null)
		{
			Iterator i = tags.keySet().iterator();
			while (i.hasNext())
			{
				String key = (String)i.next();
				tdw.writeKeyValue("tag", DataFiles.escape(key));
			}
		}
		
		if (triggers != null)
		{
			Iterator i = triggers.iterator();
			while (i.hasNext())
			{
				Trigger t = (Trigger)i.next();
				tdw.writeKey("trigger");
				t.save(tdw);
			}
		}
		
		Collections.sort(children);
		Iterator i = children.iterator();
		while (i.hasNext())
		{
			BoltObject child = (BoltObject)i.next();
			if (child.skipSerialize || child.hasTag("unserializable")) continue;
			tdw.writeKey("component");
			if (DataFiles.objectCache != null)
			{
				child.serialize(tdw);
			}
			else child.serialize(tdw);
		}
		tdw.closeTag();
	}
	
	
	/**
	Writes the deserialize actions that were registered under the given action
	key.  Each action is later sent as a set message to a component or embedded
	object when this object is deserialized.
	@param tdw the tag writer to add data to.
	@param action the action key to look up.
	*/
	public final void applyDeserializeAction(TagDataWriter tdw, String action)
	{
		if (deserializeActions==null) return;
		for (int i=0; i < deserializeActions.size(); i += 2)
		{
			String a = (String)deserializeActions.get(i);
			if (a.equals(action))
			{
				tdw.writeKeyValue("deserialize_action", ((String)deserializeActions.get(i+1)));
			}
		}
	}
	
	private Stack deserializeActions=null;
	protected final void addDeserializeAction(String action,String toAction)
	{
		if (deserializeActions==null)
		{
			deserializeActions = new Stack();
		}
		deserializeActions.push(action);
		deserializeActions.push(toAction);
	}
	
	/**
	@return a new BoltObject deserialized from the given source.
	*/
	private static BoltObject createNamed(String name)
	{
		BoltObject bo = (BoltObject)deserialize(name, (BoltObject)null);
		return bo;
	}
	
	public static BoltObject deserialize(String src, BoltObject obj)
	{
		TagDataReader tdr = new TagDataReader(src);
		
		if (!tdr.getRootTag().equals("<BoltObject>"))
		{
			ErrorInfo ei = ErrorInfo.forKey("data_cast_fail");
			ei.addNote(tdr.getRootTag()+" =/= <BoltObject>");
			Event.postWithData(null, EventType.ERROR, "data_cast_fail", ei);
			new Exception().printStackTrace();
		}
		
		BoltObject cur = (obj==null ? create("obj") : obj);
		
		while (tdr.hasNext())
		{
			String tag = tdr.next();
			if (tag.equals("name"))
			{
				cur.name=tdr.next().replace("%SP%"," ");
			}
			else if (tag.equals("type"))
			{
				cur.type=tdr.next();
			}
			else if (tag.equals("priority"))
			{
				cur.priority = tdr.nextFloat();
			}
			else if (tag.equals("link_object"))
			{
				cur.linkObjectName = tdr.next();
				Asset a = Asset.load(cur.linkObjectName);
				if (a != null) System.err.println("DESERIALIZE FOUND LINK OBJ "+a.getName());
				if (a != null) System.err.println("TYPE IS "+a.getType());
				if (a != null && a.getType() == AssetType.OBJECT)
				{
					cur.applyLink(a);
				}
			}
			else if (tag.equals("data"))
			{
				String key = tdr.next();
				String value = tdr.next();
				cur.setAttribute(DataFiles.unescape(key), DataFiles.unescape(value));
			}
			else if (tag.equals("component"))
			{
				cur.addChild((BoltObject)DataFiles.loadObject(tdr.next()));
			}
			else if (tag.equals("tag"))
			{
				cur.addTag(DataFiles.unescape(tdr.next()));
			}
			else if (tag.equals("trigger"))
			{
				cur.addTrigger(Trigger.parse(tdr.next()));
			}
		}
		
		if (cur.deserializeActions != null)
		{
			for (int i=1; i<cur.deserializeActions.size(); i+=2)
			{
				ArrayList params = new ArrayList();
				String actionStr = (String)cur.deserializeActions.get(i);
				Tokenizer st = new Tokenizer(actionStr, "%%");
				String cType = st.next();
				String cName = st.next();
				BoltObject c = null;
				if (cType.equals("component"))
				{
					c = cur.getChildNamed(cName);
				}
				else if (cType.equals("embedded"))
				{
					c = ((DrawableObject)cur).findEmbedded(cName);
				}
				
				if (c==null)
				{
					continue;
				}
				
				String cAction = st.next();
				while (st.hasNext())
				{
					String ptype = st.next();
					Object param=null;
					if (ptype.equals("string"))
					{
						param=st.next();
					}
					else if (ptype.equals("int"))
					{
						param=st.nextInt();
					}
					else if (ptype.equals("float"))
					{
						String fstr;
						param=(fstr=st.next()).equals("") ? 0f : Float.parseFloat(fstr);
					}
					else if (ptype.equals("boolean"))
					{
						String bstr;
						param=(bstr=st.next()).equals("") ? false : Boolean.parseBoolean(bstr);
					}
					if (param != null)
					{
						params.add(param);
						continue;
					}
					
					System.err.println("Null value! (Value type: "+ptype+")");
				}
				
				c.handleEvent(new Event(null, EventType.SETTER, "set_"+cAction, params.toArray()));
			}
		}
		return cur;
	}
	
	/**
	@return a copy of this object.
	@see copyInto.
	*/
	@Override
	public Copyable copy()
	{
		return copyInto(create(new String(this.name)));
	}
	
	/**
	Copies the settings, attributes, tags, triggers and cloneable children of this
	object into the given one, which is reset first.
	@param copyable the BoltObject to copy to (or null if you want a blank new one).
	@return the destination object.
	*/
	@Override
	public Copyable copyInto(Copyable copyable)
	{
		if (copyable == null) copyable = new BoltObject(new String(this.name));
		BoltObject sngl = (BoltObject)copyable;
		sngl.attributes=null;
		BoltObject child;
		for (Iterator i=sngl.children.iterator(); i.hasNext();)
		{
			child = (BoltObject)i.next();
			child.destroy();
		}
		sngl.children.clear();
		sngl.triggers=null;
		sngl.tags=null;
		
		sngl.visible = this.visible;
		sngl.initialized = false;
		sngl.disposed = false;
		sngl.stepTime = 0;
		sngl.throwEventsToComponents = this.throwEventsToComponents;
		sngl.handleStepEvent = this.handleStepEvent;
		
		sngl.name = new String(this.name);
		sngl.type = new String(this.type);
		sngl.priorityPropagates=this.priorityPropagates;
		sngl.disposeOnRemove = this.disposeOnRemove;
		sngl.disposeTarget = this.disposeTarget;
		sngl.disposeEvent = this.disposeEvent;
		sngl.linkObjectName = this.linkObjectName;
		sngl.linkLocked = this.linkLocked;
		sngl.skipSerialize = this.skipSerialize;
		sngl.stepEnabled = this.stepEnabled;
		sngl.reservedFlag = this.reservedFlag;
		sngl.enableEventListening = this.enableEventListening;
		sngl.ignoreSceneCheck = this.ignoreSceneCheck;
		sngl.persistsBetweenScenes = this.persistsBetweenScenes;
		
		sngl.scene=null;
		sngl.priority=this.priority;
		
		sngl.parent=null;
		
		if (this.attributes != null)
		{
			sngl.attributes = new LinkedHashMap();
			Iterator i = this.attributes.entrySet().iterator();
			while (i.hasNext())
			{
				Map.Entry e = (Map.Entry)i.next();
				sngl.attributes.put(new String((String)e.getKey()), e.getValue());
			}
		}
		
		for (Iterator i=this.children.iterator(); i.hasNext();)
		{
			child = (BoltObject)i.next();
			if (child.hasTag("uncloneable")) continue;
			sngl.addChild((BoltObject)child.copy());
		}
		
		sngl.sortPending = this.sortPending;
		
		if (this.triggers != null)
		{
			sngl.triggers = new ArrayList();
			Iterator i = this.triggers.iterator();
			while (i.hasNext())
			{
				Trigger t = (Trigger)i.next();
				Trigger n = (Trigger)t.copy();
				n.retarget(this);
				sngl.addTrigger(n);
			}
		}
		
		if (this.tags != null)
		{
			sngl.tags = new HashMap();
			Iterator i = this.tags.entrySet().iterator();
			while (i.hasNext())
			{
				Map.Entry e = (Map.Entry)i.next();
				sngl.tags.put(new String((String)e.getKey()), e.getValue());
			}
		}
		
		return sngl;
	}
	
	/**
	@return a copy of this object, the same as copy().
	@see copy.
	*/
	@Override
	public Object clone()
	{
		return this.copy();
	}

	@Override
	public int compareTo(Object o)
	{
		return this.comparePriority((BoltObject)o);
	}
	
	public String name;
	public String type;
	public boolean priorityPropagates;
	public boolean disposeOnRemove;
	public BoltObject disposeTarget;
	public String disposeEvent;
	
	private float priority;
	
	private LinkedHashMap attributes;
	protected BoltObject parent;
	public ArrayList children;
	
	protected boolean initialized;
	
	private boolean sortPending;
	public boolean throwEventsToComponents;
	
	private ArrayList triggers;
	private HashMap tags;
	public boolean stepEnabled;
	private float stepTime;
	
	private boolean handleStepEvent;
		
	protected boolean disposed;
	
	// When false, the object does not receive events (see isActive).
	public boolean enableEventListening;
	private boolean reservedFlag;
	public boolean ignoreSceneCheck;

	public boolean persistsBetweenScenes;
	
	public String linkObjectName;
	protected boolean linkLocked;
	public boolean skipSerialize;
	
	private Scene scene;
	
	private static ObjectPool objectPool=null;
}
