/*
 * Connects the libGDX application lifecycle to the engine. create configures the engine, starts it
 * and shows the title scene. render advances and draws one frame per call. dispose and resume pass
 * through to the engine's shutdown and resume.
 */
package com.dranotec.princess;

import com.badlogic.gdx.ApplicationListener;
import com.dranotec.core.Display;
import com.dranotec.core.Engine;
import com.dranotec.core.DataFiles;
import com.dranotec.core.Log;

/**
 * Contains logic for starting and running the game.
 */

public final class GameListener
   implements ApplicationListener
{
   @Override
   public void create()
   {
      // All of these engine settings are assigned before Engine.init runs.
      DataFiles.objectCache = new PrincessApp();

      Log.prefix = "princess";
      Engine.gameId = "princess";

      Engine.updateDeferred = true;
      Engine.deferUpdate = true;
      Engine.updatesEnabled = true;

      /* Initialize engine */

      Engine.init();
      Display.setTitle("Colorado John");

      /* Populate the game scene stack */

      TitleScene currentScene = new TitleScene();
      currentScene.autoStart = true;
      // The title scene is added to the engine, then selected by name, before Engine.start is
      // called.
      Engine.addScene(currentScene);
      Engine.setSceneByName("SceneTitle");

      Engine.start();
   }

   @Override
   public void dispose()
   {
      Engine.shutdown();
   }

   @Override
   public void render()
   {
      // Each frame runs the engine update before the draw, so the draw shows the state from this
      // frame's update.
      Engine.updateFrame();
      Engine.drawScene();
   }

   @Override
   public void resize(
      int width,
      int height)
   {
   }

   @Override
   public void pause()
   {
      boolean foo = Engine.paused;
   }

   @Override
   public void resume()
   {
      Engine.resume();
   }
}
