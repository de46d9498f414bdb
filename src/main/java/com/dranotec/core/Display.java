/*
 * Keeps the game's window size, fullscreen flag, screen scale, orientation and cursor in static
 * state shared by the whole program. init sets defaults and then calls applyDisplaySettings. That
 * method picks up to three window tiers from a fixed table by desktop width and reads the settings
 * to choose one, falling back to smaller tiers when a tier does not fit. It then hands the result
 * to setResolutionFull, which switches the libGDX window or fullscreen mode, recomputes the scale,
 * sizes the cameras to a fixed virtual size and stores the new size last. Each resolution change
 * dispatches a display_resolution_set event carrying the new and old size and fullscreen flag.
 */
package com.dranotec.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.graphics.Cursor;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.TextureData;
import com.dranotec.engine.Platform;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;

import javax.swing.JFrame;

/**
 * Handles game display module.
 * 
 */
public final class Display {

/**
 * Whether the module has been set up.
 */
private static boolean initialized;

/**
 * Title bar string.
 */
private static String title;

/**
 * Cursor asset.
 */
private static Asset cursor;

/**
 * Current screen size.
 */
private static int width;

/**
 * Current screen size.
 */
private static int height;

/**
 * Amount to scale to take full screen, on X axis.
 */
private static float scaleX;

/**
 * Amount to scale to take full screen, on Y axis.
 */
private static float scaleY;

/**
 * Whether display is fullscreen.
 */
private static boolean fullscreen;

/**
 * If display is ready to be used.
 */
private static boolean ready;

/**
 * V-sync status.
 */
private static boolean vsync;

/**
 * If the cursor is a system cursor or not.
 */
private static boolean systemCursorSet;

/**
 * Starts as LANDSCAPE in init; applyDisplaySettings replaces it from the display_orientation
 * setting, whose text must match a constant name exactly or valueOf throws, outside that method's
 * try block.
 */
private static Orientation orientation;

/**
 * Cursor asset currently being used.
 */
private static Asset currentCursor;

private static boolean dirty;

private static boolean modeChanged;

/**
 * UI scale multiplier.
 */
public static float uiScale = 1;

/**
 * Candidate window sizes, all 16:9 and sorted by ascending width; the tier search in
 * applyDisplaySettings depends on that order.
 */
private static int[][] resolutionTable = {
	{640, 360},
	{960, 540},
	{1280, 720},
	{1440, 810},
	{1920, 1080},
	{2560, 1440},
	{2880, 1620}
};

/**
 * Tiers chosen by applyDisplaySettings, each a row of resolutionTable; when fewer than three rows
 * fit, the rows that fit fill small first and the unused larger tiers stay null.
 */
private static int[] largeResolution;
private static int[] mediumResolution;
private static int[] smallResolution;

public static JFrame window;

private static String[] extraArgs;

private static ArrayList listeners;

/**
 * Sets up the display module so it ready to be used.
 * Should be run before using display functions.
 */
public static void init() {
	// Defaults kept when applyDisplaySettings returns early or applies nothing: a 960x540 window
	// at unit scale, landscape.
	title = "Game";
	width = 960;
	height = 540;
	scaleX = 1;
	scaleY = 1;
	fullscreen = false;
	ready = true;
	vsync = true;
	systemCursorSet = false;
	orientation = Orientation.LANDSCAPE;
	largeResolution = null;
	mediumResolution = null;
	smallResolution = null;
	listeners = new ArrayList<>();

	// Runs last so the settings read there override the defaults above, orientation included.
	applyDisplaySettings();
}

/**
 * Chooses the startup resolution from the desktop size and the fullscreen and window_size
 * settings, then applies it through setResolutionFull; problems inside the try block become ERROR
 * events instead of exceptions.
 */
public static void applyDisplaySettings() {
	if (Engine.args.indexOf("-nodisplaysettings") != -1) {
		return;
	}

	// Despite its name, error becomes true when a resolution has been chosen and must be applied,
	// which also ends the loop below.
	boolean error = false;
	boolean tooBig = false;
	boolean portrait = false;
	int w = getDesktopWidth();
	int h = getDesktopHeight();
	int temp;
	if (Engine.settings != null && Engine.settings.hasAttribute("display_orientation") ) {
		orientation = Orientation.valueOf( (String)Engine.settings.getAttribute("display_orientation") );
		if (orientation == Orientation.PORTRAIT) {
			Log.log(LogLevel.MAJOR, "Orientation set to portrait.");
			if (Engine.platform == Platform.DESKTOP) {
				Log.log(LogLevel.MAJOR, "Running in portrait mode on desktop, turning off fullscreen.");
				Engine.settings.setAttribute("fullscreen", (Object) "False");
			}
			// In portrait the desktop axes are swapped so tiers are picked against the desktop
			// height; the chosen size is swapped back before it is applied.
			portrait = true;
			temp = w;
			w = h;
			h = temp;
		}
	}
	// The ratio is only logged; e.g. 1920x1080 has gcd 120, giving 16:9.
	int d = MathUtils.gcd(w, h);
	int ratioX = w / d;
	int ratioY = h / d;
	// Determine resolutions.
	int resIndex = 0;
	// Large resolution.
	while (resolutionTable[resIndex][0] < w) {
		resIndex++;
		// A desktop wider than every row, e.g. 3840, runs past the table, so the index is pulled
		// back to the last row, 2880x1620.
		if (resIndex >= resolutionTable.length) {
			resIndex--;
			break;
		}
	}
	// The loop stops at the first row at least as wide as the desktop, so step back if it is
	// wider. E.g. width 1366 stops at 1440 and steps back to 1280, giving tiers 1280x720, 960x540
	// and 640x360; width 1920 matches exactly and keeps 1920x1080.
	if (resIndex > 0 && resolutionTable[resIndex][0] > w) {
		resIndex--;
	}
	largeResolution = resolutionTable[resIndex];
	// Medium and small resolutions, if they exist.
	if (resIndex - 1 >= 0) {
		mediumResolution = resolutionTable[resIndex - 1];
		if (resIndex - 2 >= 0) {
			smallResolution = resolutionTable[resIndex - 2];
		}
		else {
			// Only two rows fit, e.g. width 1000 lands on index 1: small becomes 640x360, medium
			// 960x540 and large null.
			smallResolution = mediumResolution;
			mediumResolution = largeResolution;
			largeResolution = null;
		}
	}
	else {
		// Only the first row fits, so it becomes the small tier and the other two are null.
		smallResolution = largeResolution;
		largeResolution = null;
		mediumResolution = null;
	}
	if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
		Log.log(LogLevel.MAJOR, "User's desktop resolution detected as " + w + "x" + h + ".");
		Log.log(LogLevel.MAJOR, "Aspect ratio: " + ratioX + ":" + ratioY);
		if (largeResolution != null) {
			Log.log(LogLevel.MAJOR, "Large resolution set to " + largeResolution[0] + "x" + largeResolution[1]);
		}
		else {
			Log.log(LogLevel.MAJOR, "Large resolution not supported.");
		}
		if (mediumResolution != null) {
			Log.log(LogLevel.MAJOR, "Medium resolution set to " + mediumResolution[0] + "x" + mediumResolution[1]);
		}
		else {
			Log.log(LogLevel.MAJOR, "Medium resolution not supported.");
		}
		if (smallResolution != null) {
			Log.log(LogLevel.MAJOR, "Small resolution set to " + smallResolution[0] + "x" + smallResolution[1]);
		}
		else {
			Log.log(LogLevel.MAJOR, "Small resolution not supported.");
		}
		if (Engine.settings != null) {
			Log.log(LogLevel.MAJOR, "Settings: window_size = " + Engine.settings.getAttribute("window_size") + ", fullscreen = " + Engine.settings.getAttribute("fullscreen"));
		}
	}
	int newWidth = 0;
	int newHeight = 0;
	boolean desktopResolution = false;

	if (Engine.settings == null) {
		if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
			Log.log(LogLevel.MAJOR, "No settings file detected. Using recommended graphics settings.");
		}
		// With no settings the loop exits at once and this 1920x1080 window is applied, not
		// fullscreen.
		newWidth = 1920;
		newHeight = 1080;
	}

	if (Engine.platform == Platform.ANDROID && Engine.settings != null) {
		if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
			Log.log(LogLevel.MAJOR, "Running on Android, setting display to fullscreen.");
		}
		Engine.settings.setAttribute("fullscreen", (Object) "True");
	}

	try {
		// Each pass tries the current setting; a tier that does not fit rewrites window_size one
		// step smaller and loops, so large falls to medium and then small, where the loop always
		// stops.
		while (!error) {
			if (Engine.settings == null) {
				error = true;
				break;
			}
			// Once a windowed size has been tried, newWidth is nonzero and later passes force
			// fullscreen off so the retry stays windowed.
			if (newWidth != 0) {
				Engine.settings.setAttribute("fullscreen", (Object) "False");
				desktopResolution = false;
			}
			if (Engine.settings.getAttribute("fullscreen").equals("True")) {
				Log.log(LogLevel.MAJOR, "Attempting to set fullscreen resolution.");
				// Fullscreen takes the desktop size itself and ignores the tiers.
				newWidth = w;
				newHeight = h;
				desktopResolution = true;
				error = true; // Error is misnomer.
			}
			else {
				if (Engine.settings.getAttribute("window_size").equals("small")) {
					if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
						Log.log(LogLevel.MAJOR, "Attempting to set small window size.");
					}
					if (smallResolution != null) {
						newWidth = smallResolution[0];
						newHeight = smallResolution[1];
					}
					// small is the last fallback: if it is missing or larger than the desktop, an
					// error event is sent, error stays false and no resolution is applied.
					if (smallResolution == null || newWidth > w || newHeight > h) {
						Event.dispatch(new Event(null, EventType.ERROR, "display_resolution_impossible", ErrorInfo.forKey("display_resolution_impossible")));
					}
					else {
						error = true; // Not actually error.
					}
					break;
				}
				else if (Engine.settings.getAttribute("window_size").equals("medium")) {
					if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
						Log.log(LogLevel.MAJOR, "Attempting to set medium window size.");
					}
					if (mediumResolution != null) {
						newWidth = mediumResolution[0];
						newHeight = mediumResolution[1];
					}
					if (mediumResolution == null || newWidth > w || newHeight > h) {
						Engine.settings.setAttribute("window_size", (Object) "small");
						// tooBig records that a smaller size than requested is being tried; it is
						// reported as display_resolution_low after the loop.
						tooBig = true;
					}
					else {
						error = true;
					}
				}
				else if (Engine.settings.getAttribute("window_size").equals("large")) {
					if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
						Log.log(LogLevel.MAJOR, "Attempting to set large window size.");
					}
					if (largeResolution != null) {
						newWidth = largeResolution[0];
						newHeight = largeResolution[1];
					}
					if (largeResolution == null || newWidth > w || newHeight > h) {
						Engine.settings.setAttribute("window_size", (Object) "medium");
						tooBig = true;
					}
					else {
						error = true;
					}
				}
				else if (Engine.settings.getAttribute("window_size").equals("maximized")) {
					// Maximized.
					if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
						Log.log(LogLevel.MAJOR, "Attempting to maximize window.");
					}
					// Maximizing is not handled here, so it is treated like a size that does not
					// fit and retried as medium.
					Log.log("Display: Must use LwjglFrame for this feature.");
					Engine.settings.setAttribute("window_size", (Object) "medium");
					tooBig = true;
				}
				else {
					// An unrecognised window_size leaves error false, so nothing is applied.
					break;
				}
			}
		}

		if (error) {
			int x = 1920; // Camera size.
			int y = 1080;
			// The camera is a fixed virtual 1920x1080, or 1080x1920 in portrait, whatever the
			// window size; desktopResolution is true only from the fullscreen branch and becomes
			// the fullscreen flag.
			if (portrait) { // Swap width and height.
				temp = newWidth;
				newWidth = newHeight;
				newHeight = temp;
				x = 1080;
				y = 1920;
			}
			setResolutionFull(newWidth, newHeight, x, y, desktopResolution);
		}

		if (tooBig) {
			Event.dispatch(new Event(null, EventType.ERROR, "display_resolution_low", ErrorInfo.forKey("display_resolution_low")));
		}
	}
	catch (Exception e) {
		e.printStackTrace();
		Event.dispatch(new Event(null, EventType.ERROR, "display_resolution_fail", ErrorInfo.forKey("display_resolution_fail")));
	}
}

public static void setTitle(String title) {
	Gdx.graphics.setTitle(title);
}

public static String getTitle() {
	return title;
}

private static void reset() {
}

private static void applyWindowMode(boolean fullscreen) {
	setResolution(width, height, fullscreen);
}

/**
 * Applies a size reported by the window: the cameras are sized to the window itself rather than
 * the virtual size, the size is stored before the redraw, and the fullscreen flag is left
 * unchanged, so its old and new values in the event are equal.
 */
private static void onResize(int width, int height) {
	Log.log("Display: resize callback: " + width + ", " + height);

	int oldWidth = Display.width;
	int oldHeight = Display.height;
	boolean oldFullscreen = Display.fullscreen;
	scaleX = width / ((float)getDesktopWidth());
	scaleY = height / ((float)getDesktopHeight());
	if (scaleY != scaleX) {
		// Warn if display isn't 16:9.
		scaleY = scaleX;
		if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
			Log.log(LogLevel.MAJOR, "Display is not 16:9. Screen scale set to " + scaleX + "x" + scaleY);
		}
	}
	updateCamera(width, height);
	Display.width = width;
	Display.height = height;
	Engine.drawFrame();
	Event.dispatch(new Event(null, EventType.SYSTEM, "display_resolution_set", new Object[]{width, height, fullscreen, oldWidth, oldHeight, oldFullscreen}));
}

/**
 * Always uses the landscape virtual camera of 1920x1080.
 */
public static void setResolution(int width, int height, boolean fullscreen) {
	setResolutionFull(width, height, 1920, 1080, fullscreen);
}

/**
 * In fullscreen the mode comes from the desktop size, yet the given width and height are still
 * stored and used for the scale.
 */
public static void setResolutionFull(int width, int height, int cameraWidth, int cameraHeight, boolean fullscreen) {
	int oldWidth = Display.width;
	int oldHeight = Display.height;
	boolean oldFullscreen = Display.fullscreen;

	if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
		Log.log(LogLevel.MAJOR, "Setting resolution: " + width + "x" + height + ", Fullscreen: " + fullscreen + ", VSync (fullscreen only): " + vsync);
	}
	
	try {
		if (fullscreen) {
			// Determine which display mode to use.
			int brandW = getDesktopWidth();
			int brandH = getDesktopHeight();
			Graphics.DisplayMode mode = Gdx.graphics.getDisplayMode();
			Log.log("Display mode for fullscreen is " + mode.width + ", " + mode.height +
					", " + mode.bitsPerPixel + ", " + mode.refreshRate);
			if (mode.width > brandW || mode.height > brandH) {
				Graphics.DisplayMode[] modes = Gdx.graphics.getDisplayModes();
				for (int i = modes.length - 1; i >= 0; i--) {
					Log.log("Checking mode " + i + " / " + (modes.length - 1) + ": " +
							modes[i].width + ", " + modes[i].height +
							", " + modes[i].bitsPerPixel + ", " + modes[i].refreshRate);
					if (modes[i] != mode && modes[i].width == brandW && modes[i].height == brandH) {
						Log.log("Mode chosen!");
						mode = modes[i]; // Use the last matching display mode.
						break;
					}
				}
			}
			Gdx.graphics.setFullscreenMode(mode);
		}
		else {
			Gdx.graphics.setWindowedMode(width, height);
		}

		try {
			// A vsync failure is only logged so it does not abort the resolution change.
			Gdx.graphics.setVSync(vsync);
		}
		catch (Exception e) {
			Log.log("Unable to set vsync. Reason: " + e.getMessage());
		}

		Engine.drawFrame();
		Event.dispatch(new Event(null, EventType.SYSTEM, "display_resolution_set", new Object[]{width, height, fullscreen, oldWidth, oldHeight, oldFullscreen}));
	}
	catch (Exception e) {
		ErrorInfo info = ErrorInfo.forKey("display_resolution_fail");
		info.addNote(ErrorInfo.stackTraceToString(e));
		Event.dispatch(new Event(null, EventType.ERROR, "display_resolution_fail", info));
	}

	// Runs even after a failure above; when the axes differ, Y is set to X. E.g. 1280x800 on a
	// 1920x1080 desktop gives 0.667 and 0.741, and Y becomes 0.667.
	scaleX = width / ((float)getDesktopWidth());
	scaleY = height / ((float)getDesktopHeight());
	if (scaleY != scaleX) {
		// Warn if display isn't 16:9.
		scaleY = scaleX;
		if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
			Log.log(LogLevel.MAJOR, "Display is not 16:9. Screen scale set to " + scaleX + "x" + scaleY);
		}
	}

	updateCamera(cameraWidth, cameraHeight);

	// Written after the event dispatch, so getters still return the previous size during that
	// call; they are written even when setting the mode failed.
	Display.width = width;
	Display.height = height;
	Display.fullscreen = fullscreen;
}

/**
 * Creates camera 0 on first use, has the engine resize its cameras, and gives the sprite batch and
 * shape renderer a fresh orthographic projection of the same size.
 */
private static void updateCamera(int cameraWidth, int cameraHeight) {
	// Create UI camera.
	if (Engine.getCamera(0) == null) {
		Engine.setCamera(0, new Stage("cam", cameraWidth, cameraHeight));
	}
	Engine.resizeCameras(cameraWidth, cameraHeight);
	OrthographicCamera cam2 = new OrthographicCamera(cameraWidth, cameraHeight);
	Engine.batch.setProjectionMatrix(cam2.combined);
	Engine.shapeRenderer.setProjectionMatrix(cam2.combined);
}

public static int getWidth2() {
	return width;
}

public static int getHeight2() {
	return height;
}

public static boolean isFullscreen() {
	return fullscreen;
}

public static float getScaleX() {
	return scaleX;
}

public static float getScaleY() {
	return scaleY;
}

/**
 * Queries the default AWT screen device's current mode on every call.
 */
public static int getDesktopWidth() {
	GraphicsEnvironment e = GraphicsEnvironment.getLocalGraphicsEnvironment();
	GraphicsDevice d = e.getDefaultScreenDevice();
	DisplayMode mode = d.getDisplayMode();
	return mode.getWidth();
}

public static int getDesktopHeight() {
	GraphicsEnvironment e = GraphicsEnvironment.getLocalGraphicsEnvironment();
	GraphicsDevice d = e.getDefaultScreenDevice();
	DisplayMode mode = d.getDisplayMode();
	return mode.getHeight();
}

public static boolean isReady() {
	return ready;
}

public static void setReady(boolean value) {
	ready = value;
}

private static boolean isVsync() {
	return vsync;
}

private static void setVsync(boolean vsync) {
	Display.vsync = vsync;

	Gdx.graphics.setVSync(vsync);
}

public static void useSystemCursor() {
	systemCursorSet = true;
	Gdx.graphics.setSystemCursor(Cursor.SystemCursor.Arrow);
}

public static void hideCursor() {
	// Replaces the cursor with a fully transparent image.
	systemCursorSet = false;
	int width = 16;
	int height = 16;
	Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
	pixmap.setColor(0, 0, 0, 0);
	pixmap.fill();
	Gdx.graphics.setCursor(Gdx.graphics.newCursor(pixmap, 0, 0));
	// The pixmap is disposed once the cursor has been built from it.
	pixmap.dispose();
}

public static void setCursor(Asset asset) {
	setCursorWithHotspot(asset, false);
}

/**
 * null restores the system arrow and clears the current cursor; the asset already in use returns
 * at once. The hotspot is the top-left pixel, or the middle when centerOfImage is set, e.g. (16,
 * 16) for a 32x32 image.
 */
public static void setCursorWithHotspot(Asset asset, boolean centerOfImage) {
	if (asset == null) {
		currentCursor = null;
		Gdx.graphics.setSystemCursor(Cursor.SystemCursor.Arrow);
		return;
	}

	if (currentCursor == asset) {
		return;
	}

	// Item 0 of the asset must be a TextureTarget; its texture data is prepared before its pixmap
	// is taken.
	TextureTarget target = (TextureTarget)asset.getItem(0);
	TextureData data = target.getTexture().getTextureData();
	data.prepare();
	Pixmap pixmap = data.consumePixmap();
	Gdx.graphics.setCursor(Gdx.graphics.newCursor(pixmap, centerOfImage ? data.getWidth()/2 : 0, centerOfImage ? data.getHeight()/2 : 0 ));
	currentCursor = asset;
}

private static Asset getCurrentCursor() {
	return currentCursor;
}

private static boolean isSystemCursorSet() {
	return systemCursorSet;
}

public static Orientation getOrientation() {
	return orientation;
}
}
