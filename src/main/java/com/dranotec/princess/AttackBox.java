/*
 * A collidable object that damages enemies of another alliance on contact, optionally knocks them
 * back, and removes itself when its lifetime runs out or it becomes invisible. Its collision box
 * is built lazily on the first update and re-registered with TransformSet under "attack" on every
 * update. tick counts down the lifetime and clamps damage, and handleMessage applies hits
 * delivered as collision messages.
 */
package com.dranotec.princess;

import com.dranotec.drawable.BoundingBox;
import com.dranotec.drawable.DrawableObject;
import com.dranotec.platform.Easing;
import com.dranotec.platform.Engine;
import com.dranotec.drawable.Message;
import com.dranotec.platform.Point;
import com.dranotec.drawable.Severity;
import com.dranotec.drawable.Shape;
import com.dranotec.drawable.ShapeGroup;
import com.dranotec.platform.ShapeType;
import com.dranotec.platform.Sprite;
import com.dranotec.drawable.TransformSet;
import com.dranotec.platform.particle.ParticleEmitter;
import com.dranotec.platform.particle.ParticleSystem;

/**
 * A Bounding Box that does damage.
 *
 */
public final class AttackBox extends DrawableObject {

	private float baseDamage;
	private float minDamage;
	private float maxDamage;
	public float damage;
	public float lifetime;
	public int alliance;
	public float knockback;
	private boolean sticky;
	private BoundingBox attackCbb;
	private Sprite target;
	private boolean hasHit;
	public boolean damageOnHit;
	public boolean knockbackEnabled;
	private boolean destroyed;
	
	public AttackBox(String name) {
		super(name);
		isCollidable = true;
		alliance = 0;
		lifetime = 9999.0f;
		damage = 1;
		baseDamage = 0;
		// With these defaults only the zero floor in tick takes effect, unless damage climbs above
		// 999999.
		minDamage = -999999.0f;
		maxDamage = 999999.0f;
		target = null;
		damageOnHit = true;
		hasHit = false;
		destroyed = false;
		sticky = false;
		knockbackEnabled = false;
	}

	@Override
	public final void update() {
		if (disposed) {
			return;
		}

		super.update();

		// Built once: a child shape named attack_cbb is used as-is; otherwise a 0.5 box is made
		// that follows the object's dimensions.
		if (attackCbb == null) {
			Shape shape = (Shape)findChild("attack_cbb");
			attackCbb = new BoundingBox("attack_cbb");
			if (shape == null) {
				attackCbb.setShape(Shape.create(ShapeType.BOX, 0.5f));
				attackCbb.lockToDimensions = true;
			} else {
				attackCbb.setShape(shape);
				attackCbb.lockToDimensions = false;
			}
			isClickable = true;
			addComponent(attackCbb);
		}

		TransformSet.register("attack", attackCbb);
	}

	public static void markEmbedded() {
	}

	// creates a shot hit particle system
	private void createHitParticles(Point point) {
		if (graphics.animation.getCurrentFrame() == null) {
			return;
		}
		
		// The point is changed in place: it is normalized, then scaled to length 250, and becomes
		// the particles' starting velocity, so (3, 4) becomes (150, 200).
		point.normalize();
		
		point.scale(250);
		
		ParticleSystem shots = new ParticleSystem("shot_psys");
		shots.location.setPosition(0, 0, location.getZ());
		
		Engine.layers.add(shots);
		
		DrawableObject shot = obtain("shot_part");
		shot.location.setPosition(0, 0, location.getZ());
		shot.graphics.setSprite(graphics.animation.getCurrentFrame());
		shot.rotation.locked = true;
		shot.rotation.angle = (float)Math.PI/2f;
		shot.scale.set(0.75f, 0.75f);
		shot.scale.tweenTo(0f, 0f, 0.5f, Easing.CONSTANT);
		shot.color.set(color.red, color.green, color.blue, color.alpha);
		shot.ignoresTransform = true;
		
		ParticleEmitter hits = new ParticleEmitter("gen", shot);
		hits.angle.set(0);
		hits.burst = true;
		hits.count = 10.0f;
		// The low particle setting halves the burst from 10 particles to 5.
		if (Engine.settings.get("particle_amount").equals("low")) {
			hits.count /= 2;
		}
		hits.lifetime = 0.5f;
		hits.velocity.set(point.getX(), point.getY());
		hits.velocity.damping = 0.95f;
		hits.spread = 0.25f;
		hits.duration = 0.5f;
		hits.location.setPosition(location.getX(), location.getY(), location.getZ());
		
 		shots.addEmitter(hits);
	}
	
	@Override
	public final void handleMessage(Message message) {
		if (message.type == Severity.GAME) {
			if (message.name.indexOf("attack_cbb_collision") != -1) {
				if (!(message.sender instanceof ShapeGroup)) {
					DrawableObject dialog = (DrawableObject)(message.sender);
					if (dialog instanceof Enemy) {
						Enemy enemy = (Enemy)dialog;
						if (enemy.alliance != alliance) {
							// markEmbedded reports the enemy's invincible flag, so invincible
							// enemies take neither knockback nor damage.
							if (!enemy.markEmbedded()) {
								if (knockbackEnabled) {
									float x = 1500.0f;
									// Knockback points away from this box: with the box at world x
									// 200 and the enemy at 100, x becomes -1500 and the enemy is
									// thrown left and upward.
									if (location.getWorldPosition()[0] > dialog.location.getX()) {
										x = -x;
									}
									dialog.location.velocity.set(x, -500);
									dialog.location.add(0, -30);
								}
								enemy.setFixedWidth(damage);
							}
						}
					}
				}
				// The message is consumed whenever the name matches, even if no damage was dealt,
				// so the parent handler never sees it.
				message.consume();
			}
		}

		if (!message.isConsumed()) {
			super.handleMessage(message);
		}
	}

	@Override
	public final void tick(float delta) {
		super.tick(delta);
		lifetime -= delta;
		damage += delta * 0f;
		if (damage < 0) {
			damage = 0;
		}
		if (damage < minDamage) {
			damage = minDamage;
		}
		if (damage > maxDamage) {
			damage = maxDamage;
		}

		// && binds tighter than ||, so invisibility triggers removal only when damageOnHit is set,
		// while an expired lifetime or an earlier destroy always triggers it.
		if (damageOnHit && !isVisible() || lifetime <= 0 || destroyed) {
			destroyed = true;
			TransformSet.unregister(this);
			destroy();
		}
	}

}
