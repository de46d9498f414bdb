/*
 * Button behaviour attached to a drawable parent, which initialization makes interactive. A GUI
 * press from the parent first sends disable_buttons back to the parent. It then plays a click
 * sound, sets the button's origin to y -64 and tweens it to y 64 over half a second with an
 * elastic ease. A GAME reached_target_origin from the parent is turned into a fresh press event on
 * that parent.
 */
package com.dranotec.demonshymn;

import com.dranotec.core.Asset;
import com.dranotec.core.BoltObject;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.EasingType;
import com.dranotec.core.SoundPlayer;

/**
 * A Bolt game object manipulating a button in response to user input.
 */
public final class PressButton extends BoltObject {
    public PressButton() {
        super("CFunButton");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize() {
        if (initialized) {
            return;
        }
        super.initialize();
        
        ((DrawableObject)parent).interactive = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(Event event) {
        if (event.type == EventType.GUI &&
            event.source == parent) {
            if (event.message.equals("press")) {
                // Listening is switched off around the nested call so this object does not react
                // to the event it is sending itself, then switched back on.
                enableEventListening = false;
                parent.handleEvent(new Event(parent,
                    EventType.GUI, "disable_buttons"));
                enableEventListening = true;
                
                DrawableObject button = (DrawableObject) parent;
                
                SoundPlayer.play2(SoundPlayer.create("button_press",
                    Asset.load("snd/sfx/gui_button_press")));
                
                button.origin.set(0, -64);
                button.origin.tweenTo(0, 64, 0, 0.5f,
                    EasingType.ELASTICOUT);
                
                event.cancel();
            }
        }
        else if (event.type == EventType.GAME) {
            if (event.source == parent) {
                if (event.message.equals("reached_target_origin")) {
                    // Re-issues the press through the parent with listening off, so the GUI branch
                    // above is not re-entered while the new event is handled.
                    enableEventListening = false;
                    parent.handleEvent(new Event(parent,
                        EventType.GUI, "press"));
                    enableEventListening = true;
                    
                    event.cancel();
                }
            }
        }
        
        if (!event.isConsumed()) {
            super.handleEvent(event);
        }
    }
}
