package com.dranotec.actor;

import com.dranotec.core.BoltObject;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;

/**A component that makes its parent flicker by flagging every other
 * draw_start event.
 */

//**************************************************************************
public final class Flicker extends BoltObject {

   //*************************** FIELDS **************************

         /**Number of draw_start events received.*/
         private int drawCount;


   //************************** METHODS *************************

         /**Creates a flicker component named CFlicker.*/
         public Flicker() {
            this("CFlicker");
         }
         private Flicker(String s) {
            super(s);
            drawCount = 0;
         }

         /**Flags the parent for flickering.*/
         @Override public final void initialize() {
            if (initialized) return;
            super.initialize();
            ((DrawableObject)parent).flickering = true;
            ((DrawableObject)parent).handleDrawEvent = true;
         }

         /**Reacts to draw_start event.*/
         @Override public final void handleEvent(Event event) {
            if (event.message.equals("draw_start")) {
               drawCount++;
               if (drawCount % 2 == 0) {
                  event.data = true;
               }
               event.markDirty();
            }
            if (!event.isConsumed()) {
               super.handleEvent(event);
            }
         }
   //-----------------------------------------------------------
}
//**************************************************************************
