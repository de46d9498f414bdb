/*
 * Holds static level state: a wrapping index into a one-entry list of level asset paths, an
 * optional manualLevel that overrides it, and the input mode that init takes from the
 * "-controller" argument. setupCollisionRules creates the collision phases and the named groups
 * and pairs; loadLevel later adds bounding boxes to those groups by the same names. loadLevel
 * builds the stage for the current level. It adds a HUD and a player, then sorts each item of the
 * level asset by type and depth into tile layers, terrain, areas, camera regions and objects that
 * follow paths. Finally it picks which controls overlay stays visible.
 */
package com.dranotec.demonshymn;

import com.dranotec.core.Asset;
import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.core.ControllerType;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.engine.Line;
import com.dranotec.core.Engine;
import com.dranotec.core.FinishPolicy2;
import com.dranotec.core.InputManager;
import com.dranotec.core.Log;
import com.dranotec.core.Path;
import com.dranotec.core.PathNode;
import com.dranotec.engine.Polygon;
import com.dranotec.core.Scene;
import com.dranotec.core.Symbol;
import com.dranotec.core.SymbolLibrary;
import com.dranotec.core.TileLayer;
import com.dranotec.core.Tween;
import com.dranotec.collision.BoxCollision;
import com.dranotec.a.spatial.CollisionPhase;
import com.dranotec.a.spatial.CollisionResponse;
import com.dranotec.collision.PointCollision;
import com.dranotec.collision.PolygonCollision;
import com.dranotec.heli_robo.InputType;
import com.dranotec.a.spatial.SpatialPairs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class LevelManager {

	/**
	 * Kept within 0..levelNames.length-1 by nextLevel and reset to 0 by init.
	 */
	private static int levelIndex;

	private static String[] levelNames = { "dat/lvl/new_title_level2" };

	/**
	 * When non-null this name replaces the indexed one in every lookup, but levelIndex still
	 * advances and still decides whether the camera tweens to the start point.
	 */
	public static String manualLevel = null;

	/**
	 * Starts from the command line in init, is overwritten by LogoScreen when a start key is
	 * released, and is read by loadLevel to choose the controls overlay.
	 */
	public static InputType inputMode;

	private static float spareX, spareY, spareZ, spareW;

	private static ArrayList pendingEvents;

	/**
	 * Reset to null at the start of each loadLevel; it stays null when the level has no depth-512
	 * object named "cam_lines", and that null then becomes the player ghost's target.
	 */
	public static Polygon camLines;

	/**
	 * Must run before clearPending, which uses the list created here.
	 */
	public static void init() {
		levelIndex = 0;
		inputMode = InputType.KEYBOARD;
		if (Engine.args.contains("-controller")) {
			inputMode = InputType.CONTROLLER;
		}
		pendingEvents = new ArrayList();
	}

	/**
	 * Fades from the current scene to s over 1.5 with hermite easing; hold is passed on as
	 * showTarget, and the stage queues are flushed right after the add.
	 */
	public static void addTransition(Scene s, boolean hold) {
		FadeTransition transition = new FadeTransition(Engine
				.getCurrentScene(), s, 1.5f, EasingType.HERMITE);
		transition.showTarget = hold;
		Engine.stage.add(transition);
		Engine.stage.flushQueues();
	}

	private static void clearPending() {
		pendingEvents.clear();
	}

	/**
	 * Phases are registered in the order written, each by its head object, with later stages hung
	 * on its next links. The local variables are reassigned after each addPhase, so every chain
	 * keeps its own instances.
	 */
	public static void setupCollisionRules() {

		CollisionRegistry.initialize();

		BoxCollision segCollision;
		BoxCollision boxCollision;
		PointCollision pointCollision;
		PolygonCollision col4;
		PreSatContactSolver preSat;
		CollisionResolver resolver;
		RayIntersectionStage rayIntersectionStage;
		SpatialPairs grid;

		// The first phase is headed by segCollision and runs through the contact solver, then
		// col4, then the resolver, whose target points back at that same col4.
		segCollision = new BoxCollision(CollisionPhase.DETECT);
		boxCollision = new BoxCollision(CollisionPhase.DETECT);
		boxCollision.margin = 32;
		preSat = new PreSatContactSolver(CollisionPhase.DETECT);
		col4 = new PolygonCollision(CollisionPhase.DETECT);
		resolver = new CollisionResolver(CollisionPhase.RESOLVE);
		segCollision.next = preSat;
		boxCollision.next = preSat;
		preSat.next = col4;
		col4.next = resolver;
		resolver.target = col4;
		CollisionRegistry.addPhase(segCollision);
		// Set after addPhase, but on the same col4 object that is already linked into the
		// registered chain, so the chain sees the flag.
		col4.touching = true;

		// The second phase is box detection followed by polygon detection, with no solver.
		boxCollision = new BoxCollision(CollisionPhase.DETECT);
		col4 = new PolygonCollision(CollisionPhase.DETECT);
		boxCollision.next = col4;
		CollisionRegistry.addPhase(boxCollision);

		// The next four grid-headed phases differ only in their second stage: a FULL point test,
		// two DETECT polygon tests, then a FULL polygon test. After them come a standalone ray
		// stage and a last grid whose FULL polygon test has stopOnFirst set.
		grid = new SpatialPairs(CollisionPhase.DETECT, 32.0f, null, null);
		pointCollision = new PointCollision(CollisionPhase.FULL);
		grid.next = pointCollision;
		CollisionRegistry.addPhase(grid);

		grid = new SpatialPairs(CollisionPhase.DETECT, 32.0f, null, null);
		col4 = new PolygonCollision(CollisionPhase.DETECT);
		grid.next = col4;
		CollisionRegistry.addPhase(grid);

		grid = new SpatialPairs(CollisionPhase.DETECT, 32.0f, null, null);
		col4 = new PolygonCollision(CollisionPhase.DETECT);
		grid.next = col4;
		CollisionRegistry.addPhase(grid);

		grid = new SpatialPairs(CollisionPhase.DETECT, 32.0f, null, null);
		col4 = new PolygonCollision(CollisionPhase.FULL);
		grid.next = col4;
		CollisionRegistry.addPhase(grid);

		rayIntersectionStage = new RayIntersectionStage(CollisionPhase.FULL);
		CollisionRegistry.addPhase(rayIntersectionStage);

		grid = new SpatialPairs(CollisionPhase.DETECT, 32.0f, null, null);
		col4 = new PolygonCollision(CollisionPhase.FULL);
		col4.stopOnFirst = true;
		grid.next = col4;
		CollisionRegistry.addPhase(grid);

		// Groups are matched by exact string in registerPair here and in addObjectToGroup in
		// loadLevel, so renaming one means changing every use.
		CollisionRegistry.addGroup("player");
		CollisionRegistry.addGroup("camera");
		CollisionRegistry.addGroup("camera_bounds");
		CollisionRegistry.addGroup("free_cam");
		CollisionRegistry.addGroup("attack");
		CollisionRegistry.addGroup("actor");
		CollisionRegistry.addGroup("area");
		CollisionRegistry.addGroup("terrain");
		CollisionRegistry.addGroup("pushable");
		CollisionRegistry.addGroup("enemy");
		CollisionRegistry.addGroup("destructible");
		CollisionRegistry.addGroup("collectible");
		CollisionRegistry.addGroup("projectile");
		CollisionRegistry.addGroup("hazard");
		CollisionRegistry.addGroup("water");
		CollisionRegistry.addGroup("switch");
		CollisionRegistry.addGroup("acid");
		CollisionRegistry.addGroup("laser");
		CollisionRegistry.addGroup("player_camera_ray");
		CollisionRegistry.addGroup("particle");
		CollisionRegistry.addGroup("terrain_sensor");
		CollisionRegistry.addGroup("player_sensor");
		CollisionRegistry.addGroup("actor_sensor");

		// Each pair takes two groups, a response for each side in the same order, and a trailing
		// integer. Here only the camera side resolves; player/free_cam resolves both sides, and
		// actor/pushable gives NONE to both.
		CollisionRegistry.registerPair("camera", "camera_bounds",
				CollisionResponse.RESOLVE, CollisionResponse.NONE, 7);

		CollisionRegistry.registerPair("player", "free_cam",
				CollisionResponse.RESOLVE, CollisionResponse.RESOLVE, 1);

		CollisionRegistry.registerPair("terrain_sensor", "terrain",
				CollisionResponse.RESOLVE, CollisionResponse.NONE, 4);

		CollisionRegistry.registerPair("player_sensor", "player",
				CollisionResponse.RESOLVE, CollisionResponse.NONE, 3);

		CollisionRegistry.registerPair("actor_sensor", "actor",
				CollisionResponse.RESOLVE, CollisionResponse.NONE, 3);

		CollisionRegistry.registerPair("attack", "destructible",
				CollisionResponse.RESOLVE, CollisionResponse.NONE, 3);

		CollisionRegistry.registerPair("projectile", "terrain",
				CollisionResponse.RESOLVE, CollisionResponse.NONE, 4);

		CollisionRegistry.registerPair("actor", "hazard",
				CollisionResponse.RESOLVE, CollisionResponse.NONE, 3);

		CollisionRegistry.registerPair("actor", "water",
				CollisionResponse.RESOLVE, CollisionResponse.NONE, 3);

		CollisionRegistry.registerPair("actor", "enemy", CollisionResponse.RESOLVE,
				CollisionResponse.RESOLVE, 1);

		CollisionRegistry.registerPair("attack", "actor",
				CollisionResponse.RESOLVE, CollisionResponse.RESOLVE, 1);

		CollisionRegistry.registerPair("attack", "terrain",
				CollisionResponse.RESOLVE, CollisionResponse.NONE, 1);

		CollisionRegistry.registerPair("actor", "pushable",
				CollisionResponse.NONE, CollisionResponse.NONE, 1);

		CollisionRegistry.registerPair("pushable", "terrain",
				CollisionResponse.RESOLVE, CollisionResponse.NONE, 0);

		CollisionRegistry.registerPair("actor", "terrain",
				CollisionResponse.RESOLVE, CollisionResponse.NONE, 0);

		CollisionRegistry.registerPair("collectible", "terrain",
				CollisionResponse.RESOLVE, CollisionResponse.NONE, 0);

		CollisionRegistry.registerPair("actor", "switch",
				CollisionResponse.RESOLVE, CollisionResponse.NONE, 5);

		CollisionRegistry.registerPair("player", "collectible",
				CollisionResponse.RESOLVE, CollisionResponse.RESOLVE, 1);

		CollisionRegistry.registerPair("player", "area",
				CollisionResponse.RESOLVE, CollisionResponse.RESOLVE, 1);

		CollisionRegistry.registerPair("particle", "terrain",
				CollisionResponse.RESOLVE, CollisionResponse.NONE, 1);

	}

	/**
	 * Advances and wraps; with the single entry, 0 becomes 1, which is not below the length of 1,
	 * so it wraps back to 0.
	 */
	public static void nextLevel() {
		levelIndex++;
		if (levelIndex >= levelNames.length) {
			levelIndex = 0;
		}
	}


	public static int getLevelIndex() {
		return levelIndex;
	}

	public static String getCurrentLevelName() {
		if (manualLevel != null) {
			return manualLevel;
		}
		return levelNames[levelIndex];
	}

	/**
	 * With one entry and levelIndex 0, the test 0 < 0 fails, so the else branch returns
	 * levelNames[0], the current level again.
	 */
	public static String getNextLevelName() {
		if (manualLevel != null) {
			return manualLevel;
		}
		if (levelIndex < levelNames.length - 1) {
			return levelNames[levelIndex + 1];
		} else {
			return levelNames[0];
		}
	}

	/**
	 * The order matters: the HUD and player go in first, then asset items are sorted, then the
	 * stage is flushed before a second pass that looks up path polygons by name, and only then are
	 * tile layers and overlays set up.
	 */
	public static void loadLevel() {

		String levelName = levelNames[levelIndex];
		if (manualLevel != null) {
			Log.log("Setting up manual level: " + manualLevel);
			levelName = manualLevel;
		} else {
			Log.log("Setting up level: " + levelName);
		}

		Engine.spriteCache.clear();

		Hud hud = new Hud();
		// The HUD sits at depth 9999, the same depth whose layer is then given cameraId 1;
		// mainCamera follows the player instead.
		hud.location.set(-27, -27, 9999);
		Engine.stage.add(hud);
		Engine.stage.getOrCreateLayer(9999).cameraId = 1;
		Engine.stage.flushQueues();

		// Cleared before the new Player is built, so only players made from here on are in the
		// list.
		Player.instances.clear();
		Player playerDrawable = new Player("player");
		playerDrawable.location.set(0, 0);
		Engine.stage.add(playerDrawable);
		Engine.mainCamera.follow(playerDrawable);
		Engine.mainCamera.rotation2 = 0;

		Asset serializedAsset = Asset.load(levelName);

		// Stays null until the SymbolLibrary item is read, so the asset must list the library
		// before any Symbol, because each Symbol calls library.getObject at once.
		SymbolLibrary library = null;

		// tile symbols grouped by layer depth
		HashMap layers = new HashMap();
		ArrayList allSymbols = new ArrayList();
		ArrayList symbolList;

		camLines = null;

		DrawableObject d;

		BoundingBoxComponent bb;

		ArrayList terrainBoxes = new ArrayList();
		ArrayList hiddenPaths = new ArrayList();
		ArrayList objects = new ArrayList();

		for (int i = 0; i < serializedAsset.getItemCount(); i++) {
			Object o = serializedAsset.getItem(i);
			if (o instanceof SymbolLibrary) {
				library = (SymbolLibrary) o;
			} else if (o instanceof Symbol) {
				Symbol symbol = (Symbol) o;
				symbol.frameIndex = 1;
				// Keys are each symbol's z depth; the loops further down read them back as Float.
				symbolList = (ArrayList) layers.get(symbol.z);
				if (symbolList == null) {
					symbolList = new ArrayList();
					layers.put(symbol.z, symbolList);
				}
				symbolList.add(symbol);

				allSymbols.add(symbol);

				d = library.getObject(symbol.id);

				// only tiles that fill whole 8 pixel cells get a cell count
				if ((d.graphics.getWidth() * symbol.scaleX) % 8 != 0
						|| (d.graphics.getHeight() * symbol.scaleY) % 8 != 0) {
				} else {
					// A 16x8 tile at scaleX 2 and scaleY 1 has a width of 32, giving loopCount 4
					// and drawOrder 1. At a rotation of exactly π/2 or 3π/2 (compared as floats)
					// the two swap to 1 and 4. A scale of -1 passes the test because -16 % 8 is
					// -0.0, and Math.abs keeps the count positive.
					symbol.loopCount = (int) (d.graphics.getWidth()
							* Math.abs(symbol.scaleX) / 8);
					symbol.drawOrder = (int) (d.graphics.getHeight()
							* Math.abs(symbol.scaleY) / 8);
					if (symbol.rotationX == (float) (Math.PI / 2)
							|| symbol.rotationX == (float) (Math.PI * 3 / 2)) {
						int temp = symbol.loopCount;
						symbol.loopCount = symbol.drawOrder;
						symbol.drawOrder = temp;
					}
				}

			} else {

				// A copy of the asset item goes to the stage and into objects for the path pass
				// below.
				d = (DrawableObject) ((DrawableObject) serializedAsset.getItem(i))
						.copy();

				objects.add(d);

				// Depth 64 means terrain; depth 32 holds the player start and area polygons; any
				// other depth hides objects that have no embedded children. Depth 512 goes through
				// that hiding branch first and then through the camera block below.
				if (d.location.getZ() != 64) {
					if (d.location.getZ() == 32) {
						if (d.name.equals("player_start")) {
							playerDrawable.location.set(d.location.getX(),
									d.location.getY());

							// The value read is the argument after the flag; parseFloat throws on
							// non-numeric text, and get throws when the flag is the last argument.
							if (Engine.args.indexOf("-startx") != -1) {
								playerDrawable.location.set(
										Float.parseFloat((String) Engine.args
												.get(Engine.args.indexOf("-startx") + 1)),
										playerDrawable.location.getY());
							}

							if (Engine.args.indexOf("-starty") != -1) {
								playerDrawable.location.set(
										playerDrawable.location.getX(),
										Float.parseFloat((String) Engine.args
												.get(Engine.args.indexOf("-starty") + 1)));
							}

							// The camera tweens to the start point only when levelIndex is not 0.
							if (levelIndex != 0) {
								Engine.mainCamera.location.tweenTo(
										d.location.getX(), d.location.getY(), 1, 0,
										EasingType.CONSTANT);
							}

						} else if (d instanceof Polygon) {
							// Area polygons are made transparent and get a box in the "area"
							// group; any non-polygon at depth 32, other than the start marker, is
							// left untouched.
							bb = new BoundingBoxComponent("area_cbb");
							d.addChild(bb);
							bb.setShape((Polygon) d);
							d.color.setColor(1, 1, 1, 0);
							CollisionRegistry.addObjectToGroup("area", bb);
						}
					} else if (d.getEmbeddedCount() == 0) {
						d.hiddenInView = true;
						d.staticFlag = true;
					}

					if (d.location.getZ() == 512) {
						d.stepEnabled = false;
						d.color.setColor(1, 1, 1, 0);
						// Every depth-512 object is cast to Polygon; all except "cam_lines" become
						// free_cam boxes and are hidden but still touchable.
						if (d.name.equals("cam_lines")) {
							camLines = (Polygon) d;
						} else {
							Log.log("REGISTERED FREE CAM CBB");
							bb = new BoundingBoxComponent("free_cam_cbb");
							d.addChild(bb);
							bb.setShape((Polygon) d);
							CollisionRegistry.addObjectToGroup("free_cam", bb);

							d.invisible = true;
							d.isTouchable = true;
						}
					}
				} else {
					// Terrain objects must be polygons. Names containing "nocol" get a
					// player_sensor box instead of a terrain box, yet both kinds are added to
					// terrainBoxes. A camera_bounds tag adds a second box to the same polygon.
					d.stepEnabled = false;
					d.color.setColor(1, 1, 1, 0);
					if (d.name.indexOf("nocol") == -1) {
						bb = new BoundingBoxComponent("terrain_cbb");
						d.addChild(bb);
						bb.setShape((Polygon) d);
						CollisionRegistry.addObjectToGroup("terrain", bb);
						terrainBoxes.add(bb);
					} else {
						bb = new BoundingBoxComponent("hidden_path_cbb");
						bb.sensor = true;
						d.addChild(bb);
						bb.setShape((Polygon) d);
						CollisionRegistry.addObjectToGroup("player_sensor", bb);
						hiddenPaths.add(bb);
						terrainBoxes.add(bb);
					}

					if (d.hasTag("camera_bounds")) {
						bb = new BoundingBoxComponent("camera_bounds_cbb");
						d.addChild(bb);
						bb.setShape((Polygon) d);
						d.color.setColor(1, 1, 1, 0);
						CollisionRegistry.addObjectToGroup("camera_bounds", bb);
					}
				}

				Engine.stage.add(d);
			}
		}

		// Flushed before the path pass, which relies on Engine.stage.find to locate each move_path
		// polygon by name.
		Engine.stage.flushQueues();

		if (playerDrawable.getGhost() != null) {
			playerDrawable.getGhost().target = camLines;
		}

		for (int i = 0; i < objects.size(); i++) {

			d = (DrawableObject) objects.get(i);

			// Each edge's start point becomes a node at the mover's own z. A closed triangle with
			// edges AB, BC and CA yields A, B, C, and then A again to close the loop.
			if (d.hasAttribute("move_path")) {

				Polygon p = (Polygon) Engine.stage.find((String) d
						.getAttribute("move_path"));
				Path path = new Path();

				Line edge;
				PathNode node;

				float verts[];

				for (Iterator iterator = p.getEdges().iterator(); iterator
						.hasNext();) {
					edge = (Line) iterator.next();
					verts = edge.start.getPosition();
					node = new PathNode(new float[] { verts[0], verts[1],
							d.location.getZ() });
					path.add(node);
				}

				// create a closed loop
				if (p.isClosed()) {
					verts = ((Line) p.getEdges().get(0)).start.getPosition();
					node = new PathNode(new float[] { verts[0], verts[1],
							d.location.getZ() });
					path.add(node);
				}

				if (p.hasTag("reversed")) {
					path.reverse();
				}

				// Defaults are time 1, CONSTANT easing, REPEAT and offset 0. Each can be
				// overridden by a string attribute, and parseFloat or valueOf throws on text it
				// cannot read.
				float time = 1;
				EasingType easing = EasingType.CONSTANT;
				FinishPolicy2 finishPolicy = FinishPolicy2.REPEAT;

				float timeOffset = 0;

				if (d.hasAttribute("move_path_time")) {
					time = Float.parseFloat((String) d
							.getAttribute("move_path_time"));
				}

				if (d.hasAttribute("move_path_type")) {
					easing = EasingType.valueOf((String) d
							.getAttribute("move_path_type"));
				}

				if (d.hasAttribute("move_path_finish_policy")) {
					finishPolicy = FinishPolicy2.valueOf((String) d
							.getAttribute("move_path_finish_policy"));
				}

				if (d.hasAttribute("move_path_time_offset")) {
					timeOffset = Float.parseFloat((String) d
							.getAttribute("move_path_time_offset"));
				}

				// The tween is created only if the location has none yet.
				if (d.location.tween == null) {
					d.location.tween = new Tween();
				}

				d.location.tween.startPath(path, time, easing);

				d.location.tween.finishPolicy = finishPolicy;

				// Assigned after startPath, so any progress value set by startPath is replaced by
				// the offset.
				d.location.tween.progress = timeOffset;

			}
		}

		// Terrain and depth-32 objects are made visible but fully transparent; the depth-32 ones
		// also get cached2 and flagged set.
		for (Iterator itr = Engine.stage.getOrCreateLayer(64).getEmbeddedList()
				.iterator(); itr.hasNext();) {
			d = ((DrawableObject) itr.next());
			d.invisible = false;
			d.color.setColor(1, 1, 1, 0);
		}

		for (Iterator itr = Engine.stage.getOrCreateLayer(32).getEmbeddedList()
				.iterator(); itr.hasNext();) {
			d = ((DrawableObject) itr.next());
			d.cached2 = true;
			d.flagged = true;
			d.invisible = false;
			d.color.setColor(1, 1, 1, 0);
		}

		// Stepping is turned off for every tile depth, and each depth is printed to standard
		// error.
		for (Iterator itr = layers.keySet().iterator(); itr.hasNext();) {
			Float f = (Float) itr.next();
			Engine.stage.getOrCreateLayer(f.floatValue()).stepEnabled = false;
			System.err.println(f);
		}

		Engine.stage.flushQueues();

		Float layer;
		TileLayer dd;
		// One TileLayer is made per depth from that depth's symbols, passed the same 8 that the
		// cell counts above divide by.
		for (Iterator itr = layers.keySet().iterator(); itr.hasNext();) {
			layer = (Float) itr.next();
			Log.log("Adding drawer for layer " + layer);
			dd = new TileLayer(library, (ArrayList) layers.get(layer),
					8, 0);

			dd.rendered = true;
			dd.location.set(0, 0, layer.floatValue());

			Engine.stage.add(dd);
		}

		// The level must contain all three overlays by these names, since find's result is used
		// directly. Keyboard mode keeps controls_kb. Otherwise an XBOX360 controller 0 keeps
		// controls_xbox, and any other controller type keeps controls_ps.
		Engine.stage.find("controls_kb").rendered = true;
		Engine.stage.find("controls_ps").rendered = true;
		Engine.stage.find("controls_xbox").rendered = true;

		if (LevelManager.inputMode == InputType.KEYBOARD) {
			Engine.stage.find("controls_ps").invisible = true;
			Engine.stage.find("controls_xbox").invisible = true;
		} else {
			Engine.stage.find("controls_kb").invisible = true;
			if (InputManager.getControllerType(0) == ControllerType.XBOX360) {
				Engine.stage.find("controls_ps").invisible = true;
			} else {
				Engine.stage.find("controls_xbox").invisible = true;
			}
		}

		// Every object found under the name "_wall_" is disabled.
		for (Iterator itr = Engine.stage.findObjectsByName("_wall_").iterator(); itr
				.hasNext();) {
			((DrawableObject) itr.next()).isEnabled = false;
		}

	}
}
