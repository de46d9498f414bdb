package com.dranotec.heli_robo.objects;

import com.dranotec.engine.BoundingBox;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.Core;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Easing;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Polygon;
import com.dranotec.engine.SceneNode;
import com.dranotec.engine.Shape;
import com.dranotec.engine.TagDataReader;
import com.dranotec.engine.Asset;
import com.dranotec.engine.ErrorInfo;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.heli_robo.EnemyActor;
import com.dranotec.heli_robo.HeliRobotPlayer;
import com.dranotec.heli_robo.SaveMeter;

public final class SavePoint extends EnemyActor {

    private BoundingBox sensor = null;
    private float[] respawnPosition = null;
    private HeliRobotPlayer savingPlayer = null;
    
    private float saveDuration = 1;
    private float saveTimer = saveDuration;
    private float delayTimer = 0;
    private boolean isLastSave = false;
    
    private SavePoint (String name) {
        super(name);
    }
    
    private static SavePoint obtain () {
        return (SavePoint) ((DrawableObject) Asset.load(
            "dat/object/savepoint").getItem(0)).copy();
    }
    
    @Override
    public final void initialize () {
        if (!initialized) {
            super.initialize();
        }
        
        sensor = new BoundingBox("save_sensor");
        sensor.sendSystemEvents = true;
        sensor.setShape(((Shape) findEmbedded("save_cbb")));
        sensor.lockToDimensions = false;
        addBoundingBox(sensor);
        SceneNode.addCollisionObject("player_sensor", sensor);
        
        respawnPosition = ((Polygon) sensor.getShape()).getSpawnPosition();
        
        Event.register(this, EventType.GAME);
    }
    
    @Override
    public final void handleEvent (Event event) {
        if (event.message.equals("sensor_on")) {
            CollisionInfo info = ((CollisionInfo) event.data);
            if (info.first == sensor) {
                // in range of the save point
                if (savingPlayer == null && !((HeliRobotPlayer) info.second).frozen) {
                    delayTimer = 1;
                    savingPlayer = ((HeliRobotPlayer) info.second);
                    savingPlayer.isEnabled = false;
                    savingPlayer.saving = true;
                    savingPlayer.location.yLimit.set(0, 0);
                    savingPlayer.location.moveTo(respawnPosition[0],
                        respawnPosition[1], savingPlayer.location.getZ(),
                        delayTimer, Easing.CONSTANT);
                    savingPlayer.spawnX.setChildX(savingPlayer.spawnX.getCurrent());
                    event.stopPropagation();
                }
            }
        } else if (event.message.equals("sensor_off")) {
            
        }
        if (event.type == EventType.GAME && event.message.equals("player_respawn")) {
            if (isLastSave) {
                Core.entities.clear();
                
                HeliRobotPlayer player = new HeliRobotPlayer("player");
                player.location.set(respawnPosition[0], respawnPosition[1], player.location.getZ());
                player.setInvincible(true);
                player.frozen = true;
                Core.entities.addObject(player);
                if (!Core.getCurrentScene().name.equals("SceneTitle")) {
                    Core.systemCamera.addObject(player);
                }
                
                event.stopPropagation();
            }
        }
        if (!event.isStopped()) {
            super.handleEvent(event);
        }
    }
    
    @Override
    public final void step (float delta) {
        super.step(delta);
        if (savingPlayer != null) {
            delayTimer -= delta;
            if (delayTimer <= 0) {
                if (saveTimer == saveDuration) {
                    savingPlayer.setInvincible(true);
                    
                    SaveMeter meter = new SaveMeter("save_meter", saveTimer);
                    meter.location.set(respawnPosition[0],
                        respawnPosition[1] - 96, location.getZ());
                    Core.entities.addObject(meter);
                }
                
                saveTimer -= delta;
                if (saveTimer <= 0) {
                    isLastSave = true;
                    saveTimer = saveDuration;
                    
                    savingPlayer.saving = false;
                    savingPlayer.frozen = true;
                    savingPlayer.location.shape = null;
                    savingPlayer.spawnX.set(savingPlayer.spawnX.getCurrent());
                    savingPlayer.spawnX.setChildX(0);
                    Event.dispatch(new Event(this, EventType.GAME, "save_done",
                        savingPlayer));
                    savingPlayer = null;
                }
            }
        }
    }
    
    private static SavePoint obtainNamed (String data) {
        return SavePoint.deserialize(data, null);
    }
    
    public static SavePoint deserialize (String data, SavePoint instance) {
        TagDataReader reader = new TagDataReader(data);
        
        if (!reader.getHeader().equals("<SavePoint>")) {
            ErrorInfo info = ErrorInfo.forTag("data_cast_fail");
            info.addDetail(reader.getHeader() + " =/= <SavePoint>");
            Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", info);
        }
        
        SavePoint save;
        if (instance == null) {
            save = new SavePoint("obj");
        } else {
            save = instance;
        }
        
        String line;
        while (reader.hasNext()) {
            line = reader.next();
            
            if (line.equals("is_last_save")) {
                save.isLastSave = reader.nextBoolean();
            } else if (line.equals("base")) {
                EnemyActor.loadActor(reader.next(), save);
            } else if (line.equals("deserialize_action")) {
                save.addDeserializeAction("<SavePoint>", reader.next());
            }
        }
        return save;
    }
    
    @Override
    public final Copyable copy () {
        return copyTo(new SavePoint(name));
    }
    
    @Override
    public final Copyable copyTo (Copyable instance) {
        if (instance == null) {
            instance = new SavePoint(new String(name));
        }
        
        SavePoint copy = (SavePoint) instance;
        
        super.copyTo(copy);
        
        copy.isLastSave = isLastSave;
        
        return copy;
    }
    
    // Copies the save point template asset; the name is not used.
    private static DrawableObject obtainTemplate (String name) {
        return (SavePoint) ((DrawableObject) Asset.load(
            "dat/object/savepoint").getItem(0)).copy();
    }
    
    // Deserializes into a new save point, typed as the base actor.
    private static EnemyActor deserializeActor (String data) {
        return SavePoint.deserialize(data, null);
    }
}
