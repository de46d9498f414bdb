package com.dranotec.heli_robo;

/**
 * How the aiming force works when this AttackShot hits something.
 */
public enum AimMode {
	/**
	 * AttackShot applies no push for this mode or for ATTACK. Only RELATIVE moves the hit object.
	 */
	OBJECT,
	ATTACK,
	/** Push the hit object away from the attack's position. */
	RELATIVE
}
