package com.dranotec.princess;

import com.dranotec.engine.Game;
import com.dranotec.engine.ResourceCache;
import com.dranotec.engine.Screen;
import com.dranotec.engine.Easing;

/** Holds helper methods and properties for screens */
public final class UiHelper {
  public static void clearCaches() {
    ResourceCache.cache = null;
  }
  
  public static void runTween(Screen nextScreen, boolean modal) {
    FadeTransition fade = 
      new FadeTransition(Game.getRoot(),nextScreen,1.5f,Easing.HERMITE);
    fade.fadingIn = modal;
    Game.tweens.add(fade);
    Game.tweens.process();
  }
 
  private static Hud hud;
}
