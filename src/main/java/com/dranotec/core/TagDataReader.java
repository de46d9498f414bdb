package com.dranotec.core;

import com.dranotec.core.Tokenizer;

import java.util.LinkedList;
import java.util.Queue;

public final class TagDataReader {
	private static boolean debugLogging = false;
	
	private Queue tokens;
	
	private int readCount;
	private int charCount;
	private String rootTag;

	public TagDataReader(String xml) {
		tokens = new LinkedList();
		
		readCount = 0;
		charCount = 0;

		xml = xml.replace("\r\n", " ");
		xml = xml.replace("\n", " ");
		xml = xml.replace("\t", "");
		DataReader data = new DataReader(xml);
		data.next();
		
		Tokenizer tokenizer = new Tokenizer(xml);
		rootTag = tokenizer.next();
		int offset = rootTag.length() + 1;
		while (tokenizer.hasNext() == true) {
			int thisStart = offset;
			
			String token = tokenizer.next();
			offset += token.length() + 1;
			
			if (token.length() == 0) {
				continue;
			}
			
			boolean isTag = token.charAt(0) == '<';
			boolean isClosing = isTag == true && token.charAt(1) == '/';
			if (isTag && isClosing == false) {
				// an opening tag is replaced by the next data entry; skip the tokens it covers
				token = data.next();
				int newThisStart = token.length() + thisStart;
				while (offset < newThisStart) {
					String lost = tokenizer.next();
					offset += lost.length() + 1;
				}
				
				while (data.getOffset() < newThisStart + 1 && data.hasMore()) {
					data.next();
				}
			}
			
			if (isClosing == false) {
				tokens.add(token);
			}
		}
	}

	public final boolean hasNext() {
		if (tokens.size() == 0) {
			return false;
		} else {
			return true;
		}
	}
	
	// returns a blank string if there are no values left to read
	public final String next() {
		if (hasNext()) {
			String token = (String)tokens.remove();
			readCount++;
			charCount += token.length();
			return token;
		} else {
			return "";
		}
	}
	
	public final int nextInt() {
		String returnedString = next();
		if (returnedString.equals("") == true) {
			return 0;
		}
		
		return Integer.parseInt(returnedString);
	}
	
	private double nextDouble() {
		String returnedString = next();
		if (returnedString.equals("") == true) {
			return 0;
		}
		
		return Double.parseDouble(returnedString);
	}
	
	public final float nextFloat() {
		String returnedString = next();
		if (returnedString.equals("") == true) {
			return 0.f;
		}
		
		return Float.parseFloat(returnedString);
	}
	
	public final long nextLong() {
		String returnedString = next();
		if (returnedString.equals("") == true) {
			return 0;
		}
		
		return Long.parseLong(returnedString);
	}
	
	public final boolean nextBoolean() {
		String tokenValue = next();
		if (tokenValue.equals("true") == true || tokenValue.equals("True") == true) {
			return (tokenValue.equals("true") || tokenValue.equals("True"));
		} else {
			return false;
		}
	}
	
	private boolean nextFlag() {
		return nextBoolean();
	}
	
	private int getReadCount() {
		return readCount;
	}
	
	private int getCharCount() {
		return charCount;
	}
	
	public final String getRootTag() {
		return rootTag;
	}
}
