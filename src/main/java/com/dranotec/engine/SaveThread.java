/*
 * Serializes one BoltObject on a background thread into a fresh TagDataWriter and keeps the
 * resulting text. The text is indented to the depth of a target writer, and writeOutput later
 * appends it into that writer as a single key. Any exception, or an empty result, marks the thread
 * failed, and writeOutput then writes nothing. A parent thread reference and a priority, which
 * starts at -1 and is used by compareTo, are carried alongside.
 */
package com.dranotec.engine;

public final class SaveThread extends Thread implements Comparable
{
	private SaveThread parent;
	private BoltObject object;
	private TagDataWriter writer;
	private String output;
	private boolean failed;
	private boolean finished;
	private int priority;

	private SaveThread(SaveThread parent, TagDataWriter writer, BoltObject obj)
	{
		this.parent = parent;
		this.writer = writer;
		object = obj;
		failed = false;
		finished = false;
		output = null;
		priority = -1;
	}

	private int compareByPriority(SaveThread lt2)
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
			TagDataWriter tdw = new TagDataWriter();
			try
			{
				if (DataFile.resolver == null)
				{
					System.err.println("xdata was null!");
				}
				if (object == null)
				{
					System.err.println("obj was null!");
				}
				ObjectResolver hack = DataFile.resolver;
				object.serialize(tdw);
				// Indenting by the target writer's open-tag count lines the nested block up under
				// that writer's currently open tags when it is appended.
				tdw.indent(writer.getDepth());
			}
			catch (Exception e)
			{
				failed = true;
				System.err.println("Error serializing:");
				e.printStackTrace();
				if (object != null)
				{
					System.err.println("Object: " + object.getPath());
				}
				else
				{
					System.err.println("Object was null!");
				}
			}
			if (!failed)
			{
				output = tdw.getOutput();
				if (output.equals(""))
				{
					failed = true;
					System.err.println("TDW stream was empty for object " + object);
				}
				else
				{
					// Drops the last two characters, the line ending that TagDataWriter puts after
					// each line, because writeKey appends its own.
					output = output.substring(0, output.length() - 2);
				}
			}
		}
		catch (Exception e)
		{
			failed = true;
			System.err.println("Caught general serialization error:");
			e.printStackTrace();
		}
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

	private BoltObject getObject()
	{
		return object;
	}

	private void writeOutput()
	{
		if (failed)
		{
			return;
		}
		writer.writeKey(output);
	}

	private SaveThread getParent()
	{
		return parent;
	}

	@Override
	public final int compareTo(Object o)
	{
		SaveThread lt = (SaveThread)o;
		SaveThread lt2 = this;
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
