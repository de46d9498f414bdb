package com.dranotec.heli_robo.objects;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.Core;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Easing;
import com.dranotec.engine.ErrorInfo;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.SoundInstance;
import com.dranotec.engine.TagDataReader;
import com.dranotec.engine.Velocity;
import com.dranotec.engine.particle.Gravity;
import com.dranotec.engine.particle.ParticleEmitter;
import com.dranotec.engine.particle.ParticleSystem;
import com.dranotec.heli_robo.EnemyActor;

/**
 * Shutter object that plays a sound and emits sparkles when it finishes closing.
 */
public final class Shutter extends EnemyActor {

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
            SoundInstance.play2(SoundInstance.create("shutter_close", Asset.load("sound/shutter_close")));

            //Get position of object
            final float[] shutPos = location.getPosition();

            //Build particle system for sparkles.
            final ParticleSystem sparkles = new ParticleSystem("sparkle_psys");
            sparkles.location.set(0.0f, 0.0f, location.getZ());
            Core.entities.addObject(sparkles);

            //Prototype template for particle.
            final DrawableObject sparkle = DrawableObject.obtain("sparkle_part");
            sparkle.graphics.setTexture(Asset.load("gfx/fx/smoke"));
            sparkle.color.set(143.0f, 102.0f, 84.0f, 1.0f);
            sparkle.scale.set(1.0f, 1.0f);
            sparkle.color.fadeTo(sparkle.color.r, sparkle.color.g, sparkle.color.b, 0.0f, 0.75f, Easing.CONSTANT);
            sparkle.rotation.speed.setX(3.0f);
            sparkle.removeWhenCulled = true;
            sparkle.isCullingEnabled = true;
            sparkle.boundsLocked = true;

            //Build emitter.
            final ParticleEmitter star = new ParticleEmitter("gen", sparkle);
            star.life.setX(0);
            star.life.setLimit(0);
            star.emissionRate = 20;
            if (Core.settings.getProperty("particle_amount").equals("low")) {
                star.emissionRate /= 2.0f;
            }
            star.forceFullRate = true;
            star.particleLife = 1.0f;
            star.spawnPosition.set(0.0f, -100.0f);
            star.spawnPosition.damping = 0.8f;
            star.speedScaleX = 8.2f;
            star.accumulateOrbit = true;
            star.orbitSpeed = 0.5f;
            star.spawnJitter = 0.25f;
            star.location.set(shutPos[0], shutPos[1] + graphics.getHeight() / 2, location.getZ());
            sparkles.addObject(star);

            //Build emitter gravity effect
            final Gravity sparkGravity = new Gravity("gravity", Velocity.obtain(0.0f, 0.0f));
            sparkGravity.force.setChildY(0.0f, 150.0f);
            sparkles.addObject(sparkGravity);

            //Stop event.
            event.stopPropagation();
        }

        if (!event.isStopped()) {
            super.handleEvent(event);
        }
    }

    /**
     * Load actor as Shutter given data directory or object hash.
     *
     * @param   path    Path to directory or hash.
     */
    private static Shutter obtainNamed(final String path) {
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
        if (!in.getHeader().equals("<Shutter>")) {
            final ErrorInfo info = ErrorInfo.forTag("data_cast_fail");
            info.addDetail(in.getHeader() + " =/= <Shutter>");
            Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", info);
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
                EnemyActor.loadActor(in.next(), obj);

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
        return copyTo(new Shutter());
    }

    /**
     * Duplicate.
     */
    @Override
    public final Copyable copyTo(Copyable copy) {
        if (copy == null) {
            copy = new Shutter();
        }

        //Copy values.
        final Shutter obj = (Shutter) copy;
        super.copyTo(copy);

        return obj;
    }

    /**
     * Load Shutter as an EnemyActor given data directory or object hash.
     *
     * @param   path    Path to directory or hash.
     */
    private static EnemyActor obtainActor(final String path) {
        return load(path, null);
    }
}
