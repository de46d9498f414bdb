package com.dranotec.heli_robo.objects;

import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.Copyable;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.engine.Shape;
import com.dranotec.core.TagDataReader;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.actor.Actor;

/**
 * Simple object that is pressed by a specified object, raising the CBB's top and emitting an event. Also has the option to emit a short range sensor
 * pulse, and record the object that enters it, and emit an event when that object leaves. Switches can be pushed around.
 */
public final class Switch extends Actor {

    /**
     * The ID number of the gate this switch controls.
     */
    private int gateNumber;

    /**
     * Dome that must be destroyed before switch is active.
     */
    private Actor domeObject;

    /**
     * Has the dome been destroyed?
     */
    private boolean domeDestroyed;

    /**
     * Is switch currently pressed?
     */
    private boolean pressed;

    /**
     * Sensor.
     */
    private BoundingBoxComponent sensor;

    /**
     * Does this switch have a senor?
     */
    private boolean hasSensor;

    /**
     * Last object to press switch.
     */
    private Actor pressedObject;

    /**
     * Constructor.
     */
    private Switch(final String ID) {
        super(ID);
        isCullingEnabled = true;
        gateNumber = -1;
        domeObject = null;
        domeDestroyed = false;
        pressed = false;
        sensor = null;
        hasSensor = false;
        pressedObject = null;

        //Setup tags.
        addTag("pushable");
    }

    /**
     * Initializer.
     */
    @Override
    public final void initialize() {
        if (disposed) {
            return;
        }

        //Normal initialize.
        super.initialize();

        //Add proximity sensor, if needed. Determined by selecting between distinct names.
        if (linkObjectName.equals("dat/objects/switch_med")) {
            hasSensor = true;
        }
        if (hasSensor) {
            //Add bounding box, and set up.
            final Shape shape = (Shape) findEmbedded("terrain_cbb_shape").copy();
            sensor = new BoundingBoxComponent("sensor");
            sensor.sensor = true;
            sensor.setShape(shape);
            sensor.lockToDimensions = false;
            addChild(sensor);
            sensor.getShape().color.setColor(0.0f, 1.0f, 1.0f, 1.0f);

            //Save CBB to a hash.
            CollisionRegistry.addObjectToGroup("actor_sensor", sensor);
        }

        //Register.
        Event.register(this, EventType.GAME);
    }

    /**
     * Presses the switch, raises its terrain shape and sends a gate unlock or switch press event.
     */
    private void press() {
        pressed = true;
        graphics.playAnimation("on");
        findEmbedded("terrain_cbb_shape").location.set(0.0f, 64.0f);

        //Inform somebody
        if (gateNumber != -1) {
            Event.dispatch(new Event(this, EventType.GAME, "gate_unlock", Integer.valueOf(gateNumber)));
        } else {
            Event.dispatch(new Event(this, EventType.GAME, "switch_press"));
        }
    }

    private void release() {
        pressed = false;
        graphics.playAnimation("off");
        findEmbedded("terrain_cbb_shape").location.set(0.0f, 0.0f);
        Event.dispatch(new Event(this, EventType.GAME, "gate_lock", Integer.valueOf(gateNumber)));
    }

    /**
     * Handles pressing by actors, the sensor, the protecting dome and the pressing object's death, then passes unhandled events on.
     *
     * @param   event   An event.
     */
    @Override
    public final void handleEvent(final Event event) {
        //Process game events.
        if (event.type == EventType.GAME && event.source != null) {
            //Handle collision events.
            if (!event.isThrown()) {
                if (event.message.equals("collision") && isEnabled) {
                    final CollisionInfo info = (CollisionInfo) event.data;

                    if (info.secondBox.name.equals("actor_cbb")) {
                        //Press switch.
                        if (!pressed) {
                            press();
                        }
                        pressedObject = (Actor) info.second;
                        event.cancel();

                    } else if (info.secondBox.name.equals("dome_cbb") && !domeDestroyed) {
                        isEnabled = false;
                        domeObject = (Actor) info.second;
                        event.cancel();
                    }
                }

                if (event.message.equals("sensor_off") && isVisible()) {
                    if (pressed && (pressedObject == null || (pressedObject != null && pressedObject.isVisible()))) {
                        release();
                    }
                    event.cancel();
                }
            }

            if (domeObject != null && event.source == domeObject && event.message.equals("actor_destroyed")) {
                isEnabled = true;
                domeDestroyed = true;
                domeObject = null;
                event.cancel();
            }

            if (event.message.equals("object_die") && event.source == pressedObject) {
                pressedObject = null;
                event.markDirty();
            }
        }

        //Process remaining events.
        if (!event.isConsumed()) {
            super.handleEvent(event);
        }
    }

    /**
     * Step function, skipped while the switch is not visible.
     *
     * @param   elapsedTime Time elapsed since last step.
     */
    @Override
    public final void step(final float elapsedTime) {
        //Skip if OOC
        if (!isVisible()) {
            return;
        }

        //Normal step.
        super.step(elapsedTime);
    }

    /**
     * Load Switch given data directory or object hash.
     *
     * @param   path    Path to directory or hash.
     */
    private static Switch obtainNamed(final String path) {
        return load(path, null);
    }

    /**
     * Load Switch given data directory or object hash. If a parent is passed in, values are loaded into it.
     *
     * @param   path    Path to directory or hash.
     * @param   parent  Parent to copy values to.
     */
    public static Switch load(final String path, final Switch parent) {
        //Check for matching tag.
        final TagDataReader in = new TagDataReader(path);
        if (!in.getRootTag().equals("<Switch>")) {
            final ErrorInfo info = ErrorInfo.forKey("data_cast_fail");
            info.addNote(in.getRootTag() + " =/= <Switch>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail", info);
        }

        //Import values.
        final Switch obj;
        if (parent == null) {
            obj = new Switch("obj");
        } else {
            obj = parent;
        }

        while (in.hasNext()) {
            final String name = in.next();

            if (name.equals("gate_number")) {
                obj.gateNumber = in.nextInt();

            } else if (name.equals("base")) {
                Actor.load(in.next(), obj);

            } else if (name.equals("deserialize_action")) {
                obj.addDeserializeAction("<Switch>", in.next());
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
        return copyInto(new Switch(name));
    }

    /**
     * Duplicate.
     */
    @Override
    public final Copyable copyInto(Copyable copy) {
        if (copy == null) {
            copy = new Switch(new String(name));
        }

        //Copy values.
        final Switch obj = (Switch) copy;
        super.copyInto(copy);

        obj.gateNumber = gateNumber;

        return obj;
    }

    /**
     * Load Switch as an EnemyActor given data directory or object hash.
     *
     * @param   path    Path to directory or hash.
     */
    private static Actor obtainActor(final String path) {
        return load(path, null);
    }
}
