/*
 * Recycles Copyable instances cloned from a prototype. acquire pops a spare and resets it by
 * copying the prototype into it, or makes a fresh copy when none are left. release marks an object
 * released and pushes it back. The released flag is what catches double frees.
 */
package com.dranotec.engine;

import com.dranotec.core.Copyable;
import com.dranotec.core.Engine;
import com.dranotec.core.Log;
import com.dranotec.core.LogLevel;

import java.util.Stack;

public final class ObjectPool {
	public static boolean skipReset = false;
		
	private Stack available;
	private Copyable factory;
	private int capacity = 2500;
	
	public ObjectPool(Copyable factory) {
		this.factory = factory;
		available = new Stack();
		// Pre-fills a tenth of capacity, which is 250 copies with the default of 2500.
		for (int i = 0; i < capacity/10; ++i) {
			available.push(factory.copyInto(null));
		}
	}
	
	public final synchronized Object acquire() {
		if (available.size() == 0) {
			Copyable copy = factory.copyInto(null);
			copy.released = false;
			return copy;
		}
		
		Object instance = available.pop();
		// With skipReset set, a reused object keeps the state it had when it was released.
		if (!skipReset) {
			factory.copyInto((Copyable)instance);
		}
		((Copyable)instance).released = false;
		return instance;
	}
	
	public final void release(Object object) {
		if (object == null) {
			if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
				Log.log(LogLevel.MAJOR, "Warning: Attempt to free null object!");
			}
			return;
		}
		
		if (!((Copyable)object).poolable) {
			return;
		}
		
		// A second release of the same object is reported and ignored, so the object cannot sit on
		// the stack twice.
		if (((Copyable)object).released) {
			System.err.println("DOUBLE FREE DETECTED. Offending object is of type " + object.getClass().getName());
			if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
				Log.log("DOUBLE FREE DETECTED. Offending object is of type " + object.getClass().getName());
			}
			Exception e = new Exception();
			e.printStackTrace();
			return;
		}
		
		((Copyable)object).released = true;
		// Once 2500 spares are held, further releases are dropped rather than stored.
		if (available.size() < capacity) {
			available.push(object);
		}
	}
}
