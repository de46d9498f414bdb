package com.dranotec.engine;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.utils.ScreenUtils;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/* An invisible stage widget that listens for screenshot calls */
public final class ScreenshotListener extends DrawableObject {

	/* INSTANCE VARIABLES */

	private static ScreenshotListener instance;

	/* FUNCTIONS */

	// constructor
	private ScreenshotListener() {
		super("screenshot_listener");
		// Forced shown, so it keeps receiving input while invisible.
		this.forceShown = true;
	}

	/* interface */

	public static ScreenshotListener getInstance() {
		// Created on first request; later calls return the same instance.
		if (ScreenshotListener.instance == null)
			ScreenshotListener.instance = new ScreenshotListener();
		return ScreenshotListener.instance;
	}

	// initialize and register to receive keyboard events
	@Override
	public final void initialize() {
		if (this.initialized)
			return;

		super.initialize();

		Event.register(this, EventType.KEYBOARD);
	}

	@Override
	public final boolean isActive() {
		return true;
	}

	/* utility functions */

	// handle general events
	@Override
	public final void handleEvent(Event e) {
		if (e.type == EventType.KEYBOARD) {
			if (e.message.equals("f12_up")) {
				try {
					// delete screenshot alerts if existant
					DrawableObject oldText;
					// The old alert is removed and the frame redrawn first, so the alert does not
					// appear in the new capture.
					if ((oldText = Core.entities.find("screenshot_taken_text")) != null) {
						Core.entities.remove(oldText);
						Core.entities.refresh();

						Core.render();
					}

					// take screen screenshot using Pixmap
					final int screenWidth = DisplayManager.getWidth();
					final int screenHeight = DisplayManager.getHeight();

					Pixmap pixmap = ScreenUtils.getFrameBufferPixmap(0, 0, screenWidth, screenHeight);
					ByteBuffer pixelsBuffer = pixmap.getPixels();

					// copy rows bottom-up to flip the image vertically
					final byte[] pixelsArray = new byte[screenWidth * screenHeight * 4];
					int rowBytes = screenWidth * 4;
					for (int row = 0; row < screenHeight; ++row) {
						pixelsBuffer.position((screenHeight - row - 1) * rowBytes);
						pixelsBuffer.get(pixelsArray, row * rowBytes, rowBytes);
					}

					// make every pixel fully opaque
					for (int i = 3; i < pixelsArray.length; i += 4)
						pixelsArray[i] = (byte)255;

					// clear resets the position to 0, so put overwrites the pixmap's own buffer
					// from the start.
					pixelsBuffer.clear();
					pixelsBuffer.put(pixelsArray);

					// get home directory
					String directory = System.getProperty("user.home");
					directory = directory.replace("\\", "/");
					// if doesnt end in /, add /
					if (directory.charAt(directory.length() - 1) != '/')
						directory += "/";

					// Names resolve to the second, so two captures in the same second share a file
					// name.
					final SimpleDateFormat dateformat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
					final String filename = Log.prefix + "_" +
							dateformat.format(Calendar.getInstance().getTime()) + ".png";

					FileHandle screenshotFile = new FileHandle(directory + filename);
					PixmapIO.writePNG(screenshotFile, pixmap);

					pixmap.dispose();

					Log.log("Screenshot saved to " + directory + filename);

					// alert player that screenshot was taken
					TextWidget alert = new TextWidget("screenshot_taken_text", Asset.load("fnt/default_ui"));
					alert.location.moveTo(0.0f, 0.0f, 1.0E10f);
					Core.entities.obtainLayer(1.0E10f).renderOrder = 10000 - 1;
					alert.forceShown = true;
					alert.setText("Screenshot taken.");
					alert.color.setRgba(1.0f, 1.0f, 0, 1.0f);
					alert.color.tweenRgbaWithEase(1.0f, 1.0f, 0, 0, 2.5f, Easing.EXPOIN);
					// The alert fades to alpha 0 over 2.5 seconds, and this trigger kills it when
					// the color tween finishes.
					alert.addTrigger(new Trigger("kill",
							new Event(alert, EventType.GAME, "reached_target_color"),
							new Event(alert, EventType.GAME, "kill"), Scope.LOCAL));
					Core.entities.add(alert);

					// write path so player knows location of screenshot in case they want to copy
					TextWidget alertLoc = new TextWidget("screenshot_loc_text", Asset.load("fnt/default_ui"));
					alertLoc.setText("(Screenshot location: " + directory + ")");
					alertLoc.scale.setScale(0.5f, 0.5f);
					// shrink text until its width is at most 1536
					while (alertLoc.getBoundsWidth() > 1536.0f) {
						alertLoc.scale.shrinkBy(-0.01f, -0.01f);
					}
					// Offset by half of each height plus 10, so the two texts do not overlap.
					alertLoc.location.moveTo(0, alert.getBoundsHeight() / 2 + alertLoc.getBoundsHeight() / 2+10);
					alert.addEmbedded(alertLoc);
					Core.entities.refresh();

				} catch (Exception e1) {
					final ErrorInfo errDetails = ErrorInfo.forTag("screenshot_write_fail");
					errDetails.addDetail(ErrorInfo.stackTraceOf(e1));
					Event.throwEventWithData(null, EventType.ERROR, "screenshot_write_fail", errDetails);
				}
				// prevent other viewObjects from acting on event
				e.stopPropagation();
			}
		}
	}
}
