/*
 * Holds an ordered list of PathNode value arrays and samples it at a normalized time. The time is
 * eased first, then used to pick and blend the two neighbouring nodes. The path writes itself as a
 * "Path" tag with one "node" entry per node, and parse reads that layout back.
 */
package com.dranotec.core;

import java.util.ArrayList;
import java.util.Collections;

public final class Path {
	
	private ArrayList nodes;
	
	public Path(){
		nodes = new ArrayList();
	}
	
	public final int size(){
		return nodes.size();
	}
	
	public final void add(PathNode node){
		// Null nodes are dropped, so get only returns null for an out-of-range index.
		if (node == null) return;
		nodes.add(node);
	}
	
	private void remove(int index){
		if (index < 0 || index >= nodes.size()) return;
		nodes.remove(index);
	}
	
	public final PathNode get(int index){
		if (index < 0 || index >= nodes.size()) return null;
		return (PathNode) nodes.get(index);
	}
	
	public final void reverse(){
		Collections.reverse(nodes);
	}
	
	// Eases the time first, then blends linearly between the two nearest nodes.
	public final float[] sample(float time, EasingType easing){
		// Easing is done by interpolating the single value range 0..1 with the given easing type.
		time = Tween.interpolate(time, new float[] {0.0f}, new float[] {1.0f}, easing)[0];
		// The node's own values array is returned, so a caller that changes it changes the path.
		if (time <= 0.0f) return ((PathNode) nodes.get(0)).values;
		if (time >= 1.0f) return ((PathNode) nodes.get(nodes.size() - 1)).values;
		float  max_t = nodes.size() - 1;
		// Scales the eased time onto node indices: with 5 nodes max_t is 4, so 0.6 becomes 2.4,
		// giving i1 = 2 and i2 = 3.
		int i1 = (int) Math.floor(time *= max_t);
		int i2 = (int) Math.ceil(time);
		if (i2 == nodes.size()) return ((PathNode) nodes.get(i1)).values;
		// The fraction past i1 (0.4 in the example) blends the two nodes' values.
		return Tween.interpolate((time - i1), ((PathNode) nodes.get(i1)).values, ((PathNode) nodes.get(i2)).values, EasingType.CONSTANT);
	}
	
	public final void serialize(TagDataWriter writer){
		writer.openTag("Path");
		for (int i = 0; i < nodes.size(); ++i){
			writer.writeKey("node");
			((PathNode) nodes.get(i)).serialize(writer);
		}
		writer.closeTag();
	}
	
	public static Path parse(String text){
		TagDataReader reader = new TagDataReader(text);
		// A wrong root tag only posts an error event, and parsing still goes on.
		if (!reader.getRootTag().equals("<Path>")) {
			ErrorInfo error = ErrorInfo.forKey("data_cast_fail");
			error.addNote(reader.getRootTag() + " =/= <Path>");
			Event.postWithData(null, EventType.ERROR, "data_cast_fail", error);
		}
		Path result = new Path();
		String key;
		while (reader.hasNext()){
			key = reader.next();
			// Any other key is skipped; its value is left for the next loop pass to read as a key.
			if (key.equals("node"))
				result.add(PathNode.parse(reader.next()));
		}
		return result;
	}

}
