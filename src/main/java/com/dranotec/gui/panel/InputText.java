/*
 * Turns a TextLabel into an editable, focusable text field. It embeds two nodes: a background
 * (root2) that carries a CButton child and a cursor bar. A "gain_focus" GUI event or a "press"
 * from the background sets InputManager.activeScreen to this field and recolours it. Later
 * KEYBOARD events then become characters inserted at cursorPos. Edits raise "change" events and
 * enter/escape raise "finalize"; each is offered to this object's own handleEvent first and
 * dispatched only if not consumed. GETTER/SETTER events read and write the options, and
 * serialize/deserialize/copyInto carry them across.
 */
package com.dranotec.gui.panel;

import com.dranotec.core.Asset;
import com.dranotec.core.BoltColor;
import com.dranotec.core.Copyable;
import com.dranotec.core.CButton;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.FontHelper;
import com.dranotec.core.HorizontalAlign;
import com.dranotec.core.InputManager;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.TagDataWriter;
import com.dranotec.core.TextLabel;
import com.dranotec.core.VerticalAlign;

import java.util.Locale;

public final class InputText extends TextLabel {
	/**
	 * Background node, sized to the text area plus padding; its colour switches between bgColor
	 * and focusColor.
	 */
	private DrawableObject root2;
	/**
	 * Maximum content length; -1 means no limit.
	 */
	private int maxChars;
	/**
	 * Minimum width counted in characters; setSize multiplies it by charWidth.
	 */
	private int minSize;
	private boolean allowNumbers;
	public boolean allowLetters, allowSymbols;
	/**
	 * Character index into contents where typed text is inserted, kept between 0 and
	 * contents.length().
	 */
	private int cursorPos;
	/**
	 * Row of the cursor, used only to offset the cursor bar vertically by cursorLine * lineHeight.
	 */
	private int cursorLine;
	private int scrollY;
	private DrawableObject cursorNode;
	private boolean multiline;
	private int scrollLine;
	private BoltColor bgColor;
	private BoltColor focusColor;
	private BoltColor cursorColor;
	/**
	 * Origin offsets of the text area chosen by setAlignment; updateCursorPosition measures from
	 * them.
	 */
	private float textX, textY;
	private float paddingLeft, paddingRight, paddingTop, paddingBottom;
	/**
	 * Tracked from shift down/up messages; it selects shifted symbols and upper-cases typed
	 * letters.
	 */
	private boolean shiftHeld;
	/**
	 * Counts "_hold" events down; reset to holdRepeat by every "_down" or "_up" message.
	 */
	private float holdTimer;
	/**
	 * Hold events between repeats once repeating has started; holdRepeat (30) is the count before
	 * the first repeat.
	 */
	private float holdDelay = 5f;
	private float holdRepeat = 30f;
	/**
	 * Counts down by the step amount while focused; the cursor visibility flips on the first step
	 * after it reaches zero.
	 */
	private float blinkTimer;
	private float blinkRate = 0.5f;

	public InputText(String name, Asset skin) {
		super(name, skin);
		bgColor = new BoltColor(169, 169, 169, 1f);
		focusColor = new BoltColor(0, 0, 139, 1f);
		cursorColor = new BoltColor(255, 255, 255, 1f);
		root2 = DrawableObject.obtain("bg");
		root2.graphics.setAsset(Asset.load("gfx/pixel"));
		root2.color.setColor(169, 169, 169, 1f);
		root2.origin.set(0f, 0f, -1.0f);
		embed(root2);
		// Colour parent cleared after embedding, so the focus and background colours set here are
		// the node's own.
		root2.color.parent = null;
		// Clicks on the background reach handleEvent as a "press" whose source is root2, which is
		// how the field takes focus.
		root2.addChild(CButton.instance());
		maxChars = -1;
		minSize = 1;
		allowLetters = true;
		allowNumbers = true;
		allowSymbols = true;
		// charWidth of -1 skips the initial sizing; otherwise the field starts one character wide
		// and one line high.
		if (charWidth != -1)
			setSize(charWidth, lineHeight);
		cursorPos = 0;
		cursorLine = 0;
		cursorNode = DrawableObject.obtain("cursor");
		cursorNode.graphics.setAsset(Asset.load("gfx/pixel"));
		cursorNode.color.setColor(255, 255, 255, 1f);
		// Cursor origin sits half its height up, so updateCursorPosition can place it by its
		// bottom edge.
		cursorNode.origin.set(0f, cursorNode.getScaledHeight() / 2, 2.0f);
		// A 3-unit-wide bar exactly one line tall.
		cursorNode.scale.set(3f, lineHeight);
		embed(cursorNode);
		cursorNode.color.parent = null;
		cursorNode.invisible = true;
		multiline = false;
		scrollLine = 0;
		textX = textY = paddingBottom = paddingTop = paddingRight =
				paddingLeft = 0f;
		shiftHeld = false;
		// Starting at holdRepeat means a key must be held through 30 hold events before it first
		// repeats.
		holdTimer = holdRepeat;
		blinkTimer = blinkRate;
	}

	@Override
	public final void initialize() {
		if (initialized)
			return;
		super.initialize();
		// Keyboard events must be registered or handleEvent never sees typing; the initialized
		// check stops a second registration.
		Event.register(this, EventType.KEYBOARD);
	}

	/**
	 * Enables the CButton child of the background.
	 */
	private final void getStepTime() {
		CButton o = (CButton) root2.getChildNamed("CButton");
		o.enable();
	}

	/**
	 * Disables the CButton child of the background, cutting off the press events that give focus.
	 */
	private final void isLinkLocked() {
		CButton o = (CButton) root2.getChildNamed("CButton");
		o.disable();
	}

	@Override
	public final void setSize(float width, float height)  {
		// Clamps to at least minSize characters and one line; e.g. minSize 1, charWidth 8, width 3
		// becomes 8, and paddings 4+4 give a background 16 wide.
		if (width < minSize * charWidth)
			width = minSize * charWidth;
		if (height < lineHeight)
			height = lineHeight;
		// The background is null only when the superclass constructor calls this before root2
		// exists; the label's own size excludes padding.
		if (root2 != null)
			root2.scale.set(width + paddingLeft + paddingRight,
					height + paddingTop + paddingBottom);
		super.setSize(width, height);
		// Re-aligning is needed because the alignment origins are half the new background size.
		setAlignment(alignX, alignY);
	}

	@Override
	public final void setAlignment(HorizontalAlign newXAlign,
			VerticalAlign newYAlign) {
		// Origins are half the background size, signed by side; e.g. LEFT with a background 100
		// wide gives originX 50 and offsetX = paddingLeft, pushing the text inward.
		float originX = 0f;
		float originY = 0f;
		switch (newXAlign) {
		case CENTER:
			originX = 0f;
			offsetX = 0f;
			break;
		case LEFT:
			originX = root2.scale.getX() / 2f;
			offsetX = paddingLeft;
			break;
		case RIGHT:
			originX = -root2.scale.getX() / 2f;
			offsetX = -paddingRight;
			break;
		}
		switch (newYAlign) {
		case CENTER:
			originY = 0f;
			offsetY = 0f;
			break;
		case TOP:
			originY = root2.scale.getY() / 2f;
			offsetY = -paddingTop;
			break;
		case BOTTOM:
			originY = -root2.scale.getY() / 2f;
			offsetY = paddingBottom;
			break;
		}
		// Stored so the cursor can be placed against the same edge the text is aligned to.
		textX = originX;
		textY = originY;
		if (root2 != null)
			root2.origin.set(originX, originY);
		super.setAlignment(newXAlign, newYAlign);
	}

	private final void setPadding(float left, float right, float top,
			float bottom) {
		paddingLeft = left;
		paddingRight = right;
		paddingTop = top;
		paddingBottom = bottom;
		// Padding changes the text offsets, so alignment is recomputed straight away.
		setAlignment(alignX, alignY);
	}

	private final void setBgColor(BoltColor c) {
		// Copies the components into the existing bgColor object rather than keeping the caller's
		// instance.
		bgColor.setColor(c.red, c.green, c.blue, c.alpha);
		root2.color.setColor(c.red, c.green, c.blue, c.alpha);
	}

	private final void setFocusColor(BoltColor c) {
		// Only stored; the new colour shows on the next gainFocus.
		focusColor = c;
	}

	private final void setCursorColor(BoltColor c) {
		cursorColor = c;
		// The cursor node is recoloured at once, unlike the focus colour.
		cursorNode.color.setColor(c.red, c.green, c.blue, c.alpha);
	}

	private final void gainFocus() {
		root2.color.setColor(focusColor.red, focusColor.green, focusColor.blue,
				focusColor.alpha);
		cursorNode.invisible = false;
		// Single-line fields always take focus with the cursor at the end of the text; multiline
		// fields keep their cursor position.
		if (!multiline) {
			cursorPos = contents.length();
			cursorLine = 0;
			updateCursorPosition();
		}
		Event e = new Event(this, EventType.GUI, "focus_gained");
		handleEvent(e);
		if (!e.isConsumed())
			Event.dispatch(e);
	}

	private final void loseFocus() {
		root2.color.setColor(bgColor.red, bgColor.green, bgColor.blue,
				bgColor.alpha);
		cursorNode.invisible = true;
		Event e = new Event(this, EventType.GUI, "focus_lost");
		handleEvent(e);
		if (!e.isConsumed())
			Event.dispatch(e);
	}

	private final void updateCursorPosition() {
		String cstr = contents.substring(0, cursorPos);
		// x = left edge of the text area + pixel width of the text before the cursor (truncated to
		// an int) as measured by the first font item; y = bottom edge + cursorLine * lineHeight,
		// lifted by half the bar height to undo its origin.
		cursorNode.origin.set(textX + -getScaledWidth() / 2f + (int) ((FontHelper)fontAsset.getItem(0)).measureWidth(cstr),
				textY + -getScaledHeight() / 2f + cursorLine * lineHeight + cursorNode.getScaledHeight() / 2f);
	}

	@Override
	final public void handleEvent(Event e) {
		// A "press" from any source other than the background only restores the unfocused look.
		if (e.type == EventType.GUI) {
			if (e.message.equals("gain_focus")) {
				InputManager.activeScreen = this;
				gainFocus();
				e.cancel();
			} else if (e.source == root2) {
				if (e.message.equals("press")) {
					InputManager.activeScreen = this;
					gainFocus();
					e.cancel();
				}
			} else if (e.message.equals("press")) {
				loseFocus();
			}
		} else if (e.type == EventType.KEYBOARD &&
				InputManager.activeScreen == this) {
			// Keyboard input is consumed whenever this field is active, so it does not reach other
			// handlers.
			e.cancel();
			boolean doMove = false;
			String newStr = "";
			// Any key press shows the cursor, restarting the visible half of the blink.
			cursorNode.invisible = false;
			if (e.message.indexOf("_down") != -1 ||
					e.message.indexOf("_up") != -1) {
				// Any new press or release restarts the hold count, so a fresh hold again waits
				// holdRepeat events before repeating.
				holdTimer = holdRepeat;
			}
			// a held key repeats as a fresh press once the hold timer runs out
			if (e.message.indexOf("_hold") != -1) {
				holdTimer--;
				if (holdTimer <= 0.0f) {
					// After the first repeat, holdDelay (5) hold events pass between repeats; the
					// rewritten message then goes through the same handling as a real "_down".
					holdTimer = holdDelay;
					e.message = e.message.replace("_hold", "_down");
				}
			}
			if (e.message.equals("shift_left_down") ||
					e.message.equals("shift_right_down")) {
				shiftHeld = true;
			} else if (e.message.equals("shift_left_up") ||
					e.message.equals("shift_right_up")) {
				shiftHeld = false;
			}
			// Letters are produced lower case here; the shift upper-casing further down turns them
			// into capitals.
			if (allowLetters) {
				if (e.message.equals("a_down")) {
					newStr += "a";
				} else if (e.message.equals("b_down")) {
					newStr += "b";
				} else if (e.message.equals("c_down")) {
					newStr += "c";
				} else if (e.message.equals("d_down")) {
					newStr += "d";
				} else if (e.message.equals("e_down")) {
					newStr += "e";
				} else if (e.message.equals("f_down")) {
					newStr += "f";
				} else if (e.message.equals("g_down")) {
					newStr += "g";
				} else if (e.message.equals("h_down")) {
					newStr += "h";
				} else if (e.message.equals("i_down")) {
					newStr += "i";
				} else if (e.message.equals("j_down")) {
					newStr += "j";
				} else if (e.message.equals("k_down")) {
					newStr += "k";
				} else if (e.message.equals("l_down")) {
					newStr += "l";
				} else if (e.message.equals("m_down")) {
					newStr += "m";
				} else if (e.message.equals("n_down")) {
					newStr += "n";
				} else if (e.message.equals("o_down")) {
					newStr += "o";
				} else if (e.message.equals("p_down")) {
					newStr += "p";
				} else if (e.message.equals("q_down")) {
					newStr += "q";
				} else if (e.message.equals("r_down")) {
					newStr += "r";
				} else if (e.message.equals("s_down")) {
					newStr += "s";
				} else if (e.message.equals("t_down")) {
					newStr += "t";
				} else if (e.message.equals("u_down")) {
					newStr += "u";
				} else if (e.message.equals("v_down")) {
					newStr += "v";
				} else if (e.message.equals("w_down")) {
					newStr += "w";
				} else if (e.message.equals("x_down")) {
					newStr += "x";
				} else if (e.message.equals("y_down")) {
					newStr += "y";
				} else if (e.message.equals("z_down")) {
					newStr += "z";
				}
			}
			// The symbol branch runs whenever the digit is not taken, so with numbers disallowed
			// even an unshifted key gives its symbol, e.g. num_1 gives "!".
			if (e.message.equals("num_0_down") ||
					e.message.equals("numpad_0_down")) {
				if (!shiftHeld && allowNumbers)
					newStr += "0";
				else if (allowSymbols)
					newStr += ")";
			} else if (e.message.equals("num_1_down") ||
					e.message.equals("numpad_1_down")) {
				if (!shiftHeld && allowNumbers)
					newStr += "1";
				else if (allowSymbols)
					newStr += "!";
			} else if (e.message.equals("num_2_down") ||
					e.message.equals("numpad_2_down")) {
				if (!shiftHeld && allowNumbers)
					newStr += "2";
				else if (allowSymbols)
					newStr += "@";
			} else if (e.message.equals("num_3_down") ||
					e.message.equals("numpad_3_down")) {
				if (!shiftHeld && allowNumbers)
					newStr += "3";
				else if (allowSymbols)
					newStr += "#";
			} else if (e.message.equals("num_4_down") ||
					e.message.equals("numpad_4_down")) {
				if (!shiftHeld && allowNumbers)
					newStr += "4";
				else if (allowSymbols)
					newStr += "$";
			} else if (e.message.equals("num_5_down") ||
					e.message.equals("numpad_5_down")) {
				if (!shiftHeld && allowNumbers)
					newStr += "5";
				else if (allowSymbols)
					newStr += "%";
			} else if (e.message.equals("num_6_down") ||
					e.message.equals("numpad_6_down")) {
				if (!shiftHeld && allowNumbers)
					newStr += "6";
				else if (allowSymbols)
					newStr += "^";
			} else if (e.message.equals("num_7_down") ||
					e.message.equals("numpad_7_down")) {
				if (!shiftHeld && allowNumbers)
					newStr += "7";
				else if (allowSymbols)
					newStr += "&";
			} else if (e.message.equals("num_8_down") ||
					e.message.equals("numpad_8_down")) {
				if (!shiftHeld && allowNumbers)
					newStr += "8";
				else if (allowSymbols)
					newStr += "*";
			} else if (e.message.equals("num_9_down") ||
					e.message.equals("numpad_9_down")) {
				if (!shiftHeld && allowNumbers)
					newStr += "9";
				else if (allowSymbols)
					newStr += "(";
			}
			if (e.message.equals("semicolon_down")) {
				if (allowSymbols) {
					if (!shiftHeld)
						newStr += ";";
					else
						newStr += ":";
				}
			} else if (e.message.equals("apostrophe_down")) {
				if (allowSymbols) {
					if (!shiftHeld)
						newStr += "'";
					else
						newStr += "\"";
				}
			} else if (e.message.equals("left_bracket_down")) {
				if (allowSymbols) {
					if (!shiftHeld)
						newStr += "[";
					else
						newStr += "{";
				}
			} else if (e.message.equals("right_bracket_down")) {
				if (allowSymbols) {
					if (!shiftHeld)
						newStr += "]";
					else
						newStr += "}";
				}
			} else if (e.message.equals("backslash_down")) {
				if (allowSymbols) {
					if (!shiftHeld)
						newStr += "\\";
					else
						newStr += "|";
				}
			} else if (e.message.equals("comma_down")) {
				if (allowSymbols) {
					if (!shiftHeld)
						newStr += ",";
					else
						newStr += "<";
				}
			} else if (e.message.equals("period_down")) {
				// "." and "-" are also accepted when only numbers are allowed, so numeric fields
				// can take decimals and negatives; shifted, they need symbols.
				if (!shiftHeld && (allowSymbols || allowNumbers))
					newStr += ".";
				else if (allowSymbols)
					newStr += ">";
			} else if (e.message.equals("minus_down")) {
				if (!shiftHeld && (allowSymbols || allowNumbers))
					newStr += "-";
				else if (allowSymbols)
					newStr += "_";
			} else if (e.message.equals("plus_down")) {
				if (allowSymbols)
					newStr += "+";
			} else if (e.message.equals("equals_down")) {
				if (allowSymbols) {
					if (!shiftHeld)
						newStr += "=";
					else
						newStr += "+";
				}
			} else if (e.message.equals("slash_down")) {
				if (allowSymbols) {
					if (!shiftHeld)
						newStr += "/";
					else
						newStr += "?";
				}
			} else if (e.message.equals("star_down")) {
				if (allowSymbols)
					newStr += "*";
			}
			// Upper-cases the whole new string, which affects only letters; the fixed English
			// locale keeps case mapping independent of the system locale.
			if (shiftHeld)
				newStr = newStr.toUpperCase(Locale.ENGLISH);
			// Backspace returns early after its change event, so no other key handling runs for
			// it. At the end it drops the last character; in the middle it removes the one before
			// the cursor. With the cursor at 0 nothing is removed, but the change event is still
			// raised.
			if (e.message.equals("backspace_down") && contents.length() != 0) {
				if (cursorPos == contents.length()) {
					setText(contents.substring(0, contents.length() - 1));
					cursorPos--;
				} else if (cursorPos != 0) {
					cursorPos--;
					setText(contents.substring(0, cursorPos) +
						contents.substring(cursorPos + 1));
				}
				updateCursorPosition();
				Event c = new Event(this, EventType.GUI, "change", contents);
				handleEvent(c);
				if (!c.isConsumed())
					Event.dispatch(c);
				return;
			}
			if (e.message.equals("space_down"))
				newStr += " ";
			// enter ends editing unless this is a multiline box without shift held
			if (e.message.equals("enter_up") || e.message.equals("escape_up")) {
				// Escape always finishes; enter finishes a single-line field, or a multiline one
				// with shift held, clearing activeScreen so further keys are ignored.
				if (e.message.equals("escape_up") || !multiline || multiline && shiftHeld) {
					InputManager.activeScreen = null;
					loseFocus();
					Event c = new Event(this, EventType.GUI, "finalize", contents);
					handleEvent(c);
					if (!c.isConsumed())
						Event.dispatch(c);
				} else {
					// A multiline enter without shift inserts a newline and moves the cursor row
					// down.
					newStr += "\n";
					cursorLine++;
				}
			}
			// Limit check on the whole new string: e.g. maxChars 10 with 9 characters accepts one
			// character but drops a two-character addition entirely; -1 never matches the length
			// and skips the second test.
			if (contents.length() == maxChars)
				newStr = "";
			else if (maxChars != -1 && contents.length() +
					newStr.length() > maxChars)
				newStr = "";
			// Arrow keys only move the cursor; left and right are kept within
			// 0..contents.length().
			if (e.message.equals("left_down") && cursorPos > 0) {
				cursorPos--;
				doMove = true;
			}
			if (e.message.equals("right_down") &&
					cursorPos < contents.length()) {
				cursorPos++;
				doMove = true;
			}
			if (multiline) {
				if (e.message.equals("up_down") && cursorLine > 0) {
					cursorLine--;
					doMove = true;
				}
				// Moving down has no upper bound on cursorLine; only up is stopped at row 0.
				if (e.message.equals("down_down")) {
					cursorLine++;
					doMove = true;
				}
			}
			// The text is rewritten on every keyboard event, with newStr spliced in at the cursor
			// (empty when nothing was typed).
			if (cursorPos != 0)
				setText(contents.substring(0, cursorPos) + newStr +
					contents.substring(cursorPos));
			else
				setText(newStr + contents);
			if (newStr.length() > 0) {
				// The cursor is advanced past the inserted text before the change event, so
				// listeners see contents with the cursor already after it.
				cursorPos += newStr.length();
				Event c = new Event(this, EventType.GUI, "change", contents);
				handleEvent(c);
				if (!c.isConsumed())
					Event.dispatch(c);
			}
			if (doMove || newStr.length() > 0)
				updateCursorPosition();
		}
		// Each getter puts the value in e.data and cancels the event so the superclass does not
		// handle it as well.
		if (e.type == EventType.GETTER) {
			if (e.message.equals("get_max_chars")) {
				e.data = maxChars;
				e.cancel();
			} else if (e.message.equals("get_min_size")) {
				e.data = minSize;
				e.cancel();
			} else if (e.message.equals("get_allow_numbers")) {
				e.data = allowNumbers;
				e.cancel();
			} else if (e.message.equals("get_allow_symbols")) {
				e.data = allowSymbols;
				e.cancel();
			} else if (e.message.equals("get_is_multiline")) {
				e.data = multiline;
				e.cancel();
			} else if (e.message.equals("get_padding_left")) {
				e.data = paddingLeft;
				e.cancel();
			} else if (e.message.equals("get_padding_right")) {
				e.data = paddingRight;
				e.cancel();
			} else if (e.message.equals("get_padding_top")) {
				e.data = paddingTop;
				e.cancel();
			} else if (e.message.equals("get_padding_bottom")) {
				e.data = paddingBottom;
				e.cancel();
			} else if (e.message.equals("get_bg_color")) {
				e.data = bgColor;
				e.cancel();
			} else if (e.message.equals("get_focus_color")) {
				e.data = focusColor;
				e.cancel();
			} else if (e.message.equals("get_cursor_color")) {
				e.data = cursorColor;
				e.cancel();
			}
		} else if (e.type == EventType.SETTER) {
			if (e.message.equals("set_max_chars")) {
				// A value of the wrong boxed type throws ClassCastException; each setter stores
				// its value only, so paddings take effect on the next setSize or setAlignment, and
				// colours on the next focus change.
				maxChars = ((Integer)e.data).intValue();
				e.cancel();
			} else if (e.message.equals("set_min_size")) {
				minSize = ((Integer)e.data).intValue();
				e.cancel();
			} else if (e.message.equals("set_allow_numbers")) {
				allowNumbers = ((Boolean)e.data).booleanValue();
				e.cancel();
			} else if (e.message.equals("set_allow_symbols")) {
				allowSymbols = ((Boolean)e.data).booleanValue();
				e.cancel();
			} else if (e.message.equals("set_is_multiline")) {
				multiline = ((Boolean)e.data).booleanValue();
				e.cancel();
			} else if (e.message.equals("set_padding_left")) {
				paddingLeft = ((Float)e.data).floatValue();
				e.cancel();
			} else if (e.message.equals("set_padding_right")) {
				paddingRight = ((Float)e.data).floatValue();
				e.cancel();
			} else if (e.message.equals("set_padding_top")) {
				paddingTop = ((Float)e.data).floatValue();
				e.cancel();
			} else if (e.message.equals("set_padding_bottom")) {
				paddingBottom = ((Float)e.data).floatValue();
				e.cancel();
			} else if (e.message.equals("set_bg_color")) {
				bgColor = (BoltColor)e.data;
				e.cancel();
			} else if (e.message.equals("set_focus_color")) {
				focusColor = (BoltColor)e.data;
				e.cancel();
			} else if (e.message.equals("set_cursor_color")) {
				cursorColor = (BoltColor)e.data;
				e.cancel();
			}
		}
		// Anything not handled here, including this field's own focus_gained, focus_lost, change
		// and finalize events, is passed to TextLabel.
		if (!e.isConsumed())
			super.handleEvent(e);
	}

	@Override
	public final void step(float step) {
		// The cursor blinks only while this field is the active screen; loseFocus hides it.
		if (InputManager.activeScreen == this) {
			if (blinkTimer <= 0.0f) {
				cursorNode.invisible = !cursorNode.invisible;
				blinkTimer = blinkRate;
			}
			blinkTimer -= step;
		}
		super.step(step);
	}

	@Override
	public final void serialize(TagDataWriter buf) {
		// Key order must match what deserialize reads: options, then the three colours, then
		// paddings, then the label state under "base".
		buf.openTag("InputText");
		applyDeserializeAction(buf, "<InputText>");
		buf.writeInt("max_chars", maxChars);
		buf.writeInt("min_size", minSize);
		buf.writeBoolean("allow_numbers", allowNumbers);
		buf.writeBoolean("allow_letters", allowLetters);
		buf.writeBoolean("allow_symbols", allowSymbols);
		buf.writeBoolean("is_multiline", multiline);
		buf.writeKey("bg_color");
		bgColor.serialize(buf);
		buf.writeKey("focus_color");
		focusColor.serialize(buf);
		buf.writeKey("cursor_color");
		cursorColor.serialize(buf);
		buf.writeFloat("padding_left", paddingLeft);
		buf.writeFloat("padding_right", paddingRight);
		buf.writeFloat("padding_top", paddingTop);
		buf.writeFloat("padding_bottom", paddingBottom);
		buf.writeKey("base");
		super.serialize(buf);
		buf.closeTag();
	}

	private static InputText parse(String str) {
		return deserialize(str, null);
	}

	public static InputText deserialize(String str, InputText obj) {
		TagDataReader sd = new TagDataReader(str);
		// A wrong root tag posts a data_cast_fail error but reading still goes on.
		if (!sd.getRootTag().equals("<InputText>")) {
			ErrorInfo ei = ErrorInfo.forKey("data_cast_fail");
			ei.addNote(sd.getRootTag() + " =/= <InputText>");
			Event.postWithData(null, EventType.ERROR, "data_cast_fail", ei);
		}
		// With no target a fresh field is built with a null skin; otherwise tags are applied onto
		// the given object.
		if (obj == null)
			obj = new InputText("obj", null);
		// Tags may come in any order; unknown tags are skipped.
		while (sd.hasNext()) {
			String tag = sd.next();
			if (tag.equals("max_chars")) {
				obj.maxChars = sd.nextInt();
			} else if (tag.equals("min_size")) {
				obj.minSize = sd.nextInt();
			} else if (tag.equals("allow_numbers")) {
				obj.allowNumbers = sd.nextBoolean();
			} else if (tag.equals("allow_letters")) {
				obj.allowLetters = sd.nextBoolean();
			} else if (tag.equals("allow_symbols")) {
				obj.allowSymbols = sd.nextBoolean();
			} else if (tag.equals("is_multiline")) {
				obj.multiline = sd.nextBoolean();
			} else if (tag.equals("bg_color")) {
				obj.bgColor = BoltColor.deserialize(sd.next());
			} else if (tag.equals("focus_color")) {
				obj.focusColor = BoltColor.deserialize(sd.next());
			} else if (tag.equals("cursor_color")) {
				obj.cursorColor = BoltColor.deserialize(sd.next());
			} else if (tag.equals("padding_left")) {
				obj.paddingLeft = sd.nextFloat();
			} else if (tag.equals("padding_right")) {
				obj.paddingRight = sd.nextFloat();
			} else if (tag.equals("padding_top")) {
				obj.paddingTop = sd.nextFloat();
			} else if (tag.equals("padding_bottom")) {
				obj.paddingBottom = sd.nextFloat();
			} else if (tag.equals("base")) {
				// The nested label data is applied onto the same object, so the shared TextLabel
				// state lands in obj.
				TextLabel.deserialize(sd.next(), obj);
			} else if (tag.equals("deserialize_action")) {
				obj.addDeserializeAction("<InputText>", sd.next());
			}
		}
		// Parsed colours are new objects; they are pushed onto the nodes here, since reading a
		// field changes no node colour.
		obj.root2.color.setColor(obj.bgColor.red, obj.bgColor.green,
			obj.bgColor.blue, obj.bgColor.alpha);
		obj.cursorNode.color.setColor(obj.cursorColor.red,
				obj.cursorColor.green, obj.cursorColor.blue,
				obj.cursorColor.alpha);
		return obj;
	}

	@Override
	public final Copyable copy() {
		return copyInto(null);
	}

	@Override
	public final Copyable copyInto(Copyable o) {
		// A null target gets a fresh field; any other type fails the cast below.
		if (o == null)
			o = new InputText("obj", null);
		super.copyInto(o);
		InputText copy = (InputText)o;
		// The node fields are looked up by name in the copy, so they point at the copy's own
		// background and cursor and not at this object's.
		copy.root2 = copy.findEmbedded("bg");
		copy.maxChars = maxChars;
		copy.minSize = minSize;
		copy.allowNumbers = allowNumbers;
		copy.allowLetters = allowLetters;
		copy.allowSymbols = allowSymbols;
		copy.charWidth = charWidth;
		copy.lineHeight = lineHeight;
		copy.cursorPos = cursorPos;
		copy.cursorLine = cursorLine;
		copy.cursorNode = copy.findEmbedded("cursor");
		copy.multiline = multiline;
		copy.scrollLine = scrollLine;
		// Colour values are copied into the copy's own BoltColor objects, so the two fields share
		// no colour instances.
		bgColor.copyInto(copy.bgColor);
		focusColor.copyInto(copy.focusColor);
		cursorColor.copyInto(copy.cursorColor);
		copy.textX = textX;
		copy.textY = textY;
		copy.paddingLeft = paddingLeft;
		copy.paddingRight = paddingRight;
		copy.paddingTop = paddingTop;
		copy.paddingBottom = paddingBottom;
		copy.shiftHeld = shiftHeld;
		copy.holdTimer = holdTimer;
		copy.holdDelay = holdDelay;
		copy.holdRepeat = holdRepeat;
		copy.blinkTimer = blinkTimer;
		copy.blinkRate = blinkRate;
		// Re-sizing with the copied paddings rebuilds the copy's background scale and alignment
		// origins.
		copy.setSize(copy.getScaledWidth(), copy.getScaledHeight());
		return copy;
	}

	@Override
	public final Object clone() {
		return copyInto(null);
	}

}
