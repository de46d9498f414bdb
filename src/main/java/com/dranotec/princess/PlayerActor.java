/*
 * Implements the single player character. It turns keyboard events into running, jumping and
 * attacking, and reacts to damage and death. It also handles the level's camera regions, boss
 * shutters, music switching and the scripted princess cutscene. handleEvent sets held-key, timer
 * and cutscene flags from input and GAME events. step reads those flags each frame, feeds scripted
 * key events back into handleEvent during cutscenes, counts down timers and moves the actor, and
 * draw picks the jump frame. Cutscene steps are chained: timers fire triggers that send the next
 * step. One instance is shared through getInstance, and dispose clears it.
 */
package com.dranotec.princess;

import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.Stage;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.Engine;
import com.dranotec.core.InputManager;
import com.dranotec.core.Event;
import com.dranotec.core.Limit;
import com.dranotec.core.Asset;
import com.dranotec.actor.Actor;
import com.dranotec.core.EventType;
import com.dranotec.engine.Polygon;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.Timer;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.core.Trigger;
import com.dranotec.core.FinishPolicy;
import com.dranotec.core.Scope;
import com.dranotec.core.Vector32;
import com.dranotec.actor.Direction;
import com.dranotec.actor.AttackHitbox;
import com.dranotec.actor.InvincibilityEffect;

import java.util.ArrayList;

/**
 * The player character.
 */

public final class PlayerActor
    extends Actor
{
   /**
    * Shared instance, created lazily by getInstance and cleared by dispose.
    */
   private static PlayerActor instance;

   //
   // State properties
   //

   private Vector32 surfaceNormal;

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
   /**
    * leftHeld and rightHeld are set by left or right press and hold events, and step uses them for
    * horizontal movement. They are cleared on release, on damage, by an attack while paused is
    * clear, and on terrain contact once the key is no longer down.
    */
   private boolean  leftHeld;
   private boolean  rightHeld;
   /**
    * canJump is set on terrain contact while not moving up, and a jump clears it. jumpRising marks
    * a jump whose button is still held, so releasing the button can cut the ascent.
    */
   private boolean  canJump;
   private boolean  jumpRising;
   /**
    * These count consecutive press or hold events and drop to 0 on release.
    */
   private int      runFrames;
   private int      downFrames;
   private boolean  landed;

   /**
    * attacking stays true until attackTimer runs out in step, which then restores the idle
    * animation. hurtTimer blocks all keyboard input while it is positive, and both damage and
    * attacks set it.
    */
   private boolean  attacking;
   private float    attackTimer;
   private float    hurtTimer;

   //
   // Public game data
   //

   public float lastStage;
   /**
    * Records which gameplay track was last faded in, so a repeated panic_music or enemy_die event
    * does not fade the tracks again.
    */
   private boolean panicMusic;
   /**
    * Gates the music-switching GAME events and the per-step enemy_die check. It is cleared on
    * death and when the first boss shutter closes.
    */
   private boolean gameplayActive;
   public boolean playerActive;

   /**
    * While this is true, keyboard events are ignored unless their data is the string cutscene,
    * which is what step attaches to the events it builds from the scripted key flags.
    */
   private boolean inCutscene;

   // Scripted key states used to drive the player during cutscenes
   private boolean cutsceneRight;
   /**
    * Scripted keys. step sends cutsceneRight and cutsceneJump as a press event on every step while
    * they are set, and sends the up, down and left flags as a single release event each.
    */
   private boolean cutsceneJump;
   private boolean cutsceneAttackKey;
   private boolean cutsceneWaitKey;
   private boolean cutsceneRunKey;
   private boolean cutsceneLeftKey;
   private boolean cutsceneUp;
   private boolean cutsceneDown;
   private boolean cutsceneLeft;

   /**
    * These remember that a scripted press was sent, so step sends exactly one matching release
    * event after the scripted key is cleared.
    */
   private boolean cutsceneRightPressed;
   private boolean cutsceneZPressed;
   private boolean cutsceneXPressed;

   /**
    * Stops draw from swapping the surprised animation for the jump frame during cutscene_move_7.
    */
   private boolean surprisedPose;

   /**
    * Ensures goto_princess_room is dispatched only once, however often the victory area is
    * touched.
    */
   private boolean victoryReached = false;

   /**
    * Get the singleton instance of the PlayerActor class.
    */

   public static PlayerActor getInstance()
   {
      // The first call builds the player. Later calls return the same object until dispose clears
      // it.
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

      surfaceNormal = new Vector32(0,0);

      scale.set(1f, 1f);

      // Velocity decays by a factor of 0.96. The death sequence uses the same mechanism on
      // rotation, with 0.97.
      location.velocity.decay = 0.96f;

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
      // lastStage starts at -1. step compares it with Engine.getDrawFrames to decide whether to
      // handle an enemy_die event itself.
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

      // Health is limited to the range 0 to 5 and starts full. takeDamage treats any value above 0
      // as alive.
      health.setLimit(Limit.of(0, 5));
      health.setValue(5);

      //
      // Set up tag and death behaviour
      //

      addTag("pusher");
      destroyChildrenOnDeath = false;

      //
      // Load images
      //

      graphics.setResource("default", Asset.load("gfx/actor/player/idle"));
      graphics.setResource("run", Asset.load("gfx/actor/player/run"));
      graphics.setResource("attack", Asset.load("gfx/actor/player/attack"));
      graphics.setResource("surprised", Asset.load("gfx/actor/player/surprised"));
      // The jump pose is a single frame of the run sequence. draw switches to it while paused is
      // set.
      graphics.setResource("jump", Asset.load("gfx/actor/player/run/frame0000"));

      //
      // Set up collision shape
      //

      Polygon s;
      BoundingBoxComponent cbb = new BoundingBoxComponent("actor_cbb");
      // The loaded polygon is cloned, so the box holds its own copy rather than the asset's shape.
      // initialize looks the box up again by the name actor_cbb.
      s = (Polygon)Asset.load("dat/player_collision").getItem(0);
      cbb.setShape((Polygon)s.clone());
      cbb.lockToDimensions = false;
      addChild(cbb);
   }

   /**
    * Called when the actor is initialized.  Sets up gravity, message
    * listeners and the collision box registration.
    */

   @Override public void initialize()
   {
      // This guard makes repeated calls do nothing, so listeners and collision groups are
      // registered only once.
      if (initialized)
         return;
      super.initialize();

      // gravity
      location.velocity.setChildXY(0, 3500);

      // Listen for keyboard, mouse, controller and game events
      Event.register(this, EventType.KEYBOARD);
      Event.register(this, EventType.MOUSE);
      Event.register(this, EventType.CONTROLLER);
      Event.register(this, EventType.GAME);

      // Register the collision box
      CollisionRegistry.addObjectToGroup("actor", (BoundingBoxComponent)getChildNamed("actor_cbb"));
      // The same bounding box is added to both the actor and player collision groups.
      CollisionRegistry.addObjectToGroup("player", (BoundingBoxComponent)getChildNamed("actor_cbb"));

      // Sends update_hp with the starting health. takeDamage sends the same message with true
      // instead of false.
      Event.dispatch(new Event(this, EventType.GAME, "update_hp", false));
   }

   /**
    * Clean up and destroy the actor.
    */

   @Override public void dispose()
   {
      // The singleton is cleared before the base dispose, so a later getInstance builds a fresh
      // player instead of returning the disposed one.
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

   @Override public void takeDamage(float amount)
   {
      // The base class applies the damage first, so the health read below already includes it.
      super.takeDamage(amount);

      Event.dispatch(new Event(this, EventType.GAME, "update_hp", true));

      // Dropping the held directions stops running. The 0.3 hurtTimer blocks keyboard input until
      // it expires, so running cannot resume before then.
      rightHeld = false;
      leftHeld = false;
      hurtTimer = .3f;

      //
      // Die if hp <= 0
      //

      if (health.getValue() > 0)
      {
         // Still alive: play the hurt sound, remove any existing child named CInvincibility, and
         // add a new 1.5 invincibility effect.
         SoundPlayer.play2(SoundPlayer.create("player_hurt",
               Asset.load("sound/player_hurt")));

         removeChildNamed("CInvincibility");
         addChild(new InvincibilityEffect(1.5f));
      }
      else
      {
         // Death: the actor is disabled and the camera stops following it. It is then launched
         // toward negative y, against gravity's positive y, and spun against its facing. For
         // example, facing right (scale x of 1) gives a rotation velocity of -40.
         isEnabled = false;

         Engine.mainCamera.removeFollowTarget(this);

         graphics.playAnimation("surprised");
         location.velocity.setXY(0, -2000);
         rotation.velocity.setX(-40f*(scale.getX() >= 0 ? 1 : -1));
         rotation.velocity.decay = 0.97f;
         origin.translate(0, 40f);

         SoundPlayer.play2(
            SoundPlayer.create("player_die", Asset.load("sound/player_die")));

         SoundPlayer peaceBgm;
         SoundPlayer panicBgm;
         SoundPlayer bossBgm;

         // Each track is faded out only if it is found, so a missing track is skipped.
         peaceBgm = SoundPlayer.find("gameplay_peace_bgm");
         panicBgm = SoundPlayer.find("gameplay_panic_bgm");
         bossBgm = SoundPlayer.find("boss_bgm");

         if (peaceBgm != null)
            peaceBgm.fadeTo(0, 1, EasingType.CONSTANT);

         if (panicBgm != null)
            panicBgm.fadeTo(0, 1, EasingType.CONSTANT);

         if (bossBgm != null)
            bossBgm.fadeTo(0, 1, EasingType.CONSTANT);

         // Clearing gameplayActive stops the music-switching events from fading tracks back in.
         // step ends the run once the dead actor falls below the camera's max Y.
         gameplayActive = false;
      }
   }

   /**
    * Handle keyboard and game messages.
    */

   @Override public void handleEvent(Event msg)
   {
      // Keyboard events are handled first and GAME events below. Anything not consumed goes to the
      // base class at the end.
      if (msg.type == EventType.KEYBOARD)
      {
         //
         // Ignore player input in cutscene mode unless it comes from the
         // cutscene script
         //

         boolean inputOk = true;
         // equals is called on the literal, so null data is simply treated as input that did not
         // come from the script.
         if (inCutscene && !"cutscene".equals(msg.data))
         {
            inputOk = false;
         }

         // Input is accepted only while hurtTimer is not positive (not hurt and not mid-attack),
         // the actor is not dead, and the cutscene filter allows it. Otherwise the event stays
         // uncancelled.
         if (hurtTimer <= 0 && dead == false && inputOk == true)
         {
            // Each down press or hold event increments downFrames. While down is held, left and
            // right presses are cancelled without starting a run.
            if (msg.message.equals("down_down") || msg.message.equals("down_hold"))
            {
               downHeld = true;
               downFrames ++;
               msg.cancel();
            }
            else if (msg.message.equals("down_up"))
            {
               downHeld = false;
               downFrames = 0;
               msg.cancel();
            }
            else if (msg.message.equals("left_down") || msg.message.equals("left_hold"))
            {
               if (downHeld == false)
               {
                  runFrames ++;
                  leftHeld = true;
                  // Facing is flipped through scale x: -1 for left here, 1 for right below, along
                  // with setDirection.
                  scale.set(-1f, 1f);
                  setDirection(Direction.LEFT);
                  graphics.playAnimation("run");
               }
               msg.cancel();
            }
            else if (msg.message.equals("left_up"))
            {
               // Releasing either direction resets runFrames and plays idle, even if the other
               // direction is still held.
               runFrames = 0;
               leftHeld = false;
               graphics.playAnimation("default");
               msg.cancel();
            }
            else if (msg.message.equals("right_down") || msg.message.equals("right_hold"))
            {
               if (downHeld == false)
               {
                  runFrames ++;
                  rightHeld = true;
                  scale.set(1f, 1f);
                  setDirection(Direction.RIGHT);
                  graphics.playAnimation("run");
               }
               msg.cancel();
            }
            else if (msg.message.equals("right_up"))
            {
               runFrames = 0;
               rightHeld = false;
               graphics.playAnimation("default");
               msg.cancel();
            }
            else if (msg.message.equals("z_down") || msg.message.equals("up_down"))
            {
               // A jump needs canJump from a landing and paused to be clear. It sets an upward
               // speed of -1300 and keeps the horizontal speed. It also sets paused, which blocks
               // another jump and makes draw show the jump frame.
               if (canJump && !paused)
               {
                  location.velocity.setXY(location.velocity.velocityX, -1300);
                  SoundPlayer.play2(
                     SoundPlayer.create("player_jump",
                        Asset.load("sound/player_jump")));
                  canJump = false;
                  jumpRising = true;
                  paused = true;
               }

               msg.cancel();
            }
            else if (msg.message.equals("z_up") || msg.message.equals("up_up"))
            {
               // Releasing jump early cuts the rise. For example, a velocityY of -900 is clamped
               // to -100, while a velocityY already above -100 is left unchanged.
               if (jumpRising)
               {
                  jumpRising = false;
                  if (location.velocity.velocityY < -100)
                     location.velocity.setXY(location.velocity.velocityX, -100);
               }
               msg.cancel();
            }
            else if (msg.message.equals("x_down") || msg.message.equals("space_down"))
            {
               // An attack checks neither canJump nor paused. Setting both hurtTimer and
               // attackTimer to 0.2 locks further input for the length of the attack.
               graphics.playAnimation("attack");
               hurtTimer = 0.2f;
               attackTimer = 0.2f;
               attacking = true;

               // Only an attack with paused clear stops running. While paused is set, horizontal
               // input is kept through the attack.
               if (paused == false)
               {
                  rightHeld = false;
                  leftHeld = false;
               }

               //
               // Create a hitbox
               //

               AttackHitbox aBox = new AttackHitbox("player_attack", null, null);
               DrawableObject shape;

               // The attack shape is loaded and cloned for every attack. The hitbox gets power 1,
               // this actor's alliance, and a 0.2 lifetime matching attackTimer.
               shape = (DrawableObject)Asset.load("dat/player_attack_collision").getItem(0);

               aBox.embed((DrawableObject)shape.clone());
               aBox.attack.power = 1;
               aBox.alliance = alliance;
               aBox.timeLeft = 0.2f;

               embed(aBox);

               SoundPlayer.play2(
                  SoundPlayer.create("player_attack",
                     Asset.load("sound/player_attack")));

               msg.cancel();
            }
         }
      }

      //
      // Listen for GAME messages
      //

      if (msg.type == EventType.GAME)
      {
         if (gameplayActive)
         {
            // panic_music fades peace out and panic in only when both tracks are found, and only
            // once per switch. panicMusic is set even if a track is missing.
            if (msg.message.equals("panic_music"))
            {
               if (panicMusic == false)
               {
                  panicMusic = true;
                  SoundPlayer peaceBgm, panicBgm;
                  peaceBgm = SoundPlayer.find("gameplay_peace_bgm");
                  panicBgm = SoundPlayer.find("gameplay_panic_bgm");
                  if (peaceBgm != null && panicBgm != null)
                  {
                     peaceBgm.fadeTo(0, 1, EasingType.CONSTANT);
                     panicBgm.fadeTo(1, 1, EasingType.CONSTANT);
                  }
               }

               msg.cancel();
            }
            else if (msg.message.equals("enemy_die"))
            {
               // enemy_die reverses the switch when panic music is on. The message is marked dirty
               // rather than cancelled.
               if (panicMusic == true)
               {
                  panicMusic = false;
                  SoundPlayer peaceBgm, panicBgm;
                  peaceBgm = SoundPlayer.find("gameplay_peace_bgm");
                  panicBgm = SoundPlayer.find("gameplay_panic_bgm");
                  if (peaceBgm != null && panicBgm != null)
                  {
                     peaceBgm.fadeTo(1, 1, EasingType.CONSTANT);
                     panicBgm.fadeTo(0, 1, EasingType.CONSTANT);
                  }
               }

               msg.markDirty();
            }
         }

         // The remaining messages are handled only when isThrown is false, whatever the value of
         // gameplayActive.
         if (msg.isThrown() == false)
         {
            //
            // Housekeeping from terrain collision
            //

            if (msg.message.equals("terrain_cbb_collision"))
            {
               // On every terrain contact the held flags are checked against the real keyboard, so
               // a key released without its event stops movement. In a cutscene, left is always
               // cleared and right is kept only while the script sets it.
               if (inCutscene == false)
               {
                  if (InputManager.isKeyDown("left") == false)
                     leftHeld = false;

                  if (InputManager.isKeyDown("right") == false)
                     rightHeld = false;
               }
               else
               {
                  leftHeld = false;

                  if (cutsceneRight == false)
                     rightHeld = false;
               }

               // msg.data holds the contact normal. Rotating it a quarter turn gives the surface
               // direction: for example, a normal of (0, -1) becomes (1, 0) before normalizing.
               Vector32 normal = (Vector32)msg.data;
               surfaceNormal.set(-normal.getY(), normal.getX(), 0);
               surfaceNormal.normalize();

               // Contact counts as a landing only when not moving up (velocityY >= 0, with y
               // growing downward). Jumping is enabled again, and horizontal velocity is zeroed
               // unless down is held.
               if (location.velocity.velocityY >= 0)
               {
                  if (leftHeld == false &&
                     rightHeld == false &&
                     attacking == false)
                  {
                     graphics.playAnimation("default");
                  }
                  canJump = true;
                  landed = false;
                  if (downHeld == false)
                  {
                     location.velocity.setXY(0, location.velocity.velocityY);
                  }
               }

               msg.cancel();
            }

            //
            // Handle entering/exiting regions to control the camera
            //

            else if (msg.message.equals("actor_cbb_collision"))
            {
               // Camera regions are matched by a substring of the sender's name in this order, so
               // a name containing cam_free wins over the lock variants.
               DrawableObject sender = (DrawableObject)msg.source;
               if (msg.source.name.indexOf("cam_free") != -1)
               {
                  Engine.mainCamera.location.xLimit = null;
                  Engine.mainCamera.location.yLimit = null;
                  msg.cancel();
               }
               else if (msg.source.name.indexOf("cam_lock_x") != -1)
               {
                  float xMin;
                  float xMax;
                  boolean lock = false;

                  xMin = -Float.MAX_VALUE;
                  xMax = Float.MAX_VALUE;

                  // Tags of the form min:N and max:N set the bounds, reading the number after the
                  // four-character prefix. With no such tag, the x limit collapses to the sender's
                  // own x, pinning the camera there.
                  for (String s : (ArrayList<String>)sender.getTags())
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
                     Engine.mainCamera.location.xLimit = Limit.of(
                        sender.location.getX(),
                        sender.location.getX());
                  }
                  else
                  {
                     // Each bound is pulled in by 960. For example, min:0 and max:4000 give a
                     // camera x range of 960 to 3040, and a missing side stays near the float
                     // extreme.
                     Engine.mainCamera.location.xLimit = Limit.of(
                     xMin + 960,
                     xMax - 960);
                  }

                  // A sender tagged once is killed after applying its limit, so it takes effect a
                  // single time.
                  if (sender.hasTag("once"))
                     sender.kill();

                  msg.cancel();
               }
               else if (msg.source.name.indexOf("cam_lock_y") != -1)
               {
                  // cam_lock_y always pins the y limit to the sender's own y and reads no tags.
                  Engine.mainCamera.location.yLimit = Limit.of(
                     sender.location.getY(),
                     sender.location.getY());

                  if (sender.hasTag("once"))
                     sender.kill();

                  msg.cancel();
               }
               else if (msg.source.name.equals("boss_shutter_0"))
               {
                  // The tag on the player makes this branch run only on the first contact with
                  // boss_shutter_0.
                  if (hasTag("boss_shutter_0_done") == false)
                  {
                     addTag("boss_shutter_0_done");

                     Actor shutter;

                     // A clone of the shutter template is added to the stage at the
                     // shutter_spawn_0 marker, at depth -0.5, and tweened 256 further along y with
                     // EXPOIN easing.
                     shutter = (Actor)Asset.load("dat/objects/shutter").getItem(0);
                     shutter = (Actor)shutter.clone();
                     Engine.stage.add(shutter);

                     DrawableObject spawn;
                     spawn = Engine.stage.find("shutter_spawn_0");
                     shutter.location.set(
                        spawn.location.getX(),
                        spawn.location.getY(),
                        -0.5f);
                     shutter.location.tweenTo(
                        shutter.location.getX(),
                        shutter.location.getY() + 256,
                        -0.5f,
                        0.5f,
                        EasingType.EXPOIN);

                     // This local trigger turns the shutter's reached_target_location event into
                     // close_finish.
                     shutter.addTrigger(
                        new Trigger(
                           "close_finish",
                           new Event(shutter, EventType.GAME, "reached_target_location"),
                           new Event(shutter, EventType.GAME, "close_finish"),
                           Scope.LOCAL));

                     // Enemies are then told to die, the gameplay tracks fade out, gameplay and
                     // player control are switched off, and suspicious_bgm starts.
                     Event.dispatch(new Event(null, EventType.GAME, "kill_enemies"));

                     SoundPlayer peaceBgm;
                     SoundPlayer panicBgm;
                     peaceBgm = SoundPlayer.find("gameplay_peace_bgm");
                     panicBgm = SoundPlayer.find("gameplay_panic_bgm");

                     if (peaceBgm != null)
                        peaceBgm.fadeTo(0, 1, EasingType.CONSTANT);
                     if (panicBgm != null)
                        panicBgm.fadeTo(0, 1, EasingType.CONSTANT);

                     gameplayActive = false;
                     playerActive = false;

                     SoundPlayer.play2(SoundPlayer.create("suspicious_bgm",
                        Asset.load("sound/suspicious_bgm")));
                  }
               }
               else if (msg.source.name.equals("boss_shutter_1"))
               {
                  // The second shutter repeats the spawn and tween at shutter_spawn_1. It stops
                  // the gameplay tracks outright and leaves enemies, gameplay flags and other
                  // music alone.
                  if (hasTag("boss_shutter_1_done") == false)
                  {
                     addTag("boss_shutter_1_done");

                     Actor shutter;

                     SoundPlayer.stopByName("gameplay_peace_bgm");
                     SoundPlayer.stopByName("gameplay_panic_bgm");

                     shutter = (Actor)Asset.load("dat/objects/shutter").getItem(0);
                     shutter = (Actor)shutter.clone();
                     Engine.stage.add(shutter);

                     DrawableObject spawn;
                     spawn = Engine.stage.find("shutter_spawn_1");
                     shutter.location.set(
                        spawn.location.getX(),
                        spawn.location.getY(),
                        -0.5f);
                     shutter.location.tweenTo(
                        shutter.location.getX(),
                        shutter.location.getY() + 256,
                        -0.5f,
                        0.5f,
                        EasingType.EXPOIN);

                     shutter.addTrigger(
                        new Trigger(
                           "close_finish",
                           new Event(shutter, EventType.GAME, "reached_target_location"),
                           new Event(shutter, EventType.GAME, "close_finish"),
                           Scope.LOCAL));
                  }
               }
               else if (msg.source.name.equals("player_cutscene"))
               {
                  // The cutscene starts once per region: the region is tagged cutscene_done, and
                  // cutsceneRight makes step walk the player right.
                  if (inCutscene == false)
                  {
                     DrawableObject cutscene = (DrawableObject)msg.source;
                     if (cutscene.hasTag("cutscene_done") == false)
                     {
                        cutscene.addTag("cutscene_done");
                        inCutscene = true;
                        cutsceneRight = true;

                        // When the 3.25 timer finishes, the trigger fires on
                        // release_cutscene_keys_timer_finish. It kills the timer, clears the
                        // scripted keys and sends cutscene_move_2, and its KILL finish policy is
                        // set.
                        Timer t = new Timer("release_cutscene_keys");
                        t.setDuration(3.25f);
                        addChild(t);

                        Trigger mod = new Trigger(
                           "release_cutscene_keys",
                           new Event(this, EventType.GAME,
                                 "release_cutscene_keys_timer_finish"),
                           new Event[] {
                              new Event(t, EventType.GAME, "kill"),
                              new Event(this, EventType.GAME,
                                    "release_cutscene_keys"),
                              new Event(this, EventType.GAME,
                                    "cutscene_move_2")
                           }, Scope.TARGET);
                        mod.finishPolicy = FinishPolicy.KILL;
                        addTrigger(mod);
                     }
                  }
                  // The message is cancelled even when a cutscene is already running or this one
                  // is done.
                  msg.cancel();
               }
               else if (msg.source.name.equals("victory_area"))
               {
                  if (victoryReached == false)
                  {
                     Event.dispatch(new Event(null, EventType.GAME, "goto_princess_room"));
                     victoryReached = true;
                  }
                  msg.cancel();
               }
            }
            else if (msg.message.equals("release_cutscene_keys"))
            {
               // Only release events without data clear the scripted keys. step then sends the
               // matching release events through the Pressed flags.
               if (msg.data == null)
               {
                  cutsceneAttackKey = false;
                  cutsceneJump = false;
                  cutsceneRight = false;
                  cutsceneWaitKey = false;
                  cutsceneRunKey = false;
                  cutsceneLeftKey = false;
               }
               msg.cancel();
            }
            else if (msg.message.equals("enter_cutscene"))
            {
               inCutscene = true;
               msg.cancel();
            }
            else if (msg.message.equals("exit_cutscene"))
            {
               // Resets every scripted key and Pressed flag without sending release events, and
               // clears surprisedPose so draw can show the jump frame again.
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

               msg.cancel();
            }
            else if (msg.message.equals("cutscene_move_2"))
            {
               Timer t;

               // Each cutscene step starts a timer and a KILL-policy trigger on that timer's
               // finish event; the trigger kills the timer, clears the scripted keys and sends the
               // next step. move_2 swaps suspicious_bgm for princess_found and waits 0.5.
               SoundPlayer.stopByName("suspicious_bgm");
               SoundPlayer.play2(SoundPlayer.create("princess_found",
                  Asset.load("sound/princess_found")));

               t = new Timer("wait");
               t.setDuration(0.5f);
               addChild(t);

               Trigger mod = new Trigger(
                  "next_move",
                  new Event(this, EventType.GAME, "wait_timer_finish"),
                  new Event[] {
                     new Event(t, EventType.GAME, "kill"),
                     new Event(this, EventType.GAME, "release_cutscene_keys"),
                     new Event(this, EventType.GAME, "cutscene_move_3")
                  }, Scope.TARGET);
               mod.finishPolicy = FinishPolicy.KILL;
               addTrigger(mod);

               msg.cancel();
            }
            else if (msg.message.equals("cutscene_move_3"))
            {
               // move_3 holds the scripted jump for 0.5. Then move_4 waits 0.1, and move_5 jumps
               // again.
               cutsceneJump = true;
               Timer t = new Timer("jump");
               t.setDuration(0.5f);
               addChild(t);

               Trigger mod = new Trigger(
                  "next_move",
                  new Event(this, EventType.GAME, "jump_timer_finish"),
                  new Event[] {
                     new Event(t, EventType.GAME, "kill"),
                     new Event(this, EventType.GAME, "release_cutscene_keys"),
                     new Event(this, EventType.GAME, "cutscene_move_4")
                  }, Scope.TARGET);
               mod.finishPolicy = FinishPolicy.KILL;
               addTrigger(mod);
               msg.cancel();
            }
            else if (msg.message.equals("cutscene_move_4"))
            {
               Timer t;

               t = new Timer("wait");
               t.setDuration(0.1f);
               addChild(t);

               Trigger mod = new Trigger(
                  "next_move",
                  new Event(this, EventType.GAME, "wait_timer_finish"),
                  new Event[] {
                     new Event(t, EventType.GAME, "kill"),
                     new Event(this, EventType.GAME, "release_cutscene_keys"),
                     new Event(this, EventType.GAME, "cutscene_move_5")
                  }, Scope.TARGET);
               mod.finishPolicy = FinishPolicy.KILL;
               addTrigger(mod);

               msg.cancel();
            }
            else if (msg.message.equals("cutscene_move_5"))
            {
               cutsceneJump = true;
               Timer t = new Timer("jump");
               t.setDuration(0.5f);
               addChild(t);

               // When its jump ends, move_5 hands control to the stage object named princess by
               // sending it cutscene_move_6.
               Trigger mod = new Trigger(
                  "next_move",
                  new Event(this, EventType.GAME, "jump_timer_finish"),
                  new Event[] {
                     new Event(t, EventType.GAME, "kill"),
                     new Event(this, EventType.GAME, "release_cutscene_keys"),
                     new Event(Engine.stage.find("princess"), EventType.GAME, "cutscene_move_6")
                  }, Scope.TARGET);
               mod.finishPolicy = FinishPolicy.KILL;
               addTrigger(mod);

               // Only in the princess room level does a 2 game_end timer start; its finish event
               // leads to the credits below.
               if (GameplayScene.levelName.equals("dat/lvl/princess_room"))
               {
                  t = new Timer("game_end");
                  t.setDuration(2.f);
                  addChild(t);
               }

               msg.cancel();
            }
            else if (msg.message.equals("cutscene_move_7"))
            {
               // cutscene_move_7 plays a sting, shows the surprised pose, pushes the player left
               // at -1000 while jumping, and after 0.5 sends cutscene_move_8 to the princess.
               SoundPlayer.play2(SoundPlayer.create("dramatic_sting",
                  Asset.load("sound/dramatic_sting")));

               cutsceneJump = true;
               surprisedPose = true;
               graphics.playAnimation("surprised");
               location.velocity.setXY(-1000, location.velocity.velocityY);
               Timer t = new Timer("jump");
               t.setDuration(0.5f);
               addChild(t);

               Trigger mod = new Trigger(
                  "next_move",
                  new Event(this, EventType.GAME, "jump_timer_finish"),
                  new Event[] {
                     new Event(t, EventType.GAME, "kill"),
                     new Event(this, EventType.GAME, "release_cutscene_keys"),
                     new Event(Engine.stage.find("princess"), EventType.GAME, "cutscene_move_8")
                  }, Scope.TARGET);
               mod.finishPolicy = FinishPolicy.KILL;
               addTrigger(mod);

               msg.cancel();
            }
            else if (msg.message.equals("game_end_timer_finish"))
            {
               // The HUD stops persisting and is cleared before the credits transition, the same
               // order step uses for game over.
               UiHelper.hud.persistsBetweenScenes = false;
               UiHelper.hud = null;
               UiHelper.runTransition(new CreditsScene(), true);

               msg.cancel();
            }
         }
      }

      // Anything not consumed falls through to the base class, including keyboard events rejected
      // above.
      if (msg.isConsumed() == false)
      {
         super.handleEvent(msg);
      }
   }

   /**
    * Per-frame update: scripted cutscene input, the death check, timers and
    * movement from held buttons.
    */

   @Override public void step(float delta)
   {
      // While gameplayActive is set and lastStage differs from the engine's draw-frame count, an
      // enemy_die event is handled directly. It only switches the music back if panic music is on.
      if (lastStage != Engine.getDrawFrames() &&
          gameplayActive)
      {
         handleEvent(new Event(null, EventType.GAME, "enemy_die"));
      }

      if (inCutscene)
      {
         // The scripted up, down and left flags each produce one release event and are then
         // cleared.
         if (cutsceneUp)
         {
            handleEvent(new Event(null, EventType.KEYBOARD, "up_up", "cutscene"));
            cutsceneUp = false;
         }
         if (cutsceneDown)
         {
            handleEvent(new Event(null, EventType.KEYBOARD, "down_up", "cutscene"));
            cutsceneDown = false;
         }
         if (cutsceneLeft)
         {
            handleEvent(new Event(null, EventType.KEYBOARD, "left_up", "cutscene"));
            cutsceneLeft = false;
         }

         // A set cutsceneRight sends right_down on every step, acting as a held key, and one
         // right_up follows once it clears. The jump flag works the same way with z_down and z_up.
         if (cutsceneRight == true)
         {
            handleEvent(new Event(null, EventType.KEYBOARD, "right_down", "cutscene"));
            cutsceneRightPressed = true;
         }
         else if (cutsceneRightPressed == true)
         {
            handleEvent(new Event(null, EventType.KEYBOARD, "right_up", "cutscene"));
            cutsceneRightPressed = false;
         }
         if (cutsceneJump == true)
         {
            handleEvent(new Event(null, EventType.KEYBOARD, "z_down", "cutscene"));
            cutsceneZPressed = true;
         }
         else if (cutsceneZPressed == true)
         {
            handleEvent(new Event(null, EventType.KEYBOARD, "z_up", "cutscene"));
            cutsceneZPressed = false;
         }
         // A pending scripted x press gets a single x_up.
         if (cutsceneXPressed == true)
         {
            handleEvent(new Event(null, EventType.KEYBOARD, "x_up", "cutscene"));
            cutsceneXPressed = false;
         }
      }

      // Scripted input is fed in before the base step runs.
      super.step(delta);

      //
      // Check for death
      //

      if (dead &&
          location.getY() > Engine.mainCamera.getMaxY())
      {
         // Once the dead actor is below the camera's max Y, the gameplay music stops, the HUD is
         // released and the game over transition starts.
         SoundPlayer.stopByName("gameplay_peace_bgm");
         SoundPlayer.stopByName("gameplay_panic_bgm");

         UiHelper.hud.persistsBetweenScenes = false;
         UiHelper.hud = null;
         UiHelper.runTransition(new GameOverScene(), false);
      }

      //
      // Manage timers
      //

      if (hurtTimer > 0)
         hurtTimer -= delta;
      // Timers count down by delta and may go slightly negative. Only the attack timer ends a
      // state, restoring idle once it reaches zero.
      if (attackTimer > 0)
         attackTimer -= delta;
      if (attackTimer <= 0 && attacking)
      {
         attacking = false;
         graphics.playAnimation("default");
      }

      //
      // Get movement direction from held buttons
      //

      float xSpeed = 0;

      // No walking and chewing gum

      if (leftHeld && rightHeld)
         leftHeld = rightHeld = false;

      // Both flags can no longer be set together here, so xSpeed ends up as -1, 0 or 1.
      if (leftHeld)
         xSpeed = -1;
      if (rightHeld)
         xSpeed = 1;

      //
      // Update actor position based on button status
      //

      if (xSpeed != 0)
      {
         // Horizontal movement is a direct translate rather than a velocity. For example, with
         // moveSpeed 450 and a delta of 1/60, the player moves 7.5 per step.
         Vector32 normal = new Vector32(xSpeed, 0);
         location.translate(
            normal.getX()*moveSpeed*delta,
            normal.getY()*moveSpeed*delta);
      }
   }

   /**
    * When paused is set, the jump frame is shown, unless the surprised pose, an attack or death
    * needs a different animation.
    */
   @Override public void draw(Stage spriteBatch)
   {
      if (surprisedPose == false && paused && attacking == false && dead == false)
         graphics.playAnimation("jump");
      super.draw(spriteBatch);
   }
}
