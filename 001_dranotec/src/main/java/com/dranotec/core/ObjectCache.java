package com.dranotec.core;

public abstract class ObjectCache {
   protected float priority;

   protected int slotCount;

   protected ReleaseStage releaseStage;

   public static String defaultKey;

   public float getPriority() {
      return this.priority;
   }

   public int getSlotCount() {
      return this.slotCount;
   }

   public ReleaseStage getReleaseStage() {
      return this.releaseStage;
   }

   public abstract boolean accepts(BoltObject obj);

   public abstract boolean isReady();

   public abstract Object get(String key);

   public static void serialize(SaveBuffer sb, BoltObject obj) {
      obj.serialize(sb);
   }

   public abstract Asset getAsset();

   public static void reset() {
   }
}
