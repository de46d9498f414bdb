package com.dranotec.particle;

import com.dranotec.core.Copyable;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.TagDataWriter;
import com.dranotec.core.Velocity;

/**
 * Constant force that accelerates the particles it affects.
 */

public final class Gravity extends ParticleSystemObject {
    /**
     * The acceleration applied to a Particle on every frame.
     */
    public Velocity acceleration;

    /**
     * Constructs a new, non-movable {@link Gravity}.
     * 
     * @param name the new symbol's name
     * @param acceleration the new symbol's acceleration parameter
     */
    public Gravity(String name, Velocity acceleration) {
        super(name);
        this.acceleration = acceleration;
        movable = false;
        life.setDelta(0f);
    }

    /**
     * Adds the acceleration, scaled by delta, to the particle's velocity.
     * Non-movable particle system objects are left alone.
     */
    @Override
    public final void affectParticle(DrawableObject particle, float delta) {  
        if(particle instanceof ParticleSystemObject) {
            if(!((ParticleSystemObject)particle).movable) {
                return;
            }
        }
        particle.location.velocity.add(
            acceleration.velocityX * delta,
            acceleration.velocityY * delta
        );
    }

    /**
     * Advances the acceleration value.
     */
    @Override
    public final void step(float delta) {
        super.step(delta);
        acceleration.update(delta);
    }

    @Override
    public final void handleEvent(Event event) {
        if(event.type == EventType.GETTER) {
            if(event.message.equals("get_acceleration")) {
                event.data = acceleration;
                event.cancel();
            }
        } else if(event.type == EventType.SETTER) {
            if(event.message.equals("set_acceleration")) {
                acceleration = (Velocity)event.data;
                event.cancel();
            }
        }
        if(!event.isConsumed()) {
            super.handleEvent(event);
        }
    }
    /**
     * Writes this Gravity as tagged data.
     */
    @Override
    public final void serialize(TagDataWriter stream) {
        stream.openTag("Gravity");
        
        stream.writeKey("acceleration");
        acceleration.write(stream);
        
        stream.writeKey("base");
        super.serialize(stream);
        stream.closeTag();
    }

    
    private static Gravity create(String data) {
        return load(data, null);
    }
    /**
     * Loads a Gravity from tagged data.
     * 
     * @param data the data string to load from
     * @param dst_gravity an optional Gravity to load onto
     * @return a new or modified Gravity loaded from the given string
     */
    public static Gravity load(String data, Gravity dst_gravity) {
        TagDataReader r = new TagDataReader(data);
        if(!r.getRootTag().equals("<Gravity>")) {
            ErrorInfo errorinfo = ErrorInfo.forKey("data_cast_fail");
            errorinfo.addNote(r.getRootTag() + " =/= <Gravity>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail", errorinfo);
        }
        Gravity ret = dst_gravity;
        if(dst_gravity == null)
            ret = new Gravity("gravity", Velocity.of(0f, 0f));
        
        while(r.hasNext()) {
            String tag = r.next();
            if(tag.equals("acceleration")) {
                ret.acceleration = Velocity.read(r.next());
            }
            
            else if(tag.equals("base")) {
                deserializeOnto(r.next(), ret);
            }
            else if(tag.equals("deserialize_action")) { ret.addDeserializeAction("<ParticleSystem>", r.next()); }
        }
        return ret;
    }
    @Override
    public final Copyable copy() {
        return copyInto(null);
    }
    @Override
    public final Copyable copyInto(Copyable dst) {
        Gravity ret = (Gravity)dst;
        if(dst == null)
            ret = new Gravity("gravity", Velocity.of(0f, 0f));
        super.copyInto(ret);
    
        acceleration.copyInto(ret.acceleration);
        
        return ret;
    }
    @Override
    public final Object clone() { return copyInto(null); }
}
