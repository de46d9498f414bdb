/*
 * Keeps the scene's drawable objects in depth layers, one layer object per z value, and tracks
 * registered objects by unique name. add and removeObject only queue changes, and flushQueues
 * applies them; update runs flushQueues first, then steps each layer in sorted order and culls it
 * against its camera. An added object goes into the layer matching its z location, which is
 * created on demand. The layer map, sorted layer list, name map and object list must be kept in
 * step by every add, removal and layer change.
 */
package com.dranotec.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.dranotec.engine.Platform;

public final class ObjectWorld {
   /**
    * Objects registered by processAddition; only objects with autoUpdate set end up here and in
    * nameMap.
    */
   private ArrayList objects;

   /**
    * Maps each registered object's name to the object; names are made unique on addition, so find
    * can use them as keys.
    */
   private HashMap nameMap;

   /**
    * Queued additions and removals; each list holds an object at most once, and flushQueues
    * empties both.
    */
   private ArrayList pendingAdds;

   private ArrayList pendingRemovals;

   /**
    * Layer objects keyed by their float depth, autoboxed to Float, so a lookup must use exactly
    * the same float value.
    */
   private HashMap layersByDepth;

   private ArrayList layers;

   /**
    * Reused snapshot of layers for update, so a step that adds or removes layers does not disturb
    * the loop.
    */
   private ArrayList tempLayers;

   private static boolean allowRename = true;

   /**
    * Scene handed to new objects and layers; clear sets it to null, which makes update stop early.
    */
   public Scene engine = null;

   public ObjectWorld() {
      this.objects = new ArrayList();
      this.nameMap = new HashMap();
      this.pendingAdds = new ArrayList();
      this.pendingRemovals = new ArrayList();
      this.layersByDepth = new HashMap();
      this.layers = new ArrayList();
      this.tempLayers = new ArrayList();
   }

   public void clear() {
      // The lists are emptied first, so removal works on a copy; the layers are disposed only
      // after every object has been detached.
      ArrayList temp = new ArrayList(this.objects);
      this.objects.clear();
      this.nameMap.clear();

      for (int i = 0; i < temp.size(); i++) {
         this.processRemoval((DrawableObject)temp.get(i));
      }

      this.pendingAdds.clear();
      this.pendingRemovals.clear();
      this.layersByDepth.clear();

      for (int i = 0; i < this.layers.size(); i++) {
         ((DrawableObject)this.layers.get(i)).dispose();
      }

      this.layers.clear();
      this.engine = null;
   }

   private void processAddition(DrawableObject o) {
      if (o == null) {
         Log.log("Attempt to add null object to world!");
      }

      if (o != null) {
         Log.log(LogLevel.VERBOSE, "Processing addition of " + o.name);
         if (o.isEmbedded) {
            System.err.println("Can't add an embedded object to the world! (" + o.getPath() + ")");
            Log.log("Can't add an embedded object to the world! (" + o.getPath() + ")");
         } else {
            // The layer is chosen by the object's z location: an object at z 2.0 goes into the
            // layer keyed 2.0, which is created if missing.
            DrawableObject layer = this.getOrCreateLayer(o.location.getZ());
            // Objects without autoUpdate skip registration: they are embedded into the layer but
            // cannot be found or removed by name.
            if (o.autoUpdate) {
               // Append the hash code until the name no longer collides with another object
               while (this.nameMap.containsKey(o.name)) {
                  // If this same object is already registered under the name, the add is a
                  // duplicate and returns before embedding it a second time.
                  if (this.nameMap.get(o.name) == o) {
                     if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
                        Log.log(LogLevel.MAJOR, "Warning: Duplicate object added to world (\"" + o.name + "\")");
                     }

                     return;
                  }

                  // Example: an object named enemy that clashes becomes enemy_ followed by its
                  // hash code, and the loop checks the new name again.
                  if (allowRename) {
                     String name = o.name;
                     o.name = name + "_" + o.hashCode();
                  }
               }

               this.nameMap.put(o.name, o);
               this.objects.add(o);
            }

            o.setScene(this.engine);
            layer.embed(o);
            if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
               Log.log(LogLevel.VERBOSE, "Added object to world: " + o.name);
            }
         }
      }
   }

   private void processRemoval(DrawableObject o) {
      if (o != null) {
         this.nameMap.remove(o.name);
         this.objects.remove(o);
         // A disposed object is only unregistered, not detached from its parent.
         if (o.disposed) {
            System.err.println("FREE OBJECT REMOVED!!!!!! " + o.name);
            new Exception().printStackTrace();
            return;
         }

         if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
            Log.log(LogLevel.VERBOSE, "Removed object from world: " + o.name);
         }

         // Detaching goes through the parent; an object with no parent is disposed here instead.
         DrawableObject parent = (DrawableObject)o.getParent();
         if (parent != null) {
            parent.removeEmbedded(o);
         } else {
            System.err.println("NULL PARENT: " + o.name + ", " + o);
            o.dispose();
            new Exception().printStackTrace();
         }
      }
   }

   private int countObjects() {
      int result = 0;

      for (DrawableObject d : (ArrayList<DrawableObject>) this.layers) {
         result += d.getAllDescendants2().size();
      }

      return result;
   }

   public DrawableObject getOrCreateLayer(float layerIndex) {
      DrawableObject layerObject = (DrawableObject)this.layersByDepth.get(layerIndex);
      if (layerObject != null) {
         return layerObject;
      } else {
         Log.log("Adding layer " + layerIndex);
         layerObject = new DrawableObject("layer_" + layerIndex);
         // A new layer is tweened to (0, 0, layerIndex) and marked as a persistent, never-culled
         // layer before it is initialized and registered.
         layerObject.location.tweenTo(0.0F, 0.0F, layerIndex, 0.0F, EasingType.CONSTANT);
         layerObject.setScene(this.engine);
         layerObject.isLayer = true;
         layerObject.persistsBetweenScenes = true;
         layerObject.ignoreCulling = true;
         layerObject.initialize();
         this.layersByDepth.put(layerIndex, layerObject);
         this.layers.add(layerObject);
         // Sorting after each insert keeps layers in order for update; Collections.sort requires
         // the elements to be Comparable.
         Collections.sort(this.layers);
         return layerObject;
      }
   }

   public void removeLayer(float layerIndex) {
      DrawableObject layerObject = (DrawableObject)this.layersByDepth.get(layerIndex);
      if (layerObject != null) {
         this.layersByDepth.remove(layerIndex);
         this.layers.remove(layerObject);
         layerObject.dispose();
      }
   }

   private void swapLayers(float layer1index, float layer2index) {
      // Either layer is created if it does not exist yet. The two layers trade depths, map entries
      // and list positions, so the list keeps its order without another sort: for depths 1 and 3,
      // the layer that was at 1 ends up keyed and placed at 3.
      DrawableObject m1 = this.getOrCreateLayer(layer1index);
      DrawableObject m2 = this.getOrCreateLayer(layer2index);
      m1.location.tweenTo(m1.location.getX(), m1.location.getY(), layer2index, 0.0F, EasingType.CONSTANT);
      m2.location.tweenTo(m2.location.getX(), m2.location.getY(), layer1index, 0.0F, EasingType.CONSTANT);
      this.layersByDepth.put(layer2index, m1);
      this.layersByDepth.put(layer1index, m2);
      int i1 = this.layers.indexOf(m1);
      int i2 = this.layers.indexOf(m2);
      this.layers.set(i1, m2);
      this.layers.set(i2, m1);
   }

   private void moveToLayer(DrawableObject obj, float layerIndex) {
      DrawableObject layerObject = this.getOrCreateLayer(layerIndex);
      // Only objects with disposeOnRemove are detached from their parent first; initialized stays
      // false while the object moves and is set to true again after embedding.
      if (obj.disposeOnRemove) {
         obj.initialized = false;
         ((DrawableObject)obj.parent).removeEmbedded(obj);
         layerObject.embed(obj);
         obj.initialized = true;
      } else {
         layerObject.embed(obj);
      }
   }

   public DrawableObject findLayer(float layerIndex) {
      return (DrawableObject)this.layersByDepth.get(layerIndex);
   }

   public ArrayList getLayers() {
      return new ArrayList(this.layers);
   }

   public ArrayList getActiveObjects() {
      ArrayList result = new ArrayList();

      for (DrawableObject d : (ArrayList<DrawableObject>) this.layers) {
         // Only the layers themselves are returned, not their contents; each visible layer also
         // gets auxFlag set.
         if (!d.invisible) {
            result.add(d);
            d.auxFlag = true;
         }
      }

      return result;
   }

   public void printDebugInfo() {
      if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
         Log.log(LogLevel.MAJOR, "Printing all layers.");
      }

      int count = 0;

      for (DrawableObject d : (ArrayList<DrawableObject>) this.layers) {
         List list = d.getAllDescendants2();
         count += list.size();
         if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
            Log.log(LogLevel.MAJOR, "======Layer " + d.location.getZ() + "====== " + "(Count: " + list.size() + ")");
         }

         for (DrawableObject dd : (List<DrawableObject>) list) {
            if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
               Log.log(LogLevel.MAJOR, dd.getPath() + ": " + dd.getClass().toString());
            }
         }
      }

      Log.log("======Total objects listed: " + count + "======");
      if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
         Log.log(LogLevel.MAJOR, "Printing name_map. Size: " + this.nameMap.size());
      }

      for (Map.Entry entry : (Set<Map.Entry>) this.nameMap.entrySet()) {
         if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
            Log.log(LogLevel.MAJOR, (String)entry.getKey() + ": " + entry.getValue());
         }
      }

      if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
         Log.log(LogLevel.MAJOR, "Printing objects list. Size: " + this.objects.size());
      }

      for (DrawableObject d : (ArrayList<DrawableObject>) this.objects) {
         if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
            Log.log(LogLevel.MAJOR, d.getPath());
         }
      }

      Event.printListeners();
   }

   private void moveToLayerIfAttached(DrawableObject obj, float layerIndex) {
      // Does nothing unless the object sits directly under a layer; objects nested deeper stay
      // where they are.
      if (obj.getParent() == null) {
         return;
      }

      if (!((DrawableObject)obj.getParent()).isLayer) {
         return;
      }

      if (this.findLayer(layerIndex) == null) {
         this.getOrCreateLayer(layerIndex);
      }

      DrawableObject layerObject = this.findLayer(layerIndex);
      obj.initialized = false;
      ((DrawableObject)obj.getParent()).removeEmbedded(obj);
      layerObject.embed(obj);
   }

   public void add(DrawableObject obj) {
      if (obj != null) {
         // Duplicates are ignored only within the queue; the addition takes effect on the next
         // flushQueues.
         if (!this.pendingAdds.contains(obj)) {
            Log.log(LogLevel.VERBOSE, "Queuing addition of " + obj.name);
            this.pendingAdds.add(obj);
         }
      }
   }

   public void removeObject(DrawableObject obj) {
      if (obj != null) {
         if (!this.pendingRemovals.contains(obj)) {
            this.pendingRemovals.add(obj);
            Log.log(LogLevel.VERBOSE, "Queuing removal of " + obj.name);
         }
      }
   }

   private void queueRemovalByName(String name) {
      DrawableObject obj = this.find(name);
      if (obj != null && !this.pendingRemovals.contains(obj)) {
         this.pendingRemovals.add(obj);
      }
   }

   private void removeByNameSubstring(String text) {
      for (DrawableObject d : (ArrayList<DrawableObject>) this.objects) {
         if (d.name.indexOf(text) != -1) {
            this.removeObject(d);
         }
      }
   }

   private void queueAllForRemoval() {
      for (DrawableObject d : (ArrayList<DrawableObject>) this.objects) {
         this.pendingRemovals.add(d);
      }
   }

   public void flushQueues() {
      // Each queue is copied and cleared before it is processed, so anything queued during
      // processing waits for the next flush. Additions run before removals, so an object added and
      // removed in the same frame ends up removed.
      int arrayLength = this.pendingAdds.size();
      DrawableObject[] temp = (DrawableObject[])this.pendingAdds.toArray(new DrawableObject[arrayLength]);
      this.pendingAdds.clear();

      for (int i = 0; i < arrayLength; i++) {
         this.processAddition(temp[i]);
      }

      arrayLength = this.pendingRemovals.size();
      temp = (DrawableObject[])this.pendingRemovals.toArray(new DrawableObject[arrayLength]);
      this.pendingRemovals.clear();

      for (int i = 0; i < arrayLength; i++) {
         this.processRemoval(temp[i]);
      }
   }

   public DrawableObject find(String path) {
      return (DrawableObject)this.nameMap.get(path);
   }

   public ArrayList findObjectsByName(String name) {
      ArrayList result = new ArrayList();

      for (String k : (Set<String>) this.nameMap.keySet()) {
         // The search is a substring match on names, so searching for enemy also returns
         // enemy_boss and renamed enemy_ objects.
         if (k.indexOf(name) != -1) {
            result.add((DrawableObject)this.nameMap.get(k));
         }
      }

      return result;
   }

   public ArrayList findObjectsWithTag(String tag, boolean recursion) {
      ArrayList result = new ArrayList();

      for (DrawableObject d : (ArrayList<DrawableObject>) this.layers) {
         // With recursion, every descendant of each layer is checked; without it, only objects
         // directly embedded in a layer are checked. The tag matches as a substring of type, and
         // objects with a null type are skipped.
         for (DrawableObject obj : (List<DrawableObject>) (recursion ? d.getAllDescendants2() : d.getEmbeddedList())) {
            if (obj.type != null && obj.type.contains(tag)) {
               result.add(obj);
            }
         }
      }

      return result;
   }

   private ArrayList copyObjects() {
      return new ArrayList(this.objects);
   }

   private ArrayList getLayerObjects(int layerIndex) {
      // The int index is widened to float to match the Float keys, so only whole-number depths can
      // be reached; a missing layer gives an empty list.
      DrawableObject layer = (DrawableObject)this.layersByDepth.get((float) layerIndex);
      return layer == null ? new ArrayList() : layer.getEmbeddedList();
   }

   public ArrayList getVisibleObjects() {
      ArrayList result = new ArrayList();

      for (DrawableObject layer : (ArrayList<DrawableObject>) this.layers) {
         for (DrawableObject obj : (ArrayList<DrawableObject>) layer.getEmbeddedList()) {
            // Only direct children of layers are checked, and the filter is persistsBetweenScenes,
            // not visibility.
            if (obj.persistsBetweenScenes) {
               result.add(obj);
            }
         }
      }

      return result;
   }

   public void update(float tpf) {
      // Queued changes are applied before stepping, so this frame includes every object added
      // since the last update.
      this.flushQueues();
      int layerCount = this.layers.size();
      this.tempLayers.clear();
      this.tempLayers.addAll(this.layers);
      // The camera cache starts at id 0 with the main camera, so layers that use camera 0 never
      // need a lookup.
      int cameraIndex = 0;
      Stage currentCamera = Engine.mainCamera;

      for (int i = 0; i < layerCount; i++) {
         DrawableObject layerObject = (DrawableObject)this.tempLayers.get(i);
         if (layerObject.stepEnabled) {
            layerObject.step(tpf);
         }

         // If a step cleared the world, engine is now null and the remaining layers are not
         // stepped.
         if (this.engine == null) {
            return;
         }

         // Look up the camera only when the layer uses a different one than the previous layer
         if (layerObject.cameraId != cameraIndex) {
            currentCamera = Engine.getCamera(layerObject.cameraId);
            cameraIndex = layerObject.cameraId;
         }

         // Culling follows the step and, like the step, runs only for layers whose stepping is
         // enabled.
         if (layerObject.stepEnabled) {
            layerObject.updateViewCulling(currentCamera);
         }
      }
   }
}
