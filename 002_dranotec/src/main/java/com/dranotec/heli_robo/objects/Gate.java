package com.dranotec.heli_robo.objects;

import com.dranotec.engine.Asset;
import com.dranotec.engine.BoundingBox;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.Core;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.ErrorInfo;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Easing;
import com.dranotec.engine.Polygon;
import com.dranotec.engine.ResourceCache;
import com.dranotec.engine.SceneNode;
import com.dranotec.engine.TagDataReader;
import com.dranotec.engine.particle.ParticleEmitter;
import com.dranotec.engine.particle.ParticleSystem;
import com.dranotec.heli_robo.EnemyActor;

/**
 * Concrete instantiation of EnemyActor. This is the code base for the object
 * "gate" and it handles the gate's initialize and step functions.
 */
public final class Gate extends EnemyActor {
    private static final float triggerRange = 9999;
    private static final float shutterSpeed = 2;
    
    private int gateNumber = -1;
    private int numLocks = 0;
    private boolean isLocked2 = false;
    private int lockCount = 0;
    private boolean isOpen = false;
    
    private DrawableObject[] leftShutters;
    private DrawableObject[] rightShutters;
    private float[] leftShutterHomeX;
    private float[] rightShutterHomeX;
    
    private DrawableObject topLeft;
    private DrawableObject topRight;
    private float topLeftHomeX;
    private float topRightHomeX;
    
    private DrawableObject center;
    
    private Polygon terrainLeft;
    private Polygon terrainRight;
    
    private DrawableObject[] dustEmitters;
    
    private Gate (String name) {
        super(name);
        isCullingEnabled = false;
    }
    
    @Override
    public final void initialize () {
        if (initialized) {
            return;
        }
        super.initialize();
        terrainLeft = (Polygon) findEmbedded("terrain_cbb_l");
        BoundingBox cbb = new BoundingBox("terrain_cbb");
        cbb.lockToDimensions = false;
        cbb.setShape(terrainLeft);
        addBoundingBox(cbb);
        SceneNode.addCollisionObject("terrain", cbb);
        terrainRight = (Polygon) findEmbedded("terrain_cbb_r");
        cbb = new BoundingBox("terrain_cbb");
        cbb.lockToDimensions = false;
        cbb.setShape(terrainRight);
        addBoundingBox(cbb);
        SceneNode.addCollisionObject("terrain", cbb);
        
        wasCulled = false;
        
        leftShutters = new DrawableObject[8];
        leftShutterHomeX = new float[8];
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
        topLeft.graphics.setAnimation("open", Asset.load("gfx/objects/gate/top_open"));
        topLeftHomeX = topLeft.location.getX();
        topRight = findEmbedded("top_r");
        topRight.graphics.setAnimation("open", Asset.load("gfx/objects/gate/top_open"));
        topRightHomeX = topRight.location.getX();
        
        center = findEmbedded("center");
        
        keepSorted = true;
        
        dustEmitters = new DrawableObject[4];
        int index = 0;
        for (int i = -1; i <= 1; ++i) {
            if (i == 0) {
                continue;
            }
            for (int j = -1; j <= 1; ++j) {
                if (j == 0) {
                    continue;
                }
                
                ParticleSystem system = new ParticleSystem("smoke_psys");
                system.location.set(0, 0, location.getZ());
                addEmbedded(system);
                
                DrawableObject part = DrawableObject.obtain("smoke_part");
                part.location.set(0, 0, location.getZ());
                part.graphics.setAnimation(Asset.load("gfx/effect/dust"));
                part.rotation.active = false;
                part.boundsLocked = true;
                
                ParticleEmitter gen = new ParticleEmitter("gen", part);
                gen.enabled = false;
                gen.speedScaleX.set(1);
                gen.speedScaleX.setChildX(0);
                gen.forceFullRate = false;
                gen.emissionRate = 10;
                if (Core.settings.getProperty("particle_amount").equals("low")) {
                    gen.emissionRate /= 2;
                }
                gen.particleLife = .5f;
                gen.spawnPosition.set(
                    j * 300 * (float) Math.cos(rotation.getX() + Math.PI / 2),
                    j * 300 * (float) Math.sin(rotation.getX() + Math.PI / 2));
                gen.spawnPosition.damping = .95f;
                gen.orbitSpeed = 0.05f;
                gen.spawnJitter = .15f;
                if (index < 2) {
                    gen.location.set(90, j * 20f * 3f, 60);
                    topLeft.addEmbedded(gen);
                } else {
                    gen.location.set(90, j * 20f * 3f, 60);
                    topRight.addEmbedded(gen);
                }
                system.addObject(gen);
                dustEmitters[index++] = gen;
            }
        }
        
        Event.register(this, EventType.GAME);
    }
    
    private void die () {
        isOpen = true;
        center.rotation.setTargetRotation(17.27876f, 1, Easing.HERMITE);
        for (int i = 0; i < 4; ++i) {
            dustEmitters[i].enabled = true;
        }
    }
    
    private void closeShutters () {
        isOpen = false;
        for (int i = 0; i < 8; ++i) {
            leftShutters[i].location.moveTo(
                leftShutterHomeX[i], 0, 0, shutterSpeed, Easing.HERMITE);
            rightShutters[i].location.moveTo(
                rightShutterHomeX[i], 0, 0, shutterSpeed, Easing.HERMITE);
        }
        topLeft.location.moveTo(
            topLeftHomeX, 0, topLeft.location.getZ(), shutterSpeed, Easing.HERMITE);
        topRight.location.moveTo(
            topRightHomeX, 0, topLeft.location.getZ(), shutterSpeed, Easing.HERMITE);
    }
    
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
                        dustEmitters[i].enabled = false;
                    }
                    if (isOpen) {
                        // opening
                        center.sensorActive = true;
                        for (int i = 0; i < 8; ++i) {
                            leftShutters[i].location.moveTo(
                                -264 + i * 12f, 0, 0, shutterSpeed, Easing.HERMITE);
                            rightShutters[i].location.moveTo(
                                264 - i * 12f, 0, 0, shutterSpeed, Easing.HERMITE);
                        }
                        topLeft.graphics.setAnimation("open");
                        topRight.graphics.setAnimation("open");
                        topLeft.location.moveTo(
                            topLeftHomeX - 128, 0, topLeft.location.getZ(), shutterSpeed, Easing.HERMITE);
                        topRight.location.moveTo(
                            topRightHomeX + 128, 0, topLeft.location.getZ(), shutterSpeed, Easing.HERMITE);
                    }
                    event.stopPropagation();
                }
            } else if (event.message.equals("reached_target_location")) {
                if (event.source == topRight) {
                    if (!isOpen) {
                        // closing
                        center.sensorActive = false;
                        center.rotation.setTargetRotation(0, 1, Easing.HERMITE);
                        topLeft.graphics.setAnimation("default");
                        topRight.graphics.setAnimation("default");
                        for (int i = 0; i < 4; ++i) {
                            dustEmitters[i].enabled = true;
                        }
                    }
                    event.stopPropagation();
                }
            }
            if (event.message.equals("gate_unlock")) {
                int num = (Integer) event.data;
                if (num == gateNumber) {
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
        if (!event.isStopped()) {
            super.handleEvent(event);
        }
    }
    
    /**
     * Handles updating the collision box and checking for player triggers
     */
    @Override
    public final void step (float delta) {
        super.step(delta);
        
        terrainLeft.location.set(
            topLeft.location.getX() + topLeft.graphics.getWidth() / 2,
            topLeft.location.getY());
        terrainRight.location.set(
            topRight.location.getX() + topRight.graphics.getWidth() / 2,
            topRight.location.getY());
        
        boolean inBounds = true;
        if (getLeft() > Core.systemCamera.getRight()) {
            inBounds = false;
        } else if (getRight() < Core.systemCamera.getLeft()) {
            inBounds = false;
        }
        if (getTop() > Core.systemCamera.getBottom()) {
            inBounds = false;
        } else if (getBottom() < Core.systemCamera.getTop()) {
            inBounds = false;
        }
        if (inBounds) {
            // check player distance
            DrawableObject player = Core.entities.getEntity("player");
            if (player == null) {
                return;
            }
            if (ResourceCache.distance(location.getX(), location.getY(),
                player.location.getX(), player.location.getY()) < triggerRange
            && !isOpen && !isLocked2) {
                // trigger!
                isOpen = true;
                center.rotation.setTargetRotation(17.27876f, 1, Easing.HERMITE);
                for (int i = 0; i < 4; ++i) {
                    dustEmitters[i].enabled = true;
                }
            }
            if (isOpen && isLocked2) {
                closeShutters();
            }
        }
    }
    
    private static Gate obtainNamed (String data) {
        return Gate.deserialize(data, null);
    }
    
    public static Gate deserialize (String data, Gate instance) {
        TagDataReader reader = new TagDataReader(data);
        
        if (!reader.getHeader().equals("<Gate>")) {
            ErrorInfo info = ErrorInfo.forTag("data_cast_fail");
            info.addDetail(reader.getHeader() + " =/= <Gate>");
            Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", info);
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
                EnemyActor.loadActor(reader.next(), gate);
            } else if (line.equals("deserialize_action")) {
                gate.addDeserializeAction("<Gate>", reader.next());
            }
        }
        return gate;
    }
    
    @Override
    public final Copyable copy () {
        return copyTo(new Gate(name));
    }
    
    @Override
    public final Copyable copyTo (Copyable instance) {
        if (instance == null) {
            instance = new Gate(new String(name));
        }
        
        Gate copy = (Gate) instance;
        
        super.copyTo(copy);
        
        copy.gateNumber = gateNumber;
        copy.numLocks = numLocks;
        copy.isLocked2 = isLocked2;
        
        return copy;
    }
    
    // Deserializes into a new gate, typed as the base actor.
    private static EnemyActor deserializeActor (String data) {
        return Gate.deserialize(data, null);
    }
}
