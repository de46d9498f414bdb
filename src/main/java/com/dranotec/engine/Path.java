package com.dranotec.engine;

import java.util.ArrayList;

public final class Path {
	/**
	 * Holds PathNode objects in the order they were added, which is also the order sampleAt walks
	 * and serialize writes them.
	 */
	private ArrayList nodes;
	
	public Path() {
		this.nodes = new ArrayList();
	}
	
	public final int getNodeCount() {
		return nodes.size();
	}
	
	public final void addNode(PathNode node) {
		if (node == null) {
			return;
		}
		
		nodes.add(node);
	}
	
	private void removeNode(int index) {
		if (index < 0 || index >= nodes.size()) {
			return;
		}
		
		nodes.remove(index);
	}
	
	public final PathNode getNode(int index) {
		if (index < 0 || index >= nodes.size()) {
			return null;
		}
		
		return (PathNode)nodes.get(index);
	}
	
	/**
	 * Needs at least one node, because the end cases read index 0 or the last index directly.
	 */
	public final float[] sampleAt(float time, Easing mode) {
		float[] timeRange = new float[] {0};
		
		float[] wrapRange = new float[] {1};
		
		float t;
		// Maps the raw time through the easing mode onto the range 0 to 1.
		t = Tween.interpolate(time, timeRange, wrapRange, mode)[0];
		if (t <= 0) {
			return ((PathNode)nodes.get(0)).values;
		} else if (t >= 1) {
			return ((PathNode)nodes.get(nodes.size() - 1)).values;
		} else {
			// Scales t across the segments, so with 5 nodes t = 0.6 becomes 2.4, which selects
			// nodes 2 and 3 with a local fraction of 0.4.
			t *= nodes.size() - 1;
			int nodeAIndex = (int)Math.floor(t);
			int nodeBIndex = (int)Math.ceil(t);
			
			if (nodeBIndex == nodes.size()) {
				return ((PathNode)nodes.get(nodeAIndex)).values;
			} else {
				t -= nodeAIndex;
				// Blends the two neighbouring nodes' values by that local fraction.
				return Tween.interpolate(t, ((PathNode)nodes.get(nodeAIndex)).values,
					((PathNode)nodes.get(nodeBIndex)).values, Easing.CONSTANT);
			}
		}
	}
	
	private void serialize(TagDataWriter tags) {
		tags.openTag("Path");
		
		for (int i = 0; i < nodes.size(); ++i) {
			// Each node is preceded by the key "node", which is the only key parse reads back.
			tags.writeKey("node");
			((PathNode)nodes.get(i)).serialize(tags);
		}
		
		tags.closeTag();
	}
	
	private static Path parse(String rawData) {
		TagDataReader tags = new TagDataReader(rawData);
		if (!tags.getHeader().equals("<Path>")) {
			ErrorInfo info = ErrorInfo.forTag("data_cast_fail");
			info.addDetail(tags.getHeader() + " =/= <Path>");
			Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", info);
		}
		
		Path path = new Path();
		// Keys other than "node" are ignored, and nodes whose parse returns null are dropped.
		while (tags.hasNext()) {
			String key = tags.next();
			
			if (key.equals("node")) {
				PathNode node = PathNode.parse(tags.next());
				if (node != null) {
					path.addNode(node);
				}
			}
		}
		
		return path;
	}
}
