package com.dranotec.princess;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.dranotec.drawable.GameCamera;
import com.dranotec.drawable.Engine;
import com.dranotec.drawable.Platform;
import com.dranotec.drawable.DrawableObject;
import com.dranotec.drawable.Message;
import com.dranotec.drawable.Severity;
import com.dranotec.drawable.FpsCounter;
import com.dranotec.drawable.Log;
import com.dranotec.drawable.LogLevel;
import com.dranotec.drawable.Scene;
import com.dranotec.drawable.AudioTrack;
import com.dranotec.drawable.TextLabel;
import com.dranotec.drawable.HorizontalAlign;
import com.dranotec.drawable.VerticalAlign;
import com.dranotec.drawable.LevelLoader;
import com.dranotec.drawable.SceneManager;
import com.dranotec.drawable.Trigger;
import com.dranotec.drawable.TriggerMode;
import com.dranotec.drawable.TriggerPropagation;
import com.dranotec.drawable.TriggerScope;
import com.dranotec.drawable.LoopMode;
import com.dranotec.drawable.Easing;
import com.dranotec.drawable.SplashLogo;
import com.dranotec.drawable.AssetType;
import com.dranotec.drawable.ButtonComponent;
import com.dranotec.drawable.Asset;
import com.dranotec.drawable.ErrorInfo;
import com.dranotec.drawable.info.BuildInfo;

public final class TitleScene extends Scene {
	private static boolean assetsLoaded = false;
	private DrawableObject backdrop;
	private static boolean updateChecked = false;
	private boolean initialized, ready;
	
	public TitleScene() {
		super("SceneTitle");
		persistent = true;
		initialized = false;
		TitleScene.setClearColor(0, 0, 0, 1);
	}
	
	@Override
	public final void load() {
		super.load();
		Engine.setCamera(1, new GameCamera("hud_cam", 1920f, 1080f));
	}
	
	@Override
	public final void onEnter() {
		AudioTrack.setMasterVolume(1f);
		if(Engine.root.find("fps_counter") == null) {
			FpsCounter label = new FpsCounter(Asset.get("fnt/xolonium"));
			label.scale.setXY(0.5f, 0.5f);
			Engine.root.add(label);
			label.isInvisible = true;
		}
		if(SplashLogo.finished) {
			buildTitleScreen();
		} else {
			// Multithreaded loading
			Asset.get("gfx/tiles/terrain");
			Asset.get("gfx/tiles/terrainBottomLeft");
			Asset.get("gfx/tiles/terrainBottomRight");
			Asset.get("gfx/tiles/terrainMossBottom");
			Asset.get("gfx/tiles/terrainMossLeft");
			Asset.get("gfx/tiles/terrainMossRight");
			Asset.get("gfx/tiles/terrainMossTop");
			Asset.get("gfx/tiles/terrainTopLeft");
			Asset.get("gfx/tiles/terrainTopRight");
			Asset.get("gfx/bg/rockTileBG");
			Asset.get("gfx/actor/bat");
			Asset.get("gfx/actor/zombie");
			Asset.get("gfx/actor/princess/idle");
			Asset.get("gfx/objects/spikes");
			Asset.get("gfx/actor/rock");
			Asset.get("gfx/objects/door");
			LevelLoader loadLevel = new LevelLoader("dat/lvl/the_level");
			loadLevel.start();
			SplashLogo splash = new SplashLogo("utglogo");
			Engine.root.add(splash);
		}
	}
	
	@Override
	public final void onExit() {
		
	}
	
	private void buildTitleScreen() {
		initialized = true;
		AudioTrack.stopAll();
		if(!assetsLoaded) {
			assetsLoaded = true;
			Engine.setFallbackAsset("bad_sound_asset");
			AudioTrack.soundEnabled = true;
			// Load the music
			loadMusic("sound/title_bgm");
			loadMusic("sound/gameplay_peace_bgm");
			loadMusic("sound/gameplay_panic_bgm");
			loadMusic("sound/suspicious_bgm");
			loadMusic("sound/boss_bgm");
			loadMusic("sound/game_over_bgm");
			loadMusic("sound/credits_bgm");
			// Load the SFX
			loadSfx("sound/retry");
			loadSfx("sound/player_attack");
			loadSfx("sound/player_hurt");
			loadSfx("sound/player_jump");
			loadSfx("sound/player_land");
			loadSfx("sound/player_die");
			loadSfx("sound/rock_move");
			loadSfx("sound/spike_impale");
			loadSfx("sound/zombie_move");
			loadSfx("sound/zombie_hurt");
			loadSfx("sound/bat_move");
			loadSfx("sound/enemy_die");
			loadSfx("sound/dramatic_sting");
			loadSfx("sound/princess_found");
			loadSfx("sound/princess_hurt");
			loadSfx("sound/princess_attack");
			loadSfx("sound/princess_die");
			loadSfx("sound/explosion");
			loadSfx("sound/coin_collect");
			loadSfx("sound/heart_collect");
			loadSfx("sound/shutter_close");
		}
		// Music
		AudioTrack.play(AudioTrack.create("title_bgm", Asset.get("sound/title_bgm")));
		SceneManager.persistentHud = null;
		// Background
		DrawableObject background = DrawableObject.obtain("bg");
		background.graphics.setAsset(Asset.get("gfx/ui/logo/bg"));
		background.location.setXYZ(0f, 0f, -100f);
		background.color.setColor(1f, 1f, 1f, 0f);
		background.color.fadeTo(1f, 1f, 1f, 1f, 5f, Easing.EXPOOUT);
		Engine.root.add(background);
		// Main logo
		LogoScene logo = new LogoScene();
		logo.markEmbedded();
		logo.scale.setXY(2f, 2f);
		logo.scale.animateTo(1f, 1f, 2f, Easing.EXPOOUT);
		logo.location.setXY(0f, Engine.camera.getBottom() + logo.getHeight() / 2f);
		logo.location.tweenTo(0f, 0f, logo.location.getZ(), 2f, Easing.EXPOOUT);
		Trigger moveUpTrigger = new Trigger("move_up", new Message(logo, Severity.GAME, "reached_target_location"), new Message[]{
				new Message(logo, Severity.GAME, "location.tweenTo", new Object[]{0f, Engine.camera.getTop() + Engine.camera.getHeight() / 3f, logo.location.getZ(), 2f, Easing.HERMITE}),
				new Message(logo, Severity.GAME, "enable_trigger", "finish")
		}, TriggerScope.LOCAL);
		moveUpTrigger.mode = TriggerMode.TOGGLE;
		moveUpTrigger.propagation = TriggerPropagation.CATCH;
		logo.addTrigger(moveUpTrigger);
		Trigger finishTrigger = new Trigger("finish", new Message(logo, Severity.GAME, "reached_target_location"), new Message[]{
				new Message(this, Severity.GAME, "show_stuff"),
				new Message(logo, Severity.GAME, "title_finish")
		}, TriggerScope.TARGET);
		finishTrigger.enabled = false;
		logo.addTrigger(finishTrigger);
		Engine.root.add(logo);
		// Version
		TextLabel version = new TextLabel("version", Asset.get("fnt/default_sys"));
		version.setText("Version " + BuildInfo.getVersion());
		version.setAlignment(HorizontalAlign.LEFT, VerticalAlign.BOTTOM);
		version.location.setXY(-Engine.camera.getWidth() / 2f, Engine.camera.getHeight() / 2f);
		version.scale.setXY(0.75f, 0.75f);
		Engine.root.add(version);
		// Website button
		TextLabel website = new TextLabel("website", Asset.get("fnt/default_sys"));
		website.setText("Click here to check out more of our stuff at studio.example!");
		website.scale.setXY(0.75f, 0.75f);
		website.location.setXY(Engine.camera.getWidth() / 2f - website.getWidth() / 2f, Engine.camera.getHeight() / 2f - website.getHeight() / 2f);
		website.updateVisibility(ButtonComponent.create());
		((ButtonComponent)website.getComponent("CButton")).enabled = true;
		Engine.root.add(website);
		// Press enter prompt
		DrawableObject pressEnter = DrawableObject.obtain("press_enter");
		pressEnter.graphics.setAsset(Asset.get("gfx/ui/press_enter"));
		pressEnter.location.setXY(0f, 350f);
		pressEnter.color.setInitial(1f, 1f, 1f, 0f);
		pressEnter.color.fadeTo(1f, 1f, 1f, 1f, 0.5f, Easing.HERMITE);
		pressEnter.color.tween.loopMode = LoopMode.REVERSE;
		pressEnter.isInvisible = true;
		Engine.root.add(pressEnter);
		if(!updateChecked) {
			updateChecked = true;
			if(Engine.forceUpdate) {
				Engine.post(new Message(null, Severity.NETWORK, "update"));
			} else {
				Engine.updateDone = false;
				Engine.checkingUpdate = true;
				Engine.checkForUpdate();
				if(Engine.updateAvailable) {
					Engine.checkingUpdate = false;
					DialogYesNo dialog = new DialogYesNo("update_dialog");
					dialog.fadeOnClose = false;
					dialog.setMessage("An update is available!\nUpdate now?");
					dialog.setYesCallback(new Message(dialog, Severity.NETWORK, "update"));
					Engine.root.add(dialog);
					Engine.root.refresh();
					return;
				}
			}
		}
	}
	
	private static void loadMusic(String name) {
		String path = name + ".ogg";
		Log.info("Attempting to load external music file " + path);
		try {
			Music music = Gdx.audio.newMusic(Gdx.files.local(path));
			Asset.register(name, AssetType.MUSIC, music);
			if(Log.verbose || Engine.platform == Platform.DESKTOP) {
				Log.write(LogLevel.MINOR, "Loaded music asset: " + name);
			}
		} catch(Exception e) {
			if(Log.verbose || Engine.platform == Platform.DESKTOP) {
				Log.write(LogLevel.MAJOR, "Failed to load music asset: " + name);
				Log.info(ErrorInfo.describe(e));
			}
			Asset.register(name, AssetType.MUSIC, null).markBad();
		}
	}
	
	private static void loadSfx(String name) {
		String path = name + ".ogg";
		Log.info("Attempting to load external sfx file " + path);
		try {
			Sound sound = Gdx.audio.newSound(Gdx.files.local(path));
			Asset.register(name, AssetType.SFX, sound);
			if(Log.verbose || Engine.platform == Platform.DESKTOP) {
				Log.write(LogLevel.MINOR, "Loaded sfx asset: " + name);
			}
		} catch(Exception e) {
			if(Log.verbose || Engine.platform == Platform.DESKTOP) {
				Log.write(LogLevel.MAJOR, "Failed to load sfx asset: " + name);
			}
			Asset.register(name, AssetType.MUSIC, null).markBad();
		}
	}
	
	private static void releaseAssets() {}
	
	@Override
	public final void handleEvent(Message msg) {
		if(msg.type == Severity.GAME) {
			if(msg.name.equals("delayed_init")) {
				buildTitleScreen();
				msg.consume();
			} else if(msg.name.equals("game_preload")) {
				SceneManager.changeScene(new TitleScene(), true);
			}
		}
		
		if(msg.type == Severity.GAME) {
			if(msg.name.equals("show_stuff")) {
				msg.consume();
			} else if(msg.name.equals("goto_gameplay")) {
				GameplayScene.levelName = "dat/lvl/the_level";
				SceneManager.changeScene(new GameplayScene(), false);
				msg.consume();
			} else if(msg.name.equals("logo_animation_finish")) {
				Engine.root.find("press_enter").isInvisible = false;
				msg.consume();
			}
		}
		
		if(initialized) {
			if((msg.type == Severity.GUI) && msg.source.name.equals("website")) {
				if(msg.name.equals("press")) {
					Engine.browser.openUrl("http://studio.example");
					msg.consume();
				} else if(msg.name.equals("rollover")) {
					((DrawableObject)msg.source).color.setColor(1f, 1f, 0f, 1f);
					msg.consume();
				} else if(msg.name.equals("rollout")) {
					((DrawableObject)msg.source).color.setColor(1f, 1f, 1f, 1f);
					msg.consume();
				}
			}
			if(msg.type == Severity.KEYBOARD) {
				if(msg.name.equals("enter_up")) {
					GameplayScene.levelName = "dat/lvl/the_level";
					SceneManager.changeScene(new GameplayScene(), false);
					msg.consume();
				}
				if(msg.name.equals("escape_up")) {
					Engine.exit();
				}
			}
		}
	}
}
