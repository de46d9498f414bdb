package com.dranotec.heli_robo.enemy;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Core;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.SceneNode;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Scope;
import com.dranotec.engine.Easing;
import com.dranotec.engine.Vector32;
import com.dranotec.engine.BoundingBox;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.engine.particle.ParticleEmitter;
import com.dranotec.engine.particle.ParticleSystem;
import com.dranotec.heli_robo.EnemyActor;

public final class Missile extends EnemyActor {
  private DrawableObject target;
  private DrawableObject launcher;
  private boolean armed;
  private float turnRate = 4f;
  private Easing easing = Easing.CONSTANT;
  private float speed = 1200;
  private float turnsLeft = 1;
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

    BoundingBox bounds = new BoundingBox("projectile_cbb");
    (bounds).setShape(Shape.create(ShapeType.BOX, 0.5f));
    (bounds).lockToDimensions = true;
    this.addChild(bounds);
    (bounds.getShape().color).setColor(0f, 1f, 1f, 1f);
    SceneNode.addCollisionObject("projectile", bounds);

    (this.location).getPosition();

    ParticleSystem effect = new ParticleSystem("missile_smoke_psys");
    (effect.location).setPosition(0, 0, this.location.getZ());
    effect.autoKill = false;
    this.addEmbedded(effect);

    DrawableObject part = DrawableObject.obtain("smoke_part");
    (part.graphics).setAsset(Asset.load("gfx/effect/dust"));
    (part.scale).animateTo(1.33333f, 1.33333f, 0f, Easing.CONSTANT);
    part.wasCulled = true;
    part.boundsLocked = true;

    Trigger trigger = new Trigger("kill", new Event(part, EventType.GAME, "animation_stop"),
                                          new Event(part, EventType.GAME, "kill"),
                                          Scope.LOCAL);
    part.addTrigger(trigger);

    ParticleEmitter emitter = new ParticleEmitter("move_gen", part);
    emitter.stepEnabled = true;
    (emitter.velocityRange).setMin(1);
    (emitter.velocityRange).setMax(0);
    emitter.emissionRate = 10f;

    if(Core.settings.getProperty("particle_amount").equals("low")) {
      emitter.emissionRate = emitter.emissionRate/2f;
    }

    emitter.forceFullRate = false;
    emitter.particleLife = 10f;
    (emitter.spawnPosition).setXY(0f, 0f);
    (emitter.spawnPosition).length = 0.8f;
    emitter.orbitSpeed = 0f;
    emitter.spawnJitter = 0f;

    (emitter.location).setPosition(0f, this.graphics.getHeight()/2, 95f);
    this.addEmbedded(emitter);

    (effect).addEmitter(emitter);
  }

  @Override
  public final void onDeath() {
    DrawableObject d = DrawableObject.obtain("explosion");
    (d.graphics).setAsset(Asset.load("gfx/effect/explosion"));
    (d.location).setPosition(this.location.getX(), this.location.getY(), this.location.getZ());
    (d.scale).animateTo(2f, 2f, 1f, Easing.CONSTANT);

    Trigger trigger = new Trigger("kill", new Event(d, EventType.GAME, "animation_stop"),
                                          new Event(d, EventType.GAME, "kill"),
                                          Scope.LOCAL);
    d.addTrigger(trigger);
    Core.entities.addChild(d);

    super.onDeath();
  }

  @Override
  public final void handleEvent(Event p1) {
    CollisionInfo info;

    if(!this.isDestroyed() && !p1.isThrown() && p1.message.equals("collision")) {
      info = (CollisionInfo)p1.data;
      // the launcher is ignored until the missile is armed
      if(info.secondBox.name.equals("terrain_cbb") && (info.second != this.launcher || this.armed)) {
        this.destroy();
        p1.stopPropagation();
      }
      else if((info.secondBox.name.equals("actor_cbb") || info.secondBox.name.equals("destructible_cbb"))
          && (info.second != this.launcher || this.armed)) {
        if(this.toTarget != null) {
          info.second.location.velocity.addVelocity(this.toTarget.getX(), this.toTarget.getY());
        }
        else {
          this.toTarget = new Vector32(this.target.location.getX()-this.location.getX(),
              this.target.location.getY()-this.location.getY());
          this.toTarget.normalize();
          this.toTarget.scale(this.speed);
          info.second.location.velocity.addVelocity(this.toTarget.getX(), this.toTarget.getY());
        }
        ((EnemyActor)info.second).takeDamage(3f);
        this.destroy();
        p1.stopPropagation();
      }
    }

    if(p1.source == this) {
      if(!p1.message.equals("reached_target_rotation")) {
        if(p1.message.equals("reached_target_location")) {
          this.homing = true;
          if(this.turnsLeft == 0) {
            this.destroy();
          }
          else {
            this.armed = true;
            --this.turnsLeft;
          }

          p1.stopPropagation();
        }
      }
    }

    if(!p1.isStopped()) {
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
        float angle = (float)Math.PI/2+((float)Math.atan2(this.toTarget.getY(),
            this.toTarget.getX()));
        float current = (this.rotation).getAngle();

        // keep the target angle within half a turn of the current one
        while(angle < current-Math.PI) {
          angle = (float)(angle + 2*Math.PI);
        }

        while(angle > current+Math.PI) {
          angle = (float)(angle - 2*Math.PI);
        }

        (this.rotation).rotateTo(angle, 1f, Easing.EXPOOUT);
        return;
      }

      if(!this.launched) {
        this.launched = true;
        (this.toTarget).normalize();
        (this.toTarget).scale(this.speed);
        (this.location).moveTo(this.location.getX()+(this.toTarget).getX(),
            this.location.getY()+(this.toTarget).getY(), this.location.getZ(),
            this.turnRate, this.easing);
      }
    }
  }
}
