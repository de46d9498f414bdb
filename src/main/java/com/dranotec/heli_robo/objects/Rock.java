/*
 * A pushable rock, tagged pushable, that falls under its own gravity in step. Collision events
 * from objects tagged pusher move it sideways. initialize builds a dust particle system.
 * handleEvent starts its generator, together with a sound, when a push is mostly horizontal, and
 * step switches the generator off again. The emitting flag links the two, so dust and sound can
 * restart after any step that cleared it.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.core.Asset;
import com.dranotec.core.Copyable;
import com.dranotec.core.Engine;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Vector32;
import com.dranotec.core.Velocity;
import com.dranotec.particle.Gravity;
import com.dranotec.particle.Generator;
import com.dranotec.particle.ParticleSystem;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.actor.Actor;

/**
 * Concrete instantiation of EnemyActor. This is the code base for the pushable
 * rock and it handles the rock's initialize and step functions.
 */
public final class Rock extends Actor {
    private Generator moveEmitter = null;
    /**
     * Stays true from the push that started the dust until the next step. Until then, further
     * pushes cannot restart the emitter or replay the sound.
     */
    private boolean emitting = false;
    
    private Rock (String name) {
        super(name);
        isCullingEnabled = true;
    }
    
    @Override
    public final void initialize () {
        if (initialized) {
            return;
        }
        super.initialize();
        
        addTag("pushable");
        
        location.set(location.getX(), location.getY(), 100);
        
        location.velocity.decay = .99f;
        
        // Index 0 is used as x and index 1 as y. The emitter is placed at x, and at y plus half
        // the graphic's height.
        float[] bounds = location.getPosition();
        
        // dust
        ParticleSystem psys = new ParticleSystem("rock_move_psys");
        psys.location.set(0, 0, location.getZ());
        psys.removeOnZero = false;
        embed(psys);
        
        DrawableObject part = DrawableObject.obtain("sparkle_part");
        part.graphics.setAsset(Asset.load("gfx/fx/smoke"));
        part.color.setColor(143, 102, 84, 1);
        part.scale.set(1, 1);
        // Fades each dust particle from alpha 1 to 0 over .75, keeping its color.
        part.color.tweenTo(part.color.red, part.color.green, part.color.blue,
            0, .75f, EasingType.CONSTANT);
        part.rotation.velocity.setX(3);
        part.removeIfOffscreen = true;
        part.isCullingEnabled = true;
        part.boundsLocked = true;
        
        moveEmitter = new Generator("move_gen", part);
        moveEmitter.running = false;
        moveEmitter.life.setValue(1);
        moveEmitter.life.setDelta(0);
        // This gives 20 particles, halved to 10 on the low particle setting.
        moveEmitter.amount = 20;
        if (Engine.settings.getAttribute("particle_amount").equals("low")) {
            moveEmitter.amount /= 2;
        }
        moveEmitter.isInstant = false;
        moveEmitter.particleLife = 1;
        moveEmitter.initialVelocity.setXY(0, -150);
        moveEmitter.initialVelocity.decay = .8f;
        moveEmitter.velocityYMultiplier = 3;
        moveEmitter.useEvenSpread = false;
        moveEmitter.randomizeDirection = .5f;
        moveEmitter.randomizeInitialVelocity = .25f;
        moveEmitter.location.set(
            bounds[0],
            bounds[1] + graphics.getHeight() / 2,
            location.getZ());
        psys.addObject(moveEmitter);
        
        // This gravity of (0, 50) acts on the dust inside this particle system. It is separate
        // from the rock's own gravity in step.
        Gravity gravity = new Gravity("gravity", Velocity.of(0, 0));
        gravity.acceleration.setChildXY(0, 50f);
        psys.addObject(gravity);
    }
    
    @Override
    public final void handleEvent (Event event) {
        if (event.type == EventType.GAME && event.source != null
        && !event.isThrown()) {
            if (event.message.equals("collision") && isEnabled) {
                CollisionInfo cInfo = (CollisionInfo) event.data;
                // Each terrain collision scales x velocity by .95. For example, 100 becomes 95,
                // then 90.25.
                if (cInfo.secondBox.name.equals("terrain_cbb")) {
                    location.velocity.setXY(location.velocity.getX() * .95f, location.velocity.getY());
                    event.cancel();
                }
                if (event.source.hasTag("pusher")) {
                    if (cInfo.secondBox.name.equals("actor_cbb")) {
                        // After normalizing, contact x lies between -1 and 1 and becomes the
                        // sideways move. A contact of (3, 4) becomes (0.6, 0.8): 0.6 ≥ .5, so dust
                        // starts and the rock shifts 0.6. A contact of (1, 3) becomes about (0.32,
                        // 0.95): the rock shifts 0.32 with no dust.
                        Vector32 contact = cInfo.contact;
                        contact.normalize();
                        if (!emitting && Math.abs(contact.getX()) >= .5f) {
                            float[] bounds = location.getPosition();
                            // The emitter is moved to the rock's current position before each
                            // start, using the same offset as in initialize.
                            moveEmitter.location.set(
                                bounds[0],
                                bounds[1] + graphics.getHeight() / 2,
                                location.getZ());
                            emitting = true;
                            moveEmitter.running = true;
                            SoundPlayer.play2(SoundPlayer.create("rock_move",
                                Asset.load("sound/rock_move")));
                        }
                        location.translate(contact.getX(), 0);
                        event.cancel();
                    }
                }
            }
        }
        if (!event.isConsumed()) {
            super.handleEvent(event);
        }
    }
    
    @Override
    public final void step (float delta) {
        // An invisible rock skips super.step and gravity, so it does not fall.
        if (!isVisible()) {
            return;
        }
        super.step(delta);
        
        // Gravity adds 500·delta to y velocity; at delta 0.016 that is 8 per step.
        location.velocity.add(0, 500 * delta);
        
        if (emitting) {
            emitting = false;
            moveEmitter.running = false;
        }
    }
    
    public static Rock createNamed (String data) {
        return Rock.deserialize(data, null);
    }
    
    /**
     * A wrong root tag posts data_cast_fail while parsing continues. Only base and
     * deserialize_action are read, into the given rock or a new one named obj.
     */
    public static Rock deserialize (String data, Rock instance) {
        TagDataReader reader = new TagDataReader(data);
        
        if (!reader.getRootTag().equals("<Rock>")) {
            ErrorInfo info = ErrorInfo.forKey("data_cast_fail");
            info.addNote(reader.getRootTag() + " =/= <Rock>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail", info);
        }
        
        Rock rock;
        if (instance == null) {
            rock = new Rock("obj");
        } else {
            rock = instance;
        }
        
        String line;
        while (reader.hasNext()) {
            line = reader.next();
            
            if (line.equals("base")) {
                Actor.load(reader.next(), rock);
            } else if (line.equals("deserialize_action")) {
                rock.addDeserializeAction("<Rock>", reader.next());
            }
        }
        return rock;
    }
    
    @Override
    public final Copyable copy () {
        return copyInto(new Rock(name));
    }
    
    @Override
    public final Copyable copyInto (Copyable instance) {
        if (instance == null) {
            instance = new Rock(new String(name));
        }
        
        Rock copy = (Rock) instance;
        
        super.copyInto(copy);
        
        return copy;
    }
    
    // Deserializes into a new rock, typed as the base actor.
    private static Actor deserializeActor (String data) {
        return Rock.deserialize(data, null);
    }
}
