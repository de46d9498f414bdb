/*
 * Draws multi-line text with a font asset, aligned horizontally and vertically around the object's
 * position. Setting the contents splits it into lines and, when autosize is on, resizes the object
 * from font measurements. Alignment shifts four overridden position getters by half the width or
 * height, and draw also offsets each line by it. GETTER and SETTER events read and write the
 * properties. The widget serializes to and parses from a <Text> block that nests its base drawable
 * data.
 */
package com.dranotec.engine;

import com.badlogic.gdx.math.Matrix4;
import com.dranotec.a.support.Tokenizer;

import java.util.ArrayList;

public class TextWidget extends DrawableObject
{
	protected Asset fontAsset;
	protected String contents;
	protected HorizontalAlign alignX;
	protected VerticalAlign alignY;
	protected int boundsX;
	protected int boundsY;
	/**
	 * When true, content and font changes recompute the object's size from font measurements.
	 */
	private boolean useAutosize;
	private float verticalSpacing;
	/**
	 * -1 means no limit; otherwise drawing stops once this many characters, counted across lines,
	 * have been drawn.
	 */
	private int maxVisibleChars;
	/**
	 * -1 means every line is drawn; otherwise only this many lines from the top.
	 */
	private int maxVisibleLines;
	/**
	 * The contents split on "\n", one string per drawn line.
	 */
	private ArrayList lines;

	public TextWidget(String name, Asset font)
	{
		super(name);
		fontAsset = font;
		boundsX = (this.boundsY = -1);
		isCullingEnabled = false;
		contents = "";
		lines = new ArrayList();
		alignX = HorizontalAlign.CENTER;
		alignY = VerticalAlign.CENTER;
		useAutosize = true;
		verticalSpacing = 0.0F;
		this.maxVisibleChars = -1;
		this.maxVisibleLines = -1;
		this.sizeIncludesScale = true;
		// Font-derived values are only taken when a font is given; with null, boundsX and boundsY
		// stay -1 and spacing stays 0.
		if (font != null)
		{
			verticalSpacing = ((EventFocus)font.getItem(0)).getLineSpacing();
			boundsX = (int)((EventFocus)font.getItem(0)).getMetric("X");
			boundsY = (int)((EventFocus)font.getItem(0)).getSize("X");
		}
	}

	/**
	 * Null is logged and ignored; otherwise the text is stored, the lines rebuilt and autosize
	 * rerun.
	 */
	public final void obtainInstance(String newContents)
	{
		if (newContents == null)
		{
			if ((Log.logging) || (Core.platform == Platform.DESKTOP))
			{
				Log.log(LogLevel.MAJOR, "Text contents for " + getPath() + " were set to null!");
			}
			return;
		}
		boundsValid = false;
		contents = new String(newContents).replace("\r\n", "\n");
		lines.clear();
		Tokenizer tokenizer = new Tokenizer(newContents);
		tokenizer.setDelimiter("\n");
		while (tokenizer.hasNext())
		{
			lines.add(tokenizer.next());
		}
		getPropertyNames();
	}

	private String isDisposed()
	{
		return contents;
	}

	/**
	 * Width is the font metric of the whole contents; height is one line size per line plus half
	 * the spacing excess for each break. E.g. 3 lines, lineSize 20 and spacing 24 give 60 + 2 * 2
	 * = 64.
	 */
	private void getPropertyNames()
	{
		if (fontAsset == null)
		{
			return;
		}
		if (useAutosize)
		{
			EventFocus font = (EventFocus)fontAsset.getItem(0);
			float lineSize = font.getSize("Apogee");
			if (lines.size() <= 1)
			{
				setSize(font.getMetric(contents), lineSize);
			}
			else
			{
				setSize(font.getMetric(contents), lineSize * lines.size() + (verticalSpacing - lineSize) / 2.0F * (lines.size() - 1));
			}
		}
	}

	/**
	 * Spacing and bounds come from the font's first item before autosize reruns, so font must not
	 * be null.
	 */
	private void setFontAsset(Asset font)
	{
		fontAsset = font;
		verticalSpacing = ((EventFocus)font.getItem(0)).getLineSpacing();
		boundsX = (int)((EventFocus)font.getItem(0)).getMetric("X");
		boundsY = (int)((EventFocus)font.getItem(0)).getSize("X");
		getPropertyNames();
	}

	private Asset getChildCount()
	{
		return fontAsset;
	}

	public void setAlignment(HorizontalAlign horizontalAlign, VerticalAlign verticalAlign)
	{
		alignX = horizontalAlign;
		alignY = verticalAlign;
	}

	private HorizontalAlign clearTriggers()
	{
		return alignX;
	}

	private VerticalAlign unmarkLinked()
	{
		return alignY;
	}

	/**
	 * Shifts the base value by half the width: LEFT adds, RIGHT subtracts and CENTER leaves it,
	 * e.g. width 100 with LEFT gives base + 50.
	 */
	@Override
	public final float getPriorityFromAncestor()
	{
		if (alignX == HorizontalAlign.CENTER)
		{
			return super.getPriorityFromAncestor();
		}
		if (alignX == HorizontalAlign.LEFT)
		{
			return super.getPriorityFromAncestor() + getWidth() / 2.0F;
		}
		return super.getPriorityFromAncestor() - getWidth() / 2.0F;
	}

	/**
	 * Same half-width rule as getPriorityFromAncestor.
	 */
	@Override
	public final float getElapsedTime()
	{
		if (alignX == HorizontalAlign.CENTER)
		{
			return super.getElapsedTime();
		}
		if (alignX == HorizontalAlign.LEFT)
		{
			return super.getElapsedTime() + getWidth() / 2.0F;
		}
		return super.getElapsedTime() - getWidth() / 2.0F;
	}

	/**
	 * TOP adds half the height, BOTTOM subtracts it and CENTER leaves the base value.
	 */
	@Override
	public final float getRoom()
	{
		if (alignY == VerticalAlign.CENTER)
		{
			return super.getRoom();
		}
		if (alignY == VerticalAlign.TOP)
		{
			return super.getRoom() + getHeight() / 2.0F;
		}
		return super.getRoom() - getHeight() / 2.0F;
	}

	/**
	 * Same half-height rule as getRoom.
	 */
	@Override
	public final float removeAllChildren()
	{
		if (alignY == VerticalAlign.CENTER)
		{
			return super.removeAllChildren();
		}
		if (alignY == VerticalAlign.TOP)
		{
			return super.removeAllChildren() + getHeight() / 2.0F;
		}
		return super.removeAllChildren() - getHeight() / 2.0F;
	}

	/**
	 * A matching get_ or set_ message stops propagation; anything not stopped here goes on to the
	 * superclass.
	 */
	@Override
	public void handleEvent(Event event)
	{
		if (event.type == EventType.GETTER)
		{
			if (event.message.equals("get_font_asset"))
			{
				event.data = fontAsset;
				event.stopPropagation();
			}
			else if (event.message.equals("get_align_x"))
			{
				event.data = alignX;
				event.stopPropagation();
			}
			else if (event.message.equals("get_align_y"))
			{
				event.data = alignY;
				event.stopPropagation();
			}
			else if (event.message.equals("get_contents"))
			{
				event.data = contents;
				event.stopPropagation();
			}
			else if (event.message.equals("get_use_autosize"))
			{
				event.data = Boolean.valueOf(useAutosize);
				event.stopPropagation();
			}
			else if (event.message.equals("get_vertical_spacing"))
			{
				event.data = Float.valueOf(verticalSpacing);
				event.stopPropagation();
			}
			else if (event.message.equals("get_max_visible_chars"))
			{
				event.data = Integer.valueOf(maxVisibleChars);
				event.stopPropagation();
			}
			else if (event.message.equals("get_max_visible_lines"))
			{
				event.data = Integer.valueOf(maxVisibleLines);
				event.stopPropagation();
			}
		}
		else if (event.type == EventType.SETTER)
		{
			if (event.message.equals("set_font_asset"))
			{
				if ((event.data instanceof Asset))
				{
					setFontAsset((Asset)event.data);
				}
				else
				{
					// A non-Asset value is taken as a path string and loaded.
					setFontAsset(Asset.load((String)event.data));
				}
				event.stopPropagation();
			}
			else if (event.message.equals("set_align_x"))
			{
				if ((event.data instanceof HorizontalAlign))
				{
					setAlignment((HorizontalAlign)event.data, alignY);
				}
				else
				{
					// String values must be exact constant names such as "LEFT", or valueOf
					// throws.
					setAlignment(HorizontalAlign.valueOf((String)event.data), alignY);
				}
				event.stopPropagation();
			}
			else if (event.message.equals("set_align_y"))
			{
				if ((event.data instanceof VerticalAlign))
				{
					setAlignment(alignX, (VerticalAlign)event.data);
				}
				else
				{
					setAlignment(alignX, VerticalAlign.valueOf((String)event.data));
				}
				event.stopPropagation();
			}
			else if (event.message.equals("set_contents"))
			{
				obtainInstance((String)event.data);
				event.stopPropagation();
			}
			else if (event.message.equals("set_use_autosize"))
			{
				useAutosize = ((Boolean)event.data).booleanValue();
				// Turning autosize on resizes at once; turning it off keeps the current size.
				if (useAutosize)
				{
					getPropertyNames();
				}
				event.stopPropagation();
			}
			else if (event.message.equals("set_vertical_spacing"))
			{
				// Only the next draw uses this; the size is not recomputed.
				verticalSpacing = ((Float)event.data).floatValue();
				event.stopPropagation();
			}
			else if (event.message.equals("set_max_visible_chars"))
			{
				maxVisibleChars = ((Integer)event.data).intValue();
				event.stopPropagation();
			}
			else if (event.message.equals("set_max_visible_lines"))
			{
				maxVisibleLines = ((Integer)event.data).intValue();
				event.stopPropagation();
			}
		}
		if (!event.isStopped())
		{
			super.handleEvent(event);
		}
	}

	@Override
	public final void draw(RenderContext ctx)
	{
		// The base class draws embedded objects or a sprite first, so the text appears over them.
		if ((embeddedObjects.size() > 0) || (graphics.sprite != null))
		{
			super.draw(ctx);
		}
		if ((ctx == null) || (!isVisible()) || (disposed) || (isMask) || (color.alpha == 0.0F))
		{
			return;
		}
		if (fontAsset == null)
		{
			System.err.println("NULL FONT ASSET FOR " + name);
			return;
		}
		if (!Core.batchActive)
		{
			Core.beginBatch();
		}
		float[] pos = location.getPosition();
		float rot = rotation.getAngle();
		float[] scale = this.scale.getScaleArray();
		EventFocus font = (EventFocus)fontAsset.getItem(0);
		int characterCount = 0;
		float lineHeight = font.getLineSpacing();
		// lineHeight is the first line's offset, subtracted from y and then stepped by
		// verticalSpacing; for CENTER with 3 lines at spacing 20 it starts at -30 + 10 = -20,
		// giving y offsets 20, 0 and -20.
		if (alignY == VerticalAlign.CENTER)
		{
			lineHeight = -font.getLineSpacing() * lines.size() / 2.0F + font.getLineSpacing() / 2.0F;
		}
		else if (alignY == VerticalAlign.BOTTOM)
		{
			lineHeight = -font.getLineSpacing() * lines.size();
		}
		float[] rgba = color.getRgbaArray();
		for (int lineCount = 0; (lineCount < lines.size()) && ((maxVisibleLines == -1) || (lineCount < maxVisibleLines)); lineCount++)
		{
			String str = (String)lines.get(lineCount);
			// A line that crosses the limit is cut to the remaining count; e.g. limit 7 with lines
			// of 5 and 4 draws 5 characters and then 2, and the loop stops before the third line.
			if (maxVisibleChars != -1)
			{
				if (characterCount >= maxVisibleChars)
				{
					break;
				}
				int len = str.length();
				if (characterCount + len >= maxVisibleChars)
				{
					str = str.substring(0, maxVisibleChars - characterCount);
				}
				characterCount += len;
			}
			float textLen = font.getMetric(str) / 2.0F;
			float textHeight = font.getLineSpacing() / 2.0F;
			Matrix4 transform;
			// These flags build a camera-based matrix instead of the context one: isHighlighted
			// drops the zoom scaling, isFrozen the camera translation and isLocked the camera
			// rotation.
			if ((isHighlighted) || (isFrozen) || (isLocked))
			{
				transform = new Matrix4();
				transform.idt();
				if (!isHighlighted)
				{
					transform.scale(1.0F / ctx.camera.getZoom(), 1.0F / ctx.camera.getZoom(), 0.0F);
				}
				if (!isFrozen)
				{
					transform.translate(-ctx.camera.getX(),
							-ctx.camera.getY(), 0.0F);
				}
				if (!isLocked)
				{
					transform.rotate(0.0F, 0.0F, 1.0F, ctx.cameraRotation.getAngle() * 180.0F / 3.1415927F);
				}
			}
			else
			{
				transform = ctx.getTransformMatrix();
			}
			// y is negated and the radians rotation is turned into negated degrees; the next shift
			// centres the line on the origin by half its width and half the line spacing.
			transform.translate(pos[0], -pos[1], 0.0F);
			transform.rotate(0.0F, 0.0F, 1.0F, -rot * 180.0F / 3.1415927F);
			transform.scale(scale[0], scale[1], 0.0F);
			transform.translate(-textLen, textHeight, 0.0F);
			transform.translate(translation.getX(), translation.getY(), 0.0F);
			Core.spriteBatch.setTransformMatrix(transform);
			float renderX = 0.0F;
			float renderY = 0.0F;
			// Alignment then moves the centred line by half its width or height.
			if (alignX == HorizontalAlign.LEFT)
			{
				renderX = textLen;
			}
			else if (alignX == HorizontalAlign.RIGHT)
			{
				renderX = -textLen;
			}
			if (alignY == VerticalAlign.TOP)
			{
				renderY = textHeight;
			}
			else if (alignY == VerticalAlign.BOTTOM)
			{
				renderY = -textHeight;
			}
			renderY -= lineHeight;
			// Rounds to whole units when needsLayout is set, before the half-pixel offsets are
			// added.
			if (needsLayout)
			{
				renderX = (int)renderX;
				renderY = (int)renderY;
			}
			font.drawText(str, renderX + halfPixelX, renderY + halfPixelY, rgba);
			lineHeight += verticalSpacing;
		}
		// Resets the batch to identity so later drawing does not inherit the last line's matrix.
		Matrix4 original = new Matrix4();
		original.idt();
		Core.spriteBatch.setTransformMatrix(original);
	}

	/**
	 * The base key is followed by the superclass block, which TagDataReader keeps whole as the
	 * next token for fromData.
	 */
	@Override
	public void serialize(TagDataWriter dataWriter)
	{
		dataWriter.openTag("Text");
		if (fontAsset != null)
		{
			dataWriter.writePair("font_asset", fontAsset.getName());
		}
		if (contents.length() > 0)
		{
			dataWriter.writePair("contents", DataFile.escape(contents));
		}
		dataWriter.writePair("align_x", alignX.toString());
		dataWriter.writePair("align_y", alignY.toString());
		dataWriter.writeBoolean("use_autosize", useAutosize);
		dataWriter.writeKey("base");
		super.serialize(dataWriter);
		dataWriter.closeTag();
	}

	public static TextWidget parseInstance(String data)
	{
		return fromData(data, null);
	}

	/**
	 * Fills obj, or a new font-less widget when obj is null, from a <Text> block; a wrong header
	 * raises data_cast_fail, and unknown keys are skipped one token at a time.
	 */
	public static TextWidget fromData(String data, TextWidget obj)
	{
		TagDataReader tdr = new TagDataReader(data);
		if (!tdr.getHeader().equals("<Text>"))
		{
			ErrorInfo err = ErrorInfo.forTag("data_cast_fail");
			err.addDetail(tdr.getHeader() + " =/= <Text>");
			Event.throwEvent(null, EventType.ERROR, "data_cast_fail", err);
		}
		TextWidget ret;
		if (obj == null)
		{
			ret = new TextWidget("obj", null);
		}
		else
		{
			ret = obj;
		}
		while (tdr.hasNext())
		{
			String parameter = tdr.next();
			if (parameter.equals("font_asset"))
			{
				// serialize writes font_asset before contents, so autosize already has the font
				// when the contents arrive.
				ret.setFontAsset(Asset.load(tdr.next()));
			}
			else if (parameter.equals("contents"))
			{
				ret.obtainInstance(DataFile.unescape(tdr.next()));
			}
			else if (parameter.equals("align_x"))
			{
				ret.alignX = HorizontalAlign.valueOf(tdr.next());
			}
			else if (parameter.equals("align_y"))
			{
				ret.alignY = VerticalAlign.valueOf(tdr.next());
			}
			else if (parameter.equals("use_autosize"))
			{
				ret.useAutosize = tdr.nextBoolean();
			}
			else if (parameter.equals("base"))
			{
				// The nested base block is parsed into this same widget.
				DrawableObject.parse(tdr.next(), ret);
			}
		}
		return ret;
	}

	/**
	 * Built with the same font, so font-derived spacing and bounds exist before copyTo runs.
	 */
	@Override
	public Copyable copy()
	{
		return copyTo(new TextWidget(new String(name), fontAsset));
	}

	/**
	 * Base state is copied first and contents last, so rebuilding lines and autosize see the
	 * copied font and flag.
	 */
	@Override
	public Copyable copyTo(Copyable source)
	{
		if (source == null)
		{
			source = new TextWidget(new String(name), null);
		}
		TextWidget widget2 = (TextWidget)source;
		super.copyTo(source);
		widget2.fontAsset = fontAsset;
		widget2.alignX = alignX;
		widget2.alignY = alignY;
		widget2.useAutosize = useAutosize;
		widget2.obtainInstance(contents);
		return widget2;
	}

	/**
	 * Same parse as parseInstance, returned as a DrawableObject.
	 */
	private static DrawableObject obtainNamed(String data)
	{
		String str2 = data;
		return fromData(data, null);
	}
}
