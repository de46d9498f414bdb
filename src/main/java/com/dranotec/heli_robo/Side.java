/*
 * Left or right marker passed to the Grabber constructor.
 */
package com.dranotec.heli_robo;

public enum Side
{
   LEFT,
   RIGHT;
}
