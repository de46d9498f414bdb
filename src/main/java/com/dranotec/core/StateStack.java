/*
 * Saves and restores copies of current.matrix. Slot 0 is a base entry, push copies current into
 * the next slot, and pop steps back and copies that slot's matrix into current. Slots are reused
 * and the array grows only when the stack gets deeper. Pops must match pushes.
 */
package com.dranotec.core;

import com.badlogic.gdx.utils.Array;

public final class StateStack {
    public MatrixComponent current;
    private Array stack;
    private int depth;

    public StateStack() {
        stack = new Array();
        MatrixComponent base = MatrixComponent.create();
        stack.add(base);
        current = MatrixComponent.create();
        depth = 0;
    }

    public final void markDirty() {
        for (int i = 0; i < stack.size; i++) {
            ((MatrixComponent) stack.get(i)).enabled = true;
        }
        current.enabled = true;
    }

    public final void push() {
        depth++;
        // A new slot is added only beyond the deepest level reached so far.
        if (depth >= stack.size) {
            MatrixComponent next = MatrixComponent.create();
            next.matrix.set(current.matrix);
            stack.add(next);
        } else {
            ((MatrixComponent) stack.get(depth)).matrix.set(current.matrix);
        }
    }

    public final void pop() {
        // Restores the matrix saved at the new depth.
        depth--;
        current.matrix.set(((MatrixComponent) stack.get(depth)).matrix);
    }

    public final void restore() {
        current.matrix.set(((MatrixComponent) stack.get(depth)).matrix);
    }

}
