/*
 * BoundingBox keeps a helper Shape attached as a hidden child of this element's parent, and can
 * size that shape to the parent's dimensions. update() runs each cycle and moves the shape under
 * the current parent. setShape() does the add, remove and flag marking. fitToParent() runs on
 * resize and on a "refresh_bounding_box" message, but only while lockToDimensions is true.
 * writeTo() and the static readers share the keys is_enabled, lock_to_dimensions, shape and base,
 * so a change to one side must be matched on the other.
 */
package com.dranotec.drawable;

import java.util.Iterator;

/**
 * Bounding shape attached to the parent of this element.
 */
public final class BoundingBox extends Element {
    // Fields
    private boolean enabled = true;

    /**
     * When true, resize() and the refresh message copy the parent's size onto the shape. update()
     * resets it to false when there is no shape.
     */
    public boolean lockToDimensions = false;

    // Constructors
    public BoundingBox(final String name) {
        super(name);
    }

    // Overrides
    /**
     * Attaches the bounding shape to the parent of this bounding box.
     */
    @Override
    public final void update() {
        // Ensure we're being sane, then call super
        if (destroyed) {
            // A destroyed box skips all work, including the Element update.
            return;
        }

        // The Element update runs first; the shape checks below use the parent as it stands
        // afterwards.
        super.update();

        // Make sure we have a set bounding box
        if (boundingShape == null) {
            // With no shape the box is disabled and the lock is cleared, so resize() no longer
            // reaches fitToParent().
            Log.log("Warning: null bounding box for " + getName());

            // Disable this bounding box, since it has no shape
            enabled = false;
            lockToDimensions = false;

            return;
        }

        // If the shape isn't our parent
        if (parent != boundingShape) {
            // If it doesn't have a parent
            if (boundingShape.parent == null) {
                // Attach it and enable it
                setShape(boundingShape);

                // The shape had no parent, so setShape() takes its add branch and places it under
                // our parent, provided we have one.
                boundingShape.enable();
            } else if (boundingShape.parent != parent) {
                // If it is the child of another object, move it to our
                // parent and enable it
                boundingShape.linked = false;

                ((DrawableObject)boundingShape.parent).removeChild(
                    boundingShape);

                // linked is false only while removeChild runs on the old owner, and is set back
                // right after.
                boundingShape.linked = true;

                // The shape has just left its previous owner, so setShape() attaches it to our
                // parent through the add branch.
                setShape(boundingShape);
                
                boundingShape.enable();
            }
        } else {
            // Otherwise, keep the shape in place
            setShape(boundingShape);
        }
    }

    /**
     * The shape is taken out of the parent only if the parent is not disposed and the shape is
     * really its child; then Element's own detach runs.
     */
    @Override
    public final void detach() {
        if (parent != null && !parent.disposed) {
            if (boundingShape != null && boundingShape.parent == parent) {
                ((DrawableObject)parent).removeChild(boundingShape);
            }
        }

        super.detach();
    }
    
    /**
     * May return null when no shape was set or deserialized.
     */
    public final Shape getShape() {
        return boundingShape;
    }
    
    /**
     * Nothing is added or removed when there is no parent or when the shape is the parent itself.
     * Otherwise a current shape that is already a child is removed, and only if it isn't, nbs is
     * added; so replacing a child shape removes the old one without adding the new one in this
     * call.
     */
    public final void setShape(Shape nbs) {
    	if (parent != null && parent != nbs) {
    		DrawableObject dobj = (DrawableObject)parent;
    		
    		// Remove the current bounding shape if it is a child,
    		// otherwise add the new one
    		if (boundingShape != null && boundingShape.parent == parent) {
    			dobj.removeChild(boundingShape);
    		} else {
    			dobj.addChild(nbs);
    		}
    	}
    	
    	// Stored even when there is no parent yet; a later update() attaches it.
    	boundingShape = nbs;
    	
    	// Set special flags if it isn't the parent
    	if (parent != nbs) {
    		// The shape is renamed after the box, for example a box named "door" gives
    		// "door_shape", and is marked so that it is neither serialized nor cloned as an
    		// ordinary child.
    		nbs.name = name+"_shape";
    		nbs.setFlag("unserializable");
    		nbs.setFlag("uncloneable");
    		nbs.paint.shader = null;
    		nbs.serializable = false;

            nbs.needsRelayout = true;
    	}

        // Make it hidden
        nbs.hidden = true;
    	
    	// The shape is hidden in every case, even when it is the parent; for a ShapeGroup each
    	// vertex is also marked highlighted.
    	if (nbs instanceof ShapeGroup) { // Keep vertices highlight
    		ShapeGroup sg = (ShapeGroup)nbs;
    		
    		// Raw iterator: every element of getVertices() must be a Vertex, or the cast fails.
    		Iterator iterator = sg.getVertices().iterator();
    		while (iterator.hasNext()) {
    			Vertex v = (Vertex)iterator.next();
    			v.highlighted = true;
    		}
    	}
    }

    private void enable() {
        enabled = true;
    }

    private void disable() {
        enabled = false;
    }

    /**
     * Set to true by update() or deserialization, set to false when update() finds no shape;
     * copied by copyTo().
     */
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Used when lockToDimensions is true.
     * Takes the parent's size, then adjusts the bounding box to match it.
     */
    private void fitToParent() {
        // The parent must be a DrawableObject and the shape non-null. The size source has a fixed
        // order: fixed size if overridden, else the rotated size when there is no image, else the
        // image size. Example: no override, no image, rotated size 40x20 gives a shape scale of
        // 40x20. The scale is written only when it differs.
        if (lockToDimensions) {
            final DrawableObject drawable = (DrawableObject)parent;

            float width = 0;
            float height = 0;

            // Fetch dimensions
            if (drawable.hasSizeOverride) {
                width = drawable.getFixedWidth();

                height = drawable.getFixedHeight();
            } else if (drawable.graphics.image == null) {
                width = drawable.getRotatedWidth();

                height = drawable.getRotatedHeight();
            } else {
                width = drawable.graphics.getWidth();

                height = drawable.graphics.getHeight();
            }

            // Set values
            if (boundingShape.scale.getWidth() != width ||
                boundingShape.scale.getHeight() != height) {
                boundingShape.scale.setSize(width, height);
            }
        }
    }

    /**
     * The refresh message fits and enables the shape at once and is consumed, so Element never
     * sees it. Any other message goes to Element unless it was already consumed.
     */
    @Override
    public final void handleEvent(Message msg) {
        if (msg.type.equals("refresh_bounding_box")) {
            // This one is solely for lockToDimensions
            fitToParent(); // Immediately do it
            
            boundingShape.enable();

            msg.consume();
        }

        if (msg.isConsumed()) {
            return;
        }

        super.handleEvent(msg);
    }

    @Override
    public final void resize(final float amount) {
        // The Element resize runs before the fit, so the fit happens after it.
        super.resize(amount);
        
        if (lockToDimensions) {
            fitToParent();
        }
    }

    /**
     * Bounding shape the BoundingBox uses. Can be any of different shape types
     * (Shape, ShapeGroup, etc.).
     */
    protected Shape boundingShape = null;

    // Serialization code
    @Override
    public final void writeTo(final TagWriter tw) {
        // Written as a CBoundingBox tag: the two flags, then the shape only if one is set, then
        // the Element data under "base".
        tw.open("CBoundingBox");

        tw.writeBoolean("is_enabled", enabled);

        tw.writeBoolean("lock_to_dimensions", lockToDimensions);

        if (boundingShape != null) {
            tw.writeKey("shape"); boundingShape.writeTo(tw);
        }

        tw.writeKey("base"); super.writeTo(tw);

        tw.close();
    }

    /**
     * Keys may come in any order and unknown keys are skipped. "shape" and "base" hold nested data
     * fetched with nextKey. A tag mismatch is reported as data_cast_fail, but reading continues.
     */
    private static BoundingBox deserialize(final String data) {
        TagReader tr = null; // Tag reader

        // Needed data
        tr = new TagReader(data);

        if (!tr.getTag().equals("<CBoundingBox>")) {
            ErrorInfo ei = ErrorInfo.create("data_cast_fail");
            ei.addDetail(tr.getTag() + " =/= <CBoundingBox>");
            Message.report(null, Severity.ERROR, "data_cast_fail", ei);
        }

        BoundingBox obj = new BoundingBox("CBoundingBox");

        while (tr.hasMore()) {
            final String key = tr.nextKey();

            if (key.equals("is_enabled")) {
                obj.enabled = tr.readBoolean();
            } else if (key.equals("lock_to_dimensions")) {
                obj.lockToDimensions = tr.readBoolean();
            } else if (key.equals("shape")) {
                final String shapedata = tr.nextKey();
                obj.boundingShape = Shape.deserialize(shapedata);
            } else if (key.equals("base")) {
                final String basedata = tr.nextKey();
                Element.deserializeInto(basedata, obj);
            }
        }

        return obj;
    }

    /**
     * Uses the same key handling as deserialize() and returns the freshly built newobj.
     */
    private static BoundingBox deserializeInto(final String data,
                                               final BoundingBox obj) {
        TagReader tr = null; // Tag reader

        // Needed data
        tr = new TagReader(data);

        if (!tr.getTag().equals("<CBoundingBox>")) {
            ErrorInfo ei = ErrorInfo.create("data_cast_fail");
            ei.addDetail(tr.getTag() + " =/= <CBoundingBox>");
            Message.report(null, Severity.ERROR, "data_cast_fail", ei);
        }

        BoundingBox newobj = new BoundingBox("CBoundingBox");

        while (tr.hasMore()) {
            final String key = tr.nextKey();

            if (key.equals("is_enabled")) {
                newobj.enabled = tr.readBoolean();
            } else if (key.equals("lock_to_dimensions")) {
                newobj.lockToDimensions = tr.readBoolean();
            } else if (key.equals("shape")) {
                final String shapedata = tr.nextKey();
                newobj.boundingShape = Shape.deserialize(shapedata);
            } else if (key.equals("base")) {
                final String basedata = tr.nextKey();
                Element.deserializeInto(basedata, newobj);
            }
        }

        return newobj;
    }
    
    // Copy methods
    @Override
    public final Copyable createCopy() {
    	// Built with the name "obj", then filled by copyTo().
    	BoundingBox obj = new BoundingBox("obj");
    	return copyTo(obj);
    }
    @Override
    public final Copyable copyTo(Copyable target) {
    	// A null target gets a new box named after a copy of this box's name.
    	if (target == null) {
    		target = new BoundingBox(new String(name));
    	}
    	
    	BoundingBox t = (BoundingBox)target;
    	
    	// Element fields are copied first, then this class's own fields.
    	super.copyTo(target);
    	
    	t.enabled = enabled;
    	
    	t.lockToDimensions = lockToDimensions;
    	
    	// The shape is copied through its createCopy(), so boundingShape must be non-null here.
    	t.boundingShape = (Shape)boundingShape.createCopy();
    	
    	return t;
    }
    // Parsing methods
	private static Element parse(final String data) {
	        // Reads the same CBoundingBox layout as deserialize() and hands the result back as an
	        // Element.
	        TagReader tr = null; // Tag reader

	        // Needed data
	        tr = new TagReader(data);

	        if (!tr.getTag().equals("<CBoundingBox>")) {
	            ErrorInfo ei = ErrorInfo.create("data_cast_fail");
	            ei.addDetail(tr.getTag() + " =/= <CBoundingBox>");
	            Message.report(null, Severity.ERROR, "data_cast_fail", ei);
	        }

	        BoundingBox obj = new BoundingBox("CBoundingBox");

	        while (tr.hasMore()) {
	            final String key = tr.nextKey();

	            if (key.equals("is_enabled")) {
	                obj.enabled = tr.readBoolean();
	            } else if (key.equals("lock_to_dimensions")) {
	                obj.lockToDimensions = tr.readBoolean();
	            } else if (key.equals("shape")) {
	                final String shapedata = tr.nextKey();
	                obj.boundingShape = Shape.deserialize(shapedata);
	            } else if (key.equals("base")) {
	                final String basedata = tr.nextKey();
	                Element.deserializeInto(basedata, obj);
	            }
	        }

	        return obj;
	    }
}
