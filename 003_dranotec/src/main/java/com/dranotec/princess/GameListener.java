package com.dranotec.princess;

import com.badlogic.gdx.ApplicationListener;
import com.dranotec.drawable.Display;
import com.dranotec.drawable.Engine;
import com.dranotec.drawable.ObjectFactory;
import com.dranotec.drawable.Settings;

/**
 * Contains logic for starting and running the game.
 */

public final class GameListener
   implements ApplicationListener
{
   @Override
   public void create()
   {
      ObjectFactory.instance = new PrincessObjectFactory();

      Settings.appName = "princess";
      Engine.gameName = "princess";

      Engine.audioEnabled = true;
      Engine.inputEnabled = true;
      Engine.vsyncEnabled = true;

      /* Initialize engine */

      Engine.init();
      Display.setTitle("Colorado John");

      /* Populate the game scene stack */

      TitleScene currentScene = new TitleScene();
      currentScene.active = true;
      Engine.pushScene(currentScene);
      Engine.switchScene("SceneTitle");

      Engine.start();
   }

   @Override
   public void dispose()
   {
      Engine.dispose();
   }

   @Override
   public void render()
   {
      Engine.update();
      Engine.render();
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
