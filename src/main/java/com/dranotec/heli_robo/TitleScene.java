/*
 * Runs the game's title scene: entering it sets up the display and a hidden FPS counter, then
 * either shows the studio logo scene or builds the title screen straight away. buildTitleScreen
 * registers every music and sound file once per process, draws the animated logo frame and loads a
 * small playable title level. It also moves the level's tutorial label onto the player, queues the
 * notice dialogs and may check for updates. handleEvent changes that tutorial text as the player
 * flies through trigger areas or picks a control type, and starts the transition into gameplay.
 * Website, keyboard and controller input is handled only once the title screen has been built.
 */
package com.dranotec.heli_robo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.dranotec.core.Asset;
import com.dranotec.core.AssetType;
import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.CButton;
import com.dranotec.core.ReleaseStage;
import com.dranotec.core.Engine;
import com.dranotec.core.DataFiles;
import com.dranotec.core.Display;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.FpsCounter;
import com.dranotec.core.HorizontalAlign;
import com.dranotec.engine.Line;
import com.dranotec.engine.LoadThread;
import com.dranotec.core.Log;
import com.dranotec.core.LogLevel;
import com.dranotec.demonshymn.StudioLogoScene;
import com.dranotec.core.FinishPolicy2;
import com.dranotec.core.MatchMode;
import com.dranotec.engine.Platform;
import com.dranotec.core.Stage;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.core.Scope;
import com.dranotec.core.Scene;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.TextLabel;
import com.dranotec.core.Trigger;
import com.dranotec.core.VerticalAlign;
import com.dranotec.a.spatial.CollisionInfo;

public final class TitleScene extends Scene {
	private DrawableObject titleBackground;
	/**
	 * Set only by buildTitleScreen; until then handleEvent ignores GUI, keyboard and controller
	 * events.
	 */
	private boolean titleActive;

	/**
	 * Both flags are static, so they outlive each TitleScene instance; game_preload creates a
	 * fresh instance and these steps are not repeated.
	 */
	private static boolean updateChecked = false;
	private static boolean assetsLoaded = false;
	private boolean introDone;

	public TitleScene() {
		super("SceneTitle");
		autoStart = true;
		titleActive = false;
		clearColor.setColor(0, 0, 0, 1);
	}

	@Override
	public final void initialize() {
		super.initialize();
		// Installs a fixed 1920x1080 stage as camera 1 alongside the main camera.
		Engine.setCamera(1, new Stage("hud_cam", 1920, 1080));
	}

	@Override
	public final void onEnter() {
		Log.level = LogLevel.MINOR;
		Display.setResolution(Display.getDesktopWidth(), Display.getDesktopHeight(), true);
		SoundPlayer.setMasterVolume(1);

		// find returns null when nothing has that name, so re-entering the scene never adds a
		// second counter.
		if (Engine.stage.find("fps_counter") == null) {
			FpsCounter fps = new FpsCounter(Asset.load("fnt/xolonium"));
			fps.scale.set(0.5f, 0.5f);
			Engine.stage.add(fps);
			fps.invisible = true;
		}

		// While the studio logo has not finished, only the logo scene is added here; the title
		// screen is built later, and the delayed_init branch of handleEvent also calls
		// buildTitleScreen.
		if (!StudioLogoScene.logoReady) {
			StudioLogoScene logo = new StudioLogoScene("utglogo");
			Engine.stage.add(logo);
		} else {
			buildTitleScreen();
		}
	}

	@Override
	public final void onExit() {

	}

	private void buildTitleScreen() {
		titleActive = true;
		SoundPlayer.stopAll();

		// Runs once per process; each call below registers its asset under the path without
		// extension, even when loading fails.
		if (!assetsLoaded) {
			assetsLoaded = true;

			Engine.addIgnoredError("bad_sound_asset");
			SoundPlayer.unlimitedRetries = true;
			loadMusicFile("sound/title_bgm");
			loadMusicFile("sound/gameplay_peace_bgm");
			loadMusicFile("sound/gameplay_panic_bgm");
			loadMusicFile("sound/suspicious_bgm");
			loadMusicFile("sound/boss_bgm");
			loadMusicFile("sound/game_over_bgm");
			loadMusicFile("sound/credits_bgm");

			loadSoundFile("sound/retry");
			loadSoundFile("sound/player_attack");
			loadSoundFile("sound/player_hurt");
			loadSoundFile("sound/player_jump");
			loadSoundFile("sound/player_land");
			loadSoundFile("sound/player_die");
			loadSoundFile("sound/rock_move");
			loadSoundFile("sound/spike_impale");
			loadSoundFile("sound/zombie_move");
			loadSoundFile("sound/zombie_hurt");
			loadSoundFile("sound/bat_move");
			loadSoundFile("sound/enemy_die");
			loadSoundFile("sound/dramatic_sting");
			loadSoundFile("sound/princess_found");
			loadSoundFile("sound/princess_hurt");
			loadSoundFile("sound/princess_attack");
			loadSoundFile("sound/princess_die");
			loadSoundFile("sound/explosion");
			loadSoundFile("sound/coin_collect");
			loadSoundFile("sound/heart_collect");
			loadSoundFile("sound/shutter_close");
		}

		// Asset.load resolves the manually registered "sound/title_bgm", which holds null and is
		// marked for reload if its file failed to load.
		SoundPlayer.play2(SoundPlayer.create("title_bgm", Asset.load("sound/title_bgm")));

		// Input is reset to keyboard on every build; set_control_type later replaces it with the
		// player's choice.
		LevelLoader.inputSource = null;
		LevelLoader.inputType = InputType.KEYBOARD;

		DrawableObject bg = DrawableObject.obtain("bg");
		bg.graphics.setAsset(Asset.load("gfx/ui/logo/bg"));
		bg.location.set(0, 0, -100);
		bg.color.setColor(1, 1, 1, 0);
		// Background starts fully transparent and fades to opaque over 5.
		bg.color.tweenTo(1, 1, 1, 1, 5, EasingType.EXPOOUT);
		Engine.stage.add(bg);

		TextLabel logo = new TextLabel("logo", Asset.load("fnt/default_ui"));
		logo.setText("Atmocopter");
		logo.scale.set(0.9f, 0.9f);
		Engine.stage.add(logo);

		TextLabel subLogo = new TextLabel("subtitle", Asset.load("fnt/default_ui"));
		subLogo.setText("Project");
		subLogo.scale.set(0.25f, 0.25f);
		// Puts the subtitle's centre half its width in from the logo's left edge, so their left
		// edges line up, and 10 below the logo's top edge less half the subtitle height.
		subLogo.location.set(logo.getMinX() + subLogo.getScaledWidth() / 2, logo.getMaxY() - subLogo.getScaledHeight() / 2 - 10);
		Engine.stage.add(subLogo);

		// Frame corners sit 10 outside the subtitle's left edge and the logo's right edge; e.g. a
		// subtitle minX of -300 gives left = -310.
		float left = subLogo.getMinX() - 10;
		float top = subLogo.getMaxY() - 10;
		float right = logo.getMaxX() + 10;
		float bottom = logo.getMinY() + 10;

		// Each edge starts as a zero-length line at one corner and tweens its end to the next
		// corner over 2, going top, right, bottom, then left, so the frame draws itself; z 2000
		// keeps it above the other objects.
		Line line = Line.create(left, top, left, top);
		line.location.set(0, 0, 2000);
		line.end.tweenTo(right, top, 0, 2, EasingType.EASEOUT);
		line.thickness = 2;
		Engine.stage.add(line);

		line = Line.create(right, top, right, top);
		line.location.set(0, 0, 2000);
		line.end.tweenTo(right, bottom, 0, 2, EasingType.EASEOUT);
		line.thickness = 2;
		Engine.stage.add(line);

		line = Line.create(right, bottom, right, bottom);
		line.location.set(0, 0, 2000);
		line.end.tweenTo(left, bottom, 0, 2, EasingType.EASEOUT);
		line.thickness = 2;
		Engine.stage.add(line);

		line = Line.create(left, bottom, left, bottom);
		line.location.set(0, 0, 2000);
		line.end.tweenTo(left, top, 0, 2, EasingType.EASEOUT);
		line.thickness = 2;
		Engine.stage.add(line);

		// Two rules 5 above and 5 below the subtitle's centre line run in opposite directions over
		// 3, from 10 right of the subtitle to 10 inside the frame.
		line = Line.create(subLogo.getMaxX() + 10, subLogo.location.getY() - 5, subLogo.getMaxX() + 10, subLogo.location.getY() - 5);
		line.location.set(0, 0, 2000);
		line.end.tweenTo(right - 10, subLogo.location.getY() - 5, 0, 3, EasingType.EASEOUT);
		line.thickness = 2;
		Engine.stage.add(line);

		line = Line.create(right - 10, subLogo.location.getY() + 5, right - 10, subLogo.location.getY() + 5);
		line.location.set(0, 0, 2000);
		line.end.tweenTo(subLogo.getMaxX() + 10, subLogo.location.getY() + 5, 0, 3, EasingType.EASEOUT);
		line.thickness = 2;
		Engine.stage.add(line);

		// The level asset is loaded and collision set up before loadLevel reads it; level0, which
		// both gameplay branches use, is then preloaded on a LoadThread.
		Asset.load("dat/lvl/title_level2");
		LevelLoader.setupCollision();
		LevelLoader.loadLevel("dat/lvl/title_level2");
		Engine.mainCamera.reset();
		LoadThread lt = new LoadThread("dat/lvl/level0");
		lt.start();

		SoundPlayer.play2(SoundPlayer.create("main", Asset.load("snd/music/main")));

		// An extra object at y -15 carries a box collider sized to the frame's width and height
		// and joins the "terrain" group.
		DrawableObject terrainDummy = DrawableObject.obtain("terrain_dummy");
		terrainDummy.location.translate(0, -15);
		Engine.stage.add(terrainDummy);
		Engine.stage.flushQueues();

		BoundingBoxComponent cbb = new BoundingBoxComponent("terrain_cbb");
		cbb.setShape(Shape.create(ShapeType.BOX, 0.5f));
		cbb.lockToDimensions = false;
		cbb.getShape().scale.set(right - left, bottom - top);
		cbb.getShape().setSize(right - left, bottom - top);
		terrainDummy.addChild(cbb);
		CollisionRegistry.addObjectToGroup("terrain", cbb);

		// Move the level's "text" widget onto the player so it follows it
		TextLabel txt = (TextLabel) Engine.stage.find("text");
		// With disposal off, the flushed removal takes the label off the stage without disposing
		// it; the flag is restored so it is disposed once removed from the player.
		txt.disposeOnRemove = false;
		Engine.stage.removeObject(txt);
		Engine.stage.flushQueues();
		txt.disposeOnRemove = true;
		txt.location.set(0, 0);
		txt.origin.set(0, 64);
		txt.rotation.nodeLink = null;
		// Scale pulses between its size and 1.2 because the tween reverses when it finishes.
		txt.scale.tweenTo(1.2f, 1.2f, 0.5f, EasingType.HERMITE);
		txt.scale.tween.finishPolicy = FinishPolicy2.REVERSE;
		Engine.stage.find("player").embed(txt);
		// The label stays frozen and hidden until any save_meter_done game event fires the local
		// "show" trigger, which re-enables stepping and shows it.
		txt.stepEnabled = false;
		txt.invisible = true;
		txt.addTrigger(new Trigger("show", new Event(null, EventType.GAME, "save_meter_done"), new Event[] {
			new Event(txt, EventType.GAME, "set_step_enabled", true),
			new Event(txt, EventType.GAME, "set_is_invisible", false)
		}, Scope.LOCAL));
		txt.getTrigger("show").matchMode = MatchMode.ANY;
		Event.register(txt, EventType.GAME);

		// The level's "start" object is kept transparent until the player reaches
		// text_change_area_2.
		Engine.stage.find("start").color.setColor(1, 1, 1, 0);

		DialogOk d2 = new DialogOk("dialog");

		d2.setText("NOTICE:\nThis is a demo, not a finished product.\nMany things will change before the final release.");
		Engine.stage.add(d2);

		// A yes/no dialog is queued behind the demo notice dialog.
		d2.pushDialog(new DialogYesNo("dialog"));

		TextLabel version = new TextLabel("version", Asset.load("fnt/default_sys"));
		// Release builds show only the version, e.g. "Version 1.0"; other stages add the stage and
		// build, e.g. "Version 1.0 <stage> Build 7".
		if (DataFiles.objectCache.getReleaseStage() == ReleaseStage.RELEASE) {
			version.setText("Version " + DataFiles.objectCache.getVersion());
		} else {
			version.setText("Version " + DataFiles.objectCache.getVersion() + " " + DataFiles.objectCache.getReleaseStage() + " Build " + DataFiles.objectCache.getBuild());
		}
		version.setAlignment(HorizontalAlign.LEFT, VerticalAlign.BOTTOM);
		// Anchored left and bottom at the camera's left edge and half its height, on layer 999.
		version.location.set(-Engine.mainCamera.getScaledWidth() / 2, Engine.mainCamera.getScaledHeight() / 2, 999);
		version.scale.set(0.75f, 0.75f);
		Engine.stage.add(version);

		TextLabel website = new TextLabel("website", Asset.load("fnt/default_sys"));
		website.setText("Click here to check out more of our stuff at studio.example!");
		website.scale.set(0.75f, 0.75f);
		// Ends at the camera's right edge: with a scaled width of 1920 and a label 600 wide, x =
		// 960 - 300 = 660.
		website.location.set(Engine.mainCamera.getScaledWidth() / 2 - website.getScaledWidth() / 2, Engine.mainCamera.getScaledHeight() / 2 - website.getScaledHeight() / 2, 999);
		website.addChild(CButton.instance());
		CButton button = (CButton)website.getChildNamed("CButton");
		// Global events let the button's press, rollover and rollout reach this scene's GUI branch
		// with the label as source.
		button.throwGlobalEvents = true;
		Engine.stage.add(website);

		// Runs at most once per process; with dirtyUpdate set, the update event is raised at once,
		// without asking.
		if (!updateChecked) {
			updateChecked = true;

			if (!Engine.dirtyUpdate) {
				Engine.updateDeferred = false;
				Engine.deferUpdate = true;
				// The check runs with deferUpdate on; only when an update is found is it cleared
				// and a dialog added whose Yes raises a NETWORK "update" event.
				Engine.checkForUpdates();
				if (Engine.updateAvailable) {
					Engine.deferUpdate = false;
					com.dranotec.demonshymn.DialogYesNo d = new com.dranotec.demonshymn.DialogYesNo("update_dialog");
					d.fadeEnabled = false;
					d.setText("An update is available!\nUpdate now?");
					d.setOnYes(new Event(d, EventType.NETWORK, "update"));
					Engine.stage.add(d);
					Engine.stage.flushQueues();
				}
			} else {
				Engine.handleEvent(new Event(null, EventType.NETWORK, "update"));
			}
		}
	}

	/**
	 * Reads path + ".ogg" from local storage and registers it under the bare path; on any
	 * exception a null entry marked for reload is registered instead, so later lookups by that
	 * name still find an asset. Messages are logged only with echo on or on desktop.
	 */
	private static void loadMusicFile(final String path) {
		String fullPath = path + ".ogg";
		Log.log("Attempting to load external music file " + fullPath);
		try {
			final Music file = Gdx.audio.newMusic(Gdx.files.local(fullPath));
			Asset.registerManual(path, AssetType.MUSIC, file);
			if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
				Log.log(LogLevel.MINOR, "Loaded music asset: " + path);
			}
		} catch (Exception e) {
			if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
				Log.log(LogLevel.MAJOR, "Failed to load music asset: " + path);
				Log.log(ErrorInfo.stackTraceToString(e));
			}
			Asset.registerManual(path, AssetType.MUSIC, null).markNeedsReload();
		}
	}

	/**
	 * Same flow as loadMusicFile for SFX assets, except that a failure logs no stack trace.
	 */
	private static void loadSoundFile(final String path) {
		String fullPath = path + ".ogg";
		Log.log("Attempting to load external sfx file " + fullPath);
		try {
			final Sound file = Gdx.audio.newSound(Gdx.files.local(fullPath));
			Asset.registerManual(path, AssetType.SFX, file);
			if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
				Log.log(LogLevel.MINOR, "Loaded sfx asset: " + path);
			}
		} catch (Exception e) {
			if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
				Log.log(LogLevel.MAJOR, "Failed to load sfx asset: " + path);
			}
			Asset.registerManual(path, AssetType.SFX, null).markNeedsReload();
		}
	}

	private static void clearTriggers() {
	}

	@Override
	public final void handleEvent(Event event) {
		// Game events come first; each handled message cancels the event, except game_preload,
		// which restarts this scene via a transition.
		if (event.type == EventType.GAME) {
			if (event.message.equals("delayed_init")) {
				buildTitleScreen();
				event.cancel();
			} else if (event.message.equals("game_preload")) {
				LevelLoader.runTransition(new TitleScene(), true);
			} else if (event.message.equals("actor_cbb_collision")) {
				// The player is always passed as first, so the check below is met whenever find
				// returns the same object both times; the event source is the area touched.
				CollisionInfo info = new CollisionInfo(Engine.stage.find("player"), (DrawableObject) event.source, null, null);
				if (info.first == Engine.stage.find("player")) {
					if (info.second.name.equals("text_change_area_1")) {
						// Killing the area makes each tutorial text change happen only once.
						info.second.kill();
						TextLabel txt = (TextLabel)Engine.stage.find("player").findEmbedded("text");
						switch (LevelLoader.inputType) {
							case KEYBOARD:
								txt.setText("Use left/right arrows while holding up\nto steer.");
								break;
							case CONTROLLER:
								txt.setText("Use left stick while holding R2 to steer.");
								break;
							case MOUSE:
								txt.setText("Click and hold to the left or right\nof your robot to steer.");
								break;
							case TOUCH:
								txt.setText("Tap + hold to the left or right\nof your robot to steer.");
								break;
						}
						event.cancel();
					} else if (info.second.name.equals("text_change_area_2")) {
						info.second.kill();
						TextLabel txt = (TextLabel)Engine.stage.find("player").findEmbedded("text");
						switch (LevelLoader.inputType) {
							case KEYBOARD:
								txt.setText("Hold spacebar to open your arms, release to close.\nYou can pick things up.");
								break;
							case CONTROLLER:
								txt.setText("Hold L2 to open your arms, release to close.\nYou can pick things up.");
								break;
							case MOUSE:
								txt.setText("Click below your robot to open the arms, click again to close.\nYou can pick things up.");
								break;
							case TOUCH:
								txt.setText("Tap below your robot to open the arms, tap again to close.\nYou can pick things up.");
								break;
						}
						// After the last tip, the text fades out over 15 while "start" fades in
						// over 10.
						txt.color.tweenTo(1, 1, 1, 0, 15, EasingType.EASEIN);
						Engine.stage.find("start").color.tweenTo(1, 1, 1, 1, 10, EasingType.EASEIN);
						event.cancel();
					}
				}
			}
		}

		// A separate block, so the messages here are checked even after the block above has run.
		if (event.type == EventType.GAME) {
			if (event.message.equals("show_stuff")) {
				event.cancel();
			} else if (event.message.equals("goto_gameplay")) {
				GameplayScene.levelName = "dat/lvl/level0";
				LevelLoader.runTransition(new GameplayScene(), false);
				event.cancel();
			} else if (event.message.equals("logo_animation_finish")) {
				Engine.stage.find("press_enter").invisible = false;
				event.cancel();
			} else if (event.message.equals("switch_press")) {
				GameplayScene.levelName = "dat/lvl/level0";
				LevelLoader.runTransition(new GameplayScene(), false);
				event.cancel();
			} else if (event.message.equals("set_control_type")) {
				// event.data must be an InputType; mouse and touch also switch the cursor between
				// system and hidden.
				LevelLoader.inputType = (InputType)event.data;
				TextLabel txt = (TextLabel)Engine.stage.find("player").findEmbedded("text");
				switch (LevelLoader.inputType) {
					case KEYBOARD:
						txt.setText("Use up arrow to fly.");
						break;
					case CONTROLLER:
						txt.setText("Use R2 to fly.");
						break;
					case MOUSE:
						txt.setText("Click and hold above your robot to fly up.");
						Display.useSystemCursor();
						break;
					case TOUCH:
						txt.setText("Tap + hold above your robot to fly up.");
						Display.hideCursor();
						break;
				}
				event.cancel();
			}
		}

		// Only after buildTitleScreen: the website label opens the studio site and highlights
		// yellow on rollover, Escape shuts down, and Enter and controller Start are just consumed.
		if (titleActive) {
			if (event.type == EventType.GUI) {
				if (event.source.name.equals("website")) {
					if (event.message.equals("press")) {
						Engine.engineFiles.openUrl("http://studio.example");
						event.cancel();
					} else if (event.message.equals("rollover")) {
						((DrawableObject) event.source).color.setColor(1, 1, 0, 1);
						event.cancel();
					} else if (event.message.equals("rollout")) {
						((DrawableObject) event.source).color.setColor(1, 1, 1, 1);
						event.cancel();
					}
				}
			}

			if (event.type == EventType.KEYBOARD) {
				if (event.message.equals("enter_up")) {
					event.cancel();
				}

				if (event.message.equals("escape_up")) {
					Engine.shutdown();
				}
			}

			if (event.type == EventType.CONTROLLER) {
				if (event.message.equals("start_up")) {
					event.cancel();
				}
			}
		}
	}
}
