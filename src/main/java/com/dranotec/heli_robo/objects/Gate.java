/*
 * Builds a gate from parts embedded in its asset: two terrain collision outlines, eight left and
 * eight right shutters, two top pieces, a center piece, and four dust generators carried by the
 * top pieces. Opening has two stages. Step starts it by rotating the center, but only when the
 * gate overlaps the camera, the player is within triggerRange, and the gate is closed and
 * unlocked. When the center reports reached_target_rotation, handleEvent slides the shutters and
 * tops outward. Closing runs in reverse, and topRight's reached_target_location rotates the center
 * back. isOpen and isLocked2 are shared by step, handleEvent and the lock helpers.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.core.Asset;
import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.Copyable;
import com.dranotec.core.Engine;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.EasingType;
import com.dranotec.engine.Polygon;
import com.dranotec.core.MathUtils;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.core.TagDataReader;
import com.dranotec.particle.Generator;
import com.dranotec.particle.ParticleSystem;
import com.dranotec.actor.Actor;

/**
 * Concrete instantiation of EnemyActor. This is the code base for the object
 * "gate" and it handles the gate's initialize and step functions.
 */
public final class Gate extends Actor {
    /**
     * Compared in step against the 2D distance from the gate's location to the player's location.
     */
    private static final float triggerRange = 9999;
    /**
     * Shutter and top-piece tweens all pass this same value, both when opening and when closing.
     * handleEvent watches only topRight for the end of the slide.
     */
    private static final float shutterSpeed = 2;
    
    private int gateNumber = -1;
    /**
     * This is how many matching gate_unlock events the gate needs before it unlocks. With the
     * default of 0, a single matching gate_unlock unlocks it.
     */
    private int numLocks = 0;
    /**
     * While true, step will not open the gate, and it closes the gate if it is open. It is set by
     * lock and unlock and by the is_locked tag.
     */
    private boolean isLocked2 = false;
    private int lockCount = 0;
    /**
     * Becomes true as soon as opening starts, before the shutters move, and false as soon as
     * closing starts. handleEvent uses it to tell an opening sequence from a closing one.
     */
    private boolean isOpen = false;
    
    private DrawableObject[] leftShutters;
    private DrawableObject[] rightShutters;
    private float[] leftShutterHomeX;
    private float[] rightShutterHomeX;
    
    private DrawableObject topLeft;
    private DrawableObject topRight;
    /**
     * Opening moves the top pieces 128 to either side of these home values, and closing tweens
     * them back.
     */
    private float topLeftHomeX;
    private float topRightHomeX;
    
    private DrawableObject center;
    
    /**
     * These are the polygons embedded as terrain_cbb_l and terrain_cbb_r. Step repositions them
     * beside the top pieces every step.
     */
    private Polygon terrainLeft;
    private Polygon terrainRight;
    
    /**
     * Indices 0 and 1 are embedded in topLeft and 2 and 3 in topRight. They start whenever the
     * center begins rotating and stop when it reports reached_target_rotation.
     */
    private Generator[] dustEmitters;
    
    private Gate (String name) {
        super(name);
        isCullingEnabled = false;
    }
    
    @Override
    public final void initialize () {
        // The guard stops a second call from adding duplicate terrain boxes, particle systems and
        // event registration.
        if (initialized) {
            return;
        }
        super.initialize();
        // Each half gets its own BoundingBoxComponent, both named terrain_cbb, in the terrain
        // collision group. lockToDimensions is turned off before the polygon is attached.
        terrainLeft = (Polygon) findEmbedded("terrain_cbb_l");
        BoundingBoxComponent cbb = new BoundingBoxComponent("terrain_cbb");
        cbb.lockToDimensions = false;
        cbb.setShape(terrainLeft);
        addChild(cbb);
        CollisionRegistry.addObjectToGroup("terrain", cbb);
        terrainRight = (Polygon) findEmbedded("terrain_cbb_r");
        cbb = new BoundingBoxComponent("terrain_cbb");
        cbb.lockToDimensions = false;
        cbb.setShape(terrainRight);
        addChild(cbb);
        CollisionRegistry.addObjectToGroup("terrain", cbb);
        
        quickdraw = false;
        
        leftShutters = new DrawableObject[8];
        leftShutterHomeX = new float[8];
        // The embedded names run from shutter_l_1 to shutter_l_8, while the array is zero-based.
        // Each shutter's z becomes i / 10, so shutter 1 sits at 0.1 and shutter 8 at 0.8.
        for (int i = 1; i <= 8; ++i) {
            leftShutters[i - 1] = findEmbedded("shutter_l_" + i);
            leftShutterHomeX[i - 1] = leftShutters[i - 1].location.getX();
            leftShutters[i - 1].location.set(
                leftShutters[i - 1].location.getX(),
                leftShutters[i - 1].location.getY(),
                i / 10f);
        }
        
        rightShutters = new DrawableObject[8];
        rightShutterHomeX = new float[8];
        for (int i = 1; i <= 8; ++i) {
            rightShutters[i - 1] = findEmbedded("shutter_r_" + i);
            rightShutterHomeX[i - 1] = rightShutters[i - 1].location.getX();
            rightShutters[i - 1].location.set(
                rightShutters[i - 1].location.getX(),
                rightShutters[i - 1].location.getY(),
                i / 10f);
        }
        
        topLeft = findEmbedded("top_l");
        // Both tops get the same open resource. handleEvent plays it once the center finishes its
        // opening rotation.
        topLeft.graphics.setResource("open", Asset.load("gfx/objects/gate/top_open"));
        topLeftHomeX = topLeft.location.getX();
        topRight = findEmbedded("top_r");
        topRight.graphics.setResource("open", Asset.load("gfx/objects/gate/top_open"));
        topRightHomeX = topRight.location.getX();
        
        center = findEmbedded("center");
        
        sortEmbeddedObjects = true;
        
        // Skipping zero leaves -1 and 1 for both i and j, giving four generators. index runs 0 to
        // 3 over (i=-1,j=-1), (-1,1), (1,-1), (1,1).
        dustEmitters = new Generator[4];
        int index = 0;
        for (int i = -1; i <= 1; ++i) {
            if (i == 0) {
                continue;
            }
            for (int j = -1; j <= 1; ++j) {
                if (j == 0) {
                    continue;
                }
                
                // Each generator gets its own particle system embedded in the gate. The generator
                // itself is embedded in a top piece, so it moves with that piece.
                ParticleSystem system = new ParticleSystem("smoke_psys");
                system.location.set(0, 0, location.getZ());
                embed(system);
                
                DrawableObject part = DrawableObject.obtain("smoke_part");
                part.location.set(0, 0, location.getZ());
                part.graphics.setAsset(Asset.load("gfx/effect/dust"));
                part.rotation.matchVelocity = false;
                part.boundsLocked = true;
                
                Generator gen = new Generator("gen", part);
                gen.running = false;
                gen.life.setValue(1);
                gen.life.setDelta(0);
                gen.isInstant = false;
                gen.amount = 10;
                if (Engine.settings.getAttribute("particle_amount").equals("low")) {
                    gen.amount /= 2;
                }
                gen.particleLife = .5f;
                // The velocity has magnitude 300 and points perpendicular to the gate's rotation,
                // with j setting its sign. At rotation 0 it is (0, 300·j), so j = -1 gives (0,
                // -300).
                gen.initialVelocity.setXY(
                    j * 300 * (float) Math.cos(rotation.getValue() + Math.PI / 2),
                    j * 300 * (float) Math.sin(rotation.getValue() + Math.PI / 2));
                gen.initialVelocity.decay = .95f;
                gen.randomizeDirection = 0.05f;
                gen.randomizeInitialVelocity = .15f;
                // Both branches use the offset (90, j·60, 60), so each top piece carries one
                // generator at y -60 and one at y 60.
                if (index < 2) {
                    gen.location.set(90, j * 20f * 3f, 60);
                    topLeft.embed(gen);
                } else {
                    gen.location.set(90, j * 20f * 3f, 60);
                    topRight.embed(gen);
                }
                system.addObject(gen);
                dustEmitters[index++] = gen;
            }
        }
        
        Event.register(this, EventType.GAME);
    }
    
    /**
     * Starts opening the same way step does. The shutters only move later, in handleEvent.
     */
    private void open () {
        isOpen = true;
        center.rotation.tweenTo(17.27876f, 1, EasingType.HERMITE);
        for (int i = 0; i < 4; ++i) {
            dustEmitters[i].running = true;
        }
    }
    
    /**
     * isOpen is cleared first so that handleEvent treats the coming reached_target_location as the
     * end of a close. Shutters return to their home X with y and z set to 0.
     */
    private void closeShutters () {
        isOpen = false;
        for (int i = 0; i < 8; ++i) {
            leftShutters[i].location.tweenTo(
                leftShutterHomeX[i], 0, 0, shutterSpeed, EasingType.HERMITE);
            rightShutters[i].location.tweenTo(
                rightShutterHomeX[i], 0, 0, shutterSpeed, EasingType.HERMITE);
        }
        topLeft.location.tweenTo(
            topLeftHomeX, 0, topLeft.location.getZ(), shutterSpeed, EasingType.HERMITE);
        topRight.location.tweenTo(
            topRightHomeX, 0, topLeft.location.getZ(), shutterSpeed, EasingType.HERMITE);
    }
    
    /**
     * Closes at once if the gate is open. Step also closes an open locked gate, but only while the
     * gate overlaps the camera.
     */
    private void lock () {
        isLocked2 = true;
        if (isOpen) {
            closeShutters();
        }
    }
    
    private void unlock () {
        isLocked2 = false;
    }
    
    @Override
    public final void handleEvent (Event event) {
    
        if (event.type == EventType.GAME) {
            if (event.message.equals("reached_target_rotation")) {
                if (event.source == center) {
                    for (int i = 0; i < 4; ++i) {
                        dustEmitters[i].running = false;
                    }
                    if (isOpen) {
                        // opening
                        center.sensorActive = true;
                        for (int i = 0; i < 8; ++i) {
                            // Left shutter i moves to -264 + 12i, so shutter 0 goes to -264 and
                            // shutter 7 to -180. Right shutter i moves to the mirrored 264 - 12i.
                            leftShutters[i].location.tweenTo(
                                -264 + i * 12f, 0, 0, shutterSpeed, EasingType.HERMITE);
                            rightShutters[i].location.tweenTo(
                                264 - i * 12f, 0, 0, shutterSpeed, EasingType.HERMITE);
                        }
                        topLeft.graphics.playAnimation("open");
                        topRight.graphics.playAnimation("open");
                        topLeft.location.tweenTo(
                            topLeftHomeX - 128, 0, topLeft.location.getZ(), shutterSpeed, EasingType.HERMITE);
                        topRight.location.tweenTo(
                            topRightHomeX + 128, 0, topLeft.location.getZ(), shutterSpeed, EasingType.HERMITE);
                    }
                    event.cancel();
                }
            } else if (event.message.equals("reached_target_location")) {
                // topRight reports after both opening and closing slides. isOpen being false marks
                // a close, which then rotates the center back to 0 and restarts the dust.
                if (event.source == topRight) {
                    if (!isOpen) {
                        // closing
                        center.sensorActive = false;
                        center.rotation.tweenTo(0, 1, EasingType.HERMITE);
                        topLeft.graphics.playAnimation("default");
                        topRight.graphics.playAnimation("default");
                        for (int i = 0; i < 4; ++i) {
                            dustEmitters[i].running = true;
                        }
                    }
                    event.cancel();
                }
            }
            if (event.message.equals("gate_unlock")) {
                int num = (Integer) event.data;
                if (num == gateNumber) {
                    // Example with numLocks 2: two matching gate_unlock events raise lockCount to
                    // 2 and unlock the gate. One gate_lock then drops it to 1, below numLocks, and
                    // locks it again.
                    ++lockCount;
                    if (lockCount >= numLocks) {
                        unlock();
                    }
                }
            } else if (event.message.equals("gate_lock")) {
                int num = (Integer) event.data;
                if (num == gateNumber) {
                    --lockCount;
                    if (lockCount < numLocks) {
                        lock();
                    }
                }
            }
        }
        if (!event.isConsumed()) {
            super.handleEvent(event);
        }
    }
    
    /**
     * Handles updating the collision box and checking for player triggers
     */
    @Override
    public final void step (float delta) {
        super.step(delta);
        
        // Each terrain polygon sits half a top-piece width right of its top piece's x, at the same
        // y.
        terrainLeft.location.set(
            topLeft.location.getX() + topLeft.graphics.getWidth() / 2,
            topLeft.location.getY());
        terrainRight.location.set(
            topRight.location.getX() + topRight.graphics.getWidth() / 2,
            topRight.location.getY());
        
        // The gate counts as on screen unless its bounds lie wholly right of, left of, below or
        // above the main camera's bounds.
        boolean inBounds = true;
        if (getMinX() > Engine.mainCamera.getMaxX()) {
            inBounds = false;
        } else if (getMaxX() < Engine.mainCamera.getMinX()) {
            inBounds = false;
        }
        if (getMinY() > Engine.mainCamera.getMaxY()) {
            inBounds = false;
        } else if (getMaxY() < Engine.mainCamera.getMinY()) {
            inBounds = false;
        }
        if (inBounds) {
            // check player distance
            DrawableObject player = Engine.stage.find("player");
            // With no player on stage, step ends here, so an open locked gate is not closed
            // either.
            if (player == null) {
                return;
            }
            if (MathUtils.distance2D(location.getX(), location.getY(),
                player.location.getX(), player.location.getY()) < triggerRange
            && !isOpen && !isLocked2) {
                // trigger!
                isOpen = true;
                center.rotation.tweenTo(17.27876f, 1, EasingType.HERMITE);
                for (int i = 0; i < 4; ++i) {
                    dustEmitters[i].running = true;
                }
            }
            // closeShutters clears isOpen, so this runs at most once per opening.
            if (isOpen && isLocked2) {
                closeShutters();
            }
        }
    }
    
    private static Gate obtainNamed (String data) {
        return Gate.deserialize(data, null);
    }
    
    /**
     * A wrong root tag posts a data_cast_fail error event, but parsing continues into the given
     * gate or a new one named obj. The base tag hands the next token to Actor.load.
     */
    public static Gate deserialize (String data, Gate instance) {
        TagDataReader reader = new TagDataReader(data);
        
        if (!reader.getRootTag().equals("<Gate>")) {
            ErrorInfo info = ErrorInfo.forKey("data_cast_fail");
            info.addNote(reader.getRootTag() + " =/= <Gate>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail", info);
        }
        
        Gate gate;
        if (instance == null) {
            gate = new Gate("obj");
        } else {
            gate = instance;
        }
        
        String line;
        while (reader.hasNext()) {
            line = reader.next();
            
            if (line.equals("gate_number")) {
                gate.gateNumber = reader.nextInt();
            } else if (line.equals("num_locks")) {
                gate.numLocks = reader.nextInt();
            } else if (line.equals("is_locked")) {
                gate.isLocked2 = reader.nextBoolean();
            }
            if (line.equals("base")) {
                Actor.load(reader.next(), gate);
            } else if (line.equals("deserialize_action")) {
                gate.addDeserializeAction("<Gate>", reader.next());
            }
        }
        return gate;
    }
    
    @Override
    public final Copyable copy () {
        return copyInto(new Gate(name));
    }
    
    /**
     * Only gateNumber, numLocks and isLocked2 are copied beyond Actor's fields. lockCount, isOpen
     * and the part references are not copied.
     */
    @Override
    public final Copyable copyInto (Copyable instance) {
        if (instance == null) {
            instance = new Gate(new String(name));
        }
        
        Gate copy = (Gate) instance;
        
        super.copyInto(copy);
        
        copy.gateNumber = gateNumber;
        copy.numLocks = numLocks;
        copy.isLocked2 = isLocked2;
        
        return copy;
    }
    
    // Deserializes into a new gate, typed as the base actor.
    private static Actor deserializeActor (String data) {
        return Gate.deserialize(data, null);
    }
}
