package com.dranotec.heli_robo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.dranotec.GameHarness;
import com.dranotec.core.Asset;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Engine;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.heli_robo.enemy.ZapBot;
import com.dranotec.heli_robo.objects.Bomb;
import com.dranotec.heli_robo.objects.Coin;
import com.dranotec.heli_robo.objects.Gate;
import com.dranotec.heli_robo.objects.Heart;

/** The rules HeliRobo's jobs rest on, in level0: checkpoints, impact damage, gate locks, bomb fuse, ZapBot drops. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HeliRoboRulesTest {
	static HeliPlay play;
	static GameHarness h;

	@BeforeAll
	static void start() throws InterruptedException {
		play = HeliPlay.start();
		h = play.h;
		play.keyboardLevel0();
	}

	@AfterAll
	static void stop() throws InterruptedException {
		h.stop();
	}

	static HeliRobotPlayer p() {
		return HeliPlay.player();
	}

	static int count(Class<?> type) {
		int n = 0;
		for (Object layer : Engine.stage.getLayers()) {
			for (Object o : ((DrawableObject) layer).getEmbeddedList()) {
				if (type.isInstance(o)) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	@Order(1)
	void checkpointHoldsASavedRobotUntilItLaunches() throws InterruptedException {
		h.until("saved at the start", () -> p().frozen, 15);
		float lockedY = h.get(() -> p().location.getY());
		h.frames(60);
		assertEquals(lockedY, h.get(() -> p().location.getY()), "a saved robot hangs at the checkpoint");
		// a saved (frozen) robot entering another checkpoint is not saved there
		h.run(() -> p().location.set(1650, 150));
		h.frames(90);
		assertTrue(h.get(() -> !p().saving && p().frozen && p().location.getX() == 1650));
		h.run(() -> Gdx.input.getInputProcessor().keyDown(Keys.UP));
		h.until("the launch leaves the locked height", () -> !p().frozen && p().location.getY() < lockedY - 100, 3);
		h.run(() -> Gdx.input.getInputProcessor().keyUp(Keys.UP));
	}

	@Test
	@Order(2)
	void impactDamageGrowsWithSpeedUpToACap() throws InterruptedException {
		float before = h.get(() -> p().health.getValue());
		h.run(() -> p().takeDamage(0.4f));
		assertEquals(before, h.get(() -> p().health.getValue()), "hits under half a point do nothing");
		play.teleport(-380, 200);
		h.run(() -> p().location.velocity.setXY(-200, 0));
		h.frames(40);
		assertEquals(p().health.getMax(), h.get(() -> p().health.getValue()), "a slow bump does not hurt");
		play.teleport(-380, 200);
		h.run(() -> p().location.velocity.setXY(-1800, 0));
		h.until("the fast hit", () -> p().health.getValue() < p().health.getMax(), 3);
		assertEquals(p().health.getMax() - 2.5f, h.get(() -> p().health.getValue()), 0.01, "the damage is capped");
		assertEquals("hit", h.get(() -> p().findEmbedded("head").graphics.currentSprite.name), "the head shows the hit");
	}

	@Test
	@Order(3)
	void gateOpensOnlyWhenAllItsLocksAreOpen() throws Exception {
		String level = new String(Files.readAllBytes(Paths.get("dat/lvl/level0.dat")), StandardCharsets.UTF_8);
		String data = level.substring(level.indexOf("<Gate>"), level.indexOf("</Gate>") + "</Gate>".length())
				.replace("gate_number 0", "gate_number 7").replace("num_locks 1", "num_locks 2")
				.replace("name gate_0", "name gate_7").replace("x 2528 y 400", "x 800 y 0");
		play.teleport(300, 200); // the gate on the screen, its shutters clear of the robot
		Gate gate = h.get(() -> {
			Gate g = (Gate) new GameLoader().loadObject(data);
			Engine.stage.add(g);
			return g;
		});
		h.until("the gate listens", gate::isActive, 5);
		h.run(() -> Event.dispatch(new Event(null, EventType.GAME, "gate_unlock", Integer.valueOf(7))));
		h.frames(150);
		assertEquals(-64, h.get(() -> gate.findEmbedded("top_l").location.getX()), 0.5, "one of two locks keeps the gate shut");
		h.run(() -> Event.dispatch(new Event(null, EventType.GAME, "gate_unlock", Integer.valueOf(7))));
		h.until("the gate open", () -> gate.findEmbedded("top_l").location.getX() <= -191, 10);
		h.run(() -> Event.dispatch(new Event(null, EventType.GAME, "gate_lock", Integer.valueOf(7))));
		h.until("the gate shut again", () -> gate.findEmbedded("top_l").location.getX() >= -64.5f, 10);
	}

	@Test
	@Order(4)
	void bombFuseBurnsOnlyOnceGrabbed() throws InterruptedException {
		play.teleport(0, -200);
		Bomb bomb = h.get(() -> {
			Bomb b = Bomb.obtainNamed("test_bomb");
			b.location.set(300, 250, 100);
			Engine.stage.add(b);
			return b;
		});
		h.frames(120);
		assertEquals("2", h.get(() -> bomb.findEmbedded("digit0").graphics.currentSprite.name), "no countdown without a grab");
		assertEquals("0", h.get(() -> bomb.findEmbedded("digit1").graphics.currentSprite.name));
		assertFalse(h.get(bomb::isDead));
	}

	@Test
	@Order(5)
	void zapBotDropsCoinsForARobotAtFullHealth() throws InterruptedException {
		play.teleport(0, -300);
		int coins = h.get(() -> count(Coin.class));
		int hearts = h.get(() -> count(Heart.class));
		ZapBot zap = h.get(() -> {
			ZapBot z = (ZapBot) ((ZapBot) Asset.load("dat/enemy/zapbot").getItem(0)).copy();
			z.location.set(600, 320, 50);
			Engine.stage.add(z);
			return z;
		});
		h.frames(2);
		h.run(() -> zap.takeDamage(1));
		int[] dropped = {0, 0}; // counted on the frame they show: they soon fly off the screen, which removes them
		h.until("the zapbot's drop", () -> {
			dropped[1] = count(Heart.class);
			return (dropped[0] = count(Coin.class) - coins) > 0;
		}, 3);
		assertTrue(dropped[0] == 3 || dropped[0] == 4, "3 or 4 coins, dropped " + dropped[0]);
		assertTrue(dropped[1] <= hearts, "no heart for a robot at full health");
	}

}
