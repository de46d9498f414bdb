/*
 * Builds indented, tag-structured text in one string. openTag writes a tag line and pushes its
 * name, and closeTag pops a name and writes the matching closing line. The key and pair writers
 * emit lines indented by one tab per open tag, each ending in "\r\n". Empty names, keys or values
 * are logged and passed to Event.throwEvent as data_write_fail errors. formatData re-reads flat
 * text token by token and rewrites it through a fresh writer to rebuild the indentation.
 */
package com.dranotec.engine;

import com.dranotec.a.support.Tokenizer;

import java.util.ArrayList;
import java.util.Stack;

public final class TagDataWriter
{
	private String output;
	private Stack openTags;
	private static boolean debugEnabled;

	public TagDataWriter()
	{
		output = "";
		openTags = new Stack();
	}

	/**
	 * Inserts amount tabs at the start and after each "\n" except a final one; e.g. amount 2 turns
	 * "<A>\r\n\tk v\r\n" into "\t\t<A>\r\n\t\t\tk v\r\n".
	 */
	public final void indent(int amount)
	{
		String tabs = "";
		for (int i = 0; i < amount; i++)
		{
			tabs += '\t';
		}
		for (int position = 0; position < output.length(); position++)
		{
			output = output.substring(0, position) + tabs + output.substring(position);
			// The loop's position++ then lands just after this newline, where the next line's tabs
			// go.
			position = output.indexOf("\n", position);
			if ((position == -1) || (position == output.length() - 1))
			{
				break;
			}
		}
	}

	/**
	 * Depth is the number of open tags, which is also the indent a block nested at this point
	 * needs.
	 */
	public final int getDepth()
	{
		return openTags.size();
	}

	public final void openTag(String name)
	{
		if (name.length() == 0)
		{
			if ((Log.logging) || (Core.platform == Platform.DESKTOP))
			{
				Log.log("TagDataWriter: Attempt to open zero-length tag.");
			}
			Event.throwEvent(null, EventType.ERROR, "data_write_fail", ErrorInfo.forTag("data_write_fail"));
		}
		for (int i = 0; i < openTags.size(); i++)
		{
			output += '\t';
		}
		// Written at the current depth before the push, so anything written next gets one more
		// tab.
		output = output + "<" + name + ">\r\n";
		openTags.push(name);
	}

	public final void closeTag()
	{
		if (openTags.size() == 0)
		{
			if ((Log.logging) || (Core.platform == Platform.DESKTOP))
			{
				Log.log("TagDataWriter: no tag to close");
			}
			Event.throwEvent(null, EventType.ERROR, "data_write_fail", ErrorInfo.forTag("data_write_fail"));
		}
		// The name is still on the stack while tabs are counted, so depth minus one matches the
		// opening tag's indent.
		for (int i = 0; i < openTags.size() - 1; i++)
		{
			output += '\t';
		}
		output = output + "</" + (String)openTags.pop() + ">\r\n";
	}

	public final void writeKey(String key)
	{
		if (key.length() == 0)
		{
			if ((Log.logging) || (Core.platform == Platform.DESKTOP))
			{
				Log.log("TagDataWriter: Attempt to write single zero-length key.");
			}
			Event.throwEvent(null, EventType.ERROR, "data_write_fail", ErrorInfo.forTag("data_write_fail"));
		}
		for (int i = 0; i < openTags.size(); i++)
		{
			output += '\t';
		}
		output = output + key + "\r\n";
	}

	/**
	 * Removes the last written line and expects output to end in "\r\n"; e.g. "a\r\nb\r\n" becomes
	 * "a\r\nb", then is cut after the remaining "\n" to "a\r\n".
	 */
	public final void removeLastLine()
	{
		output = output.substring(0, output.length() - 2);
		output = output.substring(0, output.lastIndexOf("\n") + 1);
	}

	public final void writePair(String key, String value)
	{
		if (key.length() == 0)
		{
			if ((Log.logging) || (Core.platform == Platform.DESKTOP))
			{
				Log.log("TagDataWriter: Attempt to write zero-length key.");
			}
			Event.throwEvent(null, EventType.ERROR, "data_write_fail", ErrorInfo.forTag("data_write_fail"));
		}
		if (value.length() == 0)
		{
			if ((Log.logging) || (Core.platform == Platform.DESKTOP))
			{
				Log.log("TagDataWriter: Attempt to write zero-length value. (Key: " + key + ")");
			}
			Event.throwEvent(null, EventType.ERROR, "data_write_fail", ErrorInfo.forTag("data_write_fail"));
		}
		for (int i = 0; i < openTags.size(); i++)
		{
			output += '\t';
		}
		output = output + key + " " + value + "\r\n";
	}

	public final void writeBoolean(String key, boolean value)
	{
		String str = String.valueOf(value);
		// Capitalizes the first letter, so true is written as "True", a form
		// TagDataReader.nextBoolean accepts.
		str = str.substring(0, 1).toUpperCase() + str.substring(1);
		writePair(key, str);
	}

	public final void writeInt(String key, int value)
	{
		writePair(key, String.valueOf(value));
	}

	public final void writeFloat(String key, float value)
	{
		writePair(key, String.valueOf(value));
	}

	public final String getOutput()
	{
		return output;
	}

	/**
	 * Tags change depth; a token followed by a tag is written as a lone key; "data" takes the next
	 * two tokens as its value; any other token pairs with the next one.
	 */
	private static String formatData(String data)
	{
		if ((Log.logging) || (Core.platform == Platform.DESKTOP))
		{
			Log.log("-------------------BEGIN FORMATTING OF FILE-------------------");
		}
		Tokenizer tokenizer = new Tokenizer(data);
		ArrayList tokens = new ArrayList();
		while (tokenizer.hasNext())
		{
			tokens.add(tokenizer.next());
		}
		TagDataWriter dataWriter = new TagDataWriter();
		for (int i = 0; i < tokens.size(); i++)
		{
			String str = (String)tokens.get(i);
			String nextStr = "";
			if (i + 1 < tokens.size())
			{
				nextStr = (String)tokens.get(i + 1);
			}
			if ((Log.logging) || (Core.platform == Platform.DESKTOP))
			{
				Log.log("item: " + str + ", next: " + nextStr);
			}
			// Closing tags are not matched by name: any "</...>" closes whatever tag was opened
			// last.
			if (str.charAt(0) == '<')
			{
				if (str.charAt(1) != '/')
				{
					String tag = str.substring(1, str.length() - 1);
					if ((Log.logging) || (Core.platform == Platform.DESKTOP))
					{
						Log.log("opening tag: " + tag);
					}
					dataWriter.openTag(tag);
				}
				else
				{
					if ((Log.logging) || (Core.platform == Platform.DESKTOP))
					{
						Log.log("closing last opened tag");
					}
					dataWriter.closeTag();
				}
			}
			else if (nextStr.charAt(0) == '<')
			{
				if ((Log.logging) || (Core.platform == Platform.DESKTOP))
				{
					Log.log("writing single: " + str);
				}
				dataWriter.writeKey(str);
			}
			else if (str.equals("data"))
			{
				if ((Log.logging) || (Core.platform == Platform.DESKTOP))
				{
					Log.log("writing triple: " + str + ", " + nextStr + ", " + (String)tokens.get(i + 2));
				}
				// For example the tokens data, a, b become the line "data a b", and i skips both
				// value tokens.
				dataWriter.writePair(str, nextStr + " " + (String)tokens.get(i + 2));
				i += 2;
			}
			else
			{
				if ((Log.logging) || (Core.platform == Platform.DESKTOP))
				{
					Log.log("writing pair: " + str + ", " + nextStr);
				}
				dataWriter.writePair(str, nextStr);
				i++;
			}
		}
		return dataWriter.output;
	}
}
