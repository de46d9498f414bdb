/*
 * Holds a vector's components together with a cached length and unit direction, which updateLength
 * recomputes whenever the setters or add/subtract change a component. The constructors and set
 * force z to 0, so through the public methods the vector stays two-dimensional. scale, normalize
 * and negate adjust the cache directly instead of taking another square root.
 */
package com.dranotec.engine;

// defines a 3D vector
public final class Vector32
{
	// member variables
	private float x;
	private float y;
	private float z;
	private float normX;
	private float normY;
	private float normZ;
	private float length;
	public boolean normalized;

	// constructors
	public Vector32(float x, float y)
	{
		this.x = x;
		this.y = y;
		this.z = 0.0f;
		normalized = true;
		updateLength();
	}
	public Vector32(float x, float y, byte marker)
	{
		this.x = x;
		this.y = y;
		this.z = 0.0f;
		normalized = true;
		updateLength();
	}

	// update length
	private void updateLength()
	{
		length = (float)Math.sqrt(x * x + y * y + z * z);
		// A zero length gives a zero direction instead of a division by zero.
		if(length != 0.0f)
		{
			normX = x / length;
			normY = y / length;
			normZ = z / length;
		}
		else normX = normY = normZ = 0.0f;
	}

	// getters
	public final float getX()
	{
		return x;
	}
	private void setX(float x)
	{
		this.x = x;
		updateLength();
	}
	public final float getY()
	{
		return y;
	}
	private void setY(float y)
	{
		this.y = y;
		updateLength();
	}
	public final float getZ()
	{
		return z;
	}
	private void setZ(float z)
	{
		this.z = z;
		updateLength();
	}

	// setters (z is always reset to 0)
	public final void set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = 0.0f;
		updateLength();
	}

	// vector functions
	private void add(Vector32 other)
	{
		x += other.x;
		y += other.y;
		z += other.z;
		updateLength();
	}
	private void subtract(Vector32 other)
	{
		x -= other.x;
		y -= other.y;
		z -= other.z;
		updateLength();
	}
	public final void scale(float f)
	{
		x *= f;
		y *= f;
		z *= f;
		if(f < 0f)
		{
			normX = -normX;
			normY = -normY;
			normZ = -normZ;
		}
		// Scaling by f multiplies the length by |f| and flips the direction for a negative f. For
		// example, (3, 4) scaled by -2 has length 10 and direction (-0.6, -0.8).
		length *= Math.abs(f);
		if(f == 0f)
			normX = normY = normZ = 0.0f;
	}
	public final void normalize()
	{
		if(length == 0f)
		{
			// zero vector: clear components
			x = y = z = 0.0f;
		}
		else
		{
			// The cached direction becomes the components and stays valid, so no recomputation is
			// needed.
			x = normX;
			y = normY;
			z = normZ;
			length = 1.0f;
		}
	}
	public final Vector32 getNormalized()
	{
		Vector32 result = new Vector32(normX, normY, (byte)0);
		return result;
	}
	public final float getNormX()
	{
		return normX;
	}
	public final float getNormY()
	{
		return normY;
	}
	private float getNormZ()
	{
		return normZ;
	}
	public final float getLength()
	{
		return length;
	}
	public final void negate()
	{
		x = -x;
		y = -y;
		z = -z;
		// Negation leaves the length unchanged, so only the direction is flipped.
		normX = -normX;
		normY = -normY;
		normZ = -normZ;
	}

	// static functions
	public static Vector32 fromPoints(float x1, float y1, float x2, float y2)
	{
		// The result is perpendicular to the segment from the first point to the second. For
		// example, (0,0) to (2,0) gives (0, 2), which normalizes to (0, 1).
		Vector32 result = new Vector32(-(y2 - y1), x2 - x1);
		result.normalize();
		return result;
	}
	public static Vector32 project(Vector32 source, Vector32 target)
	{
		// formula: (target . source / |target|^2) * target
		float amount = MathUtil.dot2(source, target) / (target.length * target.length);
		Vector32 result = new Vector32(amount * target.x, amount * target.y);
		return result;
	}
	private static Vector32 add(Vector32 first, Vector32 second)
	{
		Vector32 result = new Vector32(first.x + second.x, first.y + second.y, (byte)0);
		return result;
	}
	private static Vector32 subtract(Vector32 first, Vector32 second)
	{
		Vector32 result = new Vector32(first.x - second.x, first.y - second.y, (byte)0);
		return result;
	}

	// copy
	public final Vector32 copy()
	{
		// z is not passed, so the copy has z 0; the normalized flag is carried over.
		Vector32 result = new Vector32(x, y, (byte)0);
		result.normalized = normalized;
		return result;
	}

	// clone
	@Override
	public final Object clone()
	{
		return copy();
	}
}
