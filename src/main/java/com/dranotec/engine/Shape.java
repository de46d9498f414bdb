/*
 * Abstract base for drawable outlines that adds a fill flag and color, a line thickness and an
 * absolute-thickness flag to DrawableObject; subclasses answer the point and Line tests. Static
 * factories build a CircleShape or a Polygon made of Line segments. serialize writes a Shape tag
 * with the DrawableObject data nested under the key base. parseInstance picks a subclass parser by
 * root tag, and deserializeOnto fills these fields and the base into a shape the caller supplies.
 * copyInto copies the base members first and then the shape fields.
 */
package com.dranotec.engine;

import com.dranotec.core.BoltColor;
import com.dranotec.core.CircleShape;
import com.dranotec.core.Copyable;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Location;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.TagDataWriter;

import java.util.ArrayList;
import java.util.List;

public abstract class Shape extends DrawableObject {

	/* INSTANCE VARIABLES */

	public boolean filled = false;
	/**
	 * copyInto writes into the target's existing color object, while deserializeOnto replaces the
	 * object with a newly parsed one.
	 */
	public BoltColor fillColor = new BoltColor(1.0f, 1.0f, 1.0f, 1.0f);
	protected float lineThickness = 1.0f;
	/**
	 * This flag is only stored, serialized and copied here; setLineThickness always sets it
	 * together with the thickness.
	 */
	protected boolean absoluteLineThickness = true;

	/* FUNCTIONS */

	// constructor
	protected Shape(String nameString) {
		super(nameString);
	}

	/* setters */

	public void setLineThickness(float newThickness, boolean absolute) {
		this.lineThickness = newThickness;
		this.absoluteLineThickness = absolute;
	}

	/* interface */

	public abstract boolean containsPoint(float x, float y);

	public abstract boolean overlaps(Line l);

	// create commonly-used shapes quickly
	public static Shape create(ShapeType type, float size) {
		// For BOX, size is half the side, with corners at plus or minus size: size 2 gives a 4 by
		// 4 square centred on the origin. It is built from four lines joining the corners in order
		// (-s,-s), (s,-s), (s,s), (-s,s) and back to the start.
		switch (type) {
			case CIRCLE: {
				CircleShape c = new CircleShape("circle", size);
				return c;
			}
			case BOX: {
				Polygon p = Polygon.obtainNamed("box");
				Line l1 = Line.create(-size, -size, size, -size);
				Line l2 = Line.create(size, -size, size, size);
				Line l3 = Line.create(size, size, -size, size);
				Line l4 = Line.create(-size, size, -size, -size);
				p.addShape(l1);
				p.addShape(l2);
				p.addShape(l3);
				p.addShape(l4);
				return p;
			}
		}
		// Reached only for a constant with no case; a null type throws NullPointerException at the
		// switch instead.
		return null;
	}

	// return a 32-sided polygon approximating a circle of the given size; numSides is not used
	public static Polygon createPolygon(int numSides, float size) {
		Polygon p = Polygon.obtainNamed("polygon");

		// create list of 32 equidistant points around circle
		List<Location> points = new ArrayList<Location>();
		// start half a step below the x axis
		double nextAngle = -Math.PI * 2 / 64;
		float x, y;
		for (int i = 0; i < 32; ++i) {
			x = (float)Math.cos(nextAngle);
			y = (float)Math.sin(nextAngle);
			// Points lie on the unit circle; size is applied only when the lines are built.
			points.add(Location.obtain(x, y));
			nextAngle += Math.PI * 2 / 32;
		}

		Location start, end;
		// store all adjacent points as lines
		for (int i = 0; i < points.size(); ++i) {
			start = points.get(i);
			// The last point wraps to the first and closes the outline, so 32 points yield 32
			// lines.
			if (i == points.size() - 1)
				end = points.get(0);
			else
				end = points.get(i + 1);
			p.addShape(Line.create(start.getX() * size, start.getY() * size, end.getX() * size, end.getY() * size));
		}
		return p;
	}

	/* SERIALIZATION */

	// implementers call for superclasses
	@Override
	public void serialize(TagDataWriter data) {
		data.openTag("Shape");
		data.writeBoolean("is_filled", this.filled);
		// fill_color is written only when the shape is filled, so deserializing an unfilled shape
		// keeps the target's current color.
		if (this.filled) {
			data.writeKey("fill_color");
			this.fillColor.serialize(data);
		}
		data.writeFloat("line_thickness", this.lineThickness);
		data.writeBoolean("use_absolute_line_thickness", this.absoluteLineThickness);
		data.writeKey("base");
		// The base data follows the base key, the same key deserializeOnto hands to
		// DrawableObject.parse.
		super.serialize(data);
		data.closeTag();
	}

	// create and populate instance of serialized subclass
	public static Shape parseInstance(String dataStr) {
		final TagDataReader data = new TagDataReader(dataStr);
		final String type = data.getRootTag();
		// Root tags are compared with their angle brackets, as in <Circle>.
		if (type.equals("<Circle>"))
			return CircleShape.create(dataStr);
		else if (type.equals("<Polygon>"))
			return Polygon.obtainInstance(dataStr);
		else {
			final ErrorInfo errDetails = ErrorInfo.forKey("data_cast_fail");
			errDetails.addNote(type + " is not a recognized subclass of Shape in Shape::deserialize");
			// Posting the error does not stop the method; it falls through and returns null, so
			// callers must check the result.
			Event.postWithData(null, EventType.ERROR, "data_cast_fail", errDetails);
		}
		// return null if no valid subclass was recognized
		return null;
	}

	// populate implementer with serialized data
	public static Shape deserializeOnto(String dataStr, Shape shape) {
		final TagDataReader data = new TagDataReader(dataStr);
		// A wrong root tag only posts an error; parsing still goes on with the given shape.
		if (!data.getRootTag().equals("<Shape>")) {
			final ErrorInfo errDetails = ErrorInfo.forKey("data_cast_fail");
			errDetails.addNote(data.getRootTag() + " =/= <Shape>");
			Event.postWithData(null, EventType.ERROR, "data_cast_fail", errDetails);
		}

		if (shape == null) {
			final ErrorInfo errDetails = ErrorInfo.forKey("abstract_instantiation_error");
			errDetails.addNote("Attempted to instantiate " + "Shape" + " in deserializeOnto");
			Event.postWithData(null, EventType.ERROR, "abstract_instantiation_error", errDetails);
			// Shape cannot be built here, so with no target shape there is nothing to fill.
			return null;
		}
		Shape shapeObj = shape;

		// extract attributes
		String key;
		// Keys not listed are skipped, and keys that are absent leave the shape's existing values.
		while (data.hasNext()) {
			key = data.next();
			if (key.equals("is_filled"))
				shapeObj.filled = data.nextBoolean();
			else if (key.equals("fill_color"))
				shapeObj.fillColor = BoltColor.deserialize(data.next());
			else if (key.equals("line_thickness"))
				shapeObj.lineThickness = data.nextFloat();
			else if (key.equals("use_absolute_line_thickness"))
				shapeObj.absoluteLineThickness = data.nextBoolean();
			else if (key.equals("base"))
				DrawableObject.parse(data.next(), shapeObj);
		}
		return shapeObj;
	}

	/* COPYABLE INTERFACE */

	@Override
	public Copyable copy() {
		// Copyable must be implemented by all children of Copyable that are not themselves abstract.
		ErrorInfo errDetails = ErrorInfo.forKey("abstract_instantiation_error");
		errDetails.addNote("Attempted to instantiate " + "Shape" + " in clone");
		Event.postWithData(null, EventType.ERROR, "abstract_instantiation_error", errDetails);
		// This always returns null after posting the error; a concrete subclass must override copy
		// to get a real copy.
		return null;
	}

	@Override
	public Copyable copyInto(Copyable object) {
		if (object == null) {
			// cloneOnto should be overridden in all child classes of Copyable that are not themselves abstract.
			ErrorInfo errDetails = ErrorInfo.forKey("abstract_instantiation_error");
			errDetails.addNote("Attempted to instantiate " + "Shape" + " in cloneOnto");
			Event.postWithData(null, EventType.ERROR, "abstract_instantiation_error", errDetails);
		}
		Shape obj = (Shape)object;

		// copy DrawableObject members
		super.copyInto(object);

		// super.copyInto has already copied the base members, so the shape fields are set on the
		// same target afterwards.
		obj.filled = this.filled;
		this.fillColor.copyInto(obj.fillColor);
		obj.lineThickness = this.lineThickness;
		obj.absoluteLineThickness = this.absoluteLineThickness;
		return obj;
	}

	private static DrawableObject deserializeObject(String dataStr) {
		// Delegates to parseInstance, so it returns null for an unrecognized root tag.
		return Shape.parseInstance(dataStr);
	}

}
