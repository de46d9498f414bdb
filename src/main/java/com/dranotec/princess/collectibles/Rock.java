/*
 * Rock is an Enemy pinned at depth 100 that slides sideways when a collision message arrives from
 * a sender tagged "pusher". Each update() call attaches a new non-looping particle system to the
 * rock and stores its disabled dust emitter in moveEmitter. The first push with nonzero force
 * enables that emitter and plays a sound, and the next visible update(float) turns it off again.
 * handleMessage uses moveEmitter, so update() must run before any push message arrives.
 * createNamed builds rocks from tagged data read through TagReader.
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
import com.dranotec.drawable.CollisionEvent;
import com.dranotec.drawable.Vectors;
import com.dranotec.drawable.ErrorInfo;
import com.dranotec.drawable.particles.ParticleAffector;
import com.dranotec.drawable.particles.ParticleEmitter;
import com.dranotec.drawable.particles.ParticleSystem;
import com.dranotec.princess.Enemy;

public final class Rock extends Enemy {
  /**
   * Replaced by each update() call, so it always holds the newest emitter; it stays null until
   * update() has run once.
   */
  private ParticleEmitter moveEmitter = null;
  /**
   * Set by the first nonzero-force push and cleared by the next visible update(float), so the
   * emitter placement and the sound happen at most once per frame.
   */
  private boolean impactPlayed = false;

  private Rock(final String n) {
    super(n);
    isCollidable = true;
  }

  @Override
  public final void update() {
    // After disposal, nothing is updated and no more particle systems are attached.
    if (disposed) return;
    super.update();
    // The depth is forced back to 100 after super.update(), whatever the base update did to z.
    location.set(location.getX(), location.getY(), 100.0f);
    location.velocity.setAcceleration(0.0f, 3500.0f);
    final float[] pos = location.getPosition();

    // A new system is made and added as a child on every call rather than only once.
    final ParticleSystem sys = new ParticleSystem("rock_move_psys");
    sys.location.set(0.0f, 0.0f, location.getZ());
    sys.looping = false;
    addChild(sys);

    final DrawableObject sparkle = DrawableObject.obtain("sparkle_part");
    sparkle.graphics.setData(Assets.load("gfx/fx/smoke"));
    sparkle.color.set(143.0f, 102.0f, 84.0f, 1.0f);
    sparkle.scale.set(1.0f, 1.0f);
    sparkle.color.set(sparkle.color.r, sparkle.color.g, sparkle.color.b, 0.0f, 0.75f, Interpolation.CONSTANT);
    sparkle.rotation.angle.set(3.0f);
    sparkle.removeIfOffscreen = true;
    sparkle.isCollidable = true;
    sparkle.ignoresTransform = true;

    moveEmitter = new ParticleEmitter("move_gen", sparkle);
    moveEmitter.enabled = false;
    moveEmitter.sizeRange.set(1.0f);
    moveEmitter.sizeRange.setEnd(0.0f);
    moveEmitter.spawnRate = 20.0f;
    // With "low" particle_amount the spawn rate drops from 20 to 10.
    if(Game.settings.get("particle_amount").equals("low")) {
      moveEmitter.spawnRate = moveEmitter.spawnRate / 2.0f;
    }
    moveEmitter.looping = false;
    moveEmitter.lifeRange = 1.0f;
    moveEmitter.velocity.set(0.0f, -150.0f);
    moveEmitter.velocity.gravity = 0.8f;
    moveEmitter.lifetime = 3.0f;
    moveEmitter.absolute = false;
    moveEmitter.speed = 0.5f;
    moveEmitter.spread = 0.25f;
    // The emitter sits half a graphic height off the rock's y position; for example, pos (200,
    // 300) with height 64 gives (200, 332).
    moveEmitter.location.set(pos[0], pos[1] + graphics.getHeight() / 2, location.getZ());
    sys.addEmitter(moveEmitter);

    final ParticleAffector grav = new ParticleAffector("gravity", Vectors.create(0.0f, 0.0f));
    grav.velocity.setAcceleration(0.0f, 50.0f);
    sys.addEmitter(grav);
  }

  @Override
  public final void handleMessage(final Message msg) {
    // A message is handled here only if it has game severity, a non-null sender, is not local, has
    // "collision" anywhere in its type, and comes from a sender tagged "pusher".
    if ((msg.severity == Severity.GAME) &&
        (msg.sender != null) &&
        (!msg.isLocal()) &&
        (msg.type.indexOf("collision") != -1) &&
        (msg.sender.hasTag("pusher"))) {
      // The cast assumes that every such collision message carries a CollisionEvent; any other
      // payload throws ClassCastException.
      final CollisionEvent ce = (CollisionEvent)msg.data;
      ce.consume();
      // A zero-force contact still consumes the event but starts no dust and plays no sound.
      if (!impactPlayed && ce.getForce() != 0) {
        final float[] pos = location.getPosition();
        // The emitter is moved to the rock's current position because the rock may have moved
        // since update() placed it.
        moveEmitter.location.set(pos[0], pos[1] + graphics.getHeight() / 2, location.getZ());
        impactPlayed = true;
        moveEmitter.enabled = true;
        SoundPlayer.play(SoundPlayer.load("rock_move", Assets.load("sound/rock_move")));
      }
      // The rock moves along x by the force; for example, a force of -12 lowers x by 12.
      location.translate(ce.getForce(), 0.0f);
      msg.consume();
    }
    // Messages this class did not consume fall through to Enemy's handling.
    if (!msg.isConsumed()) {
      super.handleMessage(msg);
    }
  }

  @Override
  public final void update(final float dt) {
    // While the rock is invisible, the flag and the emitter keep their state until it becomes
    // visible again.
    if (!isVisible()) return;
    super.update(dt);
    if (impactPlayed) {
      impactPlayed = false;
      moveEmitter.enabled = false;
    }
  }

  /**
   * A tag other than "<Rock>" posts an error, but a rock is still built and returned. Each "base"
   * or "deserialize_action" command takes the next token as its argument, and other tokens are
   * skipped. The instance is always named "obj".
   */
  public static com.dranotec.princess.collectibles.Rock createNamed(final String name) {
    com.dranotec.princess.collectibles.Rock rock = null;
    final TagReader reader = new TagReader(name);
    if (!reader.getTag().equals("<Rock>")) {
      final ErrorInfo info = ErrorInfo.create("data_cast_fail");
      info.setMessage(new StringBuilder().append(reader.getTag()).append(" =/= <Rock>").toString());
      Message.post(null, Severity.ERROR, "data_cast_fail", info);
    }
    rock = new Rock("obj");
    while (reader.hasNext()) {
      final String cmd = reader.next();
      if (cmd.equals("base")) {
        com.dranotec.princess.Enemy.readInto(reader.next(), rock);
      } else if (cmd.equals("deserialize_action")) {
        rock.deserialize("<Rock>", reader.next());
      }
    }
    return rock;
  }

  private static com.dranotec.princess.collectibles.Rock readInto(final String name, final com.dranotec.princess.collectibles.Rock obj) {
    com.dranotec.princess.collectibles.Rock rock = null;
    final TagReader reader = new TagReader(name);
    if (!reader.getTag().equals("<Rock>")) {
      final ErrorInfo info = ErrorInfo.create("data_cast_fail");
      info.setMessage(new StringBuilder().append(reader.getTag()).append(" =/= <Rock>").toString());
      Message.post(null, Severity.ERROR, "data_cast_fail", info);
    }
    rock = new Rock("obj");
    while (reader.hasNext()) {
      final String cmd = reader.next();
      if (cmd.equals("base")) {
        com.dranotec.princess.Enemy.readInto(reader.next(), rock);
      } else if (cmd.equals("deserialize_action")) {
        rock.deserialize("<Rock>", reader.next());
      }
    }
    return rock;
  }

  @Override
  public final Copyable clone() {
    // Clone starts from a new Rock with the same name and lets copyInto fill in the inherited
    // state.
    return copyInto(new Rock(name));
  }

  @Override
  public final Copyable copyInto(Copyable obj) {
    // A null target gets a new Rock whose name string is a separate copy.
    if (obj == null) {
      obj = new Rock(new String(name));
    }
    // The cast runs before copying, so a target that is not a Rock fails before any fields are
    // written.
    final Rock copy = (Rock)obj;
    super.copyInto(obj);
    return copy;
  }

  /**
   * This delegates to createNamed.
   */
  private static Enemy createEnemy(final String name) {
    return createNamed(name);
  }
} // end class Rock
