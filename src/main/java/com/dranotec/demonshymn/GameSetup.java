/*
 * A game Component, installed as DataFiles.objectCache at startup, sets run-time configuration and
 * builds game objects from tagged data. init reads a server path on desktop and sets the version.
 * It reads the build number from one of two resource paths, falling back to -1, and sets the
 * release stage. loadObject picks a deserializer from the data's root tag. When the data links to
 * a base object, a copy of that base's first item is locked and passed as the target to fill.
 */
package com.dranotec.demonshymn;

import com.dranotec.core.Asset;
import com.dranotec.core.BoltObject;
import com.dranotec.core.Component;
import com.dranotec.core.DataFiles;
import com.dranotec.core.Engine;
import com.dranotec.core.FileMode;
import com.dranotec.core.Log;
import com.dranotec.engine.Platform;
import com.dranotec.core.ReleaseStage;
import com.dranotec.core.TagDataReader;
import com.dranotec.demonshymn.enemy.Boss;
import com.dranotec.demonshymn.enemy.GiantKnight;
import com.dranotec.demonshymn.enemy.Priest;
import com.dranotec.demonshymn.enemy.Rockman;
import com.dranotec.demonshymn.enemy.Wizard;
import com.dranotec.demonshymn.enemy.Wolf;
import com.dranotec.demonshymn.objects.Spikes;
import com.dranotec.demonshymn.objects.Water;

public final class GameSetup extends Component {
   @Override
   public final boolean init() {
      // Configure u-path
      if (Engine.platform == Platform.DESKTOP) {
         BoltObject uConfig = (BoltObject)(Asset.load("dat/u_config")
            .getItem(0));
         serverUrl = (String)uConfig.getAttribute("u_path");
      }
      
      gameVersion = 1.01f;
      
      boolean buildParsed = false;
      
      // Attempt to read the build number from resources/build.txt
      try {
         buildNumber = Integer.parseInt((String)Asset.loadData(
            "resources/build.txt", FileMode.INTERNAL).getItem(0));
         buildParsed = true;
      }
      catch (Exception e1) {
         buildParsed = false;
      }
      // Fall back to build.txt
      if (!buildParsed) {
         // The fallback tries build.txt at the root with the same parsing.
         try {
            buildNumber = Integer.parseInt((String)Asset.loadData(
               "build.txt", FileMode.INTERNAL).getItem(0));
            buildParsed = true;
         }
         catch (Exception e2) {
            buildParsed = false;
            // When both reads fail, -1 marks the build as unknown and a message is logged.
            buildNumber = -1;
            Log.log("Unable to determine build number.");
         }
      }
      
      releaseStage = ReleaseStage.PROTOTYPE;
      
      // init returns true whether or not the build number was found.
      return true;
   }
   
   @Override
   public final boolean validate(BoltObject obj) {
      // Any non-null object passes.
      if (obj == null) return false;
      return true;
   }
   
   /**
    * Same steps as loadObject. It returns null for a root tag that matches no branch.
    */
   private static BoltObject loadData(String filename) {
      TagDataReader reader = new TagDataReader(filename);
      String tag = reader.getRootTag();
      BoltObject obj = null;
      // With a link target, the base asset's first item is copied and lockLink is called on the
      // copy. Without one, each deserializer receives null as its target.
      String baseObject = DataFiles.findLinkTarget(filename);
      if (baseObject != null) {
         obj = (BoltObject)Asset.load(baseObject).getItem(0);
         obj = (BoltObject)obj.copy();
         obj.lockLink();
      }
      // Tags are compared as exact strings including the angle brackets. The target cast throws
      // ClassCastException if the linked base is a different type.
      if (tag.equals("<Rockman>")) {
         return Rockman.deserialize(filename,
            (com.dranotec.demonshymn.enemy.Rockman)obj);
      }
      else if (tag.equals("<Wolf>")) {
         return Wolf.load(filename,
            (com.dranotec.demonshymn.enemy.Wolf)obj);
      }
      else if (tag.equals("<Wizard>")) {
         return Wizard.load(filename,
            (com.dranotec.demonshymn.enemy.Wizard)obj);
      }
      else if (tag.equals("<GiantKnight>")) {
         return GiantKnight.deserializeGiantKnight(filename,
            (com.dranotec.demonshymn.enemy.GiantKnight)obj);
      }
      else if (tag.equals("<Priest>")) {
         return Priest.deserialize(filename,
               (com.dranotec.demonshymn.enemy.Priest)obj);
      }
      else if (tag.equals("<Boss>")) {
         return Boss.deserializeBoss(filename,
            (com.dranotec.demonshymn.enemy.Boss)obj);
      }
      else if (tag.equals("<Spikes>")) {
         return Spikes.deserialize(filename,
            (com.dranotec.demonshymn.objects.Spikes)obj);
      }
      else if (tag.equals("<Water>")) {
         return Water.deserialize(filename,
            (com.dranotec.demonshymn.objects.Water)obj);
      }
      else return null;
   }

   @Override
   public final Asset getAsset() {
      return null;
   }

   @Override
   public final Object loadObject(String filename) {
      TagDataReader reader = new TagDataReader(filename);
      String tag = reader.getRootTag();
      BoltObject obj = null;
      String baseObject = DataFiles.findLinkTarget(filename);
      if (baseObject != null) {
         obj = (BoltObject)Asset.load(baseObject).getItem(0);
         obj = (BoltObject)obj.copy();
         obj.lockLink();
      }
      if (tag.equals("<Rockman>")) {
         return Rockman.deserialize(filename,
            (com.dranotec.demonshymn.enemy.Rockman)obj);
      }
      else if (tag.equals("<Wolf>")) {
         return Wolf.load(filename,
            (com.dranotec.demonshymn.enemy.Wolf)obj);
      }
      else if (tag.equals("<Wizard>")) {
         return Wizard.load(filename,
            (com.dranotec.demonshymn.enemy.Wizard)obj);
      }
      else if (tag.equals("<GiantKnight>")) {
         return GiantKnight.deserializeGiantKnight(filename,
            (com.dranotec.demonshymn.enemy.GiantKnight)obj);
      }
      else if (tag.equals("<Priest>")) {
         return Priest.deserialize(filename,
               (com.dranotec.demonshymn.enemy.Priest)obj);
      }
      else if (tag.equals("<Boss>")) {
         return Boss.deserializeBoss(filename,
            (com.dranotec.demonshymn.enemy.Boss)obj);
      }
      else if (tag.equals("<Spikes>")) {
         return Spikes.deserialize(filename,
            (com.dranotec.demonshymn.objects.Spikes)obj);
      }
      else if (tag.equals("<Water>")) {
         return Water.deserialize(filename,
            (com.dranotec.demonshymn.objects.Water)obj);
      }
      else return null;
   }
}
