package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Core;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.heli_robo.InputManager;
import com.dranotec.engine.Log;
import com.dranotec.engine.LogLevel;
import com.dranotec.engine.LoadState;
import com.dranotec.engine.Screen;
import com.dranotec.engine.SoundInstance;

public final class GameplayScene extends Screen {
	
	private SoundInstance bgmChannel;
	private SoundInstance ambienceChannel;
	
	public static String levelName;
	
	private boolean paused = false;
	
	public GameplayScene() {
		super("SceneGameplay");
	
	}
	
	@Override
	public final void initialize() {
		Core.requestTimeReset();
		super.initialize();
		Log.level = LogLevel.VERBOSE;
		
		// Make sure the level is loaded
		while (Asset.getLoadState(GameplayScene.levelName) != LoadState.LOADED) {
			try {
				 Thread.sleep(5L);
			} catch (InterruptedException e) {
				System.err.println("Thread sleep interrupted");
				e.printStackTrace();
			}
		}
		
		Asset.loadPendingTextures();
		
		if (Asset.load(GameplayScene.levelName).isStale()) {
			Log.log("Bad level asset.");
			Core.shutdown();
		}
		
		// Reset the camera
		Core.systemCamera.location.yLimit = null;
		Core.systemCamera.location.xLimit = null;
		Core.systemCamera.update();
		Core.systemCamera.depth = 300.0f;
		
		// Precreate layers
		InputManager.initLayers();
		
		Core.entities.addLayer(200.0f).renderOrder = 1;
		
		// Load the level and build the scene
		InputManager.loadLevel(GameplayScene.levelName);
		

	}
	
	@Override
	protected final void onEnter() {
	}
	
	@Override
	protected final void onExit() {
	}
	
	@Override
	public final void handleEvent(Event event) {
		if (event.type == EventType.KEYBOARD) {
			if (event.message.equals("escape_up")) {
				Core.shutdown();
			} else if (event.message.equals("enter_up")) {
				if (this.paused) {
					// Unpause
					Core.entities.remove("paused");
					this.paused = false;
					SoundInstance.resumeAll();
					
					for (Object o : this.layers.getObjects()) {
						((DrawableObject) o).active = true;
					}
					
				} else if (!Player.getInstance().isDead()) {
					
					// Pause
					DrawableObject paused = DrawableObject.obtain("paused");
					paused.graphics.setDefault(Asset.load("gfx/ui/paused"));
					paused.location.set(
							Core.systemCamera.location.getX(),
							Core.systemCamera.location.getY(),
							9999.0f);
					Core.entities.add(paused);
					Core.entities.refresh();
					this.paused = true;
					SoundInstance.pauseAll();
					
					for (Object o : this.layers.getObjects()) {
						((DrawableObject) o).active = false;
					}
				}
				
				
				event.stopPropagation();
			}
		}
		
		if (event.type == EventType.GAME &&
				event.message.equals("switch_press")) {
			if (((DrawableObject)event.source).sourcePath.equals("dat/objects/switch_big")) {
				DialogOk dialog = new DialogOk("dialog");
				dialog.setMessage("Congratulations, you've reached the end of the demo!\n" +
									"You're supposed to bring the purple box to beat the level,\n" +
									"but it's not quite implemented yet.\n" +
									"Press Esc to exit after you click Ok.\n" +
									"Follow @examplestudio for updates! :)");
				Core.entities.add(dialog);
			}
		}
		
		// Pass all non-cancelled events to parent
		if (!event.isStopped()) {
			super.handleEvent(event);
		}
	}
	
	@Override
	public final void step(float delta) {
		if (!this.paused) {
			super.step(delta);
		}
		
		// Background camera follows at half the distance for parallax
		Core.getCamera(2).location.set(
				Core.systemCamera.location.getX() / 2.0f,
				Core.systemCamera.location.getY() / 2.0f);
	}
}
