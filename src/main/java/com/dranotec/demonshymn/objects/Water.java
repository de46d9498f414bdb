/*
 * Defines an invisible, untouchable water polygon whose collision mask takes the polygon itself as
 * its shape and joins the "water" group. On a GAME "collision" with a non-null source it sets the
 * source actor's scale2 to 0.5 and cancels the event. deserialize parses tagged data through
 * Polygon.parseInto into a new or given instance, and copy, copyInto and clone reuse the Polygon
 * copy logic.
 */
package com.dranotec.demonshymn.objects;

import com.dranotec.actor.Actor;
import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.core.Copyable;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.engine.Polygon;
import com.dranotec.core.TagDataReader;

public final class Water extends Polygon {


    private Water(String name) {
        super(name);

    }

    @Override
    public final void initialize() {
        if (initialized) return;
        super.initialize();
        BoundingBoxComponent collmask = new BoundingBoxComponent("water_cbb");
        // lockToDimensions is false and the shape is this polygon, so the mask follows the water's
        // own outline.
        collmask.lockToDimensions = false;
        collmask.setShape(this);
        addChild(collmask);
        CollisionRegistry.addObjectToGroup("water", collmask);

        isTouchable = false;
        // Alpha 0 makes the white color fully transparent.
        color.setColor(1,1,1,0.0f);
    }

    @Override
    public final void handleEvent(Event event) {
        // Unlike the spikes and the heart, thrown events are not filtered out here.
        if (event.type == EventType.GAME &&
                event.source != null) {
            if (event.message.equals("collision")) {
                // A source that is not an Actor makes this cast throw a ClassCastException.
                Actor target = (Actor)event.source;
                // The value is set on every collision event, not only the first.
                target.scale2 = 0.5f;
                event.cancel();
            }
        }
        if (!event.isConsumed()) super.handleEvent(event);
    }

    private static Water fromData(String data) {
        return deserialize(data, null);
    }

    public static Water deserialize(String data, Water result) {
        TagDataReader reader = new TagDataReader(data);
        if (!reader.getRootTag().equals("<Water>")) {
            ErrorInfo error = ErrorInfo.forKey("data_cast_fail");
            error.addNote(reader.getRootTag() + " =/= <Water>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail",
                               error);
        }
        result = result == null? new Water("obj") : result;
        while (reader.hasNext()) {
            String tag = reader.next();
            if (tag.equals("base")) {
                // The base data goes to the Polygon parser, since water is a polygon and not an
                // actor.
                Polygon.parseInto(reader.next(), result);
            } else if (tag.equals("deserialize_action")) {
                result.addDeserializeAction("<Water>", reader.next());
            }
        }
        return result;
    }

    @Override
    public final Copyable copy() {
        Water result = new Water(name);
        return copyInto(result);
    }

    @Override
    public final Copyable copyInto(Copyable place) {
        Water result = (Water) place;
        if (result == null) {
            // A null place gets a new water object with a copied name string before the Polygon
            // state is copied in.
            result = new Water(new String(name));
        }
        super.copyInto(result);
        return result;
    }

    @Override
    public final Object clone() {
        return copy();
    }
}
