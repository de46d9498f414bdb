/*
 * Resolves collision pairs whose first box belongs to an EnemyActor. A contact with a mostly
 * upward normal, met while the actor is not rising, is treated as ground: the actor is walked up
 * out of the terrain polygon using up to three probe points rotated to the slope. Other contacts
 * push the actor out by the contact vector. In both paths, both owners receive a "collision" event
 * with CollisionInfo, the second one seeing the negated contact; the ground path sends them only
 * if a probe started inside the terrain.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Location;
import com.dranotec.engine.Polygon;
import com.dranotec.engine.SceneNode;
import com.dranotec.engine.Vector32;
import com.dranotec.a.spatial.BoxPair;
import com.dranotec.a.spatial.CollisionHandler;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.a.spatial.CollisionPhase;
import com.dranotec.a.spatial.CollisionResponse;

import java.util.ArrayList;
import java.util.Iterator;

public final class PreSatCollisionResolver
    extends CollisionHandler
{
    private boolean enabled = false;
    /**
     * Scratch locations shared by every resolve call: scratchDir is the pivot at the box's top
     * centre and scratchPoint is the probe rotated around it.
     */
    private Location scratchPoint = Location.obtain(0, 0);
    private Location scratchDir = Location.obtain(0, 0);


    public PreSatCollisionResolver(CollisionPhase parent)
    {
        super(parent);
    }


    @Override
    public final ArrayList detect
    (
        ArrayList boxes,
        ArrayList boxPairs,
        ArrayList collisions
    )
    {
        return null;
    }

    
    @Override
    public final void resolve
    (
        ArrayList collisions,
        CollisionResponse firstObj,
        CollisionResponse secondObj
    )
    {
        EnemyActor enemy = null;
        DrawableObject other = null;
        
        Iterator et = collisions.iterator();
        while (et.hasNext())
        {
            BoxPair pair = (BoxPair) et.next();
            // The first box's owner is cast to EnemyActor, so pairs must list the actor box first.
            enemy = (EnemyActor) pair.firstBox.getOwner();
            other = (DrawableObject) pair.secondBox.getOwner();
            
            if
            (
                enemy != other &&
                enemy.isEnabled &&
                other.isEnabled
            )
            {
                // A pre-set resolved_by_pre_sat tag skips the ground lift for this pair only; the
                // tag is removed at the end of the pair.
                boolean applied = enemy.hasTag("resolved_by_pre_sat");
                float nx = pair.contact.getNormX();
                float ny = pair.contact.getNormY();
                // With cos 45° ≈ 0.7071, the test accepts normals within 45° of straight up: (0.6,
                // -0.8) counts as ground, while (0.8, -0.6) takes the push-out branch.
                float COS45DEG = (float) (Math.sqrt(2) / 2);

                SceneNode.collisionHits++;
                
                if
                (
                    nx > -COS45DEG && nx < COS45DEG && ny < 0 &&
                    enemy.location.velocity.getY() >= 0
                )
                {
                    if (!applied)
                    {
                        // push the box up out of the terrain, probing its top
                        // centre and both top corners rotated to the slope
                        float halfWidth =
                            pair.firstBox.getShape().getBoundsWidth() / 2;
                        // Distance from the actor's origin to the shape's top edge, used to turn
                        // the lifted top position back into an origin y.
                        float boundsTopOffset =
                            pair.firstBox.getShape().getBoundsTop() -
                            enemy.location.getY();

                        float xLoc =
                            pair.firstBox.getShape().
                            location.getScreenPos()[0];
                        float yLoc =
                            pair.firstBox.getShape().
                            getBoundsTop();

                        Polygon terrain = (Polygon) pair.secondBox.getShape();

                        boolean incrementing = false;
                        scratchDir.moveTo(xLoc, yLoc);
                        // Rotation that aligns the probes with the slope: a flat floor (0, -1)
                        // gives atan2(1, 0) - π/2 = 0, and (0.6, -0.8) gives about 0.927 - 1.571 =
                        // -0.644 radians.
                        float phi = ((float) Math.atan2(-ny, nx)) -
                            (float) Math.PI / 2;

                        for (int j = 0; j < 3; j++)
                        {
                            boolean foundInside = false;
                            float xIter = 0;
                            float yIter = 0;
                            
                            // Probe 0 sits 0.5 below the top centre, probes 1 and 2 at the left
                            // and right top corners; the first probe found inside the terrain
                            // decides the lift.
                            if (j == 0)
                            {
                                yIter = 0.5f;
                            }

                            else if (j == 1)
                            {
                                xIter = -halfWidth;
                            }

                            else if (j == 2)
                            {
                                xIter = halfWidth;
                            }

                            scratchPoint.moveTo(xLoc + xIter, yLoc + yIter);
                            scratchPoint.orbit(scratchDir, phi);

                            // Vertical shift caused by the rotation, subtracted later so the
                            // origin is set from the unrotated top.
                            float offA = scratchPoint.getY() - (yLoc + yIter);

                            float x = scratchPoint.getX();
                            float y = scratchPoint.getY();
                            // The probe climbs in 0.1 steps until it leaves the polygon; adding
                            // 0.1 afterwards returns it to the last point inside the terrain.
                            while (terrain.containsPoint(x, y))
                            {
                                foundInside = true;
                                y -= 0.1f;
                                incrementing = true;
                            }

                            y += 0.1f;

                            if (foundInside)
                            {
                                float offA2 = y - boundsTopOffset - offA;
                                enemy.location.moveTo(xLoc, offA2);
                                break;
                            }
                        }
                        
                        // Set only when some probe started inside the terrain; otherwise the actor
                        // is not moved, stays stunned and neither side gets an event.
                        if (incrementing)
                        {
                            Vector32 contact = pair.contact.copy();
                            contact.negate();
                            
                            enemy.stunned = false;
                            enemy.location.velocity.setVelocity(
                                enemy.location.velocity.getX(), 0
                            );

                            enemy.handleEvent(new Event(other, EventType.GAME, "collision", new CollisionInfo(enemy, other, pair.firstBox, pair.secondBox, pair.contact)));
                            other.handleEvent(new Event(enemy, EventType.GAME, "collision", new CollisionInfo(other, enemy, pair.secondBox, pair.firstBox, contact)));
                        }
                    }
                }
                
                else
                {
                    // Steep or wall contacts, and any contact met while rising, are separated by
                    // the full contact vector, and the events always follow.
                    enemy.location.moveBy(pair.contact.getX(), pair.contact.getY());
                    
                    Vector32 contact = pair.contact.copy();
                    contact.negate();
                    
                    enemy.handleEvent(new Event(other, EventType.GAME, "collision", new CollisionInfo(enemy, other, pair.firstBox, pair.secondBox, pair.contact)));
                    other.handleEvent(new Event(enemy, EventType.GAME, "collision", new CollisionInfo(other, enemy, pair.secondBox, pair.firstBox, contact)));
                }
                
                if (applied)
                {
                    enemy.removeTag("resolved_by_pre_sat");
                }
            }
        }
    }
}
