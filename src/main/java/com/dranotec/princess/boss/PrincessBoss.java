/*
 * Stands in for the princess before her boss fight and drives a two-step cutscene through game
 * events. On "cutscene_move_6" it walks left with a bob, dims the screen and starts a 4-second
 * timer whose trigger sends "cutscene_move_7" to the player and to itself. On "cutscene_move_7" it
 * clears the dimming, tints a layer, plays boss music, bursts particles and spawns a PrincessBoss2
 * clone at its own spot, then kills itself. The clone waits 1.5 seconds, tweens to the camera's
 * height, then begins the fight and tells the player to exit the cutscene. createNamed builds an
 * instance from a "<Princess>" tag file, and clone/copyInto copy only the base Actor data.
 */
package com.dranotec.princess.boss;

import com.dranotec.core.Trigger;
import com.dranotec.core.FinishPolicy;
import com.dranotec.core.Scope;
import com.dranotec.core.Asset;
import com.dranotec.core.Copyable;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Engine;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.Timer;
import com.dranotec.particle.Generator;
import com.dranotec.particle.ParticleSystem;
import com.dranotec.actor.Actor;

public final class PrincessBoss extends com.dranotec.actor.Actor
{
  /**
   * Set true only by "cutscene_move_6"; while true, step bobs the sprite vertically. copyInto does
   * not copy it, so a clone starts with false.
   */
  private boolean cutsceneActive;

  public PrincessBoss()
  {
    super("princess");
  }

  @Override
  public final void initialize()
  {
    // The initialized guard makes repeat calls no-ops, so cutsceneActive is reset only on the
    // first call.
    if (this.initialized) return;

    // INITIALIZE THE BASE
    super.initialize();

    // Culling starts on; step switches it off on the first visible frame.
    this.isCullingEnabled = true;
    this.cutsceneActive = false;
  }

  /**
   * Runs the same spawn sequence as the second half of "cutscene_move_7" (music, particle burst,
   * PrincessBoss2 with its two triggers, self-kill), without the backdrop and overlay steps.
   */
  private void transformIntoBoss()
  {
    // LOAD AND PLAY THE BOSS MUSIC
    SoundPlayer.play2(SoundPlayer.create("boss_bgm", Asset.load("sound/boss_bgm")));

    // PROCESS PARTICLE SYSTEMS
    float[] origin = this.location.getPosition();

    // The system sits at x and y of 0 with this actor's depth, while the generator below carries
    // the princess's x and y, so the burst appears where she stands.
    ParticleSystem psys = new ParticleSystem("sparkle_psys");
    psys.location.set(0, 0, this.location.getZ());
    Engine.stage.add(psys);

    DrawableObject sparkle = DrawableObject.obtain("sparkle_part");
    sparkle.graphics.setAsset(Asset.load("gfx/fx/smoke"));
    // Alpha starts at 1.0 and tweens to 0 over 0.75 seconds, the same time as the scale tween from
    // 2 to 1, so each particle shrinks and fades together.
    sparkle.color.setColor(97.0F, 106.0F, 66.0F, 1.0F);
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
      // 60 particles, halved to 30 when the "particle_amount" setting is "low".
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
      // Uses the position captured in origin before this actor is killed below.
      gen.location.set(origin[0], origin[1], 
        this.location.getZ());
    psys.addObject(gen);

    // DUMP THE REAL PRINCESS TO THE SCREEN
    // CREATE THE PRINCESS
    com.dranotec.princess.boss.PrincessBoss2 realPrincess = (com.dranotec.princess.boss.PrincessBoss2) ((com.dranotec.princess.boss.PrincessBoss2) Asset.load("dat/enemy/princess_boss").getItem(0)).clone();

    // MOVE THE PRINCESS
    realPrincess.location.set(
      this.location.getX(),
      this.location.getY(),
      this.location.getZ() 
    );

    // MATCH OUR SCALE
    realPrincess.scale.tweenTo(this.scale.getX(), this.scale.getY(),
      0.0F, EasingType.CONSTANT);

    // DUMP THE PRINCESS TO THE SCREEN
    Engine.stage.add(realPrincess);

    // START ITS ANIMATION
    realPrincess.graphics.currentSprite.play();
    // Speed is set right after play() starts the clone's animation.
    realPrincess.graphics.currentSprite.playSpeed = 12.0F;

    // START A TIMER BEFORE MOVING
    Timer startMovingTimer = new Timer("start_moving");
    // The "start_moving" timer pairs with the trigger waiting for "start_moving_timer_finish",
    // just as the "move" timer pairs with "move_timer_finish".
    startMovingTimer.setDuration(1.5F);
    // Attached to the clone, not to this actor, so the timer keeps running after this actor is
    // killed.
    realPrincess.addChild(startMovingTimer);

    // PAN TO THE TARGET
    realPrincess.addTrigger(
      new Trigger(
        // ALARM NAME
        "start_moving",

        // CONTEXT
        new Event(realPrincess,
          EventType.GAME, "start_moving_timer_finish"
          ),

        // MESSAGE
        new Event(realPrincess, EventType.GAME,
          "location.tweenTo",
          new Object[]
          {
            this.location.getX(),
            Engine.mainCamera.location.getY(),
            this.location.getZ(),
            3.0F,
            EasingType.CONSTANT
          }),

        // TYPE ARGUMENT
        Scope.LOCAL
        ));

    // BEGIN FIGHTING
    realPrincess.addTrigger(
      new Trigger(
        // ALARM NAME
        "begin_fight",

        // CONTEXT
        new Event(realPrincess,
          EventType.GAME, 
          "reached_target_location"
          ),

        // MESSAGE
        new Event[]
        {
          new Event(realPrincess,
            EventType.GAME, 
            "begin_fight"),
          new Event(
            Engine.stage.find("player"),
            EventType.GAME, "exit_cutscene")
        },

        // TYPE ARGUMENT
        Scope.TARGET
        ));

    // COMMIT SUDOKU
    this.kill();
    // The stage queues are flushed right away, after this actor's kill and the clone's add, rather
    // than at a later point.
    Engine.stage.flushQueues();
  }

  @Override
  public final void handleEvent(Event msg)
  {
    // Only GAME messages can start a cutscene step; every other message goes straight to the base
    // handler.
    if (msg.type == EventType.GAME)
    {
      if (msg.message.equals("cutscene_move_6"))
      {
        // Scale x of -1 mirrors the sprite to face left, matching the leftward velocity of 100 set
        // next.
        this.scale.set(-1.0F, 1.0F);

        this.location.velocity.setXY(-100.0F, 0.0F);

        // Turns on the bob in step for the rest of this actor's life.
        this.cutsceneActive = true;

        // WAIT A WHILE
        Timer moveTimer = new Timer("move");
        // Four seconds, the same as the backdrop's fade-in, so the screen is fully dimmed when
        // "cutscene_move_7" arrives.
        moveTimer.setDuration(4.0F);
        this.addChild(moveTimer);

        // WAIT FOR IT
        Trigger nextMove = new Trigger(
          // ALARM NAME
          "next_move",

          // CONTEXT
          new Event(this, EventType.GAME,
            "move_timer_finish"),

          // MESSAGE
          new Event[]
          {
            new Event(moveTimer, EventType.GAME,
              "kill"),
            new Event(
              Engine.stage.find("player"),
              EventType.GAME,
              "cutscene_move_7"),
            new Event(
              this,
              EventType.GAME,
              "cutscene_move_7")
          },

          // TYPE ARGUMENT
          Scope.TARGET
          );
        // KILL finish policy on a one-shot cutscene trigger; its message list also kills the move
        // timer.
        nextMove.finishPolicy = FinishPolicy.KILL;

        // REGISTER THE ALARM
        this.addTrigger(nextMove);

        // DIM THE SCREEN
        DrawableObject background = DrawableObject.obtain(
          "princess_cutscene_bg");
          // A single-pixel image scaled to 2500 by 1080 and centred on the camera covers the view;
          // depth 90 sets its draw order against the actors.
          background.graphics.setAsset(Asset.load("gfx/pixel"));
          background.scale.set(2500, 1080);
          background.location.set(
            Engine.mainCamera.location.getX(),
            Engine.mainCamera.location.getY(),
            90.0F);
          // Starts fully transparent and tweens to alpha 0.7 over 4 seconds.
          background.color.setColor(0.0F, 0.0F, 0.0F, 0.0F);
        background.color.tweenTo(0.0F, 0.0F, 0.0F, 0.7F, 4.0F, EasingType.CONSTANT);
        Engine.stage.add(background);

        // Cancelling marks the message consumed, so the check at the end of this method skips the
        // base handler.
        msg.cancel();
      }
      else if (msg.message.equals("cutscene_move_7"))
      {
        // Halts the leftward walk started in "cutscene_move_6".
        this.location.velocity.setXY(0.0F, 0.0F);

        // REMOVE THE BACKGROUND
        DrawableObject background = Engine.stage.find("princess_cutscene_bg");
        // Fades the backdrop out over 0.25 seconds; the local trigger kills it once it reaches
        // that target colour. find must return the backdrop added in "cutscene_move_6", so that
        // step has to run first.
        background.color.tweenTo(0.0F, 0.0F, 0.0F, 0.0F, 0.25F, EasingType.CONSTANT);
        background.addTrigger(new Trigger("kill", 
          new Event(background,
            EventType.GAME,
            "reached_target_color"),
            new Event(background,
              EventType.GAME,
              "kill"),
              Scope.LOCAL));

        // TINT THE OVERLAY, THEN STOP ITS STEPPING
        DrawableObject overlay = Engine.stage.getOrCreateLayer(-1.0F);
        // Stepping is enabled so the colour tween can advance; the trigger below turns stepping
        // off again once the tint is reached.
        overlay.stepEnabled = true;
        // Tints to full red with half green and blue at full alpha over 0.25 seconds.
        overlay.color.tweenTo(1.0F, 0.5F, 0.5F, 1.0F, 0.25F, EasingType.CONSTANT);
        overlay.addTrigger(new Trigger("disable_step", 
          new Event(overlay,
            EventType.GAME,
            "reached_target_color"),
            new Event(
              overlay,
              EventType.GAME,
              "set_step_enabled", 
              Boolean.valueOf(false)),
              Scope.LOCAL));

        // AND DE-BREAK THE PRINCESS, LEAVING A BOSS IN HER PLACE
        // LOAD AND PLAY THE BOSS MUSIC
        SoundPlayer.play2(SoundPlayer.create("boss_bgm", Asset.load("sound/boss_bgm")));

        // PROCESS PARTICLE SYSTEMS
        float[] origin = this.location.getPosition();

        // Same burst as in transformIntoBoss: anchored at x and y of 0, with the generator at the
        // princess's position.
        ParticleSystem psys = new ParticleSystem("sparkle_psys");
        psys.location.set(0, 0, this.location.getZ());
        Engine.stage.add(psys);

        DrawableObject sparkle = DrawableObject.obtain("sparkle_part");
        sparkle.graphics.setAsset(Asset.load("gfx/fx/smoke"));
        sparkle.color.setColor(97.0F, 106.0F, 66.0F, 1.0F);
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
          // As before, 60 particles or 30 on the "low" setting.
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

        // DUMP THE REAL PRINCESS TO THE SCREEN
        // CREATE THE PRINCESS
        com.dranotec.princess.boss.PrincessBoss2 realPrincess = (com.dranotec.princess.boss.PrincessBoss2) ((com.dranotec.princess.boss.PrincessBoss2) Asset.load("dat/enemy/princess_boss").getItem(0)).clone();

        // MOVE THE PRINCESS
        realPrincess.location.set(
          this.location.getX(),
          this.location.getY(),
          this.location.getZ() 
        );

        // MATCH OUR SCALE
        realPrincess.scale.tweenTo(this.scale.getX(), this.scale.getY(),
          0.0F, EasingType.CONSTANT);

        // DUMP THE PRINCESS TO THE SCREEN
        Engine.stage.add(realPrincess);

        // START ITS ANIMATION
        realPrincess.graphics.currentSprite.play();
        // The clone plays at speed 12 from the moment it appears.
        realPrincess.graphics.currentSprite.playSpeed = 12.0F;

        // START A TIMER BEFORE MOVING
        Timer startMovingTimer = new Timer("start_moving");
        // The clone stays put for 1.5 seconds, then the trigger tweens it over 3 seconds to this
        // actor's x and the camera's y.
        startMovingTimer.setDuration(1.5F);
        realPrincess.addChild(startMovingTimer);

        // PAN TO THE TARGET
        realPrincess.addTrigger(
          new Trigger(
            // ALARM NAME
            "start_moving",

            // CONTEXT
            new Event(realPrincess,
              EventType.GAME, "start_moving_timer_finish"
              ),

            // MESSAGE
            new Event(realPrincess, EventType.GAME,
              "location.tweenTo",
              new Object[]
              {
                this.location.getX(),
                Engine.mainCamera.location.getY(),
                this.location.getZ(),
                3.0F,
                EasingType.CONSTANT
              }),

            // TYPE ARGUMENT
            Scope.LOCAL
            ));

        // BEGIN FIGHTING
        realPrincess.addTrigger(
          new Trigger(
            // ALARM NAME
            "begin_fight",

            // CONTEXT
            new Event(realPrincess,
              EventType.GAME, 
              "reached_target_location"
              ),

            // MESSAGE
            new Event[]
            {
              new Event(realPrincess,
                EventType.GAME, 
                "begin_fight"),
              new Event(
                Engine.stage.find("player"),
                EventType.GAME, "exit_cutscene")
            },

            // TYPE ARGUMENT
            Scope.TARGET
            ));

        // COMMIT SUDOKU
        this.kill();
        // Flushes the stage queues right after the kill, as in transformIntoBoss.
        Engine.stage.flushQueues();

        // Consumed so the base Actor handler does not also see "cutscene_move_7".
        msg.cancel();
      }
    }

    // Anything not consumed above, including every non-GAME message, falls through to Actor.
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
    // When not visible, neither the bob nor the base step runs.
    if (!this.isVisible()) return;

    // Culling is only ever switched off here, so once seen the princess keeps stepping.
    if (this.isCullingEnabled && this.isVisible())
    {
      this.isCullingEnabled = false;
    }

    if (this.cutsceneActive)
    {
      // sin ranges over -1 to 1, so the offset ranges over -2.5 to 7.5 pixels; for example sin = 1
      // gives 5 × 1.5 = 7.5. The factor of 20 on elapsed time sets the bob speed.
      this.pixelOffsetY = 5.0F * 
        (0.5F + ((float) Math.sin(Engine.elapsedTime * 20.0F)));
    }

    super.step(dt);
  }

  /**
   * A wrong root tag posts a "data_cast_fail" error event, but parsing still goes on and an
   * instance is still returned.
   */
  public static PrincessBoss createNamed(String fileName)
  {
    PrincessBoss resourceObj = null;
    TagDataReader tr = new TagDataReader(fileName);
    if (!tr.getRootTag().equals("<Princess>"))
    {
      ErrorInfo fail = ErrorInfo.forKey("data_cast_fail");
      fail.addNote(tr.getRootTag() + " =/= <Princess>");
      Event.postWithData(
        null, EventType.ERROR, "data_cast_fail", fail);
    }

    // Always a fresh instance; nothing from a template is reused.
    resourceObj = new PrincessBoss();

    String  name;
    // Tokens are read as name/value pairs. Only "base" and "deserialize_action" read a value, so
    // for any other name the token after it is taken as the next name.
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
        // Registers the action under the "<Princess>" tag, the root tag checked above.
        resourceObj.addDeserializeAction("<Princess>", tr.next());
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
    // Runs exactly the steps of createNamed and returns a new object, never the resource argument.
    PrincessBoss resourceObj = null;
    TagDataReader tr = new TagDataReader(fileName);
    if (!tr.getRootTag().equals("<Princess>"))
    {
      ErrorInfo fail = ErrorInfo.forKey("data_cast_fail");
      fail.addNote(tr.getRootTag() + " =/= <Princess>");
      Event.postWithData(
        null, EventType.ERROR, "data_cast_fail", fail);
    }

    resourceObj = new PrincessBoss();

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
        resourceObj.addDeserializeAction("<Princess>", tr.next());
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
    // Copies into a fresh instance, so the clone's fields beyond Actor keep their defaults.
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
    // A null target gets a new PrincessBoss; a target of any other type fails the cast below with
    // ClassCastException.
    if (resource == null)
    {
      resource = new PrincessBoss();
    }

    PrincessBoss resourceObj = (PrincessBoss) resource;

    // COPY THE ENEMY DATA
    super.copyInto(resource);

    // Returns the same object that was filled, so callers can chain on it.
    return resourceObj;
  }

  /**
   * Delegates straight to createNamed.
   */
  private static com.dranotec.actor.Actor loadNamed(String fileName)
  {
    return createNamed(fileName);
  }
}
