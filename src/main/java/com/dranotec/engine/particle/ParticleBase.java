package com.dranotec.engine.particle;

import com.dranotec.engine.DrawableObject;

/** Base class for the objects of a ParticleSystem, such as emitters and forces.
 Each object has a 'life' value which counts down by default; the group removes the object once it reaches zero. */
public abstract class ParticleBase extends com.dranotec.engine.DrawableObject {

  /**
   * Null until the object is placed in a group; ParticleEmitter.step calls into it when emitting.
   */
  public ParticleSystem group;
  
  /** If 'false', forces in the group do not act on this object. */
  public boolean interactive2;

  /** If 'false', this object applies no forces and emits nothing. */
  protected boolean active;

  /** This object's main value in a particle group. */
  public com.dranotec.engine.CValue life;

	public ParticleBase( String name ) {
    super( name );
    group = null;
    // Interactive by default; forces and emitters turn this off so forces do not act on each
    // other.
    interactive2 = true;
    active = true;
    // Life starts full at 1 within a 0 to 1 limit and counts down through the delta of -1;
    // subclasses can set the delta to 0 to keep it.
    life = new com.dranotec.engine.CValue( "life", 1f, com.dranotec.engine.Limit.of( 0f, 1f ) );
    life.setDelta( -1 );
    addChild( life );
	}

  /** Applies this object's force to the supplied object for the given time step. */
  public abstract void applyForce( DrawableObject other, float seconds );

  private void activate() {
    active = true;
  }

  private void deactivate() {
    active = false;
  }

  /** Returns true while this object is active. */
  public boolean isDisposed() {
    return active;
  }
  
}
