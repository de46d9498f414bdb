package com.dranotec.demonshymn;

import com.dranotec.actor.Actor;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.a.spatial.CollisionResponse;
import com.dranotec.a.spatial.CollisionHandler;
import com.dranotec.a.spatial.CollisionPhase;
import com.dranotec.a.spatial.BoxPair;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Location;
import com.dranotec.engine.Polygon;
import com.dranotec.core.Vector32;

import java.util.ArrayList;

public final class CollisionResolver extends CollisionHandler
{
    private boolean pending = false;
    
    // Probe points used to push actors out of polygons
    private Location probe;
    private Location probeCenter;
    
    /**
     * Constructor: Creates new CollisionResolver instance.
     * 
     * @param collisionMode Mode of collision detection.
     */
    public CollisionResolver(CollisionPhase collisionMode)
    {
        super(collisionMode);
        probe = Location.create2D(0.0f, 0.0f);
        probeCenter = Location.create2D(0.0f, 0.0f);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final ArrayList detect(
        ArrayList boundingBoxList1, ArrayList boundingBoxList2,
        ArrayList collisionList)
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void resolve(
        ArrayList collisionList, CollisionResponse boundingBox1,
        CollisionResponse boundingBox2)
    {
        // Collisions involving non-retro objects, handed on to the next handler
        ArrayList pending = new ArrayList();
        
        // For each pair of bodies that are colliding
        for (BoxPair pair : (ArrayList<BoxPair>)collisionList)
        {        
            // References to the two colliding bodies
            Actor source1 = (Actor)pair.first.getParent();
            DrawableObject source2 = (DrawableObject)pair.second.getParent();

            // Ensure that the two sources are not the same
            if (source1 == source2) { continue; }
            
            // Make sure actors can still exist
            if (source1.isEnabled == false ||
                source2.isEnabled == false)
            {
                continue;
            }

            // Non-retro objects are passed on to the next handler
            if (source1.hasTag("no_retro") ||
                source2.hasTag("no_retro"))
            {
                pending.add(pair);
                continue;
            }
            
            source1.hasTag("resolved_by_pre_sat");

            // Get the normal of the contact
            float x = pair.normal.getNormalizedX();
            float y = pair.normal.getNormalizedY();
            
            float epsilon = (float)(Math.sqrt(2.0) / 2.0);
            
            CollisionRegistry.hitCount++;
            
            // If the normal isn't facing as expected or the actor's vertical velocity is negative
            if (!(x > -epsilon && x < epsilon && y < 0.0f &&
                source1.location.velocity.velocityY >= 0.0f))
            {
                // Supply a retro contact to source1
                source1.location.translate(pair.normal.getX(), pair.normal.getY());
            
                // Copy the separation vector and reverse it for the second object
                Vector32 retroContact = pair.normal.copy();
                retroContact.negate();

                // Create a collision animation object
                CollisionInfo data12 = new CollisionInfo(
                    source1, source2, pair.first,
                    pair.second);
                data12.contact = pair.normal;
                
                // Create an equivalent animation object for the second actor
                CollisionInfo data21 = new CollisionInfo(
                    source2, source1, pair.second,
                    pair.first);
                data21.contact = retroContact;

                // Dispatch it to first actor
                source1.handleEvent(
                    new Event(
                        source2, EventType.GAME, "collision",
                        data12));
                
                // Dispatch it to second actor
                source2.handleEvent(
                    new Event(
                        source1, EventType.GAME, "collision",
                        data21));

                // Tell the actor it hit terrain, and the terrain that it was hit
                source1.handleEvent(
                    new Event(
                        source2, EventType.GAME, "terrain_cbb_collision",
                        data12.contact));
                source2.handleEvent(
                    new Event(
                        source1, EventType.GAME, "actor_cbb_collision",
                        data21.contact));
            }
            else
            {
                // Try to push the actor out of the polygon using probes slightly
                // below its center and at its left and right edges
                
                float maxX = pair.first.getShape().getScaledWidth()/2.0f;
                pair.first.getShape().getMaxY();
                
                float collisionX = pair.first.getShape().location.getPosition()[0];
                float collisionY = pair.first.getShape().getMaxY();
                                   
                // Get polygon only once
                Polygon poly = (Polygon)pair.second.getShape();
                
                boolean collided = false;
                    
                probeCenter.set(collisionX, collisionY);

                float a = (float)Math.atan2(-y, x) - ((float)Math.PI / 2.0f);

                for (int dXLength = 0; dXLength < 3; dXLength++)
                {
                    boolean edgeCollision = false;
                    float x2 = 0.0f;
                    float y2 = 0.0f;

                    if (dXLength == 0)
                        y2 = 0.1f;
                    else if (dXLength == 1)
                        x2 -= maxX;
                    else if (dXLength == 2)
                        x2 += maxX;
                 
                    probe.set(collisionX + x2, collisionY + y2);
        
                    // Rotate the probe around the center by the angle of the normal
                    probe.orbitAround(probeCenter, a);

                    // While we're still stuck in the polygon
                    float probeX = probe.getX();
                    float probeY = probe.getY();
                    float startY = probeY;
                    while (poly.containsPoint(
                        probeX, probeY))
                    {
                        float move = 0.01f;
                        probeY -= move;

                        edgeCollision = true;
                        
                        collided = true;
                    }
                    
                    probeY += 0.01f;
                    
                    // Move the actor by the distance the probe had to travel
                    if (edgeCollision)
                    {
                        source1.location.translate(0.0f, -(startY - probeY));
                        break;
                    }
                }
                if (collided)
                {
                    // Copy the separation vector and reverse it for the second object
                    Vector32 retroContact = pair.normal.copy();
                    retroContact.negate();

                    // Reset the actor's expiry state and stop its vertical motion
                    source1.expired = false;
                    source1.age = 0;
                    source1.location.velocity.setXY(
                        source1.location.velocity.velocityX, 0.0f);
                    
                    // Create a collision animation object
                    CollisionInfo data12 = new CollisionInfo(
                        source1, source2, pair.first,
                        pair.second);
                    data12.contact = pair.normal;

                    // Create an equivalent animation object for the second actor
                    CollisionInfo data21 = new CollisionInfo(
                        source2, source1, pair.second,
                        pair.first);
                    data21.contact = retroContact;
                                            
                    // Dispatch it to first actor
                    source1.handleEvent(
                        new Event(
                            source2, EventType.GAME, "collision",
                            data12));
                        
                    // Dispatch it to second actor
                    source2.handleEvent(
                        new Event(
                            source1, EventType.GAME, "collision",
                            data21));

                    // Tell the actor it stands on terrain, and the terrain that it was hit
                    source1.handleEvent(
                        new Event(
                            source2, EventType.GAME, "terrain_cbb_collision",
                            data12.contact));
                    source2.handleEvent(
                        new Event(
                            source1, EventType.GAME, "actor_cbb_collision",
                            data21.contact));
                }
            }
        }
        
        // For each pair of bodies that are colliding
        for (BoxPair pair : (ArrayList<BoxPair>)collisionList)
        {        
            // References to the two colliding bodies
            Actor source1 = (Actor)pair.first.getParent();

            // Clear the pre-SAT resolution flag
            if (source1.hasTag("resolved_by_pre_sat"))
            {
                source1.removeTag("resolved_by_pre_sat");
            }
        }
        
        if (pending.size() > 0)
        {
            target.resolve(pending, CollisionResponse.RESOLVE, CollisionResponse.NONE);
        }
    }
}
