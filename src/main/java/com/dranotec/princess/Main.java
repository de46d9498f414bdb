/*
 * Starts the desktop build: it selects the desktop platform, keeps the command-line arguments in
 * Engine.args, and opens a fixed-size 960 by 540 window with vsync and 8x multisampling that runs
 * GameListener through the LWJGL backend.
 */
package com.dranotec.princess;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.dranotec.core.Engine;
import com.dranotec.engine.Platform;

import java.util.ArrayList;

/**
 * The launcher.
 *
 */
public class Main {

    /**
     * The main method.
     *
     * @param args command line arguments.
     */
    public static void main(String[] args) {
        Engine.platform = Platform.DESKTOP;

        Engine.args = new ArrayList();
        for (String arg : args) {
            Engine.args.add(arg);
        }

        // These properties are set before the application is created so the window setup can read
        // them.
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Colorado John");
        System.setProperty("org.lwjgl.opengl.Display.enableHighDPI", "true");

        LwjglApplicationConfiguration cfg = new LwjglApplicationConfiguration();
        cfg.title = "Colorado John";
        cfg.samples = 8;
        cfg.stencil = 8;
        cfg.resizable = false;
        cfg.vSyncEnabled = true;
        String iconPath = "gfx/ui/princess_iconxx.png";
        // The xx placeholder gives gfx/ui/princess_icon128.png, then the 32 and 16 pixel files.
        cfg.addIcon(iconPath.replace("xx", "128"), Files.FileType.Internal);
        cfg.addIcon(iconPath.replace("xx", "32"), Files.FileType.Internal);
        cfg.addIcon(iconPath.replace("xx", "16"), Files.FileType.Internal);
        cfg.width = 960;
        cfg.height = 540;

        new LwjglApplication(new GameListener(), cfg);
    }

}
