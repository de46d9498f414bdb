package com.dranotec.engine;

import com.dranotec.a.spatial.CollisionPhase;
import com.dranotec.a.spatial.CollisionResponse;
import com.dranotec.engine.spatial.DetectPairs;
import com.dranotec.engine.spatial.FullPairs;
import com.dranotec.a.spatial.SpatialPairs;
import com.dranotec.heli_robo.CollisionResolver;
import com.dranotec.heli_robo.FadeOverlay;
import com.dranotec.heli_robo.HeliRobotPlayer;
import com.dranotec.heli_robo.Hud;
import com.dranotec.heli_robo.InputType;
import com.dranotec.heli_robo.PreSatCollisionResolver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * A basic reader for parsing tags from defined format.
 * </p>
 * It retains full tag information in the string representation
 * of a token.
 */
public class TagReader {

    /** Tokens to return */
    private Queue queue;

    public static InputType inputType;
    public static Hud pendingState;
    public static SpatialPairs primaryPairs;
    public static SpatialPairs secondaryPairs;

    /**
     * Start offsets of the top level tags, followed by the
     * length of the source.
     */
    private List tagOffsets;

    /**
     * Current index for returned token (used with tagOffsets)
     */
    private int index;

    /**
     * Offset in the source that follows the last returned token.
     */
    private int offset;

    /**
     * Create a reader using the given source as the data.
     * This will parse out all tags to their individual pieces
     * and assign them to a queue to return as individual
     * tokens via <code>nextToken()</code>.
     * @param src The data to use as a source of tokens.
     */
    public TagReader(String src)
    {
        queue = new LinkedList();
        index = 0;
        offset = 0;

        tagOffsets = new ArrayList();
        char c;

        // find the top tags
        int tagDepth = 0;
        for(int i = 0; i < src.length() - 1; ++i) {
            c = src.charAt(i);
            if(c == '<' &&
                    src.charAt(i + 1) != '/') {
                tagOffsets.add(i);
                ++tagDepth;

                // read to the end of the tag and add it
                int curTop = i;
                int curOff = -1;
                for(int j = curTop + 1; j < src.length(); ++j) {
                    // keeping track of other like tags to skip the proper
                    // end tag
                    c = src.charAt(j);
                    if(c == '<' && j + 1 < src.length() && src.charAt(j + 1) != '/')
                        ++tagDepth;
                    if(c == '<' && j + 1 < src.length() && src.charAt(j + 1) == '/')
                        --tagDepth;

                    // found it, go to close and stop search
                    if(tagDepth == 0) {
                        while(j < src.length() && src.charAt(j) != '>')
                            ++j;
                        if(j < src.length())
                            curOff = j + 1;
                        break;
                    }
                }

                // final check, if we don't have an entire object, then
                // the asset is bad
                if(curOff == -1) {
                    Exception ex = new Exception();
                    ex.printStackTrace();
                    Event.throwEventWithData(null, EventType.ERROR, "data_read_fail",
                            ErrorInfo.forTag("data_read_fail"));
                    continue;
                }

                // NOTE: A valid asset could still result in an invalid data
                // structure, but that's a separate issue.
                String p = src.substring(curTop, curOff);
                queue.add(p);
            }
        }
        tagOffsets.add(src.length());
    }

    /**
     * Return the next token in the queue.
     * NOTE: There is no way to check for more tokens,
     * so just call this until it returns an empty string.
     * @return The next data token in the queue or an
     * empty string if there are no more.
     */
    public final String nextToken()
    {
        if(hasNext()) {
            String next = (String) queue.remove();
            ++index;
            offset = (Integer) tagOffsets.get(index);
            return next;
        }
        return "";
    }

    /**
     * Check whether another token is queued.
     * @return <code>true</code> if there is
     * another token in the queue.
     */
    private boolean hasNext()
    {
        return queue.size() == 0 ? false : true;
    }

    /**
     * Get the current top level tag index.
     * @return The index currently being calculated.
     */
    private int getIndex()
    {
        return index;
    }

    /**
     * Get the source offset that follows the last returned token.
     * @return The current offset.
     */
    public final int getOffset()
    {
        return offset;
    }

    /**
     * Create an empty reader.
     */
    public TagReader() { queue = new LinkedList(); }

    /**
     * Quick utility to reset all the flags used for
     * the game state.
     */
    public static void reset() {
        pendingState = null;
        inputType = InputType.KEYBOARD;
    }

    /**
     * Create a fade transition from the current scene to the
     * target screen and add it to the scene entities.
     */
    public static void addTransition(Screen targetScreen, boolean fadeOut) {
        FadeOverlay fadeObject = new FadeOverlay(Core.getCurrentScene(),
                targetScreen, 1.5F, Easing.HERMITE);

        fadeObject.showTarget = fadeOut;

        Core.entities.add(fadeObject);
        Core.entities.refresh();
    }

    /**
     * Utility to initialize all the layer
     * pairs for collision detection.
     */
    public static void initLayers()
    {
        SceneNode.clearCollisionState();

        // collision handler chains
        SpatialPairs physBroadPhase = new SpatialPairs(CollisionPhase.DETECT, 1024.0F, null, null);
        CollisionResolver physUniMassPhase = new CollisionResolver(CollisionPhase.DETECT);
        DetectPairs physFullPhase = new DetectPairs(CollisionPhase.DETECT);
        PreSatCollisionResolver physPreSatPhase = new PreSatCollisionResolver(CollisionPhase.RESOLVE);

        physBroadPhase.next = physUniMassPhase;
        physUniMassPhase.next = physFullPhase;
        physFullPhase.next = physPreSatPhase;

        SceneNode.registerCollisionHandler(physBroadPhase);

        SpatialPairs playerBroadPhase = new SpatialPairs(CollisionPhase.DETECT, 1024.0F, null, null);
        DetectPairs playerFullPhase = new DetectPairs(CollisionPhase.DETECT);

        playerBroadPhase.next = playerFullPhase;

        SceneNode.registerCollisionHandler(playerBroadPhase);

        SpatialPairs enemyBroadPhase = new SpatialPairs(CollisionPhase.DETECT, 1024.0F, null, null);
        FullPairs enemyFullPhase = new FullPairs(CollisionPhase.FULL);

        enemyBroadPhase.next = enemyFullPhase;

        SceneNode.registerCollisionHandler(enemyBroadPhase);

        SpatialPairs playerAttackBroadPhase = new SpatialPairs(CollisionPhase.DETECT, 1024.0F, null, null);
        DetectPairs playerAttackFullPhase = new DetectPairs(CollisionPhase.DETECT);

        playerAttackBroadPhase.next = playerAttackFullPhase;

        SceneNode.registerCollisionHandler(playerAttackBroadPhase);

        SpatialPairs enemyBroadPhaseSensor = new SpatialPairs(CollisionPhase.DETECT, 1024.0F, null, null);
        DetectPairs enemyFullPhaseSensors = new DetectPairs(CollisionPhase.DETECT);

        enemyBroadPhaseSensor.next = enemyFullPhaseSensors;

        SceneNode.registerCollisionHandler(enemyBroadPhaseSensor);

        // add the type labels for the collision objects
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

        SceneNode.registerCollisionType("terrain_sensor");
        SceneNode.registerCollisionType("player_sensor");
        SceneNode.registerCollisionType("actor_sensor");

        // collision rules between the types
        SceneNode.addCollisionRule("dome", "switch",
                CollisionResponse.RESOLVE,
                CollisionResponse.NONE,
                3);

        SceneNode.addCollisionRule("terrain_sensor", "terrain",
                CollisionResponse.RESOLVE,
                CollisionResponse.NONE,
                4);
        SceneNode.addCollisionRule("player_sensor", "player",
                CollisionResponse.RESOLVE,
                CollisionResponse.NONE,
                3);
        SceneNode.addCollisionRule("actor_sensor", "actor",
                CollisionResponse.RESOLVE,
                CollisionResponse.NONE,
                3);
        SceneNode.addCollisionRule("projectile", "actor",
                CollisionResponse.RESOLVE,
                CollisionResponse.NONE,
                3);
        SceneNode.addCollisionRule("projectile", "destructible",
                CollisionResponse.RESOLVE,
                CollisionResponse.NONE,
                3);
        SceneNode.addCollisionRule("attack", "destructible",
                CollisionResponse.RESOLVE,
                CollisionResponse.NONE,
                3);
        SceneNode.addCollisionRule("projectile", "terrain",
                CollisionResponse.RESOLVE,
                CollisionResponse.NONE,
                4);
        SceneNode.addCollisionRule("grabber", "actor",
                CollisionResponse.RESOLVE,
                CollisionResponse.NONE,
                3);
        SceneNode.addCollisionRule("actor", "hazard",
                CollisionResponse.RESOLVE,
                CollisionResponse.NONE,
                3);

        SceneNode.addCollisionRule("actor", "enemy",
                CollisionResponse.RESOLVE,
                CollisionResponse.RESOLVE,
                1);
        SceneNode.addCollisionRule("attack", "actor",
                CollisionResponse.RESOLVE,
                CollisionResponse.RESOLVE,
                1);

        SceneNode.addCollisionRule("actor", "pushable",
                CollisionResponse.NONE,
                CollisionResponse.NONE,
                1);

        SceneNode.addCollisionRule("pushable", "terrain",
                CollisionResponse.RESOLVE,
                CollisionResponse.NONE,
                0);

        SceneNode.addCollisionRule("actor", "terrain",
                CollisionResponse.RESOLVE,
                CollisionResponse.NONE,
                0);

        SceneNode.addCollisionRule("player", "collectible",
                CollisionResponse.RESOLVE,
                CollisionResponse.RESOLVE,
                1);

        SceneNode.addCollisionRule("player", "area",
                CollisionResponse.RESOLVE,
                CollisionResponse.RESOLVE,
                1);
    }

    /**
     * Utility to load the given map into the scene.
     */
    public static void loadLevel(String mapName)
    {
        HeliRobotPlayer player = new HeliRobotPlayer("player");
        player.location.set(0.0F, 0.0F, 110.0F);

        Core.entities.add(player);
        Core.systemCamera.setTarget(player);

        // grab the config file and parse out the node tree
        Asset asset = Asset.load(mapName);

        float layer = 64.0F;
        float playerLayer = 32.0F;
        List layerLevels = new ArrayList();
        List layers = new ArrayList();

        for(int i = 0; i < asset.getItemCount(); ++i) {
            DrawableObject item = (DrawableObject) ((DrawableObject) asset.getItem(i)).copy();
            layers.add(item);
            if(item.location.getZ() == layer) {
                DrawableObject mesh = item;
                mesh.stepEnabled = false;

                // terrain collision shape for the mesh
                BoundingBox terrainShape = new BoundingBox("terrain_cbb");
                mesh.addChild(terrainShape);
                terrainShape.setShape((Polygon) mesh);
                mesh.color.setRgba(1.0F, 1.0F, 1.0F, 0.0F);
                SceneNode.addCollisionObject("terrain", terrainShape);
                layerLevels.add(terrainShape);
            }

            else if(item.location.getZ() == playerLayer) {
                if(item.name.equals("player_start")) {
                    player.location.setXY(item.location.getX(), item.location.getY());
                }
                else {
                    BoundingBox item_shape = new BoundingBox("area_cbb");
                    item.addChild(item_shape);
                    item_shape.setShape((Polygon) item);
                    item.color.setRgba(1.0F, 1.0F, 1.0F, 0.0F);
                    SceneNode.addCollisionObject("area", item_shape);
                }
            }
            else if(item.isLinked() == 0) {
                // pure culling candidates
                item.wasCulled = true;
                item.boundsLocked = true;
            }

            Core.entities.add(item);
        }

        Core.entities.refresh();

        // enable rendering for all the culled meshes
        Iterator iter = Core.entities.getLayer(layer).getEmbeddedList().iterator();
        while(iter.hasNext()) {
            DrawableObject animMesh = (DrawableObject) iter.next();
            animMesh.isCullingEnabled = true;
            animMesh.useBoundingBox = true;
            animMesh.isInvisible = false;
            animMesh.color.setRgba(1.0F, 1.0F, 1.0F, 0);
        }

        // enable rendering for all the culled meshes
        iter = Core.entities.getLayer(playerLayer).getEmbeddedList().iterator();
        while(iter.hasNext()) {
            DrawableObject mesh = (DrawableObject) iter.next();
            mesh.isCullingEnabled = true;
            mesh.useBoundingBox = true;
            mesh.isInvisible = false;
            mesh.color.setRgba(1.0F, 1.0F, 1.0F, 0);
        }

        // build the background cam
        Group bgLayer = Core.entities.getLayer(-1.0F);
        bgLayer.renderOrder = 2;
        RenderContext backgroundCamera = new RenderContext("bg_cam", 1920.0F, 1080.0F);
        Core.setCamera(2, backgroundCamera);

        // disable updates for the layers -1 to 19
        for(int i = -1; i < 20; ++i) {
            Group cur = Core.entities.getLayer(i);
            cur.stepEnabled = false;
        }

        Core.entities.refresh();
    }
}
