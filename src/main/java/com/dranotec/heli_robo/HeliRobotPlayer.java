/*
 * Flies a player body with a propeller on top and two three-joint arms ending in Grabber hands,
 * turning keyboard, controller or mouse/touch input into lift, sideways swings and open or rest
 * arm poses. The constructor builds the parts and their constraints, and initialize adds the
 * collision box, grab constraint, open-arms button and event registration. Unless the arms are
 * released, each step reads input, sets lift (the velocity field) against a constant downward
 * pull, then pins, poses, steps and constrains each arm and refits the bones. handleEvent turns
 * terrain impacts into bounces and damage, and onDestroyed drops the arms and dispatches a respawn
 * event.
 */
package com.dranotec.heli_robo;

import com.dranotec.core.Asset;
import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.CButton;
import com.dranotec.core.ControllerState;
import com.dranotec.core.Engine;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.Event;
import com.dranotec.core.InputManager;
import com.dranotec.core.EventType;
import com.dranotec.core.Limit;
import com.dranotec.engine.Line;
import com.dranotec.engine.LocationPair;
import com.dranotec.engine.Polygon;
import com.dranotec.core.Stage;
import com.dranotec.core.MathUtils;
import com.dranotec.core.Scope;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.actor.Actor;
import com.dranotec.core.Timer;
import com.dranotec.core.Trigger;
import com.dranotec.core.Tween;
import com.dranotec.core.Vector32;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.engine.spatial.ConstraintAnchor;
import com.dranotec.engine.spatial.ConstraintMode;
import com.dranotec.a.spatial.Updatable;

/**
 * Negative Y is upward here: thrust subtracts from the Y velocity, the constant pull adds to it,
 * and the propeller sits at a smaller Y than the head. Health runs from 0 to 15, and the fractions
 * 0.5 and 0.2 of it (7.5 and 3) switch on smoke and red flashing.
 */
public final class HeliRobotPlayer extends Actor {
    /** The default Z-coordinate. */
    private static float baseDepth = 110.0f;
    
    private boolean inactive = false;
    
    /** Whether we're frozen in place. */
    public boolean frozen;
    /** Whether we're waiting to "launch". */
    public boolean launchPending;
    public boolean saving;
    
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
        // Every joint and bone is added straight to Engine.stage with stepEnabled false, while the
        // head, propeller and anchors are embedded in the body; the dummies and the grab dummy are
        // not added to the stage in the constructor.
        super(name);
        
        // The arm parts take their depths from this Z (baseDepth, 110), so it has to be set before
        // they are built.
        location.set(0.0f, 0.0f, baseDepth);
        health.setLimit(Limit.of(0.0f, 15.0f));
        health.setValue(health.getMax());
        
        // pitch starts at 0, so the propeller sprite, whose play speed is copied from pitch every
        // step, starts still; damping 0.97 is replaced in the first step by applyThrust or
        // slowPropeller, one of which runs every unreleased step.
        pitch = 0.0f;
        damping = 0.97f;
        frozen = false;
        launchPending = false;
        
        // Head.
        head = DrawableObject.obtain("head");
        // The "hit" resource is what takeDamage plays; handleEvent switches the head back to
        // "default" when the hit timer finishes.
        head.graphics.setAsset(
            Asset.load("gfx/player/head/frame0000"));
        head.graphics.setResource(
            "hit",
            Asset.load("gfx/player/head_hit"));
        head.location.set(0.0f, 0.0f);
        embed(head);
        
        // Propeller.
        propeller = DrawableObject.obtain("propeller");
        propeller.graphics.setAsset(Asset.load("gfx/player/propeller"));
        // The propeller loops and is playing but at speed 0; it only turns once step copies a
        // non-zero pitch into playSpeed.
        propeller.graphics.currentSprite.looping = true;
        propeller.graphics.currentSprite.play();
        propeller.graphics.currentSprite.playSpeed = 0.0f;
        // Half the head height plus half the propeller height above the head centre puts the two
        // sprites edge to edge, propeller on top.
        propeller.location.set(
            head.location.getX(),
            head.location.getY() - head.getScaledHeight() / 2.0f
                - propeller.getScaledHeight() / 2.0f);
        embed(propeller);
        
        // Arms.
        armState = DoorState.REST;
        // released becomes true only in onDestroyed, after which step returns right after
        // super.step.
        released = false;
        
        // zOffset spaces the layers: left joints at Z 109.9, left bones 109.8, right joints 109.7,
        // right bones 109.6, and all four dummies at 110.1 against the body's 110.
        float zOffset = 0.1f;
        
        // The grab dummy is the first object of grabConstraint; step moves it to the midpoint of
        // the two hands every step, replacing this starting point (0, 100).
        grabDummy = DrawableObject.obtain("grab_dummy");
        grabDummy.graphics.setAsset(Asset.load("gfx/cross"));
        grabDummy.location.set(0.0f, 100.0f);
        
        // Left arm.
        anchorLeft = DrawableObject.obtain("anchor_left_1");
        // The left anchor sits 20 left of and 14 below the body centre, and the right one mirrors
        // it at +20; step pins each arm's first joint onto its anchor's world position.
        anchorLeft.location.translate(-20.0f, 14.0f);
        embed(anchorLeft);
        
        jointLeft1 = DrawableObject.obtain("joint_left_1");
        jointLeft1.location.set(0.0f, 0.0f, location.getZ() - zOffset);
        jointLeft1.graphics.setAsset(Asset.load("gfx/player/arm_joint"));
        // Every joint gets velocity decay 0.97 and a ±9999 velocity cap per axis; the same
        // settings repeat for all six joints.
        jointLeft1.location.velocity.decay = 0.97f;
        // stepEnabled stays false outside step, which turns it on only around the explicit step
        // calls for the second and third joints.
        jointLeft1.stepEnabled = false;
        jointLeft1.location.velocity.limitX = Limit.of(-9999.0f, 9999.0f);
        jointLeft1.location.velocity.limitY = Limit.of(-9999.0f, 9999.0f);
        Engine.stage.add(jointLeft1);
        
        // Bones start as zero-length lines; step sets their endpoints to the joints and recomputes
        // their bounds every unreleased step.
        boneLeft1 = Line.create(0.0f, 0.0f, 0.0f, 0.0f);
        boneLeft1.name = "bone_left_1";
        boneLeft1.location.set(0.0f, 0.0f, location.getZ() - zOffset * 2.0f);
        boneLeft1.sprite.graphics.clear();
        boneLeft1.sprite.graphics.setAsset(Asset.load("gfx/player/arm_bone"));
        boneLeft1.stepEnabled = false;
        Engine.stage.add(boneLeft1);
        
        jointLeft2 = DrawableObject.obtain("joint_left_2");
        jointLeft2.location.set(0.0f, 0.0f, location.getZ() - zOffset);
        jointLeft2.graphics.setAsset(Asset.load("gfx/player/arm_joint"));
        jointLeft2.location.velocity.decay = 0.97f;
        jointLeft2.stepEnabled = false;
        jointLeft2.location.velocity.limitX = Limit.of(-9999.0f, 9999.0f);
        jointLeft2.location.velocity.limitY = Limit.of(-9999.0f, 9999.0f);
        Engine.stage.add(jointLeft2);
        
        boneLeft2 = Line.create(0.0f, 0.0f, 0.0f, 0.0f);
        boneLeft2.name = "bone_left_2";
        boneLeft2.location.set(
            0.0f, 0.0f, location.getZ() - zOffset * 2.0f);
        boneLeft2.sprite.graphics.clear();
        boneLeft2.sprite.graphics.setAsset(
            Asset.load("gfx/player/arm_bone"));
        boneLeft2.stepEnabled = false;
        Engine.stage.add(boneLeft2);
        
        // The third joint of each arm is a Grabber built with its side and this player; armState
        // changes and the rest check in step enable and disable it.
        jointLeft3 = new Grabber("joint_left_3", Side.LEFT, this);
        jointLeft3.location.set(0.0f, 0.0f, location.getZ() - zOffset);
        jointLeft3.graphics.setAsset(Asset.load("gfx/player/arm_joint"));
        jointLeft3.location.velocity.decay = 0.97f;
        jointLeft3.stepEnabled = false;
        jointLeft3.location.velocity.limitX = Limit.of(-9999.0f, 9999.0f);
        jointLeft3.location.velocity.limitY = Limit.of(-9999.0f, 9999.0f);
        Engine.stage.add(jointLeft3);
        
        // EXACT constraints keep joints one–two and two–three at leftLength1 and leftLength2 (40
        // each); step applies them after all joints have been stepped.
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
        
        // Dummies are the pose targets: step places them from joint one by fixed angles per
        // armState, and the dummy constraints at distance 0 tie joints two and three to them.
        dummyLeft2 = DrawableObject.obtain("dummy_joint_left_2");
        dummyLeft2.location.set(
            0.0f, 0.0f, location.getZ() + zOffset);
        dummyLeft2.graphics.setAsset(Asset.load("gfx/player/arm_joint"));
        dummyLeft2.color.setColor(128.0f, 0.0f, 128.0f, 1.0f);
        
        dummyLeft3 = DrawableObject.obtain("dummy_joint_left_3");
        dummyLeft3.location.set(
            0.0f, 0.0f, location.getZ() + zOffset);
        dummyLeft3.graphics.setAsset(Asset.load("gfx/player/arm_joint"));
        dummyLeft3.color.setColor(128.0f, 0.0f, 128.0f, 1.0f);
        
        dummyLeft2Constraint = new Updatable(
            "dummy_joint_left_2_constraint",
            ConstraintMode.EXACT,
            ConstraintAnchor.SECOND,
            ConstraintAnchor.SECOND,
            dummyLeft2,
            jointLeft2);
        // Middle joint and dummy are tied at distance 0 with weight 0.9; the hand uses weight
        // 0.45; both use rate 0.18.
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
        // Mirrors the left anchor at +20 on X.
        anchorRight.location.translate(20.0f, 14.0f);
        embed(anchorRight);
        
        jointRight1 = DrawableObject.obtain("joint_right_1");
        jointRight1.location.set(0.0f, 0.0f, location.getZ() - zOffset * 3.0f);
        jointRight1.graphics.setAsset(Asset.load("gfx/player/arm_joint"));
        jointRight1.location.velocity.decay = 0.97f;
        jointRight1.stepEnabled = false;
        jointRight1.location.velocity.limitX = Limit.of(-9999.0f, 9999.0f);
        jointRight1.location.velocity.limitY = Limit.of(-9999.0f, 9999.0f);
        Engine.stage.add(jointRight1);
        
        boneRight1 = Line.create(0.0f, 0.0f, 0.0f, 0.0f);
        boneRight1.name = "bone_right_1";
        boneRight1.location.set(0.0f, 0.0f, location.getZ() - zOffset * 4.0f);
        boneRight1.sprite.graphics.clear();
        boneRight1.sprite.graphics.setAsset(Asset.load("gfx/player/arm_bone"));
        boneRight1.stepEnabled = false;
        Engine.stage.add(boneRight1);
        
        jointRight2 = DrawableObject.obtain("joint_right_2");
        jointRight2.location.set(0.0f, 0.0f, location.getZ() - zOffset * 3.0f);
        jointRight2.graphics.setAsset(Asset.load("gfx/player/arm_joint"));
        jointRight2.location.velocity.decay = 0.97f;
        jointRight2.stepEnabled = false;
        jointRight2.location.velocity.limitX = Limit.of(-9999.0f, 9999.0f);
        jointRight2.location.velocity.limitY = Limit.of(-9999.0f, 9999.0f);
        Engine.stage.add(jointRight2);
        
        boneRight2 = Line.create(0.0f, 0.0f, 0.0f, 0.0f);
        boneRight2.name = "bone_right_2";
        boneRight2.location.set(0.0f, 0.0f, location.getZ() - zOffset * 4.0f);
        boneRight2.sprite.graphics.clear();
        boneRight2.sprite.graphics.setAsset(Asset.load("gfx/player/arm_bone"));
        boneRight2.stepEnabled = false;
        Engine.stage.add(boneRight2);
        
        jointRight3 = new Grabber("joint_right_3", Side.RIGHT, this);
        jointRight3.location.set(0.0f, 0.0f, location.getZ() - zOffset * 3.0f);
        jointRight3.graphics.setAsset(Asset.load("gfx/player/arm_joint"));
        jointRight3.location.velocity.decay = 0.97f;
        jointRight3.stepEnabled = false;
        jointRight3.location.velocity.limitX = Limit.of(-9999.0f, 9999.0f);
        jointRight3.location.velocity.limitY = Limit.of(-9999.0f, 9999.0f);
        Engine.stage.add(jointRight3);
        
        rightConstraint1 = new Updatable(
            "joint_right_1_2_constraint",
            ConstraintMode.EXACT,
            ConstraintAnchor.SECOND,
            ConstraintAnchor.SECOND,
            jointRight1,
            jointRight2);
        rightConstraint1.distance = rightLength1;
        rightConstraint1.stiffness = 1.0f;
        // Right-arm length constraints use rate 1.0 where the left arm uses 0.3, with the same
        // 40-unit lengths.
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
        dummyRight2.location.set(
            0.0f, 0.0f, location.getZ() + zOffset);
        dummyRight2.graphics.setAsset(Asset.load("gfx/player/arm_joint"));
        dummyRight2.color.setColor(128.0f, 0.0f, 128.0f, 1.0f);
        
        dummyRight3 = DrawableObject.obtain("dummy_joint_right_3");
        dummyRight3.location.set(0.0f, 0.0f, location.getZ() + zOffset);
        dummyRight3.graphics.setAsset(Asset.load("gfx/player/arm_joint"));
        dummyRight3.color.setColor(128.0f, 0.0f, 128.0f, 1.0f);
        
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
        // Each hand holds the other as its partner.
        jointRight3.partner = jointLeft3;
        
        // Body.
        location.velocity.decay = 0.99f;
        // Rotation is capped at ±0.2 and given the tween that relaxHook uses and the swings reset;
        // onDestroyed removes the cap.
        rotation.limit = Limit.of(-0.2f, 0.2f);
        rotation.tween = new Tween();
    }
    
    @Override
    public final void initialize() {
        // The guard keeps a repeated call from adding the constraint, collision box, button and
        // event registration a second time.
        if (initialized) {
            return;
        }
        
        super.initialize();
        
        // The grab constraint starts disabled, at distance 0 and with no second object;
        // handleEvent compares collision sources against its target.
        grabConstraint = new Updatable(
            "grab_constraint",
            ConstraintMode.EXACT,
            ConstraintAnchor.SECOND,
            ConstraintAnchor.SECOND,
            grabDummy,
            null);
        grabConstraint.enabled = false;
        grabConstraint.distance = 0.0f;
        CollisionRegistry.addConstraint(grabConstraint);
        
        // The box shape is created with 0.5 and scaled to the head graphics' width and height, so
        // the collision area follows the head sprite, not the arms or propeller.
        final BoundingBoxComponent actorBox = new BoundingBoxComponent("actor_cbb");
        final Polygon poly
            = (Polygon)Shape.create(ShapeType.BOX, 0.5f);
        poly.scale.set(head.graphics.getWidth(), head.graphics.getHeight());
        actorBox.setShape(poly);
        actorBox.lockToDimensions = false;
        addChild(actorBox);
        // The box is fetched again by the name "actor_cbb" before joining the "actor" and "player"
        // groups, so that name must match the constructor argument above.
        CollisionRegistry.addObjectToGroup(
            "actor", (BoundingBoxComponent)getChildNamed("actor_cbb"));
        CollisionRegistry.addObjectToGroup(
            "player", (BoundingBoxComponent)getChildNamed("actor_cbb"));
        addTag("pusher");
        
        // Arms behavior.
        openArmsButton = DrawableObject.obtain("open_arms_dummy_btn");
        // The button is placed at depth 99999, sized 128 by 1000 with origin (0, -500); step moves
        // it onto the player each step, and its CButton throws global events that handleEvent
        // checks by the name "open_arms_dummy_btn".
        openArmsButton.location.set(0.0f, 0.0f, 99999.0f);
        openArmsButton.origin.set(0.0f, -500.0f);
        openArmsButton.setSize(128.0f, 1000.0f);
        openArmsButton.addChild(CButton.instance());
        ((CButton)openArmsButton.getChildNamed("CButton")).throwGlobalEvents
            = true;
        Engine.stage.add(openArmsButton);
        
        // Event handling.
        Event.register(this, EventType.KEYBOARD);
        Event.register(this, EventType.GUI);
    }
    
    /**
     * Hits below 0.5 are dropped; terrain impacts deal speed/600, so impacts slower than 300 never
     * get past this check.
     */
    @Override
    public final void takeDamage(final float width) {
        if (width < 0.5f) {
            return;
        }
        
        super.takeDamage(width);
        
        // The hit animation and timer run only when the hit leaves health above zero.
        if (health.getValue() > 0.0f) {
            head.graphics.playAnimation("hit");
            // Removing the old timer first keeps one hit_graphics timer, so a new hit restarts the
            // 0.75 duration instead of adding a second timer.
            removeChildNamed("hit_graphics");
            final Timer hitTimer = new Timer("hit_graphics");
            hitTimer.setDuration(0.75f);
            addChild(hitTimer);
        }
    }
    
    @Override
    public final void onDestroyed() {
        super.onDestroyed();
        
        // Both hands are disabled, pitch is zeroed and the rotation cap, rotation-velocity X cap
        // and vertical velocity cap are cleared, so the body is no longer held to its flight
        // ranges.
        jointLeft3.disable();
        jointRight3.disable();
        
        pitch = 0.0f;
        rotation.limit = null;
        rotation.velocity.limitX = null;
        location.velocity.limitY = null;
        
        // Setting released makes later steps return right after super.step; the dummy constraints
        // are switched off as well.
        armState = DoorState.FREE;
        released = true;
        dummyLeft2Constraint.enabled = false;
        dummyLeft3Constraint.enabled = false;
        dummyRight2Constraint.enabled = false;
        dummyRight3Constraint.enabled = false;
        
        // Each first joint gets the body's velocity plus a random signed offset scaled by 2 on
        // each axis.
        jointLeft1.location.velocity.setXY(
            location.velocity.getX() + MathUtils.nextSignedFloat() * 2.0f,
            location.velocity.getY() + MathUtils.nextSignedFloat() * 2.0f);
        jointRight1.location.velocity.setXY(
            location.velocity.getX() + MathUtils.nextSignedFloat() * 2.0f,
            location.velocity.getY() + MathUtils.nextSignedFloat() * 2.0f);
        
        Engine.stage.removeObject(anchorLeft);
        Engine.stage.removeObject(jointLeft1);
        Engine.stage.removeObject(jointLeft2);
        Engine.stage.removeObject(jointLeft3);
        Engine.stage.removeObject(boneLeft1);
        Engine.stage.removeObject(boneLeft2);
        
        Engine.stage.removeObject(anchorRight);
        Engine.stage.removeObject(jointRight1);
        Engine.stage.removeObject(jointRight2);
        Engine.stage.removeObject(jointRight3);
        Engine.stage.removeObject(boneRight1);
        Engine.stage.removeObject(boneRight2);
        
        // flushQueues runs right after the arm parts are removed, before the camera reset and the
        // respawn dispatch.
        Engine.stage.flushQueues();
        Engine.mainCamera.reset();
        
        Event.dispatch(new Event(null, EventType.GAME, "player_respawn"));
    }
    
    /**
     * Applies upward thrust.
     * @param delta the time step
     */
    private void applyThrust(final float delta) {
        // Above a pitch of 60 thrust alternates: one step forces pitch to 180 and swaps the
        // propeller between frame 0 and frame 3, and the next step (pitch exactly 180, held by
        // damping 1.0) takes the else branch and adds lift. Below 60, at delta 1/60, pitch rises
        // 1.2 and velocity 20 per step, so 60 is passed after about 50 steps.
        if (pitch > 60.0f && pitch != 180.0f) {
            pitch = 180.0f;
            if (propeller.graphics.currentSprite.getCurrentFrameIndex() >= 3) {
                propeller.graphics.currentSprite.setFrame(0);
            } else {
                propeller.graphics.currentSprite.setFrame(3);
            }
        } else {
            pitch += 72.0f * delta;
            velocity += 1200.0f * delta;
        }
        // Damping 1.0 means the damping in step leaves pitch and velocity unchanged while
        // thrusting.
        damping = 1.0f;
    }
    
    /**
     * Lets the propeller slow down.
     */
    private void slowPropeller() {
        // Without thrust pitch is cut to at most 60 at once, then decays by 0.98 per step, while
        // velocity decays by 0.98 cubed (about 0.941).
        if (pitch > 60.0f) {
            pitch = 60.0f;
        }
        damping = 0.98f;
    }
    
    /**
     * Locks or unlocks the vertical position at the current height.
     * @param newInvin whether to lock
     */
    public final void setYLocked(final boolean newInvin) {
        // lockedY is captured on every call, including unlocking; step uses it only while yLocked
        // is true.
        yLocked = newInvin;
        lockedY = location.getY();
    }
    
    /**
     * Swings to the left.
     * @param delta the time step
     */
    private void swingLeft(final float delta) {
        // Resets the rotation tween's progress. Sideways push grows with pitch: at pitch 180 the
        // factor is 540, adding 540·delta leftward and 486·delta downward. A rightward spin is
        // zeroed before adding −10·delta, so a reversal turns at once.
        rotation.tween.progress = 0.0f;
        final float factor = pitch * 3.0f;
        location.velocity.add(-factor * delta, factor * delta * 0.9f);
        if (rotation.velocity.getX() > 0.0f) {
            rotation.velocity.setX(0.0f);
        }
        rotation.velocity.add(-10.0f * delta, 0.0f);
    }
    
    /**
     * Swings to the right.
     * @param delta the time step
     */
    private void swingRight(final float delta) {
        // Mirror of swingLeft: X gains +pitch·3·delta, Y again gains 0.9 of that, and a leftward
        // spin is zeroed before adding +10·delta.
        rotation.tween.progress = 0.0f;
        final float factor = pitch * 3.0f;
        location.velocity.add(factor * delta, factor * delta * 0.9f);
        if (rotation.velocity.getX() < 0.0f) {
            rotation.velocity.setX(0.0f);
        }
        rotation.velocity.add(10.0f * delta, 0.0f);
    }
    
    /**
     * Relaxes the hook.
     */
    private void relaxHook() {
        // Spin stops at once, and tweenTo is called with target 0, 0.2 and constant easing to
        // bring rotation back to level.
        rotation.velocity.setX(0.0f);
        rotation.tweenTo(0.0f, 0.2f, EasingType.CONSTANT);
    }
    
    @Override
    public final void handleEvent(final Event event) {
        // Only mouse and touch modes react to the open-arms button: a press clears openRequested
        // if the arms are OPEN and sets it otherwise, and step reads it as open/rest in that mode.
        if (event.type == EventType.GUI
            && (LevelLoader.inputType == InputType.MOUSE
                || LevelLoader.inputType == InputType.TOUCH)
            && event.source != null
            && event.source.name.equals("open_arms_dummy_btn")) {
            
            if (event.message.equals("press")) {
                if (armState == DoorState.OPEN) {
                    openRequested = false;
                } else {
                    openRequested = true;
                }
                event.cancel();
            }
        }
        
        if ((event.type == EventType.MOUSE)) {
            
        } else if (event.type == EventType.GAME && !event.isThrown()) {
            // Ends the hit feedback started in takeDamage: the timer is removed and the head
            // returns to its default animation.
            if (event.message.equals("hit_graphics_timer_finish")) {
                removeChildNamed("hit_graphics");
                head.graphics.playAnimation("default");
                event.cancel();
            } else if (event.message.equals("collision")) {
                final CollisionInfo info = (CollisionInfo)event.data;
                // Only collisions whose second box is named terrain_cbb are handled; other
                // collisions are not cancelled here.
                if (info.secondBox.name.equals("terrain_cbb")) {
                    // A collision that is not dirty and not from the grab constraint's target
                    // bounces the body; otherwise the body is only moved by the contact vector.
                    if (!event.isDirty()
                        && event.source != grabConstraint.target) {
                        
                        // The bounce points along the contact normal with 0.8 of the current
                        // speed, and the old velocity keeps 95%. At speed 600 the factor is 2, so
                        // the push of 480 is scaled by 1.5 to 720 and damage is 1.0; at speed 200
                        // damage is about 0.33 and takeDamage ignores it. Damage caps at 2.5 from
                        // speed 1500 upward.
                        final Vector32 vel = new Vector32(
                            location.velocity.getX(),
                            location.velocity.getY());
                        final Vector32 newVel = new Vector32(
                            info.contact.getNormalizedX(), info.contact.getNormalizedY());
                        newVel.scale(vel.getLength() * 0.8f);
                        float factor = vel.getLength() / 300.0f;
                        if (factor > 1.5f) { newVel.scale(1.5f); }
                        float damage = factor * 0.5f;
                        if (damage > 2.5f) { damage = 2.5f; }
                        takeDamage(damage);
                        
                        location.velocity.setXY(
                            location.velocity.getX() * 0.95f,
                            location.velocity.getY() * 0.95f);
                        location.velocity.add(newVel.getX(), newVel.getY());
                        // Pitch is cut to at most 10 on impact, which lowers the coasting lift
                        // floor in step to at most 100.
                        if (pitch > 10.0f) {
                            pitch = 10.0f;
                        }
                        event.cancel();
                    } else {
                        // The contact vector is added to the position directly, with no velocity
                        // change or damage.
                        location.translate(
                            info.contact.getX(),
                            info.contact.getY());
                    }
                }
            }
        }
        
        // Events consumed above are not passed to the superclass.
        if (!event.isConsumed()) {
            super.handleEvent(event);
        }
    }
    
    /**
     * Order inside step matters: input flags, lift and arm state, caps, damping and Y-lock, then
     * each arm (pin, pose, step), the grab midpoint, the hand rest check, the length constraints,
     * and last the bones, smoke and button.
     */
    @Override
    public final void step(final float delta) {
        // super.step runs before the released check, so it still runs after onDestroyed.
        super.step(delta);
        
        if (released) {
            return;
        }
        
        if (InputManager.isKeyDown("q")) {
            stepEnabled = false;
        } else {
            stepEnabled = true;
        }
        
        // These five flags collect this step's intent from whichever input mode
        // LevelLoader.inputType selects.
        boolean up = false;
        boolean open = false;
        boolean rest = false;
        boolean left = false;
        boolean right = false;
        
        final ControllerState controller = InputManager.getController(0);
        
        if (LevelLoader.inputType == InputType.KEYBOARD) {
            up = InputManager.isKeyDown("up");
            open = InputManager.isKeyDown("space");
            rest = false;
            // In keyboard and controller modes rest is true for one step only: the step in which
            // the open input is let go while the arms are OPEN, since the rest branch below then
            // sets REST.
            if (armState == DoorState.OPEN && !open) {
                rest = true;
            }
            left = InputManager.isKeyDown("left");
            right = InputManager.isKeyDown("right");
        } else if (LevelLoader.inputType == InputType.CONTROLLER) {
            // With no controller every flag stays false, so the body gets no thrust or arm input
            // that step.
            if (controller == null) {
                up = false;
                open = false;
                rest = false;
                left = false;
                right = false;
            } else {
                up = controller.r2Down;
                open = controller.l2Down;
                rest = false;
                if (armState == DoorState.OPEN && !open) {
                    rest = true;
                }
                // The left stick counts as a sideways press only past ±0.3 on X.
                left = controller.stickLX < -0.3f;
                right = controller.stickLX > 0.3f;
            }
        } else {
            // With locs.flipX set, a target within 64 horizontally and above the body (smaller Y)
            // means up; otherwise its side picks left or right, and either also turns on thrust.
            // For a body at x 100, a target above at x 150 is up, at x 200 it is right plus up.
            final LocationPair locs = InputManager.getMouseState();
            final float targetX = locs.first.getX();
            final float targetY = locs.first.getY();
            final float myX = location.getX();
            final float myY = location.getY();
            up = locs.flipX && targetX <= myX + 64.0f && targetX >= myX - 64.0f
                && targetY < myY;
            left = locs.flipX && targetX < myX && !up;
            right = locs.flipX && targetX > myX && !up;
            if (left || right) {
                up = true;
            }
            // Arm intent comes from the button toggle, so rest is true on every step with no
            // pending open request.
            open = openRequested;
            rest = !openRequested;
        }
        
        // Thrust input while frozen unfreezes the body and sets up a launch, carried out in the
        // thrust branch later in this same step.
        if (frozen && up) {
            frozen = false;
            launchPending = true;
        }
        
        // While frozen all input is overridden: no thrust or swing, arms forced to rest, and the
        // velocity is zeroed further down.
        if (frozen) {
            up = false;
            open = false;
            rest = true;
            left = false;
            right = false;
        }
        
        // Calculate pitch and velocity.
        if (up) {
            // applyThrust runs first so the launch values overwrite it: a launch unlocks Y and
            // sets pitch to 180 and velocity to its 1000 cap.
            applyThrust(delta);
            if (launchPending) {
                launchPending = false;
                setYLocked(false);
                velocity = pullSpeed * 2.0f;
                pitch = 180.0f;
            }
        } else {
            slowPropeller();
        }
        
        // Handle arms.
        if (open) {
            // open and rest are never both true from the input code above; open sets OPEN and
            // disables both hands, rest sets REST and enables them.
            armState = DoorState.OPEN;
            jointLeft3.disable();
            jointRight3.disable();
        }
        // Hands enabled here are disabled again by the check further down once a hand gets near
        // its rest target.
        if (rest) {
            armState = DoorState.REST;
            jointLeft3.enable();
            jointRight3.enable();
        }
        
        if (left) {
            swingLeft(delta);
        }
        if (right) {
            swingRight(delta);
        }
        // Both swings run when left and right are both set, and the hook relaxes only when neither
        // is.
        if (!left && !right) {
            relaxHook();
        }
        
        // Calculate velocity caps and position. Done after handling all input.
        if (!frozen) {
            // Lift is capped at 1000 and pushes up by velocity·delta while the pull adds 500·delta
            // downward, so the net push is upward only while velocity exceeds 500.
            if (velocity > pullSpeed * 2.0f) {
                velocity = pullSpeed * 2.0f;
            }
            location.velocity.add(0.0f, -velocity * delta);
            
            location.velocity.add(0.0f, pullSpeed * delta);
        } else {
            // A frozen body has its whole velocity zeroed each step.
            location.velocity.setXY(0.0f, 0.0f);
        }
        
        // Propeller graphics.
        propeller.graphics.currentSprite.playSpeed = pitch;
        
        // Apply damping to verticals.
        pitch *= damping;
        // Lift decays with damping cubed: 0.98³ ≈ 0.941 when coasting, 1.0 when thrusting.
        velocity *= damping * damping * damping;
        
        // Coasting lift never drops below ten times pitch: after slowPropeller caps pitch at 60
        // and damping takes it to 58.8, lift is at least 588, above the 500 pull; the floor alone
        // falls short of the pull once pitch is under 50.
        if (!up && velocity < pitch * 10.0f) {
            velocity = pitch * 10.0f;
        }
        
        // The Y-lock comes after all velocity changes so it wins over them: Y returns to lockedY
        // and vertical speed to 0, while horizontal motion is kept.
        if (yLocked) {
            location.set(location.getX(), lockedY);
            location.velocity.setXY(location.velocity.getX(), 0.0f);
        }
        
        jointLeft3.updateGrab();
        jointRight3.updateGrab();
        
        // These run before this step's dummy poses are set below, so they work from the dummy
        // positions of the previous step.
        dummyLeft2Constraint.update(delta);
        dummyLeft3Constraint.update(delta);
        dummyRight2Constraint.update(delta);
        dummyRight3Constraint.update(delta);
        
        if (!released) {
            // Joint one is set straight onto its anchor's world position, and joints two and three
            // get pullSpeed/2 (250) per unit of delta added downward to their velocity.
            final float[] screenAnchor = anchorLeft.location.getPosition();
            jointLeft1.location.set(screenAnchor[0], screenAnchor[1]);
            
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
        
        // Joint one is stepped before the poses because both dummies are placed relative to its
        // position.
        jointLeft1.step(delta);
        
        switch (armState) {
            case REST:
            case CLOSED:
                // REST and CLOSED share one pose: 40 at 135°, then 40 at 45°, i.e. (−28.28,
                // +28.28) then (+28.28, +28.28), putting the hand target 56.57 straight below
                // joint one.
                dummyLeft2.location.set(
                    jointLeft1.location.getX()
                        + leftLength1 * (float)Math.cos(
                            135.0f * 3.1415927f / 180.0f),
                    jointLeft1.location.getY()
                        + leftLength1 * (float)Math.sin(
                            135.0f * 3.1415927f / 180.0f));
                dummyLeft3.location.set(
                    dummyLeft2.location.getX()
                        + leftLength2 * (float)Math.cos(
                            45.0f * 3.1415927f / 180.0f),
                    dummyLeft2.location.getY()
                        + leftLength2 * (float)Math.sin(
                            45.0f * 3.1415927f / 180.0f));
                break;
            case OPEN:
                // OPEN spreads the left arm: 157.5° then 112.5°, offsets (−36.96, +15.31) and
                // (−15.31, +36.96), a hand target 52.27 left of and 52.27 below joint one.
                dummyLeft2.location.set(
                    jointLeft1.location.getX()
                        + leftLength1 * (float)Math.cos(
                            157.5f * 3.1415927f / 180.0f),
                    jointLeft1.location.getY()
                        + leftLength1 * (float)Math.sin(
                            157.5f * 3.1415927f / 180.0f));
                dummyLeft3.location.set(
                    dummyLeft2.location.getX()
                        + leftLength2 * (float)Math.cos(
                            112.5f * 3.1415927f / 180.0f),
                    dummyLeft2.location.getY()
                        + leftLength2 * (float)Math.sin(
                            112.5f * 3.1415927f / 180.0f));
                break;
            // Any other state, such as FREE from onDestroyed, leaves the dummies where they are.
            default:
                break;
        }
        
        // Joints two and three are advanced only after their dummies are placed, and stepEnabled
        // is set back to false straight after.
        jointLeft2.stepEnabled = true;
        jointLeft3.stepEnabled = true;
        jointLeft2.step(delta);
        jointLeft3.step(delta);
        jointLeft2.stepEnabled = false;
        jointLeft3.stepEnabled = false;
        
        if (!released) {
            final float[] screenAnchor = anchorRight.location.getPosition();
            jointRight1.location.set(screenAnchor[0], screenAnchor[1]);
            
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
                // The right REST/CLOSED pose mirrors the left: 45° then 135°, again ending 56.57
                // straight below joint one.
                dummyRight2.location.set(
                    jointRight1.location.getX()
                        + rightLength1 * (float)Math.cos(
                            45.0f * 3.1415927f / 180.0f),
                    jointRight1.location.getY()
                        + rightLength1 * (float)Math.sin(
                            45.0f * 3.1415927f / 180.0f));
                dummyRight3.location.set(
                    dummyRight2.location.getX()
                        + rightLength2 * (float)Math.cos(
                            135.0f * 3.1415927f / 180.0f),
                    dummyRight2.location.getY()
                        + rightLength2 * (float)Math.sin(
                            135.0f * 3.1415927f / 180.0f));
                break;
            case OPEN:
                // Right OPEN uses 25° then 70°: offsets (36.25, 16.90) and (13.68, 37.59), a hand
                // target about 49.93 right of and 54.49 below joint one.
                dummyRight2.location.set(
                    jointRight1.location.getX()
                        + rightLength1 * (float)Math.cos(
                            25.0f * 3.1415927f / 180.0f),
                    jointRight1.location.getY()
                        + rightLength1 * (float)Math.sin(
                            25.0f * 3.1415927f / 180.0f));
                dummyRight3.location.set(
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
        
        jointRight2.stepEnabled = true;
        jointRight3.stepEnabled = true;
        jointRight2.step(delta);
        jointRight3.step(delta);
        jointRight2.stepEnabled = false;
        jointRight3.stepEnabled = false;
        
        // Keep the grab point between both hands.
        grabDummy.location.set(
            (jointLeft3.location.getX() + jointRight3.location.getX()) / 2.0f,
            (jointLeft3.location.getY() + jointRight3.location.getY()) / 2.0f);
        
        // In REST, both hands are disabled once either one comes within 5 units of its dummy
        // target.
        if (armState == DoorState.REST
            && (MathUtils.distance2D(
                    jointLeft3.location.getX(), jointLeft3.location.getY(),
                    dummyLeft3.location.getX(), dummyLeft3.location.getY()) <= 5.0f
                || MathUtils.distance2D(
                    jointRight3.location.getX(), jointRight3.location.getY(),
                    dummyRight3.location.getX(), dummyRight3.location.getY()) <= 5.0f)) {
            jointLeft3.disable();
            jointRight3.disable();
        }
        
        // The 40-unit length constraints run after stepping and the dummy pull, so the bones are
        // fitted to joints that have already been spaced.
        leftConstraint1.update(delta);
        leftConstraint2.update(delta);
        rightConstraint1.update(delta);
        rightConstraint2.update(delta);
        
        // Bones take the joint positions after the constraints ran, and computeBounds follows the
        // endpoint changes so the bounds match the new lines.
        boneLeft1.start.setLocation(jointLeft1.location);
        boneLeft1.end.setLocation(jointLeft2.location);
        boneLeft2.start.setLocation(jointLeft2.location);
        boneLeft2.end.setLocation(jointLeft3.location);
        boneLeft1.computeBounds();
        boneLeft2.computeBounds();
        
        boneRight1.start.setLocation(jointRight1.location);
        boneRight1.end.setLocation(jointRight2.location);
        boneRight2.start.setLocation(jointRight2.location);
        boneRight2.end.setLocation(jointRight3.location);
        boneRight1.computeBounds();
        boneRight2.computeBounds();
        
        boolean smoking = false;
        // At or below 0.2 of max health (3 of 15) a puff comes every 0.2 of delta time, at or
        // below 0.5 (7.5) every 0.75; above that no smoke is made and the timer keeps its value.
        final float v = health.getValue() / health.getMax();
        if (v <= 0.2f) {
            smoking = true;
            smokeInterval = 0.2f;
        } else if (v <= 0.5f) {
            smoking = true;
            smokeInterval = 0.75f;
        }
        if (smoking) {
            // smokeTimer starts at 0, so the first puff appears on the first smoking step, and the
            // timer is reset to the current interval after each puff.
            smokeTimer -= delta;
            if (smokeTimer <= 0.0f) {
                smokeTimer = smokeInterval;
                final DrawableObject dust
                    = DrawableObject.obtain("smoke");
                dust.graphics.setAsset(Asset.load("gfx/effect/dust"));
                // Puffs start at a random X within 0.8 head widths either side of the body, at the
                // head's world Y and 0.5 below the body's Z, move up at 150 and scale toward 2.
                dust.location.set(
                    location.getX()
                        + MathUtils.nextSignedFloat()
                            * head.graphics.getWidth() * 0.8f,
                    head.location.getPosition()[1],
                    location.getZ() - 0.5f);
                dust.location.velocity.setXY(0.0f, -150.0f);
                dust.scale.tweenTo(2.0f, 2.0f, 1.0f, EasingType.CONSTANT);
                // The local trigger pairs this puff's animation_stop event with a kill event for
                // the same puff.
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
                Engine.stage.add(dust);
            }
        }
        
        // The open-arms button follows the body's X and Y each step, so it stays on the player.
        openArmsButton.location.set(
            location.getX(), location.getY());
        
        if (InputManager.isKeyDown("k")) {
            takeDamage(999.0f);
        }
    }
    
    @Override
    public final void draw(final Stage context) {
        // A red flash is set only on draw frames divisible by 4 at health ≤ 20%, or by 16 at ≤
        // 50%; at health 5 of 15 (0.33), frames 0, 16 and 32 flash.
        final float v = health.getValue() / health.getMax();
        final float frame
            = Engine.getDrawFrames();
        
        if (v <= 0.2f && frame % 4.0f == 0.0f) {
            color.setColor(1.0f, 0.0f, 0.0f, 1.0f);
        } else if (v <= 0.5f && frame % 16.0f == 0.0f) {
            color.setColor(1.0f, 0.0f, 0.0f, 1.0f);
        }
        
        // The bones get the body's current color, flash included, before the body is drawn.
        boneLeft1.color.setColor(
            color.red, color.green, color.blue, color.alpha);
        boneLeft2.color.setColor(
            color.red, color.green, color.blue, color.alpha);
        
        boneRight1.color.setColor(
            color.red, color.green, color.blue, color.alpha);
        boneRight2.color.setColor(
            color.red, color.green, color.blue, color.alpha);
        
        super.draw(context);
        
        // Color is set back to white after drawing, so a flash lasts one frame and any other tint
        // on the body is overwritten.
        color.setColor(1.0f, 1.0f, 1.0f, 1.0f);
    }
}
