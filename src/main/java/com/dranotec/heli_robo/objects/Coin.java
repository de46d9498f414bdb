/*
 * A collectible coin that falls under a child velocity and, on its first
 * "collectible_cbb_collision", disables itself, notifies the player, plays a sound and floats up
 * while shrinking. Reaching that target location fires "finish_collect" back at the coin, which
 * marks it dead and leaves a one-shot sparkle burst in the scene. Instances are copies of the
 * first item in "dat/objects/coin", or are built from tag data by deserializeCoin.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.core.Copyable;
import com.dranotec.core.Engine;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Asset;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.Trigger;
import com.dranotec.core.Scope;
import com.dranotec.core.FinishPolicy2;
import com.dranotec.core.EasingType;
import com.dranotec.core.Velocity;
import com.dranotec.core.ErrorInfo;
import com.dranotec.particle.ParticleSystem;
import com.dranotec.particle.Generator;
import com.dranotec.particle.Gravity;
import com.dranotec.actor.Actor;
import com.dranotec.princess.PlayerActor;

public final class Coin extends Actor {
  
  /**
   * Set on collection; step then keeps speeding up the sprite animation.
   */
  private boolean collected = false;

  public static Coin createFromTemplate() {
	return (Coin)((Coin)Asset.load("dat/objects/coin").getItem(0)).copy();
  }
  
  private Coin() {
    super("coin");
  }
  
  @Override
  public final void initialize() {
    if (initialized) return;
    super.initialize();
    removeIfOffscreen = true;
    isCullingEnabled = true;
    // The fall comes from a child velocity, which is cleared again on collection.
    location.velocity.setChildXY(0, 3500);
    graphics.currentSprite.playSpeed = 6;
  }
  
  @Override
  public final void handleEvent(Event e) {
    if (e.type == EventType.GAME && !e.isThrown()) {
      if (e.message.equals("terrain_cbb_collision")) {
        // Landing keeps the vertical speed but stops horizontal drift, and only while the y
        // velocity is 0 or more.
        if (location.velocity.getY() >= 0) location.velocity.setXY(0, location.velocity.getY());
        e.cancel();
      }
      else if (e.message.equals("collectible_cbb_collision")) {
        // Disable this collectible
        if (isEnabled) {
          // isEnabled doubles as the once-only guard: later collection events are still cancelled
          // but change nothing.
          isEnabled = false;
          collected = true;
          
          location.velocity.setChildXY(0, 0);
          // Rises 100 units and shrinks to 0.25 over the same 0.33, so both finish together.
          location.tweenTo(location.getX(), location.getY() - 100, location.getZ(),
              0.33f, EasingType.EASEOUT);
          
          scale.tweenTo(0.25f, 0.25f, 0.33f, EasingType.EASEOUT);

          // Arriving at the raised position turns into a local "finish_collect" event handled
          // below.
          addTrigger(new Trigger("kill",
              new Event(this, EventType.GAME, "reached_target_location"),
              new Event(this, EventType.GAME, "finish_collect"),
              Scope.LOCAL));
          
          // The player actor receives "update_coins" with a true flag.
          Event.dispatch(new Event(PlayerActor.getInstance(), EventType.GAME, "update_coins",
              Boolean.valueOf(true)));

          SoundPlayer.play2(SoundPlayer.create(
              "coin_collect", Asset.load("sound/coin_collect")));
          
          location.getPosition();
          
          ParticleSystem sparkleSystem = new ParticleSystem("sparkle_psys");
          sparkleSystem.location.set(0, 0, location.getZ());
          
          Engine.stage.add(sparkleSystem);
          
          DrawableObject sparkle = DrawableObject.obtain("sparkle_part");
          sparkle.color.setColor(1, 0.90f, 0.2f, 1);
          sparkle.graphics.setAsset(Asset.load("gfx/fx/sparkle"));
          sparkle.scale.set(0.1f, 0.1f);
          sparkle.scale.tweenTo(1.5f, 0.8f, 0.1f, EasingType.CONSTANT);
          // Each sparkle pulses: scale repeats its 0.1-to-1.5 stretch every 0.1, and origin swings
          // between -10 and 10 by reversing.
          sparkle.scale.tween.finishPolicy = FinishPolicy2.REPEAT;
          sparkle.origin.set(-10, 0, 0);
          sparkle.origin.tweenTo(10, 0, 0, 0.1f, EasingType.CONSTANT);
          sparkle.origin.tween.finishPolicy = FinishPolicy2.REVERSE;
          
          DrawableObject s = DrawableObject.obtain("sparkle_part");
          s.embed(sparkle);
          s.scale.set(0.75f, 0.75f);
          // Each particle shrinks from 0.75 to nothing over 0.33.
          s.scale.tweenTo(0f, 0f, 0.33f, EasingType.CONSTANT);
          s.removeIfOffscreen = true;
          s.isCullingEnabled = true;
          s.boundsLocked = true;
          s.rotation.matchVelocity = true;
          
          Generator gen = new Generator("gen", s);
          gen.life.setValue(1);
          gen.life.setDelta(0);
          gen.amount = 12f;
          // Reduce particle amount if low settings
          if (Engine.settings.getAttribute("particle_amount").equals("low"))
            gen.amount /= 2;
          gen.setSize(7f * 5f, 7f * 5f);
          gen.randomizeLocation = true;
          // A continuous emitter, embedded in the coin so it trails the rising coin, while its
          // particles go to the layer one unit below.
          gen.isInstant = false;
          gen.particleLife = 0.5f;
          gen.initialVelocity.setXY(0, 0);
          gen.initialVelocity.decay = 0.89f;
          gen.useEvenSpread = true;
          gen.randomizeDirection = 1;
          gen.randomizeInitialVelocity = 0.25f;
          gen.location.set(0, 0, location.getZ() - 1);
          embed(gen);

          gen.anchor = Engine.stage.getOrCreateLayer(location.getZ() - 1f);
          sparkleSystem.addObject(gen);
          
          // Gravity pulls particles with acceleration (0, 750), the same as in the final burst.
          Gravity gravity = new Gravity("gravity", Velocity.of(0, 50));
          gravity.acceleration.setXY(0, 750);
          
          sparkleSystem.addObject(gravity);
        }
        e.cancel();
      }
      else if (e.message.equals("finish_collect")) {
        // Marks the coin dead and leaves a separate burst at its final position, since the coin
        // itself is going away.
        dead = true;
        float[] v = location.getPosition();
        ParticleSystem sparkleSystem = new ParticleSystem("sparkle_psys");
        sparkleSystem.location.set(0, 0, location.getZ());
        Engine.stage.add(sparkleSystem);
        DrawableObject sparkle = DrawableObject.obtain("sparkle_part");
        sparkle.graphics.setAsset(Asset.load("gfx/fx/sparkle"));
        sparkle.scale.set(0.1f, 0.1f);
        sparkle.scale.tweenTo(1.5f, 0.8f, 0.1f, EasingType.CONSTANT);
        sparkle.scale.tween.finishPolicy = FinishPolicy2.REPEAT;
        sparkle.origin.set(-10, 0, 0);
        sparkle.origin.tweenTo(10, 0, 0, 0.1f, EasingType.CONSTANT);
        sparkle.origin.tween.finishPolicy = FinishPolicy2.REVERSE;
        DrawableObject s = DrawableObject.obtain("sparkle_part");
        s.embed(sparkle);
        s.scale.set(0.75f, 0.75f);
        s.scale.tweenTo(0f, 0f, 0.75f, EasingType.CONSTANT);
        s.removeIfOffscreen = true;
        s.isCullingEnabled = true;
        s.boundsLocked = true;
        s.rotation.matchVelocity = true;
        Generator gen = new Generator("gen", s);
        gen.life.setValue(0);
        gen.life.setDelta(0);
        gen.amount = 8f;
        if (Engine.settings.getAttribute("particle_amount").equals("low"))
          gen.amount /= 2;
        // One instant burst of 8 particles (4 on low settings) flung at 950 in randomized
        // directions, each living 1.0 and shrinking over 0.75.
        gen.isInstant = true;
        gen.particleLife = 1.0f;
        gen.initialVelocity.setXY(950f, 0);
        gen.initialVelocity.decay = 0.89f;
        gen.useEvenSpread = true;
        gen.randomizeDirection = 1;
        gen.randomizeInitialVelocity = 0.25f;
        gen.location.set(v[0], v[1], location.getZ());
        sparkleSystem.addObject(gen);
        
        Gravity gravity = new Gravity("gravity", Velocity.of(0, 50));
        gravity.acceleration.setXY(0, 750);
        
        sparkleSystem.addObject(gravity);
        
        e.cancel();
      }
    }
    if (!e.isConsumed()) super.handleEvent(e);
  }
  
  @Override
  public final void step(float deltaTime) {
    
    // Speeds up the spin once collected: playSpeed gains 60 per unit of time, e.g. 6 becomes about
    // 25.8 after 0.33.
    if (collected)
      graphics.currentSprite.playSpeed += 60 * deltaTime;
    
    super.step(deltaTime);
  }
  
  public static Coin createNamed(String name) {
    return Coin.deserializeCoin(name, null);
  }
  private static Actor obtainInstance(String name) {
    return Coin.deserializeCoin(name, null);
  }
  public static Coin deserializeCoin(String name, Coin o) {
    TagDataReader in = new TagDataReader(name);
    // A mismatched root tag posts "data_cast_fail" but still fills the coin.
    if (!in.getRootTag().equals("<Coin>")) {
      ErrorInfo error = ErrorInfo.forKey("data_cast_fail");
      error.addNote(in.getRootTag() + " =/= <Coin>");
      Event.postWithData(null, EventType.ERROR, "data_cast_fail", error);
    }
    if (o == null) o = new Coin();
    while (in.hasNext()) {
      String s = in.next();
      if (s.equals("base"))
        Actor.load(in.next(), o);
      else {
        if (s.equals("deserialize_action")) o.addDeserializeAction("<Coin>", in.next());
      }
    }
    return o;
  }
  @Override
  public final Copyable copy() {
    return copyInto(new Coin());
  }
  @Override
  public final Copyable copyInto(Copyable c) {
    // Any target given must already be a Coin.
    if (c == null) c = new Coin();
    Coin o = (Coin)c;
    super.copyInto(o);
    return o;
  }
  
}
