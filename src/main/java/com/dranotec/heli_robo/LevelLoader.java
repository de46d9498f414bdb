/*
 * Static setup for a level: input defaults, scene fades, the collision pipeline and loading level
 * objects from an asset. loadLevel adds boxes to the "terrain" and "area" groups that
 * setupCollision creates. loadLevel places a new player, copies every asset item onto the stage
 * and sorts each by z: 64 becomes hidden terrain with a collision box, 32 holds area boxes and the
 * player_start marker, and anything else is scenery. After a flush it sets culling on the 64 and
 * 32 layers, gives layer -1 its own camera and stops stepping on layers -1 through 19.
 */
package com.dranotec.heli_robo;

import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.Engine;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.engine.Polygon;
import com.dranotec.core.Stage;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.core.Scene;
import com.dranotec.demonshymn.FadeTransition;
import com.dranotec.collision.PolygonCollision;
import com.dranotec.a.spatial.CollisionPhase;
import com.dranotec.collision.PointCollision;
import com.dranotec.a.spatial.CollisionResponse;
import com.dranotec.a.spatial.SpatialPairs;
import com.dranotec.core.Asset;
import com.dranotec.princess.Hud;
import com.dranotec.demonshymn.PreSatContactSolver;
import com.dranotec.demonshymn.CollisionResolver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class LevelLoader
{
   //============================================================================
   public static InputType inputType;
   /**
    * Cleared to null by resetInput, together with inputType going back to KEYBOARD.
    */
   public static Hud inputSource;
   private static SpatialPairs sensorA;
   private static SpatialPairs sensorB;
   //----------------------------------------------------------------------------

   public static void resetInput()
   {
      LevelLoader.inputSource = null;
      LevelLoader.inputType = InputType.KEYBOARD;
   }
   //----------------------------------------------------------------------------
   public static void runTransition(final Scene s, final boolean dir)
   {
      // Fades from the current scene to s over 1.5 with HERMITE easing; dir only sets showTarget.
      final FadeTransition f = new FadeTransition(
         Engine.getCurrentScene(),
         s,
         1.5f,
         EasingType.HERMITE
      );
      f.showTarget = dir;
      Engine.stage.add(f);
      // Flushed right after the add, as loadLevel also does after its batches of adds.
      Engine.stage.flushQueues();
   }
   //----------------------------------------------------------------------------
   public static void setupCollision()
   {
      // The registry is initialized before any phase, group or pair is added.
      CollisionRegistry.initialize();

      // The first phase chains SpatialPairs, PreSatContactSolver, PolygonCollision and a
      // CollisionResolver in the RESOLVE phase; the variable named resolver holds the
      // PreSatContactSolver and preSat holds the CollisionResolver.
      SpatialPairs netS = new SpatialPairs(CollisionPhase.DETECT, 1024.0f, null, null);
      final PreSatContactSolver resolver = new PreSatContactSolver(CollisionPhase.DETECT);
      final PolygonCollision detector = new PolygonCollision(CollisionPhase.DETECT);
      final CollisionResolver preSat = new CollisionResolver(CollisionPhase.RESOLVE);
      netS.next = resolver;
      resolver.next = detector;
      detector.next = preSat;
      CollisionRegistry.addPhase(netS);

      // Four more phases follow, each a SpatialPairs stage with the same 1024.0f argument feeding
      // one detector: polygon, point with FULL, polygon, polygon, for five phases in all.
      netS = new SpatialPairs(CollisionPhase.DETECT, 1024.0f, null, null);
      netS.next = new PolygonCollision(CollisionPhase.DETECT);
      CollisionRegistry.addPhase(netS);

      netS = new SpatialPairs(CollisionPhase.DETECT, 1024.0f, null, null);
      netS.next = new PointCollision(CollisionPhase.FULL);
      CollisionRegistry.addPhase(netS);

      netS = new SpatialPairs(CollisionPhase.DETECT, 1024.0f, null, null);
      netS.next = new PolygonCollision(CollisionPhase.DETECT);
      CollisionRegistry.addPhase(netS);

      netS = new SpatialPairs(CollisionPhase.DETECT, 1024.0f, null, null);
      netS.next = new PolygonCollision(CollisionPhase.DETECT);
      CollisionRegistry.addPhase(netS);

      // Groups are added before any registerPair call names them.
      CollisionRegistry.addGroup("player");
      CollisionRegistry.addGroup("attack");
      CollisionRegistry.addGroup("grabber");
      CollisionRegistry.addGroup("actor");
      CollisionRegistry.addGroup("area");
      CollisionRegistry.addGroup("terrain");
      CollisionRegistry.addGroup("pushable");
      CollisionRegistry.addGroup("enemy");
      CollisionRegistry.addGroup("destructible");
      CollisionRegistry.addGroup("collectible");
      CollisionRegistry.addGroup("bat");
      CollisionRegistry.addGroup("projectile");
      CollisionRegistry.addGroup("hazard");
      CollisionRegistry.addGroup("dome");
      CollisionRegistry.addGroup("switch");

      // sensors
      CollisionRegistry.addGroup("terrain_sensor");
      CollisionRegistry.addGroup("player_sensor");
      CollisionRegistry.addGroup("actor_sensor");

      // Of the 17 pairs, 12 pass RESOLVE then NONE; actor–enemy, attack–actor, player–collectible
      // and player–area pass RESOLVE twice, and actor–pushable passes NONE twice.
      CollisionRegistry.registerPair("dome", "switch",
         CollisionResponse.RESOLVE, CollisionResponse.NONE, 3
      );

      CollisionRegistry.registerPair("terrain_sensor", "terrain",
         CollisionResponse.RESOLVE, CollisionResponse.NONE, 4
      );

      CollisionRegistry.registerPair("player_sensor", "player",
         CollisionResponse.RESOLVE, CollisionResponse.NONE, 3
      );

      CollisionRegistry.registerPair("actor_sensor", "actor",
         CollisionResponse.RESOLVE, CollisionResponse.NONE, 3
      );

      CollisionRegistry.registerPair("projectile", "actor",
         CollisionResponse.RESOLVE, CollisionResponse.NONE, 3
      );

      CollisionRegistry.registerPair("projectile", "destructible",
         CollisionResponse.RESOLVE, CollisionResponse.NONE, 3
      );

      CollisionRegistry.registerPair("attack", "destructible",
         CollisionResponse.RESOLVE, CollisionResponse.NONE, 3
      );

      CollisionRegistry.registerPair("projectile", "terrain",
         CollisionResponse.RESOLVE, CollisionResponse.NONE, 4
      );

      // Pairs the "grabber" group, where each Grabber registers its box, with "actor".
      CollisionRegistry.registerPair("grabber", "actor",
         CollisionResponse.RESOLVE, CollisionResponse.NONE, 3
      );

      CollisionRegistry.registerPair("actor", "hazard",
         CollisionResponse.RESOLVE, CollisionResponse.NONE, 3
      );

      CollisionRegistry.registerPair("actor", "enemy",
         CollisionResponse.RESOLVE, CollisionResponse.RESOLVE, 1
      );

      CollisionRegistry.registerPair("attack", "actor",
         CollisionResponse.RESOLVE, CollisionResponse.RESOLVE, 1
      );

      CollisionRegistry.registerPair("actor", "pushable",
         CollisionResponse.NONE, CollisionResponse.NONE, 1
      );

      CollisionRegistry.registerPair("pushable", "terrain",
         CollisionResponse.RESOLVE, CollisionResponse.NONE, 0
      );

      CollisionRegistry.registerPair("actor", "terrain",
         CollisionResponse.RESOLVE, CollisionResponse.NONE, 0
      );

      CollisionRegistry.registerPair("player", "collectible",
         CollisionResponse.RESOLVE, CollisionResponse.RESOLVE, 1
      );

      CollisionRegistry.registerPair("player", "area",
         CollisionResponse.RESOLVE, CollisionResponse.RESOLVE, 1
      );
   }
   //----------------------------------------------------------------------------
   public static void loadLevel(final String s)
   {
      final HeliRobotPlayer p = new HeliRobotPlayer("player");
      // The player starts at the origin with z 110 and is moved later if a player_start marker is
      // found.
      p.location.set(0.0f, 0.0f, 110.0f);
      Engine.stage.add(p);
      Engine.mainCamera.follow(p);

      final Asset a = Asset.load(s);
      final List<BoundingBoxComponent> terrains =
         new ArrayList<BoundingBoxComponent>();

      final List<DrawableObject> actors =
         new ArrayList<DrawableObject>();

      for(int i = 0; i < a.getItemCount(); ++i)
      {
         // Each item is copied, and the copy is what goes on the stage.
         DrawableObject o = (DrawableObject)((DrawableObject)a.getItem(i)).copy();
         actors.add(o);
         float layer = o.location.getZ();
         // An exact float compare on z sorts objects: 64 is terrain, 32 is areas and the start
         // marker, and anything else is scenery.
         if(layer == 64.0f)
         {
            o.stepEnabled = false;
            // Terrain objects are cast to Polygon for their box shape, so every z-64 item must be
            // one; they stop stepping and get alpha 0.
            BoundingBoxComponent b = new BoundingBoxComponent("terrain_cbb");
            o.addChild(b);
            b.setShape((Polygon)o);
            o.color.setColor(1.0f, 1.0f, 1.0f, 0.0f);
            CollisionRegistry.addObjectToGroup("terrain", b);
            terrains.add(b);
         }
         else if(layer == 32.0f)
         {
            if(o.name.equals("player_start"))
            {
               // The marker's x and y move the player; the marker itself is still added to the
               // stage below.
               p.location.set(o.location.getX(), o.location.getY());
            }
            else
            {
               BoundingBoxComponent b = new BoundingBoxComponent("area_cbb");
               o.addChild(b);
               b.setShape((Polygon)o);
               o.color.setColor(1.0f, 1.0f, 1.0f, 0.0f);
               CollisionRegistry.addObjectToGroup("area", b);
            }
         }
         else
         {
            // Scenery with no embedded children is switched to quickdraw with locked bounds.
            if(o.getEmbeddedCount() == 0)
            {
               o.quickdraw = true;
               o.boundsLocked = true;
            }
         }
         Engine.stage.add(o);
      }
      // Flushed before the layers are walked, so the objects just added are in their lists.
      Engine.stage.flushQueues();

      final Iterator tiles = Engine.stage.getOrCreateLayer(64.0f).getEmbeddedList().iterator();

      while(tiles.hasNext())
      {
         final DrawableObject t = (DrawableObject)tiles.next();
         // These objects are culled by AABB and left visible but with alpha 0, so they are not
         // seen.
         t.isCullingEnabled = true;
         t.useAabb = true;
         t.invisible = false;
         t.color.setColor(1.0f, 1.0f, 1.0f, 0.0f);
      }

      final Iterator iterEnts = Engine.stage.getOrCreateLayer(32.0f).getEmbeddedList().iterator();

      while(iterEnts.hasNext())
      {
         final DrawableObject e = (DrawableObject)iterEnts.next();
         e.isCullingEnabled = true;
         e.useAabb = true;
         e.invisible = false;
         e.color.setColor(1.0f, 1.0f, 1.0f, 0.0f);
      }
      // Layer -1 is drawn through camera 2, which is then registered as a 1920 by 1080 Stage named
      // "bg_cam".
      Engine.stage.getOrCreateLayer(-1.0f).cameraId = 2;

      Engine.setCamera(2, new Stage(
         "bg_cam", 1920.0f, 1080.0f
      ));

      // Layers -1 to 19, 21 in all, stop stepping; 32 and 64 lie outside this range.
      for(int i = -1; i < 20; ++i)
      {
         Engine.stage.getOrCreateLayer(i).stepEnabled = false;
      }
      Engine.stage.flushQueues();
   }
}
