package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Core;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Easing;
import com.dranotec.engine.RenderContext;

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

    this.fillBar.origin.setPosition(-fillBar.graphics.getWidth()/2 + 12, 0);
    this.fillBar.scale.setScale(0, 1);
    this.fillBar.scale.animateTo(1, 1, p2, Easing.CONSTANT);
    this.fillBar.location.setPosition(-(this.fillBar).graphics.getWidth()/2 + 12, 0, 1);
    this.addEmbedded(this.fillBar);

    this.savedBadge = DrawableObject.obtain("saved");
    this.savedBadge.graphics.setAsset(Asset.load("gfx/ui/save_meter/saved"));
    this.savedBadge.location.setPosition(0, 0, 2);
    this.savedBadge.isInvisible = true;
    this.addEmbedded(this.savedBadge);
  }

  @Override
  public final void handleEvent(Event p1) {
    if(p1.source == this.fillBar) {
      if((p1.message).equals("reached_target_scale")) {
        this.savedBadge.isInvisible = false;
        this.saving = true;
        this.fillBar.graphics.animation.setFrame(0);
        p1.stopPropagation();
      }
    }
    else if(p1.source == this) {
      if((p1.message).equals("reached_target_scale")) {
        Event.throwEvent(this, EventType.GAME, "save_meter_done");
        this.kill();
        p1.stopPropagation();
      }
    }

    if(!p1.isStopped()) {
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

    if(this.fadeTimer <= 0 && !this.faded) {
      this.faded = true;
      this.scale.animateTo(0, 0, 1, Easing.EXPOIN);
    }
  }

  @Override
  public final void draw(RenderContext p1) {
    if(this.saving) {
      // blink the badge every third frame
      if(Core.getFrameCount()%3 == 0) {
        this.savedBadge.isInvisible = !this.savedBadge.isInvisible;
      }
    }

    super.draw(p1);
  }
}
