package com.dranotec.heli_robo.objects;

import com.dranotec.engine.Copyable;
import com.dranotec.engine.Core;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Asset;
import com.dranotec.engine.SoundInstance;
import com.dranotec.engine.TagDataReader;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Scope;
import com.dranotec.engine.LoopMode;
import com.dranotec.engine.Easing;
import com.dranotec.engine.Velocity;
import com.dranotec.engine.ErrorInfo;
import com.dranotec.engine.particle.ParticleSystem;
import com.dranotec.engine.particle.ParticleEmitter;
import com.dranotec.engine.particle.Gravity;
import com.dranotec.heli_robo.EnemyActor;
import com.dranotec.heli_robo.Player;

public final class Coin extends EnemyActor {
  
  private boolean collected = false;

  public static Coin obtain() {
	return (Coin)((Coin)Asset.load("dat/objects/coin").getItem(0)).copy();
  }
  
  private Coin() {
    super("coin");
  }
  
  @Override
  public final void initialize() {
    if (isDisposed) return;
    super.initialize();
    removeWhenCulled = true;
    isCullingEnabled = true;
    location.yLimit.setChildY(0, 3500);
    graphics.frame.position = 6;
  }
  
  @Override
  public final void handleEvent(Event e) {
    if (e.type == EventType.GAME && !e.isThrown()) {
      if (e.message.equals("terrain_cbb_collision")) {
        if (location.yLimit.getY() >= 0) location.yLimit.setChild(0, location.yLimit.getY());
        e.stopPropagation();
      }
      else if (e.message.equals("collectible_cbb_collision")) {
        // Disable this collectible
        if (isEnabled) {
          isEnabled = false;
          collected = true;
          
          location.yLimit.setChildY(0, 0);
          location.setChild(location.getX(), location.getY() - 100, location.getZ(),
              0.33f, Easing.EASEOUT);
          
          scale.setChild(0.25f, 0.25f, 0.33f, Easing.EASEOUT);

          addTrigger(new Trigger("kill",
              new Event(this, EventType.GAME, "reached_target_location"),
              new Event(this, EventType.GAME, "finish_collect"),
              Scope.LOCAL));
          
          Event.throwEvent(new Event(Player.die(), EventType.GAME, "update_coins",
              Boolean.valueOf(true)));

          SoundInstance.play(SoundInstance.create(
              "coin_collect", Asset.load("sound/coin_collect")));
          
          location.getVertices();
          
          ParticleSystem sparkleSystem = new ParticleSystem("sparkle_psys");
          sparkleSystem.location.set(0, 0, location.getZ());
          
          Core.entities.addObject(sparkleSystem);
          
          DrawableObject sparkle = DrawableObject.obtain("sparkle_part");
          sparkle.color.setRGB(1, 0.90f, 0.2f, 1);
          sparkle.graphics.setResource(Asset.load("gfx/fx/sparkle"));
          sparkle.scale.setSize(0.1f, 0.1f);
          sparkle.scale.setChild(1.5f, 0.8f, 0.1f, Easing.CONSTANT);
          sparkle.scale.limit.loopMode = LoopMode.REPEAT;
          sparkle.offset.set(-10, 0, 0);
          sparkle.offset.setChild(10, 0, 0, 0.1f, Easing.CONSTANT);
          sparkle.offset.limit.loopMode = LoopMode.REVERSE;
          
          DrawableObject s = DrawableObject.obtain("sparkle_part");
          s.addEmbedded(sparkle);
          s.scale.setSize(0.75f, 0.75f);
          s.scale.setChild(0f, 0f, 0.33f, Easing.CONSTANT);
          s.removeWhenCulled = true;
          s.isCullingEnabled = true;
          s.boundsLocked = true;
          s.rotation.randomized = true;
          
          ParticleEmitter gen = new ParticleEmitter("gen", s);
          gen.life.set(1);
          gen.life.setMax(0);
          gen.emissionRate = 12f;
          // Reduce particle amount if low settings
          if (Core.settings.getProperty("particle_amount").equals("low"))
            gen.emissionRate /= 2;
          gen.setSize(7f * 5f, 7f * 5f);
          gen.randomizeOffset = true;
          gen.forceFullRate = false;
          gen.particleLife = 0.5f;
          gen.spawnPosition.set(0, 0);
          gen.spawnPosition.damping = 0.89f;
          gen.accumulateOrbit = true;
          gen.orbitSpeed = 1;
          gen.spawnJitter = 0.25f;
          gen.location.set(0, 0, location.getZ() - 1);
          addEmbedded(gen);

          gen.anchor = Core.entities.getRoom(location.getZ() - 1f);
          sparkleSystem.addEmitter(gen);
          
          Gravity gravity = new Gravity("gravity", Velocity.obtain(0, 50));
          gravity.force.set(0, 750);
          
          sparkleSystem.addForce(gravity);
        }
        e.stopPropagation();
      }
      else if (e.message.equals("finish_collect")) {
        dead = true;
        float[] v = location.getVertices();
        ParticleSystem sparkleSystem = new ParticleSystem("sparkle_psys");
        sparkleSystem.location.set(0, 0, location.getZ());
        Core.entities.addObject(sparkleSystem);
        DrawableObject sparkle = DrawableObject.obtain("sparkle_part");
        sparkle.graphics.setResource(Asset.load("gfx/fx/sparkle"));
        sparkle.scale.setSize(0.1f, 0.1f);
        sparkle.scale.setChild(1.5f, 0.8f, 0.1f, Easing.CONSTANT);
        sparkle.scale.limit.loopMode = LoopMode.REPEAT;
        sparkle.offset.set(-10, 0, 0);
        sparkle.offset.setChild(10, 0, 0, 0.1f, Easing.CONSTANT);
        sparkle.offset.limit.loopMode = LoopMode.REVERSE;
        DrawableObject s = DrawableObject.obtain("sparkle_part");
        s.addEmbedded(sparkle);
        s.scale.setSize(0.75f, 0.75f);
        s.scale.setChild(0f, 0f, 0.75f, Easing.CONSTANT);
        s.removeWhenCulled = true;
        s.isCullingEnabled = true;
        s.boundsLocked = true;
        s.rotation.randomized = true;
        ParticleEmitter gen = new ParticleEmitter("gen", s);
        gen.life.set(0);
        gen.life.setMax(0);
        gen.emissionRate = 8f;
        if (Core.settings.getProperty("particle_amount").equals("low"))
          gen.emissionRate /= 2;
        gen.forceFullRate = true;
        gen.particleLife = 1.0f;
        gen.spawnPosition.set(950f, 0);
        gen.spawnPosition.damping = 0.89f;
        gen.accumulateOrbit = true;
        gen.orbitSpeed = 1;
        gen.spawnJitter = 0.25f;
        gen.location.set(v[0], v[1], location.getZ());
        sparkleSystem.addEmitter(gen);
        
        Gravity gravity = new Gravity("gravity", Velocity.obtain(0, 50));
        gravity.force.set(0, 750);
        
        sparkleSystem.addForce(gravity);
        
        e.stopPropagation();
      }
    }
    if (!e.isStopped()) super.handleEvent(e);
  }
  
  @Override
  public final void step(float deltaTime) {
    
    if (collected)
      graphics.frame.position += 60 * deltaTime;
    
    super.step(deltaTime);
  }
  
  private static Coin obtainNamed(String name) {
    return Coin.deserializeCoin(name, null);
  }
  private static EnemyActor obtainInstance(String name) {
    return Coin.deserializeCoin(name, null);
  }
  public static Coin deserializeCoin(String name, Coin o) {
    TagDataReader in = new TagDataReader(name);
    if (!in.getHeader().equals("<Coin>")) {
      ErrorInfo error = ErrorInfo.forTag("data_cast_fail");
      error.addDetail(in.getHeader() + " =/= <Coin>");
      Event.throwEvent(null, EventType.ERROR, "data_cast_fail", error);
    }
    if (o == null) o = new Coin();
    while (in.hasNext()) {
      String s = in.next();
      if (s.equals("base"))
        EnemyActor.loadActor(in.next(), o);
      else {
        if (s.equals("deserialize_action")) o.deserialize("<Coin>", in.next());
      }
    }
    return o;
  }
  @Override
  public final Copyable copy() {
    return copyTo(new Coin());
  }
  @Override
  public final Copyable copyTo(Copyable c) {
    if (c == null) c = new Coin();
    Coin o = (Coin)c;
    super.copyTo(o);
    return o;
  }
  
}
