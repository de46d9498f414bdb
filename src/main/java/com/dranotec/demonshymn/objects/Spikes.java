/*
 * Defines an invincible, paused hazard actor with alliance value 89. On a non-thrown GAME
 * "collision" whose source is an Actor, it builds a "spike" attack from contactDamage when damage
 * on contact is enabled and the target is not invincible. If the attack lands, the target's
 * velocity is set to (0, -1600). deserialize reads tagged data into a new or given instance, and
 * copy, copyInto and clone go through the Actor copy logic.
 */
package com.dranotec.demonshymn.objects;

import com.dranotec.actor.Actor;
import com.dranotec.actor.AttackData;
import com.dranotec.core.Copyable;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.TagDataReader;

public final class Spikes extends Actor {
    private Spikes(String name) {
        super(name);
        alliance = 89;
    }

    @Override
    public final void initialize() {
        if (initialized) return;
        super.initialize();
        invincible = true;
        paused = true;
    }

    @Override
    public final void handleEvent(Event event) {
        if (!event.isThrown() &&
                event.type == EventType.GAME &&
                event.source != null) {
            if (event.message.equals("collision")) {
                if (event.source instanceof Actor) {
                    // Here the other party is the event source, unlike the heart, which reads it
                    // from the event data.
                    Actor target = (Actor)event.source;
                    if (!target.isInvincible() && doDamageOnContact) {
                        // onCollision decides whether the attack lands, and this method reads that
                        // result from atk.landed.
                        AttackData atk = new AttackData(this, contactDamage, new String[] {"spike"});
                        target.onCollision(atk);
                        if (atk.landed) {
                            (target.location).velocity.setXY(0.0f, -1600f);
                        }
                    }
                    // Cancelled whenever the source is an Actor, even when no damage was tried.
                    event.cancel();
                }
            }
        }
        if (!event.isConsumed())
            super.handleEvent(event);
    }

    private static Spikes loadDefault(String data) {
        return deserialize(data, null);
    }

    public static Spikes deserialize(String data, Spikes result) {
        TagDataReader reader = new TagDataReader(data);
        if (!reader.getRootTag().equals("<Spikes>")) {
            ErrorInfo error = ErrorInfo.forKey("data_cast_fail");
            error.addNote(reader.getRootTag() + " =/= <Spikes>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail",
                               error);
        }
        // Objects created from data are named "obj"; a given target keeps its own name.
        result = result == null? new Spikes("obj") : result;
        while (reader.hasNext()) {
            String tag = reader.next();
            if (tag.equals("base")) {
                Actor.load(reader.next(), result);
            } else if (tag.equals("deserialize_action")) {
                // Actions are registered under "<Spikes>", the same root tag checked above.
                result.addDeserializeAction("<Spikes>", reader.next());
            }
        }
        return result;
    }

    @Override
    public final Copyable copy() {
        Spikes result = new Spikes(name);
        return copyInto(result);
    }

    @Override
    public final Copyable copyInto(Copyable place) {
        Spikes result = (Spikes)place;
        if (result == null) {
            // A null place gets a fresh instance with a new String holding this object's name;
            // copy passes the same name string.
            result = new Spikes(new String(name));
        }
        super.copyInto(result);
        return result;
    }

    @Override
    public final Object clone() {
        return copy();
    }
}
