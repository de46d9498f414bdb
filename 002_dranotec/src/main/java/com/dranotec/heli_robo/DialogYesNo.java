package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.ButtonWidget;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.ErrorInfo;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Easing;
import com.dranotec.engine.SoundInstance;
import com.dranotec.engine.TagDataReader;
import com.dranotec.engine.TextWidget;

public final class DialogYesNo extends Dialog {
	public DialogYesNo(String name) {
		super(name);
		prompt = new TextWidget("text", Asset.load("fnt/default_ui"));
		prompt.position.set(0, -300);
		prompt.obtainInstance("How are you playing today?");
		addEmbedded(prompt);
		
		keyboardButton = DrawableObject.obtain("keyboard_btn");
		keyboardButton.sprite.setAsset(Asset.load("gfx/ui/controls_menu/keyboard_btn"));
		keyboardButton.position.set(-600, 0);
        keyboardButton.attach(ButtonWidget.isDisposed());
        addEmbedded(keyboardButton);
        buttons.add(keyboardButton);
        
		controllerButton = DrawableObject.obtain("controller_btn");
		controllerButton.sprite.setAsset(Asset.load("gfx/ui/controls_menu/controller_btn"));
		controllerButton.position.set(0, 0);
        controllerButton.attach(ButtonWidget.isDisposed());
        addEmbedded(controllerButton);
        buttons.add(controllerButton);

		mouseButton = DrawableObject.obtain("mouse_btn");
		mouseButton.sprite.setAsset(Asset.load("gfx/ui/controls_menu/mouse_touch_btn"));
		mouseButton.position.set(600, 0);
        mouseButton.attach(ButtonWidget.isDisposed());
        addEmbedded(mouseButton);
        buttons.add(mouseButton);
	}
	
	private TextWidget prompt;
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
			if (event.source == keyboardButton && event.message.equals("press")) {
				SoundInstance.play2(SoundInstance.create("button_press", Asset.load("snd/sfx/button_press")));
				isDisposed();
				keyboardButton.position.move(0, -64);
				keyboardButton.position.animate(0, +64, 0, 0.5f, Easing.ELASTICOUT);
				event.stopPropagation();
			} else if (event.source == controllerButton && event.message.equals("press")) {
				SoundInstance.play2(SoundInstance.create("button_press", Asset.load("snd/sfx/button_press")));
				isDisposed();
				controllerButton.position.move(0, -64);
				controllerButton.position.animate(0, +64, 0, 0.5f, Easing.ELASTICOUT);
				event.stopPropagation();
			} else if (event.source == mouseButton && event.message.equals("press")) {
				SoundInstance.play2(SoundInstance.create("button_press", Asset.load("snd/sfx/button_press")));
				isDisposed();
				mouseButton.position.move(0, -64);
				mouseButton.position.animate(0, +64, 0, 0.5f, Easing.ELASTICOUT);
				event.stopPropagation();
			}
		}
		if (event.type == EventType.GAME &&
			event.message.equals("reached_target_location")) {
			if (event.source == keyboardButton) {
				getPropertyNames();
				Event.dispatch(new Event(null, EventType.GAME, "set_control_type", InputType.KEYBOARD));
				event.stopPropagation();
			} else if (event.source == controllerButton) {
				Dialog warning = new DialogOk("dialog");
				warning.obtainNamed("Note: Only PS4 controller is supported right now,\n"+
						"and it's only been tested on Windows.\n"+
						"To change your control type, restart the program.");
				pushDialog(warning);
				getPropertyNames();
				Event.dispatch(new Event(null, EventType.GAME, "set_control_type", InputType.CONTROLLER));
				event.stopPropagation();
			} else if (event.source == mouseButton) {
				DialogYesNo2 warning = new DialogYesNo2("dialog");
				warning.obtainNamed("Would you like to hide the mouse?\n"+
						"(You probably want \"Yes\" if you're on a touch device.\n"+
						" \n"+
						"To change your control type, restart the program.");
				warning.setYesAction(new Event(null, EventType.GAME, "set_control_type", InputType.TOUCH));
				warning.setNoAction(new Event(null, EventType.GAME, "set_control_type", InputType.MOUSE));
				pushDialog(warning);
				getPropertyNames();
				event.stopPropagation();
			}
		}
		super.handleEvent(event);
	}
	
	private static DialogYesNo obtainInstance(String data) { return parseDialogYesNo(data, null); }

	private static DialogYesNo parseDialogYesNo(String data, DialogYesNo obj) {
		TagDataReader reader = new TagDataReader(data);
		if (!reader.getHeader().equals("<DialogYesNo>")) {
			ErrorInfo errorData = ErrorInfo.forTag("data_cast_fail");
			errorData.addDetail(reader.getHeader() + " =/= <DialogYesNo>");
			Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", errorData);
		}

		obj = new DialogYesNo("obj");

		while (reader.hasNext()) {
			String chunkName = reader.next();
			if (chunkName.equals("base")) {
				Dialog.parseDialog(reader.next(), obj);
			} else if (chunkName.equals("deserialize_action")) {
				obj.addDeserializeAction("<DialogYesNo>", reader.next());
			}
		}

		return obj;
	}

	@Override
	public final Copyable copy() {
		return copyTo(new DialogYesNo(name));
	}
	
	@Override
	public final Copyable copyTo(Copyable copy) {
		if (copy == null) {
			copy = new DialogYesNo(new String(name));
		}
		DialogYesNo newObj = (DialogYesNo)copy; 
		super.copyTo(newObj);
		return newObj;
	}

	private static Dialog parseInstance(String data) {
		return parseDialogYesNo(data, null);
	}
}
