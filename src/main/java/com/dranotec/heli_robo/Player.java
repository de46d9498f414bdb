/*
 * Defines the player character as a lazily created single instance extending EnemyActor, with
 * gravity, five-point health, a set of animations and a collision box registered in both the actor
 * and player groups. handleEvent routes game events into background-music crossfades, terrain
 * contact, camera limit volumes, boss shutter spawning, the victory area and a chain of cutscene
 * steps, where each step starts a TimerWidget and a Trigger that fires the next step when the
 * timer ends. While a cutscene runs, step turns the cutscene flags into synthetic keyboard events
 * carrying the data "cutscene" and passes them through handleEvent, so scripted movement reuses
 * the superclass's ordinary input handling. setWidth, after its superclass call, plays hurt
 * feedback while health stays above zero and otherwise starts the death sequence. step later
 * switches to the game-over scene once the player is dead and past the camera test.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.BoundingBox;
import com.dranotec.engine.Core;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventFocus;
import com.dranotec.engine.EventType;
import com.dranotec.engine.FinishPolicy;
import com.dranotec.engine.Easing;
import com.dranotec.engine.Limit;
import com.dranotec.engine.Polygon;
import com.dranotec.engine.RenderContext;
import com.dranotec.engine.SceneNode;
import com.dranotec.engine.Scope;
import com.dranotec.engine.SoundInstance;
import com.dranotec.engine.TagReader;
import com.dranotec.engine.TimerWidget;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Vector32;

import java.util.Iterator;

public final class Player
extends EnemyActor
{
    /**
     * Shared instance handed out by die(); dispose resets it to null so the next die() call builds
     * a fresh Player.
     */
    private static Player instance = null;
    
    private float maxFallSpeed = 450f;
    private boolean grounded;
    /**
     * Surface direction from the last terrain collision, stored as the collision normal rotated by
     * a quarter turn.
     */
    private Vector32 groundNormal;
    private boolean touchingWall;
    private boolean leftHeld;
    /**
     * Cleared on terrain contact and in setWidth; on terrain contact during a cutscene, rightHeld
     * is kept only while cutsceneRight is set.
     */
    private boolean rightHeld;
    private boolean jumpHeld;
    private boolean downHeld;
    private int frameCounter;
    private int stateIndex;
    private boolean shotFired;
    private float cooldownTimer;
    
    
    private boolean landed;
    /**
     * Set to 0.3 in setWidth and counted down by dt at the end of step.
     */
    private float invincibilityTimer;
    /**
     * Starts at -1 and is never reassigned here, so the comparison in step is true on every frame
     * where Core.elapsedTime is not exactly -1.
     */
    private float lastPhase;
    /**
     * True while the panic track is the audible one; it guards both crossfades so each fires once
     * per switch instead of once per event.
     */
    private boolean panicMusicOn;
    /**
     * While true, handleEvent reacts to panic_music and enemy_die and step injects enemy_die.
     * Death and the first boss shutter set it to false, after which the music stays as those
     * branches left it.
     */
    private boolean gameplayActive;
    private boolean attacking;
    
    /**
     * Set by the player_cutscene volume or an enter_cutscene event; while true, step synthesizes
     * keyboard events from the cutscene flags below.
     */
    private boolean inCutscene;
    private boolean cutsceneSlide;
    private boolean cutsceneGuard;
    private boolean cutsceneAttack;
    /**
     * Scripted key states for cutscene steps: step re-sends a down event on every frame while a
     * flag is true, and release_cutscene_keys or exit_cutscene clears the flags.
     */
    private boolean cutsceneRight;
    private boolean cutsceneJump;
    private boolean cutsceneUp;
    private boolean upPressed;
    private boolean downPressed;
    private boolean leftPressed;
    
    /**
     * Remember that step sent a synthetic down event, so exactly one matching up event follows on
     * the first frame after the scripted flag goes false.
     */
    private boolean rightWasDown;
    private boolean jumpWasDown;
    private boolean xWasDown;
    
    /**
     * Set by cutscene_move_7 so draw does not swap the surprised animation for the jump pose;
     * exit_cutscene clears it.
     */
    private boolean dramaticEnd;
    
    /**
     * Makes the victory_area collision dispatch goto_princess_room only once for this instance.
     */
    private boolean victoryReached = false;
    
    
    /**
     * Returns the single Player, creating it on the first call or after dispose has cleared the
     * instance.
     */
    public static Player die()
    {
        if (instance == null)
        {
            instance = new Player();
        }

        return instance;
    }
    
    
    /**
     * Private so that die() is the only way to obtain a Player; it builds graphics and collision
     * but does no event registration, which initialize does.
     */
    private Player()
    {
        super("player");
        
        groundNormal = new Vector32(0, 0);
        scale.moveTo(1, 1);

        // Velocity friction below 1 damps motion on each update; 0.96 is the factor handed to the
        // engine.
        location.velocity.friction = 0.96f;
        
        rightHeld = false;
        leftHeld = false;
        touchingWall = false;
        grounded = false;
        landed = false;
        invincibilityTimer = 0f;
        cooldownTimer = 0f;
        lastPhase = -1;
        panicMusicOn = false;
        gameplayActive = true;
        
        inCutscene = false;
        cutsceneJump = false;
        cutsceneUp = false;
        cutsceneRight = false;
        cutsceneGuard = false;
        cutsceneAttack = false;
        cutsceneSlide = false;
        
        xWasDown = false;
        jumpWasDown = false;
        rightWasDown = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
        
        dramaticEnd = false;
        
        // Health runs from 0 to 5 and starts full; setWidth checks getValue() > 0 against this
        // range.
        health.setLimit(Limit.create(0f, 5f));
        health.setValue(5);
        
        addTag("pusher");
        
        // The object stays around after destruction, which lets the death sequence keep animating
        // and lets step test dead later.
        removeOnDestroy = false;
        
        graphics.addAnimation("default", Asset.load("gfx/actor/player/idle"));
        graphics.addAnimation("run", Asset.load("gfx/actor/player/run"));
        graphics.addAnimation("attack", Asset.load("gfx/actor/player/attack"));
        graphics.addAnimation("surprised", Asset.load("gfx/actor/player/surprised"));

        // The jump pose is a single frame of the run animation rather than its own sequence; draw
        // selects it while stunned.
        graphics.addAnimation("jump", Asset.load("gfx/actor/player/run/frame0000"));
        
        // The collision box takes a copy() of the first polygon in the collision asset and is
        // added as child actor_cbb, which initialize looks up by that name.
        BoundingBox cBB = new BoundingBox("actor_cbb");
        Polygon shape = (Polygon) Asset.load("dat/player_collision").getItem(0);
        cBB.setShape((Polygon) shape.copy());
        cBB.lockToDimensions = false;
        addChild(cBB);
    }
    
    
    /**
     * Runs once per instance because of the initialized guard; it sets gravity, subscribes to four
     * event types and registers the collision box.
     */
    @Override
    public final void initialize()
    {
        if (initialized)
        {
            return;
        }
        
        super.initialize();
        
        // Constant downward acceleration of 3500 on Y; positive Y points down here, as the upward
        // death launch of -2000 shows.
        location.velocity.setAcceleration(0, 3500);
        
        Event.register(this, EventType.KEYBOARD);
        Event.register(this, EventType.MOUSE);
        Event.register(this, EventType.CONTROLLER);
        Event.register(this, EventType.GAME);
        
        // The same actor_cbb box goes into both the actor and player collision groups, so
        // collisions for either group are reported against one shape.
        SceneNode.addCollisionObject("actor", (BoundingBox) getChild("actor_cbb"));
        SceneNode.addCollisionObject("player", (BoundingBox) getChild("actor_cbb"));
        
        // Sends update_hp with false as its data once the player is set up; setWidth sends the
        // same message with true.
        Event.dispatch(new Event(this, EventType.GAME, "update_hp", false));
    }
    
    
    /**
     * Clears the shared instance before the superclass teardown, so a later die() call cannot
     * return this disposed object.
     */
    @Override
    public final void dispose()
    {
        instance = null;
        
        super.dispose();
    }
    
    
    /**
     * After the superclass call, either plays hurt feedback (health above zero) or runs the death
     * sequence; both paths drop held left and right input and set a 0.3 second invincibility
     * window.
     */
    @Override
    public final void setWidth(float width)
    {
        super.setWidth(width);
        Event.dispatch(new Event(this, EventType.GAME, "update_hp", true));
        rightHeld = false;
        leftHeld = false;
        invincibilityTimer = 0.3f;
        
        // still alive
        if (health.getValue() > 0)
        {
            SoundInstance hurtSI = SoundInstance.create("player_hurt", Asset.load("sound/player_hurt"));
            SoundInstance.play2(hurtSI);
            
            // Removes any existing CInvincibility child before adding a new 1.5 second effect, so
            // repeated hits restart the effect instead of stacking copies.
            removeChildByName("CInvincibility");
            addChild(new InvincibilityEffect(1.5f));
        }
        
        else
        {
            // Death sequence: input is disabled, the camera follows the body, and the body is
            // launched upward at 2000 while spinning.
            isEnabled = false;
            Core.systemCamera.follow(this);
            graphics.play("surprised");
            location.velocity.setVelocity(0, -2000);
            
            float scaleX = scale.getX();
            // Spin direction follows facing: scale X of 1 gives angular velocity -40, scale X of
            // -1 gives +40; friction 0.97 slows the spin.
            rotation.angularVelocity.setVelocity(-40 * (scaleX >= 0 ? 1 : -1));
            rotation.angularVelocity.friction = 0.97f;
            
            knockback.moveBy(0, 40);
            
            SoundInstance si = SoundInstance.create("player_die", Asset.load("sound/player_die"));
            SoundInstance.play2(si);
            
            
            // Every gameplay track that exists is faded to zero over one second; SoundInstance.get
            // may return null, so each fade is guarded.
            SoundInstance bgm1 = SoundInstance.get("gameplay_peace_bgm");
            SoundInstance bgm2 = SoundInstance.get("gameplay_panic_bgm");
            SoundInstance bgm3 = SoundInstance.get("boss_bgm");
            
            if (bgm1 != null)
                bgm1.fadeTo(0, 1, Easing.CONSTANT);
            
            if (bgm2 != null)
                bgm2.fadeTo(0, 1, Easing.CONSTANT);
            
            if (bgm3 != null)
                bgm3.fadeTo(0, 1, Easing.CONSTANT);
            
            // Ends gameplay mode, so music events are ignored from now on and step stops injecting
            // enemy_die.
            gameplayActive = false;
        }
    }


    /**
     * Keyboard events go straight to the superclass. Game events are checked first for music
     * switching (only while gameplay is active), then, if not thrown, for collisions and cutscene
     * messages. Anything not stopped here still reaches the superclass at the end.
     */
    @Override
    public final void handleEvent(Event event)
    {
        // capture events delegated to this SceneNode

        if (event.type == EventType.KEYBOARD)
        {
            super.handleEvent(event);
            return;
        }

        else if (event.type == EventType.GAME)
        {
            if (gameplayActive)
            {
                // panic_music crossfades from peace to panic only when both tracks exist;
                // panicMusicOn is set before that check, so a missing track still marks panic as
                // on.
                if (event.message.equals("panic_music"))
                {
                    if (!panicMusicOn)
                    {
                        panicMusicOn = true;
                        SoundInstance bgm1 = SoundInstance.get("gameplay_peace_bgm");
                        SoundInstance bgm2 = SoundInstance.get("gameplay_panic_bgm");
            
                        if (bgm1 != null && bgm2 != null)
                        {
                            bgm1.fadeTo(0, 1, Easing.CONSTANT);
                            bgm2.fadeTo(1, 1, Easing.CONSTANT);
                        }
                        
                    }

                    // Stopped here so the superclass and later handlers never see panic_music.
                    event.stopPropagation();
                }
                
                else if (event.message.equals("enemy_die"))
                {
                    // enemy_die is the reverse crossfade, back to the peace track. It is marked
                    // handled rather than stopped, so it still runs through the rest of this
                    // method and, unless stopped, the superclass.
                    if (panicMusicOn)
                    {
                        panicMusicOn = false;
                        SoundInstance bgm1 = SoundInstance.get("gameplay_peace_bgm");
                        SoundInstance bgm2 = SoundInstance.get("gameplay_panic_bgm");
            
                        if (bgm1 != null && bgm2 != null)
                        {
                            bgm1.fadeTo(1, 1, Easing.CONSTANT);
                            bgm2.fadeTo(0, 1, Easing.CONSTANT);
                        }
                    }

                    event.setHandled();
                }
            }
            
            // Collision and cutscene messages are only handled for events whose isThrown() is
            // false.
            if (!event.isThrown())
            {
                if (event.message.equals("terrain_cbb_collision"))
                {
                    // On terrain contact, outside a cutscene a side flag survives only while
                    // EventFocus still reports that key held; inside a cutscene left is always
                    // dropped and right survives only while the script asks for it.
                    if (!inCutscene)
                    {
                        if (!EventFocus.isHeld("left"))
                        {
                            leftHeld = false;
                        }
                        if (!EventFocus.isHeld("right"))
                        {
                            rightHeld = false;
                        }
                    }
                    
                    else
                    {
                        leftHeld = false;
                        if (!cutsceneRight)
                        {
                            rightHeld = false;
                        }
                    }

                    // event.data carries the contact normal (nx, ny), and groundNormal becomes
                    // (-ny, nx), normalized; a normal of (0, -1) gives (1, 0).
                    Vector32 normal = (Vector32) event.data;
                    groundNormal.set(
                        -normal.getY(),
                        normal.getX(),
                        0
                    );
                    groundNormal.normalize();

                    // not moving up: show the idle animation and stop horizontal motion
                    if (location.velocity.getY() >= 0)
                    {
                        graphics.play("default");
                        // Only the horizontal component is zeroed; the vertical velocity is kept
                        // and left to gravity.
                        location.velocity.setVelocity(0, location.velocity.getY());
                    }

                    event.stopPropagation();
                }
                
                else if (event.message.equals("actor_cbb_collision"))
                {
                    DrawableObject other = (DrawableObject) event.source;
                    
                    // Volumes are recognised by substrings of their names; cam_free removes both
                    // camera limits so the camera can move freely.
                    if (event.source.name.indexOf("cam_free") != -1)
                    {
                        Core.systemCamera.location.xLimit = null;
                        Core.systemCamera.location.yLimit = null;
                        
                        event.stopPropagation();
                    }
                    
                    else if (event.source.name.indexOf("cam_lock_x") != -1)
                    {
                        // Without min: or max: tags the camera X is pinned to the volume's own X;
                        // with either tag the limit becomes [min + 960, max - 960] and a missing
                        // side stays near the float extreme.
                        float min = -Float.MAX_VALUE;
                        float max = Float.MAX_VALUE;
                        boolean relative = false;
                        
                        Iterator<String> it = other.getTags().iterator();
                        while (it.hasNext())
                        {
                            String tag = it.next();
                            if (tag.indexOf("min:") != -1)
                            {
                                relative = true;
                                // The bound is the text after the first four characters, so a tag
                                // "min:4000" yields 4000 and a camera X limit starting at 4960.
                                min = Float.parseFloat(tag.substring(4));
                            }
                            else if (tag.indexOf("max:") != -1)
                            {
                                relative = true;
                                max = Float.parseFloat(tag.substring(4));
                            }
                        }
                        
                        if (!relative)
                        {
                            Core.systemCamera.location.xLimit =
                                Limit.create(
                                    other.location.getX(),
                                    other.location.getX()
                                );
                        }
                        
                        else
                        {
                            Core.systemCamera.location.xLimit =
                                Limit.create(
                                    min + 960f,
                                    max - 960f
                                );
                        }
                        
                        // Volumes tagged once are killed after applying their limit, so the limit
                        // is set a single time.
                        if (other.hasTag("once"))
                        {
                            other.kill();
                        }
                        
                        event.stopPropagation();
                    }
                    
                    else if (event.source.name.indexOf("cam_lock_y") != -1)
                    {
                        // Vertical counterpart of cam_lock_x without min/max tags: camera Y is
                        // pinned to the volume's Y.
                        Core.systemCamera.location.yLimit =
                            Limit.create(
                                other.location.getY(),
                                other.location.getY()
                            );
                        
                        if (other.hasTag("once"))
                        {
                            other.kill();
                        }
                        
                        event.stopPropagation();
                    }
                    
                    else if (event.source.name.equals("boss_shutter_0"))
                    {
                        // The tag added to the player makes this shutter sequence run only once
                        // per Player instance.
                        if (!hasTag("boss_shutter_0_done"))
                        {
                            addTag("boss_shutter_0_done");
                            
                            // A new shutter is made by copying the first item of the shutter asset
                            // and adding it to the scene entities.
                            EnemyActor shutter =
                                (EnemyActor) ((EnemyActor)
                                    Asset.load("dat/objects/shutter").getItem(0)
                                ).copy();

                            Core.entities.addChild(shutter);
                            DrawableObject spawn =
                                Core.entities.getChild("shutter_spawn_0");
                            // The shutter starts at the shutter_spawn_0 marker at depth -0.5, then
                            // slides 256 units down (positive Y) over 0.5 seconds with EXPOIN
                            // easing.
                            shutter.location.moveTo(
                                spawn.location.getX(),
                                spawn.location.getY(),
                                -0.5f
                            );
                            shutter.location.moveToOver(
                                shutter.location.getX(),
                                shutter.location.getY() + 256f,
                                -0.5f,
                                0.5f,
                                Easing.EXPOIN
                            );

                            // Local trigger on the shutter: when it emits reached_target_location,
                            // it emits close_finish.
                            shutter.addTrigger(
                                new Trigger(
                                    "close_finish",
                                    new Event(shutter, EventType.GAME, "reached_target_location"),
                                    new Event(shutter, EventType.GAME, "close_finish"),
                                    Scope.LOCAL
                                )
                            );

                            // Broadcast with no source, so enemies listening for kill_enemies
                            // clear out before the suspicious track starts.
                            Event.dispatch(new Event(null, EventType.GAME, "kill_enemies"));
                            
                            SoundInstance bgm1 = SoundInstance.get("gameplay_peace_bgm");
                            SoundInstance bgm2 = SoundInstance.get("gameplay_panic_bgm");
                            
                            if (bgm1 != null)
                                bgm1.fadeTo(0, 1, Easing.CONSTANT);
                            
                            if (bgm2 != null)
                                bgm2.fadeTo(0, 1, Easing.CONSTANT);
                            
                            // Leaving gameplay mode stops later panic_music and enemy_die events
                            // from bringing the gameplay tracks back.
                            gameplayActive = false;
                            
                            SoundInstance si = SoundInstance.create("suspicious_bgm", Asset.load("sound/suspicious_bgm"));
                            SoundInstance.play2(si);
                        }
                    }
                    
                    else if (event.source.name.equals("boss_shutter_1"))
                    {
                        if (!hasTag("boss_shutter_1_done"))
                        {
                            addTag("boss_shutter_1_done");
                            // The second shutter stops both gameplay tracks at once instead of
                            // fading them; it leaves gameplayActive and other enemies untouched.
                            SoundInstance.stopByName("gameplay_peace_bgm");
                            SoundInstance.stopByName("gameplay_panic_bgm");
                            
                            EnemyActor shutter =
                                (EnemyActor) ((EnemyActor)
                                    Asset.load("dat/objects/shutter").getItem(0)
                                ).copy();

                            Core.entities.addChild(shutter);
                            DrawableObject spawn =
                                Core.entities.getChild("shutter_spawn_1");
                            shutter.location.moveTo(
                                spawn.location.getX(),
                                spawn.location.getY(),
                                -0.5f
                            );
                            shutter.location.moveToOver(
                                shutter.location.getX(),
                                shutter.location.getY() + 256f,
                                -0.5f,
                                0.5f,
                                Easing.EXPOIN
                            );

                            shutter.addTrigger(
                                new Trigger(
                                    "close_finish",
                                    new Event(shutter, EventType.GAME, "reached_target_location"),
                                    new Event(shutter, EventType.GAME, "close_finish"),
                                    Scope.LOCAL
                                )
                            );
                        }
                    }
                    
                    else if (event.source.name.equals("player_cutscene"))
                    {
                        // The cutscene starts once per volume: cutscene_done marks the volume, and
                        // inCutscene blocks re-entry while a cutscene runs.
                        if (!inCutscene)
                        {
                            DrawableObject bucket = (DrawableObject) event.source;
                            if (!bucket.hasTag("cutscene_done"))
                            {
                                bucket.addTag("cutscene_done");
                                
                                inCutscene = true;
                                // The script holds right, so step sends right_down on every frame
                                // until the 3.25 second timer releases it.
                                cutsceneRight = true;

                                TimerWidget animWait = new TimerWidget("release_cutscene_keys");
                                animWait.start(3.25f);

                                addChild(animWait);

                                // When release_cutscene_keys_timer_finish reaches this player, the
                                // trigger kills the timer, clears the scripted keys, then starts
                                // cutscene_move_2; FinishPolicy.KILL is set on the trigger after
                                // it fires.
                                Trigger latch =
                                    new Trigger(
                                        "release_cutscene_keys",
                                        new Event(this, EventType.GAME, "release_cutscene_keys_timer_finish"),
                                        new Event[]
                                        {
                                            new Event(animWait, EventType.GAME, "kill"),
                                            new Event(this, EventType.GAME, "release_cutscene_keys"),
                                            new Event(this, EventType.GAME, "cutscene_move_2")
                                        },
                                        Scope.TARGET
                                    );

                                latch.finishPolicy = FinishPolicy.KILL;

                                addTrigger(latch);
                            }
                        }
                        
                        event.stopPropagation();
                    }
                    
                    else if (event.source.name.equals("victory_area"))
                    {
                        // The flag keeps goto_princess_room from being dispatched again while the
                        // player stays inside the volume.
                        if (!victoryReached)
                        {
                            Event.dispatch(
                                new Event(null, EventType.GAME, "goto_princess_room")
                            );
                            victoryReached = true;
                        }
                        
                        event.stopPropagation();
                    }
                }
                
                else if (event.message.equals("release_cutscene_keys"))
                {
                    // Only an event without data clears the scripted keys; one that carries data
                    // is stopped without changing any flag.
                    if (event.data == null)
                    {
                        cutsceneUp = false;
                        cutsceneJump = false;
                        cutsceneRight = false;
                        cutsceneAttack = false;
                        cutsceneGuard = false;
                        cutsceneSlide = false;
                    }
                    
                    event.stopPropagation();
                }
                
                else if (event.message.equals("enter_cutscene"))
                {
                    inCutscene = true;
                    event.stopPropagation();
                }
                
                else if (event.message.equals("exit_cutscene"))
                {
                    // exit_cutscene resets every cutscene flag and edge memory, so leaving a
                    // cutscene sends no more synthetic events and the next cutscene starts clean.
                    dramaticEnd = false;
                    inCutscene = false;
                        
                    cutsceneUp = false;
                    cutsceneJump = false;
                    cutsceneRight = false;
                    cutsceneAttack = false;
                    cutsceneGuard = false;
                    cutsceneSlide = false;

                    xWasDown = false;
                    jumpWasDown = false;
                    rightWasDown = false;
                    leftPressed = false;
                    downPressed = false;
                    upPressed = false;
                    
                    event.stopPropagation();
                }
                
                else if (event.message.equals("cutscene_move_2"))
                {
                    // Second step: the suspicious track gives way to princess_found, then a 0.5
                    // second wait leads to cutscene_move_3.
                    SoundInstance.stopByName("suspicious_bgm");
                    SoundInstance si = SoundInstance.create("princess_found", Asset.load("sound/princess_found"));
                    SoundInstance.play2(si);
                    
                    TimerWidget wait = new TimerWidget("wait");
                    wait.start(0.5f);

                    addChild(wait);

                    // The next_move trigger name repeats in each later step; each trigger listens
                    // for its own timer's finish message and is killed after firing.
                    Trigger latch =
                        new Trigger(
                            "next_move",
                            new Event(this, EventType.GAME, "wait_timer_finish"),
                            new Event[]
                            {
                                new Event(wait, EventType.GAME, "kill"),
                                new Event(this, EventType.GAME, "release_cutscene_keys"),
                                new Event(this, EventType.GAME, "cutscene_move_3")
                            },
                            Scope.TARGET
                        );

                    latch.finishPolicy = FinishPolicy.KILL;

                    addTrigger(latch);
                    
                    event.stopPropagation();
                }
                
                else if (event.message.equals("cutscene_move_3"))
                {
                    // Third step: a scripted jump held for 0.5 seconds, then keys are released and
                    // cutscene_move_4 follows.
                    cutsceneJump = true;
                    
                    TimerWidget wait = new TimerWidget("jump");
                    wait.start(0.5f);

                    addChild(wait);

                    Trigger latch =
                        new Trigger(
                            "next_move",
                            new Event(this, EventType.GAME, "jump_timer_finish"),
                            new Event[]
                            {
                                new Event(wait, EventType.GAME, "kill"),
                                new Event(this, EventType.GAME, "release_cutscene_keys"),
                                new Event(this, EventType.GAME, "cutscene_move_4")
                            },
                            Scope.TARGET
                        );

                    latch.finishPolicy = FinishPolicy.KILL;

                    addTrigger(latch);
                    
                    event.stopPropagation();
                }
                
                else if (event.message.equals("cutscene_move_4"))
                {
                    // Fourth step: a 0.1 second pause with no keys held between the two jumps.
                    TimerWidget wait = new TimerWidget("wait");
                    wait.start(0.1f);

                    addChild(wait);

                    Trigger latch =
                        new Trigger(
                            "next_move",
                            new Event(this, EventType.GAME, "wait_timer_finish"),
                            new Event[]
                            {
                                new Event(wait, EventType.GAME, "kill"),
                                new Event(this, EventType.GAME, "release_cutscene_keys"),
                                new Event(this, EventType.GAME, "cutscene_move_5")
                            },
                            Scope.TARGET
                        );

                    latch.finishPolicy = FinishPolicy.KILL;

                    addTrigger(latch);
                    
                    event.stopPropagation();
                }
                
                else if (event.message.equals("cutscene_move_5"))
                {
                    // Fifth step: a second 0.5 second jump, after which control passes to the
                    // princess entity with cutscene_move_6.
                    cutsceneJump = true;
                    
                    TimerWidget wait = new TimerWidget("jump");
                    wait.start(0.5f);

                    addChild(wait);

                    // The princess is looked up when the step starts, and the trigger sends
                    // cutscene_move_6 to that object.
                    DrawableObject princess = Core.entities.getChild("princess");

                    Trigger latch =
                        new Trigger(
                            "next_move",
                            new Event(this, EventType.GAME, "jump_timer_finish"),
                            new Event[]
                            {
                                new Event(wait, EventType.GAME, "kill"),
                                new Event(this, EventType.GAME, "release_cutscene_keys"),
                                new Event(princess, EventType.GAME, "cutscene_move_6")
                            },
                            Scope.TARGET
                        );

                    latch.finishPolicy = FinishPolicy.KILL;

                    addTrigger(latch);
                    
                    if (GameplayScene.levelName.equals("dat/lvl/princess_room"))
                    {
                        // end of game
                        TimerWidget endTimer = new TimerWidget("game_end");
                        // A two second game_end timer runs alongside the jump, and its
                        // game_end_timer_finish leads to the credits scene.
                        endTimer.start(2f);
                        addChild(endTimer);
                    }
                    
                    event.stopPropagation();
                }
                
                else if (event.message.equals("cutscene_move_7"))
                {
                    // cutscene_move_7 plays a sting, starts a jump, shows the surprised animation
                    // and pushes the player left at 1000 while keeping vertical speed, then after
                    // 0.5 seconds hands cutscene_move_8 to the princess.
                    SoundInstance si = SoundInstance.create("dramatic_sting", Asset.load("sound/dramatic_sting"));
                    SoundInstance.play2(si);
                    
                    cutsceneJump = true;
                    // dramaticEnd keeps draw from replacing the surprised animation with the jump
                    // pose.
                    dramaticEnd = true;
                    graphics.play("surprised");
                    location.velocity.setVelocity(
                        -1000,
                        location.velocity.getY()
                    );
                    
                    TimerWidget wait = new TimerWidget("jump");
                    wait.start(0.5f);

                    addChild(wait);

                    DrawableObject princess = Core.entities.getChild("princess");

                    Trigger latch =
                        new Trigger(
                            "next_move",
                            new Event(this, EventType.GAME, "jump_timer_finish"),
                            new Event[]
                            {
                                new Event(wait, EventType.GAME, "kill"),
                                new Event(this, EventType.GAME, "release_cutscene_keys"),
                                new Event(princess, EventType.GAME, "cutscene_move_8")
                            },
                            Scope.TARGET
                        );

                    latch.finishPolicy = FinishPolicy.KILL;

                    addTrigger(latch);

                    event.stopPropagation();
                }
                
                else if (event.message.equals("game_end_timer_finish"))
                {
                    // The pending Hud is unhidden and released from TagReader before the
                    // transition to the credits scene, passing true.
                    Hud hud = TagReader.pendingState;
                    hud.hidden = false;
                    TagReader.pendingState = null;
                    TagReader.addTransition(new CreditsScene(), true);
                    event.stopPropagation();
                }
            }
        }

        // Events not stopped above, including enemy_die and the first boss shutter collision,
        // continue to the superclass handler.
        if (!event.isStopped())
        {
            super.handleEvent(event);
        }
    }


    /**
     * Per-frame order: the injected enemy_die, then cutscene input synthesis, then the superclass
     * step, then the game-over check and timer countdowns.
     */
    @Override
    public final void step(float dt)
    {
        // With lastPhase never changed from -1, gameplay mode handles a synthetic enemy_die on
        // most frames, which switches the panic track back to peace whenever panic is on.
        if (lastPhase != Core.elapsedTime)
        {
            if (gameplayActive)
            {
                handleEvent(new Event(null, EventType.GAME, "enemy_die"));
            }
        }
        
        if (inCutscene)
        {
            // Up, down and left only ever get one-shot release events here: each pending flag
            // sends a single up event and is cleared.
            if (upPressed)
            {
                handleEvent(
                    new Event(
                        null,
                        EventType.KEYBOARD,
                        "up_up",
                        "cutscene"
                    )
                );
                upPressed = false;
            }

            if (downPressed)
            {
                handleEvent(
                    new Event(
                        null,
                        EventType.KEYBOARD,
                        "down_up",
                        "cutscene"
                    )
                );
                downPressed = false;
            }

            if (leftPressed)
            {
                handleEvent(
                    new Event(
                        null,
                        EventType.KEYBOARD,
                        "left_up",
                        "cutscene"
                    )
                );
                leftPressed = false;
            }

            // Right is level-triggered: right_down is sent on every frame while cutsceneRight
            // holds, and rightWasDown makes sure a single right_up follows when it drops.
            if (cutsceneRight)
            {
                handleEvent(
                    new Event(
                        null,
                        EventType.KEYBOARD,
                        "right_down",
                        "cutscene"
                    )
                );
                rightWasDown = true;
            }

            else if (rightWasDown)
            {
                handleEvent(
                    new Event(
                        null,
                        EventType.KEYBOARD,
                        "right_up",
                        "cutscene"
                    )
                );
                rightWasDown = false;
            }

            // The jump key works the same way through z_down and z_up with jumpWasDown.
            if (cutsceneJump)
            {
                handleEvent(
                    new Event(
                        null,
                        EventType.KEYBOARD,
                        "z_down",
                        "cutscene"
                    )
                );
                jumpWasDown = true;
            }

            else if (jumpWasDown)
            {
                handleEvent(
                    new Event(
                        null,
                        EventType.KEYBOARD,
                        "z_up",
                        "cutscene"
                    )
                );
                jumpWasDown = false;
            }
            
            // Any pending X press is released with one x_up.
            if (xWasDown)
            {
                handleEvent(
                    new Event(
                        null,
                        EventType.KEYBOARD,
                        "x_up",
                        "cutscene"
                    )
                );
                xWasDown = false;
            }
        }
        
        // Synthetic input is fed in before the superclass step, so this frame's movement already
        // sees the scripted keys.
        super.step(dt);
        
        // Once the player is dead and getRoom() is greater than the camera X, the gameplay tracks
        // stop and the scene switches to game over, passing false.
        if (
            dead && getRoom() > Core.systemCamera.getX()
        )
        {
            SoundInstance.stopByName("gameplay_peace_bgm");
            SoundInstance.stopByName("gameplay_panic_bgm");
            
            Hud hud = TagReader.pendingState;
            hud.hidden = false;
            TagReader.pendingState = null;
            TagReader.addTransition(new GameOverScene(), false);
        }
        
        // Both timers only count down while positive and may end slightly below zero; at 60 steps
        // per second, 0.3 seconds of invincibility runs out after 18 steps.
        if (invincibilityTimer > 0)
        {
            invincibilityTimer -= dt;
        }
        
        if (cooldownTimer > 0)
        {
            cooldownTimer -= dt;
        }
    }
    
    
    /**
     * While stunned and alive, the jump pose is forced before drawing, unless the dramatic ending
     * is showing its surprised animation.
     */
    @Override
    public final void draw(RenderContext context)
    {
        if (!dramaticEnd && stunned && !dead)
        {
            graphics.play("jump");
        }
        super.draw(context);
    }
}
