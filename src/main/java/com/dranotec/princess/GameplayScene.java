/*
 * Builds and runs a level scene. initialize blocks until the asset named by the static levelName
 * has loaded, then sets up collision phases, groups and pair rules, the HUD and the player. It
 * also clones every level item onto the stage and adds a backdrop camera. handleEvent handles a
 * debug teleport, pausing, shutdown, the post-boss unlock and the move to the next level, which
 * sets levelName before building a fresh instance. step freezes the scene while paused but keeps
 * the backdrop camera tracking the main camera.
 */
package com.dranotec.princess;

import com.dranotec.core.Stage;
import com.dranotec.core.Engine;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Limit;
import com.dranotec.core.Log;
import com.dranotec.engine.Polygon;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.core.Scene;
import com.dranotec.core.SoundPlayer;
import com.dranotec.collision.PolygonCollision;
import com.dranotec.a.spatial.CollisionResponse;
import com.dranotec.collision.PointCollision;
import com.dranotec.a.spatial.SpatialPairs;
import com.dranotec.a.spatial.CollisionPhase;
import com.dranotec.engine.LoadState;
import com.dranotec.core.Asset;
import com.dranotec.demonshymn.PreSatContactSolver;
import com.dranotec.demonshymn.CollisionResolver;
import com.dranotec.core.BoundingBoxComponent;

import java.util.ArrayList;

public final class GameplayScene extends Scene {
	/**
	 * Must be set before a new instance is initialized, because initialize polls the loader for
	 * this name and branches on it for music and victory props.
	 */
	public static String levelName;
	private SoundPlayer peaceBgm, panicBgm;
	private boolean paused = false;
	
	public GameplayScene() {
		super("SceneGameplay");
	}
	
	@Override
	public final void initialize() {
		Engine.requestStep();
		super.initialize();
		// Waits in 5 ms sleeps until the level is loaded, since TitleScene may still be loading it
		// on a LoadThread; an interrupt is only logged and the wait goes on.
		while(Asset.getLoadState(levelName) != LoadState.LOADED) {
			try {
				Thread.sleep(5);
			} catch(InterruptedException e) {
				System.err.println("Thread sleep interrupted");
				e.printStackTrace();
			}
		}
		Asset.loadPendingTextures();
		// A level flagged for reload logs and requests shutdown; initialization itself carries on
		// after the call.
		if(Asset.load(levelName).isNeedsReload()) {
			Log.log("Bad level asset.");
			Engine.shutdown();
		}
		// Limits from a previous level are cleared before reset; a new lower y-limit is set once
		// the camera follows the player.
		Engine.mainCamera.location.xLimit = null;
		Engine.mainCamera.location.yLimit = null;
		Engine.mainCamera.reset();
		DrawableObject.debugEnabled = true;
		SoundPlayer.stopAll();
		if(levelName.equals("dat/lvl/the_level")) {
			peaceBgm = SoundPlayer.create("gameplay_peace_bgm", Asset.load("sound/gameplay_peace_bgm"));
			SoundPlayer.play2(peaceBgm);
			panicBgm = SoundPlayer.create("gameplay_panic_bgm", Asset.load("sound/gameplay_panic_bgm"));
			if(panicBgm != null) {
				// The panic track starts muted but plays alongside the peace track, so the two
				// stay in step.
				panicBgm.setVolume2(0f);
			}
			SoundPlayer.play2(panicBgm);
		}
		CollisionRegistry.initialize();
		// Create collision handlers
		SpatialPairs broadPhase = new SpatialPairs(CollisionPhase.DETECT, 256, null, null);
		PreSatContactSolver preSat = new PreSatContactSolver(CollisionPhase.DETECT);
		PolygonCollision terrainDetect = new PolygonCollision(CollisionPhase.DETECT);
		CollisionResolver terrainResolve = new CollisionResolver(CollisionPhase.RESOLVE);
		// Each handler passes on to the one in its next field. This chain runs broad-phase
		// pairing, a pre-SAT solver, polygon detection and then resolution; the two phases below
		// add polygon-only and point detection.
		broadPhase.next = preSat;
		preSat.next = terrainDetect;
		terrainDetect.next = terrainResolve;
		CollisionRegistry.addPhase(broadPhase);
		SpatialPairs bodyDetect = new SpatialPairs(CollisionPhase.DETECT, 256, null, null);
		bodyDetect.next = new PolygonCollision(CollisionPhase.DETECT);
		CollisionRegistry.addPhase(bodyDetect);
		SpatialPairs fullDetect = new SpatialPairs(CollisionPhase.DETECT, 256, null, null);
		fullDetect.next = new PointCollision(CollisionPhase.FULL);
		CollisionRegistry.addPhase(fullDetect);
		// Create object tags
		CollisionRegistry.addGroup("player");
		CollisionRegistry.addGroup("attack");
		CollisionRegistry.addGroup("actor");
		CollisionRegistry.addGroup("area");
		CollisionRegistry.addGroup("terrain");
		CollisionRegistry.addGroup("pushable");
		CollisionRegistry.addGroup("shot");
		CollisionRegistry.addGroup("enemy_shot");
		CollisionRegistry.addGroup("enemy");
		CollisionRegistry.addGroup("destructible");
		CollisionRegistry.addGroup("collectible");
		CollisionRegistry.addGroup("bat");
		// Collision rules between tags
		CollisionRegistry.registerPair("actor", "enemy", CollisionResponse.RESOLVE, CollisionResponse.RESOLVE, 1);
		CollisionRegistry.registerPair("attack", "enemy", CollisionResponse.RESOLVE, CollisionResponse.RESOLVE, 1);
		CollisionRegistry.registerPair("attack", "player", CollisionResponse.RESOLVE, CollisionResponse.RESOLVE, 1);
		CollisionRegistry.registerPair("actor", "pushable", CollisionResponse.NONE, CollisionResponse.NONE, 1);
		// In the pushable-terrain and actor-terrain rules only the first side resolves and terrain
		// gets NONE, while the bat-terrain rule resolves both sides.
		CollisionRegistry.registerPair("pushable", "terrain", CollisionResponse.RESOLVE, CollisionResponse.NONE, 0);
		CollisionRegistry.registerPair("actor", "terrain", CollisionResponse.RESOLVE, CollisionResponse.NONE, 0);
		CollisionRegistry.registerPair("player", "collectible", CollisionResponse.RESOLVE, CollisionResponse.RESOLVE, 1);
		CollisionRegistry.registerPair("player", "area", CollisionResponse.RESOLVE, CollisionResponse.RESOLVE, 1);
		CollisionRegistry.registerPair("bat", "terrain", CollisionResponse.RESOLVE, CollisionResponse.RESOLVE, 2);
		// HUD layer
		Engine.stage.getOrCreateLayer(200f).cameraId = 1;
		// Set up the HUD
		boolean hasHud = false;
		int hudPlayerHealth = 0;
		// A HUD surviving from an earlier scene is reused and its health is copied onto the
		// player, so health carries across levels. TitleScene resets UiHelper.hud to null, so a
		// new game builds a fresh HUD on layer 200, which draws through camera 1.
		if(UiHelper.hud == null) {
			Hud hud = new Hud();
			hud.location.set(-880f, -460f, 200f);
			hud.pinned = true;
			hud.persistsBetweenScenes = true;
			Engine.stage.add(hud);
			UiHelper.hud = hud;
		} else {
			Hud hud = (Hud)Engine.stage.find("hud");
			hasHud = true;
			hudPlayerHealth = hud.getHealth();
		}
		PlayerActor player = PlayerActor.getInstance();
		player.location.set(0f, 0f, 110f);
		if(hasHud) {
			player.health.setValue(hudPlayerHealth);
		}
		Engine.stage.add(player);
		// The lower y-limit below is -2200 plus half the scaled view height; with a 1080-high
		// view, the camera centre stops at -1660.
		Engine.mainCamera.follow(player);
		// Limit the camera
		Engine.mainCamera.location.yLimit = Limit.of(-2200f + Engine.mainCamera.getScaledHeight() / 2f, Float.POSITIVE_INFINITY);
		// Load and set the level objects
		Asset levelAsset = Asset.load(levelName);
		ArrayList levelObjects = new ArrayList<DrawableObject>();
		// The z value of each cloned item picks its role: 64 is collision terrain, 32 holds
		// markers and trigger areas, and anything else is decoration drawn with quickdraw and
		// locked bounds.
		for(int i = 0; i < levelAsset.getItemCount(); i++) {
			DrawableObject obj = (DrawableObject)((DrawableObject)levelAsset.getItem(i)).clone();
			levelObjects.add(obj);
			// Terrain gets a bounding component shaped from its own polygon and joins the terrain
			// group; alpha 0 hides it while it still collides.
			if(obj.location.getZ() == 64f) {
				obj.stepEnabled = false;
				BoundingBoxComponent box = new BoundingBoxComponent("terrain_cbb");
				obj.addChild(box);
				box.setShape((Polygon)obj);
				obj.color.setColor(1f, 1f, 1f, 0f);
				CollisionRegistry.addObjectToGroup("terrain", box);
			} else if(obj.location.getZ() == 32f) {
				if(obj.name.equals("player_start")) {
					player.location.set(obj.location.getX(), obj.location.getY());
				}
				// These named markers, plus any name containing cam_, become area boxes that the
				// player-area rule lets the player touch.
				if(obj.name.equals("player_cutscene") || obj.name.indexOf("cam_") != -1 || obj.name.equals("boss_shutter_0") || obj.name.equals("boss_shutter_1") || obj.name.equals("victory_area")) {
					BoundingBoxComponent box = new BoundingBoxComponent("area_cbb");
					obj.addChild(box);
					box.setShape((Polygon)obj);
					obj.color.setColor(1f, 1f, 1f, 0f);
					CollisionRegistry.addObjectToGroup("area", box);
				}
				if(obj.name.equals("victory_area")) {
					obj.location.translate(100f, 0f);
				}
			} else {
				obj.quickdraw = true;
				obj.boundsLocked = true;
			}
			Engine.stage.add(obj);
		}
		Engine.stage.flushQueues();
		for(Object layer : Engine.stage.getLayers()) {
			((DrawableObject)layer).cullChildren = true;
			((DrawableObject)layer).isCullingEnabled = true;
		}
		if(levelName.equals("dat/lvl/the_level")) {
			Engine.stage.find("victory_door").invisible = true;
			Engine.stage.find("victory_moss").invisible = true;
		}
		// Objects on layers 64 and 32 are made visible but fully transparent, so they stay in
		// culling and collision but show nothing.
		for(Object child : Engine.stage.findLayer(64f).getEmbeddedList()) {
			DrawableObject obj = (DrawableObject)child;
			obj.isCullingEnabled = true;
			obj.useAabb = true;
			obj.invisible = false;
			obj.color.setColor(1f, 1f, 1f, 0f);
		}
		for(Object child : Engine.stage.findLayer(32f).getEmbeddedList()) {
			DrawableObject obj = (DrawableObject)child;
			obj.isCullingEnabled = true;
			obj.useAabb = true;
			obj.invisible = false;
			obj.color.setColor(1f, 1f, 1f, 0f);
		}
		// Create game area backdrop
		Engine.stage.getOrCreateLayer(-1f).cameraId = 2;
		// Camera 2 renders backdrop layer -1, and step places it at half the main camera's
		// position.
		Engine.setCamera(2, new Stage("bg_cam", 1920f, 1080f));
		// Layers -1 through 19 never step; the level layers at 32, 64 and 110 and the HUD at 200
		// lie outside this range.
		for(int i = -1; i < 20; i++) {
			Engine.stage.getOrCreateLayer(i).stepEnabled = false;
		}
		Engine.stage.flushQueues();
	}
	
	@Override
	protected final void onEnter() {
		
	}
	
	@Override
	protected final void onExit() {
		
	}
	
	@Override
	public final void handleEvent(Event msg) {
		if(msg.type == EventType.KEYBOARD) {
			// Num 9 moves an active player to the skip_before_boss marker, and the key is consumed
			// even when the player is inactive.
			if(!msg.message.equals("r_up") && msg.message.equals("num_9_up")) {
				// Teleport the player to the point before the boss
				if(PlayerActor.getInstance().playerActive) {
					DrawableObject skipPoint = Engine.stage.find("skip_before_boss");
					PlayerActor.getInstance().location.set(skipPoint.location.getX(), skipPoint.location.getY());
				}
				msg.cancel();
			}
			if(msg.message.equals("escape_up")) {
				// Close game
				Engine.shutdown();
			} else if(msg.message.equals("enter_up")) {
				// Unpausing undoes the pause branch below: it removes the label, resumes all
				// sounds and re-enables stepping on this scene's layers.
				if(paused) {
					Engine.stage.removeObject(Engine.stage.find("paused"));
					paused = false;
					SoundPlayer.resumeAll();
					for(Object obj : this.layers.getLayers()) {
						((DrawableObject)obj).stepEnabled = true;
					}
				} else if(!PlayerActor.getInstance().isDead()){
					// Pause game
					DrawableObject pauseLabel = DrawableObject.obtain("paused");
					pauseLabel.graphics.setAsset(Asset.load("gfx/ui/paused"));
					// The label sits at the camera centre on z 9999, and the flush shows it at
					// once; pausing is refused while the player is dead.
					pauseLabel.location.set(Engine.mainCamera.location.getX(), Engine.mainCamera.location.getY(), 9999f);
					Engine.stage.add(pauseLabel);
					Engine.stage.flushQueues();
					paused = true;
					SoundPlayer.pauseAll();
					for(Object obj : this.layers.getLayers()) {
						((DrawableObject)obj).stepEnabled = false;
					}
				}
				msg.cancel();
			}
		}
		if(msg.type == EventType.GAME) {
			// Reveals the exit props hidden in initialize, removes the blocker, releases the
			// player from the cutscene and lifts the camera's x maximum.
			if(msg.message.equals("boss_beaten")) {
				Engine.stage.find("victory_door").invisible = false;
				Engine.stage.find("victory_moss").invisible = false;
				Engine.stage.find("victory_blocker").kill();
				PlayerActor.getInstance().handleEvent(new Event(null, EventType.GAME, "exit_cutscene"));
				Engine.mainCamera.location.xLimit.max = Float.MAX_VALUE;
				msg.cancel();
			} else if(msg.message.equals("goto_princess_room")) {
				// Loading starts before the transition so the new instance's initialize can wait
				// on it. The message stays unconsumed and reaches the default handling.
				Asset.load("dat/lvl/princess_room");
				levelName = "dat/lvl/princess_room";
				UiHelper.runTransition(new GameplayScene(), true);
			}
		}
		
		// Default handling
		if(!msg.isConsumed()) {
			super.handleEvent(msg);
		}
	}
	
	@Override
	public final void step(float f) {
		// While paused the scene does not step, but the backdrop still follows: a main camera at
		// (800, -400) puts camera 2 at (400, -200).
		if(!paused) {
			super.step(f);
		}
		Engine.getCamera(2).location.set(Engine.mainCamera.location.getX() / 2f, Engine.mainCamera.location.getY() / 2f);
	}
}
