package com.dranotec.heli_robo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.dranotec.engine.Asset;
import com.dranotec.engine.AssetType;
import com.dranotec.engine.BoundingBox;
import com.dranotec.engine.ButtonWidget;
import com.dranotec.engine.BuildType;
import com.dranotec.engine.Core;
import com.dranotec.engine.DataFile;
import com.dranotec.engine.DisplayManager;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Easing;
import com.dranotec.engine.ErrorInfo;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.FpsCounter;
import com.dranotec.engine.HorizontalAlign;
import com.dranotec.engine.Line;
import com.dranotec.engine.LoadThread;
import com.dranotec.engine.Log;
import com.dranotec.engine.LogLevel;
import com.dranotec.engine.LogoScene;
import com.dranotec.engine.LoopMode;
import com.dranotec.engine.MatchMode;
import com.dranotec.engine.Platform;
import com.dranotec.engine.RenderContext;
import com.dranotec.engine.SceneNode;
import com.dranotec.engine.Scope;
import com.dranotec.engine.Screen;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.engine.SoundInstance;
import com.dranotec.engine.TagReader;
import com.dranotec.engine.TextWidget;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.VerticalAlign;
import com.dranotec.a.spatial.CollisionInfo;

public final class TitleScene extends Screen {
	private DrawableObject titleBackground;
	private boolean titleActive;

	private static boolean updateChecked = false;
	private static boolean assetsLoaded = false;
	private boolean introDone;

	public TitleScene() {
		super("SceneTitle");
		startImmediately = true;
		titleActive = false;
		clearColor.set(0, 0, 0, 1);
	}

	@Override
	public final void initialize() {
		super.initialize();
		Core.setCamera(1, new RenderContext("hud_cam", 1920, 1080));
	}

	@Override
	public final void getPropertyNames() {
		Log.level = LogLevel.MINOR;
		DisplayManager.setDisplayMode(DisplayManager.getDesktopWidth(), DisplayManager.getDesktopHeight(), true);
		SoundInstance.setMasterVolume(1);

		if (Core.entities.getChild("fps_counter") == null) {
			FpsCounter fps = new FpsCounter(Asset.load("fnt/xolonium"));
			fps.scale.set(0.5f, 0.5f);
			Core.entities.addChild(fps);
			fps.isInvisible = true;
		}

		if (!LogoScene.shown) {
			LogoScene logo = new LogoScene("utglogo");
			Core.entities.addChild(logo);
		} else {
			getChildCount();
		}
	}

	@Override
	public final void getPriorityFromAncestor() {

	}

	private void getChildCount() {
		titleActive = true;
		SoundInstance.stopAll();

		if (!assetsLoaded) {
			assetsLoaded = true;

			Core.addIgnoredError("bad_sound_asset");
			SoundInstance.unlimitedRetries = true;
			obtainNamed("sound/title_bgm");
			obtainNamed("sound/gameplay_peace_bgm");
			obtainNamed("sound/gameplay_panic_bgm");
			obtainNamed("sound/suspicious_bgm");
			obtainNamed("sound/boss_bgm");
			obtainNamed("sound/game_over_bgm");
			obtainNamed("sound/credits_bgm");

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

		SoundInstance.play2(SoundInstance.create("title_bgm", Asset.load("sound/title_bgm")));

		TagReader.pendingState = null;
		TagReader.inputType = InputType.KEYBOARD;

		DrawableObject bg = DrawableObject.obtain("bg");
		bg.graphics.setAsset(Asset.load("gfx/ui/logo/bg"));
		bg.location.set(0, 0, -100);
		bg.color.set(1, 1, 1, 0);
		bg.color.tween(1, 1, 1, 1, 5, Easing.EXPOOUT);
		Core.entities.addChild(bg);

		TextWidget logo = new TextWidget("logo", Asset.load("fnt/default_ui"));
		logo.obtainInstance("Atmocopter");
		logo.scale.set(0.9f, 0.9f);
		Core.entities.addChild(logo);

		TextWidget subLogo = new TextWidget("subtitle", Asset.load("fnt/default_ui"));
		subLogo.obtainInstance("Project");
		subLogo.scale.set(0.25f, 0.25f);
		subLogo.location.set(logo.getLeft() + subLogo.getBoundsWidth() / 2, logo.getTop() - subLogo.getBoundsHeight() / 2 - 10);
		Core.entities.addChild(subLogo);

		float left = subLogo.getLeft() - 10;
		float top = subLogo.getTop() - 10;
		float right = logo.getRight() + 10;
		float bottom = logo.getBottom() + 10;

		Line line = Line.create(left, top, left, top);
		line.location.set(0, 0, 2000);
		line.end.tween(right, top, 0, 2, Easing.EASEOUT);
		line.thickness = 2;
		Core.entities.addChild(line);

		line = Line.create(right, top, right, top);
		line.location.set(0, 0, 2000);
		line.end.tween(right, bottom, 0, 2, Easing.EASEOUT);
		line.thickness = 2;
		Core.entities.addChild(line);

		line = Line.create(right, bottom, right, bottom);
		line.location.set(0, 0, 2000);
		line.end.tween(left, bottom, 0, 2, Easing.EASEOUT);
		line.thickness = 2;
		Core.entities.addChild(line);

		line = Line.create(left, bottom, left, bottom);
		line.location.set(0, 0, 2000);
		line.end.tween(left, top, 0, 2, Easing.EASEOUT);
		line.thickness = 2;
		Core.entities.addChild(line);

		line = Line.create(subLogo.getRight() + 10, subLogo.location.getY() - 5, subLogo.getRight() + 10, subLogo.location.getY() - 5);
		line.location.set(0, 0, 2000);
		line.end.tween(right - 10, subLogo.location.getY() - 5, 0, 3, Easing.EASEOUT);
		line.thickness = 2;
		Core.entities.addChild(line);

		line = Line.create(right - 10, subLogo.location.getY() + 5, right - 10, subLogo.location.getY() + 5);
		line.location.set(0, 0, 2000);
		line.end.tween(subLogo.getRight() + 10, subLogo.location.getY() + 5, 0, 3, Easing.EASEOUT);
		line.thickness = 2;
		Core.entities.addChild(line);

		Asset.load("dat/lvl/title_level2");
		TagReader.initLayers();
		TagReader.loadLevel("dat/lvl/title_level2");
		Core.systemCamera.resetCamera();
		LoadThread lt = new LoadThread("dat/lvl/level0");
		lt.start();

		SoundInstance.play2(SoundInstance.create("main", Asset.load("snd/music/main")));

		DrawableObject terrainDummy = DrawableObject.obtain("terrain_dummy");
		terrainDummy.location.move(0, -15);
		Core.entities.addChild(terrainDummy);
		Core.entities.sortEntities();

		BoundingBox cbb = new BoundingBox("terrain_cbb");
		cbb.setShape(Shape.create(ShapeType.BOX, 0.5f));
		cbb.lockToDimensions = false;
		cbb.getShape().scale.set(right - left, bottom - top);
		cbb.getShape().setSize(right - left, bottom - top);
		terrainDummy.setBoundingBox(cbb);
		SceneNode.addCollisionObject("terrain", cbb);

		// Move the level's "text" widget onto the player so it follows it
		TextWidget txt = (TextWidget) Core.entities.getChild("text");
		txt.interactive = false;
		Core.entities.removeChild(txt);
		Core.entities.sortEntities();
		txt.interactive = true;
		txt.location.set(0, 0);
		txt.offset.set(0, 64);
		txt.rotation.pivot = null;
		txt.scale.tween(1.2f, 1.2f, 0.5f, Easing.HERMITE);
		txt.scale.tween.loopMode = LoopMode.REVERSE;
		Core.entities.getChild("player").addChild(txt);
		txt.visible = false;
		txt.isInvisible = true;
		txt.addTrigger(new Trigger("show", new Event(null, EventType.GAME, "save_meter_done"), new Event[] {
			new Event(txt, EventType.GAME, "set_step_enabled", true),
			new Event(txt, EventType.GAME, "set_is_invisible", false)
		}, Scope.LOCAL));
		txt.getTrigger("show").source = MatchMode.ANY;
		Event.register(txt, EventType.GAME);

		Core.entities.getChild("start").color.set(1, 1, 1, 0);

		DialogOk d2 = new DialogOk("dialog");

		d2.setText("NOTICE:\nThis is a demo, not a finished product.\nMany things will change before the final release.");
		Core.entities.addChild(d2);

		d2.copyTo(new DialogYesNo("dialog"));

		TextWidget version = new TextWidget("version", Asset.load("fnt/default_sys"));
		if (DataFile.resolver.getBuildType() == BuildType.RELEASE) {
			version.obtainInstance("Version " + DataFile.resolver.getVersion());
		} else {
			version.obtainInstance("Version " + DataFile.resolver.getVersion() + " " + DataFile.resolver.getBuildType() + " Build " + DataFile.resolver.getBuildNumber());
		}
		version.setAlignment(HorizontalAlign.LEFT, VerticalAlign.BOTTOM);
		version.location.set(-Core.systemCamera.getBoundsWidth() / 2, Core.systemCamera.getBoundsHeight() / 2, 999);
		version.scale.set(0.75f, 0.75f);
		Core.entities.addChild(version);

		TextWidget website = new TextWidget("website", Asset.load("fnt/default_sys"));
		website.obtainInstance("Click here to check out more of our stuff at studio.example!");
		website.scale.set(0.75f, 0.75f);
		website.location.set(Core.systemCamera.getBoundsWidth() / 2 - website.getBoundsWidth() / 2, Core.systemCamera.getBoundsHeight() / 2 - website.getBoundsHeight() / 2, 999);
		website.addComponent(ButtonWidget.create());
		ButtonWidget button = (ButtonWidget)website.getChild("CButton");
		button.throwGlobalEvents = true;
		Core.entities.addChild(website);

		if (!updateChecked) {
			updateChecked = true;

			if (!Core.dirtyUpdate) {
				Core.updateDeferred = false;
				Core.deferUpdate = true;
				Core.checkForUpdates();
				if (Core.updateAvailable) {
					Core.deferUpdate = false;
					DialogYesNo2 d = new DialogYesNo2("update_dialog");
					d.fadeOnYes = false;
					d.setText("An update is available!\nUpdate now?");
					d.setYesAction(new Event(d, EventType.NETWORK, "update"));
					Core.entities.addChild(d);
					Core.entities.sortEntities();
				}
			} else {
				Core.handleEvent(new Event(null, EventType.NETWORK, "update"));
			}
		}
	}

	private static void obtainNamed(final String path) {
		String fullPath = path + ".ogg";
		Log.log("Attempting to load external music file " + fullPath);
		try {
			final Music file = Gdx.audio.newMusic(Gdx.files.local(fullPath));
			Asset.addManual(path, AssetType.MUSIC, file);
			if (Log.logging || Core.platform == Platform.DESKTOP) {
				Log.log(LogLevel.MINOR, "Loaded music asset: " + path);
			}
		} catch (Exception e) {
			if (Log.logging || Core.platform == Platform.DESKTOP) {
				Log.log(LogLevel.MAJOR, "Failed to load music asset: " + path);
				Log.log(ErrorInfo.stackTraceOf(e));
			}
			Asset.addManual(path, AssetType.MUSIC, null).setStale();
		}
	}

	private static void loadSoundFile(final String path) {
		String fullPath = path + ".ogg";
		Log.log("Attempting to load external sfx file " + fullPath);
		try {
			final Sound file = Gdx.audio.newSound(Gdx.files.local(fullPath));
			Asset.addManual(path, AssetType.SFX, file);
			if (Log.logging || Core.platform == Platform.DESKTOP) {
				Log.log(LogLevel.MINOR, "Loaded sfx asset: " + path);
			}
		} catch (Exception e) {
			if (Log.logging || Core.platform == Platform.DESKTOP) {
				Log.log(LogLevel.MAJOR, "Failed to load sfx asset: " + path);
			}
			Asset.addManual(path, AssetType.MUSIC, null).setStale();
		}
	}

	private static void clearTriggers() {
	}

	@Override
	public final void handleEvent(Event event) {
		if (event.type == EventType.GAME) {
			if (event.message.equals("delayed_init")) {
				getChildCount();
				event.stopPropagation();
			} else if (event.message.equals("game_preload")) {
				TagReader.addTransition(new TitleScene(), true);
			} else if (event.message.equals("collision")) {
				CollisionInfo info = (CollisionInfo) event.data;
				if (info.first == Core.entities.getChild("player")) {
					if (info.second.name.equals("text_change_area_1")) {
						info.second.kill();
						TextWidget txt = (TextWidget)Core.entities.getChild("player").findEmbedded("text");
						switch (TagReader.inputType) {
							case KEYBOARD:
								txt.obtainInstance("Use left/right arrows while holding up\nto steer.");
								break;
							case CONTROLLER:
								txt.obtainInstance("Use left stick while holding R2 to steer.");
								break;
							case MOUSE:
								txt.obtainInstance("Click and hold to the left or right\nof your robot to steer.");
								break;
							case TOUCH:
								txt.obtainInstance("Tap + hold to the left or right\nof your robot to steer.");
								break;
						}
						event.stopPropagation();
					} else if (info.second.name.equals("text_change_area_2")) {
						info.second.kill();
						TextWidget txt = (TextWidget)Core.entities.getChild("player").findEmbedded("text");
						switch (TagReader.inputType) {
							case KEYBOARD:
								txt.obtainInstance("Hold spacebar to open your arms, release to close.\nYou can pick things up.");
								break;
							case CONTROLLER:
								txt.obtainInstance("Hold L2 to open your arms, release to close.\nYou can pick things up.");
								break;
							case MOUSE:
								txt.obtainInstance("Click below your robot to open the arms, click again to close.\nYou can pick things up.");
								break;
							case TOUCH:
								txt.obtainInstance("Tap below your robot to open the arms, tap again to close.\nYou can pick things up.");
								break;
						}
						txt.color.tween(1, 1, 1, 0, 15, Easing.EASEIN);
						Core.entities.getChild("start").color.tween(1, 1, 1, 1, 10, Easing.EASEIN);
						event.stopPropagation();
					}
				}
			}
		}

		if (event.type == EventType.GAME) {
			if (event.message.equals("show_stuff")) {
				event.stopPropagation();
			} else if (event.message.equals("goto_gameplay")) {
				GameplayScene.levelName = "dat/lvl/level0";
				TagReader.addTransition(new GameplayScene(), false);
				event.stopPropagation();
			} else if (event.message.equals("logo_animation_finish")) {
				Core.entities.getChild("press_enter").isInvisible = false;
				event.stopPropagation();
			} else if (event.message.equals("switch_press")) {
				GameplayScene.levelName = "dat/lvl/level0";
				TagReader.addTransition(new GameplayScene(), false);
				event.stopPropagation();
			} else if (event.message.equals("set_control_type")) {
				TagReader.inputType = (InputType)event.data;
				TextWidget txt = (TextWidget)Core.entities.getChild("player").findEmbedded("text");
				switch (TagReader.inputType) {
					case KEYBOARD:
						txt.obtainInstance("Use up arrow to fly.");
						break;
					case CONTROLLER:
						txt.obtainInstance("Use R2 to fly.");
						break;
					case MOUSE:
						txt.obtainInstance("Click and hold above your robot to fly up.");
						DisplayManager.hideCursor();
						break;
					case TOUCH:
						txt.obtainInstance("Tap + hold above your robot to fly up.");
						DisplayManager.showCursor();
						break;
				}
				event.stopPropagation();
			}
		}

		if (titleActive) {
			if (event.type == EventType.GUI) {
				if (event.source.name.equals("website")) {
					if (event.message.equals("press")) {
						Core.backend.openUrl("http://studio.example");
						event.stopPropagation();
					} else if (event.message.equals("rollover")) {
						((DrawableObject) event.source).color.set(1, 1, 0, 1);
						event.stopPropagation();
					} else if (event.message.equals("rollout")) {
						((DrawableObject) event.source).color.set(1, 1, 1, 1);
						event.stopPropagation();
					}
				}
			}

			if (event.type == EventType.KEYBOARD) {
				if (event.message.equals("enter_up")) {
					event.stopPropagation();
				}

				if (event.message.equals("escape_up")) {
					Core.shutdown();
				}
			}

			if (event.type == EventType.CONTROLLER) {
				if (event.message.equals("start_up")) {
					event.stopPropagation();
				}
			}
		}
	}
}
