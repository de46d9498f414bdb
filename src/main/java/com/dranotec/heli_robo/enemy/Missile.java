/*
 * A homing projectile with a smoke trail that leaves an explosion when destroyed. Its life runs
 * through tween-arrival events. Arrival of the launch tween set by its creator starts homing. step
 * then spends homingTime seconds turning toward the target, fixes the direction once and tweens
 * speed units along it over turnRate seconds. The second arrival kills it because turnsLeft is
 * zero by then. Terrain, actor and destructible box collisions kill it, and actor or destructible
 * hits also push and damage the target; the launcher is only hit once armed.
 */
package com.dranotec.heli_robo.enemy;

import com.dranotec.core.Asset;
import com.dranotec.core.Engine;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.core.Trigger;
import com.dranotec.core.Scope;
import com.dranotec.core.EasingType;
import com.dranotec.core.Vector32;
import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.particle.Generator;
import com.dranotec.particle.ParticleSystem;
import com.dranotec.actor.Actor;

public final class Missile extends Actor {
  private DrawableObject target;
  private DrawableObject launcher;
  private boolean armed;
  private float turnRate = 4f;
  private EasingType easing = EasingType.CONSTANT;
  private float speed = 1200;
  /**
   * Location-tween arrivals left before death: with 1, the first arrival arms the missile and the
   * second kills it.
   */
  private float turnsLeft = 1;
  /**
   * Seconds spent turning toward the target before the straight run starts.
   */
  private float homingTime = 3;
  private boolean homing = false;
  private boolean launched = false;
  private Vector32 toTarget;
  
  public Missile(DrawableObject p1, DrawableObject p2) {
    super("missile");
    this.target = p1;
    this.launcher = p2;
    this.armed = false;
    (this.graphics).setAsset(Asset.load("gfx/actor/missile"));
  }

  @Override
  public final void initialize() {
    if(this.initialized) {
      return;
    }

    super.initialize();

    this.armed = false;

    BoundingBoxComponent bounds = new BoundingBoxComponent("projectile_cbb");
    (bounds).setShape(Shape.create(ShapeType.BOX, 0.5f));
    (bounds).lockToDimensions = true;
    this.addChild(bounds);
    (bounds.getShape().color).setColor(0f, 1f, 1f, 1f);
    CollisionRegistry.addObjectToGroup("projectile", bounds);

    (this.location).getPosition();

    ParticleSystem effect = new ParticleSystem("missile_smoke_psys");
    (effect.location).set(0, 0, this.location.getZ());
    effect.removeOnZero = false;
    this.embed(effect);

    DrawableObject part = DrawableObject.obtain("smoke_part");
    (part.graphics).setAsset(Asset.load("gfx/effect/dust"));
    (part.scale).tweenTo(1.33333f, 1.33333f, 0f, EasingType.CONSTANT);
    part.quickdraw = true;
    part.boundsLocked = true;

    // Each smoke particle kills itself when its animation stops.
    Trigger trigger = new Trigger("kill", new Event(part, EventType.GAME, "animation_stop"),
                                          new Event(part, EventType.GAME, "kill"),
                                          Scope.LOCAL);
    part.addTrigger(trigger);

    Generator emitter = new Generator("move_gen", part);
    emitter.stepEnabled = true;
    (emitter.life).setValue(1);
    (emitter.life).setDelta(0);
    emitter.amount = 10f;

    // The low particle setting halves emission from 10 to 5.
    if(Engine.settings.getAttribute("particle_amount").equals("low")) {
      emitter.amount = emitter.amount/2f;
    }

    emitter.isInstant = false;
    emitter.particleLife = 10f;
    (emitter.initialVelocity).setXY(0f, 0f);
    (emitter.initialVelocity).decay = 0.8f;
    emitter.randomizeDirection = 0f;
    emitter.randomizeInitialVelocity = 0f;

    (emitter.location).set(0f, this.graphics.getHeight()/2, 95f);
    this.embed(emitter);

    (effect).addObject(emitter);
  }

  @Override
  public final void onDestroyed() {
    DrawableObject d = DrawableObject.obtain("explosion");
    (d.graphics).setAsset(Asset.load("gfx/effect/explosion"));
    (d.location).set(this.location.getX(), this.location.getY(), this.location.getZ());
    (d.scale).tweenTo(2f, 2f, 1f, EasingType.CONSTANT);

    // The explosion is added to the stage on its own and kills itself when its animation stops.
    Trigger trigger = new Trigger("kill", new Event(d, EventType.GAME, "animation_stop"),
                                          new Event(d, EventType.GAME, "kill"),
                                          Scope.LOCAL);
    d.addTrigger(trigger);
    Engine.stage.add(d);

    super.onDestroyed();
  }

  @Override
  public final void handleEvent(Event p1) {
    CollisionInfo info;

    if(!this.isDead() && !p1.isThrown() && p1.message.equals("collision")) {
      info = (CollisionInfo)p1.data;
      // the launcher is ignored until the missile is armed
      if(info.secondBox.name.equals("terrain_cbb") && (info.second != this.launcher || this.armed)) {
        this.markDead();
        p1.cancel();
      }
      else if((info.secondBox.name.equals("actor_cbb") || info.secondBox.name.equals("destructible_cbb"))
          && (info.second != this.launcher || this.armed)) {
        // The push adds toTarget as it stands: the raw offset to the target during homing, or the
        // speed-length vector after launch. Only when it is still null is a speed-length vector
        // toward the target built here.
        if(this.toTarget != null) {
          info.second.location.velocity.add(this.toTarget.getX(), this.toTarget.getY());
        }
        else {
          this.toTarget = new Vector32(this.target.location.getX()-this.location.getX(),
              this.target.location.getY()-this.location.getY());
          this.toTarget.normalize();
          this.toTarget.scale(this.speed);
          info.second.location.velocity.add(this.toTarget.getX(), this.toTarget.getY());
        }
        ((Actor)info.second).takeDamage(3f);
        this.markDead();
        p1.cancel();
      }
    }

    // Only tween events the missile sends about itself drive the launch sequence; rotation
    // arrivals are passed over.
    if(p1.source == this) {
      if(!p1.message.equals("reached_target_rotation")) {
        if(p1.message.equals("reached_target_location")) {
          this.homing = true;
          if(this.turnsLeft == 0) {
            this.markDead();
          }
          else {
            this.armed = true;
            --this.turnsLeft;
          }

          p1.cancel();
        }
      }
    }

    if(!p1.isConsumed()) {
      super.handleEvent(p1);
    }
  }

  @Override
  public final void step(float p1){
    super.step(p1);

    if(this.homing) {
      if(this.homingTime > 0) {
        this.homingTime -= p1;
        this.toTarget = new Vector32(this.target.location.getX()-this.location.getX(),
            this.target.location.getY()-this.location.getY());
        // atan2 gives the angle from the x axis, and a quarter turn is added to it.
        float angle = (float)Math.PI/2+((float)Math.atan2(this.toTarget.getY(),
            this.toTarget.getX()));
        float current = (this.rotation).getValue();

        // keep the target angle within half a turn of the current one
        while(angle < current-Math.PI) {
          angle = (float)(angle + 2*Math.PI);
        }

        // Example: with current at 0.2 and angle at 5.0, angle becomes 5.0 minus 2π, about -1.28.
        // The tween then turns about 1.5 radians instead of 4.8.
        while(angle > current+Math.PI) {
          angle = (float)(angle - 2*Math.PI);
        }

        (this.rotation).tweenTo(angle, 1f, EasingType.EXPOOUT);
        // Returning holds off the launch branch until homingTime is used up, and a fresh rotation
        // tween is set on every step until then.
        return;
      }

      // Runs once: the last homing offset is scaled to speed, and the missile tweens that far in a
      // straight line. Its arrival then kills it.
      if(!this.launched) {
        this.launched = true;
        (this.toTarget).normalize();
        (this.toTarget).scale(this.speed);
        (this.location).tweenTo(this.location.getX()+(this.toTarget).getX(),
            this.location.getY()+(this.toTarget).getY(), this.location.getZ(),
            this.turnRate, this.easing);
      }
    }
  }
}
