package com.dranotec.princess;

import static com.dranotec.princess.Play.attack;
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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.badlogic.gdx.Input.Keys;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Engine;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.TextLabel;
import com.dranotec.princess.boss.BatEnemy;
import com.dranotec.princess.boss.PrincessBoss2;

/**
 * Colorado John's end: the keypad-9 skip, the shutters, the princess cutscene, the boss fight with her vines and
 * bats, the victory door, the princess room, the credits and back to the title.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ColoradoJohnBossTest {

	static final float ARENA_MIN = 2300 + 3800;
	static final float ARENA_MAX = 2300 + 6400;

	@BeforeAll
	static void start() throws Exception {
		Play.start();
		Play.startTheGame();
	}

	@AfterAll
	static void stop() throws Exception {
		game.stop();
	}

	static PrincessBoss2 boss() {
		return (PrincessBoss2)find("princess_boss");
	}

	static boolean inCutscene() {
		try {
			java.lang.reflect.Field f = PlayerActor.class.getDeclaredField("inCutscene");
			f.setAccessible(true);
			return f.getBoolean(player());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	@Order(1)
	void nineSkipsToBeforeTheBoss() throws Exception {
		game.press(Keys.NUM_9);
		assertEquals(on(() -> find("skip_before_boss").location.getX()), on(() -> player().location.getX()));
	}

	@Test
	@Order(2)
	void shuttersCloseBehindThePlayerAndTheCutsceneRuns() throws Exception {
		holdUntil(Keys.RIGHT, "the first shutter", () -> find("shutter") != null, 5);
		assertNotNull(on(() -> SoundPlayer.find("suspicious_bgm")), "the suspicious music plays");
		float shutterX = on(() -> find("shutter").location.getX());
		assertTrue(on(() -> player().location.getX()) > shutterX, "the shutter drops behind the player");
		game.until("the shutter down", () -> find("shutter").location.getY() > find("shutter_spawn_0").location.getY() + 250, 3);
		holdUntil(Keys.RIGHT, "the cutscene", () -> inCutscene(), 8);
		float x = on(() -> player().location.getX());
		game.frames(60);
		assertTrue(on(() -> player().location.getX()) > x + 300, "the cutscene runs the player to the princess");
		game.until("the princess comes and the screen dims", () -> find("princess_cutscene_bg") != null && find("princess").scale.getX() < 0, 10);
		game.until("the princess turns into the boss", () -> find("princess") == null && boss() != null, 10);
		assertNotNull(on(() -> SoundPlayer.find("boss_bgm")), "the boss music plays");
		float camera = on(() -> Engine.mainCamera.location.getX());
		assertTrue(camera >= ARENA_MIN + 960 - 1 && camera <= ARENA_MAX - 960 + 1, "the camera is locked on the arena");
	}

	@Test
	@Order(3)
	void bossFightsWithVinesAndBatsAndTakesHits() throws Exception {
		game.until("the fight", () -> boss() != null && !inCutscene(), 15);
		float hp = on(() -> boss().health.getValue());
		boolean vines = false;
		boolean bats = false;
		boolean vineHurts = false;
		long end = System.currentTimeMillis() + 150000;
		while (!(vines && bats && on(() -> boss().health.getValue()) < hp - 2) && System.currentTimeMillis() < end) {
			vines |= on(() -> {
				for (Object o : Engine.stage.getLayers()) {
					for (Object c : ((DrawableObject)o).getEmbeddedList()) {
						if (((DrawableObject)c).name.startsWith("vine") && ((DrawableObject)c).findEmbedded("vine_attack") != null) {
							return true;
						}
					}
				}
				return false;
			});
			bats |= on(() -> {
				for (Object o : Engine.stage.findLayer(100f).getEmbeddedList()) {
					if (o instanceof BatEnemy) {
						return true;
					}
				}
				return false;
			});
			if (on(() -> boss().health.getValue()) >= hp - 2) {
				attack("princess_boss");
			} else {
				// hurt enough: she must live on until her bats come (20 s into the fight at the earliest)
				game.run(() -> player().health.setValue(5));
				game.frames(10);
			}
		}
		assertTrue(vines, "vines rise from the ground");
		assertTrue(bats, "she calls bats");
		assertTrue(on(() -> boss().health.getValue()) < hp - 2, "the player's attacks hurt her");
		assertNotNull(on(() -> boss()), "she is not beaten yet");
	}

	@Test
	@Order(4)
	void nineEndsTheFightAndTheVictoryDoorOpens() throws Exception {
		assertTrue(on(() -> find("victory_door").invisible));
		assertNotNull(on(() -> find("victory_blocker")));
		game.press(Keys.NUM_9);
		assertEquals(0f, on(() -> boss().health.getValue()));
		game.until("her end", () -> boss() == null, 10);
		assertFalse(on(() -> find("victory_door").invisible), "the door shows");
		assertNull(on(() -> find("victory_blocker")), "the way to the door is free");
	}

	@Test
	@Order(5)
	void theDoorLeadsToThePrincessRoomWithTheHud() throws Exception {
		game.run(() -> {
			player().health.setValue(3);
			Event.dispatch(new Event(player(), EventType.GAME, "update_hp", false));
		});
		PlayerActor before = on(() -> player());
		holdUntil(Keys.RIGHT, "the princess room", () -> "dat/lvl/princess_room".equals(GameplayScene.levelName), 15);
		game.until("the room", () -> find("player") != null && find("princess") != null && find("transition") == null, 10);
		assertTrue(on(() -> player() != before), "a new player in the room");
		assertTrue(before.health.getValue() < 5);
		assertEquals(before.health.getValue(), on(() -> player().health.getValue()), "the HP is kept");
		assertEquals((int)before.health.getValue(), (int)on(() -> fullHearts()), "and so is the HUD");
	}

	@Test
	@Order(6)
	void theEndingRunsIntoTheCreditsAndEnterGoesToTheTitle() throws Exception {
		game.until("the ending", () -> inCutscene(), 5);
		game.until("the credits", () -> Engine.getCurrentScene() instanceof CreditsScene && find("transition") == null, 30);
		assertNull(on(() -> find("hud")), "no HUD on the credits");
		assertTrue(on(() -> ((TextLabel)find("subtext")).getText()).contains("silent placeholders"), "the sound credits");
		game.press(Keys.ENTER);
		game.until("the title", () -> Engine.getCurrentScene() instanceof TitleScene && find("transition") == null, 15);
		game.until("press enter", () -> !find("press_enter").invisible, 40);
	}

	@Test
	@Order(7)
	void escapeOnTheTitleQuits() throws Exception {
		game.tap(Keys.ESCAPE);
		assertTrue(game.exited(10), "the program ended");
	}
}
