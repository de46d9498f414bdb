/*
 * A collectible heart that adds one health point to the player when collected. Only non-thrown
 * GAME events are handled. terrain_cbb_collision stops sideways motion while the y velocity is
 * zero or positive. collectible_cbb_collision collects the heart once, guarded by the dead flag.
 * Instances come from copying the dat/objects/heart template or from deserialize.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.core.Asset;
import com.dranotec.core.Copyable;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.ErrorInfo;
import com.dranotec.actor.Actor;
import com.dranotec.princess.PlayerActor;

/**
 * Concrete instantiation of EnemyActor. This is the code base for the
 * collectible heart and it handles the heart's initialize and event functions.
 */
public final class Heart extends Actor {
    
    /**
     * Copies the first item of the heart asset, so each heart starts from that shared template.
     */
    public static Heart createFromTemplate () {
        return (Heart) ((Heart) Asset.load(
            "dat/objects/heart").getItem(0)).copy();
    }
    
    private Heart () {
        super("coin");
    }
    
    @Override
    public final void initialize () {
        if (initialized) {
            return;
        }
        super.initialize();
        
        removeIfOffscreen = true;
        isCullingEnabled = true;
        
        // This is set once at initialize. Terrain collisions later clear only the x part of the
        // velocity.
        location.velocity.setChildXY(0, 3500);
        
        graphics.currentSprite.playSpeed = 6;
    }
    
    @Override
    public final void handleEvent (Event event) {
        if (event.type == EventType.GAME && !event.isThrown()) {
            if (event.message.equals("terrain_cbb_collision")) {
                // Only x is cleared; the current y velocity is written back unchanged.
                if (location.velocity.getY() >= 0) {
                    location.velocity.setXY(0, location.velocity.getY());
                }
                event.cancel();
            } else if (event.message.equals("collectible_cbb_collision")) {
                // The dead flag makes collection count once even if several collision events
                // arrive. That means one health point, one update_hp event with data true, and one
                // sound.
                if (!dead) {
                    dead = true;
                    PlayerActor.getInstance().health.increment(1);
                    Event.dispatch(new Event(PlayerActor.getInstance(), EventType.GAME,
                        "update_hp", true));
                    SoundPlayer.play2(SoundPlayer.create("heart_collect",
                        Asset.load("sound/heart_collect")));
                }
                event.cancel();
            }
        }
        if (!event.isConsumed()) {
            super.handleEvent(event);
        }
    }
    
    public static Heart createNamed (String data) {
        return Heart.deserialize(data, null);
    }
    
    /**
     * A wrong root tag posts data_cast_fail, but parsing continues. Only the base and
     * deserialize_action tags are read, and a new heart is made when instance is null.
     */
    public static Heart deserialize (String data, Heart instance) {
        TagDataReader reader = new TagDataReader(data);
        
        if (!reader.getRootTag().equals("<Heart>")) {
            ErrorInfo info = ErrorInfo.forKey("data_cast_fail");
            info.addNote(reader.getRootTag() + " =/= <Heart>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail", info);
        }
        
        Heart heart;
        if (instance == null) {
            heart = new Heart();
        } else {
            heart = instance;
        }
        
        String line;
        while (reader.hasNext()) {
            line = reader.next();
            
            if (line.equals("base")) {
                Actor.load(reader.next(), heart);
            } else if (line.equals("deserialize_action")) {
                heart.addDeserializeAction("<Heart>", reader.next());
            }
        }
        return heart;
    }
    
    @Override
    public final Copyable copy () {
        return copyInto(new Heart());
    }
    
    /**
     * Heart adds no fields, so copying is just Actor's copy into a new or given Heart.
     */
    @Override
    public final Copyable copyInto (Copyable instance) {
        if (instance == null) {
            instance = new Heart();
        }
        
        Heart copy = (Heart) instance;
        
        super.copyInto(copy);
        
        return copy;
    }
    
    // Deserializes into a new heart, typed as the base actor.
    private static Actor deserializeActor (String data) {
        return Heart.deserialize(data, null);
    }
}
