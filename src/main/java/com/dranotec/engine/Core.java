/*
 * Core holds the engine's global static state and drives its lifecycle. initialize detects the OS
 * and Java version, creates the shared renderers, loads and upgrades settings, may run the update
 * check, and then sets up the display, sound, input and collision modules. After startEngine sets
 * running, the host calls update each frame for fixed-timestep simulation and save persistence,
 * and render to draw through every registered camera. changeScene switches the current scene,
 * carrying persistent entities across and pointing entities at the new scene's layers. handleEvent
 * turns error events into a dialog and shutdown, and network events into further update checks.
 * beginBatch and beginShapes each call endBatches first, so after either one returns only that
 * renderer is open, wrapped in the current scene's room texture.
 */
package com.dranotec.engine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Authenticator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import javax.swing.JOptionPane;

import com.dranotec.a.support.DesktopPlatform;

/**
 * The most low-level functions of the entire engine. 
 *
 */
public class Core
{
	
	/**
	 * Raw command-line strings. Flags such as -upath and -logmajor are found with indexOf, and
	 * initialize replaces a null list with an empty one.
	 */
	public static ArrayList args = null;
	/**
	 * Compared with the stored "bolt_version" setting. Settings older than this get any missing
	 * default keys filled in and are then stamped with this version.
	 */
	private static float engineVersion = 2.1f;
	/**
	 * Set by initialize to the major.minor part of java.version, or to minJavaVersion when parsing
	 * fails or the platform is not desktop.
	 */
	public static double javaVersion = 0;
	private static double minJavaVersion = 1.6;
	
	/**
	 * Gates the Java version dialog, most startup logging, the update check and the crash dialog.
	 */
	public static Platform platform = Platform.DESKTOP;
	public static OperatingSystem osFamily = OperatingSystem.UNKNOWN;
	private static String osName = "";
	
	public static com.dranotec.engine.support.Platform backend;
	
	/**The unique id of the game.*/
	public static String gameId = "";
	
	/**Indicates if the update check should be deferred.*/
	public static boolean updateDeferred = false;
	
	/**Indicates that the update check should not actually download anything.*/
	public static boolean deferUpdate = false;
	
	/**Indicates if an update is available.*/
	public static boolean updateAvailable = false;
	
	/**If set to false, no updates will be checked.*/
	public static boolean updatesEnabled = true;
	
	/**
	 * Set when an update attempt fails. handleFailedUpdate acts when this or dirtyUpdate is true.
	 */
	private static boolean updateFailed = false;
	
	/**Indicates if a patch was interrupted.*/
	public static boolean dirtyUpdate = false;
	
	/**True if the updater is presently downloading or has completed downloading.*/
	private static boolean updaterPending = false;
	
	/**
	 * Set from the -upath argument with a trailing slash. It is inserted between
	 * ObjectResolver.baseUrl and each downloaded file name, and is written to the update config
	 * when non-empty.
	 */
	private static String updatePath = "";
	
	/**
	 * When true, settings are read from external storage first, and upgraded settings are saved
	 * back.
	 */
	private static boolean externalStorage = true;
	
	/**Indicates if the program is running. When it is not running, the simulation stage will be paused.*/ 
	private static boolean running;
	
	/**The number of frames that have rendered while the engine is initialized.*/
	private static int frameCount;
	
	/**List of the program scenes.*/
	private static List scenes;
	
	/**The current screen.*/
	private static Screen currentScene;
	
	private static String scratchString;
	
	/**
	 * A 1920x1080 orthographic camera whose combined matrix is given to both spriteBatch and
	 * shapeRenderer during initialize.
	 */
	private static OrthographicCamera camera;
	
	/**Sprite batcher for all 2d sprite rendering.*/
	public static SpriteBatch spriteBatch;
	
	/**The shape renderer.*/
	public static ShapeRenderer shapeRenderer;
	
	/**Flag for active spritebatch.*/
	public static boolean batchActive;
	
	/**
	 * True between beginShapes and endBatches. Together with batchActive, it tells endBatches
	 * which renderer it has to end.
	 */
	private static boolean shapeActive;
	
	/**True if shape renderer is in fill mode. Otherwise, it will be in line mode.*/
	private static boolean shapeFilled;
	
	/**Elapsed real time in seconds since the engine initialized.*/
	public static float elapsedTime;
	
	private static float spareTime;
	
	/**How quickly time passes for updating.*/
	public static float timeScale = 1.0f;
	
	/**The duration of the previous frame.*/
	public static float deltaTime;
	
	/**Time that has collected for the fixed timestep.*/
	private static float accumulator;
	
	private static boolean paused;
	
	private static BoltObject backupSettings;
	
	/**Contains the engine settings.*/
	public static BoltObject settings;
	
	/**Persistent save data.*/
	private static BoltObject saveData = null;
	
	/**If true, save data will be persisted at the end of this frame.*/
	private static boolean saveDirty;
	
	/**Console-wide camera.*/
	public static RenderContext systemCamera;
	
	/**
	 * Maps camera ids to render contexts. getCamera fills in missing ids, and render prepares and
	 * flushes every entry, so anything registered here is drawn each frame.
	 */
	private static HashMap<Integer, RenderContext> cameras;
	
	/**The current list of objects being updated.*/
	public static EntityManager entities;
	/**Requests that the accumulated frame time be discarded on the next update.*/
	private static boolean timeResetRequested;
	
	/**
	 * Created lazily. Error events whose message equals an entry are logged and dropped without a
	 * dialog or shutdown.
	 */
	private static ArrayList<String> ignoredErrors;
	
	/**
	 * Indicates whether or not the engine has fully started.
	 */
	public static boolean ready;
	
	/**
	 * Initializes the engine. 
	 */
	public static void initialize()
	{
		// Replaces a null list with an empty one so the flag lookups below cannot throw on a null
		// list.
		if (args == null)
		{
			args = new ArrayList();
		}
		if (args.indexOf("-upath") != -1)
		{
			try
			{
				// Takes the token after -upath, so the arguments "-upath beta" give "beta/". If
				// -upath is the last argument, get throws, the problem is logged and updatePath
				// stays empty.
				updatePath = (String) args.get(args.indexOf("-upath") + 1) + "/";
			}
			catch (Exception ex)
			{
				Log.log(LogLevel.MAJOR, "Missing upath parameter.");
			}
		}
		elapsedTime = 0;
		accumulator = 0;
		
		ready = false;
		
		try
		{
			// Matches substrings of the lower-cased name in order, and the first match wins. If
			// the property is null, osFamily keeps its previous value.
			osName = System.getProperty("os.name");
			if (osName != null)
			{
				osName = osName.toLowerCase();
				if (osName.indexOf("win") != -1)
				{
					osFamily = OperatingSystem.WINDOWS;
				}
				else if (osName.indexOf("mac") != -1)
				{
					osFamily = OperatingSystem.MAC;
				}
				else if (osName.indexOf("nix") != -1 || osName.indexOf("nux") != -1)
				{
					osFamily = OperatingSystem.LINUX;
				}
				else
				{
					osFamily = OperatingSystem.UNKNOWN;
				}
			}

			// A backend assigned by the host before initialize is kept; only a missing one is
			// replaced with a desktop backend.
			if (backend == null)
			{
				backend = new DesktopPlatform();
			}
			
			// The first flag present wins, in the order major, minor, verbose. The level is set
			// before Log.init so it applies from the first message.
			if(args.indexOf("-logmajor") != -1)
			{
				Log.level = LogLevel.MAJOR;
			}
			else if(args.indexOf("-logminor") != -1)
			{
				Log.level = LogLevel.MINOR;
			}
			else if(args.indexOf("-logverbose") != -1)
			{
				Log.level = LogLevel.VERBOSE;
			}
			Log.init();
			
			Log.log(LogLevel.MAJOR, "Working directory: " + System.getProperty("user.dir"));
			Log.log(LogLevel.MAJOR, "Home directory: " + System.getProperty("user.home"));
			Log.log(LogLevel.MAJOR, "Java version: " + System.getProperty("java.version"));
			Log.log(LogLevel.MAJOR, "Platform: " + platform);
			Log.log(LogLevel.MAJOR, "OS Family: " + osFamily);
			Log.log(LogLevel.MAJOR, "OS Flavor: " + osName);

			if (platform == Platform.DESKTOP)
			{
				//Check to ensure that Java is up to date.
				try
				{
					String version = System.getProperty("java.version");
					//Keep only the part of the version string before the second dot.
					int dots = 0;
					int i = 0;
					// Stops at the second dot. "1.8.0_292" stops at index 3 and keeps "1.8",
					// giving 1.8. "17.0.2" keeps "17.0", and "11" has no dots, so the whole string
					// is kept.
					for(; i < version.length(); i++)
					{
						if(version.charAt(i) == '.')
						{
							dots++;
						}
						if(dots == 2)
						{
							break;
						}
					}
					
					javaVersion = Double.parseDouble(version.substring(0, i));
					// Returns early after the dialog, so none of the renderers, settings or
					// modules below are set up.
					if(javaVersion < minJavaVersion)
					{
						Log.log("Java is not up-to-date.");
						JOptionPane.showMessageDialog(null, 
								"Java is not up-to-date. Java " + minJavaVersion + 
								" is required to play this game.\n" +
								"Your version: " + version + "\n" + 
								"You can get the latest version of Java from www.java.com.", "Please update Java", JOptionPane.ERROR_MESSAGE);
						return;
					}
					
				}
				catch(Exception ex)
				{
					Log.log("Exception while getting Java version.");
					// Unparsable versions such as "9-ea" throw NumberFormatException and are
					// treated as the minimum, so startup goes on.
					javaVersion = minJavaVersion;
				}
			}
			else
			{
				javaVersion = minJavaVersion;
			}

			if (Log.logging || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MAJOR, "Initializing libgdx.");
			}

			
			// libGDX's SpriteBatch and ShapeRenderer need an existing GL context, so initialize
			// must run after the application has been created.
			camera = new OrthographicCamera(1920, 1080);
			spriteBatch = new SpriteBatch();
			spriteBatch.setProjectionMatrix(camera.combined);
			batchActive = false;
			
			shapeRenderer = new ShapeRenderer();
			shapeRenderer.setProjectionMatrix(camera.combined);
			shapeActive = false;
			shapeFilled = false;

			if (Log.logging || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MAJOR, "Initializing Bolt.");
			}



			if (Log.logging || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MINOR, "Initilizing Event module.");
			}
			Event.init2();

			if (Log.logging || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MINOR, "Initializing Asset module.");
			}

			Asset.init();

			if (Log.logging || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MAJOR, "Initializing PoolManager.");
			}


			ManagedTexture.initRegistry();


			if (Log.logging || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MAJOR, "Loading settings.");
			}
			Asset settingsAsset = null;
			// Tries external storage first. If that asset is missing or stale, it falls back to
			// the bundled dat/settings. If both fail, settings stays as it was (null on a first
			// run), and the verification below only logs.
			if (externalStorage)
			{
				settingsAsset = Asset.load("EXTERNAL::settings");
			}
			if (settingsAsset == null || settingsAsset.isStale())
			{
				if (Log.logging || platform == Platform.DESKTOP)
				{
					Log.log(LogLevel.MINOR, "Problem while loading settings.");
				}


				if (Log.logging || platform == Platform.DESKTOP)
				{
					Log.log(LogLevel.MINOR, "Loading settings from jar.");
				}

				settingsAsset = Asset.load("dat/settings");
				if (settingsAsset.isStale())
				{
					if (Log.logging || platform == Platform.DESKTOP)
					{
						Log.log(LogLevel.MAJOR, "Failed to load settings from jar.");
					}
				}
				else
				{
					// The first item of a settings asset is the settings object itself.
					settings = (BoltObject) settingsAsset.getItem(0);
				}
			}
			else 
			{
				settings = (BoltObject) settingsAsset.getItem(0);
				if (Log.logging || platform == Platform.DESKTOP)
				{
					Log.log(LogLevel.MINOR, "Settings loaded successfully.");
				}
			}

			Log.log(LogLevel.MAJOR, "Verifying settings.");
			if (settings == null)
			{
				Log.log(LogLevel.MAJOR, "Unable to verify null settings!");
			}
			else
			{
				int changed = 0;
				// A missing bolt_version leaves -1, so the upgrade always runs. A stored "2.0" is
				// below 2.1, so missing keys are added, existing values are kept and "2.1" is
				// stored. A stored "2.1" changes nothing.
				float version_ = -1;
				if (settings.hasProperty("bolt_version"))
				{
					version_ = Float.parseFloat((String) settings.getProperty("bolt_version"));
				}
				if (version_ < engineVersion)
				{
					if (!settings.hasProperty("fullscreen"))
					{
						settings.setProperty("fullscreen", "True");
					}
					if (!settings.hasProperty("window_size"))
					{
						settings.setProperty("window_size", "medium");
					}
					if (!settings.hasProperty("music_volume"))
					{
						settings.setProperty("music_volume", "1.0");
					}
					if (!settings.hasProperty("sfx_volume"))
					{
						settings.setProperty("sfx_volume", "1.0");
					}
					if (!settings.hasProperty("master_volume"))
					{
						settings.setProperty("master_volume", "1.0");
					}
					if (!settings.hasProperty("particle_amount"))
					{
						settings.setProperty("particle_amount", "high");
					}
					if (!settings.hasProperty("achievement_toasts"))
					{
						settings.setProperty("achievement_toasts", "True");
					}
					settings.setProperty("bolt_version", engineVersion + "");

					changed = 1;
				}
				if (DataFile.resolver != null)
				{
					DataFile.resolver.refresh();
				}
				// Upgraded settings are written only when external storage is in use, so the
				// bundled copy is never rewritten.
				if (changed == 1 && externalStorage)
				{
					DataFile.save("settings.dat", settings);
				}
				if (DataFile.resolver != null)
				{
					Log.log(LogLevel.MAJOR, "Game version: " + DataFile.resolver.version);
					
					// checkForUpdates catches most failures itself. This catch logs exceptions
					// thrown before its inner handlers, such as from the dirty-marker check, so
					// startup continues.
					if (updatesEnabled)
					{
						try
						{
							checkForUpdates();
						}
						catch (Exception ex)
						{
							StringWriter stringWriter = new StringWriter();
							ex.printStackTrace(new PrintWriter(stringWriter));

							Log.log(LogLevel.MAJOR, "Exception while checking for updates:");
							Log.log(LogLevel.MAJOR, stringWriter.toString());
						}
					}
				}
			}

			if (Log.logging || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MAJOR, "Initializing Display module.");
			}
			// The map is created only here, so setCamera and getCamera must not be called before
			// initialize. The context registered next uses id 9999.
			cameras = new HashMap<Integer, RenderContext>();
			setCamera(9999, new RenderContext("sys_cam", 1920, 1080));
			DisplayManager.init();




			if (Log.logging || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MAJOR, "Initializing Sound module.");
			}
			SoundInstance.init();




			if (Log.logging || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MAJOR, "Initializing Input module.");
			}
			EventFocus.setup();




			if (Log.logging || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MAJOR, "Initializing Collision module.");
			}
			SceneNode.clearCollisionState();

			if (Log.logging || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MAJOR, "Initializing Core.");
			}

			// Each step from here on is skipped if anything above throws, because the surrounding
			// catch only logs.
			saveDirty = false;
			scenes = new ArrayList();
			running = false;
			frameCount = 0;
			timeResetRequested = false;

			paused = false;	
		}
		catch (Exception ex)
		{
			// Catching both Exception and Error logs any startup failure to the log and to stderr
			// instead of letting it escape initialize. The engine is then left partly initialized.
			StringWriter stringWriter = new StringWriter();
			ex.printStackTrace(new PrintWriter(stringWriter));
			Log.log(LogLevel.MAJOR, "Critical exception while initializing Core:");
			Log.log(LogLevel.MAJOR, stringWriter.toString());
			
			System.err.println("Critical exception while initializing Core:");
			System.err.println(stringWriter.toString());
		}
		catch (Error ex)
		{
			StringWriter stringWriter = new StringWriter();
			ex.printStackTrace(new PrintWriter(stringWriter));
			Log.log(LogLevel.MAJOR, "Critical error while initializing Core:");
			Log.log(LogLevel.MAJOR, stringWriter.toString());
			
			System.err.println("Critical error while initializing Core:");
			System.err.println(stringWriter.toString());
		}
	}
	
	/**
	 * Ignores null. Id 0 also becomes the system camera, and an existing context with the same id
	 * is replaced.
	 */
	public static void setCamera(int id, RenderContext context)
	{
		if(context == null)
		{
			return;
		}
		if(id == 0)
		{
			systemCamera = context;
		}
		cameras.put(id, context);
	}
	
	public static RenderContext getCamera(int id)
	{
		// A missing id gets a new context that copies the system camera's name and size. The
		// context is stored, so later calls return the same object; this path needs systemCamera
		// to be set.
		RenderContext context = (RenderContext) cameras.get(id);
		if(context != null)
		{
			return context;
		}
		else
		{
			context = new RenderContext(systemCamera.name, systemCamera.getWidth(), systemCamera.getHeight());
			setCamera(id, context);
			return context;
		}
		
	}
	
	private static void placeholder()
	{
		
	}
	

	/**
	 * Asks DisplayManager to choose a resolution and SoundInstance to load its settings.
	 */
	private static void pauseModules()
	{
		DisplayManager.chooseResolution();
		SoundInstance.loadSettings();
	}
	
	/**
	 * Runs the same steps as the verification block in initialize: fill in defaults for older
	 * settings, refresh the resolver, save if changed, log the game version and possibly check for
	 * updates.
	 */
	private static void verifySettings()
	{
		Log.log(LogLevel.MAJOR, "Verifying settings.");
		if (settings == null)
		{
			Log.log(LogLevel.MAJOR, "Unable to verify null settings!");
		}
		else
		{
			int changed = 0;
			float version_ = -1;
			if (settings.hasProperty("bolt_version"))
			{
				version_ = Float.parseFloat((String) settings.getProperty("bolt_version"));
			}
			if (version_ < engineVersion)
			{
				if (!settings.hasProperty("fullscreen"))
				{
					settings.setProperty("fullscreen", "True");
				}
				if (!settings.hasProperty("window_size"))
				{
					settings.setProperty("window_size", "medium");
				}
				if (!settings.hasProperty("music_volume"))
				{
					settings.setProperty("music_volume", "1.0");
				}
				if (!settings.hasProperty("sfx_volume"))
				{
					settings.setProperty("sfx_volume", "1.0");
				}
				if (!settings.hasProperty("master_volume"))
				{
					settings.setProperty("master_volume", "1.0");
				}
				if (!settings.hasProperty("particle_amount"))
				{
					settings.setProperty("particle_amount", "high");
				}
				if (!settings.hasProperty("achievement_toasts"))
				{
					settings.setProperty("achievement_toasts", "True");
				}
				settings.setProperty("bolt_version", engineVersion + "");

				changed = 1;
			}
			if (DataFile.resolver != null)
			{
				DataFile.resolver.refresh();
			}
			if (changed == 1 && externalStorage)
			{
				DataFile.save("settings.dat", settings);
			}
			if (DataFile.resolver != null)
			{
				Log.log(LogLevel.MAJOR, "Game version: " + DataFile.resolver.version);
				
				if (updatesEnabled)
				{
					try
					{
						checkForUpdates();
					}
					catch (Exception ex)
					{
						StringWriter stringWriter = new StringWriter();
						ex.printStackTrace(new PrintWriter(stringWriter));

						Log.log(LogLevel.MAJOR, "Exception while checking for updates:");
						Log.log(LogLevel.MAJOR, stringWriter.toString());
					}
				}
			}
		}
	}
	
	/**
	 * Checks the server for an update. If one is found, writes the update config, launches the updater and
	 * shuts the engine down.
	 */
	public static void checkForUpdates()
	{
		// Android never checks. After that, the check is skipped while updates are disabled or the
		// check is deferred.
		if (Core.platform == Platform.ANDROID)
		{
			return;
		}
		if (!updatesEnabled)
		{
			Log.log(LogLevel.MINOR, "Updates not enabled.");
			return;
		}
		if (updateDeferred)
		{
			Log.log(LogLevel.MINOR, "Update check deferred.");
			return;
		}

		try
		{
			// Reset on every call, so the flag reflects only the latest check.
			updateAvailable = false;
			Log.log(LogLevel.MAJOR, "Checking for updates.");
			// The marker holds the version that was running when the updater was launched. If the
			// game starts again at that same version, the patch did not apply, so the update is
			// treated as failed instead of being retried.
			if (settings.hasProperty("dirty_update_version"))
			{
				float tmpVersion = Float.parseFloat((String) settings.getProperty("dirty_update_version"));
				if (tmpVersion == DataFile.resolver.version)
				{
					Log.log(LogLevel.MAJOR, "Dirty update detected.");
					updateFailed = true;
					dirtyUpdate = true;
					handleFailedUpdate();
					return;
				}
			}

			String un = "";
			String pw = "";
			try
			{
				// The download address comes from Event.decrypt applied to two stored strings. The
				// downloaded data file's first item supplies the un and pw proxy credentials.
				String updateDataUrl = "0m7yAFOEWQd/RfFM7dWwBfsttJNNZ3pX+tDIJyBspzs0J83RRDPXZWnRDD0XkARV";
				updateDataUrl = Event.decrypt(updateDataUrl, (new StringBuilder("8jOS/lqVas2QyCOT1H3pnzm5/gjFOohJmQgaN47OSGmN")).reverse().toString());
				String updateDataPrefix = "etadpu";
				File updateData = ErrorInfo.downloadTempFile(updateDataUrl, updateDataPrefix, ".dat", DownloadMode.SYNCHRONOUS).getFile();
				// Asset paths are given without an extension, so the temporary file's extension is
				// stripped. A stale asset is only logged, and any failure in the lines that follow
				// leaves through the catch below.
				Asset updateDataAsset = Asset.load("ABSOLUTE::" + DataFile.stripExtension(updateData.getAbsolutePath()));
				if (updateDataAsset.isStale())
				{
					Log.log("Unable to load file at " + updateData.getAbsolutePath());
				}

				BoltObject updateCreds = (BoltObject) updateDataAsset.getItem(0);
				un = (String) updateCreds.getProperty("un");
				pw = (String) updateCreds.getProperty("pw");
			}
			catch (Exception ex)
			{
				StringWriter stringWriter = new StringWriter();
				ex.printStackTrace(new PrintWriter(stringWriter));

				Log.log(LogLevel.MAJOR, "Exception while getting update data:");
				Log.log(LogLevel.MAJOR, stringWriter.toString());
				// Every exit path resets the JVM-wide default Authenticator to null, so the proxy
				// credentials apply only while this check runs.
				Authenticator.setDefault(null);
				return;
			}
			ProxyAuthenticator proxyAuth = new ProxyAuthenticator();
			proxyAuth.setCredentials(un, pw);
			// Authenticator.setDefault is process-wide, so every HTTP connection made while it is
			// set can use these credentials.
			Authenticator.setDefault(proxyAuth);
			
			
			File versionFile;
			try
			{
				Log.log(LogLevel.MINOR, "Attempting to retrieve info from server.");

				// As read below, version.txt holds the newest version first, then a list of
				// versions. Patching starts after the entry that equals the local version.
				versionFile = ErrorInfo.downloadTempFile(ObjectResolver.baseUrl + updatePath + "version.txt", "version", ".txt", DownloadMode.SYNCHRONOUS).getFile();
			}
			catch (Exception ex)
			{
				StringWriter stringWriter = new StringWriter();
				ex.printStackTrace(new PrintWriter(stringWriter));

				Log.log(LogLevel.MAJOR, "Exception while checking update version:");
				Log.log(LogLevel.MAJOR, stringWriter.toString());
				Authenticator.setDefault(null);
				return;
			}
			if (versionFile == null)
			{
				Log.log(LogLevel.MAJOR, "Unable to retrieve update version from server.");
				Authenticator.setDefault(null);
				return;
			}
			else
			{
				try
				{
					Scanner in = new Scanner(versionFile);
					//Check and make sure updater is running the latest and greatest
					//But only if we haven't deferred the update
					boolean deferred = deferUpdate || updaterPending;
					if (!deferred)
					{
						Log.log(LogLevel.MINOR, "Retrieving md5.");
						
						boolean updaterNeedsUpdating = false;
						
						String localMd5 = "";
						// The updater is looked up relative to the working directory. If it is
						// missing, it is replaced without fetching the checksum.
						File localUpdater = new File("updater.jar");
						if (!localUpdater.exists())
						{
							updaterNeedsUpdating = true;
						}
						else
						{
							localMd5 = FileUtil.fileMd5("updater.jar");
						}
						Log.log(LogLevel.MINOR, "md5sum: " + localMd5);
						
						if (!updaterNeedsUpdating)
						{
							File updaterMd5File = ErrorInfo.downloadTempFile(ObjectResolver.baseUrl + updatePath + "updater_md5.txt", 
									"updater_md5", ".txt", DownloadMode.SYNCHRONOUS).getFile();
							if (updaterMd5File != null)
							{
								try
								{
									Scanner md5Scanner = new Scanner(updaterMd5File);
									String md5Sum = md5Scanner.next();
									md5Scanner.close();
									updaterMd5File.delete();
									// Compares the first token of the server's checksum file with
									// the local jar's md5. Any difference, or a failed download,
									// marks the updater for replacement.
									if (!md5Sum.equals(localMd5))
									{
										updaterNeedsUpdating = true;
									}
								}
								catch (Exception ex)
								{
									Log.log(LogLevel.MAJOR, "Problem encountered while getting md5 from server.");
									Log.log(LogLevel.MAJOR, ErrorInfo.stackTraceOf(ex));
								}
							}
							else //assume updater needs updating if there's a problem with md5
							{
								updaterNeedsUpdating = true;
							}
						}
						
						if (updaterNeedsUpdating)
						{
							// The new updater downloads asynchronously, and the check returns
							// without reading versions. handleEvent reruns the check when the
							// download of updater.jar completes, and updaterPending then skips
							// this branch.
							updaterPending = true;
							Log.log(LogLevel.MAJOR, "Updater requires updating.");
							if (localUpdater.exists())
							{
								localUpdater.delete();
							}
							DownloadThread downloadThread = ErrorInfo.downloadFile(ObjectResolver.baseUrl + updatePath + "updater.jar", 
									"updater.jar", DownloadMode.ASYNCHRONOUS);
							Log.log(LogLevel.MAJOR, "Downloading updater.");
							downloadThread.start();
							in.close();
							Authenticator.setDefault(null);
							return;
						}
					}
					Log.log(LogLevel.MINOR, "Parsing version info.");
					// Local 1.1 against remote 1.3 means an update. With "1.3 1.0 1.1 1.2 1.3",
					// the scan below stops after 1.1, and 1.2 and 1.3 become patch_0 and patch_1.
					float remoteVersion = in.nextFloat();
					Log.log(LogLevel.MINOR, "Update version: " + remoteVersion);
					if (DataFile.resolver.version < remoteVersion)
					{
						updateAvailable = true;
						Log.log(LogLevel.MAJOR, "Update detected.");
						
						// A deferred update only raises updateAvailable and downloads nothing
						// more.
						if (deferUpdate)
						{
							
							Log.log(LogLevel.MAJOR, "Deferring update.");
							in.close();
							Authenticator.setDefault(null);
							return;
						}
						
						boolean versionFound = false;
						while (in.hasNext())
						{
							float currentVersion = in.nextFloat();
							// Exact float equality. If the local version is not in the list, there
							// is no patch chain to apply and the update fails.
							if (currentVersion == DataFile.resolver.version)
							{
								versionFound = true;
								break;
							}
						}
						if (!versionFound)
						{
							in.close();
							Log.log(LogLevel.MAJOR, "Failed to find update version.");
							updateFailed = true;
							Authenticator.setDefault(null);
							return;
						}
						
						//Make sure Bolt is actually being run from a jar file
						File bolt;
						try
						{
							// Running from class folders rather than a jar stops the check. The
							// jar path becomes the updater's target.
							bolt = new File(Core.class.getProtectionDomain().getCodeSource().getLocation().toURI());
							if (bolt.getAbsolutePath().indexOf(".jar") == -1)
							{
								Log.log(LogLevel.MAJOR, "Not running JAR. Detected path: " + bolt.getAbsolutePath());
								in.close();
								Authenticator.setDefault(null);
								return;
							}
						}
						catch (SecurityException ex)
						{
							Log.log(LogLevel.MAJOR, "Encountered security exception while attempting to find location of the game JAR:");
							StringWriter stringWriter = new StringWriter();
							ex.printStackTrace(new PrintWriter(stringWriter));
							Log.log(LogLevel.MAJOR, stringWriter.toString());
							Log.log(LogLevel.MAJOR, "Attempting to locate the game JAR through other means.");
							// Fallback jar location: the working directory plus the display title
							// plus ".jar". It must exist, or the update fails.
							String boltPath = (new File(".")).getAbsolutePath() + "/" + DisplayManager.getTitle() + ".jar";
							bolt = new File(boltPath);
							if (!bolt.exists())
							{
								Log.log("Unable to locate JAR at " + bolt.getAbsolutePath() + ".");
								updateFailed = true;
								Authenticator.setDefault(null);
								return;
							}
						}
						Log.log(LogLevel.MAJOR, "Making update config file.");
						// The config carries game_id, the optional update_extra_path, the escaped
						// target jar path and patch_0, patch_1 and so on, one per remaining
						// version in order.
						BoltObject updateConfig = new BoltObject("update_config");
						updateConfig.setProperty("game_id", gameId);
						if (updatePath.length() > 0)
						{
							updateConfig.setProperty("update_extra_path", updatePath);
						}
						updateConfig.setProperty("target", DataFile.escape(bolt.getAbsolutePath()));
						int patch = 0;
						while (in.hasNext())
						{
							float patchVersion = in.nextFloat();
							updateConfig.setProperty("patch_" + patch, String.valueOf(patchVersion));
							patch++;
						}
						DataFile.save("update_config.dat", updateConfig);
						Log.log(LogLevel.MAJOR, "Finished writing update config file.");
						try
						{
							//Mark the update as dirty, launch the updater and exit.
							settings.setProperty("dirty_update_version", Float.valueOf(DataFile.resolver.version));
							DataFile.save("settings.dat", settings);
							
							Log.log(LogLevel.MAJOR, "Attempting to run updater.");
							// The updater runs as a separate Java process, and the engine then
							// exits. An IOException from exec is caught by the outer handler and
							// marks the update as failed.
							Runtime.getRuntime().exec(new String[]{"java", "-jar", "updater.jar"});
							shutdown();
						}
						catch (SecurityException ex)
						{
							Log.log(LogLevel.MAJOR, "Encountered security exception:");
							StringWriter stringWriter = new StringWriter();
							ex.printStackTrace(new PrintWriter(stringWriter));
							Log.log(LogLevel.MAJOR, stringWriter.toString());
							updateFailed = true;
							Authenticator.setDefault(null);
							return;
						}
					}
					else if (settings.hasProperty("dirty_update_version"))
					{
						// Reaching the current version clears a leftover dirty marker.
						settings.removeProperty("dirty_update_version");
						DataFile.save("settings.dat", settings);
					}
					in.close();
				}
				catch (Exception ex)
				{
					StringWriter stringWriter = new StringWriter();
					ex.printStackTrace(new PrintWriter(stringWriter));
					Log.log(LogLevel.MAJOR, "Exception while updating:");
					Log.log(LogLevel.MAJOR, stringWriter.toString());
					updateFailed = true;
					Authenticator.setDefault(null);
					return;
				}
			}
			if (versionFile != null)
			{
				// The version file is deleted only on paths that reach this point.
				versionFile.delete();
			}
		}
		catch (Error ex)
		{
			StringWriter stringWriter = new StringWriter();
			ex.printStackTrace(new PrintWriter(stringWriter));
			Log.log(LogLevel.MAJOR, "Error while checking for updates:");
			Log.log(LogLevel.MAJOR, stringWriter.toString());
			updateFailed = true;
			Authenticator.setDefault(null);
			return;
		}
		Authenticator.setDefault(null);
	}
	
	private static void handleFailedUpdate()
	{
		// Removes the dirty marker, saves the settings and dispatches an "update_fail" error
		// event. Neither flag is cleared here.
		if (updateFailed || dirtyUpdate)
		{
			settings.removeProperty("dirty_update_version");
			DataFile.save("settings.dat", settings);
			Event.dispatch(new Event(null, EventType.ERROR, "update_fail"));
		}
	}
	
	/**
	 * Loads lazily on first use. reloadSaveData clears the cache to force a fresh load.
	 */
	private static BoltObject getSaveData()
	{
		if (saveData == null)
		{
			loadSaveData();
		}
		return saveData;
	}
	
	private static void reloadSaveData()
	{
		saveData = null;
		loadSaveData();
	}
	
	private static void loadSaveData()
	{
		boolean saveStale = false;
		// Tries the external save first. On failure, it unloads "save" and uses the bundled
		// dat/save. If that fails too, an empty save_data object is used.
		Asset saveDataAsset = Asset.load("EXTERNAL::save");
		if (saveDataAsset.isStale())
		{
			Asset.unload("save");
			saveDataAsset = Asset.load("dat/save");
			saveStale = true;
			if (saveDataAsset.isStale())
			{
				System.err.println("Couldn't load save data!");
				saveData = new BoltObject("save_data");
			}
		}
		// Skipped when the empty fallback object was already assigned above.
		if (saveData == null)
		{
			saveData = (BoltObject) saveDataAsset.getItem(0);
		}
		if (DataFile.resolver != null)
		{
			// Data the resolver rejects is still kept, but it is marked for rewriting just like a
			// fallback load.
			if (!DataFile.resolver.validate(saveData))
			{
				saveStale = true;
			}
		}
		if (saveStale) 
		{
			if (saveData == null)
			{
				System.err.println("Can't save save data when save data wasn't loaded!");
			}
			else
			{
				// Stale or fallback data is written to save.dat by update at the end of the next
				// running frame.
				saveDirty = true;
			}
		}
	}
	
	/**
	 * Requests a write of save.dat at the end of the next running frame. Without loaded data, it
	 * only prints to stderr.
	 */
	private static void markSaveDirty()
	{
		if (saveData == null)
		{
			System.err.println("Can't save save data when save data wasn't loaded!");
		}
		else
		{
			saveDirty = true;
		}
	}
	
	public static void startEngine()
	{
		if (Log.logging || platform == Platform.DESKTOP)
		{
			Log.log(LogLevel.MAJOR, "Engine started.");
		}

		// Until this is set, update skips simulation and render draws nothing.
		running = true;
	}
	
	public static void shutdown()
	{
		if (Log.logging || platform == Platform.DESKTOP)
		{
			Log.log(LogLevel.MAJOR, "Engine shut down.");
		}
		// The log is closed before the libGDX exit request, and that exit takes effect after the
		// current frame.
		Log.close();
		running = false;
		Gdx.app.exit();
	}
		
	public static void addIgnoredError(String error)
	{
		if(ignoredErrors == null)
		{
			ignoredErrors = new ArrayList<String>();
		}
		// Duplicates are not added. Entries are matched by equals against the error event's
		// message.
		if(!ignoredErrors.contains(error))
		{
			ignoredErrors.add(error);
		}
	}
	
	public static void removeIgnoredError(String error)
	{
		if(ignoredErrors == null)
		{
			ignoredErrors = new ArrayList<String>();
		}
		// Removing an absent entry does nothing.
		ignoredErrors.remove(error);
	}
	
	/**
	 * Handles a system event.
	 * @param _event 
	 */
	public static void handleEvent(Event _event)
	{	
		if(_event.type == EventType.ERROR)
		{
			// For error events, the message is the error code and the data must be an ErrorInfo.
			final Event tEvent = (Event) _event;
			String error = (String) _event.message;
			final ErrorInfo data = (ErrorInfo) tEvent.data;
			// Ignored codes return before any dialog, logging of details or shutdown.
			if(ignoredErrors != null)
			{
				for(String ignoredError : ignoredErrors)
				{
					if(error.equals(ignoredError))
					{
						Log.log(LogLevel.MAJOR, "Ignoring error: " + ignoredError);
						return;
					}
				}
			}
			
			String errorMessage = data.getMessage();
			// When the ErrorInfo message just repeats the code, the dialog shows "General
			// exception" instead.
			if(errorMessage.equals(error))
			{
				errorMessage = "General exception";
			}
			
			if(data.getSeverity() != Severity.WARNING)
			{
				//Revert to windowed mode if not already.
				if(Core.platform == Platform.DESKTOP)
				{
					// Errors whose tag contains "display" leave the display mode alone. Others
					// drop a fullscreen game to a 640x480 window before the dialog.
					if(DisplayManager.isFullscreen() && data.getTag().indexOf("display") == -1)
					{
						DisplayManager.setDisplayMode(640, 480, false);
					}

					// The message dialog is modal, so shutdown waits until the player dismisses
					// it.
					JOptionPane.showMessageDialog(null, "The game has encountered a problem and needs to shut down.\n" +
							"Reason:\n" + errorMessage + "\nPlease send the log file at " + Log.getLogPath() + " to bugs@game-studio.example.\n\n" +
							"Sorry for the inconvenience!", "Error", JOptionPane.ERROR_MESSAGE);
				}

				if(Log.logging || Core.platform == Platform.DESKTOP)
				{
					Log.log("Error: " + error + "\r\nError data follows.\r\n" + errorMessage);
				}

				if(data.getDetails().size() > 0)
				{
					Log.log(LogLevel.MAJOR, "Details:");
					for(String detail : (ArrayList<String>) data.getDetails())
					{
						Log.log(LogLevel.MAJOR, detail);
					}
				}

				// Every non-warning error shuts the engine down, except "file_write_fail" on
				// Android, which is only logged.
				if(Core.platform != Platform.ANDROID || !error.equals("file_write_fail"))
				{
					if(Log.logging || Core.platform == Platform.DESKTOP)
					{
						Log.log(LogLevel.MAJOR, "The game has crashed unexpectedly. Please send this log file to bugs@game-studio.example.");
					}
					System.err.println("The game has crashed unexpectedly.");
					System.err.println("Error code: " + error);
					//Poll logger until it's done with everything.
					while(Log.isWriting())
					{
						try
						{
							Thread.sleep(50);
						}
						catch(InterruptedException ex)
						{
							break;
						}
					}

					shutdown();
				}
			}
			else
			{
				// Warnings are logged with their details and flagged on stderr, but the engine
				// keeps running.
				Log.log(LogLevel.MAJOR, "Warning: " + error + "\r\nWarning data follows.\r\n" + errorMessage);
				if(data.getDetails().size() > 0)
				{
					Log.log(LogLevel.MAJOR, "Details:");
					for(String detail : (ArrayList<String>) data.getDetails())
					{
						Log.log(LogLevel.MAJOR, detail);
					}
				}
				System.err.println("///////////////////");
				System.err.println("//WARNING LOGGED!//");
				System.err.println("///////////////////");
			}
		}
		else if(_event.type == EventType.NETWORK)
		{
			if(_event.message.equals("update"))
			{
				// A dirty update is not retried. If the check starts an updater download,
				// updaterPending becomes true and the waiting dialog below is built.
				if(!dirtyUpdate)
				{
					checkForUpdates();
				}
				if(updaterPending)
				{
					if(_event.source != null && _event.source instanceof DrawableObject)
					{
						// The drawable that sent the event is removed from the current scene's
						// entities before the dialog appears.
						entities.remove((DrawableObject) _event.source);
					}

					DrawableObject updateDialog = DrawableObject.obtain("update_dialog");

					DrawableObject bg = DrawableObject.obtain("bg");
					// A one-pixel graphic scaled to 1920x1080, placed at depth -1 inside the
					// dialog and tinted black at 75% alpha, covers the screen behind the text.
					bg.graphics.setAsset(Asset.load("gfx/pixel"));
					bg.location.set(0, 0, -1);
					bg.scale.set(1920, 1080);
					bg.color.setRgba(0, 0, 0, 0.75f);
					updateDialog.addEmbedded(bg);

						

					//Text Label
					TextWidget text = new TextWidget("text", Asset.load("fnt/default_ui"));
					text.obtainInstance("Getting ready...");
					updateDialog.addEmbedded(text);

					//Loading animation
					DrawableObject loading = DrawableObject.obtain("loading");
					loading.graphics.setAsset(Asset.load("gfx/ui/loading"));
					loading.location.set(0, 150);
					updateDialog.addEmbedded(loading);

					// The very large depth places the dialog in front of the scene's other
					// entities. The flush that follows adds it at once.
					updateDialog.location.set(0, 0, 100000000);

					entities.add(updateDialog);
					entities.flush();
				}
				
				handleFailedUpdate();
				_event.stopPropagation();
			}
			else if(_event.message.equals("download_complete"))
			{
				// For a completed download, the event data is the DownloadThread. Only a finished
				// updater.jar triggers a second check, which now skips the updater test and
				// compares versions.
				DownloadThread d = (DownloadThread)_event.data;
				File file = d.getFile();
				if(file != null)
				{
					//Update updater.
					if (file.getName().equals("updater.jar"))
					{
						//Redo the update check to ensure that everything is set fine.
						
						checkForUpdates();
						handleFailedUpdate();
						
						_event.stopPropagation();
					}
				}
			}
		}
		else if(_event.type == EventType.SYSTEM)
		{
			if(_event.message.equals("show_mouse"))
			{
				DisplayManager.hideCursor();
				
				_event.stopPropagation();
			}
			else if(_event.message.equals("hide_mouse"))
			{
				DisplayManager.showCursor();
				
				_event.stopPropagation();
			}
		}
	}
	
	/**
	 * Applies the same error handling as the error branch of handleEvent, to an error event passed
	 * in directly.
	 */
	private static void handleCrash(Event _event)
	{
		Event tEvent = (Event) _event;
		String error = (String) _event.message;
		final ErrorInfo data = (ErrorInfo) tEvent.data;
		if(ignoredErrors != null)
		{
			for(String ignoredError : ignoredErrors)
			{
				if(error.equals(ignoredError))
				{
					Log.log(LogLevel.MAJOR, "Ignoring error: " + ignoredError);
					return;
				}
			}
		}

		String errorMessage = data.getMessage();
		if(errorMessage.equals(error))
		{
			errorMessage = "General exception";
		}
		
		if(data.getSeverity() != Severity.WARNING)
		{
			//Revert to windowed mode if not already.
			if(Core.platform == Platform.DESKTOP)
			{
				if(DisplayManager.isFullscreen() && data.getTag().indexOf("display") == -1)
				{
					DisplayManager.setDisplayMode(640, 480, false);
				}
				
				JOptionPane.showMessageDialog(null, "The game has encountered a problem and needs to shut down.\n" +
						"Reason:\n" + errorMessage + "\nPlease send the log file at " + Log.getLogPath() + " to bugs@game-studio.example.\n\n" +
						"Sorry for the inconvenience!", "Error", JOptionPane.ERROR_MESSAGE);
			}
			
			if(Log.logging || Core.platform == Platform.DESKTOP)
			{
				Log.log("Error: " + error + "\r\nError data follows.\r\n" + errorMessage);
			}
			
			if(data.getDetails().size() > 0)
			{
				Log.log(LogLevel.MAJOR, "Details:");
				for(String detail : (ArrayList<String>) data.getDetails())
				{
					Log.log(LogLevel.MAJOR, detail);
				}
			}
			
			if(Core.platform != Platform.ANDROID || !error.equals("file_write_fail"))
			{
				if(Log.logging || Core.platform == Platform.DESKTOP)
				{
					Log.log(LogLevel.MAJOR, "The game has crashed unexpectedly. Please send this log file to bugs@game-studio.example.");
				}
				System.err.println("The game has crashed unexpectedly.");
				System.err.println("Error code: " + error);
				//Poll logger until it's done with everything.
				while(Log.isWriting())
				{
					try
					{
						Thread.sleep(50);
					}
					catch(InterruptedException ex)
					{
						break;
					}
				}
				
				shutdown();
			}
		}
		else
		{
			Log.log(LogLevel.MAJOR, "Warning: " + error + "\r\nWarning data follows.\r\n" + errorMessage);
			if(data.getDetails().size() > 0)
			{
				Log.log(LogLevel.MAJOR, "Details:");
				for(String detail : (ArrayList<String>) data.getDetails())
				{
					Log.log(LogLevel.MAJOR, detail);
				}
			}
			System.err.println("///////////////////");
			System.err.println("//WARNING LOGGED!//");
			System.err.println("///////////////////");
		}
	}
	
	
	/**
	 * Stops the engine, pausing all objects.
	 */
	public static void stop()
	{
		// Pauses simulation and rendering. Input, sound volumes and listener sorting still run in
		// update.
		running = false;
	}
	
	
	/**
	 * Starts (or restarts) the engine, resuming all objects.
	 */
	public static void resume()
	{
		running = true;
		if (Core.platform == Platform.ANDROID)
		{
			// Textures are reloaded on Android because the GL context can be lost while the app is
			// in the background.
			Asset.reloadTextures();
		}
	}
	
	/**
	 * Ends and reopens an open sprite batch, which submits the sprites drawn so far. It does
	 * nothing when no sprite batch is open.
	 */
	public static void flushBatches()
	{
		if (batchActive)
		{
			endBatches();
			beginBatch();
		}
	}
	
	public static void beginBatch()
	{
		if (batchActive)
		{
			return;
		}
		// Closes any open shape renderer and the room before reopening the room around the sprite
		// batch. currentScene must not be null.
		endBatches();
		ManagedTexture room = currentScene.getRoom();
		if (room != null)
		{
			room.begin();
		}
		spriteBatch.begin();
		batchActive = true;
	}
	
	public static void beginShapes(boolean filled)
	{
		// Staying in the same fill mode is a no-op. Switching between filled and line ends the
		// renderer and begins it again with the other type.
		if (shapeActive && shapeFilled == filled)
		{
			return;
		}
		endBatches();
		shapeFilled = filled;
		ManagedTexture room = currentScene.getRoom();
		if (room != null)
		{
			room.begin();
		}
		if (shapeFilled)
		{
			shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		}
		else
		{
			shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
		}
		shapeActive = true;
	}
	
	/**
	 * Ends the sprite and shape rendering inside a room.
	 */
	public static void endBatches()
	{
		if (batchActive)
		{
			spriteBatch.end();
			batchActive = false;
		}
		if (shapeActive)
		{
			shapeRenderer.end();
			shapeActive = false;
		}
		// The room is ended on every call, even when neither renderer was open.
		ManagedTexture room = currentScene.getRoom();
		if (room != null)
		{
			room.end();
		}
	}
	
	/**
	 * Requests that the accumulated frame time be discarded on the next update.
	 */
	public static void requestTimeReset()
	{
		timeResetRequested = true;
	}
	
	/**
	 * Advances the engine by one frame.
	 *
	 */
	public static void update()
	{
		deltaTime = Gdx.graphics.getDeltaTime();

		accumulator += deltaTime;
		
		// A reset also zeroes this frame's delta, so elapsed time, sound volumes and the
		// simulation all skip the time that passed.
		if (timeResetRequested)
		{
			timeResetRequested = false;
			deltaTime = 0;
			accumulator = 0;
			deltaTime = 0;
		}

		elapsedTime += deltaTime;

		// Input, sound volumes and listener order are updated even while the engine is stopped.
		EventFocus.update();
		SoundInstance.updateVolumes(deltaTime);

		Event.sortListeners();

		if (!running)
		{
			return;
		}
		
		try
		{
			final float maxTimestep = (1f / 60f);
			float timestep = maxTimestep;
			// The fixed step is 1/60 s, scaled by timeScale. At a scale of 0.5, one 1/60 s frame
			// gives an accumulator of 1/120 and one step of 1/120 s, so the scene runs at half
			// speed.
			if (timeScale != 1)
			{
				timestep = maxTimestep * timeScale;
				accumulator *= timeScale;
			}
			
			//Discard the accumulated time after a long stall.
			if (accumulator >= 10)
			{
				// After a stall of ten or more scaled seconds, the backlog is dropped instead of
				// being replayed in many steps.
				accumulator = 0;
			}
			
			// Each step advances the scene, then the system camera if it is enabled, then resolves
			// collisions and announces the end of the collision phase, in that order.
			while (accumulator >= timestep)
			{
				if (currentScene != null)
				{
					currentScene.step(timestep);
				}
				if (systemCamera.stepEnabled)
				{
					systemCamera.step(timestep);
				}
				SceneNode.updateCollisions();
				Event.dispatch(new Event(null, EventType.SYSTEM, "collision_phase_end"));
				accumulator -= timestep;
			}

			systemCamera.refresh();

			if (saveDirty)
			{
				// A failed save keeps saveDirty set, so the write is retried every running frame
				// until DataFile.save reports success.
				saveDirty = !DataFile.save("save.dat", saveData);
			}
		}
		catch (Exception ex)
		{
			StringWriter stringWriter = new StringWriter();
			ex.printStackTrace(new PrintWriter(stringWriter));

			// Simulation exceptions become "logic_fail" error events carrying the stack trace,
			// instead of propagating to the host loop.
			ErrorInfo logicInfo = ErrorInfo.forTag("logic_fail");
			logicInfo.addDetail(stringWriter.toString());
			Event.dispatch(new Event(null, EventType.ERROR, "logic_fail", logicInfo));
		}
		
		// frameCount advances only in render. When render runs once per update, one queued asset
		// is loaded every sixth frame.
		if (frameCount % 6 == 0)
		{
			Asset.loadNextQueued();
		}
	}
	
	/**
	 * Renders the current scene.
	 */
	public static void render()
	{
		if (!running)
		{
			return;
		}

		frameCount++;
		
		try
		{
			if (currentScene != null)
			{
				//Render each camera.
				Collection<RenderContext> cams = cameras.values();
				// Every camera is prepared before the scene's removeAllChildren call, and every
				// camera's batch is flushed afterwards.
				for(RenderContext cam : cams)
				{
					cam.prepare();
				}
				currentScene.removeAllChildren();
				for(RenderContext cam : cams)
				{
					cam.batch.flush();
				}
			}
		}
		catch (Exception ex)
		{
			StringWriter stringWriter = new StringWriter();
			ex.printStackTrace(new PrintWriter(stringWriter));

			// Draw exceptions become "draw_fail" error events carrying the stack trace.
			ErrorInfo drawInfo = ErrorInfo.forTag("draw_fail");
			drawInfo.addDetail(stringWriter.toString());
			Event.dispatch(new Event(null, EventType.ERROR, "draw_fail", drawInfo));
		}
	}
	
	
	/**
	 * Returns the number of frames that have rendered since the engine started.
	 */
	public static int getFrameCount()
	{
		return frameCount;
	}
	
	/**
	 * Resets the amount of frames that have been rendered.
	 */
	private static void resetFrameCount()
	{
		frameCount = 0;
	}
	
	/**
	 * Adds a scene to the scene list.
	 * @param scene
	 */
	public static void addScene(Screen scene)
	{
		// Null and duplicate scenes are not added to the list.
		if (!scenes.contains(scene) && scene != null)
		{
			scenes.add(scene);
		}
		if (Log.logging || platform == Platform.DESKTOP)
		{
			Log.log(LogLevel.MAJOR, "Added scene " + scene.name + " (" + scene + ")");
		}
	}
	
	private static void removeSceneByName(String name)
	{
		removeScene(findScene(name));
	}
	
	private static void removeScene(Screen scene)
	{
		if (scene != null)
		{
			// Removing the current scene clears currentScene. The scene is disposed after removal.
			scenes.remove(scene);
			if (scene == currentScene)
			{
				currentScene = null;
			}
			if (Log.logging || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MAJOR, "Removed scene " + scene.name + " (" + scene + ")");
			}
			scene.dispose();
		}
	}
	
	/**
	 * Fetches a scene by name.
	 * @param name
	 * @return the scene, or null if none has that name
	 */
	private static Screen findScene(String name)
	{		
		// A linear search that returns the first scene whose name matches.
		for (Iterator itr = scenes.iterator(); itr.hasNext();)
		{
			Screen scene = (Screen) itr.next();
			if (scene.name.equals(name))
			{
				return scene;
			}
		}
		return null;
	}
	
	public static Screen getCurrentScene()
	{
		return currentScene;
	}
	
	/**
	 * Sets the current scene.
	 * @param name
	 */
	public static void changeSceneByName(String name)
	{
		Screen scene = findScene(name);
		if (scene == null)
		{
			if (Log.logging || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MAJOR, "Failed to set scene: No such scene (" + name + ")");
			}
		}
		else
		{
			changeScene(findScene(name));
		}
	}
	
	
	public static void changeScene(Screen nextScene)
	{
		// A null target is logged and leaves the current scene unchanged.
		Screen previousScene = currentScene;
		String previousName = null;
		List persistentObjects = null;
		
		Screen scene = nextScene;
		
		if (scene == null)
		{
			if (Log.logging || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MAJOR, "Failed to set scene: Next scene was null.");
			}
			return;
		}


		//Resolve layer entities first
		if (previousScene != null)
		{
			previousScene.getPriority();
			previousName = previousScene.name;

			// Persistent entities are removed from the old layers with the flag cleared, then
			// flushed, then added to the new scene's layers with the flag set again and flushed.
			persistentObjects = previousScene.layers.getPersistentEntities();
			if (persistentObjects.size() > 0)
			{
				if (Log.logging || platform == Platform.DESKTOP)
				{
					Log.log(LogLevel.VERBOSE, "Moving persistent objects to next scene.");
				}
				for (Iterator itr = persistentObjects.iterator(); itr.hasNext();)
				{
					DrawableObject gameObject = (DrawableObject) itr.next();
					if (Log.logging || platform == Platform.DESKTOP)
					{
						Log.log(LogLevel.VERBOSE, "Removing " + gameObject + " as persistent object");
					}
					gameObject.persistent = false;
					previousScene.layers.remove(gameObject);
				}
				previousScene.layers.flush();
				for (Iterator itr = persistentObjects.iterator(); itr.hasNext();)
				{
					DrawableObject gameObject = (DrawableObject) itr.next();
					if (Log.logging || platform == Platform.DESKTOP)
					{
						Log.log(LogLevel.VERBOSE, "Adding " + gameObject + " as persistent object");
					}
					gameObject.persistent = true;
					scene.layers.add(gameObject);
				}
				scene.layers.flush();
			}
			// When the previous scene's visible3 flag is set, that scene is removed and disposed.
			if (previousScene.visible3)
			{
				if (Log.logging || platform == Platform.DESKTOP)
				{
					Log.log(LogLevel.MAJOR, "Removing previous scene: " + previousScene.name + " (" + previousScene + ")");
				}
				Core.removeScene(previousScene);
				
			}
		}
		else
		{
			scene.layers.add(ScreenshotListener.isDisposed());
		}
		
		if (Log.logging || platform == Platform.DESKTOP)
		{
			Log.log(LogLevel.MAJOR, "Setting current scene: " + nextScene.name + " (" + nextScene + ")");
		}

		currentScene = scene;
		// From here on, entities refers to the new scene's layers, so later additions such as the
		// update dialog go into the new scene.
		entities = scene.layers;
		if (persistentObjects != null)
		{
			for (Iterator itr = persistentObjects.iterator(); itr.hasNext();)
			{
				DrawableObject gameObject = (DrawableObject) itr.next();
				gameObject.placeholder();
			}
		}
		try
		{		
			// A scene is initialized only the first time it becomes current.
			if (!currentScene.isLoaded())
			{
				currentScene.initialize();
			}
			if (!currentScene.getElapsedTime())
			{
				if (!currentScene.updatable)
				{
					currentScene.isDisposed();
				}
			}
		}
		catch(Exception ex)
		{
			StringWriter stringWriter = new StringWriter();
			ex.printStackTrace(new PrintWriter(stringWriter));

			// Initialization failures become "scene_init_fail" error events. currentScene has
			// already been switched by then.
			ErrorInfo sceneInitInfo = ErrorInfo.forTag("scene_init_fail");
			sceneInitInfo.addDetail(stringWriter.toString());
			Event.dispatch(new Event(null, EventType.ERROR, "scene_init_fail", sceneInitInfo));
		}
	}

}
