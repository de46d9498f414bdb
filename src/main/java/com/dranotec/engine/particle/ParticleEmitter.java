package com.dranotec.engine.particle;

import com.dranotec.engine.DrawableObject;

import java.util.ArrayList;

/** Emits copies of its particle templates into its group at 'emissionRate' particles per second. */
public final class ParticleEmitter extends com.dranotec.engine.particle.ParticleBase  {

  /** Templates that emitted particles are copied from. */
  private ArrayList particleTemplates;

  /** Index of the next template to copy. */
  private int templateIndex;
  
  /** The base velocity given to each emitted particle. */
  public com.dranotec.engine.Velocity spawnPosition;

  /** The 'jitterness' of each spawned particle. The larger this is, the more varied is the speed of each new particle. */
  public float spawnJitter;

  /** Multiplier for the spawn speed (horizontal values only). */
  public float speedScaleX;

  /** Multiplier for the spawn speed (vertical values only). */
  private float speedScaleY;

  /** The number of particles emitted per second by this object. */
  public float emissionRate;

  /** The life of each particle emitted by this object. */
  public float particleLife;

  private float spawnDelay;

  /** If 'true', each emitted particle is moved by a random offset within the emitter's bounds. */
  public boolean randomizeOffset;
  
  private float offsetMin;

  /** The maximum random offset, as a fraction of half the emitter's bounds width/height. */
  private float offsetLimit;

  /** If 0, particles are sent out in fixed angles. Otherwise, spawn velocity angle is scattered by this value * PI * 2. '1' means 360 degrees. */
  public float orbitSpeed;

  private boolean enabled;

  /** If 'true', spawn angles are stepped evenly across the 'orbitSpeed' range instead of chosen randomly. */
  public boolean accumulateOrbit;

  /** Decremented once this object's life is used up and the cooldown has run out. */
  private int remainingBursts;

  private float pendingTime;

  private boolean paused;

  /** If set, produced particles are embedded in this object instead of being added to the core entities. */
	public com.dranotec.engine.DrawableObject anchor;

  /** Counts down while this object's life is at or below zero. */
  private float cooldown;

  /** Accumulated number of particles still to emit. */
  private float emitCarry;

  /** Angle offset used for evenly stepped spawn angles. */
  private float orbitPhase;

  /** Set true to emit 'emissionRate' particles on every step. */
  public boolean forceFullRate;

  /**
   * Uses the given list as the template list; every entry must be a DrawableObject, since step
   * casts each one.
   */
  private ParticleEmitter( String name, ArrayList masks ) {
    super( name );
    interactive2 = false;
    particleTemplates = masks;
    templateIndex = 0;
    spawnPosition = com.dranotec.engine.Velocity.obtain( 0, 0 );
    spawnJitter = 0f;
    speedScaleX = 1f;
    speedScaleY = 1f;
    emissionRate = 0f;
    particleLife = 1f;
    spawnDelay = 0f;
    randomizeOffset = false;
    offsetMin = 0f;
    offsetLimit = 1f;
    orbitSpeed = 0f;
    enabled = false;
    accumulateOrbit = false;
    remainingBursts = 0;
    pendingTime = 0f;
    anchor = null;
    cooldown = 0f;
    emitCarry = 0f;
    orbitPhase = 0f;
    forceFullRate = false;
  }

  /**
   * Starts with the single given template; 'enabled' and 'forceFullRate' keep the Java default of
   * false.
   */
  public ParticleEmitter( String name, com.dranotec.engine.DrawableObject prototype ) {
    super( name );
    interactive2 = false;
    particleTemplates = new ArrayList();
    particleTemplates.add( prototype );
    templateIndex = 0;
    spawnPosition = com.dranotec.engine.Velocity.obtain( 0, 0 );
    spawnJitter = 0f;
    speedScaleX = 1f;
    speedScaleY = 1f;
    emissionRate = 0f;
    particleLife = 1f;
    spawnDelay = 0f;
    randomizeOffset = false;
    offsetMin = 0f;
    offsetLimit = 1f;
    orbitSpeed = 0f;
    accumulateOrbit = false;
    remainingBursts = 0;
    pendingTime = 0f;
    anchor = null;
    cooldown = 0f;
    emitCarry = 0f;
    orbitPhase = 0f;
  }

  @Override
  public void dispose() {
    // Releases the velocity obtained in the constructor before the base dispose runs.
    spawnPosition.free();
    super.dispose();
  }

  /**
   * Emitters apply no force.
   */
  @Override
  public void applyForce( com.dranotec.engine.DrawableObject other, float seconds ) {
  }

  @Override
  public void step( float elapsedSeconds ) {
    super.step( elapsedSeconds );
    // Inactive emitters still run the base step but emit nothing.
    if( !active ) {
      return;
    }
    // The carry keeps fractional particles across steps: at 30 per second and 0.05 seconds per
    // step it gains 1.5, emits 1 and keeps 0.5.
    emitCarry += emissionRate * elapsedSeconds;
    // In either case below, the carry is replaced by the full rate and any fraction is dropped.
    if( life.getPropertyNames() == 0f ) {
      emitCarry = emissionRate;
    }
    if( forceFullRate ) {
      emitCarry = emissionRate;
    }
    // Location is read once, so every particle in this step starts from the same point.
    float[] coords = location.getXY();
    float x = location.getX();
    float y = location.getY();
    float z = location.getZ();
    float absZ = location.getAbsoluteZ();
    com.dranotec.engine.BoltObject ancestor;
    // When the root is a layer, its z is removed so absZ is relative to that layer.
    if( (ancestor = getRoot()) != null && ((DrawableObject) ancestor).isLayer ) {
      absZ -= ((DrawableObject) ancestor).location.getZ();
    }
    // Truncates; the loop decrements the carry once per particle so only the fraction remains.
    int bullets = (int) emitCarry;
    for( int i = 0; i < bullets; i++ ) {
      // Various variables and random components applied to each emitted particle.
      com.dranotec.engine.DrawableObject particle = (com.dranotec.engine.DrawableObject) ((com.dranotec.engine.DrawableObject) particleTemplates.get( templateIndex )).copy();
      particle.interactive = false;
      group.setMask( particle );
      // Each template must carry a CValue property named 'particle_life'. This local shadows the
      // emitter's own 'life' field inside the loop.
      com.dranotec.engine.CValue life = (com.dranotec.engine.CValue) particle.getProperty( "particle_life" );
      life.setLimit( com.dranotec.engine.Limit.of( 0f, (this.particleLife + (com.dranotec.engine.ResourceCache.randomSigned() * 0f * this.particleLife)) ) );
      life.setValue( life.getPropertyNames() );
      life.setDelta( -1f );
      // Without an anchor, particles go into Core.entities at the emitter's coords and absZ; with
      // one they are embedded, using local x, y, z unless the anchor is a layer.
      if( anchor == null ) {
        particle.location.setPosition( coords[0], coords[1], absZ );
        com.dranotec.engine.Core.entities.add( particle );
      }
      else {
        if( !anchor.isLayer ) {
          particle.location.setPosition( x, y, z );
        }
        else {
          particle.location.setPosition( coords[0], coords[1], z );
        }
        anchor.addEmbedded( particle );
      }
      // The offset has a random unit direction and a length from Math.random() capped at
      // offsetLimit, scaled by half the bounds: with offsetLimit 0.5 and width 40 the x offset is
      // at most 10.
      if( randomizeOffset ) {
        com.dranotec.engine.Vector32 vector = new com.dranotec.engine.Vector32( com.dranotec.engine.ResourceCache.randomSigned(), com.dranotec.engine.ResourceCache.randomSigned() );
        vector.normalize();
        float random;
        if( (random = (float) Math.random()) < 0f ) {
          random = 0f;
        }
        if( random > offsetLimit ) {
          random = offsetLimit;
        }
        particle.location.translate( (vector.getX() * random * getBoundsWidth() / 2), (vector.getY() * random * getBoundsHeight() / 2), 0f );
      }
      // A nonzero orbitSpeed keeps the base velocity's speed but changes its direction.
      if( orbitSpeed != 0 ) {
        float angle = com.dranotec.engine.ResourceCache.angleBetween( 0f, 0f, spawnPosition.getX(), spawnPosition.getY() );
        if( accumulateOrbit ) {
          float baseangle = angle;
          float width = (this.orbitSpeed * (float) Math.PI * 2f);
          angle = baseangle + orbitPhase;
          // Each particle advances the phase by width / emissionRate; with orbitSpeed 1 and 4 per
          // second, the angle steps a quarter turn (PI / 2) per particle.
          orbitPhase += width / emissionRate;
          // Wraps the angle back into the window of this width around the base angle.
          while( angle > ((baseangle + (width / 2f))) ) {
            angle -= width;
          }
        }
        else {
          angle += (this.orbitSpeed * com.dranotec.engine.ResourceCache.randomSigned() * 2f * (float) Math.PI);
        }
        float distance = com.dranotec.engine.ResourceCache.distance( 0f, 0f, spawnPosition.getX(), spawnPosition.getY() );
        com.dranotec.engine.Velocity velocity = com.dranotec.engine.Velocity.obtain( (distance * (float) Math.cos( angle ) ), (distance * (float) Math.sin( angle ) ) );
        // Jitter scales each component by (1 + spawnJitter * randomSigned()), so a jitter of 0
        // gives the exact speed.
        particle.location.velocity.set( (speedScaleX * (velocity.getX() + (spawnJitter * com.dranotec.engine.ResourceCache.randomSigned() * velocity.getX()) ) ), (speedScaleY * (velocity.getY() + (spawnJitter * com.dranotec.engine.ResourceCache.randomSigned() * velocity.getY()) ) ) );
      }
      else {
        particle.location.velocity.set( (speedScaleX * (spawnPosition.getX() + (spawnJitter * com.dranotec.engine.ResourceCache.randomSigned() * spawnPosition.getX()) ) ), (speedScaleY * (spawnPosition.getY() + (spawnJitter * com.dranotec.engine.ResourceCache.randomSigned() * spawnPosition.getY()) ) ) );
      }
      // Damping is copied from the base velocity in both branches.
      particle.location.velocity.damping = this.spawnPosition.damping;
      emitCarry--;
      // Templates are used in turn, wrapping to the first after the last.
      templateIndex++;
      if( templateIndex >= particleTemplates.size() ) {
        templateIndex = 0;
      }
    }
    // Cooldown is held at 0 while life is above zero and only counts down once life runs out. Each
    // step after that with the cooldown expired uses up one burst.
    if( life.isDisposed() > 0f ) {
      cooldown = 0f;
    }
    if( life.isDisposed() <= 0f ) {
      cooldown -= elapsedSeconds;
      if( (cooldown <= 0f) && (this.remainingBursts > 0) ) {
        remainingBursts--;
      }
    }
  }

}
