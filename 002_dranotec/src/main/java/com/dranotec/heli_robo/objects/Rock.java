package com.dranotec.heli_robo.objects;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.Core;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Easing;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.SoundInstance;
import com.dranotec.engine.TagDataReader;
import com.dranotec.engine.ErrorInfo;
import com.dranotec.engine.Vector32;
import com.dranotec.engine.Velocity;
import com.dranotec.engine.particle.Gravity;
import com.dranotec.engine.particle.ParticleEmitter;
import com.dranotec.engine.particle.ParticleSystem;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.heli_robo.EnemyActor;

/**
 * Concrete instantiation of EnemyActor. This is the code base for the pushable
 * rock and it handles the rock's initialize and step functions.
 */
public final class Rock extends EnemyActor {
    private ParticleEmitter moveEmitter = null;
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
        
        location.yLimit.damping = .99f;
        
        float[] bounds = location.getBounds();
        
        // dust
        ParticleSystem psys = new ParticleSystem("rock_move_psys");
        psys.location.set(0, 0, location.getZ());
        psys.autoKill = false;
        addEmbedded(psys);
        
        DrawableObject part = DrawableObject.obtain("sparkle_part");
        part.graphics.setAnimation(Asset.load("gfx/fx/smoke"));
        part.color.set(143, 102, 84, 1);
        part.scale.set(1, 1);
        part.color.set(part.color.r, part.color.g, part.color.b,
            0, .75f, Easing.CONSTANT);
        part.rotation.spin.set(3);
        part.removeWhenCulled = true;
        part.isCullingEnabled = true;
        part.boundsLocked = true;
        
        moveEmitter = new ParticleEmitter("move_gen", part);
        moveEmitter.enabled = false;
        moveEmitter.speedScaleX.set(1);
        moveEmitter.speedScaleX.setChildX(0);
        moveEmitter.emissionRate = 20;
        if (Core.settings.getProperty("particle_amount").equals("low")) {
            moveEmitter.emissionRate /= 2;
        }
        moveEmitter.forceFullRate = false;
        moveEmitter.particleLife = 1;
        moveEmitter.spawnPosition.set(0, -150);
        moveEmitter.spawnPosition.damping = .8f;
        moveEmitter.speedScaleY = 3;
        moveEmitter.accumulateOrbit = false;
        moveEmitter.orbitSpeed = .5f;
        moveEmitter.spawnJitter = .25f;
        moveEmitter.location.set(
            bounds[0],
            bounds[1] + graphics.getHeight() / 2,
            location.getZ());
        psys.addObject(moveEmitter);
        
        Gravity gravity = new Gravity("gravity", Velocity.obtain(0, 0));
        gravity.force.setChildY(0, 50f);
        psys.addObject(gravity);
    }
    
    @Override
    public final void handleEvent (Event event) {
        if (event.type == EventType.GAME && event.source != null
        && !event.isThrown()) {
            if (event.message.equals("collision") && isEnabled) {
                CollisionInfo cInfo = (CollisionInfo) event.data;
                if (cInfo.secondBox.name.equals("terrain_cbb")) {
                    location.yLimit.set(location.yLimit.getX() * .95f, location.yLimit.getY());
                    event.stopPropagation();
                }
                if (event.source.hasTag("pusher")) {
                    if (cInfo.secondBox.name.equals("actor_cbb")) {
                        Vector32 contact = cInfo.contact;
                        contact.normalize();
                        if (!emitting && Math.abs(contact.getX()) >= .5f) {
                            float[] bounds = location.getBounds();
                            moveEmitter.location.set(
                                bounds[0],
                                bounds[1] + graphics.getHeight() / 2,
                                location.getZ());
                            emitting = true;
                            moveEmitter.enabled = true;
                            SoundInstance.play2(SoundInstance.create("rock_move",
                                Asset.load("sound/rock_move")));
                        }
                        location.add(contact.getX(), 0);
                        event.stopPropagation();
                    }
                }
            }
        }
        if (!event.isStopped()) {
            super.handleEvent(event);
        }
    }
    
    @Override
    public final void step (float delta) {
        if (!isVisible()) {
            return;
        }
        super.step(delta);
        
        location.yLimit.add(0, 500 * delta);
        
        if (emitting) {
            emitting = false;
            moveEmitter.enabled = false;
        }
    }
    
    private static Rock obtainNamed (String data) {
        return Rock.deserialize(data, null);
    }
    
    public static Rock deserialize (String data, Rock instance) {
        TagDataReader reader = new TagDataReader(data);
        
        if (!reader.getHeader().equals("<Rock>")) {
            ErrorInfo info = ErrorInfo.forTag("data_cast_fail");
            info.addDetail(reader.getHeader() + " =/= <Rock>");
            Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", info);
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
                EnemyActor.loadActor(reader.next(), rock);
            } else if (line.equals("deserialize_action")) {
                rock.addDeserializeAction("<Rock>", reader.next());
            }
        }
        return rock;
    }
    
    @Override
    public final Copyable copy () {
        return copyTo(new Rock(name));
    }
    
    @Override
    public final Copyable copyTo (Copyable instance) {
        if (instance == null) {
            instance = new Rock(new String(name));
        }
        
        Rock copy = (Rock) instance;
        
        super.copyTo(copy);
        
        return copy;
    }
    
    // Deserializes into a new rock, typed as the base actor.
    private static EnemyActor deserializeActor (String data) {
        return Rock.deserialize(data, null);
    }
}
