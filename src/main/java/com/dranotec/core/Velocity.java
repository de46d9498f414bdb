/*
 * Holds a 3D velocity whose axis values stay within optional limits after every change, decay
 * toward zero over time, and are pushed by an optional nested child velocity that acts as their
 * acceleration. update adds the child into this velocity, updates the child, applies decay and
 * then the limits. write and read convert the whole chain, limits and child included, to and from
 * tagged data, and copyInto copies that chain deeply.
 */
package com.dranotec.core;

import com.dranotec.engine.ObjectPool;

public final class Velocity extends Copyable {
   public float velocityX;

   public float velocityY;

   public float velocityZ;

   public Limit limitX;

   public Limit limitY;

   public Limit limitZ;

   /**
    * Fraction kept per update: at 1 there is no decay, and update skips the decay step entirely.
    */
   public float decay;

   /**
    * Optional child velocity added to this one on each update, scaled by tpf; the child can have
    * its own child.
    */
   public Velocity velocity;

   public Tween tween;

   private static ObjectPool pool = null;

   private Velocity(float x) {
      this.velocityX = x;
      this.velocityY = 0.0F;
      this.velocityZ = 0.0F;
      this.limitX = null;
      this.limitY = null;
      this.limitZ = null;
      this.decay = 1.0F;
      this.velocity = null;
      this.tween = new Tween();
   }

   private Velocity(float x, float y) {
      this.velocityX = x;
      this.velocityY = y;
      this.velocityZ = 0.0F;
      this.limitX = null;
      this.limitY = null;
      this.limitZ = null;
      this.decay = 1.0F;
      this.velocity = null;
      this.tween = new Tween();
   }

   private Velocity(float x, float y, float z) {
      this.velocityX = x;
      this.velocityY = y;
      this.velocityZ = z;
      this.limitX = null;
      this.limitY = null;
      this.limitZ = null;
      this.decay = 1.0F;
      this.velocity = null;
      this.tween = new Tween();
   }

   /**
    * Each axis with a non-null limit is passed through that Limit on its own, and axes without one
    * are left unchanged. Every setter and adder calls this, so the limits hold after any change
    * made through them.
    */
   private void applyLimits() {
      if (this.limitX != null) {
         this.velocityX = this.limitX.apply(this.velocityX);
      }

      if (this.limitY != null) {
         this.velocityY = this.limitY.apply(this.velocityY);
      }

      if (this.limitZ != null) {
         this.velocityZ = this.limitZ.apply(this.velocityZ);
      }
   }

   public float getX() {
      return this.velocityX;
   }

   public float getY() {
      return this.velocityY;
   }

   private float getZ() {
      return this.velocityZ;
   }

   public boolean isZero() {
      // The child chain counts too: a still velocity with a nonzero child is not zero, because it
      // will start moving on the next update.
      if (this.velocity == null) {
         return this.velocityX == 0.0F && this.velocityY == 0.0F && this.velocityZ == 0.0F;
      } else {
         return this.velocityX == 0.0F && this.velocityY == 0.0F && this.velocityZ == 0.0F && this.velocity.isZero();
      }
   }

   private void addX(float x) {
      this.velocityX += x;
      this.applyLimits();
   }

   public void add(float x, float y) {
      this.velocityX += x;
      this.velocityY += y;
      this.applyLimits();
   }

   private void addXYZ(float x, float y, float z) {
      this.velocityX += x;
      this.velocityY += y;
      this.velocityZ += z;
      this.applyLimits();
   }

   public void setX(float x) {
      this.velocityX = x;
      this.applyLimits();
   }

   public void setXY(float x, float y) {
      this.velocityX = x;
      this.velocityY = y;
      this.applyLimits();
   }

   private void setXYZ(float x, float y, float z) {
      this.velocityX = x;
      this.velocityY = y;
      this.velocityZ = z;
      this.applyLimits();
   }

   private void setChildX(float x) {
      // The child is created on first use and reused afterwards, so its limits and decay survive
      // later sets.
      if (this.velocity == null) {
         this.velocity = new Velocity(x);
      } else {
         this.velocity.setX(x);
      }
   }

   public void setChildXY(float x, float y) {
      if (this.velocity == null) {
         this.velocity = new Velocity(x, y);
      } else {
         this.velocity.setXY(x, y);
      }
   }

   private void setChildXYZ(float x, float y, float z) {
      if (this.velocity == null) {
         this.velocity = new Velocity(x, y, z);
      } else {
         this.velocity.setXYZ(x, y, z);
      }
   }

   public void update(float tpf) {
      // The child velocity acts as an acceleration on this one
      if (this.velocity != null) {
         // Example: velocityX 2, child velocityX 4 and tpf 0.5 give 2 + 4 * 0.5 = 4. The child is
         // updated only afterwards, so its own change shows from the next frame.
         this.velocityX = this.velocityX + this.velocity.velocityX * tpf;
         this.velocityY = this.velocityY + this.velocity.velocityY * tpf;
         this.velocityZ = this.velocityZ + this.velocity.velocityZ * tpf;
         this.velocity.update(tpf);
      }

      if (this.decay != 1.0F) {
         float decayAmount = 1.0F - this.decay;
         // At the fixed step the full decay fraction applies: decay 0.9 gives decayAmount 0.1,
         // taking 10 down to 9.
         if (tpf == Engine.fixedStep) {
            this.velocityX = MathUtils.lerp(this.velocityX, 0.0F, decayAmount);
            this.velocityY = MathUtils.lerp(this.velocityY, 0.0F, decayAmount);
            this.velocityZ = MathUtils.lerp(this.velocityZ, 0.0F, decayAmount);
         } else {
            // Other steps scale the fraction by tpf relative to the fixed step. With decay 0.9 and
            // tpf at half the fixed step, (fs - tpf) / fs is 0.5 and decayAmount becomes 0.05; a
            // step twice the fixed step gives -1 and 0.2.
            decayAmount = MathUtils.lerp(decayAmount, 0.0F, (Engine.fixedStep - tpf) / Engine.fixedStep);
            this.velocityX = MathUtils.lerp(this.velocityX, 0.0F, decayAmount);
            this.velocityY = MathUtils.lerp(this.velocityY, 0.0F, decayAmount);
            this.velocityZ = MathUtils.lerp(this.velocityZ, 0.0F, decayAmount);
         }
      }

      // Limits are applied last, so decay and acceleration cannot leave an axis outside its
      // limits.
      this.applyLimits();
   }

   public void write(TagDataWriter out) {
      out.openTag("Velocity");
      out.writeFloat("x", this.velocityX);
      out.writeFloat("y", this.velocityY);
      out.writeFloat("z", this.velocityZ);
      // Limits and the child are written only when present, each under its own key, and the child
      // is written as a nested Velocity tag.
      if (this.limitX != null) {
         out.writeKey("x_limit");
         this.limitX.serialize(out);
      }

      if (this.limitY != null) {
         out.writeKey("y_limit");
         this.limitY.serialize(out);
      }

      if (this.limitZ != null) {
         out.writeKey("z_limit");
         this.limitZ.serialize(out);
      }

      if (this.velocity != null) {
         out.writeKey("velocity");
         this.velocity.write(out);
      }

      out.writeFloat("decay", this.decay);
      out.closeTag();
   }

   public static Velocity read(String s) {
      TagDataReader reader = new TagDataReader(s);
      // A wrong root tag only posts an error event; parsing still goes on.
      if (!reader.getRootTag().equals("<Velocity>")) {
         ErrorInfo m = ErrorInfo.forKey("data_cast_fail");
         m.addNote(reader.getRootTag() + " =/= <Velocity>");
         Event.postWithData(null, EventType.ERROR, "data_cast_fail", m);
      }

      // Absent keys keep these defaults: zero on each axis, decay 1, no limits and no child.
      Velocity result = of(0.0F, 0.0F, 0.0F);

      while (reader.hasNext()) {
         String next = reader.next();
         if (next.equals("x")) {
            result.velocityX = reader.nextFloat();
         } else if (next.equals("y")) {
            result.velocityY = reader.nextFloat();
         } else if (next.equals("z")) {
            result.velocityZ = reader.nextFloat();
         } else if (next.equals("x_limit")) {
            result.limitX = Limit.parse(reader.next());
         } else if (next.equals("y_limit")) {
            result.limitY = Limit.parse(reader.next());
         } else if (next.equals("z_limit")) {
            result.limitZ = Limit.parse(reader.next());
         } else if (next.equals("decay")) {
            result.decay = reader.nextFloat();
         } else if (next.equals("velocity")) {
            // The nested child is read by calling read on its own tagged text.
            result.velocity = read(reader.next());
         }
      }

      return result;
   }

   public void clear() {
   }

   public static Velocity createZero(float incomingDrawDepth) {
      // Always returns a zero velocity; the argument does not change the result.
      return new Velocity(0.0F, 0.0F);
   }

   public static Velocity of(float x, float y) {
      return new Velocity(x, y);
   }

   public static Velocity of(float x, float y, float z) {
      return new Velocity(x, y, z);
   }

   @Override
   public Copyable copy() {
      // Builds a new velocity with the same axes, then copyInto fills in the child, limits and
      // decay.
      Velocity clone = of(this.velocityX, this.velocityY, this.velocityZ);
      return this.copyInto(clone);
   }

   @Override
   public Copyable copyInto(Copyable c) {
      if (c == null) {
         c = new Velocity(this.velocityX, this.velocityY, this.velocityZ);
      }

      Velocity y = (Velocity)c;
      // A child or limits already present in the target are overwritten in place, not replaced;
      // where the source has none, the target's are set to null. The target keeps its own tween.
      if (this.velocity != null) {
         if (y.velocity == null) {
            y.velocity = (Velocity)this.velocity.copy();
         } else {
            this.velocity.copyInto(y.velocity);
         }
      } else {
         y.velocity = null;
      }

      y.velocityX = this.velocityX;
      y.velocityY = this.velocityY;
      y.velocityZ = this.velocityZ;
      if (this.limitX != null) {
         if (y.limitX == null) {
            y.limitX = Limit.of(this.limitX.min, this.limitX.max);
         } else {
            this.limitX.copyInto(y.limitX);
         }
      } else {
         y.limitX = null;
      }

      if (this.limitY != null) {
         if (y.limitY == null) {
            y.limitY = Limit.of(this.limitY.min, this.limitY.max);
         } else {
            this.limitY.copyInto(y.limitY);
         }
      } else {
         y.limitY = null;
      }

      if (this.limitZ != null) {
         if (y.limitZ == null) {
            y.limitZ = Limit.of(this.limitZ.min, this.limitZ.max);
         } else {
            this.limitZ.copyInto(y.limitZ);
         }
      } else {
         y.limitZ = null;
      }

      y.decay = this.decay;
      return y;
   }

   @Override
   public Object clone() {
      return this.copy();
   }
}
