/*
 * Drawable that chases the mouse pointer and trails a tapering ribbon of 30 textured quads behind
 * it. step pulls the object's velocity toward the pointer with random jitter, then shifts a
 * history of 31 past positions by one and rebuilds every quad along that history, so the ribbon
 * follows the path the object took. Each quad's leading edge is copied from the previous quad's
 * trailing edge, which keeps the ribbon unbroken, and draw paints the base graphic followed by the
 * quads from head to tail.
 */
package com.dranotec.heli_robo;

import com.dranotec.core.Asset;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.InputManager;
import com.dranotec.core.EventType;
import com.dranotec.core.Location;
import com.dranotec.engine.LocationPair;
import com.dranotec.core.Stage;
import com.dranotec.core.MathUtils;

public final class MouseTrail extends DrawableObject {
  private DrawableObject[] segments;
  private Location[] points;
  private int segmentCount = 30;
  private boolean locked2;
  private float velocity = 0.0f;
  private boolean dirty = false;
  private boolean flipped = false;
  private float offset = 0.0f;
  private float scale2 = 1.0f;
  private float angleOffset = 0.0f;
  /**
   * One bend factor per point, starting at 0; bend[z] widens quad z's trailing edge by bend times
   * size times scale2.
   */
  private float[] bend = new float[segmentCount + 1];
  private float lag = 0.0f;

  private MouseTrail(String s, boolean flipped) {
    super(s);
    segments = new DrawableObject[segmentCount];
    // Holds segmentCount + 1 (31) points because segment z runs from points[z] to points[z + 1].
    points = new Location[segmentCount - 1 + 1 + 1];

    // Width factor for the initial quads: segment 0 spans ±20 on top and ±18 at the bottom,
    // segment 1 ±18 and ±16.2, so each bottom edge matches the next top edge.
    float scaleAcc = 1;

    Asset i = Asset.load("gfx/circle40");

    graphics.setAsset(i);

    quickdraw = true;

    float lastAlpha = 1;

    for (int z = 0; z < segmentCount; z++) {
      DrawableObject o = DrawableObject.obtain("trail_object");
      
      o.graphics.setAsset(Asset.load("gfx/trail_1"));

      o.skewEnabled = true;
      o.vertexColorEnabled = true;
      o.centerAtOrigin = true;

      o.skewVertex0.set(-20 * scaleAcc, -20);
      o.skewVertex1.set(20 * scaleAcc, -20);
      
      // each segment narrows towards the tail
      scaleAcc *= 0.9f;
      
      o.skewVertex2.set(20 * scaleAcc, 20);
      o.skewVertex3.set(-20 * scaleAcc, 20);

      // fade the alpha along the trail, continuing from the previous segment
      if (flipped) {
        // With 30 segments, segment 0's bottom alpha is 1 - 1/30 ≈ 0.97 and segment 29's reaches
        // 0; segment 0's top vertices keep their initial alpha.
        o.vertexColor2.alpha = 1 - (float) (z + 1) / (float) segmentCount;
        o.vertexColor3.alpha = o.vertexColor2.alpha;

        if (z != 0) {
          o.vertexColor0.alpha = lastAlpha;
          o.vertexColor1.alpha = o.vertexColor0.alpha;
        }
        
        lastAlpha = o.vertexColor2.alpha;
      }

      o.color.parent = color;
      segments[z] = o;
    }

    for (int z = 0; z < segmentCount + 1; z++) {
      // All points start at the origin, so the first rebuild stretches the quads from there to the
      // object's position.
      points[z] = Location.obtain(0, 0);
    }
  }

  @Override
  public final void initialize() {
    if (initialized) return;
    super.initialize();

    Event.register(this, EventType.MOUSE);
  }

  // Shifts the position history and rebuilds the segment quads along it.
  private void follow() {
    // Copies from the oldest slot downward so no point is overwritten before it is copied; the
    // oldest position is dropped.
    for (int z = segmentCount; z > 0; z--) {
      points[z].setLocation(points[z - 1]);
    }

    // Read before points[0] is overwritten, so the angle runs from the previous head position to
    // the current one; if the object has not moved, atan2(0, 0) gives 0.
    float moveAngle = (float) Math.atan2(location.getY() - points[0].getY(),
        location.getX() - points[0].getX());

    points[0].setLocation(location);

    float scale = scale2;

    // Head edge: two points 20 to either side of the current position, perpendicular to moveAngle.
    float tangentX1 = points[0].getX()
        + (float) Math.cos(moveAngle + -(float) Math.PI / 2.0f) * 20;
    float tangentY1 = points[0].getY()
        + (float) Math.sin(moveAngle + -(float) Math.PI / 2.0f) * 20;

    float tangentX2 = points[0].getX()
        + (float) Math.cos(moveAngle + (float) Math.PI / 2.0f) * 20;
    float tangentY2 = points[0].getY()
        + (float) Math.sin(moveAngle + (float) Math.PI / 2.0f) * 20;

    // Trailing half-width starts at 19 and shrinks by 0.95 per later segment: segment 2 uses 18.05
    // and segment 29 about 4.5.
    float size = 20 - 1;

    // Segment 0's trailing edge sits at points[1] but uses the head's moveAngle, not an angle from
    // the history.
    float tangentX3 = points[1].getX()
        + (float) Math.cos(moveAngle + -(float) Math.PI / 2.0f)
            * (size + bend[0] * 20 * scale);
    float tangentY3 = points[1].getY()
        + (float) Math.sin(moveAngle + -(float) Math.PI / 2.0f)
            * (size + bend[0] * 20 * scale);

    float tangentX4 = points[1].getX()
        + (float) Math.cos(moveAngle + (float) Math.PI / 2.0f)
            * (size + bend[0] * 20 * scale);
    float tangentY4 = points[1].getY()
        + (float) Math.sin(moveAngle + (float) Math.PI / 2.0f)
            * (size + bend[0] * 20 * scale);

    segments[0].skewVertex0.set(tangentX1, tangentY1);
    segments[0].skewVertex1.set(tangentX2, tangentY2);

    segments[0].skewVertex3.set(tangentX3, tangentY3);
    segments[0].skewVertex2.set(tangentX4, tangentY4);

    for (int z = 1; z < segmentCount; z++) {
      DrawableObject o1 = segments[z];
      DrawableObject o0 = segments[z - 1];

      Location p1 = points[z];
      Location p2 = points[z + 1];

      float s = (float) (bend[z]) * size * scale;

      // Angle of the step from the older point p2 to the newer p1; the trailing edge is placed
      // perpendicular to it around p2.
      float sa = (float) Math.atan2(p1.getY() - p2.getY(), p1.getX()
          - p2.getX());

      o1.skewVertex0.set(o0.skewVertex3.getX(), o0.skewVertex3
          .getY());
      o1.skewVertex1.set(o0.skewVertex2.getX(),
          o0.skewVertex2.getY());

      // Vertex 3 goes on the -π/2 side like vertex 0 and vertex 2 on the +π/2 side like vertex 1,
      // keeping each side of the ribbon on the same vertex pair.
      o1.skewVertex3.set(p2.getX()
          + (float) Math.cos(sa + -(float) Math.PI / 2.0f) * (size + s), p2.getY()
          + (float) Math.sin(sa + -(float) Math.PI / 2.0f) * (size + s));

      o1.skewVertex2.set(p2.getX()
          + (float) Math.cos(sa + (float) Math.PI / 2.0f) * (size + s), p2.getY()
          + (float) Math.sin(sa + (float) Math.PI / 2.0f) * (size + s));

      size = size * 0.95f;
    }
  }

  @Override
  public final void handleEvent(Event e) {
    // Mouse moves are only marked dirty here; the pointer position used for steering is read from
    // InputManager in step.
    if (e.type == EventType.MOUSE && e.message.equals("mouse_move")) {
      Object p = e.data;

      e.markDirty();
    }

    if (!e.isConsumed()) {
      super.handleEvent(e);
    }
  }

  @Override
  public final void step(float dt) {
    super.step(dt);

    LocationPair p = InputManager.getMouseState();
  
    float tx = p.first.getX() - location.getX();
    float ty = p.first.getY() - location.getY();
    
    // With the pointer 100 px to the right, dt 0.016 and no jitter, the next call adds 100 * 0.016
    // * 10 = 16 to the x velocity; the jitter is scaled by 250 before the same factor.
    location.velocity.decay = 0.992f;
    
    // pull towards the pointer with some random jitter
    location.velocity.add((tx+(MathUtils.nextSignedFloat()*(250))) * dt * 10, (ty+(MathUtils.nextSignedFloat()*(250))) * dt * 10);  
    
    // Rebuilds the history and quads with the same steps as follow(), using the current location.
    MouseTrail argh = this;
      
    for (int z = segmentCount; z > 0; z--) {
      argh.points[z].setLocation(argh.points[z - 1]);
    }

    float moveAngle = (float) Math.atan2(argh.location.getY() - argh.points[0].getY(),
        argh.location.getX() - argh.points[0].getX());

    argh.points[0].setLocation(argh.location);

    float scale = argh.scale2;

    float tangentX1 = argh.points[0].getX()
        + (float) Math.cos(moveAngle + -(float) Math.PI / 2.0f) * 20;
    float tangentY1 = argh.points[0].getY()
        + (float) Math.sin(moveAngle + -(float) Math.PI / 2.0f) * 20;

    float tangentX2 = argh.points[0].getX()
        + (float) Math.cos(moveAngle + (float) Math.PI / 2.0f) * 20;
    float tangentY2 = argh.points[0].getY()
        + (float) Math.sin(moveAngle + (float) Math.PI / 2.0f) * 20;

    float size = 20 - 1;

    float tangentX3 = argh.points[1].getX()
        + (float) Math.cos(moveAngle + -(float) Math.PI / 2.0f)
            * (size + argh.bend[0] * 20 * scale);
    float tangentY3 = argh.points[1].getY()
        + (float) Math.sin(moveAngle + -(float) Math.PI / 2.0f)
            * (size + argh.bend[0] * 20 * scale);

    float tangentX4 = argh.points[1].getX()
        + (float) Math.cos(moveAngle + (float) Math.PI / 2.0f)
            * (size + argh.bend[0] * 20 * scale);
    float tangentY4 = argh.points[1].getY()
        + (float) Math.sin(moveAngle + (float) Math.PI / 2.0f)
            * (size + argh.bend[0] * 20 * scale);

    argh.segments[0].skewVertex0.set(tangentX1, tangentY1);
    argh.segments[0].skewVertex1.set(tangentX2, tangentY2);

    argh.segments[0].skewVertex3.set(tangentX3, tangentY3);
    argh.segments[0].skewVertex2.set(tangentX4, tangentY4);

    for (int z = 1; z < argh.segmentCount; z++) {
      DrawableObject o1 = argh.segments[z];
      DrawableObject o0 = argh.segments[z - 1];

      Location p1 = argh.points[z];
      Location p2 = argh.points[z + 1];

      float s = (float) (argh.bend[z]) * size * scale;

      float sa = (float) Math.atan2(p1.getY() - p2.getY(), p1.getX()
          - p2.getX());

      o1.skewVertex0.set(o0.skewVertex3.getX(), o0.skewVertex3
          .getY());
      o1.skewVertex1.set(o0.skewVertex2.getX(),
          o0.skewVertex2.getY());

      o1.skewVertex3.set(p2.getX()
          + (float) Math.cos(sa + -(float) Math.PI / 2.0f) * (size + s), p2.getY()
          + (float) Math.sin(sa + -(float) Math.PI / 2.0f) * (size + s));

      o1.skewVertex2.set(p2.getX()
          + (float) Math.cos(sa + (float) Math.PI / 2.0f) * (size + s), p2.getY()
          + (float) Math.sin(sa + (float) Math.PI / 2.0f) * (size + s));

      size = size * 0.95f;
    }
  }

  @Override
  public final void draw(Stage c) {
    super.draw(c);
    
    // Segments draw after the base graphic, head first, so tail quads paint over earlier ones
    // where they overlap.
    for (int x = 0; x < segmentCount; x++) {
      segments[x].draw(c);
    }
  }
}
