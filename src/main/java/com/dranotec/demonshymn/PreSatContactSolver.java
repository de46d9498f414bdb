package com.dranotec.demonshymn;

import com.dranotec.actor.Actor;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.a.spatial.CollisionResponse;
import com.dranotec.a.spatial.CollisionHandler;
import com.dranotec.a.spatial.CollisionPhase;
import com.dranotec.a.spatial.BoxPair;
import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.engine.Polygon;
import com.dranotec.core.Vector32;

import java.util.ArrayList;

/**
 * Pushes actors that are not moving upward back out of the polygons they
 * collide with, before the other collision handlers run, and ages the actors
 * that could not be resolved this way.
 */
public final class PreSatContactSolver extends CollisionHandler
{
    private boolean presatDone = false;
    
    /**
     * Constructor: Creates new PreSatContactSolver instance.
     * 
     * @param collisionMode Mode of collision detection.
     */
    public PreSatContactSolver(CollisionPhase collisionMode)
    {
        super(collisionMode);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final ArrayList detect(
        ArrayList boundingBoxList1, ArrayList boundingBoxList2,
        ArrayList collisionList)
    {
        // If there is no collisionList passed to us yet
        if (collisionList == null)
        {
            // New collision list
            collisionList = new ArrayList();
            
            // For each bounding box of first body type
            for (BoundingBoxComponent boundingBox1 : (ArrayList<BoundingBoxComponent>)boundingBoxList1)
            {
                // Pull out references to the objects being collision tested
                DrawableObject obj1 = (DrawableObject) boundingBox1.getParent();

                // Use fast-exit method for preventing inactive actors from colliding with anything
                if (!obj1.isEnabled) { continue; }
                if (!obj1.isTouchable && !obj1.isVisible()) { continue; }
                if (!boundingBox1.isEnabled()) { continue; }
                
                // For each bounding box of second object type
                for (BoundingBoxComponent boundingBox2 : (ArrayList<BoundingBoxComponent>)boundingBoxList2)
                {
                    // If both bounding boxes are the same
                    if (boundingBox1 == boundingBox2) { continue; }

                    // Pull out references to the objects being collision tested
                    DrawableObject obj2 = (DrawableObject) boundingBox2.getParent();
                    
                    // Use fast-exit method for preventing inactive actors from colliding with anything
                    if (obj2.isEnabled == false) { continue; }
                    if (obj2.isTouchable == false && obj2.isVisible() == false) { continue; }
                    if (boundingBox2.isEnabled() == false) { continue; }
                    
                    // If the two objects being compared are the same
                    if (obj1 == obj2) { continue; }
                    
                    BoxPair pair = new BoxPair(boundingBox1, boundingBox2);
                    
                    // Add this colliding pair to the collision list
                    collisionList.add(pair);
                }
            }            
        }
        
        ArrayList resolved = new ArrayList();
        

        // Clear the pre-SAT flags of both bodies
        for (BoxPair pair : (ArrayList<BoxPair>)collisionList)
        {
            DrawableObject source1 = (DrawableObject)pair.first.getParent();
            DrawableObject source2 = (DrawableObject)pair.second.getParent();
            
            source1.removeTag("resolved_by_pre_sat");
            
            // Remember whether the actor was expired
            if (source1 instanceof Actor)
                ((Actor)source1).paused = ((Actor)source1).expired;
            
            source2.removeTag("resolved_by_pre_sat");
        }

        // For each pair of colliding bodies
        for (BoxPair pair : (ArrayList<BoxPair>)collisionList)
        {                
            // References to the two colliding bodies
            DrawableObject source1 = (DrawableObject)pair.first.getParent();
            DrawableObject source2 = (DrawableObject)pair.second.getParent();
            
            // If source1 is not an actor
            if ((source1 instanceof Actor) == false)
            {
                // Switch around the two objects and their corresponding contacts
                source1 = (DrawableObject)pair.second.getParent();
                source2 = (DrawableObject)pair.first.getParent();

                BoundingBoxComponent pairSwapBB = pair.first;
                pair.first = pair.second;
                pair.second = pairSwapBB;
            }
            
            // References to the two colliding bodies
            Actor actor = (Actor)source1;
            DrawableObject object = source2;
            
            if (resolved.contains(actor))
                continue;
            

            // Ensure that the two sources are not the same
            if (actor == object) { continue; }
            
            // Make sure actors can still exist
            if (actor.isEnabled == false ||
                object.isEnabled == false)
            {
                continue;
            }
            
            // Non-retro objects are excluded
            if (actor.hasTag("no_retro") ||
                object.hasTag("no_retro"))
            {
                continue;
            }
            
            // Increment count for collision checks
            CollisionRegistry.checkCount++;
            
            // Skip expired actors and actors whose vertical velocity is negative
            if (actor.expired || !(actor.location.velocity.velocityY >= 0.0f))
            {
                continue;
            }
            
            float collisionX = pair.first.getShape().location.getPosition()[0];
            float collisionY = pair.first.getShape().getMaxY();
            
            collisionY += 8.0f;
            
            // If the point below the actor's center is not inside the polygon
            if ((((Polygon)pair.second.getShape()).containsPoint(collisionX, collisionY)) == false)
            {                
                continue;
            }
            
            // Increment collision count
            CollisionRegistry.hitCount++;

            // Start from the actor's center
            float startY = collisionY - 8.0f;

            // Keep track of overall depth of the retro contact position
            float depth = 0.0f;

                // If the center is inside the polygon, move up until it is out
                if (((Polygon)pair.second.getShape()).containsPoint(collisionX, startY))
                {
                    while (((Polygon)pair.second.getShape()).containsPoint(collisionX, startY + depth))
                    {
                        depth -= 0.1f;
                    }
                }
                // Otherwise move down until the polygon is reached
                else
                {
                    while (((Polygon)pair.second.getShape()).containsPoint(collisionX, startY + depth) == false &&
                           startY + depth < collisionY)
                    {
                        depth += 0.1f;
                    }
                }
            
                // Add a single depth increment
                depth += 0.1f;
            
            // Nudge the retro actor by the corrected displacement
            actor.location.translate(0.0f, depth);
            
            resolved.add(actor);
            actor.addTag("resolved_by_pre_sat");
            actor.location.velocity.setXY(
                actor.location.velocity.velocityX, 0.0f);

            // Create a collision animation object for actor
            CollisionInfo data12 = new CollisionInfo(
                actor, object, pair.first,
                pair.second);
            data12.contact = new Vector32(0.0f, depth);
      
            // Create an equivalent animation object for the object
            CollisionInfo data21 = new CollisionInfo(
                object, actor, pair.second,
                pair.first);
            data21.contact = new Vector32(0.0f, -depth);

            if (depth > 0)
            {
                data21.contact.valid = false;
                data12.contact.valid = false;
            }

            // Dispatch it to first actor
            actor.handleEvent(
                new Event(
                    object, EventType.GAME, "collision",
                    data12));
                
            // Dispatch it to second actor
            object.handleEvent(
                new Event(
                    actor, EventType.GAME, "collision",
                    data21));

            // Tell the actor it stands on terrain, and the terrain that it was hit
            actor.handleEvent(
                new Event(
                    object, EventType.GAME, "terrain_cbb_collision",
                    data12.contact));
            object.handleEvent(
                new Event(
                    actor, EventType.GAME, "actor_cbb_collision",
                    data21.contact));
        }
        
        for (BoxPair pair : (ArrayList<BoxPair>)collisionList)
        {                
            float[] contactPoint = pair.first.getShape().location.getPosition();
            pair.first.getShape().getMaxY();

            // Use fast-exit method for preventing inactive objects from being aged
            if (((DrawableObject)pair.first.getParent()).isEnabled == false) { continue; }
            if (((DrawableObject)pair.second.getParent()).isEnabled == false) { continue; }

            // References to the two colliding bodies
            Actor actor = (Actor)pair.first.getParent();
            
            if (resolved.contains(actor))
            {
                continue;
            }
            
            // Age the actor once per frame; once it exceeds its maximum age it is marked expired
            resolved.add(actor);
            actor.age++;
            if (actor.age > actor.maxAge)
            {
                actor.expired = true;
                actor.age = actor.maxAge;
            }
        }

        // Return the validated collision list
        return collisionList;
    }
    
    /**
     * {@inheritDoc}
     * 
     * This method does nothing for PreSatContactSolver.
     */
    @Override
    public final void resolve(
        ArrayList collisionList, CollisionResponse boundingBox1,
        CollisionResponse boundingBox2)
    {
    }
}
