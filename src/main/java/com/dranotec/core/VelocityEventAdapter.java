/*
 * Exposes a Velocity's fields to the event system. A GETTER event with a known get_ message
 * receives the field in event.data and is marked dirty. A SETTER event with a known set_ message
 * writes event.data into the field and is cancelled. Messages it does not know leave the event
 * untouched.
 */
package com.dranotec.core;

public final class VelocityEventAdapter extends BoltObject {
   private Velocity velocity;

   public VelocityEventAdapter(Velocity v) {
      super("event_adapter");
      this.velocity = v;
      this.type = "Velocity";
   }

   @Override
   public void handleEvent(Event event) {
      if (event.type == EventType.GETTER) {
         if (event.message.equals("get_x")) {
            event.data = this.velocity.getX();
            event.markDirty();
            return;
         }

         if (event.message.equals("get_y")) {
            event.data = this.velocity.getY();
            event.markDirty();
            return;
         }

         if (event.message.equals("get_z")) {
            // The z value is read from the field directly, because Velocity's getZ is private.
            event.data = this.velocity.velocityZ;
            event.markDirty();
            return;
         }

         if (event.message.equals("get_x_limit")) {
            event.data = this.velocity.limitX;
            event.markDirty();
            return;
         }

         if (event.message.equals("get_y_limit")) {
            event.data = this.velocity.limitY;
            event.markDirty();
            return;
         }

         if (event.message.equals("get_z_limit")) {
            event.data = this.velocity.limitZ;
            event.markDirty();
            return;
         }

         if (event.message.equals("get_decay")) {
            event.data = this.velocity.decay;
            event.markDirty();
            return;
         }

         if (event.message.equals("get_tween")) {
            event.data = this.velocity.tween;
            event.markDirty();
            return;
         }
      } else if (event.type == EventType.SETTER) {
         if (event.message.equals("set_x")) {
            // Setters assign fields directly, so the velocity's limits are not applied as they
            // would be through setX or setXY. event.data must hold a Float here; a null or any
            // other type fails on the cast or unboxing.
            this.velocity.velocityX = (Float)event.data;
            event.cancel();
            return;
         }

         if (event.message.equals("set_y")) {
            this.velocity.velocityY = (Float)event.data;
            event.cancel();
            return;
         }

         if (event.message.equals("set_z")) {
            this.velocity.velocityZ = (Float)event.data;
            event.cancel();
            return;
         }

         if (event.message.equals("set_x_limit")) {
            // A null data value is accepted here and removes the limit, since applyLimits skips
            // null limits.
            this.velocity.limitX = (Limit)event.data;
            event.cancel();
            return;
         }

         if (event.message.equals("set_y_limit")) {
            this.velocity.limitY = (Limit)event.data;
            event.cancel();
            return;
         }

         if (event.message.equals("set_z_limit")) {
            this.velocity.limitZ = (Limit)event.data;
            event.cancel();
            return;
         }

         if (event.message.equals("set_decay")) {
            this.velocity.decay = (Float)event.data;
            event.cancel();
            return;
         }

         if (event.message.equals("set_tween")) {
            // Replaces the velocity's tween object itself rather than copying values into it.
            this.velocity.tween = (Tween)event.data;
            event.cancel();
            return;
         }
      }
   }
}
