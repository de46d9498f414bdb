/*
 * Runs a ground enemy that walks back and forth, pulled down by a constant child velocity, and
 * turns around at ledges and at walls. initialize builds a floor sensor, a wall sensor and a
 * terrain collision box, then registers the bot for GAME events. handleEvent turns sensor and
 * collision events into turnAround calls or velocity damping. step writes the horizontal velocity
 * each frame from getDirection and moveSpeed. Each surviving hit speeds the bot and its animation
 * up. Instances come either from a copied template asset or from tagged text through deserialize.
 */
package com.dranotec.heli_robo.enemy;

import com.dranotec.core.Asset;
import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.Copyable;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.core.Scope;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.Trigger;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.actor.Direction;
import com.dranotec.actor.Actor;
import com.dranotec.actor.InvincibilityEffect;
import com.dranotec.heli_robo.objects.Spawner;

public final class PushBot extends Actor {
  //************************************************************************//
  private BoundingBoxComponent wallSensor;
  private BoundingBoxComponent floorSensor;
  private boolean active;

  //************************************************************************//
  private PushBot(String name) {
    super(name);
    
    addTag("pusher");
  }
  
  //************************************************************************//
  // INITIALIZE
  //************************************************************************//
  public static PushBot createFromTemplate() {
    // The first item of the asset is copied and cast, so that item must be a PushBot or the cast
    // throws ClassCastException.
    return (PushBot) ((DrawableObject) Asset.load("dat/enemy/pushbot").getItem(0)).copy();
  }
  
  @Override
  public final void initialize() { 
    // Keeps initialize idempotent. A second run would add duplicate sensors and register them with
    // the collision groups and the event system again.
    if(initialized) {
      return; 
    }
    super.initialize();
    
    location.velocity.setChildXY(0.0f, 3500.0f); // gravity
    
    // The floor sensor sits at (60, 100) from the bot. When it loses contact it sends sensor_off,
    // and handleEvent answers that with turnAround.
    floorSensor = new BoundingBoxComponent("front_floor_sensor");
    floorSensor.sensor = true;
    floorSensor.setShape(Shape.create(ShapeType.BOX, 20.0f));
    floorSensor.lockToDimensions = false;
    addChild(floorSensor);
    
    {
      DrawableObject v = floorSensor.getShape();
      v.location.set(60.0f, 100.0f);
      v.color.setColor(0.0f, 1.0f, 1.0f, 1.0f);
    }
    // handleEvent tells sensor events apart by comparing event.source with floorSensor and
    // wallSensor, so both fields must hold the registered objects.
    CollisionRegistry.addObjectToGroup("terrain_sensor", floorSensor);
    
    // The wall sensor sits 22 units out on x, level with the body, and reports sensor_on when it
    // touches something.
    wallSensor = new BoundingBoxComponent("front_wall_sensor");
    wallSensor.sensor = true;
    wallSensor.setShape(Shape.create(ShapeType.BOX, 20.0f));
    wallSensor.lockToDimensions = false;
    addChild(wallSensor);
    
    {
      DrawableObject v = wallSensor.getShape();
      v.location.set(22.0f, 0.0f);
      v.color.setColor(0.0f, 1.0f, 1.0f, 1.0f);
    }
    CollisionRegistry.addObjectToGroup("terrain_sensor", wallSensor);
    
    // create cbb
    {
      // The name "terrain_cbb" matters: handleEvent in this class and in ZapBot checks for a box
      // of this name, so other bots treat this one like level geometry.
      BoundingBoxComponent cbb = new BoundingBoxComponent("terrain_cbb");
      cbb.setShape(Shape.create(ShapeType.BOX, 0.5f));
      cbb.getShape().scale.set(80.0f, 80.0f);
      cbb.lockToDimensions = false;
      addChild(cbb);
      {
        DrawableObject v = cbb.getShape();
        v.color.setColor(0.0f, 1.0f, 1.0f, 1.0f);
      }
      
      // add to collision detection
      CollisionRegistry.addObjectToGroup("terrain", cbb);
    }
    
    // misc
    this.quickdraw = false;
    // moveSpeed is multiplied by delta in step. For example, 3000 at a delta of 0.016 gives an x
    // velocity of 48.
    moveSpeed = 3000.0f;
    isCullingEnabled = true;
     
    // register for events
    Event.register(this, EventType.GAME);
  }
  
  @Override
  public final void takeDamage(float width) {
    // The base class lowers health first. The reaction below runs only for a bot that is still
    // alive and not disposed.
    super.takeDamage(width);
    
    if((health.getValue() > 0.0f) && !isDisposed()) {      
      SoundPlayer.play2(SoundPlayer.create("zombie_hurt", Asset.load("sound/zombie_hurt")));
      
      // Removes any running effect with this name before adding a fresh 0.5 s one. step also
      // checks for a child of this name so the bot keeps moving while offscreen.
      removeChildNamed("CInvincibility");
      
      addChild(new InvincibilityEffect(0.5f));
      
      // The speed-up adds up over hits: moveSpeed goes 3000, 8000, 13000, and the animation speed
      // doubles each time (x2, then x4).
      moveSpeed += 5000.0f;
      graphics.currentSprite.playSpeed *= 2.0f;
    }
  }
  
  // cleanup
  @Override
  public final void onDestroyed() {
    // The object_die notice is sent before the base cleanup runs.
    Event.dispatch(new Event(this, EventType.GAME, "object_die"));
    super.onDestroyed();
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
        color.tweenTo(1.0f, 1.0f, 1.0f, 0.0f, 0.25f, EasingType.CONSTANT);
        // When the 0.25 s fade to alpha 0 reaches its target, this trigger raises a local "kill"
        // event.
        addTrigger(new Trigger("force_kill", 
                                  new Event(this, EventType.GAME, "reached_target_color"), 
                                  new Event(this, EventType.GAME, "kill"), 
                                  Scope.LOCAL)); 
        event.markDirty();
        
        // An offscreen bot would not show the fade, so it is killed at once.
        if(!isVisible()) {
          kill();
        }
      }
      
      // Thrown events skip the collision and sensor handling. They can still reach the base
      // handler below.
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
            // Against a Spawner's terrain box the floor sensor is switched off, so the bot does
            // not turn at ledges there. Any other terrain box switches both sensors back on.
            if(info.second instanceof Spawner) {
              floorSensor.disable();
              wallSensor.enable();
            } else {
              floorSensor.enable();
              wallSensor.enable();
            }
            // Touching terrain keeps 95% of the x velocity each time. The next step overwrites x
            // again.
            location.velocity.setXY(location.velocity.getX() * 0.95f, location.velocity.getY());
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
          Object info = event.data;
          // Only the floor sensor losing contact turns the bot. Losing wall contact does nothing
          // here.
          if(event.source == floorSensor) {
            
            turnAround();
            event.cancel();
          }
        //------------------------------------------------------------------//
        // TERRAIN SENSOR ON
        //------------------------------------------------------------------//
        } else if (event.message.equals("sensor_on")) {
          // 1. get collision info
          CollisionInfo info = (CollisionInfo) event.data;

          // Objects tagged "pushable" do not turn the bot. Anything else in front of the wall
          // sensor does.
          if(event.source == wallSensor) {
             if(!info.second.hasTag("pushable")) {               
              turnAround();
              event.cancel();
             }
          }
        }
      }
    }
  
    // Events not consumed here go on to the Actor handler, for example those from the empty
    // enemy_cbb_collision and grabbed branches.
    if(!event.isConsumed()) {
      super.handleEvent(event);
    }
  }

  @Override
  public final void step(float delta) {
    // bail if not active
    if(!stepEnabled) {
      return;
    }
    
    // only update/render if onscreen
    if(isVisible() || hasChildNamed("CInvincibility")) {      
      // The bot is skipped entirely while offscreen, unless it has the invincibility child. It is
      // mirrored on x when facing left.
      Direction lastDir = getDirection();
        
      // flip x-scale if facing left
      float scale = 1.0f;
      if(lastDir == Direction.LEFT) {
        scale = -1.0f;
        this.scale.set(-1.0f, 1.0f);
      } else {
        this.scale.set(1.0f, 1.0f);
      }
      
      // The x velocity is ±moveSpeed*delta and y is kept. For example, facing left with delta 0.02
      // and moveSpeed 3000 gives x = -60.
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
    // If the root tag does not match, an ERROR event is posted but parsing goes on. Only "base"
    // and "deserialize_action" keys consume a following value; any other token is read and dropped
    // one at a time.
    TagDataReader reader = new TagDataReader(data);
    if (!reader.getRootTag().equals("<PushBot>")) {
      ErrorInfo error = ErrorInfo.forKey("data_cast_fail");
      error.addNote(reader.getRootTag() + " =/= " + "<PushBot>");
      Event.postWithData(null, EventType.ERROR, 
                               "data_cast_fail", 
                               error);
    }
    
    // With no target given, a new bot named "obj" is filled in.
    PushBot obj = (dst == null) ? new PushBot("obj") : dst;  
    
    while(reader.hasNext()) {
      String next = reader.next();
      
      if(next.equals("base")) {
        Actor.load(reader.next(), obj);
      } else if (next.equals("deserialize_action")) {
        obj.addDeserializeAction("<PushBot>", reader.next());
      }
    }
    
    return obj;
  }
  
  //************************************************************************//
  @Override
  public final Copyable copy() {
    // Only Actor-level state is copied through super.copyInto. The sensor fields are set only by
    // initialize.
    return copyInto((Copyable) new PushBot(name));
  }
  
  @Override
  public final Copyable copyInto(Copyable dst) {
    if(dst == null) {
      // A new PushBot is built for a null target, with its own String copy of the name.
      dst = new PushBot(new String(name));
    }
    
    PushBot dstObj = (PushBot) dst;
    
    // copy parts
    super.copyInto(dst);
    
    return dstObj;
  }
  
  //************************************************************************//
  private static DrawableObject obtainInstance(String key) {
    // The key is ignored; every call returns a fresh copy of the template.
    return PushBot.createFromTemplate();
  }
  
  private static Actor parseInstance(String data) {
    return PushBot.deserialize(data, (PushBot) null);
  }
}
