/*
 * Starts the game on the desktop: main records the platform and command-line arguments on Engine,
 * sets system properties and an LWJGL configuration for a 512 by 512 window with 8 samples, 8
 * stencil bits and vsync, then hands control to a MainListener running in an LwjglApplication. The
 * constructor instead embeds a MainListener canvas in an undecorated, maximized Swing frame sized
 * to the default screen.
 */
package com.dranotec.demonshymn;

import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl.LwjglCanvas;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.dranotec.core.Engine;
import com.dranotec.engine.Platform;

import java.awt.Container;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;

import javax.swing.JFrame;

public class DemonsHymnMain extends JFrame
{
    // Screen the frame is placed on.
    private static GraphicsDevice screen;

	public DemonsHymnMain()
    {
        LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
        config.title = "Demon's Hymn";
        config.samples = 8;
        config.stencil = 8;
        config.resizable = false;
        config.vSyncEnabled = true;
        Container c = getContentPane();
        LwjglCanvas canvas = new LwjglCanvas(new MainListener(), config);
        config.x = 0;
        config.y = 0;
        canvas.getCanvas().setSize(2, 2);
        c.add(canvas.getCanvas());
        screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        setPreferredSize(screen.getDefaultConfiguration().getBounds().getSize());
        setExtendedState(JFrame.MAXIMIZED_BOTH);
        setResizable(false);
        setUndecorated(true);
        setLocation(screen.getDefaultConfiguration().getBounds().x, screen.getDefaultConfiguration().getBounds().y);
        pack();
        setVisible(true);
    }

    public static void main(String[] args)
    {
    	Engine.platform = Platform.DESKTOP;
    	// The arguments are copied into Engine.args so that other code, such as the -allowreset
    	// check in GameplayScene, can test for flags.
    	Engine.args = new ArrayList<String>();
    	for (String arg : args)
    		Engine.args.add(arg);
    	
        // Nice application name for the OS X GUI top bar.
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Demon's Hymn");
        // Turns off LWJGL's high-DPI display mode.
        System.setProperty("org.lwjgl.opengl.Display.enableHighDPI", "false");
        
        LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
        config.title = "Demon's Hymn";
        config.samples = 8;
        config.stencil = 8;
        config.resizable = false;
        config.vSyncEnabled = true;
        config.width = 512;
        config.height = 512;
        
        // The substring test on the lower-cased os.name matches any macOS name, and only there
        // does the app ask for a GL 3 context.
        if (System.getProperty("os.name").toLowerCase().indexOf("mac") != -1)
        	config.useGL30 = true;
        
        // These headers go in front of every shader on every platform: they declare GLSL 1.40 and
        // map attribute, varying, texture2D and gl_FragColor to their 1.40 forms, so shaders
        // written in the older style compile under the newer version.
        ShaderProgram.prependVertexCode = "#version 140\n#define varying out\n#define attribute in\n";
        ShaderProgram.prependFragmentCode = "#version 140\n#define varying in\n#define texture2D texture\n#define gl_FragColor fragColor\nout vec4 fragColor;\n";
        
        new LwjglApplication(new MainListener(), config);
    }
}
