/*
 * A single-button modal dialog with a text label and an OK button. Releasing Enter or Escape, or a
 * GUI "press" event from the OK button, runs postButtonAction: the dialog fades, fires the
 * optional OK event and closes. Controller face and start buttons instead call press() on the
 * button's CButton component and do not close the dialog directly. initialize() adds a pulsing
 * selection box around the button. fromData and deserializeInto build instances from tagged text
 * data.
 */
package com.dranotec.demonshymn;

import com.dranotec.core.Asset;
import com.dranotec.core.CButton;
import com.dranotec.core.Copyable;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.FinishPolicy2;
import com.dranotec.core.Polygon;
import com.dranotec.core.Shape;
import com.dranotec.core.ShapeType;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.TextLabel;

/**
 * The one button is both the only choice and the only target of the highlight.
 */
public final class DialogOk extends Dialog
{
	private TextLabel label;
	private DrawableObject okButton;
	private Event okAction;

	private boolean fadeEnabled;

	private Polygon highlight;
	private int pulseStep;

	/**
	 * The constructor is private, so instances come from fromData, deserializeInto or copy. The
	 * button gets a CButton and a PressButton component, and it is added to the base class's
	 * buttons list.
	 */
	private DialogOk(String n)
	{
		super(n);
		okAction = null;
		fadeEnabled = true;

		label = new TextLabel("text", Asset.load("fnt/default_ui"));
		embed(label);

		okButton = DrawableObject.spawn("ok_btn");
		okButton.graphics.applyLink(Asset.load("gfx/ui/ok_btn"));
		okButton.position.setXY(0, 0);
		okButton.addComponent(CButton.attributeNames());
		okButton.addComponent(new PressButton());
		embed(okButton);
		buttons.add(okButton);
	}

	@Override
	public final void initialize()
	{
		// This guard stops a second initialize() from embedding a second highlight box.
		if (initialized) { return; }
		super.initialize();

		// Make a selection highlight.
		highlight = (Polygon)Shape.createShape(ShapeType.BOX, 0.5f);
		// The highlight is 32 units larger than the button on each axis. For example, a 100x40
		// button gets a 132x72 box.
		highlight.scale.setXY(okButton.graphics.getWidth()+32,
			okButton.graphics.getHeight()+32);
		highlight.color.setColor(0.5f, 1f, 0.5f, 1f);
		highlight.color.tweenTo(0.8f, 1f, 0.8f, 1f, 0.2f, EasingType.HERMITE);
		highlight.color.tween.finishPolicy = FinishPolicy2.REVERSE;
		highlight.setLineThickness(4.0f, true);
		embed(highlight);
		pulseStep = 0;
		// The highlight is placed over the button's position at the time initialize() runs.
		// setButtonPosition later moves only the button, not the highlight.
		highlight.position.setXY(
			okButton.position.getX(), okButton.position.getY());
	}

	private final void setOkAction(Event a)
	{
		okAction = a;
	}

	private final void setTextPosition(float x, float y)
	{
		// The label is found by the embedded name "text" that the constructor gave it.
		findEmbedded("text").position.setXY(x, y);
	}

	private final void setButtonPosition(float x, float y)
	{
		okButton.position.setXY(x, y);
	}

	/**
	 * Steps run in this order: the CButton is disabled, alpha fades to 0 over 0.5 s if fading is
	 * enabled, the OK event is dispatched if one is set, and then close() is called.
	 */
	private final void postButtonAction()
	{
		disableButtons();
		if (fadeEnabled) {
			color.tweenTo(1.0f, 1.0f, 1.0f,
				0.0f, 0.5f, EasingType.CONSTANT);
		}
		if (okAction != null) {
			Event.dispatch(okAction);
		}
		close();
	}

	@Override
	public final void disableButtons()
	{
		// The CButton component is looked up by its child name "CButton". The cast fails if that
		// child is of another type.
		CButton b = (CButton)okButton.getChildNamed("CButton");
		b.disable();
	}

	@Override
	public final void handleEvent(Event e)
	{
		// With only one choice, both Enter and Escape releases confirm.
		if (e.type == EventType.KEYBOARD) {
			if (e.message.equals("enter_up") ||
				e.message.equals("escape_up")) {
				postButtonAction();
				e.cancel();
			}
		}
		if (e.type == EventType.GUI) {
			if (e.source == okButton &&
				e.message.equals("press")) {
				postButtonAction();
				e.cancel();
			}
		}
		// These controller releases route through the button's own press(). The event is not
		// cancelled, so it still reaches the base Dialog.
		if (e.type == EventType.CONTROLLER) {
			if (e.message.equals("start_up") ||
				e.message.equals("north_up") ||
				e.message.equals("south_up") ||
				e.message.equals("east_up") ||
				e.message.equals("west_up")) {
				CButton b = (CButton)okButton.getChildNamed("CButton");
				b.press();
			}
		}
		// Events cancelled above are not passed to the base Dialog.
		if (!e.isConsumed()) {
			super.handleEvent(e);
		}
	}

	private static final DialogOk fromData(String data)
	{
		DialogOk newObj = null;

		TagDataReader r = new TagDataReader(data);
		// A root tag other than <DialogOk> only posts a data_cast_fail error event carrying a
		// note. Parsing still goes on and a dialog is still returned.
		if (!r.getRootTag().equals("<DialogOk>")) {
			ErrorInfo err = ErrorInfo.forKey("data_cast_fail");
			err.addNote(r.getRootTag()+" =/= <DialogOk>");
			Event.postWithData(
				null, EventType.ERROR, "data_cast_fail", err);
		}
		newObj = new DialogOk("obj");
		// Keys are read in pairs. The value after "base" goes to deserialize, and the value after
		// "deserialize_action" is registered under the <DialogOk> tag.
		while (r.hasNext()) {
			String key = r.next();
			if (key.equals("base")) {
				deserialize(r.next(), newObj);
			} else if (key.equals("deserialize_action")) {
				newObj.addDeserializeAction("<DialogOk>", r.next());
			}
		}

		return newObj;
	}

	/**
	 * Parses data the same way as fromData and returns the dialog it builds.
	 */
	private static final DialogOk deserializeInto(String data, DialogOk o)
	{
		TagDataReader r = new TagDataReader(data);
		if (!r.getRootTag().equals("<DialogOk>")) {
			ErrorInfo err = ErrorInfo.forKey("data_cast_fail");
			err.addNote(r.getRootTag()+" =/= <DialogOk>");
			Event.postWithData(
				null, EventType.ERROR, "data_cast_fail", err);
		}
		DialogOk newObj = new DialogOk("obj");
		while (r.hasNext()) {
			String key = r.next();
			if (key.equals("base")) {
				deserialize(r.next(), newObj);
			} else if (key.equals("deserialize_action")) {
				newObj.addDeserializeAction("<DialogOk>", r.next());
			}
		}

		return newObj;
	}

	@Override
	public final Copyable copy()
	{
		// Makes a fresh dialog with the same name and lets copyInto fill in the base Dialog state.
		return copyInto(new DialogOk(name));
	}

	@Override
	public final Copyable copyInto(Copyable obj)
	{
		DialogOk o;
		// A null target gets a new dialog with a copied name string. A target that is not a
		// DialogOk throws ClassCastException.
		if (obj == null) {
			o = new DialogOk(new String(name));
		} else {
			o = (DialogOk)obj;
		}

		super.copyInto(o);

		return o;
	}

	@Override
	public final Object clone()
	{
		// clone() returns the result of copy() rather than Object.clone().
		return copy();
	}
}
