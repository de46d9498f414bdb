/*
 * Static helpers for screen changes: dropping the current asset collection and starting a 1.5-long
 * hermite fade from the current scene to another. The shared hud field holds a Hud reachable from
 * any screen.
 */
package com.dranotec.princess;

import com.dranotec.core.Engine;
import com.dranotec.core.Asset;
import com.dranotec.core.Scene;
import com.dranotec.core.EasingType;
import com.dranotec.demonshymn.FadeTransition;

/** Holds helper methods and properties for screens */
public final class UiHelper {
  public static void clearCaches() {
    Asset.currentCollection = null;
  }
  
  public static void runTransition(Scene nextScreen, boolean modal) {
    FadeTransition fade = 
      new FadeTransition(Engine.getCurrentScene(),nextScreen,1.5f,EasingType.HERMITE);
    fade.showTarget = modal;
    Engine.stage.add(fade);
    // Flushed right after the add, so the stage's queues are processed before this returns.
    Engine.stage.flushQueues();
  }
 
  public static Hud hud;
}
