/*
 * Gameplay scene that waits for the level asset named by the static levelName to load, then sets
 * up the camera and collision and has LevelLoader build the level. levelName must be set before
 * initialize runs. Esc quits, Enter toggles a pause overlay, and pressing the big switch object
 * shows an end-of-demo dialog. While paused, step skips the scene update but still places the
 * background camera at half the main camera's position.
 */
package com.dranotec.heli_robo;

import com.dranotec.core.Asset;
import com.dranotec.core.Engine;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Scene;
import com.dranotec.core.Log;
import com.dranotec.core.LogLevel;
import com.dranotec.engine.LoadState;
import com.dranotec.core.SoundPlayer;

public final class GameplayScene extends Scene {
	
	private SoundPlayer bgmChannel;
	private SoundPlayer ambienceChannel;
	
	public static String levelName;
	
	private boolean paused = false;
	
	public GameplayScene() {
		super("SceneGameplay");
	
	}
	
	@Override
	public final void initialize() {
		Engine.requestStep();
		super.initialize();
		// Sets verbose logging for the whole engine.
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
		
		if (Asset.load(GameplayScene.levelName).isNeedsReload()) {
			Log.log("Bad level asset.");
			Engine.shutdown();
		}
		
		// Reset the camera
		Engine.mainCamera.location.yLimit = null;
		Engine.mainCamera.location.xLimit = null;
		Engine.mainCamera.reset();
		Engine.mainCamera.depth = 300.0f;
		
		// Precreate layers
		LevelLoader.setupCollision();
		
		Engine.stage.getOrCreateLayer(200.0f).cameraId = 1;
		
		// Load the level and build the scene
		LevelLoader.loadLevel(GameplayScene.levelName);
		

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
				Engine.shutdown();
			} else if (event.message.equals("enter_up")) {
				// Unpausing removes the overlay, resumes all sounds and turns event listening back
				// on for every layer.
				if (this.paused) {
					// Unpause
					Engine.stage.removeObject(Engine.stage.find("paused"));
					this.paused = false;
					SoundPlayer.resumeAll();
					
					for (Object o : this.layers.getLayers()) {
						((DrawableObject) o).enableEventListening = true;
					}
					
				} else if (!((HeliRobotPlayer)Engine.stage.find("player")).isDead()) {
					
					// Pause
					DrawableObject paused = DrawableObject.obtain("paused");
					paused.graphics.setAsset(Asset.load("gfx/ui/paused"));
					// Centred on the main camera at z 9999 so the overlay sits at the front.
					paused.location.set(
							Engine.mainCamera.location.getX(),
							Engine.mainCamera.location.getY(),
							9999.0f);
					Engine.stage.add(paused);
					Engine.stage.flushQueues();
					this.paused = true;
					SoundPlayer.pauseAll();
					
					for (Object o : this.layers.getLayers()) {
						((DrawableObject) o).enableEventListening = false;
					}
				}
				
				
				// Cancelled so the Enter press is not passed on to the parent scene.
				event.cancel();
			}
		}
		
		if (event.type == EventType.GAME &&
				event.message.equals("switch_press")) {
			// Only the switch whose linked object is "dat/objects/switch_big" opens the dialog.
			if (((DrawableObject)event.source).linkObjectName.equals("dat/objects/switch_big")) {
				DialogOk dialog = new DialogOk("dialog");
				dialog.setText("Congratulations, you've reached the end of the demo!\n" +
									"You're supposed to bring the purple box to beat the level,\n" +
									"but it's not quite implemented yet.\n" +
									"Press Esc to exit after you click Ok.\n" +
									"Follow @examplestudio for updates! :)");
				Engine.stage.add(dialog);
			}
		}
		
		// Pass all non-cancelled events to parent
		if (!event.isConsumed()) {
			super.handleEvent(event);
		}
	}
	
	@Override
	public final void step(float delta) {
		// Skipping the base step freezes everything in the scene while paused.
		if (!this.paused) {
			super.step(delta);
		}
		
		// Background camera follows at half the distance for parallax
		Engine.getCamera(2).location.set(
				Engine.mainCamera.location.getX() / 2.0f,
				Engine.mainCamera.location.getY() / 2.0f);
	}
}
