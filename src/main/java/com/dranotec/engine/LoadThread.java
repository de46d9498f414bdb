/*
 * Loads one asset by path on a background thread and records the outcome. The load counts as
 * failed when any exception is caught or when the loaded asset still reports that it needs a
 * reload. Threads order by their priority field, which starts at -1.
 */
package com.dranotec.engine;

import com.dranotec.core.Asset;

public final class LoadThread extends Thread implements Comparable
{
	private String path;
	private boolean failed;
	private boolean finished;
	private int priority;

	public LoadThread(String path)
	{
		this.path = path;
		failed = false;
		finished = false;
		priority = -1;
	}

	private int compareByPriority(LoadThread lt2)
	{
		if (priority < lt2.priority)
		{
			return -1;
		}
		if (priority > lt2.priority)
		{
			return 1;
		}
		return 0;
	}

	private String getPath()
	{
		return path;
	}

	@Override
	public final void start()
	{
		super.start();
	}

	@Override
	public final void run()
	{
		try
		{
			Asset asset = Asset.load(path);
			if (asset.isNeedsReload())
			{
				failed = true;
			}
		}
		catch (Exception e)
		{
			failed = true;
			System.err.println("Caught general serialization error:");
			e.printStackTrace();
		}
		// Reached on success and on every caught Exception, so finished ends true either way.
		finished = true;
	}

	private boolean isFinished()
	{
		return finished;
	}

	private boolean hasFailed()
	{
		return failed;
	}

	@Override
	public final int compareTo(Object o)
	{
		LoadThread lt = (LoadThread)o;
		LoadThread lt2 = this;
		if (priority < lt.priority)
		{
			return -1;
		}
		if (priority > lt.priority)
		{
			return 1;
		}
		return 0;
	}
}
