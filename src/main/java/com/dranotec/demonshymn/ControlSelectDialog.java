/*
 * A two-option dialog asks whether the player uses a keyboard or a controller. A box outline marks
 * the current choice, starting on the controller. Left and right input from either device moves
 * selectedIndex and slides the box. Confirm input presses the chosen button's CButton child. A GUI
 * "press" event from either button sends a GAME "set_control_type" event with the matching
 * InputMode and closes the dialog. Copies and deserialized instances are built through the private
 * constructor, so each gets its own layer from Dialog's constructor and fresh contents.
 */
package com.dranotec.demonshymn;

import com.dranotec.core.Asset;
import com.dranotec.core.CButton;
import com.dranotec.core.Copyable;
import com.dranotec.core.ControllerState;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.FinishPolicy2;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Polygon;
import com.dranotec.core.Shape;
import com.dranotec.core.ShapeType;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.TextLabel;

public final class ControlSelectDialog extends Dialog {
	/** Prompt */
	private TextLabel prompt;
	/** Option to use keyboard */
	private DrawableObject keyboardButton;
	/** Option to use controller */
	private DrawableObject controllerButton;
	/** Box indicating current selection */
	private Polygon selector;
	/** Current selection index */
	private int selectedIndex;
	
	/**
	 * The prompt is named "text" so that Dialog.setText can find it. Each button gets a CButton
	 * child, which confirm input later looks up by the name "CButton", plus a PressButton visual.
	 */
	private ControlSelectDialog(String name) {
		super(name);
		prompt = new TextLabel("text", Asset.getAsset("fnt/default_ui"));
		prompt.position.set(0, -300);
		prompt.create("How are you playing today?");
		embed(prompt);
		
		keyboardButton = DrawableObject.spawn("keyboard_btn");
		keyboardButton.graphics.setAsset(Asset.getAsset(
			"gfx/ui/controls_menu/keyboard_btn"));
		keyboardButton.position.set(-300, 0);
		CButton keyboardPress = CButton.createDefault();
		keyboardButton.addChild(keyboardPress);
		PressButton keyboardVisual = new PressButton();
		keyboardButton.addChild(keyboardVisual);
		embed(keyboardButton);
		// Adding the button to buttons lets the inherited setText reposition it and disableButtons
		// disable it.
		buttons.add(keyboardButton);
		
		controllerButton = DrawableObject.spawn("controller_btn");
		controllerButton.graphics.setAsset(Asset.getAsset(
			"gfx/ui/controls_menu/controller_btn"));
		controllerButton.position.set(300, 0);
		CButton ctrlPress = CButton.createDefault();
		controllerButton.addChild(ctrlPress);
		PressButton ctrlVisual = new PressButton();
		controllerButton.addChild(ctrlVisual);
		embed(controllerButton);
		buttons.add(controllerButton);
		
		// The outline is sized from the keyboard button's graphic plus 32 in each dimension, and
		// the same size is used at both button positions.
		selector = (Polygon)Shape.createShape(
			ShapeType.BOX, 0.5f);
		selector.scale.set(keyboardButton.graphics.getWidth() + 32,
			keyboardButton.graphics.getHeight() + 32);
		selector.color.setColor(0.5f, 1.0f, 0.5f, 1.0f);
		// The outline colour tweens between two greens over 0.2 s, with the loop mode set to
		// REVERSE.
		selector.color.tweenTo(0.8f, 1.0f, 0.8f, 1.0f, 0.2f, EasingType.HERMITE);
		selector.color.tween.loopMode = FinishPolicy2.REVERSE;
		selector.setLineThickness(4.0f, true);
		embed(selector);
		// Index 1 means the controller option, so confirming without moving picks the controller.
		// selectedIndex and the selector's position are kept in step.
		selectedIndex = 1;
		selector.position.set(controllerButton.position.getX(),
			controllerButton.position.getY());
	}
	
	@Override
	public final void initialize() {
		if (initialized) return;
		super.initialize();
	}
	
	@Override
	public final void handleEvent(Event e) {
		if (e.type == EventType.GUI) {
			// Buttons are matched by object identity. The choice is dispatched before close(), and
			// the event is cancelled after that.
			if (e.source == keyboardButton && e.message.equals("press")) {
				Event.dispatch(new Event(null, EventType.GAME,
					"set_control_type", InputMode.KEYBOARD));
				close();
				e.cancel();
			}
			else if (e.source == controllerButton
			&& e.message.equals("press")) {
				Event.dispatch(new Event(null, EventType.GAME,
					"set_control_type", InputMode.CONTROLLER));
				close();
				e.cancel();
			}
		}
		if (e.type == EventType.KEYBOARD) {
			if (e.message.equals("left_up")) {
				// The box only tweens when the selection changes, so repeated left presses don't
				// restart the 0.5 s slide. The event is cancelled either way.
				if (selectedIndex != 0) {
					selectedIndex = 0;
					selector.position.tweenTo(keyboardButton.position.getX(),
						keyboardButton.position.getY(),
						selector.position.getZ(),
						0.5f, EasingType.EXPOOUT);
				}
				e.cancel();
			}
			else if (e.message.equals("right_up")) {
				if (selectedIndex != 1) {
					selectedIndex = 1;
					selector.position.tweenTo(controllerButton.position.getX(),
						controllerButton.position.getY(),
						selector.position.getZ(),
						0.5f, EasingType.EXPOOUT);
				}
				e.cancel();
			}
			else if (e.message.equals("enter_up")) {
				// Confirm does not dispatch the control type here. It calls press() on the
				// selected button's CButton child.
				if (selectedIndex == 0) {
					((CButton)keyboardButton.getChildNamed("CButton"))
						.press();
				}
				else {
					((CButton)controllerButton.getChildNamed("CButton"))
						.press();
				}
			}
		}
		if (e.type == EventType.CONTROLLER) {
			// The state is only read when the message is "stick_l_move".
			ControllerState state = (ControllerState)(e.data);
			if (e.message.equals("dpad_left_up")
			|| (e.message.equals("stick_l_move") && (state.stickLX < -0.3f))) {
				if (selectedIndex != 0) {
					selectedIndex = 0;
					selector.position.tweenTo(keyboardButton.position.getX(),
						keyboardButton.position.getY(),
						selector.position.getZ(),
						0.5f, EasingType.EXPOOUT);
				}
				e.cancel();
			}
			else if (e.message.equals("dpad_right_up")
			|| (e.message.equals("stick_l_move") && (state.stickLX > 0.3f))) {
				if (selectedIndex != 1) {
					selectedIndex = 1;
					selector.position.tweenTo(controllerButton.position.getX(),
						controllerButton.position.getY(),
						selector.position.getZ(),
						0.5f, EasingType.EXPOOUT);
				}
				e.cancel();
			}
			else if (e.message.equals("start_up")
			|| e.message.equals("north_up")
			|| e.message.equals("south_up")
			|| e.message.equals("east_up")
			|| e.message.equals("west_up")) {
				if (selectedIndex == 0) {
					((CButton)keyboardButton.getChildNamed("CButton"))
						.press();
				}
				else {
					((CButton)controllerButton.getChildNamed("CButton"))
						.press();
				}
			}
		}
		// Every event goes on to Dialog.handleEvent, which handles "disable_buttons".
		super.handleEvent(e);
	}
	
	/** Parses the data string to produce a ControlSelectDialog */
	private static ControlSelectDialog fromData(String data) {
		// Reading starts from a fresh instance and expects a "<DialogYesNo>" root tag.
		return readInto(data, null);
	}

	// Deserializes a ControlSelectDialog from a <DialogYesNo> block.
	private static ControlSelectDialog readInto(String data, ControlSelectDialog small) {
		TagDataReader reader = new TagDataReader(data);
		String tag = reader.getRootTag();
		// A wrong root tag posts an ERROR event but parsing still goes on.
		if (!tag.equals("<DialogYesNo>")) {
			ErrorInfo info = ErrorInfo.forKey("data_cast_fail");
			info.addNote(tag + " =/= <DialogYesNo>");
			Event.postWithData(null, EventType.ERROR,
				"data_cast_fail", info);
		}
		
		ControlSelectDialog result = new ControlSelectDialog("obj");
		while (reader.hasNext()) {
			tag = reader.next();
			if (tag.equals("base")) {
				// "base" entries are parsed by Dialog.deserialize into this result, which fills
				// the inherited state.
				Dialog.deserialize(reader.next(), result);
			}
			else if (tag.equals("deserialize_action")) {
				result.addDeserializeAction("<DialogYesNo>", reader.next());
			}
		}
		return result;
	}

	@Override
	public final Copyable copy() {
		// Create a new ControlSelectDialog instance
		ControlSelectDialog result =
			new ControlSelectDialog(name);
		return copyInto(result);
	}
	
	@Override
	public final Copyable copyInto(Copyable d) {
		// A null target gets a fresh instance. selectedIndex is not copied, so the copy starts at
		// 1 from its constructor.
		if (d == null) d = new ControlSelectDialog((new String(name)));
		ControlSelectDialog result = (ControlSelectDialog)d;
		super.copyInto(d);
		return result;
	}
	
	@Override
	public final Object clone() {
		return copy();
	}
}
