package com.dranotec.demonshymn;

import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.engine.Line;
import com.dranotec.core.MathUtils;
import com.dranotec.engine.Polygon;
import com.dranotec.engine.InfiniteLine;

/**
 * RaycastSensor Extends Polygon
 *
 * Records the nearest collision point along a ray.
 */
public final class RaycastSensor extends Polygon
{
    private DrawableObject parent;
    private Line shape;
    private boolean hit = false;
    private float nearestDistance = 9.999999E6f;
    private Event nearestEvent;
    
    private RaycastSensor(float startX, float startY, float stopX, float stopY)
    {
        // Set type to "raytracing_ray"
        super("raytracing_ray");
        
        // Create shape
        shape = new InfiniteLine(
            startX, startY, stopX, stopY);
        
        // Add shape to super
        this.addShape(shape);
    }
    
    private boolean isSkipSerialize() { return hit; }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void handleEvent(Event event)
    {
        // If message was a collision message
        if (event.source != null && event.message.equals("collision"))
        {
            hit = true;
            
            // Get data object
            CollisionInfo data = (CollisionInfo)event.data;
        
            // Calculate distance to collision point
            float distance = MathUtils.distance2D(
                shape.start.getX(), shape.start.getY(),
                data.point[0],
                data.point[1]);
        
            // If there is no location yet
            if (nearestEvent == null)
            {
                // Record nearest location
                nearestDistance = distance;
                nearestEvent = event;
            }
            else
            {
                // If distance to this point is less than previously recorded
                if (distance < nearestDistance)
                {
                    // Record new nearest location
                    nearestDistance = distance;
                    nearestEvent = event;
                }
            }
            
            // Cancel the event
            event.cancel();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void step(float elapsedTime)
    {
        super.step(elapsedTime);
        
        // If there is a nearest event
        if (nearestEvent != null)
        {
            // Reproduce event at parent level
            ((DrawableObject)getParent()).handleEvent(
                new Event(
                    nearestEvent.source, nearestEvent.type,
                    nearestEvent.message, nearestEvent.data));

            // Clear collision records
            hit = false;
            nearestDistance = 9.999999E6f;
            nearestEvent = null;
        }
    }
}
