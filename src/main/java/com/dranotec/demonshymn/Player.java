/*
 * Runs the player character: each step it reads keyboard or controller input and turns it into
 * walking, jumping, wall jumps, a timed dash ("boost") and a three-stage attack combo, and it also
 * handles damage, death and respawn. Motion uses two velocities: `location.velocity` carries
 * gravity, jumps and knockback, while the separate `velocity` holds the dash and is applied by
 * direct translation only while a boost runs. Terrain collision events set the wall-contact flags
 * in handleEvent, step consumes them and clears them at its end, so collisions must be delivered
 * between steps. The player also steers the main camera's horizontal lead and drives the tween of
 * its Ghost companion.
 */
package com.dranotec.demonshymn;

import com.dranotec.actor.Actor;
import com.dranotec.actor.AimMode;
import com.dranotec.actor.AttackData;
import com.dranotec.actor.AttackHitbox;
import com.dranotec.actor.Direction;
import com.dranotec.actor.InvincibilityEffect;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.core.Asset;
import com.dranotec.core.BoltColor;
import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.core.ControllerState;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Engine;
import com.dranotec.core.EasingType;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.InputManager;
import com.dranotec.core.Limit;
import com.dranotec.core.MathUtils;
import com.dranotec.engine.Polygon;
import com.dranotec.core.Scope;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.Timer;
import com.dranotec.core.Trigger;
import com.dranotec.core.Vector32;
import com.dranotec.core.Velocity;
import com.dranotec.heli_robo.InputType;

import java.util.ArrayList;

public final class Player extends Actor {
	/**
	 * Registered players; entries are added in initialize and removed in respawn.
	 */
	public static ArrayList instances = new ArrayList();
	private static float terminalSpeed = 10f;
	/**
	 * Added to the physics vertical velocity each step, scaled by dt, except while sliding down a
	 * wall.
	 */
	private static float gravity = 460f;
	/**
	 * Walk speed in units per second, scaled by scale2. It also sets the braking rate against
	 * opposing momentum (7.5 times) and the half-speed reset used when a boost opposes momentum.
	 */
	private float moveSpeed2 = 25f;
	private boolean jumpReady = false;
	/**
	 * Negative because positive Y points down here (gravity is positive). It is also the lower
	 * bound of the vertical speed limit set in the constructor.
	 */
	private float jumpSpeed = -125f;
	private float boostDelay = 0.5f;
	/**
	 * Counts down every step while input is enabled and is reset to boostDelay on each ground
	 * boost. Starting at the delay means the first boost becomes available 0.5 s after input
	 * starts.
	 */
	private float boostTimer = boostDelay;
	private boolean boostReady = false;
	/**
	 * Dash velocity, kept apart from location.velocity. It is applied by translation in step only
	 * while a boost is active, and is zeroed when the boost ends.
	 */
	private Velocity velocity;
	private float velocityFactor = 1f;
	/**
	 * Speed of both the ground dash and the wall-jump dash.
	 */
	private float wallBoostSpeed = 80f;
	/**
	 * Remaining boost seconds, decremented once per step. A ground boost sets it to boostDuration
	 * and a wall-jump boost sets it to 0.5.
	 */
	private float boostTime;
	private float boostDuration = 0.25f;
	/**
	 * After a wall-jump dash, holding a direction cannot flip the dash until this has counted
	 * down.
	 */
	private float boostTrailTimer = 0f;
	/**
	 * Edge trigger for the special button; it rearms only once the button is released.
	 */
	private boolean attackReady = false;
	/**
	 * Current combo stage, always 0, 1 or 2, matching the attack_0 to attack_2 animation keys.
	 */
	private int attackIndex = 0;
	private boolean attacking = false;
	private boolean onWall = false;
	/**
	 * After a wall jump this is 0.05 s, and while it stays positive terrain contact cannot
	 * re-attach the player to a wall.
	 */
	private float wallJumpTimer = 0;
	private boolean wallOnLeft = false;
	private boolean wallOnRight = false;
	private boolean    leftHeld;
	private boolean   rightHeld;
	private boolean    upHeld;
	private boolean jumpHeld = false;
	private boolean    left = false;
	private boolean   right = false;
	private boolean  downHeld = false;
	private boolean attackHeld = false;
	private boolean specialHeld = false;
	private Ghost ghost;
	/**
	 * Set to Engine.elapsedTime when a free camera area is touched; collision_phase_end compares
	 * it with the current time to tell whether that contact happened this frame.
	 */
	private float previousPhase = -1;
	private boolean dead;
	private boolean inputEnabled;
	private boolean boosting = false;

	public Player(String name) {
		super(name);
		destroyChildrenOnDeath = false;
		location.set(0, 0, 10);
		// Health is capped to the range 0 to 3 and starts full, at 3.
		health.setLimit(Limit.of(0,3));
		health.setValue(health.getMax());
		velocity = Velocity.of(0,0);
		velocity.decay = velocityFactor;
		dead = false;
		
		// The attack keys carry numeric suffixes, so "attack_" plus attackIndex selects the
		// animation for each combo stage.
		graphics.setResource("idle",    Asset.load("gfx/player/idle"));
		graphics.setResource("run",     Asset.load("gfx/player/run"));
		graphics.setResource("jump",    Asset.load("gfx/player/jump"));
		graphics.setResource("attack_0",Asset.load("gfx/player/attack_A"));
		graphics.setResource("attack_1",Asset.load("gfx/player/attack_B"));
		graphics.setResource("attack_2",Asset.load("gfx/player/attack_C"));
		graphics.playAnimation("idle");

		location.velocity.decay = 0.99f;
		alwaysInView = true;
		// Vertical speed is limited from jumpSpeed upward to 460 downward. onDestroyed clears this
		// limit so the death launch of 1.5 × jumpSpeed = -187.5 is not clamped to -125.
		location.velocity.limitY = Limit.of(jumpSpeed, 460f);
		inputEnabled = true;
	}
	/**
	 * Returns early if already initialized, so repeated calls never create a second ghost or
	 * register the player and its collision box twice.
	 */
	@Override
	public final void initialize() {
		if (initialized) return;
		super.initialize();
		// The ghost is placed at depth 9999, aimed at the level's camera lines, and added to the
		// stage only if it is not already initialized.
		ghost = new Ghost(this);
		ghost.location.set(0,0,9999);
		ghost.target = LevelManager.camLines;
		if (!ghost.isInitialized()) Engine.stage.add(ghost);
		instances.add(this);
		this.setSize(8,8);
		BoundingBoxComponent box = new BoundingBoxComponent("actor_cbb");
		// The collision box matches the 8×8 actor size. handleEvent compares collision box names
		// against "actor_cbb" and the other box names.
		Polygon p = (Polygon)Shape.create(ShapeType.BOX, 0.5f);
		p.scale.set(8, 8);
		box.setShape(p);
		box.lockToDimensions = false;
		this.addChild(box);
		p.setLineThickness(0.5f, false);
		// The box is looked up again by name and placed in both the actor and player collision
		// groups.
		CollisionRegistry.addObjectToGroup("actor", (BoundingBoxComponent)this.getChildNamed("actor_cbb"));
		CollisionRegistry.addObjectToGroup("player",(BoundingBoxComponent)this.getChildNamed("actor_cbb"));
		addTag("pusher");
		addTag("pushable");
		// Publishes the starting health through an update_hp game event; onCollision sends the
		// same event after each hit.
		Event.dispatch(new Event(this, EventType.GAME, "update_hp"));
		// Events of all four types arrive in handleEvent, which filters them by type and message.
		Event.register(this, EventType.KEYBOARD);
		Event.register(this, EventType.GUI);
		Event.register(this, EventType.GAME);
		Event.register(this, EventType.SYSTEM);
	}
	/**
	 * The ghost is not a child of the player, so it is killed here before base disposal to keep it
	 * from outliving the player.
	 */
	@Override
	public final void dispose() {
		if (ghost != null) ghost.kill(); 
		super.dispose();
	}
	@Override
	public final void onCollision(AttackData data) {
		if (hasChildNamed("CInvincibility")) return;
		if ((data.owner != null)
				&& (!data.owner.isInvincible())
				&& (data.hasSound("spike")))
		{
			if (boostTime > 0) {
				Direction stepDirection = getDirection();
				if (stepDirection == Direction.LEFT) {
					if (data.direction == Direction.RIGHT) {
					}
				} else
				if (stepDirection == Direction.RIGHT) {
					if (data.direction == Direction.LEFT) {
					}
				} else
				if (stepDirection == Direction.DOWN) {
					Direction reflected = Direction.UP;
				}
			}
		}
		// Base handling runs first, so the health check below sees the value after the hit.
		super.onCollision(data);
		SoundPlayer.play2(SoundPlayer.create("hurt", Asset.load("snd/sfx/hurt")));
		Event.dispatch(new Event(this, EventType.GAME, "update_hp"));
		// On a hit the player survives, the dash stops, the hit_graphics timer is restarted at
		// 0.75 s and 2.5 s of invincibility is added. The player is knocked back against its
		// facing: facing left (scale x < 0) gives a velocity of (50, -50).
		if (health.getValue()>0) {
			this.velocity.setXY(0,0);
			this.removeChildNamed("hit_graphics");
			Timer t = new Timer("hit_graphics");
			t.setDuration(0.75f);
			this.addChild(t);
			this.addChild(new InvincibilityEffect(2.5f));
			if (this.scale.getX() < 0) {
				this.velocity.setXY(0,0);
				location.velocity.setXY(50,-50);
			} else {
				this.velocity.setXY(0,0);
				location.velocity.setXY(-50,-50);
			}
			// Sends the particles away from the attacker. For example, player x = 100 and owner x
			// = 80 gives sign +1. With no owner, the particles go opposite to the way the player
			// faces.
			float sign = (data.owner != null)
					? MathUtils.sign(location.getX()-data.owner.location.getX())
					: -MathUtils.sign(scale.getX());
			for (int i = 0; i < 2; ++i) {
				Particle p = new Particle("part",
							new BoltColor(255,0,0,1),
							new BoltColor(128,0,0,1));
				p.location.set(location.getX(), location.getY(), 2000);
				p.boostTimer = 0;
				// Horizontal speed grows with attack power: power 2 gives 140 plus a random amount
				// of up to 100 in the sign direction.
				p.location.velocity.setXY(sign*70*data.power+MathUtils.nextFloat()*100, MathUtils.nextSignedFloat()*50-50);
				p.slowsDown = false;
				Engine.stage.add(p);
			}
		}
	}
	@Override
	public final void onDestroyed() {
		super.onDestroyed();
		Engine.mainCamera.reset();
		for (int i = 0; i < 30; ++i) {
			Particle p = new Particle("part",
						new BoltColor(255,0,0,1),
						new BoltColor(128,0,0,1));
			p.location.set(location.getX(), location.getY(), 2000);
			p.boostTimer = 0;
			p.location.velocity.setXY(MathUtils.nextSignedFloat()*150, MathUtils.nextSignedFloat()*150-150);
			p.slowsDown = false;
			Engine.stage.add(p);
		}
		inputEnabled = false;
		rotation.limit = null;
		rotation.velocity.limitX = null;
		location.velocity.limitY = null;
		dead = true;
		location.set(location.getX(), location.getY(), 90);
		// With disposeOnRemove off, removal does not dispose the player. Each queue flush
		// completes the removal or re-add before the next step, so the player is re-inserted at
		// its new depth.
		disposeOnRemove = false;
		Engine.stage.removeObject(this);
		Engine.stage.flushQueues();
		Engine.stage.add(this);
		Engine.stage.flushQueues();
		velocity.setXY(0, 0);
		// Launches the body upward at 1.5 × jumpSpeed and flips it vertically. A 3 s timer named
		// respawn is started, and the player is disabled and unsubscribed from events.
		location.velocity.setXY(0, jumpSpeed*1.5f);
		scale.set(scale.getX(), -1);
		Timer timer = new Timer("respawn");
		timer.setDuration(3);
		addChild(timer);
		isEnabled = false;
		SoundPlayer.play2(SoundPlayer.create("game_over", Asset.load("snd/sfx/game_over")));
		Event.unregister(this);
	}
	/**
	 * Kills this player, flushes so the removal completes, drops it from instances and announces
	 * player_respawn with no source object.
	 */
	private void respawn() {
		kill();
		Engine.stage.flushQueues();
		Player.instances.remove(this);
		Event.dispatch(new Event(null, EventType.GAME, "player_respawn"));
	}
	public final Ghost getGhost() { return ghost; }
	/**
	 * Replaces the ghost with a fresh one set up as in initialize. The flush makes sure the old
	 * ghost is gone before the new one is added.
	 */
	public final void recreateGhost() { 
		ghost.kill();
		Engine.stage.flushQueues();
		ghost = new Ghost(this);
		ghost.location.set(0,0,9999);
		ghost.target = LevelManager.camLines;
		if (!ghost.isInitialized()) Engine.stage.add(ghost);
	}
	/**
	 * Turns the player left through scale x = -1 and moves it by direct translation, separate from
	 * physics. If the physics velocity still points right, it brakes 7.5 times faster, clamped at
	 * 0 so braking never reverses it. At dt 0.016 the player moves 0.4 units and brakes by 3 per
	 * step. Calling it with dt 0 only turns the player.
	 */
	private void moveLeft(float dt) {
		this.scale.set(-1, 1);
		this.location.translate(-moveSpeed2*dt*scale2, 0);
		if (location.velocity.velocityX > 0) {
			location.velocity.add(-moveSpeed2*dt*scale2*7.5f,0);
			if (location.velocity.velocityX < 0) {
				location.velocity.setXY(0, location.velocity.velocityY);
			}
		}
	}
	/**
	 * Mirror of moveLeft for the right side, with scale x = 1.
	 */
	private void moveRight(float dt) {
		this.scale.set(1, 1);
		this.location.translate(moveSpeed2*dt*scale2, 0);
		if (location.velocity.velocityX < 0) {
			location.velocity.add(moveSpeed2*dt*scale2*7.5f,0);
			if (location.velocity.velocityX > 0) {
				location.velocity.setXY(0, location.velocity.velocityY);
			}
		}
	}
	private void stopVelocity() {
		velocity.setXY(0,0);
	}
	/**
	 * Spawns two short-lived sparks placed 0.06 s ahead along the dash. They fly backward at half
	 * the dash speed and are pushed outward across the dash axis, up or down for a horizontal dash
	 * and sideways otherwise, depending on which side of the player each spark lands.
	 */
	private void spawnSparks() {
		for (int i = 0; i < 2; ++i) {
			Particle p = new Particle("part",
						new BoltColor(1,0.85f,0.85f,1),
						new BoltColor(1,0.5f,0.5f,1));
			p.lifetime = 0.2f+MathUtils.nextSignedFloat()*0.05f;
			p.location.set(location.getX()+velocity.velocityX*0.06f+MathUtils.nextSignedFloat()*8, location.getY()+velocity.velocityY*0.06f+MathUtils.nextSignedFloat()*8, 2000);
			p.location.velocity.setXY(-velocity.velocityX*0.5f, -velocity.velocityY*0.5f);
			p.slowsDown = false;
			p.gravity = 0;
			p.boostTimer = 2;
			Engine.stage.add(p);
			if (velocity.velocityX != 0) {
				if (p.location.getY() < location.getY()) {
					p.location.velocity.add(0,-MathUtils.nextFloat()*50);
				} else {
					p.location.velocity.add(0, MathUtils.nextFloat()*50);
				}
			} else {
				if (p.location.getX() < location.getX()) {
					p.location.velocity.add(-MathUtils.nextFloat()*50, 0);
				} else {
					p.location.velocity.add( MathUtils.nextFloat()*50, 0);
				}
			}
		}
	}
	/**
	 * Builds a hitbox with power 1 for stages 0 and 1, and power 2 with relative 150 knockback for
	 * stage 2. It slides 8 units forward over 0.5 s, is embedded in the player, and is given a 0.5
	 * s life timer.
	 */
	private void spawnAttack(int level) {
		AttackHitbox attack = new AttackHitbox("attack", this, null);
		attack.alliance = this.alliance;
		attack.attack.power = 1f;
		if (level >= 2) attack.attack.power = 2f;
		attack.ignoreRepeatHits = true;
		attack.oneShot = false;
		attack.endOnIdle = true;
		attack.isTouchable = true;
		if (level >= 2) {
			attack.knockbackEnabled = true;
			attack.aimMode = AimMode.RELATIVE;
			attack.knockbackSpeed = new float[] { 150,150 };
		} else {
			attack.knockbackEnabled = false;
		}
		attack.location.set(0,0,10);
		attack.location.tweenTo(8,0,10,0.5f,EasingType.EXPOOUT);
		attack.addAttackOverride((DrawableObject) this);
		attack.setSize(8,6);
		this.embed(attack);
		Event.attachLifeTimer(attack, 0.5f);
	}
	/**
	 * Handles game, collision and system events, then passes any event not consumed to the base
	 * handler.
	 */
	@Override
	public final void handleEvent(Event event) {
		if (event.type == EventType.KEYBOARD) {
			event.message.equals("n_hold");
		}
		if (event.type == EventType.GAME && !event.isThrown()) {
			// When an animation stops during an attack, the combo ends, so the next special press
			// starts again at stage 0.
			if (event.message.equals("animation_stop")) {
				if (attacking) {
					attacking = false;
					event.cancel();
				} 
			}
			// These timer-finish messages are matched by the names of the timers this class
			// creates, hit_graphics and respawn.
			if (event.message.equals("hit_graphics_timer_finish")) {
				removeChildNamed("hit_graphics");
				event.cancel();
			} else
			if (event.message.equals("respawn_timer_finish")) {
				respawn();
				event.cancel();
			} else
			if (event.message.equals("transition_timer_finish")) {
			} else
			if (event.message.equals("collision")) {
				CollisionInfo collision = (CollisionInfo)event.data;
				if (!collision.secondBox.name.equals("actor_cbb")) {
					collision.secondBox.name.equals("terrain_cbb");
				}
				// A boss trigger named "boss_area_" plus a boss name, such as "boss_area_x", maps
				// to objects named x, x_wall_left, x_barrier_right and so on, and all of those
				// lookups must exist. The trigger is disabled so it fires once. The camera locks
				// onto the boss, the walls turn on, the barriers drop by their own height over 1
				// s, the boss starts stepping, and the music channel named main fades out.
				if (collision.second.name.indexOf("boss_area") != -1) {
					if (Engine.mainCamera.containsObject(this)) {
						String name = collision.second.name.replace("boss_area_","");
						collision.second.isEnabled = false;
						Engine.mainCamera.follow(Engine.stage.find(name));
						Engine.mainCamera.targetX = 0;
						Engine.mainCamera.targetY = 0;
						Engine.stage.find(name+"_wall_left" ).isEnabled = true;
						Engine.stage.find(name+"_wall_right").isEnabled = true;
						DrawableObject barrier = Engine.stage.find(name+"_barrier_left");
						barrier.location.tweenTo(
								barrier.location.getX(),
								barrier.location.getY()+barrier.graphics.getHeight(),
								0, 1, EasingType.BOUNCEOUT);
						barrier = Engine.stage.find(name+"_barrier_right");
						barrier.location.tweenTo(
								barrier.location.getX(),
								barrier.location.getY()+barrier.graphics.getHeight(),
								0, 1, EasingType.BOUNCEOUT);
						event.cancel();
						Engine.stage.find(name).stepEnabled = true;
						SoundPlayer.find("main").fadeTo(0, 0.5f, EasingType.CONSTANT);
					}
				} else
				if (collision.secondBox.name.equals("free_cam_cbb")) {
					if (collision.second.hasTag("focus")) {
						ghost.focusShape = (Polygon)collision.second;
					}
					previousPhase = Engine.elapsedTime;
					event.cancel();
				}
				// Base handling may apply damage. If health is unchanged and still above 0, and
				// the contact is purely horizontal, a dash into the enemy bounces the player back.
				// A normal x of 1 with a leftward dash gives (75, -75).
				if (collision.secondBox.name.equals("enemy_cbb")) {
					float startHealth = health.getValue();
					super.handleEvent(event);
					//do damage
					if ((startHealth == health.getValue()) && (health.getValue() > 0)) {
						//bounce
						if (collision.contact.getNormalizedY() == 0) {
							if (collision.contact.getNormalizedX() == 1 && velocity.velocityX < 0) {
								this.velocity.setXY(0,0);
								location.velocity.setXY(75,-75);
							} else if (collision.contact.getNormalizedX() == -1 && velocity.velocityX > 0) {
								this.velocity.setXY(0,0);
								location.velocity.setXY(-75,-75);
							}
						}
					}
					
				}
				// For an event not yet marked dirty, while expired is set, holding toward a wall
				// whose normal points away from it attaches the player to that side and cancels
				// any boost. The wall-jump timer stops an immediate re-stick. A dirty event
				// instead pushes the player out by the contact vector.
				if (collision.secondBox.name.equals("terrain_cbb")) {
					if (!event.isDirty()) {
						Vector32 momentum = new Vector32(location.velocity.velocityX, location.velocity.velocityY);
						Vector32 collisionForce = new Vector32(collision.contact.getNormalizedX(), collision.contact.getNormalizedY());
						collisionForce.scale(momentum.getLength() * 0.8f);
						if (this.expired) {
							if (this.left && collision.contact.getNormalizedX() == 1 && wallJumpTimer <= 0) {
								onWall = true; wallOnLeft = true;
								this.removeChildNamed("boost_trail");
								boostTime = 0;
							} else if (this.right && collision.contact.getNormalizedX() == -1 && wallJumpTimer <= 0) {
								onWall = true; wallOnRight = true;
								this.removeChildNamed("boost_trail");
								boostTime = 0;
							}
						}
						event.cancel();
					} else {
						location.translate(collision.contact.getX(), collision.contact.getY());
					}
				}
			}
		}
		// Equal times mean a free camera area was touched in this phase, so the ghost tween is
		// driven to 0; otherwise it is driven to 1. A tween starts only when the value is not
		// already at its target, and alpha, dissolved and phase are reset along with it.
		if (event.type == EventType.SYSTEM && event.message.equals("collision_phase_end")) {
			if (previousPhase != Engine.elapsedTime) {
				if (ghost.tween.getValue() != 1) {
					ghost.tween.tweenTo(1, 0.5f, EasingType.EASEOUT);
					ghost.tweenAlpha.tweenTo(1, 0, EasingType.CONSTANT);
					ghost.dissolved = false;
					ghost.phase = -1;
				}
			} else {
				if (ghost.tween.getValue() != 0) {
					ghost.tween.tweenTo(0, 0.5f, EasingType.EASEOUT);
					ghost.tweenAlpha.tweenTo(1, 0, EasingType.CONSTANT);
					ghost.dissolved = false;
					ghost.phase = -1;
				}
			}
			event.markDirty();
		}
		if (!event.isConsumed()) super.handleEvent(event);
	}
	@Override
	public final void step(float dt) {
		super.step(dt);
		this.alwaysInView = true;
		// With no dash, targetX eases toward 16 units ahead of the facing direction, moving at
		// least 1 unit per frame and never overshooting. For example, from 0 toward 16 the lerp
		// gives 0.32, which is raised to 1. While dashing, the ideal point subtracts 0.4 × dash
		// speed: a rightward dash at 80 gives 16 - 32 = -16.
		if (Engine.mainCamera.containsObject(this)) {
			int velX = Math.round(Math.abs(velocity.velocityX));
			if (velX == 0) {
				float ideal = scale.getX()*16;
				
				float difference = MathUtils.lerp(Engine.mainCamera.targetX, ideal, 0.02f)-Engine.mainCamera.targetX;
				if (scale.getX() >= 1) {
					if (difference < 1) difference = 1;
				} else {
					if (difference > -1) difference = -1;
				}
				Engine.mainCamera.targetX += difference;
				if (Math.abs(Engine.mainCamera.targetX-ideal) < 1)
					Engine.mainCamera.targetX = ideal;
				if (scale.getX() >= 1) {
					if (Engine.mainCamera.targetX > ideal)
						Engine.mainCamera.targetX = ideal;
				} else
					if (Engine.mainCamera.targetX < ideal)
						Engine.mainCamera.targetX = ideal;
			} else {
				float ideal = scale.getX()*16 - velocity.velocityX*0.4f;
				Engine.mainCamera.targetX = MathUtils.lerp(Engine.mainCamera.targetX, ideal, 0.02f);
				if (Math.abs(Engine.mainCamera.targetX-ideal) < 1)
					Engine.mainCamera.targetX = ideal;
			}
		}
		// Held flags are cleared every step and rebuilt only while input is enabled, so after
		// death they all read false.
		specialHeld = false;
		attackHeld = false;
		this.downHeld  = false;
		this.right = false;
		this.left = false;
		jumpHeld = false;
		if (inputEnabled) {
			ControllerState c = InputManager.getController(0);
			boostTimer -= dt;
			if (LevelManager.inputMode == InputType.KEYBOARD) {
				jumpHeld = InputManager.isKeyDown("c");
				attackHeld = InputManager.isKeyDown("a");
				specialHeld = InputManager.isKeyDown("s");
				this.left = InputManager.isKeyDown("left");
				InputManager.isKeyDown("up");
				this.right = InputManager.isKeyDown("right");
				this.downHeld  = InputManager.isKeyDown("down");
			} else if (LevelManager.inputMode == InputType.CONTROLLER && c != null) {
				jumpHeld = c.southDown;
				attackHeld = c.eastDown 
						|| c.l1Down
						|| c.l2Down
						|| c.r1Down
						|| c.r2Down;
				specialHeld = c.westDown;
				// The stick counts as a direction press beyond half deflection, 0.5, on either
				// axis.
				this.left  = c.dpadLeftDown  || c.stickLX <= -0.5f;
				this.right = c.dpadRightDown || c.stickLX >=  0.5f;
				this.downHeld  = c.dpadDownDown || c.stickLY >=  0.5f;
			}
			// Jump is edge-triggered: the button must be released before another jump.
			if (!jumpHeld) {
				jumpReady = true;
			}
			wallJumpTimer -= dt;
			// A jump needs expired to be clear or a wall to be held, and no special or attack in
			// progress. A wall jump blocks re-sticking for 0.05 s and uses 1.3 × jumpSpeed, which
			// is -162.5. With attack held it uses 1.1 × instead and dashes away from the wall at
			// 80 for 0.5 s, unless a trail already exists. Otherwise it pushes 62.5 away from the
			// wall.
			if (jumpHeld && jumpReady && !specialHeld && !attacking && (!expired || onWall)) {
				expired = true;
				float boostjumpFactorX = 0;
				float boostjumpFactorY = 1;
				if (onWall) {
					wallJumpTimer = 0.05f;
					boostjumpFactorY = 1.3f;
					System.err.println("WALL JUMP "+Engine.elapsedTime);
					System.err.println("LEFT: "+left+", RIGHT: "+right);
					onWall = false;
					if (attackHeld) {
						boostjumpFactorY = 1.1f;
						if (!hasChildNamed("boost_trail")) {
							boostTrailTimer = 0.1f;
							boostTime = 0.5f;
							this.addChild(new Vortex("boost_trail", 0.5f, new float[] { 1,0.5f,1,1 }, true, false, 3));
							if (wallOnRight) {
								velocity.setXY(-wallBoostSpeed,0);
							}
							if (wallOnLeft) {
								velocity.setXY(wallBoostSpeed,0);
							}
						}
					} else {
						if (wallOnRight) {
							boostjumpFactorX = -Math.abs(jumpSpeed)*0.5f;
						}
						if (wallOnLeft) {
							boostjumpFactorX = Math.abs(jumpSpeed)*0.5f;
						}
					}
				}
				location.velocity.setXY(boostjumpFactorX,jumpSpeed*boostjumpFactorY);
				jumpReady = false;
				SoundPlayer.play2(SoundPlayer.create("jump", Asset.load("snd/sfx/jump")));
				graphics.playAnimation("jump");
			}
			if (boostTrailTimer > 0) boostTrailTimer -= dt;
			// While a trail exists and expired is set, a held direction only turns the player and,
			// once boostTrailTimer reaches 0, flips the dash to that side while keeping its speed.
			// On the ground with a trail, walking is suppressed.
			if (expired || (!specialHeld && !attacking)) {
				if (this.left) {
					if (!hasChildNamed("boost_trail")) {
						moveLeft(dt);
					} else
					if (expired) {
						moveLeft(0);
						if (boostTrailTimer <= 0) {
							this.velocity.setXY(-Math.abs(this.velocity.velocityX), this.velocity.velocityY);
						}
					}
					// The run animation plays only while expired is clear.
					if (!(expired) && !graphics.currentSprite.name.equals("run"))
						graphics.playAnimation("run");
				}
				if (this.right) {
					if (!hasChildNamed("boost_trail")) {
						moveRight(dt);
					} else
					if (expired) {
						moveRight(0);
						if (boostTrailTimer <= 0) {
							this.velocity.setXY(Math.abs(this.velocity.velocityX), this.velocity.velocityY);
						}
					}
					if (!(expired) && !graphics.currentSprite.name.equals("run"))
						graphics.playAnimation("run");
				}
				if (!this.left
				&&  !this.right
				&&  !hasChildNamed("boost_trail")
				&&  !expired
				&&  !graphics.currentSprite.name.equals("idle"))
					graphics.playAnimation("idle");
			}
			// A ground boost needs a fresh attack press, the cooldown finished, expired clear, and
			// no special or attack in progress. With no direction held it follows the facing. A
			// held side overrides a downward dash, and left wins over right.
			if (!attackHeld) boostReady = true;
			if (!expired
			 && attackHeld
			 && boostTimer <= 0
			 && boostReady
			 && !specialHeld
			 && !attacking) {
				this.removeChildNamed("boost_trail");
				addChild(new Vortex("boost_trail", 0.5f, new float[] { 1,0.5f,1,1 }, true, false, 3));
				boostReady = false;
				boostTimer = boostDelay;
				BoostEffect effect = new BoostEffect(this);
				boostTime = boostDuration;
				boolean down  = downHeld;
				boolean left  = this.left;
				boolean right = this.right;
				if (!down && !left && !right) {
					// no direction held: boost the way the player faces
					if (scale.getX() < 0) {
							left = true;
					} else	right = true;
				}
				if (down) {
					effect.rotation.setValue(MathUtils.degToRad( 90));
					velocity.setXY(0, wallBoostSpeed);
					location.velocity.setXY(0, location.velocity.velocityY);
				}
				if (left) {
					effect.rotation.setValue(MathUtils.degToRad(180));
					velocity.setXY(-wallBoostSpeed,0);
					location.velocity.setXY(location.velocity.velocityX, 0);
					// A dash against the current horizontal momentum replaces that momentum with
					// half walk speed in the dash direction, which is 12.5.
					if (location.velocity.velocityX > 0) {
						location.velocity.setXY(-moveSpeed2*0.5f, location.velocity.velocityY);
					}
				} else
				if (right) {
					velocity.setXY(wallBoostSpeed,0);
					location.velocity.setXY(location.velocity.velocityX, 0);
					if (location.velocity.velocityX < 0) {
						location.velocity.setXY(moveSpeed2*0.5f, location.velocity.velocityY);
					}
				}
				effect.location.set(location.getX(), location.getY(), 2000);
				Engine.stage.add(effect);
				SoundPlayer.play2(SoundPlayer.create("player_boost", Asset.load("snd/sfx/punch")));
				graphics.playAnimation("run");
			}
			// The first special press starts attack_0. While attacking, a press counts only in the
			// last three frames of the current animation, from frame 7 on in a 10-frame animation,
			// and advances the stage 0 → 1 → 2 → 0. With a boost trail present, the combo jumps
			// straight to stage 2.
			if (!specialHeld) attackReady = true;
			if (specialHeld && attackReady) {
				attackReady = false;
				boolean wasAttacking = attacking;
				if (!wasAttacking) attackIndex = 0;
				attacking = true;
				if (this.hasChildNamed("boost_trail")) {
					attackIndex = 2;
					wasAttacking = false;
				}
				if ((wasAttacking)
				&&  (graphics.currentSprite.getCurrentFrameIndex() >= graphics.currentSprite.getFrameCount()-3)) {
					++attackIndex;
					if (attackIndex > 2) attackIndex = 0;
					graphics.playAnimation("attack_"+attackIndex);
					graphics.currentSprite.setFrame(0);
					spawnAttack(attackIndex);
				}
				if (!wasAttacking) {
					graphics.playAnimation("attack_"+attackIndex);
					graphics.currentSprite.setFrame(0);
					spawnAttack(attackIndex);
				}
			}
		}
		// Sparks appear only when a dash component exceeds 500.
		velocity.update(dt);
		if (Math.max(
				Math.abs(velocity.velocityX),
				Math.abs(velocity.velocityY)) > 500) {
			spawnSparks();
		}
		// On a wall, falling or stationary vertical motion is pinned to a slow slide of 9.2
		// instead of gaining gravity.
		if (onWall && location.velocity.velocityY >= 0) {
			location.velocity.setXY(location.velocity.velocityX, 9.2f);
		} else {
			location.velocity.add(0, gravity * dt);
		}
		// The dash moves the player while boostTime is positive or expired is set, but never while
		// on a wall. Otherwise the trail is removed.
		if (boostTime <= 0 && !expired || onWall) {
			removeChildNamed("boost_trail");
		} else {
			location.translate(velocity.velocityX*dt, velocity.velocityY*dt);
		}
		// boostTime is decremented here, once per step. The dash stops when it runs out while
		// expired is clear, or at once when the player is on a wall.
		if ((boostTime-=dt) <= 0 && !expired || onWall) { 
			boosting = false;
			boostTime = 0;
			velocity.setXY(0,0);
		}
		// While expired is clear and there is no CKnockback child, horizontal physics velocity is
		// zeroed, so only walking and the dash move the player. Dust is left behind during the
		// first half of a boost, while boostTime ≥ 0.125.
		if (!expired && !hasChildNamed("CKnockback")) {
			location.velocity.setXY(0, location.velocity.velocityY);
			if (boostTime >= boostDuration*0.5f) {
				if (hasChildNamed("boost_trail")) {
					DrawableObject dust = DrawableObject.obtain("dust");
					dust.color.setColor(1,1,1,0.5f);
					dust.graphics.setAsset(Asset.load("gfx/effect/dust"));
					dust.alwaysInView = true;
					dust.location.set(location.getX(), location.getY()+4, location.getZ());
					dust.location.velocity.setXY(
							-MathUtils.sign(velocity.velocityX)*12+MathUtils.nextSignedFloat()*4,
							-6 + MathUtils.nextSignedFloat()*4);
					Trigger trigger = new Trigger("kill",
							new Event(dust, EventType.GAME, "animation_stop"),
							new Event(dust, EventType.GAME, "kill"),
							Scope.LOCAL);
					dust.addTrigger(trigger);
					Engine.stage.add(dust);
				}
			}
		}
		// Dust is shed on the wall's side while sliding down it.
		if (onWall && location.velocity.velocityY > 0) {
			float factor = 0;
			if (wallOnLeft) factor = -1;
			if (wallOnRight) factor = 1;
			DrawableObject dust = DrawableObject.obtain("dust");
			dust.color.setColor(1,1,1,0.25f+MathUtils.nextSignedFloat()*0.25f);
			dust.graphics.setAsset(Asset.load("gfx/effect/dust"));
			dust.alwaysInView = true;
			dust.location.set(location.getX()+4*factor, location.getY(), location.getZ()-0.1f);
			dust.location.velocity.setXY(MathUtils.nextSignedFloat()*4, MathUtils.nextSignedFloat()*4);
			Trigger trigger = new Trigger("kill",
					new Event(dust, EventType.GAME, "animation_stop"),
					new Event(dust, EventType.GAME, "kill"),
					Scope.LOCAL);
			dust.addTrigger(trigger);
			Engine.stage.add(dust);
		}
		// The wall flags are cleared after each step, so terrain collision events must set them
		// again before the next step; scale2 also goes back to 1.
		onWall = false;
		wallOnRight = false;
		wallOnLeft = false;
		scale2 = 1;
	}
}
