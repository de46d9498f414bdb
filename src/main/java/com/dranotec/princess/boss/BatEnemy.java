package com.dranotec.princess.boss;

import com.dranotec.core.Trigger;
import com.dranotec.core.Scope;
import com.dranotec.core.Asset;
import com.dranotec.core.Copyable;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Engine;
import com.dranotec.core.Event;
import com.dranotec.core.MathUtils;
import com.dranotec.core.EventType;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.Vector32;
import com.dranotec.particle.Generator;
import com.dranotec.particle.ParticleSystem;
import com.dranotec.actor.Actor;
import com.dranotec.princess.PlayerActor;
import com.dranotec.heli_robo.objects.Coin;
import com.dranotec.heli_robo.objects.Heart;

public final class BatEnemy extends Actor
{
  private boolean batHit = false;

  private boolean panicking = false;

  /**
   * @return a copy of the bat template.
   */
  public static BatEnemy createFromTemplate()
  {
    return (BatEnemy) ((BatEnemy) Asset.load("dat/enemy/bat").getItem(0)).clone();
  }

  private BatEnemy()
  {
    super("bat");
  }

  @Override
  public final void initialize()
  {
    if (this.initialized) return;

    // INITIALIZE THE BASE
    super.initialize();

    this.isCullingEnabled = true;

    // LISTEN FOR GAME MESSAGES
    Event.register(this, EventType.GAME);
  }

  @Override
  public final void onDestroyed()
  {
    // LOAD AND PLAY THE DEATH SOUND
    SoundPlayer.play2(SoundPlayer.create("enemy_die", Asset.load("sound/enemy_die")));

    // ANNOUNCE THE DEATH
    Event.dispatch(new Event(this, EventType.GAME, "enemy_die"));

    if (!this.batHit)
    {
      // DECIDE WHETHER TO DROP A HEART OR A BUNCH OF COINS
      boolean dropCoins = ((float) Math.random()) < 0.7F;

      // IF THE PLAYER HAS FULL HEALTH, DROP COINS REGARDLESS
      if (PlayerActor.getInstance().health.getValue() ==
        PlayerActor.getInstance().health.getMax())
      {
        dropCoins = true;
      }

      // DROP THE COINS (OR THE HEART)
      if (dropCoins)
      {
        Coin  c;
        int   numCoins;

        // FIGURE OUT HOW MANY TO DROP
        numCoins = MathUtils.nextInt(1, 2);

        // DROP THEM
        for(int i = 0; i < numCoins; i++)
        {
          // CREATE THE COIN
          c = Coin.createFromTemplate();

          // MOVE THE COIN TO THE BAT'S LOCATION
          c.location.set(this.location.getX(),
                                this.location.getY(),
                                this.location.getZ());

          // START THE COIN FLYING
          c.location.velocity.setXY(1000.0F * (MathUtils.nextFloat() * 0.5F), -1000 + (MathUtils.nextFloat() * 200.0F));

          // SHRINK THE COIN
          c.scale.set(0.0F, 0.0F);

          // TWEEN THE COIN TO ITS ORIGINAL SIZE
          c.scale.tweenTo(1.0F, 1.0F, 0.33F, EasingType.CONSTANT);

          // PICK A RANDOM FRAME ON THE COIN IMAGE
          c.graphics.currentSprite.setFrame(MathUtils.nextInt(0, c.graphics.currentSprite.getFrameCount()-1));

          // DUMP THE COIN TO THE SCREEN
          Engine.stage.add(c);
        }
      }
      else
      {
        Heart h = Heart.createFromTemplate();

        // MOVE THE HEART TO THE BAT'S LOCATION
        h.location.set(this.location.getX(),
                             this.location.getY(),
                             this.location.getZ());

        // START THE HEART FLYING
        h.location.velocity.setXY(0.0F, -1000 + (MathUtils.nextFloat() * 200.0F));

        // SHRINK THE HEART
        h.scale.set(0.0F, 0.0F);

        // TWEEN THE HEART TO ITS ORIGINAL SIZE
        h.scale.tweenTo(0.5F, 0.5F, 0.33F, EasingType.CONSTANT);

        // DUMP THE HEART TO THE SCREEN
        Engine.stage.add(h);
      }
    }

    // PROCESS PARTICLE SYSTEMS
    float[] origin = this.location.getPosition();

    ParticleSystem psys = new ParticleSystem("sparkle_psys");
    psys.location.set(0, 0, this.location.getZ());
    Engine.stage.add(psys);

    DrawableObject sparkle = DrawableObject.obtain("sparkle_part");
    sparkle.graphics.setAsset(Asset.load("gfx/fx/smoke"));
    sparkle.color.setColor(117.0F, 76.0F, 135.0F, 1.0F);
    sparkle.scale.set(2.0F, 2.0F);
    sparkle.scale.tweenTo(1.0F, 1.0F, 0.75F, EasingType.CONSTANT);
    sparkle.color.tweenTo(
      sparkle.color.red,
      sparkle.color.green,
      sparkle.color.blue,
      0.0F,
      0.75F,
      EasingType.CONSTANT);
    sparkle.rotation.velocity.setX(3.0F);
    sparkle.removeIfOffscreen = true;
    sparkle.isCullingEnabled = true;
    sparkle.boundsLocked = true;

    Generator gen = new Generator("gen", sparkle);
      gen.life.setValue(0.0F);
      gen.life.setDelta(0.0F);
      gen.amount = 60.0F;
      if (Engine.settings.getAttribute("particle_amount").equals("low"))
      {
        gen.amount /= 2;
      }
      gen.isInstant = true;
      gen.particleLife = 1.0F;
      gen.initialVelocity.setXY(800.0F, 0.0F);
      gen.initialVelocity.decay = 0.89F;
      gen.useEvenSpread = true;
      gen.randomizeDirection = 1.0F;
      gen.randomizeInitialVelocity = 0.25F;
      gen.location.set(origin[0], origin[1], 
        this.location.getZ());
    psys.addObject(gen);

    super.onDestroyed();
  }

  @Override
  public final void handleEvent(Event msg)
  {
    if (msg.type == EventType.GAME)
    {
      // KILL EVERYTHING
      if (msg.message.equals("kill_enemies"))
      {
        // NO MORE PANIC MUSIC
        this.panicking = true;

        // FADEOUT
        this.color.tweenTo(1.0F, 1.0F, 1.0F, 0.0F, 0.25F, EasingType.CONSTANT);

        // INITIALIZE A KILL ALARM
        this.addTrigger(
          new Trigger(
            // THE ALARM NAME
            "force_kill",
            
            // CONTEXT
            new Event(this, EventType.GAME, 
              "reached_target_color"),
            
            // MESSAGE
            new Event(this, EventType.GAME, 
              "kill"),
            
            // TYPE LIFESPAN
            Scope.LOCAL
            ));

        // CANCEL FURTHER HANDLING
        msg.cancel();

        // ONLY DESTROY IT RIGHT NOW IF IT'S NOT ON SCREEN
        if (!this.isVisible())
        {
          this.kill();
        }
      }

      if (!msg.isConsumed())
      {
        // APPLY A CONTACT BOUNCE-BACK + DAMAGE
        if (msg.message.equals("enemy_cbb_collision"))
        {
          if (msg.source != this && msg.source instanceof Actor)
          {
            Actor stuck = (Actor) msg.source;

            if (stuck.alliance != this.alliance && !stuck.isInvincible())
            {
              float factor = 1500.0F;

              if (this.location.getX() > stuck.location.getX())
              {
                // PUSH IT AWAY FROM THE BAT
                factor = -1500.0F;
              }

              stuck.location.velocity.setXY(factor, -500.0F);
              stuck.location.translate(0.0F, -30.0F);

              if (this.doDamageOnContact)
              {
                // DAMAGE
                stuck.takeDamage(
                  this.contactDamage);
              }
            }

            // MARK HANDLED
            msg.cancel();
          }
        }
        else if (msg.message.equals("bat_cbb_collision"))
        {
          // HIT BY A BAT; NO DROPS IF IT DIES NOW
          this.batHit = true;

          msg.cancel();
        }
      }
    }

    if (!msg.isConsumed())
    {
      // RUN AS NORMAL
      super.handleEvent(msg);
    }
  }

  /**
   * @param dt delta time
   */
  @Override
  public final void step(float dt)
  {
    // ONLY ACT WHILE VISIBLE OR INVINCIBLE
    if (!this.isVisible() &&
      !hasChildNamed("CInvincibility")) return;

    if (!this.panicking)
    {
      PlayerActor.getInstance().lastStage = Engine.getDrawFrames();
      Event.dispatch(new Event(this, EventType.GAME, "panic_music"));
    }

    // SLOW DOWN/SPEED UP
    if (this.graphics.currentSprite.getCurrentFrameIndex() == 0)
    {
      this.moveSpeed *= 0.7F;
    }
    else
    {
      this.moveSpeed += 2500.0F;
    }

    PlayerActor p = PlayerActor.getInstance();

    if (!p.isDead())
    {
      // VECTOR BETWEEN THE BAT AND THE PLAYER
      Vector32  diff = new Vector32(
        this.location.getX() - p.location.getX(),
        this.location.getY() - p.location.getY(), (byte) 0);

      // SIZE THE VECTOR TO THE CURRENT SPEED
      diff.negate();
      diff.normalize();
      diff.scale(this.moveSpeed);

      // MOVE TOWARD THE PLAYER
      this.location.velocity.setXY(diff.getX() * dt,
        diff.getY() * dt);

      // FACE THE DIRECTION OF MOVEMENT
      if (diff.getX() < 0)
      {
        this.scale.set(-1.0F, 1.0F);
      }
      else
      {
        this.scale.set(1.0F, 1.0F);
      }
    }
    else
    {
      // DON'T MOVE ANYWHERE
      this.location.velocity.setXY(0.0F, 0.0F);
    }

    // ACTUALLY UPDATE
    super.step(dt);

    this.batHit = false;
  }

  public static BatEnemy createNamed(String fileName)
  {
    BatEnemy resourceObj = null;
    TagDataReader tr = new TagDataReader(fileName);
    if (!tr.getRootTag().equals("<Bat>"))
    {
      ErrorInfo fail = ErrorInfo.forKey("data_cast_fail");
      fail.addNote(tr.getRootTag() + " =/= <Bat>");
      Event.postWithData(
        null, EventType.ERROR, "data_cast_fail", fail);
    }

    resourceObj = new BatEnemy();

    String  name;
    while (tr.hasNext())
    {
      name = tr.next();
      if (name.equals("base"))
      {
        // LOAD INTO THIS, WHY NOT
        Actor.load(tr.next(), resourceObj);
      }
      else if (name.equals("deserialize_action"))
      {
        resourceObj.addDeserializeAction("<Bat>", tr.next());
      }
    }

    return resourceObj;
  }

  /**
   * Reads a new bat from the file.
   * @param fileName the file to read
   * @param resource ignored
   * @return a new bat
   */
  private static BatEnemy deserializeInto(String fileName, BatEnemy resource)
  {
    BatEnemy resourceObj = null;
    TagDataReader tr = new TagDataReader(fileName);
    if (!tr.getRootTag().equals("<Bat>"))
    {
      ErrorInfo fail = ErrorInfo.forKey("data_cast_fail");
      fail.addNote(tr.getRootTag() + " =/= <Bat>");
      Event.postWithData(
        null, EventType.ERROR, "data_cast_fail", fail);
    }

    resourceObj = new BatEnemy();

    String  name;
    while (tr.hasNext())
    {
      name = tr.next();
      if (name.equals("base"))
      {
        // LOAD INTO THIS, WHY NOT
        Actor.load(tr.next(), resourceObj);
      }
      else if (name.equals("deserialize_action"))
      {
        resourceObj.addDeserializeAction("<Bat>", tr.next());
      }
    }

    return resourceObj;
  }

  /**
   * @return a clone of this object.
   */
  @Override
  public final Copyable clone()
  {
    return this.copyInto(new BatEnemy());
  }

  /**
   * Copies the information of this object into the passed in object.
   * @param resource the object to copy the information into.
   * @return resource.
   */
  @Override
  public final Copyable copyInto(Copyable resource)
  {
    if (resource == null)
    {
      resource = new BatEnemy();
    }

    BatEnemy resourceObj = (BatEnemy) resource;

    // COPY THE ENEMY DATA
    super.copyInto(resource);

    return resourceObj;
  }

  private static com.dranotec.actor.Actor loadNamed(String fileName)
  {
    return createNamed(fileName);
  }
}
