package com.dranotec.core;

public class ObjectLink extends BoltObject
{
	public BoltObject target;
	
	public ObjectLink(String name)
	{
		super(name);
		target = null;
	}
	
	public BoltObject getTarget()
	{
		return target;
	}
	
	@Override
	public Copyable copy()
	{
		return copyInto(new ObjectLink(new String(this.name)));
	}
	
	@Override
	public Copyable copyInto(Copyable copyable)
	{
		if (copyable == null) copyable = new ObjectLink(new String(this.name));
		super.copyInto(copyable);
		((ObjectLink)copyable).target = this.target;
		return copyable;
	}
}
