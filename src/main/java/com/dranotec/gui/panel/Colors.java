/*
 * Named color constants held as static fields, each built once at class load from four component
 * values with the last one 1; a public field is one shared mutable instance, so changing it
 * changes it for every user.
 */
package com.dranotec.gui.panel;

import com.dranotec.core.BoltColor;

public final class Colors {
	public static BoltColor navy = new BoltColor(30,30,60,1);
	private static BoltColor charcoal = new BoltColor(37.5f,37.5f,75f,1);
	public static BoltColor blue = new BoltColor(60f,60f,180f,1);
	private static BoltColor steel = new BoltColor(90f,90f,225f,1);
	public static BoltColor gray = new BoltColor(45f,45f,45f,1);
	private static BoltColor indigo = new BoltColor(30f,120f,150f,1);
	private static BoltColor violet = new BoltColor(120f,30f,150,1);
	private static BoltColor slateBlue = new BoltColor(75f,75f,150f,1);
}
