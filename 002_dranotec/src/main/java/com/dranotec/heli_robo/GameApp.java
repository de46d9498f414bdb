package com.dranotec.heli_robo;

import com.badlogic.gdx.ApplicationListener;
import com.dranotec.engine.Core;
import com.dranotec.engine.DataFile;
import com.dranotec.engine.DisplayManager;
import com.dranotec.engine.Log;

public final class GameApp implements ApplicationListener {
    @Override
    public void create() {
        // Set up the engine
        DataFile.resolver = new GameLoader();

        Log.prefix = "heli_robo";
        Core.gameId = "heli_robo";
        Core.updateDeferred = true;
        Core.deferUpdate = true;
        Core.updatesEnabled = true;
        Core.initialize();

        DisplayManager.setTitle("Atmocopter");

        // Set up the title scene
        TitleScene title = new TitleScene();
        title.active = true;
        Core.addScene(title);

        // Set the scene to the init
        Core.changeSceneByName("SceneTitle");

        Core.startEngine();
    }

    @Override
    public void dispose() {
        Core.shutdown();
    }

    @Override
    public void render() {
        Core.update();
        Core.render();
    }

    @Override
    public void resize(int width, int height) {}

    @Override
    public void pause() {}

    @Override
    public void resume() {
        Core.resume();
    }
}
