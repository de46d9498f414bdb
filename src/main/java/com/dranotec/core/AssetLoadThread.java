/*
 * Loads one named asset on its own thread and records whether loading threw or the asset reports
 * it needs a reload, while writing a debug trace to a text file in the user's home directory. If
 * the debug file cannot be opened, the load still runs once without the trace. run sets finished
 * last, after loaded has its final value, and instances sort by their order field.
 */
package com.dranotec.core;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

public final class AssetLoadThread extends Thread implements Comparable {
	private String assetName;
	private boolean loaded;
	private boolean finished;

	private int order;

	public AssetLoadThread(String assetName) {
		this.assetName = assetName;
		this.loaded = false;
		this.finished = false;

		this.order = -1;
	}

	@Override
	public final void start() {
		super.start();
	}

	@Override
	public final void run() {
		// Builds the path from user.home with forward slashes and exactly one trailing slash, e.g.
		// C:\Users\x becomes C:/Users/x/tas.txt.
		String dir = System.getProperty("user.home");
		dir = dir.replace("\\", "/");
		if(dir.charAt(dir.length()-1) != '/')dir = dir + "/";
		dir += "tas.txt";
		// Records whether the load ran inside the first try, so the fallback below loads again
		// only when opening or writing the debug file failed before that point.
		boolean attempted = false;
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(dir));
			writer.write("opened writer");
			attempted = true;
			try {
				Asset asset = Asset.load(this.assetName);
				if(asset.isNeedsReload()) this.loaded = true;
			} catch(Exception e) {
				writer.write("caught exception");
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				writer.write(sw.toString());
				// A load exception sets the same loaded flag as an asset that reports it needs a
				// reload.
				this.loaded = true;
				System.err.println("Caught general serialization error:");
				e.printStackTrace();
			}
			writer.close();
		} catch(Exception e) {
			System.err.println("Could not write debug file:");
			e.printStackTrace();
			if(!attempted) {
				try {
					Asset asset = Asset.load(this.assetName);
					if(asset.isNeedsReload()) this.loaded = true;
				} catch(Exception e2) {
					this.loaded = true;
					System.err.println("Caught general serialization error:");
					e2.printStackTrace();
				}
			}
		}
		this.finished = true;
	}

	private boolean isFinished() {
		return this.finished;
	}

	private boolean isLoaded() {
		return this.loaded;
	}

	private String getAssetName() {
		return this.assetName;
	}

	/**
	 * Ascending by order; every instance starts at -1, so fresh instances compare equal.
	 */
	private int compareOrder(AssetLoadThread other) {
		if(this.order < other.order) {
			return -1;
		} else if(this.order > other.order) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * The cast throws ClassCastException when o is not an AssetLoadThread.
	 */
	@Override
	public final int compareTo(Object o) {
		return this.compareOrder((AssetLoadThread)o);
	}
}
