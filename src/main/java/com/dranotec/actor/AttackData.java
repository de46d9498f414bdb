package com.dranotec.actor;

import com.dranotec.a.spatial.CollisionInfo;

/**Stores the attributes of an attack such as its owner, power and knockback.
 */

   //************************************************************************
   public final class AttackData {

      /**The actor dealing the attack.*/
      public Actor owner;
      /**The hitbox which caused this attack.*/
      public AttackHitbox hitbox;
      /**Attack power.*/
      public float power;
      /**The knockback an attack can cause.*/
      public Knockback knockback;
      /**Sounds that can be heard when the attack strikes.*/
      private String[] hitSounds;
      /**The direction of the attack.*/
      public Direction direction;
      /**True if the attack landed.*/
      public boolean landed;
      public CollisionInfo effect;
      private boolean locked;

      public AttackData() {
         owner = null;
         hitbox = null;
         power = 0;
         knockback = null;
         hitSounds = null;
         direction = Direction.NONE;
         landed = false;
         locked = false;
      }
      public AttackData(float pow) {
         power = pow;
         direction = Direction.NONE;
         owner = null;
         hitbox = null;
         knockback = null;
         hitSounds = null;
         landed = false;
         locked = false;
      }
      public AttackData(Actor o, float p) {
         this(o, p, null, null);
      }
      public AttackData(Actor o, float pow, String[] sds) {
         this(o, pow, sds, null);
      }
      private AttackData(Actor o, float pow, String[] sds, Knockback k) {
         owner = o;
         hitbox = null;
         power = pow;
         hitSounds = sds;
         knockback = k;
         landed = false;
         locked = false;
      }
      private AttackData(Actor o, float p, String[] keys, Knockback k, boolean lock) {
         owner = o;
         hitbox = null;
         power = p;
         hitSounds = keys;
         knockback = k;
         landed = false;
         locked = lock;
      }

      /**Checks if one of the sounds given is actually associated with
       * this object's sound array.*/
      public final boolean hasSound(String nm) {
         if (hitSounds == null) {
            return false;
         }
         for (String s: hitSounds) {
            if (nm.equals(s)) {
               return true;
            }
         }
         return false;
      }

      /**Returns true if there are no hit sounds.*/
      private boolean hasNoSounds() {
         if (hitSounds == null) {
            return true;
         } else {
            return false;
         }
      }

      /**Returns the locked flag.*/
      private boolean isLocked() {
         return locked;
      }

      /**Returns a copy of the attack data, including a copy of its knockback.*/
      public final AttackData copy() {
         AttackData d = new AttackData(owner, power, hitSounds);
         if (knockback != null) {
            d.knockback = (Knockback)knockback.copy();
         }
         d.landed = false;
         d.hitbox = this.hitbox;
         d.direction = this.direction;
         d.effect = this.effect;
         return d;
      }
      /**Returns a copy of the attack data, including a copy of its knockback.*/
      @Override public final Object clone() {
         return copy();
      }
   }
//*************************************************************************
