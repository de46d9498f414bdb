package com.dranotec.heli_robo.objects;

import com.dranotec.core.Asset;
import com.dranotec.core.Copyable;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.TagDataReader;
import com.dranotec.actor.Actor;

/**
 * Spikes that push and damage actors touching them.
 */
public final class Spikes extends Actor {

    /**
     * Constructor.
     */
    private Spikes(final String ID) {
        super(ID);
        alliance = 89;
    }

    /**
     * Initializes object and registers it with the EventManager.
     */
    @Override
    public final void initialize() {
        if (disposed) {
            return;
        }

        //Normal initialize.
        super.initialize();
        location.set(location.getX(), location.getY(), 100.0f);
    }

    /**
     * Handles actor collisions with the spikes, then passes unhandled events on.
     *
     * @param   event   An event.
     */
    @Override
    public final void handleEvent(final Event event) {
        //Process sensor events.
        if (event.type == EventType.GAME && event.source != null && event.message.equals("actor_cbb_collision")) {

            //Push the touching actor and damage it, unless it is disposed.
            final Actor player = (Actor) event.source;
            if (!player.isDisposed()) {
                player.location.velocity.setXY(0.0f, -1600.0f);

                if (doDamageOnContact) {
                    player.takeDamage(contactDamage);
                    SoundPlayer.play2(SoundPlayer.create("spike_impale", Asset.load("sound/spike_impale")));
                }
            }
            event.cancel();
        }

        //Process events.
        if (!event.isConsumed()) {
            super.handleEvent(event);
        }
    }

    /**
     * Load actor as Spikes given data directory or object hash.
     *
     * @param   path    Path to directory or hash.
     */
    public static Spikes createNamed(final String path) {
        return load(path, null);
    }

    /**
     * Load Spikes given data directory or object hash. If a parent is passed in, values are loaded into it.
     *
     * @param   path    Path to directory or hash.
     * @param   parent  Parent to copy values to.
     */
    public static Spikes load(final String path, final Spikes parent) {
        //Check for matching tag.
        final TagDataReader in = new TagDataReader(path);
        if (!in.getRootTag().equals("<Spikes>")) {
            final ErrorInfo info = ErrorInfo.forKey("data_cast_fail");
            info.addNote(in.getRootTag() + " =/= <Spikes>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail", info);
        }

        //Import values.
        final Spikes obj;
        if (parent == null) {
            obj = new Spikes("obj");
        } else {
            obj = parent;
        }

        while (in.hasNext()) {
            final String name = in.next();

            if (name.equals("base")) {
                Actor.load(in.next(), obj);

            } else if (name.equals("deserialize_action")) {
                obj.addDeserializeAction("<Spikes>", in.next());
            }
        }

        //Return object.
        return obj;
    }

    /**
     * Duplicate.
     */
    @Override
    public final Copyable copy() {
        return copyInto(new Spikes(name));
    }

    /**
     * Duplicate.
     */
    @Override
    public final Copyable copyInto(Copyable copy) {
        if (copy == null) {
            copy = new Spikes(new String(name));
        }

        //Copy values.
        final Spikes obj = (Spikes) copy;
        super.copyInto(copy);

        return obj;
    }

    /**
     * Load Spikes as an EnemyActor given data directory or object hash.
     *
     * @param   path    Path to directory or hash.
     */
    private static Actor obtainActor(final String path) {
        return load(path, null);
    }
}
