/*
 * Sprite that plays a boost animation while pinned to another drawable object. It kills itself and
 * cancels the event when its animation reports animation_stop.
 */
package com.dranotec.demonshymn;

import com.dranotec.core.Asset;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;

public final class BoostEffect extends DrawableObject
{
    private DrawableObject target;
    
    public BoostEffect(DrawableObject target)
    {
        super("boost_effect");
        
        this.target = target;
        
        graphics.setAsset(Asset.load("gfx/effect/boost"));
        animated = true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(Event event)
    {
        if (event.message.equals("animation_stop")) {
            kill();
            
            event.cancel();
        }
        
        if (!event.isConsumed()) {
            super.handleEvent(event);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void step(float dt)
    {
        super.step(dt);
        
        // Follows the target in x and y on every step, after the base step has run, so the effect
        // keeps up with a moving target.
        location.set(target.location.getX(), target.location.getY());
    }
}
