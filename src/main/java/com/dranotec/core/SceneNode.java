/*
 * Node of a transform tree that ties a DrawableObject to its parent and child nodes. It caches the
 * combined Matrix4 and rebuilds it lazily after invalidate clears transformValid. Invalidation
 * walks down the child nodes, resetting caches on each sprite by change kind. A static map links
 * classes to object pools; reset must run before lookup since the map starts out null.
 */
package com.dranotec.core;

import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;
import java.util.HashMap;

public class SceneNode {
	
	private static HashMap classRegistry;
	
	public static void reset(){
		classRegistry = new HashMap();
	}
	
	private static void register(Class cls, ObjectPool pool){
		classRegistry.put(cls, pool);
	}
	
	public static ObjectPool lookup(Class cls){
		return (ObjectPool) classRegistry.get(cls);
	}

	public DrawableObject sprite;
	
	public SceneNode parent;
	
	public Location anchor;
	public Rotation tween;
	public Scale timeline;
	public Location origin;
	
	Matrix4 transform;
	boolean transformValid;
	
	ArrayList children;
	/**
	 * invalidate loops up to childCount, so it must stay in step with children.
	 */
	int childCount;
	
	/**
	 * The transform stays null and invalid, so the first getTransform builds it.
	 */
	public SceneNode(){
		children = new ArrayList();
	}
	
	public SceneNode(DrawableObject sprite, Location anchor, Rotation rotation, Scale scale, Location origin){
		this.sprite = sprite;
		this.anchor = anchor;
		this.tween = rotation;
		this.timeline = scale;
		this.origin = origin;
		this.parent = null;
		this.transform = null;
		this.transformValid = false;
		children = new ArrayList();
		childCount = 0;
	}
	
	public void addChild(SceneNode child){
		children.add(child);
		childCount += 1;
	}
	
	public void removeChild(SceneNode child){
		children.remove(child);
		childCount -= 1;
	}
	
	public void clearChildren(){
		children.clear();
		childCount = 0;
	}
	
	public boolean isTransformValid(){
		return transformValid;
	}
	
	public void invalidate(ChangeKind kind){
	    // Hidden sprites that opt out of updates stop the walk here.
	    if (sprite != null && sprite.isSkipSerialize && sprite.skipUpdatesWhenHidden) return;
		// A node that is already invalid returns at once, so its subtree is not walked again.
		if (!transformValid) return;
		// A depth change leaves the transform valid.
		if (kind != ChangeKind.DEPTH) {
			transformValid = false;
			if (sprite != null) {
				sprite.boundsDirty = false;
				sprite.transformDirty = false;
				sprite.isMasked = true;
			}
		}
		if (sprite != null) {
			switch (kind) {
				case LOCATION:
					sprite.position.invalidateCache();
					break;
				case ROTATION:
					sprite.position.invalidateCache();
					if (!sprite.cacheLocked)
						sprite.rotation.invalidateCache();
					break;
				case SCALE:
					sprite.position.invalidateCache();
					if (!sprite.cacheLocked)
						sprite.scale.invalidateCache();
					break;
				// Only flags the parent sprite for re-sorting, then returns before touching child
				// nodes.
				case DEPTH:
					DrawableObject parent_sprite;
					if ((parent_sprite = (DrawableObject) sprite.getParent()) != null) {
						parent_sprite.needsSort = true;
					}
					return;
				case ALL:
					sprite.position.invalidateCache();
					if (!sprite.cacheLocked)
						sprite.rotation.invalidateCache();
					if (!sprite.cacheLocked)
						sprite.scale.invalidateCache();
					break;
				default:
					break;
			}
			if (kind != ChangeKind.DEPTH) {
				for (Object c : sprite.children) {
					BoltObject child = (BoltObject) c;
					// Bounding boxes locked to dimensions get a refresh event so they follow the
					// new size.
					if (child instanceof CBoundingBox) {
						if (((CBoundingBox) child).lockToDimensions) {
							child.handleEvent(new Event(child, EventType.GAME, "refresh_bounding_box"));
						}
					}
				}
			}
		}
		// Passes the same change kind down to every child node.
		for (int i = 0; i < childCount; ++i) {
			SceneNode child = (SceneNode) children.get(i);
			child.invalidate(kind);
		}
	}
	
	public Matrix4 getTransform(){
		// Marked valid before the parent is asked, so the cached matrix is reused until the next
		// invalidate.
		if (!transformValid) {
			if (transform == null) transform = new Matrix4();
			transform.idt();
			transformValid = true;
			// Local steps apply after the parent transform. A point is shifted by minus origin,
			// scaled, rotated (radians turned to degrees, so π/2 gives 90), moved to position,
			// then mapped by the parent.
			if (parent != null) transform.mul(parent.getTransform());
			transform.translate(sprite.position.getX(), sprite.position.getY(), 0);
			transform.rotate(0, 0, 1, sprite.rotation.getAngle() * 180f / (float) Math.PI);
			transform.scale(sprite.scale.getX(), sprite.scale.getY(), 0);
			transform.translate(-1 * sprite.origin.getX(), -1 * sprite.origin.getY(), 0);
		}
		return transform;
	}
}
