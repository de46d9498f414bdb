/*
 * Each step sets the parent's origin to a new random offset scaled by amplitude on both axes, so
 * the parent jitters around its place. While frozen is set, the horizontal offset is held at 0.
 * dispose resets the origin to 0,0.
 */
package com.dranotec.actor;

import com.dranotec.core.BoltObject;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.MathUtils;

/**Component that shakes its parent by randomly offsetting it each step.*/

//*************************************************************************
   public final class ShakeEffect extends BoltObject {

      //shake amplitude
      private float amplitude;
      private boolean shaking;
      /**
       * When true, only vertical shaking happens.
       */
      public boolean frozen = false;

      //******************************* METHODS *********************************

            public ShakeEffect(String nm, float a) {
               super(nm);
               amplitude = a;
               shaking = false;
            }
            /**
             * The parent's origin is reset before the component is released, so no leftover offset
             * remains.
             */
            @Override public final void dispose() {
               if (parent != null) {
                  ((DrawableObject)parent).origin.set(0, 0);
               }
               super.dispose();
            }

            private void setAmplitude(float amp) {
               amplitude = amp;
            }

            private float attributeNames() {
               return amplitude;
            }

            private void getPriority() {
               ((DrawableObject)parent).origin.set(0, 0);
            }
            /**
             * The offset is replaced each step rather than added to, so the parent never drifts;
             * for example, amplitude 4 and a random value of -0.5 give an origin of -2.
             */
            @Override public final void step(float delta) {

               //random offset on both axes, horizontal one unless frozen
               ((DrawableObject)parent).origin.set((frozen) ? 0 : (MathUtils.nextSignedFloat() * amplitude),
                  MathUtils.nextSignedFloat() * amplitude);
               super.step(delta);
            }
            @Override public final void handleEvent(Event event) {
               super.handleEvent(event);
            }
      //======================================================================
   }
   //**************************************************************************
