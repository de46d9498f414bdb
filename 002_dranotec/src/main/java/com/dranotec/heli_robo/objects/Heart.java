package com.dranotec.heli_robo.objects;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.SoundInstance;
import com.dranotec.engine.TagDataReader;
import com.dranotec.engine.ErrorInfo;
import com.dranotec.heli_robo.EnemyActor;
import com.dranotec.heli_robo.Player;

/**
 * Concrete instantiation of EnemyActor. This is the code base for the
 * collectible heart and it handles the heart's initialize and event functions.
 */
public final class Heart extends EnemyActor {
    
    public static Heart obtain () {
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
        
        removeWhenCulled = true;
        isCullingEnabled = true;
        
        location.yLimit.setChildY(0, 3500);
        
        graphics.frame.depth = 6;
    }
    
    @Override
    public final void handleEvent (Event event) {
        if (event.type == EventType.GAME && !event.isThrown()) {
            if (event.message.equals("terrain_cbb_collision")) {
                if (location.yLimit.getY() >= 0) {
                    location.yLimit.set(0, location.yLimit.getY());
                }
                event.stopPropagation();
            } else if (event.message.equals("collectible_cbb_collision")) {
                if (!dead) {
                    dead = true;
                    Player.obtain().health.setCurrent(1);
                    Event.dispatch(new Event(Player.obtain(), EventType.GAME,
                        "update_hp", true));
                    SoundInstance.play2(SoundInstance.create("heart_collect",
                        Asset.load("sound/heart_collect")));
                }
                event.stopPropagation();
            }
        }
        if (!event.isStopped()) {
            super.handleEvent(event);
        }
    }
    
    private static Heart obtainNamed (String data) {
        return Heart.deserialize(data, null);
    }
    
    public static Heart deserialize (String data, Heart instance) {
        TagDataReader reader = new TagDataReader(data);
        
        if (!reader.getHeader().equals("<Heart>")) {
            ErrorInfo info = ErrorInfo.forTag("data_cast_fail");
            info.addDetail(reader.getHeader() + " =/= <Heart>");
            Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", info);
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
                EnemyActor.loadActor(reader.next(), heart);
            } else if (line.equals("deserialize_action")) {
                heart.addDeserializeAction("<Heart>", reader.next());
            }
        }
        return heart;
    }
    
    @Override
    public final Copyable copy () {
        return copyTo(new Heart());
    }
    
    @Override
    public final Copyable copyTo (Copyable instance) {
        if (instance == null) {
            instance = new Heart();
        }
        
        Heart copy = (Heart) instance;
        
        super.copyTo(copy);
        
        return copy;
    }
    
    // Deserializes into a new heart, typed as the base actor.
    private static EnemyActor deserializeActor (String data) {
        return Heart.deserialize(data, null);
    }
}
