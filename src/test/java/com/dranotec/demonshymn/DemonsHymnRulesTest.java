package com.dranotec.demonshymn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.dranotec.GameHarness;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.actor.Actor;
import com.dranotec.actor.AttackData;
import com.dranotec.actor.AttackHitbox;
import com.dranotec.actor.Knockback;
import com.dranotec.core.Asset;
import com.dranotec.core.DataFiles;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Engine;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.demonshymn.enemy.GiantKnight;
import com.dranotec.demonshymn.enemy.Wizard;
import com.dranotec.demonshymn.enemy.Wolf;
import com.dranotec.demonshymn.objects.Heart;
import com.dranotec.engine.Platform;
import com.dranotec.heli_robo.InputType;

/**
 * Demon's Hymn started with the command-line arguments -map, -controller, -startx, -starty (straight into the game),
 * then the rules the game's jobs rest on: damage, invincibility, knockback, hearts, the combo, the boss,
 * the level list and the enemy templates.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DemonsHymnRulesTest {

	private static GameHarness game;

	@BeforeAll
	static void start() throws Exception {
		Engine.platform = Platform.DESKTOP;
		Engine.args = new ArrayList<String>(Arrays.asList(
				"-map", "dat/lvl/new_title_level2", "-controller", "-startx", "150", "-starty", "0"));
		game = GameHarness.start(new MainListener(), "Demon's Hymn");
		game.until("the game", () -> Engine.getCurrentScene() instanceof GameplayScene && !Player.instances.isEmpty()
				&& ((Player) Player.instances.get(0)).isInitialized(), 30);
	}

	@AfterAll
	static void stop() throws Exception {
		game.stop();
	}

	private static Player player() {
		return (Player) Player.instances.get(0);
	}

	private static <T> T get(java.util.concurrent.Callable<T> c) throws Exception {
		return game.get(c);
	}

	private static Actor enemy(String name) throws Exception {
		return (Actor) get(() -> Engine.stage.find(name));
	}

	@Test
	@Order(1)
	void commandLineArgumentsStartTheGivenLevelInControllerModeAtTheGivenPlace() throws Exception {
		assertEquals("dat/lvl/new_title_level2", LevelManager.getCurrentLevelName());
		assertEquals(InputType.CONTROLLER, LevelManager.inputMode);
		assertTrue(get(() -> Engine.stage.find("controls_kb").invisible));
		assertEquals(150, get(() -> player().location.getX()), 0.01f);
		assertTrue(get(() -> player().location.getY()) < 8, "started at y 0, above the ground");
		game.until("the player lands", () -> !player().expired, 3);
	}

	@Test
	@Order(2)
	void enemiesTakeDamageByTheirOwnRules() throws Exception {
		Actor wolf = enemy("wolf");
		game.run(() -> wolf.onCollision(new AttackData(player(), 1)));
		assertEquals(2, wolf.health.getValue(), 0);
		AttackData withKnockback = new AttackData(player(), 1);
		withKnockback.knockback = new Knockback(50, 0, 0.9f, true, true);
		game.run(() -> wolf.onCollision(withKnockback));
		assertTrue(get(() -> wolf.hasChildNamed("CKnockback")));
		assertTrue(withKnockback.landed);

		// the wizard dodges weak hits unless it is casting, and takes strong ones
		Wizard wizard = (Wizard) enemy("wizard");
		game.until("the wizard is between casts", () -> wizard.graphics.currentSprite.name.equals("default"), 5);
		game.run(() -> {
			player().location.set(wizard.location.getX() - 20, player().location.getY());
			wizard.onCollision(new AttackData(player(), 1));
		});
		assertEquals(2, wizard.health.getValue(), 0);
		assertTrue(get(() -> wizard.hasChildNamed("boost_trail")));
		assertTrue(get(() -> wizard.location.velocity.velocityX) > 0, "boosts away from the hit");
		game.run(() -> wizard.onCollision(new AttackData(player(), 2)));
		assertEquals(0, wizard.health.getValue(), 0);
		game.until("the wizard dies", () -> Engine.stage.find("wizard") == null, 2);

		// the giant knight slows down with each hit
		GiantKnight knight = (GiantKnight) enemy("giant_knight");
		float speed = get(() -> knight.moveSpeed);
		assertEquals(speed - 2, get(() -> {
			knight.onCollision(new AttackData(player(), 1));
			return knight.moveSpeed;
		}), 0.2f);
		assertEquals(-5, get(() -> {
			for (int i = 0; i < 4; i++) knight.onCollision(new AttackData(player(), 0));
			return knight.moveSpeed;
		}), 0.2f);

		// spikes are invincible
		Actor spikes = enemy("spikes");
		game.run(() -> spikes.onCollision(new AttackData(player(), 5)));
		assertFalse(get(() -> spikes.isDead()));
	}

	@Test
	@Order(3)
	void playerHitGivesInvincibilityAndKnockback() throws Exception {
		Actor rockman = enemy("rockman");
		float[] knock = get(() -> {
			player().location.set(rockman.location.getX() - 30, 11.9f);
			player().scale.set(1, 1);
			player().onCollision(new AttackData(rockman, 1));
			return new float[] { player().location.velocity.velocityX, player().location.velocity.velocityY };
		});
		assertEquals(2, get(() -> player().health.getValue()), 0);
		assertTrue(get(() -> player().hasChildNamed("CInvincibility")));
		assertTrue(knock[0] < 0 && knock[1] < 0, "knocked up and back, away from where it faces");
		game.run(() -> player().onCollision(new AttackData(rockman, 1)));
		assertEquals(2, get(() -> player().health.getValue()), 0, "no damage while invincible");
		game.until("the invincibility ends", () -> !player().hasChildNamed("CInvincibility"), 4);
		game.run(() -> player().onCollision(new AttackData(rockman, 1)));
		assertEquals(1, get(() -> player().health.getValue()), 0);
		game.run(() -> player().removeChildNamed("CInvincibility"));
	}

	@Test
	@Order(4)
	void heartsDropOnlyForAHurtPlayerAndHealOnce() throws Exception {
		Wolf template = (Wolf) get(() -> Asset.load("dat/enemy/wolf").getItem(0));
		// the player is hurt (1 of 3): dying enemies drop hearts (75%)
		int dropped = get(() -> {
			int before = Engine.stage.findObjectsByName("heart").size();
			for (int i = 0; i < 20; i++) ((Wolf) template.copy()).onDestroyed();
			Engine.stage.flushQueues();
			return Engine.stage.findObjectsByName("heart").size() - before;
		});
		assertTrue(dropped > 5 && dropped < 20, dropped + " hearts from 20 deaths");
		game.run(() -> {
			for (Object o : Engine.stage.findObjectsByName("heart")) ((DrawableObject) o).kill();
			player().health.setValue(player().health.getMax());
		});
		game.frames(2);
		int droppedAtFullHealth = get(() -> {
			for (int i = 0; i < 20; i++) ((Wolf) template.copy()).onDestroyed();
			Engine.stage.flushQueues();
			return Engine.stage.findObjectsByName("heart").size();
		});
		assertEquals(0, droppedAtFullHealth);

		// a heart heals one point once, however often it is touched, and never beyond the maximum
		game.run(() -> player().health.setValue(1));
		Heart heart = get(() -> new Heart());
		Event touch = new Event(player(), EventType.GAME, "collision", new CollisionInfo(heart, player(), null, null));
		game.run(() -> {
			heart.handleEvent(touch);
			heart.handleEvent(new Event(player(), EventType.GAME, "collision", new CollisionInfo(heart, player(), null, null)));
		});
		assertEquals(2, get(() -> player().health.getValue()), 0);
		game.run(() -> {
			player().health.setValue(3);
			((Heart) heart.copy()).handleEvent(new Event(player(), EventType.GAME, "collision", new CollisionInfo(heart, player(), null, null)));
		});
		assertEquals(3, get(() -> player().health.getValue()), 0);
	}

	@Test
	@Order(5)
	void boostTurnsTheNextAttackIntoTheStrongHit() throws Exception {
		game.run(() -> LevelManager.inputMode = InputType.KEYBOARD);
		game.until("the player stands", () -> !player().expired, 3);
		game.frames(40);
		game.press(Keys.A);
		game.press(Keys.S);
		assertEquals("attack_2", get(() -> player().graphics.currentSprite.name));
		assertEquals(2, get(() -> ((AttackHitbox) player().findEmbedded("attack")).attack.power), 0, "the strong hit");
		game.until("the attack ends", () -> player().graphics.currentSprite.name.equals("idle"), 2);
		game.run(() -> LevelManager.inputMode = InputType.CONTROLLER);
	}

	@Test
	@Order(6)
	void bossGetsInvincibleWhenHitAndItsDeathStartsTheCredits() throws Exception {
		Actor boss = enemy("boss");
		game.run(() -> player().location.set(886, 8));
		game.until("the arena starts the boss", () -> boss.stepEnabled, 2);
		game.run(() -> boss.onCollision(new AttackData(player(), 1)));
		assertEquals(2, boss.health.getValue(), 0);
		assertTrue(get(() -> boss.hasChildNamed("CInvincibility")));
		assertFalse(boss.doDamageOnContact, "harmless while invincible");
		assertTrue(get(() -> boss.isInvincible()));
		game.until("the boss is vulnerable again", () -> !boss.hasChildNamed("CInvincibility"), 3);
		game.run(() -> boss.onCollision(new AttackData(player(), 2)));
		assertTrue(get(() -> boss.isDead()));
		game.until("the credits timer", () -> Engine.getCurrentScene().hasChildNamed("credits"), 2);
		game.until("the credits", () -> Engine.getCurrentScene() instanceof CreditsScene, 10);
	}

	@Test
	@Order(7)
	void levelListAndManualLevel() {
		String manual = LevelManager.manualLevel;
		try {
			LevelManager.manualLevel = null;
			LevelManager.init();
			assertEquals("dat/lvl/new_title_level2", LevelManager.getCurrentLevelName());
			assertEquals("dat/lvl/new_title_level2", LevelManager.getNextLevelName());
			LevelManager.nextLevel();
			assertEquals(0, LevelManager.getLevelIndex(), "one level: wraps to the first");
			assertEquals(InputType.CONTROLLER, LevelManager.inputMode, "-controller");
			LevelManager.manualLevel = "dat/lvl/other";
			assertEquals("dat/lvl/other", LevelManager.getCurrentLevelName());
			assertEquals("dat/lvl/other", LevelManager.getNextLevelName());
		} finally {
			LevelManager.manualLevel = manual;
		}
	}

	@Test
	@Order(8)
	void levelItemsLinkToTheEnemyTemplates() throws Exception {
		Object wolf = get(() -> DataFiles.objectCache.loadObject("<Wolf> base <Actor> base <DrawableObject> "
				+ "location <Location> x 7 y 3 z 50 </Location> base <BoltObject> link_object dat/enemy/wolf name pup "
				+ "</BoltObject> </DrawableObject> </Actor> </Wolf>"));
		assertTrue(wolf instanceof Wolf);
		Wolf pup = (Wolf) wolf;
		assertEquals("pup", pup.name);
		assertEquals(7, pup.location.getX(), 0);
		assertEquals(3, pup.health.getMax(), 0, "from the template");
		game.run(() -> pup.graphics.playAnimation("attack"));
		assertEquals("attack", pup.graphics.currentSprite.name, "the template's attack animation");
		assertEquals(2, pup.graphics.currentSprite.getFrameCount());
		assertNull(get(() -> DataFiles.objectCache.loadObject("<Bat> </Bat>")), "not a Demon's Hymn tag");
	}
}
