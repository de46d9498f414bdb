/*
 * The four input kinds; resetInput in LevelLoader defaults to KEYBOARD.
 */
package com.dranotec.heli_robo;

public enum InputType
{
   KEYBOARD,
   CONTROLLER,
   MOUSE,
   TOUCH;
}
