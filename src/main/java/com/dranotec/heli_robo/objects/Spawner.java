package com.dranotec.heli_robo.objects;

import com.dranotec.core.Asset;
import com.dranotec.core.Copyable;
import com.dranotec.core.Engine;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Scope;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.Trigger;
import com.dranotec.actor.Direction;
import com.dranotec.actor.Actor;
import com.dranotec.heli_robo.enemy.MissileBot;
import com.dranotec.heli_robo.enemy.PushBot;

import java.util.ArrayList;

/**
 * Actor that periodically spawns objects of a configured type, raising each
 * one from its spawn location into the world.
 */
public final class Spawner extends Actor {

    /**
     * List of spawned objects that are still alive.
     */
    private ArrayList spawned;

    /**
     * Is amn object currently spawning.
     */
    private boolean spawning;

    /**
     * Last object spawned.
     */
    private DrawableObject lastSpawned;

    /**
     * Interval between spawns.
     */
    private float spawnInterval;

    /**
     * Timer before spawning.
     */
    private float spawnTimer;

    /**
     * Location of where objects will be spawned.
     */
    private DrawableObject spawnLoc;

    /**
     * Original position of the spawn location.
     */
    private float[] spawnLocPos;

    /**
     * Object to spawn.
     */
    private String toSpawn;

    /**
     * Respawn flag read from data.
     */
    private boolean respawns;

    /**
     * Maximum number of spawned objects alive at once.
     */
    private int spawnLimit;

    /**
     * Direction spawned objects will face.
     */
    private Direction spawnDir;

    /**
     * Constructor.
     */
    private Spawner(final String ID) {
        super(ID);

        //Loose spawner fields.
        isCullingEnabled = true;
        spawnInterval = 5.0f;
        spawned = new ArrayList();
        spawning = false;
        spawnTimer = 0.0f;
        spawnLocPos = null;
        toSpawn = "";
        respawns = true;
        spawnLimit = 1;
        spawnDir = null;
    }

    /**
     * Copies the spawner template object.
     */
    private static Spawner createFromTemplate() {
        return (Spawner) ((DrawableObject) Asset.load("dat/object/spawner").getItem(0)).copy();
    }

    /**
     * Initializes object and registers it with the EventManager.
     */
    @Override
    public final void initialize() {
        if (disposed) {
            return;
        }

        //Normal initialize.
        super.initialize();

        //Default spawn direction.
        if (spawnDir == null) {
            spawnDir = getDirection();
        }

        //Get spawn location object
        spawnLoc = findEmbedded("spawn_loc");
        spawnLocPos = new float[] { spawnLoc.location.getX(), spawnLoc.location.getY() };

        //Trigger management
        final Trigger locTrigger = new Trigger("notify_spawner",
                                               new Event(spawnLoc, EventType.GAME, "reached_target_location"),
                                               new Event(this, EventType.GAME, "spawn_finished"), Scope.TARGET);
        locTrigger.repeatCount = -1;
        spawnLoc.addTrigger(locTrigger);

        //Reset culled state.
        quickdraw = false;

        //Register
        Event.register(this, EventType.GAME);
    }

    /**
     * Finishes a spawn when the spawn location reports it reached its target,
     * and forgets spawned objects that die.
     *
     * @param   event   An event.
     */
    @Override
    public final void handleEvent(final Event event) {
        //Handle game events.
        if (event.type == EventType.GAME) {
            if (event.message.equals("spawn_finished")) {
                spawnLoc.location.tweenTo(spawnLocPos[0], spawnLocPos[1],
                                        0.0f, 0.0f, EasingType.CONSTANT);

                final DrawableObject obj =
                    (DrawableObject) spawned.get(spawned.size() - 1);
                obj.stepEnabled = true;
                obj.isEnabled = true;
                spawning = false;
                spawnTimer = spawnInterval;

                obj.disposeOnRemove = false;
                Engine.stage.removeObject(obj);
                Engine.stage.flushQueues();
                obj.location.set(obj.location.getX(), obj.location.getY(), 100);
                Engine.stage.add(obj);
                Engine.stage.flushQueues();
                obj.disposeOnRemove = true;

                event.cancel();
            }

            if (event.message.equals("object_die")) {
                //Loop through spawned list.
                DrawableObject obj = null;
                for (DrawableObject i : (ArrayList<DrawableObject>) spawned) {
                    if (i == event.source) {
                        obj = i;
                        break;
                    }
                }

                //If object is in list, remove itand continue processing.
                if (obj != null) {
                    spawned.remove(obj);
                    event.cancel();
                }
            }
        }

        //Process events.
        if (!event.isConsumed()) {
            super.handleEvent(event);
        }
    }

    private void spawnObject() {
        DrawableObject obj = null;
        if (toSpawn.equals("pushbot")) {
            obj = PushBot.createFromTemplate();
        } else if (toSpawn.equals("missilebot")) {
            obj = MissileBot.fromTemplate();
        } else if (toSpawn.equals("box")) {
            obj = Box.obtain();
        } else if (toSpawn.equals("bomb")) {
            obj = Bomb.obtainNamed("bomb");
        }

        final EasingType ease = EasingType.CONSTANT;

        //Spawn, then rise into world
        if (obj != null) {
            //Place object at the spawn location.
            final float[] pos = findEmbedded("spawn_loc").location.getPosition();
            obj.location.set(pos[0], pos[1], -0.1f);
            obj.stepEnabled = false;
            obj.isEnabled = false;

            if (obj instanceof Actor) {
                ((Actor) obj).setDirection(spawnDir);
            }

            spawnLoc.location.tweenTo(0.0f, -64.0f, 0.0f, 3.0f, ease);

            lastSpawned = obj;
            Engine.stage.add(obj);
            spawned.add(obj);
        }
    }

    /**
     * Counts down the spawn timer, spawns when due, and keeps the spawning
     * object at the spawn location.
     */
    @Override
    public final void step(final float elapsedTime) {
        //Skip if OOC
        if (!isVisible() && !hasAttribute("CInvincibility")) {
            return;
        }

        //Regular spawn timer
        if (!spawning) {
            spawnTimer -= elapsedTime;
            if (spawnTimer <= 0 && spawned.size() < spawnLimit) {
                final Spawner spawner = this;
                DrawableObject obj = null;
                if (spawner.toSpawn.equals("pushbot")) {
                    obj = PushBot.createFromTemplate();
                } else if (spawner.toSpawn.equals("missilebot")) {
                    obj = MissileBot.fromTemplate();
                } else if (spawner.toSpawn.equals("box")) {
                    obj = Box.obtain();
                } else if (spawner.toSpawn.equals("bomb")) {
                    obj = Bomb.obtainNamed("bomb");
                }

                final EasingType ease = EasingType.CONSTANT;

                //Spawn, then rise into world
                if (obj != null) {
                    //Place object at the spawn location.
                    final float[] pos = spawner.findEmbedded("spawn_loc").location.getPosition();
                    obj.location.set(pos[0], pos[1], -0.1f);
                    obj.stepEnabled = false;
                    obj.isEnabled = false;

                    if (obj instanceof Actor) {
                        ((Actor) obj).setDirection(spawner.spawnDir);
                    }

                    spawner.spawnLoc.location.tweenTo(0.0f, -64.0f, 0.0f, 3.0f, ease);

                    spawning = true;
                    spawner.lastSpawned = obj;
                    Engine.stage.add(obj);
                    spawner.spawned.add(obj);
                }
            }
        }

        //Keep the spawning object at the spawn location.
        if (spawning) {
            final float[] pos = spawnLoc.location.getPosition();
            lastSpawned.location.set(pos[0], pos[1]);
        }

        //Normal step.
        super.step(elapsedTime);
    }

    /**
     * Load Spawner given data directory or object hash.
     *
     * @param   path    Path to directory or hash.
     */
    private static Spawner obtainNamed(final String path) {
        return load(path, null);
    }

    /**
     * Load Spawner given data directory or object hash. If a parent is
     * passed in, values are loaded into it.
     *
     * @param   path    Path to directory or hash.
     * @param   parent  Parent to copy values to.
     */
    public static Spawner load(final String path, final Spawner parent) {
        //Check for matching tag.
        final TagDataReader in = new TagDataReader(path);
        if (!in.getRootTag().equals("<Spawner>")) {
            final ErrorInfo info = ErrorInfo.forKey("data_cast_fail");
            info.addNote(in.getRootTag() + " =/= <Spawner>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail", info);
        }

        //Import values.
        final Spawner obj;
        if (parent == null) {
            obj = new Spawner("obj");
        } else {
            obj = parent;
        }

        while (in.hasNext()) {
            final String name = in.next();

            if (name.equals("to_spawn")) {
                obj.toSpawn = in.next();

            } else if (name.equals("respawns")) {
                obj.respawns = in.nextBoolean();

            } else if (name.equals("spawn_limit")) {
                obj.spawnLimit = in.nextInt();

            } else if (name.equals("spawn_dir")) {
                obj.spawnDir = Direction.valueOf(in.next());

            } else if (name.equals("base")) {
                Actor.load(in.next(), obj);

            } else if (name.equals("deserialize_action")) {
                obj.addDeserializeAction("<Spawner>", in.next());
            }
        }

        //Return object.
        return obj;
    }

    /**
     * Duplicate.
     */
    @Override
    public final Copyable copy() {
        return copyInto(new Spawner(name));
    }

    /**
     * Duplicate.
     */
    @Override
    public final Copyable copyInto(Copyable copy) {
        if (copy == null) {
            copy = new Spawner(new String(name));
        }

        //Copy values.
        final Spawner obj = (Spawner) copy;
        super.copyInto(copy);
        obj.spawned = new ArrayList(spawned);
        obj.toSpawn = toSpawn;
        obj.respawns = respawns;
        obj.spawnLimit = spawnLimit;
        obj.spawnDir = spawnDir;

        return obj;
    }

    /**
     * Copies the spawner template object as a DrawableObject. The path is not used.
     */
    private static DrawableObject obtainDrawable(final String path) {
        return (Spawner) ((DrawableObject) Asset.load("dat/object/spawner").getItem(0)).copy();
    }

    /**
     * Load Spawner as an EnemyActor given data directory or object hash.
     *
     * @param   path    Path to directory or hash.
     */
    private static Actor obtainActor(final String path) {
        return load(path, null);
    }
}
