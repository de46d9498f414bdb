/*
 * Connects the libGDX application lifecycle to the engine: create sets engine globals, installs
 * the object loader, registers a title scene and starts it, while render advances and draws one
 * frame and dispose and resume forward to the engine.
 */
package com.dranotec.heli_robo;

import com.badlogic.gdx.ApplicationListener;
import com.dranotec.core.Engine;
import com.dranotec.core.DataFiles;
import com.dranotec.core.Display;
import com.dranotec.core.Log;

public final class GameApp implements ApplicationListener {
    @Override
    public void create() {
        // Set up the engine
        DataFiles.objectCache = new GameLoader();

        Log.prefix = "heli_robo";
        Engine.gameId = "heli_robo";
        Engine.updateDeferred = true;
        Engine.deferUpdate = true;
        Engine.updatesEnabled = true;
        Engine.init();

        Display.setTitle("Atmocopter");

        // Set up the title scene
        TitleScene title = new TitleScene();
        title.autoStart = true;
        Engine.addScene(title);

        // Set the scene to the init
        Engine.setSceneByName("SceneTitle");

        Engine.start();
    }

    @Override
    public void dispose() {
        Engine.shutdown();
    }

    @Override
    public void render() {
        // The update runs before the draw, so each drawn frame shows that frame's updated state.
        Engine.updateFrame();
        Engine.drawScene();
    }

    @Override
    public void resize(int width, int height) {}

    @Override
    public void pause() {}

    @Override
    public void resume() {
        Engine.resume();
    }
}
