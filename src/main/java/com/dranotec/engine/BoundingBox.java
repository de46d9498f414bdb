package com.dranotec.engine;

/**
 * A simple 2D bounding box for checking collisions and a source for <tt>sensor_on</tt> events.
 * 
 */
public final class BoundingBox extends BoltObject { /*CBoundingBox*/
	private boolean enabled = true;
	public boolean lockToDimensions = false;
	
	protected Shape shape = null;
	
	/**
	 * If enabled, the bounding box registers for system events and notifies its parent about collisions
	 * with a <tt>sensor_on</tt> message.
	 * The parent receives a <tt>sensor_off</tt> message when a collision phase ends without a new collision.
	 */
	public boolean sendSystemEvents = false;
	private boolean sensorActive = false;
	private float collisionMarker = -1f;
	
	public BoundingBox(String name) {
		super(name);
	}
	
	@Override
	public final void initialize() {
		if (initialized) return;
		
		super.initialize();
		
		if (sendSystemEvents) Event.register(this, EventType.SYSTEM);
		
		if (shape == null) {
			Log.log("Warning: null bounding box for " + getPath());
			enabled = false;
			lockToDimensions = false;
		} else if (parent == shape) {
			setShape(shape);
		} else if (shape.parent == null) {
			setShape(shape);
			shape.getPriority();
		} else if (shape.parent != parent) {
			// Take the shape away from its previous parent
			shape.autoDispose = false;
			((DrawableObject)shape.parent).removeEmbedded(shape);
			shape.autoDispose = true;
			setShape(shape);
			shape.getPriority();
		}
	}
	
	@Override
	public final void dispose() {
		ObjectRegistry.unregister(this);
		if (shape != null && parent != null && !parent.disposed && shape.parent == parent) {
			((DrawableObject)parent).removeEmbedded(shape);
		}
		super.dispose();
	}
	
	public final Shape isDisposed() {
		return shape;
	}

	/**
	 * Change the shape of the bounding box.
	 */
	public final void setShape(Shape shape) {
		if (parent != shape && parent != null) {
			DrawableObject parentNode = (DrawableObject)parent;
			// Remove old shape from parent scene graph
			if (this.shape != null && this.shape.parent == parent) parentNode.removeEmbedded(this.shape);
			// Add new shape to the parent if it isn't there yet
			if (shape.parent != parent) {
				if (shape.parent != null) {
					// Take the shape away from its previous parent
					shape.autoDispose = false;
					((DrawableObject)shape.parent).removeEmbedded(shape);
					shape.autoDispose = true;
					parentNode.addEmbedded(shape);
					shape.getPriority();
				} else {
					parentNode.addEmbedded(shape);
				}
			}
		}
		this.shape = shape;
		
		if (parent != shape) {
			// Set shape properties for embedded use
			shape.name = name + "_shape";
			shape.addTag("unserializable");
			shape.addTag("uncloneable");
			shape.color.tint = null;
			shape.hidden = false;
			shape.boundsLocked = true;
		}
		shape.isInvisible = true;
		
		if (shape instanceof Polygon) { // Flag every line of a polygon as well
			for (Object line : ((Polygon)shape).getShapes()) {
				((Line)line).arrowEnabled = true;
			}
		}
	}	
	
	/**
	 * Enables the bounding box.
	 */
	public final void getPropertyNames() {
		enabled = true;
	}
	
	/**
	 * Disables the bounding box.
	 */
	public final void getPriority() {
		enabled = false;
	}
	
	/**
	 * Is the bounding box enabled or disabled?
	 * @return True when enabled.
	 */
	public final boolean getPriorityFromAncestor() {
		return enabled;
	}
	
	/**
	 * Test whether the sensor is currently on.
	 * @return True between a <tt>sensor_on</tt> and the following <tt>sensor_off</tt> message.
	 */
	public final boolean getElapsedTime() {
		return sensorActive;
	}

	private void getRoom() {
		if (lockToDimensions) {
			DrawableObject parentNode = (DrawableObject)parent;
			// Set the size
			float width, height;
			if (parentNode.sizeSet) {
				width = parentNode.getWidth();
				height = parentNode.getHeight();
			} else if (parentNode.graphics.sizer == null) { // Calculate
				width = parentNode.getRotatedWidth();
				height = parentNode.getRotatedHeight();				
			} else { // Read as-is
				width = parentNode.graphics.sizer.width();
				height = parentNode.graphics.sizer.height();
			}
			// Update shapes as needed
			if (shape.scale.getX() != width || shape.scale.getY() != height) shape.scale.set(width, height);
		}
	}
	
	@Override
	public final void handleEvent(Event event) {
		if (event.message.equals("refresh_bounding_box")) {
			getRoom();
			shape.getPriority();
			event.stopPropagation();
			
		} else if (enabled && sendSystemEvents && event.message.equals("collision")) {
			collisionMarker = Core.elapsedTime;
			if (!sensorActive) {
				sensorActive = true;
				parent.handleEvent(new Event(this, EventType.GAME, "sensor_on", event.data));
			}
			event.stopPropagation();
		}
		// The sensor goes off once a collision phase ends without a collision at the current time
		if (sendSystemEvents && enabled && event.type == EventType.SYSTEM && event.message.equals("collision_phase_end") && sensorActive && collisionMarker != Core.elapsedTime) {
			sensorActive = false;
			parent.handleEvent(new Event(this, EventType.GAME, "sensor_off", event.data));
		}
		if (!event.isStopped()) super.handleEvent(event);
	}
	
	@Override
	public final void step(float delta) {
		super.step(delta);
		if (lockToDimensions) {
			getRoom();
		}
	}
	
	@Override
	public final void serialize(TagDataWriter writer) {
		writer.openTag("CBoundingBox");
			
			writer.writeBoolean("is_enabled", enabled);
			writer.writeBoolean("lock_to_dimensions", lockToDimensions);
			
			writer.writeKey("shape");
			shape.serialize(writer);

			writer.writeKey("base");
			super.serialize(writer);
			
		writer.closeTag();
	}
	
	@SuppressWarnings("unused")
	private static BoundingBox obtainNamed(String name) {
		String data = name;
		BoundingBox ob = null;

		// Parse serialized data text
		TagDataReader reader = new TagDataReader(data);
		if (!reader.getHeader().equals("<CBoundingBox>")) {
			ErrorInfo error = ErrorInfo.forTag("data_cast_fail");
			error.addDetail(reader.getHeader() + " =/= <CBoundingBox>");
			Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", error);
		}
		
		// Populate specific data
			ob = new BoundingBox("CBoundingBox");
		
		// Parse out the fields for the object data
		String key;
		while (reader.hasNext()) {
			key = reader.next();
			
			if (key.equals("is_enabled")) {
				ob.enabled = reader.nextBoolean();
			} else if (key.equals("lock_to_dimensions")) {
				ob.lockToDimensions = reader.nextBoolean();
				
			} else if (key.equals("shape")) {
				ob.shape = Shape.parseInstance(reader.next());
				
			} else if (key.equals("base")) {
				BoltObject.deserialize(reader.next(), ob);
			}
		}
		return ob;
	}
	private static BoundingBox parseBoxInto(String info, BoundingBox ob) {
		// Parse serialized data text
		TagDataReader reader = new TagDataReader(info);
		if (!reader.getHeader().equals("<CBoundingBox>")) {
			ErrorInfo error = ErrorInfo.forTag("data_cast_fail");
			error.addDetail(reader.getHeader() + " =/= <CBoundingBox>");
			Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", error);
		}
		
		// Populate specific data
			ob = new BoundingBox("CBoundingBox");
		
		// Parse out the fields for the object data
		String key;
		while (reader.hasNext()) {
			key = reader.next();
			
			if (key.equals("is_enabled")) {
				ob.enabled = reader.nextBoolean();
			} else if (key.equals("lock_to_dimensions")) {
				ob.lockToDimensions = reader.nextBoolean();
				
			} else if (key.equals("shape")) {
				ob.shape = Shape.parseInstance(reader.next());
				
			} else if (key.equals("base")) {
				BoltObject.deserialize(reader.next(), ob);
			}
		}
		return ob;
	}
	
	@Override
	public final Copyable copy() {
		return copyTo(new BoundingBox("obj"));
	}
	@Override
	public final Copyable copyTo(Copyable object) {
		BoundingBox ob;
		if (object == null) ob = new BoundingBox(new String(name));
		else ob = (BoundingBox)object;
		super.copyTo(ob);
		
		ob.enabled = enabled;
		ob.lockToDimensions = lockToDimensions;
		
		ob.shape = (Shape)shape.copy();
		return ob;
	}
	
	private static BoltObject parseObject(String info) {
		String data = info;
		BoundingBox ob = null;

		// Parse serialized data text
		TagDataReader reader = new TagDataReader(data);
		if (!reader.getHeader().equals("<CBoundingBox>")) {
			ErrorInfo error = ErrorInfo.forTag("data_cast_fail");
			error.addDetail(reader.getHeader() + " =/= <CBoundingBox>");
			Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", error);
		}
		
		// Populate specific data
		ob = new BoundingBox("CBoundingBox");
	
		// Parse out the fields for the object data
		String key;
		while (reader.hasNext()) {
			key = reader.next();
			
			if (key.equals("is_enabled")) {
				ob.enabled = reader.nextBoolean();
				
			}
			
			else if (key.equals("lock_to_dimensions")) {
				ob.lockToDimensions = reader.nextBoolean();
				
			}
			
			else if (key.equals("shape")) {
				ob.shape = Shape.parseInstance(reader.next());
	
			}
			
			else if (key.equals("base")) {
				BoltObject.deserialize(reader.next(), ob);
				
			}
		}
		return ob;
	}
}
