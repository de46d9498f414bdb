/*
 * Screen transition that fades a black box in over the screen, switches screens once the box is
 * opaque, then fades the box out and completes. The constructor starts the fade-in tween, and step
 * checks the box's alpha each frame, with fadingIn choosing which check applies.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Core;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Easing;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Screen;
import com.dranotec.engine.Transition;

import java.util.ArrayList;

public final class FadeOverlay extends Transition {
  private float fadeSpeed = 1.5f;
  private Easing easing;
  private ArrayList elements;
  private boolean fadingIn;
  private int frame;
  
  public FadeOverlay(Screen bottomScreen, Screen topScreen, float fadeSpeed, Easing easing) {
    super(bottomScreen, topScreen);
    
    this.easing = easing;
    this.fadeSpeed = fadeSpeed;
    
    fadingIn = true;

    elements = new ArrayList();

    DrawableObject o = DrawableObject.obtain("box");
    o.graphics.setImage(Asset.load("gfx/pixel"));
    
    o.scale.moveTo(1920, 1080);
    o.color.set(0, 0, 0, 0);
    
    o.color.fadeTo(0, 0, 0, 1, fadeSpeed, easing);

    addEmbedded(o);

    // elements holds only this box, so index 0 and the last index read in step are the same
    // object.
    elements.add(o);

    ((DrawableObject) elements.get(0)).stepEnabled = true;
  }

  @Override  
  public final void initialize() {
    if (initialized) return;
    super.initialize();

    Core.entities.getLayer(location.getZ()).renderOrder = 1;
    
    Event.register(this, EventType.GUI);
  }

  @Override  
  public final void handleEvent(Event e) {
    if (!e.isStopped()) {
      super.handleEvent(e);
    }
  }

  @Override  
  public final void step(float timeFactor) {
    super.step(timeFactor);

    if (fadingIn) {
      // fully faded in: switch screens and start fading out
      if (((DrawableObject) elements.get(elements.size() - 1)).color.alpha == 1) {
        if (!finished) {
          switchScreens();
          
          Core.entities.getLayer(location.getZ()).renderOrder = 1;

          // Cleared first so later frames go to the completion check rather than switching again.
          fadingIn = false;

          ((DrawableObject) elements.get(0)).color.fadeTo(0, 0, 0, 0, fadeSpeed, easing);
        }
      }
    } else {
      // Using <= 0 lets completion fire once the fade-out reaches or passes zero alpha.
      if (((DrawableObject) elements.get(elements.size() - 1)).color.alpha <= 0) {
        complete();
      }
    }
  }
}
