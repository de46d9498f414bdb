package com.dranotec.engine.particle;

/** Adds a constant acceleration to the velocity of the objects it is applied to. */
public final class Gravity extends com.dranotec.engine.particle.ParticleBase {
  /** The velocity added to other objects per second. */
  public com.dranotec.engine.Velocity force;

  public Gravity( String name, com.dranotec.engine.Velocity force) {
    super( name );
    this.force = force;
    interactive2 = false;
    // A delta of 0 stops the life countdown set up in ParticleBase, so this force's life stays at
    // its starting value.
    life.setDelta( 0 );
  }
  
  @Override
  public void applyForce( com.dranotec.engine.DrawableObject other, float seconds ) {
    if( other instanceof ParticleBase && (!((ParticleBase)other).interactive2) ) {
      return;
    }
    other.location.velocity.add( (this.force.getX() * seconds), (this.force.getY() * seconds) );
  }

  @Override
  public void step( float elapsedSeconds ) {
    super.step( elapsedSeconds );
    force.update( elapsedSeconds );
  }
}
