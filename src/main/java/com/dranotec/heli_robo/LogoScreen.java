/*
 * Logo display with an embedded subtitle that starts transparent and offset, then fades in and
 * slides into place over two seconds when the logo sends itself a do_subtitle_animation event. A
 * trigger on the subtitle turns its reached_target_location event into a global
 * logo_animation_finish event sourced from the logo, with a KILL finish policy.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Easing;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.FinishPolicy;
import com.dranotec.engine.Scope;
import com.dranotec.engine.Trigger;

public final class LogoScreen extends DrawableObject {
    // Subtitle graphic
    private DrawableObject subtitle;

    protected LogoScreen() {
        super("logo");

        // Logo graphic
        graphics.setGraphic(Asset.load("gfx/ui/logo/colorado_john"));

        subtitle = DrawableObject.obtain("subtitle");
        subtitle.graphics.setGraphic(Asset.load("gfx/ui/logo/subtitle"));
        subtitle.location.set(275.0F, 235.0F);
        addEmbedded(subtitle);
        // The subtitle starts hidden: alpha 0 and 45 units right of its final x of 275.
        resetSubtitle();
    }

    // Hides the subtitle at its start position
    private void resetSubtitle() {
        subtitle.color.set(1.0F, 1.0F, 1.0F, 0.0F);
        // The zero duration makes the subtitle jump to x 320 instead of sliding there.
        subtitle.location.animateTo(320.0F, 235.0F, 0.0F, 0.0F, Easing.CONSTANT);
    }

    // Fades the subtitle in and slides it into place
    private void animateSubtitle() {
        subtitle.color.fadeTo(1.0F, 1.0F, 1.0F, 1.0F, 2.0F, Easing.CONSTANT);
        subtitle.location.animateTo(275.0F, 235.0F, 0.0F, 2.0F, Easing.EASEOUT);

        subtitle.addTrigger(new Trigger(
            "finish",
            new Event(subtitle, EventType.GAME, "reached_target_location"),
            new Event(this, EventType.GAME, "logo_animation_finish"),
            Scope.GLOBAL));
        subtitle.getTrigger("finish").finishPolicy = FinishPolicy.KILL;
    }

    @Override
    public void handleEvent(Event e) {
        // Acts only when the logo itself is the source; the fade and the slide each last 2.0 and
        // end at x 275.
        if(e.source == this && e.message.equals("do_subtitle_animation")) {
            // Do the subtitle animation
            subtitle.color.fadeTo(1.0F, 1.0F, 1.0F, 1.0F, 2.0F, Easing.CONSTANT);
            subtitle.location.animateTo(275.0F, 235.0F, 0.0F, 2.0F, Easing.EASEOUT);

            subtitle.addTrigger(new Trigger(
                "finish",
                new Event(subtitle, EventType.GAME, "reached_target_location"),
                new Event(this, EventType.GAME, "logo_animation_finish"),
                Scope.GLOBAL));
            subtitle.getTrigger("finish").finishPolicy = FinishPolicy.KILL;

            e.stopPropagation();
        }

        if(!e.isStopped()) super.handleEvent(e);
    }
}
