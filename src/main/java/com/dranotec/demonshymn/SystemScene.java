/*
 * Persistent object at z -9320.34 that stays alive between scenes and, once initialized, registers
 * for SYSTEM events; its handler never forwards any event to the base handler.
 */
package com.dranotec.demonshymn;

import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;

public final class SystemScene extends DrawableObject
{
    protected SystemScene()
    {
        super("sdl");
        
        location.set(0, 0, -9320.34F);
        
        persistsBetweenScenes = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize()
    {
        if (initialized) {
            return;
        }
        super.initialize();
        
        Event.register(this, EventType.SYSTEM);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(Event event)
    {
        if (event.type == EventType.SYSTEM) {
            if (event.message.equals("shutdown")) {
            }
        }
    }
}
