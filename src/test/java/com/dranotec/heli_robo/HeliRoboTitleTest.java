package com.dranotec.heli_robo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.dranotec.GameHarness;
import com.dranotec.core.Engine;
import com.dranotec.core.InputManager;
import com.dranotec.core.TextLabel;
import com.dranotec.demonshymn.StudioLogoScene;

/** HeliRobo's start: splash, title level, notice, control-type choice and flying with each input, the start switch. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HeliRoboTitleTest {
	static HeliPlay play;
	static GameHarness h;

	@BeforeAll
	static void start() throws InterruptedException {
		play = HeliPlay.start();
		h = play.h;
	}

	@AfterAll
	static void stop() throws InterruptedException {
		h.stop();
	}

	static String text() {
		return ((TextLabel) HeliPlay.player().findEmbedded("text")).getText();
	}

	static boolean textShown() {
		return !HeliPlay.player().findEmbedded("text").invisible;
	}

	/** A fresh title, as the program builds it after the splash. */
	static void title() throws InterruptedException {
		h.run(() -> Engine.setScene(new TitleScene()));
		play.awaitTitle();
	}

	@Test
	@Order(1)
	void studioSplashThenTitle() throws InterruptedException {
		h.until("the studio splash", () -> Engine.stage.find("utglogo") != null, 20);
		play.awaitTitle();
		assertTrue(StudioLogoScene.logoReady);
		assertEquals(null, Engine.stage.find("utglogo"));
	}

	@Test
	@Order(2)
	void titleLevelWithTheRobot() throws InterruptedException {
		play.awaitTitle();
		assertTrue(h.get(() -> Engine.stage.find("ground") != null && Engine.stage.find("title_save") != null
				&& HeliPlay.player().findEmbedded("text") != null && !textShown()));
	}

	@Test
	@Order(3)
	void noticeThenKeyboardChoice() throws InterruptedException {
		play.chooseControl(-600);
		h.until("keyboard mode", () -> HeliPlay.dialog(DialogYesNo.class) == null && LevelLoader.inputType == InputType.KEYBOARD, 10);
		h.until("the tutorial text after the save meter", HeliRoboTitleTest::textShown, 15);
		assertEquals("Use up arrow to fly.", h.get(HeliRoboTitleTest::text));
	}

	@Test
	@Order(4)
	void keyboardFlyAndSteer() throws InterruptedException {
		play.launch();
		float y = h.get(() -> HeliPlay.player().location.getY());
		float angle = h.get(() -> HeliPlay.player().rotation.getValue());
		h.run(() -> Gdx.input.getInputProcessor().keyDown(Keys.UP));
		h.until("up lifts the robot", () -> HeliPlay.player().location.getY() < y - 50, 5);
		float x = h.get(() -> HeliPlay.player().location.getX());
		h.run(() -> Gdx.input.getInputProcessor().keyDown(Keys.RIGHT));
		h.until("right steers the robot", () -> HeliPlay.player().location.getX() > x + 200, 5);
		assertTrue(h.get(() -> HeliPlay.player().rotation.getValue()) != angle, "the robot tilts");
		h.run(() -> Gdx.input.getInputProcessor().keyUp(Keys.RIGHT));
		h.run(() -> Gdx.input.getInputProcessor().keyUp(Keys.UP));
		h.run(() -> {
			// the robot may have flown into the area already (it is gone then, the tip shown)
			if (Engine.stage.find("text_change_area_1") != null) {
				HeliPlay.player().location.set(Engine.stage.find("text_change_area_1").location.getX(), HeliPlay.player().location.getY());
			}
		});
		h.until("the steering tip in the first tutorial area", () -> text().startsWith("Use left/right arrows"), 5);
	}

	@Test
	@Order(5)
	void controllerChoiceAndFlight() throws InterruptedException {
		title();
		play.chooseControl(0);
		h.until("the controller warning", () -> HeliPlay.dialog(DialogOk.class) != null, 10);
		h.press(Keys.ENTER);
		h.until("controller mode", () -> HeliPlay.dialog(DialogOk.class) == null && LevelLoader.inputType == InputType.CONTROLLER, 10);
		assertEquals("Use R2 to fly.", h.get(HeliRoboTitleTest::text));
		h.run(() -> InputManager.onControllerConnected("Wireless Controller", 0));
		h.until("the robot saved at the checkpoint", () -> HeliPlay.player().frozen, 15);
		float y = h.get(() -> HeliPlay.player().location.getY());
		h.run(() -> InputManager.pressControllerButton(0, "r2"));
		h.until("R2 lifts the robot", () -> HeliPlay.player().location.getY() < y - 50, 5);
		float x = h.get(() -> HeliPlay.player().location.getX());
		h.run(() -> InputManager.setControllerAxis(0, "stick_l_x", 1f));
		h.until("the stick steers the robot", () -> HeliPlay.player().location.getX() > x + 50, 5);
		h.run(() -> InputManager.setControllerAxis(0, "stick_l_x", 0f));
		h.run(() -> InputManager.releaseControllerButton(0, "r2"));
		h.run(() -> InputManager.pressControllerButton(0, "l2"));
		h.frames(5);
		assertEquals(DoorState.OPEN, h.get(() -> HeliPlay.player().armState), "L2 opens the arms");
		h.run(() -> InputManager.releaseControllerButton(0, "l2"));
	}

	@Test
	@Order(6)
	void mouseChoiceAndFlight() throws InterruptedException {
		title();
		play.chooseControl(600);
		h.until("the hide-mouse question", () -> HeliPlay.dialog(com.dranotec.demonshymn.DialogYesNo.class) != null, 10);
		h.press(Keys.ESCAPE);
		h.until("mouse mode", () -> LevelLoader.inputType == InputType.MOUSE, 10);
		assertEquals("Click and hold above your robot to fly up.", h.get(HeliRoboTitleTest::text));
		h.until("the robot saved at the checkpoint", () -> HeliPlay.player().frozen, 15);
		float y = h.get(() -> HeliPlay.player().location.getY());
		float x = h.get(() -> HeliPlay.player().location.getX());
		play.mouseDown(x, y - 300);
		h.until("holding above the robot lifts it", () -> HeliPlay.player().location.getY() < y - 50, 5);
		play.mouseUp(x, y - 300);
	}

	@Test
	@Order(7)
	void touchChoice() throws InterruptedException {
		title();
		play.chooseControl(600);
		h.until("the hide-mouse question", () -> HeliPlay.dialog(com.dranotec.demonshymn.DialogYesNo.class) != null, 10);
		h.press(Keys.ENTER);
		h.until("touch mode", () -> LevelLoader.inputType == InputType.TOUCH, 10);
		assertEquals("Tap + hold above your robot to fly up.", h.get(HeliRoboTitleTest::text));
	}

	@Test
	@Order(8)
	void escOnTheNoticeClosesItWithoutQuitting() throws InterruptedException {
		title();
		h.press(Keys.ESCAPE);
		h.until("the control-type choice after the notice", () -> HeliPlay.dialog(DialogYesNo.class) != null, 10);
		assertFalse(h.exited(0), "the program still runs");
	}

	@Test
	@Order(9)
	void startSwitchStartsLevel0() throws InterruptedException {
		title();
		play.keyboardLevel0();
		assertEquals("dat/lvl/level0", GameplayScene.levelName);
	}
}
