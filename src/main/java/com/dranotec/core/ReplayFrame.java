/*
 * Holds one recorded step of input (its time, speed, controller states, key strings and an
 * optional initial state) and converts it to and from the tagged text format. serialize writes
 * controller states inline as nested ControllerState tags, which deserialize hands to
 * ControllerState.deserialize, so both sides must keep the same key names.
 */
package com.dranotec.core;

import java.util.ArrayList;
import java.util.Iterator;

public final class ReplayFrame extends BoltObject {
	/**
	 * -1 stays when a frame is built with the no-argument constructor and the data has no id.
	 */
	private int frameId = -1;
	public String initialState = null;
	public float time = 0.0f;
	/**
	 * Default step of one sixtieth, about 0.0167, which frames whose data has no speed key keep.
	 */
	public float speed = 1.0f / 60.0f;
	public ArrayList controllerStates = new ArrayList();
	public ArrayList keys = new ArrayList();

	public ReplayFrame() {
		super("ReplayFrame");
	}

	/**
	 * The lists are stored by reference, not copied, so later changes made by the caller show in
	 * the frame.
	 */
	public ReplayFrame(final int n, final float time, final float speed, final ArrayList controllerStates, final ArrayList keys) {
		super("ReplayFrame");
		this.frameId = n;
		// Frames built here never carry an initial state; only deserialize sets one.
		this.initialState = null;
		this.time = time;
		this.speed = speed;
		this.controllerStates = controllerStates;
		this.keys = keys;
	}

	@Override
	public final void serialize(final TagDataWriter saveBuffer) {
        saveBuffer.openTag("ReplayFrame");
        saveBuffer.writeInt("id", this.frameId);
        // initial_state is written only when present, so a round trip otherwise keeps it null.
        if (this.initialState != null) {
            saveBuffer.writeKeyValue("initial_state", this.initialState);
        }
        saveBuffer.writeFloat("time", this.time);
        saveBuffer.writeFloat("speed", this.speed);
        // The raw list is cast, so every element must be a ControllerState or the loop throws
        // ClassCastException.
        for (final ControllerState controllerState : (ArrayList<ControllerState>) this.controllerStates) {
            saveBuffer.writeKey("controller_state");
            final TagDataWriter saveBuffer2 = saveBuffer;
            final ControllerState controllerState2 = controllerState;
            saveBuffer2.openTag("ControllerState");
            saveBuffer2.writeKeyValue("type", controllerState2.type.toString());
            saveBuffer2.writeInt("id", controllerState2.controllerId);
            saveBuffer2.writeBoolean("button_north_down", controllerState2.northDown);
            saveBuffer2.writeBoolean("button_east_down", controllerState2.eastDown);
            saveBuffer2.writeBoolean("button_south_down", controllerState2.southDown);
            saveBuffer2.writeBoolean("button_west_down", controllerState2.westDown);
            saveBuffer2.writeBoolean("button_l1_down", controllerState2.l1Down);
            saveBuffer2.writeBoolean("button_l2_down", controllerState2.l2Down);
            saveBuffer2.writeBoolean("button_l3_down", controllerState2.l3Down);
            saveBuffer2.writeBoolean("button_r1_down", controllerState2.r1Down);
            saveBuffer2.writeBoolean("button_r2_down", controllerState2.r2Down);
            saveBuffer2.writeBoolean("button_r3_down", controllerState2.r3Down);
            saveBuffer2.writeBoolean("button_start_down", controllerState2.startDown);
            saveBuffer2.writeBoolean("button_select_down", controllerState2.selectDown);
            saveBuffer2.writeBoolean("dpad_up_down", controllerState2.dpadUpDown);
            saveBuffer2.writeBoolean("dpad_right_down", controllerState2.dpadRightDown);
            saveBuffer2.writeBoolean("dpad_down_down", controllerState2.dpadDownDown);
            saveBuffer2.writeBoolean("dpad_left_down", controllerState2.dpadLeftDown);
            saveBuffer2.writeFloat("stick_l_x", controllerState2.stickLX);
            saveBuffer2.writeFloat("stick_l_y", controllerState2.stickLY);
            saveBuffer2.writeFloat("stick_r_x", controllerState2.stickRX);
            saveBuffer2.writeFloat("stick_r_y", controllerState2.stickRY);
            saveBuffer2.closeTag();
        }
        // Each key string goes under its own key entry in list order; elements must be strings.
        final Iterator<String> iterator2 = this.keys.iterator();
        while (iterator2.hasNext()) {
            saveBuffer.writeKeyValue("key", iterator2.next());
        }
        saveBuffer.closeTag();
    }

	public static ReplayFrame deserialize(final String s) {
        final TagDataReader tagReader;
        // As in Replay.deserialize, a wrong root tag is reported and printed, but parsing still
        // goes on.
        if (!(tagReader = new TagDataReader(s)).getRootTag().equals("<ReplayFrame>")) {
            final ErrorInfo forKey = ErrorInfo.forKey("data_cast_fail");
            forKey.addNote(tagReader.getRootTag() + " =/= <ReplayFrame>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail", forKey);
            new Exception().printStackTrace();
            System.err.println(s);
        }
        // Starts from the defaults, so missing keys leave id -1, speed one sixtieth and empty
        // lists.
        final ReplayFrame replayFrame = new ReplayFrame();
        while (tagReader.hasNext()) {
            final String next = tagReader.next();
            if (next.equals("id")) {
                replayFrame.frameId = tagReader.nextInt();
            }
            else if (next.equals("initial_state")) {
                replayFrame.initialState = tagReader.next();
            }
            else if (next.equals("time")) {
                replayFrame.time = tagReader.nextFloat();
            }
            else if (next.equals("speed")) {
                replayFrame.speed = tagReader.nextFloat();
            }
            else if (next.equals("controller_state")) {
                // Repeated controller_state and key entries are appended in the order they appear,
                // rebuilding the lists serialize wrote.
                replayFrame.controllerStates.add(ControllerState.deserialize(tagReader.next()));
            }
            else if (next.equals("key")) {
                replayFrame.keys.add(tagReader.next());
            }
        }
        return replayFrame;
    }
}
