/*
 * Draws a row of heart icons and a two-digit coin counter, updating them from GAME events. An
 * "update_hp" event reads the sending player's current and maximum health. It creates hearts
 * lazily up to the maximum and switches each one between its "full" and "empty" animations. When
 * the event asks for animation, each heart that refills bounces and bursts into sparkle particles.
 * An "update_coins" event adds one coin up to 99 and bounces the counter text. Both handled events
 * are cancelled, and the base handler runs only when the event is not consumed.
 */
package com.dranotec.princess;

import com.dranotec.core.Asset;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Engine;
import com.dranotec.core.HorizontalAlign;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.TextLabel;
import com.dranotec.core.EasingType;
import com.dranotec.core.VerticalAlign;
import com.dranotec.core.Velocity;
import com.dranotec.core.FinishPolicy2;
import com.dranotec.particle.Gravity;
import com.dranotec.particle.Generator;
import com.dranotec.particle.ParticleSystem;

import java.util.ArrayList;

/** Head-up display showing the hearts and the coin counter */
public final class Hud extends DrawableObject {
  /**
   * Horizontal step between hearts: heart i sits at x = i * 170, so the third heart (i = 2) is at
   * 340.
   */
  private final static int HeartWidth = 170;
  
  // ==================================================== Initialization =====
  protected Hud() {
    super("hud");
    // coinIcon is already set here because field initializers run after super() and before this
    // body.
    coinIcon.graphics.setAsset(Asset.load("gfx/ui/coin_counter"));
    coinIcon.location.set(1570, -10);
    this.embed(coinIcon);
    coinText = new TextLabel("coin_text", 
        Asset.load("fnt/xolonium"));
    // The text starts at the icon's x plus half the icon's scaled width, left aligned and
    // vertically centred on y 0.
    coinText.location.set(coinIcon.location.getX() + (coinIcon.getScaledWidth()/2), 0);
    coinText.setAlignment(HorizontalAlign.LEFT, VerticalAlign.CENTER);
    coinText.setText("00");
    this.embed(coinText);
    
    coinCount = 0;
    maxHealth = 0;
  }
  // ======================================================== Updating  ======
  @Override
  public final void initialize() {
    // Guards against registering for GAME events more than once.
    if(this.initialized) return;

    super.initialize();
    Event.register(this, EventType.GAME);
  }
  
  /**
   * Returns the current health value last read in update_hp, not the maximum. It is 0 before the
   * first update.
   */
  public final int getHealth() {
    return maxHealth;
  }
  
  // ===================================================== Event Handling =====
  @Override
  public final void handleEvent(Event message) {
    if(message.type == EventType.GAME) {
      // General updates ============================================ 
      if(message.message.equals("update_hp")) {
        boolean animate = false;
        // Animation is opt-in: only a Boolean true as data turns it on, and null or false leaves
        // it off.
        if(message.data != null && (Boolean)message.data) animate = true;
        
        // The event source must be a PlayerActor, or the cast throws a ClassCastException.
        PlayerActor player = (PlayerActor)message.source;
        maxHealth = (int)player.health.getValue();

        // Hearts are reused by index and created only when the list is shorter than the player's
        // maximum.
        for (int i = 0; i < player.health.getMax(); ++i) {
          DrawableObject heart;
          if(hearts.size() > i) {
            heart = (DrawableObject)hearts.get(i);
          }
          else {
            heart = DrawableObject.obtain("heart");
            hearts.add(heart);
            
            heart.graphics.setResource("empty", Asset.load("gfx/ui/heart_empty"));
            heart.graphics.setResource("full", Asset.load("gfx/ui/heart_full"));
            heart.location.set(i*HeartWidth, 0);
            
            this.embed(heart);
          }

          if (i < player.health.getValue()) {
            // Only a heart whose current sprite is "empty" pops, so a refresh with unchanged
            // health animates nothing.
            if(animate && heart.graphics.currentSprite.name.equals("empty")) {
              // The zero-length tween sets the scale to 0.5 at once, and the elastic tween then
              // grows it back to 1 over 0.5.
              heart.scale.tweenTo(0.5f, 0.5f, 0, EasingType.CONSTANT);
              heart.scale.tweenTo(1, 1, 0.5f, EasingType.ELASTICOUT);
              
              ParticleSystem ps = new ParticleSystem("sparkle_psys");
              this.embed(ps);
              
              DrawableObject sparkle = 
                DrawableObject.obtain("sparkle_part");
                // Template particle: its scale tween repeats, while its origin tween between -10
                // and 10 reverses every 0.1.
                sparkle.color.setColor(1, 0.75f, 0.75f, 1);
                sparkle.graphics.setAsset(Asset.load("gfx/fx/sparkle"));
                sparkle.scale.set(0.1f, 0.1f);
                sparkle.scale.tweenTo(1.5f, 0.8f, 0.1f, EasingType.CONSTANT);
                sparkle.scale.tween.finishPolicy = FinishPolicy2.REPEAT;
                sparkle.origin.set(-10, 0, 0);
                sparkle.origin.tweenTo(10, 0, 0, 0.1f, EasingType.CONSTANT);
                sparkle.origin.tween.finishPolicy = FinishPolicy2.REVERSE;
                
              DrawableObject conic =
                DrawableObject.obtain("sparkle_part");
              // The sparkle rides inside a carrier that shrinks to zero over 1. That carrier is
              // the object handed to the generator.
              conic.embed(sparkle);
              conic.scale.set(0.75f,0.75f);
              conic.scale.tweenTo(0,0,1,EasingType.CONSTANT);
              conic.removeIfOffscreen = true;
              conic.isCullingEnabled = true;
              conic.boundsLocked = true;
              conic.rotation.matchVelocity = true;
 
              Generator pe =
                new Generator("gen", conic);
              pe.anchor = this;
              pe.life.setValue(0);
              pe.life.setDelta(0);
              pe.amount = 8;
              // The low particle setting halves the count with integer division, so 8 becomes 4.
              if(Engine.settings.getAttribute("particle_amount").equals("low")) {
                pe.amount /= 2;
              }
              pe.isInstant = true;
              pe.particleLife = 1;
              pe.initialVelocity.setXY(950, 0);
              pe.initialVelocity.decay = 0.89f;
              pe.useEvenSpread = true;
              pe.randomizeDirection = 1.0f;
              pe.randomizeInitialVelocity = 0.25f;
              // Emission starts at the refilled heart's position, at z 10.
              pe.location.set(heart.location.getX(),heart.location.getY(),10);
              ps.addObject(pe);
              
              Gravity gravity = 
                new Gravity("gravity",Velocity.of(0,50));
              // Constant acceleration of (0, 750) applied to the burst's particles.
              gravity.acceleration.setXY(0,750);
              ps.addObject(gravity);
            }            
            heart.graphics.playAnimation("full");
          } 
          else {
            heart.graphics.playAnimation("empty");
          } 
        }

        // Cancelled here so that the check below can keep the base handler from seeing it.
        message.cancel();
      }
      else if(message.message.equals("update_coins")) {
        // The counter stops at 99, which keeps the text two digits. Later coin events are still
        // cancelled but change nothing.
        if(coinCount < 99) {
          ++coinCount;
        
          String str = "" + coinCount;
          // Pads to two digits: 7 shows as "07", and 42 stays "42".
          if(coinCount < 10) str = "0" + str;
          coinText.setText(str);        
        
          // The zero-duration tween lifts the text to y 20 at once. The next tween springs it back
          // to 0 over 0.5.
          coinText.location.tweenTo(
            coinText.location.getX(), 
            20, 
            coinText.location.getZ(), 
            0, 
            EasingType.CONSTANT);
        
          coinText.location.tweenTo(
            coinText.location.getX(), 
            0, 
            coinText.location.getZ(), 
            0.5f, 
            EasingType.ELASTICOUT);        
        }
        
        message.cancel();
      }
    }

    if(!message.isConsumed()) 
      super.handleEvent(message);
  }
  
  /**
   * Heart objects by index. This is a raw list, so entries are cast on read.
   */
  private ArrayList hearts = new ArrayList();
  private DrawableObject coinIcon = DrawableObject.obtain("coin_counter");
  private TextLabel coinText;
  private int coinCount, maxHealth;
}
