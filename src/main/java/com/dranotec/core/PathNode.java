/*
 * One point of a Path as an array of floats, written as "v0", "v1", ... entries and read back in
 * the same order.
 */
package com.dranotec.core;

import java.util.ArrayList;

public final class PathNode {
	
	/**
	 * The constructor keeps the given array itself, so the node and the caller share it.
	 */
	public float[] values;
	
	public PathNode(float[] values){
		this.values = values;
	}
	
	public final void serialize(TagDataWriter writer){
		writer.openTag("PathNode");
		for (int i = 0; i < values.length; ++i){
			// Keys carry the index, but parse ignores them and relies only on entry order.
			writer.writeFloat("v" + i, values[i]);
		}
		writer.closeTag();
	}

	public static PathNode parse(String text){
		TagDataReader reader = new TagDataReader(text);
		if (!reader.getRootTag().equals("<PathNode>")) {
			ErrorInfo error = ErrorInfo.forKey("data_cast_fail");
			error.addNote(reader.getRootTag() + " =/= <PathNode>");
			Event.postWithData(null, EventType.ERROR, "data_cast_fail", error);
		}
		ArrayList vals = new ArrayList();
		while (reader.hasNext()){
			// Reads past the key; only the float that follows it is kept.
			reader.next();
			vals.add(reader.nextFloat());
		}
		float[] v = new float [vals.size()];
		for (int i = 0; i < vals.size(); ++i){
			v[i] = (Float) vals.get(i);	
		}
		PathNode n = new PathNode(v);
		return n;
	}
	
	/**
	 * Builds a fresh array so the clone shares no storage with this node.
	 */
	private PathNode copy(){
		float[] v = new float [values.length];
		for (int i = 0; i < values.length; ++i){
			v[i] = values[i];
		}
		return new PathNode(v);
	}
	
	@Override
	public final Object clone(){
		return copy();
	}
	
}
