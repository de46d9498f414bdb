/*
 * Draws a screen-fixed debug label showing a moving average of frames per second. When
 * Screen.enabled was true at construction, it also shows averages of step, draw and physics times
 * that callers feed in. step adds one fps sample per frame to a 60-slot ring buffer, the add
 * methods fill 300-slot buffers, and draw rebuilds the label text from the running sums each time
 * it renders. It also listens for keyboard events to toggle itself, change the time scale, switch
 * the display mode and print debug lists.
 */
package com.dranotec.engine;

import java.util.ArrayList;

public final class FpsCounter extends DrawableObject {

	private TextWidget fpsLabel;
	/**
	 * Ring-buffer sizes: 60 slots for fps samples and 300 for each timing buffer.
	 */
	private int frameSampleCount;
	private int sampleCount;
	private float[] frameTimes;
	private int frameIndex;
	/**
	 * Each sum is kept equal to the total of its buffer by subtracting the slot being overwritten
	 * before adding the new value, so averaging needs no loop.
	 */
	private float frameTimeSum;
	private long[] stepTimes;
	private int stepIndex;
	private long stepTimeSum;
	private long[] drawTimes;
	private int drawIndex;
	private long drawTimeSum;
	private long[] physicsTimes;
	private int physicsIndex;
	private long physicsTimeSum;
	private int physicsChecks;
	private int physicsResolutions;

	public FpsCounter(Asset font) {
		super("fps_counter");
		this.frameSampleCount = 60;
		this.sampleCount = 300;
		this.fpsLabel = new TextWidget("text", font);
		this.fpsLabel.setAlignment(HorizontalAlign.LEFT, VerticalAlign.TOP);
		this.addEmbedded(this.fpsLabel);
		this.frameTimes = new float[this.frameSampleCount];
		this.frameIndex = 0;
		this.frameTimeSum = 0f;
		// The timing buffers exist only if Screen.enabled is true at this point; otherwise they
		// stay null and the add methods must not be called.
		if (Screen.enabled == true) {
			this.stepTimes = new long[this.sampleCount];
			this.stepIndex = 0;
			this.stepTimeSum = 0;
			this.drawTimes = new long[this.sampleCount];
			this.drawIndex = 0;
			this.drawTimeSum = 0;
			this.physicsTimes = new long[this.sampleCount];
			this.physicsIndex = 0;
			this.physicsTimeSum = 0;
			this.physicsChecks = 0;
			this.physicsResolutions = 0;
		}
		this.fixedToScreen = true;
		this.persistent = true;
		// Offsets the counter by half the system camera's width and height to a corner, at the
		// same depth that initialize and onCreate use as the layer key.
		this.location.set(-Core.systemCamera.getWidth() / 2f,
				-Core.systemCamera.getHeight() / 2f, 10000000000f);
	}

	@Override
	public final void initialize() {
		if (this.initialized == true) {
			return;
		}
		super.initialize();
		// Raises the render order of the layer at the counter's depth so that it draws over other
		// layers.
		Core.entities.getLayer(10000000000f).renderOrder = 9999;

		Event.register(this, EventType.KEYBOARD);
	}

	@Override
	public final void onCreate() {
		super.onCreate();
		Core.entities.getLayer(10000000000f).renderOrder = 9999;
	}

	/**
	 * Overwrites the oldest of the 300 samples; at stepIndex 299 the index wraps to 0 after the
	 * write.
	 */
	public final void addStepTime(long time) {
		this.stepTimeSum -= this.stepTimes[this.stepIndex];
		this.stepTimeSum += time;
		this.stepTimes[this.stepIndex] = time;
		this.stepIndex++;
		if (this.stepIndex == this.sampleCount) {
			this.stepIndex = 0;
		}
	}

	public final void addDrawTime(long time) {
		this.drawTimeSum -= this.drawTimes[this.drawIndex];
		this.drawTimeSum += time;
		this.drawTimes[this.drawIndex] = time;
		this.drawIndex++;
		if (this.drawIndex == this.sampleCount) {
			this.drawIndex = 0;
		}
	}

	/**
	 * checks and collisions are not averaged; the label shows only the latest values.
	 */
	public final void addPhysicsTime(long time, int checks, int collisions) {
		this.physicsTimeSum -= this.physicsTimes[this.physicsIndex];
		this.physicsTimeSum += time;
		this.physicsTimes[this.physicsIndex] = time;
		this.physicsIndex++;
		if (this.physicsIndex == this.sampleCount) {
			this.physicsIndex = 0;
		}
		this.physicsChecks = checks;
		this.physicsResolutions = collisions;
	}

	private void updateLabel() {
		String text;
		int fps;
		int step;
		int draw;
		int physics;
		// Divides by the full 60 even before 60 frames have run, so early readings are low: after
		// 30 frames at 60 fps the sum is 1800 and the label shows 30.
		fps = Math.round(this.frameTimeSum / this.frameSampleCount);
		// Colour bands are red up to 20, orange up to 45, yellow up to 57 and green above that, so
		// 50 fps shows yellow.
		if (fps <= 20) {
			this.fpsLabel.color.set(1.0f, 0.0f, 0.0f, 1.0f);
		} else if (fps <= 45) {
			this.fpsLabel.color.set(1.0f, 0.5f, 0.0f, 1.0f);
		} else if (fps <= 57) {
			this.fpsLabel.color.set(1.0f, 1.0f, 0.0f, 1.0f);
		} else {
			this.fpsLabel.color.set(0.0f, 1.0f, 0.0f, 1.0f);
		}
		if (Screen.enabled == true) {
			// The sum is divided by 300 in long arithmetic and then by 1000, so a step sum of
			// 3,000,000 gives 10000 and then 10.
			step = (int) (Math.round(this.stepTimeSum / this.sampleCount) / 1000l);
			draw = (int) (Math.round(this.drawTimeSum / this.sampleCount) / 1000l);
			text = new StringBuilder().append("FPS: ").append(fps).append(
					"\nStep: ").append(step).append("\nDraw: ").append(draw)
					.toString();
			// The physics line appears only once some non-zero physics time is in the buffer.
			if (this.physicsTimeSum != 0l) {
				physics = (int) (Math.round(this.physicsTimeSum
						/ this.sampleCount) / 1000l);
				text = new StringBuilder().append(text).append("\nPhysics: ")
						.append(physics).append(" (").append(
								this.physicsChecks).append(" checks, ").append(
								this.physicsResolutions).append(" resolutions)")
						.toString();
			}
			this.fpsLabel.obtainInstance(text);
		} else {
			this.fpsLabel.obtainInstance(new StringBuilder().append("FPS: ")
					.append(fps).toString());
		}
	}

	@Override
	public final void handleEvent(Event e) {
		if (e.type == EventType.KEYBOARD) {
			// The toggle works whether or not the counter is visible; every other key below is
			// handled only while it is visible.
			if (e.message.equals("grave_up") == true) {
				this.isInvisible = !this.isInvisible;
				e.stopPropagation();
			}
			if (this.isInvisible == false) {
				if (e.message.equals("tab_down") == true) {
					// Holding tab runs the game at triple speed until tab is released.
					Core.timeScale = 3.0f;
					e.stopPropagation();
				} else if (e.message.equals("tab_up") == true) {
					Core.timeScale = 1.0f;
					e.stopPropagation();
				} else if (e.message.equals("p_up") == true) {
					Core.entities.printDebugInfo();
					e.stopPropagation();
				} else if (e.message.equals("o_up") == true) {
					ArrayList<String> v = Asset.getCollectionAssets();
					for (String s : v) {
						System.out.println(s);
					}
					e.stopPropagation();
				} else if (e.message.equals("num_1_up") == true) {
					DisplayManager.setDisplayMode(960, 540, false);
					e.stopPropagation();
				} else if (e.message.equals("num_2_up") == true) {
					DisplayManager.setDisplayMode(1280, 720, false);
					e.stopPropagation();
				} else if (e.message.equals("num_3_up") == true) {
					DisplayManager.setDisplayMode(1920, 1080, false);
					e.stopPropagation();
				} else if (e.message.equals("num_4_up") == true) {
					DisplayManager.setDisplayMode(1920, 1080, true);
					e.stopPropagation();
				}
			}
		}
	}

	@Override
	public final void step(float delta) {
		// Skips frames with zero delta so that 1/deltaTime never becomes infinite. It reads
		// Core.deltaTime rather than the delta argument.
		if (Core.deltaTime == 0.0f) {
			return;
		}
		float fps;
		fps = 1.0f / Core.deltaTime;
		this.frameTimeSum -= this.frameTimes[this.frameIndex];
		this.frameTimeSum += fps;
		this.frameTimes[this.frameIndex] = fps;
		this.frameIndex++;
		if (this.frameIndex == this.frameSampleCount) {
			this.frameIndex = 0;
		}
		// Hiding the counter while tab is held would leave the speed-up on, so the time scale is
		// reset here.
		if ((this.isInvisible == true) && (Core.timeScale != 1.0f)) {
			Core.timeScale = 1.0f;
		}
	}

	@Override
	public final void draw(RenderContext renderContext) {
		// Rebuilds the label text on every draw, before the embedded label is drawn.
		this.updateLabel();
		super.draw(renderContext);
	}
}
