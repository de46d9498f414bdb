/*
 * Holds a three-component velocity that can be clamped per axis by optional limits, damped toward
 * zero and driven by a nested child velocity that acts as its rate of change. Instances come from
 * a shared, lazily created pool through the obtain methods and go back to it through free. Each
 * mutator re-applies the limits after writing components. update adds the child's components
 * scaled by the time step, then damps and clamps. save writes values, limits, child and damping as
 * tagged data that load reads back recursively, and copyTo deep-copies child and limits into a
 * target.
 */
package com.dranotec.engine;

// defines a 3D velocity
public final class Velocity extends Copyable
{
	// pool
	private static ObjectPool pool = null;
	public static Velocity obtain(float x)
	{
		// initialize pool if need be
		if(pool == null)
		{
			// The pool is created on the first obtain call from a prototype velocity; free needs
			// one of the obtain methods to have run first, since pool stays null until then.
			pool = new ObjectPool(new Velocity(0.0f, 0.0f));
		}

		// create and return instance (x is reset to 0)
		Velocity instance = (Velocity)pool.acquire();
		instance.x = 0.0f;
		return instance;
	}
	public static Velocity obtain(float x, float y)
	{
		// initialize pool if need be
		if(pool == null)
		{
			pool = new ObjectPool(new Velocity(0.0f, 0.0f));
		}

		// create and return instance
		Velocity instance = (Velocity)pool.acquire();
		instance.x = x;
		instance.y = y;
		return instance;
	}
	public static Velocity obtain(float x, float y, float z)
	{
		// initialize pool if need be
		if(pool == null)
		{
			pool = new ObjectPool(new Velocity(0.0f, 0.0f));
		}

		// create and return instance
		Velocity instance = (Velocity)pool.acquire();
		// Only the given components are written here; the damping, limits and child of the
		// acquired instance are left as they are.
		instance.x = x;
		instance.y = y;
		instance.z = z;
		return instance;
	}
	public final void free()
	{
		// Only this instance goes back to the pool; its child velocity is not released along with
		// it.
		pool.release(this);
	}

	// member variables
	public float x;
	public float y;
	public float z;
	/**
	 * Optional per-axis clamps; null leaves that axis unconstrained, and applyLimits skips it.
	 */
	public Limit xLimit;
	public Limit yLimit;
	public Limit zLimit;
	/**
	 * Fraction of speed kept on each update; 1 turns damping off, and other values move each
	 * component toward zero by 1 - damping.
	 */
	public float damping;
	/**
	 * Nested velocity whose components are added to this one on each update, scaled by delta, so
	 * it acts as an acceleration; isZero, save and copyTo recurse into it.
	 */
	public Velocity child;
	private Tween tween;

	// constructor
	private Velocity(float x)
	{
		this.x = x;
		this.y = 0.0f;
		this.z = 0.0f;
		this.xLimit = null;
		this.yLimit = null;
		this.zLimit = null;
		this.damping = 1.0f;
		this.child = null;
		new Tween();
	}
	private Velocity(float x, float y)
	{
		this.x = x;
		this.y = y;
		this.z = 0.0f;
		this.xLimit = null;
		this.yLimit = null;
		this.zLimit = null;
		this.damping = 1.0f;
		this.child = null;
		new Tween();
	}
	private Velocity(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.xLimit = null;
		this.yLimit = null;
		this.zLimit = null;
		this.damping = 1.0f;
		this.child = null;
		new Tween();
	}

	// apply limits
	private void applyLimits()
	{
		// Each axis is clamped on its own in x, y, z order; every setter, adder and update calls
		// this, so values written through them respect the limits.
		if(xLimit != null)
			x = xLimit.apply(x);
		if(yLimit != null)
			y = yLimit.apply(y);
		if(zLimit != null)
			z = zLimit.apply(z);
	}

	// get velocity
	public final float getX()
	{
		return x;
	}
	public final float getY()
	{
		return y;
	}
	private float getZ()
	{
		return z;
	}

	// check if zero
	public final boolean isZero()
	{
		if(child == null)
		{
			if(x != 0 || y != 0 || z != 0)
				return false;
			return true;
		}
		else
		{
			// With a child, this velocity counts as zero only when its own components and the
			// whole child chain are zero. For example, x=y=z=0 with a child x of 2 gives false,
			// since the next update would make it move.
			if(x == 0 && y == 0 && z == 0 && child.isZero())
				return true;
		}
		return false;
	}

	// offset velocity
	public final void addX(float dx)
	{
		x += dx;
		applyLimits();
	}
	public final void add(float dx, float dy)
	{
		x += dx;
		y += dy;
		applyLimits();
	}
	private void add(float dx, float dy, float dz)
	{
		x += dx;
		y += dy;
		z += dz;
		applyLimits();
	}

	// change velocity
	public final void setX(float x)
	{
		this.x = x;
		applyLimits();
	}
	public final void set(float x, float y)
	{
		this.x = x;
		this.y = y;
		applyLimits();
	}
	private void set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		applyLimits();
	}

	// add second level velocity
	private void setChildX(float x)
	{
		if(child == null)
			child = new Velocity(x);
		else child.setX(x);
	}
	public final void setChildY(float x, float y)
	{
		if(child == null)
			child = new Velocity(0.0f, y);
		else child.set(0.0f, y);
	}
	private void setChild(float x, float y, float z)
	{
		if(child == null)
			child = new Velocity(x, y, z);
		else child.set(x, y, z);
	}

	// update (based on child velocity)
	public final void update(float delta)
	{
		// child velocity
		if(child != null)
		{
			// The child is integrated before damping, so damping acts on the new value. For
			// example, child x = 4 with delta = 0.5 raises x by 2.
			x += child.x * delta;
			y += child.y * delta;
			z += child.z * delta;
		}

		// damping
		if(damping != 1.0f)
		{
			// With damping 0.9, pct is 0.1, so the linear interpolation moves each component a
			// tenth of the way to zero: x = 10 becomes 9.
			float pct = 1.0f - damping;
			x = MathUtil.lerp(x, 0.0f, pct);
			y = MathUtil.lerp(y, 0.0f, pct);
			z = MathUtil.lerp(z, 0.0f, pct);
		}
		applyLimits();
	}

	// save (serialize)
	public final void save(TagDataWriter writer)
	{
		// velocity
		writer.openTag("Velocity");
		writer.writeFloat("x", x);
		writer.writeFloat("y", y);
		writer.writeFloat("z", z);

		// limits
		if(xLimit != null)
		{
			// A limit is written under its key only when it is set, so an absent key stands for no
			// limit.
			writer.writeKey("x_limit");
			xLimit.serialize(writer);
		}
		if(yLimit != null)
		{
			writer.writeKey("y_limit");
			yLimit.serialize(writer);
		}
		if(zLimit != null)
		{
			writer.writeKey("z_limit");
			zLimit.serialize(writer);
		}

		// velocity child
		if(child != null)
		{
			// The child is written as its own nested Velocity tag, which load parses through a
			// recursive call.
			writer.writeKey("velocity");
			child.save(writer);
		}

		// damping
		writer.writeFloat("decay", damping);

		// close tag
		writer.closeTag();
	}

	// load (parse)
	public static Velocity load(String data)
	{
		// wrap reader around string
		TagDataReader reader = new TagDataReader(data);

		// verify header
		if(!reader.getHeader().equals("<Velocity>"))
		{
			// A header other than <Velocity> is reported as a data_cast_fail error event, with the
			// header found and the one expected.
			ErrorInfo info = ErrorInfo.forTag("data_cast_fail");
			info.addDetail(reader.getHeader() + " =/= <Velocity>");
			Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", info);
		}

		// variables
		Velocity result = Velocity.obtain(0.0f, 0.0f, 0.0f);

		// read velocity values
		while(reader.hasNext())
		{
			// Keys are matched one at a time. An unknown key is consumed without reading its
			// value, and a repeated key overwrites the earlier value.
			String keyword = reader.next();

			// velocity
			if(keyword.equals("x"))
				result.x = reader.nextFloat();
			else if(keyword.equals("y"))
				result.y = reader.nextFloat();
			else if(keyword.equals("z"))
				result.z = reader.nextFloat();

			// limits
			else if(keyword.equals("x_limit"))
				result.xLimit = Limit.parse(reader.next());
			else if(keyword.equals("y_limit"))
				result.yLimit = Limit.parse(reader.next());
			else if(keyword.equals("z_limit"))
				result.zLimit = Limit.parse(reader.next());

			// child velocity
			else if(keyword.equals("velocity"))
				result.child = load(reader.next());

			// damping
			else if(keyword.equals("decay"))
				result.damping = reader.nextFloat();
		}

		// return result
		return result;
	}

	/******************************************************************************
	 * Copyable Implementation (copy / clone)
	 ******************************************************************************/

	// create a copy
	@Override
	public final Copyable copy()
	{
		// A pooled instance receives the components, then copyTo fills in the child, the limits
		// and the damping.
		return copyTo(obtain(x, y, z));
	}

	// copy into another Velocity
	@Override
	public final Copyable copyTo(Copyable copyable)
	{
		// create result if necessary
		Velocity result;
		// With no target, a new unpooled Velocity is built. Otherwise the target's existing child
		// and limits are reused and overwritten, and any of them this velocity lacks are set to
		// null.
		if(copyable == null)
			result = new Velocity(x, y, z);
		else result = (Velocity)copyable;

		// child velocity
		if(child != null)
		{
			// A missing target child is taken from the pool and filled recursively, so the copy
			// gets its own child object rather than sharing the source's.
			if(result.child == null)
			{
				// copy child into a pooled Velocity
				result.child = (Velocity)child.copyTo((Copyable)pool.acquire());
			}
			else
			{
				// copy into existing target
				child.copyTo(result.child);
			}
		}
		else result.child = null;

		// primitives
		result.x = x;
		result.y = y;
		result.z = z;

		// limits
		if(xLimit != null)
		{
			if(result.xLimit == null)
			{
				// A limit is recreated from min and max when the target has none, and copied in
				// place when it does.
				result.xLimit = Limit.create(xLimit.min, xLimit.max);
			}
			else xLimit.copyTo(result.xLimit);
		}
		else result.xLimit = null;
		if(yLimit != null)
		{
			if(result.yLimit == null)
			{
				result.yLimit = Limit.create(yLimit.min, yLimit.max);
			}
			else yLimit.copyTo(result.yLimit);
		}
		else result.yLimit = null;
		if(zLimit != null)
		{
			if(result.zLimit == null)
			{
				result.zLimit = Limit.create(zLimit.min, zLimit.max);
			}
			else zLimit.copyTo(result.zLimit);
		}
		else result.zLimit = null;

		result.damping = damping;
		return result;
	}
}
