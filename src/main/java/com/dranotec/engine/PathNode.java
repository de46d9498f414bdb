/*
 * Stores one point of a Path as a float array and converts it to and from tag data, writing the
 * values under the keys v0, v1 and so on.
 */
package com.dranotec.engine;

import java.util.ArrayList;

public final class PathNode {
	public float[] values;
	
	private PathNode(float[] values) {
		this.values = values;
	}
	
	public final void serialize(TagDataWriter tags) {
		tags.openTag("PathNode");
		
		for (int i = 0; i < values.length; ++i) {
			tags.writeFloat("v" + i, values[i]);
		}
		
		tags.closeTag();
	}
	
	public static PathNode parse(String rawData) {
		TagDataReader tags = new TagDataReader(rawData);
		if (!tags.getHeader().equals("<PathNode>")) {
			ErrorInfo info = ErrorInfo.forTag("data_cast_fail");
			info.addDetail(tags.getHeader() + " =/= <PathNode>");
			Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", info);
		}
		
		ArrayList valueList = new ArrayList();
		while (tags.hasNext()) {
			// the key is skipped; values are read in order
			tags.next();
			// A node written as v0=1, v1=2 parses back to {1, 2}; only the order of the values
			// matters.
			valueList.add(tags.nextFloat());
		}
		
		float[] values = new float[valueList.size()];
		for (int i = 0; i < valueList.size(); ++i) {
			values[i] = ((Float)valueList.get(i)).floatValue();
		}
		
		return new PathNode(values);
	}
	
	/**
	 * Returns a new node over a fresh array, so edits to the copy leave this node untouched.
	 */
	private PathNode copyValues() {
		float[] values = new float[this.values.length];
		for (int i = 0; i < this.values.length; ++i) {
			values[i] = this.values[i];
		}
		
		return new PathNode(values);
	}
	
	@Override
	public final Object clone() {
		float[] values = new float[this.values.length];
		for (int i = 0; i < this.values.length; ++i) {
			values[i] = this.values[i];
		}
		
		return new PathNode(values);
	}
}
