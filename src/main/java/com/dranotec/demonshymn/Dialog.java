package com.dranotec.demonshymn;

import com.dranotec.core.Asset;
import com.dranotec.core.BoltObject;
import com.dranotec.core.CButton;
import com.dranotec.core.Copyable;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Engine;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.TextLabel;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A dialog box shown on its own layer above the stage, with optional
 * buttons.
 */
public class Dialog extends DrawableObject {
	/** Background of dialog */
	private DrawableObject background;
	/** Overall dialog contents */
	private DrawableObject contents;
	/** List of options present on the dialog */
	protected ArrayList buttons;
	/** true if this dialog stacks on top of another */
	private boolean stacked;
	/** Dialog, if any, to go to after this one disappears */
	private Dialog nextDialog;
	/** true if dialog displays with animation */
	private boolean animated;
	
	public Dialog(String name) {
		super(name);
		animated = true;
		// Put this on the first free layer from 50000 upward
		float target = 50000.0f;
		while (Engine.stage.findLayer(target) != null) target += 10.0f;
		Engine.stage.getOrCreateLayer(target).cameraId = 9999;
		location.set(0,  0, target);

		buttons = new ArrayList();
		stacked = false;
		nextDialog = null;
	}
	
	@Override
	public void initialize() {
		if (initialized) return;
		
		getParent().addTag("no_glow");
		if (((DrawableObject)parent).isLayer) {
			SoundPlayer.pauseLoopingSfx();
		}
		// Build remaining dialog elements
		// Background
		background = DrawableObject.obtain("bg");
		background.graphics.setAsset(Asset.load("gfx/pixel"));
		background.color.setColor(0, 0, 0, 0.85f);
		background.scale.set(1920, 1080);
		background.location.set(0, 0, -1.0f);
		embed(background);
		CButton bgPress = CButton.instance();
		background.addChild(bgPress);
		
		// Contents
		contents = DrawableObject.obtain("dialog_contents");
		// Move all embeds but background to contents
		ArrayList oldEmbeds = new ArrayList(embeddedObjects);
		for (Iterator i = oldEmbeds.iterator(); i.hasNext(); ) {
			DrawableObject d = (DrawableObject)(i.next());
			if (!d.name.equals("bg")) {
				d.disposeOnRemove = false;
				removeEmbedded(d);
				contents.embed(d);
				d.disposeOnRemove = true;
			}
		}
		// Create/embed contents
		embed(contents);
		
		// Scale the contents in from nothing
		if (animated) {
			contents.scale.set(0, 0);
			contents.scale.tweenTo(1.0f, 1.0f, 1.0f,
				EasingType.ELASTICOUT);
		}
		if (!stacked) {
			color.alpha = 0.0f;
			color.tweenTo(1.0f, 1.0f, 1.0f, 1.0f, 0.5f, EasingType.CONSTANT);
		}
		else {
			if (animated) {
				contents.color.alpha = 0.0f;
				contents.color.tweenTo(1.0f, 1.0f, 1.0f, 1.0f, 0.5f,
					EasingType.CONSTANT);
			}
		}
		
		// Register for events
		Event.register(this, EventType.GUI);
		Event.register(this, EventType.KEYBOARD);
		Event.register(this, EventType.CONTROLLER);
		super.initialize();
		
		// Disable stepping of objects on other layers
		// Only when the parent is a layer
		if (((DrawableObject)parent).isLayer) {
			float depth = location.getZ();
			for (Iterator i = Engine.stage.getLayers().iterator();
			i.hasNext(); ) {
				DrawableObject d
					= (DrawableObject)(i.next());
				float lvl = d.location.getZ();
				if (lvl != depth
				&& lvl != 999999.0f
				&& lvl != 1E10f
				&& d.stepEnabled == true) {
					d.stepEnabled = false;
					d.addTag("dialog_disabled_step");
				}
				if (lvl == depth) {
					d.stepEnabled = true;
				}
			}
		}
	}
	
	@Override
	public final void dispose() {
		System.err.println("Disposed dialog, z = " + location.getZ());
		// Re-enable stepping of objects disabled by dialogs
		// Only do this if this dialog is a layer
		if (((DrawableObject)parent).isLayer) {
			if (location.getZ() == 50000f) {
				SoundPlayer.resumeLoopingSfx();
				for (Iterator i = Engine.stage.getLayers().iterator();
				i.hasNext(); ) {
					DrawableObject d
						= (DrawableObject)(i.next());
					if (d.hasTag("dialog_disabled_step")) {
						System.err.println("Enabling " + d.location.getZ());
						d.stepEnabled = true;
						d.removeTag("dialog_disabled_step");
					}
				}
			}
			else {
				DrawableObject suspect = Engine.stage.findLayer(
					location.getZ() - 10);
				if (suspect != null) suspect.stepEnabled = true;
			}
			// Dispose of layer
			Engine.stage.removeLayer(location.getZ());
		}
		super.dispose();
	}
	
	/**
	 * Links another dialog, stacked one layer above this one, to show when
	 * this dialog is dismissed; the rest of its chain is stacked the same way.
	 * @param d Dialog to push after this one vanishes
	 */
	public final void pushDialog(Dialog d) {
		Dialog current = this;
		while (true) {
			current.nextDialog = d;
			d.stacked = true;
			d.location.set(0, 0, current.location.getZ() + 10);
			
			if (d.nextDialog == null) break;
			Dialog next = d.getNextDialog();
			current = d;
			d = next;
		}
	}
	
	/**
	 * Returns the dialog to show after this one, if any
	 * @return Next dialog, or null for none
	 */
	private Dialog getNextDialog() {
		return nextDialog;
	}
	
	/**
	 * Sets the dialog's text, shrinks the label until it fits the screen
	 * width and lines the buttons up next to the text.
	 * @param text Text of dialog
	 */
	public final void setText(String text) {
		TextLabel d = (TextLabel)findEmbedded("text");
		if (d == null && contents != null) {
			d = (TextLabel)contents.findEmbedded("text");
		}
		// If there's a text label, reposition elements to fit the text
		if (d != null) {
			d.setText(text);
			while (d.getScaledWidth() > 1900) {
				d.scale.shrink(-0.01f, -0.01f);
			}
			for (Iterator i = buttons.iterator(); i.hasNext(); ) {
				DrawableObject b = (DrawableObject)(i.next());
				b.location.set(b.location.getX(),
					d.location.getY() + (d.getScaledHeight()
					/ 2.0f) + b.getScaledHeight());
			}
		}
	}

	/**
	 * Disables all buttons.
	 */
	public void disableButtons() {
		for (Iterator i = buttons.iterator(); i.hasNext(); ) {
			DrawableObject b = (DrawableObject)(i.next());
			if (b.hasChildNamed("CButton")) {
				CButton push = (CButton)b.getChildNamed("CButton");
				push.disable();
			}
		}
	}

	protected final void close() {
		enableEventListening = false;
		if (nextDialog == null) {
			// Fade out
			color.tweenTo(1, 1, 1, 0.0f, 0.5f, EasingType.CONSTANT);
		}
		else {
			// Transfer to other dialog
			color.tweenTo(1, 1, 1, 0.0f, 0.0f, EasingType.CONSTANT);
			invisible = true;
			
			// Move next dialog to this layer
			// If layered, dialog needs own layer
			if (((DrawableObject)parent).isLayer) {
				Engine.stage.add(nextDialog);
				Engine.stage.flushQueues();
			}
			// If not layered, move as normal
			else {
				nextDialog.location.set(0, 0, location.getZ() + 100);
				((DrawableObject)parent).embed(nextDialog);
				
				// Mark the next dialog and all its descendants
				// to skip the scene check
				(nextDialog).ignoreSceneCheck = true;
				for (Iterator i = nextDialog.getAllDescendants2()
					.iterator();
					i.hasNext(); ) {
					DrawableObject d = (DrawableObject)(i.next());
					d.ignoreSceneCheck = true;
					for (Iterator k = d.getAllDescendants()
						.iterator();
						k.hasNext(); ) {
						BoltObject b = (BoltObject)(k.next());
						b.ignoreSceneCheck = true;
					}
				}
			}
		}
	}

	@Override
	public void handleEvent(Event e) {
		if (e.type == EventType.GUI) {
		   if (e.message.equals("disable_buttons")) {
		      // Disable all buttons
		      disableButtons();
		      e.cancel();
		   }
		}
		if (!e.isConsumed()) super.handleEvent(e);
	}
	
	@Override
	public final void step(float delta) {
		super.step(delta);
		if ((color.alpha <= 0.0f)
		&& (color.tween == null || !color.tween.isRunning())
		&& (parent.stepEnabled)) {
			kill();
			return;
		}
	}
	
	/** Parses the data string to produce a Dialog */
	private static Dialog fromData(String data) {
		return deserialize(data, null);
	}

	// Deserializes a Dialog.
	public static Dialog deserialize(String data, Dialog small) {
		TagDataReader reader = new TagDataReader(data);
		String tag = reader.getRootTag();
		if (!tag.equals("<Dialog>")) {
			ErrorInfo info = ErrorInfo.forKey("data_cast_fail");
			info.addNote(tag + " =/= <Dialog>");
			Event.postWithData(null, EventType.ERROR,
				"data_cast_fail", info);
		}
		Dialog result = (small == null) ? new Dialog("obj") : small;
		while (reader.hasNext()) {
			tag = reader.next();
			if (tag.equals("base")) {
				DrawableObject.parse(reader.next(), result);
			}
			else if (tag.equals("deserialize_action")) {
				result.addDeserializeAction("<Dialog>", reader.next());
			}
		}
		return result;
	}

	@Override
	public Copyable copy() {
		Dialog result = new Dialog(name);
		return copyInto(result);
	}
	
	@Override
	public Copyable copyInto(Copyable d) {
		if (d == null) d = new Dialog((new String(name)));
		Dialog result = (Dialog)d;
		super.copyInto(d);
		return result;
	}
	
	@Override
	public Object clone() {
		return copy();
	}
}
