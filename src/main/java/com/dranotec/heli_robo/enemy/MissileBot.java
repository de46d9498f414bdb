/*
 * An enemy that walks along terrain, turns around on sensor signals and fires a Missile at
 * whatever enters its tall player sensor. initialize adds three sensor boxes and a terrain box and
 * registers for game events. step sets horizontal velocity from the facing direction while the bot
 * is ready to fire. Firing stops the walk and the animation and snaps the carried missile sprite
 * away. The sprite then tweens back over 12 seconds, and a trigger on that arrival sends
 * missile_ready, which re-enables firing and walking. Instances come from a copy of a template
 * asset or from tag data through deserialize.
 */
package com.dranotec.heli_robo.enemy;

import com.dranotec.core.Asset;
import com.dranotec.core.Copyable;
import com.dranotec.core.Engine;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.Trigger;
import com.dranotec.core.Scope;
import com.dranotec.core.FinishPolicy2;
import com.dranotec.core.EasingType;
import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.actor.Actor;
import com.dranotec.actor.Direction;
import com.dranotec.actor.InvincibilityEffect;
import com.dranotec.heli_robo.objects.Spawner;

public final class MissileBot extends Actor {
  private boolean paused;
  private BoundingBoxComponent floorSensor;
  private BoundingBoxComponent wallSensor;
  private BoundingBoxComponent playerSensor;
  private DrawableObject missileSprite;
  /**
   * Cleared when a shot starts, which stops step from setting the walk velocity, and set again by
   * missile_ready.
   */
  private boolean readyToFire = true;
  /**
   * Blocks further shots until the reload tween finishes.
   */
  private boolean canFire = true;
  
  private MissileBot(String p1) {
    super(p1);
    // Every instance, including copies and deserialized ones, passes through this constructor and
    // so carries the pusher tag.
    this.addTag("pusher");
  }

  public static MissileBot fromTemplate() {
    // Copies the first item of the missilebot data asset; the cast requires that item to be a
    // MissileBot.
    MissileBot bot = (MissileBot)((DrawableObject)(Asset.load("dat/enemy/missilebot").getItem(0))).copy();
    return bot;
  }

  @Override
  public final void initialize() {
    if(this.initialized) {
      return;
    }

    super.initialize();

    (this.location.velocity).decay = 0.99f;

    // The carried missile bobs between y -24 and -28 every 0.05 seconds through a reversing tween
    // while loaded.
    this.missileSprite = DrawableObject.obtain("missile");
    this.missileSprite.graphics.setAsset(Asset.load("gfx/actor/missile"));
    (this.missileSprite.location).set(0, -24, -1);
    (this.missileSprite.location).tweenTo(0, -28, -1, 0.05f, EasingType.CONSTANT);
    ((this.missileSprite).location.tween).finishPolicy = FinishPolicy2.REVERSE;
    this.embed(this.missileSprite);

    (this.location.velocity).setChildXY(0, 3500);

    // The floor sensor is a 20-unit box at offset (60,100). It turns the bot when it stops
    // sensing, and sensing is required to fire.
    BoundingBoxComponent bounds = new BoundingBoxComponent("front_floor_sensor");
    bounds.sensor = true;
    (bounds).setShape(Shape.create(ShapeType.BOX, 20f));
    (bounds).lockToDimensions = false;
    this.addChild(bounds);
    (bounds.getShape().location).set(60, 100);
    (bounds.getShape().color).setColor(0f, 1f, 1f, 1f);
    CollisionRegistry.addObjectToGroup("terrain_sensor", bounds);
    this.floorSensor = bounds;

    // The wall sensor is a 20-unit box at offset (22,-60); contact with anything not tagged
    // pushable turns the bot around.
    bounds = new BoundingBoxComponent("front_wall_sensor");
    bounds.sensor = true;
    (bounds).setShape(Shape.create(ShapeType.BOX, 20));
    (bounds).lockToDimensions = false;
    this.addChild(bounds);
    (bounds.getShape().location).set(22, -60);
    (bounds.getShape().color).setColor(0f, 1f, 1f, 1f);
    CollisionRegistry.addObjectToGroup("terrain_sensor", bounds);
    this.wallSensor = bounds;

    // A half-unit box stretched to 30 by 700 with origin (0,0.5); something entering it triggers a
    // shot.
    bounds = new BoundingBoxComponent("above_player_sensor");
    bounds.sensor = true;
    (bounds).setShape(Shape.create(ShapeType.BOX, 0.5f));
    (bounds).lockToDimensions = false;
    this.addChild(bounds);
    (bounds.getShape().origin).set(0, 0.5f);
    (bounds.getShape().scale).set(30, 700);
    (bounds.getShape().color).setColor(0f, 1f, 1f, 1f);
    CollisionRegistry.addObjectToGroup("player_sensor", bounds);
    this.playerSensor = bounds;

    // The terrain box name is what Missile and this class compare against to recognize terrain
    // contacts.
    bounds = new BoundingBoxComponent("terrain_cbb");
    (bounds).setShape(Shape.create(ShapeType.BOX, 0.5f));
    (bounds.getShape().scale).set(80, 80);
    (bounds).lockToDimensions = false;
    this.addChild(bounds);
    (bounds.getShape().color).setColor(0f, 1f, 1f, 1f);
    CollisionRegistry.addObjectToGroup("terrain", bounds);

    this.quickdraw = false;
    // step multiplies this by the frame time, so at 3000 and a 0.016 s frame the velocity set is
    // 48.
    this.moveSpeed = 3000.0f;
    this.isCullingEnabled = true;

    // Every message handled below is inside the GAME-type branch of handleEvent.
    Event.register(this, EventType.GAME);
  }

  @Override
  public final void takeDamage(float p1) {
    super.takeDamage(p1);
    // Only a surviving bot reacts: it plays the hurt sound, replaces any invincibility effect with
    // a fresh 0.5 s one, gains 5000 speed and doubles its animation speed. Example: two hits raise
    // moveSpeed from 3000 to 13000.
    if(this.health.getValue() > 0 && !(this.isDisposed())) {
      Asset hurtAsset = Asset.load("sound/zombie_hurt");
      SoundPlayer hurtSound = SoundPlayer.create("zombie_hurt", hurtAsset);
      SoundPlayer.play2(hurtSound);

      this.removeChildNamed("CInvincibility");
      this.addChild(new InvincibilityEffect(0.5f));
      this.moveSpeed += 5000f;
      this.graphics.currentSprite.playSpeed *= 2f;
    }
  }

  @Override
  public final void onDestroyed() {
    // The death is announced with object_die before the base teardown runs.
    Event dieEvent = new Event(this, EventType.GAME, "object_die");
    Event.dispatch(dieEvent);

    super.onDestroyed();
  }

  /**
   * Firing needs the reload done, the bot not grabbed and the floor sensor sensing.
   */
  private boolean canLaunchMissile() {
    if(!this.canFire) {
      return false;
    }

    if(this.hasTag("grabbed")) {
      return false;
    }

    if(!(this.floorSensor.isSensing())) {
      return false;
    }

    return true;
  }

  @Override
  public final void handleEvent(Event p1) {
    Trigger trigger;
    if(p1.type == EventType.GAME) {
      // The bot fades to transparent over 0.25 s, and a trigger kills it when that color tween
      // ends; an invisible bot is killed at once instead.
      if(p1.message.equals("kill_enemies")) {
        (this.color).tweenTo(1f, 1f, 1f, 0f, 0.25f, EasingType.CONSTANT);
        trigger = new Trigger("force_kill", new Event(this, EventType.GAME, "reached_target_color"),
                                            new Event(this, EventType.GAME, "kill"),
                                            Scope.LOCAL);
        this.addTrigger(trigger);
        p1.markDirty();

        if(!(this.isVisible())) {
          this.kill();
        }
      }

      if(!p1.isThrown()) {
        if(p1.message.equals("missile_ready")) {
          // Reload finished: the trigger is removed, the bob tween and the animation restart, and
          // walking and firing are allowed again.
          this.canFire = true;
          (this.missileSprite).removeTrigger(this.missileSprite.getTrigger("missile_ready"));
          (this.missileSprite.location).set(0, -24, -1);
          (this.missileSprite.location).tweenTo(0, -28, -1, 0.05f, EasingType.CONSTANT);
          ((this.missileSprite).location.tween).finishPolicy = FinishPolicy2.REVERSE;
          this.readyToFire = true;
          this.graphics.currentSprite.play();
        }

        if(p1.message.equals("collision")) {
          CollisionInfo info = (CollisionInfo)p1.data;
          // Terrain belonging to a Spawner disables the floor sensor, while any other terrain
          // re-enables it. Both cases keep the wall sensor on and cut horizontal velocity by 5%
          // per contact.
          if(info.secondBox.name.equals("terrain_cbb")) {
            if(info.second instanceof Spawner) {
              (this.floorSensor).disable();
              (this.wallSensor).enable();
            }
            else {
              (this.floorSensor).enable();
              (this.wallSensor).enable();
            }

            (this.location.velocity).setXY(this.location.velocity.getX()*0.95f,
                this.location.velocity.getY());

            p1.cancel();
          }
        }
        else if(!(this.hasTag("grabbed"))) {
          if(p1.message.equals("sensor_off")) {
            Object data = p1.data;
            // Only the floor sensor turns the bot when it stops sensing.
            if(p1.source == this.floorSensor) {
              this.turnAround();
              p1.cancel();
            }
          }
          else if(p1.message.equals("sensor_on")) {
            CollisionInfo info = (CollisionInfo)p1.data;

            if(p1.source == this.wallSensor) {
              if(!(info.second.hasTag("pushable"))) {
                this.turnAround();
                p1.cancel();
              }
            }
            else if(p1.source == this.playerSensor) {
              if(this.canLaunchMissile()) {
                // The walk velocity is zeroed when readyToFire clears, and it stays stopped until
                // missile_ready sets the flag again.
                if(this.readyToFire) {
                  this.readyToFire = false;
                  (this.location.velocity).setXY(0, this.location.velocity.getY());
                }

                this.graphics.currentSprite.stop();
                this.canFire = false;
                (this.missileSprite).location.tween.finishPolicy = FinishPolicy2.NONE;
                (this.missileSprite).location.tweenTo(0, 30, (this.missileSprite).location.getZ(),
                                                     0f, EasingType.CONSTANT);
                (this.missileSprite).location.tweenTo(0, -24, (this.missileSprite).location.getZ(),
                                                     12f, EasingType.CONSTANT);

                // The sprite is moved to y 30 with a zero-length tween, then tweened to -24 over
                // 12 seconds. The trigger turns that arrival into missile_ready for this bot,
                // ending the reload.
                trigger = new Trigger("missile_ready", new Event(this.missileSprite, EventType.GAME, "reached_target_location"),
                                                        new Event(this, EventType.GAME, "missile_ready"),
                                                        Scope.TARGET);
                (this.missileSprite).addTrigger(trigger);

                // The sensed object is the target and this bot the launcher, so the missile
                // ignores this bot until armed. It starts one z unit lower and tweens 200 in -y
                // over 1 s, and that arrival begins its homing.
                Missile missile = new Missile(info.second, this);
                (missile.location).set(this.location.getX(), this.location.getY(),
                    this.location.getZ()-1);
                missile.location.tweenTo(this.location.getX(), this.location.getY()-200,
                    missile.location.getZ(), 1f, EasingType.EASEOUT);
                Engine.stage.add(missile);

                p1.cancel();
              }
            }
          }
        }
      }
    }

    if(!p1.isConsumed()) {
      super.handleEvent(p1);
    }
  }

  @Override
  public final void step(float p1) {
    if(!this.stepEnabled) {
      return;
    }

    // Invisible bots do not step at all unless an invincibility effect is attached.
    if(!(this.isVisible())) {
      if(!(this.hasChildNamed("CInvincibility"))) {
        return;
      }
    }

    // Facing left mirrors the sprite with x scale -1 and flips the walk sign.
    float sign = 1f;
    Direction direction = this.getDirection();
    if(direction == Direction.LEFT) {
      sign = -1f;
      (this.scale).set(-1, 1);
    }
    else {
      (this.scale).set(1, 1);
    }

    if(this.readyToFire) {
      (this.location.velocity).setXY(this.moveSpeed*p1*sign, this.location.velocity.getY());
    }

    super.step(p1);
  }

  /**
   * obtainNamed and parseInstance parse p1 as tag data into a new bot; obtainInstance ignores p1
   * and copies the template.
   */
  private static MissileBot obtainNamed(String p1) {
    return MissileBot.deserialize(p1, ((MissileBot)(null)));
  }

  public static MissileBot deserialize(String p1, MissileBot p2) {
    String key;
    TagDataReader reader = new TagDataReader(p1);
    // A wrong root tag posts a data_cast_fail error, but parsing still goes on.
    if(!(reader.getRootTag().equals("<MissileBot>"))) {
      ErrorInfo error = ErrorInfo.forKey("data_cast_fail");
      error.addNote(String.valueOf(reader.getRootTag())+" =/= <MissileBot>");
      Event.postWithData(null, EventType.ERROR, "data_cast_fail", error);
    }

    if(p2 == null) {
      p2 = new MissileBot("obj");
    }

    // Only base and deserialize_action take the following token as their value; any other token is
    // skipped on its own.
    while(reader.hasNext()) {
      key = reader.next();

      if(key.equals("base")) {
        Actor.load(reader.next(), p2);
      }
      else if(key.equals("deserialize_action")) {
        p2.addDeserializeAction("<MissileBot>", reader.next());
      }
    }

    return p2;
  }

  @Override
  public final Copyable copy() {
    return this.copyInto((Copyable)new MissileBot(this.name));
  }

  @Override
  public final Copyable copyInto(Copyable p1) {
    MissileBot copy;
    Copyable target = p1;

    // A null target gets a fresh bot; only the base copyInto runs, so nothing MissileBot declares
    // is copied here.
    if(p1 == null) {
      target = new MissileBot(new String(this.name));
    }

    copy = ((MissileBot)target);
    super.copyInto(target);
    return copy;
  }

  private static DrawableObject obtainInstance(String p1) {
    DrawableObject instance = MissileBot.fromTemplate();
    return instance;
  }

  private static Actor parseInstance(String p1) {
    String data = p1;
    Actor actor = MissileBot.deserialize(p1, ((MissileBot)(null)));
    return actor;
  }
}
