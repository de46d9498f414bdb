package com.dranotec.engine.particle;

import com.dranotec.engine.RenderContext;
import com.dranotec.engine.Scope;

import java.util.ArrayList;

/** A collection of particle objects (emitters and forces) and the particles they produce.
 With 'autoKill' set (the default), the group kills itself once it has no emitters and no particles left. */
public final class ParticleSystem extends com.dranotec.engine.particle.ParticleBase {
  /** This group's particle objects. */
  private ArrayList objects;

  /** A set of objects queued up for removal from 'objects' */
  private ArrayList removedObjects;

  /** The particles in this group. */
  private ArrayList particles;

  /** A set of objects queued up for removal from 'particles' */
  private ArrayList removedParticles;

  /** True while forces are being applied; removals are queued meanwhile. */
  private boolean iterating;

  /** Set to 'false' to prevent this group from disposing automatically, even if it has no emitters nor living particles. */
  public boolean autoKill;

  /** The number of emitters in this group. */
  private int emitterCount;

	public ParticleSystem( String name ) {
    super( name );
    objects = new ArrayList();
    particles = new ArrayList();
    removedObjects = new ArrayList();
    removedParticles = new ArrayList();
    iterating = false;
    autoKill = true;
    emitterCount = 0;
		life.setDelta( 0f );
	}

  @Override
  public void dispose() {
    for( ParticleBase object : (ArrayList<ParticleBase>) objects ) {
      object.listener = null;
      if( object.getParent() == null ) {
        object.dispose();
      }
      else {
        object.kill();
      }
    }
    for( com.dranotec.engine.DrawableObject particle : (ArrayList<com.dranotec.engine.DrawableObject>) particles ) {
      particle.listener = null;
      particle.kill();
    }
    super.dispose();
  }

  /** Returns a copy of this group's objects. */
  private ArrayList getPropertyNames() {
    return new ArrayList( objects );
  }

  /** Add an object to this group. This 'gives' the object to the group; you shouldn't use it elsewhere. */
  public void addObject( ParticleBase polis ) {
    if( !objects.contains( polis ) ) {
      if( polis instanceof ParticleEmitter ) {
        emitterCount++;
      }
      objects.add( polis );
      polis.group = this;
      polis.listener = this;
      polis.disposeAction = "remove_object";
    }
  }

  /** Removes an object from this group. */
  private void removeObject( ParticleBase polis ) {
    if( polis instanceof com.dranotec.engine.particle.ParticleEmitter && polis.group == this ) {
      emitterCount--;
    }
    objects.remove( polis );
  }

  /** Add a particle to this group. If the object doesn't have a 'particle_life' value, one is created and inserted. */
  public void setMask( com.dranotec.engine.DrawableObject mask ) {
    if( !mask.hasChild( "particle_life" ) ) {
      mask.addChild( new com.dranotec.engine.CValue( "particle_life", 1f, com.dranotec.engine.Limit.of( 0f, 1f ) ) );
      mask.addTrigger( new com.dranotec.engine.Trigger( "kill", new com.dranotec.engine.Event( mask, com.dranotec.engine.EventType.GAME, "particle_life_minimum_value_reached" ), new com.dranotec.engine.Event( mask, com.dranotec.engine.EventType.GAME, "kill" ), Scope.LOCAL ) );
    }
    mask.listener = this;
    mask.disposeAction = "remove_particle";
    particles.add( mask );
  }

  /** Does nothing; particle systems cannot exert force. */
  @Override
  public void applyForce( com.dranotec.engine.DrawableObject other, float seconds ) {}

  @Override
  public void step( float elapsedSeconds ) {
    particles.removeAll( removedParticles );
    removedParticles.clear();
    for( com.dranotec.engine.DrawableObject bear : (ArrayList<com.dranotec.engine.DrawableObject>) removedObjects ) {
      bear.kill();
    }
    objects.removeAll( removedObjects );
    removedObjects.clear();

    if( autoKill && (emitterCount == 0) && (particles.size() == 0) ) {
      this.kill();
      return;
    }
    for( ParticleBase current : (ArrayList<ParticleBase>) objects ) {
      if( current.getParent() == null && current.stepEnabled ) {
        current.step( elapsedSeconds );
      }
      if( current.life.isDisposed() <= 0 ) {
        removedObjects.add( current );
      }
      else if( current.isDisposed() ) {
        for( ParticleBase object : (ArrayList<ParticleBase>) objects ) {
          if( (current != object) && (object.life.isDisposed() > 0f) ) {
            current.applyForce( object, elapsedSeconds );
          }
        }
        iterating = true;
        for( com.dranotec.engine.DrawableObject particle : (ArrayList<com.dranotec.engine.DrawableObject>) particles ) {
          com.dranotec.engine.CValue life = (com.dranotec.engine.CValue) particle.getProperty( "particle_life" );
          if( life.isDisposed() <= 0 || particle.linked ) {
            if( particle.linked || !removedParticles.contains( particle ) ) {
              removedParticles.add( particle );
            }
            continue;
          }
          current.applyForce( particle, elapsedSeconds );
        }
        iterating = false;
      }
    }
    objects.removeAll( removedObjects );
    for( ParticleBase removed : (ArrayList<ParticleBase>) removedObjects ) {
      if( removed instanceof ParticleEmitter ) {
        emitterCount--;
      }
      removed.kill();
    }
    removedObjects.clear();

    particles.removeAll( removedParticles );
    removedParticles.clear();

    super.step( elapsedSeconds );
  }

  @Override
  public void handleEvent( com.dranotec.engine.Event event ) {
    if( event.type == com.dranotec.engine.EventType.GAME ) {
      if( event.message.equals( "remove_particle" ) ) {
        if( iterating ) {
          removedParticles.add( (com.dranotec.engine.DrawableObject) event.source );
        }
        else {
          particles.remove( event.source );
        }
      }
      else
      if( event.message.equals( "remove_object" ) ) {
        if( iterating ) {
          removedObjects.add( (ParticleBase) event.source );
        }
        else if( objects.contains( event.source ) ) {
          removeObject( (ParticleBase) event.source );
        }
      }
    }
    if( !event.isStopped() ) {
      super.handleEvent( event );
    }
  }

  @Override
  public void draw( RenderContext context ) {
    super.draw( context );
    for( ParticleBase object : (ArrayList<ParticleBase>) objects ) {
      object.draw( context );
    }
   }

}
