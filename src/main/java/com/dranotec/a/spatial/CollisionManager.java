/*
 * A static registry and per-frame driver for collisions, keeping all of its state in collections
 * on SceneNode. Callers reset, register handlers and type names, pair types with a response per
 * side and a handler index, then register bounding boxes under a type. Each update first steps
 * tickers, then runs the handler chain for every pair over the two types' box lists, and reports
 * elapsed time with the check and hit counts to the fps counter. collide resolves a polygon
 * overlap along its shortest penetration vector and sends a collision event to each object.
 */
package com.dranotec.a.spatial;

import com.dranotec.engine.BoundingBox;
import com.dranotec.engine.Core;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.FpsCounter;
import com.dranotec.engine.Log;
import com.dranotec.engine.LogLevel;
import com.dranotec.engine.Polygon;
import com.dranotec.engine.SceneNode;
import com.dranotec.engine.Shape;
import com.dranotec.engine.Vector32;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public final class CollisionManager {
  private static ArrayList boxes;
  private static HashMap typeLists;
  private static ArrayList pairs;
  private static ArrayList shapes;
  private static ArrayList handlers;
  private static ArrayList queue;
  private static boolean dirty;
  private static int pairCount;
  private static int typeCount;
  
  /**
   * This must run before any other method, since they all dereference these collections; calling
   * it again discards every registered handler, type, box, pair and ticker.
   */
  public static void reset() {
    SceneNode.collisionHandlers    = new ArrayList();
    SceneNode.collisionLists      = new HashMap();
    SceneNode.collisionTypePairs     = new ArrayList();
    SceneNode.collisionPriorities     = new ArrayList();
    SceneNode.collisionBoxPairs    = new ArrayList();
    SceneNode.collisionUpdaters = new ArrayList();
    SceneNode.collisionHits             = 0;
    SceneNode.collisionChecks           = 0;
  }

  // Public
  public static void addHandler(CollisionHandler handler) {
    // A handler is addressed by its position in this list, and the priority given to addPair is
    // used as that position in update.
    SceneNode.collisionHandlers.add(handler);
  }

  /**
   * A duplicate name is logged and ignored, so the box list already stored for it is kept.
   */
  public static void registerType(String name) {
    if (SceneNode.collisionLists.containsKey(name)) {
      Log.log(LogLevel.MINOR, "Collision type " + name + " is already registered.");
      return;
    }

    Log.log(LogLevel.VERBOSE, "Registered collision type: " + name);

    // Add list
    SceneNode.collisionLists.put(name, new ArrayList());
  }

  /**
   * Each pair appends two names, two responses and one priority, so pair k sits at entries 2k and
   * 2k+1 of the first two lists and entry k of the priorities. If either type is unknown, nothing
   * is appended and the lists stay aligned.
   */
  public static void addPair(String firstName, String secondName, CollisionResponse firstResponse, CollisionResponse secondResponse, int priority) {
    if (!SceneNode.collisionLists.containsKey(firstName)) {
      Log.log(LogLevel.MAJOR, "Warning: Unknown collison type " + firstName);
      return;
    }

    if (!SceneNode.collisionLists.containsKey(secondName)) {
      Log.log(LogLevel.MAJOR, "Warning: Unknown collison type " + secondName);
      return;
    }

    SceneNode.collisionTypePairs.add(firstName);
    SceneNode.collisionTypePairs.add(secondName);
    SceneNode.collisionBoxPairs.add(firstResponse);
    SceneNode.collisionBoxPairs.add(secondResponse);
    SceneNode.collisionPriorities.add(priority);
  }

  /**
   * A box is added only if its type exists, it is not already in that type's list and it has a
   * parent; one box may still be listed under several types.
   */
  public static void registerBox(String typeName, BoundingBox bb) {
    if (!SceneNode.collisionLists.containsKey(typeName)) {
      Log.log(LogLevel.MAJOR, "Warning: Unknown collision type " + typeName);
      return;
    }

    ArrayList listRef = (ArrayList)SceneNode.collisionLists.get(typeName);
    if (listRef.contains(bb)) {
      Log.log(LogLevel.MINOR, "Warning: Object " + bb.name + " is already registered for collision.");
      return;
    }

    Log.log(LogLevel.VERBOSE, "Registered " + bb.getPath() + " for collision.");
    // The parent must be a DrawableObject, or the cast throws ClassCastException.
    DrawableObject object = (DrawableObject)bb.getParent();
    if (object != null) {
      listRef.add(bb);
    } else {
      Log.log(LogLevel.MAJOR, "Cannot register bounding box for collision if it has no parent. (" + bb.name + ")");
    }
  }

  /**
   * Every type list is scanned because one box can be registered under more than one type; a box
   * in no list only produces the log line.
   */
  public static void deregisterBox(BoundingBox bb) {
    Log.log(LogLevel.VERBOSE, "Deregistered " + bb.getPath() + " for collision.");

    // Delete appropriately
    Collection values = SceneNode.collisionLists.values();
    Iterator iter = values.iterator();
    ArrayList listRef;
    while (iter.hasNext()) {
      listRef = (ArrayList)iter.next();
      listRef.remove(bb);
    }
  }

  /**
   * Tickers are stepped in insertion order at the start of each update.
   */
  public static void addTicker(Updatable ticker) {
    SceneNode.collisionUpdaters.add(ticker);
  }

  private static void removeTicker(Updatable ticker) {
    SceneNode.collisionUpdaters.remove(ticker);
  }

  public static void update() {
    // Start time
    long time = System.nanoTime();

    // Update tickers
    int i, j;
    Updatable item;
    for (i = 0; i < SceneNode.collisionUpdaters.size(); i++) {
      item = (Updatable)SceneNode.collisionUpdaters.get(i);
      // Each ticker gets a time step of zero.
      item.step(0.0f);
    }

    // Cleared after the tickers and before the pair loop, so the reported counts cover only this
    // update's handler runs.
    SceneNode.collisionChecks = 0;
    SceneNode.collisionHits = 0;

    // Perform detection and resolution
    String firstType, secondType;
    ArrayList firstList, secondList;
    com.dranotec.a.spatial.CollisionHandler handler;
    CollisionResponse firstReaction, secondReaction;

    // The index steps by two over the flat lists: for i = 4 the types and responses are entries 4
    // and 5, and the handler index is priority entry 4 / 2 = 2.
    for (i = 0; i < SceneNode.collisionTypePairs.size(); i += 2) {
      // Get types
      firstType = (String)SceneNode.collisionTypePairs.get(i);
      secondType = (String)SceneNode.collisionTypePairs.get(i + 1);
      firstList = (ArrayList)SceneNode.collisionLists.get(firstType);
      secondList = (ArrayList)SceneNode.collisionLists.get(secondType);

      // Get reactions
      firstReaction = (CollisionResponse)SceneNode.collisionBoxPairs.get(i);
      secondReaction = (CollisionResponse)SceneNode.collisionBoxPairs.get(i + 1);

      // Perform detection and resolution
      handler = (com.dranotec.a.spatial.CollisionHandler)SceneNode.collisionHandlers.get(((Integer)SceneNode.collisionPriorities.get(i / 2)).intValue());
      // The queue starts null; run hands each handler's returned queue to the next, so a
      // resolve-only handler sees null until an earlier detect handler fills it.
      handler.run(firstList, secondList, null, firstReaction, secondReaction);
    }

    // Stop timer
    if (SceneNode.collisionUpdaters.size() > 0 ||
        SceneNode.collisionTypePairs.size() > 0) {
      // Elapsed time spans both the ticker steps and the pair runs, and is reported only when at
      // least one ticker or pair exists.
      time = System.nanoTime() - time;
      // The counter is looked up by name every update, and reporting is skipped if none is
      // registered.
      FpsCounter counter = (FpsCounter)Core.entities.getEntity("fps_counter");
      if (counter != null) {
        counter.addPhysicsTime(time, SceneNode.collisionChecks, SceneNode.collisionHits);
      }
    }
  }

  // Internal
  private static boolean collide(BoundingBox first, BoundingBox second, CollisionResponse firstResponse, CollisionResponse secondResponse) {
    // Only two polygons are handled; any other shape pair logs a message and returns false without
    // moving anything.
    Shape shapeOne = first.getShape();
    Shape shapeTwo = second.getShape();

    if ((shapeOne instanceof Polygon) && (shapeTwo instanceof Polygon)) {
      Polygon left = (Polygon)shapeOne;
      Polygon right = (Polygon)shapeTwo;

      // Get list of possible contact normals
      ArrayList intersections;
      ArrayList contacts;
      // Each returned vector is a candidate separating axis, and an empty list means no overlap.
      intersections = left.intersections(right);
      if (intersections.size() == 0) {
        return false;
      }

      // Find the penetration vector with the lowest magnitude
      float smallestMagnitude = 999999;
      float magnitude;
      int smallestIndex = -1;
      float leftRange[], rightRange[];
      contacts = new ArrayList();
      Vector32 penetration;
      for (int i = 0; i < intersections.size(); i++) {
        // Copying keeps the scaling below from changing the intersection list, and contacts gets
        // an entry for every axis, normalized or not, so smallestIndex can index it directly.
        penetration = ((Vector32)intersections.get(i)).copy();
        contacts.add(penetration);
        if (((Vector32)intersections.get(i)).normalized) {
            // Find range of each object along the current vector
            leftRange = left.projectRange(penetration);
            rightRange = right.projectRange(penetration);

            // Calculate lowest penetration magnitude
            if (leftRange[0] < rightRange[0]) {
                magnitude = rightRange[0] - leftRange[1];
            } else {
                magnitude = leftRange[0] - rightRange[1];
            }

            // Save contact vector with lowest magnitude
            penetration.scale(magnitude);
            // The sign of magnitude flips the scaled axis, so the absolute length is what is
            // compared.
            magnitude = Math.abs(penetration.getLength());
            if (magnitude < smallestMagnitude) {
              smallestMagnitude = magnitude;
              smallestIndex = i;
            }
        }
      }

      // No normalized axis produced a penetration vector
      if (smallestIndex == -1) {
        System.err.println("No valid penetration vector!");
        return false;
      }

      if (smallestIndex >= contacts.size()) {
        System.err.println("Something weird happened. Index = " + smallestIndex + ", size = " + contacts.size());
        return false;
      }

      // Perform resolution based on responses
      Vector32 correction = (Vector32)contacts.get(smallestIndex);
      DrawableObject obj1 = (DrawableObject)first.getParent();
      DrawableObject obj2 = (DrawableObject)second.getParent();
      // Both contact copies are taken before correction is negated below, so the second object's
      // event always carries the opposite direction.
      Vector32 contact1 = correction.copy();
      Vector32 contact2 = correction.copy();
      contact2.negate();
      // RESOLVE with NONE moves only the first object, NONE with RESOLVE moves the second along
      // the negated vector, and RESOLVE on both moves each by the full vector in opposite
      // directions. Any other combination, including CONSTRAIN, moves neither, but events are
      // still sent.
      if (firstResponse == CollisionResponse.RESOLVE &&
          secondResponse == CollisionResponse.NONE) {
          // Apply correction
          SceneNode.applyCorrection(obj1, correction);
      } else if (firstResponse == CollisionResponse.NONE &&
                secondResponse == CollisionResponse.RESOLVE) {
          // Apply correction
          correction.negate();
          SceneNode.applyCorrection(obj2, correction);
      } else if (firstResponse == CollisionResponse.RESOLVE &&
                secondResponse == CollisionResponse.RESOLVE) {
          // Apply corrections
          SceneNode.applyCorrection(obj1, correction);
          correction.negate();
          SceneNode.applyCorrection(obj2, correction);
      }

      // Tell objects what they hit via an event
      Event e1 = new Event(obj2, EventType.GAME, first.name + "_collision", contact1);
      obj1.handleEvent(e1);
      if (!e1.isStopped()) {
        Event.dispatch(e1);
      }

      Event e2 = new Event(obj1, EventType.GAME, second.name + "_collision", contact2);
      obj2.handleEvent(e2);
      if (!e2.isStopped()) {
        Event.dispatch(e2);
      }

      return true;
    } else {
      System.err.println("Unsupported collision bounding box shape (for now)");
      return false;
    }
  }

  /* Movement */
  public static void translate(DrawableObject obj, Vector32 direction) {
    // Only x and y of the location change.
    obj.location.add(direction.getX(), direction.getY());
  }
};
