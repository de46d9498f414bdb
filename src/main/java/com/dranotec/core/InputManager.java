/*
 * Keeps all input state in static fields and turns it into events. GameInputProcessor feeds key,
 * mouse and scroll calls into it. Controller callbacks feed the controller lists. Key names sit in
 * pressedKeys from the moment of pressing until the next update, which moves them into heldKeys.
 * Mouse state is a pair of LocationPairs: world position first, screen position second, weight as
 * accumulated scroll, and flipX, flipY and locked as the left, middle and right button flags.
 * update is meant to run once per frame, and init must run before anything else because the lists
 * start null.
 */
package com.dranotec.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.Controllers;
import com.dranotec.engine.LocationPair;
import com.dranotec.engine.Platform;
import com.dranotec.engine.Polygon;

import java.util.ArrayList;
import java.util.List;

public class InputManager {
	/**
	 * update clears this once the screen reports itself inactive.
	 */
	public static DrawableObject activeScreen;
	
	public static boolean initialized;
	
	private static GameInputProcessor inputProcessor;
	private static ControllerListener controllerListener;
	
	/**
	 * Names that survived at least one update while down; each update emits "_hold" for every name
	 * here.
	 */
	private static List heldKeys;
	/**
	 * Names pressed since the last update; update moves them into heldKeys and empties this list.
	 */
	private static List pressedKeys;
	/**
	 * Current state: first holds world coordinates and second holds screen pixels. Weight is the
	 * running scroll total; flipX, flipY and locked are the left, middle and right button flags.
	 */
	private static LocationPair mouseState;
	/**
	 * State before the most recent mouse change; getMouseDelta subtracts it from mouseState.
	 */
	private static LocationPair previousMouseState;
	/**
	 * Indexed by controller id in connection order; stays null on Android because init skips
	 * controller setup there.
	 */
	private static List controllers;
	/**
	 * Parallel to controllers, holding each controller's state from just before its latest button
	 * or axis change.
	 */
	private static List controllerSnapshots;
	
	/**
	 * Last accelerometer readings, kept so that update can dispatch only when a value actually
	 * changes.
	 */
	private static float accelerometerX;
	private static float accelerometerY;
	private static float accelerometerZ;
	
	private static InputSource inputSource;
	
	public Location origin;
	public Location cursorPosition;
	public Location dragOrigin;
	
	Polygon stage;
	
	public InputManager() {
		
	}

	/**
	 * Resets every static field, registers the processor with Gdx.input and, off Android, hooks
	 * controller connection events.
	 */
	public static void init() {
		activeScreen = null;
		
		initialized = false;
		
		inputProcessor = new GameInputProcessor();
		Gdx.input.setInputProcessor(inputProcessor);
		
		heldKeys = new ArrayList();
		pressedKeys = new ArrayList();
		// Both states start at world and screen origin, with zero scroll and all buttons up.
		mouseState = new LocationPair(Location.create2D(0, 0), Location.create2D(0, 0), 0.0F,false, false, false);
		previousMouseState = new LocationPair(Location.create2D(0, 0), Location.create2D(0, 0), 0.0F, false, false, false);
		if (Engine.platform != Platform.ANDROID) {
			controllers = new ArrayList();
			controllerSnapshots = new ArrayList();
			
			controllerListener = new ControllerListener();
			Controllers.addListener(controllerListener);
			
			int numControllers = ControllerListener.getControllerCount();
			String s = "";
			// Pluralises the log message: 1 gives "1 controller detected.", while 0 or 2 give
			// "controllers".
			if (numControllers != 1) {
				s = "s";
			}
			
			Log.log(numControllers + " controller" + s + " detected.");
			
			ControllerListener.initControllers();
		}
	}
	
	/**
	 * Computes pixels per view unit, takes the point's offset from the screen centre, divides by
	 * that ratio, scales by the stage's depth z and adds the stage position. For example, width
	 * 800 and view width 400 give ratio 2. With z = 1, screenX 600 and stage x 10, that yields
	 * (600 - 400) / 2 + 10 = 110. Y uses the same ratio and is not flipped.
	 */
	public static Location screenToWorld(float screenX, float screenY, Stage stage) {
		float screenToWorldX = Display.getWidth2() / Engine.mainCamera.getViewWidth();
		float z = stage.location.getZ();
		float x = z * (screenX - Display.getWidth2() / 2.0F) / screenToWorldX + stage.location.getX();
		float y = z * (screenY - Display.getHeight2() / 2.0F) / screenToWorldX + stage.location.getY();
		
		return Location.create2D(x, y);
	}
	
	/**
	 * Inverse of screenToWorld. With the numbers above, (110 - 10) * 2 / 1 + 400 gives back 600.
	 */
	private static float[] worldToScreen(float worldX, float worldY, Stage stage) {
		float screenToWorldX = Display.getWidth2() / Engine.mainCamera.getViewWidth();
		float z = stage.location.getZ();
		float screenX = (worldX - stage.location.getX()) * screenToWorldX / z + Display.getWidth2() / 2.0F;
		float screenY = (worldY - stage.location.getY()) * screenToWorldX / z + Display.getHeight2() / 2.0F;
		float[] returnArray = {screenX, screenY};
		
		return returnArray;
	}
	
	public static void pressKey(String keyName) {
		// The event goes out before the name is recorded, so during its own "_down" event this key
		// is not yet in pressedKeys.
		Event.dispatch(new Event(null, EventType.KEYBOARD, keyName + "_down"));
		pressedKeys.add(keyName);
	}
	
	public static void releaseKey(String keyName) {
		Event.dispatch(new Event(null, EventType.KEYBOARD, keyName + "_up"));
		// Clearing both lists makes the key read as up at once, whether or not an update has
		// promoted it yet.
		pressedKeys.remove(keyName);
		heldKeys.remove(keyName);
	}
	
	/**
	 * True from the press until the release: first through pressedKeys, then after the next update
	 * through heldKeys.
	 */
	public static boolean isKeyDown(String keyCode)
	{
		if (pressedKeys.contains(keyCode)) return true;
		if (heldKeys.contains(keyCode)) return true;
		
		return false;
	}
	
	private static boolean isHeldKey(String keyCode)
	{
		return heldKeys.contains(keyCode);
	}
	
	public static ArrayList getPressedKeys() {
		// Returns a new list, so callers can modify it without touching the live state.
		return new ArrayList(pressedKeys);
	}
	
	public static void setPressedKeys(ArrayList keys) {
		// Stores the caller's list itself, so later pressKey, releaseKey and update calls modify
		// that same list.
		pressedKeys = keys;
	}
	
	private static void clearKeys() {
		pressedKeys.clear();
		heldKeys.clear();
	}
	
	/**
	 * Replays the last screen position through moveMouse, which recomputes world coordinates
	 * against the current camera. The screen part of the delta therefore becomes zero and only the
	 * camera's movement shows in the world part.
	 */
	private static void resetMouse() {
		moveMouse((int)mouseState.second.getX(), (int)mouseState.second.getY());
	}
	
	public static LocationPair getMouseState() {
		return mouseState.copy();
	}
	
	private static LocationPair getPreviousMouseState() {
		return previousMouseState.copy();
	}
	
	/**
	 * Subtracts the previous state's locations and weight from the current ones; for example, a
	 * weight of 3 before and 5 now gives 2. Button flags are taken from the current state, not
	 * differenced.
	 */
	public static LocationPair getMouseDelta() {
		Location delta1 = Location.create2D(mouseState.first.getX() - previousMouseState.first.getX(), mouseState.first.getY() - previousMouseState.first.getY());
		Location delta2 = Location.create2D(mouseState.second.getX() - previousMouseState.second.getX(), mouseState.second.getY() - previousMouseState.second.getY());
		float deltaWeight = mouseState.weight -  previousMouseState.weight;
		LocationPair returnState = new LocationPair(delta1, delta2, deltaWeight, mouseState.flipX, mouseState.flipY, mouseState.locked);
		
		return returnState;
	}
	
	/**
	 * Copies the current values into the previous state field by field, then overwrites the
	 * current state's locations. Weight and button flags are left unchanged by a move.
	 */
	public static void moveMouse(int x, int y) {
		Location worldCoords = screenToWorld(x, y, Engine.mainCamera);
		// Copy the current state into the previous one in place
		previousMouseState.first.set(mouseState.first.getX(), mouseState.first.getY());
		previousMouseState.second.set(mouseState.second.getX(), mouseState.second.getY());
		previousMouseState.weight = mouseState.weight;
		previousMouseState.flipX = mouseState.flipX;
		previousMouseState.flipY = mouseState.flipY;
		previousMouseState.locked = mouseState.locked;
		mouseState.first.set(worldCoords.getX(), worldCoords.getY());
		mouseState.second.set(x, y);
		worldCoords.entity = null;
		Event.dispatch(new Event(null, EventType.MOUSE, "mouse_move", mouseState.copy()));
	}
	
	public static void scrollMouse(int clicks)
	{
		// The old state object becomes the previous one, and a new state repeats its locations
		// with weight increased by clicks. For example, a weight of 2 with clicks of -1 becomes 1.
		previousMouseState = mouseState;
		mouseState = new LocationPair(Location.create2D(previousMouseState.first.getX(), previousMouseState.first.getY()), Location.create2D(previousMouseState.second.getX(), previousMouseState.second.getY()), previousMouseState.weight + clicks, previousMouseState.flipX, previousMouseState.flipY, previousMouseState.locked);
		Event.dispatch(new Event(null, EventType.MOUSE, "mouse_scroll", mouseState.copy()));
	}
	
	public static void pressMouseButton(int x, int y, char button) {
		// The flags are read from the old state, and only the pressed button's flag is raised; a
		// char other than 'l', 'm' or 'r' leaves all three as they were.
		previousMouseState = mouseState;
		boolean buttonLeft = previousMouseState.flipX;
		boolean buttonMiddle = previousMouseState.flipY;
		boolean buttonRight = previousMouseState.locked;
		if (button == 'l')
			buttonLeft = true;
		else if (button == 'm')
			buttonMiddle = true;
		else if (button == 'r')
			buttonRight = true;
		
		Location worldCoords = screenToWorld(x, y, Engine.mainCamera);
		
		mouseState = new LocationPair(worldCoords, Location.create2D(x, y), previousMouseState.weight, buttonLeft, buttonMiddle, buttonRight);
		Event.dispatch(new Event(null, EventType.MOUSE, "mouse_" + button + "_down", mouseState.copy()));
	}
	
	/**
	 * Replaces the position and keeps the weight and all button flags from the previous state.
	 */
	public static void dragMouse(int x, int y) {
		Location worldCoords = screenToWorld(x, y, Engine.mainCamera);
		
		previousMouseState = mouseState;
		mouseState = new LocationPair(worldCoords, Location.create2D(x, y), previousMouseState.weight, previousMouseState.flipX, previousMouseState.flipY, previousMouseState.locked);
		Event.dispatch(new Event(null, EventType.MOUSE, "mouse_drag", mouseState.copy()));
	}
	
	public static void releaseMouseButton(int x, int y, char button) {
		// Mirrors pressMouseButton but lowers the matching flag and dispatches "mouse_" + button +
		// "_up".
		previousMouseState = mouseState;
		boolean buttonLeft = previousMouseState.flipX;
		boolean buttonMiddle = previousMouseState.flipY;
		boolean buttonRight = previousMouseState.locked;
		if (button == 'l')
			buttonLeft = false;
		else if (button == 'm')
			buttonMiddle = false;
		else if (button == 'r')
			buttonRight = false;
		
		Location worldCoords = screenToWorld(x, y, Engine.mainCamera);
		
		mouseState = new LocationPair(worldCoords, Location.create2D(x, y), previousMouseState.weight, buttonLeft, buttonMiddle, buttonRight);
		Event.dispatch(new Event(null, EventType.MOUSE, "mouse_" + button + "_up", mouseState.copy()));
	}
	
	/**
	 * Returns null for an out-of-range index or when controllers were never created.
	 */
	public static ControllerState getController(int controllerNum) {
		ControllerState controller = null;
		
		if ((controllers != null) && (controllerNum >= 0) && (controllerNum < controllers.size()))
			controller = (ControllerState)controllers.get(controllerNum);
		
		return controller;
	}
	
	/**
	 * Bounds are checked against controllers, which is valid because connect and disconnect always
	 * grow and shrink both lists together.
	 */
	private static ControllerState getControllerSnapshot(int controllerNum) {
		ControllerState controller = null;
		
		if ((controllers != null) && (controllerNum >= 0) && (controllerNum < controllers.size()))
			controller = (ControllerState)controllerSnapshots.get(controllerNum);
		
		return controller;
	}
	
	/**
	 * Each entry is a copy made by ControllerState.copy, so the returned list holds separate
	 * objects from the live ones.
	 */
	public static ArrayList copyControllers() {
		ArrayList controllersCopy = new ArrayList();
		
		for (ControllerState controller : (List<ControllerState>)controllers)
			controllersCopy.add(controller.copy());
		
		return controllersCopy;
	}
	
	/**
	 * Replaces the live list's contents with copies of the given states; snapshots are left as
	 * they were.
	 */
	public static void setControllers(ArrayList controllerStates) {
		controllers.clear();
		for (int i = 0; i < controllerStates.size(); i++)
			controllers.add(((ControllerState)controllerStates.get(i)).copy());
	}
	
	/**
	 * Calls reset on every connected controller's state.
	 */
	private static void updateControllers() {
		for (int i = 0; i < controllers.size(); i++) {
			ControllerState state = (ControllerState)controllers.get(i);
			state.reset();
		}
	}
	
	/**
	 * Reports NONE when no controller exists at that index.
	 */
	public static ControllerType getControllerType(int controllerNum) {
		ControllerType type = ControllerType.NONE;
		
		ControllerState controller = getController(controllerNum);
		if (controller != null)
			type = controller.type;
		
		return type;
	}
	
	/**
	 * Classifies the controller by case-insensitive substrings tested in a fixed order. For
	 * example, "Xbox 360 Wireless Receiver" matches "xbox" before "wireless" is tried, so it
	 * becomes XBOX360. New states are appended, so the get at the end assumes ids arrive as 0, 1,
	 * 2 in connection order.
	 */
	public static void onControllerConnected(String controllerName, int controllerId) {
		Log.log("Controller connected. Name: " + controllerName + ". ID: " + controllerId);
		
		String controllerNameLowerCase = controllerName.toLowerCase();
		ControllerType type = ControllerType.UNKNOWN;
		if (controllerNameLowerCase.indexOf("ouya") != -1) {
			type = ControllerType.OUYA;
		} else if (controllerNameLowerCase.indexOf("xbox") != -1) {
			type = ControllerType.XBOX360;
		} else if (controllerNameLowerCase.indexOf("wireless") != -1) {
			type = ControllerType.PS4;
		}
		if (type == ControllerType.UNKNOWN) {
			Log.log("Warning: Controller type unknown.");
		}
		controllerListener.controllerTypes[controllerId] = type;
		controllers.add(new ControllerState(type, controllerId));
		controllerSnapshots.add(new ControllerState(type, controllerId));
		
	    Event.postWithData(null, EventType.CONTROLLER, "connect", controllers.get(controllerId));
	}
	
	public static void onControllerDisconnected(int controllerId) {
	    // The state is fetched before removal so the disconnect event can still carry it.
	    // remove(int) removes by index, which shifts every later controller down one position.
	    ControllerState controllerState = (ControllerState)controllers.get(controllerId);
	    controllers.remove(controllerId);
	    controllerSnapshots.remove(controllerId);
	    
	    Event.postWithData(null, EventType.CONTROLLER, "disconnect", controllerState);
	}
	
	public static void pressControllerButton(int controllerId, String buttonCode) {
		ControllerState controllerState = (ControllerState)controllers.get(controllerId);
		// The snapshot is taken before the change, so it holds the state as it was before this
		// press.
		controllerSnapshots.set(controllerId, controllerState.copy());
		controllerState.setButton(buttonCode, true);
		
		Event.postWithData(null, EventType.CONTROLLER, buttonCode + "_down", controllerState);
	}
	
	public static void releaseControllerButton(int controllerId, String buttonCode) {
		ControllerState controllerState = (ControllerState)controllers.get(controllerId);
		controllerSnapshots.set(controllerId, controllerState.copy());
		controllerState.setButton(buttonCode, false);
		
		Event.postWithData(null, EventType.CONTROLLER, buttonCode + "_up", controllerState);
	}
	
	public static void setControllerAxis(int controllerId, String axisCode, float value) {
		// Axis values with a magnitude under 0.01 are forced to zero. For example, 0.005 becomes
		// 0, while -0.02 is kept.
		float nullValue = 0.01F;
		
		if (Math.abs(value) < nullValue) {
			value = 0;
		}
		
		ControllerState controllerState = (ControllerState)controllers.get(controllerId);
		controllerSnapshots.set(controllerId, controllerState.copy());
		setControllerAxis(controllerState, axisCode, value);
	}
	
	/**
	 * Axis names other than the four stick axes are silently ignored.
	 */
	private static void setControllerAxis(ControllerState controller, String axis, float value) {
		if (axis.equals("stick_l_x"))
			controller.stickLX = value;
		else if (axis.equals("stick_l_y"))
			controller.stickLY = value;
		else if (axis.equals("stick_r_x"))
			controller.stickRX = value;
		else if (axis.equals("stick_r_y"))
			controller.stickRY = value;
	}
	
	private static float getAccelerometerX() {
		return accelerometerX;
	}
	
	private static float getAccelerometerY() {
		return accelerometerY;
	}
	
	private static float getAccelerometerZ() {
		return accelerometerZ;
	}
	
	/**
	 * Runs once per frame. Hold events go out before pressed keys are promoted, so a key pressed
	 * before update N first gets "_hold" at update N+1. Controller events and accelerometer checks
	 * follow.
	 */
	public static void update() {
		boolean hasMouse = Engine.platform == Platform.DESKTOP;
		
		if ((activeScreen != null) && (!activeScreen.isActive())) {
			activeScreen = null;
		}
		
		for (String e : (List<String>)heldKeys) {
			Event.dispatch(new Event(null, EventType.KEYBOARD, e + "_hold"));
		}
		for (String key : (List<String>)pressedKeys) {
			if (!heldKeys.contains(key)) {
				heldKeys.add(key);
			}
		}
		pressedKeys.clear();
		if (controllers != null)
		{
			for (ControllerState controller : (List<ControllerState>)controllers)
			{
				// Dead zone per controller type: 0.01 for OUYA and 0.3 for XBOX360. Other types
				// keep 0, which never zeroes anything because an absolute value is never below 0.
				float nullValueL2 = 0.0F;
				if (controller.type == ControllerType.OUYA)
				{
					nullValueL2 = 0.01F;
				}
				else if (controller.type == ControllerType.XBOX360)
				{
					nullValueL2 = 0.3F;
					if ((controller.l2Down) || (controller.r2Down))
					{
						Controller ctr = ControllerListener.getController(controller.controllerId);
						// Both triggers are read from the single axis 4. L2 is released once that
						// axis drops below 0.8, and R2 once it rises above -0.8.
						float axisL2 = ctr.getAxis(4);
						if ((axisL2 < 0.8F) && (controller.l2Down)) {
							releaseControllerButton(controller.controllerId, "l2");
						}
						if ((axisL2 > -0.8F) && (controller.r2Down)) {
							releaseControllerButton(controller.controllerId, "r2");
						}
					}
				}
				if (Math.abs(controller.stickLX) < nullValueL2) {
					controller.stickLX = 0.0F;
				}
				if (Math.abs(controller.stickLY) < nullValueL2) {
					controller.stickLY = 0.0F;
				}
				if (Math.abs(controller.stickRX) < nullValueL2) {
					controller.stickRX = 0.0F;
				}
				if (Math.abs(controller.stickRY) < nullValueL2) {
					controller.stickRY = 0.0F;
				}
				// Both stick events are posted on every update for every controller, whether or
				// not the sticks moved.
				Event.postWithData(null, EventType.CONTROLLER, "stick_l_move", controller);
				Event.postWithData(null, EventType.CONTROLLER, "stick_r_move", controller);
			}
		}
		
		// The accelerometer is polled only while motion listeners exist. An event is sent only
		// when at least one axis has changed, carrying the values in x, y, z order.
		if (Event.motionListenerCount() != 0) {
			float x = Gdx.input.getAccelerometerX();
			float y = Gdx.input.getAccelerometerY();
			float z = Gdx.input.getAccelerometerZ();
			boolean dispatchEvent = false;
			if (accelerometerX != x) {
				accelerometerX = x;
				dispatchEvent = true;
			}
			if (accelerometerY != y) {
				accelerometerY = y;
				dispatchEvent = true;
			}
			if (accelerometerZ != z) {
				accelerometerZ = z;
				dispatchEvent = true;
			}
			if (dispatchEvent)
			{
				float[] data = {accelerometerX, accelerometerY, accelerometerZ};
				Event.dispatch(new Event(null, EventType.MOTION, "accelerometer_change", data));
			}
		}
	}
	
	public InputManager(Polygon stage, Location origin, Location cursorPosition, Location dragOrigin) {
		this.origin = origin;
	}
}
