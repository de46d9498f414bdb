package com.dranotec.engine;

import com.dranotec.a.support.Tokenizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class BoltObject extends Copyable implements Comparable {

	/** Object pool for reusing BoltObjects. */
	private static ObjectPool pool = null;
	/** Generic map of all key value properties on this object. */
	private LinkedHashMap properties;
	/** The object's priority. */
	private float priority;
	/** Stack of deferred actions to be performed once deserializing is complete.
	 */
	private Stack deserializeActions;

	/** This object's parent BoltObject. Will be null if this is a root object. */
	protected BoltObject parent;
	/** This object's child BoltObjects. */
	protected ArrayList children;
	/** Flag indicating whether the children of this object need to be sorted by
	 * priority. */
	private boolean needsSort;
	/** Determines whether received events are propagated to active children. */
	public boolean propagatesEvents;
	/** Flag indicating whether children should automatically be initialize()ed
	 * when this object is. */
	private static boolean autoInitialize = true;
	/** Flag indicating whether the object should send itself a "step" event when
	 * it is processed in the step loop. */
	private boolean firesStepEvent;
	/** List of receiving Triggers. */
	private ArrayList triggers;
	/** Map of tags labelling this object. */
	private HashMap tags;

	/** Flag indicating whether or not this object has been initialized. */
	protected boolean initialized;
	/** Flag indicating if this has been disposed. */
	protected boolean disposed;
	/** Time accumulated through step(). Is reset when the object is copied. */
	private float elapsedTime;

	/** A name for identifying the object. */
	public String name;
	/** The type of object, mostly for informative purposes. */
	public String type;
	/** If true, changing this object's priority marks its parent's children for
	 * re-sorting. */
	public boolean inheritsPriority;
	/** If true, this object is disposed when removed from its parent. */
	public boolean autoDispose;
	/** The BoltObject, if any, that handles this object's dispose action. */
	public BoltObject listener;
	/** The event message to throw when the BoltObject is disposed. */
	public String disposeAction;
	/** Name of the asset linked into this object, if any. */
	public String linkObjectName;
	/** Flag indicating whether children from a linked asset have been added. */
	protected boolean linked;
	/** Flag indicating that it is hidden from being serialized. */
	protected boolean hidden;
	/** If false, this object and its children are not stepped. */
	public boolean stepEnabled;
	/** Lock flag; carried over when the object is copied. */
	private boolean locked;
	/** If false, the object is never active. */
	public boolean visible;
	/** If true, the object may be active without belonging to a Screen. */
	public boolean alwaysVisible;
	/** If true, the object is active regardless of its parent layer's scene. */
	public boolean forceShown;

	/** The Screen this root object belongs to. */
	private Screen room;
	
	/** Instance that is pulled out of the pool and given the name. */
	private static BoltObject obtainNamed(String name){

		if(pool == null) {
			pool = new ObjectPool(new BoltObject("obj"));
			ManagedTexture.register(BoltObject.class, pool);
		}
		BoltObject obj = (BoltObject)(pool.acquire());
		obj.name = new String(name);
		return obj;
	}

	/** Don't ever call this. It's just so you can <i>actually</i> free a lowly
	 * object for good! FOR ALL MANKIND! */
	public void recycle(){

		// Unset these so they get garbage collected
		deserializeActions = null;
		// Recycle all children as well
		for(Object obj : children) ((BoltObject)obj).recycle();
		children.clear();

		// If a pool has been registered for this class, return the object to it
		ObjectPool op = ManagedTexture.lookup(getClass());
		if(op != null) op.release(this);

		// Mark as freed
		freed = true;

	}

	/** @see initialize */
	protected BoltObject(String name) {

		// Default fields
		freed = false;
		this.name = name;
		type = "BoltObject";
		inheritsPriority = true;
		properties = null;
		priority = 0.0f;
		deserializeActions = null;
		initialized = false;
		disposed = false;
		autoDispose = true;
		listener = null;
		disposeAction = null;
		linkObjectName = "";
		linked = false;
		hidden = false;
		parent = null;
		room = null;
		children = new ArrayList();
		needsSort = false;
		propagatesEvents = false;
		firesStepEvent = false;
		triggers = new ArrayList();
		tags = null;
		forceShown = false;
		elapsedTime = 0.0f;
		stepEnabled = true;
		locked = false;
		visible = true;
		alwaysVisible = false;

	}

	// Public BoltObject parent methods itt

	/** Initializes the object and, if auto-initialization is on, any children
	 * that are not yet initialized. */
	public void initialize() {

		// Don't try to init what's already init
		if(initialized) return;
		// Log initialization of debug builds
		if(Log.logging || Core.platform == Platform.DESKTOP)
			Log.log(LogLevel.VERBOSE, "Initialized "+name);

		initialized = true;

		if (needsSort) {
			Collections.sort(children);
			needsSort = false;
		}

		if(autoInitialize) for(int i=0; i<children.size(); i++)
			if(!((BoltObject)children.get(i)).initialized)
				((BoltObject)children.get(i)).initialize();

	}

	/** Returns true if the BoltObject has been initialize()ed, false if otherwise. */
	public final boolean isInitialized() { return initialized; }

	/** Disposes of the object: notifies the listener, disposes of the children
	 * and returns the object to its pool. */
	public void dispose() {
		// Don't throw a tantrum if it's already gone!
		if(freed) return;
		if(disposed) return;

		disposed = true;

		// If a listener is set, send it an event
		if(listener != null) {
			String action = "dispose";
			if(disposeAction != null) action = disposeAction;
			listener.handleEvent(new Event(this, EventType.GAME, action));
		}
		// Log disposal of debug builds
		if(Log.logging || Core.platform == Platform.DESKTOP)
			Log.log(LogLevel.VERBOSE, "Disposed "+name);

		ArrayList childCopy = new ArrayList(children);
		// Recursively dispose of children
		for(Object child: childCopy) removeChild((BoltObject)child);

		Event.deregister(this);
		// Return to the pool
		recycle();
		
	}

	/** Returns true if the BoltObject has been dispose()d, false if otherwise. */
	private boolean isDisposed() { return disposed; }

	/** Compares priority of two BoltObjects. */
	public int comparePriority(BoltObject o) {
		if(o == null) return 0;
		float a = getEffectivePriority(), b = o.getEffectivePriority();
		if(a < b) return -1;
		if(a == b) return 0;
		return 1;
	}

	/** Gets a property. */
	public final Object getProperty(String key) {
		if(properties == null) return null;
		return properties.get(key);
	}
	/** Sets a property. */
	public final void setProperty(String key, Object value) {
		if(properties == null) properties = new LinkedHashMap();
		properties.put(key, value);
	}
	/** Returns true if the map of properties has the given property. */
	public final boolean hasProperty(String key) {
		if(properties == null) return false;
		return properties.containsKey(key);
	}
	/** Removes the given key from the map of properties. */
	public final void removeProperty(String key) {
		if(properties == null) return;
		properties.remove(key);
	}
	/** Gets a list of all the property names of the object. */
	private ArrayList getPropertyNames() {
		if(properties == null) return new ArrayList();
		return new ArrayList(properties.keySet());
	}

	/** Returns the priority. */
	private float getPriority() { return priority; }
	/** Sets the priority. */
	public final void setPriority(float priority) {
		this.priority = priority;
		if(parent != null && inheritsPriority)
			((BoltObject)parent).needsSort = true;
	}
	/** Sums the positive priorities of this object and its ancestors, plus the
	 * root's own priority. */
	private float getPriorityFromAncestor() {
		BoltObject current = this;
		for(; current.parent != null; current = current.parent) {
			if(current.priority > 0) return
				current.parent.getPriorityFromAncestor() + current.priority;
		}
		return current.priority;
	}
	/** Get the effective priority of the object: the sum of its own priority and
	 * the priorities of all its ancestors. */
	public float getEffectivePriority() {
		if(parent == null) return priority;
		return parent.getEffectivePriority() + priority;
	}

	/** Returns the time accumulated through step(). */
	private float getElapsedTime() { return elapsedTime; }
	/** Returns the Screen of the root object, or null if it has none. */
	private Screen getRoom() {
		BoltObject current = this;
		while(current.parent != null) current = current.parent;
		return current.room;
	}
	/** Sets the Screen containing this BoltObject. Only meaningful on root
	 * objects. */
	public final void setRoom(Screen room) { this.room = room; }
	/** Returns a reference to the parent. Will be null if no parent. */
	public final BoltObject getParent() { return parent; }
	/** Returns the topmost BoltObject. */
	public final BoltObject getRoot() {
		BoltObject current = this;
		while(current.parent != null) current = current.parent;
		return current;
	}
	/** Adds a BoltObject as a child. */
	public final void addChild(BoltObject o) {
		// No deus nulls x_x
		if(o != null) {
			children.add(o);
			o.parent=this;
			if(autoInitialize && initialized && !o.initialized) o.initialize();
			needsSort = true;
		}
	}
	/** Removes a specific child. */
	public final void removeChild(BoltObject o) {
		children.remove(o);
		if(o.autoDispose) o.dispose();
	}
	/** Removes the first child with the given name. */
	public final void removeChildByName(String name) {
		int size = children.size();
		if (size == 0) return;
		for (int i = 0; i < size; i++) {
			BoltObject o = (BoltObject)children.get(i);
			if(o.name.equals(name)) {
				children.remove(o);
				if(o.autoDispose) o.dispose();
				break;
			}
		}
	}
	/** Removes all the children. */
	private void removeAllChildren() {
		for(Object child : new ArrayList(children)) {
			BoltObject o = (BoltObject)child;
			children.remove(o);
			if(o.autoDispose) o.dispose();
		}
		children.clear();
	}
	/** Returns true if there is a child with the given name. */
	public final boolean hasChild(String name) {
		int size = children.size();
		if (size == 0) return false;
		for (int i = 0; i < size; i++)
			if(((BoltObject)children.get(i)).name.equals(name)) return true;
		return false;
	}
	/** Returns the number of children. */
	private int getChildCount() { return children.size(); }
	/** Get the child with the given name. */
	public final BoltObject getChild(String name) {
		int size = children.size();
		if (size == 0) return null;
		for (int i = 0; i < size; i++) {
			BoltObject o = (BoltObject)children.get(i);
			if(o.name.equals(name)) return o;
		}
		return null;
	}
	/** Gets all the subordinate objects, recursively. */
	public final ArrayList getAllDescendants() {

		ArrayList temp = new ArrayList();
		int size = children.size();

		for(int i=0; i<size; i++) {
			BoltObject o = (BoltObject)children.get(i);
			temp.add(o);
			temp.addAll(o.getAllDescendants());
		}

		return temp;

	}
	/** Returns a <i>copy</i> of the children ArrayList. */
	public final ArrayList getChildren() { return new ArrayList(children); }

	/** Adds the given tag. */
	public final void addTag(String tag) {
		if(tags == null) tags = new HashMap();
		tags.put(tag, null);
	}
	/** Removes the specified tag. */
	public final void removeTag(String tag) {
		if(tags == null) return;
		tags.remove(tag);
	}
	/** Returns true if a tag is known. */
	public final boolean hasTag(String tag) {
		if(tags == null) return false;
		return tags.containsKey(tag);
	}
	/** Returns a list containing all the tags. */
	public final ArrayList getTags() {
		if(tags == null) return new ArrayList();
		return new ArrayList(tags.keySet());
	}

	/** Similar to dispose (sets to be disposed), but <b>WILL</b> override
	 * autoDispose value. */
	public void kill() {
		// Already freed
		if(freed) return;

		autoDispose = true;
		if(parent != null) parent.removeChild(this);
		else dispose();
	}

	/** Finds the full dotted path of the BoltObject. */
	public final String getPath() {
		if(parent == null) {
			if (room == null) return name;
			return room.name+"."+name;
		}
		return parent.getPath()+"."+name;
	}

	// Public TRIGGER methods itt

	/** Inserts a trigger into the Trigger ArrayList. Also sets the owner of
	 * each trigger to this object. */
	public final void addTrigger(Trigger t) {
		// No null pointer bullshits
		if(t == null) return;
		if(triggers.contains(t)) return;
		triggers.add(t);
		t.setOwner(this);
	}

	/** Removes a trigger from triggers by name. */
	public final void removeTriggerByName(String name) {
		Iterator i = triggers.iterator();
		Trigger t;
		while(i.hasNext()) {
			if((t = (Trigger)(i.next())).name.equals(name))
				{ triggers.remove(t); return; }
		}
		System.err.println("Couldn't remove trigger: "+name);
	}

	/** Removes a Trigger. */
	public final void removeTrigger(Trigger t) { triggers.remove(t); }
	/** Removes all triggers from ArrayList. **WARNING** This permanently deletes
	 * all triggers. Make sure you want to do this! */
	private void clearTriggers() { triggers.clear(); }
	/** Get the trigger with the given name. */
	public final Trigger getTrigger(String name) {
		Iterator i = triggers.iterator();
		Trigger t;
		while(i.hasNext())
			if((t = (Trigger)(i.next())).name.equals(name)) return t;
		return null;
	}
	
	/** Returns true if the object, and all its ancestors, have stepping
	 * enabled. */
	public final boolean isStepEnabledUpward() {
		BoltObject current = this;
		for(; current.parent != null; current = current.parent)
			if(!current.stepEnabled) return false;
		if(!current.stepEnabled) return false;
		return true;
	}

	// Initialization methods itt
	// ----------------------------------------------------------------------------
	
	/** Hook for subclasses; does nothing by default. */
	public void onCreate() { }
		
	/** Returns whether or not the BoltObject is processing. */
	public boolean isActive() {

		// BoltObject is dead
		if(freed) return false;
		// BoltObject is hidden
		if(!visible) return false;
		// BoltObject is not initialized
		if(!initialized) return false;
		// BoltObject is disposed
		if(disposed) return false;
		// Check the root's Screen
		Screen room = getRoom();
		if (!alwaysVisible) {
			if(room == null) return false;
			// Screen is busy transitioning
			if(room != null && room.transitioning) return false;
		}

		// Ignore scene state
		if(forceShown) return true;
		// Parent layer only counts when its Screen is the current scene
		if(!alwaysVisible && parent != null && (parent instanceof DrawableObject) &&
			((DrawableObject)parent).isLayer && parent.visible) {
			if(Core.getCurrentScene() == room) return true;
			return false;
		}

		// Recursively check ancestors if necessary
		if(parent != null) return parent.isActive();
		if (alwaysVisible) return true;
		return false;

	}

	// Step methods itt
	// ----------------------------------------------------------------------------

	/** Processes an Event: handles messages addressed to this object, runs the
	 * enabled triggers, optionally propagates to active children and then
	 * forwards it to the parent. */
	public void handleEvent(Event event) {

		// If event is previously marked as stopped
		if(event.isStopped()) return;
		// This is specifically intended for this object
		if(event.source == this && event.type == EventType.GAME) {
			if(event.message.equals("kill")) {
				kill();
				event.stopPropagation();
				return;
			}
			if(event.message.equals("enable_trigger")) {
				Trigger t = getTrigger((String)(event.data));
				if(t != null) t.enabled = true;
				event.stopPropagation();
			} else if(event.message.equals("disable_trigger")) {
				Trigger t = getTrigger((String)(event.data));
				if(t != null) t.enabled = false;
				event.stopPropagation();
			} else if(event.message.equals("remove_trigger")) {
				removeTriggerByName((String)(event.data));
				event.stopPropagation();
			} else if(event.message.equals("set_step_enabled")) {
				if(event.data != null) stepEnabled = ((Boolean)(event.data)).booleanValue();
				event.stopPropagation();
			}
		}

		if(event.isStopped()) return;

		// Check receptive types in all current triggers
		int size = triggers.size();
		if (size > 0) {
			ArrayList tTemp = new ArrayList(triggers);
			for(int i=0; i<size; i++)
			{
				Trigger t = (Trigger)(tTemp.get(i));
				if(t.enabled) {
					t.evaluate(event);
					if(event.isStopped()) break;
				}
			}
		}

		if(event.isStopped()) return;

		if(propagatesEvents) {

			event.requeued = true;
			// Send event to all the child objects
			size = children.size();
			if (size > 0) {
				ArrayList cTemp = new ArrayList(children);
				for(int i=0; i<size; i++) {
					BoltObject o = (BoltObject)(cTemp.get(i));
					if (o.isActive()) o.handleEvent(event);
					if(event.isStopped()) break;
				}
			}

		}

		if(event.isStopped()) return;

		// If the event has not been thrown and there is a parent to receive it
		// Requeued is false, this event is forwarded to parent
		if(!event.isThrown() && parent != null && !event.requeued) parent.handleEvent(event);

	}

	/** Take all children and triggers from a preexisting "linker object" and
	 * inject copies of them into the current object. */
	public void linkObject(Asset asset) {

		if(linked) return;
		if(asset==null || asset.isStale()) return;

		if(asset.getItemCount() == 1) {

			BoltObject temp = (BoltObject)asset.getItem(0);
			for(Object o : temp.children) {
				BoltObject copied = (BoltObject)((BoltObject)o).copy();
				copied.hidden = true;
				addChild(copied);
			}

			// Get all the triggers out of the linked object
			for(Trigger t : (ArrayList<Trigger>)(temp.triggers))
				addTrigger((Trigger)(t.copy()));

		}

		linkObjectName = asset.getName();

		linked = true;

	}

	/** Marks the object as linked, so that linking an asset is skipped. */
	public final void markLinked() { linked = true; }
	/** Unmarks the object as linked. */
	private void unmarkLinked() { linked = false; }
	/** Marks the object as hidden, which prevents it from being serialized. */
	private void markHidden() { hidden = true; }
	/** Unmarks an object as hidden, allowing it to be serialized. */
	private void unmarkHidden() { hidden = false; }
	/** Returns true if the object has been linked in. */
	private boolean isLinked() { return linked; }

	/** Updates the object and its children. */
	public void step(float delta) {

		// Escape hatch :P
		if(!stepEnabled) return;

		// Freed objects should never be stepped
		if(freed) {
			System.err.println(this.room);
			if(Log.logging || Core.platform == Platform.DESKTOP)
				Log.log("FREE OBJECT STEPPING!! "+getPath());
			System.err.println("FREE OBJECT STEPPING!! "+this.name);
		}

		elapsedTime+=delta;
		int size = children.size();

		if (needsSort) {
			if (size > 0) Collections.sort(children);
			needsSort = false;
		}

		// Copy in case children are added/removed
		if (size > 0) {
			BoltObject[] array = (BoltObject[])children.toArray(new BoltObject[size]);
			for(int i=0; i<size; i++) {
				if(array[i].stepEnabled && !array[i].freed) {
					array[i].step(delta);
				}
			}
		}

		if(firesStepEvent) handleEvent(new Event(this, EventType.GAME, "step"));

	}

	// Serializer methods itt
	// ----------------------------------------------------------------------------

	/** Writes the current state of the object out to a stream. */
	public void serialize(TagDataWriter stream) {

		stream.openTag("BoltObject");

		stream.writePair("name", name.replace(" ", "%SP%"));
		stream.writePair("type", type);
		stream.writeFloat("priority", priority);
		// Store the name of the link object
		if(!linkObjectName.equals(""))
			stream.writePair("link_object", linkObjectName);

		// Values format: key, value
		if(properties!=null) {
			Set<Map.Entry> propSet = properties.entrySet();
			for(Map.Entry s : propSet) if(s.getValue() != null) stream.writePair("data",
				DataFile.escape((String)(s.getKey()))+" "+
				DataFile.escape(s.getValue().toString()));
		}

		if(tags!=null) {
			Set<String> tagSet = tags.keySet();
			for(String s : tagSet) stream.writePair("tag", DataFile.escape(s));
		}

		for(Object t : triggers) {
			Trigger trigger = (Trigger)t;
			stream.writeKey("trigger");
			trigger.save(stream);
		}

		Collections.sort(children);
		for(Object o : children) {
			// Skip over hidden children
			BoltObject child = (BoltObject)o;
			if(!child.hidden) {
				stream.writeKey("component");
				if(DataFile.resolver == null) child.serialize(stream);
				else {
					ObjectResolver r = DataFile.resolver;
					child.serialize(stream);
				}
			}
		}

		stream.closeTag();

	}
	
	/** Writes actions of the given type to be performed once the entire object
	 * has been deserialized. */
	public final void serializeActions(TagDataWriter stream, String objType) {

		if(deserializeActions == null) return;

		// Entries are stored as type, action pairs
		for(int i = 0; i < deserializeActions.size(); i+=2)
			if(((String)(deserializeActions.get(i))).equals(objType))
				stream.writePair("deserialize_action", (String)(deserializeActions.get(i+1)));

	}

	/** Adds an action, stored as a type and an action string, to be performed
	 * once deserialization is complete. */
	protected final void addDeserializeAction(String objType, String path) {

		// Lazily initialize action list
		if(deserializeActions==null) deserializeActions = new Stack();
		deserializeActions.push(objType); deserializeActions.push(path);

	}

	/** Reads in a serialized BoltObject. */
	public static BoltObject create(String data) {
		return deserialize(data, null);
	}
	/** Fills the given BoltObject, or a new pooled one if it is null, with the
	 * serialized data. */
	public static BoltObject deserialize(String data, BoltObject obj) {
		TagDataReader stream = new TagDataReader(data);

		if(!stream.getHeader().equals("<BoltObject>")) {
			ErrorInfo error = ErrorInfo.forTag("data_cast_fail");
			error.addDetail(stream.getHeader()+" =/= <BoltObject>");
			Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", error);
		}

		// Off you go, new object!
		if(obj==null) obj = (BoltObject)obtainNamed("obj");

		String key;

		while(stream.hasNext()) {
			key = stream.next();
			if(key.equals("name")) { obj.name = stream.next().replace("%SP%", " "); continue; }
			else if(key.equals("type")) { obj.type = stream.next(); continue; }
			else if(key.equals("priority")) { obj.priority = stream.nextFloat(); continue; }
			else if(key.equals("link_object")) {
				obj.linkObjectName = stream.next();
				// Link in the named asset if it is an object
				Asset asset;
				if((asset = Asset.load(obj.linkObjectName)) != null &&
					asset.getType() == AssetType.OBJECT)
					obj.linkObject(asset);
				continue; 
			}
			else if(key.equals("data")) {
				String dataKey = (String)(stream.next());
				String dataValue = (String)(stream.next());
				obj.setProperty(DataFile.unescape(dataKey), DataFile.unescape(dataValue));
				continue; 
			}
			else if(key.equals("component")) {
				obj.addChild(DataFile.parseObject(stream.next())); continue; }
			else if(key.equals("tag")) { obj.addTag(DataFile.unescape(stream.next())); continue; }
			else if(key.equals("trigger")) {
				obj.addTrigger(Trigger.load(stream.next())); continue; }
		}

		if(obj.deserializeActions == null) return obj;

		for(int i = 1; i < obj.deserializeActions.size(); i+=2) {
			String action = (String)(obj.deserializeActions.get(i));
			Tokenizer tok = new Tokenizer(action, "%%");
			String labelType = (String)(tok.next());
			String labelValue = (String)(tok.next());
			BoltObject component = null;
			if(labelType.equals("component"))
				component = obj.getChild(labelValue);
			else if(labelType.equals("embedded"))
				component = ((DrawableObject)obj).findEmbedded(labelValue);
			if(component == null) continue;
			String event = (String)(tok.next());
			ArrayList aTemp = new ArrayList();
			while(tok.hasNext()) {
				String type = (String)(tok.next());
				Object param = null;
				if(type.equals("string")) param = (String)(tok.next());
				else if(type.equals("int")) param = (int)(tok.nextInt());
				else if(type.equals("float")) {
					String value = (String)(tok.next());
					if(value.equals("")) param = (float)(0.0f);
					else param = (float)(Float.parseFloat(value));
				} else if(type.equals("boolean")) {
					String value = (String)(tok.next());
					if(value.equals("")) param = (boolean)(false);
					else param = (boolean)(Boolean.parseBoolean(value));
				}
				if(param != null) aTemp.add(param);
				else System.err.println("Null value! (Value type: "+type+")");
			}
			component.handleEvent(new Event(null, EventType.SETTER, "set_"+event, aTemp.toArray()));
		}

		return obj;

	}

	// Copy methods itt
	// ----------------------------------------------------------------------------

	@Override
	public Copyable copy() {
		return copyTo((Copyable)(obtainNamed(new String(name))));
	}

	@Override
	public Copyable copyTo(Copyable c) {

		if(c == null) c = new BoltObject(new String(name));
		BoltObject target = (BoltObject)c;

		target.properties = null;
		for(Object o : target.children) ((BoltObject)(o)).recycle();
		target.children.clear();
		target.triggers.clear();
		target.tags = null;

		target.sharedState = sharedState;
		target.initialized = false;
		target.disposed = false;
		target.elapsedTime = 0.0f;
		target.propagatesEvents = propagatesEvents;
		target.firesStepEvent = firesStepEvent;
		target.name = new String(name);
		target.type = new String(type);
		target.inheritsPriority = inheritsPriority;
		target.autoDispose = autoDispose;
		target.listener = listener;
		target.disposeAction = disposeAction;
		target.linkObjectName = linkObjectName;
		target.linked = linked;
		target.hidden = hidden;
		target.stepEnabled = stepEnabled;
		target.locked = locked;
		target.visible = visible;
		target.alwaysVisible = alwaysVisible;
		target.forceShown = forceShown;
		target.room = null;
		target.priority = priority; target.parent = null;
		if(properties != null) {
			target.properties = new LinkedHashMap();
			Set<Map.Entry> propSet = properties.entrySet();
			for(Map.Entry item : propSet)
				target.properties.put(new String((String)(item.getKey())), item.getValue());
		}
		for(Object o : children) target.addChild((BoltObject)(((BoltObject)o).copy()));
		target.needsSort = needsSort;
		for(Object t : triggers) {
			Trigger x = (Trigger)t;
			Trigger b = (Trigger)(x.copy());
			b.setOwner(this); target.addTrigger(b);
		}
		if(tags != null) {
			target.tags = new HashMap();
			Set<Map.Entry> tagSet = tags.entrySet();
			for(Map.Entry item : tagSet)
				target.tags.put(new String((String)(item.getKey())), item.getValue());
		}
		return target;

	}

	// Comparable stuff
	// ----------------------------------------------------------------------------
	@Override
	public int compareTo(Object other) {
		return comparePriority((BoltObject)other);
	}

}
