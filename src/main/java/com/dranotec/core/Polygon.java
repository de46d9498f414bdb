/*
 * Polygon shape made of a list of Edge objects. It derives its bounding box from the edges'
 * extreme end points, tests point containment by counting edge crossings of a ray, and offers
 * edge-based helpers for overlap, normals, projections and corner lists. Edges are embedded in the
 * shape and take its color as their parent when added. The flag boundsDirty is true once the
 * cached bounds are current: adding or removing an edge clears it, and each bounds getter calls
 * recalculate when it is false. Serialization writes every edge under "line" and the base shape
 * under "base", the layout parseInto reads back.
 */
package com.dranotec.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Polygon extends Shape {
	
	private static ObjectPool defaults;
	/**
	 * Order matters: draw uses the first three edges' start points, and containsPoint aims its ray
	 * at the first edge.
	 */
	protected List edges;

	public static Polygon create(String name){
		return new Polygon(name);
	}
	
	@Override
	public final void destroy(){
		// The edge list is emptied only after the base shape has been torn down.
		super.destroy();
		edges.clear();
	}

	protected Polygon(String name){
		super(name);
		edges = new ArrayList();
	}
	 
	@Override
	public final void dispose(){
		super.dispose();
	}

	@Override
	public final void recalculate(){
		// Marks the bounds current so the getters stop recomputing until an edge change clears the
		// flag.
		boundsDirty = true;

		Edge e;
		// Extremes start at the opposite ends of the float range so the first edge sets them; with
		// no edges they keep these values.
		float max_x = -1 * Float.MAX_VALUE;
		float max_y = -1 * Float.MAX_VALUE;
		float min_x = Float.MAX_VALUE;
		float min_y = Float.MAX_VALUE;
		float[] v1;
		float[] v2;
        float _y;
        float _y2;
		float _x;
		float _x2;

		for (Iterator iter = edges.iterator(); iter.hasNext(); ) {
			e = (Edge) iter.next();

			v1 = e.start.getPosition();
			v2 = e.end.getPosition();

			// Each edge records which of its end points is extreme on each axis; the coordinate
			// comes from start when it is that point, otherwise from end.
			_x = (e.start == e.minXPoint) ? v1[0] : v2[0];
			_x2 = (e.start == e.maxXPoint) ? v1[0] : v2[0];

			_y = (e.start == e.minYPoint) ? v1[1] : v2[1];
			_y2 = (e.start == e.maxYPoint) ? v1[1] : v2[1];


			min_x = _x < min_x ? _x : min_x;
			max_x = _x2 > max_x ? _x2 : max_x;

			min_y = _y < min_y ? _y : min_y;
			max_y = _y2 > max_y ? _y2 : max_y;
		}

		minX = min_x;
		maxX = max_x;
		minY = min_y;
		maxY = max_y;
		scaledWidth = maxX - minX;
		scaledHeight = maxY - minY;

		// Each edge's own derived values are refreshed after the bounds are set.
		for (Iterator iter = edges.iterator(); iter.hasNext(); ) {
			e = (Edge) iter.next();
			e.recalculate();
		}
	}
	
	@Override
	public final float getMinX(){
		// Recomputes lazily only when an edge change has cleared the flag.
		if (!boundsDirty) recalculate();
		return minX;
	}
	
	@Override
	public final float getMaxX(){
		if (!boundsDirty) recalculate();
		return maxX;
	}
	
	@Override
	public final float getMinY(){
		if (!boundsDirty) recalculate();
		return minY;
	}
	
	@Override
	public final float getMaxY(){
		if (!boundsDirty) recalculate();
		return maxY;
	}
	
	@Override
	public final float getWidth(){
		// Goes through the getters so stale bounds are recomputed first.
		return (getMaxX() - getMinX());
	}
	
	@Override
	public final float getHeight(){
		return (getMaxY() - getMinY());
	}
	
	/**
	 * Null is ignored; the edge is embedded, tied to this shape's color, and the bounds are marked
	 * for recomputation.
	 */
	public final void addEdge(Edge edge){
		if (edge == null) return;
		edges.add(edge);
		embed(edge);
		edge.color.parent = color;
		edge.lineThickness = embeddedCount;
		edge.scaleAffected = embeddedDirty;
		boundsDirty = false;
	}
	
	private void insertEdge(int index, Edge edge){
		if (edge == null) return;
		// The index goes straight to List.add, so an index outside 0..size throws
		// IndexOutOfBoundsException.
		edges.add(index, edge);
		embed(edge);
		edge.color.parent = color;
		edge.lineThickness = embeddedCount;
		edge.scaleAffected = embeddedDirty;
		boundsDirty = false;
	}
	
	private void removeEdge(Edge edge){
		edges.remove(edge);
		removeEmbedded(edge);
		boundsDirty = false;
	}
	
	private static void noop(){
		
	}
	
	/**
	 * Unembeds every edge before emptying the list so none stays embedded without being listed.
	 */
	private void unlockVertices(){
		Iterator iter = edges.iterator();
		while (iter.hasNext()) {
			Edge edge = (Edge) iter.next();
			removeEmbedded(edge);
		}
		edges.clear();
	}
	
	public final Edge getEdge(int index){
		if (index < 0 || index >= edges.size())
			return null;
		return (Edge) edges.get(index);
	}
	
	/**
	 * Returns a new list holding the same Edge objects, so adding or removing entries does not
	 * change the polygon.
	 */
	public final ArrayList attributeNames()
	{
		return new ArrayList(edges);
	}
	
	private int computeBasicVertices(){
		return edges.size();
	}
	
	@Override
	public final void setLineThickness(float thickness, boolean scaleAffected){
		super.setLineThickness(thickness, scaleAffected);
		Iterator iter = edges.iterator();
		while(iter.hasNext()){
			Edge e = (Edge) iter.next();
			e.lineThickness = thickness;
			e.scaleAffected = scaleAffected;
			e.isSkipSerialize = (thickness <= 0);
		}
	}
	
	/**
	 * Collects distinct end points in first-seen order, comparing x and y exactly; z is not
	 * compared. Each edge's start is checked before its end.
	 */
	private ArrayList getCorners(){
        ArrayList result = new ArrayList();
        float[] p;
        for (Iterator iter = edges.iterator(); iter.hasNext(); ) {
            Edge e = (Edge) iter.next();
            p = e.start.getPosition();
            boolean add = true;
            for (Iterator jter = result.iterator(); jter.hasNext(); ){
                float[] q = (float[]) jter.next();
                if (q[0] == p[0] && q[1] == p[1]){
                    add = false;
                    break;
                }
            }
            if (add){
            	result.add(p);
            }
             p = e.end.getPosition();
             add = true;
             for (Iterator jter = result.iterator(); jter.hasNext(); ){
                 float[] q = (float[]) jter.next();               
                 if (q[0] == p[0] && q[1] == p[1]){
                     add = false;
                     break;
                 }
             }
             if (add){
            	 result.add(p);
             }
        }
        return result;
    }

    /**
     * Averages every edge's two end points, so shared corners count twice; for a 2x2 square from
     * the origin the x sum is 8 over 8 points, giving (1, 1). No edges gives (0, 0).
     */
    public final float[] getPriority(){
		float[] result = new float[] { 0, 0 };
        float[] p;
        int count = edges.size();
        if (count == 0) return result;
        for (int i = 0; i < count; ++i) {
            Edge e = (Edge) edges.get(i);
            p = e.start.getPosition();
            float[] q = e.end.getPosition();
            result[0] += p[0] + q[0];
            result[1] += p[1] + q[1];
        }
        result[0] /= (2.0f * count);
        result[1] /= (2.0f * count);
        return result;
    }
	
	// Ray casting: an odd number of crossed edges means the point is inside.
	@Override
	public final boolean containsPoint(float x, float y){
		if (edges.size() == 0) return false;
		
		((Edge) edges.get(0)).recalculate();
        float[] v = ((Edge) edges.get(0)).start.getPosition();
        float[] u = ((Edge) edges.get(0)).end.getPosition();
        // The ray is aimed through the midpoint of the first edge.
        float mx = (v[0] + u[0]) / 2.0f;
        float my = (v[1] + u[1]) / 2.0f;
        float len = (float) Math.sqrt((mx - x) * (mx - x) + (my - y) * (my - y));
        // The scale carries the ray's far end past the point by at least width plus height: point
        // (0,0) and midpoint (3,4) give len 5; with width plus height 10, s = 3 and the end is (9,
        // 12). Line then stretches the ray further. When the point is the midpoint, len is 0 and s
        // stays 1.
        float s = len > 0 ? 1 + (getWidth() + getHeight()) / len : 1;
        Line line = new Line(x, y, x + (mx - x) * s, y + (my - y) * s);
        int count = 0;

        for (int i = 0; i < edges.size(); ++i) {
            if (line.intersects((Edge) edges.get(i)))
                count += 1;
        }
        // An even crossing count, including zero, means outside.
        if (count % 2 == 0) return false;
        return true;
	}
	
	/**
	 * True as soon as any pair of edges crosses; a polygon lying wholly inside the other crosses
	 * no edge and gives false.
	 */
	private boolean overlaps(Polygon poly){
		for (Iterator iter = edges.iterator(); iter.hasNext(); ) {
			Edge e = (Edge) iter.next();
			for (Iterator jter = poly.edges.iterator(); jter.hasNext(); ) {
				Edge f = (Edge) jter.next();
				if (e.intersects(f)) return true;
			}
		}
		return false;
	}
	
	@Override
	public final boolean intersects(Edge edge){
        for (Iterator iter = edges.iterator(); iter.hasNext(); ) {
            Edge e = (Edge) iter.next();
            if (e.intersects(edge)) return true;
        }
		return false;
	}
	
	/**
	 * One normal per edge, in edge order.
	 */
	public final Vector32[] getAxes(){
		Vector32[] result = new Vector32[edges.size()];
        Vector32 v;
        for (int i = 0; i < result.length; ++i) {
            v = ((Edge) edges.get(i)).getNormal();
            result[i] = v.copy();
        }
		return result;
	}
	
	/**
	 * For each crossing pair, the own edge's texV2 (or normal when texV2 is null) is added negated
	 * every time. The other edge's vector is added only the first time that edge is hit, tracked
	 * by taken.
	 */
	private ArrayList collectIntersections(Polygon other){
		ArrayList result = new ArrayList();
        boolean[] taken = new boolean[other.edges.size()];
        for (int i = 0; i < taken.length; ++i)
            taken[i] = false;
        for (int i = 0; i < edges.size(); ++i) {
            Edge e = (Edge) edges.get(i);
            for (int j = 0; j < other.edges.size(); ++j) {
                Edge o = (Edge) other.edges.get(j);
                if (e.intersects(o)) {
                	Vector32 vf;
                    if (e.texV2 != null)
                        vf = e.texV2.copy();
                    else
                        vf = e.getNormal().copy();
                    vf.negate();
                    result.add(vf);
                    if (!taken[j]) {
                    	Vector32 vs;
                        if (o.texV2 != null)
                            vs = o.texV2.copy();
                        else
                            vs = o.getNormal().copy();
                        result.add(vs);
                        taken[j] = true;
                    }
                }
            }
        }
        return result;
	}

	/**
	 * Projects every end point onto (x, y) by a 2D dot product and writes (min, max, 0) into out,
	 * which is also returned. With axis (1, 0) and points at x = 1..3 the result is (1, 3); with
	 * no edges it is (MAX_VALUE, -MAX_VALUE).
	 */
	public final Vector32 distanceRange(float x, float y, Vector32 out) {
		float min = Float.MAX_VALUE;
		float max = -1 * Float.MAX_VALUE;
		float[] a, b;
		Edge e;
		for (int i = 0; i < edges.size(); ++i) {
			e = ((Edge)edges.get(i));
			a = e.start.getPosition();
			float queryA = MathUtils.dotProduct2D(x, y, a[0], a[1]);
			if (queryA < min) min = queryA;
			if (queryA > max) max = queryA;
			b = e.end.getPosition();
			float queryB = MathUtils.dotProduct2D(x, y, b[0], b[1]);
			if (queryB < min) min = queryB;
			if (queryB > max) max = queryB;
		}
		out.set(min, max, 0);
		return out;
	}
	
	/**
	 * Counts distinct end points the same way getCorners does.
	 */
	public final boolean isLinkLocked() {
        ArrayList result = new ArrayList();
        float[] p;
        for (Iterator iter = edges.iterator(); iter.hasNext(); ) {
            Edge e = (Edge) iter.next();
            p = e.start.getPosition();
            boolean add = true;
            for (Iterator jter = result.iterator(); jter.hasNext(); ) {
            	float[] q = (float[]) jter.next();
                if (q[0] == p[0] && q[1] == p[1]){
                	add = false;
                    break;
                }
            }
            if (add){
            	result.add(p);
            }
             p = e.end.getPosition();
             add = true;
             for (Iterator jter = result.iterator(); jter.hasNext(); ) {
                 float[] q = (float[]) jter.next();
                 if (q[0] == p[0] && q[1] == p[1]){ 
                     add = false;
                     break;
                 }
             }
             if (add){
            	 result.add(p);
             }
        }
		// True when there are no more distinct points than edges: a closed triangle has 3 of each
		// and gives true, and a single edge has 2 points and gives false.
		boolean result2 = (result.size() <= edges.size());
        if (result2) return true;
        return false;
	}
	
	// Lifts the unique corner points onto a paraboloid and sets up the first simplexes;
	// the returned list is never filled.
	private ArrayList getHullPoints() {
		ArrayList result = new ArrayList();
        ArrayList rawEdges = new ArrayList();
        for (Iterator iter = edges.iterator(); iter.hasNext(); ) {
            Edge e = (Edge) iter.next();
            rawEdges.add((Edge) e.copy());
        }
        
        ArrayList rawPoints = new ArrayList();
        for (Iterator iter = edges.iterator(); iter.hasNext(); ) {
            Edge e = (Edge) iter.next();
            rawPoints.add((Location) e.start.copy());
            rawPoints.add((Location) e.end.copy());
        }
        
        // Each exact x, y, z duplicate of a point not already marked is marked for removal, so one
        // copy of every position survives.
        ArrayList removesList = new ArrayList();
        for (Iterator iter = rawPoints.iterator(); iter.hasNext(); ) {
            Location l = (Location) iter.next();
            if (!removesList.contains(l)) {
                for (Iterator jter = rawPoints.iterator(); jter.hasNext(); ) {
                    Location k = (Location) jter.next();
                    if (l != k && !removesList.contains(k) && l.getX() == k.getX() && l.getY() == k.getY()
                            && l.getZ() == k.getZ()) {
                        removesList.add(k);
                    }
                }
            }
        }
        
        for (Iterator iter = removesList.iterator(); iter.hasNext(); ) {
            Location l = (Location) iter.next();
            // The dropped copies have their tween cleared before removal.
            l.tween = null;
        }
        
        rawPoints.removeAll(removesList);
        
        for (Iterator iter = rawPoints.iterator(); iter.hasNext(); ) {
            Location l = (Location) iter.next();
            // Lifts each point onto the paraboloid z = x² + y²; (1, 2) gets z = 5.
            l.setPosition(l.getX(), l.getY(), l.getX() * l.getX() + l.getY() * l.getY());
        }
        
        ArrayList simplexes = new ArrayList();
        new ArrayList();
        
        // The four starting simplexes use the first four surviving points, so at least four
        // distinct corners are needed.
        simplexes.add(new InputManager(this, (Location) rawPoints.get(0), (Location) rawPoints.get(1), (Location) rawPoints.get(2)));
        simplexes.add(new InputManager(this, (Location) rawPoints.get(0), (Location) rawPoints.get(2), (Location) rawPoints.get(3)));
        simplexes.add(new InputManager(this, (Location) rawPoints.get(0), (Location) rawPoints.get(1), (Location) rawPoints.get(3)));
        simplexes.add(new InputManager(this, (Location) rawPoints.get(1), (Location) rawPoints.get(2), (Location) rawPoints.get(3)));
        
        for (Iterator iter = rawPoints.iterator(); iter.hasNext(); ) {
            Location l = (Location) iter.next();
            for (Iterator jter = simplexes.iterator(); jter.hasNext(); ) {
                InputManager simplex = (InputManager) jter.next();
                MathUtils.dotProduct(new Vector32(l.getX(), l.getY(), (byte) 0),
                        new Vector32(l.getX() - simplex.origin.getX(), l.getY() - simplex.origin.getY(), (byte) 0));
            }
        }
        return result;
    }
	
	@Override
	public void draw(Stage stage){
		// Nothing is drawn when the shape is flagged isSkipSerialize or fully transparent.
		if (isSkipSerialize || color.alpha == 0) return;
		// A filled three-edge polygon is drawn as one triangle through the three edges' start
		// points, and the outline is not drawn.
		if (filled && edges.size() == 3){
			Location a = ((Edge)edges.get(0)).start;
			Location b = ((Edge)edges.get(1)).start;
			Location c = ((Edge)edges.get(2)).start;
			// Caches are invalidated so getPosition returns current coordinates.
			a.invalidateCache();
			b.invalidateCache();
			c.invalidateCache();
			float[] a_pos = a.getPosition();
			float[] b_pos = b.getPosition();
			float[] c_pos = c.getPosition();
			engine.beginShapes(true);
			engine.shapeRenderer.setColor(fillColor.red, fillColor.green, fillColor.blue, fillColor.alpha);
			// Y is negated for the renderer.
			engine.shapeRenderer.triangle(a_pos[0], -1 * a_pos[1], b_pos[0], -1 * b_pos[1], c_pos[0], -1 * c_pos[1]);
		}
		if (!filled || edges.size() != 3) {
			super.draw(stage);
		}
	}
	
	@Override
	public void serialize(TagDataWriter writer){
		writer.openTag("Polygon");
		Iterator iter = edges.iterator();
		while (iter.hasNext()) {
			Edge e = (Edge) iter.next();
			// The tag is added to each edge every time the polygon is written.
			e.addTag("unserializable");
			writer.writeKey("line");
			e.serialize(writer);
		}
		writer.writeKey("base");
		super.serialize(writer);
		writer.closeTag();
	}
	
	public static Polygon deserialize2(String text){
		return parseInto(text, null);
	}
	
	/**
	 * Fills target when given, otherwise a new polygon named "obj". A wrong root tag posts an
	 * error event, but reading still goes on.
	 */
	public static Polygon parseInto(String text, Polygon target){
		TagReader reader = new TagReader(text);
		if (!reader.getRootTag().equals("<Polygon>")) {
			ErrorInfo error = ErrorInfo.forKey("data_cast_fail");
			error.addNote(reader.getRootTag() + " =/= <Polygon>");
			Event.post(null, EventType.ERROR, "data_cast_fail", error);
		}
		Polygon result;
		if (target == null) result = Polygon.create("obj");
		else result = target;
		String key;
		while (reader.hasNext()){
			key = reader.next();
			if (key.equals("line"))
				result.addEdge(Edge.parse(reader.next()));
			else if (key.equals("base"))
				Shape.deserializeOnto(reader.next(), result);
		}
		return result;
	}
	
	@Override
	public Copyable copy(){
		return copyInto(Polygon.create("poly"));
	}
	
	/**
	 * A null target gets a new polygon; a target that is not a Polygon throws ClassCastException.
	 */
	@Override
	public Copyable copyInto(Copyable target){
		if (target == null) target = Polygon.create("poly");
		Polygon result = (Polygon) target;
		result.edges.clear();
		super.copyInto((Copyable) target);
		// Embedded objects are dropped after the base copy. Each edge copy is then re-added
		// through addEdge, which embeds it and ties it to the target's color.
		result.removeAllEmbedded();
		Edge e;
		for (Iterator iter = edges.iterator(); iter.hasNext(); ){
			e = (Edge) iter.next();
			result.addEdge((Edge) e.copy());
		}
		return result;
	}
	
	@Override
	public Object clone(){
		return copy();
	}
}
