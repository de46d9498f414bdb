/*
 * Base for a scene that owns an EntityManager of layers and a list of asset paths. The constructor
 * registers the screen for eight event types. initialize loads the listed assets and then either
 * calls start or refreshes the layers. dispose clears the layers, deregisters and unloads the same
 * paths. start and stop are guarded by the running flag and call the subclass hooks onStart and
 * onStop. Each frame, step updates the layers and draw clears the viewport and renders the draw
 * list; both report their timing to an object named fps_counter if the layers hold one.
 */
package com.dranotec.engine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

import java.util.ArrayList;
import java.util.List;

public abstract class Screen extends BoltObject {

	public static boolean enabled = true;

	private ManagedTexture transition;

	/* INSTANCE VARIABLES */

	private boolean clearScreen;

	private int frameCount;

	private boolean running;
	private boolean loaded;

	public boolean transitioning;
	public boolean visible;
	public boolean startImmediately;
	public boolean updatable;

	private boolean profiling;

	private static long lastFrameNanos;

	// background clear color
	public AnimatedColor clearColor;
	public EntityManager layers;
	/**
	 * Raw list whose entries are read as strings; every path in it is loaded in initialize and
	 * unloaded again in dispose.
	 */
	private List assetPaths;

	/* FUNCTIONS */

	// constructor
	public Screen(String nameString) {
		super(nameString);
		this.type = "Scene";
		this.layers = new EntityManager();
		this.layers.scene = this;
		this.assetPaths = new ArrayList();
		this.transition = null;
		this.frameCount = 0;
		this.clearColor = new AnimatedColor(1.0F * 30, 1.0F * 30, 1.0F * 100, 1.0f);
		this.clearScreen = true;
		this.running = false;
		this.transitioning = false;
		this.visible = true;
		this.startImmediately = false;
		this.updatable = false;
		// Only draw checks this flag; step always measures its time.
		this.profiling = true;

		// dispose undoes all of these registrations with a single Event.deregister call.
		Event.register(this, EventType.GAME);
		Event.register(this, EventType.KEYBOARD);
		Event.register(this, EventType.MOUSE);
		Event.register(this, EventType.CONTROLLER);

		Event.register(this, EventType.MOTION);
		Event.register(this, EventType.GUI);
		Event.register(this, EventType.NETWORK);
		Event.register(this, EventType.ERROR);
	}

	/* utility functions */

	private int getChildCount() {
		return 0;
	}

	@Override
	public void initialize() {
		// The guard keeps a second call from loading the assets again or calling start twice.
		if (this.initialized)
			return;

		super.initialize();

		Core.flushBatches();

		for (String path : (List<String>) this.assetPaths)
			Asset.load(path);

		// start also refreshes the layers after onStart, so both branches end with a refresh.
		if (this.startImmediately)
			this.start();
		else
			this.layers.refresh();
	}

	// clear layers, deregister from events and unload assets
	@Override
	public final void dispose() {
		if (this.disposed)
			return;
		this.layers.clear();
		// Nulling the field is what the null checks in step detect when an object's step disposes
		// this screen.
		this.layers = null;

		Event.deregister(this);

		for (String path : (List<String>) this.assetPaths)
			Asset.unload(path);

		super.dispose();
		// This is only a request to the JVM, made once the layers and assets are released.
		System.gc();
	}

	public final void start() {
		// The running flag makes repeated start calls no-ops, so onStart runs once per start after
		// a stop.
		if (this.running)
			return;

		this.running = true;
		Core.flushBatches();

		this.onStart();

		// Refreshing after onStart lets the refresh include whatever the hook changed in the
		// layers.
		this.layers.refresh();
	}

	protected abstract void onStart();

	public final void stop() {
		// Stopping a screen that is not running does nothing, so onStop never runs without a
		// matching start.
		if (!this.running)
			return;

		this.running = false;
		this.onStop();
	}

	protected abstract void onStop();

	// return if the scene is currently running
	public final boolean isRunning() {
		return this.running;
	}

	// load files necessary to instantly init this scene
	private void loadAssets() {
		for (String path : (List<String>) this.assetPaths)
			Asset.load(path);
	}

	private void unloadAssets() {
		for (String path : (List<String>)this.assetPaths)
			Asset.unload(path);
	}

	// store the transition; flush batches if this scene is current
	private void setTransition(ManagedTexture newTransition) {
		this.transition = newTransition;
		if (Core.getCurrentScene() == this)
			Core.flushBatches();
	}

	/* getters */
	public final ManagedTexture getTransition() { return this.transition; }

	/* scene-specific layer handling functions */

	// a game loop iteration
	@Override
	public void step(float elapsed) {
		super.step(elapsed);

		// Timing starts after super.step, so only the layer work below counts as step time.
		long time0_1 = System.nanoTime();

		// While transitioning, only the layer at 999999, the mouse cursor object when not on
		// Android, and the layer at 1.0E10 are stepped, in that order; every other layer stands
		// still.
		if (!this.transitioning)
			this.layers.update(elapsed);
		else {
			// update transition layer
			DrawableObject transitionLayer;
			if ((transitionLayer = this.layers.getLayerAt(999999.0f)) != null)
				transitionLayer.step(elapsed);
			else {
				System.err.println("TRANSITION LAYER WAS NULL!");
				// With no transition layer, the message is printed and the layer manager reset,
				// and the frame goes on.
				this.layers.reset();
			}
			// layers may have been disposed during the step
			if (this.layers == null)
				return;

			if (Core.platform != Platform.ANDROID) {
				DrawableObject mouseCursor;
				if ((mouseCursor = this.layers.find("mouse_cursor")) != null)
					mouseCursor.step(elapsed);
			}
			// update top layer last
			DrawableObject topLayer;
			if ((topLayer = this.layers.getLayerAt(1.0E10f)) != null)
				topLayer.step(elapsed);
		}

		long elapsedNanos = System.nanoTime() - time0_1;
		// A layer update may also leave layers null, so it is checked before looking up
		// fps_counter; the cast expects an object with that name to be an FpsCounter.
		if (this.layers != null) {
			FpsCounter fpsCounter;
			if ((fpsCounter = (FpsCounter)this.layers.find("fps_counter")) != null)
				fpsCounter.addStepTime(elapsedNanos);
		}
	}

	// draw all layers, switching camera whenever the render order changes
	public final void draw() {
		long time0_2 = 0;

		if (this.profiling) {
			time0_2 = System.nanoTime();
		}

		// Objects are drawn in list order, and a camera is applied only when renderOrder differs
		// from the previous object's. For orders 0,0,2,2,0, the system camera serves the first two
		// and camera 2 is applied for the next two. For the last object Core.getCamera(0) is
		// applied, not the system camera, so objects sharing an order should be adjacent.
		List byLayer = this.layers.getDrawList();

		if (this.clearScreen) {
			// clear viewport
			Gdx.gl.glClearColor(this.clearColor.red, this.clearColor.green, this.clearColor.blue, this.clearColor.alpha);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		}
		int cameraId = 0;

		RenderContext context = Core.systemCamera;
		context.apply();

		for (DrawableObject e : (List<DrawableObject>) byLayer) {
			if (e.renderOrder != cameraId) {
				// reassign camera if it has changed and update
				context = Core.getCamera(e.renderOrder);
				context.apply();

				// update camera id
				cameraId = e.renderOrder;
			}
			// draw current object
			e.draw(context);
		}
		// Batches end before the timer stops, so draw time includes finishing them.
		Core.endBatches();

		if (this.profiling) {
			long elapsedNanos = System.nanoTime() - time0_2;
			FpsCounter fpsCounter;
			if ((fpsCounter = (FpsCounter)this.layers.find("fps_counter")) != null)
				fpsCounter.addDrawTime(elapsedNanos);
		}
	}

	/* utility functions */

	// return if this scene is interactable
	@Override
	public final boolean isActive() {
		// All four conditions must hold: this is the current scene, and it is initialized, running
		// and not transitioning.
		if (Core.getCurrentScene() == this && this.initialized && this.running && !this.transitioning)
			return true;
		else
			return false;
	}

	// handle general events
	@Override
	public void handleEvent(Event e) {
	}
}
