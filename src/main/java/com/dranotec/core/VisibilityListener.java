/*
 * Each step, sends the parent, which must be a DrawableObject, a became_visible or
 * became_invisible event when its visibility differs from the last step. wasVisible starts true,
 * so a parent already hidden sends became_invisible on the first step.
 */
package com.dranotec.core;

public final class VisibilityListener extends BoltObject
{
    public VisibilityListener()
    {
        super("CVisibilityListener");
    }

    private boolean wasVisible;
    private boolean checked;

    {
        wasVisible = true;
        checked = false;
    }

    @Override
    public void step(final float delta)
    {
        super.step(delta);

        boolean isVisible = DrawableObject.class.cast(parent).isVisible();
        Event e = null;

        if(!wasVisible && isVisible) // Just became visible.
            e = new Event(parent, EventType.GAME, "became_visible");
        else if(wasVisible && !isVisible) // Just became invisible.
            e = new Event(parent, EventType.GAME, "became_invisible");

        if(e != null)
            parent.handleEvent(e);

        wasVisible = isVisible;
    }
}
