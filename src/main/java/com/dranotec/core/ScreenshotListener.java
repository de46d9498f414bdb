/*
 * Captures the frame buffer and writes it as a PNG in the user's home directory, then optionally
 * shows a fading "Screenshot taken." label with the save location. A single shared instance, from
 * getInstance, registers for keyboard and system events in initialize. It saves on "f12_up" or on
 * a "take_screenshot" event, and reports any failure as an error event.
 */
package com.dranotec.core;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.utils.ScreenUtils;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Takes screenshots when F12 is released or when a 
 * "take_screenshot" system event is received.
 */
public final class ScreenshotListener extends DrawableObject {
	
	private static ScreenshotListener instance = null;
	
	private static void saveScreenshot(boolean almostInvisible, String filename) {
		try {
			if (!filename.endsWith(".png"))
				filename = filename + ".png";
			
			// in case a previous screenshot isn't finished fading out
			DrawableObject existing = Engine.stage.find("screenshot_taken_text");
			// A label left over from an earlier screenshot is removed and the scene redrawn first,
			// so it does not appear in the pixels captured below.
			if (existing != null) {
				Engine.stage.removeObject(existing);
				Engine.stage.flushQueues();
				Engine.drawScene();
			}
			
			int w = Display.getWidth2();
			int h = Display.getHeight2();
			Pixmap pixels = ScreenUtils.getFrameBufferPixmap(0, 0, w, h);
			
			ByteBuffer rawPix = pixels.getPixels();
			byte[] tmp = new byte [w * h * 4];
			// Four bytes per RGBA pixel, so w = 1920 gives 7680 bytes per row.
			int rowBytes = w << 2;
			
			// copy the rows bottom-up to flip the image vertically
			for (int y = 0; y < h; y++) {
				// Output row y comes from source row h - y - 1; with h = 1080, row 0 is read from
				// offset 1079 * rowBytes.
				rawPix.position((h - y - 1) * rowBytes);
				rawPix.get(tmp, y * rowBytes, rowBytes);
			}
	        
	        // make all alphas opaque
	        for (int i = 3; i < tmp.length; i += 4)
	        	tmp[i] = (byte) 255;
	        // clear resets the position left by the copy loop to 0, so put overwrites the buffer
	        // from its start.
	        rawPix.clear();
	        rawPix.put(tmp);
	        
			String screenshotPath = System.getProperty("user.home");
			screenshotPath = screenshotPath.replace("\\", "/");
			// Backslashes are already turned into slashes, so this single check covers both
			// separator styles.
			if (screenshotPath.charAt(screenshotPath.length() - 1) != '/')
				screenshotPath = screenshotPath + "/";
			PixmapIO.writePNG(new FileHandle(screenshotPath + filename), pixels);
			pixels.dispose();
			Log.log("Screenshot saved to " + screenshotPath + filename);
			
			if (almostInvisible) {
				TextLabel text = new TextLabel("screenshot_taken_text", Asset.load("fnt/default_ui"));
				text.location.set(0, 0, 1E10f);
				Engine.stage.getOrCreateLayer(1E10f).cameraId = 9999;
				text.persistsBetweenScenes = true;
				text.setText("Screenshot taken.");
				text.color.setColor(1, 1, 0, 1);
				// The label tweens from fully opaque yellow to a last component of 0 over 2.5.
				text.color.tweenTo(1, 1, 0, 0, 2.5f, EasingType.EXPOIN);
				// When that tween finishes, "reached_target_color" fires locally and this trigger
				// sends the label "kill".
				text.addTrigger(new Trigger(
					"kill", new Event(
						text, EventType.GAME, "reached_target_color"
					), new Event(
						text, EventType.GAME, "kill"
					), Scope.LOCAL
				));
				Engine.stage.add(text);
				
				TextLabel locText = new TextLabel("screenshot_loc_text", Asset.load("fnt/default_ui"));
				locText.setText("(Screenshot location: " + screenshotPath + ")");
				locText.scale.set(0.5f, 0.5f);
				// shrink ignores its arguments and lowers each axis by 0.01 per call, starting
				// from 0.5 here.
				while (locText.getScaledWidth() > 1536.0f)
					locText.scale.shrink(-0.01f, -0.01f);
				locText.location.set(
					0,
					text.getScaledHeight() / 2 + 
					locText.getScaledHeight() / 2 + 
					10
				);
				text.embed(locText);
				Engine.stage.flushQueues();
			}
		} catch (Exception ex) {
			// Exceptions are not rethrown; the stack trace travels in the posted error event.
			ErrorInfo err = ErrorInfo.forKey("screenshot_write_fail");
			err.addNote(ErrorInfo.stackTraceToString(ex));
			Event.postWithData(null, EventType.ERROR, "screenshot_write_fail", err);
		}
	}
	
	private static String getDefaultFileName() {
		return Log.prefix + "_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime()) + ".png";
	}
	
	@Override public final void initialize() {
		if (initialized)
			return;
		super.initialize();
		Event.register(this, EventType.KEYBOARD);
		Event.register(this, EventType.SYSTEM);
	}
	
	@Override public final boolean isActive() { return true; }
	
	@Override public final void handleEvent(Event e) {
		if (e.type == EventType.KEYBOARD && e.message.equals("f12_up")) {
			saveScreenshot(true, getDefaultFileName());
			e.cancel();
		}
		if (e.type == EventType.SYSTEM && e.message.equals("take_screenshot")) {
			// The data is null or an array holding a Boolean for the label at index 0 and an
			// optional file name at index 1.
			Object[] tmp = (Object []) e.data;
			if (tmp == null)
				saveScreenshot(true, getDefaultFileName());
			else if (tmp[1] == null)
				saveScreenshot(((Boolean) tmp[0]).booleanValue(), getDefaultFileName());
			else
				saveScreenshot(((Boolean) tmp[0]).booleanValue(), (String) tmp[1]);
			e.cancel();
		}
	}
	
	private ScreenshotListener() {
		super("screenshot_listener");
		persistsBetweenScenes = true;
	}
	/**
	 * Created lazily on first call; later calls return the same object.
	 */
	public static ScreenshotListener getInstance() {
		if (instance == null)
			instance = new ScreenshotListener();
		return instance;
	}
}
