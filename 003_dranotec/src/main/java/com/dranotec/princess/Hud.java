package com.dranotec.princess;

import com.dranotec.engine.Assets;
import com.dranotec.drawable.DrawableObject;
import com.dranotec.engine.Game;
import com.dranotec.engine.HAlign;
import com.dranotec.drawable.Message;
import com.dranotec.drawable.Severity;
import com.dranotec.engine.TextBox;
import com.dranotec.engine.Easing;
import com.dranotec.engine.VAlign;
import com.dranotec.engine.Vector2;
import com.dranotec.engine.WrapMode;
import com.dranotec.engine.particles.Gravity;
import com.dranotec.engine.particles.ParticleEmitter;
import com.dranotec.engine.particles.ParticleSystem;

import java.util.ArrayList;

/** Head-up display showing the hearts and the coin counter */
public final class Hud extends DrawableObject {
  private final static int HeartWidth = 170;
  
  // ==================================================== Initialization =====
  protected Hud() {
    super("hud");
    coinIcon.graphics.setData(Assets.load("gfx/ui/coin_counter"));
    coinIcon.location.set(1570, -10);
    this.addChild(coinIcon);
    coinText = new TextBox("coin_text", 
        Assets.load("fnt/xolonium"));
    coinText.location.set(coinIcon.location.getX() + (coinIcon.getWidth()/2), 0);
    coinText.setAlignment(HAlign.LEFT, VAlign.CENTER);
    coinText.setText("00");
    this.addChild(coinText);
    
    coinCount = 0;
    maxHealth = 0;
  }
  // ======================================================== Updating  ======
  @Override
  public final void update() {
    if(this.paused) return;

    super.update();
    Message.send(this, Severity.GAME);
  }
  
  public final int getHealth() {
    return maxHealth;
  }
  
  // ===================================================== Event Handling =====
  @Override
  public final void handleMessage(Message message) {
    if(message.type == Severity.GAME) {
      // General updates ============================================ 
      if(message.action.equals("update_hp")) {
        boolean animate = false;
        if(message.data != null && (Boolean)message.data) animate = true;
        
        PlayerActor player = (PlayerActor)message.source;
        maxHealth = (int)player.health.getCurrent();

        for (int i = 0; i < player.health.getMax(); ++i) {
          DrawableObject heart;
          if(hearts.size() > i) {
            heart = (DrawableObject)hearts.get(i);
          }
          else {
            heart = DrawableObject.obtain("heart");
            hearts.add(heart);
            
            heart.graphics.addFrame("empty", Assets.load("gfx/ui/heart_empty"));
            heart.graphics.addFrame("full", Assets.load("gfx/ui/heart_full"));
            heart.location.set(i*HeartWidth, 0);
            
            this.addChild(heart);
          }

          if (i < player.health.getCurrent()) {
            if(animate && heart.graphics.currentFrame.name.equals("empty")) {
              heart.scale.tween(0.5f, 0.5f, 0, Easing.CONSTANT);
              heart.scale.tween(1, 1, 0.5f, Easing.ELASTICOUT);
              
              ParticleSystem ps = new ParticleSystem("sparkle_psys");
              this.addChild(ps);
              
              DrawableObject sparkle = 
                DrawableObject.obtain("sparkle_part");
                sparkle.color.setColor(1, 0.75f, 0.75f, 1);
                sparkle.graphics.setData(Assets.load("gfx/fx/sparkle"));
                sparkle.scale.set(0.1f, 0.1f);
                sparkle.scale.tween(1.5f, 0.8f, 0.1f, Easing.CONSTANT);
                sparkle.scale.anim.wrap = WrapMode.REPEAT;
                sparkle.origin.set(-10, 0, 0);
                sparkle.origin.tweenTo(10, 0, 0, 0.1f, Easing.CONSTANT);
                sparkle.origin.anim.wrap = WrapMode.REVERSE;
                
              DrawableObject conic =
                DrawableObject.obtain("sparkle_part");
              conic.addChild(sparkle);
              conic.scale.set(0.75f,0.75f);
              conic.scale.tween(0,0,1,Easing.CONSTANT);
              conic.removeIfOffscreen = true;
              conic.isCollidable = true;
              conic.ignoresTransform = true;
              conic.rotation.enabled = true;
 
              ParticleEmitter pe =
                new ParticleEmitter("gen", conic);
              pe.owner = this;
              pe.spawnAngle.setMin(0);
              pe.spawnAngle.setMax(0);
              pe.emitRate = 8;
              if(Game.settings.getString("particle_amount").equals("low")) {
                pe.emitRate /= 2;
              }
              pe.looping = true;
              pe.minLife = 1;
              pe.speed.set(950, 0);
              pe.speed.damping = 0.89f;
              pe.emitting = true;
              pe.maxLife = 1.0f;
              pe.spread = 0.25f;
              pe.location.set(heart.location.getX(),heart.location.getY(),10);
              ps.addEmitter(pe);
              
              Gravity gravity = 
                new Gravity("gravity",Vector2.of(0,50));
              gravity.force.set(0,750);
              ps.addModifier(gravity);
            }            
            heart.graphics.setFrame("full");
          } 
          else {
            heart.graphics.setFrame("empty");
          } 
        }

        message.consume();
      }
      else if(message.action.equals("update_coins")) {
        if(coinCount < 99) {
          ++coinCount;
        
          String str = "" + coinCount;
          if(coinCount < 10) str = "0" + str;
          coinText.setText(str);        
        
          coinText.location.tweenTo(
            coinText.location.getX(), 
            20, 
            coinText.location.getZ(), 
            0, 
            Easing.CONSTANT);
        
          coinText.location.tweenTo(
            coinText.location.getX(), 
            0, 
            coinText.location.getZ(), 
            0.5f, 
            Easing.ELASTICOUT);        
        }
        
        message.consume();
      }
    }

    if(!message.isConsumed()) 
      super.handleMessage(message);
  }
  
  private ArrayList hearts = new ArrayList();
  private DrawableObject coinIcon = DrawableObject.obtain("coin_counter");
  private TextBox coinText;
  private int coinCount, maxHealth;
}
