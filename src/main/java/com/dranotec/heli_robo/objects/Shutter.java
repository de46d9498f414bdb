package com.dranotec.heli_robo.objects;

import com.dranotec.core.Asset;
import com.dranotec.core.Copyable;
import com.dranotec.core.Engine;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.Velocity;
import com.dranotec.particle.Gravity;
import com.dranotec.particle.Generator;
import com.dranotec.particle.ParticleSystem;
import com.dranotec.actor.Actor;

/**
 * Shutter object that plays a sound and emits sparkles when it finishes closing.
 */
public final class Shutter extends Actor {

    /**
     * Constructor.
     */
    public Shutter() {
        super("shutter");
    }

    /**
     * Handles the "close_finish" game event by playing the closing sound and
     * emitting a burst of sparkles, then passes unhandled events on.
     *
     * @param   event   An event.
     */
    @Override
    public final void handleEvent(final Event event) {
        if (event.type == EventType.GAME && event.message.equals("close_finish")) {
           //Play sound.
            SoundPlayer.play2(SoundPlayer.create("shutter_close", Asset.load("sound/shutter_close")));

            //Get position of object
            final float[] shutPos = location.getPosition();

            //Build particle system for sparkles.
            final ParticleSystem sparkles = new ParticleSystem("sparkle_psys");
            sparkles.location.set(0.0f, 0.0f, location.getZ());
            Engine.stage.add(sparkles);

            //Prototype template for particle.
            final DrawableObject sparkle = DrawableObject.obtain("sparkle_part");
            sparkle.graphics.setAsset(Asset.load("gfx/fx/smoke"));
            sparkle.color.setColor(143.0f, 102.0f, 84.0f, 1.0f);
            sparkle.scale.set(1.0f, 1.0f);
            sparkle.color.tweenTo(sparkle.color.red, sparkle.color.green, sparkle.color.blue, 0.0f, 0.75f, EasingType.CONSTANT);
            sparkle.rotation.velocity.setX(3.0f);
            sparkle.removeIfOffscreen = true;
            sparkle.isCullingEnabled = true;
            sparkle.boundsLocked = true;

            //Build emitter.
            final Generator star = new Generator("gen", sparkle);
            star.life.setValue(0);
            star.life.setDelta(0);
            star.amount = 20;
            if (Engine.settings.getAttribute("particle_amount").equals("low")) {
                star.amount /= 2.0f;
            }
            star.isInstant = true;
            star.particleLife = 1.0f;
            star.initialVelocity.setXY(0.0f, -100.0f);
            star.initialVelocity.decay = 0.8f;
            star.velocityXMultiplier = 8.2f;
            star.useEvenSpread = true;
            star.randomizeDirection = 0.5f;
            star.randomizeInitialVelocity = 0.25f;
            star.location.set(shutPos[0], shutPos[1] + graphics.getHeight() / 2, location.getZ());
            sparkles.addObject(star);

            //Build emitter gravity effect
            final Gravity sparkGravity = new Gravity("gravity", Velocity.of(0.0f, 0.0f));
            sparkGravity.acceleration.setChildXY(0.0f, 150.0f);
            sparkles.addObject(sparkGravity);

            //Stop event.
            event.cancel();
        }

        if (!event.isConsumed()) {
            super.handleEvent(event);
        }
    }

    /**
     * Load actor as Shutter given data directory or object hash.
     *
     * @param   path    Path to directory or hash.
     */
    public static Shutter createNamed(final String path) {
        return load(path, null);
    }

    /**
     * Load Shutter given data directory or object hash. If a parent is
     * passed in, values are loaded into it.
     *
     * @param   path    Path to directory or hash.
     * @param   parent  Parent to copy values to.
     */
    public static Shutter load(final String path, final Shutter parent) {
        //Check for matching tag.
        final TagDataReader in = new TagDataReader(path);
        if (!in.getRootTag().equals("<Shutter>")) {
            final ErrorInfo info = ErrorInfo.forKey("data_cast_fail");
            info.addNote(in.getRootTag() + " =/= <Shutter>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail", info);
        }

        //Import values.
        final Shutter obj;
        if (parent == null) {
            obj = new Shutter();
        } else {
            obj = parent;
        }

        while (in.hasNext()) {
            final String name = in.next();

            if (name.equals("base")) {
                Actor.load(in.next(), obj);

            } else if (name.equals("deserialize_action")) {
                obj.addDeserializeAction("<Shutter>", in.next());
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
        return copyInto(new Shutter());
    }

    /**
     * Duplicate.
     */
    @Override
    public final Copyable copyInto(Copyable copy) {
        if (copy == null) {
            copy = new Shutter();
        }

        //Copy values.
        final Shutter obj = (Shutter) copy;
        super.copyInto(copy);

        return obj;
    }

    /**
     * Load Shutter as an EnemyActor given data directory or object hash.
     *
     * @param   path    Path to directory or hash.
     */
    private static Actor obtainActor(final String path) {
        return load(path, null);
    }
}
