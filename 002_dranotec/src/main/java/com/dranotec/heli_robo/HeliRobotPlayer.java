package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.BoundingBox;
import com.dranotec.engine.ButtonWidget;
import com.dranotec.engine.ControllerState;
import com.dranotec.engine.Core;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Easing;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventFocus;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Limit;
import com.dranotec.engine.Line;
import com.dranotec.engine.LocationPair;
import com.dranotec.engine.Polygon;
import com.dranotec.engine.RenderContext;
import com.dranotec.engine.ResourceCache;
import com.dranotec.engine.Scope;
import com.dranotec.engine.SceneNode;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.engine.TagReader;
import com.dranotec.engine.TimerWidget;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Vector32;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.engine.spatial.ConstraintAnchor;
import com.dranotec.engine.spatial.ConstraintMode;
import com.dranotec.a.spatial.Updatable;

public final class HeliRobotPlayer extends EnemyActor {
    /** The default Z-coordinate. */
    private static float baseDepth = 110.0f;
    
    private boolean inactive = false;
    
    /** Whether we're frozen in place. */
    public boolean frozen;
    /** Whether we're waiting to "launch". */
    public boolean launchPending;
    
    /** The pulling speed. */
    private float pullSpeed = 500.0f;
    /** The velocity. */
    private float velocity;
    /** The propeller graphics. */
    private DrawableObject propeller;
    /** The propeller pitch. */
    private float pitch;
    /** The velocity damping factor. */
    private float damping;
    /** The head graphics. */
    private DrawableObject head;
    
    /** The state of the arms. */
    public DoorState armState;
    
    /** Whether opening the arms has been requested. */
    private boolean openRequested = false;
    
    /** Dummy button for opening the arms. */
    private DrawableObject openArmsButton;
    
    /** Whether the arms have been released. */
    private boolean released;
    
    /** The grab constraint. */
    public Updatable grabConstraint;
    /** The dummy object for grabbing. */
    public DrawableObject grabDummy;
    
    /** The left anchor. */
    private DrawableObject anchorLeft;
    /** The left first arm joint. */
    private DrawableObject jointLeft1;
    /** The left first arm bone. */
    private Line boneLeft1;
    /** The left first arm joint length. */
    private float leftLength1 = 40.0f;
    /** The left second arm joint. */
    private DrawableObject jointLeft2;
    /** The left second arm bone. */
    private Line boneLeft2;
    /** The left second arm joint length. */
    private float leftLength2 = 40.0f;
    /** The left third arm joint. */
    private Grabber jointLeft3;
    /** The left joint constraint. */
    private Updatable leftConstraint1;
    /** The left joint constraint. */
    private Updatable leftConstraint2;
    /** The left dummy. */
    private DrawableObject dummyLeft2;
    /** The left dummy. */
    private DrawableObject dummyLeft3;
    /** The left dummy constraint. */
    private Updatable dummyLeft2Constraint;
    /** The left dummy constraint. */
    private Updatable dummyLeft3Constraint;
    
    /** The right anchor. */
    private DrawableObject anchorRight;
    /** The right first arm joint. */
    private DrawableObject jointRight1;
    /** The right first arm bone. */
    private Line boneRight1;
    /** The right first arm joint length. */
    private float rightLength1 = 40.0f;
    /** The right second arm joint. */
    private DrawableObject jointRight2;
    /** The right second arm bone. */
    private Line boneRight2;
    /** The right second arm joint length. */
    private float rightLength2 = 40.0f;
    /** The right third arm joint. */
    private Grabber jointRight3;
    /** The right joint constraint. */
    private Updatable rightConstraint1;
    /** The right joint constraint. */
    private Updatable rightConstraint2;
    /** The right dummy. */
    private DrawableObject dummyRight2;
    /** The right dummy. */
    private DrawableObject dummyRight3;
    /** The right dummy constraint. */
    private Updatable dummyRight2Constraint;
    /** The right dummy constraint. */
    private Updatable dummyRight3Constraint;
    
    /** Whether the vertical position is locked. */
    private boolean yLocked;
    /** The locked Y position. */
    private float lockedY;
    
    private boolean pendingReset;
    
    /** The smoke timer. */
    private float smokeTimer;
    /** The smoke interval. */
    private float smokeInterval = 1.0f;
    
    /**
     * Constructor.
     * @param name the name
     */
    public HeliRobotPlayer(final String name) {
        super(name);
        
        location.moveTo(0.0f, 0.0f, baseDepth);
        health.setRange(Limit.of(0.0f, 15.0f));
        health.setValue(health.getMax());
        
        pitch = 0.0f;
        damping = 0.97f;
        frozen = false;
        launchPending = false;
        
        // Head.
        head = DrawableObject.obtain("head");
        head.graphics.add(
            Asset.load("gfx/player/head/frame0000"));
        head.graphics.add(
            "hit",
            Asset.load("gfx/player/head_hit"));
        head.location.moveTo(0.0f, 0.0f);
        setDepth(head);
        
        // Propeller.
        propeller = DrawableObject.obtain("propeller");
        propeller.graphics.add(Asset.load("gfx/player/propeller"));
        propeller.graphics.current.looping = true;
        propeller.graphics.current.play();
        propeller.graphics.current.speed = 0.0f;
        propeller.location.moveTo(
            head.location.getX(),
            head.location.getY() - head.getBoundsHeight() / 2.0f
                - propeller.getBoundsHeight() / 2.0f);
        setDepth(propeller);
        
        // Arms.
        armState = DoorState.REST;
        released = false;
        
        float zOffset = 0.1f;
        
        grabDummy = DrawableObject.obtain("grab_dummy");
        grabDummy.graphics.add(Asset.load("gfx/cross"));
        grabDummy.location.moveTo(0.0f, 100.0f);
        
        // Left arm.
        anchorLeft = DrawableObject.obtain("anchor_left_1");
        anchorLeft.location.moveBy(-20.0f, 14.0f);
        setDepth(anchorLeft);
        
        jointLeft1 = DrawableObject.obtain("joint_left_1");
        jointLeft1.location.moveTo(0.0f, 0.0f, location.getZ() - zOffset);
        jointLeft1.graphics.add(Asset.load("gfx/player/arm_joint"));
        jointLeft1.location.velocity.length = 0.97f;
        jointLeft1.skipStep = false;
        jointLeft1.location.velocity.normX = Limit.of(-9999.0f, 9999.0f);
        jointLeft1.location.velocity.normY = Limit.of(-9999.0f, 9999.0f);
        Core.entities.add(jointLeft1);
        
        boneLeft1 = Line.create(0.0f, 0.0f, 0.0f, 0.0f);
        boneLeft1.name = "bone_left_1";
        boneLeft1.location.moveTo(0.0f, 0.0f, location.getZ() - zOffset * 2.0f);
        boneLeft1.sprite.graphics.clear();
        boneLeft1.sprite.graphics.add(Asset.load("gfx/player/arm_bone"));
        boneLeft1.skipStep = false;
        Core.entities.add(boneLeft1);
        
        jointLeft2 = DrawableObject.obtain("joint_left_2");
        jointLeft2.location.moveTo(0.0f, 0.0f, location.getZ() - zOffset);
        jointLeft2.graphics.add(Asset.load("gfx/player/arm_joint"));
        jointLeft2.location.velocity.length = 0.97f;
        jointLeft2.skipStep = false;
        jointLeft2.location.velocity.normX = Limit.of(-9999.0f, 9999.0f);
        jointLeft2.location.velocity.normY = Limit.of(-9999.0f, 9999.0f);
        Core.entities.add(jointLeft2);
        
        boneLeft2 = Line.create(0.0f, 0.0f, 0.0f, 0.0f);
        boneLeft2.name = "bone_left_2";
        boneLeft2.location.moveTo(
            0.0f, 0.0f, location.getZ() - zOffset * 2.0f);
        boneLeft2.sprite.graphics.clear();
        boneLeft2.sprite.graphics.add(
            Asset.load("gfx/player/arm_bone"));
        boneLeft2.skipStep = false;
        Core.entities.add(boneLeft2);
        
        jointLeft3 = new Grabber("joint_left_3", Side.LEFT, this);
        jointLeft3.location.moveTo(0.0f, 0.0f, location.getZ() - zOffset);
        jointLeft3.graphics.add(Asset.load("gfx/player/arm_joint"));
        jointLeft3.location.velocity.length = 0.97f;
        jointLeft3.skipStep = false;
        jointLeft3.location.velocity.normX = Limit.of(-9999.0f, 9999.0f);
        jointLeft3.location.velocity.normY = Limit.of(-9999.0f, 9999.0f);
        Core.entities.add(jointLeft3);
        
        leftConstraint1 = new Updatable(
            "joint_left_1_2_constraint",
            ConstraintMode.EXACT,
            ConstraintAnchor.SECOND,
            ConstraintAnchor.SECOND,
            jointLeft1,
            jointLeft2);
        leftConstraint1.distance = leftLength1;
        leftConstraint1.stiffness = 1.0f;
        leftConstraint1.rate = 0.3f;
        
        leftConstraint2 = new Updatable(
            "joint_left_2_3_constraint",
            ConstraintMode.EXACT,
            ConstraintAnchor.SECOND,
            ConstraintAnchor.SECOND,
            jointLeft2,
            jointLeft3);
        leftConstraint2.distance = leftLength2;
        leftConstraint2.stiffness = 1.0f;
        leftConstraint2.rate = 0.3f;
        
        dummyLeft2 = DrawableObject.obtain("dummy_joint_left_2");
        dummyLeft2.location.moveTo(
            0.0f, 0.0f, location.getZ() + zOffset);
        dummyLeft2.graphics.add(Asset.load("gfx/player/arm_joint"));
        dummyLeft2.color.set(128.0f, 0.0f, 128.0f, 1.0f);
        
        dummyLeft3 = DrawableObject.obtain("dummy_joint_left_3");
        dummyLeft3.location.moveTo(
            0.0f, 0.0f, location.getZ() + zOffset);
        dummyLeft3.graphics.add(Asset.load("gfx/player/arm_joint"));
        dummyLeft3.color.set(128.0f, 0.0f, 128.0f, 1.0f);
        
        dummyLeft2Constraint = new Updatable(
            "dummy_joint_left_2_constraint",
            ConstraintMode.EXACT,
            ConstraintAnchor.SECOND,
            ConstraintAnchor.SECOND,
            dummyLeft2,
            jointLeft2);
        dummyLeft2Constraint.distance = 0.0f;
        dummyLeft2Constraint.stiffness = 1.0f;
        dummyLeft2Constraint.weight = 0.9f;
        dummyLeft2Constraint.rate = 0.18f;
        
        dummyLeft3Constraint = new Updatable(
            "dummy_joint_left_3_constraint",
            ConstraintMode.EXACT,
            ConstraintAnchor.SECOND,
            ConstraintAnchor.SECOND,
            dummyLeft3,
            jointLeft3);
        dummyLeft3Constraint.distance = 0.0f;
        dummyLeft3Constraint.stiffness = 1.0f;
        dummyLeft3Constraint.weight = 0.45f;
        dummyLeft3Constraint.rate = 0.18f;
        
        // Right arm.
        anchorRight = DrawableObject.obtain("anchor_right_1");
        anchorRight.location.moveBy(20.0f, 14.0f);
        setDepth(anchorRight);
        
        jointRight1 = DrawableObject.obtain("joint_right_1");
        jointRight1.location.moveTo(0.0f, 0.0f, location.getZ() - zOffset * 3.0f);
        jointRight1.graphics.add(Asset.load("gfx/player/arm_joint"));
        jointRight1.location.velocity.length = 0.97f;
        jointRight1.skipStep = false;
        jointRight1.location.velocity.normX = Limit.of(-9999.0f, 9999.0f);
        jointRight1.location.velocity.normY = Limit.of(-9999.0f, 9999.0f);
        Core.entities.add(jointRight1);
        
        boneRight1 = Line.create(0.0f, 0.0f, 0.0f, 0.0f);
        boneRight1.name = "bone_right_1";
        boneRight1.location.moveTo(0.0f, 0.0f, location.getZ() - zOffset * 4.0f);
        boneRight1.sprite.graphics.clear();
        boneRight1.sprite.graphics.add(Asset.load("gfx/player/arm_bone"));
        boneRight1.skipStep = false;
        Core.entities.add(boneRight1);
        
        jointRight2 = DrawableObject.obtain("joint_right_2");
        jointRight2.location.moveTo(0.0f, 0.0f, location.getZ() - zOffset * 3.0f);
        jointRight2.graphics.add(Asset.load("gfx/player/arm_joint"));
        jointRight2.location.velocity.length = 0.97f;
        jointRight2.skipStep = false;
        jointRight2.location.velocity.normX = Limit.of(-9999.0f, 9999.0f);
        jointRight2.location.velocity.normY = Limit.of(-9999.0f, 9999.0f);
        Core.entities.add(jointRight2);
        
        boneRight2 = Line.create(0.0f, 0.0f, 0.0f, 0.0f);
        boneRight2.name = "bone_right_2";
        boneRight2.location.moveTo(0.0f, 0.0f, location.getZ() - zOffset * 4.0f);
        boneRight2.sprite.graphics.clear();
        boneRight2.sprite.graphics.add(Asset.load("gfx/player/arm_bone"));
        boneRight2.skipStep = false;
        Core.entities.add(boneRight2);
        
        jointRight3 = new Grabber("joint_right_3", Side.RIGHT, this);
        jointRight3.location.moveTo(0.0f, 0.0f, location.getZ() - zOffset * 3.0f);
        jointRight3.graphics.add(Asset.load("gfx/player/arm_joint"));
        jointRight3.location.velocity.length = 0.97f;
        jointRight3.skipStep = false;
        jointRight3.location.velocity.normX = Limit.of(-9999.0f, 9999.0f);
        jointRight3.location.velocity.normY = Limit.of(-9999.0f, 9999.0f);
        Core.entities.add(jointRight3);
        
        rightConstraint1 = new Updatable(
            "joint_right_1_2_constraint",
            ConstraintMode.EXACT,
            ConstraintAnchor.SECOND,
            ConstraintAnchor.SECOND,
            jointRight1,
            jointRight2);
        rightConstraint1.distance = rightLength1;
        rightConstraint1.stiffness = 1.0f;
        rightConstraint1.rate = 1.0f;
        
        rightConstraint2 = new Updatable(
            "joint_right_2_3_constraint",
            ConstraintMode.EXACT,
            ConstraintAnchor.SECOND,
            ConstraintAnchor.SECOND,
            jointRight2,
            jointRight3);
        rightConstraint2.distance = rightLength2;
        rightConstraint2.stiffness = 1.0f;
        rightConstraint2.rate = 1.0f;
        
        dummyRight2 = DrawableObject.obtain("dummy_joint_right_2");
        dummyRight2.location.moveTo(
            0.0f, 0.0f, location.getZ() + zOffset);
        dummyRight2.graphics.add(Asset.load("gfx/player/arm_joint"));
        dummyRight2.color.set(128.0f, 0.0f, 128.0f, 1.0f);
        
        dummyRight3 = DrawableObject.obtain("dummy_joint_right_3");
        dummyRight3.location.moveTo(0.0f, 0.0f, location.getZ() + zOffset);
        dummyRight3.graphics.add(Asset.load("gfx/player/arm_joint"));
        dummyRight3.color.set(128.0f, 0.0f, 128.0f, 1.0f);
        
        dummyRight2Constraint = new Updatable(
            "dummy_joint_right_2_constraint",
            ConstraintMode.EXACT,
            ConstraintAnchor.SECOND,
            ConstraintAnchor.SECOND,
            dummyRight2,
            jointRight2);
        dummyRight2Constraint.distance = 0.0f;
        dummyRight2Constraint.stiffness = 1.0f;
        dummyRight2Constraint.weight = 0.9f;
        dummyRight2Constraint.rate = 0.18f;
        
        dummyRight3Constraint = new Updatable(
            "dummy_joint_right_3_constraint",
            ConstraintMode.EXACT,
            ConstraintAnchor.SECOND,
            ConstraintAnchor.SECOND,
            dummyRight3,
            jointRight3);
        dummyRight3Constraint.distance = 0.0f;
        dummyRight3Constraint.stiffness = 1.0f;
        dummyRight3Constraint.weight = 0.45f;
        dummyRight3Constraint.rate = 0.18f;
        
        // Cross references.
        jointLeft3.partner = jointRight3;
        jointRight3.partner = jointLeft3;
        
        // Body.
        location.velocity.length = 0.99f;
        rotation.limit = Limit.of(-0.2f, 0.2f);
    }
    
    @Override
    public final void initialize() {
        if (initialized) {
            return;
        }
        
        super.initialize();
        
        grabConstraint = new Updatable(
            "grab_constraint",
            ConstraintMode.EXACT,
            ConstraintAnchor.SECOND,
            ConstraintAnchor.SECOND,
            grabDummy,
            null);
        grabConstraint.enabled = false;
        grabConstraint.distance = 0.0f;
        SceneNode.addCollisionUpdater(grabConstraint);
        
        final BoundingBox actorBox = new BoundingBox("actor_cbb");
        final Polygon poly
            = (Polygon)Shape.create(ShapeType.BOX, 0.5f);
        poly.scale.set(head.graphics.getWidth(), head.graphics.getHeight());
        actorBox.setShape(poly);
        actorBox.lockToDimensions = false;
        addChild(actorBox);
        SceneNode.addCollisionObject(
            "actor", (BoundingBox)getChild("actor_cbb"));
        SceneNode.addCollisionObject(
            "player", (BoundingBox)getChild("actor_cbb"));
        addTag("pusher");
        
        // Arms behavior.
        openArmsButton = DrawableObject.obtain("open_arms_dummy_btn");
        openArmsButton.location.moveTo(0.0f, 0.0f, 99999.0f);
        openArmsButton.origin.set(0.0f, -500.0f);
        openArmsButton.setSize(128.0f, 1000.0f);
        openArmsButton.updateVisibility(ButtonWidget.isDisposed());
        ((ButtonWidget)openArmsButton.getChild("CButton")).throwGlobalEvents
            = true;
        Core.entities.add(openArmsButton);
        
        // Event handling.
        Event.register(this, EventType.KEYBOARD);
        Event.register(this, EventType.GUI);
    }
    
    @Override
    public final void setWidth(final float width) {
        if (width < 0.5f) {
            return;
        }
        
        super.setWidth(width);
        
        if (health.getValue() > 0.0f) {
            head.graphics.show("hit");
            removeChildByName("hit_graphics");
            final TimerWidget hitTimer = new TimerWidget("hit_graphics");
            hitTimer.start(0.75f);
            addChild(hitTimer);
        }
    }
    
    @Override
    public final void getPropertyNames() {
        super.getPropertyNames();
        
        jointLeft3.getPropertyNames();
        jointRight3.getPropertyNames();
        
        pitch = 0.0f;
        rotation.limit = null;
        rotation.speed.disposed = null;
        location.velocity.normY = null;
        
        armState = DoorState.FREE;
        released = true;
        dummyLeft2Constraint.enabled = false;
        dummyLeft3Constraint.enabled = false;
        dummyRight2Constraint.enabled = false;
        dummyRight3Constraint.enabled = false;
        
        jointLeft1.location.velocity.set(
            location.velocity.getX() + ResourceCache.randomSigned() * 2.0f,
            location.velocity.getY() + ResourceCache.randomSigned() * 2.0f);
        jointRight1.location.velocity.set(
            location.velocity.getX() + ResourceCache.randomSigned() * 2.0f,
            location.velocity.getY() + ResourceCache.randomSigned() * 2.0f);
        
        Core.entities.detach(anchorLeft);
        Core.entities.detach(jointLeft1);
        Core.entities.detach(jointLeft2);
        Core.entities.detach(jointLeft3);
        Core.entities.detach(boneLeft1);
        Core.entities.detach(boneLeft2);
        
        Core.entities.detach(anchorRight);
        Core.entities.detach(jointRight1);
        Core.entities.detach(jointRight2);
        Core.entities.detach(jointRight3);
        Core.entities.detach(boneRight1);
        Core.entities.detach(boneRight2);
        
        Core.entities.flush();
        Core.systemCamera.reset();
        
        Event.dispatch(new Event(null, EventType.GAME, "player_respawn"));
    }
    
    /**
     * Applies upward thrust.
     * @param delta the time step
     */
    private void setHeight(final float delta) {
        if (pitch > 60.0f && pitch != 180.0f) {
            pitch = 180.0f;
            if (propeller.graphics.current.getFrame() >= 3) {
                propeller.graphics.current.setFrame(0);
            } else {
                propeller.graphics.current.setFrame(3);
            }
        } else {
            pitch += 72.0f * delta;
            velocity += 1200.0f * delta;
        }
        damping = 1.0f;
    }
    
    /**
     * Lets the propeller slow down.
     */
    private void die() {
        if (pitch > 60.0f) {
            pitch = 60.0f;
        }
        damping = 0.98f;
    }
    
    /**
     * Locks or unlocks the vertical position at the current height.
     * @param newInvin whether to lock
     */
    public final void setInvincible(final boolean newInvin) {
        yLocked = newInvin;
        lockedY = location.getY();
    }
    
    /**
     * Swings to the left.
     * @param delta the time step
     */
    private void swingLeft(final float delta) {
        rotation.tween.elapsed = 0.0f;
        final float factor = pitch * 3.0f;
        location.velocity.add(-factor * delta, factor * delta * 0.9f);
        if (rotation.speed.get() > 0.0f) {
            rotation.speed.set(0.0f);
        }
        rotation.speed.add(-10.0f * delta);
    }
    
    /**
     * Swings to the right.
     * @param delta the time step
     */
    private void swingRight(final float delta) {
        rotation.tween.elapsed = 0.0f;
        final float factor = pitch * 3.0f;
        location.velocity.add(factor * delta, factor * delta * 0.9f);
        if (rotation.speed.get() < 0.0f) {
            rotation.speed.set(0.0f);
        }
        rotation.speed.add(10.0f * delta);
    }
    
    /**
     * Relaxes the hook.
     */
    private void relaxHook() {
        rotation.speed.set(0.0f);
        rotation.tweenTo(0.0f, 0.2f, Easing.CONSTANT);
    }
    
    @Override
    public final void handleEvent(final Event event) {
        if (event.type == EventType.GUI
            && (TagReader.inputType == InputType.MOUSE
                || TagReader.inputType == InputType.TOUCH)
            && event.source != null
            && event.source.name.equals("open_arms_dummy_btn")) {
            
            if (event.message.equals("press")) {
                if (armState == DoorState.OPEN) {
                    openRequested = false;
                } else {
                    openRequested = true;
                }
                event.stopPropagation();
            }
        }
        
        if ((event.type == EventType.MOUSE)) {
            
        } else if (event.type == EventType.GAME && !event.isThrown()) {
            if (event.message.equals("hit_graphics_timer_finish")) {
                removeChildByName("hit_graphics");
                head.graphics.show("default");
                event.stopPropagation();
            } else if (event.message.equals("collision")) {
                final CollisionInfo info = (CollisionInfo)event.data;
                if (info.secondBox.name.equals("terrain_cbb")) {
                    if (!event.isHandled()
                        && event.source != grabConstraint.target) {
                        
                        final Vector32 vel = new Vector32(
                            location.velocity.getX(),
                            location.velocity.getY());
                        final Vector32 newVel = new Vector32(
                            info.contact.getNormalX(), info.contact.getNormalY());
                        newVel.scale(vel.getLength() * 0.8f);
                        float factor = vel.getLength() / 300.0f;
                        if (factor > 1.5f) { newVel.scale(1.5f); }
                        float damage = factor * 0.5f;
                        if (damage > 2.5f) { damage = 2.5f; }
                        setWidth(damage);
                        
                        location.velocity.set(
                            location.velocity.getX() * 0.95f,
                            location.velocity.getY() * 0.95f);
                        location.velocity.add(newVel.getX(), newVel.getY());
                        if (pitch > 10.0f) {
                            pitch = 10.0f;
                        }
                        event.stopPropagation();
                    } else {
                        location.moveBy(
                            info.contact.getOffsetX(),
                            info.contact.getOffsetY());
                    }
                }
            }
        }
        
        if (!event.isStopped()) {
            super.handleEvent(event);
        }
    }
    
    @Override
    public final void step(final float delta) {
        super.step(delta);
        
        if (released) {
            return;
        }
        
        if (EventFocus.isKeyDown("q")) {
            stepSkipped = false;
        } else {
            stepSkipped = true;
        }
        
        boolean up = false;
        boolean open = false;
        boolean rest = false;
        boolean left = false;
        boolean right = false;
        
        final ControllerState controller = EventFocus.getController(0);
        
        if (TagReader.inputType == InputType.KEYBOARD) {
            up = EventFocus.isKeyDown("up");
            open = EventFocus.isKeyDown("space");
            rest = false;
            if (armState == DoorState.OPEN && !open) {
                rest = true;
            }
            left = EventFocus.isKeyDown("left");
            right = EventFocus.isKeyDown("right");
        } else if (TagReader.inputType == InputType.CONTROLLER) {
            if (controller == null) {
                up = false;
                open = false;
                rest = false;
                left = false;
                right = false;
            } else {
                up = controller.upPressed;
                open = controller.openPressed;
                rest = false;
                if (armState == DoorState.OPEN && !open) {
                    rest = true;
                }
                left = controller.stickX < -0.3f;
                right = controller.stickX > 0.3f;
            }
        } else {
            final LocationPair locs = EventFocus.getPointer();
            final float targetX = locs.start.getX();
            final float targetY = locs.start.getY();
            final float myX = location.getX();
            final float myY = location.getY();
            up = locs.pressed && targetX <= myX + 64.0f && targetX >= myX - 64.0f
                && targetY < myY;
            left = locs.pressed && targetX < myX && !up;
            right = locs.pressed && targetX > myX && !up;
            if (left || right) {
                up = true;
            }
            open = openRequested;
            rest = !openRequested;
        }
        
        if (frozen) {
            up = false;
            open = false;
            rest = true;
            left = false;
            right = false;
        }
        
        // Calculate pitch and velocity.
        if (up) {
            setHeight(delta);
            if (launchPending) {
                launchPending = false;
                setInvincible(false);
                velocity = pullSpeed * 2.0f;
                pitch = 180.0f;
            }
        } else {
            die();
        }
        
        // Handle arms.
        if (open) {
            armState = DoorState.OPEN;
            jointLeft3.getPropertyNames();
            jointRight3.getPropertyNames();
        }
        if (rest) {
            armState = DoorState.REST;
            jointLeft3.isDisposed();
            jointRight3.isDisposed();
        }
        
        if (left) {
            swingLeft(delta);
        }
        if (right) {
            swingRight(delta);
        }
        if (!left && !right) {
            relaxHook();
        }
        
        // Calculate velocity caps and position. Done after handling all input.
        if (!frozen) {
            if (velocity > pullSpeed * 2.0f) {
                velocity = pullSpeed * 2.0f;
            }
            location.velocity.add(0.0f, -velocity * delta);
            
            location.velocity.add(0.0f, pullSpeed * delta);
        } else {
            location.velocity.set(0.0f, 0.0f);
        }
        
        // Propeller graphics.
        propeller.graphics.current.speed = pitch;
        
        // Apply damping to verticals.
        pitch *= damping;
        velocity *= damping * damping * damping;
        
        if (!up && velocity < pitch * 10.0f) {
            velocity = pitch * 10.0f;
        }
        
        if (yLocked) {
            location.moveTo(location.getX(), lockedY);
            location.velocity.set(location.velocity.getX(), 0.0f);
        }
        
        jointLeft3.updateGrab();
        jointRight3.updateGrab();
        
        dummyLeft2Constraint.update(delta);
        dummyLeft3Constraint.update(delta);
        dummyRight2Constraint.update(delta);
        dummyRight3Constraint.update(delta);
        
        if (!released) {
            final float[] screenAnchor = anchorLeft.location.getScreenPos();
            jointLeft1.location.moveTo(screenAnchor[0], screenAnchor[1]);
            
            jointLeft2.location.velocity.add(
                0.0f, pullSpeed / 2.0f * delta);
            jointLeft3.location.velocity.add(
                0.0f, pullSpeed / 2.0f * delta);
        } else {
            jointLeft1.location.velocity.add(
                0.0f, pullSpeed / 3.0f * delta);
            jointLeft2.location.velocity.add(
                0.0f, pullSpeed / 3.0f * delta);
            jointLeft3.location.velocity.add(
                0.0f, pullSpeed / 3.0f * delta);
        }
        
        jointLeft1.step(delta);
        
        switch (armState) {
            case REST:
            case CLOSED:
                dummyLeft2.location.moveTo(
                    jointLeft1.location.getX()
                        + leftLength1 * (float)Math.cos(
                            135.0f * 3.1415927f / 180.0f),
                    jointLeft1.location.getY()
                        + leftLength1 * (float)Math.sin(
                            135.0f * 3.1415927f / 180.0f));
                dummyLeft3.location.moveTo(
                    dummyLeft2.location.getX()
                        + leftLength2 * (float)Math.cos(
                            45.0f * 3.1415927f / 180.0f),
                    dummyLeft2.location.getY()
                        + leftLength2 * (float)Math.sin(
                            45.0f * 3.1415927f / 180.0f));
                break;
            case OPEN:
                dummyLeft2.location.moveTo(
                    jointLeft1.location.getX()
                        + leftLength1 * (float)Math.cos(
                            157.5f * 3.1415927f / 180.0f),
                    jointLeft1.location.getY()
                        + leftLength1 * (float)Math.sin(
                            157.5f * 3.1415927f / 180.0f));
                dummyLeft3.location.moveTo(
                    dummyLeft2.location.getX()
                        + leftLength2 * (float)Math.cos(
                            112.5f * 3.1415927f / 180.0f),
                    dummyLeft2.location.getY()
                        + leftLength2 * (float)Math.sin(
                            112.5f * 3.1415927f / 180.0f));
                break;
            default:
                break;
        }
        
        jointLeft2.skipStep = true;
        jointLeft3.skipStep = true;
        jointLeft2.step(delta);
        jointLeft3.step(delta);
        jointLeft2.skipStep = false;
        jointLeft3.skipStep = false;
        
        if (!released) {
            final float[] screenAnchor = anchorRight.location.getScreenPos();
            jointRight1.location.moveTo(screenAnchor[0], screenAnchor[1]);
            
            jointRight2.location.velocity.add(
                0.0f, pullSpeed / 2.0f * delta);
            jointRight3.location.velocity.add(
                0.0f, pullSpeed / 2.0f * delta);
        } else {
            jointRight1.location.velocity.add(
                0.0f, pullSpeed / 3.0f * delta);
            jointRight2.location.velocity.add(
                0.0f, pullSpeed / 3.0f * delta);
            jointRight3.location.velocity.add(
                0.0f, pullSpeed / 3.0f * delta);
        }
        
        jointRight1.step(delta);
        
        switch (armState) {
            case REST:
            case CLOSED:
                dummyRight2.location.moveTo(
                    jointRight1.location.getX()
                        + rightLength1 * (float)Math.cos(
                            45.0f * 3.1415927f / 180.0f),
                    jointRight1.location.getY()
                        + rightLength1 * (float)Math.sin(
                            45.0f * 3.1415927f / 180.0f));
                dummyRight3.location.moveTo(
                    dummyRight2.location.getX()
                        + rightLength2 * (float)Math.cos(
                            135.0f * 3.1415927f / 180.0f),
                    dummyRight2.location.getY()
                        + rightLength2 * (float)Math.sin(
                            135.0f * 3.1415927f / 180.0f));
                break;
            case OPEN:
                dummyRight2.location.moveTo(
                    jointRight1.location.getX()
                        + rightLength1 * (float)Math.cos(
                            25.0f * 3.1415927f / 180.0f),
                    jointRight1.location.getY()
                        + rightLength1 * (float)Math.sin(
                            25.0f * 3.1415927f / 180.0f));
                dummyRight3.location.moveTo(
                    dummyRight2.location.getX()
                        + rightLength2 * (float)Math.cos(
                            70.0f * 3.1415927f / 180.0f),
                    dummyRight2.location.getY()
                        + rightLength2 * (float)Math.sin(
                            70.0f * 3.1415927f / 180.0f));
                break;
            default:
                break;
        }
        
        jointRight2.skipStep = true;
        jointRight3.skipStep = true;
        jointRight2.step(delta);
        jointRight3.step(delta);
        jointRight2.skipStep = false;
        jointRight3.skipStep = false;
        
        // Keep the grab point between both hands.
        grabDummy.location.moveTo(
            (jointLeft3.location.getX() + jointRight3.location.getX()) / 2.0f,
            (jointLeft3.location.getY() + jointRight3.location.getY()) / 2.0f);
        
        if (armState == DoorState.REST
            && (ResourceCache.distance(
                    jointLeft3.location.getX(), jointLeft3.location.getY(),
                    dummyLeft3.location.getX(), dummyLeft3.location.getY()) <= 5.0f
                || ResourceCache.distance(
                    jointRight3.location.getX(), jointRight3.location.getY(),
                    dummyRight3.location.getX(), dummyRight3.location.getY()) <= 5.0f)) {
            jointLeft3.getPropertyNames();
            jointRight3.getPropertyNames();
        }
        
        leftConstraint1.update(delta);
        leftConstraint2.update(delta);
        rightConstraint1.update(delta);
        rightConstraint2.update(delta);
        
        boneLeft1.start.setLocation(jointLeft1.location);
        boneLeft1.end.setLocation(jointLeft2.location);
        boneLeft2.start.setLocation(jointLeft2.location);
        boneLeft2.end.setLocation(jointLeft3.location);
        boneLeft1.getPriority();
        boneLeft2.getPriority();
        
        boneRight1.start.setLocation(jointRight1.location);
        boneRight1.end.setLocation(jointRight2.location);
        boneRight2.start.setLocation(jointRight2.location);
        boneRight2.end.setLocation(jointRight3.location);
        boneRight1.getPriority();
        boneRight2.getPriority();
        
        boolean smoking = false;
        final float v = health.getValue() / health.getMax();
        if (v <= 0.2f) {
            smoking = true;
            smokeInterval = 0.2f;
        } else if (v <= 0.5f) {
            smoking = true;
            smokeInterval = 0.75f;
        }
        if (smoking) {
            smokeTimer -= delta;
            if (smokeTimer <= 0.0f) {
                smokeTimer = smokeInterval;
                final DrawableObject dust
                    = DrawableObject.obtain("smoke");
                dust.graphics.add(Asset.load("gfx/effect/dust"));
                dust.location.moveTo(
                    location.getX()
                        + ResourceCache.randomSigned()
                            * head.graphics.getWidth() * 0.8f,
                    head.location.getScreenPos()[1],
                    location.getZ() - 0.5f);
                dust.location.velocity.set(0.0f, -150.0f);
                dust.scale.tweenTo(2.0f, 2.0f, 1.0f, Easing.CONSTANT);
                dust.addTrigger(
                    new Trigger(
                        "kill",
                        new Event(
                            dust,
                            EventType.GAME,
                            "animation_stop"),
                        new Event(
                            dust,
                            EventType.GAME,
                            "kill"),
                        Scope.LOCAL));
                Core.entities.add(dust);
            }
        }
        
        openArmsButton.location.moveTo(
            location.getX(), location.getY());
        
        if (EventFocus.isKeyDown("k")) {
            setWidth(999.0f);
        }
    }
    
    @Override
    public final void draw(final RenderContext context) {
        final float v = health.getValue() / health.getMax();
        final float frame
            = Core.getFrameCount();
        
        if (v <= 0.2f && frame % 4.0f == 0.0f) {
            color.set(1.0f, 0.0f, 0.0f, 1.0f);
        } else if (v <= 0.5f && frame % 16.0f == 0.0f) {
            color.set(1.0f, 0.0f, 0.0f, 1.0f);
        }
        
        boneLeft1.color.set(
            color.red, color.green, color.blue, color.alpha);
        boneLeft2.color.set(
            color.red, color.green, color.blue, color.alpha);
        
        boneRight1.color.set(
            color.red, color.green, color.blue, color.alpha);
        boneRight2.color.set(
            color.red, color.green, color.blue, color.alpha);
        
        super.draw(context);
        
        color.set(1.0f, 1.0f, 1.0f, 1.0f);
    }
}
