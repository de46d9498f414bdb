/*
 * A yes/no modal dialog with a label, a yes button at x=300 and a no button at x=-300. A box
 * selector marks the current choice: selection 0 means no and 1 means yes, and it starts on yes.
 * Left/right keys, the d-pad or the left stick move the selector with a 0.5 s tween. Enter or
 * controller face buttons press the selected button's CButton. A GUI "press" from a button runs
 * postYesAction or postNoAction, which disable the buttons, fade, dispatch the matching event and
 * close. Escape goes straight to the no path.
 */
package com.dranotec.demonshymn;

import com.dranotec.core.Asset;
import com.dranotec.core.CButton;
import com.dranotec.core.ControllerState;
import com.dranotec.core.Copyable;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.FinishPolicy2;
import com.dranotec.engine.Polygon;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.TextLabel;

public final class DialogYesNo extends Dialog
{
	private TextLabel label;
	private DrawableObject yesButton;
	private DrawableObject noButton;
	private Event onYes;
	private Event onNo;

	/**
	 * When this is false, postYesAction neither fades nor closes the dialog. postNoAction does not
	 * read it.
	 */
	public boolean fadeEnabled;

	private Polygon selector;
	private int selection;

	/**
	 * Both buttons carry CButton and PressButton components and are listed in the base class's
	 * buttons.
	 */
	public DialogYesNo(String n)
	{
		super(n);
		onYes = null;
		fadeEnabled = true;

		label = new TextLabel("text", Asset.load("fnt/default_ui"));
		label.location.set(0, 0);
		embed(label);

		yesButton = DrawableObject.obtain("yes_btn");
		yesButton.graphics.setAsset(Asset.load("gfx/ui/yes_btn"));
		yesButton.location.set(300, 0);
		yesButton.addChild(CButton.instance());
		yesButton.addChild(new PressButton());
		embed(yesButton);
		buttons.add(yesButton);

		noButton = DrawableObject.obtain("no_btn");
		noButton.graphics.setAsset(Asset.load("gfx/ui/no_btn"));
		noButton.location.set(-300, 0);
		noButton.addChild(CButton.instance());
		noButton.addChild(new PressButton());
		embed(noButton);
		buttons.add(noButton);
	}

	@Override
	public final void initialize()
	{
		// This guard stops a repeated initialize() from embedding a second selector.
		if (initialized) { return; }
		super.initialize();

		// Make a selection highlight.
		selector = (Polygon)Shape.create(ShapeType.BOX, 0.5f);
		// The selector is sized from the yes button alone, 32 units larger on each axis.
		selector.scale.set(yesButton.graphics.getWidth()+32,
			yesButton.graphics.getHeight()+32);
		selector.color.setColor(0.5f, 1f, 0.5f, 1f);
		selector.color.tweenTo(0.8f, 1f, 0.8f, 1f, 0.2f, EasingType.HERMITE);
		selector.color.tween.finishPolicy = FinishPolicy2.REVERSE;
		selector.setLineThickness(4.0f, true);
		embed(selector);
		// selection starts at 1, so the selector is placed over the yes button.
		selection = 1;
		selector.location.set(
			yesButton.location.getX(), yesButton.location.getY());
	}

	public final void setOnYes(Event a)
	{
		onYes = a;
	}

	public final void setOnNo(Event a)
	{
		onNo = a;
	}

	/**
	 * The fade and close() happen only when fadeEnabled is true. onYes is dispatched after that,
	 * if it is set.
	 */
	private final void postYesAction()
	{
		disableButtons();
		if (fadeEnabled) {
			color.tweenTo(1.0f, 1.0f, 1.0f,
				0.0f, 0.5f, EasingType.CONSTANT);
			close();
		}
		if (onYes != null) {
			Event.dispatch(onYes);
		}
	}

	/**
	 * This path always fades and closes, whatever fadeEnabled is. onNo is dispatched before
	 * close().
	 */
	private final void postNoAction()
	{
		disableButtons();
		color.tweenTo(1.0f, 1.0f, 1.0f,
			0.0f, 0.5f, EasingType.CONSTANT);
		if (onNo != null) {
			Event.dispatch(onNo);
		}
		close();
	}

	@Override
	public final void handleEvent(Event e)
	{
		// Escape is treated as "no" whatever the current selection.
		if (e.type == EventType.KEYBOARD) {
			if (e.message.equals("escape_up")) {
				postNoAction();
				e.cancel();
			}
		}
		if (e.type == EventType.GUI) {
			if (e.source == yesButton &&
				e.message.equals("press")) {
				postYesAction();
				e.cancel();
			} else if (e.source == noButton &&
				e.message.equals("press")) {
				postNoAction();
				e.cancel();
			}
		}
		// Left selects no and right selects yes. The selector tweens over 0.5 s and keeps its own
		// z. Pressing toward the side already selected does not restart the tween, but the event
		// is still cancelled.
		if (e.type == EventType.KEYBOARD) {
			if (e.message.equals("left_up")) {
				if (selection != 0) {
					selection = 0;
					selector.location.tweenTo(
						noButton.location.getX(),
						noButton.location.getY(),
						selector.location.getZ(),
						0.5f, EasingType.EXPOOUT);
				}
				e.cancel();
			} else if (e.message.equals("right_up")) {
				if (selection != 1) {
					selection = 1;
					selector.location.tweenTo(
						yesButton.location.getX(),
						yesButton.location.getY(),
						selector.location.getZ(),
						0.5f, EasingType.EXPOOUT);
				}
				e.cancel();
			} else if (e.message.equals("enter_up")) {
				// Enter presses the selected CButton: 0 presses no and any other value presses
				// yes. This event is not cancelled.
				CButton b;
				switch (selection) {
				case 0:
					b = (CButton)noButton.getChildNamed("CButton");
					b.press();
					break;
				default:
					b = (CButton)yesButton.getChildNamed("CButton");
					b.press();
					break;
				}
			}
		}
		if (e.type == EventType.CONTROLLER) {
			// e.data is cast to ControllerState for every controller event, before the message is
			// checked. && binds tighter than ||, so each test reads as "d-pad release, OR stick
			// move past the threshold". For example, stickLX = -0.5 selects no, while -0.2 falls
			// inside the ±0.3 dead zone and changes nothing.
			ControllerState state = (ControllerState)e.data;
			if (e.message.equals("dpad_left_up") ||
				e.message.equals("stick_l_move") &&
				state.stickLX < -0.3f)
			{
				if (selection != 0) {
					selection = 0;
					selector.location.tweenTo(
						noButton.location.getX(),
						noButton.location.getY(),
						selector.location.getZ(),
						0.5f, EasingType.EXPOOUT);
				}
				e.cancel();
			} else if (e.message.equals("dpad_right_up") ||
				e.message.equals("stick_l_move") &&
				state.stickLX > 0.3f)
			{
				if (selection != 1) {
					selection = 1;
					selector.location.tweenTo(
						yesButton.location.getX(),
						yesButton.location.getY(),
						selector.location.getZ(),
						0.5f, EasingType.EXPOOUT);
				}
				e.cancel();
			} else if (e.message.equals("start_up") ||
					e.message.equals("north_up") ||
					e.message.equals("south_up") ||
					e.message.equals("east_up") ||
					e.message.equals("west_up")) {
				CButton b;
				switch (selection) {
				case 0:
					b = (CButton)noButton.getChildNamed("CButton");
					b.press();
					break;
				default:
					b = (CButton)yesButton.getChildNamed("CButton");
					b.press();
					break;
				}
			}
		}
		// Unlike the other handlers in this package, this one forwards every event to the base
		// Dialog, including cancelled ones.
		super.handleEvent(e);
	}

	private static final DialogYesNo fromData(String data)
	{
		DialogYesNo newObj = null;

		TagDataReader r = new TagDataReader(data);
		// A root tag mismatch only posts a data_cast_fail error event. A dialog is still built and
		// returned.
		if (!r.getRootTag().equals("<DialogYesNo>")) {
			ErrorInfo err = ErrorInfo.forKey("data_cast_fail");
			err.addNote(r.getRootTag()+" =/= <DialogYesNo>");
			Event.postWithData(
				null, EventType.ERROR, "data_cast_fail", err);
		}
		newObj = new DialogYesNo("obj");
		// The value after a "base" key goes to deserialize. The value after "deserialize_action"
		// is registered under the <DialogYesNo> tag.
		while (r.hasNext()) {
			String key = r.next();
			if (key.equals("base")) {
				deserialize(r.next(), newObj);
			} else if (key.equals("deserialize_action")) {
				newObj.addDeserializeAction("<DialogYesNo>", r.next());
			}
		}

		return newObj;
	}

	/**
	 * Parses data exactly as fromData does and returns the dialog it builds.
	 */
	private static final DialogYesNo deserializeInto(String data,
		DialogYesNo o)
	{
		TagDataReader r = new TagDataReader(data);
		if (!r.getRootTag().equals("<DialogYesNo>")) {
			ErrorInfo err = ErrorInfo.forKey("data_cast_fail");
			err.addNote(r.getRootTag()+" =/= <DialogYesNo>");
			Event.postWithData(
				null, EventType.ERROR, "data_cast_fail", err);
		}
		DialogYesNo newObj = new DialogYesNo("obj");
		while (r.hasNext()) {
			String key = r.next();
			if (key.equals("base")) {
				deserialize(r.next(), newObj);
			} else if (key.equals("deserialize_action")) {
				newObj.addDeserializeAction("<DialogYesNo>", r.next());
			}
		}

		return newObj;
	}

	@Override
	public final Copyable copy()
	{
		return copyInto(new DialogYesNo(name));
	}

	@Override
	public final Copyable copyInto(Copyable obj)
	{
		DialogYesNo o;
		// A null target gets a new dialog with a copied name. A target of another type throws
		// ClassCastException.
		if (obj == null) {
			o = new DialogYesNo(new String(name));
		} else {
			o = (DialogYesNo)obj;
		}

		// super.copyInto copies the base Dialog state into the target.
		super.copyInto(o);

		return o;
	}

	@Override
	public final Object clone()
	{
		return copy();
	}
}
