/*
 * Composes a background quad and a centered text label as embedded children and sizes the
 * background to the label's scaled size plus padding on each side. initialize adds a bounding-box
 * and a CButton child when they are missing, re-applies the text so the size is recomputed, and
 * registers for GUI events. handleEvent swaps background colors on rollover and rollout, resizes
 * on label autosize, and answers padding getters and setters. setFixedSize locks the size so later
 * autosizing is ignored. serialize writes padding, background color and base data, which
 * deserialize and copyInto read back before rebinding child references by name.
 */
package com.dranotec.gui.panel;

import com.dranotec.core.Asset;
import com.dranotec.core.BoltColor;
import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.CButton;
import com.dranotec.core.Copyable;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.HorizontalAlign;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.TagDataWriter;
import com.dranotec.core.TextLabel;
import com.dranotec.core.VerticalAlign;

public final class TextButton extends DrawableObject {
	private CButton button;
	private DrawableObject background;
	private TextLabel text;
	private BoltColor normalColor;
	private BoltColor hoverColor;
	private float padding;
	// When set, the size was fixed explicitly and autosizing is ignored
	private boolean positioning;
	
	/**
	 * Builds the children but sets no text, so callers must call setText afterwards, as the public
	 * constructor does.
	 */
	private TextButton(String path, Asset font) {
		super(path);
		background = DrawableObject.obtain("bg");
		background.graphics.setAsset(Asset.load("gfx/pixel"));
		background.color.setColor(169, 169, 169, 1);
		background.location.set(0, 0, -1);
		embed(background);
		text = new TextLabel("text",font);
		text.setAlignment(HorizontalAlign.CENTER,VerticalAlign.CENTER);
		// Makes the label report size changes as the text_autosize message, which handleEvent
		// turns into a resize.
		text.throwAutosizeEvent = true;
		embed(text);
		normalColor = new BoltColor(169,169,169,1);
		hoverColor = new BoltColor(200,200,200,1);
		padding = 0;
		positioning = false;
	}
	
	public TextButton(String path, Asset font, String text) {
		this(path,font);
		setText(text);
	}
	
	@Override
	public final void initialize() {
		// Repeated calls return at once; the hasChildNamed checks also keep deserialized or copied
		// buttons from getting a second bounding box or CButton.
		if (initialized)
			return;
		super.initialize();
		if (!hasChildNamed("button_bounding_box")) {
			BoundingBoxComponent c = new BoundingBoxComponent("button_bounding_box");
			c.setShape(Shape.create(ShapeType.BOX,0.5f));
			c.lockToDimensions = true;
			c.padding = 1;
			addChild(c);
		}
		if (!hasChildNamed("CButton")) {
			// button is only assigned here when the child is new; otherwise it keeps the reference
			// that deserialize or copyInto looked up.
			button = CButton.instance();
			addChild(button);
		}
		setText(text.getText());
		Event.register(this,EventType.GUI);
	}
	
	private void setColor(float r, float g, float b, float a) {
		normalColor.setColor(r,g,b,a);
		background.color.setColor(r,g,b,a);
		// The hover color is a brightened copy of the base color, clamped to a minimum
		hoverColor.setColor(r*1.18f,g*1.18f,b*1.18f,a);
		if (hoverColor.red < 0.25f)
			hoverColor.red = 0.25f;
		if (hoverColor.green < 0.25f)
			hoverColor.green = 0.25f;
		if (hoverColor.blue < 0.25f)
			hoverColor.blue = 0.25f;
	}
	private void setTextColor(float r, float g, float b, float a) {
		text.color.setColor(r,g,b,a);
	}
	@Override
	public final float getScaledWidth() {
		return background.getScaledWidth();
	}
	@Override
	public final float getScaledHeight() {
		return background.getScaledHeight();
	}
	@Override
	public final void setSize(float x, float y) {
		// Once setFixedSize has run, autosize, padding and text changes no longer resize the
		// button.
		if (positioning)
			return;
		// Padding is added on both sides: an 80x20 label with padding 5 gives a 90x30 button and
		// background.
		x += padding*2;
		y += padding*2;
		super.setSize(x,y);
		background.scale.set(x,y);
	}
	public final void setFixedSize(float x, float y) {
		// Uses the exact size with no padding, then realigns so the offsets match the new
		// background size.
		super.setSize(x,y);
		background.scale.set(x,y);
		positioning = true;
		setAlignment(text.getHorizontalAlign(),text.getVerticalAlign());
	}
	private void resetPositioning() {
		positioning = false;
	}
	
	private void setText(String text) {
		this.text.setText(text);
		setSize(this.text.getScaledWidth(),this.text.getScaledHeight());
	}
	
	private String getText() {
		return text.getText();
	}
	
	private void setAlignment(HorizontalAlign h, VerticalAlign v) {
		// The bounding-box child only exists after initialize, so alignment is skipped before
		// then.
		if (!initialized)
			return;
		text.setAlignment(h,v);
		// Resetting the background first keeps repeated calls from stacking its offset.
		background.location.set(0,0);
		Shape shape = ((BoundingBoxComponent)getChildNamed("button_bounding_box")).getShape();
		// Example: with width 100, LEFT shifts the background, hit shape and origin by +50 on x;
		// CENTER leaves them unshifted.
		if (h == HorizontalAlign.LEFT) {
			background.location.translate(background.getScaledWidth()/2.0f,0);
			shape.location.translate(background.getScaledWidth()/2.0f,0);
			origin.translate(background.getScaledWidth()/2.0f,0);
		}
		else if (h == HorizontalAlign.RIGHT) {
			background.location.translate(-background.getScaledWidth()/2.0f,0);
			shape.location.translate(-background.getScaledWidth()/2.0f,0);
			origin.translate(-background.getScaledWidth()/2.0f,0);
		}
		if (v == VerticalAlign.TOP) {
			background.location.translate(0,background.getScaledHeight()/2.0f);
			shape.location.translate(0,background.getScaledHeight()/2.0f);
			origin.translate(0,background.getScaledHeight()/2.0f);
		}
		else if (v == VerticalAlign.BOTTOM) {
			background.location.translate(0,-background.getScaledHeight()/2.0f);
			shape.location.translate(0,-background.getScaledHeight()/2.0f);
			origin.translate(0,-background.getScaledHeight()/2.0f);
		}
	}
	
	@Override
	public final void handleEvent(Event e) {
		if (e.type == EventType.GUI) {
			// Color changes react only to this button's own events, while text_autosize below is
			// accepted from any source.
			if (e.source == this) {
				if (e.message.equals("rollover")) {
					// Hover color is shown only while the CButton is enabled; rollout always
					// restores the normal color.
					if (button.isEnabled())
						background.color.setColor(hoverColor.red,hoverColor.green,hoverColor.blue,hoverColor.alpha);
				}
				else if (e.message.equals("rollout")) {
					background.color.setColor(normalColor.red,normalColor.green,normalColor.blue,normalColor.alpha);
				}
			}
			if (e.message.equals("text_autosize")) {
				setSize(text.getScaledWidth(),text.getScaledHeight());
				e.cancel();
			}
		}
		if (e.type == EventType.GETTER && e.message.equals("get_padding")) {
			e.data = padding;
			e.cancel();
		}
		if (e.type == EventType.SETTER && e.message.equals("set_padding")) {
			// e.data must hold a Float, and the button is resized at once with the new padding.
			padding = (Float)e.data;
			setSize(text.getScaledWidth(),text.getScaledHeight());
			e.cancel();
		}
		// Events consumed by the branches above never reach the base handler.
		if (!e.isConsumed())
			super.handleEvent(e);
	}
	
	@Override
	public final void serialize(TagDataWriter tdw) {
		tdw.openTag("TextButton");
		// Fields are written as padding, bg_color, then base; deserialize matches these tag names.
		applyDeserializeAction(tdw,"<TextButton>");
		tdw.writeFloat("padding",padding);
		tdw.writeKey("bg_color");
		background.color.serialize(tdw);
		tdw.writeKey("base");
		super.serialize(tdw);
		tdw.closeTag();
	}
	
	private static TextButton deserialize(String path) {
		return deserialize(path,null);
	}
	
	public static TextButton deserialize(String path, TextButton obj) {
		TagDataReader tdr = new TagDataReader(path);
		// A mismatched root tag posts a data_cast_fail error event noting both tags.
		if (!tdr.getRootTag().equals("<TextButton>")) {
			ErrorInfo ei = ErrorInfo.forKey("data_cast_fail");
			ei.addNote(tdr.getRootTag()+" =/= <TextButton>");
			Event.postWithData(null,EventType.ERROR,"data_cast_fail",ei);
		}
		if (obj == null) {
			obj = new TextButton("obj",null);
			obj.obtain("bg");
			obj.obtain("text");
		}
		while (tdr.hasNext()) {
			String tag = tdr.next();
			if (tag.equals("padding")) {
				obj.padding = tdr.nextFloat();
			}
			else if (tag.equals("bg_color")) {
				BoltColor color = BoltColor.deserialize(tdr.next());
				// Going through setColor also recomputes the hover color from the stored
				// background color.
				obj.setColor(color.red,color.green,color.blue,color.alpha);
			}
			else if (tag.equals("base")) {
				DrawableObject.parse(tdr.next(),obj);
			}
			else if (tag.equals("deserialize_action")) {
				obj.addDeserializeAction("<TextButton>",tdr.next());
			}
		}
		// Child references are looked up again by name so the fields point at the children the
		// parsed data produced.
		obj.button = (CButton)obj.getChildNamed("CButton");
		obj.background = obj.findEmbedded("bg");
		obj.text = (TextLabel)obj.findEmbedded("text");
		if (obj.text != null) {
			obj.text.throwAutosizeEvent = true;
			// The size is only recomputed when a text label was found.
			obj.setSize(obj.text.getScaledWidth(),obj.text.getScaledHeight());
		}
		return obj;
	}
	
	@Override
	public final Copyable copy() {
		return copyInto(null);
	}
	
	@Override
	public final Copyable copyInto(Copyable obj) {
		if (obj == null)
			obj = new TextButton("obj",null);
		super.copyInto(obj);
		TextButton b = (TextButton)obj;
		b.padding = padding;
		// Colors are copied component by component into the target's own color objects, so the two
		// buttons share no color instances.
		b.normalColor.setColor(normalColor.red, normalColor.green, normalColor.blue, normalColor.alpha);
		b.hoverColor.setColor(hoverColor.red, hoverColor.green, hoverColor.blue, hoverColor.alpha);
		b.positioning = positioning;
		b.button = (CButton)b.getChildNamed("CButton");
		b.background = b.findEmbedded("bg");
		b.text = (TextLabel)b.findEmbedded("text");
		b.text.throwAutosizeEvent = true;
		// padding and positioning are already copied, so this resize includes the padding or is
		// skipped for a fixed size.
		b.setSize(b.text.getScaledWidth(),b.text.getScaledHeight());
		return b;
	}
	
	@Override
	public final Object clone() {
		return copyInto(null);
	}
}
