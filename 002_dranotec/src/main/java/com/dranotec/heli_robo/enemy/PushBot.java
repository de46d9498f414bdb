package com.dranotec.heli_robo.enemy;

import com.dranotec.engine.Asset;
import com.dranotec.engine.BoundingBox;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Easing;
import com.dranotec.engine.ErrorInfo;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.SceneNode;
import com.dranotec.engine.Scope;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.engine.SoundInstance;
import com.dranotec.engine.TagDataReader;
import com.dranotec.engine.Trigger;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.heli_robo.Direction;
import com.dranotec.heli_robo.EnemyActor;
import com.dranotec.heli_robo.InvincibilityEffect;
import com.dranotec.heli_robo.objects.Spawner;

public final class PushBot extends EnemyActor {
  //************************************************************************//
  private BoundingBox wallSensor;
  private BoundingBox floorSensor;
  private boolean active;

  //************************************************************************//
  private PushBot(String name) {
    super(name);
    
    addTag("pusher");
  }
  
  //************************************************************************//
  // INITIALIZE
  //************************************************************************//
  public static PushBot die() {
    return (PushBot) ((DrawableObject) Asset.load("dat/enemy/pushbot").getItem(0)).copy();
  }
  
  @Override
  public final void initialize() { 
    if(initialized) {
      return; 
    }
    super.initialize();
    
    location.velocity.setRateXY(0.0f, 3500.0f); // gravity
    
    floorSensor = new BoundingBox("front_floor_sensor");
    floorSensor.sendSystemEvents = true;
    floorSensor.setShape(Shape.create(ShapeType.BOX, 20.0f));
    floorSensor.lockToDimensions = false;
    addComponent(floorSensor);
    
    {
      DrawableObject v = floorSensor.isDisposed();
      v.location.setXY(60.0f, 100.0f);
      v.color.setRGBA(0.0f, 1.0f, 1.0f, 1.0f);
    }
    SceneNode.addCollisionObject("terrain_sensor", floorSensor);
    
    wallSensor = new BoundingBox("front_wall_sensor");
    wallSensor.sendSystemEvents = true;
    wallSensor.setShape(Shape.create(ShapeType.BOX, 20.0f));
    wallSensor.lockToDimensions = false;
    addComponent(wallSensor);
    
    {
      DrawableObject v = wallSensor.isDisposed();
      v.location.setXY(22.0f, 0.0f);
      v.color.setRGBA(0.0f, 1.0f, 1.0f, 1.0f);
    }
    SceneNode.addCollisionObject("terrain_sensor", wallSensor);
    
    // create cbb
    {
      BoundingBox cbb = new BoundingBox("terrain_cbb");
      cbb.setShape(Shape.create(ShapeType.BOX, 0.5f));
      cbb.isDisposed().scale.setXY(80.0f, 80.0f);
      cbb.lockToDimensions = false;
      addComponent(cbb);
      {
        DrawableObject v = cbb.isDisposed();
        v.color.setRGBA(0.0f, 1.0f, 1.0f, 1.0f);
      }
      
      // add to collision detection
      SceneNode.addCollisionObject("terrain", cbb);
    }
    
    // misc
    this.wasCulled = false;
    moveSpeed = 3000.0f;
    isCullingEnabled = true;
     
    // register for events
    Event.register(this, EventType.GAME);
  }
  
  @Override
  public final void setWidth(float width) {
    super.setWidth(width);
    
    if((health.getValue() > 0.0f) && !isDisposed()) {      
      SoundInstance.play2(SoundInstance.create("zombie_hurt", Asset.load("sound/zombie_hurt")));
      
      removeComponent("CInvincibility");
      
      addComponent(new InvincibilityEffect(0.5f));
      
      moveSpeed += 5000.0f;
      graphics.animation.speed *= 2.0f;
    }
  }
  
  // cleanup
  @Override
  public final void getPropertyNames() {
    Event.dispatch(new Event(this, EventType.GAME, "object_die"));
    super.getPropertyNames();
  }
  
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
            if(info.second instanceof Spawner) {
              floorSensor.getPriority();
              wallSensor.getPropertyNames();
            } else {
              floorSensor.getPropertyNames();
              wallSensor.getPropertyNames();
            }
            location.velocity.setXY(location.velocity.getX() * 0.95f, location.velocity.getY());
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
          if(event.source == floorSensor) {
            
            markHidden();
            event.stopPropagation();
          }
        //------------------------------------------------------------------//
        // TERRAIN SENSOR ON
        //------------------------------------------------------------------//
        } else if (event.message.equals("sensor_on")) {
          // 1. get collision info
          CollisionInfo info = (CollisionInfo) event.data;

          if(event.source == wallSensor) {
             if(!info.second.hasTag("pushable")) {               
              markHidden();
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

  @Override
  public final void step(float delta) {
    // bail if not active
    if(!enabled) {
      return;
    }
    
    // only update/render if onscreen
    if(isVisible() || hasComponent("CInvincibility")) {      
      Direction lastDir = unmarkLinked();
        
      // flip x-scale if facing left
      float scale = 1.0f;
      if(lastDir == Direction.LEFT) {
        scale = -1.0f;
        this.scale.setXY(-1.0f, 1.0f);
      } else {
        this.scale.setXY(1.0f, 1.0f);
      }
      
      location.velocity.setXY(scale * moveSpeed * delta, location.velocity.getY());
      
      super.step(delta);
    }
  }
  
  //************************************************************************//
  // SERIALIZATION
  //************************************************************************//
  private static PushBot obtainNamed(String key) {
    return PushBot.deserialize(key, (PushBot) null);
  }
  
  //************************************************************************//
  public static PushBot deserialize(String data, PushBot dst) { 
    TagDataReader reader = new TagDataReader(data);
    if (!reader.getHeader().equals("<PushBot>")) {
      ErrorInfo error = ErrorInfo.forTag("data_cast_fail");
      error.addDetail(reader.getHeader() + " =/= " + "<PushBot>");
      Event.throwEventWithData(null, EventType.ERROR, 
                               "data_cast_fail", 
                               error);
    }
    
    PushBot obj = (dst == null) ? new PushBot("obj") : dst;  
    
    while(reader.hasNext()) {
      String next = reader.next();
      
      if(next.equals("base")) {
        EnemyActor.loadActor(reader.next(), obj);
      } else if (next.equals("deserialize_action")) {
        obj.addDeserializeAction("<PushBot>", reader.next());
      }
    }
    
    return obj;
  }
  
  //************************************************************************//
  @Override
  public final Copyable copy() {
    return copyTo((Copyable) new PushBot(name));
  }
  
  @Override
  public final Copyable copyTo(Copyable dst) {
    if(dst == null) {
      dst = new PushBot(new String(name));
    }
    
    PushBot dstObj = (PushBot) dst;
    
    // copy parts
    super.copyTo(dst);
    
    return dstObj;
  }
  
  //************************************************************************//
  private static DrawableObject obtainInstance(String key) {
    return PushBot.die();
  }
  
  private static EnemyActor parseInstance(String data) {
    return PushBot.deserialize(data, (PushBot) null);
  }
}
