package com.dranotec.core;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.controllers.PovDirection;
import com.badlogic.gdx.math.Vector3;

/**
 * Passes gamepad input from gdx-controllers to the InputManager, with
 * button and axis names that depend on the controller type.
 */
public class ControllerListener implements com.badlogic.gdx.controllers.ControllerListener {
	public ControllerType[] controllerTypes = new ControllerType[16];
	
	public static int getControllerCount() {
		return Controllers.getControllers().size;
	}
	
	public static void initControllers() {
		for (int i = 0; i < getControllerCount(); i++)
			InputManager.onControllerConnected(getController(i).getName(), i);
	}
	
	public static Controller getController(int controllerId) {
		return Controllers.getControllers().get(controllerId);
	}
	
	private static int getControllerId(Controller controller) {
		return Controllers.getControllers().indexOf(controller, true);
	}
	
	private ControllerType getType(int controllerId) {
		if (controllerId < 0 || controllerId >= controllerTypes.length || controllerTypes[controllerId] == null)
			return ControllerType.NONE;
		return controllerTypes[controllerId];
	}
	
	private String getButtonCode(ControllerType type, int buttonCode) {
		if (type == ControllerType.XBOX360) {
			switch (buttonCode) {
				case 0: return "south";
				case 1: return "east";
				case 2: return "west";
				case 3: return "north";
				case 4: return "l1";
				case 5: return "r1";
				case 6: return "select";
				case 7: return "start";
				case 8: return "l3";
				case 9: return "r3";
			}
		} else if (type == ControllerType.PS4) {
			switch (buttonCode) {
				case 0: return "west";
				case 1: return "south";
				case 2: return "east";
				case 3: return "north";
				case 4: return "l1";
				case 5: return "r1";
				case 6: return "l2";
				case 7: return "r2";
				case 8: return "select";
				case 9: return "start";
				case 10: return "l3";
				case 11: return "r3";
			}
		} else if (type == ControllerType.OUYA) {
			switch (buttonCode) {
				case 96: return "south";
				case 97: return "east";
				case 99: return "west";
				case 100: return "north";
				case 102: return "l1";
				case 103: return "r1";
				case 104: return "l2";
				case 105: return "r2";
				case 106: return "l3";
				case 107: return "r3";
				case 82: return "start";
				case 19: return "dpad_up";
				case 22: return "dpad_right";
				case 20: return "dpad_down";
				case 21: return "dpad_left";
			}
		}
		return null;
	}
	
	private String getAxisCode(ControllerType type, int axisCode) {
		if (type == ControllerType.XBOX360) {
			switch (axisCode) {
				case 1: return "stick_l_x";
				case 0: return "stick_l_y";
				case 3: return "stick_r_x";
				case 2: return "stick_r_y";
			}
		} else if (type == ControllerType.PS4) {
			switch (axisCode) {
				case 3: return "stick_l_x";
				case 2: return "stick_l_y";
				case 1: return "stick_r_x";
				case 0: return "stick_r_y";
			}
		} else if (type == ControllerType.OUYA) {
			switch (axisCode) {
				case 0: return "stick_l_x";
				case 1: return "stick_l_y";
				case 3: return "stick_r_x";
				case 4: return "stick_r_y";
			}
		}
		return null;
	}
	
	@Override
	public void connected(Controller controller) {
		InputManager.onControllerConnected(controller.getName(), getControllerId(controller));
	}
	
	@Override
	public void disconnected(Controller controller) {
		int id = getControllerId(controller);
		if (id != -1)
			InputManager.onControllerDisconnected(id);
	}
	
	@Override
	public boolean buttonDown(Controller controller, int buttonCode) {
		int id = getControllerId(controller);
		String code = getButtonCode(getType(id), buttonCode);
		if (code != null)
			InputManager.pressControllerButton(id, code);
		return false;
	}
	
	@Override
	public boolean buttonUp(Controller controller, int buttonCode) {
		int id = getControllerId(controller);
		String code = getButtonCode(getType(id), buttonCode);
		if (code != null)
			InputManager.releaseControllerButton(id, code);
		return false;
	}
	
	@Override
	public boolean axisMoved(Controller controller, int axisCode, float value) {
		int id = getControllerId(controller);
		ControllerType type = getType(id);
		if (type == ControllerType.XBOX360 && axisCode == 4) {
			// both triggers share axis 4; InputManager.update releases them
			ControllerState state = InputManager.getController(id);
			if (state == null)
				return false;
			if (value > 0.8f && !state.l2Down)
				InputManager.pressControllerButton(id, "l2");
			else if (value < -0.8f && !state.r2Down)
				InputManager.pressControllerButton(id, "r2");
			return false;
		}
		String code = getAxisCode(type, axisCode);
		if (code != null)
			InputManager.setControllerAxis(id, code, value);
		return false;
	}
	
	@Override
	public boolean povMoved(Controller controller, int povCode, PovDirection value) {
		int id = getControllerId(controller);
		ControllerState state = InputManager.getController(id);
		if (state == null)
			return false;
		boolean up = value == PovDirection.north || value == PovDirection.northEast || value == PovDirection.northWest;
		boolean right = value == PovDirection.east || value == PovDirection.northEast || value == PovDirection.southEast;
		boolean down = value == PovDirection.south || value == PovDirection.southEast || value == PovDirection.southWest;
		boolean left = value == PovDirection.west || value == PovDirection.northWest || value == PovDirection.southWest;
		setDpad(id, "dpad_up", state.dpadUpDown, up);
		setDpad(id, "dpad_right", state.dpadRightDown, right);
		setDpad(id, "dpad_down", state.dpadDownDown, down);
		setDpad(id, "dpad_left", state.dpadLeftDown, left);
		return false;
	}
	
	private void setDpad(int id, String buttonCode, boolean wasDown, boolean down) {
		if (down && !wasDown)
			InputManager.pressControllerButton(id, buttonCode);
		else if (!down && wasDown)
			InputManager.releaseControllerButton(id, buttonCode);
	}
	
	@Override
	public boolean xSliderMoved(Controller controller, int sliderCode, boolean value) {
		return false;
	}
	
	@Override
	public boolean ySliderMoved(Controller controller, int sliderCode, boolean value) {
		return false;
	}
	
	@Override
	public boolean accelerometerMoved(Controller controller, int accelerometerCode, Vector3 value) {
		return false;
	}
}
