/*
 * Runs an enemy that walks along x in the direction given by the facing sign. It flips that sign
 * when its single front terrain sensor touches something not tagged "pushable". On contact with a
 * box named actor_cbb, it knocks the other actor back, damages it and gives it a short
 * invincibility. On death it plays a sound, dispatches enemy_die, drops either coins or a heart,
 * and emits a one-shot particle burst at its position. The sensor's shape is taken from a shape
 * embedded in the template. Instances come from a copied template asset or from tagged text
 * through deserialize.
 */
package com.dranotec.heli_robo.enemy;

import com.dranotec.core.Asset;
import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.Copyable;
import com.dranotec.core.Engine;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.MathUtils;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.core.Scope;
import com.dranotec.engine.Shape;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.Trigger;
import com.dranotec.core.Vector32;
import com.dranotec.particle.Generator;
import com.dranotec.particle.ParticleSystem;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.actor.Actor;
import com.dranotec.actor.InvincibilityEffect;
import com.dranotec.heli_robo.HeliRobotPlayer;
import com.dranotec.heli_robo.objects.Coin;
import com.dranotec.heli_robo.objects.Heart;

public final class ZapBot extends Actor {
  //************************************************************************//
  private BoundingBoxComponent terrainSensor;
  private float facing;
  private boolean active;

  //************************************************************************//
  private ZapBot(String name) {
    super(name);
    
    // facing holds -1 for left and 1 for right, so a new bot starts moving left and mirrored.
    this.facing = -1.0f;
    addTag("pusher");
  }
  
  //************************************************************************//
  // INITIALIZE
  //************************************************************************//
  private static ZapBot createFromTemplate() {
    // The copied first item of the asset is cast, so it must be a ZapBot or a ClassCastException
    // follows.
    return (ZapBot) ((DrawableObject) Asset.load("dat/enemy/zapbot").getItem(0)).copy();
  }
  
  //------------------------------------------------------------------------//
  @Override
  public final void initialize() { 
    // Keeps initialize idempotent. A second run would add and register another sensor.
    if(initialized) {
      return; 
    }
    super.initialize();
    
    // create sensors
    this.terrainSensor = new BoundingBoxComponent("front_terrain_sensor");
    this.terrainSensor.sensor = true;
    // The sensor shape is looked up by name among the bot's embedded objects, so the template has
    // to provide a Shape called front_terrain_sensor.
    this.terrainSensor.setShape((Shape) findEmbedded("front_terrain_sensor"));
    this.terrainSensor.lockToDimensions = false;
    addChild(this.terrainSensor);
    
    {
      DrawableObject v = this.terrainSensor.getShape();
      v.color.setColor(0.0f, 1.0f, 1.0f, 1.0f);
    }
    // handleEvent identifies this sensor's events by comparing event.source with terrainSensor.
    CollisionRegistry.addObjectToGroup("terrain_sensor", this.terrainSensor);
    
    // misc
    this.quickdraw = false;
    // moveSpeed is scaled by delta in step. For example, 9000 at a delta of 0.016 gives an x
    // velocity of 144.
    moveSpeed = 9000.0f;
    isCullingEnabled = true;
     
    // register for events
    Event.register(this, EventType.GAME);
  }
  
  //------------------------------------------------------------------------//
  @Override
  public final void takeDamage(float width) {
    // Only delegates to Actor; there is no hurt sound or speed change here.
    super.takeDamage(width);
  }
  
  //------------------------------------------------------------------------//
  // cleanup
  @Override
  public final void onDestroyed() {
    // The sound and the enemy_die event come first. The drops and particles follow, and base
    // cleanup runs last.
    SoundPlayer.play2(SoundPlayer.create("enemy_die", Asset.load("sound/enemy_die")));
    Event.dispatch(new Event(this, EventType.GAME, "enemy_die"));
    
    // There is a 40% roll for coins. A player at full health always gets coins, so a heart drops
    // only for a hurt player who loses the roll.
    boolean coinChance = (float) Math.random() < 0.4f;
    // Looks up the stage object "player" twice and casts it, so a HeliRobotPlayer with that name
    // must exist on the stage.
    boolean eligible = (((HeliRobotPlayer) Engine.stage.find("player")).health.getValue() == ((HeliRobotPlayer) Engine.stage.find("player")).health.getMax());
    if(eligible) {
      coinChance = true;
    }
    
    if(coinChance) {
      int coinCount = MathUtils.nextInt(3, 4);
      for(int i = 0; i < coinCount; ++i) {
        // spawn random number in random positions
        Coin coin = (Coin) ((Coin) Asset.load("dat/objects/coin").getItem(0)).copy();
        // Each coin starts at the bot's position and is tossed with a random x and an upward y.
        // For example, if nextSignedFloat gives 0.5, the velocity is (250, -900).
        coin.location.set(location.getX(), location.getY(), location.getZ());
        coin.location.velocity.setXY(MathUtils.nextSignedFloat() * 500.0f, -1000.0f + MathUtils.nextSignedFloat() * 200.0f);
        // The coin grows from zero to full size over 0.33 s.
        coin.scale.set(0.0f, 0.0f);
        coin.scale.tweenTo(1.0f, 1.0f, 0.33f, EasingType.CONSTANT);
        // A random start frame means coins dropped together do not animate in step.
        coin.graphics.currentSprite.setFrame(MathUtils.nextInt(0, (coin.graphics.currentSprite.getFrameCount() - 1)));
        Engine.stage.add(coin);
      }
    } else {
      // A single heart goes straight up with a randomized y speed and grows only to half scale.
      Heart heart = (Heart) ((Heart) Asset.load("dat/objects/heart").getItem(0)).copy();
      heart.location.set(location.getX(), location.getY(), location.getZ());
      heart.location.velocity.setXY(0.0f, -1000.0f + MathUtils.nextSignedFloat() * 200.0f);
      heart.scale.set(0.0f, 0.0f);
      heart.scale.tweenTo(0.5f, 0.5f, 0.33f, EasingType.CONSTANT);
      Engine.stage.add(heart);
    }
    
    // The emitter below is placed at this position, while the system itself sits at (0, 0) on the
    // bot's z.
    float[] dest = this.location.getPosition();
    
    ParticleSystem psys = null;
    psys = new ParticleSystem("sparkle_psys");
    psys.location.set(0.0f, 0.0f, this.location.getZ());
    Engine.stage.add(psys);
    
    DrawableObject sparkle = DrawableObject.obtain("sparkle_part");
    sparkle.graphics.setAsset(Asset.load("gfx/fx/smoke"));
    sparkle.color.setColor(117.0f, 76.0f, 135.0f, 1.0f);
    sparkle.scale.set(2.0f, 2.0f);
    sparkle.scale.tweenTo(1.0f, 1.0f, 0.75f, EasingType.CONSTANT);
    sparkle.color.tweenTo(sparkle.color.red, sparkle.color.green, sparkle.color.blue, 0.0f, 0.75f, EasingType.CONSTANT);
    sparkle.rotation.velocity.setX(3.0f);
    
    sparkle.removeIfOffscreen = true;
    sparkle.isCullingEnabled = true;
    sparkle.boundsLocked = true;
        
    Generator emitter = null;
    emitter = new Generator("gen", sparkle);
    emitter.life.setValue(0.0f);
    emitter.life.setDelta(0.0f);
    // 60 particles, halved to 30 when the particle_amount setting is "low".
    emitter.amount = 60.0f;
    if(Engine.settings.getAttribute("particle_amount").equals("low")) {
      emitter.amount /= 2.0f;
    }
    // isInstant with a life of 0 emits the whole amount in one burst, and each particle lives 1 s.
    emitter.isInstant = true;
    emitter.particleLife = 1.0f;
    // Particles start at speed 800, which decays by a factor of 0.89, spread evenly around with
    // random direction and a 25% speed variation.
    emitter.initialVelocity.setXY(800.0f, 0.0f);
    emitter.initialVelocity.decay = 0.89f;
    emitter.useEvenSpread = true;
    emitter.randomizeDirection = 1.0f;
    emitter.randomizeInitialVelocity = 0.25f;
    emitter.location.set(dest[0], dest[1], this.location.getZ());
    psys.addObject(emitter);
        
    // Base cleanup runs only after the drops and the burst have been added to the stage.
    super.onDestroyed();
  }
  
  //------------------------------------------------------------------------//
  // event handling
  @Override
  public final void handleEvent(Event event) {    
    //----------------------------------------------------------------------//
    // EVENT_TYPE: GAME
    //----------------------------------------------------------------------//
    if(event.type == EventType.GAME) {
      //--------------------------------------------------------------------//
      // KILL_ENEMIES
      //--------------------------------------------------------------------//
      if(event.message.equals("kill_enemies")) {
        // fade out and die
        // switch to death mode
        color.tweenTo(1.0f, 1.0f, 1.0f, 0.0f, 0.25f, EasingType.CONSTANT);
        // When the 0.25 s fade to alpha 0 finishes, this trigger raises a local "kill" event.
        addTrigger(new Trigger("force_kill", 
                                  new Event(this, EventType.GAME, "reached_target_color"), 
                                  new Event(this, EventType.GAME, "kill"), 
                                  Scope.LOCAL)); 
        event.markDirty();
        
        // An offscreen bot is killed at once instead of waiting for the fade.
        if(!isVisible()) {
          kill();
        }
      }
      
      // Thrown events skip collision and sensor handling, but may still reach the base handler.
      if(event.isThrown()) {
        // PASS
      } else {
        //------------------------------------------------------------------//
        // COLLISION
        //------------------------------------------------------------------//
        if(event.message.equals("collision")) {
          // 1. get collision info
          CollisionInfo info = (CollisionInfo) event.data;
          
          // 2. get object's collision bounding box
          if(info.secondBox.name.equals("terrain_cbb")) {
            // Collision with level geometry
            location.velocity.setXY(location.velocity.getX() * 0.95f, location.velocity.getY());
            // Touching terrain keeps 95% of the x velocity. The next step sets x again.
            event.cancel();
          }
          
          // The contact vector is turned into a knockback 500 long that points the other way. For
          // example, a contact of (3, 4) normalizes to (0.6, 0.8), negates to (-0.6, -0.8) and
          // scales to (-300, -400). info.second must be an Actor for the cast.
          if(info.secondBox.name.equals("actor_cbb")) {
            // Collision with Player
            Actor player = (Actor) info.second;
            
            Vector32 vel = info.contact.copy();
            vel.normalize();
            vel.negate();
            vel.scale(500.0f);
            player.location.velocity.setXY(vel.getX(), vel.getY());
            // contactDamage comes from Actor. If the player survives it, a 0.1 s invincibility
            // child is added.
            player.takeDamage(this.contactDamage);
            if(!player.isDisposed()) {
              player.addChild(new InvincibilityEffect(0.1f));
            }
            
            event.cancel();
          }
          
        // Other enemy collision
        } else if (event.message.equals("enemy_cbb_collision")) {
        // Grab
        } else if (hasTag("grabbed")) {        
        //------------------------------------------------------------------//
        // TERRAIN SENSOR OFF
        //------------------------------------------------------------------//
        } else if (event.message.equals("sensor_off")) {
          // A lost sensor contact changes nothing for this bot.
          Object info = event.data;
        //------------------------------------------------------------------//
        // TERRAIN SENSOR ON
        //------------------------------------------------------------------//
        } else if (event.message.equals("sensor_on")) {
          // 1. get collision info
          CollisionInfo info = (CollisionInfo) event.data;

          // Only this sensor touching a non-pushable object reverses the walk by flipping the
          // facing sign.
          if(event.source == terrainSensor) {
             if(!info.second.hasTag("pushable")) {               
              this.facing = -this.facing;
              event.cancel();
             }
          }
        }
      }
    }
  
    // Unconsumed events, including those from the empty enemy_cbb_collision and grabbed branches,
    // go on to the Actor handler.
    if(!event.isConsumed()) {
      super.handleEvent(event);
    }
  }

  //------------------------------------------------------------------------//
  @Override
  public final void step(float delta) {
    // There is no stepEnabled check here. The bot updates only while visible or while it has a
    // CInvincibility child.
    if(isVisible() || hasChildNamed("CInvincibility")) {      
      // The x velocity is facing*moveSpeed*delta and y is kept. For example, -1 * 9000 * 0.02
      // gives -180. The x scale mirrors the sprite to match.
      location.velocity.setXY(facing * moveSpeed * delta, location.velocity.getY());
      if(facing < 0.0f) {
        scale.set(-1.0f, 1.0f);
      } else {
        scale.set(1.0f, 1.0f);
      }
      
      super.step(delta);
    }
  }
  
  //************************************************************************//
  // SERIALIZATION
  //************************************************************************//
  private static ZapBot obtainNamed(String key) {
    return ZapBot.deserialize(key, (ZapBot) null);
  }
  
  //************************************************************************//
  public static ZapBot deserialize(String data, ZapBot dst) { 
    // If the root tag does not match, an ERROR event is posted and parsing continues. Keys other
    // than "base" and "deserialize_action" are dropped one token at a time.
    TagDataReader reader = new TagDataReader(data);
    if (!reader.getRootTag().equals("<ZapBot>")) {
      ErrorInfo error = ErrorInfo.forKey("data_cast_fail");
      error.addNote(reader.getRootTag() + " =/= " + "<ZapBot>");
      Event.postWithData(null, EventType.ERROR, 
                               "data_cast_fail", 
                               error);
    }
    
    // With no target given, a new bot named "obj" is filled in.
    ZapBot obj = (dst == null) ? new ZapBot("obj") : dst;  
    
    while(reader.hasNext()) {
      String next = reader.next();
      
      if(next.equals("base")) {
        Actor.load(reader.next(), obj);
      } else if (next.equals("deserialize_action")) {
        obj.addDeserializeAction("<ZapBot>", reader.next());
      }
    }
    
    return obj;
  }
  
  //************************************************************************//
  @Override
  public final Copyable copy() {
    // Only Actor-level state is copied. facing falls back to the constructor's -1, and
    // terrainSensor is set only by initialize.
    return copyInto((Copyable) new ZapBot(name));
  }
  
  @Override
  public final Copyable copyInto(Copyable dst) {
    if(dst == null) {
      dst = new ZapBot(new String(name));
    }
    
    ZapBot dstObj = (ZapBot) dst;
    
    // copy parts
    super.copyInto(dst);
    
    return dstObj;
  }
  
  //************************************************************************//
  private static DrawableObject obtainInstance(String key) {
    // The key is ignored; every call returns a fresh copy of the template.
    return ZapBot.createFromTemplate();
  }
  
  private static Actor parseInstance(String data) {
    return ZapBot.deserialize(data, (ZapBot) null);
  }
}
