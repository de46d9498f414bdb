package com.dranotec.core;

/**
 * Snapshot of one gamepad: the event data of CONTROLLER events and the
 * record of a replay frame.
 */
public final class ControllerState {
	public ControllerType type;
	public int controllerId;
	
	public boolean northDown;
	public boolean eastDown;
	public boolean southDown;
	public boolean westDown;
	public boolean l1Down;
	public boolean l2Down;
	public boolean l3Down;
	public boolean r1Down;
	public boolean r2Down;
	public boolean r3Down;
	public boolean startDown;
	public boolean selectDown;
	public boolean dpadUpDown;
	public boolean dpadRightDown;
	public boolean dpadDownDown;
	public boolean dpadLeftDown;
	
	public float stickLX;
	public float stickLY;
	public float stickRX;
	public float stickRY;
	
	public ControllerState(ControllerType type, int controllerId) {
		this.type = type;
		this.controllerId = controllerId;
	}
	
	public ControllerState copy() {
		ControllerState c = new ControllerState(type, controllerId);
		c.northDown = northDown;
		c.eastDown = eastDown;
		c.southDown = southDown;
		c.westDown = westDown;
		c.l1Down = l1Down;
		c.l2Down = l2Down;
		c.l3Down = l3Down;
		c.r1Down = r1Down;
		c.r2Down = r2Down;
		c.r3Down = r3Down;
		c.startDown = startDown;
		c.selectDown = selectDown;
		c.dpadUpDown = dpadUpDown;
		c.dpadRightDown = dpadRightDown;
		c.dpadDownDown = dpadDownDown;
		c.dpadLeftDown = dpadLeftDown;
		c.stickLX = stickLX;
		c.stickLY = stickLY;
		c.stickRX = stickRX;
		c.stickRY = stickRY;
		return c;
	}
	
	public void reset() {
		northDown = false;
		eastDown = false;
		southDown = false;
		westDown = false;
		l1Down = false;
		l2Down = false;
		l3Down = false;
		r1Down = false;
		r2Down = false;
		r3Down = false;
		startDown = false;
		selectDown = false;
		dpadUpDown = false;
		dpadRightDown = false;
		dpadDownDown = false;
		dpadLeftDown = false;
		stickLX = 0;
		stickLY = 0;
		stickRX = 0;
		stickRY = 0;
	}
	
	public void setButton(String buttonCode, boolean down) {
		if (buttonCode.equals("north"))
			northDown = down;
		else if (buttonCode.equals("east"))
			eastDown = down;
		else if (buttonCode.equals("south"))
			southDown = down;
		else if (buttonCode.equals("west"))
			westDown = down;
		else if (buttonCode.equals("l1"))
			l1Down = down;
		else if (buttonCode.equals("l2"))
			l2Down = down;
		else if (buttonCode.equals("l3"))
			l3Down = down;
		else if (buttonCode.equals("r1"))
			r1Down = down;
		else if (buttonCode.equals("r2"))
			r2Down = down;
		else if (buttonCode.equals("r3"))
			r3Down = down;
		else if (buttonCode.equals("start"))
			startDown = down;
		else if (buttonCode.equals("select"))
			selectDown = down;
		else if (buttonCode.equals("dpad_up"))
			dpadUpDown = down;
		else if (buttonCode.equals("dpad_right"))
			dpadRightDown = down;
		else if (buttonCode.equals("dpad_down"))
			dpadDownDown = down;
		else if (buttonCode.equals("dpad_left"))
			dpadLeftDown = down;
	}
	
	/**
	 * Reads a state written by ReplayFrame.serialize (tag ControllerState).
	 */
	public static ControllerState deserialize(String data) {
		TagDataReader in = new TagDataReader(data);
		
		if (!in.getRootTag().equals("<ControllerState>")) {
			ErrorInfo err = ErrorInfo.forKey("data_cast_fail");
			err.addNote(in.getRootTag() + " =/= <ControllerState>");
			Event.postWithData(null, EventType.ERROR, "data_cast_fail", err);
		}
		
		ControllerState c = new ControllerState(ControllerType.NONE, 0);
		
		while (in.hasNext()) {
			String key = in.next();
			if (key.equals("type"))
				c.type = ControllerType.valueOf(in.next());
			else if (key.equals("id"))
				c.controllerId = in.nextInt();
			else if (key.equals("button_north_down"))
				c.northDown = in.nextBoolean();
			else if (key.equals("button_east_down"))
				c.eastDown = in.nextBoolean();
			else if (key.equals("button_south_down"))
				c.southDown = in.nextBoolean();
			else if (key.equals("button_west_down"))
				c.westDown = in.nextBoolean();
			else if (key.equals("button_l1_down"))
				c.l1Down = in.nextBoolean();
			else if (key.equals("button_l2_down"))
				c.l2Down = in.nextBoolean();
			else if (key.equals("button_l3_down"))
				c.l3Down = in.nextBoolean();
			else if (key.equals("button_r1_down"))
				c.r1Down = in.nextBoolean();
			else if (key.equals("button_r2_down"))
				c.r2Down = in.nextBoolean();
			else if (key.equals("button_r3_down"))
				c.r3Down = in.nextBoolean();
			else if (key.equals("button_start_down"))
				c.startDown = in.nextBoolean();
			else if (key.equals("button_select_down"))
				c.selectDown = in.nextBoolean();
			else if (key.equals("dpad_up_down"))
				c.dpadUpDown = in.nextBoolean();
			else if (key.equals("dpad_right_down"))
				c.dpadRightDown = in.nextBoolean();
			else if (key.equals("dpad_down_down"))
				c.dpadDownDown = in.nextBoolean();
			else if (key.equals("dpad_left_down"))
				c.dpadLeftDown = in.nextBoolean();
			else if (key.equals("stick_l_x"))
				c.stickLX = in.nextFloat();
			else if (key.equals("stick_l_y"))
				c.stickLY = in.nextFloat();
			else if (key.equals("stick_r_x"))
				c.stickRX = in.nextFloat();
			else if (key.equals("stick_r_y"))
				c.stickRY = in.nextFloat();
		}
		
		return c;
	}
}
