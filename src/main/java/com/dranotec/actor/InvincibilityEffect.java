/*
 * Added as a child of an actor, this component makes the parent invincible and touchable for a set
 * time, unless fadeOnly is set, in which case invincibility is left alone. It can also blink the
 * parent or pulse a tint overlay over it. initialize saves the parent's isTouchable and adds the
 * aura. step counts the time down and kills the component when it runs out. dispose undoes the
 * changes, removes the aura and sends an invincibility_end event to the parent.
 */
package com.dranotec.actor;

import com.dranotec.core.BoltObject;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Engine;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.EasingType;
import com.dranotec.core.FinishPolicy2;
import com.dranotec.core.TintShader;

/**Component that makes its parent actor invincible for a given duration.
 * Can also blink the parent or pulse a tint overlay over it.*/

//**************************************************************************
public final class InvincibilityEffect extends BoltObject {

   //*********************** FIELDS *******************

         /**Time remaining.*/
         private float remaining;

         /**Last frame tracker.*/
         private int lastFrame;

         /**If true, doesn't set object's invincibility, just fades it.*/
         public boolean fadeOnly;

         /**
          * If true, the parent's invisible flag is flipped at most once per draw frame while time
          * remains.
          */
         private boolean blinking;

         /**
          * If true, a tint shader is added to the parent on initialize, and its alpha is flipped
          * each draw frame.
          */
         private boolean showAura;

         /**Stores the parent's original hitboxAttached value.*/
         private boolean savedHitboxAttached;

         /**Tint overlay shown while invincible.*/
         private TintShader aura;
   //********************* METHODS *********************

         public InvincibilityEffect(float time) {
            // The fixed name lets callers check hasChildNamed("CInvincibility") so that a second
            // effect is not stacked on the same target.
            super("CInvincibility");
            remaining = time;
            // -1 marks that no draw frame has been handled yet.
            lastFrame = -1;
            fadeOnly = false;
            blinking = false;
            showAura = true;
            aura = null;
         }
         public InvincibilityEffect(float time, boolean blink, boolean useAura) {
            this(time);
            blinking = blink;
            showAura = useAura;
         }

         /**Makes the target invincible.*/
         @Override public final void initialize() {
            if (initialized) return;
            super.initialize();
            if (!fadeOnly) {
               ((Actor)getParent()).invincible = true;
            }
            // The old value is saved before it is forced to true, so that dispose can put it back.
            savedHitboxAttached = ((Actor)getParent()).isTouchable;
            ((Actor)getParent()).isTouchable = true;
            if (showAura) {
               aura = new TintShader(1, 1, 1, 1);
               aura.replace = true;
               // The tint fades from opaque to clear over 0.02 seconds, and REVERSE makes the
               // tween turn back when it finishes.
               aura.tint.tweenTo(1, 1, 1, 0, 0.02f, EasingType.EXPOINOUT);
               aura.tint.tween.finishPolicy = FinishPolicy2.REVERSE;
               getParent().addChild(aura);
            }
         }

         /**Makes target mortal once more.*/
         @Override public final void dispose() {
            if (!fadeOnly) {
               ((Actor)getParent()).invincible = false;
            }
            ((DrawableObject)getParent()).invisible = false;
            super.dispose();
            ((Actor)getParent()).isTouchable = savedHitboxAttached;
            if (aura != null && !aura.isDisposed()) {
               getParent().removeChild(aura);
            }
            // The event has a null source and tells the parent that the effect is over.
            parent.handleEvent(new Event(null, EventType.GAME, "invincibility_end"));
         }
         @Override public final void step(float delta) {
            super.step(delta);
            remaining -= delta;
            if (remaining > 0) {
               // Invincibility is set again on every step, so anything that clears it while time
               // remains is overridden.
               if (!fadeOnly) {
                  ((Actor)getParent()).invincible = true;
               }
               if (blinking) {
                  if (lastFrame != Engine.getDrawFrames()) {
                     lastFrame = Engine.getDrawFrames();
                     ((DrawableObject)getParent()).invisible = !((DrawableObject)getParent()).invisible;
                  }
               }
               if (showAura) {
                  if (lastFrame != Engine.getDrawFrames()) {
                     lastFrame = Engine.getDrawFrames();
                     // The alpha flips between a and 1 - a, for example 0.3, then 0.7, then 0.3.
                     aura.tint.setColor(1, 1, 1, 1 - aura.tint.alpha);
                  }
               }
               return;
            }
            // This is reached once remaining drops to zero or below; for example, 0.25 seconds at
            // a delta of 1/60 lasts about 15 steps.
            kill();
         }
   //------------------------------------------------------------------------
}
//**************************************************************************
