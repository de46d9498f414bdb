/*
 * A screen-pinned HUD that draws one heart per point of the player's maximum health, plus a coin
 * counter. It registers for GAME events in initialize() and reacts to them. "update_hp" (source: a
 * Player, optional Boolean data asking for a flash) redraws the heart row, growing it as needed.
 * "update_coins" adds one coin, up to 99, and bounces the label. Both messages cancel their event.
 */
package com.dranotec.demonshymn;

import com.dranotec.core.Asset;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.Engine;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.TextLabel;
import com.dranotec.core.Velocity;
import com.dranotec.particle.Generator;
import com.dranotec.particle.Gravity;
import com.dranotec.particle.ParticleSystem;

import java.util.ArrayList;

public final class Hud
	extends DrawableObject
{
	/**
	 * This holds the heart objects in display order, reused across updates. Hearts are only ever
	 * appended, never removed.
	 */
	private ArrayList hearts = new ArrayList();
	private DrawableObject container;
	private TextLabel coinLabel;
	private int coins;
	private int hp;

	protected Hud()
	{
		super("hud");
		pinned = true;
		coins = 0;
		hp = 0;
	}

	@Override
	public final void initialize()
	{
		// This guard keeps a repeated initialize() from registering twice for GAME events.
		if (initialized) { return; }
		super.initialize();

		// Listen for game events such as hp and coin updates.
		Event.register(this, EventType.GAME);
	}

	private final int getHp()
	{
		return hp;
	}

	@Override
	public final void handleEvent(Event e)
	{
		if (e.type == EventType.GAME) {
			if (e.message.equals("update_hp")) {
				// Null or false data means no flash. Data that is not a Boolean throws
				// ClassCastException.
				boolean showFlash = (e.data != null && (Boolean)e.data);
				Player p = (Player)e.source;
				// The cast truncates the health value, so 2.5 health stores hp = 2.
				hp = (int)p.health.getValue();
				for (int i=0; i<p.health.getMax(); ++i) {
					DrawableObject h;
					if (hearts.size() > i) {
						h = (DrawableObject)hearts.get(i);
					} else {
						h = DrawableObject.obtain("heart");
						h.pinned = true;
						hearts.add(h);
						h.graphics.setResource("empty",
							Asset.load("gfx/ui/heart_empty"));
						h.graphics.setResource("full",
							Asset.load("gfx/ui/heart_full"));
						// Each heart sits at x = (width+1)*i. For example, 16-wide hearts go at 0,
						// 17 and 34, one unit apart.
						h.location.set(
							(h.graphics.getWidth()+1)*i, 0);
						embed(h);
					}
					// Heart i is full when i is below the health value. For example, 2.5 of 4
					// fills hearts 0, 1 and 2 (2 < 2.5) and leaves heart 3 empty.
					if (i < p.health.getValue()) {
						// A flash plays only for a heart switching from the "empty" sprite to
						// full, not for hearts that were already full.
						if (showFlash &&
							h.graphics.currentSprite.name.equals("empty")) {
							// The origin jumps 10 units instantly, then springs back over 0.5 s,
							// which makes the heart bounce.
							h.origin.tweenTo(0.0f, 10.0f, 0.0f,
								0.0f, EasingType.CONSTANT);
							h.origin.tweenTo(0.0f, 0.0f, 0.0f,
								0.5f, EasingType.ELASTICOUT);
							ParticleSystem psys =
								new ParticleSystem("sparkle_psys");
							embed(psys);
							DrawableObject part =
								DrawableObject.obtain("sparkle_part");
							part.graphics.setAsset(
								Asset.load("gfx/effect/sparkle"));
							part.pinned = true;
							part.ignoreCulling = true;
							Generator gen
								= new Generator("gen", part);
							gen.anchor = this;
							gen.life.setValue(0);
							gen.life.setDelta(0);
							// The effect emits 8 sparkles, or 4 when the particle_amount setting
							// is "low".
							gen.amount = 8;
							if (Engine.settings.getAttribute(
										"particle_amount").
									equals("low")) {
								gen.amount /= 2;
							}
							// The burst emits everything at once. Each particle lives 0.5 s and
							// starts at speed 250, and that velocity uses decay 0.89.
							gen.isInstant = true;
							gen.particleLife = 0.5f;
							gen.initialVelocity.setXY(250.0f, 0.0f);
							gen.initialVelocity.decay = 0.89f;
							gen.useEvenSpread = true;
							gen.randomizeDirection = 1.0f;
							gen.randomizeInitialVelocity = 0.0f;
							// Sparkles spawn at the heart's position with z = 10.
							gen.location.set(h.location.getX(),
								h.location.getY(), 10);
							psys.addObject(gen);
							Gravity g = new Gravity("gravity",
								Velocity.of(0.0f, 50.0f));
							g.acceleration.setChildXY(0.0f, 50.0f);
						}
						h.graphics.playAnimation("full");
					} else {
						h.graphics.playAnimation("empty");
					}
				}
				e.cancel();
			} else if (e.message.equals("update_coins")) {
				// The count stops at 99, though the event is still cancelled. Values below 10 are
				// zero-padded: 7 shows "07" and 42 shows "42".
				if (coins < 99) {
					++coins;
					String text = ""+coins;
					if (coins < 10) { text = "0"+text; }
					coinLabel.setText(text);
					// The label jumps to y = 20, then springs back to 0 over 0.5 s.
					coinLabel.location.tweenTo(coinLabel.location.getX(), 20.0f,
						coinLabel.location.getZ(), 0.0f, EasingType.CONSTANT);
					coinLabel.location.tweenTo(coinLabel.location.getX(), 0.0f,
						coinLabel.location.getZ(), 0.5f, EasingType.ELASTICOUT);
				}
				e.cancel();
			}
		}

		if (!e.isConsumed()) {
			super.handleEvent(e);
		}
	}
}
