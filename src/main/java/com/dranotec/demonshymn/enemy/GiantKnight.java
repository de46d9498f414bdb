/*
 * Drives a ground enemy that walks toward the first player and periodically stops to swing. step
 * ramps moveSpeed up to maxOffset, faces and moves toward the player, and counts attackTimer down;
 * at zero it sets isCharging and plays the "attack" animation. Animation events then call
 * fireAttack to spawn a short-lived hitbox and end the charge, after which the wait doubles. Hits
 * lower moveSpeed, possibly below zero, so a hurt knight backs off before it recovers. Death may
 * drop a Heart and sprays particles, and tag-data loading and copying work as in Boss.
 */
package com.dranotec.demonshymn.enemy;

import com.dranotec.actor.Actor;
import com.dranotec.actor.AimMode;
import com.dranotec.actor.AttackData;
import com.dranotec.actor.AttackHitbox;
import com.dranotec.actor.Direction;
import com.dranotec.actor.ShakeEffect;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.core.Asset;
import com.dranotec.core.BoltColor;
import com.dranotec.core.Copyable;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.Engine;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Limit;
import com.dranotec.core.MathUtils;
import com.dranotec.core.Scope;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.Trigger;
import com.dranotec.demonshymn.Particle;
import com.dranotec.demonshymn.Player;

public final class GiantKnight
  extends Actor
{
  private boolean unusedFlag;

  private float attackInterval = 3.0f;
  private float attackTimer = attackInterval;

  private boolean isCharging;

  private float maxOffset;

  private float elapsed;

  private GiantKnight (String nm)
  {
    super(nm);
    // These are set at construction, so every instance made by copy, copyInto or deserialization
    // has them even before initialize runs.
    isTouchable = true;
    addTag("pusher");
  }

  private static GiantKnight createFromAsset ()
  {
    return (GiantKnight) ((DrawableObject) Asset.load("dat/enemy/giant_knight").getItem(0)).copy();
  }

  @Override
  public final void initialize ()
  {
    if (initialized) return;

    super.initialize();
    // The limit is set before the value, so 8 lies inside the range when it is assigned.
    health.setLimit(Limit.of(0.0f, 8.0f));
    health.setValue(8.0f);

    // maxOffset is the top walking speed; starting moveSpeed there means the knight walks at full
    // speed right away.
    maxOffset = 5.0f;
    moveSpeed = 5.0f;

    // This is the same child velocity (0, 460) that onDestroyed gives the dropped Heart.
    location.velocity.setChildXY(0.0f, 460.0f);

    isEnabled = true;

    paused = false;

    isTouchable = true;

    Event.register(this, EventType.GAME);
  }

  @Override
  public final void onCollision (final AttackData attack)
  {
    // Slow down when hit
    if (attack.knockback != null) attack.knockback.damp(0.5f);
    // Example: at full speed 5, three hits leave -1, so the knight walks away from the player. The
    // floor is -5, and step regains 1 unit per second, so recovering from -5 to 5 takes 10 s.
    moveSpeed -= 2f;
    if (moveSpeed < -maxOffset) moveSpeed = -maxOffset;
    
    super.onCollision(attack);

    // dir is +1 when the attacker is left of the knight, so particles fly away from it. With power
    // 1 the x speed is 70 plus 100 times a random value.
    float dir = MathUtils.sign(location.getX()-attack.owner.location.getX());
    for (int i = 0; i < 2; ++i)
    {
      Particle po = new Particle("part",
        new BoltColor(255f, 0f, 0f, 1f),
        new BoltColor(128f, 0f, 0f, 1f));
      po.location.set(location.getX(), location.getY(), 2000.f);
      po.boostTimer = 0f;
      po.location.velocity.setXY(
        dir * 70f * attack.power + 100f * MathUtils.nextFloat(),
        50f * MathUtils.nextSignedFloat() - 50f);
      po.slowsDown = false;
      Engine.stage.add(po);
    }
  }

  @Override
  public final void onDestroyed ()
  {
    // Bonus: spawn a healing item if the player is hurt
    if (MathUtils.nextFloat() <= 0.75f &&
        Player.instances.size() > 0 &&
        ((Player) Player.instances.get(0)).health.getValue() <
          ((Player) Player.instances.get(0)).health.getMax())
    {
      com.dranotec.demonshymn.objects.Heart h =
        new com.dranotec.demonshymn.objects.Heart();
      h.location.set(location.getX(), location.getY(), location.getZ());
      // The Heart is launched at -50 y with the same child velocity as the knight itself.
      h.location.velocity.setXY(0f, -50f);
      h.location.velocity.setChildXY(0f, 460f);
      Engine.stage.add(h);
    }

    // particle fountain
    for (int i = 0; i < 15; ++i)
    {
      Particle po = new Particle("part",
        new BoltColor(255f, 0f, 0f, 1f),
        new BoltColor(128f, 0f, 0f, 1f));
      po.location.set(location.getX(), location.getY(), 2000.f);
      po.boostTimer = 0f;
      po.location.velocity.setXY(
        100f * MathUtils.nextSignedFloat(),
        100f * MathUtils.nextSignedFloat() - 50f);
      po.slowsDown = false;
      Engine.stage.add(po);
    }

    Event.dispatch(new Event(this, EventType.GAME, "object_die"));

    SoundPlayer.play2(SoundPlayer.create("explosion", Asset.load("snd/sfx/enemy_die")));
    super.onDestroyed();
  }

  private void fireAttack ()
  {
    // The camera shake lasts 0.5 s, the same lifetime as the hitbox.
    ShakeEffect instance = new ShakeEffect("cam_shake", 3.0f);
    instance.frozen = true;
    Event.attachLifeTimer(instance, 0.5f);
    Engine.mainCamera.addChild(instance);

    // The hitbox shares the knight's alliance and hits each target once (ignoreRepeatHits). It
    // stays active after a hit (not oneShot) and knocks back at 250 on both axes.
    AttackHitbox hitbox = new AttackHitbox("attack", this, null);
    hitbox.alliance = alliance;
    hitbox.attack.power = 1f;
    hitbox.ignoreRepeatHits = true;
    hitbox.oneShot = false;
    hitbox.endOnIdle = true;
    hitbox.isTouchable = true;
    hitbox.knockbackEnabled = true;
    hitbox.aimMode = AimMode.RELATIVE;
    hitbox.knockbackSpeed = new float[] { 250f, 250f };

    // Starts at the knight's origin and slides to x 12 over its 0.5 s life, easing out.
    hitbox.location.set(0f, 0f, 10f);
    hitbox.location.tweenTo(12f, 0f, 10f, 0.5f, EasingType.EXPOOUT);

    hitbox.addAttackOverride((DrawableObject) this);
    hitbox.setSize(16f, 24f);

    embed(hitbox);
    Event.attachLifeTimer(hitbox, 0.5f);
  }

  @Override
  public final void handleEvent (Event e)
  {
    if (e.type == EventType.GAME)
    {
      if (e.message.equals("kill_enemies"))
      {
        color.tweenTo(1.0f, 1.0f, 1.0f, 0.0f, 0.25f, EasingType.CONSTANT);
        addTrigger(new Trigger(
          "force_kill",
          new Event(this, EventType.GAME, "reached_target_color"),
          new Event(this, EventType.GAME, "kill"),
          Scope.LOCAL));
        e.markDirty();
        if (!isVisible())
        {
          kill();
        }
      }
      if (!e.isThrown())
      {
        if (e.message.equals("animation_stop"))
        {
          // Only ends a charge; a stop while not charging is left for the base handler.
          if (isCharging)
          {
            isCharging = false;
            graphics.playAnimation("default");
            graphics.currentSprite.setFrame(0);
            // Overrides the reset done in step: after a swing the next one comes after 6 s, while
            // the first one comes after 3 s.
            attackTimer = attackInterval * 2.0f;
            e.cancel();
          }
        }
        else if (e.message.equals("animation_frame_attack"))
        {
          // fireAttack runs when the animation reports its attack frame, not on a timer.
          fireAttack();
          e.cancel();
        }
        else if (e.message.equals("collision"))
        {
          CollisionInfo anim = (CollisionInfo) e.data;
          if (anim.secondBox.name.equals("terrain_cbb"))
          {
            // Slowdown X when collide with wall
            location.velocity.setXY(0.95f * location.velocity.velocityX,
                                    location.velocity.velocityY);
          }
        }
        else if (e.message.equals("enemy_cbb_collision"))
        {
          // No response to enemy collisions
        }
      }
    }

    if (!e.isConsumed()) super.handleEvent(e);
  }

  @Override
  public final void step (float delta)
  {
    if (!stepEnabled) return;
    // An invisible knight freezes unless invincibility is running.
    if (!isVisible() && !hasChildNamed("CInvincibility")) return;

    if (!isCharging)
    {
      if (moveSpeed < maxOffset)
      {
        // Speed rises by 1 per second until it reaches maxOffset; a value just under 5 can
        // overshoot slightly in one frame.
        moveSpeed += delta;
      }
      // Animation speed follows walking speed: 10 at full speed 5, 0 when stopped, and negative
      // while moveSpeed is negative.
      graphics.currentSprite.playSpeed = 10f * moveSpeed / maxOffset;

      // Face the player
      if (Player.instances.size() > 0)
      {
        Player player = (Player) Player.instances.get(0);
        if (player.location.getX() < location.getX())
        {
          setDirection(Direction.LEFT);
        }
        else
        {
          setDirection(Direction.RIGHT);
        }
      }
    }

    // Make sure we're facing the right way
    float dir = 1f;
    // Facing is not updated during a charge, so the swing keeps the direction the knight faced
    // when it started.
    if (getDirection() == Direction.LEFT)
    {
      dir = -1f;
      scale.set(-1f, 1f);
    }
    else
    {
      scale.set(1f, 1f);
    }

    // Move!
    if (!isCharging)
    {
      // Multiplies by dir; a negative moveSpeed moves the knight away from its facing direction.
      location.translate(dir * moveSpeed * delta, 0f);
    }

    if (!isCharging)
    {
      // The countdown pauses during a charge.
      attackTimer -= delta;
      if (attackTimer <= 0f)
      {
        attackTimer = attackInterval;
        isCharging = true;
        graphics.playAnimation("attack");
        graphics.currentSprite.setFrame(0);
        // This resets the speed ramp, so after the swing the knight accelerates again from 0.
        moveSpeed = 0f;
      }
    }

    super.step(delta);
  }

  private static GiantKnight loadDefault (String name)
  {
    // The name argument is parsed as tag data text.
    return deserializeGiantKnight(name, null);
  }

  private static final String TAG = "<GiantKnight>";

  public static GiantKnight deserializeGiantKnight (String s, GiantKnight output)
  {
    TagDataReader reader = new TagDataReader(s);
    // A root tag mismatch only posts an error; parsing still continues.
    if (!reader.getRootTag().equals(TAG))
    {
      ErrorInfo err = ErrorInfo.forKey("data_cast_fail");
      err.addNote(reader.getRootTag()+" =/= "+TAG);
      Event.postWithData(null, EventType.ERROR, "data_cast_fail", err);
    }
    if (output == null) output = new GiantKnight("obj");
    while (reader.hasNext())
    {
      String next=reader.next();
      if (next.equals("base"))
      {
        Actor.load(reader.next(), output);
      }
      else if (next.equals("deserialize_action"))
      {
        output.addDeserializeAction(TAG, reader.next());
      }
    }
    return output;
  }
  
  @Override
  public final Copyable copy ()
  {
    // Only Actor state is transferred, so timers, charge state and maxOffset keep their field
    // defaults in the copy.
    GiantKnight obj = new GiantKnight(name);
    copyInto(obj);
    return obj;
  }

  @Override
  public final Copyable copyInto (Copyable c)
  {
    if (c == null)
    {
      c = new GiantKnight(new String(name));
    }
    // Passing a non-GiantKnight throws ClassCastException.
    GiantKnight obj = (GiantKnight) c;
    super.copyInto(obj);
    return obj;
  }
  
  @Override
  public final Object clone ()
  {
    return copy();
  }
}
