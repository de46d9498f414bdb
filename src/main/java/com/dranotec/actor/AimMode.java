package com.dranotec.actor;

/**Specific to setting aim for the AttackHitbox's knockback mechanic.*/

//**************************************************************************
   public enum AimMode {
      /**
       * Callers relying on ordinal() would see different values if these were reordered.
       */
      OBJECT,     //knock back based on the target's direction
      ATTACK,     //knock back based on the hitbox's direction
      RELATIVE    //knock back from the hitbox center toward the target
   }
