/*
 * Snapshots a drawable node's position, rotation, scale, tint, origin, embedded count, current
 * sprite and frame, and visibility, plus recursive snapshots of its embedded children, so two
 * snapshots can be compared with matches. DrawCacher compares its last snapshot with a fresh one
 * each draw to decide whether to re-render its cache, and reads positionX/Y and originX/Y directly
 * to place scissor rectangles.
 */
package com.dranotec.core;

import java.util.ArrayList;

final class NodeState {

	/**
	 * Used only by toString; matches ignores it, so a rename alone never counts as a change.
	 */
	private String nodeName;
	float positionX;
	float positionY;
	private float rotation;
	private float scaleX;
	private float scaleY;
	private float tintR;
	private float tintG;
	private float tintB;
	private float tintA;
	float originX;
	float originY;
	private int layer; //embedded count really
	private Sprite texture;
	private int textureId;
	private boolean hidden;
	private ArrayList children;
	private DrawCacher owner;

	public NodeState(DrawCacher owner, DrawableObject node) {
		nodeName = node.name;
		positionX = node.location.getX();
		positionY = node.location.getY();
		rotation = node.rotation.getValue();
		scaleX = node.scale.getX();
		scaleY = node.scale.getY();
		tintR = node.color.red;
		tintG = node.color.green;
		tintB = node.color.blue;
		tintA = node.color.alpha;
		originX = node.origin.getX();
		originY = node.origin.getY();
		layer = node.getEmbeddedCount();
		texture = node.graphics.currentSprite;
		if (texture != null) {
			textureId = texture.getCurrentFrameIndex();
		}
		else {
			// With no current sprite, the frame index is recorded as -1.
			textureId = -1;
		}
		hidden = node.invisible;
		children = new ArrayList();
		ArrayList objects = node.getEmbeddedList();
		for (int i = 0; i < objects.size(); i++) {
			children.add(new NodeState(owner, (DrawableObject)objects.get(i)));
		}
	}

	/**
	 * Checks child counts, then each child pair in order (recursively), then this node's fields.
	 * Floats are compared with exact !=, so any tiny move counts as a change. The sprite is
	 * compared by reference.
	 */
	public final boolean matches(NodeState that) {
		if (children.size() != that.children.size()) {
			return false;
		}
		for (int i = 0; i < children.size(); i++) {
			if (!(((NodeState)children.get(i))).matches((NodeState)that.children.get(i))) {
				return false;
			}
		}
		if (positionX != that.positionX
				|| positionY != that.positionY
				|| rotation != that.rotation
				|| scaleX != that.scaleX
				|| scaleY != that.scaleY
				|| tintR != that.tintR
				|| tintG != that.tintG
				|| tintB != that.tintB
				|| tintA != that.tintA
				|| texture != that.texture
				|| textureId != that.textureId
				|| layer != that.layer
				|| hidden != that.hidden
				|| originX != that.originX
				|| originY != that.originY) {
			return false;
		}
		return true;
	}

	@Override
	public final String toString() {
		String ret = nodeName
				+", "+positionX
				+", "+positionY
				+", "+rotation
				+", "+scaleX
				+", "+scaleY
				+", "+tintR
				+", "+tintG
				+", "+tintB
				+", "+tintA
				+", "+layer
				+", "+texture
				+", "+textureId
				+", "+children.size();
		for (int i = 0; i < children.size(); i++) {
			ret += "\n\t"+((NodeState)children.get(i)).toString();
		}
		return ret;
	}

}
