/*
 * A splash object shows a logo with an embedded subtitle. The subtitle starts transparent and 45
 * units right of its resting spot. On its own "do_subtitle_animation" event, the subtitle fades in
 * and slides back over 2 s. A global trigger then turns the subtitle's "reached_target_location"
 * into "logo_animation_finish" from this object.
 */
package com.dranotec.demonshymn;

import com.dranotec.core.Asset;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.FinishPolicy;
import com.dranotec.core.Scope;
import com.dranotec.core.Trigger;

/** Logo/splash screen object */
public final class LogoScene extends DrawableObject {
   private DrawableObject subtitle;
   
   protected LogoScene() {
      super("logo");
      
      graphics.setAsset(Asset.getAsset("gfx/ui/logo/studio_logo"));
      
      subtitle = DrawableObject.spawn("subtitle");
      subtitle.graphics.setAsset(Asset.getAsset("gfx/ui/logo/subtitle"));
      subtitle.position.set(275.0f, 235.0f);
      embed(subtitle);
      attributeNames();
   }
   
   private void attributeNames() {
      // Alpha 0 hides the subtitle. A zero-length tween moves it to x 320, the start of the slide
      // to 275.
      subtitle.color.setColor(1.0f, 1.0f, 1.0f, 0.0f);
      subtitle.position.tweenTo(320.0f, 235.0f, 0.0f, 0.0f, EasingType.CONSTANT);
   }
   
   private void getPriority() {
      subtitle.color.tweenTo(1.0f, 1.0f, 1.0f, 1.0f, 2.0f,
         EasingType.CONSTANT);
      subtitle.position.tweenTo(275.0f, 235.0f, 0.0f, 2.0f,
         EasingType.EASEOUT);
      subtitle.addTrigger(new Trigger("finish",
            new Event(subtitle, EventType.GAME, "reached_target_location"),
            new Event(this, EventType.GAME, "logo_animation_finish"),
            Scope.GLOBAL));
      // Finish policy KILL is set on the trigger just added under the name "finish".
      subtitle.getTrigger("finish").finishPolicy = FinishPolicy.KILL;
   }
   
   @Override
   public final void handleEvent(Event e) {
      // Only events whose source is this object start the animation. Cancelling is checked below,
      // so a handled event skips the superclass.
      if (e.source == this && e.message.equals("do_subtitle_animation")) {
         DrawableObject subtitle = this.subtitle;
         subtitle.color.tweenTo(1.0f, 1.0f, 1.0f, 1.0f, 2.0f,
            EasingType.CONSTANT);
         subtitle.position.tweenTo(275.0f, 235.0f, 0.0f, 2.0f,
            EasingType.EASEOUT);
         subtitle.addTrigger(new Trigger("finish",
               new Event(subtitle, EventType.GAME, "reached_target_location"),
               new Event(this, EventType.GAME, "logo_animation_finish"),
               Scope.GLOBAL));
         subtitle.getTrigger("finish").finishPolicy = FinishPolicy.KILL;
         e.cancel();
      }
      
      if (!e.isConsumed()) {
         super.handleEvent(e);
      }
   }
}
