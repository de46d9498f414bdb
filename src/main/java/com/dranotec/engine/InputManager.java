/*
 * Keeps engine-wide input state in static fields and turns platform callbacks into dispatched
 * events, while an instance wraps a BitmapFont to measure and draw text. init must run before any
 * static handler, because it creates the key lists, both mouse states and, except on Android, the
 * controller lists and listener. Handlers such as keyDown, mouseDown and controllerButtonDown
 * update the shared state and dispatch an Event. update, run once per frame, turns pressed keys
 * into held ones, polls controller sticks and triggers, and reports accelerometer changes. In a
 * mouse LocationPair, start is the world position, end is the screen position, speed is the
 * running scroll total and the three flags are the left, middle and right buttons.
 */
package com.dranotec.engine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

import java.util.ArrayList;
import java.util.List;

//TODO MousePosition object

public class InputManager {

	//TODO all variables below are initialized later. Don't use them immediately unless you really need to!
	private BitmapFont font;
	private float lineHeight;
    /**
     * Cleared by update once the object stops being active.
     */
    public static DrawableObject focusedObject;
    public static boolean inputBlocked;
    static InputAdapter inputProcessor;
    static ControllerListener controllerListener;
    /**
     * Keys stay here from the update after their press until keyUp, and a hold event fires for
     * each of them every update.
     */
    static List heldKeys;
    /**
     * Keys pressed since the last update; update moves them into heldKeys and then empties this
     * list.
     */
    static List pressedKeys;
    static LocationPair mouseState;
    /**
     * The state before the latest mouse event, which getMouseDelta subtracts from the current one.
     */
    static LocationPair previousMouseState;
    /**
     * Live ControllerState per controller, looked up by list position, so a controller's id serves
     * as its index.
     */
    static List controllers;
    /**
     * Parallel to controllers: each entry is a copy taken just before the latest button or axis
     * change.
     */
    static List controllerStates;
    /**
     * The last accelerometer readings, compared with fresh ones in update to decide whether to
     * fire a motion event.
     */
    static float accelerometerX;
    static float accelerometerY;
    static float accelerometerZ;
    
    private static Sensor sensor;
    
    public final float getLineHeight() {
    	return lineHeight;
    }
    
    public final float getTextWidth(String text) {
    	return font.getMultiLineBounds(text).width;
    }
    
    public final float getTextHeight(String text) {
    	return font.getMultiLineBounds(text).height;
    }
    
    //TODO use rgba object
    public final void drawText(String text, float x, float y, float[] rgba) {		
		font.setColor(rgba[0], rgba[1], rgba[2], rgba[3]);
		font.draw(Core.spriteBatch, text, x, y);
	}	
    
    public InputManager(BitmapFont font) {
        this.font = font;
        // Measured once from "X", so later changes to the font's scale are not reflected.
        lineHeight = font.getMultiLineBounds("X").height;
	    font.setUseIntegerPositions(true);
    }
    
    public static void init() {
    	focusedObject = null;
    	inputBlocked = false;
    	inputProcessor = new InputAdapter();
    	Gdx.input.setInputProcessor(inputProcessor);
    	heldKeys = new ArrayList();
    	pressedKeys = new ArrayList();
    	// Both states start at zero with no buttons down, so getMouseDelta works before any mouse
    	// input.
    	mouseState = new LocationPair(Location.obtain(0,0), Location.obtain(0,0), 0, false, false, false);
    	previousMouseState = new LocationPair(Location.obtain(0,0), Location.obtain(0,0), 0, false, false, false);
    	// On Android the controller lists stay null, and getController and update check for that.
    	if (Core.platform != Platform.ANDROID) {
		    controllers = new ArrayList();
		    controllerStates = new ArrayList();
		    Controllers.addListener(controllerListener = new ControllerListener());
		    int count = ControllerListener.controllerCount();
            Log.log(count + " controller" + (count != 1 ? "s" : "") + " detected.");
            ControllerListener.initializeControllers();
	    }
    }
    
    /**
     * Offsets the point from the screen center and scales it by the context's z over screen width
     * divided by the system camera zoom. Example: width 800, height 600, camera zoom 2 gives zoom
     * 400; with the context at (10, 20) and z 1, screen (600, 300) maps to (10 + 200/400, 20 + 0)
     * = (10.5, 20). The result comes from the Location pool.
     */
    public static Location screenToWorld(float x, float y, RenderContext context) {
        float zoom = DisplayManager.getWidth() / Core.systemCamera.getZoom();
        float z = context.location.getZ();
        return Location.obtain(context.location.getX() + (x - DisplayManager.getWidth() / 2f) * z / zoom, context.location.getY() + (y - DisplayManager.getHeight() / 2f) * z / zoom);
    }
    
    public static void keyDown(String keyName) {
        Event.dispatch(new Event(null, EventType.KEYBOARD, keyName + "_down"));
        // Update promotes the key to held on its next run, so its first hold event comes one
        // update later.
        pressedKeys.add(keyName);
    }
    
    public static void keyUp(String keyName) {
        Event.dispatch(new Event(null, EventType.KEYBOARD, keyName + "_up"));
        // The key is removed from both lists so that isKeyDown turns false at once.
        pressedKeys.remove(keyName);
        heldKeys.remove(keyName);
    }
    
    public static boolean isKeyDown(String keyName) {
    	if (pressedKeys.contains(keyName) || heldKeys.contains(keyName)) {
    		return true;
    	}
    	return false;
    }
    
    private static boolean isHeld(String key) {return heldKeys.contains(key);}
    
    /**
     * Replays mouseMove with the stored screen position, so the world position is computed again
     * against the current camera.
     */
    private static void refreshMouse() {mouseMove((int)mouseState.end.getX(), (int)mouseState.end.getY());}
    
    /**
     * Returns a copy, so callers cannot change the shared state.
     */
    public static LocationPair getMouseState() {return mouseState.copy();}
    
    private static LocationPair getPreviousMouseState() {return previousMouseState.copy();}
    
    /**
     * Subtracts the previous state field by field: a previous screen position of (100, 50) and a
     * current one of (110, 45) give an end delta of (10, -5). The speed difference is the scroll
     * since the previous event, and the button flags come from the current state.
     */
    public static LocationPair getMouseDelta() {
    	Location start = Location.obtain(mouseState.start.getX() - previousMouseState.start.getX(), mouseState.start.getY() - previousMouseState.start.getY());
    	Location end = Location.obtain(mouseState.end.getX() - previousMouseState.end.getX(), mouseState.end.getY() - previousMouseState.end.getY());
    	float speed = mouseState.speed - previousMouseState.speed;
    	return new LocationPair(start, end, speed, mouseState.looping, mouseState.flipped, mouseState.closed);
    }
    
    public static void mouseMove(int x, int y) {
    	Location pos = screenToWorld(x, y, Core.systemCamera);    	
    	//copy the current state into the previous one in place
    	LocationPair old = previousMouseState;
    	old.start.moveTo(mouseState.start.getX(), mouseState.start.getY());
    	old.end.moveTo(mouseState.end.getX(), mouseState.end.getY());
    	old.speed = mouseState.speed;
    	old.looping = mouseState.looping;
    	old.flipped = mouseState.flipped;
    	old.closed = mouseState.closed;
    	previousMouseState = old;
    	mouseState.start.moveTo(pos.getX(), pos.getY());
    	// Only the positions change here; scroll total and button flags carry over.
    	mouseState.end.moveTo(x, y);
    	// The pooled world Location is returned after its coordinates have been copied.
    	pos.free();
    	Event.dispatch(new Event(null, EventType.MOUSE, "mouse_move", mouseState.copy()));
    }
    
    public static void mouseScroll(int amount) {
    	LocationPair old = mouseState;
    	previousMouseState = old;
    	// Speed accumulates the scroll amount as a running total. A new pair is built so that the
    	// previous and current states never share Location objects.
    	mouseState = new LocationPair(Location.obtain(old.start.getX(), old.start.getY()), Location.obtain(old.end.getX(), old.end.getY()), old.speed + amount, old.looping, old.flipped, old.closed);
    	Event.dispatch(new Event(null, EventType.MOUSE, "mouse_scroll", mouseState.copy()));
    }
    
    public static void mouseDown(int x, int y, char button) {
    	LocationPair old = mouseState;
    	previousMouseState = old;
    	boolean left = old.looping;
    	boolean middle = old.flipped;
    	boolean right = old.closed;
    	// Any other button character leaves the flags unchanged, yet a "mouse_<char>_down" event
    	// is still dispatched.
    	if (button == 'l') {left = true;}
    	else if (button == 'm') {middle = true;}
    	else if (button == 'r') {right = true;}
    	mouseState = new LocationPair(screenToWorld(x, y, Core.systemCamera), Location.obtain(x,y), old.speed, left, middle, right);
    	Event.dispatch(new Event(null, EventType.MOUSE, "mouse_" + button + "_down", mouseState.copy()));
    }
    
    public static void mouseDragged(int x, int y) {
    	LocationPair old = mouseState;
    	previousMouseState = old;
    	mouseState = new LocationPair(screenToWorld(x, y, Core.systemCamera), Location.obtain(x,y), old.speed, old.looping, old.flipped, old.closed);
    	Event.dispatch(new Event(null, EventType.MOUSE, "mouse_drag", mouseState.copy()));
    }
    
    public static void mouseUp(int x, int y, char button) {
    	LocationPair old = mouseState;
    	previousMouseState = old;
    	boolean left = old.looping;
    	boolean middle = old.flipped;
    	boolean right = old.closed;
    	if (button == 'l') {left = false;}
    	else if (button == 'm') {middle = false;}
    	else if (button == 'r') {right = false;}
    	mouseState = new LocationPair(screenToWorld(x, y, Core.systemCamera), Location.obtain(x,y), old.speed, left, middle, right);
    	Event.dispatch(new Event(null, EventType.MOUSE, "mouse_" + button + "_up", mouseState.copy()));
    }

	/**
	 * Returns the live state, which later handler calls keep mutating; it is null when the id is
	 * out of range or there are no controllers.
	 */
	public static ControllerState getController(int id) {
		if (controllers == null || id < 0 || id >= controllers.size()) {
			return null;
		}
		return (ControllerState)controllers.get(id);
	}

	private static ControllerState getControllerSnapshot(int id) {
		if (controllers != null && id >= 0 && id < controllers.size()) {
			return (ControllerState)controllerStates.get(id);
		}
		return null;
	}

	public static void controllerConnected(String name, int id) {
		Log.log("Controller connected. Name: " + name + ". ID: " + id);
		// Checked in order: a lowercase name containing "ouya" wins, then "xbox", then "wireless".
		// "Xbox Wireless Controller" therefore becomes XBOX360, not PS4.
		name = name.toLowerCase();
		GamepadType type = GamepadType.UNKNOWN;
		if (name.indexOf("ouya") != -1) {
			type = GamepadType.OUYA;
		} else if (name.indexOf("xbox") != -1) {
			type = GamepadType.XBOX360;
		} else if (name.indexOf("wireless") != -1) {
			type = GamepadType.PS4;
		}
		if (type == GamepadType.UNKNOWN) {
			Log.log("Warning: Controller type unknown.");
		}
		controllerListener.gamepadTypes[id] = type;
		//initialize controller states
		controllers.add(new ControllerState(type, id));
		controllerStates.add(new ControllerState(type, id));
		// The event carries the live state, not a copy.
		Event.throwEventWithData(null, EventType.CONTROLLER, "connect", controllers.get(id));
	}

	public static void controllerDisconnected(int id) {
		// The state is read before removal so the event can carry it, and removing it shifts every
		// later controller down by one index.
		ControllerState state = (ControllerState)controllers.get(id);
		controllers.remove(id);
		controllerStates.remove(id);
		Event.throwEventWithData(null, EventType.CONTROLLER, "disconnect", state);
	}

	public static void controllerButtonDown(int id, String button) {
		ControllerState state = (ControllerState)controllers.get(id);
		// The copy is taken before the change, so getControllerSnapshot yields the state from
		// before this button event.
		controllerStates.set(id, state.copy());
		state.setButton(button, true);
		Event.throwEventWithData(null, EventType.CONTROLLER, button + "_down", state);
	}
	
	public static void controllerButtonUp(int id, String button) {
		ControllerState state = (ControllerState)controllers.get(id);
		controllerStates.set(id, state.copy());
		state.setButton(button, false);
		Event.throwEventWithData(null, EventType.CONTROLLER, button + "_up", state);
	}
	
	public static void controllerAxis(int id, String axis, float value) {
		// Magnitudes under 0.01 snap to 0, so update's nonzero check skips sticks at rest. No
		// event fires here; update fires the stick events.
		if (Math.abs(value) < 0.01f) {
			value = 0;
		}
		ControllerState state = (ControllerState)controllers.get(id);
		controllerStates.set(id, state.copy());
		if (axis.equals("stick_l_x")) {
			state.stickLeftX = value;
		} else if (axis.equals("stick_l_y")) {
			state.stickLeftY = value;
		} else if (axis.equals("stick_r_x")) {
			state.stickRightX = value;
		} else if (axis.equals("stick_r_y")) {
			state.stickRightY = value;
		}
	}
    
    private static float getAccelerometerX() {return accelerometerX;}

    private static float getAccelerometerY() {return accelerometerY;}

    private static float getAccelerometerZ() {return accelerometerZ;}
    
    public static void update() {
    	//TODO use a 3D vector object
        Platform platform = Core.platform;
    	boolean fireMotion = false;
    	float x;
    	float y;
    	float z;
        
    	//native platform controls
        if (platform == Platform.DESKTOP) {
        	//inputs
        }
        
        //universal controls
        //defocus if dead
        if (focusedObject != null && !focusedObject.isActive()) {
        	focusedObject = null;
        }

        //keyboard
        for (Object object : heldKeys) {
	        String keyName = (String)object;
	        Event.dispatch(new Event(null, EventType.KEYBOARD, keyName + "_hold"));
        }
        
        for (Object object : pressedKeys) {
	        String keyName = (String)object;
	        if (!heldKeys.contains(keyName)) {
	    		heldKeys.add(keyName);
	    	}
        }

	    pressedKeys.clear();
	    
	    ControllerState controller = null;
	    if (controllers != null) {
		    for (Object object : controllers) {
			    controller = (ControllerState)object;
			    // Unknown and PS4 pads keep a deadzone of 0, so any nonzero stick value fires.
			    float DEADZONE = 0f;
			    if (controller.type == GamepadType.OUYA) {
				    DEADZONE = 0.01f;
			    } else if (controller.type == GamepadType.XBOX360) {
				    DEADZONE = 0.3f;
				    if (controller.leftTriggerPressed || controller.rightTriggerPressed) {
					    // Axis 4 is read straight from the device: the left trigger is released
					    // once the axis drops below 0.8, and the right trigger once it rises above
					    // -0.8.
					    float z2 = ControllerListener.getController(controller.id).getAxis(4);
                        if (z2 < 0.8f && controller.leftTriggerPressed) {
                        	controllerButtonUp(controller.id, "l2");
                        }
                        if (z2 > -0.8f && controller.rightTriggerPressed) {
                        	controllerButtonUp(controller.id, "r2");
                        }
                    }
                }
                //fire a stick event when a stick is off center and outside the deadzone
                if (controller.stickLeftX != 0 || controller.stickLeftY != 0) {
	                // Fires every update while either axis reaches the deadzone. For an Xbox pad,
	                // x 0.2 and y 0.35 fire because 0.35 ≥ 0.3.
	                if (Math.abs(controller.stickLeftX) >= DEADZONE || Math.abs(controller.stickLeftY) >= DEADZONE) {
		                Event.throwEventWithData(null, EventType.CONTROLLER, "stick_l_move", controller);
	                }
                }
                if (controller.stickRightX != 0 || controller.stickRightY != 0) {
	                if (Math.abs(controller.stickRightX) >= DEADZONE || Math.abs(controller.stickRightY) >= DEADZONE) {
		                Event.throwEventWithData(null, EventType.CONTROLLER, "stick_r_move", controller);
	                }
                }
            }
	    }

        // The accelerometer is polled only while motion listeners exist, so the stored values can
        // be stale when listeners are added.
        if (Event.motionListenerCount() != 0) {
            x = Gdx.input.getAccelerometerX();
            y = Gdx.input.getAccelerometerY();
            z = Gdx.input.getAccelerometerZ();
            
            if (accelerometerX != x) {fireMotion = true;accelerometerX = x;}
            if (accelerometerY != y) {fireMotion = true;accelerometerY = y;}
            if (accelerometerZ != z) {fireMotion = true;accelerometerZ = z;}
            
            // A single event carries all three axes when any of them changed.
            if (fireMotion) {Event.dispatch(new Event(null, EventType.MOTION, "accelerometer_change", new float[]{accelerometerX, accelerometerY, accelerometerZ}));}
        }
        
        //TODO multitouch/touchpad, etc.
    }

	public InputManager() {
	}
}
