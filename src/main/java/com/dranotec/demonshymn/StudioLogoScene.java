/*
 * Plays the timed studio logo intro. After a short start delay, seven letter sprites are tweened
 * one at a time from an offset to the origin while fading from black to white, each with a letter
 * sound. When the last letter reports reaching its target location, all letters are removed and a
 * full animated logo is embedded with a second sound. That logo is swapped for a static copy when
 * its animation stops. Setting finishing starts a timer whose expiry dispatches game_preload
 * exactly once. The static logoReady flag is set on initialization, and TitleScene reads it to
 * skip this intro.
 */
package com.dranotec.demonshymn;

import com.dranotec.core.Asset;
import com.dranotec.core.Display;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Orientation;
import com.dranotec.core.SoundPlayer;

/**
 * The studio logo animation.  The letters drop in one by one, then the full logo plays.
 */
public final class StudioLogoScene extends DrawableObject {
    /** Debug on/off. */
    private static final boolean debugSkip = false;
    
    /** Logo ready flag. */
    public static boolean logoReady;
    
    /** The background shape. */
    private DrawableObject background;
    
    /** The logo letters. */
    private DrawableObject[] letters;
    
    /** Letter pitches. */
    private float[] letterPitches = new float[] {
        1.0f, 1.0f, 1.0f, 1.0f,
        1.0f, 1.0f, 1.0f };
    
    /** The finish timer is running. */
    private boolean finishing;
    
    /** The finish timer. */
    private float finishTimer;
    
    /** Delay before the first letter. */
    private float startDelay;
    
    /** Start flag. */
    private boolean animStarted;
    
    /** The letter duration. */
    private float letterDuration;
    
    /** The easing type. */
    private EasingType letterEasing;
    
    /** The letter timer. */
    private float letterTimer;
    
    /** The letter interval. */
    private float letterInterval;
    
    /** The letter index. */
    private int letterIndex;
    
    /** The letter sound. */
    private Asset letterSound;
    
    /** The voop sound. */
    private Asset voopSound;

    /**
     * Instantiates a studio logo scene.
     * @param name
    */
    public StudioLogoScene(String name) {
        super(name);
        
        animStarted = false;
        startDelay = 0.25f;
        
        letterDuration = 0.75f;
        letterEasing = EasingType.BOUNCEOUT;
        // Both the first countdown and the interval are a quarter of the 0.75 s tween, 0.1875 s,
        // so up to four letters are moving at the same time.
        letterTimer = letterDuration / 4.0f;
        letterInterval = letterTimer;
        letterIndex = 0;
        
        finishing = false;
        // Counts down only after the full logo has been embedded, so game_preload goes out 1.4 s
        // after the last letter lands.
        finishTimer = 1.4f;
        
        background = DrawableObject.obtain("bg"); {
            background.graphics.setAsset(Asset.load("gfx/pixel"));
            // Opaque black backing of 0x780 by 0x438 placed at z -0x12c.
            background.scale.set(0x780, 0x438);
            background.color.setColor(0.0f, 0.0f, 0.0f, 1.0f);
            background.location.set(0, 0, -0x12c);
        }
        embed(background);
        
        letters = new DrawableObject[7];
        for (int i = 0; i < letters.length; i++) {
            DrawableObject letter = DrawableObject.obtain("letter"); {
                letter.animated = true;
                // Each letter starts offset to (4, 4) and black, and its later tweens bring it to
                // (0, 0) and white.
                letter.location.set(4, 4);
                letter.color.setColor(0.0f, 0.0f, 0.0f, 1.0f);
            }
            embed(letter);
            
            letters[i] = letter;
        }
        // Order matters: letters are revealed from index 0 upward, and the object at the last
        // index is the one whose arrival triggers the full logo.
        letters[0].graphics.setAsset(Asset.load("gfx/utglogo/untied/U"));
        letters[1].graphics.setAsset(Asset.load("gfx/utglogo/untied/N"));
        letters[2].graphics.setAsset(Asset.load("gfx/utglogo/untied/T"));
        letters[3].graphics.setAsset(Asset.load("gfx/utglogo/untied/I"));
        letters[4].graphics.setAsset(Asset.load("gfx/utglogo/untied/E"));
        letters[5].graphics.setAsset(Asset.load("gfx/utglogo/untied/D"));
        letters[6].graphics.setAsset(Asset.load("gfx/utglogo/games_static"));
        
        letterSound = Asset.load("snd/sfx/untied_letter");
        voopSound = Asset.load("snd/sfx/voop");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize() {
        if (initialized) {
            return;
        }
        super.initialize();
        
        // Set here rather than when the animation ends, so a TitleScene entry after this point no
        // longer creates another logo scene.
        logoReady = true;
        
        if (Display.getOrientation() == Orientation.PORTRAIT) {
            // In portrait the whole scene is scaled by 0.5625, and the background's height becomes
            // 0x780 / 0.5625, about 3413.
            scale.set(0.5625f, 0.5625f);
            
            background.scale.set(0x780,
                0x780 / scale.getY());
        }
        
        Event.register(this, EventType.GAME);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // Releases the letter graphics and the static full logo before the base disposal.
        Asset.unload("gfx/utglogo/untied/U");
        Asset.unload("gfx/utglogo/untied/N");
        Asset.unload("gfx/utglogo/untied/T");
        Asset.unload("gfx/utglogo/untied/I");
        Asset.unload("gfx/utglogo/untied/E");
        Asset.unload("gfx/utglogo/untied/D");
        Asset.unload("gfx/utglogo/games_static");
        Asset.unload("gfx/utglogo/full_static");
        
        super.dispose();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void step(float dt) {
        super.step(dt);
        
        // Keeps decreasing on every step, but only the first time it passes zero matters, because
        // animStarted then blocks this branch.
        startDelay -= dt;
        if (startDelay <= 0 && !animStarted) {
            animStarted = true;
            
            // Letter 0 starts here rather than in the timer branch, which starts counting in this
            // same step and first advances letterIndex to 1.
            letters[0].location.tweenTo(0, 0, 0,
                letterDuration, letterEasing);
            letters[0].color.tweenTo(1.0f, 1.0f, 1.0f,
                1.0f, letterDuration, EasingType.EXPOOUT);
            
            // play sound effect
            SoundPlayer sfx = SoundPlayer.create("untied_letter", letterSound);
            sfx.pitch = letterPitches[0];
            SoundPlayer.play2(sfx);
        }
        
        if (animStarted) {
            if (finishing) {
                finishTimer -= dt;
                // The timer keeps going negative, and this test is true only on the step that
                // crosses zero. For example, going from 0.05 to -0.02 with dt 0.07 gives -0.02 +
                // 0.07 > 0, so game_preload is dispatched once.
                if (finishTimer <= 0 && finishTimer + dt > 0) {
                    Event.dispatch(new Event(null,
                        EventType.GAME, "game_preload"));
                }
            }
            else {
                letterTimer -= dt;
                if (letterTimer <= 0) {
                    // Adding the interval instead of resetting keeps the cadence when a step
                    // overshoots: a timer of -0.02 becomes 0.1675.
                    letterTimer += letterInterval;
                    
                    letterIndex++;
                    
                    // After index 6 the timer keeps firing but starts nothing; the switch to
                    // finishing waits for the last letter's reached_target_location event.
                    if (letterIndex < letters.length) {
                        letters[letterIndex].location.tweenTo(0, 0, 0,
                            letterDuration, letterEasing);
                        letters[letterIndex].color.tweenTo(1.0f, 1.0f, 1.0f,
                            1.0f, letterDuration, EasingType.EXPOOUT);
                        
                        // play sound effect
                        SoundPlayer sfx = SoundPlayer.create("untied_letter", letterSound);
                        sfx.pitch = letterPitches[letterIndex];
                        SoundPlayer.play2(sfx);
                    }
                }
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(Event event) {
        // Base handling always runs first, and this object's own reactions follow without
        // consuming the event.
        super.handleEvent(event);
        
        if (event.type == EventType.GAME) {
            if (event.message.equals("reached_target_location")) {
                // Only the arrival of the final letter counts; reached_target_location events from
                // earlier letters are ignored.
                if (event.source == letters[letters.length - 1]) {
                    for (int i = 0; i < letters.length; i++) {
                        removeEmbedded(letters[i]);
                    }
                    
                    DrawableObject fullAnim = DrawableObject.obtain("full_anim"); {
                        fullAnim.graphics.setAsset(Asset.load("gfx/utglogo/full"));
                    }
                    embed(fullAnim);
                    
                    // play sound effect
                    SoundPlayer sfx = SoundPlayer.create("voop", voopSound);
                    SoundPlayer.play2(sfx);
                    
                    finishing = true;
                    
                    return;
                }
            }
            else if (event.message.equals("animation_stop")) {
                // Matches by the name given to obtain, so an animation_stop from any object named
                // full_anim is handled the same way.
                if (event.source.name.equals("full_anim")) {
                    removeEmbedded((DrawableObject) event.source);
                    
                    DrawableObject fullStatic = DrawableObject.obtain("full_static"); {
                        fullStatic.graphics.setAsset(Asset.load("gfx/utglogo/full_static"));
                    }
                    embed(fullStatic);
                }
            }
        }
    }
}
