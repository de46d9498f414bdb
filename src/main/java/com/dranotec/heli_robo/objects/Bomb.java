/*
 * A carryable bomb with a 20-unit countdown that only starts once a "grabbed" event arrives. While
 * grabbed, each step runs the timer down, and the remaining time drives a four-digit readout, a
 * pulsing flash overlay, periodic shake effects and a digit flash at each 5-unit threshold from 15
 * down. A "bomb_life_minimum_value_reached" event sourced from the bomb marks it dead, and
 * onDestroyed replaces it with an explosion hitbox.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.core.Engine;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Limit;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.core.Trigger;
import com.dranotec.core.Scope;
import com.dranotec.core.EasingType;
import com.dranotec.core.Vector32;
import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.TweenValue;
import com.dranotec.core.Asset;
import com.dranotec.core.MathUtils;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.actor.Actor;
import com.dranotec.actor.AttackHitbox;
import com.dranotec.actor.AimMode;
import com.dranotec.actor.ShakeEffect;

import java.util.ArrayList;
import java.util.Iterator;

public final class Bomb extends Actor {
  /**
   * Remaining life, clamped to 0..20; its delta stays 0 until step sees grabbed.
   */
  private TweenValue timer;

  private boolean grabbed;
  
  private DrawableObject flash;
  private float blinkRate;
  private float blinkPhase;
  private int flashY;
  
  private ArrayList digits;
  private int digitX;
  private int digitY;
  
  /**
   * Next value at which flashDigits fires; it drops by 5 after each flash, giving 15, 10, 5 and 0.
   */
  private float beepThreshold = 15;
  
  private boolean exploded;
  private boolean triggered;
  
  private float beepInterval;
  private float beepTimer;
  
  private Bomb(String name) {
    super(name);
    
    grabbed = false;
    
    // The first shake comes after 10 units of grabbed, unexploded time.
    beepTimer = beepInterval = 10;
    
    digitX = -24;
    digitY = -22;
    flashY = -5;
    
    flash = DrawableObject.obtain("flash");
    flash.graphics.setAsset(Asset.load("gfx/objects/bomb_flash"));
    flash.location.set(0, flashY, 100);
    flash.color.alpha = 0;
    embed(flash);
    
    timer = new TweenValue("bomb_life", 20, Limit.of(0, 20));
    timer.setDelta(0);
    addChild(timer);

    blinkRate = 0;
    blinkPhase = 0;
    
    digits = new ArrayList();
    
    // Each digit preloads all ten glyphs as animations named by character, so updateDigits can
    // switch by character.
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
      d.graphics.playAnimation("0");
      d.color.setColor(1, 0, 0, 1);
      d.scale.set(0.17f, 0.17f);
      d.location.set(digitX + (i * 16), digitY, 2);
      digits.add(d);
      embed(d);
    }

    exploded = false;
    triggered = false;
  }
  public static Bomb obtainNamed(String name) {
    Bomb o = new Bomb(name);
    o.graphics.setAsset(Asset.load("gfx/objects/bomb"));
    return o;
  }
  private static DrawableObject createFlash(String name) {
    return Bomb.obtainNamed(name);
  }
  
  @Override
  public final void initialize() {
    if (initialized) return;
    super.initialize();
    addTag("pushable");
    updateDigits();
    location.velocity.decay = 0.99f;
    BoundingBoxComponent cbb = new BoundingBoxComponent("actor_cbb");
    cbb.setShape(Shape.create(ShapeType.BOX, 0.5f));
    cbb.sensor = true;
    cbb.lockToDimensions = true;
    addChild(cbb);
    // Bomb should be colliding with terrain
    CollisionRegistry.addObjectToGroup("actor", cbb);
    CollisionRegistry.addObjectToGroup("pushable", cbb);
    CollisionRegistry.addObjectToGroup("terrain", cbb);
    Event.register(this, EventType.GAME);
  }
  @Override
  public final void onDestroyed() {
    Event.dispatch(new Event(this, EventType.GAME, "object_die"));
    float[] v = location.getPosition();
    AttackHitbox a = new AttackHitbox("explosion", null, null);
    
    a.alliance = -324;
    a.attack.power = 6;
    a.knockbackEnabled = true;
    a.aimMode = AimMode.RELATIVE;
    a.knockbackSpeed[0] = 1500;
    a.graphics.setAsset(Asset.load("gfx/effect/explosion_big"));
    // One unit above the parent's world z; this cast assumes the parent is a DrawableObject.
    a.location.set(v[0], v[1], ((DrawableObject)parent).location.getWorldZ() + 1);
    a.rotation.setValue((float) Math.PI * MathUtils.nextFloat());
    a.addTrigger(new Trigger("kill",
          new Event(a, EventType.GAME, "animation_stop"),
          new Event(a, EventType.GAME, "kill"),
          Scope.LOCAL));
    Engine.stage.add(a);
    Engine.stage.flushQueues();
  }
  private void updateDigits() {
    // Right-aligns the timer times 100 and pads the left with zeros; e.g. 7.456 rounds to 746, i =
    // 4 - 3 = 1, and the digits show 0, 7, 4, 6.
    String s = String.valueOf(Math.round(timer.getValue() * 100));
    int i = digits.size() - s.length();
    for (int j = 0; j < digits.size(); j++) {
      if (j >= i) {
        ((DrawableObject)digits.get(j)).graphics.playAnimation(
            String.valueOf(s.charAt(j - i)));
      }
      else {
        ((DrawableObject)digits.get(j)).graphics.playAnimation("0");
      }
    }
  }
  /**
   * Briefly shows the threshold on the digits, clones them into a corona that grows and fades over
   * 1.5, then restores the real reading.
   */
  private void flashDigits() {
    float o = timer.getValue();
    timer.setValue(beepThreshold);
    updateDigits();
    location.getPosition();
    DrawableObject corona = DrawableObject.obtain("digit_effect");
    corona.scale.set(0.17f, 0.17f);
    corona.location.set(0, digitY, location.getZ() + 0.1f);
    Iterator i = digits.iterator();
    while (i.hasNext()) {
      DrawableObject d = (DrawableObject)((DrawableObject)i.next()).copy();
      // The corona is scaled by 0.17, so each copy goes back to scale 1 with x divided by 0.17;
      // -24 becomes about -141.2, which renders at -24 again, and y is 0 since the corona already
      // sits at digitY.
      d.location.set(d.location.getX() * (1.0f / 0.17f), 0);
      d.scale.set(1, 1);
      d.graphics.setResource("this_one",
          Asset.load("gfx/ui/digital_numbers/" + d.graphics.currentSprite.name));
      d.graphics.playAnimation("this_one");
      corona.embed(d);
    }
    corona.scale.tweenTo(0.8f, 0.8f, 1.5f, EasingType.ELASTICOUT);
    corona.color.tweenTo(1, 1, 1, 0, 1.5f, EasingType.EASEIN);
    corona.addTrigger(new Trigger("kill",
          new Event(corona, EventType.GAME, "reached_target_color"),
          new Event(corona, EventType.GAME, "kill"),
          Scope.LOCAL));
    embed(corona);
    timer.setValue(o);
    updateDigits();
  }
  @Override
  public final void handleEvent(Event e) {
    if (e.type == EventType.GAME) {
      if (e.source == this && e.message.equals("bomb_life_minimum_value_reached")) {
        markDead();
        e.cancel();
      }
      if (e.message.equals("grabbed")) {
        grabbed = true;
        e.cancel();
      }
      if (e.source != null && !e.isThrown()) {
        if (e.message.equals("collision") && isEnabled) {
          CollisionInfo ci = (CollisionInfo)e.data;
          // Terrain contact bleeds 5% of horizontal speed.
          if (ci.secondBox.name.equals("terrain_cbb")) {
            location.velocity.setXY(
                location.velocity.getX() * 0.95f, location.velocity.getY());
            e.cancel();
          }
          // A pusher shoves the bomb by the x part of the unit contact vector, e.g. (6, 8) becomes
          // (0.6, 0.8) for a 0.6 shift.
          if (e.source.hasTag("pusher") && ci.secondBox.name.equals("actor_cbb")) {
            Vector32 v = ci.contact;
            v.normalize();
            location.translate(v.getX(), 0);
            e.cancel();
          }
        }
      }
    }
    if (!e.isConsumed()) super.handleEvent(e);
  }
  @Override
  public final void step(float deltaTime) {
    super.step(deltaTime);
    // After super.step, the velocity is replaced each step by (0, 500 * deltaTime), discarding any
    // horizontal part.
    location.velocity.setXY(0, 500f * deltaTime);
    if (grabbed) {
      timer.setDelta(-1);
      updateDigits();
      float time = timer.getValue();
      // Remaining-time bands pick the pulse speed: under 1 gives 0.7, under 10 gives 0.37, under
      // 15 gives 0.21, under 20 gives 0.11, and 20 itself none.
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
        // Alpha swings between 0 and 0.5; at rate 0.37 and deltaTime 1/60 the phase gains about
        // 0.31 per step.
        flash.color.alpha = (0.5f + (float)Math.sin(blinkPhase) * 0.5f) * 0.5f;
      }
      
      if (time <= beepThreshold) {
        flashDigits();
        // Lowering the threshold right away limits each threshold to one flash.
        beepThreshold -= 5;
      }
      
      if (!exploded) {
        beepTimer -= deltaTime;
        if (beepTimer <= 0) {
          // Later checks override earlier ones; as time never exceeds 20, the period is 1 down to
          // 10 and 0.5 below that, e.g. time 8 gives 0.5.
          if (time <= 40)
            beepInterval = 5;
          if (time <= 30)
            beepInterval = 2.5f;
          if (time <= 20)
            beepInterval = 1.0f;
          if (time <= 10)
            beepInterval = 0.5f;
          
          beepTimer = beepInterval;
          // Keeps at most one "timeshake" child at a time.
          removeChildNamed("timeshake");
          
          ShakeEffect shake = new ShakeEffect("timeshake", 8);
          // The shake's hp falls from 0.25 at 1 per unit, so its trigger kills it after 0.25.
          TweenValue hp = new TweenValue("hp", 0.25f, Limit.of(0, 0.25f));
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
      // When not grabbed, a visible flash fades to alpha 0 over 0.5, and a new fade starts only
      // when none is running.
      if (flash.color.alpha != 0 && (flash.color.tween == null || !flash.color.tween.isRunning())) {
        flash.color.tweenTo(1, 1, 1, 0, 0.5f, EasingType.CONSTANT);
      }
    }
    // Checked whether or not the bomb is grabbed; once exploded is true, the origin is offset by
    // fresh random values times 8 every step.
    if (timer.getValue() <= 0) exploded = true;
    if (exploded) {
      origin.set(MathUtils.nextFloat() * 8, MathUtils.nextFloat() * 8, 0);
    }
  }
  
}
