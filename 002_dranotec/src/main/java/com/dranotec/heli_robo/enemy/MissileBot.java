package com.dranotec.heli_robo.enemy;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.Core;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.ErrorInfo;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.SceneNode;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.engine.SoundInstance;
import com.dranotec.engine.TagDataReader;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Scope;
import com.dranotec.engine.LoopMode;
import com.dranotec.engine.Easing;
import com.dranotec.engine.BoundingBox;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.heli_robo.EnemyActor;
import com.dranotec.heli_robo.Direction;
import com.dranotec.heli_robo.InvincibilityEffect;
import com.dranotec.heli_robo.objects.Spawner;

public final class MissileBot extends EnemyActor {
  private boolean paused;
  private BoundingBox floorSensor;
  private BoundingBox wallSensor;
  private BoundingBox playerSensor;
  private DrawableObject missileSprite;
  private boolean readyToFire = true;
  private boolean canFire = true;
  
  private MissileBot(String p1) {
    super(p1);
    this.addTag("pusher");
  }

  public static MissileBot fromTemplate() {
    MissileBot bot = (MissileBot)((DrawableObject)(Asset.load("dat/enemy/missilebot").getItem(0))).copy();
    return bot;
  }

  @Override
  public final void initialize() {
    if(this.initialized) {
      return;
    }

    super.initialize();

    (this.location.velocity).damping = 0.99f;

    this.missileSprite = DrawableObject.obtain("missile");
    this.missileSprite.graphics.setAsset(Asset.load("gfx/actor/missile"));
    (this.missileSprite.location).setPosition(0, -24, -1);
    (this.missileSprite.location).moveTo(0, -28, -1, 0.05f, Easing.CONSTANT);
    ((this.missileSprite).location.tween).loopMode = LoopMode.REVERSE;
    this.addEmbedded(this.missileSprite);

    (this.location.velocity).accelerate(0, 3500);

    BoundingBox bounds = new BoundingBox("front_floor_sensor");
    bounds.sendSystemEvents = true;
    (bounds).setShape(Shape.create(ShapeType.BOX, 20f));
    (bounds).lockToDimensions = false;
    this.addChild(bounds);
    (bounds.getShape().location).setPosition(60, 100);
    (bounds.getShape().color).setColor(0f, 1f, 1f, 1f);
    SceneNode.addCollisionObject("terrain_sensor", bounds);
    this.floorSensor = bounds;

    bounds = new BoundingBox("front_wall_sensor");
    bounds.sendSystemEvents = true;
    (bounds).setShape(Shape.create(ShapeType.BOX, 20));
    (bounds).lockToDimensions = false;
    this.addChild(bounds);
    (bounds.getShape().location).setPosition(22, -60);
    (bounds.getShape().color).setColor(0f, 1f, 1f, 1f);
    SceneNode.addCollisionObject("terrain_sensor", bounds);
    this.wallSensor = bounds;

    bounds = new BoundingBox("above_player_sensor");
    bounds.sendSystemEvents = true;
    (bounds).setShape(Shape.create(ShapeType.BOX, 0.5f));
    (bounds).lockToDimensions = false;
    this.addChild(bounds);
    (bounds.getShape().origin).setPosition(0, 0.5f);
    (bounds.getShape().scale).setScale(30, 700);
    (bounds.getShape().color).setColor(0f, 1f, 1f, 1f);
    SceneNode.addCollisionObject("player_sensor", bounds);
    this.playerSensor = bounds;

    bounds = new BoundingBox("terrain_cbb");
    (bounds).setShape(Shape.create(ShapeType.BOX, 0.5f));
    (bounds.getShape().scale).setScale(80, 80);
    (bounds).lockToDimensions = false;
    this.addChild(bounds);
    (bounds.getShape().color).setColor(0f, 1f, 1f, 1f);
    SceneNode.addCollisionObject("terrain", bounds);

    this.wasCulled = false;
    this.moveSpeed = 3000.0f;
    this.isCullingEnabled = true;

    Event.register(this, EventType.GAME);
  }

  @Override
  public final void takeDamage(float p1) {
    super.takeDamage(p1);
    if(this.health.getValue() > 0 && !(this.isDisposed())) {
      Asset hurtAsset = Asset.load("sound/zombie_hurt");
      SoundInstance hurtSound = SoundInstance.create("zombie_hurt", hurtAsset);
      SoundInstance.play(hurtSound);

      this.removeChildByName("CInvincibility");
      this.addChild(new InvincibilityEffect(0.5f));
      this.moveSpeed += 5000f;
      this.graphics.animation.playbackSpeed *= 2f;
    }
  }

  @Override
  public final void onDeath() {
    Event dieEvent = new Event(this, EventType.GAME, "object_die");
    Event.dispatch(dieEvent);

    super.onDeath();
  }

  private boolean canLaunchMissile() {
    if(!this.canFire) {
      return false;
    }

    if(this.hasTag("grabbed")) {
      return false;
    }

    if(!(this.floorSensor.isColliding())) {
      return false;
    }

    return true;
  }

  @Override
  public final void handleEvent(Event p1) {
    Trigger trigger;
    if(p1.type == EventType.GAME) {
      if(p1.message.equals("kill_enemies")) {
        (this.color).fadeTo(1f, 1f, 1f, 0f, 0.25f, Easing.CONSTANT);
        trigger = new Trigger("force_kill", new Event(this, EventType.GAME, "reached_target_color"),
                                            new Event(this, EventType.GAME, "kill"),
                                            Scope.LOCAL);
        this.addTrigger(trigger);
        p1.setHandled();

        if(!(this.isVisible())) {
          this.kill();
        }
      }

      if(!p1.isThrown()) {
        if(p1.message.equals("missile_ready")) {
          this.canFire = true;
          (this.missileSprite).removeTriggerByName("missile_ready");
          (this.missileSprite.location).setPosition(0, -24, -1);
          (this.missileSprite.location).moveTo(0, -28, -1, 0.05f, Easing.CONSTANT);
          ((this.missileSprite).location.tween).loopMode = LoopMode.REVERSE;
          this.readyToFire = true;
          this.graphics.animation.play();
        }

        if(p1.message.equals("collision")) {
          CollisionInfo info = (CollisionInfo)p1.data;
          if(info.secondBox.name.equals("terrain_cbb")) {
            if(info.second instanceof Spawner) {
              (this.floorSensor).disable();
              (this.wallSensor).enable();
            }
            else {
              (this.floorSensor).enable();
              (this.wallSensor).enable();
            }

            (this.location.velocity).setVelocity(this.location.velocity.getX()*0.95f,
                this.location.velocity.getY());

            p1.stopPropagation();
          }
        }
        else if(!(this.hasTag("grabbed"))) {
          if(p1.message.equals("sensor_off")) {
            Object data = p1.data;
            if(p1.source == this.floorSensor) {
              this.turnAround();
              p1.stopPropagation();
            }
          }
          else if(p1.message.equals("sensor_on")) {
            CollisionInfo info = (CollisionInfo)p1.data;

            if(p1.source == this.wallSensor) {
              if(!(info.second.hasTag("pushable"))) {
                this.turnAround();
                p1.stopPropagation();
              }
            }
            else if(p1.source == this.playerSensor) {
              if(this.canLaunchMissile()) {
                if(this.readyToFire) {
                  this.readyToFire = false;
                  (this.location.velocity).setVelocity(0, this.location.velocity.getY());
                }

                this.graphics.animation.stop();
                this.canFire = false;
                (this.missileSprite).location.tween.loopMode = LoopMode.NONE;
                (this.missileSprite).location.moveTo(0, 30, (this.missileSprite).location.getZ(),
                                                     0f, Easing.CONSTANT);
                (this.missileSprite).location.moveTo(0, -24, (this.missileSprite).location.getZ(),
                                                     12f, Easing.CONSTANT);

                trigger = new Trigger("missile_ready", new Event(this.missileSprite, EventType.GAME, "reached_target_location"),
                                                        new Event(this, EventType.GAME, "missile_ready"),
                                                        Scope.TARGET);
                (this.missileSprite).addTrigger(trigger);

                Missile missile = new Missile(info.second, this);
                (missile.location).setPosition(this.location.getX(), this.location.getY(),
                    this.location.getZ()-1);
                missile.location.moveTo(this.location.getX(), this.location.getY()-200,
                    missile.location.getZ(), 1f, Easing.EASEOUT);
                Core.entities.addChild(missile);

                p1.stopPropagation();
              }
            }
          }
        }
      }
    }

    if(!p1.isStopped()) {
      super.handleEvent(p1);
    }
  }

  @Override
  public final void step(float p1) {
    if(!this.stepEnabled) {
      return;
    }

    if(!(this.isVisible())) {
      if(!(this.hasChild("CInvincibility"))) {
        return;
      }
    }

    float sign = 1f;
    Direction direction = this.getFacing();
    if(direction == Direction.LEFT) {
      sign = -1f;
      (this.scale).setScale(-1, 1);
    }
    else {
      (this.scale).setScale(1, 1);
    }

    if(this.readyToFire) {
      (this.location.velocity).setVelocity(this.moveSpeed*p1*sign, this.location.velocity.getY());
    }

    super.step(p1);
  }

  private static MissileBot obtainNamed(String p1) {
    return MissileBot.deserialize(p1, ((MissileBot)(null)));
  }

  public static MissileBot deserialize(String p1, MissileBot p2) {
    String key;
    TagDataReader reader = new TagDataReader(p1);
    if(!(reader.getHeader().equals("<MissileBot>"))) {
      ErrorInfo error = ErrorInfo.forTag("data_cast_fail");
      error.addDetail(String.valueOf(reader.getHeader())+" =/= <MissileBot>");
      Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", error);
    }

    if(p2 == null) {
      p2 = new MissileBot("obj");
    }

    while(reader.hasNext()) {
      key = reader.next();

      if(key.equals("base")) {
        EnemyActor.loadActor(reader.next(), p2);
      }
      else if(key.equals("deserialize_action")) {
        p2.addDeserializeAction("<MissileBot>", reader.next());
      }
    }

    return p2;
  }

  @Override
  public final Copyable copy() {
    return this.copyTo((Copyable)new MissileBot(this.name));
  }

  @Override
  public final Copyable copyTo(Copyable p1) {
    MissileBot copy;
    Copyable target = p1;

    if(p1 == null) {
      target = new MissileBot(new String(this.name));
    }

    copy = ((MissileBot)target);
    super.copyTo(target);
    return copy;
  }

  private static DrawableObject obtainInstance(String p1) {
    DrawableObject instance = MissileBot.fromTemplate();
    return instance;
  }

  private static EnemyActor parseInstance(String p1) {
    String data = p1;
    EnemyActor actor = MissileBot.deserialize(p1, ((MissileBot)(null)));
    return actor;
  }
}
