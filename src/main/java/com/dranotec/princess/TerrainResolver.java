/*
 * Resolves SAT contacts between enemies and terrain. Contacts whose normal lies within 45 degrees
 * of pointing toward -y, while the enemy is not moving toward -y, count as ground. A ground
 * contact not already handled by PreSatResolver is resolved by rotating three probe points by the
 * normal's angle and stepping them up out of the shape. That places the enemy on the surface,
 * grounds it and notifies both sides. Any other contact moves the enemy by the hit's displacement.
 * Any pre-SAT flag found on the enemy is cleared at the end.
 */
package com.dranotec.princess;

import com.dranotec.drawable.DrawableObject;
import com.dranotec.drawable.Location;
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

public final class TerrainResolver extends Resolver {
  /**
   * Scratch locations reused across resolve calls to hold the probe point and the rotation pivot.
   */
  private Location scratchPoint, scratchDir;
  private boolean active = false;

  @Override
  public final ArrayList findPairs(
      ArrayList cat1, 
      ArrayList cat2,
      ArrayList extra) {
    // Supplies no pairs; resolve works only on the matches it is given.
    return null;
  }

  @Override
  public final void resolve(
      ArrayList matches,
      Contact contact1, 
      Contact contact2) {
    
    CollisionPair pair;

    for(Iterator i=matches.iterator(); i.hasNext();) {
      pair = (CollisionPair)i.next();
      
      Enemy enemy  = (Enemy)pair.first.getOwner();
      DrawableObject terrain = (DrawableObject)pair.second.getOwner();
      
      // Don't double-resolve collision
      boolean sat = enemy.hasFlag("resolved_by_pre_sat");

      // Terrain "pushes" actor out away from it *
      float
        nx = pair.hit.getNormalX(),
        ny = pair.hit.getNormalY();
      
      // √2/2 ≈ 0.707, so this is the 45-degree test. Flat ground with normal (0, -1) takes this
      // branch. A wall with normal (-1, 0), or any contact while the enemy moves toward -y, takes
      // the horizontal branch.
      if(nx > -(float)Math.sqrt(2)/2 && nx < (float)Math.sqrt(2)/2
      && ny < 0 && enemy.location.velocity.y >= 0) {
        // Vertical pseudo-physics SAT collision resolution
        if(!sat) {
          // Set once any probe hits the terrain. It drives the grounding and notifications below.
          boolean assigned = false;
          
          float 
            relX = pair.first.getShape().getWidth() / 2,
            relY = pair.first.getShape().getTop() - enemy.location.getY(),
            rotX = pair.first.getShape().location.getCoords()[0],
            rotY = pair.first.getShape().getTop();

          // relX is half the enemy shape's width. relY is the distance from the enemy's y to the
          // shape's top. The pivot is the shape's x coordinate at its top.
          ShapeGroup shape = (ShapeGroup)pair.second.getShape();
          
          scratchDir.set(rotX, rotY);

          // For flat ground, nx = 0 and ny = -1 give atan2(1, 0) - π/2 = 0, so the probes are not
          // rotated.
          float rot = (float)Math.atan2(-ny,nx)-(float)Math.PI/2;

          float[] offset;
          
          // Probes in order: the centre at 0.5 past the top, then the left edge, then the right
          // edge. The first one inside the terrain decides the placement.
          for(int j=0; j<3; ++j) { // 3 collision tests
            boolean fixed = false;
            
            float
              x = 0,
              y = 0;
           
            if(j==0) {
              y = 0.5f;
            }
            else if(j==1) {
              x = -relX;
            }
            else if(j==2) {
              x = relX;
            }
            
            scratchPoint.set(rotX + x, rotY + y);
  
            scratchPoint.rotateAround(scratchDir,rot);
            // The y change caused by rotation, subtracted later so that the enemy's location is
            // not shifted by it.
            float lift = scratchPoint.getY() - (rotY+y); // Lift for rotation
  
            float
              x1 = scratchPoint.getX(),
              y1 = scratchPoint.getY();
  
            while(shape.contains(x1,y1)) { 
              y1 -= 0.1f; // 0.1 pixel increments
              fixed = true;
              assigned = true;
            }
            // Steps back 0.1 so y1 is the last position that was still inside the shape.
            y1 += 0.1f;
  
            if(fixed) {
              // The enemy's x snaps to the shape's x, and its y is the surface point minus relY
              // and the rotation lift.
              offset = new float[] { rotX, y1-relY-lift };
              enemy.location.set(offset[0],offset[1]);
              break;
            }
          }
          
          if(assigned) {
            enemy.airborne = false;
            
            // Actor is standing on ground
            enemy.location.velocity.set(enemy.location.velocity.x,0);

            // Notify actor
            enemy.handleMessage(new Message(
              terrain,
              Severity.GAME,
              "terrain_cbb_collision",
              pair.hit));
            // Notify terrain that we hit it
            Offset o = pair.hit.getBox();
            // The hit box offset is applied before being passed on to the terrain.
            o.apply();
            terrain.handleMessage(
              new Message(
                enemy,
                Severity.GAME,
                "actor_cbb_collision",
                o));
          }
        }
      }
      else { 
        // Horizontal normal pseudo-physics SAT collision resolution
        // We just resolve using what we got here
        enemy.location.translate(pair.hit.getDx(), pair.hit.getDy());

        // Notify actor
        enemy.handleMessage(new Message(
          terrain,
          Severity.GAME,
          "terrain_cbb_collision",
          pair.hit));
        // Notify terrain that we hit it
        Offset o = pair.hit.getBox();
        // The horizontal branch also applies the hit box offset before notifying the terrain.
        o.apply();
        terrain.handleMessage(
          new Message(
            enemy,
            Severity.GAME,
            "actor_cbb_collision",
            o)); 
      }
      
      // Clear the pre-SAT marker
      if(sat) enemy.clearFlag("resolved_by_pre_sat");
    }
  }
  
  public TerrainResolver(ResolverContext context) {
    super(context);
    
    // Both scratch locations start at (0, 0); resolve overwrites them before each use.
    scratchPoint = Location.of(0,0);
    scratchDir = Location.of(0,0);
  }
}
