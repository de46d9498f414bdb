/*
 * Keeps a static table of named collision groups and group pairs, and each frame runs every
 * enabled pair through the handler of its phase. initialize must run before any other static
 * method, because every static list starts as null. A group must be added with addGroup before a
 * pair or an object can refer to it. Pair p is spread across parallel lists: its group names and
 * responses sit at indices 2p and 2p+1, and its enabled flag and phase index sit at p.
 * addObjectToGroup passes a box to the handler of each pair that names its group. updateCollisions
 * updates the constraints, runs the enabled pairs and reports time and counts to the fps_counter
 * node.
 */
package com.dranotec.core;

import com.dranotec.a.spatial.CollisionResponse;
import com.dranotec.a.spatial.CollisionHandler;
import com.dranotec.a.spatial.Updatable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class CollisionRegistry {
	public static ArrayList phases; // ArrayList of CollisionHandler instances
	
	/**
	 * Maps each group name to the ArrayList of bounding boxes registered under that name.
	 */
	public static HashMap groups;
	// two group names per pair
	public static ArrayList groupPairs;
	// one phase index per pair
	public static ArrayList pairPhaseIndices;
	// two bounding boxes per pair
	public static ArrayList pairBoxes;
	// one flag per pair
	public static ArrayList pairEnabled;
	/**
	 * Updatable objects that are updated with the argument 0 at the start of each
	 * updateCollisions, before any pair runs.
	 */
	public static ArrayList constraints;
	
	public int phaseIndex;
	public int collisionIndex;
	
	// number of collision checks for this frame
	public static int checkCount;
	// number of collision hits for this frame
	public static int hitCount;
	
	private static boolean initialized = false;
	
	private Symbol parent;

	/**
	 * This constructor sets both indices to -1; the no-argument constructor leaves them at Java's
	 * default of 0.
	 */
	public CollisionRegistry(Symbol symbol) {
		collisionIndex = -1;
		phaseIndex = -1;
	}

	public CollisionRegistry() {
	}

	public static void initialize() {
		phases = new ArrayList();
		groups = new HashMap();
		groupPairs = new ArrayList();
		pairPhaseIndices = new ArrayList();
		pairBoxes = new ArrayList();
		pairEnabled = new ArrayList();
		constraints = new ArrayList();
		
		hitCount = 0;
		checkCount = 0;
	}
	
	public static void addPhase(CollisionHandler phase) {
		phases.add(phase);
	}
	
	// getting...
	private static CollisionHandler getPhase(int phase) {
		// An out-of-range index, negative ones included, gives null instead of an exception.
		if (phase >= 0 && phase < phases.size()) {
			return (CollisionHandler)phases.get(phase);
		} else {
			return null;
		}
	}
	
	private static void enablePair(int pair) {
		pairEnabled.set(pair, true);
	}
	
	private static void disablePair(int pair) {
		pairEnabled.set(pair, false);
	}
	
	public static void addGroup(String type) {
		// A duplicate name is logged and ignored, so the existing member list is kept.
		if (groups.containsKey(type)) {
			Log.log(LogLevel.MINOR, "Collision type " + type + " is already registered.");
			return;
		}
		
		Log.log(LogLevel.VERBOSE, "Registered collision type: " + type);
		groups.put(type, new ArrayList());
	}
	
	/**
	 * The phase is not checked here, but it must index phases by the time the pair runs or an
	 * object joins one of its groups, because both look it up with phases.get. Boxes already in
	 * these groups are not handed to this pair's handler, so registering pairs before adding
	 * objects matters.
	 */
	public static void registerPair(String typeA, String typeB, CollisionResponse a, CollisionResponse b, int phase) {
		if (groups.containsKey(typeA) == false) {
			Log.log(LogLevel.MAJOR, "Warning: Unknown collison type " + typeA);
			return;
		}
		if (groups.containsKey(typeB) == false) {
			Log.log(LogLevel.MAJOR, "Warning: Unknown collison type " + typeB);
			return;
		}
		
		groupPairs.add(typeA);
		groupPairs.add(typeB);
		pairBoxes.add(a);
		pairBoxes.add(b);
		pairEnabled.add(true);
		pairPhaseIndices.add(phase);
	}
	
	public static void addObjectToGroup(String type, BoundingBoxComponent box) {
		if (groups.containsKey(type) == false) {
			Log.log(LogLevel.MAJOR, "Warning: Unknown collision type " + type);
			return;
		}
		
		ArrayList group;
		DrawableObject parent;
		
		group = (ArrayList)groups.get(type);
		// Duplicates return before the parent check. The verbose Registered line is logged before
		// the parent is checked, so a box with no parent logs both that line and the error.
		if (group.contains(box) == false) {
			Log.log(LogLevel.VERBOSE, "Registered " + box.getPath() + " for collision.");
		} else {
			Log.log(LogLevel.MINOR, "Warning: Object " + box.name + " is already registered for collision.");
			return;
		}
		if ((parent = (DrawableObject)box.getParent()) == null) {
			Log.log(LogLevel.MAJOR,  "Cannot register bounding box for collision if it has no parent. (" + box.name + ")");
			return;
		}
		
		group.add(box);
		
		// Let CollisionHandlers know about this object.
		// Only add the object to the pairs that it's identified to be a part of.
		int type1;
		int phase;
		// Steps two names at a time, so type1 / 2 is the pair index. Example: groupPairs [player,
		// wall, player, enemy] with phases [0, 1]. Adding a box to player hands it to handler 0
		// for pair 0 and to handler 1 for pair 1. A pair of a group with itself matches only once.
		for (type1 = 0; type1 < groupPairs.size(); type1 += 2) {
			if (( ((String)groupPairs.get(type1     )).equals(type) == true ||
				  ((String)groupPairs.get(type1 + 1)).equals(type) == true )) {
			
				phase = (Integer)pairPhaseIndices.get(type1 / 2);
				((CollisionHandler)phases.get(phase)).addObject(box);
			}
		}
	}
	
	public static void removeObject(BoundingBoxComponent box) {
		Log.log(LogLevel.VERBOSE, "Deregistered " + box.getPath() + " for collision.");
		
		ArrayList group;
		// Removes the box from every group, then from every handler, so the caller does not need
		// to know its group. toArray is rebuilt on each pass; the map keeps its size because only
		// the lists inside it shrink.
		for (int i = 0, n = groups.values().size(); i < n; i++) {
			group = (ArrayList)groups.values().toArray()[i];
			group.remove(box);
		}
		
		for (CollisionHandler handler : (ArrayList<CollisionHandler>)phases) {
			handler.removeObject(box);
		}
	}
	
	public static void addConstraint(Updatable constraint) {
		constraints.add(constraint);
	}
	
	private static void removeConstraint(Updatable constraint) {
		constraints.remove(constraint);
	}
	
	/**
	 * Runs one pair by index whatever its enabled flag says, reading the same slots that
	 * updateCollisions reads.
	 */
	public static void runPair(int pair) {
		String groupA, groupB;
		ArrayList listA, listB;
		CollisionResponse boxA, boxB;
		CollisionHandler handler;
		
		groupA = (String)groupPairs.get(pair * 2);
		groupB = (String)groupPairs.get(pair * 2 + 1);
		listA = (ArrayList)groups.get(groupA);
		listB = (ArrayList)groups.get(groupB);
		boxA = (CollisionResponse)pairBoxes.get(pair * 2);
		boxB = (CollisionResponse)pairBoxes.get(pair * 2 + 1);
		handler = (CollisionHandler)phases.get((Integer)pairPhaseIndices.get(pair));
		
		handler.run(listA, listB, null, boxA, boxB);
	}
	
	public static void updateCollisions() {
		long currentPhysicsTime = System.nanoTime();
		int i;
		
		for (i = 0; i < constraints.size(); i++) {
			((Updatable)constraints.get(i)).update(0);
		}
		
		// The counters are reset after the constraints and before the pairs, so any counting done
		// before this point is left out of the frame's stats.
		checkCount = 0;
		hitCount = 0;
		int pair;
		
		String groupA, groupB;
		ArrayList listA, listB;
		CollisionResponse boxA, boxB;
		CollisionHandler handler;
		
		for (i = 0; i < groupPairs.size(); i += 2) {
			pair = i / 2;

			// Disabled pairs are skipped; pairEnabled changes only through the private enablePair
			// and disablePair.
			if ((Boolean)pairEnabled.get(pair) == true) {
				groupA = (String)groupPairs.get(i + 0);
				groupB = (String)groupPairs.get(i + 1);
				listA = (ArrayList)groups.get(groupA);
				listB = (ArrayList)groups.get(groupB);
				boxA = (CollisionResponse)pairBoxes.get(i);
				boxB = (CollisionResponse)pairBoxes.get(i + 1);
				handler = (CollisionHandler)phases.get((Integer)pairPhaseIndices.get(pair));
				
				handler.run(listA, listB, null, boxA, boxB);
			}
		}
		
		// only show physics stats if physics were run this frame
		if (constraints.size() > 0 || groupPairs.size() > 0) {
			// The elapsed nanoseconds cover both the constraint updates and the pair runs.
			currentPhysicsTime = System.nanoTime() - currentPhysicsTime;

			// Stats are recorded only when the stage holds a node named fps_counter.
			FpsCounter counter = (FpsCounter)Engine.stage.find("fps_counter");

			if (counter != null) {
				((FpsCounter)counter).recordPhysics(currentPhysicsTime, checkCount, hitCount);
			}
		}
	}
	
	public static void printDebugInfo() {
		Log.log("Printing all collision info.");
		Log.log("======Phases====== (Count: " + phases.size() + ")");
		for (CollisionHandler handler : (ArrayList<CollisionHandler>)phases){
			Log.log(handler.toString());
		}
		Log.log("======Groups====== (Count: " + groups.size() + ")");
		for (String key : (Set<String>)groups.keySet()) {
			Log.log(key + ": " + ((ArrayList)groups.get(key)).size());
		}
		Log.log("======Constraints====== (Count: " + constraints.size() + ")");
		for (Updatable constraint : (ArrayList<Updatable>)constraints) {
			Log.log(constraint.toString());
		}
	}
}
