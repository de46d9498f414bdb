package com.dranotec.heli_robo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.dranotec.GameHarness;
import com.dranotec.core.DataFiles;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Engine;
import com.dranotec.core.TextLabel;
import com.dranotec.heli_robo.enemy.ZapBot;
import com.dranotec.heli_robo.objects.Bomb;

/** HeliRobo's level0 (keyboard control): checkpoints, objects, enemies, pause, the end of the demo, screenshot, quit. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HeliRoboLevelTest {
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

	static DrawableObject find(String name) {
		return Engine.stage.find(name);
	}

	static float[] find0(String name) throws InterruptedException {
		return h.get(() -> find(name).location.getPosition());
	}

	static float hp() {
		return p().health.getValue();
	}

	/** Drops the robot onto an object of the level from the given height above it. */
	static void dropOnto(String name, float height, float speed) throws InterruptedException {
		float[] at = find0(name);
		play.teleport(at[0], at[1] - height);
		h.run(() -> p().location.velocity.setXY(0, speed));
	}

	@Test
	@Order(2)
	void checkpointSaveMeter() throws InterruptedException {
		h.until("the save meter at the start checkpoint", () -> find("save_meter") != null, 15);
		h.until("the meter filled", () -> find("save_meter").findEmbedded("fill").scale.getX() >= 1, 5);
		h.until("the robot saved", () -> p().frozen, 5);
		float[] at = h.get(() -> p().location.getPosition());
		assertEquals(0, at[0], 1);
		assertEquals(200, at[1], 10);
		play.launch();
	}

	@Test
	@Order(1)
	void shutterClosesBehindTheStart() throws InterruptedException {
		assertTrue(h.get(() -> find("shutter_1").location.getY()) < 0, "the shutter starts open");
		h.until("the shutter's dust when it has closed", () -> find("sparkle_psys") != null, 10);
		assertEquals(208, h.get(() -> find("shutter_1").location.getY()));
	}

	@Test
	@Order(3)
	void coinCollected() throws InterruptedException {
		int coins = h.get(() -> Engine.stage.findObjectsByName("coin").size());
		dropOnto("coin_1", 100, 300);
		h.until("the coin collected", () -> find("coin_1") == null, 3);
		assertEquals(coins - 1, h.get(() -> Engine.stage.findObjectsByName("coin").size()));
	}

	@Test
	@Order(4)
	void heartCollected() throws InterruptedException {
		dropOnto("heart_1", 100, 300);
		h.until("the heart collected", () -> find("heart_1") == null, 3);
	}

	@Test
	@Order(5)
	void spikesHurtAndThrowUp() throws InterruptedException {
		float before = h.get(HeliRoboLevelTest::hp);
		dropOnto("spikes_1", 150, 300);
		h.until("the spikes hurt and throw the robot up", () -> hp() < before && p().location.velocity.getY() < -1000, 3);
	}

	@Test
	@Order(6)
	void electrapShocks() throws InterruptedException {
		float before = h.get(HeliRoboLevelTest::hp);
		dropOnto("electrap_1", 150, 300);
		h.until("the electric trap hurts and throws the robot back", () -> hp() <= before - 2 && p().location.velocity.getY() < 0, 3);
	}

	@Test
	@Order(7)
	void rockPushedByTheRobot() throws InterruptedException {
		float rockX = h.get(() -> find("rock_1").location.getX());
		play.teleport(rockX - 90, h.get(() -> find("rock_1").location.getY()));
		h.hold(Keys.RIGHT, 60);
		assertTrue(h.get(() -> find("rock_1").location.getX()) > rockX, "the robot pushes the rock");
	}

	@Test
	@Order(9)
	void keyboardGrabAndCarry() throws InterruptedException {
		for (int tries = 0; tries < 3 && !h.get(() -> find("box_1").hasTag("grabbed")); tries++) {
			play.teleport(find0("box_1")[0], find0("box_1")[1] - 170);
			h.run(() -> Gdx.input.getInputProcessor().keyDown(Keys.SPACE));
			h.until("arms open", () -> p().armState == DoorState.OPEN, 2);
			h.until("the robot's hands down beside the box", () -> p().location.getY() > find("box_1").location.getY() - 70, 5);
			h.run(() -> Gdx.input.getInputProcessor().keyUp(Keys.SPACE));
			h.frames(30);
		}
		assertTrue(h.get(() -> find("box_1").hasTag("grabbed") && p().armState == DoorState.CLOSED), "the arms close on the box");
		float y = h.get(() -> find("box_1").location.getY());
		h.run(() -> Gdx.input.getInputProcessor().keyDown(Keys.UP));
		h.until("the robot carries the box up", () -> find("box_1").location.getY() < y - 50 && find("box_1").hasTag("grabbed"), 5);
		h.run(() -> Gdx.input.getInputProcessor().keyUp(Keys.UP));
		h.run(() -> Gdx.input.getInputProcessor().keyDown(Keys.SPACE));
		h.until("the box let go", () -> !find("box_1").hasTag("grabbed"), 3);
		h.run(() -> Gdx.input.getInputProcessor().keyUp(Keys.SPACE));
	}

	@Test
	@Order(10)
	void deathRespawnsAtTheLastCheckpoint() throws InterruptedException {
		dropOnto("save_mid", 250, 0);
		h.until("saved at the mid checkpoint", () -> p().frozen, 10);
		HeliRobotPlayer dead = h.get(HeliRoboLevelTest::p);
		h.press(Keys.K);
		h.until("a new robot", () -> p() != dead && p() != null, 5);
		assertTrue(h.get(() -> dead.isDead() && p().frozen && p().health.getValue() == p().health.getMax()));
		assertEquals(1650, h.get(() -> p().location.getX()), 1);
		assertNotNull(h.get(() -> find("ground")));
		dropOnto("save_start", 250, 0);
		h.until("saved at the start checkpoint again", () -> p().frozen, 10);
		HeliRobotPlayer second = h.get(HeliRoboLevelTest::p);
		h.press(Keys.K);
		h.until("another robot", () -> p() != second && p() != null, 5);
		assertEquals(0, h.get(() -> p().location.getX()), 1, "the robot comes back at the newer save, not the later placed one");
		play.launch();
	}

	@Test
	@Order(11)
	void switchOpensTheGate() throws InterruptedException {
		assertEquals(-64, h.get(() -> find("gate_0").findEmbedded("top_l").location.getX()), 0.5);
		dropOnto("gate_switch", 150, 300);
		h.until("the gate opened", () -> find("gate_0").findEmbedded("top_l").location.getX() <= -191, 10);
	}

	@Test
	@Order(12)
	void spawnerRaisesABox() throws InterruptedException {
		play.teleport(2800, -100);
		h.until("a box risen from the spawner", () -> find("box") != null && find("box").isEnabled
				&& find("box").location.getY() < find("box_spawner").location.getY(), 10);
		// a spawner of a kind the game does not make raises nothing, and the game goes on
		h.run(() -> Engine.stage.add((DrawableObject) DataFiles.objectCache.loadObject("<Spawner> to_spawn crate base <Actor> "
				+ "base <DrawableObject> location <Location> x 2700 y 304 z 50 </Location> base <BoltObject> "
				+ "link_object dat/object/spawner name crate_spawner </BoltObject> </DrawableObject> </Actor> </Spawner>")));
		h.frames(30);
		assertNotNull(h.get(() -> find("crate_spawner")));
	}

	@Test
	@Order(13)
	void bombCountsDownAndExplodes() throws InterruptedException {
		play.teleport(3400, -100);
		h.until("a bomb from the spawner", () -> find("bomb") != null && find("bomb").isEnabled, 10);
		Bomb bomb = (Bomb) h.get(() -> find("bomb"));
		play.teleport(3400, 50);
		h.hold(Keys.SPACE, 60);
		h.until("the bomb grabbed", () -> bomb.hasTag("grabbed"), 5);
		h.until("the countdown running", () -> !bomb.findEmbedded("digit1").graphics.currentSprite.name.equals("0"), 3);
		float before = h.get(HeliRoboLevelTest::hp);
		h.until("the explosion", bomb::isDead, 30);
		h.until("the robot hurt by the explosion", () -> hp() <= before - 6, 2);
	}

	@Test
	@Order(14)
	void pushBotWalksAndHurts() throws InterruptedException {
		play.teleport(3900, -300);
		h.until("a pushbot from the spawner", () -> find("pushbot") != null && find("pushbot").isEnabled, 10);
		float x = h.get(() -> find("pushbot").location.getX());
		h.frames(30);
		assertTrue(h.get(() -> find("pushbot").location.getX()) != x, "the pushbot walks");
		float before = h.get(HeliRoboLevelTest::hp);
		h.run(() -> p().location.set(find("pushbot").location.getX(), find("pushbot").location.getY()));
		h.until("the pushbot hurts the robot", () -> hp() < before, 3);
	}

	@Test
	@Order(15)
	void missileBotFiresAMissile() throws InterruptedException {
		play.teleport(5000, -200);
		h.until("a missilebot from the spawner, walking on the ground (ready to fire)", () -> {
			p().location.set(5000, -200);
			DrawableObject bot = find("missilebot");
			return bot != null && bot.isEnabled && bot.location.velocity.getX() != 0
					&& Math.abs(bot.location.getX() - find("missilebot_spawner").location.getX()) > 120;
		}, 20);
		h.until("a missile at the robot above the missilebot", () -> {
			p().location.set(find("missilebot").location.getX(), find("missilebot").location.getY() - 300);
			p().location.velocity.setXY(0, 0);
			return find("missile") != null;
		}, 5);
		float before = h.get(HeliRoboLevelTest::hp);
		h.until("the missile hits", () -> hp() <= before - 3 || find("missile") == null, 10);
	}

	@Test
	@Order(16)
	void zapBotHurtsTheRobot() throws InterruptedException {
		ZapBot zap = (ZapBot) h.get(() -> find("zapbot_1"));
		float before = h.get(HeliRoboLevelTest::hp);
		play.teleport(zap.location.getX(), zap.location.getY());
		h.until("the zapbot hurts the robot", () -> hp() < before, 3);
	}

	@Test
	@Order(17)
	void enterPausesAndResumes() throws InterruptedException {
		play.teleport(2200, 0);
		h.press(Keys.ENTER);
		assertNotNull(h.get(() -> find("paused")));
		float y = h.get(() -> p().location.getY());
		h.frames(30);
		assertEquals(y, h.get(() -> p().location.getY()), "nothing moves while paused");
		h.press(Keys.ENTER);
		assertEquals(null, h.get(() -> find("paused")));
		h.frames(30);
		assertTrue(h.get(() -> p().location.getY()) != y, "the game goes on");
	}

	@Test
	@Order(18)
	void bigSwitchShowsTheEndOfTheDemo() throws InterruptedException {
		play.teleport(2528, 300);
		h.until("the end-of-demo dialog", () -> HeliPlay.dialog(DialogOk.class) != null, 10);
		DialogOk end = h.get(() -> HeliPlay.dialog(DialogOk.class));
		assertTrue(h.get(() -> ((TextLabel) end.findEmbedded("dialog_contents").findEmbedded("text"))
				.getText().startsWith("Congratulations, you've reached the end of the demo!")));
		h.press(Keys.ENTER);
		h.until("the dialog closed", () -> Engine.stage.findObjectsByName("dialog").isEmpty(), 5);
	}

	@Test
	@Order(19)
	void f12SavesAScreenshot() throws InterruptedException {
		File home = new File(System.getProperty("user.home"));
		File[] before = home.listFiles((d, n) -> n.startsWith("heli_robo_") && n.endsWith(".png"));
		h.press(Keys.F12);
		h.until("the screenshot text", () -> find("screenshot_taken_text") != null, 3);
		File[] after = home.listFiles((d, n) -> n.startsWith("heli_robo_") && n.endsWith(".png"));
		assertTrue(after.length > before.length, "a screenshot file in the home folder");
		for (File f : after) {
			if (!java.util.Arrays.asList(before).contains(f)) {
				f.delete();
			}
		}
	}

	@Test
	@Order(20)
	void escQuits() throws InterruptedException {
		h.tap(Keys.ESCAPE);
		assertTrue(h.exited(10), "Esc ends the program");
	}
}
