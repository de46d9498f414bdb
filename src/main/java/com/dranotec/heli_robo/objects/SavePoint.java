/*
 * A save point that captures the player through a sensor box, holds them for a delay and then a
 * save period, and then becomes the respawn location. handleEvent starts a save on sensor_on by
 * disabling the player and sliding them to the sensor's center. Step counts down the delay, shows
 * a SaveMeter and finishes the save. The point holding isLastSave answers player_respawn by
 * replacing the player at its respawn position. save_done events clear isLastSave on points that
 * are not saving.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.Copyable;
import com.dranotec.core.Engine;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.engine.Polygon;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.engine.Shape;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.Asset;
import com.dranotec.core.ErrorInfo;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.actor.Actor;
import com.dranotec.heli_robo.HeliRobotPlayer;
import com.dranotec.heli_robo.SaveMeter;

public final class SavePoint extends Actor {

    private BoundingBoxComponent sensor = null;
    private float[] respawnPosition = null;
    /**
     * This is non-null only during a save, which stops another save from starting here.
     */
    private HeliRobotPlayer savingPlayer = null;
    
    private float saveDuration = 1;
    /**
     * Field initializers run in order, so this starts at saveDuration (1). Step uses equality with
     * saveDuration to spot the first step after the delay.
     */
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
        
        sensor = new BoundingBoxComponent("save_sensor");
        sensor.sensor = true;
        sensor.setShape(((Shape) findEmbedded("save_cbb")));
        sensor.lockToDimensions = false;
        addChild(sensor);
        CollisionRegistry.addObjectToGroup("player_sensor", sensor);
        
        // This is the polygon center of the sensor shape, read once. It serves as the slide
        // target, the meter anchor and the respawn point.
        respawnPosition = ((Polygon) sensor.getShape()).getCenter();
        
        Event.register(this, EventType.GAME);
    }
    
    @Override
    public final void handleEvent (Event event) {
        if (event.message.equals("sensor_on")) {
            CollisionInfo info = ((CollisionInfo) event.data);
            if (info.firstBox == sensor) {
                // in range of the save point
                if (savingPlayer == null && !((HeliRobotPlayer) info.second).frozen) {
                    delayTimer = 1;
                    savingPlayer = ((HeliRobotPlayer) info.second);
                    savingPlayer.isEnabled = false;
                    savingPlayer.saving = true;
                    savingPlayer.location.velocity.setXY(0, 0);
                    // The tween uses delayTimer (1), the same value step counts down before saving
                    // starts.
                    savingPlayer.location.tweenTo(respawnPosition[0],
                        respawnPosition[1], savingPlayer.location.getZ(),
                        delayTimer, EasingType.CONSTANT);
                    savingPlayer.health.setDelta(savingPlayer.health.getValue());
                    event.cancel();
                }
            }
        } else if (event.message.equals("sensor_off")) {
            
        }
        // The saving point clears savingPlayer only after its dispatch. So if it receives its own
        // save_done during that dispatch, it keeps isLastSave.
        if (event.type == EventType.GAME && event.message.equals("save_done")
                && savingPlayer == null) {
            // another save point has become the latest save
            isLastSave = false;
        }
        if (event.type == EventType.GAME && event.message.equals("player_respawn")) {
            // Only the point holding isLastSave responds. The old player is removed and the queues
            // are flushed before a new frozen, Y-locked player is added at the respawn position.
            if (isLastSave) {
                Engine.stage.removeObject(Engine.stage.find("player"));
                Engine.stage.flushQueues();
                
                HeliRobotPlayer player = new HeliRobotPlayer("player");
                player.location.set(respawnPosition[0], respawnPosition[1], player.location.getZ());
                player.setYLocked(true);
                player.frozen = true;
                Engine.stage.add(player);
                // The camera follows the new player in every scene except the one named
                // SceneTitle.
                if (!Engine.getCurrentScene().name.equals("SceneTitle")) {
                    Engine.mainCamera.follow(player);
                }
                
                event.cancel();
            }
        }
        if (!event.isConsumed()) {
            super.handleEvent(event);
        }
    }
    
    @Override
    public final void step (float delta) {
        super.step(delta);
        if (savingPlayer != null) {
            delayTimer -= delta;
            // Example with delta 0.25: the delay reaches 0 on the fourth step. On that same step
            // saveTimer still equals 1, so the meter appears and saveTimer drops to 0.75. Three
            // more steps bring it to 0 and finish the save.
            if (delayTimer <= 0) {
                if (saveTimer == saveDuration) {
                    savingPlayer.setYLocked(true);
                    
                    SaveMeter meter = new SaveMeter("save_meter", saveTimer);
                    // The meter is placed 96 less in y than the respawn position, at the save
                    // point's z.
                    meter.location.set(respawnPosition[0],
                        respawnPosition[1] - 96, location.getZ());
                    Engine.stage.add(meter);
                }
                
                saveTimer -= delta;
                if (saveTimer <= 0) {
                    // saveTimer is reset so that the next save shows a meter again. The player is
                    // re-enabled but left frozen, and save_done carries the player as its data.
                    isLastSave = true;
                    saveTimer = saveDuration;
                    
                    savingPlayer.saving = false;
                    savingPlayer.frozen = true;
                    savingPlayer.isEnabled = true;
                    savingPlayer.location.tween = null;
                    savingPlayer.health.setValue(savingPlayer.health.getValue());
                    savingPlayer.health.setDelta(0);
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
    
    /**
     * Reads is_last_save, base and deserialize_action into the given save point or a new one named
     * obj. A wrong root tag posts data_cast_fail while parsing continues.
     */
    public static SavePoint deserialize (String data, SavePoint instance) {
        TagDataReader reader = new TagDataReader(data);
        
        if (!reader.getRootTag().equals("<SavePoint>")) {
            ErrorInfo info = ErrorInfo.forKey("data_cast_fail");
            info.addNote(reader.getRootTag() + " =/= <SavePoint>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail", info);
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
                Actor.load(reader.next(), save);
            } else if (line.equals("deserialize_action")) {
                save.addDeserializeAction("<SavePoint>", reader.next());
            }
        }
        return save;
    }
    
    @Override
    public final Copyable copy () {
        return copyInto(new SavePoint(name));
    }
    
    /**
     * Only isLastSave is copied beyond Actor's fields.
     */
    @Override
    public final Copyable copyInto (Copyable instance) {
        if (instance == null) {
            instance = new SavePoint(new String(name));
        }
        
        SavePoint copy = (SavePoint) instance;
        
        super.copyInto(copy);
        
        copy.isLastSave = isLastSave;
        
        return copy;
    }
    
    // Copies the save point template asset; the name is not used.
    private static DrawableObject obtainTemplate (String name) {
        return (SavePoint) ((DrawableObject) Asset.load(
            "dat/object/savepoint").getItem(0)).copy();
    }
    
    // Deserializes into a new save point, typed as the base actor.
    private static Actor deserializeActor (String data) {
        return SavePoint.deserialize(data, null);
    }
}
