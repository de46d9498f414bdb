package com.dranotec.core;

public abstract class Component {
   protected float gameVersion;

   protected int buildNumber;

   protected ReleaseStage releaseStage;

   public static String serverUrl;

   protected float timeStep;

   public float getVersion() {
      return this.gameVersion;
   }

   public int getBuild() {
      return this.buildNumber;
   }

   public ReleaseStage getReleaseStage() {
      return this.releaseStage;
   }

   public abstract boolean validate(BoltObject obj);

   public abstract boolean init();

   public abstract Object loadObject(String key);

   public static void serialize(TagDataWriter sb, BoltObject obj) {
      obj.serialize(sb);
   }

   public abstract Asset getAsset();

   public static void reset() {
   }
}
