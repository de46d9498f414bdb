package com.dranotec.princess;

import com.dranotec.drawable.BoundingBox;
import com.dranotec.drawable.Canvas;
import com.dranotec.drawable.DrawableObject;
import com.dranotec.drawable.Easing;
import com.dranotec.drawable.Engine;
import com.dranotec.drawable.Keys;
import com.dranotec.drawable.Message;
import com.dranotec.drawable.Range;
import com.dranotec.drawable.Resources;
import com.dranotec.drawable.SceneSwitcher;
import com.dranotec.drawable.Severity;
import com.dranotec.drawable.ShapeGroup;
import com.dranotec.drawable.Sound;
import com.dranotec.drawable.Timer;
import com.dranotec.drawable.TransformSet;
import com.dranotec.drawable.Trigger;
import com.dranotec.drawable.TriggerAction;
import com.dranotec.drawable.TriggerScope;
import com.dranotec.drawable.Vector2;

import java.util.ArrayList;

/**
 * The player character.
 */

public final class PlayerActor
    extends Enemy
{
   private static PlayerActor instance;

   //
   // State properties
   //

   private Vector2 surfaceNormal;

   //
   // Constants
   //

   private float moveSpeed = 450;

   //
   // Stats
   //

   private boolean pendingReset;

   //
   // Private controller data
   //

   private boolean  downHeld;
   private boolean  leftHeld;
   private boolean  rightHeld;
   private boolean  canJump;
   private boolean  jumpRising;
   private int      runFrames;
   private int      downFrames;
   private boolean  landed;

   private boolean  attacking;
   private float    attackTimer;
   private float    hurtTimer;

   //
   // Public game data
   //

   public float lastStage;
   private boolean panicMusic;
   private boolean gameplayActive;
   public boolean playerActive;

   private boolean inCutscene;

   // Scripted key states used to drive the player during cutscenes
   private boolean cutsceneRight;
   private boolean cutsceneJump;
   private boolean cutsceneAttackKey;
   private boolean cutsceneWaitKey;
   private boolean cutsceneRunKey;
   private boolean cutsceneLeftKey;
   private boolean cutsceneUp;
   private boolean cutsceneDown;
   private boolean cutsceneLeft;

   private boolean cutsceneRightPressed;
   private boolean cutsceneZPressed;
   private boolean cutsceneXPressed;

   private boolean surprisedPose;

   private boolean victoryReached = false;

   /**
    * Get the singleton instance of the PlayerActor class.
    */

   public static PlayerActor getChildCount()
   {
      if (instance == null)
         instance = new PlayerActor();

      return instance;
   }

   /**
    * Construct a new player entity.
    */

   private PlayerActor()
   {
      super("player");

      surfaceNormal = new Vector2(0,0);

      scale.set(1f, 1f);

      location.body.damping = 0.96f;

      downHeld = false;
      leftHeld = false;
      rightHeld = false;
      pendingReset = false;
      canJump = false;
      jumpRising = false;
      runFrames = 0;
      downFrames = 0;
      landed = false;
      attacking = false;
      hurtTimer = 0;
      attackTimer = 0;
      lastStage = -1;
      panicMusic = false;
      gameplayActive = true;
      playerActive = true;
      inCutscene = false;
      cutsceneJump = false;
      cutsceneRight = false;
      cutsceneAttackKey = false;
      cutsceneWaitKey = false;
      cutsceneRunKey = false;
      cutsceneLeftKey = false;
      cutsceneZPressed = false;
      cutsceneXPressed = false;
      cutsceneRightPressed = false;
      cutsceneDown = false;
      cutsceneLeft = false;
      cutsceneUp = false;
      surprisedPose = false;

      health.setRange(Range.of(0, 5));
      health.setValue(5);

      //
      // Set up tag and death behaviour
      //

      addTag("pusher");
      removeOnDeath = false;

      //
      // Load images
      //

      graphics.add("default", Resources.load("gfx/actor/player/idle"));
      graphics.add("run", Resources.load("gfx/actor/player/run"));
      graphics.add("attack", Resources.load("gfx/actor/player/attack"));
      graphics.add("surprised", Resources.load("gfx/actor/player/surprised"));
      graphics.add("jump", Resources.load("gfx/actor/player/run/frame0000"));

      //
      // Set up collision shape
      //

      ShapeGroup s;
      BoundingBox cbb = new BoundingBox("actor_cbb");
      s = (ShapeGroup)Resources.load("dat/player_collision").get(0);
      cbb.setShape((ShapeGroup)s.clone());
      cbb.lockToDimensions = false;
      addComponent(cbb);
   }

   /**
    * Called when the actor is initialized.  Sets up gravity, message
    * listeners and the collision box registration.
    */

   @Override public void initialize()
   {
      if (disposed)
         return;
      super.initialize();

      // gravity
      location.body.setAcceleration(0, 3500);

      // Listen for keyboard, mouse, controller and game events
      Message.subscribe(this, Severity.KEYBOARD);
      Message.subscribe(this, Severity.MOUSE);
      Message.subscribe(this, Severity.CONTROLLER);
      Message.subscribe(this, Severity.GAME);

      // Register the collision box
      TransformSet.register("actor", (BoundingBox)findChild("actor_cbb"));
      TransformSet.register("player", (BoundingBox)findChild("actor_cbb"));

      Message.send(new Message(this, Severity.GAME, "update_hp", false));
   }

   /**
    * Clean up and destroy the actor.
    */

   @Override public void dispose()
   {
      instance = null;
      super.dispose();
   }

   //
   // Event handlers
   //

   /**
    * Handle "you've been damaged" events
    * @param amount The amount of damage dealt to this actor
    */

   @Override public void damage(float amount)
   {
      super.damage(amount);

      Message.send(new Message(this, Severity.GAME, "update_hp", true));

      rightHeld = false;
      leftHeld = false;
      hurtTimer = .3f;

      //
      // Die if hp <= 0
      //

      if (health.getValue() > 0)
      {
         Sound.play(Sound.load("player_hurt",
               Resources.load("sound/player_hurt")));

         removeComponent("CInvincibility");
         addComponent(new Invincibility(1.5f));
      }
      else
      {
         isDrawable = false;

         Engine.currentStage.remove(this);

         graphics.play("surprised");
         location.body.setVelocity(0, -2000);
         rotation.spin.setSpeed(-40f*(scale.getX() >= 0 ? 1 : -1));
         rotation.spin.damping = 0.97f;
         origin.translate(0, 40f);

         Sound.play(
            Sound.load("player_die", Resources.load("sound/player_die")));

         Sound peaceBgm;
         Sound panicBgm;
         Sound bossBgm;

         peaceBgm = Sound.get("gameplay_peace_bgm");
         panicBgm = Sound.get("gameplay_panic_bgm");
         bossBgm = Sound.get("boss_bgm");

         if (peaceBgm != null)
            peaceBgm.fadeTo(0, 1, Easing.CONSTANT);

         if (panicBgm != null)
            panicBgm.fadeTo(0, 1, Easing.CONSTANT);

         if (bossBgm != null)
            bossBgm.fadeTo(0, 1, Easing.CONSTANT);

         gameplayActive = false;
      }
   }

   /**
    * Handle keyboard and game messages.
    */

   @Override public void handleMessage(Message msg)
   {
      if (msg.severity == Severity.KEYBOARD)
      {
         //
         // Ignore player input in cutscene mode unless it comes from the
         // cutscene script
         //

         boolean inputOk = true;
         if (inCutscene && !"cutscene".equals(msg.data))
         {
            inputOk = false;
         }

         if (hurtTimer <= 0 && dead == false && inputOk == true)
         {
            if (msg.name.equals("down_down") || msg.name.equals("down_hold"))
            {
               downHeld = true;
               downFrames ++;
               msg.consume();
            }
            else if (msg.name.equals("down_up"))
            {
               downHeld = false;
               downFrames = 0;
               msg.consume();
            }
            else if (msg.name.equals("left_down") || msg.name.equals("left_hold"))
            {
               if (downHeld == false)
               {
                  runFrames ++;
                  leftHeld = true;
                  scale.set(-1f, 1f);
                  setDirection(Direction.LEFT);
                  graphics.play("run");
               }
               msg.consume();
            }
            else if (msg.name.equals("left_up"))
            {
               runFrames = 0;
               leftHeld = false;
               graphics.play("default");
               msg.consume();
            }
            else if (msg.name.equals("right_down") || msg.name.equals("right_hold"))
            {
               if (downHeld == false)
               {
                  runFrames ++;
                  rightHeld = true;
                  scale.set(1f, 1f);
                  setDirection(Direction.RIGHT);
                  graphics.play("run");
               }
               msg.consume();
            }
            else if (msg.name.equals("right_up"))
            {
               runFrames = 0;
               rightHeld = false;
               graphics.play("default");
               msg.consume();
            }
            else if (msg.name.equals("z_down") || msg.name.equals("up_down"))
            {
               if (canJump && !paused)
               {
                  location.body.setVelocity(location.body.velocityX, -1300);
                  Sound.play(
                     Sound.load("player_jump",
                        Resources.load("sound/player_jump")));
                  canJump = false;
                  jumpRising = true;
                  paused = true;
               }

               msg.consume();
            }
            else if (msg.name.equals("z_up") || msg.name.equals("up_up"))
            {
               if (jumpRising)
               {
                  jumpRising = false;
                  if (location.body.velocityY < -100)
                     location.body.setVelocity(location.body.velocityX, -100);
               }
               msg.consume();
            }
            else if (msg.name.equals("x_down") || msg.name.equals("space_down"))
            {
               graphics.play("attack");
               hurtTimer = 0.2f;
               attackTimer = 0.2f;
               attacking = true;

               if (paused == false)
               {
                  rightHeld = false;
                  leftHeld = false;
               }

               //
               // Create a hitbox
               //

               AttackBox aBox = new AttackBox("player_attack");
               DrawableObject shape;

               shape = (DrawableObject)Resources.load("dat/player_attack_collision").get(0);

               aBox.addChild((DrawableObject)shape.clone());
               aBox.damage = 1;
               aBox.lifetime = 0.2f;

               addChild(aBox);

               Sound.play(
                  Sound.load("player_attack",
                     Resources.load("sound/player_attack")));

               msg.consume();
            }
         }
      }

      //
      // Listen for GAME messages
      //

      if (msg.severity == Severity.GAME)
      {
         if (gameplayActive)
         {
            if (msg.name.equals("panic_music"))
            {
               if (panicMusic == false)
               {
                  panicMusic = true;
                  Sound peaceBgm, panicBgm;
                  peaceBgm = Sound.get("gameplay_peace_bgm");
                  panicBgm = Sound.get("gameplay_panic_bgm");
                  if (peaceBgm != null && panicBgm != null)
                  {
                     peaceBgm.fadeTo(0, 1, Easing.CONSTANT);
                     panicBgm.fadeTo(1, 1, Easing.CONSTANT);
                  }
               }

               msg.consume();
            }
            else if (msg.name.equals("enemy_die"))
            {
               if (panicMusic == true)
               {
                  panicMusic = false;
                  Sound peaceBgm, panicBgm;
                  peaceBgm = Sound.get("gameplay_peace_bgm");
                  panicBgm = Sound.get("gameplay_panic_bgm");
                  if (peaceBgm != null && panicBgm != null)
                  {
                     peaceBgm.fadeTo(1, 1, Easing.CONSTANT);
                     panicBgm.fadeTo(0, 1, Easing.CONSTANT);
                  }
               }

               msg.pass();
            }
         }

         if (msg.isLocal() == false)
         {
            //
            // Housekeeping from terrain collision
            //

            if (msg.name.equals("terrain_cbb_collision"))
            {
               if (inCutscene == false)
               {
                  if (Keys.isDown("left") == false)
                     leftHeld = false;

                  if (Keys.isDown("right") == false)
                     rightHeld = false;
               }
               else
               {
                  leftHeld = false;

                  if (cutsceneRight == false)
                     rightHeld = false;
               }

               Vector2 normal = (Vector2)msg.data;
               surfaceNormal.set(-normal.getY(), normal.getX(), 0);
               surfaceNormal.normalize();

               if (location.body.velocityY >= 0)
               {
                  if (leftHeld == false &&
                     rightHeld == false &&
                     attacking == false)
                  {
                     graphics.play("default");
                  }
                  canJump = true;
                  landed = false;
                  if (downHeld == false)
                  {
                     location.body.setVelocity(0, location.body.velocityY);
                  }
               }

               msg.consume();
            }

            //
            // Handle entering/exiting regions to control the camera
            //

            else if (msg.name.equals("actor_cbb_collision"))
            {
               DrawableObject sender = (DrawableObject)msg.sender;
               if (msg.sender.name.indexOf("cam_free") != -1)
               {
                  Engine.currentStage.location.cameraX = null;
                  Engine.currentStage.location.cameraY = null;
                  msg.consume();
               }
               else if (msg.sender.name.indexOf("cam_lock_x") != -1)
               {
                  float xMin;
                  float xMax;
                  boolean lock = false;

                  xMin = -Float.MAX_VALUE;
                  xMax = Float.MAX_VALUE;

                  for (String s : (ArrayList<String>)sender.getProperties())
                  {
                     if (s.indexOf("min:") != -1)
                     {
                        lock = true;
                        xMin = Float.parseFloat(s.substring("min:".length()));
                     }
                     else if (s.indexOf("max:") != -1)
                     {
                        lock = true;
                        xMax = Float.parseFloat(s.substring("max:".length()));
                     }
                  }

                  if (lock == false)
                  {
                     Engine.currentStage.location.cameraX = Range.of(
                        sender.location.getX(),
                        sender.location.getX());
                  }
                  else
                  {
                     Engine.currentStage.location.cameraX = Range.of(
                     xMin + 960,
                     xMax - 960);
                  }

                  if (sender.hasTag("once"))
                     sender.destroy();

                  msg.consume();
               }
               else if (msg.sender.name.indexOf("cam_lock_y") != -1)
               {
                  Engine.currentStage.location.cameraY = Range.of(
                     sender.location.getY(),
                     sender.location.getY());

                  if (sender.hasTag("once"))
                     sender.destroy();

                  msg.consume();
               }
               else if (msg.sender.name.equals("boss_shutter_0"))
               {
                  if (hasTag("boss_shutter_0_done") == false)
                  {
                     addTag("boss_shutter_0_done");

                     Enemy shutter;

                     shutter = (Enemy)Resources.load("dat/objects/shutter").get(0);
                     shutter = (Enemy)shutter.clone();
                     Engine.world.add(shutter);

                     DrawableObject spawn;
                     spawn = Engine.world.find("shutter_spawn_0");
                     shutter.location.set(
                        spawn.location.getX(),
                        spawn.location.getY(),
                        -0.5f);
                     shutter.location.moveTo(
                        shutter.location.getX(),
                        shutter.location.getY() + 256,
                        -0.5f,
                        0.5f,
                        Easing.EXPOIN);

                     shutter.addTrigger(
                        new Trigger(
                           "close_finish",
                           new Message(shutter, Severity.GAME, "reached_target_location"),
                           new Message(shutter, Severity.GAME, "close_finish"),
                           TriggerScope.LOCAL));

                     Message.send(new Message(null, Severity.GAME, "kill_enemies"));

                     Sound peaceBgm;
                     Sound panicBgm;
                     peaceBgm = Sound.get("gameplay_peace_bgm");
                     panicBgm = Sound.get("gameplay_panic_bgm");

                     if (peaceBgm != null)
                        peaceBgm.fadeTo(0, 1, Easing.CONSTANT);
                     if (panicBgm != null)
                        panicBgm.fadeTo(0, 1, Easing.CONSTANT);

                     gameplayActive = false;
                     playerActive = false;

                     Sound.play(Sound.load("suspicious_bgm",
                        Resources.load("sound/suspicious_bgm")));
                  }
               }
               else if (msg.sender.name.equals("boss_shutter_1"))
               {
                  if (hasTag("boss_shutter_1_done") == false)
                  {
                     addTag("boss_shutter_1_done");

                     Enemy shutter;

                     Sound.stop("gameplay_peace_bgm");
                     Sound.stop("gameplay_panic_bgm");

                     shutter = (Enemy)Resources.load("dat/objects/shutter").get(0);
                     shutter = (Enemy)shutter.clone();
                     Engine.world.add(shutter);

                     DrawableObject spawn;
                     spawn = Engine.world.find("shutter_spawn_1");
                     shutter.location.set(
                        spawn.location.getX(),
                        spawn.location.getY(),
                        -0.5f);
                     shutter.location.moveTo(
                        shutter.location.getX(),
                        shutter.location.getY() + 256,
                        -0.5f,
                        0.5f,
                        Easing.EXPOIN);

                     shutter.addTrigger(
                        new Trigger(
                           "close_finish",
                           new Message(shutter, Severity.GAME, "reached_target_location"),
                           new Message(shutter, Severity.GAME, "close_finish"),
                           TriggerScope.LOCAL));
                  }
               }
               else if (msg.sender.name.equals("player_cutscene"))
               {
                  if (inCutscene == false)
                  {
                     DrawableObject cutscene = (DrawableObject)msg.sender;
                     if (cutscene.hasTag("cutscene_done") == false)
                     {
                        cutscene.addTag("cutscene_done");
                        inCutscene = true;
                        cutsceneRight = true;

                        Timer t = new Timer("release_cutscene_keys");
                        t.setDuration(3.25f);
                        addComponent(t);

                        Trigger mod = new Trigger(
                           "release_cutscene_keys",
                           new Message(this, Severity.GAME,
                                 "release_cutscene_keys_timer_finish"),
                           new Message[] {
                              new Message(t, Severity.GAME, "kill"),
                              new Message(this, Severity.GAME,
                                    "release_cutscene_keys"),
                              new Message(this, Severity.GAME,
                                    "cutscene_move_2")
                           }, TriggerScope.TARGET);
                        mod.action = TriggerAction.KILL;
                        addTrigger(mod);
                     }
                  }
                  msg.consume();
               }
               else if (msg.sender.name.equals("victory_area"))
               {
                  if (victoryReached == false)
                  {
                     Message.send(new Message(null, Severity.GAME, "goto_princess_room"));
                     victoryReached = true;
                  }
                  msg.consume();
               }
            }
            else if (msg.name.equals("release_cutscene_keys"))
            {
               if (msg.data == null)
               {
                  cutsceneAttackKey = false;
                  cutsceneJump = false;
                  cutsceneRight = false;
                  cutsceneWaitKey = false;
                  cutsceneRunKey = false;
                  cutsceneLeftKey = false;
               }
               msg.consume();
            }
            else if (msg.name.equals("enter_cutscene"))
            {
               inCutscene = true;
               msg.consume();
            }
            else if (msg.name.equals("exit_cutscene"))
            {
               surprisedPose = false;
               inCutscene = false;
               cutsceneDown = false;
               cutsceneJump = false;
               cutsceneRight = false;
               cutsceneWaitKey = false;
               cutsceneRunKey = false;
               cutsceneLeftKey = false;

               cutsceneXPressed = false;
               cutsceneZPressed = false;
               cutsceneRightPressed = false;

               cutsceneLeft = false;
               cutsceneUp = false;

               cutsceneAttackKey = false;

               msg.consume();
            }
            else if (msg.name.equals("cutscene_move_2"))
            {
               Timer t;

               Sound.stop("suspicious_bgm");
               Sound.play(Sound.load("princess_found",
                  Resources.load("sound/princess_found")));

               t = new Timer("wait");
               t.setDuration(0.5f);
               addComponent(t);

               Trigger mod = new Trigger(
                  "next_move",
                  new Message(this, Severity.GAME, "wait_timer_finish"),
                  new Message[] {
                     new Message(t, Severity.GAME, "kill"),
                     new Message(this, Severity.GAME, "release_cutscene_keys"),
                     new Message(this, Severity.GAME, "cutscene_move_3")
                  }, TriggerScope.TARGET);
               mod.action = TriggerAction.KILL;
               addTrigger(mod);

               msg.consume();
            }
            else if (msg.name.equals("cutscene_move_3"))
            {
               cutsceneJump = true;
               Timer t = new Timer("jump");
               t.setDuration(0.5f);
               addComponent(t);

               Trigger mod = new Trigger(
                  "next_move",
                  new Message(this, Severity.GAME, "jump_timer_finish"),
                  new Message[] {
                     new Message(t, Severity.GAME, "kill"),
                     new Message(this, Severity.GAME, "release_cutscene_keys"),
                     new Message(this, Severity.GAME, "cutscene_move_4")
                  }, TriggerScope.TARGET);
               mod.action = TriggerAction.KILL;
               addTrigger(mod);
               msg.consume();
            }
            else if (msg.name.equals("cutscene_move_4"))
            {
               Timer t;

               t = new Timer("wait");
               t.setDuration(0.1f);
               addComponent(t);

               Trigger mod = new Trigger(
                  "next_move",
                  new Message(this, Severity.GAME, "wait_timer_finish"),
                  new Message[] {
                     new Message(t, Severity.GAME, "kill"),
                     new Message(this, Severity.GAME, "release_cutscene_keys"),
                     new Message(this, Severity.GAME, "cutscene_move_5")
                  }, TriggerScope.TARGET);
               mod.action = TriggerAction.KILL;
               addTrigger(mod);

               msg.consume();
            }
            else if (msg.name.equals("cutscene_move_5"))
            {
               cutsceneJump = true;
               Timer t = new Timer("jump");
               t.setDuration(0.5f);
               addComponent(t);

               Trigger mod = new Trigger(
                  "next_move",
                  new Message(this, Severity.GAME, "jump_timer_finish"),
                  new Message[] {
                     new Message(t, Severity.GAME, "kill"),
                     new Message(this, Severity.GAME, "release_cutscene_keys"),
                     new Message(Engine.world.find("princess"), Severity.GAME, "cutscene_move_6")
                  }, TriggerScope.TARGET);
               mod.action = TriggerAction.KILL;
               addTrigger(mod);

               if (GameScene.levelName.equals("dat/lvl/princess_room"))
               {
                  t = new Timer("game_end");
                  t.setDuration(2.f);
                  addComponent(t);
               }

               msg.consume();
            }
            else if (msg.name.equals("cutscene_move_7"))
            {
               Sound.play(Sound.load("dramatic_sting",
                  Resources.load("sound/dramatic_sting")));

               cutsceneJump = true;
               surprisedPose = true;
               graphics.play("surprised");
               location.body.setVelocity(-1000, location.body.velocityY);
               Timer t = new Timer("jump");
               t.setDuration(0.5f);
               addComponent(t);

               Trigger mod = new Trigger(
                  "next_move",
                  new Message(this, Severity.GAME, "jump_timer_finish"),
                  new Message[] {
                     new Message(t, Severity.GAME, "kill"),
                     new Message(this, Severity.GAME, "release_cutscene_keys"),
                     new Message(Engine.world.find("princess"), Severity.GAME, "cutscene_move_8")
                  }, TriggerScope.TARGET);
               mod.action = TriggerAction.KILL;
               addTrigger(mod);

               msg.consume();
            }
            else if (msg.name.equals("game_end_timer_finish"))
            {
               SceneSwitcher.current.running = false;
               SceneSwitcher.current = null;
               SceneSwitcher.begin(new CreditsScene(), true);

               msg.consume();
            }
         }
      }

      if (msg.isConsumed() == false)
      {
         super.handleMessage(msg);
      }
   }

   /**
    * Per-frame update: scripted cutscene input, the death check, timers and
    * movement from held buttons.
    */

   @Override public void tick(float delta)
   {
      if (lastStage != Engine.stageId &&
          gameplayActive)
      {
         handleMessage(new Message(null, Severity.GAME, "enemy_die"));
      }

      if (inCutscene)
      {
         if (cutsceneUp)
         {
            handleMessage(new Message(null, Severity.KEYBOARD, "up_up", "cutscene"));
            cutsceneUp = false;
         }
         if (cutsceneDown)
         {
            handleMessage(new Message(null, Severity.KEYBOARD, "down_up", "cutscene"));
            cutsceneDown = false;
         }
         if (cutsceneLeft)
         {
            handleMessage(new Message(null, Severity.KEYBOARD, "left_up", "cutscene"));
            cutsceneLeft = false;
         }

         if (cutsceneRight == true)
         {
            handleMessage(new Message(null, Severity.KEYBOARD, "right_down", "cutscene"));
            cutsceneRightPressed = true;
         }
         else if (cutsceneRightPressed == true)
         {
            handleMessage(new Message(null, Severity.KEYBOARD, "right_up", "cutscene"));
            cutsceneRightPressed = false;
         }
         if (cutsceneJump == true)
         {
            handleMessage(new Message(null, Severity.KEYBOARD, "z_down", "cutscene"));
            cutsceneZPressed = true;
         }
         else if (cutsceneZPressed == true)
         {
            handleMessage(new Message(null, Severity.KEYBOARD, "z_up", "cutscene"));
            cutsceneZPressed = false;
         }
         if (cutsceneXPressed == true)
         {
            handleMessage(new Message(null, Severity.KEYBOARD, "x_up", "cutscene"));
            cutsceneXPressed = false;
         }
      }

      super.tick(delta);

      //
      // Check for death
      //

      if (dead &&
          getPositionY() > Engine.currentStage.getBottomY())
      {
         Sound.stop("gameplay_peace_bgm");
         Sound.stop("gameplay_panic_bgm");

         SceneSwitcher.current.running = false;
         SceneSwitcher.current = null;
         SceneSwitcher.begin(new GameOverScene(), false);
      }

      //
      // Manage timers
      //

      if (hurtTimer > 0)
         hurtTimer -= delta;
      if (attackTimer > 0)
         attackTimer -= delta;
      if (attackTimer <= 0 && attacking)
      {
         attacking = false;
         graphics.play("default");
      }

      //
      // Get movement direction from held buttons
      //

      float xSpeed = 0;

      // No walking and chewing gum

      if (leftHeld && rightHeld)
         leftHeld = rightHeld = false;

      if (leftHeld)
         xSpeed = -1;
      if (rightHeld)
         xSpeed = 1;

      //
      // Update actor position based on button status
      //

      if (xSpeed != 0)
      {
         Vector2 normal = new Vector2(xSpeed, 0);
         location.translate(
            normal.getX()*moveSpeed*delta,
            normal.getY()*moveSpeed*delta);
      }
   }

   @Override public void draw(Canvas spriteBatch)
   {
      if (surprisedPose == false && paused && attacking == false && dead == false)
         graphics.play("jump");
      super.draw(spriteBatch);
   }
}
