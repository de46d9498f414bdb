/*
 * Keeps a collision Shape for its parent object, embeds it in that parent as a hidden outline, and
 * can turn collisions into sensor on/off events. initialize adopts the shape through setShape,
 * which detaches it from any previous owner and embeds it in the parent. While lockToDimensions is
 * set, step rescales the shape to the parent's size plus padding. A sensor watches "collision"
 * events that name this box and sends "sensor_on" on first contact, then "sensor_off" at a
 * "collision_phase_end" where no contact was recorded at the current Engine.elapsedTime. The
 * component writes, reads and copies its own shape along with its flags.
 */
package com.dranotec.core;

import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.engine.Line;
import com.dranotec.engine.Polygon;
import com.dranotec.engine.Shape;

import java.util.ArrayList;
import java.util.Iterator;

public final class BoundingBoxComponent extends BoltObject
{
	/**
	 * Gates sensor handling in handleEvent; initialize clears it when no shape is set, and it is
	 * stored as is_enabled.
	 */
	private boolean enabled;
	
	/**
	 * When true, step and refresh_bounding_box resize the shape to the parent; when false, step
	 * switches stepping off.
	 */
	public boolean lockToDimensions;
	
	protected Shape shape;
	
	public boolean sensor;
	
	// Whether the sensor is currently touching another object.
	private boolean sensing;
	/**
	 * Engine.elapsedTime of the last matching collision while active, -1 before any; compared at
	 * collision_phase_end to detect that contact ended.
	 */
	private float lastCollisionTime;
	
	// When false, sensor events are only handled while the parent is visible.
	private boolean alwaysActive;
	public ArrayList tags2;
	public ArrayList handles;
	private boolean autoReorder;
	public boolean hasOverlap;
	public boolean inactive;
	/**
	 * Added on each side: a parent 40 wide with padding 3 gives a shape 46 wide.
	 */
	public float padding;
	public int  	 sortIndex;

	public BoundingBoxComponent(String objectName)
	{
		super(objectName);
		
		enabled = true;
		
		lockToDimensions = false;
		
		shape = null;
		sensor = false;
		
		sensing = false;
		lastCollisionTime = -1;
		
		alwaysActive = true;
		
		tags2 = null;
		handles = null;
		
		autoReorder = true;
		hasOverlap = false;
		inactive = false;
		padding = 0.0f;
	}
	
	@Override
	public final void initialize()
	{
		if(initialized) return;
		
		super.initialize();
		
		// Only components that are sensors when initialized register for SYSTEM events, so setting
		// sensor later does not register them.
		if(sensor) Event.register(this, EventType.SYSTEM);
		
		if(shape == null)
		{
			Log.log("Warning: null bounding box for " + getPath());
			enabled = false;
			lockToDimensions = false;
			return;
		}
		
		// If the component's parent is the shape itself, setShape only marks it invisible and sets
		// its edge arrows.
		if(parent != shape)
		{
			if(shape.parent == null)
			{
				setShape(shape);
				shape.computeBounds();
			}
			else if(shape.parent != parent)
			{
				shape.disposeOnRemove = false;
				((DrawableObject)shape.parent).removeEmbedded(shape);
				shape.disposeOnRemove = true;
				setShape(shape);
				shape.computeBounds();
			}
		}
		else setShape(shape);
	}
	
	@Override
	public final void dispose()
	{
		CollisionRegistry.removeObject(this);
		
		if(autoReorder && parent != null)
		{
			// The shape is removed only while it is still embedded in a live parent, so a shape
			// already moved elsewhere is left alone.
			if(!parent.disposed && shape != null && shape.parent == parent) ((DrawableObject)parent).removeEmbedded(shape);
		}
		
		super.dispose();
	}
	
	public final Shape getShape()
	{
		return shape;
	}
	
	/**
	 * Detaches the old shape from the parent, moves newShape into the parent, then marks it
	 * hidden, non-stepping and bounds-locked; requires newShape to be non-null.
	 */
	public final void setShape(Shape newShape)
	{
		if(parent != newShape && parent != null)
		{
			DrawableObject parentObj = (DrawableObject)parent;
			if(shape != null && shape.parent == parent) parentObj.removeEmbedded(shape);
			
			if(newShape.parent != parent)
			{
				if(newShape.parent != null)
				{
					newShape.disposeOnRemove = false;
					((DrawableObject)newShape.parent).removeEmbedded(newShape);
					newShape.disposeOnRemove = true;
					parentObj.embed(newShape);
					newShape.computeBounds();
				}
				else parentObj.embed(newShape);
			}
		}
		
		shape = newShape;
		
		// The component writes the shape in serialize and copies it in copyInto, and the shape
		// gets the tags unserializable and uncloneable.
		if(parent != newShape)
		{
			shape.name = name + "_shape";
			newShape.addTag("unserializable");
			newShape.addTag("uncloneable");
			shape.color.parent = null;
			shape.visible = false;
			shape.boundsLocked = true;
			shape.stepEnabled = false;
		}
		
		shape.invisible = true;
		
		if(shape instanceof Polygon)
		{
			Iterator i = ((Polygon)shape).getEdges().iterator();
			while(i.hasNext())
			{
				Line edge = (Line)i.next();
				edge.arrowEnabled = true;
			}
		}
	}
	
	public final void enable()
	{
		enabled = true;
	}
	public final void disable()
	{
		enabled = false;
	}
	public final boolean isEnabled()
	{
		return enabled;
	}
	
	public final boolean isSensing()
	{
		return sensing;
	}
	private void setSensing(boolean value)
	{
		sensing = value;
	}
	
	/**
	 * Size comes from the parent's own size if it has one, else its collision size when no sprite
	 * is set, else the sprite graphics size.
	 */
	private void fitToParent()
	{
		if(!lockToDimensions) return;
		
		DrawableObject parentObj = (DrawableObject)parent;
		float width;
		float height;
		if(parentObj.hasSize)
		{
			width = parentObj.getWidth();
			height = parentObj.getHeight();
		}
		else if(parentObj.graphics.currentSprite == null)
		{
			width = parentObj.getCollisionWidth();
			height = parentObj.getCollisionHeight();
		}
		else
		{
			width = parentObj.graphics.getWidth();
			height = parentObj.graphics.getHeight();
		}
		
		width += padding * 2;
		height += padding * 2;
		// The scale is only written when it differs.
		if(shape.scale.getX() != width || shape.scale.getY() != height) shape.scale.set(width, height);
	}
	
	@Override
	public final void handleEvent(Event event)
	{
		// refresh_bounding_box always recomputes bounds and is cancelled; fitToParent itself does
		// nothing unless lockToDimensions is set.
		if(event.message.equals("refresh_bounding_box"))
		{
			fitToParent();
			shape.computeBounds();
			event.cancel();
		}
		else if(enabled && sensor && event.message.equals("collision"))
		{
			CollisionInfo anim = (CollisionInfo)(event.data);
			// Only collisions that name this box are handled and cancelled, even when the parent
			// is hidden and nothing else happens.
			if(anim.firstBox == this || anim.secondBox == this)
			{
				boolean active = alwaysActive;
				if(!active) active = ((DrawableObject)parent).isVisible();
				if(active)
				{
					lastCollisionTime = Engine.elapsedTime;
					// sensor_on is sent only on the change from not sensing to sensing; later
					// collisions just refresh lastCollisionTime.
					if(!sensing)
					{
						sensing = true;
						parent.handleEvent(new Event(this, EventType.GAME, "sensor_on", event.data));
					}
				}
			
				event.cancel();
			}
		}
		
		// With contact at elapsedTime 5.0, a phase end at 5.0 keeps sensing; a later phase end at
		// 5.016 with no new collision sends sensor_off.
		if(sensor && enabled) if(event.type == EventType.SYSTEM && event.message.equals("collision_phase_end"))
		{
			boolean active = alwaysActive;
			if(!active) active = ((DrawableObject)parent).isVisible();
			if(active) if(sensing && lastCollisionTime != Engine.elapsedTime)
			{
				sensing = false;
				parent.handleEvent(new Event(this, EventType.GAME, "sensor_off", event.data));
			}
		}
		
		if(!event.isConsumed()) super.handleEvent(event);
	}
	
	@Override
	public final void step(float deltaTime)
	{
		super.step(deltaTime);
		// Without lockToDimensions stepping is turned off after the first step, so size tracking
		// stops until stepEnabled is set again.
		if(lockToDimensions) fitToParent();
		else stepEnabled = false;
	}
	
	@Override
	public final void serialize(TagDataWriter file)
	{
		file.openTag("CBoundingBox");
		file.writeBoolean("is_enabled", enabled);
		file.writeBoolean("lock_to_dimensions", lockToDimensions);
		file.writeKey("shape");
		shape.serialize(file);
		file.writeKey("base");
		super.serialize(file);
		file.closeTag();
	}
	
	private static BoundingBoxComponent create(String filepath)
	{
		return parse(filepath, null);
	}
	/**
	 * A wrong root tag posts a data_cast_fail error but parsing still goes on; keys not listed are
	 * passed over.
	 */
	public static BoundingBoxComponent parse(String filepath, BoundingBoxComponent result)
	{
		TagDataReader file = new TagDataReader(filepath);
		if(!file.getRootTag().equals("<CBoundingBox>"))
		{
			ErrorInfo error = ErrorInfo.forKey("data_cast_fail");
			error.addNote(file.getRootTag() + " =/= <CBoundingBox>");
			Event.postWithData(null, EventType.ERROR, "data_cast_fail", error);
		}
		
		if(result == null) result = new BoundingBoxComponent("CBoundingBox");
		String key;
		while(file.hasNext())
		{
			key = file.next();
			if(key.equals("is_enabled"))
			{
				result.enabled = file.nextBoolean();
			}
			else if(key.equals("lock_to_dimensions"))
			{
				result.lockToDimensions = file.nextBoolean();
			}
			else if(key.equals("shape"))
			{
				// The shape is stored directly, and initialize embeds it in the parent later.
				result.shape = Shape.parseInstance(file.next());
			}
			else if(key.equals("base"))
			{
				BoltObject.deserialize(file.next(), result);
			}
		}
		
		return result;
	}
	
	@Override
	public final Copyable copy()
	{
		return copyInto(new BoundingBoxComponent("obj"));
	}
	@Override
	public final Copyable copyInto(Copyable copyTarget)
	{
		if(copyTarget == null) copyTarget = new BoundingBoxComponent(new String(name));
		BoundingBoxComponent copy = (BoundingBoxComponent)copyTarget;
		
		super.copyInto(copyTarget);
		
		copy.enabled = enabled;
		
		copy.lockToDimensions = lockToDimensions;
		
		// The shape is copied through its own copy; tags2 and handles get new lists holding the
		// same elements.
		copy.shape = (Shape)shape.copy();
		copy.sensor = sensor;
		copy.sensing = sensing;
		copy.lastCollisionTime = lastCollisionTime;
		
		copy.alwaysActive = alwaysActive;
		copy.tags2 = tags2 == null ? null : new ArrayList(tags2);
		copy.handles = handles == null ? null : new ArrayList(handles);
		copy.autoReorder = autoReorder;
		copy.hasOverlap = hasOverlap;
		copy.inactive = inactive;
		copy.padding = padding;
		copy.sortIndex = sortIndex;
		
		return copy;
	}
	
	@Override
	public final Object clone()
	{
		return copy();
	}
}
