/*
 * Runs a boss enemy that waits at rest, periodically rises, swoops sideways to the first player's
 * x position and then bounces back down to a fixed height. step drains attackTimer and starts the
 * rise. Each "reached_target_location" event moves the cycle on, with isReady and isAttacking
 * marking the phase: ready (resting), rising (both false) and swooping (isAttacking true). Hits
 * taken while vulnerable raise speedMultiplier, which shortens both the wait and the swoop. On
 * death the boss sprays particles and starts a three-second "credits" timer, and deserializeBoss
 * and copy build instances from tag data or from an existing boss.
 */
package com.dranotec.demonshymn.enemy;

import com.dranotec.actor.Actor;
import com.dranotec.actor.AttackData;
import com.dranotec.actor.Direction;
import com.dranotec.actor.InvincibilityEffect;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.core.Asset;
import com.dranotec.core.BoltColor;
import com.dranotec.core.Copyable;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Engine;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.EasingType;
import com.dranotec.core.MathUtils;
import com.dranotec.core.Scope;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.Timer;
import com.dranotec.core.Trigger;
import com.dranotec.demonshymn.Particle;
import com.dranotec.demonshymn.Player;

public final class Boss
  extends Actor
{
  private float attackInterval = 5f;
  /**
   * Starts full, so the first rise comes attackInterval seconds of scaled time after stepping
   * begins.
   */
  private float attackTimer = attackInterval;
  private boolean isAttacking = false;
  private boolean isReady = true;
  private boolean hitSoundPlayed = false;
  
  /** Generic scaler used for increasing attack speed. */
  private float speedMultiplier = 1.0f;

  private Boss (String nm)
  {
    super(nm);
  }

  private static Boss createFromAsset ()
  {
    // Returns a copy of the first item in the boss asset rather than that item itself; the cast
    // fails if that item is not a Boss.
    return (Boss) ((DrawableObject) Asset.load("dat/enemy/boss").getItem(0)).copy();
  }

  @Override
  public final void initialize ()
  {
    if (initialized) return;

    super.initialize();

    isEnabled = true;
    paused = false;
    isTouchable = false;
    // With stepping off, step returns at once and the attack cycle stays idle until other code
    // sets stepEnabled.
    stepEnabled = false;

    Event.register(this, EventType.GAME);
  }

  /**
   * Increase attack speed when taking damage, but only while
   * invincibility is not already active.
   */
  @Override
  public final void onCollision (final AttackData attack)
  {
    super.onCollision(attack);
    // Only add invincibility/increase speed while still alive and not invincible
    if (
      health.getValue() > 0f
        && !hasChildNamed("CInvincibility")
    )
    {
      // Only one effect is added per vulnerable window, because a present CInvincibility child
      // blocks further speed gains. Example: after four such hits speedMultiplier is 1.3, so the
      // 5-second wait lasts about 3.85 s and the swoop about 1.15 s.
      addChild(new InvincibilityEffect(1f));
      // Contact damage stays off until step finds no CInvincibility child and turns it back on.
      doDamageOnContact = false;
      speedMultiplier += 0.075f;
    }
  }

  @Override
  public final void onDestroyed ()
  {
    // particle fountain
    for (int i = 0; i < 40; ++i)
    {
      Particle po = new Particle("part",
        new BoltColor(217f, 211f, 213f, 1f),
        new BoltColor(42f, 28f, 50f, 1f));
      // Each particle starts at the boss's x/y with z fixed at 2000. Its y velocity is offset by
      // -250, the same direction the boss moves when it rises.
      po.location.set(location.getX(), location.getY(), 2000.f);
      po.boostTimer = 0f;
      po.location.velocity.setXY(
        250f * MathUtils.nextSignedFloat(),
        250f * MathUtils.nextSignedFloat() - 250f);
      po.slowsDown = false;
      Engine.stage.add(po);
    }

    // Start the credits after a short delay
    Timer timer = new Timer("credits");
    timer.setDuration(3f);
    Engine.getCurrentScene().addChild(timer);

    Event.dispatch(new Event(this, EventType.GAME, "object_die"));

    SoundPlayer.play2(SoundPlayer.create("explosion", Asset.load("snd/sfx/enemy_die")));
    super.onDestroyed();
  }

  @Override
  public final void handleEvent (Event e)
  {
    if (e.type == EventType.GAME)
    {
      if (e.message.equals("kill_enemies"))
      {
        // Fades alpha to zero over 0.25 s. The local trigger turns the resulting
        // "reached_target_color" event into "kill", so the boss dies when the fade ends.
        color.tweenTo(1.0f, 1.0f, 1.0f, 0.0f, 0.25f, EasingType.CONSTANT);
        addTrigger(new Trigger(
          "force_kill",
          new Event(this, EventType.GAME, "reached_target_color"),
          new Event(this, EventType.GAME, "kill"),
          Scope.LOCAL));
        e.markDirty();
        // An already invisible boss is killed right away instead of waiting for the fade trigger.
        if (!isVisible())
        {
          kill();
        }
      }
      if (!e.isThrown())
      {
        if (e.message.equals("collision"))
        {
          CollisionInfo anim = (CollisionInfo) e.data;
          // Only terrain boxes damp motion: each such collision keeps 95% of the x velocity and
          // leaves y untouched.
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
        if (e.message.equals("reached_target_location"))
        {
          // Reaching a target while ready does nothing. After the rise (not attacking) the boss
          // swoops, and after the swoop it drops back.
          if (!isReady)
          {
            if (!isAttacking)
            {
              // Swoop in to attack the player, fast!
              if (Player.instances.size() > 0)
              {
                Player player = (Player) Player.instances.get(0);
                // Keeps the current y, so the swoop is horizontal at the raised height; it lasts
                // 1.5 s at multiplier 1 and 1.0 s at 1.5. With no player, isAttacking stays false
                // and the boss stays in the rising phase.
                location.tweenTo(player.location.getX(),
                  location.getY(), location.getZ(),
                  1.5f/speedMultiplier, EasingType.HERMITE);
                isAttacking = true;
              }
            }
            else
            {
              // Drop back down to the resting height
              location.tweenTo(location.getX(),
                8f, location.getZ(),
                0.5f, EasingType.BOUNCEOUT);
              // Back to the ready phase; clearing hitSoundPlayed lets step play the crash once y
              // reaches 6 during the bounce to 8.
              isAttacking = false;
              isReady = true;
              hitSoundPlayed = false;
            }
          }
          // Cancelled in every phase, including when the boss was already ready.
          e.cancel();
        }
      }
    }

    // Events not consumed above fall through to the Actor handling.
    if (!e.isConsumed()) super.handleEvent(e);
  }

  private boolean unusedFlag;

  @Override
  public final void step (float delta)
  {
    if (!stepEnabled) return;
    // An invisible boss freezes unless invincibility is running.
    if (!isVisible() && !hasChildNamed("CInvincibility")) return;
    if (!hasChildNamed("CInvincibility")) doDamageOnContact = true;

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

    // Make sure we're facing the right way
    if (getDirection() == Direction.LEFT)
    {
      // A negative x scale mirrors the sprite for left facing.
      scale.set(-1f, 1f);
    }
    else
    {
      scale.set(1f, 1f);
    }
    
    // Rise up when the attack timer runs out
    attackTimer -= delta * speedMultiplier;
    // Example: at multiplier 2 the 5-second timer runs out after 2.5 s. The timer is reset before
    // the tween, and the rise moves 48 units toward negative y over 0.5 s.
    if (attackTimer <= 0f)
    {
      attackTimer = attackInterval;
      isAttacking = false;
      // Leaving the ready phase makes the next reached_target_location start a swoop.
      isReady = false;
      location.tweenTo(location.getX(),
        location.getY() - 48f, location.getZ(),
        0.5f, EasingType.EASEOUT);
    }
    
    // Do a thud once back near the resting height
    if (location.getY() >= 6f)
    {
      // The threshold 6 lies below the resting height 8, so the crash plays as the bounce comes
      // down. hitSoundPlayed blocks repeats until the next landing phase clears it.
      if (isReady && !hitSoundPlayed)
      {
        SoundPlayer.play2(SoundPlayer.create("hit", Asset.load("snd/sfx/crash")));
        hitSoundPlayed = true;
      }
    }

    super.step(delta);
  }

  private static Boss loadDefault (String name)
  {
    // The name argument is passed through as the tag data text.
    return deserializeBoss(name, null);
  }

  private static final String TAG = "<Boss>";

  public static Boss deserializeBoss (String s, Boss output)
  {
    TagDataReader reader = new TagDataReader(s);
    // A root tag other than <Boss> only posts a data_cast_fail error; parsing still continues into
    // the result.
    if (!reader.getRootTag().equals(TAG))
    {
      ErrorInfo err = ErrorInfo.forKey("data_cast_fail");
      err.addNote(reader.getRootTag()+" =/= "+TAG);
      Event.postWithData(null, EventType.ERROR, "data_cast_fail", err);
    }
    // A supplied output is filled in place; otherwise a new boss named "obj" is made.
    if (output == null) output = new Boss("obj");
    while (reader.hasNext())
    {
      // Each recognized key consumes the following token as its value; other tokens are read and
      // skipped.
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
    // Only inherited Actor state is transferred through copyInto, so the copy's timers and
    // speedMultiplier start at their field defaults.
    Boss obj = new Boss(name);
    copyInto(obj);
    return obj;
  }

  @Override
  public final Copyable copyInto (Copyable c)
  {
    if (c == null)
    {
      c = new Boss(new String(name));
    }
    // Passing a non-Boss throws ClassCastException.
    Boss obj = (Boss) c;
    super.copyInto(obj);
    return obj;
  }
  
  @Override
  public final Object clone ()
  {
    return copy();
  }
}
