/*
 * Countdown component driven by step(dt) and controlled by the GAME events start, pause, stop,
 * resume and reset. When the remaining time reaches zero, it either restarts and counts down
 * repeat_count (-1 repeats forever) or stops. It then sends a "<name>_timer_finish" GAME event to
 * the parent and, when broadcast is set, dispatches it too. Copying produces a new Timer with
 * every field carried over.
 */
package com.dranotec.core;

public final class Timer extends BoltObject {
	/**
	 * remaining is the only value the countdown reads; start_time only records Engine.elapsedTime
	 * when a run starts or is reset.
	 */
	private float start_time, duration, remaining;
	public int repeat_count;
	private boolean running, broadcast;

	public Timer(String name) {
		super(name);
		this.start_time = -1;
		this.duration = 1;
		this.remaining = this.duration;
		this.repeat_count = 0;
		this.running = false;
	}

	private float getElapsedTime() {
		return this.duration - this.remaining;
	}

	private float getRemainingTime() {
		return this.remaining;
	}

	private float getDuration() {
		return this.duration;
	}

	/**
	 * Starts running at once with a full duration.
	 */
	public final Timer setDuration(float duration) {
		this.start_time = Engine.elapsedTime;
		this.duration = duration;
		this.remaining = duration;
		this.running = true;
		return this;
	}

	private void pauseTimer() {
		this.running = false;
	}

	private void stopTimer() {
		this.running = false;
	}

	private void resumeTimer() {
		this.running = true;
	}

	private void resetTimer() {
		this.start_time = Engine.elapsedTime;
		this.remaining = this.duration;
		this.running = true;
	}

	private boolean isTimerRunning() {
		return this.running;
	}

	public final void handleEvent(Event event) {
		if(event.type == EventType.GAME) {
			if(event.message.equals("start")) {
				// The event data must be a Float; any other type throws ClassCastException.
				this.setDuration((Float) event.data);
				event.cancel();
			} else if(event.message.equals("pause") || event.message.equals("stop")) {
				this.running = false;
				event.cancel();
			} else if(event.message.equals("resume")) {
				this.running = true;
				event.cancel();
			} else if(event.message.equals("reset")) {
				this.start_time = Engine.elapsedTime;
				this.remaining = this.duration;
				this.running = true;
				event.cancel();
			}
		}

		if(!event.isConsumed()) {
			super.handleEvent(event);
		}
	}

	public final void step(float dt) {
		super.step(dt);

		if(this.running && this.stepEnabled) {
			this.remaining -= dt;
			// Overshoot is dropped on restart: remaining 0.02 and dt 0.05 gives -0.03, then it
			// resets to the full duration.
			if(this.remaining <= 0) {
				// a repeat count of -1 repeats forever
				if(this.repeat_count > 0 || this.repeat_count == -1) {
					this.remaining = this.duration;
					if(this.repeat_count != -1) {
						this.repeat_count -= 1;
					}
				} else {
					this.running = false;
				}

				// Data holds the repeats left while running and -2 once stopped; with repeat_count
				// 2 the three finishes carry 1, 0, then -2, and an endless timer always carries
				// -1.
				Event event = new Event(this.parent, EventType.GAME, this.name + "_timer_finish", (this.running) ? this.repeat_count : -2);
				this.parent.handleEvent(event);
				if(this.broadcast) {
					Event.dispatch(event);
				}
			}
		}
	}

	public final Copyable copy() {
		return copyInto(new Timer(new String(this.name)));
	}

	public final Copyable copyInto(Copyable copyable) {
		// A null target is replaced by a fresh Timer with the same name.
		if(copyable == null) {
			copyable = new Timer(new String(this.name));
		}
		
		Timer timer = (Timer) copyable;

		super.copyInto(timer);

		// shallow copies

		timer.start_time = this.start_time;
		timer.duration = this.duration;
		timer.remaining = this.remaining;
		timer.repeat_count = this.repeat_count;
		timer.running = this.running;
		timer.broadcast = this.broadcast;

		return timer;
	}

	public final Object clone() {
		return this.copy();
	}
}
