/*
 * Defines a collectible heart: a paused actor whose 0.5 box collision mask joins the "collectible"
 * group once initialized. When a collision event names an Actor as the second party, the heart
 * adds one health point to that actor, dispatches "update_hp" for it and plays the "heart_collect"
 * sound, all at most once because of the dead flag. Two private loaders rebuild a heart from
 * tagged data, and copy, copyInto and clone duplicate it through the Actor copy logic.
 */
package com.dranotec.demonshymn.objects;

import com.dranotec.actor.Actor;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.core.Asset;
import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.core.Copyable;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.TagDataReader;

public final class Heart extends Actor {
    public Heart() {
        super("heart");
        graphics.setAsset(Asset.load("gfx/objects/heart"));
    }

    @Override
    public final void initialize() {
        // The initialized guard keeps a repeated call from adding a second mask child and a second
        // registry entry.
        if (initialized) return;
        super.initialize();
        paused = true;
        BoundingBoxComponent collmask = new BoundingBoxComponent("collectible_cbb");
        // lockToDimensions is set after the shape is given, so the 0.5 box is the mask's fixed
        // size.
        collmask.setShape(Shape.create(ShapeType.BOX, 0.5F));

        collmask.lockToDimensions = true;
        addChild(collmask);
        CollisionRegistry.addObjectToGroup("collectible", collmask);
    }

    @Override
    public final void handleEvent(Event event) {
        // Events marked as thrown are ignored, so only a non-thrown GAME "collision" reaches the
        // pickup logic.
        if (event.type == EventType.GAME &&
                !event.isThrown()) {
            if (event.message.equals("collision")) {
                // The other party is read from the event data as the second member of the
                // CollisionInfo, not from the event source.
                CollisionInfo collision = (CollisionInfo)event.data;
                if (collision.second instanceof Actor) {
                    // dead is set before any effect, so a later collision with this heart grants
                    // no more health.
                    if (!dead) {
                        dead = true;
                        ((Actor)collision.second).health.increment(1.0f);
                        Event.dispatch(new Event(collision.second, EventType.GAME, "update_hp", true));
                        SoundPlayer.play2(SoundPlayer.create("heart_collect",
                                                            Asset.load("snd/sfx/heart")));
                    }
                    // Cancelled for any Actor contact, including ones after the heart is dead.
                    event.cancel();
                }
            }
        }
        if (!event.isConsumed()) super.handleEvent(event);
    }

    /**
     * Always builds a fresh heart, while load below refills a given one; both parse the same tags.
     */
    private static Heart loadDefault(String data) {
        TagDataReader reader = new TagDataReader(data);
        // A wrong root tag only posts a "data_cast_fail" error event; parsing still continues.
        if (!reader.getRootTag().equals("<Heart>")) {
            ErrorInfo error = ErrorInfo.forKey("data_cast_fail");
            error.addNote(reader.getRootTag() + " =/= <Heart>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail",
                               error);
        }
        Heart result = new Heart();
        while (reader.hasNext()) {
            String tag = reader.next();
            // "base" and "deserialize_action" each consume the following token as their value; any
            // other tag is skipped alone, without reading a value after it.
            if (tag.equals("base")) {
                Actor.load(reader.next(), result);
            } else if (tag.equals("deserialize_action")) {
                result.addDeserializeAction("<Heart>", reader.next());
            }
        }
        return result;
    }


    private static Heart load(String data, Heart result) {
        TagDataReader reader = new TagDataReader(data);
        if (!reader.getRootTag().equals("<Heart>")) {
            ErrorInfo error = ErrorInfo.forKey("data_cast_fail");
            error.addNote(reader.getRootTag() + " =/= <Heart>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail",
                               error);
        }
        // A null target gets a new Heart, so load(data, null) behaves like loadDefault(data).
        result = result == null? new Heart() : result;
        while (reader.hasNext()) {
            String tag = reader.next();
            if (tag.equals("base")) {
                Actor.load(reader.next(), result);
            } else if (tag.equals("deserialize_action")) {
                result.addDeserializeAction("<Heart>", reader.next());
            }
        }
        return result;
    }

    @Override
    public final Copyable copy() {
        Heart result = new Heart();
        return copyInto(result);
    }

    @Override
    public final Copyable copyInto(Copyable place) {
        // A place that is not a Heart makes this cast throw a ClassCastException, while null is
        // replaced by a new Heart.
        Heart result = (Heart)place;
        if (result == null) {
            result = new Heart();
        }
        super.copyInto(result);
        return result;
    }

    @Override
    public final Object clone() {
        // Delegates to copy, so the result is a Heart built through copyInto rather than by
        // Object.clone.
        return copy();
    }
}
