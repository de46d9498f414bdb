/*
 * A modal overlay: each dialog claims its own layer depth of 10000 or above. On update it wraps
 * its children in a contents node that springs open over a dimmed full-screen backdrop, pauses
 * time and deactivates the other layers. dispose undoes this, tick removes the dialog once it has
 * faded out, and deserialize builds one from <Dialog> tag data.
 */
package com.dranotec.princess;

import com.dranotec.platform.Button;
import com.dranotec.drawable.Copyable;
import com.dranotec.drawable.DrawableObject;
import com.dranotec.platform.Easing;
import com.dranotec.platform.Engine;
import com.dranotec.drawable.ErrorInfo;
import com.dranotec.drawable.Message;
import com.dranotec.drawable.Severity;
import com.dranotec.platform.Sprite;
import com.dranotec.drawable.TagReader;
import com.dranotec.platform.TextLabel;
import com.dranotec.platform.TimeControl;

import java.util.ArrayList;

/**
 * The basis for user-created menus and screens.
 *
 */
public class Dialog extends DrawableObject {

	private DrawableObject background;
	private DrawableObject contents;

	protected ArrayList buttons;
	private boolean closing;

	public Dialog(String name) {
		super(name);

		// find the first free layer depth at or above 10000
		float depth = 10000.0f;
		// Depths step by 10: with 10000 and 10010 taken, the dialog goes on 10020, and dispose
		// relies on this spacing to find the dialog below.
		while (Engine.layers.getLayer(depth) != null) {
			depth += 10.0f;
		}
		Engine.layers.createLayer(depth).zIndex = 1;
		location.setPosition(0, 0, depth);
		color.fade.speed = 0.5f;

		buttons = new ArrayList();
		closing = false;
	}

    @Override
    public void update() {
        if (disposed) {
        	return;
        }

		// The cast assumes a parent is set, so update must come after the dialog is attached.
		if (((DrawableObject) parent).isLayer) {
			TimeControl.pause();
		}

		background = DrawableObject.obtain("bg");
		background.graphics.setSprite(Sprite.load("gfx/pixel"));
		background.color.set(0.0f, 0.0f, 0.0f, 0.85f);
		// A one-pixel sprite scaled to 1920 by 1080 at z -1 gives an 85% black backdrop behind the
		// contents.
		background.scale.set(1920.0f, 1080.0f);
		background.location.setPosition(0, 0, -1);
		addChild(background);

        Button panel = Button.create();
		background.addComponent(panel);

		contents = DrawableObject.obtain("dialog_contents");
		// Iterating over a copy lets removeChild change the children list without disturbing the
		// loop.
		ArrayList clone = new ArrayList(children);
		for (DrawableObject child : (ArrayList<DrawableObject>)clone) {
			if (!child.name.equals("bg")) {
				// Turning disposeOnRemove off keeps each child alive while it moves into contents;
				// the flag is turned back on once the move is done.
				child.disposeOnRemove = false;
				removeChild(child);
				contents.addChild(child);
				child.disposeOnRemove = true;
			}
		}
		addChild(contents);
		contents.scale.set(0, 0);
		contents.scale.tweenTo(1.0f, 1.0f, 1.0f, Easing.ELASTICOUT);

		color.alpha = 0.0f;
		color.tweenTo(1.0f, 1.0f, 1.0f, 1.0f, 0.5f, Easing.CONSTANT);

		Message.listen(this, Severity.GUI);
		Message.listen(this, Severity.KEYBOARD);
        super.update();

        // disable all DrawableObjects on other layers
        if (((DrawableObject) parent).isLayer) {
            float zIndex = location.getZ();
            for (DrawableObject object : (ArrayList<DrawableObject>)Engine.layers.getLayers()) {
                float checkIndex = object.location.getZ();
                // Layers at 999999 and 1E10 stay active alongside this dialog's own layer.
                if (checkIndex != zIndex &&
                    checkIndex != 999999.0f &&
                    checkIndex != 1E10f) {
                    object.active = false;
				}
			}
		}
    }

    @Override
    public final void dispose() {
        // enable the DrawableObjects that were disabled for this layer
        if (((DrawableObject) parent).isLayer) {
            float zIndex = location.getZ();
			// Only the first dialog, at 10000, resumes time and reactivates every layer; a stacked
			// dialog at 10020 reactivates just the one at 10010.
			if (zIndex == 10000.0f) {
				TimeControl.resume();
				for (DrawableObject object : (ArrayList<DrawableObject>)Engine.layers.getLayers()) {
					object.active = true;
				}
			} else {
				DrawableObject nextLayer = Engine.layers.getLayer(zIndex - 10.0f);
				if (nextLayer != null) {
					nextLayer.active = true;
				}
			}

			Engine.layers.removeLayer(zIndex);
		}

		super.dispose();
	}

	/**
	 * Sets the dialog's text, shrinking it to fit and moving the buttons below it.
	 */
	public final void removeChildNamed(String childName) {
		// update moves children under contents, so the label is looked for there when it is not a
		// direct child.
		TextLabel text = (TextLabel)(findChild("text"));
		if (text == null) {
			if (contents != null) {
				text = (TextLabel)(contents.findChild("text"));
			}
		}

		if (text != null) {
			text.setText(childName);

			// shrink any text that overflows
			while (text.getWidth() > 1900.0f) {
				// Each pass shrinks both axes by 0.01 until the label is at most 1900 wide.
				text.scale.add(-0.01f, -0.01f);
			}

			// move any controls to be under the label
			for (DrawableObject button : (ArrayList<DrawableObject>)buttons) {
				// Each button's y becomes the label's y plus half the label's height plus the
				// button's own height; x is kept.
				button.location.set(button.location.getX(), text.location.getY() + text.getHeight()/2 + button.getHeight());
			}
		}
	}

	/**
	 * Presses every button of the dialog.
	 */
	public void markEmbedded() {
		for (DrawableObject button : (ArrayList<DrawableObject>)buttons) {
			// Buttons without a CButton component are skipped.
			if (button.hasComponent("CButton")) {
				((Button)(button.getComponent("CButton"))).press();
			}
		}
	}

	@Override
	public final void tick(float delta) {
		super.tick(delta);

		if (color.alpha <= 0.0f && color.getTween() == null) {
			// A faded dialog whose parent was deactivated by a dialog above waits until that
			// parent is active again.
			if (parent.active) {
				destroy();
			}
		}
	}

	private static Dialog createNamed(String name) {
        return deserialize(name, null);
	}

    public static Dialog deserialize(String name, Dialog target) {
        TagReader reader = new TagReader(name);
        // A wrong root tag posts an error, but parsing carries on.
        if (!reader.getTag().equals("<Dialog>")) {
            ErrorInfo info = ErrorInfo.create("data_cast_fail");
            info.addDetail(reader.getTag() + " =/= <Dialog>");
            Message.post(null, Severity.ERROR, "data_cast_fail", info);
        }

		Dialog dialog;
		// With no target a new Dialog is built, which claims a fresh layer in its constructor; the
		// same holds for clone and for copyInto with null.
		if (target == null) {
			dialog = new Dialog("obj");
		} else {
			dialog = target;
		}

        while (reader.hasNext()) {
        	String tag = reader.next();
			if (tag.equals("base")) {
				DrawableObject.load(reader.next(), dialog);
        	} else if (tag.equals("deserialize_action")) {
				dialog.deserializeAction("<Dialog>", reader.next());
			}
		}

        return dialog;
    }

    @Override
    public Copyable clone() {
    	return copyInto(new Dialog(name));
    }

    @Override
    public Copyable copyInto(Copyable copy) {
    	if (copy == null) {
    		copy = new Dialog(new String(name));
    	}
    	
        Dialog dialog = (Dialog)copy;
        super.copyInto(copy);
        return dialog;
    }

    private static DrawableObject deserializeObject(String name) {
        return deserialize(name, null);
    }

}
