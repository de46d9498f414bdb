package com.dranotec.demonshymn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.dranotec.GameHarness;
import com.dranotec.actor.Actor;
import com.dranotec.core.DataFiles;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Engine;
import com.dranotec.core.InputManager;
import com.dranotec.core.TextLabel;
import com.dranotec.demonshymn.objects.Heart;
import com.dranotec.engine.Platform;
import com.dranotec.heli_robo.InputType;

/**
 * Demon's Hymn played job by job, in one run of its own listener (as DemonsHymnMain starts it, with -allowreset):
 * splashes, title, the game's moves, enemies, hazards, boss and credits, controller mode, F12 and Esc.
 * The player is moved from one part of dat/lvl/new_title_level2 to the next between jobs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DemonsHymnJobsTest {

	private static GameHarness game;

	@BeforeAll
	static void start() throws Exception {
		Engine.platform = Platform.DESKTOP;
		Engine.args = new ArrayList<String>(Arrays.asList("-allowreset"));
		game = GameHarness.start(new MainListener(), "Demon's Hymn");
	}

	@AfterAll
	static void stop() throws Exception {
		game.stop();
	}

	private static Player player() {
		return Player.instances.isEmpty() ? null : (Player) Player.instances.get(0);
	}

	private static DrawableObject find(String name) {
		return Engine.stage.find(name);
	}

	private static <T> T get(java.util.concurrent.Callable<T> c) throws Exception {
		return game.get(c);
	}

	/** Puts the player at a part of the level, healthy and no longer invincible (moving from one job to the next). */
	private static void moveTo(float x, float y) throws Exception {
		game.run(() -> {
			player().removeChildNamed("CInvincibility");
			player().health.setValue(player().health.getMax());
			player().location.set(x, y);
			player().location.velocity.setXY(0, 0);
		});
		game.until("the player lands", () -> !player().expired, 5);
	}

	private static void keyDown(int key) throws Exception {
		game.run(() -> Gdx.input.getInputProcessor().keyDown(key));
	}

	private static void keyUp(int key) throws Exception {
		game.run(() -> Gdx.input.getInputProcessor().keyUp(key));
	}

	private static void pressUntilGameplay(Runnable press) throws Exception {
		game.until("the title is ready", () -> find("logo") instanceof LogoScreen
				&& ((DrawableObject) find("logo")).findEmbedded("press_start").color.alpha > 0, 20);
		for (int i = 0; i < 10 && !get(() -> Engine.getCurrentScene() instanceof GameplayScene); i++) {
			game.run(press);
			game.frames(30);
		}
		game.until("the game starts", () -> Engine.getCurrentScene() instanceof GameplayScene && player() != null
				&& player().isInitialized(), 10);
		game.frames(100);
	}

	@Test
	@Order(1)
	void studioLogoThenSecondSplashThenTitle() throws Exception {
		game.until("the studio logo", () -> find("utglogo") instanceof StudioLogoScene, 10);
		game.until("the second splash", () -> find("cmmlogo") instanceof ParticleSystemObject, 20);
		assertTrue(StudioLogoScene.logoReady);
		game.until("the title logo", () -> find("logo") instanceof LogoScreen, 20);
		assertTrue(ParticleSystemObject.logoReady);
		game.until("press start blinks", () -> ((DrawableObject) find("logo")).findEmbedded("press_start").color.alpha > 0.5f, 10);
		assertTrue(get(() -> ((TextLabel) find("version")).getText()).endsWith("Build " + DataFiles.objectCache.getBuild()));
		assertEquals(1, (int) get(() -> DataFiles.objectCache.getBuild()));
	}

	@Test
	@Order(2)
	void enterStartsTheGameInKeyboardMode() throws Exception {
		pressUntilGameplay(() -> {
			Gdx.input.getInputProcessor().keyDown(Keys.ENTER);
			Gdx.input.getInputProcessor().keyUp(Keys.ENTER);
		});
		assertEquals(InputType.KEYBOARD, LevelManager.inputMode);
		assertFalse(get(() -> find("controls_kb").invisible));
		assertTrue(get(() -> find("controls_ps").invisible && find("controls_xbox").invisible));
		assertEquals(3, (int) get(() -> find("hud").getEmbeddedCount()));
	}

	@Test
	@Order(3)
	void moveJumpAndWallJump() throws Exception {
		moveTo(0, 8);
		float x0 = get(() -> player().location.getX());
		keyDown(Keys.RIGHT);
		game.frames(30);
		assertEquals("run", get(() -> player().graphics.currentSprite.name));
		keyUp(Keys.RIGHT);
		game.frames(2);
		assertTrue(get(() -> player().location.getX()) > x0 + 5);
		float y0 = get(() -> player().location.getY());
		game.press(Keys.C);
		game.until("the jump rises", () -> player().location.getY() < y0 - 10, 2);
		game.until("the player lands", () -> !player().expired, 3);
		assertEquals(y0, get(() -> player().location.getY()), 0.5f);

		// the level's left wall: jump at it holding left, slide, jump off it
		moveTo(-80, 8);
		keyDown(Keys.LEFT);
		game.press(Keys.C);
		game.until("the wall slide", () -> player().location.velocity.velocityY == 9.2f, 3);
		float wallX = get(() -> player().location.getX());
		float wallY = get(() -> player().location.getY());
		game.press(Keys.C);
		keyUp(Keys.LEFT);
		game.until("the wall jump", () -> player().location.getY() < wallY - 8 && player().location.getX() > wallX + 2, 2);
	}

	@Test
	@Order(4)
	void boostLeavesATrail() throws Exception {
		moveTo(0, 8);
		game.press(Keys.RIGHT);
		float x0 = get(() -> player().location.getX());
		keyDown(Keys.A);
		game.frames(3);
		assertTrue(get(() -> player().hasChildNamed("boost_trail")));
		assertTrue(get(() -> find("boost_effect") instanceof BoostEffect));
		game.until("after-images", () -> Engine.stage.findObjectsByName("boost_trail_copy").size() > 0, 1);
		keyUp(Keys.A);
		game.until("the boost ends", () -> !player().hasChildNamed("boost_trail") && find("boost_effect") == null, 2);
		assertEquals(x0 + 20, get(() -> player().location.getX()), 3);
		game.until("the after-images fade", () -> Engine.stage.findObjectsByName("boost_trail_copy").isEmpty(), 2);

		// with a direction held, the boost goes that way
		game.frames(30);
		float x1 = get(() -> player().location.getX());
		keyDown(Keys.LEFT);
		keyDown(Keys.A);
		game.until("the boost effect turned left", () -> find("boost_effect") != null
				&& Math.abs(find("boost_effect").rotation.getValue() - (float) Math.PI) < 0.01f, 1);
		keyUp(Keys.LEFT);
		keyUp(Keys.A);
		game.until("the boost ends", () -> !player().hasChildNamed("boost_trail"), 2);
		assertTrue(get(() -> player().location.getX()) < x1 - 15, "boosted left");
	}

	@Test
	@Order(5)
	void threeHitCombo() throws Exception {
		moveTo(0, 8);
		for (int hit = 0; hit < 3; hit++) {
			game.press(Keys.S);
			assertEquals("attack_" + hit, get(() -> player().graphics.currentSprite.name));
			assertNotNull(get(() -> player().findEmbedded("attack")));
			game.frames(4);
		}
		game.until("the combo ends", () -> player().graphics.currentSprite.name.equals("idle")
				&& player().findEmbedded("attack") == null, 2);
	}

	/** Attacks the enemy (facing it from its left) until it is gone. */
	private static void fight(String name) throws Exception {
		for (int i = 0; i < 20 && get(() -> find(name) != null); i++) {
			float x = get(() -> find(name).location.getX());
			moveTo(x - 7, 8);
			game.run(() -> player().scale.set(1, 1));
			game.press(Keys.S);
			game.frames(40);
		}
		assertNull(get(() -> find(name)), name + " is killed");
	}

	@Test
	@Order(6)
	void wolfLeapsAtThePlayerAndDies() throws Exception {
		moveTo(275, 8);
		Actor wolf = (Actor) get(() -> find("wolf"));
		game.until("the wolf leaps", () -> wolf.graphics.currentSprite.name.equals("attack") && wolf.location.getY() < 8, 5);
		game.until("the wolf hurts the player", () -> player().health.getValue() < 3, 5);
		fight("wolf");
	}

	@Test
	@Order(7)
	void wizardCastsAFireball() throws Exception {
		moveTo(375, 8);
		Actor wizard = (Actor) get(() -> find("wizard"));
		game.until("the wizard casts", () -> wizard.graphics.currentSprite.name.equals("cast"), 6);
		game.until("a fireball flies at the player", () -> {
			for (Object o : Engine.stage.findObjectsByName("attack")) {
				DrawableObject d = (DrawableObject) o;
				if (d.location.getX() < wizard.location.getX() - 8 && d.location.getX() > 362 && d.location.velocity.velocityX < 0) return true;
			}
			return false;
		}, 8); // a whole cast cycle: the cast seen may be the end of one whose fireball has flown by
		game.until("the fireball hurts the player", () -> player().health.getValue() < 3, 3);
		fight("wizard");
	}

	@Test
	@Order(8)
	void giantKnightShakesTheCamera() throws Exception {
		Actor knight = (Actor) get(() -> find("giant_knight"));
		moveTo(knight.location.getX() - 40, 8);
		game.until("the knight charges", () -> knight.graphics.currentSprite.name.equals("attack"), 6);
		game.until("the camera shakes", () -> Engine.mainCamera.hasChildNamed("cam_shake"), 3);
		assertNotNull(get(() -> knight.findEmbedded("attack")));
		game.until("the shake ends", () -> !Engine.mainCamera.hasChildNamed("cam_shake"), 2);
		game.until("the knight walks again", () -> knight.graphics.currentSprite.name.equals("default"), 3);
	}

	@Test
	@Order(9)
	void rockmanAndPriestAreHitAndDie() throws Exception {
		for (String name : new String[] { "rockman", "priest" }) {
			Actor enemy = (Actor) get(() -> find(name));
			assertEquals(2, enemy.health.getValue(), 0);
			moveTo(enemy.location.getX() - 7, 8);
			game.run(() -> player().scale.set(1, 1));
			game.press(Keys.S);
			game.until(name + " is hit", () -> enemy.health.getValue() == 1, 2);
			game.frames(40);
			fight(name);
		}
	}

	@Test
	@Order(10)
	void droppedHeartHealsThePlayer() throws Exception {
		moveTo(20, 8);
		game.run(() -> {
			player().health.setValue(1);
			com.dranotec.core.Event.dispatch(new com.dranotec.core.Event(player(), com.dranotec.core.EventType.GAME, "update_hp"));
		});
		// dropped the way a dying enemy drops it, above the player
		Heart heart = get(() -> {
			Heart h = new Heart();
			h.location.set(player().location.getX(), player().location.getY() - 10, player().location.getZ());
			h.location.velocity.setXY(0, -50);
			h.location.velocity.setChildXY(0, 460);
			Engine.stage.add(h);
			return h;
		});
		game.until("the heart is picked up", () -> heart.isInitialized() && !Engine.stage.findObjectsByName("heart").contains(heart), 3);
		assertEquals(2, get(() -> player().health.getValue()), 0);
		game.frames(2);
		assertEquals(Arrays.asList("full", "full", "empty"), get(() -> {
			ArrayList<String> hearts = new ArrayList<>();
			for (Object o : find("hud").getEmbeddedList()) {
				DrawableObject h = (DrawableObject) o;
				if (h.name.equals("heart")) hearts.add(h.graphics.currentSprite.name);
			}
			return hearts;
		}));
		assertNotNull(get(() -> find("hud").findEmbedded("sparkle_psys")), "the refilled heart sparkles");
	}

	@Test
	@Order(11)
	void spikesHurtAndWaterSlowsDown() throws Exception {
		moveTo(85, 8);
		keyDown(Keys.RIGHT);
		game.until("the spikes hit", () -> player().health.getValue() == 2, 3);
		keyUp(Keys.RIGHT);
		assertTrue(get(() -> player().location.velocity.velocityY < 0), "bounced up");

		moveTo(160, 8);
		assertEquals(1, get(() -> player().scale2), 0);
		float x0 = get(() -> player().location.getX());
		game.hold(Keys.RIGHT, 60);
		float dry = get(() -> player().location.getX()) - x0;
		moveTo(185, 8);
		assertEquals(0.5f, get(() -> player().scale2), 0, "in the water");
		game.hold(Keys.RIGHT, 60);
		float wet = get(() -> player().location.getX()) - 185;
		assertEquals(0.5f, wet / dry, 0.15f);
	}

	@Test
	@Order(12)
	void cameraFollowsWithinTheCamLines() throws Exception {
		moveTo(600, 8);
		game.frames(5);
		// the level's cam_lines span x -70..1040, y -200..0: the view stays above the ground line
		assertEquals(616, get(() -> Engine.mainCamera.location.getX()), 1);
		assertEquals(0, get(() -> Engine.mainCamera.location.getY()), 0.01f);
		moveTo(-60, 8);
		game.hold(Keys.LEFT, 60);
		assertEquals(-70, get(() -> Engine.mainCamera.location.getX()), 0.01f);
		assertTrue(get(() -> player().location.getX() + Engine.mainCamera.targetX) < -70, "held at the left end of the cam_lines");
	}

	@Test
	@Order(13)
	void damageInvincibilityDeathAndRespawn() throws Exception {
		moveTo(95, 0);
		game.until("hurt", () -> player().health.getValue() == 2, 3);
		assertTrue(get(() -> player().hasChildNamed("CInvincibility")));
		long hurt = System.currentTimeMillis();
		game.until("hurt again once the invincibility is over", () -> player().health.getValue() == 1, 4);
		assertTrue(System.currentTimeMillis() - hurt > 2000, "no damage while invincible");
		game.run(() -> player().removeChildNamed("CInvincibility"));
		game.run(() -> player().location.set(100, 0));
		Player dying = get(() -> player());
		game.until("death", () -> dying.health.getValue() == 0 && !dying.isEnabled, 3);
		assertTrue(get(() -> dying.hasChildNamed("respawn")));
		game.until("back to the title", () -> Engine.getCurrentScene() instanceof TitleScene, 10);
		assertFalse(Player.instances.contains(dying));
	}

	@Test
	@Order(14)
	void controllerStartPlaysInControllerMode() throws Exception {
		game.run(() -> InputManager.onControllerConnected("Wireless Controller", 0));
		pressUntilGameplay(() -> {
			InputManager.pressControllerButton(0, "start");
			InputManager.releaseControllerButton(0, "start");
		});
		assertEquals(InputType.CONTROLLER, LevelManager.inputMode);
		assertTrue(get(() -> find("controls_kb").invisible && find("controls_xbox").invisible));
		assertFalse(get(() -> find("controls_ps").invisible));
		moveTo(0, 8);
		game.run(() -> InputManager.setControllerAxis(0, "stick_l_x", 1));
		game.frames(30);
		game.run(() -> InputManager.setControllerAxis(0, "stick_l_x", 0));
		assertTrue(get(() -> player().location.getX()) > 5);
		game.run(() -> InputManager.pressControllerButton(0, "south"));
		game.until("jump", () -> player().location.velocity.velocityY < -50, 1);
		game.run(() -> InputManager.releaseControllerButton(0, "south"));
		game.until("the player lands", () -> !player().expired, 3);
		game.run(() -> InputManager.pressControllerButton(0, "east"));
		game.frames(2);
		assertTrue(get(() -> player().hasChildNamed("boost_trail")));
		game.run(() -> InputManager.releaseControllerButton(0, "east"));
		game.frames(30);
		game.run(() -> InputManager.pressControllerButton(0, "west"));
		game.frames(2);
		assertEquals("attack_0", get(() -> player().graphics.currentSprite.name));
		game.run(() -> InputManager.releaseControllerButton(0, "west"));
		game.frames(30);
	}

	@Test
	@Order(15)
	void bossArenaThenCreditsThenTitle() throws Exception {
		game.run(() -> LevelManager.inputMode = InputType.KEYBOARD);
		moveTo(845, 8);
		assertFalse(get(() -> find("boss_wall_left").isEnabled));
		float barrierY = get(() -> find("boss_barrier_left").location.getY());
		keyDown(Keys.RIGHT);
		game.until("the arena closes", () -> find("boss_wall_left").isEnabled && find("boss_wall_right").isEnabled, 5);
		keyUp(Keys.RIGHT);
		DrawableObject boss = get(() -> find("boss"));
		assertTrue(get(() -> Engine.mainCamera.containsObject(boss)), "the camera follows the boss");
		assertTrue(get(() -> boss.stepEnabled));
		game.until("the barriers drop", () -> find("boss_barrier_left").location.getY() == barrierY + 16, 3);
		game.until("the boss rises", () -> boss.location.getY() < -20, 8);
		game.until("the boss comes down again", () -> boss.location.getY() > 0, 5);
		for (int i = 0; i < 30 && get(() -> find("boss") != null); i++) {
			float x = get(() -> boss.location.getX());
			moveTo(x - 11, 8);
			game.run(() -> player().scale.set(1, 1));
			game.press(Keys.S);
			game.frames(40);
		}
		assertNull(get(() -> find("boss")));
		game.until("the credits", () -> Engine.getCurrentScene() instanceof CreditsScene, 10);
		DrawableObject credits = get(() -> find("credits"));
		assertEquals(0, get(() -> Engine.mainCamera.location.getX()), 0.01f);
		float startY = get(() -> credits.location.getY());
		game.frames(120);
		assertTrue(get(() -> credits.location.getY()) < startY, "the credits scroll up");
		game.press(Keys.ENTER);
		game.frames(30);
		assertTrue(get(() -> Engine.getCurrentScene() instanceof CreditsScene), "Enter before the end is ignored");
		game.until("the scroll ends", () -> credits.location.getY() == -credits.graphics.getHeight() / 2, 45);
		game.press(Keys.ENTER);
		game.until("back to the title", () -> Engine.getCurrentScene() instanceof TitleScene, 5);
		assertNull(get(() -> find("credits")), "the credits stay with their scene");
	}

	@Test
	@Order(16)
	void allowResetReturnsToTheTitle() throws Exception {
		pressUntilGameplay(() -> {
			Gdx.input.getInputProcessor().keyDown(Keys.ENTER);
			Gdx.input.getInputProcessor().keyUp(Keys.ENTER);
		});
		game.press(Keys.R);
		game.until("back to the title", () -> Engine.getCurrentScene() instanceof TitleScene, 5);
	}

	@Test
	@Order(17)
	void f12SavesAScreenshot() throws Exception {
		File home = new File(System.getProperty("user.home"));
		Set<String> before = new HashSet<>(Arrays.asList(home.list()));
		game.press(Keys.F12);
		game.frames(5);
		File shot = null;
		for (String name : home.list()) {
			if (!before.contains(name) && name.startsWith("demonshymn_") && name.endsWith(".png")) shot = new File(home, name);
		}
		assertNotNull(shot, "a screenshot in the home folder");
		assertTrue(shot.length() > 0);
		shot.delete();
	}

	@Test
	@Order(18)
	void escapeQuits() throws Exception {
		game.until("the title is ready", () -> find("logo") instanceof LogoScreen, 10);
		game.frames(30);
		game.tap(Keys.ESCAPE);
		assertTrue(game.exited(10), "the program ended");
	}
}
