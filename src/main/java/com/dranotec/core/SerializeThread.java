/*
 * Serializes one object into a private TagDataWriter on its own thread, indented to the current
 * depth of a shared store, and keeps the text until commit writes it to that store. run sets
 * failed on any exception or on empty output, and sets done last. commit must follow isDone
 * returning true, because before run ends output is still null and failed still false. The public
 * index orders threads when they are sorted.
 */
package com.dranotec.core;

public final class SerializeThread extends Thread implements Comparable {

	private static boolean verbose = false;

	private TagDataWriter store;
	private BoltObject target;
	private boolean done;
	private boolean failed;
	private String output;
	private SerializeThread parent;

	/**
	 * Sort key for compareTo; it stays -1 until a caller sets it.
	 */
	public int index;

	public SerializeThread(SerializeThread parent, TagDataWriter store, BoltObject target) {
		this.parent = parent;
		this.store = store;
		this.target = target;
		this.failed = false;
		this.done = false;
		this.output = null;
		this.index = -1;
	}

	@Override
	public final void start() {
		super.start();
	}

	@Override
	public final void run() {
		try {
			TagDataWriter xdata = new TagDataWriter();

			try {
				// These checks only log; a null target still reaches serialize and throws, and the
				// catch below turns that into failed.
				if(DataFiles.objectCache == null)
					System.err.println("xdata was null!");
				if(target == null)
					System.err.println("obj was null!");
				target.serialize(xdata);
				// Indents the private output to the store's current tag depth so the text matches
				// where commit writes it.
				xdata.indentOutput(this.store.getTagDepth());

			} catch(Exception e) {
				this.failed = true;
				System.err.println("Error serializing:");
				e.printStackTrace();

				if(target != null) {
					System.err.println("Object: " + target.getPath());
				} else {
					System.err.println("Object was null!");
				}
			}

			if (!this.failed) {
				output = xdata.getOutput();

				if (output.equals("")) {
					this.failed = true;
					System.err.println("TDW stream was empty for object " + target);
				} else {
					// Drops the last two characters of the output; a one-character output throws
					// here, and the outer catch marks the thread failed.
					this.output = this.output.substring(0, this.output.length()-2);
				}
			}
		} catch(Exception e) {
			this.failed = true;
			System.err.println("Caught general serialization error:");
			e.printStackTrace();
		}

		this.done = true;
	}

	public final boolean isDone() {
		return this.done;
	}

	public final boolean hasFailed() {
		return this.failed;
	}

	private BoltObject getTarget() {
		return this.target;
	}

	/**
	 * A failed thread writes nothing, so the store never receives partial or empty output.
	 */
	public final void commit() {
		if(this.failed)return;
		this.store.writeKey(this.output);
	}

	public final String getOutput() {
		return this.output;
	}

	private SerializeThread getParent() {
		return this.parent;
	}

	private int compareIndex(SerializeThread other) {
		if(this.index < other.index) {
			return -1;
		} else if(this.index > other.index) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public final int compareTo(Object o) {
		return this.compareIndex((SerializeThread)o);
	}
}
