/*
 * A control-type chooser built on the demonshymn Dialog: a prompt and three buttons for keyboard,
 * controller and mouse or touch input, placed at x = -600, 0 and 600. A press plays a sound,
 * disables the buttons and bounces the pressed button; the choice is acted on only when a
 * reached_target_location event arrives from that button. Keyboard closes the dialog and
 * dispatches set_control_type directly. Controller first pushes an OK notice. Mouse pushes a
 * yes/no dialog whose answers carry TOUCH or MOUSE.
 */
package com.dranotec.heli_robo;

import com.dranotec.core.Asset;
import com.dranotec.core.CButton;
import com.dranotec.core.Copyable;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.EasingType;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.TextLabel;
import com.dranotec.demonshymn.Dialog;

public final class DialogYesNo extends Dialog {
	public DialogYesNo(String name) {
		super(name);
		prompt = new TextLabel("text", Asset.load("fnt/default_ui"));
		prompt.location.set(0, -300);
		prompt.setText("How are you playing today?");
		embed(prompt);
		
		// Each button gets a CButton child and is added to the inherited buttons list.
		keyboardButton = DrawableObject.obtain("keyboard_btn");
		keyboardButton.graphics.setAsset(Asset.load("gfx/ui/controls_menu/keyboard_btn"));
		keyboardButton.location.set(-600, 0);
        keyboardButton.addChild(CButton.instance());
        embed(keyboardButton);
        buttons.add(keyboardButton);
        
		controllerButton = DrawableObject.obtain("controller_btn");
		controllerButton.graphics.setAsset(Asset.load("gfx/ui/controls_menu/controller_btn"));
		controllerButton.location.set(0, 0);
        controllerButton.addChild(CButton.instance());
        embed(controllerButton);
        buttons.add(controllerButton);

		mouseButton = DrawableObject.obtain("mouse_btn");
		mouseButton.graphics.setAsset(Asset.load("gfx/ui/controls_menu/mouse_touch_btn"));
		mouseButton.location.set(600, 0);
        mouseButton.addChild(CButton.instance());
        embed(mouseButton);
        buttons.add(mouseButton);
	}
	
	private TextLabel prompt;
	private DrawableObject keyboardButton;
	private DrawableObject controllerButton;
	private DrawableObject mouseButton;
	
	@Override
	public final void initialize() {
		if (initialized) { return; }
		super.initialize();
	}

	@Override
	public final void handleEvent(Event event) {
		if (event.type == EventType.GUI) {
			// Lifts the pressed button 64 units and animates it back over 0.5 s; the choice itself
			// is handled only in the reached_target_location branch below.
			if (event.source == keyboardButton && event.message.equals("press")) {
				SoundPlayer.play2(SoundPlayer.create("button_press", Asset.load("snd/sfx/button_press")));
				disableButtons();
				keyboardButton.location.translate(0, -64);
				keyboardButton.location.moveBy(0, +64, 0, 0.5f, EasingType.ELASTICOUT);
				event.cancel();
			} else if (event.source == controllerButton && event.message.equals("press")) {
				SoundPlayer.play2(SoundPlayer.create("button_press", Asset.load("snd/sfx/button_press")));
				disableButtons();
				controllerButton.location.translate(0, -64);
				controllerButton.location.moveBy(0, +64, 0, 0.5f, EasingType.ELASTICOUT);
				event.cancel();
			} else if (event.source == mouseButton && event.message.equals("press")) {
				SoundPlayer.play2(SoundPlayer.create("button_press", Asset.load("snd/sfx/button_press")));
				disableButtons();
				mouseButton.location.translate(0, -64);
				mouseButton.location.moveBy(0, +64, 0, 0.5f, EasingType.ELASTICOUT);
				event.cancel();
			}
		}
		// Each branch closes this dialog. In the controller and mouse cases, pushDialog comes
		// before close, so the follow-up dialog is linked before this one closes.
		if (event.type == EventType.GAME &&
			event.message.equals("reached_target_location")) {
			if (event.source == keyboardButton) {
				close();
				Event.dispatch(new Event(null, EventType.GAME, "set_control_type", InputType.KEYBOARD));
				event.cancel();
			} else if (event.source == controllerButton) {
				// Controller input is dispatched at once, while the notice is being shown.
				Dialog warning = new DialogOk("dialog");
				warning.setText("Note: Only PS4 controller is supported right now,\n"+
						"and it's only been tested on Windows.\n"+
						"To change your control type, restart the program.");
				pushDialog(warning);
				close();
				Event.dispatch(new Event(null, EventType.GAME, "set_control_type", InputType.CONTROLLER));
				event.cancel();
			} else if (event.source == mouseButton) {
				// Nothing is dispatched here; the set_control_type event is left to the yes or no
				// answer.
				com.dranotec.demonshymn.DialogYesNo warning = new com.dranotec.demonshymn.DialogYesNo("dialog");
				warning.setText("Would you like to hide the mouse?\n"+
						"(You probably want \"Yes\" if you're on a touch device.\n"+
						" \n"+
						"To change your control type, restart the program.");
				warning.setOnYes(new Event(null, EventType.GAME, "set_control_type", InputType.TOUCH));
				warning.setOnNo(new Event(null, EventType.GAME, "set_control_type", InputType.MOUSE));
				pushDialog(warning);
				close();
				event.cancel();
			}
		}
		// The superclass receives every event, cancelled or not.
		super.handleEvent(event);
	}
	
	private static DialogYesNo obtainInstance(String data) { return parseDialogYesNo(data, null); }

	/**
	 * Expects the root tag "<DialogYesNo>"; a mismatch posts an ERROR event, but parsing goes on.
	 * "base" chunks go through Dialog.deserialize, and "deserialize_action" chunks are stored on
	 * the new object.
	 */
	private static DialogYesNo parseDialogYesNo(String data, DialogYesNo obj) {
		TagDataReader reader = new TagDataReader(data);
		if (!reader.getRootTag().equals("<DialogYesNo>")) {
			ErrorInfo errorData = ErrorInfo.forKey("data_cast_fail");
			errorData.addNote(reader.getRootTag() + " =/= <DialogYesNo>");
			Event.postWithData(null, EventType.ERROR, "data_cast_fail", errorData);
		}

		obj = new DialogYesNo("obj");

		while (reader.hasNext()) {
			String chunkName = reader.next();
			if (chunkName.equals("base")) {
				Dialog.deserialize(reader.next(), obj);
			} else if (chunkName.equals("deserialize_action")) {
				obj.addDeserializeAction("<DialogYesNo>", reader.next());
			}
		}

		return obj;
	}

	@Override
	public final Copyable copy() {
		return copyInto(new DialogYesNo(name));
	}
	
	/**
	 * Creates a DialogYesNo when copy is null; its constructor has already built the prompt and
	 * buttons, and the superclass copies the inherited state onto it.
	 */
	@Override
	public final Copyable copyInto(Copyable copy) {
		if (copy == null) {
			copy = new DialogYesNo(new String(name));
		}
		DialogYesNo newObj = (DialogYesNo)copy; 
		super.copyInto(newObj);
		return newObj;
	}

	private static Dialog parseInstance(String data) {
		return parseDialogYesNo(data, null);
	}
}
