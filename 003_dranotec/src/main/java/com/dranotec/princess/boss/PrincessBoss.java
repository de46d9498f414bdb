package com.dranotec.princess.boss;

import com.dranotec.drawable.Alarm;
import com.dranotec.drawable.AlarmEnd;
import com.dranotec.drawable.AlarmScope;
import com.dranotec.drawable.Assets;
import com.dranotec.drawable.Copyable;
import com.dranotec.drawable.DrawableObject;
import com.dranotec.drawable.Easing;
import com.dranotec.drawable.ErrorInfo;
import com.dranotec.drawable.Game;
import com.dranotec.drawable.Message;
import com.dranotec.drawable.Severity;
import com.dranotec.drawable.Sound;
import com.dranotec.drawable.TagReader;
import com.dranotec.drawable.Timer;
import com.dranotec.drawable.particles.ParticleEmitter;
import com.dranotec.drawable.particles.ParticleSystem;
import com.dranotec.princess.Enemy;

public final class PrincessBoss extends com.dranotec.princess.Enemy
{
  private boolean cutsceneActive;

  public PrincessBoss()
  {
    super("princess");
  }

  @Override
  public final void initialize()
  {
    if (this.initialized) return;

    // INITIALIZE THE BASE
    super.initialize();

    this.isCollidable = true;
    this.cutsceneActive = false;
  }

  private void getChildCount()
  {
    // LOAD AND PLAY THE BOSS MUSIC
    Sound.play(Sound.load("boss_bgm", Assets.get("sound/boss_bgm")));

    // PROCESS PARTICLE SYSTEMS
    float[] origin = this.location.getPosition();

    ParticleSystem psys = new ParticleSystem("sparkle_psys");
    psys.location.set(0, 0, this.location.getZ());
    Game.scene.add(psys);

    DrawableObject sparkle = DrawableObject.obtain("sparkle_part");
    sparkle.graphics.setImage(Assets.get("gfx/fx/smoke"));
    sparkle.color.set(97.0F, 106.0F, 66.0F, 1.0F);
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

    // DUMP THE REAL PRINCESS TO THE SCREEN
    // CREATE THE PRINCESS
    com.dranotec.princess.boss.PrincessBoss2 realPrincess = (com.dranotec.princess.boss.PrincessBoss2) ((com.dranotec.princess.boss.PrincessBoss2) Assets.get("dat/enemy/princess_boss").getItem(0)).clone();

    // MOVE THE PRINCESS
    realPrincess.location.set(
      this.location.getX(),
      this.location.getY(),
      this.location.getZ() 
    );

    // MATCH OUR SCALE
    realPrincess.scale.tweenTo(this.scale.getX(), this.scale.getY(),
      0.0F, Easing.CONSTANT);

    // DUMP THE PRINCESS TO THE SCREEN
    Game.scene.add(realPrincess);

    // START ITS ANIMATION
    realPrincess.graphics.animation.play();
    realPrincess.graphics.animation.frameRate = 12.0F;

    // START A TIMER BEFORE MOVING
    Timer startMovingTimer = new Timer("start_moving");
    startMovingTimer.setDuration(1.5F);
    realPrincess.addTimer(startMovingTimer);

    // PAN TO THE TARGET
    realPrincess.addAlarm(
      new Alarm(
        // ALARM NAME
        "start_moving",

        // CONTEXT
        new Message(realPrincess,
          Severity.GAME, "start_moving_timer_finish"
          ),

        // MESSAGE
        new Message(realPrincess, Severity.GAME,
          "location.tweenTo",
          new Object[]
          {
            this.location.getX(),
            Game.camera.location.getY(),
            this.location.getZ(),
            3.0F,
            Easing.CONSTANT
          }),

        // TYPE ARGUMENT
        AlarmScope.LOCAL
        ));

    // BEGIN FIGHTING
    realPrincess.addAlarm(
      new Alarm(
        // ALARM NAME
        "begin_fight",

        // CONTEXT
        new Message(realPrincess,
          Severity.GAME, 
          "reached_target_location"
          ),

        // MESSAGE
        new Message[]
        {
          new Message(realPrincess,
            Severity.GAME, 
            "begin_fight"),
          new Message(
            Game.scene.find("player"),
            Severity.GAME, "exit_cutscene")
        },

        // TYPE ARGUMENT
        AlarmScope.TARGET
        ));

    // COMMIT SUDOKU
    this.destroy();
    Game.scene.refresh();
  }

  @Override
  public final void handleMessage(Message msg)
  {
    if (msg.severity == Severity.GAME)
    {
      if (msg.name.equals("cutscene_move_6"))
      {
        this.scale.set(-1.0F, 1.0F);

        this.location.velocity.set(-100.0F, 0.0F);

        this.cutsceneActive = true;

        // WAIT A WHILE
        Timer moveTimer = new Timer("move");
        moveTimer.setDuration(4.0F);
        this.addTimer(moveTimer);

        // WAIT FOR IT
        Alarm nextMove = new Alarm(
          // ALARM NAME
          "next_move",

          // CONTEXT
          new Message(this, Severity.GAME,
            "move_timer_finish"),

          // MESSAGE
          new Message[]
          {
            new Message(moveTimer, Severity.GAME,
              "kill"),
            new Message(
              Game.scene.find("player"),
              Severity.GAME,
              "cutscene_move_7"),
            new Message(
              this,
              Severity.GAME,
              "cutscene_move_7")
          },

          // TYPE ARGUMENT
          AlarmScope.TARGET
          );
        nextMove.end = AlarmEnd.KILL;

        // REGISTER THE ALARM
        this.addAlarm(nextMove);

        // DIM THE SCREEN
        DrawableObject background = DrawableObject.obtain(
          "princess_cutscene_bg");
          background.graphics.setImage(Assets.get("gfx/pixel"));
          background.scale.set(2500, 1080);
          background.location.set(
            Game.camera.location.getX(),
            Game.camera.location.getY(),
            90.0F);
          background.color.set(0.0F, 0.0F, 0.0F, 0.0F);
        background.color.tweenTo(0.0F, 0.0F, 0.0F, 0.7F, 4.0F, Easing.CONSTANT);
        Game.scene.add(background);

        msg.consume();
      }
      else if (msg.name.equals("cutscene_move_7"))
      {
        this.location.velocity.set(0.0F, 0.0F);

        // REMOVE THE BACKGROUND
        DrawableObject background = Game.scene.find("princess_cutscene_bg");
        background.color.tweenTo(0.0F, 0.0F, 0.0F, 0.0F, 0.25F, Easing.CONSTANT);
        background.addAlarm(new Alarm("kill", 
          new Message(background,
            Severity.GAME,
            "reached_target_color"),
            new Message(background,
              Severity.GAME,
              "kill"),
              AlarmScope.LOCAL));

        // TINT THE OVERLAY, THEN STOP ITS STEPPING
        DrawableObject overlay = Game.scene.createOverlay(-1.0F);
        overlay.stepEnabled = true;
        overlay.color.tweenTo(1.0F, 0.5F, 0.5F, 1.0F, 0.25F, Easing.CONSTANT);
        overlay.addAlarm(new Alarm("disable_step", 
          new Message(overlay,
            Severity.GAME,
            "reached_target_color"),
            new Message(
              overlay,
              Severity.GAME,
              "set_step_enabled", 
              Boolean.valueOf(false)),
              AlarmScope.LOCAL));

        // AND DE-BREAK THE PRINCESS, LEAVING A BOSS IN HER PLACE
        // LOAD AND PLAY THE BOSS MUSIC
        Sound.play(Sound.load("boss_bgm", Assets.get("sound/boss_bgm")));

        // PROCESS PARTICLE SYSTEMS
        float[] origin = this.location.getPosition();

        ParticleSystem psys = new ParticleSystem("sparkle_psys");
        psys.location.set(0, 0, this.location.getZ());
        Game.scene.add(psys);

        DrawableObject sparkle = DrawableObject.obtain("sparkle_part");
        sparkle.graphics.setImage(Assets.get("gfx/fx/smoke"));
        sparkle.color.set(97.0F, 106.0F, 66.0F, 1.0F);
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

        // DUMP THE REAL PRINCESS TO THE SCREEN
        // CREATE THE PRINCESS
        com.dranotec.princess.boss.PrincessBoss2 realPrincess = (com.dranotec.princess.boss.PrincessBoss2) ((com.dranotec.princess.boss.PrincessBoss2) Assets.get("dat/enemy/princess_boss").getItem(0)).clone();

        // MOVE THE PRINCESS
        realPrincess.location.set(
          this.location.getX(),
          this.location.getY(),
          this.location.getZ() 
        );

        // MATCH OUR SCALE
        realPrincess.scale.tweenTo(this.scale.getX(), this.scale.getY(),
          0.0F, Easing.CONSTANT);

        // DUMP THE PRINCESS TO THE SCREEN
        Game.scene.add(realPrincess);

        // START ITS ANIMATION
        realPrincess.graphics.animation.play();
        realPrincess.graphics.animation.frameRate = 12.0F;

        // START A TIMER BEFORE MOVING
        Timer startMovingTimer = new Timer("start_moving");
        startMovingTimer.setDuration(1.5F);
        realPrincess.addTimer(startMovingTimer);

        // PAN TO THE TARGET
        realPrincess.addAlarm(
          new Alarm(
            // ALARM NAME
            "start_moving",

            // CONTEXT
            new Message(realPrincess,
              Severity.GAME, "start_moving_timer_finish"
              ),

            // MESSAGE
            new Message(realPrincess, Severity.GAME,
              "location.tweenTo",
              new Object[]
              {
                this.location.getX(),
                Game.camera.location.getY(),
                this.location.getZ(),
                3.0F,
                Easing.CONSTANT
              }),

            // TYPE ARGUMENT
            AlarmScope.LOCAL
            ));

        // BEGIN FIGHTING
        realPrincess.addAlarm(
          new Alarm(
            // ALARM NAME
            "begin_fight",

            // CONTEXT
            new Message(realPrincess,
              Severity.GAME, 
              "reached_target_location"
              ),

            // MESSAGE
            new Message[]
            {
              new Message(realPrincess,
                Severity.GAME, 
                "begin_fight"),
              new Message(
                Game.scene.find("player"),
                Severity.GAME, "exit_cutscene")
            },

            // TYPE ARGUMENT
            AlarmScope.TARGET
            ));

        // COMMIT SUDOKU
        this.destroy();
        Game.scene.refresh();

        msg.consume();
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
    if (!this.isVisible()) return;

    if (this.isCollidable && this.isVisible())
    {
      this.isCollidable = false;
    }

    if (this.cutsceneActive)
    {
      this.originOffsetY = 5.0F * 
        (0.5F + ((float) Math.sin(Game.time * 20.0F)));
    }

    super.update(dt);
  }

  public static PrincessBoss createNamed(String fileName)
  {
    PrincessBoss resourceObj = null;
    TagReader tr = new TagReader(fileName);
    if (!tr.getTag().equals("<Princess>"))
    {
      ErrorInfo fail = ErrorInfo.create("data_cast_fail");
      fail.setDetail(tr.getTag() + " =/= <Princess>");
      Message.post(
        null, Severity.ERROR, "data_cast_fail", fail);
    }

    resourceObj = new PrincessBoss();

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
        resourceObj.deserializeAction("<Princess>", tr.next());
      }
    }

    return resourceObj;
  }

  /**
   * Reads a new princess from the file.
   * @param fileName the file to read
   * @param resource ignored
   * @return a new princess
   */
  private static PrincessBoss deserializeInto(String fileName, PrincessBoss resource)
  {
    PrincessBoss resourceObj = null;
    TagReader tr = new TagReader(fileName);
    if (!tr.getTag().equals("<Princess>"))
    {
      ErrorInfo fail = ErrorInfo.create("data_cast_fail");
      fail.setDetail(tr.getTag() + " =/= <Princess>");
      Message.post(
        null, Severity.ERROR, "data_cast_fail", fail);
    }

    resourceObj = new PrincessBoss();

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
        resourceObj.deserializeAction("<Princess>", tr.next());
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
    return this.copyInto(new PrincessBoss());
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
      resource = new PrincessBoss();
    }

    PrincessBoss resourceObj = (PrincessBoss) resource;

    // COPY THE ENEMY DATA
    super.copyInto(resource);

    return resourceObj;
  }

  private static com.dranotec.princess.Enemy loadNamed(String fileName)
  {
    return createNamed(fileName);
  }
}
