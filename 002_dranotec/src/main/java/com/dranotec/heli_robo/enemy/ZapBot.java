package com.dranotec.heli_robo.enemy;

import com.dranotec.engine.Asset;
import com.dranotec.engine.BoundingBox;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.Core;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Easing;
import com.dranotec.engine.ErrorInfo;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.ResourceCache;
import com.dranotec.engine.SceneNode;
import com.dranotec.engine.Scope;
import com.dranotec.engine.Shape;
import com.dranotec.engine.SoundInstance;
import com.dranotec.engine.TagDataReader;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Vector32;
import com.dranotec.engine.particle.ParticleEmitter;
import com.dranotec.engine.particle.ParticleSystem;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.heli_robo.EnemyActor;
import com.dranotec.heli_robo.InvincibilityEffect;
import com.dranotec.heli_robo.Player;
import com.dranotec.heli_robo.objects.Coin;
import com.dranotec.heli_robo.objects.Heart;

public final class ZapBot extends EnemyActor {
  //************************************************************************//
  private BoundingBox terrainSensor;
  private float facing;
  private boolean active;

  //************************************************************************//
  private ZapBot(String name) {
    super(name);
    
    this.facing = -1.0f;
    addTag("pusher");
  }
  
  //************************************************************************//
  // INITIALIZE
  //************************************************************************//
  private static ZapBot die() {
    return (ZapBot) ((DrawableObject) Asset.load("dat/enemy/zapbot").getItem(0)).copy();
  }
  
  //------------------------------------------------------------------------//
  @Override
  public final void initialize() { 
    if(initialized) {
      return; 
    }
    super.initialize();
    
    // create sensors
    this.terrainSensor = new BoundingBox("front_terrain_sensor");
    this.terrainSensor.sendSystemEvents = true;
    this.terrainSensor.setShape((Shape) findEmbedded("front_terrain_sensor"));
    this.terrainSensor.lockToDimensions = false;
    addComponent(this.terrainSensor);
    
    {
      DrawableObject v = this.terrainSensor.isDisposed();
      v.color.setRGBA(0.0f, 1.0f, 1.0f, 1.0f);
    }
    SceneNode.addCollisionObject("terrain_sensor", this.terrainSensor);
    
    // misc
    this.wasCulled = false;
    moveSpeed = 9000.0f;
    isCullingEnabled = true;
     
    // register for events
    Event.register(this, EventType.GAME);
  }
  
  //------------------------------------------------------------------------//
  @Override
  public final void setWidth(float width) {
    super.setWidth(width);
  }
  
  //------------------------------------------------------------------------//
  // cleanup
  @Override
  public final void getPropertyNames() {
    SoundInstance.play2(SoundInstance.create("enemy_die", Asset.load("sound/enemy_die")));
    Event.dispatch(new Event(this, EventType.GAME, "enemy_die"));
    
    boolean coinChance = (float) Math.random() < 0.4f;
    boolean eligible = (Player.die().health.getValue() == Player.die().health.getMax());
    if(eligible) {
      coinChance = true;
    }
    
    if(coinChance) {
      int coinCount = ResourceCache.randomInt(3, 4);
      for(int i = 0; i < coinCount; ++i) {
        // spawn random number in random positions
        Coin coin = (Coin) ((Coin) Asset.load("dat/objects/coin").getItem(0)).copy();
        coin.location.setXYZ(location.getX(), location.getY(), location.getZ());
        coin.location.velocity.setXY(ResourceCache.randomSigned() * 500.0f, -1000.0f + ResourceCache.randomSigned() * 200.0f);
        coin.scale.setXY(0.0f, 0.0f);
        coin.scale.animateXY(1.0f, 1.0f, 0.33f, Easing.CONSTANT);
        coin.graphics.animation.setFrame(ResourceCache.randomInt(0, (coin.graphics.animation.getFrameCount() - 1)));
        Core.entities.add(coin);
      }
    } else {
      Heart heart = (Heart) ((Heart) Asset.load("dat/objects/heart").getItem(0)).copy();
      heart.location.setXYZ(location.getX(), location.getY(), location.getZ());
      heart.location.velocity.setXY(0.0f, -1000.0f + ResourceCache.randomSigned() * 200.0f);
      heart.scale.setXY(0.0f, 0.0f);
      heart.scale.animateXY(0.5f, 0.5f, 0.33f, Easing.CONSTANT);
      Core.entities.add(heart);
    }
    
    float[] dest = this.location.toArray();
    
    ParticleSystem psys = null;
    psys = new ParticleSystem("sparkle_psys");
    psys.location.setXYZ(0.0f, 0.0f, this.location.getZ());
    Core.entities.add(psys);
    
    DrawableObject sparkle = DrawableObject.obtain("sparkle_part");
    sparkle.graphics.setSource(Asset.load("gfx/fx/smoke"));
    sparkle.color.setRGBA(117.0f, 76.0f, 135.0f, 1.0f);
    sparkle.scale.setXY(2.0f, 2.0f);
    sparkle.scale.animateXY(1.0f, 1.0f, 0.75f, Easing.CONSTANT);
    sparkle.color.animateRGBA(sparkle.color.red, sparkle.color.green, sparkle.color.blue, 0.0f, 0.75f, Easing.CONSTANT);
    sparkle.rotation.speed.set(3.0f);
    
    sparkle.removeWhenCulled = true;
    sparkle.isCullingEnabled = true;
    sparkle.boundsLocked = true;
        
    ParticleEmitter emitter = null;
    emitter = new ParticleEmitter("gen", sparkle);
    emitter.angle.set(0.0f);
    emitter.angle.setVariance(0.0f);
    emitter.emissionRate = 60.0f;
    if(Core.settings.get("particle_amount").equals("low")) {
      emitter.emissionRate /= 2.0f;
    }
    emitter.forceFullRate = true;
    emitter.particleLife = 1.0f;
    emitter.spawnPosition.setXY(800.0f, 0.0f);
    emitter.spawnPosition.damping = 0.89f;
    emitter.accumulateOrbit = true;
    emitter.orbitSpeed = 1.0f;
    emitter.spawnJitter = 0.25f;
    emitter.location.setXYZ(dest[0], dest[1], this.location.getZ());
    psys.addObject(emitter);
        
    super.getPropertyNames();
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
        color.animateRGBA(1.0f, 1.0f, 1.0f, 0.0f, 0.25f, Easing.CONSTANT);
        addTrigger(new Trigger("force_kill", 
                                  new Event(this, EventType.GAME, "reached_target_color"), 
                                  new Event(this, EventType.GAME, "kill"), 
                                  Scope.LOCAL)); 
        event.setHandled();
        
        if(!isVisible()) {
          kill();
        }
      }
      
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
            event.stopPropagation();
          }
          
          if(info.secondBox.name.equals("actor_cbb")) {
            // Collision with Player
            EnemyActor player = (EnemyActor) info.second;
            
            Vector32 vel = info.contact.toVector();
            vel.normalize();
            vel.negate();
            vel.scale(500.0f);
            player.location.velocity.setXY(vel.getX(), vel.getY());
            player.setWidth(this.contactDamage);
            if(!player.isDisposed()) {
              player.addComponent(new InvincibilityEffect(0.1f));
            }
            
            event.stopPropagation();
          }
          
        // Other enemy collision
        } else if (event.message.equals("enemy_cbb_collision")) {
        // Grab
        } else if (hasTag("grabbed")) {        
        //------------------------------------------------------------------//
        // TERRAIN SENSOR OFF
        //------------------------------------------------------------------//
        } else if (event.message.equals("sensor_off")) {
          Object info = event.data;
        //------------------------------------------------------------------//
        // TERRAIN SENSOR ON
        //------------------------------------------------------------------//
        } else if (event.message.equals("sensor_on")) {
          // 1. get collision info
          CollisionInfo info = (CollisionInfo) event.data;

          if(event.source == terrainSensor) {
             if(!info.second.hasTag("pushable")) {               
              this.facing = -this.facing;
              event.stopPropagation();
             }
          }
        }
      }
    }
  
    if(!event.isStopped()) {
      super.handleEvent(event);
    }
  }

  //------------------------------------------------------------------------//
  @Override
  public final void step(float delta) {
    if(isVisible() || hasComponent("CInvincibility")) {      
      location.velocity.setXY(facing * moveSpeed * delta, location.velocity.getY());
      if(facing < 0.0f) {
        scale.setXY(-1.0f, 1.0f);
      } else {
        scale.setXY(1.0f, 1.0f);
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
    TagDataReader reader = new TagDataReader(data);
    if (!reader.getHeader().equals("<ZapBot>")) {
      ErrorInfo error = ErrorInfo.forTag("data_cast_fail");
      error.addDetail(reader.getHeader() + " =/= " + "<ZapBot>");
      Event.throwEventWithData(null, EventType.ERROR, 
                               "data_cast_fail", 
                               error);
    }
    
    ZapBot obj = (dst == null) ? new ZapBot("obj") : dst;  
    
    while(reader.hasNext()) {
      String next = reader.next();
      
      if(next.equals("base")) {
        EnemyActor.loadActor(reader.next(), obj);
      } else if (next.equals("deserialize_action")) {
        obj.addDeserializeAction("<ZapBot>", reader.next());
      }
    }
    
    return obj;
  }
  
  //************************************************************************//
  @Override
  public final Copyable copy() {
    return copyTo((Copyable) new ZapBot(name));
  }
  
  @Override
  public final Copyable copyTo(Copyable dst) {
    if(dst == null) {
      dst = new ZapBot(new String(name));
    }
    
    ZapBot dstObj = (ZapBot) dst;
    
    // copy parts
    super.copyTo(dst);
    
    return dstObj;
  }
  
  //************************************************************************//
  private static DrawableObject obtainInstance(String key) {
    return ZapBot.die();
  }
  
  private static EnemyActor parseInstance(String data) {
    return ZapBot.deserialize(data, (ZapBot) null);
  }
}
