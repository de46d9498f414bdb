/*
 * Draws a block of multi-line text with a font asset, keeps the object's size fitted to the text
 * when autosize is on, and shifts its bounds by the chosen alignment. setText splits the contents
 * into lines and resizes, applyFont rereads the font metrics, and draw lays out each line using
 * line spacing, visibility limits and optional camera-independent transforms. Properties can also
 * be read and written through GETTER and SETTER events. The label round-trips through a Text tag
 * in serialize and deserialize. Font measurements are taken while holding the shared
 * FontHelper.lock.
 */
package com.dranotec.core;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.dranotec.core.Tokenizer;
import com.dranotec.engine.Platform;

import java.util.ArrayList;

public class TextLabel extends DrawableObject {
	protected Asset fontAsset;
	protected int charWidth, lineHeight;
	protected String contents;
	/**
	 * Contents split on newlines, one String per line; setText rebuilds it, and autosize and draw
	 * read it.
	 */
	private ArrayList lines;
	protected HorizontalAlign alignX;
	protected VerticalAlign alignY;
	private boolean useAutosize;
	public boolean throwAutosizeEvent;

	/**
	 * Amount added to the line offset after each drawn line; it defaults to the font's line
	 * height.
	 */
	private float verticalSpacing;
	/**
	 * -1 means no limit; otherwise draw stops after this many characters or lines.
	 */
	private int maxVisibleChars, maxVisibleLines;

	private boolean needsRelayout = false;
	private float fixedWidth = -1.0f;
	/**
	 * When any of these is set, draw builds its transform from identity and reapplies only the
	 * camera zoom, position or rotation that is not ignored.
	 */
	public boolean ignoreCameraZoom;
	public boolean ignoreCameraPosition;
	public boolean ignoreCameraRotation;
	/**
	 * Added to each line's drawn position after pixel snapping.
	 */
	public float offsetX;
	public float offsetY;
	public boolean inputEnabled;

	public TextLabel(String objName, Asset font) {
		super(objName);

		fontAsset = font;
		lineHeight = -1;
		charWidth = -1;
		inputEnabled = false;
		contents = "";
		lines = new ArrayList();
		alignX = HorizontalAlign.CENTER;
		alignY = VerticalAlign.CENTER;
		useAutosize = true;
		throwAutosizeEvent = false;
		verticalSpacing = 0.0f;
		maxVisibleChars = -1;
		maxVisibleLines = -1;
		sizeIncludesScale = true;

		// Without a font, charWidth and lineHeight stay -1 and verticalSpacing stays 0; autosize
		// then does nothing and draw logs and returns until a font is applied.
		if(font != null) {
			verticalSpacing = ((FontHelper)font.getItem(0)).getLineHeight();

			FontHelper fontData = ((FontHelper)font.getItem(0));
			synchronized(FontHelper.lock) {
				// charWidth is the measured width of X truncated to int; lineHeight holds the font
				// ascent, not its line height.
				charWidth = (int) fontData.measureWidth("X");
				lineHeight = (int) fontData.getAscent();
			}
		}
	}

	public TextLabel(String objName, Asset font, String data) {
		this(objName, font);
		setText(data);
	}

	public final synchronized void setText(String data) {
		// Null input is logged only when echo is on or on desktop, and the previous text is kept.
		if(data == null){
			if(Log.echoEnabled || Engine.platform == Platform.DESKTOP)Log.log(LogLevel.MAJOR, "Text contents for " + getPath() + " were set to null!");
			return;
		}

		boundsDirty = false;

		// Normalizes CRLF to LF before splitting, so CRLF text yields lines without a trailing
		// carriage return.
		contents = new String(data).replace("\r\n", "\n");
		lines.clear();
		Tokenizer t = new Tokenizer(contents);
		t.setDelimiter("\n");
		while(t.hasNext())lines.add(t.next());
		autosize();

		// The change event goes to this label first and is dispatched globally only if nothing
		// here consumed it.
		Event evt = new Event(this, EventType.GUI, "change", data);
		handleEvent(evt);
		if(!evt.isConsumed())Event.dispatch(evt);
	}

	public final String getText() {
		return contents;
	}

	/** Resizes the label to fit its text when autosize is enabled. */
	private synchronized void autosize() {
		if(fontAsset == null)return;

		if(useAutosize){
			FontHelper fontData = (FontHelper)fontAsset.getItem(0);
			synchronized(FontHelper.lock) {
				float h = fontData.getAscent();
				// Width is measured over the whole contents string. For n lines the height is n
				// ascents plus half the spare spacing between each pair, e.g. ascent 10, spacing
				// 14 and 3 lines give 30 + 2*2 = 34.
				if(lines.size() <= 1)
					setSize(fontData.measureWidth(contents), h);
				else
					setSize(fontData.measureWidth(contents), h*lines.size() + ((verticalSpacing-h)/2)*(lines.size()-1));

				// The autosize event is sent only to this label's own handler, not dispatched.
				if(throwAutosizeEvent)handleEvent(new Event(this, EventType.GUI, "text_autosize"));
			}
		}
	}

	/**
	 * Replaces the font, rereads spacing, character width and ascent, then resizes; the asset must
	 * be non-null because getItem is called on it directly.
	 */
	private void applyFont(Asset fontAsset) {
		this.fontAsset = fontAsset;
		FontHelper fontData = (FontHelper)fontAsset.getItem(0);
		synchronized(FontHelper.lock) {
			verticalSpacing = fontData.getLineHeight();
			this.charWidth = (int) fontData.measureWidth("X");
			this.lineHeight = (int) fontData.getAscent();
		}

		autosize();
	}

	/**
	 * Returns the current font asset.
	 */
	private Asset isLinkLocked() {
		return this.fontAsset;
	}

	public void setAlignment(HorizontalAlign alignX, VerticalAlign alignY) {
		this.alignX = alignX;
		this.alignY = alignY;
	}

	public final HorizontalAlign getHorizontalAlign() {
		return alignX;
	}

	public final VerticalAlign getVerticalAlign() {
		return alignY;
	}

	/**
	 * The location is the text's anchor. LEFT puts the anchor at the left edge, so the bounds
	 * shift right by half the width. RIGHT or NONE shift them left, and CENTER keeps the base
	 * bounds.
	 */
	@Override
	public final float getMinX() {
		if(alignX == HorizontalAlign.CENTER)
			return super.getMinX();
		else if(alignX == HorizontalAlign.LEFT)
			return super.getMinX() + (getWidth()/2.0f);
		else
			return super.getMinX() - (getWidth()/2.0f);
	}

	@Override
	public final float getMaxX() {
		if(alignX == HorizontalAlign.CENTER)
			return super.getMaxX();
		else if(alignX == HorizontalAlign.LEFT)
			return super.getMaxX() + (getWidth()/2.0f);
		else
			return super.getMaxX() - (getWidth()/2.0f);
	}

	/**
	 * TOP shifts the bounds by plus half the height and BOTTOM or NONE by minus half the height,
	 * mirroring the horizontal case.
	 */
	@Override
	public final float getMinY() {
		if(alignY == VerticalAlign.CENTER)
			return super.getMinY();
		else if(alignY == VerticalAlign.TOP)
			return super.getMinY() + (getHeight()/2.0f);
		else
			return super.getMinY() - (getHeight()/2.0f);
	}

	@Override
	public final float getMaxY() {
		if(alignY == VerticalAlign.CENTER)
			return super.getMaxY();
		else if(alignY == VerticalAlign.TOP)
			return super.getMaxY() + (getHeight()/2.0f);
		else
			return super.getMaxY() - (getHeight()/2.0f);
	}

	/**
	 * GETTER events fill evt.data with one property and SETTER events apply one, each matched
	 * message calling cancel; any event not consumed afterwards goes to
	 * DrawableObject.handleEvent.
	 */
	@Override
	public void handleEvent(Event evt) {
		if(evt.type == EventType.GETTER) {
			if(evt.message.equals("get_font_asset")) {
				evt.data = fontAsset;
				evt.cancel();
			} else if(evt.message.equals("get_align_x")) {
				evt.data = alignX;
				evt.cancel();
			} else if(evt.message.equals("get_align_y")) {
				evt.data = alignY;
				evt.cancel();
			} else if(evt.message.equals("get_contents")) {
				evt.data = contents;
				evt.cancel();
			} else if(evt.message.equals("get_use_autosize")) {
				evt.data = useAutosize;
				evt.cancel();
			} else if(evt.message.equals("get_vertical_spacing")) {
				evt.data = verticalSpacing;
				evt.cancel();
			} else if(evt.message.equals("get_max_visible_chars")) {
				evt.data = maxVisibleChars;
				evt.cancel();
			} else if(evt.message.equals("get_max_visible_lines")) {
				evt.data = maxVisibleLines;
				evt.cancel();
			}
		} else if(evt.type == EventType.SETTER) {
			if(evt.message.equals("set_font_asset")) {
				if(evt.data instanceof Asset) {
					applyFont((Asset)evt.data);
				} else {
					// Non-Asset data is cast to String and loaded as an asset name.
					applyFont(Asset.load((String)evt.data));
				}
				evt.cancel();
			} else if(evt.message.equals("set_align_x")) {
				if(evt.data instanceof HorizontalAlign) {
					setAlignment((HorizontalAlign)evt.data, alignY);
				} else {
					// String data must match an enum constant name exactly, or valueOf throws
					// IllegalArgumentException.
					setAlignment(HorizontalAlign.valueOf((String)evt.data), alignY);
				}
				evt.cancel();
			} else if(evt.message.equals("set_align_y")) {
				if(evt.data instanceof VerticalAlign) {
					setAlignment(alignX, (VerticalAlign)evt.data);
				} else {
					setAlignment(alignX, VerticalAlign.valueOf((String)evt.data));
				}
				evt.cancel();
			} else if(evt.message.equals("set_contents")) {
				setText((String)evt.data);
				evt.cancel();
			} else if(evt.message.equals("set_use_autosize")) {
				// Turning autosize on resizes at once; turning it off keeps the current size.
				useAutosize = (Boolean)evt.data;

				if(useAutosize)autosize();

				evt.cancel();
			} else if(evt.message.equals("set_vertical_spacing")) {
				// These three values only take effect at the next draw; size is not recomputed.
				verticalSpacing = (Float)evt.data;
				evt.cancel();
			} else if(evt.message.equals("set_max_visible_chars")) {
				maxVisibleChars = (Integer)evt.data;
				evt.cancel();
			} else if(evt.message.equals("set_max_visible_lines")) {
				maxVisibleLines = (Integer)evt.data;
				evt.cancel();
			}
		}

		if(!evt.isConsumed())super.handleEvent(evt);
	}

	@Override
	public final void draw(Stage stage) {
		// Sprite and embedded children are drawn by the superclass first, and only when any exist.
		if(embeddedObjects.size() > 0 || graphics.currentSprite != null)super.draw(stage);

		if(stage == null || !isVisible() || disposed || isMasked || color.alpha == 0.0f)return;
		if(fontAsset == null) {
			System.err.println("NULL FONT ASSET FOR " + getPath());
			return;
		}

		// Opens the shared sprite batch if it is not already active, so drawText can add to it.
		if(!Engine.batchActive)Engine.beginBatch();

		float[] wPos = location.getPosition();
		float wRot = rotation.getCurrentValue();
		float[] wScale = scale.getWorldScale();

		Vector3 finalPos = new Vector3();

		FontHelper fontData = (FontHelper)fontAsset.getItem(0);
		synchronized(FontHelper.lock) {
			int totalChars = 0;
			float vOffset = fontData.getLineHeight();
			// vOffset is the first line's offset: one line height for TOP or NONE; for CENTER,
			// minus half the block plus half a line (line height 20, 3 lines: -30 + 10 = -20); for
			// BOTTOM, minus the full block height. Each line then adds verticalSpacing.
			if(alignY == VerticalAlign.CENTER)
				vOffset = (-fontData.getLineHeight()*lines.size())/2.0f + (fontData.getLineHeight()/2.0f);
			else if(alignY == VerticalAlign.BOTTOM)
				vOffset = -fontData.getLineHeight()*lines.size();
			float[] rgbVec = color.getValues();

			for(int i = 0; i < lines.size(); i++) {
				if(this.maxVisibleLines != -1 && i >= this.maxVisibleLines)break;

				String line = (String)lines.get(i);
				// The character limit spans lines: with limit 10 and lines of 5 and 7 characters,
				// the second line is cut to 5, totalChars becomes 12, and the next line is
				// skipped.
				if(this.maxVisibleChars != -1) {
					if(totalChars >= this.maxVisibleChars) {
						break;
					} else {
						int len = line.length();
						if(totalChars+len >= this.maxVisibleChars)line = line.substring(0, this.maxVisibleChars-totalChars);
						totalChars += len;
					}
				}

				float stringW = fontData.measureWidth(line)/2.0f;
				float stringH = fontData.getAscent()/2.0f;

				Matrix4 oldTransform = null;
				// Stage rotation is converted from radians to degrees; without any ignore flag, a
				// copy of the stage transform is used.
				if(ignoreCameraZoom || ignoreCameraPosition || ignoreCameraRotation) {
					/* revert to non-transform space */
					oldTransform = new Matrix4();

					oldTransform.idt();
					if(!ignoreCameraZoom)oldTransform.scale(1.0f / stage.location.getZ(), 1.0f / stage.location.getZ(), 0.0f);
					if(!ignoreCameraPosition)oldTransform.translate(-stage.location.getX(), -stage.location.getY(), 0);
					if(!ignoreCameraRotation)oldTransform.rotate(0.0f, 0.0f, 1.0f, 180.0f*stage.rotation.getValue()/3.1415927f);
				} else {
					oldTransform = stage.getTransformCopy();
				}

				// Rotated or scaled text draws through the batch transform: translate to the world
				// position, rotate, flip y when scaling, centre the line, apply the origin.
				// finalPos is never set in this case and stays zero, so the transform alone places
				// the text.
				if(wRot != 0.0f || wScale[0] != 1.0f || wScale[1] != 1.0f) {
					if(!ignoreCameraZoom)
						oldTransform.translate(wPos[0], wPos[1], 0.0f);
					else
						oldTransform.translate(wPos[0], -wPos[1], 0.0f);
					oldTransform.rotate(0.0f, 0.0f, 1.0f, -180.0f*wRot/3.1415927f);

					if(!ignoreCameraZoom)
						/* y-down scaling */
						oldTransform.scale(wScale[0], -wScale[1], 0.0f);

					/* offset by half the line size */
					oldTransform.translate(-stringW, stringH, 0.0f);

					/* apply origin offset */
					oldTransform.translate(origin.getX(), origin.getY(), 0.0f);
					Engine.batch.setTransformMatrix(oldTransform);
				}

				// Unrotated, unscaled text instead computes the line's lower corner in world space
				// and maps it through the transform, leaving the batch transform untouched.
				if(wRot == 0.0f && wScale[0] == 1.0f && wScale[1] == 1.0f) {
					finalPos.set(wPos[0] - origin.getX() - stringW, wPos[1] - origin.getY() - stringH, 0.0f);
					finalPos.mul(oldTransform);
				}

				float hOffset = 0.0f;
				float vOffset2 = 0.0f;
				// Per-line alignment moves by half the measured line width or half the ascent, so
				// LEFT shifts right and RIGHT shifts left.
				if(alignX == HorizontalAlign.LEFT)
					hOffset = stringW;
				else if(alignX == HorizontalAlign.RIGHT)
					hOffset = -stringW;

				if(alignY == VerticalAlign.TOP)
					vOffset2 = stringH;
				else if(alignY == VerticalAlign.BOTTOM)
					vOffset2 = -stringH;

				float fX = finalPos.x + hOffset;
				float fY = finalPos.y + vOffset2 - vOffset;
				// The int cast truncates toward zero before offsetX and offsetY are added.
				if(pixelSnap) {
					fX = (int)fX;
					fY = (int)fY;
				}

				fontData.drawText(line, fX + this.offsetX, fY + this.offsetY,  rgbVec);
				vOffset += verticalSpacing;
			}

			// Restores an identity batch transform after a transformed draw so later draws are not
			// offset.
			if(wRot != 0.0f || wScale[0] != 1.0f || wScale[1] != 1.0f) {
				Matrix4 transformMatrix = new Matrix4();
				transformMatrix.idt();
				Engine.batch.setTransformMatrix(transformMatrix);
			}
		}
	}

	/**
	 * Writes the font name and contents only when present, and throw_autosize_event only when
	 * true, then the base key followed by the superclass's own serialized data.
	 */
	@Override
	public void serialize(TagDataWriter writer) {
		writer.openTag("Text");
		{
			if(fontAsset != null)writer.writeKeyValue("font_asset", fontAsset.getName());
			if(contents.length() > 0)writer.writeKeyValue("contents", DataFiles.escape(contents));
			writer.writeKeyValue("align_x", alignX.toString());
			writer.writeKeyValue("align_y", alignY.toString());
			writer.writeBoolean("use_autosize", useAutosize);
			if(throwAutosizeEvent)writer.writeBoolean("throw_autosize_event", throwAutosizeEvent);
			writer.writeKey("base");
			super.serialize(writer);
		}
		writer.closeTag();
	}

	private static TextLabel parse(String data) {
		return TextLabel.deserialize(data, null);
	}

	/**
	 * A root tag other than <Text> posts a data_cast_fail error, but parsing continues. With no
	 * base object, a font-less label named obj is created.
	 */
	public static TextLabel deserialize(String data, TextLabel baseObj) {
		TagDataReader reader = new TagDataReader(data);

		if(!reader.getRootTag().equals("<Text>")) {
			ErrorInfo error = ErrorInfo.forKey("data_cast_fail");
			error.addNote(reader.getRootTag() + " =/= <Text>");
			Event.postWithData(null, EventType.ERROR, "data_cast_fail", error);
		}

		TextLabel obj;
		if(baseObj == null) {
			obj = new TextLabel("obj", null);
		} else {
			obj = baseObj;
		}

		// Keys apply in stream order, so contents read while use_autosize still holds its current
		// value are autosized then, and a later font_asset resizes again through applyFont.
		while(reader.hasNext()) {
			String subData, key;
			key = reader.next();

			if(key.equals("font_asset")) {
				Asset font = Asset.load(reader.next());
				// An unloadable font name leaves the label with no font rather than the previous
				// one.
				if(font != null)obj.applyFont(font); else obj.fontAsset = null;
			} else if(key.equals("contents")) {
				obj.setText(DataFiles.unescape(reader.next()));
			} else if(key.equals("align_x")) {
				obj.alignX = HorizontalAlign.valueOf(reader.next());
			} else if(key.equals("align_y")) {
				obj.alignY = VerticalAlign.valueOf(reader.next());
			} else if(key.equals("use_autosize")) {
				obj.useAutosize = reader.nextBoolean();
			} else if(key.equals("throw_autosize_event")) {
				obj.throwAutosizeEvent = reader.nextBoolean();
			} else if(key.equals("base")) {
				subData = reader.next();
				DrawableObject.parse(subData, obj);
			}
		}

		return obj;
	}

	/**
	 * The new label is built with this font, so its constructor measures the font metrics before
	 * copyInto runs.
	 */
	@Override
	public Copyable copy() {
		return copyInto(new TextLabel(new String(name), fontAsset));
	}

	/**
	 * A null base gets a font-less label. The font reference, alignment and autosize flags are
	 * copied, then setText rebuilds the lines, resizes and fires a change event on the copy, all
	 * under FontHelper.lock.
	 */
	@Override
	public Copyable copyInto(Copyable base) {
		if(fontAsset != null)fontAsset.getItem(0);
		synchronized(FontHelper.lock) {
			if(base == null)base = new TextLabel(new String(name), null);

			TextLabel result = (TextLabel)base;
			super.copyInto(base);

			result.fontAsset = fontAsset;
			result.alignX = alignX;
			result.alignY = alignY;
			result.useAutosize = useAutosize;
			result.throwAutosizeEvent = throwAutosizeEvent;
			result.setText(contents);

			return result;
		}
	}

	/**
	 * Returns a label built by copy rather than a field-by-field Object.clone.
	 */
	@Override
	public Object clone() {
		return copy();
	}
}
