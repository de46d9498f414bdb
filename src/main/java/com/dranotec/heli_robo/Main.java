/*
 * Desktop entry point that marks the platform, copies the command-line arguments into Engine.args
 * and sets the macOS menu name and high-DPI properties. It then starts an LWJGL application
 * running GameApp in a fixed 960x540 window.
 */
package com.dranotec.heli_robo;

import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.dranotec.core.Engine;
import com.dranotec.engine.Platform;

import java.util.ArrayList;

public class Main {
	public static void main(String[] args) {
		// Flag desktop platform
		Engine.platform = Platform.DESKTOP;
		
		// Pass through arguments
		Engine.args = new ArrayList<String>();
		for (String arg : args)
		{
			Engine.args.add(arg);
		}
		
		// Mac application menu name
		String applicationName = "HeliRobo";
		// These system properties are set before the LwjglApplication is created, so they are in
		// place when the display opens.
		System.setProperty("com.apple.mrj.application.apple.menu.about.name", applicationName);
		// Hidpi fix for macos
		System.setProperty("org.lwjgl.opengl.Display.enableHighDPI", "true");
		
		// Set up display params
		LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
		int width = 960;
		int height = 540;
		config.title = applicationName;
		// Requests 8x multisampling and an 8-bit stencil buffer; the window cannot be resized.
		config.samples = 8;
		config.stencil = 8;
		config.resizable = false;
		config.vSyncEnabled = true;
		config.width = width;
		config.height = height;
		
		new LwjglApplication(new GameApp(), config);
	}
}
