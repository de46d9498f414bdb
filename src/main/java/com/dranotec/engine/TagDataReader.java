/*
 * Splits tag-formatted text into a queue of tokens that callers take in order, with typed helpers
 * that convert the next token. The constructor flattens line breaks to spaces, drops tabs and
 * takes the first token as the header. Closing tags are skipped, and each nested opening tag
 * becomes one block token read through TagReader, so a nested block can be handed whole to another
 * parser.
 */
package com.dranotec.engine;

import com.dranotec.a.support.Tokenizer;

import java.util.LinkedList;
import java.util.Queue;

public final class TagDataReader
{
	private Queue tokens;
	private int tokenCount;
	private int charCount;
	private String header;
	private static boolean debugEnabled = false;

	public TagDataReader(String data)
	{
		tokens = new LinkedList();
		tokenCount = 0;
		charCount = 0;
		data = data.replace("\r\n", " ");
		data = data.replace("\n", " ");
		data = data.replace("\t", "");
		TagReader tagReader = new TagReader(data);
		tagReader.nextToken();
		Tokenizer tokenizer = new Tokenizer(data);
		header = tokenizer.next();
		// position tracks the character offset in data, counting one separator after each token,
		// starting past the header.
		int position = 0 + (header.length() + 1);
		while (tokenizer.hasNext())
		{
			int begin = position;
			String token = tokenizer.next();
			position += token.length() + 1;
			if (token.length() == 0)
			{
				continue;
			}
			boolean isTag = token.charAt(0) == '<';
			boolean isClosingTag = isTag && token.charAt(1) == '/';
			if (isTag && !isClosingTag)
			{
				// Read the whole tag block as one token and skip past its contents
				token = tagReader.nextToken();
				int end = begin + token.length();
				// Advances the tokenizer past the block's span so its inner words are not queued a
				// second time.
				while (position < end)
				{
					String tken = tokenizer.next();
					position += tken.length() + 1;
				}
				// TagReader is moved just past the same span so both readers stay in step.
				while (tagReader.getOffset() < end + 1)
				{
					tagReader.nextToken();
				}
			}
			if (!isClosingTag)
			{
				tokens.add(token);
			}
		}
	}

	public final boolean hasNext()
	{
		if (tokens.size() == 0)
		{
			return false;
		}
		return true;
	}

	public final String next()
	{
		String retVal = "";
		if (hasNext())
		{
			retVal = (String)tokens.remove();
			tokenCount++;
			charCount += retVal.length();
		}
		return retVal;
	}

	public final int nextInt()
	{
		String str = next();
		// An exhausted reader returns "", which maps to 0 instead of a parse failure.
		if (str.equals(""))
		{
			return 0;
		}
		return Integer.parseInt(str);
	}

	private double nextDouble()
	{
		String str = next();
		if (str.equals(""))
		{
			return 0.0D;
		}
		return Double.parseDouble(str);
	}

	public final float nextFloat()
	{
		String str = next();
		if (str.equals(""))
		{
			return 0.0F;
		}
		return Float.parseFloat(str);
	}

	public final boolean nextBoolean()
	{
		String str = next();
		return str.equals("true") || str.equals("True");
	}

	private int getTokenCount()
	{
		return tokenCount;
	}

	private int getCharCount()
	{
		return charCount;
	}

	public final String getHeader()
	{
		return header;
	}
}
