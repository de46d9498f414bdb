/*
 * One arm of the player's two-armed grabber, which picks up an actor only when both arms touch it
 * with enough span between them. A collision on this arm's "grabber_cbb" box with anything but the
 * owner calls tryGrab; the first arm to accept waits with pendingGrab set, and the second
 * completes the grab by enabling both arm constraints and the owner's grabConstraint, disabling
 * the actor and tagging it "grabbed". disable() undoes this and releases the actor with the
 * owner's velocity.
 */
package com.dranotec.heli_robo;

import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.MathUtils;
import com.dranotec.engine.Polygon;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.engine.spatial.ConstraintAnchor;
import com.dranotec.engine.spatial.ConstraintMode;
import com.dranotec.a.spatial.Updatable;

public final class Grabber extends DrawableObject
{
   //============================================================================
   private HeliRobotPlayer owner;

   private Side side;
   private boolean grabbing;
   /**
    * Must be set before any collision arrives, since tryGrab reads it without a null check.
    */
   public Grabber partner;
   /**
    * Links the owner's grabDummy to this arm; it stays off, with distance 0, until a grab
    * completes.
    */
   private Updatable constraint;
   private DrawableObject grabbed;
   private boolean grabEnabled;
   /**
    * Set on the first arm to accept an actor while its partner has not; while set, step leaves the
    * actor's velocity alone.
    */
   private boolean pendingGrab;

   private float offsetX;
   private float offsetY;
   //----------------------------------------------------------------------------

   public Grabber(final String n, final Side s, final HeliRobotPlayer p)
   {
      super(n);
      owner = p;
      grabbing = false;
      partner = null;
      constraint = new Updatable(
         "grab_constraint", ConstraintMode.EXACT, ConstraintAnchor.SECOND,
         ConstraintAnchor.SECOND, p.grabDummy, this
      );
      constraint.enabled = false;
      constraint.distance = 0.0f;
      grabbed = null;
      grabEnabled = false;
      // isEnabled and grabEnabled are switched together by enable() and disable().
      isEnabled = false;
      pendingGrab = false;
      grabbing = false;
   }
   //----------------------------------------------------------------------------
   @Override
   public final void initialize()
   {
      if(initialized)
      {
         return;
      }
      super.initialize();
      // handleEvent matches this box name, and "grabber" is the group LevelLoader pairs with
      // "actor".
      final BoundingBoxComponent b = new BoundingBoxComponent("grabber_cbb");
      final Polygon p = (Polygon)Shape.create(ShapeType.BOX, 0.5f);
      p.scale.set(graphics.getWidth(), graphics.getHeight());
      b.setShape(p);
      b.lockToDimensions = false;
      addChild(b);
      CollisionRegistry.addObjectToGroup("grabber", b);
   }
   //----------------------------------------------------------------------------
   private boolean isReady()
   {
      return grabEnabled;
   }
   //----------------------------------------------------------------------------
   public final void enable()
   {
      grabEnabled = true;
      isEnabled = true;
      // Clears any half-finished grab left from before.
      pendingGrab = false;
   }
   //----------------------------------------------------------------------------
   public final void disable()
   {
      grabEnabled = false;
      isEnabled = false;
      pendingGrab = false;
      grabbing = false;

      constraint.enabled = false;
      owner.grabConstraint.enabled = false;
      // Releases only if a grab completed; the actor is re-enabled and takes the owner's current
      // velocity, so it leaves moving with the player.
      if(owner.grabConstraint.grabbedActor != null)
      {
         final DrawableObject o = owner.grabConstraint.grabbedActor;
         o.isEnabled = true;
         final float prevX = owner.location.velocity.getX();
         final float prevY = owner.location.velocity.getY();
         o.location.velocity.setXY(prevX, prevY);
         o.removeTag("grabbed");
         owner.grabConstraint.grabbedActor = null;
      }
      grabbed = null;
   }
   //----------------------------------------------------------------------------
   private void tryGrab(final DrawableObject a)
   {
      if(!grabEnabled)
      {
         return;
      }
      // The candidate must have a BoundingBoxComponent child named "actor_cbb"; its scaled width
      // sets the span the arms need.
      final BoundingBoxComponent b = (BoundingBoxComponent)a.getChildNamed("actor_cbb");
      final float dist = b.getShape().getScaledWidth();
      final float mDist = dist / 2.0f;
      final float armDist = MathUtils.distance2D(location.getX(), location.getY(),
         partner.location.getX(), partner.location.getY()
      );

      // Arms closer than half the actor's width reject it: with a 100-wide box mDist is 50, so
      // arms 40 apart return here while arms 80 apart go on.
      if(armDist < mDist)
      {
         return;
      }
      else
      {
         grabbing = true;
         grabbed = a;
         // The first arm only records the actor; the partner's later tryGrab finishes the grab.
         if(!partner.grabbing)
         {
            pendingGrab = true;
            return;
         }

         final float w = graphics.getWidth() / 2;

         constraint.enabled = true;
         // The hold distance is half the actor's width plus half this arm's width; a 100-wide
         // actor and a 32-wide arm give 50 + 16 = 66, which is copied to the partner.
         constraint.distance = mDist + w;

         partner.constraint.enabled = true;
         partner.constraint.distance = constraint.distance;

         owner.grabConstraint.enabled = true;
         owner.grabConstraint.grabbedActor = a;

         // The actor hears "grabbed" while still enabled, before it is switched off and tagged.
         a.handleEvent(new Event(owner, EventType.GAME, "grabbed"));
         a.isEnabled = false;
         a.addTag("grabbed");

         a.setAttribute("grabber", (Object)owner);

         owner.armState = DoorState.CLOSED;
      }
   }
   //----------------------------------------------------------------------------
   public final void updateGrab()
   {
      // Steps only this arm's constraint, with a fixed 1.0 instead of the frame delta; step() does
      // not call it.
      constraint.update(1.0f);
   }
   //----------------------------------------------------------------------------
   @Override
   public final void step(final float delta)
   {
      super.step(delta);

      // Once this arm has completed the grab, the held actor's velocity is zeroed on every step.
      if(grabbed != null && !pendingGrab)
      {
         grabbed.location.getX();
         grabbed.location.getY();
         grabbed.location.velocity.setXY(0.0f, 0.0f);
      }
   }
   //----------------------------------------------------------------------------
   @Override
   public final void handleEvent(final Event e)
   {
      if(!e.isThrown())
      {
         // Thrown events, and any event while this arm is already grabbing, skip the grab check.
         if(e.type == EventType.GAME && !grabbing)
         {
            if(e.message.equals("collision"))
            {
               final CollisionInfo c = (CollisionInfo)e.data;
               if(c.firstBox.name.equals("grabber_cbb"))
               {
                  if(e.source != owner)
                  {
                     tryGrab((DrawableObject)e.source);
                     // Cancelled even when tryGrab rejects the actor.
                     e.cancel();
                  }
               }
            }
         }
      }
      if(!e.isConsumed())
      {
         super.handleEvent(e);
      }
   }
}
