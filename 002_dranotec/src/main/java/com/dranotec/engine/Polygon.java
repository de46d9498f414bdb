package com.dranotec.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Polygon extends Shape {
	private static ObjectPool pool3 = null;
	public static Polygon obtainNamed(String name) {
		if (pool3 == null) {
			pool3 = new ObjectPool(new Polygon("poly"));
			ManagedTexture.register(Polygon.class, pool3);
		}
		
		Polygon instance = (Polygon)pool3.acquire();
		instance.name = new String(name);
		
		return instance;
	}	
	
	@Override
	public final void recycle() {
		super.recycle();
		shapes.clear();
	}
	
	private List shapes;
	
	private Polygon(String name) {
		super(name);
		shapes = new ArrayList();
	}

	@Override
	public final void dispose() {
		super.dispose();
	}
	
	@Override
	public final void getPriority() {
		Iterator it = shapes.iterator();
		while (it.hasNext()) {
			((Line)it.next()).getPriority();
		}
		
		super.getPriority();		
	}
	
	@Override
	public final float getPriorityFromAncestor() {
		float m = Float.MAX_VALUE;
		
		Iterator it = shapes.iterator();
		while (it.hasNext()) {
			float d = ((Line)it.next()).minXCorner.currentScreenPos()[0];
			if (d < m) {
				m = d;
			}
		}
		
		return m;
	}
	
	@Override
	public final float getElapsedTime() {
		float m = -Float.MAX_VALUE;
		
		Iterator it = shapes.iterator();
		while (it.hasNext()) {
			float d = ((Line)it.next()).maxXCorner.currentScreenPos()[0];
			if (d > m) {
				m = d;
			}
		}
		
		return m;
	}
	
	@Override
	public final float getRoom() {
		float m = Float.MAX_VALUE;
		
		Iterator it = shapes.iterator();
		while (it.hasNext()) {
			float d = ((Line)it.next()).minYCorner.currentScreenPos()[1];
			if (d < m) {
				m = d;
			}
		}
		
		return m;
	}
	
	@Override
	public final float removeAllChildren() {
		float m = -Float.MAX_VALUE;
		
		Iterator it = shapes.iterator();
		while (it.hasNext()) {
			float d = ((Line)it.next()).maxYCorner.currentScreenPos()[1];
			if (d > m) {
				m = d;
			}
		}
		
		return m;
	}
	
	@Override
	public final float getBoundsWidth() {
		return getElapsedTime() - getPriorityFromAncestor();
	}
	
	@Override
	public final float getBoundsHeight() {
		return removeAllChildren() - getRoom();
	}
	
	public final void addShape(Line shape) {
		if (shape == null) {
			return;
		}
	
		shapes.add(shape);
		addEmbedded((DrawableObject)shape);
		shape.start.parent = shape.origin.parent;
		shape.end.parent = shape.origin.parent;
		shape.color.parent = color;
		shape.thickness = lineThickness;
		shape.absoluteThickness = absoluteLineThickness;
	}
	
	private void insertShape(int at, Line shape) {
		if (shape == null) {
			return;
		}
	
		shapes.add(at, shape);
		addEmbedded((DrawableObject)shape);
		shape.start.parent = shape.origin.parent;
		shape.end.parent = shape.origin.parent;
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
	
	private Line getShape(int i) {
		if (i < 0 || i >= shapes.size()) {
			return null;
		}
		
		return (Line)shapes.get(i);
	}
	
	public final ArrayList isDisposed() {
		return new ArrayList(shapes);
	}
	
	private int unmarkLinked() {
		return shapes.size();
	}
	
	@Override
	public final void setLineThickness(float lineThickness, boolean absolute) {
		super.setLineThickness(lineThickness, absolute);
		
		Iterator it = shapes.iterator();
		while (it.hasNext()) {
			Line shape = (Line)it.next();
			shape.thickness = lineThickness;
			shape.absoluteThickness = absolute;
			
			if (lineThickness <= 0) {
				shape.isInvisible = true;
			}
		}
	}
	
	public final float[] getPropertyNames() {
		float[] out = new float[] { 0, 0 };
		float count = shapes.size();
		if (count == 0) {
			return out;
		}
		
		float[] a;
		float[] b;
		for (int i = 0; i < count; ++i) {
			a = ((Line)shapes.get(i)).start.currentScreenPos();
			b = ((Line)shapes.get(i)).end.currentScreenPos();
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
		float[] near = ((Line)shapes.get(0)).start.currentScreenPos();
		float[] a = ((Line)shapes.get(0)).end.currentScreenPos();
		Location mid = Location.obtain(	(near[0] + a[0]) / 2f,
										(near[1] + a[1]) / 2f	);
		
		InfiniteLine line = new InfiniteLine(
			Location.obtain(x, y),
			mid
		);
		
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
	
	public final Vector32[] getChildCount() {
		Vector32[] out = new Vector32[shapes.size()];
		
		for (int i = 0; i < out.length; ++i) {
			out[i] = ((Line)shapes.get(i)).isDisposed().copy();
		}
		
		return out;
	}
	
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
					arrow = shapeA.isDisposed().copy();
				}
				
				arrow.negate();
				intersections.add(arrow);
				
				if (!added[mb]) {
					if (shapeB.arrow != null) {
						arrow = shapeB.arrow.copy();
					} else {
						arrow = shapeB.isDisposed().copy();
					}

					intersections.add(arrow);
					added[mb] = true;
				}
			}
		}
		
		return intersections;
	}
	
	public final float[] projectRange(Vector32 axis) {
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		float[] pos;
		for (int i = 0; i < shapes.size(); ++i) {
			Line shape = (Line)shapes.get(i);
			pos = shape.start.currentScreenPos();
			float dot = ResourceCache.dot2(axis, new Vector32(pos[0], pos[1]));
			if (dot < min) {
				min = dot;
			}
			
			if (dot > max) {
				max = dot;
			}
			
			pos = shape.end.currentScreenPos();
			dot = ResourceCache.dot2(axis, new Vector32(pos[0], pos[1]));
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
		
		it = h.iterator();
		while (it.hasNext()) {
			Location shape = (Location)it.next();
			shape.moveTo(shape.getX(), shape.getY(), shape.getX() * shape.getX() + shape.getY() * shape.getY());
		}
		
		ArrayList summits = new ArrayList();
		ArrayList neighbors = new ArrayList();
		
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
				
				Vector32 pos = new Vector32(p.getX(), p.getY(), p.getZ());
				Vector32 dim = new Vector32(p.getX() - a.vertex.getX(), p.getY() - a.vertex.getY(), p.getZ() - a.vertex.getZ());
				float behind = pos.dot(dim);
			}
		}
		
		hidden = new ArrayList();
		
		return hidden;
	}
	
	@Override
	public final void draw(RenderContext context) {
		if (isInvisible) {
			return;
		}
		
		if (filled && shapes.size() == 3) {
			Location a, v, i;
			a = ((Line)shapes.get(0)).start;
			v = ((Line)shapes.get(1)).start;
			i = ((Line)shapes.get(2)).start;
			
			a.invalidate();
			v.invalidate();
			i.invalidate();
			
			float[] posA = a.currentScreenPos();
			float[] posV = v.currentScreenPos();
			float[] posI = i.currentScreenPos();
			Core.beginShapes(true);
			Core.shapeRenderer.setColor(fillColor.red, fillColor.green, fillColor.blue, fillColor.alpha);
			Core.shapeRenderer.triangle(posA[0], -posA[1], posV[0], -posV[1], posI[0], -posI[1]);
		}
		
		if (!filled) {
			super.draw(context);
		}
	}
	
	@Override
	public final void serialize(TagDataWriter tags) {
		tags.openTag("Polygon");
		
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
	
	public static Polygon obtainInstance(String rawData) {
		TagDataReader tags = new TagDataReader(rawData);
		if (!tags.getHeader().equals("<Polygon>")) {
			ErrorInfo info = ErrorInfo.forTag("data_cast_fail");
			info.addDetail(tags.getHeader() + " =/= <Polygon>");
			Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", info);
		}
		
		Polygon object = Polygon.obtainNamed("obj");
		
		while (tags.hasNext()) {
			String key = tags.next();
			
			if (key.equals("line")) {
				object.addShape(Line.obtainNamed(tags.next()));
			} else if (key.equals("base")) {
				Shape.deserializeOnto(tags.next(), object);
			}
		}
		
		return object;
	}
	
	private static Polygon parseInto(String rawData, Polygon object) {
		TagDataReader tags = new TagDataReader(rawData);
		if (!tags.getHeader().equals("<Polygon>")) {
			ErrorInfo info = ErrorInfo.forTag("data_cast_fail");
			info.addDetail(tags.getHeader() + " =/= <Polygon>");
			Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", info);
		}
		
		object = Polygon.obtainNamed("obj");
		
		while (tags.hasNext()) {
			String key = tags.next();
			
			if (key.equals("line")) {
				object.addShape(Line.obtainNamed(tags.next()));
			} else if (key.equals("base")) {
				Shape.deserializeOnto(tags.next(), object);
			}
		}
		
		return object;
	}
	
	@Override
	public final Copyable copy() {
		return copyTo(Polygon.obtainNamed("poly"));
	}
	
	@Override
	public final Copyable copyTo(Copyable object) {
		if (object == null) {
			object = new Polygon("poly");
		}
		
		Polygon poly = (Polygon)object;
		poly.shapes.clear();
		
		super.copyTo(object);
		
		poly.unmarkHidden();
		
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
