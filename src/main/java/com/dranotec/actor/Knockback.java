package com.dranotec.actor;

import com.dranotec.core.BoltObject;
import com.dranotec.core.Copyable;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Velocity;

/**A component that pushes its parent with a decaying velocity after a hit.
 * It ends once the velocity has become small enough.
 */

   //***********************************************************************
   public final class Knockback extends BoltObject {

      //************************** FIELDS **************************

            /**Velocity component.*/
            private Velocity velocity;

            /**Whether knockback moves the object horizontally.*/
            private boolean moveX;

            /**Whether knockback moves the object vertically.*/
            private boolean moveY;

      //************************* METHODS **************************

            public Knockback(float x, float y, float damp, boolean moveXT, boolean moveYT) {
               super("CKnockback");
               velocity = Velocity.of(x, y);
               velocity.decay = damp;
               moveX = moveXT;
               moveY = moveYT;
            }

            /**Notifies the target and applies the knockback velocity to it.*/
            @Override public final void initialize() {
               if (initialized) return;
               super.initialize();
               DrawableObject target = (DrawableObject)parent;
               target.handleEvent(new Event(this, EventType.GAME, "knockback"));
               if (moveX) target.location.velocity.setXY(velocity.velocityX, target.location.velocity.velocityY);
               if (moveY) target.location.velocity.setXY(target.location.velocity.velocityX, velocity.velocityY);
            }

            private void setVelocity(float x, float y, float damp) {
               velocity.setXY(x, y);
               velocity.decay = damp;
            }

            /**Halves the knockback velocity.*/
            public final void damp(float dt) {
               velocity.setXY(velocity.velocityX * 0.5f, velocity.velocityY * 0.5f);
            }

            private float attributeNames() {
               return velocity.velocityX;
            }
            private float getPriority() {
               return velocity.velocityY;
            }
            private float getAccumulatedPriority() {
               return velocity.decay;
            }

            /**Moves the parent by the decaying velocity and ends when it is slow enough.*/
            @Override public final void step(float delta) {
               super.step(delta);
               velocity.update(delta);
               DrawableObject target = (DrawableObject)parent;
               target.location.translate(velocity.velocityX * delta, velocity.velocityY * delta);
               if ((Math.abs(velocity.velocityX) + Math.abs(velocity.velocityY))/2.0f < 1.0f) {
                  this.kill();
               }
            }
            @Override public final Copyable copy() {
               return copyInto(null);
            }
            @Override public final Copyable copyInto(Copyable p) {
               Knockback gg = (Knockback)p;
               if (gg == null) {
                  gg = new Knockback(velocity.velocityX, velocity.velocityY, velocity.decay, moveX, moveY);
               }
               Knockback g = (Knockback)gg;
               velocity.copyInto(g.velocity);
               g.moveX = this.moveX;
               g.moveY = this.moveY;
               return g;
            }
            /**Returns a copy of this object.*/
            @Override public final Object clone() {
               Knockback g = this;
               return g.copyInto(null);
            }
            //--------------------------------------------------------------------------
   }
//************************************************************************
