/*
 * Emits copies of one or more template DrawableObjects into the particle system, giving each copy
 * its own life span, start position and velocity drawn from the configured ranges. step drives a
 * small state machine. An emission window is counted down by emissionCountdown, then a pause is
 * counted down by delayCountdown, and this repeats until emissionsRemaining reaches zero. After
 * that, finished stays set until reset() restarts the counters, either when called directly or
 * through the repeatInterval/repeatTimes countdown. Most settings are handled in handleEvent's
 * GETTER/SETTER messages, in serialize, in load and in copyInto, so a new setting needs the same
 * treatment in each of them.
 */
package com.dranotec.particle;

import com.dranotec.core.Copyable;
import com.dranotec.core.DataFiles;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Engine;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Limit;
import com.dranotec.core.MathUtils;
import com.dranotec.core.BoltObject;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.TagDataWriter;
import com.dranotec.core.TweenValue;
import com.dranotec.core.Vector32;
import com.dranotec.core.Velocity;

import java.util.ArrayList;
import java.util.Iterator;

/** Special particle type that generates whatever DrawableObject is assigned to it
 * every frame with varying properties.
 */
public final class Generator extends ParticleSystemObject {
    /**
     * Base velocity: its components are scaled and jittered for each particle, its angle is the
     * centre of any direction spread, and its decay is copied unchanged onto every particle.
     */
    public Velocity initialVelocity;
    /**
     * Relative jitter per velocity component, applied as component times (1 + this times a signed
     * random) in step.
     */
    public float randomizeInitialVelocity;
    /**
     * Template particles; each emitted particle is a copy of the entry at particleIndex, which
     * then advances round-robin and wraps to 0.
     */
    private ArrayList particles;
    private int particleIndex;
    public float velocityXMultiplier;
    public float velocityYMultiplier;
    /**
     * Particles per second while a window is open, or the whole burst size when isInstant is set
     * or the generator's life max is 0.
     */
    public float amount;
    public float particleLife;
    /**
     * Fractional spread of particle life, applied as particleLife times (1 + this times a signed
     * random).
     */
    private float randomizeParticleLife;
    public boolean randomizeLocation;
    /**
     * Clamp range for the random radius factor used by randomizeLocation; the factor scales half
     * the generator's width and height.
     */
    private float randomizeLocationMin;
    private float randomizeLocationMax;
    /**
     * Direction spread as a fraction of a full turn; step multiplies it by 2π, and 0 turns
     * direction randomization off entirely.
     */
    public float randomizeDirection;
    private boolean syncDirectionWithLocation;
    public boolean useEvenSpread;
    /**
     * Repeats left; -1 repeats without end because step never decrements it, and 0 disables
     * repeating.
     */
    private int repeatTimes;
    public float repeatInterval;
    private boolean randomizeDistribution;
    public boolean isInstant;
    /**
     * Time left in the current emission window; once it drops below 0 the window is over and step
     * runs the delay phase instead.
     */
    private float emissionCountdown;
    private float emissionTime;
    private float delayCountdown;
    private float delayBetweenEmissions;
    /**
     * Emission windows still to run; when it reaches 0 or less, step sets finished.
     */
    private int emissionsRemaining;
    private int numberOfEmissions;
    public DrawableObject anchor;
    private float repeatCountdown;
    private boolean finished;
    /**
     * Fractional particles owed from earlier frames, so rates below one particle per frame still
     * emit over several frames.
     */
    private float emitCarry;
    /**
     * Angle offset that grows by one spread step per particle in even-spread mode; it is never
     * wrapped itself, only the direction derived from it is.
     */
    private float spreadAngle;
    /**
     * Uses the given list object itself as the template list, not a copy, and gives the inherited
     * life a delta of -1, which the public constructor leaves as it is.
     */
    private Generator(String name, ArrayList _particles) {
        super(name);
        life.setDelta(-1.0f);
        this.movable = false;
        this.particles = _particles;
        particleIndex = 0;
        initialVelocity = Velocity.of(0.0f, 0.0f);
        randomizeInitialVelocity = 0.0f;
        velocityXMultiplier = 1.0f;
        velocityYMultiplier = 1.0f;
        amount = 0.0f;
        particleLife = 1.0f;
        randomizeParticleLife = 0.0f;
        randomizeLocation = false;
        randomizeLocationMin = 0.0f;
        randomizeLocationMax = 1.0f;
        randomizeDirection = 0.0f;
        syncDirectionWithLocation = false;
        useEvenSpread = false;
        repeatTimes = 0;
        repeatInterval = 0.0f;
        randomizeDistribution = false;
        // While emissionCountdown equals this default, step never decrements it, so the window
        // stays open until isInstant, a setter or load changes the value.
        emissionTime = 9999999f;
        emissionCountdown = 9999999f;
        delayBetweenEmissions = 0.0f;
        delayCountdown = 0.0f;
        numberOfEmissions = 1;
        emissionsRemaining = 1;
        anchor = null;
        repeatCountdown = 0.0f;
        finished = false;
        emitCarry = 0.0f;
        spreadAngle = 0.0f;
    }
    /**
     * Wraps a single template in a new list; load and copyInto call this with null and then clear
     * or replace the list.
     */
    public Generator(String name, DrawableObject particle) {
        super(name);
        this.movable = false;
        particles = new ArrayList();
        particles.add(particle);
        particleIndex = 0;
        initialVelocity = Velocity.of(0.0f, 0.0f);
        randomizeInitialVelocity = 0.0f;
        velocityXMultiplier = 1.0f;
        velocityYMultiplier = 1.0f;
        amount = 0.0f;
        particleLife = 1.0f;
        randomizeParticleLife = 0.0f;
        randomizeLocation = false;
        randomizeLocationMin = 0.0f;
        randomizeLocationMax = 1.0f;
        randomizeDirection = 0.0f;
        useEvenSpread = false;
        repeatTimes = 0;
        repeatInterval = 0.0f;
        randomizeDistribution = false;
        emissionTime = 9999999f;
        emissionCountdown = 9999999f;
        delayBetweenEmissions = 0.0f;
        delayCountdown = 0.0f;
        numberOfEmissions = 1;
        emissionsRemaining = 1;
        anchor = null;
        repeatCountdown = 0.0f;
        emitCarry = 0.0f;
        spreadAngle = 0.0f;
    }
    @Override
    public final void dispose() {
        super.dispose();
    }
    @Override
    public final void affectParticle(DrawableObject particle, float delta) {
    }
    /**
     * Restarts the emission cycle from the configured values and clears finished; step calls it
     * when the repeat countdown expires, and it also reloads that countdown.
     */
    public final void reset() {
        repeatCountdown = repeatInterval;
        finished = false;
        emissionCountdown = emissionTime;
        delayCountdown = delayBetweenEmissions;
        emissionsRemaining = numberOfEmissions;
    }
    @Override
    public final void handleEvent(Event event) {
        // GETTER
        if(event.type == EventType.GETTER) {
            // Only the first template is returned, or null when the list is empty.
            if(event.message.equals("get_particle")) {
                if(particles.size() > 0) {
                    event.data = particles.get(0);
                } else {
                    event.data = null;
                }
                event.cancel();
            } else if(event.message.equals("get_initial_velocity")) {
                event.data = initialVelocity;
                event.cancel();
            } else if(event.message.equals("get_randomize_initial_velocity")) {
                event.data = Float.valueOf(randomizeInitialVelocity);
                event.cancel();
            } else if(event.message.equals("get_velocity_x_multiplier")) {
                event.data = Float.valueOf(velocityXMultiplier);
                event.cancel();
            } else if(event.message.equals("get_velocity_y_multiplier")) {
                event.data = Float.valueOf(velocityYMultiplier);
                event.cancel();
            } else if(event.message.equals("get_amount")) {
                event.data = Float.valueOf(amount);
                event.cancel();
            } else if(event.message.equals("get_particle_life")) {
                event.data = Float.valueOf(particleLife);
                event.cancel();
            } else if(event.message.equals("get_randomize_particle_life")) {
                event.data = Float.valueOf(randomizeParticleLife);
                event.cancel();
            } else if(event.message.equals("get_randomize_location")) {
                event.data = Boolean.valueOf(randomizeLocation);
                event.cancel();
            } else if(event.message.equals("get_randomize_location_min")) {
                event.data = Float.valueOf(randomizeLocationMin);
                event.cancel();
            } else if(event.message.equals("get_randomize_location_max")) {
                event.data = Float.valueOf(randomizeLocationMax);
                event.cancel();
            } else if(event.message.equals("get_randomize_direction")) {
                event.data = Float.valueOf(randomizeDirection);
                event.cancel();
            } else if(event.message.equals("get_sync_direction_with_location")) {
                event.data = Boolean.valueOf(syncDirectionWithLocation);
                event.cancel();
            } else if(event.message.equals("get_use_even_spread")) {
                event.data = Boolean.valueOf(useEvenSpread);
                event.cancel();
            } else if(event.message.equals("get_repeat_times")) {
                event.data = Integer.valueOf(repeatTimes);
                event.cancel();
            } else if(event.message.equals("get_repeat_interval")) {
                event.data = Float.valueOf(repeatInterval);
                event.cancel();
            } else if(event.message.equals("get_randomize_distribution")) {
                event.data = Boolean.valueOf(randomizeDistribution);
                event.cancel();
            } else if(event.message.equals("get_is_instant")) {
                event.data = Boolean.valueOf(isInstant);
                event.cancel();
            } else if(event.message.equals("get_emission_time")) {
                event.data = Float.valueOf(emissionTime);
                event.cancel();
            } else if(event.message.equals("get_delay_between_emissions")) {
                event.data = Float.valueOf(delayBetweenEmissions);
                event.cancel();
            } else if(event.message.equals("get_number_of_emissions")) {
                event.data = Integer.valueOf(numberOfEmissions);
                event.cancel();
            }
        } else if(event.type == EventType.SETTER) {
            // Replaces every template with the single given object; this check stands apart from
            // the chain below, but no other branch matches the same message.
            if(event.message.equals("set_particle")) {
                particles.clear();
                particles.add((DrawableObject)event.data);
                event.cancel();
            }
            if(event.message.equals("set_initial_velocity")) {
                initialVelocity = (Velocity)event.data;
                event.cancel();
            } else if(event.message.equals("set_randomize_initial_velocity")) {
                randomizeInitialVelocity = ((Float)event.data).floatValue();
                event.cancel();
            } else if(event.message.equals("set_velocity_x_multiplier")) {
                velocityXMultiplier = ((Float)event.data).floatValue();
                event.cancel();
            } else if(event.message.equals("set_velocity_y_multiplier")) {
                velocityYMultiplier = ((Float)event.data).floatValue();
                event.cancel();
            } else if(event.message.equals("set_amount")) {
                amount = ((Float)event.data).floatValue();
                event.cancel();
            } else if(event.message.equals("set_particle_life")) {
                particleLife = ((Float)event.data).floatValue();
                event.cancel();
            } else if(event.message.equals("set_randomize_particle_life")) {
                randomizeParticleLife = ((Float)event.data).floatValue();
                event.cancel();
            } else if(event.message.equals("set_randomize_location")) {
                randomizeLocation = ((Boolean)event.data).booleanValue();
                event.cancel();
            } else if(event.message.equals("set_randomize_location_min")) {
                randomizeLocationMin = ((Float)event.data).floatValue();
                event.cancel();
            } else if(event.message.equals("set_randomize_location_max")) {
                randomizeLocationMax = ((Float)event.data).floatValue();
                event.cancel();
            } else if(event.message.equals("set_randomize_direction")) {
                randomizeDirection = ((Float)event.data).floatValue();
                event.cancel();
            } else if(event.message.equals("set_sync_direction_with_location")) {
                syncDirectionWithLocation = ((Boolean)event.data).booleanValue();
                event.cancel();
            } else if(event.message.equals("set_use_even_spread")) {
                useEvenSpread = ((Boolean)event.data).booleanValue();
                event.cancel();
            } else if(event.message.equals("set_repeat_times")) {
                repeatTimes = ((Integer)event.data).intValue();
                event.cancel();
            } else if(event.message.equals("set_repeat_interval")) {
                repeatInterval = ((Float)event.data).floatValue();
                event.cancel();
            } else if(event.message.equals("set_randomize_distribution")) {
                randomizeDistribution = ((Boolean)event.data).booleanValue();
                event.cancel();
            } else if(event.message.equals("set_is_instant")) {
                isInstant = ((Boolean)event.data).booleanValue();
                event.cancel();
            } else if(event.message.equals("set_emission_time")) {
                // Setting the window length, delay or count also reloads its countdown, so the
                // change applies to the current cycle rather than waiting for reset().
                emissionTime = ((Float)event.data).floatValue();
                emissionCountdown = emissionTime;
                event.cancel();
            } else if(event.message.equals("set_delay_between_emissions")) {
                delayBetweenEmissions = ((Float)event.data).floatValue();
                delayCountdown = delayBetweenEmissions;
                event.cancel();
            } else if(event.message.equals("set_number_of_emissions")) {
                numberOfEmissions = ((Integer)event.data).intValue();
                emissionsRemaining = numberOfEmissions;
                event.cancel();
            }
        }
        if(!event.isConsumed()) {
            super.handleEvent(event);
        }
    }
    @Override
    public final void step(float delta) {
        super.step(delta);
        // running is checked after super.step, so inherited state still updates while emission is
        // paused.
        if(!running)
            return;
        if(!finished) {
            if(emissionsRemaining > 0) {
                if(emissionCountdown >= 0.0f) {
                    if(emissionCountdown != 9999999f) {
                        emissionCountdown -= delta;
                    }
                    // With amount 30 and delta 0.05 the carry grows by 1.5: one particle is
                    // emitted and 0.5 carries over, so the next frame reaches 2.0 and emits two.
                    emitCarry += amount * delta;
                    // With a zero life max the carry is overwritten rather than accumulated, so
                    // each frame emits a full amount.
                    if(life.getMax() == 0.0f)
                        emitCarry = amount;
                    // Instant mode emits the full amount in this one frame and forces the window
                    // to end, so the delay phase starts on the next step and each window is a
                    // single burst.
                    if(isInstant) {
                        emitCarry = amount;
                        emissionCountdown = -1.0f;
                    }
                    // Two source positions are read once per frame, the position array and the
                    // separate X/Y/Z getters; which one a particle gets depends on anchor below.
                    float[] g_xyz = location.getPosition();
                    float b_xyz_x = location.getX();
                    float b_xyz_y = location.getY();
                    float b_xyz_z = location.getZ();
                    float g_z = location.getWorldZ();
                    // When the root is a layer, its Z is subtracted from the world Z that
                    // unanchored particles receive.
                    BoltObject root = getRoot();
                    if(root != null && ((DrawableObject)root).isLayer)
                        g_z -= ((DrawableObject)root).location.getZ();
                    
                    // the carry is consumed inside the loop, so the count is taken first
                    int count = (int)emitCarry;
                    for(int i = 0; i < count; i++) {
                        // Copying keeps the template itself out of the scene; each copy is made
                        // non-interactive and registered with the system before it is configured.
                        DrawableObject particle = (DrawableObject)((DrawableObject)particles.get(particleIndex)).copy();
                        particle.interactive = false;
                        system.addParticle(particle);
                    
                        TweenValue particleLifeTween = (TweenValue)particle.getAttribute("particle_life");
                        // Example: particleLife 2, randomizeParticleLife 0.25 and a random of 0.5
                        // give 2 + 0.25*0.5*2 = 2.25. A result of 0 or less is raised to a small
                        // positive floor so the particle still lives briefly.
                        float newLife = particleLife + (randomizeParticleLife * MathUtils.nextSignedFloat() * particleLife);
                        if(newLife <= 0.0f)
                            newLife = 0.0166666666666667f;
                        // The particle's life tween starts full at newLife and runs down toward 0
                        // at delta -1.
                        particleLifeTween.setLimit(Limit.of(0.0f, newLife));
                        particleLifeTween.setValue(particleLifeTween.getMax());
                        particleLifeTween.setDelta(-1.0f);
                        // Unanchored particles go on the stage at the position array with the
                        // adjusted Z. Anchored ones are embedded in the anchor and take either the
                        // getter values or the array X/Y with the getter Z, depending on whether
                        // the anchor is a layer.
                        if(anchor == null) {
                            particle.location.set(g_xyz[0], g_xyz[1], g_z);
                            Engine.stage.add(particle);
                        } else {
                            if(!anchor.isLayer) {
                                particle.location.set(b_xyz_x, b_xyz_y, b_xyz_z);
                            } else {
                                particle.location.set(g_xyz[0], g_xyz[1], b_xyz_z);
                            }
                            anchor.embed(particle);
                        }
                        Vector32 ranvel = null;
                        // A random unit direction is scaled by a factor clamped to
                        // [randomizeLocationMin, randomizeLocationMax] and by half the generator's
                        // size. Direction (1,0), factor 0.5 and width 100 shift the particle 25
                        // units in X.
                        if(randomizeLocation) {
                            ranvel = new Vector32(MathUtils.nextSignedFloat(), MathUtils.nextSignedFloat());
                            ranvel.normalize();
                            float mult = MathUtils.nextFloat();
                            if(mult < randomizeLocationMin)
                                mult = randomizeLocationMin;
                            if(mult > randomizeLocationMax)
                                mult = randomizeLocationMax;
                            particle.location.translate(ranvel.getX() * mult * getWidth() / 2.0f, ranvel.getY() * mult * getHeight() / 2.0f, 0.0f);
                        }
                        // This branch builds a new velocity v. ranvel is set here only because the
                        // sync case also requires randomizeLocation.
                        if(randomizeDirection != 0.0f) {
                            Velocity v = null;
                            if(syncDirectionWithLocation && randomizeLocation) {
                                if(syncDirectionWithLocation) {
                                    ranvel.normalize();
                                    // Synced mode points the velocity along the location offset,
                                    // scaling each initial-velocity component by the matching
                                    // offset component.
                                    v = Velocity.of(velocityXMultiplier * ranvel.getX() * initialVelocity.velocityX, velocityYMultiplier * ranvel.getY() * initialVelocity.velocityY);
                                }
                            } else {
                                // Otherwise the velocity is rotated: dir starts at
                                // initialVelocity's angle, and its length is kept as the speed
                                // while the direction changes.
                                float dir = Float.valueOf(MathUtils.angle2D(0.0f, 0.0f, initialVelocity.velocityX, initialVelocity.velocityY)).floatValue();
                                // Even spread steps through the arc instead of sampling it. With
                                // randomizeDirection 0.25 the arc is π/2 ≈ 1.571, and with amount
                                // 4 each step is about 0.393. Successive offsets run 0, 0.393,
                                // 0.785 and then 1.178, which exceeds half the arc and wraps to
                                // -0.393.
                                if(useEvenSpread) {
                                    float base = dir;
                                    float ranspread = randomizeDirection * 2.0f * 3.141592653589793f;
                                    dir = base + spreadAngle;
                                    spreadAngle += ranspread / amount;
                                    while(dir > base + ranspread / 2.0f) {
                                        dir -= ranspread;
                                    }
                                } else {
                                    // Random spread adds randomizeDirection*2π times a signed
                                    // random to the base angle.
                                    dir += randomizeDirection * MathUtils.nextSignedFloat() * 2.0f * 3.141592653589793f;
                                }
                                float distance = MathUtils.distance2D(0.0f, 0.0f, initialVelocity.velocityX, initialVelocity.velocityY);
                                v = Velocity.of(distance * (float)Math.cos(dir), distance * (float)Math.sin(dir));
                            }
                            // Each component is scaled by its multiplier and jittered. For
                            // example, multiplier 1, component 10, randomizeInitialVelocity 0.2
                            // and random -0.5 give 10 + 0.2*(-0.5)*10 = 9.
                            particle.location.velocity.setXY(velocityXMultiplier * (v.velocityX + (randomizeInitialVelocity * MathUtils.nextSignedFloat() * v.velocityX)), velocityYMultiplier * (v.velocityY + (randomizeInitialVelocity * MathUtils.nextSignedFloat() * v.velocityY)));
                        } else {
                            // Without direction randomization, the same scaling and jitter are
                            // applied straight to initialVelocity.
                            particle.location.velocity.setXY(velocityXMultiplier * (initialVelocity.velocityX + (randomizeInitialVelocity * MathUtils.nextSignedFloat() * initialVelocity.velocityX)), velocityYMultiplier * (initialVelocity.velocityY + (randomizeInitialVelocity * MathUtils.nextSignedFloat() * initialVelocity.velocityY)));
                        }
                        particle.location.velocity.decay = initialVelocity.decay;
                        emitCarry -= 1.0f;
                        // Cycle through the templates so several templates alternate across
                        // emitted particles.
                        particleIndex++;
                        if(particleIndex >= particles.size())
                            particleIndex = 0;
                    }
                    // Once the window has ended, by time or by instant mode, arm the delay that
                    // precedes the next window.
                    if(emissionCountdown < 0.0f)
                        delayCountdown = delayBetweenEmissions;
                } else {
                    // When the delay elapses, one emission counts as done and a new window opens.
                    // With numberOfEmissions 1 and isInstant, there is one burst, then after
                    // delayBetweenEmissions the count reaches 0 and finished is set.
                    delayCountdown -= delta;
                    if(delayCountdown <= 0.0f) {
                        emissionsRemaining--;
                        emissionCountdown = emissionTime;
                    }
                }
            }
            // Checked outside the emission branch, so a count of 0 or less finishes at once
            // without emitting.
            if(emissionsRemaining <= 0) {
                finished = true;
            }
        }
        // Repeats run whether or not finished is set: when repeatCountdown expires, reset()
        // restarts the cycle and reloads the countdown. Because repeatCountdown starts at 0, the
        // first qualifying step resets straight away.
        if(repeatInterval != 0.0f && repeatTimes != 0) {
            repeatCountdown -= delta;
            if(repeatCountdown <= 0.0f) {
                if(repeatTimes != -1)
                    repeatTimes--;
                reset();
            }
        }
    }
    @Override
    public final void serialize(TagDataWriter stream) {
        stream.openTag("Generator");
        {
            Iterator it = particles.iterator();
            while(it.hasNext()) {
                DrawableObject particle = (DrawableObject)it.next();
                stream.writeKey("particle");
                particle.serialize(stream);
            }
        }
        stream.writeKey("initial_velocity");
        initialVelocity.write(stream);
        stream.writeFloat("randomize_initial_velocity", randomizeInitialVelocity);
        stream.writeFloat("velocity_x_multiplier", velocityXMultiplier);
        stream.writeFloat("velocity_y_multiplier", velocityYMultiplier);
        stream.writeFloat("amount", amount);
        stream.writeFloat("particle_life", particleLife);
        stream.writeFloat("randomize_particle_life", randomizeParticleLife);
        stream.writeBoolean("randomize_location", randomizeLocation);
        stream.writeFloat("randomize_location_min", randomizeLocationMin);
        stream.writeFloat("randomize_location_max", randomizeLocationMax);
        stream.writeFloat("randomize_direction", randomizeDirection);
        stream.writeBoolean("sync_direction_with_location", syncDirectionWithLocation);
        stream.writeBoolean("use_even_spread", useEvenSpread);
        stream.writeInt("repeat_times", repeatTimes);
        stream.writeFloat("repeat_interval", repeatInterval);
        stream.writeBoolean("randomize_distribution", randomizeDistribution);
        stream.writeBoolean("is_instant", isInstant);
        stream.writeFloat("emission_time", emissionTime);
        stream.writeFloat("delay_between_emissions", delayBetweenEmissions);
        stream.writeInt("number_of_emissions", numberOfEmissions);
        
        stream.writeKey("base");
        super.serialize(stream);
        stream.closeTag();
    }
    /**
     * Builds a fresh generator from tagged data.
     */
    private static Generator create(String data) {
        return load(data, null);
    }
    /**
     * Parses tagged data into dst_gen, or into a new generator when dst_gen is null. A root tag
     * other than <Generator> posts an ERROR event with a note, and parsing still goes on.
     */
    public static Generator load(String data, Generator dst_gen) {
        TagDataReader r = new TagDataReader(data);
        if(!r.getRootTag().equals("<Generator>")) {
            ErrorInfo errorinfo = ErrorInfo.forKey("data_cast_fail");
            errorinfo.addNote(r.getRootTag() + " =/= <Generator>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail", errorinfo);
        }
        Generator ret = dst_gen;
        if(dst_gen == null)
            ret = new Generator("generator", (DrawableObject)null);
        
        // Clearing first leaves only the loaded templates, and also drops the null template a new
        // generator is built with.
        ret.particles.clear();
        while(r.hasNext()) {
            String tag = r.next();
            if(tag.equals("particle")) {
                // Each "particle" key adds one more template, so the repeated keys written by
                // serialize rebuild the list in order.
                ret.particles.add((DrawableObject)DataFiles.loadObject(r.next()));
            }
            if(tag.equals("initial_velocity")) {
                ret.initialVelocity = Velocity.read(r.next());
            } else if(tag.equals("randomize_initial_velocity")) {
                ret.randomizeInitialVelocity = r.nextFloat();
            } else if(tag.equals("velocity_x_multiplier")) {
                ret.velocityXMultiplier = r.nextFloat();
            } else if(tag.equals("velocity_y_multiplier")) {
                ret.velocityYMultiplier = r.nextFloat();
            } else if(tag.equals("amount")) {
                ret.amount = r.nextFloat();
            } else if(tag.equals("particle_life")) {
                ret.particleLife = r.nextFloat();
            } else if(tag.equals("randomize_particle_life")) {
                ret.randomizeParticleLife = r.nextFloat();
            } else if(tag.equals("randomize_location")) {
                ret.randomizeLocation = r.nextBoolean();
            } else if(tag.equals("randomize_location_min")) {
                ret.randomizeLocationMin = r.nextFloat();
            } else if(tag.equals("randomize_location_max")) {
                ret.randomizeLocationMax = r.nextFloat();
            } else if(tag.equals("randomize_direction")) {
                ret.randomizeDirection = r.nextFloat();
            } else if(tag.equals("sync_direction_with_location")) {
                ret.syncDirectionWithLocation = r.nextBoolean();
            } else if(tag.equals("use_even_spread")) {
                ret.useEvenSpread = r.nextBoolean();
            } else if(tag.equals("repeat_times")) {
                ret.repeatTimes = r.nextInt();
            } else if(tag.equals("repeat_interval")) {
                ret.repeatInterval = r.nextFloat();
            } else if(tag.equals("randomize_distribution")) {
                ret.randomizeDistribution = r.nextBoolean();
            } else if(tag.equals("is_instant")) {
                ret.isInstant = r.nextBoolean();
            } else if(tag.equals("emission_time")) {
                // The loaded window length also reloads its countdown, so it applies without a
                // reset.
                ret.emissionTime = r.nextFloat();
                ret.emissionCountdown = ret.emissionTime;
            } else if(tag.equals("delay_between_emissions")) {
                // Only the configured delay is set here; step arms delayCountdown from it when the
                // first window ends.
                ret.delayBetweenEmissions = r.nextFloat();
            } else if(tag.equals("number_of_emissions")) {
                ret.numberOfEmissions = r.nextInt();
                // The remaining count is reloaded too, so a loaded count of 0 finishes on the
                // first step.
                ret.emissionsRemaining = ret.numberOfEmissions;
            
            } else if(tag.equals("base")) {
                // The "base" block holds the superclass data and is applied onto the same object.
                deserializeOnto(r.next(), ret);
            } else if(tag.equals("deserialize_action")) {
                // Deserialize actions are registered under the <ParticleSystem> tag.
                ret.addDeserializeAction("<ParticleSystem>", r.next());
            }
        }
        return ret;
    }
    @Override
    public final Copyable copy() {
        return copyInto(null);
    }
    @Override
    public final Copyable copyInto(Copyable dst) {
        Generator ret = (Generator)dst;
        if(dst == null)
            ret = new Generator("generator", (DrawableObject)null);
        super.copyInto(ret);
        // A new list is always created, so source and copy never share templates.
        ret.particles = new ArrayList();
        if(particles != null) {
            Iterator particles_it = particles.iterator();
            while(particles_it.hasNext()) {
                ret.particles.add((DrawableObject)((DrawableObject)particles_it.next()).copy());
            }
        }
        ret.particleIndex = particleIndex;
        // The destination's existing Velocity receives the values, so any object already holding a
        // reference to it sees them.
        initialVelocity.copyInto(ret.initialVelocity);
        ret.randomizeInitialVelocity = randomizeInitialVelocity;
        ret.velocityXMultiplier = velocityXMultiplier;
        ret.velocityYMultiplier = velocityYMultiplier;
        ret.amount = amount;
        ret.particleLife = particleLife;
        ret.randomizeParticleLife = randomizeParticleLife;
        ret.randomizeLocation = randomizeLocation;
        ret.randomizeLocationMin = randomizeLocationMin;
        ret.randomizeLocationMax = randomizeLocationMax;
        ret.randomizeDirection = randomizeDirection;
        ret.syncDirectionWithLocation = syncDirectionWithLocation;
        ret.useEvenSpread = useEvenSpread;
        ret.repeatTimes = repeatTimes;
        ret.repeatInterval = repeatInterval;
        ret.randomizeDistribution = randomizeDistribution;
        ret.anchor = anchor;
        ret.repeatCountdown = repeatCountdown;
        ret.finished = finished;
        ret.emitCarry = emitCarry;
        ret.spreadAngle = spreadAngle;
        ret.isInstant = isInstant;
        ret.emissionCountdown = emissionCountdown;
        ret.emissionTime = emissionTime;
        ret.delayCountdown = delayCountdown;
        ret.delayBetweenEmissions = delayBetweenEmissions;
        ret.emissionsRemaining = emissionsRemaining;
        ret.numberOfEmissions = numberOfEmissions;
        return ret;
    }
    @Override
    public final Object clone() {
        return copyInto(null);
    }
}
