package com.dranotec.princess;

import static com.dranotec.princess.Play.coinText;
import static com.dranotec.princess.Play.fight;
import static com.dranotec.princess.Play.find;
import static com.dranotec.princess.Play.fullHearts;
import static com.dranotec.princess.Play.game;
import static com.dranotec.princess.Play.holdUntil;
import static com.dranotec.princess.Play.on;
import static com.dranotec.princess.Play.player;
import static com.dranotec.princess.Play.volume;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.dranotec.actor.AttackData;
import com.dranotec.core.Asset;
import com.dranotec.core.BoltObject;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Engine;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.demonshymn.StudioLogoScene;
import com.dranotec.engine.Polygon;
import com.dranotec.heli_robo.objects.Coin;
import com.dranotec.heli_robo.objects.Heart;
import com.dranotec.heli_robo.objects.Shutter;
import com.dranotec.princess.boss.BatEnemy;
import com.dranotec.princess.boss.PrincessBoss2;

/**
 * Colorado John played through its own listener: the splash and the title, then the first part of the level the way
 * a player walks it (run, jump, attack, coins, spikes, the heart, the rock, the zombie, the bat), pause, the screenshot,
 * the damage and HUD rules, death and retry, and Esc.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ColoradoJohnPlayTest {

	@BeforeAll
	static void start() throws Exception {
		Play.start();
	}

	@AfterAll
	static void stop() throws Exception {
		game.stop();
	}

	@Test
	@Order(1)
	void splashThenTitleWithLogoAnimation() throws Exception {
		game.until("the studio splash", () -> {
			for (Object layer : Engine.stage.getLayers()) {
				for (Object o : ((DrawableObject)layer).getEmbeddedList()) {
					if (o instanceof StudioLogoScene) {
						return true;
					}
				}
			}
			return StudioLogoScene.logoReady;
		}, 20);
		game.until("the title", () -> Engine.getCurrentScene() instanceof TitleScene && find("logo") != null, 40);
		assertTrue(on(() -> find("press_enter").invisible), "press enter waits for the logo animation");
		game.until("the logo animation to end with press enter", () -> !find("press_enter").invisible, 40);
		assertNotNull(on(() -> find("logo").findEmbedded("player")), "the player ran in during the animation");
	}

	@Test
	@Order(2)
	void enterStartsTheGame() throws Exception {
		Play.startTheGame();
		game.until("the player on the ground", () -> Math.abs(player().location.getY() - 304) < 1, 10);
		assertEquals(5, (int)on(() -> fullHearts()));
		assertEquals("00", on(() -> coinText()));
	}

	@Test
	@Order(3)
	void playerRunsJumpsAndAttacks() throws Exception {
		float x0 = on(() -> player().location.getX());
		game.hold(Keys.RIGHT, 10);
		float x1 = on(() -> player().location.getX());
		assertTrue(x1 > x0 + 50, "right runs right");
		game.hold(Keys.LEFT, 10);
		assertTrue(on(() -> player().location.getX()) < x1 - 50, "left runs left");
		for (int key : new int[] {Keys.Z, Keys.UP}) {
			game.run(() -> Gdx.input.getInputProcessor().keyDown(key));
			game.until("a jump", () -> player().location.getY() < 150, 2);
			game.run(() -> Gdx.input.getInputProcessor().keyUp(key));
			game.until("the landing", () -> Math.abs(player().location.getY() - 304) < 1, 3);
			game.frames(10);
		}
		for (int key : new int[] {Keys.X, Keys.SPACE}) {
			game.run(() -> Gdx.input.getInputProcessor().keyDown(key));
			game.until("an attack", () -> player().findEmbedded("player_attack") != null, 1);
			game.run(() -> Gdx.input.getInputProcessor().keyUp(key));
			game.until("the attack to end", () -> player().findEmbedded("player_attack") == null, 2);
		}
		assertEquals(5f, on(() -> player().health.getValue()), "the player's own attack does not hurt him");
	}

	@Test
	@Order(4)
	void coinIsPickedUpAndCounted() throws Exception {
		holdUntil(Keys.RIGHT, "the coin", () -> coinText().equals("01"), 5);
		game.until("the coin to go", () -> find("coin_0") == null, 3);
	}

	@Test
	@Order(5)
	void spikesHurt() throws Exception {
		holdUntil(Keys.RIGHT, "the spikes", () -> player().health.getValue() == 4, 5);
		assertEquals(4, (int)on(() -> fullHearts()));
		assertTrue(on(() -> player().location.velocity.velocityY < 0 || player().location.getY() < 300), "the spikes throw the player up");
	}

	@Test
	@Order(6)
	void heartIsPickedUp() throws Exception {
		holdUntil(Keys.RIGHT, "the heart", () -> player().health.getValue() == 5, 5);
		assertEquals(5, (int)on(() -> fullHearts()));
		game.until("the heart to go", () -> find("heart_0") == null, 3);
	}

	static boolean music(String on, String off) {
		return volume(on) > 0.9f && volume(off) < 0.1f;
	}

	static int pickups() {
		int n = 0;
		for (Object layer : Engine.stage.getLayers()) {
			for (Object o : ((DrawableObject)layer).getEmbeddedList()) {
				if (o instanceof Coin || o instanceof Heart) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	@Order(7)
	void zombieSwitchesTheMusicHurtsDiesAndDrops() throws Exception {
		holdUntil(Keys.RIGHT, "the zombie on screen and the panic music", () -> music("gameplay_panic_bgm", "gameplay_peace_bgm"), 8);
		float zombieX = on(() -> find("zombie_0").location.getX());
		game.frames(30);
		assertTrue(on(() -> find("zombie_0").location.getX()) < zombieX, "the zombie walks to the player");
		holdUntil(Keys.RIGHT, "the zombie's hit", () -> player().health.getValue() < 5, 8);
		assertEquals((int)(float)on(() -> player().health.getValue()), (int)on(() -> fullHearts()));
		int pickups = on(() -> pickups());
		String coins = on(() -> coinText());
		// at full health the zombie drops coins, seen on the frame they come (they fly off the screen soon), or
		// counted by the HUD when they fall right on the player
		AtomicBoolean drop = new AtomicBoolean();
		game.watch(() -> {
			drop.set(pickups() > pickups || !coinText().equals(coins));
			return drop.get();
		});
		game.run(() -> {
			player().health.setValue(player().health.getMax());
			player().handleEvent(new Event(player(), EventType.SETTER, "set_is_invincible", true));
		});
		fight("zombie_0", 20);
		assertNull(on(() -> find("zombie_0")), "the player's attacks kill the zombie");
		game.until("its drop", drop::get, 3);
		game.run(() -> player().handleEvent(new Event(player(), EventType.SETTER, "set_is_invincible", false)));
		game.until("the peace music", () -> music("gameplay_peace_bgm", "gameplay_panic_bgm"), 5);
	}

	@Test
	@Order(8)
	void batFliesToThePlayerHurtsAndDies() throws Exception {
		game.run(() -> player().health.setValue(5));
		holdUntil(Keys.RIGHT, "the bat on screen", () -> find("bat_0").isVisible() && music("gameplay_panic_bgm", "gameplay_peace_bgm"), 10);
		float gap = on(() -> Math.abs(find("bat_0").location.getX() - player().location.getX()) + Math.abs(find("bat_0").location.getY() - player().location.getY()));
		game.until("the bat's hit", () -> player().health.getValue() < 5, 10);
		assertTrue(on(() -> Math.abs(find("bat_0").location.getX() - player().location.getX()) + Math.abs(find("bat_0").location.getY() - player().location.getY())) < gap, "the bat flew to the player");
		fight("bat_0", 20);
		assertNull(on(() -> find("bat_0")), "the player's attack kills the bat");
	}

	@Test
	@Order(9)
	void rockIsPushed() throws Exception {
		game.run(() -> player().health.setValue(5));
		float rockX = on(() -> find("rock_0").location.getX());
		holdUntil(Keys.RIGHT, "the rock to move", () -> find("rock_0").location.getX() > rockX + 60, 8);
		assertTrue(on(() -> player().location.getX() < find("rock_0").location.getX() - 90), "the rock blocks the player");
	}

	@Test
	@Order(10)
	void enterPausesAndResumes() throws Exception {
		game.until("the player on the ground", () -> Math.abs(player().location.getY() - 304) < 1, 10);
		game.press(Keys.ENTER);
		assertNotNull(on(() -> find("paused")));
		float x = on(() -> player().location.getX());
		game.hold(Keys.LEFT, 20);
		assertEquals(x, on(() -> player().location.getX()), "nothing moves while paused");
		game.press(Keys.ENTER);
		assertNull(on(() -> find("paused")));
		game.hold(Keys.LEFT, 20);
		assertTrue(on(() -> player().location.getX()) < x - 100, "the game goes on");
	}

	@Test
	@Order(11)
	void f12SavesAScreenshot(@TempDir Path home) throws Exception {
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		try {
			game.press(Keys.F12);
			game.until("the screenshot", () -> {
				File[] shots = home.toFile().listFiles((dir, name) -> name.startsWith("princess_") && name.endsWith(".png"));
				return shots != null && shots.length == 1 && shots[0].length() > 0;
			}, 5);
		} finally {
			System.setProperty("user.home", userHome);
		}
	}

	@Test
	@Order(12)
	void damageRules() throws Exception {
		game.until("no invincibility left", () -> !player().hasChildNamed("CInvincibility"), 5);
		game.run(() -> player().health.setValue(5));
		// a hit takes its power off and shows on the HUD, then the player is invincible for a while
		game.run(() -> player().onCollision(new AttackData(null, 2)));
		assertEquals(3f, on(() -> player().health.getValue()));
		assertEquals(3, (int)on(() -> fullHearts()));
		game.frames(2);
		game.run(() -> player().onCollision(new AttackData(null, 1)));
		assertEquals(3f, on(() -> player().health.getValue()), "no damage while invincible");
		game.until("the invincibility to end", () -> !player().hasChildNamed("CInvincibility"), 5);
		// an enemy's contact damage goes through the same path
		game.run(() -> player().takeDamage(1));
		assertEquals(2f, on(() -> player().health.getValue()));
		assertEquals(2, (int)on(() -> fullHearts()));
		assertFalse(on(() -> player().isDead()));
	}

	@Test
	@Order(13)
	void hudCountsCoinsWithTwoDigitsUpTo99() throws Exception {
		String before = on(() -> coinText());
		game.run(() -> Event.dispatch(new Event(player(), EventType.GAME, "update_coins", true)));
		assertEquals(String.format("%02d", Integer.parseInt(before) + 1), on(() -> coinText()));
		game.run(() -> {
			for (int i = 0; i < 120; i++) {
				Event.dispatch(new Event(player(), EventType.GAME, "update_coins", true));
			}
		});
		assertEquals("99", on(() -> coinText()));
	}

	@Test
	@Order(14)
	void templatesTheCodeLoadsParse() throws Exception {
		game.run(() -> {
			assertTrue(Asset.load("dat/objects/coin").getItem(0) instanceof Coin);
			assertTrue(Asset.load("dat/objects/heart").getItem(0) instanceof Heart);
			assertTrue(Asset.load("dat/objects/shutter").getItem(0) instanceof Shutter);
			assertTrue(Asset.load("dat/enemy/bat").getItem(0) instanceof BatEnemy);
			assertTrue(Asset.load("dat/enemy/princess_boss").getItem(0) instanceof PrincessBoss2);
			PrincessBoss2 boss = (PrincessBoss2)Asset.load("dat/enemy/princess_boss").getItem(0);
			for (String vine : new String[] {"top_vine", "side_vine", "bg_vine_1", "bg_vine_2"}) {
				assertNotNull(boss.findEmbedded(vine), vine);
			}
			assertTrue(Asset.load("dat/player_collision").getItem(0) instanceof Polygon);
			assertEquals("attack_cbb", ((BoltObject)Asset.load("dat/player_attack_collision").getItem(0)).name);
			assertFalse(((String)Asset.loadData("sound/sound_credits.txt", com.dranotec.core.FileMode.RELATIVE).getItem(0)).isEmpty());
		});
	}

	@Test
	@Order(15)
	void deathLeadsToGameOverAndEnterRetries() throws Exception {
		game.until("no invincibility left", () -> !player().hasChildNamed("CInvincibility"), 5);
		game.run(() -> {
			player().health.setValue(1);
			player().location.set(find("spikes_0").location.getX() - 200, 304);
		});
		holdUntil(Keys.RIGHT, "the death", () -> player().isDead(), 5);
		assertFalse(on(() -> player().isEnabled), "a dead player falls through everything");
		game.until("the game over", () -> Engine.getCurrentScene() instanceof GameOverScene, 10);
		game.until("press enter", () -> find("continue_text") != null && find("continue_text").color.alpha > 0.5f, 5);
		game.press(Keys.ENTER);
		game.until("the retry", () -> Engine.getCurrentScene() instanceof GameplayScene && find("player") != null && find("transition") == null, 15);
		assertEquals("dat/lvl/the_level", GameplayScene.levelName);
		assertEquals(5f, on(() -> player().health.getValue()));
		assertFalse(on(() -> player().isDead()));
		assertEquals(0f, on(() -> player().location.getX()), "the level starts over");
	}

	@Test
	@Order(16)
	void escapeQuits() throws Exception {
		game.tap(Keys.ESCAPE);
		assertTrue(game.exited(10), "the program ended");
	}
}
