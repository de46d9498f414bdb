/*
 * Translates libGDX input callbacks into calls on InputManager's static methods, which hold the
 * key, mouse and controller state. Key codes become lowercase names through keyCodeToName, and
 * mouse button indices become char codes. Both are then forwarded with screen coordinates left as
 * they arrived. Typed characters and cancelled touches are dropped. Every callback returns false.
 * The forwarded calls read lists that InputManager.init creates, so init has to have run before
 * events are delivered.
 */
package com.dranotec.core;

import com.badlogic.gdx.InputProcessor;

/**
 * Holds no fields, so all of its behaviour lives in the static InputManager state it forwards to.
 */
public final class GameInputProcessor implements InputProcessor
{
	@Override
	public final boolean keyDown(int keycode)
	{
		// Codes absent from the lookup all come back as "unknown", so different unmapped keys
		// share one entry in InputManager's key lists.
		String keyName = keyCodeToName(keycode);
		
		// pressKey dispatches keyName + "_down" and queues the name as pressed. For example, code
		// 29 maps to "a" and produces "a_down".
		InputManager.pressKey(keyName);
		
		// False tells libGDX the event was not consumed.
		return false;
	}
	
	@Override
	public final boolean keyTyped(char character)
	{
		// Text entry is not forwarded; only key codes reach InputManager.
		return false;
	}
	
	@Override
	public final boolean keyUp(int keycode)
	{
		String keyName = keyCodeToName(keycode);
		
		// releaseKey removes the name from both the pressed and the held lists, so isKeyDown turns
		// false immediately rather than at the next update.
		InputManager.releaseKey(keyName);
		
		return false;
	}
	
	@Override
	public final boolean mouseMoved(int x, int y)
	{
		// Raw pixel coordinates are passed on; InputManager converts them to world space through
		// the main camera.
		InputManager.moveMouse(x, y);
		
		return false;
	}
	
	@Override
	public final boolean scrolled(float amountX, float amountY)
	{
		// Only the vertical amount is used, and the int cast truncates toward zero. For example,
		// 2.6 adds 2 to the scroll weight, while -0.4 adds nothing.
		InputManager.scrollMouse((int)amountY);
		
		return false;
	}
	
	@Override
	public final boolean touchCancelled(int x, int y, int pointer, int button)
	{
		// Cancelled touches are not forwarded; only touchUp clears a button flag in InputManager.
		return false;
	}
	
	@Override
	public final boolean touchDown(int x, int y, int pointer, int button)
	{
		// Button indices other than 0, 1 and 2 keep this default, the same code as button 0.
		int buttonChar = 108;
		// The pointer argument is ignored, so every touch point feeds the same single mouse state.
		if (button == 0)
		{
			buttonChar = 108;
		}
		else if (button == 1)
		{
			buttonChar = 114;
		}
		else if (button == 2)
		{
			buttonChar = 109;
		}
		// The int is cast to char because InputManager compares the button as a character and
		// splices it into the event name "mouse_" + button + "_down".
		InputManager.pressMouseButton(x, y, (char)buttonChar);
		
		return false;
	}
	
	@Override
	public final boolean touchDragged(int x, int y, int pointer)
	{
		// Only the position is forwarded; InputManager carries the current button flags and scroll
		// weight into the new state.
		InputManager.dragMouse(x, y);
		
		return false;
	}
	
	@Override
	public final boolean touchUp(int x, int y, int pointer, int button)
	{
		// This mapping must match the one in touchDown, so that a release clears the same flag its
		// press set.
		int buttonChar = 108;
		if (button == 0)
		{
			buttonChar = 108;
		}
		else if (button == 1)
		{
			buttonChar = 114;
		}
		else if (button == 2)
		{
			buttonChar = 109;
		}
		// Sends "mouse_" + button + "_up" with world and screen coordinates of the release point.
		InputManager.releaseMouseButton(x, y, (char)buttonChar);
		
		return false;
	}
	
	/**
	 * Walks a chain of equality tests against libGDX key codes and returns the first matching
	 * name. The strings returned here become InputManager's list entries and the prefixes of
	 * "_down", "_up" and "_hold" events, so renaming one changes the event names listeners must
	 * match.
	 */
	private static String keyCodeToName(int keyCode)
	{
		// Used for any code not listed below, including negative codes other than -1.
		String keyName = "unknown";
		
		// -1 is the code libGDX uses for "any key".
		if (keyCode == -1)
		{
			keyName = "any_key";
		}
		else if (keyCode == 7)
		{
			keyName = "num_0";
		}
		else if (keyCode == 8)
		{
			keyName = "num_1";
		}
		else if (keyCode == 9)
		{
			keyName = "num_2";
		}
		else if (keyCode == 10)
		{
			keyName = "num_3";
		}
		else if (keyCode == 11)
		{
			keyName = "num_4";
		}
		else if (keyCode == 12)
		{
			keyName = "num_5";
		}
		else if (keyCode == 13)
		{
			keyName = "num_6";
		}
		else if (keyCode == 14)
		{
			keyName = "num_7";
		}
		else if (keyCode == 15)
		{
			keyName = "num_8";
		}
		else if (keyCode == 16)
		{
			keyName = "num_9";
		}
		else if (keyCode == 144)
		{
			keyName = "numpad_0";
		}
		else if (keyCode == 145)
		{
			keyName = "numpad_1";
		}
		else if (keyCode == 146)
		{
			keyName = "numpad_2";
		}
		else if (keyCode == 147)
		{
			keyName = "numpad_3";
		}
		else if (keyCode == 148)
		{
			keyName = "numpad_4";
		}
		else if (keyCode == 149)
		{
			keyName = "numpad_5";
		}
		else if (keyCode == 150)
		{
			keyName = "numpad_6";
		}
		else if (keyCode == 151)
		{
			keyName = "numpad_7";
		}
		else if (keyCode == 152)
		{
			keyName = "numpad_8";
		}
		else if (keyCode == 153)
		{
			keyName = "numpad_9";
		}
		else if (keyCode == 29)
		{
			keyName = "a";
		}
		else if (keyCode == 57)
		{
			keyName = "alt_left";
		}
		else if (keyCode == 58)
		{
			keyName = "alt_right";
		}
		else if (keyCode == 75)
		{
			keyName = "apostrophe";
		}
		else if (keyCode == 77)
		{
			keyName = "at";
		}
		else if (keyCode == 30)
		{
			keyName = "b";
		}
		else if (keyCode == 4)
		{
			keyName = "back";
		}
		else if (keyCode == 73)
		{
			keyName = "backslash";
		}
		else if (keyCode == 31)
		{
			keyName = "c";
		}
		else if (keyCode == 5)
		{
			keyName = "call";
		}
		else if (keyCode == 27)
		{
			keyName = "camera";
		}
		else if (keyCode == 28)
		{
			keyName = "clear";
		}
		else if (keyCode == 55)
		{
			keyName = "comma";
		}
		else if (keyCode == 32)
		{
			keyName = "d";
		}
		else if (keyCode == 67)
		{
			keyName = "backspace";
		}
		else if (keyCode == 112)
		{
			keyName = "del";
		}
		else if (keyCode == 23)
		{
			keyName = "center";
		}
		else if (keyCode == 20)
		{
			keyName = "down";
		}
		else if (keyCode == 21)
		{
			keyName = "left";
		}
		else if (keyCode == 22)
		{
			keyName = "right";
		}
		else if (keyCode == 19)
		{
			keyName = "up";
		}
		else if (keyCode == 33)
		{
			keyName = "e";
		}
		else if (keyCode == 6)
		{
			keyName = "endcall";
		}
		else if (keyCode == 66)
		{
			keyName = "enter";
		}
		else if (keyCode == 65)
		{
			keyName = "envelope";
		}
		else if (keyCode == 70)
		{
			keyName = "equals";
		}
		else if (keyCode == 64)
		{
			keyName = "explorer";
		}
		else if (keyCode == 34)
		{
			keyName = "f";
		}
		else if (keyCode == 80)
		{
			keyName = "focus";
		}
		else if (keyCode == 35)
		{
			keyName = "g";
		}
		else if (keyCode == 68)
		{
			keyName = "grave";
		}
		else if (keyCode == 36)
		{
			keyName = "h";
		}
		else if (keyCode == 79)
		{
			keyName = "headsethook";
		}
		else if (keyCode == 3)
		{
			keyName = "home";
		}
		else if (keyCode == 37)
		{
			keyName = "i";
		}
		else if (keyCode == 38)
		{
			keyName = "j";
		}
		else if (keyCode == 39)
		{
			keyName = "k";
		}
		else if (keyCode == 40)
		{
			keyName = "l";
		}
		else if (keyCode == 71)
		{
			keyName = "left_bracket";
		}
		else if (keyCode == 41)
		{
			keyName = "m";
		}
		else if (keyCode == 90)
		{
			keyName = "media_fast_forward";
		}
		else if (keyCode == 87)
		{
			keyName = "media_next";
		}
		else if (keyCode == 85)
		{
			keyName = "media_play_pause";
		}
		else if (keyCode == 88)
		{
			keyName = "media_previous";
		}
		else if (keyCode == 89)
		{
			keyName = "media_rewind";
		}
		else if (keyCode == 86)
		{
			keyName = "media_stop";
		}
		else if (keyCode == 82)
		{
			keyName = "menu";
		}
		else if (keyCode == 69)
		{
			keyName = "minus";
		}
		else if (keyCode == 91)
		{
			keyName = "mute";
		}
		else if (keyCode == 42)
		{
			keyName = "n";
		}
		else if (keyCode == 83)
		{
			keyName = "notification";
		}
		else if (keyCode == 78)
		{
			keyName = "num";
		}
		else if (keyCode == 43)
		{
			keyName = "o";
		}
		else if (keyCode == 44)
		{
			keyName = "p";
		}
		else if (keyCode == 56)
		{
			keyName = "period";
		}
		else if (keyCode == 81)
		{
			keyName = "plus";
		}
		else if (keyCode == 18)
		{
			keyName = "pound";
		}
		else if (keyCode == 26)
		{
			keyName = "power";
		}
		else if (keyCode == 45)
		{
			keyName = "q";
		}
		else if (keyCode == 46)
		{
			keyName = "r";
		}
		else if (keyCode == 72)
		{
			keyName = "right_bracket";
		}
		else if (keyCode == 47)
		{
			keyName = "s";
		}
		else if (keyCode == 84)
		{
			keyName = "search";
		}
		else if (keyCode == 74)
		{
			keyName = "semicolon";
		}
		else if (keyCode == 59)
		{
			keyName = "shift_left";
		}
		else if (keyCode == 60)
		{
			keyName = "shift_right";
		}
		else if (keyCode == 76)
		{
			keyName = "slash";
		}
		else if (keyCode == 1)
		{
			keyName = "soft_left";
		}
		else if (keyCode == 2)
		{
			keyName = "soft_right";
		}
		else if (keyCode == 62)
		{
			keyName = "space";
		}
		else if (keyCode == 17)
		{
			keyName = "star";
		}
		else if (keyCode == 63)
		{
			keyName = "sym";
		}
		else if (keyCode == 48)
		{
			keyName = "t";
		}
		else if (keyCode == 61)
		{
			keyName = "tab";
		}
		else if (keyCode == 49)
		{
			keyName = "u";
		}
		else if (keyCode == 0)
		{
			keyName = "unknown";
		}
		else if (keyCode == 50)
		{
			keyName = "v";
		}
		else if (keyCode == 25)
		{
			keyName = "volume_down";
		}
		else if (keyCode == 24)
		{
			keyName = "volume_up";
		}
		else if (keyCode == 51)
		{
			keyName = "w";
		}
		else if (keyCode == 52)
		{
			keyName = "x";
		}
		else if (keyCode == 53)
		{
			keyName = "y";
		}
		else if (keyCode == 54)
		{
			keyName = "z";
		}
		else if (keyCode == 16)
		{
			keyName = "meta_alt_left_on";
		}
		else if (keyCode == 2)
		{
			keyName = "meta_alt_on";
		}
		else if (keyCode == 32)
		{
			keyName = "meta_alt_right_on";
		}
		else if (keyCode == 64)
		{
			keyName = "meta_shift_left_on";
		}
		else if (keyCode == 1)
		{
			keyName = "meta_shift_on";
		}
		else if (keyCode == 128)
		{
			keyName = "meta_shift_right_on";
		}
		else if (keyCode == 4)
		{
			keyName = "meta_sym_on";
		}
		else if (keyCode == 129)
		{
			keyName = "control_left";
		}
		else if (keyCode == 130)
		{
			keyName = "control_right";
		}
		else if (keyCode == 111)
		{
			keyName = "escape";
		}
		else if (keyCode == 123)
		{
			keyName = "end";
		}
		else if (keyCode == 124)
		{
			keyName = "insert";
		}
		else if (keyCode == 92)
		{
			keyName = "page_up";
		}
		else if (keyCode == 93)
		{
			keyName = "page_down";
		}
		else if (keyCode == 94)
		{
			keyName = "pictsymbols";
		}
		else if (keyCode == 95)
		{
			keyName = "switch_charset";
		}
		else if (keyCode == 96)
		{
			keyName = "button_a";
		}
		else if (keyCode == 97)
		{
			keyName = "button_b";
		}
		else if (keyCode == 98)
		{
			keyName = "button_c";
		}
		else if (keyCode == 99)
		{
			keyName = "button_x";
		}
		else if (keyCode == 100)
		{
			keyName = "button_y";
		}
		else if (keyCode == 101)
		{
			keyName = "button_z";
		}
		else if (keyCode == 102)
		{
			keyName = "button_l1";
		}
		else if (keyCode == 103)
		{
			keyName = "button_r1";
		}
		else if (keyCode == 104)
		{
			keyName = "button_l2";
		}
		else if (keyCode == 105)
		{
			keyName = "button_r2";
		}
		else if (keyCode == 106)
		{
			keyName = "button_thumbl";
		}
		else if (keyCode == 107)
		{
			keyName = "button_thumbr";
		}
		else if (keyCode == 108)
		{
			keyName = "button_start";
		}
		else if (keyCode == 109)
		{
			keyName = "button_select";
		}
		else if (keyCode == 110)
		{
			keyName = "button_mode";
		}
		else if (keyCode == 243)
		{
			keyName = "colon";
		}
		else if (keyCode == 131)
		{
			keyName = "f1";
		}
		else if (keyCode == 132)
		{
			keyName = "f2";
		}
		else if (keyCode == 133)
		{
			keyName = "f3";
		}
		else if (keyCode == 134)
		{
			keyName = "f4";
		}
		else if (keyCode == 135)
		{
			keyName = "f5";
		}
		else if (keyCode == 136)
		{
			keyName = "f6";
		}
		else if (keyCode == 137)
		{
			keyName = "f7";
		}
		else if (keyCode == 138)
		{
			keyName = "f8";
		}
		else if (keyCode == 139)
		{
			keyName = "f9";
		}
		else if (keyCode == 140)
		{
			keyName = "f10";
		}
		else if (keyCode == 141)
		{
			keyName = "f11";
		}
		else if (keyCode == 142)
		{
			keyName = "f12";
		}
		// Never returns null; the worst case is "unknown".
		return keyName;
	}
}
