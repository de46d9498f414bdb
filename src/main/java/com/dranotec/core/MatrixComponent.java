/*
 * Wraps a libGDX Matrix4 as a copyable component. Copies never share the source's matrix: copyInto
 * writes the source's values into the target's own matrix with Matrix4.set, and makes a new
 * component first when none is given.
 */
package com.dranotec.core;

import com.badlogic.gdx.math.Matrix4;

import com.dranotec.engine.ObjectPool;

public final class MatrixComponent extends Copyable {
   public Matrix4 matrix;

   private static ObjectPool pool = null;

   private MatrixComponent() {
      this.matrix = new Matrix4();
   }

   public static MatrixComponent create() {
      return new MatrixComponent();
   }

   public void markDirty() {
      this.enabled = true;
   }

   @Override
   public Copyable copy() {
      return this.copyInto(null);
   }

   @Override
   public Copyable copyInto(Copyable c) {
      if (c == null) {
         c = new MatrixComponent();
      }

      ((MatrixComponent)c).matrix.set(this.matrix);
      return c;
   }

   @Override
   public Object clone() {
      return this.copyInto(null);
   }
}
