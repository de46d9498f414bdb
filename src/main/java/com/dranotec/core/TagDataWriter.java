/*
 * Builds tag-structured text in a string. openTag and closeTag bracket blocks, and key or
 * key-value lines are written inside them. Each line is indented with one tab per open tag and
 * ends with \r\n. The stack of open tag names sets the indent and decides which filter rule
 * applies, so keys must be written while at least one tag is open. An empty name or value, or a
 * close with no open tag, posts a data_write_fail error event. formatText re-indents existing tag
 * text by tokenizing it and replaying it through a new writer.
 */
package com.dranotec.core;

import com.dranotec.core.Tokenizer;

import java.util.ArrayList;
import java.util.Stack;
import com.dranotec.engine.Platform;

public final class TagDataWriter {
	private static boolean debugLogging = false;
	
	private String output;
	private Stack openTags; 
	/**
	 * Filter that isKeyAllowed applies outside the core object tags; null lets every key through.
	 */
	private ArrayList allowedKeys;
	
	public TagDataWriter() {
		output = "";
		openTags = new Stack();		
		allowedKeys = null;
	}
	
	private void setAllowedKeys(ArrayList allowed_keys_buffer) {
		allowedKeys = allowed_keys_buffer;
	}
	
	// Keys inside the core object tags are always written; elsewhere the allowed list filters them.
	private boolean isKeyAllowed(String key) {
		// Reads the innermost open tag, so at least one tag must be open.
		String lastTag = (String)openTags.get(openTags.size() - 1);
		if (lastTag.equals("DrawableObject") == true || lastTag.equals("BoltObject") == true ||
			lastTag.equals("Location") == true        || lastTag.equals("Rotation") == true || 
			lastTag.equals("Scale") == true           || lastTag.equals("BoltColor") == true ||
			lastTag.equals("GraphicsHolder") == true  || lastTag.equals("Tween") == true || 
			lastTag.equals("Velocity") == true        || lastTag.equals("Sprite") == true) {
			return true;
		}
		
		if (allowedKeys == null) {
			return true;
		} else {
			return allowedKeys.contains(key);
		}
	}
	
	// Prefixes every line of the output with depth tabs.
	public final void indentOutput(int depth) {
		String indent = "";
		for (int i = 0; i < depth; i++) {
			indent += "\t";
		}

		int hit;
		// Inserts the indent at the start and after each newline, except a newline that ends the
		// output. Depth 1 turns x\r\ny\r\n into \tx\r\n\ty\r\n. Empty output stays empty.
		for (int i = 0; i < output.length(); i = hit + 1) {
			output = output.substring(0, i) + indent + output.substring(i);
			hit = output.indexOf("\n", i);
			if (hit == -1 || hit == output.length() - 1) {
				break;
			}
		}
	}
	
	// For use in determining when to stop writing a data structure.
	public final int getTagDepth() {
		return openTags.size();
	}
	
	public final void openTag(String tagName) {
		if (tagName.length() == 0) {
			if (Log.echoEnabled  ||  Engine.platform == Platform.DESKTOP) {
				Log.log("TagDataWriter: Attempt to open zero-length tag.");
			}
			Event.postWithData(null, EventType.ERROR, "data_write_fail", ErrorInfo.forKey("data_write_fail"));
		}
		
		int i;
		// A new tag is indented once for each tag already open, so a top-level tag gets no indent.
		for (i = 0; i < openTags.size(); i++) {
			output += "\t";
		}
		
		output += "<" + tagName + ">\r\n";
		openTags.push(tagName);
	}
	
	public final void closeTag() {
		if (openTags.size() == 0) {
			if (Log.echoEnabled  ||  Engine.platform == Platform.DESKTOP) {
				Log.log("TagDataWriter: no tag to close");
			}
			Event.postWithData(null, EventType.ERROR, "data_write_fail", ErrorInfo.forKey("data_write_fail"));
		}
		
		
		// Uses one tab fewer than the open count, so the closing line lines up with its opening
		// tag.
		for (int i = 0; i < openTags.size() - 1; i++) {
			output += "\t";
		}
		
		String tag = (String)openTags.pop();
		output += "</" + tag + ">\r\n";
	}

	public final void writeKey(String key) {
		if (key.length() == 0) {
			if (Log.echoEnabled  ||  Engine.platform == Platform.DESKTOP) {
				Log.log("TagDataWriter: Attempt to write single zero-length key.");
			}
			Event.postWithData(null, EventType.ERROR, "data_write_fail", ErrorInfo.forKey("data_write_fail"));
		}

		// a "base" key clears the allowed key filter
		if (key.equals("base") == true) {
			allowedKeys = null;
		}
		
		// Because base clears the filter first, base itself is always written, and later keys stay
		// unfiltered unless a list is set again.
		if (isKeyAllowed(key) == true) {
			for (int i = 0; i < openTags.size(); i++) {
				output += "\t";
			}
			
			output += key + "\r\n";
		}
	}
	
	public final void removeLastLine() {
		int lastNewline;
		
		// Drops the trailing \r\n, then everything after the newline before it, so the output must
		// end with \r\n: a\r\nb\r\n becomes a\r\n.
		output = output.substring(0, output.length() - 2);
		lastNewline = output.lastIndexOf("\n");
		output = output.substring(0, lastNewline + 1);
	}
	
	public final void writeKeyValue(String key, String value) {
		if (key.length() == 0) {
			if (Log.echoEnabled  ||  Engine.platform == Platform.DESKTOP) {
				Log.log("TagDataWriter: Attempt to write zero-length key.");
			}
			Event.postWithData(null, EventType.ERROR, "data_write_fail", ErrorInfo.forKey("data_write_fail"));
		}
		if (value.length() == 0) {
			if (Log.echoEnabled  ||  Engine.platform == Platform.DESKTOP) {
				Log.log("TagDataWriter: Attempt to write zero-length value. (Key: " + key + ")");
			}
			Event.postWithData(null, EventType.ERROR, "data_write_fail", ErrorInfo.forKey("data_write_fail"));
		}
		
		if (isKeyAllowed(key) == true) {
			for (int i = 0; i < openTags.size(); i++) {
				output += "\t";
			}
			
			output += key + " " + value + "\r\n";
		}
	}

	// Booleans are written capitalized ("True" / "False").
	public final void writeBoolean(String key, boolean value) {
		String stringValue = String.valueOf(value);
		stringValue = stringValue.substring(0, 1).toUpperCase() + stringValue.substring(1);
		writeKeyValue(key, stringValue);
	}
	
	public final void writeInt(String key, int value) {
		writeKeyValue(key, String.valueOf(value));
	}
	
	public final void writeFloat(String key, float value) {
		writeKeyValue(key, String.valueOf(value));
	}
	
	public final void writeLong(String key, long value) {
		writeKeyValue(key, String.valueOf(value));
	}
	
	public final String getOutput() {
		return output;
	}
	
	private static String formatText(String xmlText) {
		if (Log.echoEnabled  ||  Engine.platform == Platform.DESKTOP) {
			Log.log("-------------------BEGIN FORMATTING OF FILE-------------------");
		}
		
		// Each token becomes an item, and the token after it decides how the item is written.
		Tokenizer tokenizer = new Tokenizer(xmlText);
		ArrayList lines = new ArrayList();
		
		while (tokenizer.hasNext()) {
			lines.add(tokenizer.next());
		}
		
		// The new writer has no filter, so every key is kept.
		TagDataWriter writer = new TagDataWriter();
		
		String item, next;
		for (int i = 0; i < lines.size(); i++) {
			item = (String)lines.get(i);
			next = "";
			if (i + 1 < lines.size()) {
				next = (String)lines.get(i + 1);
			}
			if (Log.echoEnabled  ||  Engine.platform == Platform.DESKTOP) {
				Log.log("item: " + item + ", next: " + next);
			}
			
			// A token starting with < opens a tag named by stripping its first and last
			// characters. A token starting with </ closes the innermost tag, whatever name it
			// carries.
			if (item.charAt(0) == '<') {
				if (item.charAt(1) != '/') {
					String tag = item.substring(1, item.length() - 1);
					if (Log.echoEnabled  ||  Engine.platform == Platform.DESKTOP) {
						Log.log("opening tag: " + tag);
					}
					writer.openTag(tag);
				}
				else {
					if (Log.echoEnabled  ||  Engine.platform == Platform.DESKTOP) {
						Log.log("closing last opened tag");
					}
					writer.closeTag();
				}
			}
			else if (next.charAt(0) == '<') {
				if (Log.echoEnabled  ||  Engine.platform == Platform.DESKTOP) {
					Log.log("writing single: " + item);
				}
				writer.writeKey(item);
			}
			else if (item.equals("data")) {
				if (Log.echoEnabled  ||  Engine.platform == Platform.DESKTOP) {
					Log.log("writing triple: " + item + ", " + next + ", " + (String)lines.get(i+2));
				}
				writer.writeKeyValue(item, next + " " + (String)lines.get(i + 2));
				i += 2;
			} else {
				if (Log.echoEnabled  ||  Engine.platform == Platform.DESKTOP) {
					Log.log("writing pair: " + item + ", " + next);
				}
				// Any other token pairs with the next one as key and value, and the index skips
				// that value.
				writer.writeKeyValue(item, next);
				i++;
			}
		}
		
		return writer.output;
	}
}
