package com.dranotec.engine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;

/*** Screen display settings. */
public final class DisplayManager {

  /*** Whether this has been initialized.	*/
  private static boolean initialized;

  /*** Window title. */
  private static String title;

  private static Asset store;

  /*** Screen width. */
  private static int width;

  /*** Screen height. */
  private static int height;

  /*** Screen x scale */
  private static float scaleX;

  /*** Screen y scale */
  private static float scaleY;

  /*** Fullscreen mode setting. */
  private static boolean fullscreen;

  /*** Resizable mode setting. */
  private static boolean resizable;

  /*** Vsync setting. */
  private static boolean vsync;

  /*** Hidden cursor setting. */
  private static boolean cursorHidden;

  /*** Orientation setting. */
  private static Orientation orientation;

  private static boolean loaded;
  private static boolean debug;

  /*** Zoom setting. */
  public static float zoom = 1.0f;

  /*** List of common resolution sizes. */
  private static int[][] resolutionPresets = {
      {640, 360},
      {960, 540},
      {1280, 720},
      {1920, 1080},
      {2560, 1440},
      {2880, 1620}
  };

  private static int[] largeResolution;
  private static int[] mediumResolution;
  private static int[] smallResolution;

  /*** Sets default values for settings. */
  public static void init() {

    /* Set default values. */
    initialized = false;
    title = "Game";
    width = 640;
    height = 360;
    scaleX = 1.0f;
    scaleY = 1.0f;
    fullscreen = false;
    resizable = true;
    vsync = true;
    cursorHidden = false;
    orientation = Orientation.LANDSCAPE;
    largeResolution = null;
    mediumResolution = null;
    smallResolution = null;
    chooseResolution();

    initialized = true;
  }

  /*** Chooses a display resolution based on the desktop resolution. */
  public static void chooseResolution() {

    // Temporary fullscreen paliative for Macs to avoid retina issue.
    if (Core.platform == Platform.DESKTOP && !initialized) {
      if (Core.osFamily == OperatingSystem.MAC && Core.settings != null) {
        Log.log(LogLevel.MAJOR, "Running on Mac, turning off fullscreen to avoid retina display glitch.");
        Core.settings.setProperty("fullscreen", (Object) "False");
      }
    }

    boolean nonStandard = false;
    boolean badGraphicsSettings = false;
    boolean portraitOrientation = false;
    int desktopWidth = 0;
    int desktopHeight = 0;
    int aspectX = 0;
    int aspectY = 0;

    /* Get device's desktop dimensions. */
    desktopWidth = getDesktopWidth();
    desktopHeight = getDesktopHeight();

    /* Reverse dimensions if entered in portrait mode. */
    if (Core.settings != null && Core.settings.hasProperty("display_orientation")) {
      orientation = Orientation.valueOf((String) Core.settings.getProperty("display_orientation"));
      if (orientation == Orientation.PORTRAIT) {
        Log.log(LogLevel.MAJOR, "Orientation set to portrait.");
        portraitOrientation = true;
        if (Core.platform == Platform.DESKTOP) {
          Log.log(LogLevel.MAJOR, "Running in portrait mode on desktop, turning off fullscreen.");
          Core.settings.setProperty("fullscreen", (Object) "False");
        }
        final int x = desktopWidth;
        final int y = desktopHeight;
        desktopWidth = y;
        desktopHeight = x;
      }
    }

    /* Calculate aspect ratio. */
    int a = desktopWidth;
    int b = desktopHeight;
    if (a < b) {
      a = desktopHeight;
      b = desktopWidth;
    }
    while (true) {
      final int c = a % b;
      if (c == 0) {
        break;
      } else {
        a = b;
        b = c;
      }
    }
    aspectX = desktopWidth / b;
    aspectY = desktopHeight / b;

    /* Generate list of potential resolutions. */
    int largeIndex = 0;
    while (resolutionPresets[largeIndex][0] < desktopWidth) {
      largeIndex++;
      if (largeIndex >= resolutionPresets.length) {
        largeIndex--;
        break;
      }
    }
    if (largeIndex > 0 && resolutionPresets[largeIndex][0] > desktopWidth) largeIndex--;

    /* Set resolution list. */
    largeResolution = resolutionPresets[largeIndex];
    if (largeIndex - 1 >= 0) {
      mediumResolution = resolutionPresets[largeIndex - 1];
      if (largeIndex - 2 >= 0) {
        smallResolution = resolutionPresets[largeIndex - 2];
      } else {
        smallResolution = mediumResolution;
        mediumResolution = largeResolution;
        largeResolution = null;
      }
    } else {
      smallResolution = largeResolution;
      largeResolution = null;
      mediumResolution = null;
    }

    if (Log.logging || Core.platform == Platform.DESKTOP) {
      Log.log(LogLevel.MAJOR, "User's desktop resolution detected as " + desktopWidth + "x" + desktopHeight + ".");
      Log.log(LogLevel.MAJOR, "Aspect ratio: " + aspectX + ":" + aspectY);
      if (largeResolution != null) {
        Log.log(LogLevel.MAJOR, "Large resolution set to " + largeResolution[0] + "x" + largeResolution[1]);
      } else {
        Log.log(LogLevel.MAJOR, "Large resolution not supported.");
      }
      if (mediumResolution != null) {
        Log.log(LogLevel.MAJOR, "Medium resolution set to " + mediumResolution[0] + "x" + mediumResolution[1]);
      } else {
        Log.log(LogLevel.MAJOR, "Medium resolution not supported.");
      }
      if (smallResolution != null) {
        Log.log(LogLevel.MAJOR, "Small resolution set to " + smallResolution[0] + "x" + smallResolution[1]);
      } else {
        Log.log(LogLevel.MAJOR, "Small resolution not supported.");
      }
      if (Core.settings != null) {
        Log.log(LogLevel.MAJOR, "Settings: window_size = " + Core.settings.getProperty("window_size") + ", fullscreen = " + Core.settings.getProperty("fullscreen"));
      }
    }

    /* Set default game resolution. */
    float resolutionX = 0.0f;
    float resolutionY = 0.0f;

    /* Set default fullscreen state. */
    boolean useFullscreen = false;

    /* Is this the first run of the program? */
    if (Core.settings == null) {
      if (Log.logging || Core.platform == Platform.DESKTOP) {
        Log.log(LogLevel.MAJOR, "No settings file detected. Using recommended graphics settings.");
      }
      resolutionX = 1920.0f;
      resolutionY = 1080.0f;
    }

    /* Ensure Android device runs at native resolution, in fullscreen. */
    if (Core.platform == Platform.ANDROID && Core.settings != null) {
      if (Log.logging || Core.platform == Platform.DESKTOP) {
        Log.log(LogLevel.MAJOR, "Running on Android, setting display to fullscreen.");
      }
      Core.settings.setProperty("fullscreen", (Object) "True");
    }

    /* Determine initial resolution based on window size specified in settings. */
    try {
      while (!badGraphicsSettings) {
        if (Core.settings == null) {
          badGraphicsSettings = true;
          break;
        }

        if (resolutionX != 0.0f) {
          Core.settings.setProperty("fullscreen", (Object) "False");
          useFullscreen = false;
        }

        if (Core.settings.getProperty("fullscreen").equals("True")) {
          Log.log(LogLevel.MAJOR, "Attempting to set fullscreen resolution.");
          resolutionX = desktopWidth;
          resolutionY = desktopHeight;
          useFullscreen = true;
          badGraphicsSettings = true;
        } else if (Core.settings.getProperty("window_size").equals("small")) {
          if (Log.logging || Core.platform == Platform.DESKTOP) {
            Log.log(LogLevel.MAJOR, "Attempting to set small window size.");
          }
          if (smallResolution != null) {
            resolutionX = smallResolution[0];
            resolutionY = smallResolution[1];
          }
          if (smallResolution != null && resolutionX <= desktopWidth && resolutionY <= desktopHeight) {
            badGraphicsSettings = true;
          } else {
            Event.dispatch(new Event(null, EventType.ERROR, "display_resolution_impossible", ErrorInfo.forTag("display_resolution_impossible")));
          }
          break;
        } else if (Core.settings.getProperty("window_size").equals("medium")) {
          if (Log.logging || Core.platform == Platform.DESKTOP) {
            Log.log(LogLevel.MAJOR, "Attempting to set medium window size.");
          }
          if (mediumResolution != null) {
            resolutionX = mediumResolution[0];
            resolutionY = mediumResolution[1];
          }
          if (mediumResolution == null || resolutionX > desktopWidth || resolutionY > desktopHeight) {
            Core.settings.setProperty("window_size", (Object) "small");
            nonStandard = true;
          } else {
            badGraphicsSettings = true;
          }
        } else if (Core.settings.getProperty("window_size").equals("large")) {
          if (Log.logging || Core.platform == Platform.DESKTOP) {
            Log.log(LogLevel.MAJOR, "Attempting to set large window size.");
          }
          if (largeResolution != null) {
            resolutionX = largeResolution[0];
            resolutionY = largeResolution[1];
          }
          if (largeResolution == null || resolutionX > desktopWidth || resolutionY > desktopHeight) {
            Core.settings.setProperty("window_size", (Object) "medium");
            nonStandard = true;
          } else {
            badGraphicsSettings = true;
          }
        } else {
          break;
        }
      }

      /* Attempt initialize window with specified settings. */
      if (badGraphicsSettings) {
        int displayX = 1920;
        int displayY = 1080;
        if (portraitOrientation) {
          final float z = resolutionX;
          resolutionX = resolutionY;
          resolutionY = z;
          displayX = 1080;
          displayY = 1920;
        }
        if (useFullscreen && Core.osFamily == OperatingSystem.MAC) {
          useFullscreen = false;
          Log.log(LogLevel.MAJOR, "Fullscreen temporarily not supported on Mac due to retina display issue. Turning fullscreen off.");
          Event.dispatch(new Event(null, EventType.ERROR, "mac_fullscreen_fail", ErrorInfo.forTag("mac_fullscreen_fail")));
        }
        applyDisplayMode((int)resolutionX, (int)resolutionY, displayX, displayY, useFullscreen);
      }

      /* Send resolution warning. */
      if (nonStandard) {
        Event.dispatch(new Event(null, EventType.ERROR, "display_resolution_low", ErrorInfo.forTag("display_resolution_low")));
      }

    } catch (Exception e) {
      e.printStackTrace();
      Event.dispatch(new Event(null, EventType.ERROR, "display_resolution_fail", ErrorInfo.forTag("display_resolution_fail")));
    }
  }

  /*** Sets the window title. */
  public static void setTitle(final String newTitle) {
    Gdx.graphics.setTitle(newTitle);
  }

  /*** @return Window title.*/
  public static String getTitle() {
    return title;
  }

  private static void reset() {
  }

  /***
   * Sets display resolution, with current screen size.
   * @param newFullscreen Fullscreen state
   */
  private static void applyWindowMode(final boolean newFullscreen) {
    setDisplayMode(width, height, newFullscreen);
  }

  /***
   * Sets display resolution, using custom screen size.
   * @param newWidth New window width
   * @param newHeight New window height
   * @param newFullscreen Fullscreen state
   */
  public static void setDisplayMode(final int newWidth, final int newHeight, final boolean newFullscreen) {
    applyDisplayMode(newWidth, newHeight, 1920, 1080, newFullscreen);
  }

  /***
   * Sets custom screen and camera size.
   * @param newWidth New display width
   * @param newHeight New display height
   * @param newCamWidth New camera width
   * @param newCamHeight New camera height
   * @param newFullscreen Fullscreen state
   */
  private static void applyDisplayMode(final int newWidth, final int newHeight, final int newCamWidth, final int newCamHeight, final boolean newFullscreen) {

    boolean nowFullscreen = newFullscreen;
    /* Temporary fullscreen paliative for Macs. */
    if (nowFullscreen && Core.osFamily == OperatingSystem.MAC) {
      nowFullscreen = false;
      Log.log(LogLevel.MAJOR, "Fullscreen temporarily not supported on Mac due to retina display issue. Turning fullscreen off.");
      Event.dispatch(new Event(null, EventType.ERROR, "mac_fullscreen_fail", ErrorInfo.forTag("mac_fullscreen_fail")));
    }

    if (Log.logging || Core.platform == Platform.DESKTOP)
      Log.log(LogLevel.MAJOR, "Setting resolution: " + newWidth + "x" + newHeight + ", Fullscreen: " + nowFullscreen);

    try {
      Gdx.graphics.setDisplayMode(newWidth, newHeight, nowFullscreen);
      Gdx.graphics.setVSync(vsync);
    } catch (Exception e) {
      Event.dispatch(new Event(null, EventType.ERROR, "display_resolution_fail", ErrorInfo.forTag("display_resolution_fail")));
    }


    // Set screen scale
    scaleX = (float) newWidth / (float) getDesktopWidth();
    scaleY = (float) newHeight / (float) getDesktopHeight();
    if (scaleY != scaleX) {
      scaleY = scaleX;
      if (Log.logging || Core.platform == Platform.DESKTOP)
        Log.log(LogLevel.MAJOR, "Display is not 16:9. Screen scale set to " + scaleX + "x" + scaleY);
    }

    /* Set camera size. */
    final int newCameraHeight = newCamHeight;
    final int newCameraWidth = newCamWidth;
    setCameraSize(newCameraWidth, newCameraHeight);

    width = newWidth;
    height = newHeight;
    fullscreen = nowFullscreen;

  }

  /***
   * Sets custom camera size.
   * @param newScreenWidth New display width.
   * @param newScreenHeight New display height.
   */
  private static void setCameraSize(final int newScreenWidth, final int newScreenHeight) {
    Core.setCamera(0, new RenderContext("cam", newScreenWidth, newScreenHeight));

    OrthographicCamera camera = new OrthographicCamera(newScreenWidth, newScreenHeight);
    Core.spriteBatch.setProjectionMatrix(camera.combined);
    Core.shapeRenderer.setProjectionMatrix(camera.combined);
  }

  /*** @return Window width */
  public static int getWidth() {
    return width;
  }

  /*** @return Window height */
  public static int getHeight() {
    return height;
  }

  /*** @return Fullscreen state */
  public static boolean isFullscreen() {
    return fullscreen;
  }

  /*** @return Screen x scale */
  public static float getScaleX() {
    return scaleX;
  }

  /*** @return Screen y scale */
  public static float getScaleY() {
    return scaleY;
  }

  /*** @return Desktop display width */
  public static int getDesktopWidth() {
    return Gdx.graphics.getDesktopDisplayMode().width;
  }

  /*** @return Desktop display height */
  public static int getDesktopHeight() {
    return Gdx.graphics.getDesktopDisplayMode().height;
  }

  /*** @return Resizable state */
  public static boolean isResizable() {
    return resizable;
  }

  /***
   * Sets resizable state.
   * @param newResizable Resizable setting
   */
  private static void setResizable(final boolean newResizable) {
    resizable = newResizable;
  }

  /*** @return Vsync setting */
  private static boolean isVsync() {
    return vsync;
  }

  /***
   * Sets vsync state.
   * @param newVsync Vsync setting
   */
  private static void setVsync(final boolean newVsync) {
    vsync = newVsync;
    Gdx.graphics.setVSync(vsync);
  }

  /*** Marks the cursor hidden and resets the system cursor image. */
  public static void hideCursor() {
    cursorHidden = true;
    Gdx.input.setCursorImage(null, 0, 0);
  }

  /*** Marks the cursor shown and sets a transparent system cursor image. */
  public static void showCursor() {
    cursorHidden = false;
    Pixmap pm = new Pixmap(16, 16, Pixmap.Format.RGBA8888);
    pm.setColor(0, 0, 0, 0);
    pm.fill();
    Gdx.input.setCursorImage(pm, 0, 0);
    pm.dispose();
  }

  /*** @return Cursor hidden status. */
  private static boolean isCursorHidden() {
    return cursorHidden;
  }

  /*** @return Display orientation. */
  public static Orientation getOrientation() {
    return orientation;
  }

}
