/*
 * Builds a credits screen with a background, a title, credit text scaled to fit and a pulsing
 * continue prompt, and plays music while it is shown. initialize runs once and resets the system
 * camera to the origin. It also reads the first item of a sound-credits data file to fill the
 * sound line. onShown starts the prompt's fade-in, which the reverse loop mode repeats back and
 * forth. Releasing Enter fades the music over one second and queues a transition to TitleScene,
 * and onHidden stops the music.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Core;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.FileMode;
import com.dranotec.engine.SceneManager;
import com.dranotec.engine.Screen;
import com.dranotec.engine.SoundInstance;
import com.dranotec.engine.TextWidget;
import com.dranotec.engine.LoopMode;
import com.dranotec.engine.Easing;

public final class CreditsScene extends Screen {
  private DrawableObject background;
  private boolean exiting;

  public CreditsScene() {
    super("SceneGameOver");
    (this.clearColor).setColor(0f, 0f, 0f, 1f);
  }

  @Override
  public final void initialize() {
    if(this.initialized) {
      return;
    }

    super.initialize();

    // Loaded before any text is built, because its first item supplies the sound credit.
    Asset soundCredits = Asset.loadData("sound/sound_credits.txt", FileMode.RELATIVE);

    SoundInstance.play(SoundInstance.create("credits_bgm", Asset.load("sound/credits_bgm")));

    (Core.systemCamera.location).parent = null;
    (Core.systemCamera.location).target = null;
    (Core.systemCamera.location).setPosition(0, 0);
    // The camera is detached from any parent or target and placed at 0,0 before refresh, so the
    // fixed positions below are relative to that view.
    Core.systemCamera.refresh();

    DrawableObject bg = DrawableObject.obtain("bg");
    (bg.graphics).setAsset(Asset.load("gfx/ui/logo/bg"));
    (bg.location).setPosition(0, 0, -100);
    (bg.color).setColor(1f, 1f, 1f, 1f);
    Core.entities.addChild(bg);

    TextWidget title = new TextWidget("credits_text", Asset.load("fnt/xolonium"));
    (title).setText("Credits");
    (title.location).setPosition(0, -400);
    Core.entities.addChild(title);

    TextWidget text = new TextWidget("subtext", Asset.load("fnt/xolonium"));

    String musicCredit = (String)soundCredits.getItem(0);

    // A multi-line credit gets a leading newline so it starts on the line after the label.
    if(musicCredit.contains("\n")) {
      musicCredit = "\n"+musicCredit;
    }

    // When isStale reports true, the sound line is left out entirely.
    if(!soundCredits.isStale()) {
      (text).setText("Programming: Sam Harlow\n" +
                     " \n" +
                     "Graphics: Robin Okafor\n" +
                     " \n" +
                     "Sound: "+musicCredit);
    }
    else {
      (text).setText("Programming: Sam Harlow\n" +
                     " \n" +
                     "Graphics: Robin Okafor");
    }

    // shrink the text until it fits on screen
    while((text).getBoundsWidth() > 1920) {
      (text.scale).scaleBy(-0.01f, -0.01f);
    }

    // The height loop starts from whatever scale the width loop left. Example: text 2400 wide
    // leaves the width loop after about 20 passes, at scale 0.80 giving width 1920, which no
    // longer exceeds the limit.
    while((text).getBoundsHeight() > 650) {
      (text.scale).scaleBy(-0.01f, -0.01f);
    }

    Core.entities.addChild(text);

    // The prompt starts fully transparent; onShown fades it in.
    DrawableObject continueText = DrawableObject.obtain("continue_text");
    continueText.graphics.setAsset(Asset.load("gfx/ui/press_enter_to_continue"));
    (continueText.location).setPosition(0, title.location.getY()+800);
    (continueText.color).setColorImmediate(1f, 1f, 1f, 0f);
    (continueText.color).tween.loopMode = LoopMode.REVERSE;
    Core.entities.addChild(continueText);

    // Sorting after every child is added applies the z ordering, such as the background at -100.
    Core.entities.sortEntities();
  }

  @Override
  protected final void onShown() {
    (Core.entities.getChild("continue_text").color).fadeTo(1f, 1f, 1f, 1f, 0.5f, Easing.HERMITE);
  }

  @Override
  protected final void onHidden() {
    SoundInstance.stopByName("credits_bgm");
  }

  @Override
  public final void handleEvent(Event p1) {
    SoundInstance music;

    // Only the Enter key release is handled, and the event is stopped so the base screen handler
    // does not act on it as well.
    if((p1.type == EventType.KEYBOARD) && p1.message.equals("enter_up")) {
      music = SoundInstance.get("credits_bgm");
      if(music != null) {
        music.fadeTo(0f, 1f, Easing.CONSTANT);
      }

      SceneManager.addTransition(new TitleScene(), false);
      p1.stopPropagation();
    }

    if(!p1.isStopped()) {
      super.handleEvent(p1);
    }
  }
}
