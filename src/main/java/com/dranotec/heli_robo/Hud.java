/*
 * Heads-up display with a row of heart icons for the player's health and a two-digit coin counter,
 * driven by GAME events once initialize has registered it. An update_hp event reads health from
 * the sending Player, creates heart icons on demand up to the maximum and sets each one to full or
 * empty, with an optional pop and sparkle for hearts that refill. An update_coins event adds one
 * coin, up to 99, and bounces the text. Both messages are consumed; any other event goes to the
 * superclass.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Core;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Easing;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.HorizontalAlign;
import com.dranotec.engine.LoopMode;
import com.dranotec.engine.TextWidget;
import com.dranotec.engine.VerticalAlign;
import com.dranotec.engine.Velocity;
import com.dranotec.engine.particle.Gravity;
import com.dranotec.engine.particle.ParticleEmitter;
import com.dranotec.engine.particle.ParticleSystem;

import java.util.ArrayList;

public final class Hud extends DrawableObject {
    // Contains HP hearts
    private ArrayList hearts = new ArrayList();
    private DrawableObject coinCounter =
        DrawableObject.obtain("coin_counter");
    private TextWidget coinText;

    // Number of coins and hp total
    private int coins;
    /**
     * Last health value received, set on each update_hp.
     */
    private int hp;

    protected Hud() {
        super("hud");

        // Set up static hud parts
        coinCounter.graphics.setGraphic(Asset.load("gfx/ui/coin_counter"));
        coinCounter.location.set(1570.0F, -10.0F);
        addEmbedded(coinCounter);

        coinText = new TextWidget("coin_text", Asset.load("fnt/xolonium"));
        // The text starts halfway across the coin icon, at 1570 plus half the icon width, is
        // left-aligned from there and vertically centred on y 0.
        coinText.location.set(coinCounter.location.getX() +
            coinCounter.getBoundsWidth()/2.0F, 0.0F);
        coinText.setAlignment(HorizontalAlign.LEFT, VerticalAlign.CENTER);
        // Starts at "00" to match the two-digit format that update_coins writes.
        coinText.obtainInstance("00");

        addEmbedded(coinText);

        // Reset counters
        coins = 0;
        hp = 0;
    }

    @Override
    public void initialize() {
        // A disposed HUD is neither initialized again nor registered for events.
        if(disposed) return;

        super.initialize();

        // GAME is the only event type that handleEvent acts on.
        Event.register(this, EventType.GAME);
    }

    private int getHp() {
        return hp;
    }

    @Override
    public void handleEvent(Event e) {
        if(e.type == EventType.GAME) {
            if(e.message.equals("update_hp")) {
                boolean play_fx = false;

                // e.data is optional: null means no effect, otherwise it must be a Boolean, and
                // any other type throws ClassCastException.
                if(e.data != null && ((Boolean) e.data)) play_fx = true;

                // Store the player's current HP
                Player p = (Player) e.source;
                // The source must be a Player; the int cast drops any fraction, so 2.5 is stored
                // as 2.
                hp = (int) p.health.getValue();

                // Update the hearts showing hp
                for(int i = 0; i < p.health.getMax(); ++i) {
                    DrawableObject h;
                    if(hearts.size() > i) {
                        h = (DrawableObject) hearts.get(i);
                    }
                    else {
                        // Hearts are built the first time they are needed and spaced 170 units
                        // apart, so index 2 sits at x 340.
                        h = DrawableObject.obtain("heart");
                        hearts.add(h);
                        h.graphics.addGraphic("empty", Asset.load("gfx/ui/heart_empty"));
                        h.graphics.addGraphic("full", Asset.load("gfx/ui/heart_full"));
                        h.location.set(i*170, 0.0F);
                        addEmbedded(h);
                    }

                    // Compares with the raw health value, so a value of 2.5 fills the heart at
                    // index 2 (2 < 2.5) even though hp holds 2.
                    if(i < p.health.getValue()) {
                        // The effect needs both the flag and a heart that currently shows empty;
                        // the check works because showGraphic("full") runs only after this block.
                        if(play_fx && h.graphics.current.name.equals("empty")) {
                            // Play the heart animation
                            h.scale.animate(0.5F, 0.5F, 0.0F, Easing.CONSTANT);
                            h.scale.animate(1.0F, 1.0F, 0.5F, Easing.ELASTICOUT);

                            // Each refilled heart adds its own particle system embedded in the
                            // HUD.
                            ParticleSystem ps =
                                new ParticleSystem("sparkle_psys");
                            addEmbedded(ps);

                            // Build the sparkle particle
                            DrawableObject sparkle =
                                DrawableObject.obtain("sparkle_part");
                            sparkle.color.set(1.0F, 0.75F, 0.75F, 1.0F);
                            sparkle.graphics.setGraphic(Asset.load("gfx/fx/sparkle"));
                            sparkle.scale.set(0.1F, 0.1F);
                            sparkle.scale.animate(1.5F, 0.8F, 0.1F,
                                Easing.CONSTANT);
                            // REPEAT restarts the stretch from 0.1 to 1.5 by 0.8 each cycle.
                            sparkle.scale.child.loopMode = LoopMode.REPEAT;

                            sparkle.spin.set(-10.0F, 0.0F, 0.0F);
                            sparkle.spin.animateTo(
                                +10.0F, 0.0F, 0.0F, 0.1F, Easing.CONSTANT);
                            // REVERSE swings the spin back and forth between -10 and +10.
                            sparkle.spin.child.loopMode = LoopMode.REVERSE;

                            // The sparkle is wrapped in a container so the container's scale can
                            // shrink to zero over 1.0 while the inner sparkle keeps its looping
                            // scale and spin.
                            DrawableObject sparkle_cont =
                                DrawableObject.obtain("sparkle_part");
                            sparkle_cont.addEmbedded(sparkle);
                            sparkle_cont.scale.set(0.75F, 0.75F);
                            sparkle_cont.scale.animate(
                                0.0F, 0.0F, 1.0F, Easing.CONSTANT);
                            sparkle_cont.removeWhenCulled = true;
                            sparkle_cont.isCullingEnabled = true;
                            sparkle_cont.boundsLocked = true;
                            sparkle_cont.rotation.enabled = true;

                            // These particles spawn on the heart
                            ParticleEmitter gen = new ParticleEmitter(
                                "gen", sparkle_cont);
                            // The emitter is anchored to the HUD and placed at the refilled
                            // heart's position, with z 10.
                            gen.anchor = this;
                            gen.spawnSize.setX(0.0F);
                            gen.spawnSize.setY(0.0F);
                            gen.emissionRate = 8.0F;

                            if(Core.settings.getProperty(
                                "particle_amount").equals("low"))
                            {
                                // The low setting halves the rate from 8 to 4; particle_amount
                                // must be set, because equals is called on the value read.
                                gen.emissionRate /= 2.0F;
                            }

                            gen.forceFullRate = true;
                            gen.particleLife = 1.0F;
                            gen.spawnPosition.set(950.0F, 0.0F);
                            gen.spawnPosition.damping = 0.89F;
                            gen.accumulateOrbit = true;
                            gen.orbitSpeed = 1.0F;
                            gen.spawnJitter = 0.25F;
                            gen.location.set(h.location.getX(),
                                h.location.getY(), 10.0F);
                            ps.addObject(gen);

                            // Add a gravity system
                            Gravity g =
                                new Gravity("gravity", Velocity.obtain(0.0F,
                                50.0F));
                            g.force.setChildY(0.0F, 750.0F);
                            ps.addObject(g);
                        }

                        h.graphics.showGraphic("full");
                    }
                    else {
                        h.graphics.showGraphic("empty");
                    }
                }

                // Consumed so the superclass handler at the end does not also receive it.
                e.stopPropagation();
            }
            else if(e.message.equals("update_coins")) {
                // Increment the coins
                if(coins < 99) {
                    ++coins;

                    String output = "" + coins;
                    // Pads single digits with a zero, so 7 becomes "07".
                    if(coins < 10) {
                        output = "0" + output;
                    }

                    coinText.obtainInstance(output);

                    // Pop the instance
                    coinText.location.animateTo(coinText.location.getX(), 20.0F,
                        coinText.location.getZ(), 0.0F, Easing.CONSTANT);
                    coinText.location.animateTo(coinText.location.getX(), 0.0F,
                        coinText.location.getZ(), 0.5F, Easing.ELASTICOUT);
                }

                e.stopPropagation();
            }
        }

        // Only events that were not consumed above reach the superclass.
        if(!e.isStopped()) super.handleEvent(e);
    }
}
