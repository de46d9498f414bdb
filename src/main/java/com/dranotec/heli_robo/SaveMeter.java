/*
 * Shows a save bar whose fill grows from zero to full width over p2 seconds, then a blinking saved
 * badge, then shrinks away. When the fill's scale tween ends, saving starts. step then counts down
 * one second before tweening the whole meter to zero scale. When that tween ends, the meter posts
 * save_meter_done and kills itself. While saving, draw flips the badge visibility every third draw
 * frame.
 */
package com.dranotec.heli_robo;

import com.dranotec.core.Asset;
import com.dranotec.core.Engine;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.EasingType;
import com.dranotec.core.Stage;

public final class SaveMeter extends DrawableObject {
  private DrawableObject fillBar;
  private DrawableObject savedBadge;
  private boolean saving = false;
  private float fadeTimer = 1f;
  private boolean faded = false;

  public SaveMeter(String p1, float p2) {
    super(p1);
    (this.graphics).setAsset(Asset.load("gfx/ui/save_meter/bg"));
    this.fillBar = DrawableObject.obtain("fill");
    this.fillBar.graphics.setAsset(Asset.load("gfx/ui/save_meter/fill"));

    // Origin and location are both offset by half the fill width less 12, so growing x scale from
    // 0 extends the bar from that edge instead of from its center.
    this.fillBar.origin.set(-fillBar.graphics.getWidth()/2 + 12, 0);
    this.fillBar.scale.set(0, 1);
    this.fillBar.scale.tweenTo(1, 1, p2, EasingType.CONSTANT);
    this.fillBar.location.set(-(this.fillBar).graphics.getWidth()/2 + 12, 0, 1);
    this.embed(this.fillBar);

    this.savedBadge = DrawableObject.obtain("saved");
    this.savedBadge.graphics.setAsset(Asset.load("gfx/ui/save_meter/saved"));
    this.savedBadge.location.set(0, 0, 2);
    this.savedBadge.invisible = true;
    this.embed(this.savedBadge);
  }

  @Override
  public final void handleEvent(Event p1) {
    // The fill and the meter both send reached_target_scale; the source separates the end of
    // filling from the end of shrinking.
    if(p1.source == this.fillBar) {
      if((p1.message).equals("reached_target_scale")) {
        this.savedBadge.invisible = false;
        this.saving = true;
        this.fillBar.graphics.currentSprite.setFrame(0);
        p1.cancel();
      }
    }
    else if(p1.source == this) {
      if((p1.message).equals("reached_target_scale")) {
        Event.post(this, EventType.GAME, "save_meter_done");
        this.kill();
        p1.cancel();
      }
    }

    if(!p1.isConsumed()) {
      super.handleEvent(p1);
    }
  }

  @Override
  public final void step(float p1) {
    super.step(p1);

    if(!this.saving) {
      return;
    }

    this.fadeTimer -= p1;

    // faded keeps the shrink tween from being restarted on later steps once the timer is spent.
    if(this.fadeTimer <= 0 && !this.faded) {
      this.faded = true;
      this.scale.tweenTo(0, 0, 1, EasingType.EXPOIN);
    }
  }

  @Override
  public final void draw(Stage p1) {
    if(this.saving) {
      // blink the badge every third frame
      if(Engine.getDrawFrames()%3 == 0) {
        this.savedBadge.invisible = !this.savedBadge.invisible;
      }
    }

    super.draw(p1);
  }
}
