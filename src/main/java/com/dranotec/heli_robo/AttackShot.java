/*
 * A projectile that registers a collision box in the "attack" group once it is initialized, and
 * uses collision events to apply its power to enemy actors of another alliance, each at most once.
 * With aiming on, it also sets the hit enemy's velocity away from the shot's position. Each step
 * counts down its lifetime and clamps power. The shot kills itself once it times out, stops being
 * visible while checkOwner is set, or is flagged dead.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.BoundingBox;
import com.dranotec.engine.Collision;
import com.dranotec.engine.Core;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Easing;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Polygon;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.engine.Vector32;
import com.dranotec.engine.particle.ParticleEmitter;
import com.dranotec.engine.particle.ParticleSystem;

import java.util.ArrayList;

/**
 * A projectile that damages actors of other alliances when it collides with them.
 */

public final class AttackShot extends DrawableObject {
	/**
	 * Collision shape, built on the first initialize and attached as a child of this shot.
	 */
	private BoundingBox attackBox;
	/** Alliance of the shooter; actors of the same alliance are not hit. */
	public int team;

	/**
	 * Seconds of life left; step kills the shot once this reaches zero or below.
	 */
	private float timeLeft = 9999;
	public float power = 1.0f;
	private float offset = 0.0f;
	/**
	 * This bound and maxPower clamp power on each step, after the clamp to zero.
	 */
	private float minPower = -999999.0f;
	private float maxPower = 999999.0f;
	private Asset target = null;

	private boolean checkOwner = true;
	private boolean hasExploded = false;
	private boolean dead = false;
	private boolean wasHit = false;
	private float extraDamage;

	/**
	 * When true, a hit on an eligible enemy also overrides that enemy's velocity according to
	 * aimMode.
	 */
	public boolean aimAtTarget = false;
	public AimMode aimMode = AimMode.RELATIVE;
	/**
	 * The shown code reads only the first entry, as the magnitude of the push velocity.
	 */
	public float[] aimOffset = new float[] {1500, -500};
	private boolean finished;
	
	public AttackShot(String name) {
		super(name);
		isCullingEnabled = true;
		hitList = new ArrayList();
	}

	/**
	 * Uses an embedded "attack_cbb" shape if there is one, otherwise a box.
	 */
	@Override
	public final void initialize() {
		if (initialized) { return; }
		super.initialize();
		// An embedded "attack_cbb" shape is used as it is. Without one, a 0.5 box locked to the
		// object's dimensions is used instead.
		if (attackBox == null) {
			Shape customShape = (Shape)findEmbedded("attack_cbb");
			attackBox = new BoundingBox("attack_cbb");
			if (customShape == null) {
				attackBox.setShape(Shape.create(ShapeType.BOX, 0.5f));
				attackBox.lockToDimensions = true;
			} else {
				attackBox.setShape(customShape);
				attackBox.lockToDimensions = false;
			}
			isTouchable = true;
			attach(attackBox);
		}

		// Registration happens on every pass through initialize, outside the attackBox check.
		Collision.addCollisionObject("attack", attackBox);
	}

	public static void isDisposed() {
	}

	/**
	 * Creates a particle system at this shot's depth. Its emitter streams copies of this shot's
	 * sprite, tinted with this shot's colour, that shrink to zero over a 0.5 second life. The
	 * direction is normalised, scaled to length 250, and its x and y set the spawn position.
	 * Returns at once if the sprite asset has no name.
	 */
	private void spawnShot(Vector32 direction) {
		if (sprite.asset.getName() == null) {
			return;
		}
		direction.normalize();
		direction.scale(250);

		ParticleSystem shotEmitter = new ParticleSystem("shot_psys");
		shotEmitter.position.set(0, 0, position.getDepth());
		Core.entities.add(shotEmitter);

		DrawableObject shotParticle = DrawableObject.obtain("shot_part");
		shotParticle.position.set(0, 0, position.getDepth());
		shotParticle.sprite.setAssetName(sprite.asset.getName());
		shotParticle.rotation.enabled = true;
		shotParticle.rotation.angle = 1.5707964f;
		shotParticle.scale.set(0.75f, 0.75f);
		shotParticle.scale.animate(0, 0, 0.5f, Easing.CONSTANT);
		shotParticle.color.set(color.red, color.green, color.blue, color.alpha);
		shotParticle.boundsLocked = true;

		ParticleEmitter particleEmitter = new ParticleEmitter("gen", shotParticle);
		particleEmitter.pathOffset.setY(0);
		particleEmitter.forceFullRate = true;
		particleEmitter.emissionRate = 10.0f;
		// Example: the base rate of 10 becomes 5 when the "particle_amount" setting is "low".
		if (Core.settings.getProperty("particle_amount").equals("low")) {
			particleEmitter.emissionRate /= 2;
		}
		particleEmitter.particleLife = 0.5f;
		particleEmitter.spawnPosition.set(direction.getX(), direction.getY());
		particleEmitter.spawnPosition.length = 0.95f;
		particleEmitter.orbitSpeed = 0.25f;
		particleEmitter.spawnJitter = 0.5f;
		particleEmitter.position.set(position.getX(), position.getY(), position.getDepth());
		shotEmitter.addObject(particleEmitter);
	}

	// object-specific event handling
	@Override
	public final void handleEvent(Event event) {
		if (event.type == EventType.GAME &&
			event.message.equals("collision")) {
			Object hitObject = event.data;
			// Polygon sources get no hit, but the event is still stopped below.
			if (!(event.source instanceof Polygon)) {
				DrawableObject collided = (DrawableObject)event.source;
				// hitList makes each object take at most one hit from this shot, even when
				// collisions repeat on later steps.
				if (!hitList.contains(collided)) {
					hitList.add(collided);

					EnemyActor collidedEnemy;
					if (collided instanceof EnemyActor) {
						collidedEnemy = (EnemyActor)collided;
						// Same-alliance and disposed enemies are still recorded in hitList, but
						// nothing is applied to them.
						if (collidedEnemy.alliance != team && !collidedEnemy.isDisposed()) {
							if (aimAtTarget) {
								float aimForce = aimOffset[0];
								float[] aim = aimOffset;
								switch (aimMode) {
									case RELATIVE:
										// push the hit object away from this attack
										float[] aimTarget = position.toArray();
										// Example: shot at (100, 100) and enemy at (103, 104) give
										// vector (3, 4). It normalises to (0.6, 0.8), and with
										// aimOffset[0] = 1500 the enemy's velocity becomes (900,
										// 1200).
										Vector32 aimVector = new Vector32(collided.position.getX()-aimTarget[0], collided.position.getY()-aimTarget[1]);
										aimVector.normalize();
										aimVector.scale(aimForce);
										collided.position.velocity.set(aimVector.getX(), aimVector.getY());
										break;
									default:
										break;
								}
							}
							collidedEnemy.setWidth(power);
						}
					}
				}
			}
			// Every collision event is stopped here, so the superclass never handles collision
			// messages.
			event.stopPropagation();
		}

		if (!event.isStopped()) {
			super.handleEvent(event);
		}
	}

	@Override
	public final void step(float elapsed) {
		super.step(elapsed);
		timeLeft -= elapsed;
		power += 0.0f * elapsed;
		// Example: a power of -3 becomes 0; with the default bounds, the min and max clamps change
		// nothing after that.
		if (power < 0.0f) {
			power = 0;
		}
		if (power < minPower) {
			power = minPower;
		}
		if (power > maxPower) {
			power = maxPower;
		}
		if ((checkOwner && !isVisible()) ||
				timeLeft <= 0 ||
				dead) {
			dead = true;
			kill();
		}
	}

	/**
	 * Objects this shot has already handled; filled in handleEvent and never cleared.
	 */
	private ArrayList hitList;
}
