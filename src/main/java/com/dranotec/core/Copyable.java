/*
 * Base for copyable objects: copy makes a new instance, copyInto fills a given one, and clone
 * calls copy.
 */
package com.dranotec.core;

public abstract class Copyable
{
    public abstract Copyable copy();

    public abstract Copyable copyInto(Copyable other);

    @Override
    public Object clone()
    {
        return copy();
    }

    public boolean enabled;

    public boolean visible = true;

    public boolean released;

    public boolean poolable;
}
