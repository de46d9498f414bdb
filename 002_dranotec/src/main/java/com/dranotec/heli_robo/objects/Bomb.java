package com.dranotec.heli_robo.objects;

import com.dranotec.engine.Core;
import com.dranotec.engine.CollisionManager;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Limit;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Scope;
import com.dranotec.engine.Easing;
import com.dranotec.engine.Vector32;
import com.dranotec.engine.BoundingBox;
import com.dranotec.engine.CValue;
import com.dranotec.engine.Asset;
import com.dranotec.engine.ResourceCache;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.heli_robo.EnemyActor;
import com.dranotec.heli_robo.AttackShot;
import com.dranotec.heli_robo.AimMode;
import com.dranotec.heli_robo.ShakeEffect;

import java.util.ArrayList;
import java.util.Iterator;

public final class Bomb extends EnemyActor {
  private CValue timer;

  private boolean grabbed;
  
  private DrawableObject flash;
  private float blinkRate;
  private float blinkPhase;
  private int flashY;
  
  private ArrayList digits;
  private int digitX;
  private int digitY;
  
  private float beepThreshold = 15;
  
  private boolean exploded;
  private boolean triggered;
  
  private float beepInterval;
  private float beepTimer;
  
  private Bomb(String name) {
    super(name);
    
    grabbed = false;
    
    beepTimer = beepInterval = 10;
    
    digitX = -24;
    digitY = -22;
    flashY = -5;
    
    flash = DrawableObject.obtain("flash");
    flash.graphics.setResource(Asset.load("gfx/objects/bomb_flash"));
    flash.location.set(0, flashY, 100);
    flash.color.alpha = 0;
    addEmbedded(flash);
    
    timer = new CValue("bomb_life", 20, Limit.range(0, 20));
    timer.setDelta(0);
    addChild(timer);

    blinkRate = 0;
    blinkPhase = 0;
    
    digits = new ArrayList();
    
    for (int i = 0; i < 4; i++) {
      DrawableObject d = DrawableObject.obtain("digit" + i);
      d.graphics.setResource("0", Asset.load("gfx/ui/digital_numbers/0"));
      d.graphics.setResource("1", Asset.load("gfx/ui/digital_numbers/1"));
      d.graphics.setResource("2", Asset.load("gfx/ui/digital_numbers/2"));
      d.graphics.setResource("3", Asset.load("gfx/ui/digital_numbers/3"));
      d.graphics.setResource("4", Asset.load("gfx/ui/digital_numbers/4"));
      d.graphics.setResource("5", Asset.load("gfx/ui/digital_numbers/5"));
      d.graphics.setResource("6", Asset.load("gfx/ui/digital_numbers/6"));
      d.graphics.setResource("7", Asset.load("gfx/ui/digital_numbers/7"));
      d.graphics.setResource("8", Asset.load("gfx/ui/digital_numbers/8"));
      d.graphics.setResource("9", Asset.load("gfx/ui/digital_numbers/9"));
      d.graphics.getState("0");
      d.color.setRGB(1, 0, 0, 1);
      d.scale.setSize(0.17f, 0.17f);
      d.location.set(digitX + (i * 16), digitY, 2);
      digits.add(d);
      addEmbedded(d);
    }

    exploded = false;
    triggered = false;
  }
  public static Bomb obtainNamed(String name) {
    Bomb o = new Bomb(name);
    o.graphics.setResource(Asset.load("gfx/objects/bomb"));
    return o;
  }
  private static DrawableObject createFlash(String name) {
    return Bomb.obtainNamed(name);
  }
  
  @Override
  public final void initialize() {
    if (isDisposed) return;
    super.initialize();
    addTag("pushable");
    updateDigits();
    location.yLimit.damping = 0.99f;
    BoundingBox cbb = new BoundingBox("actor_cbb");
    cbb.setShape(Shape.create(ShapeType.BOX, 0.5f));
    cbb.sensorActive = true;
    addChild(cbb);
    // Bomb should be colliding with terrain
    CollisionManager.addCollisionObject("actor", cbb);
    CollisionManager.addCollisionObject("pushable", cbb);
    CollisionManager.addCollisionObject("terrain", cbb);
    Event.register(this, EventType.GAME);
  }
  @Override
  public final void die() {
    Event.throwEvent(new Event(this, EventType.GAME, "object_die"));
    float[] v = location.getVertices();
    AttackShot a = new AttackShot("explosion");
    
    a.spawnX = -324;
    a.power = 6;
    a.aimAtTarget = true;
    a.aimMode = AimMode.RELATIVE;
    a.aimOffset[0] = 1500;
    a.graphics.setResource(Asset.load("gfx/effect/explosion_big"));
    a.location.set(v[0], v[1], ((DrawableObject)parent).location.getDepth() + 1);
    a.rotation.setAngle((float) Math.PI * ResourceCache.randomFloat());
    a.addTrigger(new Trigger("kill",
          new Event(a, EventType.GAME, "animation_stop"),
          new Event(a, EventType.GAME, "kill"),
          Scope.LOCAL));
    Core.entities.addObject(a);
    Core.entities.commitChanges();
  }
  private void updateDigits() {
    String s = String.valueOf(Math.round(timer.getValue() * 100));
    int i = digits.size() - s.length();
    for (int j = 0; j < digits.size(); j++) {
      if (j >= i) {
        ((DrawableObject)digits.get(j)).graphics.getState(
            String.valueOf(s.charAt(j - i)));
      }
      else {
        ((DrawableObject)digits.get(j)).graphics.getState("0");
      }
    }
  }
  private void flashDigits() {
    float o = timer.getValue();
    timer.setValue(beepThreshold);
    updateDigits();
    location.getVertices();
    DrawableObject corona = DrawableObject.obtain("digit_effect");
    corona.scale.setSize(0.17f, 0.17f);
    corona.location.set(0, digitY, location.getZ() + 0.1f);
    Iterator i = digits.iterator();
    while (i.hasNext()) {
      DrawableObject d = (DrawableObject)((DrawableObject)i.next()).copy();
      d.location.set(d.location.getX() * (1.0f / 0.17f), 0);
      d.scale.setSize(1, 1);
      d.graphics.setResource("this_one",
          Asset.load("gfx/ui/digital_numbers/" + d.graphics.frame.name));
      d.graphics.getState("this_one");
      corona.addEmbedded(d);
    }
    corona.scale.setChild(0.8f, 0.8f, 1.5f, Easing.ELASTICOUT);
    corona.color.setChild(1, 1, 1, 0, 1.5f, Easing.EASEIN);
    corona.addTrigger(new Trigger("kill",
          new Event(corona, EventType.GAME, "reached_target_color"),
          new Event(corona, EventType.GAME, "kill"),
          Scope.LOCAL));
    addEmbedded(corona);
    timer.setValue(o);
    updateDigits();
  }
  @Override
  public final void handleEvent(Event e) {
    if (e.type == EventType.GAME) {
      if (e.source == this && e.message.equals("bomb_life_minimum_value_reached")) {
        tweenOut();
        e.stopPropagation();
      }
      if (e.message.equals("grabbed")) {
        grabbed = true;
        e.stopPropagation();
      }
      if (e.source != null && !e.isThrown()) {
        if (e.message.equals("collision") && isEnabled) {
          CollisionInfo ci = (CollisionInfo)e.data;
          if (ci.secondBox.name.equals("terrain_cbb")) {
            location.yLimit.setChild(
                location.yLimit.getX() * 0.95f, location.yLimit.getY());
            e.stopPropagation();
          }
          if (e.source.hasTag("pusher") && ci.secondBox.name.equals("actor_cbb")) {
            Vector32 v = ci.contact;
            v.normalize();
            location.setChildX(v.getX(), 0);
            e.stopPropagation();
          }
        }
      }
    }
    if (!e.isStopped()) super.handleEvent(e);
  }
  @Override
  public final void step(float deltaTime) {
    super.step(deltaTime);
    location.yLimit.set(0, 500f * deltaTime);
    if (grabbed) {
      timer.setDelta(-1);
      updateDigits();
      float time = timer.getValue();
      if (time < 1) {
        if (blinkRate != 0.7f) blinkRate = 0.7f;
      }
      else if (time < 10) {
        if (blinkRate != 0.37f) blinkRate = 0.37f;
      }
      else if (time < 15) {
        if (blinkRate != 0.21f) blinkRate = 0.21f;
      }
      else if (time < 20)
        blinkRate = 0.11f;
      else
        blinkRate = 0;
      
      if (blinkRate != 0) {
        blinkPhase += blinkRate * deltaTime * 50f;
        flash.color.alpha = (0.5f + (float)Math.sin(blinkPhase) * 0.5f) * 0.5f;
      }
      
      if (time <= beepThreshold) {
        flashDigits();
        beepThreshold -= 5;
      }
      
      if (!exploded) {
        beepTimer -= deltaTime;
        if (beepTimer <= 0) {
          if (time <= 40)
            beepInterval = 5;
          if (time <= 30)
            beepInterval = 2.5f;
          if (time <= 20)
            beepInterval = 1.0f;
          if (time <= 10)
            beepInterval = 0.5f;
          
          beepTimer = beepInterval;
          removeChild("timeshake");
          
          ShakeEffect shake = new ShakeEffect("timeshake", 8);
          CValue hp = new CValue("hp", 0.25f, Limit.range(0, 0.25f));
          hp.setDelta(-1f);
          shake.addChild(hp);
          shake.addTrigger(new Trigger("kill",
              new Event(shake, EventType.GAME, "hp_minimum_value_reached"),
              new Event(shake, EventType.GAME, "kill"),
              Scope.LOCAL));
          addChild(shake);
        }
      }
    }
    else {
      if (flash.color.alpha != 0 && flash.color.isEnabled()) {
        flash.color.setChild(1, 1, 1, 0, 0.5f, Easing.CONSTANT);
      }
    }
    if (timer.getValue() <= 0) exploded = true;
    if (exploded) {
      offset.set(ResourceCache.randomFloat() * 8, ResourceCache.randomFloat() * 8, 0);
    }
  }
  
}
