/*
 * Holds a vector's x, y and z with a cached length and unit-direction components, which
 * recalculate derives from the coordinates. Constructors set z to zero, so vectors built here
 * start out two-dimensional. Methods that replace coordinates call recalculate, while scale,
 * negate and normalize update the cached values directly. The public valid flag is set true by the
 * constructors and carried over by copy.
 */
package com.dranotec.core;

public final class Vector32
{
	private float x;
	private float y;
	private float z;
	private float nx;
	private float ny;
	private float nz;
	private float length;
	public boolean valid;

	public Vector32(float x, float y)
	{
		this.x = x;
		this.y = y;
		this.z = 0.0f;
		this.valid = true;
		this.recalculate();
	}

	public Vector32(float x, float y, byte marker)
	{
		this.x = x;
		this.y = y;
		this.z = 0.0f;
		this.valid = true;
		this.recalculate();
	}

	private void recalculate()
	{
		// A zero length yields zero unit components instead of dividing by zero, so the zero
		// vector has no direction.
		this.length = MathUtils.length3D(0.0f, 0.0f, 0.0f, this.x, this.y, this.z);
		if (this.length != 0.0f)
		{
			this.nx = this.x / this.length;
			this.ny = this.y / this.length;
			this.nz = this.z / this.length;
		}
		else
		{
			this.nx = 0.0f;
			this.ny = 0.0f;
			this.nz = 0.0f;
		}
	}

	public final float getX()
	{
		return this.x;
	}

	private void setX(float x)
	{
		this.x = x;
		this.recalculate();
	}

	public final float getY()
	{
		return this.y;
	}

	private void setY(float y)
	{
		this.y = y;
		this.recalculate();
	}

	public final float getZ()
	{
		return this.z;
	}

	private void setZ(float z)
	{
		this.z = z;
		this.recalculate();
	}

	public final void set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = 0.0f;
		this.recalculate();
	}

	private void add(Vector32 v)
	{
		this.x += v.x;
		this.y += v.y;
		this.z += v.z;
		this.recalculate();
	}

	private void subtract(Vector32 v)
	{
		this.x -= v.x;
		this.y -= v.y;
		this.z -= v.z;
		this.recalculate();
	}

	public final void scale(float s)
	{
		// Cached values are adjusted without recalculate: length scales by |s| and a negative s
		// flips the direction, so length 5 with s = -2 gives length 10 pointing the other way, and
		// s = 0 zeroes the direction.
		this.x *= s;
		this.y *= s;
		this.z *= s;
		if (s < 0.0f)
		{
			this.nx = -this.nx;
			this.ny = -this.ny;
			this.nz = -this.nz;
		}
		this.length *= Math.abs(s);
		if (s == 0.0f)
		{
			this.nx = 0.0f;
			this.ny = 0.0f;
			this.nz = 0.0f;
		}
	}

	public final void normalize()
	{
		// The cached unit components become the coordinates and stay correct as the direction; a
		// zero vector stays zero with length 0.
		if (this.length == 0.0f)
		{
			this.x = 0.0f;
			this.y = 0.0f;
			this.z = 0.0f;
		}
		else
		{
			this.x = this.nx;
			this.y = this.ny;
			this.z = this.nz;
			this.length = 1.0f;
		}
	}

	public final Vector32 getNormalized()
	{
		// Only the unit x and y are used, and the new vector's z is 0.
		return new Vector32(nx, ny, (byte)0);
	}

	public final float getNormalizedX()
	{
		return this.nx;
	}

	public final float getNormalizedY()
	{
		return this.ny;
	}

	private float getNormalizedZ()
	{
		return this.nz;
	}

	public final float getLength()
	{
		return this.length;
	}

	public final void negate()
	{
		// Length is unchanged, so only coordinates and unit components flip.
		this.x = -this.x;
		this.y = -this.y;
		this.z = -this.z;
		this.nx = -this.nx;
		this.ny = -this.ny;
		this.nz = -this.nz;
	}

	public static Vector32 directionBetween(float x1, float y1, float x2, float y2)
	{
		// Unit perpendicular (dy, -dx) of the step from (x1, y1) to (x2, y2): from (0, 0) to (1,
		// 0) it gives (0, -1).
		Vector32 ret = new Vector32(y2-y1, -(x2-x1));
		ret.normalize();
		return ret;
	}

	public static Vector32 fromPoints(float x1, float y1, float x2, float y2)
	{
		// The opposite perpendicular to directionBetween, (-dy, dx): from (0, 0) to (1, 0) it
		// gives (0, 1).
		Vector32 result = new Vector32(-(y2 - y1), x2 - x1);
		result.normalize();
		return result;
	}
	
	public static Vector32 project(Vector32 val, Vector32 axis)
	{
		// Scales axis by dotProduct2D(val, axis) over the squared axis length, so the result lies
		// on the axis line; axis needs a nonzero length.
		float p = MathUtils.dotProduct2D(val, axis) / (axis.length * axis.length);
		return new Vector32(p * axis.x, p * axis.y);
	}

	private static Vector32 sum(Vector32 v1, Vector32 v2)
	{
		return new Vector32(v1.x + v2.x, v1.y + v2.y, (byte)0);
	}

	private static Vector32 difference(Vector32 v1, Vector32 v2)
	{
		return new Vector32(v1.x - v2.x, v1.y - v2.y, (byte)0);
	}

	public final Vector32 copy()
	{
		// Building through the constructor recomputes the cached length and direction; valid is
		// then copied over.
		Vector32 ret = new Vector32(this.x, this.y, (byte)0);
		ret.valid = this.valid;
		return ret;
	}

	@Override
	public final Object clone()
	{
		return copy();
	}
}
