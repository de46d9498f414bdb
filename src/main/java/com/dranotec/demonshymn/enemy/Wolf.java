/*
 * Drives a wolf enemy that faces the first player and, every 2.5 s, enters a 1 s attack; when the
 * attack animation stops during that attack, the wolf leaps in its facing direction. step() runs
 * the facing and attack timers, and handleEvent() reacts to the animation, collision and sensor
 * messages that arrive once initialize() has registered for GAME events. "sensor_off" with no
 * source, and "sensor_on" against an enabled box whose owner is not tagged "pushable", turn the
 * wolf around. Every hit goes to the base handler and sheds particles, death may drop a heart, and
 * load/copy build instances from tag data or other wolves.
 */
package com.dranotec.demonshymn.enemy;

import com.dranotec.actor.Actor;
import com.dranotec.actor.AttackData;
import com.dranotec.actor.Direction;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.core.Asset;
import com.dranotec.core.BoltColor;
import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.Copyable;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Engine;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.EasingType;
import com.dranotec.core.Limit;
import com.dranotec.core.MathUtils;
import com.dranotec.core.Scope;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.Trigger;
import com.dranotec.demonshymn.Particle;
import com.dranotec.demonshymn.Player;
import com.dranotec.demonshymn.objects.Heart;

/** Wolf enemy. */
public final class Wolf extends Actor {
    /**
     * While true, an expired attack timer does not end the attack in step().
     */
    private boolean paused4;

    // collision boxes

    private BoundingBoxComponent sensorOn;

    private BoundingBoxComponent sensorOff;

    // timers

    private boolean ready;

    /** wolf is attacking */
    private boolean attacking;

    /** time between attacks */
    private float attackInterval = 2.5f;

    /** time until next attack */
    private float attackCooldown = attackInterval;

    /** time until attack ends */
    private float attackTimer    = 0.f;

    /**
     * Constructor - create an incomplete wolf.
     */
    private Wolf(String name) {
        // Private, so instances come only from load(), copy() or copyInto().
        super(name);
        this.isTouchable = true;

        this.addTag("pusher");
    }

    /**
     * Load the wolf template.
     */
    private static Wolf loadTemplate() {
        // Takes the first item of the loaded asset and returns a copy; the cast throws
        // ClassCastException if that copy is not a Wolf.
        return (Wolf)((DrawableObject)(Asset.load("dat/enemy/wolf")).getItem(0)).copy();
    }

    @Override public final void initialize() {
        // Guard makes repeat calls do nothing, so health is not refilled and the wolf is not
        // registered for events twice.
        if(this.initialized) return;

        super.initialize();

        // root object
        this.health.setLimit(Limit.of(0,  3));
        // Starts at the top of the 0..3 limit set just above.
        this.health.setValue(3f);
        this.location.velocity.setChildXY(0, 460);

        this.visible   = true;
        this.paused = false;
        this.isTouchable = true;

        Event.register(this, EventType.GAME);
    }

    @Override public final void onCollision(AttackData attack) {
        // Every hit reaches the base handler, whatever the wolf's state or the hit's power.
        super.onCollision(attack);

        float sign = MathUtils.sign(
                          this.location.getX()
                        - attack.owner.location.getX()
        );
        
        for(int i = 0; i < 2; ++i) {
            Particle part = new Particle("part",
                new BoltColor(255, 0, 0, 1),
                new BoltColor(128, 0, 0, 1)
            );
            
            part.location.set(
                this.location.getX(),
                this.location.getY(), 2000
            );
            part.boostTimer = 0;
            // The x speed grows with power: a power-1 hit from the left gives 70 plus nextFloat()
            // times 100.
            part.location.velocity.setXY(
                sign * 70 * attack.power + MathUtils.nextFloat() * 100,
                MathUtils.nextSignedFloat() * 50 - 50
            );
            part.slowsDown = false;
            Engine.stage.add(part);
        }
    }

    @Override public final void onDestroyed() {
        // A heart drops with 0.75 chance, and only if a player exists and the first one is below
        // its maximum health.
        if(MathUtils.nextFloat() <= 0.75f
           && Player.instances.size() > 0
           && ((Player)Player.instances.get(0)).health.getValue()
              < ((Player)Player.instances.get(0)).health.getMax()
        ) {
            Heart heart = new Heart();

            heart.location.set(this.location.getX(), this.location.getY(), this.location.getZ());
            heart.location.velocity.setXY(0, -50);
            heart.location.velocity.setChildXY(0, 460);
            Engine.stage.add(heart);
        }

        // Fifteen particles fly out with random speeds; the -50 term biases the y speed.
        for(int i = 0; i < 15; ++i) {
            Particle part = new Particle("part",
                new BoltColor(255, 0, 0, 1),
                new BoltColor(128, 0, 0, 1)
            );
            
            part.location.set(
                this.location.getX(),
                this.location.getY(), 2000
            );
            part.boostTimer = 0;
            part.location.velocity.setXY(
                MathUtils.nextSignedFloat() * 100,
                MathUtils.nextSignedFloat() * 100 - 50
            );
            part.slowsDown = false;
            Engine.stage.add(part);
        }

        Event.dispatch(new Event(this, EventType.GAME, "object_die"));
        SoundPlayer.play2(SoundPlayer.create("explosion",
            Asset.load("snd/sfx/enemy_die")
        ));

        // Base teardown runs last, after the location has been read for the drops and particles.
        super.onDestroyed();
    }

    @Override public final void handleEvent(Event event) {
        if(event.type == EventType.GAME) {
            if(event.message.equals("kill_enemies")) {
                // Fades alpha to 0 over 0.25 s, and the local trigger turns "reached_target_color"
                // into "kill".
                this.color.tweenTo(1, 1, 1, 0, 0.25f, EasingType.CONSTANT);
                this.addTrigger(new Trigger("force_kill",
                    new Event(this, EventType.GAME,
                        "reached_target_color"
                    ),
                    new Event(this, EventType.GAME,
                        "kill"
                    ),
                    Scope.LOCAL
                ));
                event.markDirty();

                // An invisible wolf is destroyed at once instead of waiting for the trigger.
                if(!this.isVisible()) {
                    this.destroy();
                }
            }

            // Thrown events skip every per-wolf response below.
            if(!event.isThrown()) {
                // leap when the attack animation ends
                if(event.message.equals("animation_stop")
                   && this.attacking
                ) {
                    // The leap has x speed 50 times scale x (±1, so 50 right or -50 left) and y
                    // speed -100; step() never zeroes x velocity, so the leap carries on.
                    this.location.velocity.setXY(50 * this.scale.getX(), -100);
                    
                    event.cancel();
                }
                else if(event.message.equals("collision")) {
                    CollisionInfo collision = (CollisionInfo)event.data;
                    
                    if(collision.secondBox.name.equals("terrain_cbb")) {
                        // Each terrain collision cuts x velocity by 15%: 50, then 42.5, then
                        // 36.125.
                        this.location.velocity.setXY(
                            0.85f * this.location.velocity.velocityX,
                            this.location.velocity.velocityY
                        );
                    }
                }
                else if(!event.message.equals("enemy_cbb_collision")) {
                    // Only a sensor_off event with a null source turns the wolf around.
                    if(event.message.equals("sensor_off")
                       && event.source == null
                    ) {
                        this.turnAround();
                        event.cancel();
                    }

                    if(event.message.equals("sensor_on")) {
                        // The collision info gives the box the sensor touched, which must be
                        // enabled and belong to an object without the "pushable" tag.
                        CollisionInfo anim = (CollisionInfo)event.data;
                        BoundingBoxComponent wall = anim.secondBox;

                        // ignore pushable objects
                        if(event.source == null
                           && wall.isEnabled()
                           && !anim.second.hasTag("pushable")
                        ) {
                            this.turnAround();
                            event.cancel();
                        }
                    }
                }
            }
        }
        
        // The base handler sees only events that are still unconsumed.
        if(!event.isConsumed()) super.handleEvent(event);
    }

    @Override public final void step(float t) {
        // An inactive wolf returns at once, so its timers freeze.
        if(!this.active) return;
        // Invisible without a "CInvincibility" child also skips everything, including
        // super.step().
        if(!this.isVisible()
           && !this.hasChildNamed("CInvincibility")
        ) {
            return;
        }

        // look at player
        if(!this.attacking
           && Player.instances.size() > 0
        ) {
            // Facing updates only outside an attack, so the leap uses the direction the wolf had
            // when the attack began; equal x counts as right.
            Player player = (Player)Player.instances.get(0);

            // turn to face player
            if(player.location.getX() < this.location.getX()) {
                this.setDirection(Direction.LEFT);
            }
            else {
                this.setDirection(Direction.RIGHT);
            }
        }

        // flip object
        if(this.getDirection() == Direction.LEFT)
            this.scale.set(-1, 1);
        else
            this.scale.set(1,1);

        // update timers
        if(this.attacking) {
            // Scale has just been set from direction, even mid-attack, and the leap reads it.
            this.attackTimer -= t;

            // The cooldown is not reset here, so attacks start every 2.5 s counted from the
            // previous start, not from its end.
            if(this.attackTimer <= 0 && !this.paused4) {
                this.attacking     = false;

                this.graphics.playAnimation("default");
            }
        }
        
        this.attackCooldown -= t;

        if(this.attackCooldown <= 0) {
            this.attackCooldown = this.attackInterval;
            this.attacking      = true;
            this.graphics.playAnimation("attack");
            this.graphics.currentSprite.setFrame(0);
            // An attack lasts 1 s unless paused4 holds it open.
            this.attackTimer    = 1.0f;
        }

        // Base step runs after this step's timers and scale changes.
        super.step(t);
    }

    /**
     * @return default instance.
     */
    private static Wolf loadDefault(String path) {
        // A null target makes load() create a new wolf.
        return load(path, null);
    }
    
    /**
     * Load from a tag file.
     *
     * @param name object name
     * @param enemy object to load, creates a new instance if null
     * @return base Wolf instance
     */
    public static Wolf load(String name, Wolf enemy) {
        TagDataReader reader = new TagDataReader(name);

        // A wrong root tag posts a data_cast_fail error, but loading carries on.
        if(!reader.getRootTag().equals("<Wolf>")) {
            ErrorInfo error = ErrorInfo.forKey("data_cast_fail");
            error.addNote(reader.getRootTag() + " =/= <Wolf>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail", error);
        }

        // create object
        Wolf result = enemy == null ? new Wolf("obj") : enemy;
        String tag;

        // "base" and "deserialize_action" consume the next token as their value; other tags are
        // passed over on their own.
        while(reader.hasNext()) {
            if((tag = reader.next()).equals("base")) {
                Actor.load(reader.next(), result);
            }
            else if(tag.equals("deserialize_action")) {
                result.addDeserializeAction("<Wolf>", reader.next());
            }
        }
        
        return result;
    }

    @Override public final Copyable copy() {
        // Builds a fresh wolf with the same name and fills it through copyInto().
        return copyInto(new Wolf(this.name));
    }

    @Override public final Copyable copyInto(Copyable copy) {
        // A null target gets a new wolf with a fresh copy of the name string.
        if(copy == null) copy = new Wolf(new String(this.name));

        // Throws ClassCastException if the target is not a Wolf.
        Wolf result = (Wolf) copy;

        // copy base actor state
        super.copyInto(copy);

        // Only Actor state is copied; the target's Wolf fields stay as they were.
        return result;
    }

    /**
     * Delegates to copy() instead of Object.clone().
     */
    @Override public final Object clone() { return copy(); }
}
