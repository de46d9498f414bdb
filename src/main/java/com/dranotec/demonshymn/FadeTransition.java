/*
 * Switches between two scenes by covering the screen with a single black box. The box fades from
 * transparent to opaque over the given delay. Once it is fully opaque the scenes are swapped, and
 * the box then fades back to transparent before the transition finishes. The fadingIn flag decides
 * which half the step checks. The boxes list holds exactly one box, so index 0 and the last index
 * both refer to it.
 */
package com.dranotec.demonshymn;

import com.dranotec.core.Asset;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.EasingType;
import com.dranotec.core.Engine;
import com.dranotec.core.Scene;
import com.dranotec.core.Transition;

import java.util.ArrayList;

public final class FadeTransition extends Transition
{
    private boolean fadingIn;
    
    /**
     * The constructor overwrites this default with its delay argument, and the value is reused as
     * the length of the fade-out half.
     */
    private float fadeDelay = 1.5f;
    
    private EasingType easing;

    private ArrayList boxes;

    private int index;

    /**
     * @param sceneOut
     * @param sceneIn
     * @param delay
     */
    public FadeTransition(Scene sceneOut, Scene sceneIn, float delay,
        EasingType easing)
    {
        super(sceneOut, sceneIn);
        
        this.easing = easing;
        this.fadeDelay = delay;
        
        fadingIn = true;
        
        boxes = new ArrayList();
        
        DrawableObject box;
        
        box = DrawableObject.obtain("box");
        box.graphics.setAsset(Asset.load("gfx/pixel"));
        // The pixel asset is stretched to 0x780 by 0x438 and starts fully transparent, then tweens
        // to opaque black over the fade-in delay.
        box.scale.set(0x780, 0x438);
        box.color.setColor(0.0f, 0.0f, 0.0f, 0.0f);
        box.color.tweenTo(0.0f, 0.0f, 0.0f, 1.0f,
            delay, easing);
        embed(box);
        boxes.add(box);
        
        ((DrawableObject) boxes.get(0)).alwaysOnTop = true;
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

        // Assigns camera 1 to the layer at this transition's z, which is the camera TitleScene
        // creates as hud_cam.
        Engine.stage.getOrCreateLayer(location.getZ()).cameraId = 1;
       
        Event.register(this, EventType.GUI);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(Event event)
    {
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
        
        if (fadingIn) {
            // The swap waits until the tween reaches alpha exactly 1, and the finished guard keeps
            // a finished transition from swapping again.
            if (
                ((DrawableObject) boxes.get(boxes.size() - 1)).color.alpha == 1 &&
                !finished
                ) {
                swapScenes();
                Engine.stage.getOrCreateLayer(location.getZ()).cameraId = 1;
                fadingIn = false;
                
                ((DrawableObject) boxes.get(0)).color.tweenTo(0.0f, 0.0f, 0.0f,
                    0.0f, fadeDelay, easing);
            }
        }
        else {
            // Uses <= 0 rather than equality, so an ease that reaches zero or dips below it still
            // ends the transition.
            if (
                ((DrawableObject) boxes.get(boxes.size() - 1)).color.alpha <= 0
                ) {
                finish();
            }
        }
    }
}
