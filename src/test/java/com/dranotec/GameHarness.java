package com.dranotec;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;

/**
 * Runs one program's own ApplicationListener in a real LWJGL window (under Xvfb), the way its start class does, and
 * lets a test act between frames on the game thread: press keys through the engine's input processor, read state,
 * wait for a condition. One program per test JVM (surefire forks a JVM per test class).
 */
public final class GameHarness implements ApplicationListener {

	private final ApplicationListener game;
	private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private final ConcurrentLinkedQueue<BooleanSupplier> watches = new ConcurrentLinkedQueue<>();
	private final CountDownLatch created = new CountDownLatch(1);
	private final CountDownLatch disposed = new CountDownLatch(1);
	private volatile long frames;
	private volatile Throwable failure;
	private LwjglApplication app;

	private GameHarness(ApplicationListener game) {
		this.game = game;
	}

	/**
	 * Starts the listener in a 960x540 window, as the programs' start classes do, from the shipped settings
	 * (the settings.dat that an earlier run wrote into the working folder is removed first).
	 */
	public static GameHarness start(ApplicationListener game, String title) throws InterruptedException {
		new File("settings.dat").delete();
		GameHarness harness = new GameHarness(game);
		LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
		config.title = title;
		config.width = 960;
		config.height = 540;
		config.forceExit = false;
		harness.app = new LwjglApplication(harness, config);
		if (!harness.created.await(60, TimeUnit.SECONDS)) {
			fail("the program did not start");
		}
		harness.check();
		return harness;
	}

	@Override
	public void create() {
		try {
			game.create();
		} catch (Throwable t) {
			failure = t;
		}
		created.countDown();
	}

	@Override
	public void render() {
		try {
			game.render();
		} catch (Throwable t) {
			failure = t;
		}
		frames++;
		Runnable task;
		while ((task = tasks.poll()) != null) {
			task.run();
		}
		watches.removeIf(BooleanSupplier::getAsBoolean);
	}

	@Override
	public void resize(int width, int height) {
		game.resize(width, height);
	}

	@Override
	public void pause() {
		game.pause();
	}

	@Override
	public void resume() {
		game.resume();
	}

	@Override
	public void dispose() {
		try {
			game.dispose();
		} finally {
			disposed.countDown();
		}
	}

	private void check() {
		if (failure != null) {
			throw new AssertionError("the program failed", failure);
		}
	}

	/** Evaluates on the game thread, after a frame. */
	public <T> T get(Callable<T> action) throws InterruptedException {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> error = new AtomicReference<>();
		CountDownLatch done = new CountDownLatch(1);
		tasks.add(() -> {
			try {
				result.set(action.call());
			} catch (Throwable t) {
				error.set(t);
			}
			done.countDown();
		});
		if (!done.await(30, TimeUnit.SECONDS)) {
			check();
			fail("the game thread did not run the action");
		}
		if (error.get() != null) {
			throw new AssertionError(error.get());
		}
		check();
		return result.get();
	}

	/** Checks on the game thread after every frame (for what lasts less than a test's round trip) until it holds. */
	public void watch(BooleanSupplier condition) {
		watches.add(condition);
	}

	/** Runs on the game thread, after a frame. */
	public void run(Runnable action) throws InterruptedException {
		get(() -> {
			action.run();
			return null;
		});
	}

	/** Waits until the game has drawn n more frames. */
	public void frames(int n) throws InterruptedException {
		long target = frames + n;
		long end = System.currentTimeMillis() + 60000;
		while (frames < target && System.currentTimeMillis() < end) {
			check();
			Thread.sleep(5);
		}
		check();
	}

	/** Waits (checking once a frame on the game thread) until the condition holds. */
	public void until(String what, BooleanSupplier condition, float seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + (long)(seconds * 1000);
		while (System.currentTimeMillis() < end) {
			if (get(condition::getAsBoolean)) {
				return;
			}
			frames(1);
		}
		fail("timed out waiting for: " + what);
	}

	/**
	 * Key down on one frame and up on the next, through the input processor the engine installed, with no frame
	 * waited for after it (the key may end the program).
	 */
	public void tap(int key) throws InterruptedException {
		run(() -> Gdx.input.getInputProcessor().keyDown(key));
		frames(2);
		run(() -> Gdx.input.getInputProcessor().keyUp(key));
	}

	/** A tap, and two frames for the game to take it. */
	public void press(int key) throws InterruptedException {
		tap(key);
		frames(2);
	}

	/** Holds a key down for the given number of frames. */
	public void hold(int key, int frameCount) throws InterruptedException {
		run(() -> Gdx.input.getInputProcessor().keyDown(key));
		frames(frameCount);
		run(() -> Gdx.input.getInputProcessor().keyUp(key));
		frames(2);
	}

	/** True once the program has shut itself down (its listener disposed). */
	public boolean exited(float seconds) throws InterruptedException {
		return disposed.await((long)(seconds * 1000), TimeUnit.MILLISECONDS);
	}

	/** Ends the program if it still runs. */
	public void stop() throws InterruptedException {
		if (disposed.getCount() > 0) {
			app.exit();
			disposed.await(30, TimeUnit.SECONDS);
		}
	}
}
