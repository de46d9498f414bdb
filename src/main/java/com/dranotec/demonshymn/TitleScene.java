/*
 * Runs the title screen and its hand-off to gameplay. On entry it sets the display and cameras and
 * makes sure an FPS counter exists. It then shows the studio logo, then a second logo, and only
 * after both builds the title screen. Each logo pass returns early. StudioLogoScene dispatches
 * game_preload when it finishes, which queues a new TitleScene whose entry moves on to the next
 * stage. buildTitleScreen starts loading the next level on a separate thread and plays the title
 * music. It also builds the version label, which later doubles as tutorial text, and runs a
 * one-time update check that may show a yes/no dialog. handleEvent turns game, GUI, keyboard and
 * controller events into level transitions, hint text, input-mode choices and shutdown.
 */
package com.dranotec.demonshymn;

import com.dranotec.core.Asset;
import com.dranotec.engine.LoadThread;
import com.dranotec.core.DataFiles;
import com.dranotec.core.Display;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.Engine;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.FpsCounter;
import com.dranotec.core.HorizontalAlign;
import com.dranotec.core.Log;
import com.dranotec.core.LogLevel;
import com.dranotec.core.ReleaseStage;
import com.dranotec.core.Scene;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.Stage;
import com.dranotec.core.TextLabel;
import com.dranotec.core.VerticalAlign;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.heli_robo.InputType;

/**
 * The title scene.
 */
public final class TitleScene extends Scene {
    public static boolean debugEnabled = false;
    
    private boolean started;
    
    /**
     * Set by buildTitleScreen; GUI, keyboard and controller events are ignored until then.
     */
    private boolean sceneReady;
    
    private boolean pending;
    
    /**
     * Static, so it is shared by every TitleScene instance and the update check runs only once
     * even though new instances are queued repeatedly.
     */
    private static boolean updateChecked = false;

    private DrawableObject titleSprite;

    /**
     * Shows the version string first and is later reused for control hints; it is created in
     * buildTitleScreen, so handlers that set its text depend on that having run.
     */
    private TextLabel versionLabel;

    private static boolean cachedFlag = false;

    /**
     * Creates an instance.
     */
    public TitleScene()
    {
        super("SceneTitle");
        autoStart = true;
        sceneReady = false;
        clearColor.setColor(0.0F, 0.0F, 0.0F, 1.0F);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize()
    {
        super.initialize();
        
        // Camera 1 is a 64 by 64 stage named hud_cam, and FadeTransition points its layer at this
        // camera.
        Engine.setCamera(1, new Stage("hud_cam", 64, 64));
        
        // With a -map argument, the argument after it names the level; the title screen is built
        // at once and gameplay is requested straight away.
        if (Engine.args.indexOf("-map") != -1) {
            Log.log("Manual level flag detected.");
            
            LevelManager.manualLevel = (String) Engine.args.get(Engine.args.indexOf("-map") + 1);
            
            buildTitleScreen();
            
            handleEvent(new Event(this, EventType.GAME, "goto_gameplay"));
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onEnter()
    {
        // Cleared on every entry and set again only by buildTitleScreen.
        titleSprite = null;
        
        Log.level = LogLevel.MINOR;
        
        Display.setResolutionFull(0x300, 0x300, 64, 64, false);
        Display.setReady(false);
        
        // create the FPS counter if it is missing
        if (Engine.stage.find("fps_counter") == null) {
            FpsCounter fpsCounter = new FpsCounter(
                Asset.load("fnt/default_ui"));
            
            // buildTitleScreen later finds this counter by name to borrow its z for the version
            // label.
            fpsCounter.scale.set(0, 0);
            fpsCounter.enableEventListening = false;
            
            Engine.stage.add(fpsCounter);
            fpsCounter.visible = true;
        }
        
        // flush display list
        Engine.stage.flushQueues();
        
        Engine.setCamera(9999, new Stage("sys_cam", 0x300, 0x300));
        
        // show the studio logo if needed
        if (!StudioLogoScene.logoReady) {
            // logoReady is static and is set in StudioLogoScene's initialize, so this branch runs
            // only until the first logo scene has been initialized.
            StudioLogoScene studioLogoScene = new StudioLogoScene("utglogo");
            Engine.stage.add(studioLogoScene);
            
            return;
        }
        
        // show the second logo animation if needed
        if (!ParticleSystemObject.logoReady) {
            ParticleSystemObject secondLogoScene = new ParticleSystemObject("cmmlogo");
            Engine.stage.add(secondLogoScene);
            
            return;
        }
        
        buildTitleScreen();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onExit()
    {
    }

    /**
     * Initializes the game chrome.
     */
    private void buildTitleScreen()
    {
        Asset.load("fnt/pixfont8");
        
        // Set first, so input handling is live for the rest of the build, including the update
        // dialog.
        sceneReady = true;
        
        // A zero-length tween that moves the main camera to (0, 0, 1).
        Engine.mainCamera.location.tweenTo(0, 0, 1, 0,
            EasingType.CONSTANT);
        
        SoundPlayer.stopAll();
        LevelManager.init();
        
        titleSprite = new LogoScreen();
        Engine.stage.add(titleSprite);
        
        // A level given with -map overrides the one LevelManager would load next.
        String assetName = LevelManager.getNextLevelName();
        if (LevelManager.manualLevel != null) {
            Log.log("Manual level is set, will load " + LevelManager.manualLevel);
            assetName = LevelManager.manualLevel;
        }
        
        Log.log("Attempting to load " + assetName);
        LoadThread assetLoader = new LoadThread(assetName);
        assetLoader.start();
        
        SoundPlayer musicPlayer = SoundPlayer.create("title",
            Asset.load("snd/music/title"));
        SoundPlayer.play2(musicPlayer);
        
        versionLabel = new TextLabel("version", Asset.load("fnt/default_ui"));
        
        // build release string
        if (DataFiles.objectCache.getReleaseStage() == ReleaseStage.RELEASE) {
            versionLabel.setText("Version " +
                DataFiles.objectCache.getVersion());
            
        }
        else {
            versionLabel.setText("Version " +
                DataFiles.objectCache.getVersion() + " " +
                DataFiles.objectCache.getReleaseStage() +
                " Build " + DataFiles.objectCache.getBuild());
        }

        versionLabel.setAlignment(HorizontalAlign.LEFT, VerticalAlign.BOTTOM);
        // Anchored left and bottom at (-width2 / 2, height2 / 2) and placed at the FPS counter's
        // z.
        versionLabel.location.set(-Display.getWidth2() / 2.0F, Display.getHeight2() / 2.0F,
            Engine.stage.find("fps_counter").location.getZ());
        versionLabel.scale.set(0.75f, 0.75f);
        
        Engine.stage.add(versionLabel);
        versionLabel.visible = true;
        
        // The static flag is set before checking, so the check happens at most once even if it
        // fails.
        if (!updateChecked) {
            updateChecked = true;
            
            // When dirtyUpdate is set, the engine gets an update event directly and the user is
            // not asked.
            if (!Engine.dirtyUpdate) {
                Engine.updateDeferred = false;
                Engine.deferUpdate = true;
                Engine.checkForUpdates();
                
                // ask user
                if (Engine.updateAvailable) {
                    // Yes sends a NETWORK update event and no sends GAME update_declined.
                    // handleEvent answers update_declined by hiding the title sprite and restoring
                    // the 0x300 display.
                    Engine.deferUpdate = false;
                    Display.setResolutionFull(0x5a0, 0x32a, 0x780, 0x438,
                        false);
                    
                    DialogYesNo updateDialog = new DialogYesNo("update_dialog");
                    updateDialog.fadeEnabled = false;
                    updateDialog.setText("An update is available!\n" +
                        "Update now?");
                    updateDialog.setOnYes(new Event(updateDialog,
                        EventType.NETWORK, "update"));
                    updateDialog.setOnNo(new Event(updateDialog,
                        EventType.GAME, "update_declined"));
                    
                    Engine.stage.add(updateDialog);
                    Engine.stage.flushQueues();
                    return;
                }
            }
            else {
                Engine.handleEvent(new Event(null,
                    EventType.NETWORK, "update"));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(Event event)
    {
        if (event.type == EventType.GAME) {
            if (event.message.equals("update_declined")) {
                // titleSprite is set here because the dialog is shown only from buildTitleScreen,
                // after the sprite has been created.
                titleSprite.visible = false;
                
                Display.setResolutionFull(0x300, 0x300, 64, 64, false);
                
                // Camera 9999 is the sys_cam set up in onEnter, resized back to 0x300 square.
                Engine.getCamera(9999).setSize(0x300, 0x300);
                event.cancel();
            }
            
            if (event.message.equals("delayed_init")) {
                buildTitleScreen();
                
                event.cancel();
            }
            else if (event.message.equals("game_preload")) {
                // Queues a fresh TitleScene when the studio logo finishes, so the next entry goes
                // past the first logo.
                LevelManager.addTransition(new TitleScene(), true);
            }
            else if (event.message.equals("collision")) {
                // Only handles collisions whose first object is the stage's player and whose
                // second is a text_change_area trigger; each trigger is killed so its hint appears
                // once.
                CollisionInfo animation = (CollisionInfo) event.data;
                
                if (animation.first == Engine.stage.find("player")) {
                    if (animation.second.name.equals("text_change_area_1")) {
                        animation.second.kill();
                        
                        // The hint wording follows the input mode chosen earlier by
                        // set_control_type, enter_up or start_up.
                        switch (LevelManager.inputMode) {
                        case KEYBOARD:
                            versionLabel.setText(
                                "Use left/right arrows while holding up\n" +
                                "to steer.");
                            break;
                        case CONTROLLER:
                            versionLabel.setText(
                                "Use left stick while holding R2 to steer.");
                            break;
                        case MOUSE:
                            versionLabel.setText(
                                "Click and hold to the left or right\n" +
                                "of your robot to steer.");
                            break;
                        case TOUCH:
                            versionLabel.setText(
                                "Tap + hold to the left or right\n" +
                                "of your robot to steer.");
                            break;
                        }
                        
                        event.cancel();
                    }
                    else if (animation.second.name.equals("text_change_area_2")) {
                        animation.second.kill();
                        
                        switch (LevelManager.inputMode) {
                        case KEYBOARD:
                            versionLabel.setText(
                                "Hold spacebar to open your arms, release to close.\n" +
                                "You can pick things up.");
                            break;
                        case CONTROLLER:
                            versionLabel.setText(
                                "Hold X to open your arms, release to close.\n" +
                                "You can pick things up.\n" +
                                "You can also boost in 4 directions with A!");
                            break;
                        case MOUSE:
                            versionLabel.setText(
                                "Click below your robot to open the arms, click again to close.\n" +
                                "You can pick things up.");
                            break;
                        case TOUCH:
                            versionLabel.setText(
                                "Tap below your robot to open the arms, tap again to close.\n" +
                                "You can pick things up.");
                            break;
                        }
                        
                        // After the second hint the label fades out over 15 s while the start
                        // object fades in to white over 10 s.
                        versionLabel.color.tweenTo(versionLabel.color.red,
                            versionLabel.color.green, versionLabel.color.blue, 0.0f,
                            15.0f, EasingType.EASEIN);
                        
                        Engine.stage.find("start").color.tweenTo(1.0f,
                            1.0f, 1.0f, 1.0f,
                            10.0f, EasingType.EASEIN);
                        
                        event.cancel();
                    }
                }
            }
        }
        
        if (event.type == EventType.GAME) {
            if (event.message.equals("goto_gameplay")) {
                // The title music fades to silence over 1 s while the next level's gameplay
                // transition is queued.
                SoundPlayer.find("title").fadeTo(0.0f, 1.0f,
                    EasingType.CONSTANT);
                
                LevelManager.nextLevel();
                LevelManager.addTransition(new GameplayScene(), false);
                
                event.cancel();
            }
            else if (event.message.equals("logo_animation_finish")) {
                Engine.stage.find("press_enter").visible = false;
                
                event.cancel();
            }
            else if (event.message.equals("switch_press")) {
                // Does the same as goto_gameplay but leaves the title music playing.
                LevelManager.nextLevel();
                LevelManager.addTransition(new GameplayScene(), false);
                
                event.cancel();
            }
            else if (event.message.equals("set_control_type")) {
                // event.data must be an InputType; the label shows the flying hint for it, and
                // mouse and touch also set the cursor.
                LevelManager.inputMode = (InputType) event.data;
                
                switch (LevelManager.inputMode) {
                case KEYBOARD:
                    versionLabel.setText("Use up arrow to fly.");
                    break;
                case CONTROLLER:
                    versionLabel.setText("Use R2 to fly.");
                    break;
                case MOUSE:
                    versionLabel.setText("Click and hold above your robot to fly up.");
                    Display.useSystemCursor();
                    break;
                case TOUCH:
                    versionLabel.setText("Tap + hold above your robot to fly up.");
                    Display.hideCursor();
                    break;
                }
                
                event.cancel();
            }
            else if (event.message.equals("player_respawn")) {
                // A respawn on the title screen rebuilds it by queuing a new TitleScene.
                LevelManager.addTransition(new TitleScene(), false);
            }
            else if (event.message.equals("credits_timer_finish")) {
                // Fades the main track over 3 s and queues the credits scene.
                SoundPlayer.find("main").fadeTo(0.0f, 3.0f,
                    EasingType.CONSTANT);
                
                LevelManager.addTransition(new CreditsScene(), true);
            }
        }
        if (sceneReady) {
            // The website label turns yellow on rollover and back to white on rollout, and a press
            // opens a web page.
            if (event.type == EventType.GUI && event.source.name.equals("website")) {
                if (event.message.equals("press")) {
                    Engine.engineFiles.openUrl("http://studio.example");
                    
                    event.cancel();
                }
                else if (event.message.equals("rollover")) {
                    ((DrawableObject) event.source).color.setColor(1.0f, 1.0f, 0.0f, 1.0f);
                    
                    event.cancel();
                }
                else if (event.message.equals("rollout")) {
                    ((DrawableObject) event.source).color.setColor(1.0f, 1.0f, 1.0f, 1.0f);
                    
                    event.cancel();
                }
            }
            
            if (event.type == EventType.KEYBOARD) {
                if (event.message.equals("enter_up")) {
                    LevelManager.inputMode = InputType.KEYBOARD;
                    event.cancel();
                }
                
                // escape_up and b_up are not cancelled, so later handlers still see them.
                if (event.message.equals("escape_up")) {
                    Engine.shutdown();
                }
                
                if (event.message.equals("b_up")) {
                    Engine.stage.find("version").visible = false;
                }
            }
            
            if (event.type == EventType.CONTROLLER) {
                if (event.message.equals("start_up")) {
                    LevelManager.inputMode = InputType.CONTROLLER;
                    event.cancel();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void step(float dt)
    {
        super.step(dt);
        
        Engine.stage.find("player");
    }
}
