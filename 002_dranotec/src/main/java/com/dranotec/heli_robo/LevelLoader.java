package com.dranotec.heli_robo;

import com.dranotec.engine.BoundingBox;
import com.dranotec.engine.Core;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Easing;
import com.dranotec.engine.Polygon;
import com.dranotec.engine.RenderContext;
import com.dranotec.engine.SceneNode;
import com.dranotec.engine.Screen;
import com.dranotec.engine.TagReader;
import com.dranotec.engine.spatial.CollisionDetector;
import com.dranotec.a.spatial.CollisionPhase;
import com.dranotec.engine.spatial.CollisionProcessor;
import com.dranotec.a.spatial.CollisionResponse;
import com.dranotec.a.spatial.SpatialPairs;
import com.dranotec.engine.Asset;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class LevelLoader
{
   //============================================================================
   private static InputType inputType;
   private static Hud inputSource;
   private static SpatialPairs sensorA;
   private static SpatialPairs sensorB;
   //----------------------------------------------------------------------------

   public static void resetInput()
   {
      TagReader.pendingState = null;
      TagReader.inputType = InputType.KEYBOARD;
   }
   //----------------------------------------------------------------------------
   public static void runTransition(final Screen s, final boolean dir)
   {
      final FadeOverlay f = new FadeOverlay(
         Core.getCurrentScene(),
         s,
         1.5f,
         Easing.HERMITE
      );
      f.timeLeft = dir;
      Core.entities.add(f);
      Core.entities.flush();
   }
   //----------------------------------------------------------------------------
   public static void setupCollision()
   {
      SceneNode.clearCollisionState();

      SpatialPairs netS = new SpatialPairs(CollisionPhase.DETECT, 1024.0f, null, null);
      final CollisionResolver resolver = new CollisionResolver(CollisionPhase.DETECT);
      final CollisionDetector detector = new CollisionDetector(CollisionPhase.DETECT);
      final PreSatCollisionResolver preSat = new PreSatCollisionResolver(CollisionPhase.RESOLVE);
      netS.next = resolver;
      resolver.next = detector;
      detector.next = preSat;
      SceneNode.registerCollisionHandler(netS);

      netS = new SpatialPairs(CollisionPhase.DETECT, 1024.0f, null, null);
      netS.next = new CollisionDetector(CollisionPhase.DETECT);
      SceneNode.registerCollisionHandler(netS);

      netS = new SpatialPairs(CollisionPhase.DETECT, 1024.0f, null, null);
      netS.next = new CollisionProcessor(CollisionPhase.FULL);
      SceneNode.registerCollisionHandler(netS);

      netS = new SpatialPairs(CollisionPhase.DETECT, 1024.0f, null, null);
      netS.next = new CollisionDetector(CollisionPhase.DETECT);
      SceneNode.registerCollisionHandler(netS);

      netS = new SpatialPairs(CollisionPhase.DETECT, 1024.0f, null, null);
      netS.next = new CollisionDetector(CollisionPhase.DETECT);
      SceneNode.registerCollisionHandler(netS);

      SceneNode.registerCollisionType("player");
      SceneNode.registerCollisionType("attack");
      SceneNode.registerCollisionType("grabber");
      SceneNode.registerCollisionType("actor");
      SceneNode.registerCollisionType("area");
      SceneNode.registerCollisionType("terrain");
      SceneNode.registerCollisionType("pushable");
      SceneNode.registerCollisionType("enemy");
      SceneNode.registerCollisionType("destructible");
      SceneNode.registerCollisionType("collectible");
      SceneNode.registerCollisionType("bat");
      SceneNode.registerCollisionType("projectile");
      SceneNode.registerCollisionType("hazard");
      SceneNode.registerCollisionType("dome");
      SceneNode.registerCollisionType("switch");

      // sensors
      SceneNode.registerCollisionType("terrain_sensor");
      SceneNode.registerCollisionType("player_sensor");
      SceneNode.registerCollisionType("actor_sensor");

      SceneNode.addCollisionRule("dome", "switch",
         CollisionResponse.RESOLVE, CollisionResponse.NONE, 3
      );

      SceneNode.addCollisionRule("terrain_sensor", "terrain",
         CollisionResponse.RESOLVE, CollisionResponse.NONE, 4
      );

      SceneNode.addCollisionRule("player_sensor", "player",
         CollisionResponse.RESOLVE, CollisionResponse.NONE, 3
      );

      SceneNode.addCollisionRule("actor_sensor", "actor",
         CollisionResponse.RESOLVE, CollisionResponse.NONE, 3
      );

      SceneNode.addCollisionRule("projectile", "actor",
         CollisionResponse.RESOLVE, CollisionResponse.NONE, 3
      );

      SceneNode.addCollisionRule("projectile", "destructible",
         CollisionResponse.RESOLVE, CollisionResponse.NONE, 3
      );

      SceneNode.addCollisionRule("attack", "destructible",
         CollisionResponse.RESOLVE, CollisionResponse.NONE, 3
      );

      SceneNode.addCollisionRule("projectile", "terrain",
         CollisionResponse.RESOLVE, CollisionResponse.NONE, 4
      );

      SceneNode.addCollisionRule("grabber", "actor",
         CollisionResponse.RESOLVE, CollisionResponse.NONE, 3
      );

      SceneNode.addCollisionRule("actor", "hazard",
         CollisionResponse.RESOLVE, CollisionResponse.NONE, 3
      );

      SceneNode.addCollisionRule("actor", "enemy",
         CollisionResponse.RESOLVE, CollisionResponse.RESOLVE, 1
      );

      SceneNode.addCollisionRule("attack", "actor",
         CollisionResponse.RESOLVE, CollisionResponse.RESOLVE, 1
      );

      SceneNode.addCollisionRule("actor", "pushable",
         CollisionResponse.NONE, CollisionResponse.NONE, 1
      );

      SceneNode.addCollisionRule("pushable", "terrain",
         CollisionResponse.RESOLVE, CollisionResponse.NONE, 0
      );

      SceneNode.addCollisionRule("actor", "terrain",
         CollisionResponse.RESOLVE, CollisionResponse.NONE, 0
      );

      SceneNode.addCollisionRule("player", "collectible",
         CollisionResponse.RESOLVE, CollisionResponse.RESOLVE, 1
      );

      SceneNode.addCollisionRule("player", "area",
         CollisionResponse.RESOLVE, CollisionResponse.RESOLVE, 1
      );
   }
   //----------------------------------------------------------------------------
   public static void loadLevel(final String s)
   {
      final HeliRobotPlayer p = new HeliRobotPlayer("player");
      p.location.setPosition(0.0f, 0.0f, 110.0f);
      Core.entities.add(p);
      Core.systemCamera.addChild(p);

      final Asset a = Asset.load(s);
      final List<BoundingBox> terrains =
         new ArrayList<BoundingBox>();

      final List<DrawableObject> actors =
         new ArrayList<DrawableObject>();

      for(int i = 0; i < a.getItemCount(); ++i)
      {
         DrawableObject o = (DrawableObject)((DrawableObject)a.getItem(i)).copy();
         actors.add(o);
         float layer = o.location.getSize();
         if(layer == 64.0f)
         {
            o.stepEnabled = false;
            BoundingBox b = new BoundingBox("terrain_cbb");
            o.setBoundingBox(b);
            b.setShape((Polygon)o);
            o.color.tint(1.0f, 1.0f, 1.0f, 0.0f);
            SceneNode.addCollisionObject("terrain", b);
            terrains.add(b);
         }
         else if(layer == 32.0f)
         {
            if(o.name.equals("player_start"))
            {
               p.location.setPosition(o.location.getX(), o.location.getY());
            }
            else
            {
               BoundingBox b = new BoundingBox("area_cbb");
               o.setBoundingBox(b);
               b.setShape((Polygon)o);
               o.color.tint(1.0f, 1.0f, 1.0f, 0.0f);
               SceneNode.addCollisionObject("area", b);
            }
         }
         else
         {
            if(o.getLinkCount() == 0)
            {
               o.isInvisible = true;
               o.useBoundingBox = true;
            }
         }
         Core.entities.add(o);
      }
      Core.entities.flush();

      final Iterator tiles = Core.entities.getLayer(64.0f).getEmbeddedList().iterator();

      while(tiles.hasNext())
      {
         final DrawableObject t = (DrawableObject)tiles.next();
         t.isCullingEnabled = true;
         t.useCullingBox = true;
         t.hidden = false;
         t.color.tint(1.0f, 1.0f, 1.0f, 0.0f);
      }

      final Iterator iterEnts = Core.entities.getLayer(32.0f).getEmbeddedList().iterator();

      while(iterEnts.hasNext())
      {
         final DrawableObject e = (DrawableObject)iterEnts.next();
         e.isCullingEnabled = true;
         e.useCullingBox = true;
         e.hidden = false;
         e.color.tint(1.0f, 1.0f, 1.0f, 0.0f);
      }
      Core.entities.getLayer(-1.0f).renderOrder = 2;

      Core.setCamera(2, new RenderContext(
         "bg_cam", 1920.0f, 1080.0f
      ));

      for(int i = -1; i < 20; ++i)
      {
         Core.entities.getLayer(i).stepEnabled = false;
      }
      Core.entities.flush();
   }
}
