/*
 * Defines a game actor with health, an alliance number, contact damage and a facing direction,
 * configured from tagged data and registered for collision. loadActor reads key/value pairs into
 * the fields and the collision group list. initialize then builds one hidden bounding box per
 * group and registers it under that group's name. Damage arrives through handleEvent (contact
 * collisions and shots from other alliances) and takeDamage, which only sets the dead flag. step
 * later calls die once, which raises a "destroyed" game event, calls onDestroyed and kills the
 * actor when removeOnDestroy is set.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.BoundingBox;
import com.dranotec.engine.CValue;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.ErrorInfo;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Limit;
import com.dranotec.engine.Log;
import com.dranotec.engine.SceneNode;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.engine.TagDataReader;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.a.support.Tokenizer;

import java.util.ArrayList;

public class EnemyActor extends DrawableObject {
	// General actor stuff
	private ArrayList collisionGroups = new ArrayList();
	/**
	 * Starts at 10 with no limit; loadActor may replace the value, the regen delta and the min/max
	 * limit.
	 */
	public CValue health;
	protected boolean invincible;
	public int alliance;
	public boolean damagesOnContact;
	public float contactDamage;
	public boolean removeOnDestroy;
	private float spawnX;
	private float spawnY;
	protected float moveSpeed;
	private float lastY;
	public boolean stunned;
	
	/**
	 * setDirection mirrors this into the sign of scale X.
	 */
	private Direction direction;
	/**
	 * dead means health ran out or setDead was called; destroyed records that die has already run,
	 * so step triggers die only once.
	 */
	protected boolean dead;
	private boolean destroyed;
	
	public EnemyActor(String name) {
		super(name);
		
		this.health = new CValue("hp", 10.0f, null);
		this.invincible = false;
		this.alliance = 0;
		this.removeOnDestroy = true;
		this.stunned = false;
		
		this.direction = Direction.RIGHT;
		this.dead = false;
		this.destroyed = false;
	}
	
	@Override
	public void initialize() {
		// Only want to run this once
		if (this.initialized) return;
		
		super.initialize();
		
		// The generic shape is looked up under two names and hidden, since it only serves as a
		// collision outline.
		if (this.collisionGroups != null) {
			boolean usedGenericShape = false;
			Shape defaultCBBShape = (Shape) this.findEmbedded("actor_cbb");
			if (defaultCBBShape == null) {
				defaultCBBShape = (Shape) this.findEmbedded("actor_cbb_shape");
			}
			if (defaultCBBShape != null) {
				defaultCBBShape.isInvisible = true;
			}
			
			ArrayList embeddedList = this.getEmbeddedList();
			// The first group that falls back to the generic shape uses that instance itself;
			// later groups get copies, so each box owns its own shape.
			boolean cbbShapeReused = false;
			
			// Add a collision box for every collision group
			for (Object c : this.collisionGroups) {
				String cncl = (String) c;
				boolean added = false;
				// Use group-specific shapes where they exist
				for (Object o : embeddedList) {
					DrawableObject e = (DrawableObject) o;
					if (e.name.equals(cncl + "_cbb") ||
							e.name.equals(cncl + "_cbb_shape")) {
						BoundingBox cbb = new BoundingBox(cncl + "_cbb");
						// usedGenericShape becomes true only after an earlier group needed the
						// fallback 0.5 box.
						cbb.lockToDimensions = usedGenericShape;
						Shape s = (Shape) e;
						if (s != defaultCBBShape) {
							// Add box using this collision shape
							added = true;
							cbb.setShape(s);
							cbb.getRenderState().visible = false;
							this.addChild(cbb);
							SceneNode.addCollisionObject(cncl, cbb);
						}
					}
				}
				
				if (!added) {
					if (defaultCBBShape == null) {
						Log.log("BOTH GENERIC CBB AND GROUP-SPECIFIC CBB SHAPES ARE NULL FOR " + this.getName() + ", group: " + cncl);
						// Once created, this 0.5 box becomes the generic shape for every later
						// group without its own shape.
						defaultCBBShape = Shape.create(ShapeType.BOX, 0.5f);
						usedGenericShape = true;
					}
					
					// Add the shared / default CBB instance
					BoundingBox cbb = new BoundingBox(cncl + "_cbb");
					cbb.lockToDimensions = usedGenericShape;
					if (cbbShapeReused) {
						// Shouldn't share a single instance
						cbb.setShape((Shape) defaultCBBShape.copy());
					} else {
						cbb.setShape(defaultCBBShape);
						cbbShapeReused = true;
					}
					cbb.getRenderState().visible = false;
					this.addChild(cbb);
					SceneNode.addCollisionObject(cncl, cbb);
				}
				
			}
		}
	}
	
	/**
	 * Also flags the health value itself as unchangeable, not just the checks in takeDamage.
	 */
	private void setInvincible(boolean invincible) {
		this.invincible = invincible;
		this.health.unchangeable = invincible;
	}
	
	public final boolean isInvincible() {
		return this.invincible;
	}
	
	/**
	 * destroyed is set first, so step cannot call die a second time. The actor sees the event
	 * before anyone else and can stop it from being dispatched.
	 */
	private void die() {
		this.destroyed = true;
		Event e = new Event(this, EventType.GAME, "destroyed");
		this.handleEvent(e);
		if (!e.isStopped()) {
			Event.dispatch(e);
		}
		this.onDestroyed();
		
		if (this.removeOnDestroy) {
			this.kill();
		}

	}
	
	public void onDestroyed() {
		// pass
	}
	
	public final boolean isDead() {
		return this.dead;
	}
	
	/**
	 * Damage is ignored once health is at or below zero or while invincible. For example, health 3
	 * taking 5 ends at or below zero, so dead is set and the next step runs die.
	 */
	public void takeDamage(float amount) {
		// If they try to take damage while life <= 0, just say no
		if (this.health.getValue() <= 0.0f || this.invincible) { return; }
		
		this.health.decrement(amount);
		
		if (this.health.getValue() <= 0.0f) {
			this.dead = true;
		}
	}
	
	public final void setDead() {
		this.dead = true;
	}
	
	public final Direction getDirection() {
		// get actor direction
		return this.direction;
	}
	
	/**
	 * LEFT sets scale X to -1 and RIGHT sets it to 1, keeping Y; any other value leaves the scale
	 * unchanged.
	 */
	public final void setDirection(Direction dir) {
		// set actor direction
		this.direction = dir;
		if (dir == Direction.LEFT) {
			this.scale.set(-1.0f, this.scale.getY());
		} else if (dir == Direction.RIGHT) {
			this.scale.set(1.0f, this.scale.getY());
		}
	}
	
	/**
	 * Any direction other than LEFT becomes LEFT.
	 */
	public final void flipDirection() {
		// flip direction
		if (this.direction == Direction.LEFT) {
			this.setDirection(Direction.RIGHT);
		} else {
			this.setDirection(Direction.LEFT);
		}
	}
	
	@Override
	public void handleEvent(Event e) {
		// Only game events that were not thrown are handled here.
		if (e.type == EventType.GAME && !e.isThrown()) {
			// If we collided with something, see if we can damage it
			if (e.message.equals("collision")) {
				CollisionInfo c = (CollisionInfo) e.data;
				// The other actor's takeDamage still applies its own invincibility and zero-health
				// checks.
				if (this.damagesOnContact && c.second instanceof EnemyActor) {
					// If non-allied and contact damage is set, do some damage.
					if (((EnemyActor) c.second).alliance != this.alliance) {
						((EnemyActor) c.second).takeDamage(this.contactDamage);
					}
				}
			}
			
			// Take damage from shots of other alliances
			if (e.message.equals("enemy_cbb_collision")) {
				// The event is stopped even when the shot is from the same team, so the base class
				// never handles it.
				if (e.source instanceof AttackShot &&
						((AttackShot) e.source).team != this.alliance) {
					this.takeDamage(((AttackShot) e.source).power);
				}
				e.stopPropagation();
			}
		}
		
		
		if (!e.isStopped()) {
			super.handleEvent(e);
		}
	}
	
	@Override
	public void step(float delta) {
		float stored = this.moveSpeed;
		
		super.step(delta);
		// Runs after the base step, so an actor killed during this frame's update is destroyed in
		// the same frame.
		if (this.dead && !this.destroyed) {
			this.die();
		}
		
		
	}
	
	private static EnemyActor obtainNamed(String xmlName) {
		return loadActor(xmlName, null);
	}
	
	/**
	 * Reads the tagged data file and fills obj, or a new actor named "obj" when obj is null. A
	 * header other than "<Actor>" throws an error event. Keys not matched in the chain below are
	 * ignored.
	 */
	public static EnemyActor loadActor(String xmlName, EnemyActor obj) {
		TagDataReader d = new TagDataReader(xmlName);
		// Make sure that this is being read as an Actor
		if (!d.getHeader().equals("<Actor>")) {
			ErrorInfo e = ErrorInfo.forTag("data_cast_fail");
			e.addDetail(d.getHeader() + " =/= <Actor>");
			Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", e);
		}
		
		if (obj == null) {
			obj = new EnemyActor("obj");
		}
		
		// The limit is applied only when both bounds are present; a file with only max_hp leaves
		// health unlimited.
		Float max = null;
		Float min = null;
		
		while (d.hasNext()) {
			String key = d.next();
			if (key.equals("collision_group")) {
				// What collision groups does this belong to?
				String v = d.next();
				// A value such as "a|b" adds groups "a" and "b".
				Tokenizer t = new Tokenizer(v, "|");
				while (t.hasNext()) {
					obj.collisionGroups.add(t.next());
				}
			} else if (key.equals("current_hp")) {
				obj.health.setValue(d.nextFloat());
			} else if (key.equals("max_hp")) {
				max = d.nextFloat();
			} else if (key.equals("min_hp")) {
				min = d.nextFloat();
			} else if (key.equals("regen")) {
				obj.health.setDelta(d.nextFloat());
			} else if (key.equals("is_invincible")) {
				obj.setInvincible(d.nextBoolean());
			} else if (key.equals("move_speed")) {
				obj.moveSpeed = d.nextFloat();
			} else if (key.equals("alliance")) {
				obj.alliance = d.nextInt();
			} else if (key.equals("do_damage_on_contact")) {
				obj.damagesOnContact = d.nextBoolean();
			} else if (key.equals("contact_damage_value")) {
				obj.contactDamage = d.nextFloat();
			} else if (key.equals("direction")) {
				// Direction.valueOf needs the exact constant name and throws
				// IllegalArgumentException otherwise.
				obj.setDirection(Direction.valueOf(d.next()));
			} else if (key.equals("base")) {
				DrawableObject.parse(d.next(), obj);
			} else if (key.equals("deserialize_action")) {
				obj.addDeserializeAction("<Actor>", d.next());
			}
		}
		
		// Check if health may need to be constrained.
		if (max != null && min != null) {
			obj.health.setLimit(Limit.of(min, max));
		}
		
		return obj;
	}
	
	@Override
	public Copyable copy() {
		Copyable n = new EnemyActor(this.name);
		return copyTo(n);
	}
	
	@Override
	public Copyable copyTo(Copyable target) {
		// Create new object and copy stuff over
		if (target == null) {
			target = new EnemyActor(new String(this.name));
		}
		EnemyActor o = (EnemyActor) target;
		super.copyTo(target);
		
		// setDirection also updates the target's scale sign.
		o.setDirection(this.direction);
		
		o.collisionGroups = this.collisionGroups;
		this.health.copyTo(o.health);
		// setInvincible keeps the copy's health.unchangeable in line with its invincible flag.
		o.setInvincible(this.invincible);
		o.alliance = this.alliance;
		o.damagesOnContact = this.damagesOnContact;
		o.contactDamage = this.contactDamage;
		o.removeOnDestroy = this.removeOnDestroy;
		o.moveSpeed = this.moveSpeed;
		o.stunned = this.stunned;
		// dead, destroyed not copied
		
		return o;
	}
	
	private static DrawableObject obtainInstance(String xmlName) {
		return loadActor(xmlName, null);
	}
}
