package com.dranotec.princess;

import com.dranotec.drawable.GameCamera;
import com.dranotec.drawable.Engine;
import com.dranotec.drawable.DrawableObject;
import com.dranotec.drawable.Message;
import com.dranotec.drawable.Severity;
import com.dranotec.drawable.Range;
import com.dranotec.drawable.Log;
import com.dranotec.drawable.ShapeGroup;
import com.dranotec.drawable.TransformSet;
import com.dranotec.drawable.Scene;
import com.dranotec.drawable.AudioTrack;
import com.dranotec.drawable.collision.BoxCollisionHandler;
import com.dranotec.drawable.collision.CollisionResponse;
import com.dranotec.drawable.collision.FullCollisionHandler;
import com.dranotec.drawable.collision.GridBroadPhase;
import com.dranotec.drawable.collision.HandlerStage;
import com.dranotec.drawable.AssetState;
import com.dranotec.drawable.Asset;
import com.dranotec.drawable.SceneManager;
import com.dranotec.drawable.BoundingBox;

import java.util.ArrayList;

public final class GameplayScene extends Scene {
	public static String levelName;
	private AudioTrack peaceBgm, panicBgm;
	private boolean paused = false;
	
	public GameplayScene() {
		super("SceneGameplay");
	}
	
	@Override
	public final void load() {
		Engine.deleteOldSaveFiles();
		super.load();
		while(Asset.getState(levelName) != AssetState.LOADED) {
			try {
				Thread.sleep(5);
			} catch(InterruptedException e) {
				System.err.println("Thread sleep interrupted");
				e.printStackTrace();
			}
		}
		if(Asset.get(levelName).isBad()) {
			Log.info("Bad level asset.");
			Engine.exit();
		}
		Engine.camera.location.xLimit = null;
		Engine.camera.location.yLimit = null;
		Engine.camera.reset();
		DrawableObject.alwaysRecompute = true;
		AudioTrack.stopAll();
		if(levelName.equals("dat/lvl/the_level")) {
			peaceBgm = AudioTrack.create("gameplay_peace_bgm", Asset.get("sound/gameplay_peace_bgm"));
			AudioTrack.play(peaceBgm);
			panicBgm = AudioTrack.create("gameplay_panic_bgm", Asset.get("sound/gameplay_panic_bgm"));
			if(panicBgm != null) {
				panicBgm.setVolume(0f);
			}
			AudioTrack.play(panicBgm);
		}
		TransformSet.clear();
		// Create collision handlers
		GridBroadPhase broadPhase = new GridBroadPhase(HandlerStage.DETECT, 256);
		PreSatResolver preSat = new PreSatResolver(HandlerStage.DETECT);
		BoxCollisionHandler terrainDetect = new BoxCollisionHandler(HandlerStage.DETECT);
		TerrainResolver terrainResolve = new TerrainResolver(HandlerStage.RESOLVE);
		broadPhase.next = preSat;
		preSat.next = terrainDetect;
		terrainDetect.next = terrainResolve;
		TransformSet.addHandler(broadPhase);
		GridBroadPhase bodyDetect = new GridBroadPhase(HandlerStage.DETECT, 256);
		bodyDetect.next = new BoxCollisionHandler(HandlerStage.DETECT);
		TransformSet.addHandler(bodyDetect);
		GridBroadPhase fullDetect = new GridBroadPhase(HandlerStage.DETECT, 256);
		fullDetect.next = new FullCollisionHandler(HandlerStage.FULL);
		TransformSet.addHandler(fullDetect);
		// Create object tags
		TransformSet.addTag("player");
		TransformSet.addTag("attack");
		TransformSet.addTag("actor");
		TransformSet.addTag("area");
		TransformSet.addTag("terrain");
		TransformSet.addTag("pushable");
		TransformSet.addTag("shot");
		TransformSet.addTag("enemy_shot");
		TransformSet.addTag("enemy");
		TransformSet.addTag("destructible");
		TransformSet.addTag("collectible");
		TransformSet.addTag("bat");
		// Collision rules between tags
		TransformSet.addRule("actor", "enemy", CollisionResponse.RESOLVE, CollisionResponse.RESOLVE, 1);
		TransformSet.addRule("attack", "enemy", CollisionResponse.RESOLVE, CollisionResponse.RESOLVE, 1);
		TransformSet.addRule("attack", "player", CollisionResponse.RESOLVE, CollisionResponse.RESOLVE, 1);
		TransformSet.addRule("actor", "pushable", CollisionResponse.NONE, CollisionResponse.NONE, 1);
		TransformSet.addRule("pushable", "terrain", CollisionResponse.RESOLVE, CollisionResponse.NONE, 0);
		TransformSet.addRule("actor", "terrain", CollisionResponse.RESOLVE, CollisionResponse.NONE, 0);
		TransformSet.addRule("player", "collectible", CollisionResponse.RESOLVE, CollisionResponse.RESOLVE, 1);
		TransformSet.addRule("player", "area", CollisionResponse.RESOLVE, CollisionResponse.RESOLVE, 1);
		TransformSet.addRule("bat", "terrain", CollisionResponse.RESOLVE, CollisionResponse.RESOLVE, 2);
		// HUD layer
		Engine.root.getLayer(200f).zIndex = 1;
		// Set up the HUD
		boolean hasHud = false;
		int hudPlayerHealth = 0;
		if(SceneManager.persistentHud == null) {
			Hud hud = new Hud();
			hud.location.setXYZ(-880f, -460f, 200f);
			hud.screenSpace = true;
			Engine.root.add(hud);
			SceneManager.persistentHud = hud;
		} else {
			Hud hud = (Hud)Engine.root.find("hud");
			hasHud = true;
			hudPlayerHealth = hud.markEmbedded();
		}
		PlayerActor player = PlayerActor.getChildCount();
		player.location.setXYZ(0f, 0f, 110f);
		if(hasHud) {
			player.health.setValue(hudPlayerHealth);
		}
		FadeTransition.track(player);
		Engine.camera.follow(player);
		// Limit the camera
		Engine.camera.location.yLimit = Range.of(-2200f + Engine.camera.getHeight() / 2f, Float.POSITIVE_INFINITY);
		// Load and set the level objects
		Asset levelAsset = Asset.get(levelName);
		ArrayList levelObjects = new ArrayList<DrawableObject>();
		for(int i = 0; i < levelAsset.entryCount(); i++) {
			DrawableObject obj = (DrawableObject)((DrawableObject)levelAsset.entry(i)).clone();
			levelObjects.add(obj);
			if(obj.location.getZ() == 64f) {
				obj.needsUpdate = false;
				BoundingBox box = new BoundingBox("terrain_cbb");
				obj.updateVisibility(box);
				box.setShape((ShapeGroup)obj);
				obj.color.setColor(1f, 1f, 1f, 0f);
				TransformSet.register("terrain", box);
			} else if(obj.location.getZ() == 32f) {
				if(obj.name.equals("player_start")) {
					player.location.setXY(obj.location.getX(), obj.location.getY());
				}
				if(obj.name.equals("player_cutscene") || obj.name.indexOf("cam_") != -1 || obj.name.equals("boss_shutter_0") || obj.name.equals("boss_shutter_1") || obj.name.equals("victory_area")) {
					BoundingBox box = new BoundingBox("area_cbb");
					obj.updateVisibility(box);
					box.setShape((ShapeGroup)obj);
					obj.color.setColor(1f, 1f, 1f, 0f);
					TransformSet.register("area", box);
				}
				if(obj.name.equals("victory_area")) {
					obj.location.translate(100f, 0f);
				}
			} else {
				obj.isCached = true;
				obj.ignoresTransform = true;
			}
			Engine.root.add(obj);
		}
		Engine.root.refresh();
		if(levelName.equals("dat/lvl/the_level")) {
			Engine.root.find("victory_door").isInvisible = true;
			Engine.root.find("victory_moss").isInvisible = true;
		}
		for(Object child : Engine.root.layerAt(64f).getChildren()) {
			DrawableObject obj = (DrawableObject)child;
			obj.isCollidable = true;
			obj.axisAligned = true;
			obj.isInvisible = false;
			obj.color.setColor(1f, 1f, 1f, 0f);
		}
		for(Object child : Engine.root.layerAt(32f).getChildren()) {
			DrawableObject obj = (DrawableObject)child;
			obj.isCollidable = true;
			obj.axisAligned = true;
			obj.isInvisible = false;
			obj.color.setColor(1f, 1f, 1f, 0f);
		}
		// Create game area backdrop
		Engine.root.getLayer(-1f).zIndex = 2;
		Engine.setCamera(2, new GameCamera("bg_cam", 1920f, 1080f));
		for(int i = -1; i < 20; i++) {
			Engine.root.getLayer(i).needsUpdate = false;
		}
		Engine.root.refresh();
	}
	
	@Override
	protected final void onEnter() {
		
	}
	
	@Override
	protected final void onExit() {
		
	}
	
	@Override
	public final void handleEvent(Message msg) {
		if(msg.type == Severity.KEYBOARD) {
			if(!msg.name.equals("r_up") && msg.name.equals("num_9_up")) {
				// Teleport the player to the point before the boss
				if(PlayerActor.getChildCount().playerActive) {
					DrawableObject skipPoint = Engine.root.find("skip_before_boss");
					PlayerActor.getChildCount().location.setXY(skipPoint.location.getX(), skipPoint.location.getY());
				}
				msg.consume();
			}
			if(msg.name.equals("escape_up")) {
				// Close game
				Engine.exit();
			} else if(msg.name.equals("enter_up")) {
				if(paused) {
					Engine.root.remove("paused");
					paused = false;
					AudioTrack.resumeAll();
					for(Object obj : FadeTransition.getTracked()) {
						((DrawableObject)obj).active = true;
					}
				} else if(!PlayerActor.getChildCount().isPauseBlocked()){
					// Pause game
					DrawableObject pauseLabel = DrawableObject.obtain("paused");
					pauseLabel.graphics.setAsset(Asset.get("gfx/ui/paused"));
					pauseLabel.location.setXYZ(Engine.camera.location.getX(), Engine.camera.location.getY(), 9999f);
					Engine.root.add(pauseLabel);
					Engine.root.refresh();
					paused = true;
					AudioTrack.pauseAll();
					for(Object obj : FadeTransition.getTracked()) {
						((DrawableObject)obj).active = false;
					}
				}
				msg.consume();
			}
		}
		if(msg.type == Severity.GAME) {
			if(msg.name.equals("boss_beaten")) {
				Engine.root.find("victory_door").isInvisible = false;
				Engine.root.find("victory_moss").isInvisible = false;
				Engine.root.find("victory_blocker").destroy();
				PlayerActor.getChildCount().handleMessage(new Message(null, Severity.GAME, "exit_cutscene"));
				Engine.camera.location.xLimit.max = Float.MAX_VALUE;
				msg.consume();
			} else if(msg.name.equals("goto_princess_room")) {
				Asset.get("dat/lvl/princess_room");
				levelName = "dat/lvl/princess_room";
				SceneManager.changeScene(new GameplayScene(), true);
			}
		}
		
		// Default handling
		if(!msg.isConsumed()) {
			super.handleEvent(msg);
		}
	}
	
	@Override
	public final void update(float f) {
		if(!paused) {
			super.update(f);
		}
		Engine.getCamera(2).location.setXY(Engine.camera.location.getX() / 2f, Engine.camera.location.getY() / 2f);
	}
}
