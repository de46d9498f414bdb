package com.dranotec.actor;

import com.dranotec.core.Asset;
import com.dranotec.core.BoltObject;
import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.Engine;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.Vector32;
import com.dranotec.particle.Generator;
import com.dranotec.particle.ParticleSystem;

import java.util.ArrayList;

/**A hitbox that applies its attack to the objects it collides with.
 * On a landed hit it can add knockback, a short invincibility and
 * copies of its hit targets to the target, and it plays sounds for
 * hits, blocks and collisions with non-actor objects.
 */

//**************************************************************************
public class AttackHitbox extends Actor {

   //*************************** FIELDS ****************************

         /**Collision box registered in the attack group. Uses an embedded
          * attack_cbb shape if there is one.*/
         private BoundingBoxComponent attackBox;

         /**Tracks time remaining on this hitbox.*/
         public float timeLeft;

         /**Stores attack parameters.*/
         public AttackData attack;

         /**Stores charge amount.*/
         private float charge;
         /**Minimum attack power.*/
         private float minPower;
         /**Maximum attack power.*/
         private float maxPower;
         private Asset hitEffect;
         private Asset missEffect;
         private Asset shieldEffect;
         private Asset reflectEffect;

         /**List of objects to add to the attack target upon applying an attack.*/
         private ArrayList hitTargets;



         /**If true, the hitbox ends once it is no longer visible.*/
         public boolean endOnIdle;

         private boolean hitFlag;

         /**Set once the hitbox has finished.*/
         private boolean done;

         /**If set to true, this object can only hit one object before disappearing by default.*/
         public boolean oneShot;
         /**Length of invincibility time created on a successful hit.*/
         private float invincibilityTime;
         private boolean blocked;

         /**If true, an attack collision box is set up and registered on initialization.*/
         public boolean hitboxEnabled = true;



         /**If true, horizontal movement is modified by a hit.*/
         private boolean knockbackHorizontal = true;
         /**If true, vertical movement is modified by a hit.*/
         private boolean knockbackVertical = true;

         /**If true, a maximum of one hit will be taken per object over the span of this AttackHitbox.*/
         public boolean ignoreRepeatHits;

         /**Stores list of hits this object has delivered in its lifetime.*/
         private ArrayList recentHits;

         /**Sound played when object successfully hits.*/
         private String hitSound;

         /**Sound played when a non-actor object is hit.*/
         private String objectSound;

         /**Sound played when a hit is blocked or does not land.*/
         private String blockSound;

         /**Objects passed on to the attack collision box.*/
         private ArrayList attackOverrides;

         /**If true, this attack can trigger knockback in the target.*/
         public boolean knockbackEnabled;

         /**Aim mode for knockback.*/
         public AimMode aimMode;

         /**Speed of knockback.*/
         public float[] knockbackSpeed;

   //************************** METHODS ****************************

         /**Sets its name, owner, attack effect manually.*/
         public AttackHitbox(String nm, Actor own, String[] hitSounds) {
            super(nm);
            //no graphics, just used for cbb
            isCullingEnabled = true;
            alliance = -123456;
            timeLeft = 9999;
            attack = new AttackData(own, 1, hitSounds);
            attack.hitbox = this;
            charge = 0.0f;
            minPower = -999999.0f;
            maxPower = 999999.0f;
            hitEffect = null;
            hitTargets = null;
            endOnIdle = true;
            hitFlag = false;
            done = false;
            oneShot = false;
            invincibilityTime = 0.25f;
            blocked = false;
            knockbackEnabled = false;
            aimMode = AimMode.RELATIVE;
            knockbackSpeed = new float[] { 1500, -500 };
            ignoreRepeatHits = true;
            recentHits = new ArrayList();
            hitSound = "";
            objectSound = "";
            blockSound = "";
            attackOverrides = null;
         }

         /**Sets up the attack collision box.*/
         @Override public final void initialize() {
            if (initialized) return;
            super.initialize();
            if (hitboxEnabled) {
               if (attackBox == null) {
                  //look for attack_cbb point or use default size
                  Shape rect = (Shape)findEmbedded("attack_cbb");

                  attackBox = new BoundingBoxComponent("attack_cbb");

                  if (rect == null) {
                     attackBox.setShape(Shape.create(ShapeType.BOX, 0.5f));
                     attackBox.lockToDimensions = true;
                  } else {
                     attackBox.setShape(rect);
                     attackBox.lockToDimensions = false;
                  }

                  isTouchable = true;
                  addChild(attackBox);
                  //add overrides
                  if (attackOverrides != null) {
                     attackBox.tags2 = attackOverrides;
                  }
               }
               CollisionRegistry.addObjectToGroup("attack", attackBox);
            }
         }

         /**Unregisters child collision boxes before disposal.*/
         @Override public final void dispose() {
            for (Object o: getChildren()) {
               BoltObject b = (BoltObject)o;
               if (b instanceof BoundingBoxComponent) {
                  CollisionRegistry.removeObject((BoundingBoxComponent)b);
               }
            }
            super.dispose();
         }

         /**Adds specific objects as an attached tag on hit.*/
         private final void addHitTarget(BoltObject obj) {
            if (hitTargets == null) {
               hitTargets = new ArrayList();
            }
            hitTargets.add(obj);
         }

         /**Adds an override to add to the tags of the attack hitbox.*/
         public final void addAttackOverride(DrawableObject obj) {
            if (attackOverrides == null) {
               attackOverrides = new ArrayList();
            }
            attackOverrides.add(obj);
         }

         /**Adds the hit targets, or copies of them, to the given actor.*/
         private final void applyToHitTargets(Actor obj) {
            if (hitTargets != null) {
               for (Object o: hitTargets) {
                  BoltObject toCopy = (BoltObject)o;
                  if ((obj.invincible && obj.hasAttribute("apply_on_invincible")) || !obj.invincible) {
                     if (oneShot) {
                        obj.addChild(toCopy);
                     } else {
                        obj.addChild((BoltObject)toCopy.copy());
                     }
                  }
               }
            }
         }

         /**Causes the hit's actions to trigger.*/
         public void applyHit(Actor a) {
            applyToHitTargets(a);
         }

         /**Spawns some particles moving in the direction of the shot.*/
         private final void spawnShotEffect(Vector32 direction) {
            if (graphics.currentSprite == null) {
               return;
            }
            direction.normalize();
            direction.scale(250.0f);

            ParticleSystem system = new ParticleSystem("shot_psys");
            system.location.set(0.0f, 0.0f, location.getZ());
            Engine.stage.add(system);

            DrawableObject part1 = DrawableObject.obtain("shot_part");
            part1.location.set(0.0f, 0.0f, location.getZ());
            part1.graphics.setAsset(graphics.currentSprite.getAsset());
            part1.rotation.matchVelocity = true;
            part1.rotation.matchVelocityOffset = (float)Math.PI / 2.0f;
            part1.scale.set(0.75f, 0.75f);
            part1.scale.tweenTo(0.0f, 0.0f, 0.50f, EasingType.CONSTANT);
            part1.color.setColor(color.red, color.green, color.blue, color.alpha);
            part1.particleTemplate = true;

            Generator gen = new Generator("gen", part1);
            gen.life.setValue(0);
            gen.isInstant = true;
            gen.amount = 10;
            if (Engine.settings.getAttribute("particle_amount").equals("low")) {
               gen.amount = gen.amount / 2;
            }
            gen.particleLife = 0.50f;
            gen.initialVelocity.setXY(direction.getX(), direction.getY());
            gen.initialVelocity.decay = 0.95f;
            gen.randomizeDirection = 0.25f;
            gen.randomizeInitialVelocity = 0.5f;
            gen.location.set(location.getX(), location.getY(), location.getZ());
            system.addObject(gen);
         }

         /**Plays the sound related to a collision with an object.*/
         private void playObjectSound() {
            if (!objectSound.isEmpty()) {
               if (!SoundPlayer.isAssetPlaying(objectSound)) {
                  SoundPlayer.play2(SoundPlayer.create(objectSound, Asset.load(objectSound)));
               }
            }
         }

         /**Plays the sound related to a blocked hit.*/
         private void playBlockSound() {
            if (!blockSound.isEmpty()) {
               if (!SoundPlayer.isAssetPlaying(blockSound)) {
                  SoundPlayer.play2(SoundPlayer.create(blockSound, Asset.load(blockSound)));
               }
            }
         }

         /**Reacts to collisions.*/
         @Override public void handleEvent(Event event) {
            if (event.type == EventType.GAME && event.message.equals("collision")) {
               if (!done) {
                  DrawableObject target = (DrawableObject)event.source;
                  //check 1: don't attack the same object twice
                  boolean doHit = true;
                  boolean hitRecent = recentHits.contains(target);
                  if (ignoreRepeatHits && hitRecent) {
                     doHit = false;
                  }
                  //check 2: don't apply an attack to an allied actor
                  boolean hitFriendly = false;
                  if (active && (target instanceof Actor)) {
                     if ((((Actor)target).active) && ((Actor)target).alliance == alliance) {
                        hitFriendly = true;
                     }
                  }
                  if (doHit && !hitFriendly) {
                     if (oneShot) {
                        done = true;
                     }
                     if (!hitRecent) {
                        recentHits.add(target);
                     }
                     if (target instanceof Actor) {
                        Actor t = (Actor)target;
                        if (t.isInvincible()) {
                           AttackData data = attack;
                           if (!oneShot) {
                              data = attack.copy();
                           }
                           float pow = data.power;
                           data.power = 0;
                           t.onCollision(data);
                           data.power = pow;
                           playBlockSound();
                           //apply hit targets even if blocked
                           applyToHitTargets(t);
                        } else {
                           Knockback k = null;
                           if (knockbackEnabled) {
                              float kSd = knockbackSpeed[0];
                              float knSd = knockbackSpeed[1];

                              float vx = 0;
                              float vy = 0;
                              switch (aimMode) {
                                 //use target direction
                                 case OBJECT:
                                    switch (t.getDirection()) {
                                       case UP:
                                          vy = 1; break;
                                       case DOWN:
                                          vy = -1.0f; break;
                                       case LEFT:
                                          vx = 1; break;
                                       case RIGHT:
                                          vx = -1.0f; break;
                                       case UPLEFT:
                                          vx = (float)Math.sqrt(2);
                                          vy = (float)Math.sqrt(2);
                                          break;
                                       case UPRIGHT:
                                          vx = -(float)Math.sqrt(2);
                                          vy = (float)Math.sqrt(2);
                                          break;
                                       case DOWNLEFT:
                                          vx = (float)Math.sqrt(2);
                                          vy = -(float)Math.sqrt(2);
                                          break;
                                       case DOWNRIGHT:
                                          vx = -(float)Math.sqrt(2);
                                          vy = -(float)Math.sqrt(2);
                                          break;
                                       case NONE: vx = 1; vy = 1; break;
                                    }
                                    //use object direction
                                    k = new Knockback(vx * kSd, vy * knSd, 0.90f,
                                            knockbackHorizontal, knockbackVertical);
                                    break;
                                 case ATTACK:
                                    switch (this.getDirection()) {
                                       case UP:
                                          vy = -1; break;
                                       case DOWN:
                                          vy = 1; break;
                                       case LEFT:
                                          vx = -1; break;
                                       case RIGHT:
                                          vx = 1; break;
                                       case UPLEFT:
                                          vx = -(float)Math.sqrt(2);
                                          vy = -(float)Math.sqrt(2);
                                          break;
                                       case UPRIGHT:
                                          vx = (float)Math.sqrt(2);
                                          vy = -(float)Math.sqrt(2);
                                          break;
                                       case DOWNLEFT:
                                          vx = -(float)Math.sqrt(2);
                                          vy = (float)Math.sqrt(2);
                                          break;
                                       case DOWNRIGHT:
                                          vx = (float)Math.sqrt(2);
                                          vy = (float)Math.sqrt(2);
                                          break;
                                       case NONE: vx = 1; vy = 1; break;
                                    }
                                    //use attack direction
                                    k = new Knockback(vx * kSd, vy * kSd, 0.90f,
                                            knockbackHorizontal, knockbackVertical);
                                    break;
                                 case RELATIVE:
                                    //use relative direction
                                    float[] c = location.getPosition();
                                    Vector32 relv = new Vector32(target.location.getX() - c[0], target.location.getY() - c[1]);
                                    relv.normalize();
                                    relv.scale(kSd);
                                    k = new Knockback(relv.getX(), relv.getY(),
                                            0.90f, false, false);
                                    break;
                              }
                           }
                           AttackData data = attack;
                           if (!oneShot) {
                              data = attack.copy();
                           }
                           data.knockback = k;
                           //dispatch a notification to the target
                           t.onCollision(data);
                           //react to hit
                           if (data.landed) {
                              //did hit
                              //add objects
                              applyHit(t);
                              if (invincibilityTime > 0) {
                                 if (!target.hasChildNamed("CInvincibility")) {
                                    InvincibilityEffect inv = new InvincibilityEffect(invincibilityTime, false, true);
                                    inv.fadeOnly = false;
                                    target.addChild(inv);
                                 }
                              }
                              if (!hitSound.isEmpty()) {
                                 if (!SoundPlayer.isAssetPlaying(hitSound)) {
                                    SoundPlayer.play2(SoundPlayer.create(hitSound, Asset.load(hitSound)));
                                 }
                              }
                           } else {
                              //attack did not land
                              playBlockSound();
                           }
                        }
                     } else {
                        //non-actor
                        playObjectSound();
                     }
                  }
                  event.cancel();
               }
            }
            if (!event.isConsumed()) {
               super.handleEvent(event);
            }
         }

         /**Updates the hitbox status.*/
         @Override public final void step(float delta) {
            if ((endOnIdle && !isVisible()) || (timeLeft <= 0)) done = true;
            if (done) {
               kill();
            }
            if (!done) {
               timeLeft -= delta;
               //charge object if required
               attack.power = attack.power + (delta * charge);
               //clamp power within its accepted range
               if (attack.power < 0) {
                  attack.power = 0;
               }
               if (attack.power < minPower) attack.power = minPower;
               if (attack.power > maxPower) attack.power = maxPower;
               if ((endOnIdle && !isVisible()) || (timeLeft <= 0)) done = true;
               if (done) {
                  kill();
               }
            }
            super.step(delta);
         }
         //--------------------------------------------------------------------------
}
//**************************************************************************
