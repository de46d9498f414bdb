/*
 * One-shot component that embeds either a single drawable or an array of drawables into its parent
 * when initialized, then kills itself. Each constructor leaves the other field null, and the array
 * is checked first.
 */
package com.dranotec.core;

public final class Embedder extends BoltObject {
	private DrawableObject target;
	private DrawableObject[] targets;

	private Embedder(DrawableObject target) {
		super("CEmbedder");
		this.target = target;
		this.targets = null;
	}

	private Embedder(DrawableObject[] targets) {
		super("CEmbedder");
		this.target = null;
		this.targets = targets;
	}

	public final void initialize() {
		if(this.initialized) {
			return;
		}

		super.initialize();

		if(this.targets != null) {
			for(int i = 0; i < this.targets.length; i++) {
				((DrawableObject) this.parent).embed(this.targets[i]);
			}
		} else if(this.target != null) {
			((DrawableObject) this.parent).embed(this.target);
		}

		// Killed right after embedding, so this component does its work only once.
		this.kill();
	}
}
