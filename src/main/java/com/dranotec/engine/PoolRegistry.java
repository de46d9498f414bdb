/*
 * Maps each class to its ObjectPool in a static map; reset must run before register, and lookup
 * gives null for a class that was never registered.
 */
package com.dranotec.engine;

import java.util.HashMap;

public final class PoolRegistry {
	private static HashMap pools;
	
	public static void reset() {
		pools = new HashMap();
	}
	
	public static void register(Class type, ObjectPool pool) {
		pools.put(type, pool);
	}
	
	public static ObjectPool lookup(Class type) {
		return (ObjectPool)pools.get(type);
	}
}
