/*
 * Snaps grounded enemies onto terrain before the regular SAT resolution and marks every other
 * paired enemy airborne. findPairs optionally builds the pair list itself. It then tests a probe
 * point near each enemy's top against the terrain shape and nudges the enemy vertically in 0.1
 * steps. Each snapped enemy gets the "resolved_by_pre_sat" flag, has its vertical velocity zeroed,
 * and is notified along with the terrain. resolve does nothing, so all the work happens during
 * pair finding.
 */
package com.dranotec.princess;

import com.dranotec.drawable.BoundingBox;
import com.dranotec.drawable.DrawableObject;
import com.dranotec.drawable.Message;
import com.dranotec.engine.Offset;
import com.dranotec.drawable.Severity;
import com.dranotec.drawable.ShapeGroup;
import com.dranotec.engine.collision.Contact;
import com.dranotec.engine.collision.CollisionPair;
import com.dranotec.engine.collision.Resolver;
import com.dranotec.engine.collision.ResolverContext;

import java.util.ArrayList;
import java.util.Iterator;

public final class PreSatResolver extends Resolver {
  private boolean active = false;

  @Override
  public final ArrayList findPairs(
      ArrayList cat1, 
      ArrayList cat2,
      ArrayList extra) {

    // With no pairs supplied, each enabled box in cat1 is paired with each other enabled box in
    // cat2, provided both owners are clickable and either drawable or visible.
    if(extra == null) {
      extra = new ArrayList();

      for(Iterator i=cat1.iterator(); i.hasNext();) {
        BoundingBox bb1 = (BoundingBox)i.next();
        DrawableObject obj = (DrawableObject)bb1.getOwner();

        if(obj.isClickable 
        && (obj.isDrawable || obj.isVisible()) 
        && bb1.isEnabled()) {
          
          for(Iterator j=cat2.iterator(); j.hasNext();) {
            BoundingBox bb2 = (BoundingBox)j.next();

            // Skips pairing a box with itself when the two categories share boxes.
            if(bb1 == bb2) continue;

            DrawableObject other = (DrawableObject)bb2.getOwner();

            if(other.isClickable 
            && (other.isDrawable || other.isVisible()) 
            && bb2.isEnabled()) {
              extra.add(new CollisionPair(bb1,bb2));
            }
          }
        }
      }
    }

    // Enemies already snapped in this call; each enemy is moved at most once, even when it touches
    // several terrain pieces.
    ArrayList seen = new ArrayList();
    CollisionPair pair;

    for(Iterator i=extra.iterator(); i.hasNext();) {
      pair = (CollisionPair)i.next();

      // The first box's owner must be an Enemy, or the cast throws a ClassCastException.
      Enemy enemy  = (Enemy)pair.first.getOwner();

      if(seen.contains(enemy)) continue;

      DrawableObject terrain = (DrawableObject)pair.second.getOwner();
      
      // Terrain "pushes" actor out away from it *
      if(enemy.airborne || enemy.location.velocity.y < 0) continue;

      // Vertical pseudo-physics pre-SAT collision resolution
      float 
        rotX = pair.first.getShape().location.getCoords()[0],
        rotY = pair.first.getShape().getTop() + 16;
      
      // The probe is the shape's x coordinate and its top plus 16 in y.
      ShapeGroup shape = (ShapeGroup)pair.second.getShape();
      
      if(shape.contains(rotX, rotY)) {
        float start = rotY;
        rotY -= 16;
        
        float offset = 0;
        
        // Example: top at 100 and probe at 116 inside. If 100 is also inside, offset falls in 0.1
        // steps until the point leaves the shape. Otherwise offset rises until the point enters or
        // reaches 116, so the shift is capped at 16.
        if(shape.contains(rotX, rotY)) {
          while(shape.contains(rotX, rotY+offset))
            offset -= 0.1f;
        }
        else {
          while(!shape.contains(rotX, rotY+offset) 
          && rotY + offset < start)
            offset += 0.1f;
        }

        enemy.location.translate(0, offset);
        seen.add(enemy);
        
        // We resolved by the pre SAT
        enemy.setFlag("resolved_by_pre_sat");

        // The actor has stopped
        enemy.location.velocity.set(enemy.location.velocity.x, 0);

        // Notify actor
        enemy.handleMessage(new Message(
          terrain,
          Severity.GAME,
          "terrain_cbb_collision",
          new Offset(0,0)));
        
        terrain.handleMessage(
          new Message(
            enemy,
            Severity.GAME,
            "actor_cbb_collision",
            new Offset(0,0)));
      }
    }
    
    // Each paired enemy that was not snapped, including those skipped as airborne or moving toward
    // -y, is marked airborne.
    for(Iterator i=extra.iterator(); i.hasNext();) {
      pair = (CollisionPair)i.next();

      Enemy enemy  = (Enemy)pair.first.getOwner();

      if(seen.contains(enemy)) continue;

      enemy.airborne = true;
    }
    
    return extra;
  }

  @Override
  public final void resolve(
      ArrayList matches,
      Contact contact1, 
      Contact contact2) {
    // All the work happens in findPairs, so there is nothing left to resolve here.
    return;
  }

  public PreSatResolver(ResolverContext context) {
    super(context); 
  }
}
