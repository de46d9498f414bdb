/*
 * Snaps enemy actors onto polygon shapes they overlap and reports each contact to both owners.
 * detect builds candidate box pairs when none are supplied. Pairs are kept only when their owners
 * are distinct, enabled, and touchable or visible, and both boxes are collidable. Each first-box
 * owner is cast to EnemyActor and resolved at most once per call: a probe point 16 past its box
 * bottom must lie inside the second shape. The actor is then shifted vertically in 0.1 steps, its
 * vertical velocity is cleared and a collision event goes each way. Enabled pairs whose actor was
 * not resolved leave that actor stunned, and resolve has an empty body.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.BoundingBox;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Polygon;
import com.dranotec.engine.SceneNode;
import com.dranotec.engine.Vector32;
import com.dranotec.a.spatial.BoxPair;
import com.dranotec.a.spatial.CollisionHandler;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.a.spatial.CollisionPhase;
import com.dranotec.a.spatial.CollisionResponse;

import java.util.ArrayList;

public final class CollisionResolver extends CollisionHandler {
  private boolean enabled = false;

  public CollisionResolver(CollisionPhase p1) {
    super(p1);
  }

  @Override
  public final ArrayList detect(ArrayList p1, ArrayList p2, ArrayList p3) {
    // With no pair list supplied, every box in p1 is paired with each box in p2 that passes the
    // same filters. The pairing is ordered, so two boxes present in both lists yield two pairs,
    // one in each direction.
    if(p3 == null) {
      p3 = new ArrayList<>();
      for(BoundingBox first : (ArrayList<BoundingBox>)p1) {
        DrawableObject firstOwner = (DrawableObject)first.getOwner();
        if(firstOwner.isEnabled && (firstOwner.isTouchable || firstOwner.isVisible()) && first.isCollidable()) {
          for(BoundingBox second : (ArrayList<BoundingBox>)p2) {
            DrawableObject secondOwner;
            if(first != second && (secondOwner = (DrawableObject)second.getOwner()).isEnabled
                && (secondOwner.isTouchable || secondOwner.isVisible()) && second.isCollidable()
                && firstOwner != secondOwner) {
              p3.add(new BoxPair(first, second));
            }
          }
        }
      }
    }

    // Actors already snapped in this call, so an actor touching several shapes is moved only by
    // the first matching pair; the second pass reads it too.
    ArrayList resolved = new ArrayList<>();
    for(BoxPair pair : (ArrayList<BoxPair>)p3) {
      EnemyActor actor = (EnemyActor)pair.firstBox.getOwner();
      if(resolved.contains(actor)) {
        continue;
      }

      DrawableObject other = (DrawableObject)pair.secondBox.getOwner();
      if(actor == other || !actor.isEnabled || !other.isEnabled) {
        continue;
      }

      ++SceneNode.collisionChecks;
      // Stunned actors and those with negative vertical velocity still count as checked but are
      // never snapped.
      if(actor.stunned || actor.location.velocity.getY() < 0) {
        continue;
      }

      float x = pair.firstBox.getShape().location.getPosition()[0];
      // The probe uses the x of the box location and a y of 16 past the bottom edge; no contact
      // there skips the pair.
      float center = pair.firstBox.getShape().getBottom() + 16f;
      Polygon poly = (Polygon)pair.secondBox.getShape();
      if(!poly.containsPoint(x, center)) {
        continue;
      }

      ++SceneNode.collisionHits;

      // top keeps the probe height as the cap for the positive search, while center goes back to
      // the bottom edge itself.
      float top = center;
      center -= 16f;

      float resolveAmount = 0;

      // Example: with the bottom at 100 outside the shape and the shape starting at 103, the
      // positive loop stops near 103, giving a shift of about 3.0. Float rounding of the 0.1 steps
      // makes the result approximate.
      if(poly.containsPoint(x, center)) {
        // resolution will always be negative here
        while(true) {
          if(!poly.containsPoint(x, center + resolveAmount)) break;
          resolveAmount -= 0.1f;
        }
      }
      else {
        // resolution will always be positive here
        while(true) {
          if(poly.containsPoint(x, center + resolveAmount)) break;
          if(center + resolveAmount >= top) break;
          resolveAmount += 0.1f;
        }
      }

      actor.location.translate(0, resolveAmount);
      resolved.add(actor);
      actor.addTag("resolved_by_pre_sat");
      // Horizontal speed is kept; only the vertical component is zeroed after the shift.
      actor.location.velocity.setVelocity(actor.location.velocity.getX(), 0);

      // Each event's CollisionInfo names the receiver first, with a zero vector, so each owner
      // sees the contact from its own side.
      Event event = new Event(other, EventType.GAME, "collision",
          new CollisionInfo(actor, other, pair.firstBox, pair.secondBox,
          new Vector32(0, 0)));
      actor.handleEvent(event);

      event = new Event(actor, EventType.GAME, "collision",
          new CollisionInfo(other, actor, pair.secondBox, pair.firstBox,
          new Vector32(0, 0)));
      other.handleEvent(event);
    }

    // pairs that could not be resolved here are flagged on their first actor
    for(BoxPair pair : (ArrayList<BoxPair>)p3) {
      pair.firstBox.getShape().location.getPosition();
      pair.firstBox.getShape().getBottom();

      // Pairs with a disabled owner are skipped, so this pass never stuns a disabled actor.
      if(!((DrawableObject)pair.firstBox.getOwner()).isEnabled || !((DrawableObject)pair.secondBox.getOwner()).isEnabled) {
        continue;
      }

      // Like the first pass, this cast requires every first box in the list to belong to an
      // EnemyActor.
      EnemyActor actor = (EnemyActor)pair.firstBox.getOwner();
      if(resolved.contains(actor)) {
        continue;
      }

      actor.stunned = true;
    }

    // The list goes back as supplied or as built, so a caller passing null receives the generated
    // pairs.
    return p3;
  }

  @Override
  public final void resolve(ArrayList p1, CollisionResponse p2, CollisionResponse p3) {
  }
}
