/*
 * Kinds of transform change that SceneNode.invalidate handles differently.
 */
package com.dranotec.core;

public enum ChangeKind {

	LOCATION,
	ROTATION,
	SCALE,
	DEPTH,
	ALL

}
