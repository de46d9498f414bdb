/*
 * A libGDX ApplicationListener hands the application lifecycle to Engine. create installs
 * GameSetup as the object cache, sets the game id and update flags, initializes the engine, sets
 * the title, and adds, selects and starts the title scene. Each render updates the frame before
 * drawing it. resume and dispose forward to the engine.
 */
package com.dranotec.demonshymn;

import com.badlogic.gdx.ApplicationListener;
import com.dranotec.core.DataFiles;
import com.dranotec.core.Display;
import com.dranotec.core.Engine;
import com.dranotec.core.Log;

public final class MainListener implements ApplicationListener {
   @Override
   public final void create() {
      DataFiles.objectCache = new GameSetup();
      Log.prefix = "demonshymn";
      Engine.gameId = "demonshymn";

      Engine.updateDeferred = true;
      Engine.deferUpdate = true;

      Engine.updatesEnabled = true;
      Engine.init();
      Display.setTitle("Demon's Hymn");

      TitleScene titleScene = new TitleScene();
      titleScene.autoStart = true;
      Engine.addScene(titleScene);
      Engine.setSceneByName("SceneTitle");
      Engine.start();
   }

   @Override
   public final void dispose() {
      Engine.shutdown();
   }

   @Override
   public final void pause() {
      if (Engine.paused == false) {
      }
      else {
      }
   }

   @Override
   public final void render() {
      Engine.updateFrame();
      Engine.drawScene();
   }

   @Override
   public final void resize(int width, int height) {
   }

   @Override
   public final void resume() {
      Engine.resume();
   }
}
