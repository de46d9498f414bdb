package com.dranotec.heli_robo;

import java.util.ArrayList;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.dranotec.GameHarness;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Engine;
import com.dranotec.demonshymn.Dialog;
import com.dranotec.engine.Platform;

/** Drives HeliRobo (GameApp) as a player does, through its own classes: start, dialogs, control choice, level. */
final class HeliPlay {
	final GameHarness h;

	private HeliPlay(GameHarness h) {
		this.h = h;
	}

	/** Starts the program as Main does; the update check goes to a closed port (no update dialog). */
	static HeliPlay start() throws InterruptedException {
		Engine.platform = Platform.DESKTOP;
		Engine.args = new ArrayList<String>();
		HeliPlay p = new HeliPlay(GameHarness.start(new GameApp(), "Atmocopter"));
		p.h.run(() -> Engine.settings.setAttribute("update_service_url", "http://127.0.0.1:9/update"));
		return p;
	}

	static HeliRobotPlayer player() {
		return (HeliRobotPlayer) Engine.stage.find("player");
	}

	static String scene() {
		return Engine.getCurrentScene() == null ? "" : Engine.getCurrentScene().name;
	}

	/** The open dialog of the given class, once it has scaled in and takes input; null if there is none. */
	static <T extends Dialog> T dialog(Class<T> type) {
		for (Object o : Engine.stage.findObjectsByName("dialog")) {
			if (type.isInstance(o)) {
				DrawableObject d = (DrawableObject) o;
				DrawableObject contents = d.findEmbedded("dialog_contents");
				if (d.color.alpha >= 1 && contents != null && !d.invisible
						&& (contents.scale.tween == null || !contents.scale.tween.isRunning())) {
					return type.cast(o);
				}
			}
		}
		return null;
	}

	/** Waits for the title built by a TitleScene: the title level with the robot, and the demo notice. */
	void awaitTitle() throws InterruptedException {
		h.until("the title with its level and the notice", () -> scene().equals("SceneTitle") && player() != null
				&& Engine.stage.find("start_switch") != null && dialog(DialogOk.class) != null, 60);
	}

	/** Clicks with the left mouse button at a point given in the 1920x1080 design space (screen centre = 0,0). */
	void click(float x, float y) throws InterruptedException {
		int sx = Math.round(Gdx.graphics.getWidth() / 2f + x * Gdx.graphics.getWidth() / 1920f);
		int sy = Math.round(Gdx.graphics.getHeight() / 2f + y * Gdx.graphics.getHeight() / 1080f);
		h.run(() -> Gdx.input.getInputProcessor().mouseMoved(sx, sy));
		h.frames(2);
		h.run(() -> Gdx.input.getInputProcessor().touchDown(sx, sy, 0, 0));
		h.frames(2);
		h.run(() -> Gdx.input.getInputProcessor().touchUp(sx, sy, 0, 0));
		h.frames(2);
	}

	private void mouse(float worldX, float worldY, boolean down) throws InterruptedException {
		h.run(() -> {
			com.dranotec.core.Stage cam = Engine.mainCamera;
			int sx = Math.round((worldX - cam.location.getX()) * Gdx.graphics.getWidth() / cam.getScaledWidth() + Gdx.graphics.getWidth() / 2f);
			int sy = Math.round((worldY - cam.location.getY()) * Gdx.graphics.getHeight() / cam.getScaledHeight() + Gdx.graphics.getHeight() / 2f);
			if (down) {
				Gdx.input.getInputProcessor().mouseMoved(sx, sy);
				Gdx.input.getInputProcessor().touchDown(sx, sy, 0, 0);
			} else {
				Gdx.input.getInputProcessor().touchUp(sx, sy, 0, 0);
			}
		});
		h.frames(2);
	}

	/** Presses the left mouse button over a point of the game world (main camera). */
	void mouseDown(float worldX, float worldY) throws InterruptedException {
		mouse(worldX, worldY, true);
	}

	void mouseUp(float worldX, float worldY) throws InterruptedException {
		mouse(worldX, worldY, false);
	}

	/** Enter on the notice, then a click on one of the control-select buttons (-600 keyboard, 0 controller, 600 mouse). */
	void chooseControl(float buttonX) throws InterruptedException {
		awaitTitle();
		h.press(Keys.ENTER);
		h.until("the control-type choice", () -> dialog(DialogYesNo.class) != null, 10);
		click(buttonX, 0);
	}

	/** Keyboard control, then the level: the robot lands on the title's start switch. */
	void keyboardLevel0() throws InterruptedException {
		chooseControl(-600);
		launch();
		h.run(() -> {
			float[] at = Engine.stage.find("start_switch").location.getPosition();
			player().location.set(at[0], at[1] - 150);
		});
		awaitLevel0();
	}

	void awaitLevel0() throws InterruptedException {
		h.until("level0", () -> scene().equals("SceneGameplay") && player() != null && Engine.stage.find("gate_0") != null, 30);
	}

	/** Waits until the robot stands saved (frozen) at a checkpoint, then launches it with the up key. */
	void launch() throws InterruptedException {
		h.until("the robot saved at the checkpoint", () -> player().frozen, 15);
		h.hold(Keys.UP, 10);
		h.until("the robot launched", () -> !player().frozen, 5);
	}

	/** Puts the robot, healed, at a place of the level, at rest (launching it first if it stands saved at a checkpoint). */
	void teleport(float x, float y) throws InterruptedException {
		if (h.get(() -> player().frozen)) {
			launch();
		}
		h.run(() -> {
			player().location.set(x, y);
			player().location.velocity.setXY(0, 0);
			player().health.setValue(player().health.getMax());
		});
	}
}
