package com.dranotec.demonshymn;

import com.dranotec.actor.Actor;
import com.dranotec.actor.AimMode;
import com.dranotec.actor.AttackData;
import com.dranotec.actor.AttackHitbox;
import com.dranotec.actor.Direction;
import com.dranotec.actor.InvincibilityEffect;
import com.dranotec.collision.Animation;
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
import com.dranotec.core.Polygon;
import com.dranotec.core.Scope;
import com.dranotec.core.Shape;
import com.dranotec.core.ShapeType;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.Timer;
import com.dranotec.core.Trigger;
import com.dranotec.core.Vector32;
import com.dranotec.core.Velocity;

import java.util.ArrayList;

public final class CButton extends Actor {
	public static ArrayList instances = new ArrayList();
	private static float terminalSpeed = 10f;
	private static float gravity = 460f;
	private float moveSpeed2 = 25f;
	private boolean jumpReady = false;
	private float jumpSpeed = -125f;
	private float boostDelay = 0.5f;
	private float boostTimer = boostDelay;
	private boolean boostReady = false;
	private Velocity velocity;
	private float velocityFactor = 1f;
	private float wallBoostSpeed = 80f;
	private float boostTime;
	private float boostDuration = 0.25f;
	private float boostTrailTimer = 0f;
	private boolean attackReady = false;
	private int attackIndex = 0;
	private boolean attacking = false;
	private boolean onWall = false;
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
	private float previousPhase = -1;
	private boolean dead;
	private boolean inputEnabled;
	private boolean unusedFlag = false;

	public CButton(String name) {
		super(name);
		destroyChildrenOnDeath = false;
		body.setPosition(0, 0, 10);
		health.setLimit(Limit.of(0,3));
		health.setCurrent(health.getMax());
		velocity = Velocity.of(0,0);
		velocity.decay = velocityFactor;
		dead = false;
		
		graphics.addAnimation("idle",    Asset.load("gfx/player/idle"));
		graphics.addAnimation("run",     Asset.load("gfx/player/run"));
		graphics.addAnimation("jump",    Asset.load("gfx/player/jump"));
		graphics.addAnimation("attack_0",Asset.load("gfx/player/attack_A"));
		graphics.addAnimation("attack_1",Asset.load("gfx/player/attack_B"));
		graphics.addAnimation("attack_2",Asset.load("gfx/player/attack_C"));
		graphics.playAnimation("idle");

		body.velocity.decay = 0.99f;
		alwaysInView = true;
		body.velocity.limitY = Limit.of(jumpSpeed, 460f);
		inputEnabled = true;
	}
	@Override
	public final void initialize() {
		if (initialized) return;
		super.initialize();
		ghost = new Ghost(this);
		ghost.body.setPosition(0,0,9999);
		ghost.target = LevelManager.camLines;
		if (!ghost.isInitialized()) Engine.stage.addEntity(ghost);
		instances.add(this);
		this.setSize(8,8);
		BoundingBoxComponent box = new BoundingBoxComponent("actor_cbb");
		Polygon p = (Polygon)Shape.createShape(ShapeType.BOX, 0.5f);
		p.scale.setXY(8, 8);
		box.setShape(p);
		box.lockToDimensions = false;
		this.addChild(box);
		p.setLineThickness(0.5f, false);
		CollisionRegistry.addObjectToGroup("actor", (BoundingBoxComponent)this.getChildNamed("actor_cbb"));
		CollisionRegistry.addObjectToGroup("player",(BoundingBoxComponent)this.getChildNamed("actor_cbb"));
		addTag("pusher");
		addTag("pushable");
		Event.dispatch(new Event(this, EventType.GAME, "update_hp"));
		Event.register(this, EventType.KEYBOARD);
		Event.register(this, EventType.GUI);
		Event.register(this, EventType.GAME);
		Event.register(this, EventType.SYSTEM);
	}
	@Override
	public final void dispose() {
		if (ghost != null) ghost.kill(); 
		super.dispose();
	}
	@Override
	public final void onCollision(AttackData data) {
		if (hasChildNamed("CInvincibility")) return;
		if ((data.owner != null)
				&& (!data.owner.attributeNames())
				&& (data.hasSound("spike")))
		{
			if (boostTime > 0) {
				Direction stepDirection = getStepTime();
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
		super.onCollision(data);
		SoundPlayer.play2(SoundPlayer.create("hurt", Asset.load("snd/sfx/hurt")));
		Event.dispatch(new Event(this, EventType.GAME, "update_hp"));
		if (health.getCurrent()>0) {
			this.velocity.setXY(0,0);
			this.removeChildNamed("hit_graphics");
			Timer t = new Timer("hit_graphics");
			t.restart(0.75f);
			this.addChild(t);
			this.addChild(new InvincibilityEffect(2.5f));
			if (this.scale.getX() < 0) {
				this.velocity.setXY(0,0);
				body.velocity.setXY(50,-50);
			} else {
				this.velocity.setXY(0,0);
				body.velocity.setXY(-50,-50);
			}
			float sign = MathUtils.sign(body.getX()-data.owner.body.getX());
			for (int i = 0; i < 2; ++i) {
				Particle p = new Particle("part",
							new BoltColor(255,0,0,1),
							new BoltColor(128,0,0,1));
				p.body.setPosition(body.getX(), body.getY(), 2000);
				p.speed = 0;
				p.body.velocity.setXY(sign*70*data.power+MathUtils.nextFloat()*100, MathUtils.nextSignedFloat()*50-50);
				p.slowsDown = false;
				Engine.stage.addEntity(p);
			}
		}
	}
	@Override
	public final void getPriority() {
		super.getPriority();
		Engine.mainCamera.reset();
		for (int i = 0; i < 30; ++i) {
			Particle p = new Particle("part",
						new BoltColor(255,0,0,1),
						new BoltColor(128,0,0,1));
			p.body.setPosition(body.getX(), body.getY(), 2000);
			p.speed = 0;
			p.body.velocity.setXY(MathUtils.nextSignedFloat()*150, MathUtils.nextSignedFloat()*150-150);
			p.slowsDown = false;
			Engine.stage.addEntity(p);
		}
		inputEnabled = false;
		rotation.target = null;
		rotation.tween.target = null;
		body.velocity.limitY = null;
		dead = true;
		body.setPosition(body.getX(), body.getY(), 90);
		disposeOnRemove = false;
		Engine.stage.removeEntity(this);
		Engine.stage.flush();
		Engine.stage.addEntity(this);
		Engine.stage.flush();
		velocity.setXY(0, 0);
		body.velocity.setXY(0, jumpSpeed*1.5f);
		scale.setXY(scale.getX(), -1);
		Timer timer = new Timer("respawn");
		timer.restart(3);
		addChild(timer);
		enabled = false;
		SoundPlayer.play2(SoundPlayer.create("game_over", Asset.load("snd/sfx/game_over")));
		Event.unregister(this);
	}
	private void respawn() {
		kill();
		Engine.stage.flush();
		CButton.instances.remove(this);
		Event.dispatch(new Event(null, EventType.GAME, "player_respawn"));
	}
	public final Ghost getGhost() { return ghost; }
	public final void recreateGhost() { 
		ghost.kill();
		Engine.stage.flush();
		ghost = new Ghost(this);
		ghost.body.setPosition(0,0,9999);
		ghost.target = LevelManager.camLines;
		if (!ghost.isInitialized()) Engine.stage.addEntity(ghost);
	}
	private void setWidth(float dt) {
		this.scale.setXY(-1, 1);
		this.body.translate(-moveSpeed2*dt*scale2, 0);
		if (body.velocity.velocityX > 0) {
			body.velocity.addXY(-moveSpeed2*dt*scale2*7.5f,0);
			if (body.velocity.velocityX < 0) {
				body.velocity.setXY(0, body.velocity.velocityY);
			}
		}
	}
	private void setHeight(float dt) {
		this.scale.setXY(1, 1);
		this.body.translate(moveSpeed2*dt*scale2, 0);
		if (body.velocity.velocityX < 0) {
			body.velocity.addXY(moveSpeed2*dt*scale2*7.5f,0);
			if (body.velocity.velocityX > 0) {
				body.velocity.setXY(0, body.velocity.velocityY);
			}
		}
	}
	private void stopVelocity() {
		velocity.setXY(0,0);
	}
	private void spawnSparks() {
		for (int i = 0; i < 2; ++i) {
			Particle p = new Particle("part",
						new BoltColor(1,0.85f,0.85f,1),
						new BoltColor(1,0.5f,0.5f,1));
			p.lifetime = 0.2f+MathUtils.nextSignedFloat()*0.05f;
			p.body.setPosition(body.getX()+velocity.velocityX*0.06f+MathUtils.nextSignedFloat()*8, body.getY()+velocity.velocityY*0.06f+MathUtils.nextSignedFloat()*8, 2000);
			p.body.velocity.setXY(-velocity.velocityX*0.5f, -velocity.velocityY*0.5f);
			p.slowsDown = false;
			p.gravity = 0;
			p.speed = 2;
			Engine.stage.addEntity(p);
			if (velocity.velocityX != 0) {
				if (p.body.getY() < body.getY()) {
					p.body.velocity.addXY(0,-MathUtils.nextFloat()*50);
				} else {
					p.body.velocity.addXY(0, MathUtils.nextFloat()*50);
				}
			} else {
				if (p.body.getX() < body.getX()) {
					p.body.velocity.addXY(-MathUtils.nextFloat()*50, 0);
				} else {
					p.body.velocity.addXY( MathUtils.nextFloat()*50, 0);
				}
			}
		}
	}
	private void spawnAttack(int level) {
		AttackHitbox attack = new AttackHitbox("attack", this, null);
		attack.alliance = this.alliance;
		attack.attack.power = 1f;
		if (level >= 2) attack.attack.power = 2f;
		attack.ignoreRepeatHits = true;
		attack.oneShot = false;
		attack.endOnIdle = true;
		attack.hitsEnabled = true;
		if (level >= 2) {
			attack.knockbackEnabled = true;
			attack.aimMode = AimMode.RELATIVE;
			attack.knockbackSpeed = new float[] { 150,150 };
		} else {
			attack.knockbackEnabled = false;
		}
		attack.body.setPosition(0,0,10);
		attack.body.moveTo(8,0,10,0.5f,EasingType.EXPOOUT);
		attack.isSameSymbol((DrawableObject) this);
		attack.setSize(8,6);
		this.embed(attack);
		Event.attachLifeTimer(attack, 0.5f);
	}
	@Override
	public final void handleEvent(Event event) {
		if (event.type == EventType.KEYBOARD) {
			event.message.equals("n_hold");
		}
		if (event.type == EventType.GAME && !event.isThrown()) {
			if (event.message.equals("animation_stop")) {
				if (attacking) {
					attacking = false;
					event.cancel();
				} 
			}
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
				Animation collision = (Animation)event.data;
				if (!collision.ownBox.name.equals("actor_cbb")) {
					collision.ownBox.name.equals("terrain_cbb");
				}
				if (collision.otherObject.name.indexOf("boss_area") != -1) {
					if (Engine.mainCamera.containsObject(this)) {
						String name = collision.otherObject.name.replace("boss_area_","");
						collision.otherObject.enabled = false;
						Engine.mainCamera.follow(Engine.stage.find(name));
						Engine.mainCamera.targetX = 0;
						Engine.mainCamera.targetY = 0;
						Engine.stage.find(name+"_wall_left" ).enabled = true;
						Engine.stage.find(name+"_wall_right").enabled = true;
						DrawableObject barrier = Engine.stage.find(name+"_barrier_left");
						barrier.body.moveTo(
								barrier.body.getX(),
								barrier.body.getY()+barrier.graphics.getHeight(),
								0, 1, EasingType.BOUNCEOUT);
						barrier = Engine.stage.find(name+"_barrier_right");
						barrier.body.moveTo(
								barrier.body.getX(),
								barrier.body.getY()+barrier.graphics.getHeight(),
								0, 1, EasingType.BOUNCEOUT);
						event.cancel();
						Engine.stage.find(name).triggered = true;
						SoundPlayer.find("main").fadeTo(0, 0.5f, EasingType.CONSTANT);
					}
				} else
				if (collision.ownBox.name.equals("free_cam_cbb")) {
					if (collision.otherObject.hasTag("focus")) {
						ghost.focusShape = (Polygon)collision.otherObject;
					}
					previousPhase = Engine.elapsedTime;
					event.cancel();
				}
				if (collision.ownBox.name.equals("enemy_cbb")) {
					float startHealth = health.getCurrent();
					super.handleEvent(event);
					//do damage
					if ((startHealth == health.getCurrent()) && (health.getCurrent() > 0)) {
						//bounce
						if (collision.normal.getNormalizedY() == 0) {
							if (collision.normal.getNormalizedX() == 1 && velocity.velocityX < 0) {
								this.velocity.setXY(0,0);
								body.velocity.setXY(75,-75);
							} else if (collision.normal.getNormalizedX() == -1 && velocity.velocityX > 0) {
								this.velocity.setXY(0,0);
								body.velocity.setXY(-75,-75);
							}
						}
					}
					
				}
				if (collision.ownBox.name.equals("terrain_cbb")) {
					if (!event.isDirty()) {
						Vector32 momentum = new Vector32(body.velocity.velocityX, body.velocity.velocityY);
						Vector32 collisionForce = new Vector32(collision.normal.getNormalizedX(), collision.normal.getNormalizedY());
						collisionForce.scale(momentum.getLength() * 0.8f);
						if (this.expired) {
							if (this.left && collision.normal.getNormalizedX() == 1 && wallJumpTimer <= 0) {
								onWall = true; wallOnLeft = true;
								this.removeChildNamed("boost_trail");
								boostTime = 0;
							} else if (this.right && collision.normal.getNormalizedX() == -1 && wallJumpTimer <= 0) {
								onWall = true; wallOnRight = true;
								this.removeChildNamed("boost_trail");
								boostTime = 0;
							}
						}
						event.cancel();
					} else {
						body.translate(collision.normal.getX(), collision.normal.getY());
					}
				}
			}
		}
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
		specialHeld = false;
		attackHeld = false;
		this.downHeld  = false;
		this.right = false;
		this.left = false;
		jumpHeld = false;
		if (inputEnabled) {
			ControllerState c = InputManager.getController(0);
			boostTimer -= dt;
			if (LevelManager.inputMode == InputMode.KEYBOARD) {
				jumpHeld = InputManager.isKeyDown("c");
				attackHeld = InputManager.isKeyDown("a");
				specialHeld = InputManager.isKeyDown("s");
				this.left = InputManager.isKeyDown("left");
				InputManager.isKeyDown("up");
				this.right = InputManager.isKeyDown("right");
				this.downHeld  = InputManager.isKeyDown("down");
			} else if (LevelManager.inputMode == InputMode.CONTROLLER && c != null) {
				jumpHeld = c.southDown;
				attackHeld = c.eastDown 
						|| c.l1Down
						|| c.l2Down
						|| c.r1Down
						|| c.r2Down;
				specialHeld = c.westDown;
				this.left  = c.dpadLeftDown  || c.stickLX <= -0.5f;
				this.right = c.dpadRightDown || c.stickLX >=  0.5f;
				this.downHeld  = c.dpadDownDown || c.stickLY >=  0.5f;
			}
			if (!jumpHeld) {
				jumpReady = true;
			}
			wallJumpTimer -= dt;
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
				body.velocity.setXY(boostjumpFactorX,jumpSpeed*boostjumpFactorY);
				jumpReady = false;
				SoundPlayer.play2(SoundPlayer.create("jump", Asset.load("snd/sfx/jump")));
				graphics.playAnimation("jump");
			}
			if (boostTrailTimer > 0) boostTrailTimer -= dt;
			if (expired || (!specialHeld && !attacking)) {
				if (this.left) {
					if (!hasChildNamed("boost_trail")) {
						setWidth(dt);
					} else
					if (expired) {
						setWidth(0);
						if (boostTrailTimer <= 0) {
							this.velocity.setXY(-Math.abs(this.velocity.velocityX), this.velocity.velocityY);
						}
					}
					if (!(expired) && !graphics.currentAnimation.name.equals("run"))
						graphics.playAnimation("run");
				}
				if (this.right) {
					if (!hasChildNamed("boost_trail")) {
						setHeight(dt);
					} else
					if (expired) {
						setHeight(0);
						if (boostTrailTimer <= 0) {
							this.velocity.setXY(Math.abs(this.velocity.velocityX), this.velocity.velocityY);
						}
					}
					if (!(expired) && !graphics.currentAnimation.name.equals("run"))
						graphics.playAnimation("run");
				}
				if (!this.left
				&&  !this.right
				&&  !hasChildNamed("boost_trail")
				&&  !expired
				&&  !graphics.currentAnimation.name.equals("idle"))
					graphics.playAnimation("idle");
			}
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
					effect.rotation.setAngle(MathUtils.degToRad( 90));
					velocity.setXY(0, wallBoostSpeed);
					body.velocity.setXY(0, body.velocity.velocityY);
				}
				if (left) {
					effect.rotation.setAngle(MathUtils.degToRad(180));
					velocity.setXY(-wallBoostSpeed,0);
					body.velocity.setXY(body.velocity.velocityX, 0);
					if (body.velocity.velocityX > 0) {
						body.velocity.setXY(-moveSpeed2*0.5f, body.velocity.velocityY);
					}
				} else
				if (right) {
					velocity.setXY(wallBoostSpeed,0);
					body.velocity.setXY(body.velocity.velocityX, 0);
					if (body.velocity.velocityX < 0) {
						body.velocity.setXY(moveSpeed2*0.5f, body.velocity.velocityY);
					}
				}
				effect.body.setPosition(body.getX(), body.getY(), 2000);
				Engine.stage.addEntity(effect);
				SoundPlayer.play2(SoundPlayer.create("player_boost", Asset.load("snd/sfx/punch")));
				graphics.playAnimation("run");
			}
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
				&&  (graphics.currentAnimation.getFrame() >= graphics.currentAnimation.getFrameCount()-3)) {
					++attackIndex;
					if (attackIndex > 2) attackIndex = 0;
					graphics.playAnimation("attack_"+attackIndex);
					graphics.currentAnimation.setFrame(0);
					spawnAttack(attackIndex);
				}
				if (!wasAttacking) {
					graphics.playAnimation("attack_"+attackIndex);
					graphics.currentAnimation.setFrame(0);
					spawnAttack(attackIndex);
				}
			}
		}
		velocity.update(dt);
		if (Math.max(
				Math.abs(velocity.velocityX),
				Math.abs(velocity.velocityY)) > 500) {
			spawnSparks();
		}
		if (onWall && body.velocity.velocityY >= 0) {
			body.velocity.setXY(body.velocity.velocityX, 9.2f);
		} else {
			body.velocity.addXY(0, gravity * dt);
		}
		if (boostTime <= 0 && !expired || onWall) {
			removeChildNamed("boost_trail");
		} else {
			body.translate(velocity.velocityX*dt, velocity.velocityY*dt);
		}
		if ((boostTime-=dt) <= 0 && !expired || onWall) { 
			boosting = false;
			boostTime = 0;
			velocity.setXY(0,0);
		}
		if (!expired && !hasChildNamed("CKnockback")) {
			body.velocity.setXY(0, body.velocity.velocityY);
			if (boostTime >= boostDuration*0.5f) {
				if (hasChildNamed("boost_trail")) {
					DrawableObject dust = DrawableObject.spawn("dust");
					dust.color.setColor(1,1,1,0.5f);
					dust.graphics.setAsset(Asset.load("gfx/effect/dust"));
					dust.alwaysInView = true;
					dust.body.setPosition(body.getX(), body.getY()+4, body.getZ());
					dust.body.velocity.setXY(
							-MathUtils.sign(velocity.velocityX)*12+MathUtils.nextSignedFloat()*4,
							-6 + MathUtils.nextSignedFloat()*4);
					Trigger trigger = new Trigger("kill",
							new Event(dust, EventType.GAME, "animation_stop"),
							new Event(dust, EventType.GAME, "kill"),
							Scope.LOCAL);
					dust.addTrigger(trigger);
					Engine.stage.addEntity(dust);
				}
			}
		}
		if (onWall && body.velocity.velocityY > 0) {
			float factor = 0;
			if (wallOnLeft) factor = -1;
			if (wallOnRight) factor = 1;
			DrawableObject dust = DrawableObject.spawn("dust");
			dust.color.setColor(1,1,1,0.25f+MathUtils.nextSignedFloat()*0.25f);
			dust.graphics.setAsset(Asset.load("gfx/effect/dust"));
			dust.alwaysInView = true;
			dust.body.setPosition(body.getX()+4*factor, body.getY(), body.getZ()-0.1f);
			dust.body.velocity.setXY(MathUtils.nextSignedFloat()*4, MathUtils.nextSignedFloat()*4);
			Trigger trigger = new Trigger("kill",
					new Event(dust, EventType.GAME, "animation_stop"),
					new Event(dust, EventType.GAME, "kill"),
					Scope.LOCAL);
			dust.addTrigger(trigger);
			Engine.stage.addEntity(dust);
		}
		onWall = false;
		wallOnRight = false;
		wallOnLeft = false;
		scale2 = 1;
	}
}
