package com.dranotec.demonshymn;

import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.a.spatial.CollisionResponse;
import com.dranotec.a.spatial.CollisionHandler;
import com.dranotec.a.spatial.CollisionPhase;
import com.dranotec.a.spatial.BoxPair;
import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.core.DrawableObject;
import com.dranotec.engine.Line;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.MathUtils;
import com.dranotec.engine.Polygon;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public final class RayIntersectionStage extends CollisionHandler
{
    // Table of collision list pairs, used for dispatching collision events
    private Hashtable pairsByBody = null;
    
    /**
     * Constructor: Creates new RayIntersectionStage.
     * 
     * @param collisionMode Mode of collision detection.
     */
    public RayIntersectionStage(CollisionPhase collisionMode)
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
        // New hash table for collision pairs
        pairsByBody = new Hashtable();
        
        // If there is no collision list passed to us yet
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
                if (!obj1.isEnabled ) { continue; }
                if (!obj1.isTouchable && !obj1.isVisible()) { continue; }
                if (!boundingBox1.isEnabled()) { continue; }
                
                // Get bounding volume of first actor
                Polygon poly1 = (Polygon)boundingBox1.getShape();
                
                // Get bounding volume's first edge
                Line edge1 = poly1.getEdge(0);
                                
                // For each bounding box of second body type
                for (BoundingBoxComponent boundingBox2 : (ArrayList<BoundingBoxComponent>)boundingBoxList2)
                {
                    // If both bounding boxes are the same
                    if (boundingBox1 == boundingBox2) { continue; }
                    
                    // Pull out references to the actors being collision tested
                    DrawableObject obj2 = (DrawableObject) boundingBox2.getParent();
                    
                    // If the first bounding box excludes the second object
                    if (boundingBox1.tags2 != null &&
                        boundingBox1.tags2.contains(obj2))
                    {
                        // Skip this pair
                        continue;
                    }
                    
                    // Use fast-exit method for preventing inactive actors collision with anything
                    if (obj2.isEnabled == false) { continue; }
                    if (obj2.isTouchable == false &&
                        obj2.isVisible() == false)
                    {
                        continue;
                    }
                    if (boundingBox2.isEnabled() == false) { continue; }
                    
                    // If the two objects being compared are the same
                    if (obj1 == obj2) { continue; }
                    
                    // Create a new collision entry
                    BoxPair pairLoc = new BoxPair(boundingBox1, boundingBox2);
                    
                    // Set initial distance to the point of intersection to a large value
                    pairLoc.distance = 100000000.0f;
                    
                    // Add this entry to the collision list
                    collisionList.add(pairLoc);                
                    
                    // Add this entry to the collision pair table
                    pairsByBody.put(boundingBox1, pairLoc);
                }
            }
        }
        else
        {
            // Iterate over each pair of bodies which are potentially colliding
            for (Iterator iterator=collisionList.iterator();
                 iterator.hasNext(); /* NOP */)
            {
                // Get this colliding pair off of the collision list
                BoxPair pairLoc = (BoxPair)iterator.next();
    
                // Set initial distance to the point of intersection to a large value
                pairLoc.distance = 100000000.0f;
                
                // Add this entry to the collision pair table
                pairsByBody.put(pairLoc.first, pairLoc);
            }
        }
                
        // CHECKS FOR INTERSECTING EDGES FOLLOW THIS POINT...
        
        // For each pair of colliding bodies
        for (BoxPair pairLoc : (ArrayList<BoxPair>)collisionList)
        {
            // Get distance to previous finalized raycasthit for this AABB
            float pairDistance = ((BoxPair)pairsByBody.get(pairLoc.first)).distance;
            
            // No potential collision with this entity yet
            boolean collision = false;

            // Get bounding volume of first actor (to be used repeatedly in each below loop) [optimization]
            Polygon poly1 = (Polygon)pairLoc.first.getShape();

            // Get bounding volume's first edge once
            Line edge1 = poly1.getEdge(0);

            // Get bounding volume of second actor (to be used repeatedly in each below loop) [optimization]
            Polygon poly2 = (Polygon)pairLoc.second.getShape();

            // For each edge of the second bounding volume
            for (Line edge2 : (ArrayList<Line>)poly2.getEdges())
            {
                // Increment collision detection check counter
                CollisionRegistry.checkCount++;
                
                // Get coordinates of both lines
                float[] first = edge1.start.getPosition();
                float[] second = edge1.end.getPosition();
                float[] third = edge2.start.getPosition();
                float[] fourth = edge2.end.getPosition();
                
                {
                    // Calculate intersection point of the lines
                    float pointX1 = first[0];
                    float pointY1 = first[1];
                    float pointX2 = second[0];
                    float pointY2 = second[1];
                    float pointX3 = third[0];
                    float pointY3 = third[1];
                    float pointX4 = fourth[0];
                    float pointY4 = fourth[1];
                    
                    float t = (-(pointY2 - pointY1)*(pointX1 - pointX3) +
                               (pointX2 - pointX1)*(pointY1 - pointY3)) /
                              (-(pointX4 - pointX3)*(pointY2 - pointY1) +
                              (pointX2 - pointX1)*(pointY4 - pointY3));
                    
                    float u = ((pointX4 - pointX3)*(pointY1 - pointY3) -
                               (pointY4 - pointY3)*(pointX1 - pointX3)) /
                              (-(pointX4 - pointX3)*(pointY2 - pointY1) +
                              (pointX2 - pointX1)*(pointY4 - pointY3));
                    
                    // If the lines are intersecting
                    if (t >= 0.0f && t <= 1.0f && u >= 0.0f && u <= 1.0f)
                    {
                        float x1 = pointX1 + u*(pointX2 - pointX1);
                        float y1 = pointY1 + u*(pointY2 - pointY1);
                        
                        // Lines must also be within each other's bounding box
                        float[] collisionPoint = null;
                        if (x1 >= Math.min(Math.min(pointX1, pointX2), Math.min(pointX3, pointX4)) &&
                            x1 <= Math.max(Math.max(pointX1, pointX2), Math.max(pointX3, pointX4)) &&
                            y1 >= Math.min(Math.min(pointY1, pointY2), Math.min(pointY3, pointY4)) &&
                            y1 <= Math.max(Math.max(pointY1, pointY2), Math.max(pointY3, pointY4)))
                        {
                            collisionPoint = new float[]{x1, y1};
                        }
                        
                        // If there is a collision point and its distance is less than previously recorded
                        float newDistance;
                        if (collisionPoint != null &&
                            (newDistance = MathUtils.distance2D(
                                edge1.start.getX(), edge1.start.getY(),
                                collisionPoint[0], collisionPoint[1])) < pairDistance)
                        {                        
                            // Add collision point to collision entry
                            pairDistance = newDistance;
                            pairLoc.distance = pairDistance;
                            pairLoc.point = collisionPoint;
                            
                            // Flag this as an actual collision
                            collision = true;
                        }
                    }
                }
            }
            
            // If there was an actual collision
            if (collision)
            {
                // Add this entry to the collision pair table
                pairsByBody.put(pairLoc.first, pairLoc);
            }
        }
        
        // Return the filled collision list
        return collisionList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void resolve(
        ArrayList collisionList, CollisionResponse boundingBox1,
        CollisionResponse boundingBox2)
    {
        // If there somehow wasn't even a collision pair table yet
        if (pairsByBody == null)
        {
            return;
        }
        
        // Iterate over each pair of bodies which are potentially colliding
        for (Iterator iterator=pairsByBody.values().iterator();
             iterator.hasNext(); /* NOP */)
        {
            // Get entry for this pair of colliding bodies
            BoxPair pairLoc = (BoxPair)iterator.next();
            
            // If a point of intersection was found
            if (pairLoc.point != null)
            {
                // Increment collision count metric for this frame's update
                CollisionRegistry.hitCount++;

                // References to the two colliding bodies
                DrawableObject source1 =
                    (DrawableObject) pairLoc.first.getParent();
                DrawableObject source2 =
                    (DrawableObject) pairLoc.second.getParent();


                // Create a collision animation object
                CollisionInfo data12 = new CollisionInfo(
                    source1, source2, pairLoc.first,
                    pairLoc.second);
                data12.point = pairLoc.point;
                    
                // Create an equivalent animation object for the second actor
                CollisionInfo data21 = new CollisionInfo(
                    source2, source1, pairLoc.second,
                    pairLoc.first);
                data21.point = pairLoc.point;
                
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
            }
        }
        
        // Clear the collision pair table
        pairsByBody.clear();
    }
}
