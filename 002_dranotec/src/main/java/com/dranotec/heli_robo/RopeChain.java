package com.dranotec.heli_robo;

import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.FileUtil;
import com.dranotec.engine.Line;
import com.dranotec.engine.Location;
import com.dranotec.engine.LocationPair;
import com.dranotec.engine.Polygon;
import com.dranotec.engine.RenderContext;
import com.dranotec.engine.ResourceCache;
import com.dranotec.engine.Shape;
import com.dranotec.engine.Vector32;
import com.dranotec.engine.spatial.ConstraintSide;
import com.dranotec.engine.spatial.ConstraintType;
import com.dranotec.a.spatial.Updatable;

import java.util.ArrayList;

public final class RopeChain extends DrawableObject {
  private ArrayList chains = new ArrayList();  
  
  private RopeChain(String s) {
    super(s);

    Polygon p = Shape.createPolygon(32, 100);
    p.color.set(1, 0, 0, 1);

    chains.add(p);
    
    ArrayList lines = p.isDisposed();

    // chain the lines so each one starts where the previous one ends
    for (int z = 0; z < lines.size(); z++) {
      Line l1 = (Line) lines.get(z);

      Line l2;
      
      if (z != lines.size() - 1) {
        l2 = (Line) lines.get(z + 1);
      } else {
        l2 = (Line) lines.get(0);
      }
      
      l2.start = l1.end;
    }
    
    Polygon p2 = Shape.createPolygon(32, 75);
    p2.color.set(1, 0, 0, 1);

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
      LocationPair p = (LocationPair) e.data;
      
      ((Polygon) chains.get(1)).location.moveTo(
          p.start.getX(),
          p.start.getY());
    }
  }

  @Override
  public final void step(float t) {
    super.step(t);

    float sx=0;
    float sy=0;
    
    Polygon p = (Polygon) chains.get(0);
    
    ArrayList in = p.isDisposed();
    
    Line l;
    float[] p_ = null;
    
    for (int y=0; y<in.size(); y++) {
      l = (Line) in.get(y);
      
      l.start.velocity.damping=0.98f;
      l.end.velocity.damping=0.98f;
      p_ = l.start.getScreenPos();
      
      sx+=p_[0];
      sy+=p_[1];
      
      float dx = ((Polygon) chains.get(1)).location.getX()-p_[0];
      float dy = ((Polygon) chains.get(1)).location.getY()-p_[1];
      
      l.start.velocity.add(
          dx/100.0f,
          dy/100.0f);
    }
    
    in = p.isDisposed();
    
    float tx = sx/in.size(); 
    float ty = sy/in.size();
    
    Location c = Location.obtain(tx, ty);
    
    
    float delta = 200-ResourceCache.distance(tx, ty, ((Polygon) chains.get(1)).location.getX(),
        ((Polygon) chains.get(1)).location.getY());
    
    for (int y=0; y<in.size(); y++) {
      l = (Line) in.get(y);
      
      Updatable.constrain(
          l.start, c,
          ConstraintType.PUSH, ConstraintSide.FIRST, ConstraintSide.FIRST, 100, 0.7f);
              
      Updatable.constrain(
          l.start, l.end,
          ConstraintType.EXACT, ConstraintSide.BOTH, ConstraintSide.BOTH, 12.5f, 0.7f);
      
      Updatable.constrain(
          l.start, ((Polygon) chains.get(1)).location,
          ConstraintType.PULL, ConstraintSide.FIRST, ConstraintSide.FIRST, 100, 0.1f);
      
      if (delta > 0)
      Updatable.constrain(
          l.start, ((Polygon) chains.get(1)).location,
          ConstraintType.PUSH, ConstraintSide.FIRST, ConstraintSide.FIRST, delta, 0.2f);
      
      l.start.update(t);
      l.end.update(t);
    }
  }
  
  @Override
  public final void draw(RenderContext c) {
    super.draw(c);
    
    ArrayList lines = new ArrayList();
    
    for (int z=0; z<chains.size(); z++) {
      Polygon p = (Polygon) chains.get(z);
      ArrayList segments = p.isDisposed();
      
      Line l;
      
      for (int x=0; x<segments.size(); x++) {
        l = (Line) segments.get(x);
        
        lines.add(l.start.getScreenPos());
        lines.add(l.end.getScreenPos());
      }    
      
      p.getPriority();
    }
    
    float[][] convex = ConvexHull.compute(lines);
    float[] p1;
    float[] p2;
    float tx;
    float ty;
    float dx;
    float dy;
    
    ArrayList segments = new ArrayList();
    
    
    for (int z=0; z<convex.length; z++) {
      p1 = convex[z];
      if (z == convex.length - 1) {
        p2 = convex[0];
      } else {
        p2 = convex[z+1];
      }
      
      tx = p1[0];
      ty = p1[1];
     
      dx = p2[0];
      dy = p2[1];
      
      float d = ResourceCache.distance(tx, ty, dx, dy);
      
      // long hull edges are drawn as curves bulging out from the midpoint
      if (d > 100) {
      
        Vector32 v1 = Vector32.fromPoints(tx, ty, dx, dy);
        v1.negate();
        
        float offset = d/10;
        
        float mx = ((tx+dx)/2)+(v1.getX()*offset);
        float my = ((ty+dy)/2)+(v1.getY()*offset);
        
        float[] p3 = new float[] { mx, my };
        
        FileUtil bez = new FileUtil(p1, p2, p3, p3, 4);
        
        Line l;
        
        for (int x=0; x<bez.points.length-1; x++) {
          
          l = Line.create(
              bez.points[x].getX(),
              bez.points[x].getY(),
              bez.points[x+1].getX(),
              bez.points[x+1].getY());
          
          l.color.set(0, 1, 0, 1);
          l.draw(c);
        }
      } else {    
        Line l = Line.create(
            p1[0],
            p1[1],
            p2[0],
            p2[1]);
        
        l.color.set(0, 1, 0, 1);
        l.draw(c);
      }
    }
  }
}
