package com.dranotec.engine;

import com.badlogic.gdx.math.Matrix4;

// pooled 4x4 transformation matrix
public class Transform extends Copyable
{
	// pooling
	private static ObjectPool pool = null;
	public static Transform obtain()
	{
		// initialize pool
		if(pool == null)
		{
			// the pool is created lazily on the first obtain and registered once.
			pool = new ObjectPool(new Transform());
			ManagedTexture.register(Transform.class, pool);
		}

		// create and return instance
		return (Transform)pool.acquire();
	}
	/**
	 * private, so instances come from obtain or from copyTo.
	 */
	private Transform()
	{
		;
	}

	// member variables
	public Matrix4 matrix = new Matrix4();

	// copy
	@Override
	public final Copyable copy()
	{
		return copyTo(null);
	}
	@Override
	public final Copyable copyTo(Copyable source)
	{
		// create new object
		if(source == null)
		{
			// a null target gets a new Transform that does not come from the pool.
			source = new Transform();
		}

		// copy into existing object
		Transform target = (Transform)source;
		target.matrix.set(matrix);
		return target;
	}

	// free transform back to pool
	public final void free()
	{
		pool.release(this);
		// sets the inherited pooled flag after the instance is handed back.
		pooled = true;
	}
}
