package com.dranotec.princess.boss;

import com.dranotec.drawable.Alarm;
import com.dranotec.drawable.AlarmScope;
import com.dranotec.drawable.Assets;
import com.dranotec.drawable.Copyable;
import com.dranotec.drawable.DrawableObject;
import com.dranotec.drawable.Easing;
import com.dranotec.drawable.ErrorInfo;
import com.dranotec.drawable.Game;
import com.dranotec.drawable.Message;
import com.dranotec.drawable.RandomUtil;
import com.dranotec.drawable.Severity;
import com.dranotec.drawable.Sound;
import com.dranotec.drawable.TagReader;
import com.dranotec.drawable.Vector2;
import com.dranotec.drawable.particles.ParticleEmitter;
import com.dranotec.drawable.particles.ParticleSystem;
import com.dranotec.princess.Enemy;
import com.dranotec.princess.PlayerActor;
import com.dranotec.princess.collectibles.Coin;
import com.dranotec.princess.collectibles.Heart;

public final class BatEnemy extends Enemy
{
  private boolean batHit = false;

  private boolean panicking = false;

  /**
   * @return a copy of the bat template.
   */
  public static BatEnemy createFromTemplate()
  {
    return (BatEnemy) ((BatEnemy) Assets.get("dat/enemy/bat").getItem(0)).clone();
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

    this.isCollidable = true;

    // LISTEN FOR GAME MESSAGES
    Message.subscribe(this, Severity.GAME);
  }

  @Override
  public final void resetTransforms()
  {
    // LOAD AND PLAY THE DEATH SOUND
    Sound.play(Sound.load("enemy_die", Assets.get("sound/enemy_die")));

    // ANNOUNCE THE DEATH
    Message.send(new Message(this, Severity.GAME, "enemy_die"));

    if (!this.batHit)
    {
      // DECIDE WHETHER TO DROP A HEART OR A BUNCH OF COINS
      boolean dropCoins = ((float) Math.random()) < 0.7F;

      // IF THE PLAYER HAS FULL HEALTH, DROP COINS REGARDLESS
      if (PlayerActor.getChildCount().health.getCurrent() ==
        PlayerActor.getChildCount().health.getMax())
      {
        dropCoins = true;
      }

      // DROP THE COINS (OR THE HEART)
      if (dropCoins)
      {
        Coin  c;
        int   numCoins;

        // FIGURE OUT HOW MANY TO DROP
        numCoins = RandomUtil.randomInt(1, 2);

        // DROP THEM
        for(int i = 0; i < numCoins; i++)
        {
          // CREATE THE COIN
          c = Coin.getChildCount();

          // MOVE THE COIN TO THE BAT'S LOCATION
          c.location.set(this.location.getX(),
                                this.location.getY(),
                                this.location.getZ());

          // START THE COIN FLYING
          c.location.velocity.set(1000.0F * (RandomUtil.randomFloat() * 0.5F), -1000 + (RandomUtil.randomFloat() * 200.0F));

          // SHRINK THE COIN
          c.scale.set(0.0F, 0.0F);

          // TWEEN THE COIN TO ITS ORIGINAL SIZE
          c.scale.tweenTo(1.0F, 1.0F, 0.33F, Easing.CONSTANT);

          // PICK A RANDOM FRAME ON THE COIN IMAGE
          c.graphics.animation.setFrame(RandomUtil.randomInt(0, c.graphics.animation.getFrameCount()-1));

          // DUMP THE COIN TO THE SCREEN
          Game.scene.add(c);
        }
      }
      else
      {
        Heart h = Heart.getChildCount();

        // MOVE THE HEART TO THE BAT'S LOCATION
        h.location.set(this.location.getX(),
                             this.location.getY(),
                             this.location.getZ());

        // START THE HEART FLYING
        h.location.velocity.set(0.0F, -1000 + (RandomUtil.randomFloat() * 200.0F));

        // SHRINK THE HEART
        h.scale.set(0.0F, 0.0F);

        // TWEEN THE HEART TO ITS ORIGINAL SIZE
        h.scale.tweenTo(0.5F, 0.5F, 0.33F, Easing.CONSTANT);

        // DUMP THE HEART TO THE SCREEN
        Game.scene.add(h);
      }
    }

    // PROCESS PARTICLE SYSTEMS
    float[] origin = this.location.getPosition();

    ParticleSystem psys = new ParticleSystem("sparkle_psys");
    psys.location.set(0, 0, this.location.getZ());
    Game.scene.add(psys);

    DrawableObject sparkle = DrawableObject.obtain("sparkle_part");
    sparkle.graphics.setImage(Assets.get("gfx/fx/smoke"));
    sparkle.color.set(117.0F, 76.0F, 135.0F, 1.0F);
    sparkle.scale.set(2.0F, 2.0F);
    sparkle.scale.tweenTo(1.0F, 1.0F, 0.75F, Easing.CONSTANT);
    sparkle.color.tweenTo(
      sparkle.color.r,
      sparkle.color.g,
      sparkle.color.b,
      0.0F,
      0.75F,
      Easing.CONSTANT);
    sparkle.rotation.speed.set(3.0F);
    sparkle.removeIfOffscreen = true;
    sparkle.isCollidable = true;
    sparkle.ignoresTransform = true;

    ParticleEmitter gen = new ParticleEmitter("gen", sparkle);
      gen.spawnRange.setMin(0.0F);
      gen.spawnRange.setMax(0.0F);
      gen.emissionRate = 60.0F;
      if (Game.settings.get("particle_amount").equals("low"))
      {
        gen.emissionRate /= 2;
      }
      gen.oneShot = true;
      gen.duration = 1.0F;
      gen.particleVelocity.set(800.0F, 0.0F);
      gen.particleVelocity.spread = 0.89F;
      gen.randomDirection = true;
      gen.lifetime = 1.0F;
      gen.lifetimeVariance = 0.25F;
      gen.location.set(origin[0], origin[1], 
        this.location.getZ());
    psys.addEmitter(gen);

    super.resetTransforms();
  }

  @Override
  public final void handleMessage(Message msg)
  {
    if (msg.severity == Severity.GAME)
    {
      // KILL EVERYTHING
      if (msg.name.equals("kill_enemies"))
      {
        // NO MORE PANIC MUSIC
        this.panicking = true;

        // FADEOUT
        this.color.tweenTo(1.0F, 1.0F, 1.0F, 0.0F, 0.25F, Easing.CONSTANT);

        // INITIALIZE A KILL ALARM
        this.addAlarm(
          new Alarm(
            // THE ALARM NAME
            "force_kill",
            
            // CONTEXT
            new Message(this, Severity.GAME, 
              "reached_target_color"),
            
            // MESSAGE
            new Message(this, Severity.GAME, 
              "kill"),
            
            // TYPE LIFESPAN
            AlarmScope.LOCAL
            ));

        // CANCEL FURTHER HANDLING
        msg.cancel();

        // ONLY DESTROY IT RIGHT NOW IF IT'S NOT ON SCREEN
        if (!this.isVisible())
        {
          this.destroy();
        }
      }

      if (!msg.isCancelled())
      {
        // APPLY A CONTACT BOUNCE-BACK + DAMAGE
        if (msg.name.equals("enemy_cbb_collision"))
        {
          if (msg.sender != this && msg.sender instanceof Enemy)
          {
            Enemy stuck = (Enemy) msg.sender;

            if (stuck.alliance != this.alliance && !stuck.markEmbedded())
            {
              float factor = 1500.0F;

              if (this.location.getX() > stuck.location.getX())
              {
                // PUSH IT AWAY FROM THE BAT
                factor = -1500.0F;
              }

              stuck.location.velocity.set(factor, -500.0F);
              stuck.location.translate(0.0F, -30.0F);

              if (this.doesContactDamage)
              {
                // DAMAGE
                stuck.takeDamage(
                  this.contactDamageValue);
              }
            }

            // MARK HANDLED
            msg.consume();
          }
        }
        else if (msg.name.equals("bat_cbb_collision"))
        {
          // HIT BY A BAT; NO DROPS IF IT DIES NOW
          this.batHit = true;

          msg.consume();
        }
      }
    }

    if (!msg.isConsumed())
    {
      // RUN AS NORMAL
      super.handleMessage(msg);
    }
  }

  /**
   * @param dt delta time
   */
  @Override
  public final void update(float dt)
  {
    // ONLY ACT WHILE VISIBLE OR INVINCIBLE
    if (!this.isVisible() &&
      !hasComponent("CInvincibility")) return;

    if (!this.panicking)
    {
      PlayerActor.getChildCount().lastStage = Game.time;
      Message.send(new Message(this, Severity.GAME, "panic_music"));
    }

    // SLOW DOWN/SPEED UP
    if (this.graphics.animation.getFrame() == 0)
    {
      this.fixedWidth *= 0.7F;
    }
    else
    {
      this.fixedWidth += 2500.0F;
    }

    PlayerActor p = PlayerActor.getChildCount();

    if (!p.isEmbedded())
    {
      // VECTOR BETWEEN THE BAT AND THE PLAYER
      Vector2  diff = new Vector2(
        this.location.getX() - p.location.getX(),
        this.location.getY() - p.location.getY(), (byte) 0);

      // SIZE THE VECTOR TO THE CURRENT SPEED
      diff.negate();
      diff.normalize();
      diff.multiply(this.fixedWidth);

      // MOVE TOWARD THE PLAYER
      this.location.velocity.set(diff.getX() * dt,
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
      this.location.velocity.set(0.0F, 0.0F);
    }

    // ACTUALLY UPDATE
    super.update(dt);

    this.batHit = false;
  }

  public static BatEnemy createNamed(String fileName)
  {
    BatEnemy resourceObj = null;
    TagReader tr = new TagReader(fileName);
    if (!tr.getTag().equals("<Bat>"))
    {
      ErrorInfo fail = ErrorInfo.create("data_cast_fail");
      fail.setDetail(tr.getTag() + " =/= <Bat>");
      Message.post(
        null, Severity.ERROR, "data_cast_fail", fail);
    }

    resourceObj = new BatEnemy();

    String  name;
    while (tr.hasNext())
    {
      name = tr.next();
      if (name.equals("base"))
      {
        // LOAD INTO THIS, WHY NOT
        Enemy.loadBase(tr.next(), resourceObj);
      }
      else if (name.equals("deserialize_action"))
      {
        resourceObj.deserializeAction("<Bat>", tr.next());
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
    TagReader tr = new TagReader(fileName);
    if (!tr.getTag().equals("<Bat>"))
    {
      ErrorInfo fail = ErrorInfo.create("data_cast_fail");
      fail.setDetail(tr.getTag() + " =/= <Bat>");
      Message.post(
        null, Severity.ERROR, "data_cast_fail", fail);
    }

    resourceObj = new BatEnemy();

    String  name;
    while (tr.hasNext())
    {
      name = tr.next();
      if (name.equals("base"))
      {
        // LOAD INTO THIS, WHY NOT
        Enemy.loadBase(tr.next(), resourceObj);
      }
      else if (name.equals("deserialize_action"))
      {
        resourceObj.deserializeAction("<Bat>", tr.next());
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

  private static com.dranotec.princess.Enemy loadNamed(String fileName)
  {
    return createNamed(fileName);
  }
}
