/*
 * Turns an arbitrary object into a BoltObject. A BoltObject passes through unchanged, each known
 * value type gets a new adapter wrapping it, and any other input, including null, yields null.
 */
package com.dranotec.core;

// ===============================================
public final class ListenerFactory
{
    // ===============================================
    private static BoltObject wrap(Object o)
    {
        if (o instanceof BoltObject)
        {
            return (BoltObject) o;
        }
        else if (o instanceof Location)
        {
            return new LocationEventAdapter((Location) o);
        }
        else if (o instanceof Rotation)
        {
            return new RotationEventAdapter((Rotation) o);
        }
        else if (o instanceof Scale)
        {
            return new ScaleEventAdapter((Scale) o);
        }
        else if (o instanceof BoltColor)
        {
            return new ColorEventAdapter((BoltColor) o);
        }
        else if (o instanceof Velocity)
        {
            return new VelocityEventAdapter((Velocity) o);
        }
        else if (o instanceof Tween)
        {
            return new TweenAdapter((Tween) o);
        }
        else if (o instanceof SpriteHolder)
        {
            return new SpriteEventAdapter((SpriteHolder) o);
        }
        else if (o instanceof Sprite)
        {
            return new SpriteEventAdapter2((Sprite) o);
        }
        else
        {
            return null;
        }
    }
}
