package com.dranotec.engine.particle;

import com.dranotec.engine.DrawableObject;

/** Applies a radial force, along the line between this object and the other, to the objects it is applied to. */
public final class Attractor extends ParticleBase {
  /** True if this object should kill any object closer than its bounds width. */
  private boolean killOnContact;

  /** The strength of the radial force. */
  private float strength;

  /** Beyond this distance the force is scaled down by range / distance. */
  private float range;

  private float reserved;

	private Attractor( String name, float strength ) {
    super( name );
    interactive2 = false;
    this.strength = strength;
    this.range = 100f;
    this.reserved = 0f;
    killOnContact = true;
	}

  @Override
  public void applyForce( DrawableObject other, float seconds ) {
    // Particle group objects with interactive2 off are skipped; objects outside a particle group
    // are always affected.
    if( other instanceof ParticleBase && (!((ParticleBase)other).interactive2) ) {
      return;
    }
    float distance = com.dranotec.engine.ResourceCache.distance( location.getX(), location.getY(), other.location.getX(), other.location.getY() );
    // The kill check runs before the force, so an object closer than the bounds width is removed
    // rather than pushed.
    if( killOnContact && (distance < getBoundsWidth()) ) {
      other.kill();
      return;
    }
    float angle;
    angle = com.dranotec.engine.ResourceCache.angleBetween( location.getX(), location.getY(), other.location.getX(), other.location.getY() );
    // Within range the full strength applies; beyond it the force is scaled by range / distance,
    // so at distance 200 with range 100 half the strength applies.
    if( distance <= this.range ) {
      other.location.velocity.add( this.strength * (float) Math.cos( angle ) * seconds, this.strength * (float) Math.sin( angle ) * seconds );
    }
    else {
      other.location.velocity.add( this.strength * (this.range / distance) * (float) Math.cos( angle ) * seconds, this.strength * (this.range / distance) * (float) Math.sin( angle ) * seconds );
    }
  }

}
