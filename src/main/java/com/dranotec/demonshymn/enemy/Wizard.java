/*
 * Drives a wizard enemy that holds its horizontal position, faces the first player and, on a
 * repeating cooldown, enters an attack state; when the attack animation stops during that state it
 * plays "cast" and launches a fireball hitbox. step() runs the facing, boost and attack timers,
 * and handleEvent() reacts to the animation, collision and "kill_enemies" messages that arrive
 * once initialize() has registered for GAME events. Hits count only while attacking or when their
 * power exceeds 1; weaker hits push the wizard away with a trail for 0.6 s, and the next attack
 * follows 0.1 s later. Death may drop a heart and always bursts particles, and load/copy build
 * instances from tag data or other wizards.
 */
package com.dranotec.demonshymn.enemy;

import com.dranotec.actor.Actor;
import com.dranotec.actor.AimMode;
import com.dranotec.actor.AttackData;
import com.dranotec.actor.Direction;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.core.Asset;
import com.dranotec.core.BoltColor;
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
import com.dranotec.demonshymn.Vortex;
import com.dranotec.actor.AttackHitbox;
import com.dranotec.demonshymn.objects.Heart;

/** Wizard enemy. */
public final class Wizard extends Actor {
    /**
     * While true, an expired attack timer does not end the attack in step(), so the attack state
     * is held open.
     */
    private boolean paused3;
    private boolean dirty;

    // movement

    /** time left in the boost after a weak hit */
    private float boostTimer  = 0;
    
    // timers

    /** an attack is in progress */
    private boolean attacking;

    /** time between attacks */
    private float attackInterval = 3.f;

    /** time until next attack */
    private float attackCooldown = attackInterval;

    /** time until attack ends */
    private float attackTimer    = 0;

    /**
     * Constructor - create an incomplete wizard.
     */
    private Wizard(String name) {
        // Private, so instances come only from load(), copy() or copyInto().
        super(name);
        this.isTouchable = true;

        this.addTag("pusher");
    }

    /**
     * Load the wizard template.
     */
    private static Wizard loadTemplate() {
        // Takes the first item of the loaded asset and returns a copy; the cast throws
        // ClassCastException if that copy is not a Wizard.
        return (Wizard)((DrawableObject)(Asset.load("dat/enemy/wizard")).getItem(0)).copy();
    }

    @Override public final void initialize() {
        // Guard makes repeat calls do nothing, so health is not refilled and the wizard is not
        // registered for events twice.
        if(this.initialized) return;

        super.initialize();

        // root object
        this.health.setLimit(Limit.of(0,  2));
        // Starts at the top of the 0..2 limit set just above.
        this.health.setValue(2f);
        this.location.velocity.setChildXY(0, 460);

        this.visible   = true;
        this.paused = false;
        this.isTouchable = true;

        Event.register(this, EventType.GAME);
    }

    @Override public final void onCollision(AttackData attack) {
        // Only an attacking wizard or a hit stronger than power 1 reaches the base handler; a
        // power-1 hit on an idle wizard takes the boost branch instead.
        if(this.attacking || attack.power > 1f) {
            super.onCollision(attack);

            // +1 when the wizard is right of the attacker and -1 when left, so both the particles
            // and the boost move away from the attacker.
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
                // The x speed grows with hit power: a power-2 hit from the left gives 140 plus
                // nextFloat() times 100, and the y speed is nextSignedFloat() times 50, offset by
                // -50.
                part.location.velocity.setXY(
                    sign * 70 * attack.power + MathUtils.nextFloat() * 100,
                    MathUtils.nextSignedFloat() * 50 - 50
                );
                part.slowsDown = false;
                Engine.stage.add(part);
            }
        }
        else if(!this.hasChildNamed("boost_trail")) {
            this.addChild(new Vortex("boost_trail",
                0.5f,
                new float[] { 1, 1, 0.5f, 1 },
                true,
                false,
                3
            ));

            float sign = MathUtils.sign(
                this.location.getX()
              - attack.owner.location.getX()
            );

            // set boost mode
            this.location.velocity.setXY(sign * 75, 0);
            // While this counts down, step() leaves x velocity alone, so the 75-unit push lasts
            // the full 0.6 s.
            this.boostTimer = 0.6f;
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
            // The heart gets the same child velocity that initialize() gives the wizard.
            heart.location.velocity.setChildXY(0, 460);
            Engine.stage.add(heart);
        }

        // Fifteen particles fly out with random x and y speeds; the -50 term biases the y speed.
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

    /**
     * Spawn a fireball attack.
     */
    private void spawnFireball() {
        // spawn object
        AttackHitbox fireball = new AttackHitbox("attack", this, new String[] { "magic" });
        
        fireball.visible = true;
        fireball.addCollisionGroup("actor");

        // graphics
        fireball.graphics.setAsset(Asset.load("gfx/effect/fireball"));
        fireball.alliance = this.alliance;
        
        // mechanics
        fireball.attack.power = 1;
        fireball.ignoreRepeatHits     = false;
        fireball.oneShot = false;
        fireball.endOnIdle      = true;
        fireball.isTouchable = true;
        fireball.knockbackEnabled = true;
        fireball.aimMode     = AimMode.RELATIVE;
        fireball.knockbackSpeed    = new float[] { 150, 150 };

        // position
        fireball.location.set(
            this.location.getX() + 6 * this.scale.getX(),
            this.location.getY(),
            this.location.getZ()
        );
        // Offsets and speeds scale with scale x, which step() keeps at ±1; facing left puts the
        // fireball 6 units to the left with x velocity -20 and child velocity -30.
        fireball.location.velocity.setChildXY(30 * this.scale.getX(), 0);
        fireball.location.velocity.setXY(20 * this.scale.getX(), 0);
        fireball.scale.set(this.scale.getX(), 1);
        fireball.hitboxEnabled = true;
        fireball.setSize(4, 4);

        Engine.stage.add(fireball);
    }

    /**
     * Responds only to GAME events itself; anything still unconsumed afterwards goes to the Actor
     * handler.
     */
    @Override public final void handleEvent(Event event) {
        if(event.type == EventType.GAME) {
            if(event.message.equals("kill_enemies")) {
                // Fades alpha to 0 over 0.25 s, and the local trigger turns the resulting
                // "reached_target_color" into "kill".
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

                // A wizard that is already invisible is destroyed at once instead of waiting for
                // the trigger.
                if(!this.isVisible()) {
                    this.destroy();
                }
            }

            // Thrown events skip every per-wizard response below.
            if(!event.isThrown()) {
                // cast fireball
                if(event.message.equals("animation_stop")
                   && this.attacking
                ) {
                    // The attack animation ending during an attack is the cast moment; the
                    // fireball built below matches the one spawnFireball() builds.
                    this.graphics.playAnimation("cast");
                    Wizard self  = this;

                    // spawn object
                    AttackHitbox fireball = new AttackHitbox("attack", self, new String[] { "magic" });
                    
                    fireball.visible = true;
                    fireball.addCollisionGroup("actor");

                    // graphics
                    fireball.graphics.setAsset(Asset.load("gfx/effect/fireball"));
                    fireball.alliance = self.alliance;
                    
                    // mechanics
                    fireball.attack.power = 1;
                    fireball.ignoreRepeatHits     = false;
                    fireball.oneShot = false;
                    fireball.endOnIdle      = true;
                    fireball.isTouchable = true;
                    fireball.knockbackEnabled = true;
                    fireball.aimMode     = AimMode.RELATIVE;
                    fireball.knockbackSpeed    = new float[] { 150, 150 };

                    // position
                    fireball.location.set(
                        self.location.getX() + 6 * self.scale.getX(),
                        self.location.getY(),
                        self.location.getZ()
                    );
                    // Same ±1 scaling as in spawnFireball(): facing right gives x velocity 20 and
                    // child velocity 30.
                    fireball.location.velocity.setChildXY(30 * self.scale.getX(), 0);
                    fireball.location.velocity.setXY(20 * self.scale.getX(), 0);
                    fireball.scale.set(self.scale.getX(), 1);
                    fireball.hitboxEnabled = true;
                    fireball.setSize(4, 4);

                    Engine.stage.add(fireball);

                    // Cancelled once the fireball has been added.
                    event.cancel();
                }

                if(event.message.equals("collision")) {
                    CollisionInfo collision = (CollisionInfo)event.data;
                    
                    // Each terrain collision cuts x velocity by 5%, for example 75 to 71.25 during
                    // a boost.
                    if(collision.secondBox.name.equals("terrain_cbb")) {
                        this.location.velocity.setXY(
                            0.95f * this.location.velocity.velocityX,
                            this.location.velocity.velocityY
                        );
                    }
                }
                else {
                    event.message.equals("enemy_cbb_collision");
                }
            }
        }
        
        if(!event.isConsumed()) super.handleEvent(event);
    }

    @Override public final void step(float t) {
        // An inactive wizard returns at once, so its timers freeze.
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
            // Facing updates only outside an attack, so a cast keeps its direction; equal x
            // positions count as right.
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
        if(!this.attacking) {
            // Scale follows direction only outside an attack, which keeps fireball offsets fixed
            // mid-cast.
            if(this.getDirection() == Direction.LEFT)
                this.scale.set(-1, 1);
            else
                this.scale.set(1,1);
        }

        // boost attack
        if(this.boostTimer > 0) {
            this.boostTimer -= t;

            if(this.boostTimer <= 0) {
                // Schedules the next attack soon after the push: with t = 0.016 the cooldown
                // becomes 0.084 at the subtraction below, so the attack starts about six frames
                // later.
                this.attackCooldown = 0.1f;
                this.removeChildNamed("boost_trail");
            }
        }
        else {
            // Without a boost the x velocity is zeroed every step and only vertical motion is
            // kept.
            this.location.velocity.setXY(
                0,
                this.location.velocity.velocityY
            );
        }

        // update timers
        if(this.attacking) {
            this.attackTimer -= t;

            if(this.attackTimer <= 0 && !this.paused3) {
                // Resetting the cooldown at the end of the attack spaces attacks 2.75 + 3 = 5.75 s
                // apart from start to start.
                this.attackCooldown = this.attackInterval;
                this.attacking      = false;

                this.graphics.playAnimation("default");
            }
        }
        
        // The cooldown also runs during an attack; if the attack is held open past 3 s, a new
        // attack restarts the attack timer.
        this.attackCooldown -= t;

        if(this.attackCooldown <= 0) {
            this.attackCooldown = this.attackInterval;
            this.attacking      = true;
            this.graphics.playAnimation("attack");
            // Frame 0 makes the attack animation start over on every attack.
            this.graphics.currentSprite.setFrame(0);
            this.attackTimer    = 2.75f;
        }

        // Base step runs after this step's velocity and scale changes.
        super.step(t);
    }

    /**
     * @return default instance.
     */
    private static Wizard loadDefault(String path) {
        // A null target makes load() create a new wizard.
        return load(path, null);
    }
    
    /**
     * Load from a tag file.
     *
     * @param name object name
     * @param enemy object to load, creates a new instance if null
     * @return base Wizard instance
     */
    public static Wizard load(String name, Wizard enemy) {
        TagDataReader reader = new TagDataReader(name);

        // A wrong root tag posts a data_cast_fail error, but loading carries on.
        if(!reader.getRootTag().equals("<Wizard>")) {
            ErrorInfo error = ErrorInfo.forKey("data_cast_fail");
            error.addNote(reader.getRootTag() + " =/= <Wizard>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail", error);
        }

        // create object
        Wizard result = enemy == null ? new Wizard("obj") : enemy;
        String tag;

        // "base" and "deserialize_action" consume the next token as their value; any other tag is
        // read and passed over on its own.
        while(reader.hasNext()) {
            if((tag = reader.next()).equals("base")) {
                Actor.load(reader.next(), result);
            }
            else if(tag.equals("deserialize_action")) {
                result.addDeserializeAction("<Wizard>", reader.next());
            }
        }
        
        return result;
    }

    @Override public final Copyable copy() {
        // Builds a fresh wizard with the same name and fills it through copyInto().
        return copyInto(new Wizard(this.name));
    }

    @Override public final Copyable copyInto(Copyable copy) {
        // A null target gets a new wizard with a fresh copy of the name string.
        if(copy == null) copy = new Wizard(new String(this.name));

        // Throws ClassCastException if the target is not a Wizard.
        Wizard result = (Wizard) copy;

        // copy base actor state
        super.copyInto(copy);

        // Only Actor state is copied; the target's own Wizard timer and flag fields stay as they
        // were.
        return result;
    }

    /**
     * Delegates to copy() instead of Object.clone().
     */
    @Override public final Object clone() { return copy(); }
}
