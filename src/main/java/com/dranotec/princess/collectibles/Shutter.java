/*
 * Shutter is an Enemy that reacts to a "close_finish" game message by playing a closing sound and
 * spawning a looping smoke particle system. The smoke is placed half a graphic height off the
 * shutter's position. The system is added to Game.scene rather than to the shutter, so the effect
 * lives apart from the shutter. Every other message goes to Enemy. createNamed and copyInto build
 * instances from tagged data and from existing shutters.
 */
package com.dranotec.princess.collectibles;

import com.dranotec.drawable.Assets;
import com.dranotec.drawable.Copyable;
import com.dranotec.drawable.DrawableObject;
import com.dranotec.drawable.Game;
import com.dranotec.drawable.Message;
import com.dranotec.drawable.Severity;
import com.dranotec.drawable.SoundPlayer;
import com.dranotec.drawable.TagReader;
import com.dranotec.drawable.Interpolation;
import com.dranotec.drawable.Vectors;
import com.dranotec.drawable.ErrorInfo;
import com.dranotec.drawable.particles.ParticleAffector;
import com.dranotec.drawable.particles.ParticleEmitter;
import com.dranotec.drawable.particles.ParticleSystem;
import com.dranotec.princess.Enemy;

public final class Shutter extends Enemy {
  /**
   * The only constructor fixes the name to "shutter", so every factory-built instance and every
   * clone starts with that name.
   */
  public Shutter() {
    super("shutter");
  }

  @Override
  public final void handleMessage(final Message msg) {
    // The type must equal "close_finish" exactly; other game messages fall through to the base
    // class.
    if (msg.severity == Severity.GAME) {
      if (msg.type.equals("close_finish")) {
        SoundPlayer.play(SoundPlayer.load("shutter_close", Assets.load("sound/shutter_close")));
        final float[] pos = location.getPosition();

        // Each close_finish adds another independent system to the scene, so repeated closes stack
        // effects.
        final ParticleSystem sys = new ParticleSystem("sparkle_psys");
        sys.location.set(0.0f, 0.0f, location.getZ());
        Game.scene.addChild(sys);

        final DrawableObject sparkle = DrawableObject.obtain("sparkle_part");
        sparkle.graphics.setData(Assets.load("gfx/fx/smoke"));
        sparkle.color.set(143.0f, 102.0f, 84.0f, 1.0f);
        sparkle.scale.set(1.0f, 1.0f);
        sparkle.color.set(sparkle.color.r, sparkle.color.g, sparkle.color.b, 0.0f, 0.75f, Interpolation.CONSTANT);
        sparkle.rotation.angle.set(3.0f);
        sparkle.removeIfOffscreen = true;
        sparkle.isCollidable = true;
        sparkle.ignoresTransform = true;

        final ParticleEmitter gen = new ParticleEmitter("gen", sparkle);
        gen.sizeRange.set(0.0f);
        gen.sizeRange.setEnd(0.0f);
        gen.spawnRate = 20.0f;
        // With "low" particle_amount the spawn rate halves from 20 to 10.
        if(Game.settings.get("particle_amount").equals("low")) {
          gen.spawnRate       = gen.spawnRate       / 2.0f;
        }
        gen.looping = true;
        gen.lifeRange = 1.0f;
        gen.velocity.set(0.0f, -100.0f);
        gen.velocity.gravity = 0.8f;
        gen.lifetime = 8.2f;
        gen.absolute = true;
        gen.speed = 0.5f;
        gen.spread = 0.25f;
        // The position is sampled once, so the smoke stays where the shutter was at close time;
        // for example, pos (50, 80) with height 40 gives (50, 100).
        gen.location.set(pos[0], pos[1] + graphics.getHeight() / 2, location.getZ());
        sys.addEmitter(gen);

        // The affector is registered on the same system as the emitter, with a y acceleration of
        // 150 against Rock's 50.
        final ParticleAffector grav = new ParticleAffector("gravity", Vectors.create(0.0f, 0.0f));
        grav.velocity.setAcceleration(0.0f, 150.0f);
        sys.addEmitter(grav);

        // Consuming the message keeps Enemy from handling close_finish as well.
        msg.consume();
      }
    }
    if (!msg.isConsumed()) {
      super.handleMessage(msg);
    }
  }

  /**
   * A mismatched tag only posts an error; parsing still continues on a new Shutter. "base" and
   * "deserialize_action" each take the following token as their argument, and unknown tokens are
   * ignored.
   */
  public static com.dranotec.princess.collectibles.Shutter createNamed(final String name) {
    com.dranotec.princess.collectibles.Shutter shutter = null;
    final TagReader reader = new TagReader(name);
    if (!reader.getTag().equals("<Shutter>")) {
      final ErrorInfo info = ErrorInfo.create("data_cast_fail");
      info.setMessage(new StringBuilder().append(reader.getTag()).append(" =/= <Shutter>").toString());
      Message.post(null, Severity.ERROR, "data_cast_fail", info);
    }
    shutter = new Shutter();
    while (reader.hasNext()) {
      final String cmd = reader.next();
      if (cmd.equals("base")) {
        com.dranotec.princess.Enemy.readInto(reader.next(), shutter);
      } else if (cmd.equals("deserialize_action")) {
        shutter.deserialize("<Shutter>", reader.next());
      }
    }
    return shutter;
  }

  private static com.dranotec.princess.collectibles.Shutter readInto(final String name, final com.dranotec.princess.collectibles.Shutter obj) {
    com.dranotec.princess.collectibles.Shutter shutter = null;
    final TagReader reader = new TagReader(name);
    if (!reader.getTag().equals("<Shutter>")) {
      final ErrorInfo info = ErrorInfo.create("data_cast_fail");
      info.setMessage(new StringBuilder().append(reader.getTag()).append(" =/= <Shutter>").toString());
      Message.post(null, Severity.ERROR, "data_cast_fail", info);
    }
    shutter = new Shutter();
    while (reader.hasNext()) {
      final String cmd = reader.next();
      if (cmd.equals("base")) {
        com.dranotec.princess.Enemy.readInto(reader.next(), shutter);
      } else if (cmd.equals("deserialize_action")) {
        shutter.deserialize("<Shutter>", reader.next());
      }
    }
    return shutter;
  }

  @Override
  public final Copyable clone() {
    // The fresh target is named "shutter" by the constructor before copyInto runs.
    return copyInto(new Shutter());
  }

  @Override
  public final Copyable copyInto(Copyable obj) {
    // A null target is replaced by a new Shutter.
    if (obj == null) {
      obj = new Shutter();
    }
    // Casting before super.copyInto makes a target that is not a Shutter fail before any state is
    // copied.
    final Shutter copy = (Shutter)obj;
    super.copyInto(obj);
    return copy;
  }

  /**
   * This delegates to createNamed.
   */
  private static Enemy createEnemy(final String name) {
    return createNamed(name);
  }
} // end class Shutter
