/*
 * Builds a shape from an ordered list of Line edges, each embedded as a child that takes the
 * polygon's color and line thickness. Bounds come from the edges' corners. Point tests cast an
 * InfiniteLine and count crossings, while getAxes, projectRange and intersections supply edge
 * normals and projections for overlap checks. Instances come from an ObjectPool whose prototype
 * has no edges, and copyInto rebuilds the edges by copying each one through addShape.
 */
package com.dranotec.engine;

import com.dranotec.core.Copyable;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Engine;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Location;
import com.dranotec.core.MathUtils;
import com.dranotec.core.Stage;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.TagDataWriter;
import com.dranotec.core.Vector32;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Polygon extends Shape {
	private static ObjectPool pool3 = null;
	/**
	 * The pool is made once and registered, which needs PoolRegistry.reset to have run first. On
	 * reuse, acquire copies the edgeless prototype into the instance, and copyInto clears that
	 * instance's edges.
	 */
	public static Polygon obtainNamed(String name) {
		if (pool3 == null) {
			pool3 = new ObjectPool(new Polygon("poly"));
			PoolRegistry.register(Polygon.class, pool3);
		}
		
		Polygon instance = (Polygon)pool3.acquire();
		instance.name = new String(name);
		
		return instance;
	}	
	
	@Override
	public final void destroy() {
		super.destroy();
		shapes.clear();
	}
	
	/**
	 * Edge order matters: isClosed, getCenter, containsPoint and the filled-triangle path in draw
	 * all read edges by their position in this list.
	 */
	private List shapes;
	
	protected Polygon(String name) {
		super(name);
		shapes = new ArrayList();
	}

	@Override
	public final void dispose() {
		super.dispose();
	}
	
	/**
	 * Each edge's corners are refreshed before the base bounds step runs.
	 */
	@Override
	public final void computeBounds() {
		Iterator it = shapes.iterator();
		while (it.hasNext()) {
			((Line)it.next()).computeBounds();
		}
		
		super.computeBounds();		
	}
	
	/**
	 * Takes the smallest x over every edge's minXCorner; with no edges it stays at
	 * Float.MAX_VALUE. The other three extent getters work the same way on their own corner and
	 * axis.
	 */
	@Override
	public final float getMinX() {
		float m = Float.MAX_VALUE;
		
		Iterator it = shapes.iterator();
		while (it.hasNext()) {
			float d = ((Line)it.next()).minXCorner.getPosition()[0];
			if (d < m) {
				m = d;
			}
		}
		
		return m;
	}
	
	@Override
	public final float getMaxX() {
		float m = -Float.MAX_VALUE;
		
		Iterator it = shapes.iterator();
		while (it.hasNext()) {
			float d = ((Line)it.next()).maxXCorner.getPosition()[0];
			if (d > m) {
				m = d;
			}
		}
		
		return m;
	}
	
	@Override
	public final float getMinY() {
		float m = Float.MAX_VALUE;
		
		Iterator it = shapes.iterator();
		while (it.hasNext()) {
			float d = ((Line)it.next()).minYCorner.getPosition()[1];
			if (d < m) {
				m = d;
			}
		}
		
		return m;
	}
	
	@Override
	public final float getMaxY() {
		float m = -Float.MAX_VALUE;
		
		Iterator it = shapes.iterator();
		while (it.hasNext()) {
			float d = ((Line)it.next()).maxYCorner.getPosition()[1];
			if (d > m) {
				m = d;
			}
		}
		
		return m;
	}
	
	/**
	 * With edges spanning x from 2 to 9, the width is 7. With no edges, both extremes keep their
	 * start values and the float subtraction overflows to negative infinity.
	 */
	@Override
	public final float getScaledWidth() {
		return getMaxX() - getMinX();
	}
	
	@Override
	public final float getScaledHeight() {
		return getMaxY() - getMinY();
	}
	
	/**
	 * Null is ignored. The edge is embedded, its endpoints are bound to its origin's entity, its
	 * color takes the polygon's color as parent, and it inherits the current line thickness, so
	 * edges added later match the earlier ones.
	 */
	public final void addShape(Line shape) {
		if (shape == null) {
			return;
		}
	
		shapes.add(shape);
		embed((DrawableObject)shape);
		shape.start.entity = shape.origin.entity;
		shape.end.entity = shape.origin.entity;
		shape.color.parent = color;
		shape.thickness = lineThickness;
		shape.absoluteThickness = absoluteLineThickness;
	}
	
	/**
	 * Applies the same binding as addShape, but at index at, which must lie between 0 and the edge
	 * count or the list throws.
	 */
	private void insertShape(int at, Line shape) {
		if (shape == null) {
			return;
		}
	
		shapes.add(at, shape);
		embed((DrawableObject)shape);
		shape.start.entity = shape.origin.entity;
		shape.end.entity = shape.origin.entity;
		shape.color.parent = color;
		shape.thickness = lineThickness;
		shape.absoluteThickness = absoluteLineThickness;
	}
	
	private void removeShape(Line shape) {
		shapes.remove(shape);
		removeEmbedded(shape);
	}
	
	private static void clearTriggers() {
	}
	
	public final Line getEdge(int i) {
		if (i < 0 || i >= shapes.size()) {
			return null;
		}
		
		return (Line)shapes.get(i);
	}
	
	/**
	 * Returns a new list, so adding or removing entries leaves the polygon alone, but the Line
	 * objects themselves are shared.
	 */
	public final ArrayList getEdges() {
		return new ArrayList(shapes);
	}
	
	/**
	 * Compares the first edge's start with the last edge's end using exact float equality on x and
	 * y, ignoring z. An end at (0, 0.0001) against a start at (0, 0) counts as open.
	 */
	public final boolean isClosed() {
		if (shapes.size() == 0) {
			return false;
		}
		Line first = (Line)shapes.get(0);
		Line last = (Line)shapes.get(shapes.size() - 1);
		return first.start.getX() == last.end.getX() && first.start.getY() == last.end.getY();
	}
	
	private int getEdgeCount() {
		return shapes.size();
	}
	
	/**
	 * A thickness of zero or less hides every edge, but a later positive thickness does not clear
	 * invisible.
	 */
	@Override
	public final void setLineThickness(float lineThickness, boolean absolute) {
		super.setLineThickness(lineThickness, absolute);
		
		Iterator it = shapes.iterator();
		while (it.hasNext()) {
			Line shape = (Line)it.next();
			shape.thickness = lineThickness;
			shape.absoluteThickness = absolute;
			
			if (lineThickness <= 0) {
				shape.invisible = true;
			}
		}
	}
	
	/**
	 * Averages both endpoints of every edge, so in a closed polygon each vertex counts twice. For
	 * the triangle (0,0), (4,0), (0,4), x sums to 8 over 6 endpoints, giving (1.33, 1.33). With no
	 * edges the result is (0, 0).
	 */
	public final float[] getCenter() {
		float[] out = new float[] { 0, 0 };
		float count = shapes.size();
		if (count == 0) {
			return out;
		}
		
		float[] a;
		float[] b;
		for (int i = 0; i < count; ++i) {
			a = ((Line)shapes.get(i)).start.getPosition();
			b = ((Line)shapes.get(i)).end.getPosition();
			out[0] += a[0] + b[0];
			out[1] += a[1] + b[1];
		}
		out[0] /= 2f * count;
		out[1] /= 2f * count;
		return out;
	}
	
	@Override
	public final boolean containsPoint(float x, float y) {
		if (shapes.size() == 0) {
			return false;
		}
		
		// Cast a ray from (x,y) through the midpoint of the first edge and count the edges it crosses.
		float[] near = ((Line)shapes.get(0)).start.getPosition();
		float[] a = ((Line)shapes.get(0)).end.getPosition();
		Location mid = Location.obtain(	(near[0] + a[0]) / 2f,
										(near[1] + a[1]) / 2f	);
		
		InfiniteLine line = new InfiniteLine(
			Location.obtain(x, y),
			mid
		);
		
		// The ray always meets the first edge at its midpoint. From inside a triangle it crosses
		// only that edge, giving a count of 1 (odd, so inside); from outside it crosses that edge
		// and one more, giving 2.
		int contained = 0;
		for (int i = 0; i < shapes.size(); ++i) {
			if (line.intersects((Line)shapes.get(i))) {
				contained++;
			}
		}
		
		if (contained % 2 == 0) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Only edge crossings count, so a polygon lying wholly inside the other gives false.
	 */
	private boolean overlaps(Polygon shape) {
		Iterator hlist = shapes.iterator();
		Iterator mlist;
		while (hlist.hasNext()) {
			Line a = (Line)hlist.next();
			mlist = shape.shapes.iterator();
			while (mlist.hasNext()) {
				Line b = (Line)mlist.next();
				if (a.intersects(b)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	@Override
	public final boolean overlaps(Line line) {
		Iterator it = shapes.iterator();
		Line shape;
		while (it.hasNext()) {
			shape = (Line)it.next();
			if (shape.intersects(line)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Produces one normal per edge, in edge order, each copied so that callers may change it.
	 */
	public final Vector32[] getAxes() {
		Vector32[] out = new Vector32[shapes.size()];
		
		for (int i = 0; i < out.length; ++i) {
			out[i] = ((Line)shapes.get(i)).computeNormal().copy();
		}
		
		return out;
	}
	
	/**
	 * For each crossing pair, this polygon's edge direction (its arrow if set, otherwise its
	 * normal) is added negated. The other edge's direction is added unnegated, but only the first
	 * time that edge crosses. If A0 crosses B1 and B2 and A1 crosses B1, the list is -A0, B1, -A0,
	 * B2, -A1.
	 */
	public final ArrayList intersections(Polygon poly) {
		ArrayList intersections = new ArrayList();
		boolean[] added = new boolean[poly.shapes.size()];
		for (int i = 0; i < poly.shapes.size(); ++i) {
			added[i] = false;
		}
		
		for (int i = 0; i < shapes.size(); ++i) {
			Line shapeA = (Line)shapes.get(i);
			
			for (int mb = 0; mb < poly.shapes.size(); ++mb) {
				Line shapeB = (Line)poly.shapes.get(mb);
				
				if (!shapeA.intersects(shapeB)) {
					continue;
				}
				
				Vector32 arrow;
				if (shapeA.arrow != null) {
					arrow = shapeA.arrow.copy();
				} else {
					arrow = shapeA.computeNormal().copy();
				}
				
				arrow.negate();
				intersections.add(arrow);
				
				if (!added[mb]) {
					if (shapeB.arrow != null) {
						arrow = shapeB.arrow.copy();
					} else {
						arrow = shapeB.computeNormal().copy();
					}

					intersections.add(arrow);
					added[mb] = true;
				}
			}
		}
		
		return intersections;
	}
	
	/**
	 * Projects every endpoint onto the axis by dot product and keeps the extremes. Axis (1, 0)
	 * with endpoints (2, 3) and (5, 1) gives [2, 5]; with no edges the result is [Float.MAX_VALUE,
	 * -Float.MAX_VALUE].
	 */
	public final float[] projectRange(Vector32 axis) {
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		float[] pos;
		for (int i = 0; i < shapes.size(); ++i) {
			Line shape = (Line)shapes.get(i);
			pos = shape.start.getPosition();
			float dot = MathUtils.dotProduct2D(axis, new Vector32(pos[0], pos[1]));
			if (dot < min) {
				min = dot;
			}
			
			if (dot > max) {
				max = dot;
			}
			
			pos = shape.end.getPosition();
			dot = MathUtils.dotProduct2D(axis, new Vector32(pos[0], pos[1]));
			if (dot < min) {
				min = dot;
			}
			
			if (dot > max) {
				max = dot;
			}
		}
		
		return new float[] {min, max};
	}
	
	private ArrayList markHidden() {
		ArrayList hidden;
	
		ArrayList shapes = new ArrayList();
		Iterator it = this.shapes.iterator();
		while (it.hasNext()) {
			shapes.add(((Line)it.next()).copy());
		}
	
		ArrayList h = new ArrayList();
		it = this.shapes.iterator();
		while (it.hasNext()) {
			Line shape = (Line)it.next();
			h.add(shape.start.copy());
			h.add(shape.end.copy());
		}
		
		// Groups points with equal x, y and z; the first point of each group is kept, and the
		// later ones are freed and removed from h.
		ArrayList triggers = new ArrayList();
		it = h.iterator();
		Iterator mit;
		while (it.hasNext()) {
			Location shape = (Location)it.next();
			if (triggers.contains(shape)) {
				continue;
			}
			
			mit = h.iterator();
			Location esh;
			while (mit.hasNext()) {
				esh = (Location)mit.next();
				if (shape == esh || triggers.contains(esh)) {
					continue;
				}
				
				if (shape.getX() == esh.getX() && shape.getY() == esh.getY() && shape.getZ() == esh.getZ()) {
					triggers.add(esh);
				}
			}
		}
		
		it = triggers.iterator();
		while (it.hasNext()) {
			((Location)it.next()).free();
		}
		
		h.removeAll(triggers);
		
		// Lifts each point onto z = x² + y², so (3, 4) gets a z of 25.
		it = h.iterator();
		while (it.hasNext()) {
			Location shape = (Location)it.next();
			shape.set(shape.getX(), shape.getY(), shape.getX() * shape.getX() + shape.getY() * shape.getY());
		}
		
		ArrayList summits = new ArrayList();
		ArrayList neighbors = new ArrayList();
		
		// Needs at least four distinct endpoints, or h.get throws.
		summits.add(new Triangle(this, (Location)h.get(0), (Location)h.get(1), (Location)h.get(2)));
		summits.add(new Triangle(this, (Location)h.get(0), (Location)h.get(2), (Location)h.get(3)));
		summits.add(new Triangle(this, (Location)h.get(0), (Location)h.get(1), (Location)h.get(3)));
		summits.add(new Triangle(this, (Location)h.get(1), (Location)h.get(2), (Location)h.get(3)));
		
		it = h.iterator();
		while (it.hasNext()) {
			Location p = (Location)it.next();
			
			Iterator slist = summits.iterator();
			Triangle a;
			while (slist.hasNext()) {
				a = (Triangle)slist.next();
				
				Vector32 pos = new Vector32(p.getX(), p.getY(), (byte) 0);
				Vector32 dim = new Vector32(p.getX() - a.vertex.getX(), p.getY() - a.vertex.getY(), (byte) 0);
				float behind = MathUtils.dotProduct2D(pos, dim);
			}
		}
		
		hidden = new ArrayList();
		
		return hidden;
	}
	
	@Override
	public final void draw(Stage context) {
		if (invisible) {
			return;
		}
		
		// A filled polygon with exactly three edges is drawn as one solid triangle from each
		// edge's start point, invalidated before its position is read. The y values are negated,
		// so a vertex at y 10 is drawn at -10.
		if (filled && shapes.size() == 3) {
			Location a, v, i;
			a = ((Line)shapes.get(0)).start;
			v = ((Line)shapes.get(1)).start;
			i = ((Line)shapes.get(2)).start;
			
			a.invalidate();
			v.invalidate();
			i.invalidate();
			
			float[] posA = a.getPosition();
			float[] posV = v.getPosition();
			float[] posI = i.getPosition();
			Engine.beginShapes(true);
			Engine.shapeRenderer.setColor(fillColor.red, fillColor.green, fillColor.blue, fillColor.alpha);
			Engine.shapeRenderer.triangle(posA[0], -posA[1], posV[0], -posV[1], posI[0], -posI[1]);
		}
		
		if (!filled || shapes.size() != 3) {
			super.draw(context);
		}
	}
	
	@Override
	public final void serialize(TagDataWriter tags) {
		tags.openTag("Polygon");
		
		// Each edge is tagged unserializable before it is written under a line key; the base shape
		// data follows under base.
		Iterator it = shapes.iterator();
		while (it.hasNext()) {
			Line shape = (Line)it.next();
			shape.addTag("unserializable");
			tags.writeKey("line");
			shape.serialize(tags);
		}
	
		tags.writeKey("base");
		super.serialize(tags);
		
		tags.closeTag();
	}
	
	/**
	 * A wrong root tag posts an error event, but parsing continues on a pooled polygon named obj.
	 * Each line value becomes an edge through addShape, which skips a null result from Line.parse,
	 * and base data is applied with Shape.deserializeOnto.
	 */
	public static Polygon obtainInstance(String rawData) {
		TagDataReader tags = new TagDataReader(rawData);
		if (!tags.getRootTag().equals("<Polygon>")) {
			ErrorInfo info = ErrorInfo.forKey("data_cast_fail");
			info.addNote(tags.getRootTag() + " =/= <Polygon>");
			Event.postWithData(null, EventType.ERROR, "data_cast_fail", info);
		}
		
		Polygon object = Polygon.obtainNamed("obj");
		
		while (tags.hasNext()) {
			String key = tags.next();
			
			if (key.equals("line")) {
				object.addShape(Line.parse(tags.next()));
			} else if (key.equals("base")) {
				Shape.deserializeOnto(tags.next(), object);
			}
		}
		
		return object;
	}
	
	/**
	 * Works like obtainInstance but fills the given polygon, or a pooled one when that is null;
	 * parsed edges are appended after any edges it already has.
	 */
	public static Polygon parseInto(String rawData, Polygon object) {
		TagDataReader tags = new TagDataReader(rawData);
		if (!tags.getRootTag().equals("<Polygon>")) {
			ErrorInfo info = ErrorInfo.forKey("data_cast_fail");
			info.addNote(tags.getRootTag() + " =/= <Polygon>");
			Event.postWithData(null, EventType.ERROR, "data_cast_fail", info);
		}
		
		if (object == null) object = Polygon.obtainNamed("obj");
		
		while (tags.hasNext()) {
			String key = tags.next();
			
			if (key.equals("line")) {
				object.addShape(Line.parse(tags.next()));
			} else if (key.equals("base")) {
				Shape.deserializeOnto(tags.next(), object);
			}
		}
		
		return object;
	}
	
	@Override
	public Copyable copy() {
		return copyInto(Polygon.obtainNamed("poly"));
	}
	
	/**
	 * A null target becomes a new, unpooled Polygon. The target's edge list is emptied before the
	 * base copy and its embedded children after it. Each edge is then copied in through addShape,
	 * so the copies are embedded and take the target's color and line thickness.
	 */
	@Override
	public Copyable copyInto(Copyable object) {
		if (object == null) {
			object = new Polygon("poly");
		}
		
		Polygon poly = (Polygon)object;
		poly.shapes.clear();
		
		super.copyInto(object);
		
		poly.removeAllEmbedded();
		
		Iterator it = shapes.iterator();
		while (it.hasNext()) {
			poly.addShape((Line)((Line)it.next()).copy());
		}
		
		return poly;
	}
	
	private static DrawableObject obtainBase(String name) {
		return Polygon.obtainNamed(name);
	}
	
	private static Shape parseBase(String data) {
		return Polygon.obtainInstance(data);
	}
}
