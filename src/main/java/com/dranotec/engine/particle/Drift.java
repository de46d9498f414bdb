/*
 * Drift pushes each interactive object it is applied to by translating its location directly,
 * leaving velocity untouched, using the current values of its two CValue children scaled by
 * elapsed seconds.
 */
package com.dranotec.engine.particle;

/** A vector-based directional force intended to simulate drifting. */
public final class Drift extends com.dranotec.engine.particle.ParticleBase {
  /** Horizontal drift per second. */
  private com.dranotec.engine.CValue xForce;

  /** Vertical drift per second. */
  private com.dranotec.engine.CValue yForce;

	private Drift( String name, com.dranotec.engine.CValue xForce, com.dranotec.engine.CValue yForce ) {
    super( name );
    this.xForce = xForce;
    this.yForce = yForce;
    interactive2 = false;
    addChild( xForce );
    addChild( yForce );
	}

  @Override
  public void applyForce( com.dranotec.engine.DrawableObject other, float seconds ) {
    // Emitters, forces and groups set 'interactive2' false in their constructors, so Drift moves
    // only particles and other interactive objects.
    if( other instanceof ParticleBase && (!((ParticleBase)other).interactive2) ) {
      return;
    }
    if( !(other instanceof com.dranotec.engine.particle.ParticleSystem) ) {
      // CValue.isDisposed returns the stored value, wrapped into range when looping; an xForce of
      // 20 over 0.5 seconds moves the object 10 units right.
      other.location.translate( (this.xForce.isDisposed() * seconds), (this.yForce.isDisposed() * seconds), 0f );
    }
  }

}
