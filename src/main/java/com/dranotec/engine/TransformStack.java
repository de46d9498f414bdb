package com.dranotec.engine;

import com.badlogic.gdx.utils.Array;

/**
 * A stack of Transform objects.
 * 
 * push() saves a copy of the current matrix on the stack, pop() steps back
 * and restores the saved matrix into "current".
 */

public final class TransformStack {
	
	//Current top of stack.
	public Transform current;
	
	//Stack of transform objects.
	private Array stack;
	
	//Stack depth.
	private int depth;
	
	//Constructor.
	public TransformStack() {
		// Slot 0 exists before any push, so stack.size always exceeds depth.
		stack = new Array();
		Transform t = Transform.obtain();
		stack.add(t);
		current = Transform.obtain();
		depth = 0;
	}
	
	//Free all transforms.
	public final void reset() {
		for (int i=0; i<stack.size; i++) {
			((Transform) stack.get(i)).free();
		}
		current.free();
	}
	
	//Push current.
	public final void push() {
		depth++;
		Transform t;
		// Slots above depth survive pop and are reused here, so allocation only happens past the
		// deepest level reached.
		if (depth >= stack.size) {
			t = Transform.obtain();
			t.matrix.set(current.matrix);
			stack.add(t);
		} else {
			t = (Transform) stack.get(depth);
			t.matrix.set(current.matrix);
		}
	}
	
	//Pop a matrix.
	public final void pop() {
		// Needs a prior push; at depth 0 this indexes -1.
		depth--;
		Transform t = (Transform) stack.get(depth);
		current.matrix.set(t.matrix);
	}
	
	//Reset current to the matrix saved at the current depth.
	public final void restore() {
		Transform t = (Transform) stack.get(depth);
		current.matrix.set(t.matrix);
	}
	
}
