package com.dranotec.actor;

import com.dranotec.core.BoltObject;
import com.dranotec.core.DrawableObject;

/**A hit that's delivered several times at regular intervals.*/

   //**************************************************
   public final class RepeatingHit extends BoltObject {

      //*************************** FIELDS ***************************

            /**Number of hits left to deliver.*/
            private int repeats;
            /**Number of seconds between hits.*/
            private float interval;

            /**Counts down to next trigger time.*/
            private float timer;
            private AttackData hitAttack;
            private DrawableObject target;

      //************************** METHODS ***************************

            private RepeatingHit(String nm, int repeats, float interval, AttackData attack) {
               super(nm);
               this.repeats = repeats;
               this.interval = interval;
               // Starting at a full interval means the first hit lands one interval after
               // creation, not immediately.
               this.timer = interval;
               this.hitAttack = attack;
               this.target = null;
            }

            /**Deals a hit to the parent.*/
            private void attributeNames() {
                  Actor a = (Actor)parent;
                  a.onCollision(hitAttack);
            }
            //Ends this component
            private void getPriority() {
               kill();
            }

            @Override public final void step(float delta) {
               timer = timer - delta;
               if (timer <= 0) {
                  // Adding the interval carries any overshoot into the next wait, so interval 0.5
                  // and timer -0.1 gives 0.4. At most one hit fires per step.
                  timer = timer + interval;
                  repeats--;
                  //trigger next hit
                  Actor a = (Actor)parent;
                  a.onCollision(hitAttack);
                  //check if any repeats remain
                  if ((repeats <= 0) || (a.health.getValue() <= 0)) {
                     // The hit above always lands before this check, so a repeat count of zero or
                     // less still delivers one hit.
                     kill();
                  }
               }
            }
      //--------------------------------------------------

   }
   //**************************************************
