package com.dranotec.princess;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.dranotec.GameHarness;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Engine;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.TextLabel;
import com.dranotec.core.TweenValue;
import com.dranotec.engine.Platform;

/** Colorado John in a test: its own listener started as Main starts it, and what a player sees and does. */
final class Play {

	static GameHarness game;

	private Play() {
	}

	/** Starts the program as Main does. */
	static void start() throws Exception {
		Engine.platform = Platform.DESKTOP;
		Engine.args = new ArrayList();
		game = GameHarness.start(new GameListener(), "Colorado John");
		// the title checks for updates once: no update server takes part in these tests
		game.run(() -> Engine.updatesEnabled = false);
	}

	static <T> T on(Callable<T> action) throws InterruptedException {
		return game.get(action);
	}

	static PlayerActor player() {
		return PlayerActor.getInstance();
	}

	static DrawableObject find(String name) {
		return Engine.stage.find(name);
	}

	static int fullHearts() {
		int n = 0;
		for (Object o : find("hud").getEmbeddedList()) {
			DrawableObject d = (DrawableObject)o;
			if (d.name.equals("heart") && d.graphics.currentSprite.name.equals("full")) {
				n++;
			}
		}
		return n;
	}

	static String coinText() {
		return ((TextLabel)find("hud").findEmbedded("coin_text")).getText();
	}

	/** The volume a piece of music is faded to. */
	static float volume(String music) {
		try {
			java.lang.reflect.Field f = SoundPlayer.class.getDeclaredField("volume");
			f.setAccessible(true);
			return ((TweenValue)f.get(SoundPlayer.find(music))).getValue();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Holds a key down until the condition holds. */
	static void holdUntil(int key, String what, BooleanSupplier condition, float seconds) throws InterruptedException {
		game.run(() -> Gdx.input.getInputProcessor().keyDown(key));
		try {
			game.until(what, condition, seconds);
		} finally {
			game.run(() -> Gdx.input.getInputProcessor().keyUp(key));
			game.frames(2);
		}
	}

	/** Enter on the title: the level, once the fade is over. */
	static void startTheGame() throws InterruptedException {
		game.until("the title", () -> Engine.getCurrentScene() instanceof TitleScene && find("press_enter") != null, 40);
		game.press(Keys.ENTER);
		game.until("the level", () -> Engine.getCurrentScene() instanceof GameplayScene && find("player") != null && find("transition") == null, 30);
	}

	/**
	 * One move of a fight, as a player: walks into reach of the enemy (towards it when far, away when too close),
	 * faces it and attacks. The player's HP is kept up: the player's death has its own test.
	 */
	static void attack(String enemy) throws Exception {
		if (on(() -> player().health.getValue()) <= 2) {
			game.run(() -> player().health.setValue(5));
		}
		float dx = on(() -> find(enemy) == null ? 130 : find(enemy).location.getX() - player().location.getX());
		if (Math.abs(dx) > 170 || Math.abs(dx) < 90) {
			int key = (dx > 0) == (Math.abs(dx) > 170) ? Keys.RIGHT : Keys.LEFT;
			game.run(() -> Gdx.input.getInputProcessor().keyDown(key));
			long stop = System.currentTimeMillis() + 1000;
			while (System.currentTimeMillis() < stop && on(() -> {
				DrawableObject e = find(enemy);
				float d = e == null ? 130 : Math.abs(e.location.getX() - player().location.getX());
				return d > 170 || d < 90;
			})) {
				game.frames(1);
			}
			game.run(() -> Gdx.input.getInputProcessor().keyUp(key));
		}
		float dir = on(() -> find(enemy) == null ? 0 : find(enemy).location.getX() - player().location.getX());
		if (on(() -> player().scale.getX()) * dir < 0) {
			game.hold(dir > 0 ? Keys.RIGHT : Keys.LEFT, 1);
		}
		game.press(Keys.X);
		game.frames(6);
	}

	/** Fights an enemy until it is gone. */
	static void fight(String enemy, float seconds) throws Exception {
		long end = System.currentTimeMillis() + (long)(seconds * 1000);
		while (on(() -> find(enemy) != null) && System.currentTimeMillis() < end) {
			attack(enemy);
		}
	}
}
