/*
 * A modal dialog layered above the scene. The constructor claims the first free entity layer at
 * depth 10000 or above, in steps of 10. initialize adds a darkened full-screen background, moves
 * every other embedded child into a contents object that scales and fades in, and, when the parent
 * is a layer, stops stepping for entities at other depths. pushDialog chains dialogs ten depth
 * units apart, getPropertyNames closes this dialog by fading it out or handing over to the next
 * one, and step kills it once it has faded. dispose undoes the pause, resuming the dialog beneath
 * or, for the first dialog, everything.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.BoltObject;
import com.dranotec.engine.ButtonWidget;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.ErrorInfo;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Core;
import com.dranotec.engine.SoundInstance;
import com.dranotec.engine.TagDataReader;
import com.dranotec.engine.TextWidget;
import com.dranotec.engine.Easing;

import java.util.ArrayList;

public class Dialog extends DrawableObject {
	private DrawableObject background;
	private DrawableObject contents;

	public Dialog(String name) {
		super(name);
		// take the first free layer from 10000 upwards
		float layer = 10000;
		// Example: with layers 10000 and 10010 taken, the loop stops at 10020.
		while (Core.entities.findAt(layer) != null) {
			layer += 10;
		}
		Core.entities.get(layer).renderOrder = 1;
		position.set(0, 0, layer);
		color.shade.alpha = 0.5f;
		buttons = new ArrayList();
		nextDialog = null;
		stacked = false;
	}
	
	@Override
	public void initialize() {
		if (initialized) { return; }
		// Looping sounds are paused only when the parent is a layer; dispose resumes them only in
		// that same case.
		if (((DrawableObject)parent).isLayer) {
			SoundInstance.pauseLooping();
		}

		background = DrawableObject.obtain("bg");
		background.sprite.setAsset(Asset.load("gfx/pixel"));
		background.color.set(0, 0, 0, 0.85f);
		// A single-pixel texture scaled to 1920 by 1080 covers the screen in 85% black, one depth
		// unit behind the dialog.
		background.scale.set(1920, 1080);
		background.position.set(0, 0, -1);

		addEmbedded(background);
		
		ButtonWidget buttonBG = ButtonWidget.isDisposed();
		background.attach(buttonBG);
		
		contents = DrawableObject.obtain("dialog_contents");

		// pull out all embedded objects except for background and dump them into contents.
		for (DrawableObject foundObject : new ArrayList<DrawableObject>(embeddedObjects)) {
			DrawableObject child = foundObject;
			if (!child.name.equals("bg")) {
				child.inScene = false;
				removeEmbedded(child);
				contents.addEmbedded(child);
				child.inScene = true;
			}
		}
		addEmbedded(contents);
		contents.scale.set(0, 0);
		contents.scale.animate(1, 1, 1, Easing.ELASTICOUT);

		// A stacked dialog keeps its own alpha and fades in only its contents, so the dark
		// backdrop does not fade in a second time.
		if (!stacked) {
			color.alpha = 0;
			color.animate(1, 1, 1, 1, 0.5f, Easing.CONSTANT);
		} else {
			contents.color.alpha = 0;
			contents.color.animate(1, 1, 1, 1, 0.5f, Easing.CONSTANT);
		}

		Event.register(this, EventType.GUI);
		Event.register(this, EventType.KEYBOARD);
		
		super.initialize();
		
		// on a layer, only the entities at this dialog's depth keep stepping
		if (((DrawableObject)parent).isLayer) {
			float depth = position.getDepth();
			for (DrawableObject cur : (ArrayList<DrawableObject>) Core.entities.getAll()) {
				DrawableObject entity = cur;
				float entDepth = entity.position.getDepth();
				// Entities at depth 999999 or 1e10 keep their current step state, and those at
				// this dialog's own depth are switched on.
				if (entDepth != depth && entDepth != 999999 && entDepth != 10000000000.0f) {
					entity.stepEnabled = false;
				}
				if (entDepth == depth) {
					entity.stepEnabled = true;
				}
			}
		}
	}

	@Override
	public final void dispose() {
		// Depth 10000 marks the first dialog: closing it resumes sounds and stepping for every
		// entity. A deeper dialog only re-enables the entity ten units below it.
		if (((DrawableObject)parent).isLayer) {
			if (position.getDepth() == 10000) { // first dialog
				SoundInstance.resumeLooping();
				for (DrawableObject cur : (ArrayList<DrawableObject>) Core.entities.getAll()) {
					DrawableObject entity = cur;
					entity.stepEnabled = true;
				}
			} else {
				DrawableObject dialog = Core.entities.findAt(position.getDepth()-10);
				if (dialog != null) {
					dialog.stepEnabled = true;
				}
			}
			// Frees this dialog's layer so that a later Dialog constructor can claim the same
			// depth.
			Core.entities.removeAt(position.getDepth());
		}
		super.dispose();
	}
	
	private Dialog nextDialog;
	private boolean stacked;
	/**
	 * Links dialog after this one, marking it stacked and placing it ten depth units above its
	 * predecessor, then walks any chain the pushed dialog already carries in the same way.
	 * Example: with this dialog at 10000, pushing A whose next is B puts A at 10010 and B at
	 * 10020. Any earlier nextDialog of this dialog is replaced.
	 */
	public final void pushDialog(Dialog dialog) {
		Dialog top = this;
		while (true) {
			top.nextDialog = dialog;
			dialog.stacked = true;
			dialog.position.set(0, 0, top.position.getDepth() + 10);
			
			if (dialog.nextDialog == null) { return; }
			top = dialog;
			dialog = dialog.nextDialog;
		}
	}
	private Dialog getChildCount() { return nextDialog; }

	/**
	 * Sets the text of the "text" widget, searched first among direct children and then in
	 * contents. The widget's scale shrinks by 0.01 per pass until its bounds width is at most
	 * 1900. Every button then moves to y = text y + half the text height + the button height.
	 * Nothing happens if no text widget is found.
	 */
	public final void obtainNamed(String newText) {
		TextWidget text = (TextWidget)findEmbedded("text");
		if (text == null) {
			if (contents != null) {
				text = (TextWidget)contents.findEmbedded("text");
			}
		}
		if (text != null) {
			text.obtainInstance(newText);
			while (text.getBoundsWidth() > 1900) {
				text.scale.setSize(-0.01f, -0.01f);
			}
			for (DrawableObject button : (ArrayList<DrawableObject>) buttons) {
				button.position.set(button.position.getX(), text.position.getY() + text.getBoundsHeight()/2.0f + button.getBoundsHeight());
			}
		}
	}

	/**
	 * Calls fireDrag on the "CButton" child of each button that has one.
	 */
	public void isDisposed() {
		for (DrawableObject button : (ArrayList<DrawableObject>) buttons) {
			if (button.hasEmbeddedName("CButton")) {
				((ButtonWidget)button.findEmbeddedName("CButton")).fireDrag();
			}
		}
	}

	/**
	 * Closes this dialog. Without a next dialog it fades out, and step kills it once alpha reaches
	 * zero. Otherwise it hides at once and hands over. On a layer, the next dialog is added to the
	 * entity list. Elsewhere it is embedded in the parent 100 depth units higher and marked always
	 * visible, along with its parts and their descendants.
	 */
	protected final void getPropertyNames() {
		if (nextDialog == null) {
			color.fadeTo(1, 1, 1, 0);
		} else {
			color.animate(1, 1, 1, 0, 0.0f, Easing.CONSTANT);
			isInvisible = true;
			if (((DrawableObject)parent).isLayer) {
				Core.entities.add(nextDialog);
				Core.entities.refresh();
				return;
			}
			nextDialog.position.set(0, 0, position.getDepth() + 100);
			((DrawableObject)parent).addEmbedded(nextDialog);
			nextDialog.alwaysVisible = true;
			for (Object captionPart : nextDialog.getAllEmbedded()) {
				DrawableObject part = (DrawableObject)captionPart;
				part.alwaysVisible = true;
				for (Object partComponent : part.getDescendants()) {
					BoltObject component = (BoltObject)partComponent;
					component.alwaysVisible = true;
				}
			}
		}
	}

	@Override
	public final void step(float elapsed) {
		super.step(elapsed);
		
		// Waiting for the animation to end and for the parent to be stepping lets the fade-out
		// finish before removal.
		if (color.alpha <= 0 && color.getAnimation() == null && parent.stepEnabled) {
			kill();
		}
	}

	private static Dialog obtainInstance(String data) { return parseDialog(data, null); }
	
	/**
	 * Reads tagged data whose header must be "<Dialog>"; a mismatch posts an ERROR event, but
	 * parsing continues. "base" chunks fill the inherited fields of obj, which is created when
	 * null, and "deserialize_action" chunks are stored on it.
	 */
	public static Dialog parseDialog(String data, Dialog obj) {
		TagDataReader reader = new TagDataReader(data);
		if (!reader.getHeader().equals("<Dialog>")) {
			ErrorInfo errorData = ErrorInfo.forTag("data_cast_fail");
			errorData.addDetail(reader.getHeader() + " =/= <Dialog>");
			Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", errorData);
		}

		if (obj == null) {
			obj = new Dialog("obj");
		}

		while (reader.hasNext()) {
			String chunkName = reader.next();
			if (chunkName.equals("base")) {
				DrawableObject.parse(reader.next(), obj);
			} else if (chunkName.equals("deserialize_action")) {
				obj.addDeserializeAction("<Dialog>", reader.next());
			}
		}
		
		return obj;
	}

	@Override
	public Copyable copy() {
		return copyTo(new Dialog(name));
	}
	
	/**
	 * Creates a Dialog when copy is null; this class adds none of its own fields to the copy.
	 */
	@Override
	public Copyable copyTo(Copyable copy) {
		if (copy == null) {
			copy = new Dialog(new String(name));
		}
		Dialog newObj = (Dialog)copy; 
		super.copyTo(newObj);
		return newObj;
	}

	private static DrawableObject parseInstance(String data) {
		return parseDialog(data, null);
	}

	protected ArrayList buttons;
}
