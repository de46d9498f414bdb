package com.dranotec.platform.util;

import java.util.LinkedList;

/**
 * Reads tokens from a string delimited by any desired character.
 *
 */
public final class DelimitedReader {

	private String text;
	private String delimiter;
	private int readCount;
	private int readLength;
	private LinkedList tokens;

	/**
	 * Creates a DelimitedReader which splits the given text by the default delimiter (a space character).
	 *
	 * @param text String to split into tokens.
	 */
	public DelimitedReader(String text) {
		this.text = text;
		delimiter = " ";
		readCount = 0;
		readLength = 0;
		tokens = new LinkedList<String>();
		split();
	}

	/**
	 * Creates a DelimitedReader which splits the given text by the given delimiter.
	 *
	 * @param text String to split into tokens.
	 * @param delimiter String which divides the tokens.
	 */
	public DelimitedReader(String text, String delimiter) {
		this.text = text;
		this.delimiter = delimiter;
		readCount = 0;
		readLength = 0;
		tokens = new LinkedList<String>();
		split();
	}

	/**
	 * Parses the text for words, separated by a delimiter.
	 */
	private void split() {
		int index = 0;

		tokens.clear();

		while (index < text.length()) {
			int newIndex = text.indexOf(delimiter, index);
			if (newIndex == -1) {
				newIndex = text.length();
			}

			String word = text.substring(index, newIndex);
			tokens.add(word);

			index = newIndex + delimiter.length();
		}

		if (readCount != 0) {
			int endLength = readLength;
			readCount = 0;
			readLength = 0;
			while (readLength < endLength && hasNext()) {
				next();
			}
		}
	}

	/**
	 * Checks if the reader has more tokens to read.
	 *
	 * @return True if there is more to read, false otherwise.
	 */
	public final boolean hasNext() {
		return tokens.size() != 0;
	}

	/**
	 * Reads the next token.
	 *
	 * @return The next token or an empty String.
	 */
	public final String next() {
		if (hasNext()) {
			readLength += delimiter.length();
			readCount++;
			String str = (String)(tokens.poll());
			readLength += str.length();
			return str;
		} else {
			return "";
		}
	}

	/**
	 * Reads the next token as an integer.
	 * Returns 0 on empty tokens rather than throwing an error.
	 *
	 * @return The next token as an integer, or 0 if an empty token is found.
	 * @throws NumberFormatException If a non-empty token cannot be parsed as an integer.
	 */
	public final int nextInt() {
		String str = next();
		if (str.equals("")) {
			return 0;
		}
		return Integer.parseInt(str);
	}

	/**
     * Reads the next token as a double.
     * Returns 0 on empty tokens rather than throwing an error.
     *
     * @return The next token as a double, or 0.0 if an empty token is found.
     * @throws NumberFormatException If a non-empty token cannot be parsed as a double.
     */
	private double nextDouble() {
		String str = next();
		if (str.equals("")) {
			return 0.0;
		}
		return Double.parseDouble(str);
	}

	/**
	 * Reads the next token as a float.
	 * Returns 0 on empty tokens rather than throwing an error.
	 *
	 * @return The next token as a float, or 0.0 if an empty token is found.
	 * @throws NumberFormatException If a non-empty token cannot be parsed as a float.
	 */
	public final float nextFloat() {
		String str = next();
		if (str.equals("")) {
			return 0.0f;
		}
		return Float.parseFloat(str);
	}

	/**
	 * Reads the next token as a boolean.
	 * Returns false on empty tokens rather than throwing an error.
	 *
	 * @return The next token as a boolean, or false if an empty token is found.
	 */
	public final boolean nextBoolean() {
		String str = next();
		if (str.equals("")) {
			return false;
		}
		return Boolean.parseBoolean(str);
	}

	/*
	 * Get/set boilerplate
	 */

	public final void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
		split();
	}

	private String getDelimiter() { return delimiter; }

	private int getReadCount() { return readCount; }

	private int getReadLength() { return readLength; }

}
