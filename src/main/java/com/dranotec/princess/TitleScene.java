/*
 * Runs the title screen. On first entry it queues level art, starts a thread loading the first
 * level and shows a studio logo splash. Once the logo is ready, it registers the music and sound
 * effects, builds an animated title with a prompt and a link label, and checks for updates.
 * handleEvent builds the title on delayed_init, starts gameplay on goto_gameplay or enter, and
 * takes GUI and keyboard input only once the title is built.
 */
package com.dranotec.princess;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.dranotec.core.Stage;
import com.dranotec.core.Engine;
import com.dranotec.engine.Platform;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.FpsCounter;
import com.dranotec.core.Log;
import com.dranotec.core.LogLevel;
import com.dranotec.core.Scene;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.TextLabel;
import com.dranotec.core.HorizontalAlign;
import com.dranotec.core.VerticalAlign;
import com.dranotec.engine.LoadThread;
import com.dranotec.core.Trigger;
import com.dranotec.core.FinishPolicy;
import com.dranotec.core.HandlePolicy;
import com.dranotec.core.Scope;
import com.dranotec.core.FinishPolicy2;
import com.dranotec.core.EasingType;
import com.dranotec.demonshymn.StudioLogoScene;
import com.dranotec.core.AssetType;
import com.dranotec.core.CButton;
import com.dranotec.core.Asset;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.DataFiles;
import com.dranotec.demonshymn.DialogYesNo;

public final class TitleScene extends Scene {
	/**
	 * Static, so the music and sound effects are registered only once per process, even when the
	 * title scene is rebuilt.
	 */
	private static boolean assetsLoaded = false;
	private DrawableObject backdrop;
	/**
	 * Static, so the update check runs once per process.
	 */
	private static boolean updateChecked = false;
	/**
	 * initialized gates input handling in handleEvent until buildTitleScreen has run.
	 */
	private boolean initialized, ready;
	
	public TitleScene() {
		super("SceneTitle");
		persistsBetweenScenes = true;
		initialized = false;
		clearColor.setColor(0, 0, 0, 1);
	}
	
	@Override
	public final void initialize() {
		super.initialize();
		// Camera 1 is the fixed 1920x1080 view that the gameplay HUD layer at z 200 draws through.
		Engine.setCamera(1, new Stage("hud_cam", 1920f, 1080f));
	}
	
	@Override
	public final void onEnter() {
		SoundPlayer.setMasterVolume(1f);
		// The FPS counter is created once and hidden; later entries find it by name.
		if(Engine.stage.find("fps_counter") == null) {
			FpsCounter label = new FpsCounter(Asset.load("fnt/xolonium"));
			label.scale.set(0.5f, 0.5f);
			Engine.stage.add(label);
			label.invisible = true;
		}
		// If the splash has finished, the title is built at once. Otherwise level art is queued
		// and the first level starts loading on a LoadThread, which GameplayScene.initialize later
		// polls.
		if(StudioLogoScene.logoReady) {
			buildTitleScreen();
		} else {
			// Multithreaded loading
			Asset.load("gfx/tiles/terrain");
			Asset.load("gfx/tiles/terrainBottomLeft");
			Asset.load("gfx/tiles/terrainBottomRight");
			Asset.load("gfx/tiles/terrainMossBottom");
			Asset.load("gfx/tiles/terrainMossLeft");
			Asset.load("gfx/tiles/terrainMossRight");
			Asset.load("gfx/tiles/terrainMossTop");
			Asset.load("gfx/tiles/terrainTopLeft");
			Asset.load("gfx/tiles/terrainTopRight");
			Asset.load("gfx/bg/rockTileBG");
			Asset.load("gfx/actor/bat");
			Asset.load("gfx/actor/zombie");
			Asset.load("gfx/actor/princess/idle");
			Asset.load("gfx/objects/spikes");
			Asset.load("gfx/actor/rock");
			Asset.load("gfx/objects/door");
			LoadThread loadLevel = new LoadThread("dat/lvl/the_level");
			loadLevel.start();
			StudioLogoScene splash = new StudioLogoScene("utglogo");
			Engine.stage.add(splash);
		}
	}
	
	@Override
	public final void onExit() {
		
	}
	
	private void buildTitleScreen() {
		initialized = true;
		// Sets initialized first so handleEvent accepts input, and stops any earlier music before
		// the title track.
		SoundPlayer.stopAll();
		if(!assetsLoaded) {
			assetsLoaded = true;
			// Failed loads below register a null asset marked for reload instead of throwing, and
			// these two settings apply alongside that.
			Engine.addIgnoredError("bad_sound_asset");
			SoundPlayer.unlimitedRetries = true;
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
		SoundPlayer.play2(SoundPlayer.create("title_bgm", Asset.load("sound/title_bgm")));
		// Clearing this makes the next GameplayScene build a fresh HUD instead of carrying over
		// player health.
		UiHelper.hud = null;
		// Background
		DrawableObject background = DrawableObject.obtain("bg");
		background.graphics.setAsset(Asset.load("gfx/ui/logo/bg"));
		background.location.set(0f, 0f, -100f);
		background.color.setColor(1f, 1f, 1f, 0f);
		background.color.tweenTo(1f, 1f, 1f, 1f, 5f, EasingType.EXPOOUT);
		Engine.stage.add(background);
		// Main logo
		LogoScene logo = new LogoScene();
		logo.resetSubtitle();
		logo.scale.set(2f, 2f);
		// The logo starts at double size above the view's top edge and eases down to normal size
		// at the centre over 2 seconds.
		logo.scale.tweenTo(1f, 1f, 2f, EasingType.EXPOOUT);
		logo.location.set(0f, Engine.mainCamera.getMaxY() + logo.getScaledHeight() / 2f);
		logo.location.tweenTo(0f, 0f, logo.location.getZ(), 2f, EasingType.EXPOOUT);
		// At its first arrival, move_up sends the logo to one third of the view height above the
		// camera's minimum y and enables finish, so the second arrival fires finish.
		Trigger moveUpTrigger = new Trigger("move_up", new Event(logo, EventType.GAME, "reached_target_location"), new Event[]{
				new Event(logo, EventType.GAME, "location.tweenTo", new Object[]{0f, Engine.mainCamera.getMinY() + Engine.mainCamera.getScaledHeight() / 3f, logo.location.getZ(), 2f, EasingType.HERMITE}),
				new Event(logo, EventType.GAME, "enable_trigger", "finish")
		}, Scope.LOCAL);
		moveUpTrigger.finishPolicy = FinishPolicy.TOGGLE;
		moveUpTrigger.handlePolicy = HandlePolicy.CATCH;
		logo.addTrigger(moveUpTrigger);
		// finish starts disabled until move_up enables it, then sends show_stuff to this scene and
		// title_finish to the logo.
		Trigger finishTrigger = new Trigger("finish", new Event(logo, EventType.GAME, "reached_target_location"), new Event[]{
				new Event(this, EventType.GAME, "show_stuff"),
				new Event(logo, EventType.GAME, "title_finish")
		}, Scope.TARGET);
		finishTrigger.enabled = false;
		logo.addTrigger(finishTrigger);
		Engine.stage.add(logo);
		// Version
		TextLabel version = new TextLabel("version", Asset.load("fnt/default_sys"));
		version.setText("Version " + DataFiles.objectCache.getVersion());
		version.setAlignment(HorizontalAlign.LEFT, VerticalAlign.BOTTOM);
		// Minus half the view width and plus half the view height, with left-bottom alignment,
		// puts the label at that corner of the view.
		version.location.set(-Engine.mainCamera.getScaledWidth() / 2f, Engine.mainCamera.getScaledHeight() / 2f);
		version.scale.set(0.75f, 0.75f);
		Engine.stage.add(version);
		// Website button
		TextLabel website = new TextLabel("website", Asset.load("fnt/default_sys"));
		website.setText("Click here to check out more of our stuff at studio.example!");
		website.scale.set(0.75f, 0.75f);
		website.location.set(Engine.mainCamera.getScaledWidth() / 2f - website.getScaledWidth() / 2f, Engine.mainCamera.getScaledHeight() / 2f - website.getScaledHeight() / 2f);
		// The attached CButton lets this label send the GUI press, rollover and rollout events
		// that handleEvent matches by the name website.
		website.addChild(CButton.instance());
		((CButton)website.getChildNamed("CButton")).enable();
		Engine.stage.add(website);
		// Press enter prompt
		DrawableObject pressEnter = DrawableObject.obtain("press_enter");
		pressEnter.graphics.setAsset(Asset.load("gfx/ui/press_enter"));
		pressEnter.location.set(0f, 350f);
		pressEnter.color.setColor(1f, 1f, 1f, 0f);
		pressEnter.color.tweenTo(1f, 1f, 1f, 1f, 0.5f, EasingType.HERMITE);
		// The prompt fades in over 0.5 seconds with a REVERSE finish policy and stays invisible
		// until logo_animation_finish arrives.
		pressEnter.color.tween.finishPolicy = FinishPolicy2.REVERSE;
		pressEnter.invisible = true;
		Engine.stage.add(pressEnter);
		if(!updateChecked) {
			updateChecked = true;
			// When Engine.dirtyUpdate is set, the update event is raised directly. Otherwise the
			// check runs with deferral on, and only a found update turns deferral off and shows a
			// yes/no dialog whose yes raises the same event.
			if(Engine.dirtyUpdate) {
				Engine.handleEvent(new Event(null, EventType.NETWORK, "update"));
			} else {
				Engine.updateDeferred = false;
				Engine.deferUpdate = true;
				Engine.checkForUpdates();
				if(Engine.updateAvailable) {
					Engine.deferUpdate = false;
					DialogYesNo dialog = new DialogYesNo("update_dialog");
					dialog.fadeEnabled = false;
					dialog.setText("An update is available!\nUpdate now?");
					dialog.setOnYes(new Event(dialog, EventType.NETWORK, "update"));
					Engine.stage.add(dialog);
					Engine.stage.flushQueues();
					return;
				}
			}
		}
	}
	
	/**
	 * Opens name.ogg from local storage as libGDX Music and registers it under name. On any
	 * exception the name gets a null asset marked for reload, so Asset.load(name).isNeedsReload()
	 * reports the failure. Logging happens only when echo is on or on desktop.
	 */
	private static void loadMusic(String name) {
		String path = name + ".ogg";
		Log.log("Attempting to load external music file " + path);
		try {
			Music music = Gdx.audio.newMusic(Gdx.files.local(path));
			Asset.registerManual(name, AssetType.MUSIC, music);
			if(Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
				Log.log(LogLevel.MINOR, "Loaded music asset: " + name);
			}
		} catch(Exception e) {
			if(Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
				Log.log(LogLevel.MAJOR, "Failed to load music asset: " + name);
				Log.log(ErrorInfo.stackTraceToString(e));
			}
			Asset.registerManual(name, AssetType.MUSIC, null).markNeedsReload();
		}
	}
	
	/**
	 * Works like loadMusic but loads a libGDX Sound, which is held in memory; a failure logs only
	 * the asset name.
	 */
	private static void loadSfx(String name) {
		String path = name + ".ogg";
		Log.log("Attempting to load external sfx file " + path);
		try {
			Sound sound = Gdx.audio.newSound(Gdx.files.local(path));
			Asset.registerManual(name, AssetType.SFX, sound);
			if(Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
				Log.log(LogLevel.MINOR, "Loaded sfx asset: " + name);
			}
		} catch(Exception e) {
			if(Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
				Log.log(LogLevel.MAJOR, "Failed to load sfx asset: " + name);
			}
			Asset.registerManual(name, AssetType.SFX, null).markNeedsReload();
		}
	}
	
	private static void releaseAssets() {}
	
	@Override
	public final void handleEvent(Event msg) {
		if(msg.type == EventType.GAME) {
			// game_preload starts a transition to a fresh TitleScene and is left unconsumed.
			if(msg.message.equals("delayed_init")) {
				buildTitleScreen();
				msg.cancel();
			} else if(msg.message.equals("game_preload")) {
				UiHelper.runTransition(new TitleScene(), true);
			}
		}
		
		if(msg.type == EventType.GAME) {
			// show_stuff is only consumed; goto_gameplay, like the enter key below, sets the first
			// level before the transition, since GameplayScene.initialize reads levelName.
			if(msg.message.equals("show_stuff")) {
				msg.cancel();
			} else if(msg.message.equals("goto_gameplay")) {
				GameplayScene.levelName = "dat/lvl/the_level";
				UiHelper.runTransition(new GameplayScene(), false);
				msg.cancel();
			} else if(msg.message.equals("logo_animation_finish")) {
				Engine.stage.find("press_enter").invisible = false;
				msg.cancel();
			}
		}
		
		// Before buildTitleScreen runs, the website label and keys do nothing.
		if(initialized) {
			if((msg.type == EventType.GUI) && msg.source.name.equals("website")) {
				// A press opens the studio website, rollover turns the label yellow and rollout
				// restores white.
				if(msg.message.equals("press")) {
					Engine.engineFiles.openUrl("http://studio.example");
					msg.cancel();
				} else if(msg.message.equals("rollover")) {
					((DrawableObject)msg.source).color.setColor(1f, 1f, 0f, 1f);
					msg.cancel();
				} else if(msg.message.equals("rollout")) {
					((DrawableObject)msg.source).color.setColor(1f, 1f, 1f, 1f);
					msg.cancel();
				}
			}
			if(msg.type == EventType.KEYBOARD) {
				if(msg.message.equals("enter_up")) {
					GameplayScene.levelName = "dat/lvl/the_level";
					UiHelper.runTransition(new GameplayScene(), false);
					msg.cancel();
				}
				// escape_up shuts down but, unlike enter_up, is not consumed.
				if(msg.message.equals("escape_up")) {
					Engine.shutdown();
				}
			}
		}
	}
}
