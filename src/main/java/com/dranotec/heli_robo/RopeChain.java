/*
 * Soft ring that chases the mouse pointer, outlined in green. It holds two polygons from
 * Shape.createPolygon: the first has its edges linked into a closed ring of shared points, and the
 * second is the target whose location handleEvent moves to the pointer. Each step nudges the
 * ring's points toward the target, then applies constraints against the ring's centroid, between
 * edge ends and toward the target. draw takes the convex hull of both polygons' edge points and
 * strokes it, curving long hull edges.
 */
package com.dranotec.heli_robo;

import com.dranotec.core.ConvexHull;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.engine.Line;
import com.dranotec.core.Location;
import com.dranotec.engine.LocationPair;
import com.dranotec.engine.Polygon;
import com.dranotec.core.Stage;
import com.dranotec.core.MathUtils;
import com.dranotec.engine.Shape;
import com.dranotec.core.Vector32;
import com.dranotec.engine.spatial.ConstraintAnchor;
import com.dranotec.engine.spatial.ConstraintMode;
import com.dranotec.a.spatial.Updatable;

import java.util.ArrayList;

public final class RopeChain extends DrawableObject {
  /**
   * Index 0 is the ring and index 1 the target; step, handleEvent and draw all rely on this order.
   */
  private ArrayList chains = new ArrayList();  
  
  private RopeChain(String s) {
    super(s);

    Polygon p = Shape.createPolygon(32, 100);
    p.color.setColor(1, 0, 0, 1);

    chains.add(p);
    
    ArrayList lines = p.getEdges();

    // chain the lines so each one starts where the previous one ends
    for (int z = 0; z < lines.size(); z++) {
      Line l1 = (Line) lines.get(z);

      Line l2;
      
      if (z != lines.size() - 1) {
        l2 = (Line) lines.get(z + 1);
      } else {
        l2 = (Line) lines.get(0);
      }
      
      // Assigns the same Location object, so moving an edge's end moves the next edge's start; the
      // wrap at the last edge closes the ring.
      l2.start = l1.end;
    }
    
    Polygon p2 = Shape.createPolygon(32, 75);
    p2.color.setColor(1, 0, 0, 1);

    chains.add(p2);
  }
  
  @Override
  public final void initialize() {
    if (initialized) return;
    super.initialize();

    Event.register(this, EventType.MOUSE);
  }
  
  @Override
  public final void handleEvent(Event e) {
    if (e.message.equals("mouse_move")) {
      // Only the target polygon jumps to the pointer; the ring is drawn toward it in step.
      LocationPair p = (LocationPair) e.data;
      
      ((Polygon) chains.get(1)).location.set(
          p.first.getX(),
          p.first.getY());
    }
  }

  @Override
  public final void step(float t) {
    super.step(t);

    float sx=0;
    float sy=0;
    
    Polygon p = (Polygon) chains.get(0);
    
    ArrayList in = p.getEdges();
    
    Line l;
    float[] p_ = null;
    
    for (int y=0; y<in.size(); y++) {
      l = (Line) in.get(y);
      
      l.start.velocity.decay=0.98f;
      l.end.velocity.decay=0.98f;
      p_ = l.start.getPosition();
      
      sx+=p_[0];
      sy+=p_[1];
      
      // Each point gains 1/100 of its offset to the target as velocity, so a target 300 px away on
      // x adds 3.
      float dx = ((Polygon) chains.get(1)).location.getX()-p_[0];
      float dy = ((Polygon) chains.get(1)).location.getY()-p_[1];
      
      l.start.velocity.add(
          dx/100.0f,
          dy/100.0f);
    }
    
    in = p.getEdges();
    
    // Centroid of the edge start points, taken before this frame's constraints move them.
    float tx = sx/in.size(); 
    float ty = sy/in.size();
    
    Location c = Location.obtain(tx, ty);
    
    
    // Positive only while the centroid is within 200 of the target: at 150 away delta is 50, at
    // 250 it is -50 and the extra push below is skipped.
    float delta = 200-MathUtils.distance2D(tx, ty, ((Polygon) chains.get(1)).location.getX(),
        ((Polygon) chains.get(1)).location.getY());
    
    for (int y=0; y<in.size(); y++) {
      l = (Line) in.get(y);
      
      // Per point, in order: PUSH against the centroid with 100, EXACT edge length 12.5, PULL
      // toward the target, the optional delta PUSH, and only then update both ends.
      Updatable.constrain(
          l.start, c,
          ConstraintMode.PUSH, ConstraintAnchor.FIRST, ConstraintAnchor.FIRST, 100, 0.7f);
              
      Updatable.constrain(
          l.start, l.end,
          ConstraintMode.EXACT, ConstraintAnchor.BOTH, ConstraintAnchor.BOTH, 12.5f, 0.7f);
      
      Updatable.constrain(
          l.start, ((Polygon) chains.get(1)).location,
          ConstraintMode.PULL, ConstraintAnchor.FIRST, ConstraintAnchor.FIRST, 100, 0.1f);
      
      if (delta > 0)
      Updatable.constrain(
          l.start, ((Polygon) chains.get(1)).location,
          ConstraintMode.PUSH, ConstraintAnchor.FIRST, ConstraintAnchor.FIRST, delta, 0.2f);
      
      l.start.update(t);
      l.end.update(t);
    }
  }
  
  @Override
  public final void draw(Stage c) {
    super.draw(c);
    
    // Collects the float[] position of every edge end of both polygons as input to the hull.
    ArrayList lines = new ArrayList();
    
    for (int z=0; z<chains.size(); z++) {
      Polygon p = (Polygon) chains.get(z);
      ArrayList segments = p.getEdges();
      
      Line l;
      
      for (int x=0; x<segments.size(); x++) {
        l = (Line) segments.get(x);
        
        lines.add(l.start.getPosition());
        lines.add(l.end.getPosition());
      }    
      
      p.computeBounds();
    }
    
    float[][] convex = ConvexHull.convexHull(lines);
    float[] p1;
    float[] p2;
    float tx;
    float ty;
    float dx;
    float dy;
    
    ArrayList segments = new ArrayList();
    
    
    for (int z=0; z<convex.length; z++) {
      p1 = convex[z];
      // The last hull point pairs with the first to close the outline.
      if (z == convex.length - 1) {
        p2 = convex[0];
      } else {
        p2 = convex[z+1];
      }
      
      tx = p1[0];
      ty = p1[1];
     
      dx = p2[0];
      dy = p2[1];
      
      float d = MathUtils.distance2D(tx, ty, dx, dy);
      
      // long hull edges are drawn as curves bulging out from the midpoint
      if (d > 100) {
      
        // The control point is the edge midpoint moved along the negated p1-to-p2 vector by d/10,
        // so an edge of length 150 uses a factor of 15.
        Vector32 v1 = Vector32.fromPoints(tx, ty, dx, dy);
        v1.negate();
        
        float offset = d/10;
        
        float mx = ((tx+dx)/2)+(v1.getX()*offset);
        float my = ((ty+dy)/2)+(v1.getY()*offset);
        
        float[] p3 = new float[] { mx, my };
        
        // Both control points are p3; consecutive curve points are joined by green lines.
        BezierCurve bez = new BezierCurve(p1, p2, p3, p3, 4);
        
        Line l;
        
        for (int x=0; x<bez.points.length-1; x++) {
          
          l = Line.create(
              bez.points[x].getX(),
              bez.points[x].getY(),
              bez.points[x+1].getX(),
              bez.points[x+1].getY());
          
          l.color.setColor(0, 1, 0, 1);
          l.draw(c);
        }
      } else {    
        // Hull edges of length 100 or less are drawn as one straight line.
        Line l = Line.create(
            p1[0],
            p1[1],
            p2[0],
            p2[1]);
        
        l.color.setColor(0, 1, 0, 1);
        l.draw(c);
      }
    }
  }
}
