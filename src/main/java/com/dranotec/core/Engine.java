package com.dranotec.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.SpriteCache;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.dranotec.core.files.EngineFiles;
import com.dranotec.a.support.AesCipher;
import com.dranotec.core.files.EngineFilesImpl;
import com.dranotec.engine.OperatingSystem;
import com.dranotec.engine.Platform;
import com.dranotec.engine.PoolRegistry;
import com.dranotec.engine.ProxyAuthenticator;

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

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Engine 
{
	//Startup stuff
	public static ArrayList args = null;
	private static float boltVersion = 2.1f;
	public static double javaVersion = 0;
	private static double requiredJavaVersion = 1.6;
	public static Platform platform = Platform.DESKTOP;
	private static OperatingSystem osFamily = OperatingSystem.UNKNOWN;
	private static String osName = "";
	public static EngineFiles engineFiles;
	public static String gameId = "";
	private static Thread coreThread;
	
	//Updating stuff
	public static boolean updateDeferred = false;
	public static boolean deferUpdate = false;		
	public static boolean updateAvailable = false;
	public static boolean updatesEnabled = true;
	private static boolean updateFailed = false;
	public static boolean dirtyUpdate = false;
	private static boolean updaterDownloading = false;
	private static String updatePath = "";
	
	//File stuff
	private static boolean loadSettingsFromDisk = true;
	
	private static boolean running;
	public static boolean paused;
	public static boolean initialized;
	private static int logicFrames;
	private static int drawFrames;
		
	//Scene management
	private static List scenes;
	private static Scene currentScene;
	private static String sceneName;

	private static OrthographicCamera worldCamera;
	private static PerspectiveCamera perspectiveCamera;
	
	//Sprite batches and related stuff
	public static CountingSpriteBatch batch;
	public static SpriteCache spriteCache;
    private static ModelBatch modelBatch;
    public static ShapeRenderer shapeRenderer;
	public static boolean batchActive;
	public static boolean spriteCacheActive;
	private static boolean modelBatchActive;
	public static boolean shapeActive;
	private static boolean shapeFilled;
	
	//Timing
	public static float elapsedTime;
	private static float frameAccumulator;
	public static float timeScale = 1f;
	public static float frameDelta;
	private static float accumulator;
	private static boolean restartPending;
	private static boolean frameFlag;
	public static float fixedStep = 1.0f / 60.0f;
	
	//Save/settings data
	public static BoltObject settings;
	private static BoltObject auxiliaryData;
	private static BoltObject saveDataCache = null;
	private static boolean saveDirty;
	
	public static Stage mainCamera;
	private static HashMap cameras;
	
	//Object world of the current scene.
	public static ObjectWorld stage;

	//Framestepping stuff
	private static boolean stepPending;
	
	//Replay stuff
	private static boolean replayActive;
	private static boolean replayPlaying;
	private static Replay replay;
	private static ArrayList replayEntities;
	
	private static ArrayList ignoredErrors;
	    
	public static void init() 
	{
		//Parse command line arguments
		if (args == null)
		{
			args = new ArrayList();
		}
		
		if (args.indexOf("-upath") != -1)
		{
			try
			{
				updatePath = (String) args.get(args.indexOf("-upath") + 1) + "/";
			}
			catch (Exception ex)
			{
				Log.log(LogLevel.MAJOR, "Missing upath parameter.");
			}
		}
		
		//Fill in some defaults
		elapsedTime = 0;
		accumulator = 0;
		restartPending = false;
		initialized = false;
		
		try
		{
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
			
			if (engineFiles == null)
			{
				engineFiles = new EngineFilesImpl();
			}
			
			//Set up logging
			if (args.indexOf("-logmajor") != -1)
			{
				Log.level = LogLevel.MAJOR;
			}
			else if (args.indexOf("-logminor") != -1)
			{
				Log.level = LogLevel.MINOR;
			}
			else if (args.indexOf("-logverbose") != -1)
			{
				Log.level = LogLevel.VERBOSE;
			}
			
			Log.openLog();			
		
			Log.log(LogLevel.MAJOR, "Working directory: " + System.getProperty("user.dir"));
			Log.log(LogLevel.MAJOR, "Home directory: " + System.getProperty("user.home"));
			Log.log(LogLevel.MAJOR, "Java version: " + System.getProperty("java.version"));
			Log.log(LogLevel.MAJOR, "Platform: " + platform);
			Log.log(LogLevel.MAJOR, "OS Family: " + osFamily);
			Log.log(LogLevel.MAJOR, "OS Flavor: " + osName);
			
			if (platform == Platform.DESKTOP)
			{
				//Verify that the Java version is adequate
				try
				{
					String versionString = System.getProperty("java.version");
					int dotCount = 0;
					int i = 0;
					for (i = 0; i < versionString.length(); i++)
					{
						if (versionString.charAt(i) == '.')
						{
							dotCount++;
						}
						
						if (dotCount == 2)
						{
							break;
						}
					}
					
					javaVersion = Double.parseDouble(versionString.substring(0,i));
					if (javaVersion < requiredJavaVersion)
					{
						Log.log("Java is not up-to-date.");
										
						JOptionPane.showMessageDialog(null, "Java is not up-to-date. Java " + requiredJavaVersion + " is required to play this game.\nYour version: " + versionString + "\nYou can get the latest version of Java from www.java.com.", "Please update Java", JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				catch (Exception ex)
				{
					//Fall back to the minimum version if the version string can't be read.
					Log.log("Exception while getting Java version.");
					javaVersion = 1.6;
				}
			}
			else
			{
				javaVersion = 1.6;
			}
			
			if (Log.echoEnabled || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MAJOR, "Initializing libgdx.");
			}
			//Set up rendering stuff.
			worldCamera = new OrthographicCamera(1920, 1080);
			perspectiveCamera = new PerspectiveCamera(67, 1920, 1080);
			perspectiveCamera.position.set(10.0F, 10.0F, 10.0F);
			perspectiveCamera.lookAt(0.0F, 0.0F, 0.0F);
			perspectiveCamera.near = 1.0F;
			perspectiveCamera.far = 300.0F;
			perspectiveCamera.update();
			
			batch = new CountingSpriteBatch(65520 / 12);
			batch.setProjectionMatrix(worldCamera.combined);
			batchActive = false;
			
			spriteCache = new SpriteCache(65520 / 12, true);
			spriteCache.setProjectionMatrix(worldCamera.combined);
			spriteCacheActive = false;
			
			modelBatch = new ModelBatch();
			modelBatchActive = false;
			
			shapeRenderer = new ShapeRenderer();
			shapeRenderer.setProjectionMatrix(worldCamera.combined);
			shapeActive = false;
			shapeFilled = false;
			
			/////////////////
			///Start init///
			/////////////////
			
			//Init bolt
			if ((Log.echoEnabled || platform == Platform.DESKTOP))
			{
				Log.log(LogLevel.MAJOR, "Initializing Bolt.");
			}
			if (Log.echoEnabled || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MINOR, "Initilizing Event module.");
			}
			Event.init();

			if (Log.echoEnabled || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MINOR, "Initializing Asset module.");
			}
			Asset.init();
			
			if (Log.echoEnabled || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MAJOR, "Initializing PoolManager.");
			}
			PoolRegistry.reset();
		
			//Init settings
			if (Log.echoEnabled || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MAJOR, "Loading settings.");
			}
			
			Asset settingsAsset = null;
			
			if (loadSettingsFromDisk)
			{
				settingsAsset = Asset.load("EXTERNAL::settings");
			}
			
			if (settingsAsset == null || settingsAsset.isNeedsReload())
			{
				if (Log.echoEnabled || platform == Platform.DESKTOP)
				{
					Log.log(LogLevel.MINOR, "Problem while loading settings.");
				}
				
				if (Log.echoEnabled || platform == Platform.DESKTOP)
				{
					Log.log(LogLevel.MINOR, "Loading settings from jar.");
				}
				Asset jarSettingsAsset = Asset.load("dat/settings");
				if (jarSettingsAsset.isNeedsReload())
				{
					if (Log.echoEnabled || platform == Platform.DESKTOP)
					{
						Log.log(LogLevel.MAJOR, "Failed to load settings from jar.");
					}	
				}
				else
				{
					settings = (BoltObject)jarSettingsAsset.getItem(0);
				}
			}
			else
			{
				settings = (BoltObject)settingsAsset.getItem(0);
				
				if (Log.echoEnabled || platform == Platform.DESKTOP)
				{
					Log.log(LogLevel.MINOR, "Settings loaded successfully.");
				}
			}			
		
			//Verify settings
			verifySettings();
			
			if (Log.echoEnabled || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MAJOR, "Initializing Display module.");
			}
			
			/////////////////////////////
			///Create the main cameras///
			/////////////////////////////
			cameras = new HashMap();
			setCamera(0, new Stage("cam", 1920.0f, 1080.0f));
			setCamera(9999, new Stage("sys_cam", 1920.0f, 1080.0f));
			
			Display.init();	
			if (Log.echoEnabled || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MAJOR, "Initializing Sound module.");
			}
			SoundPlayer.init();	
			if (Log.echoEnabled || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MAJOR, "Initializing Input module.");
			}
			InputManager.init();
			if (Log.echoEnabled || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MAJOR, "Initializing Collision module.");
			}
			CollisionRegistry.initialize();
			if (Log.echoEnabled || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MAJOR, "Initializing Core.");
			}
			coreThread = Thread.currentThread();
			saveDirty = false;
			scenes = new ArrayList();
			running = false;
		
			logicFrames = 0;	
			drawFrames = 0;	
			stepPending = false;
			frameFlag = false;
		}
		catch (Exception ex)
		{
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			Log.log(LogLevel.MAJOR, "Critical exception while initializing Core:");
			Log.log(LogLevel.MAJOR, sw.toString());
			System.err.println("Critical exception while initializing Core:");
			System.err.println(sw.toString());
		}
		catch (Error ex)
		{
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			Log.log(LogLevel.MAJOR, "Critical error while initializing Core:");
			Log.log(LogLevel.MAJOR, sw.toString());
			System.err.println("Critical error while initializing Core:");
			System.err.println(sw.toString());			
		}
	}
	
	public static boolean isCoreThread(Thread thread)
	{
		if (coreThread == thread)
		{
			return true;
		}
		
		return false;
	}
	
	public static void setCamera(int id, Stage s)
	{
		if (id == 0)
		{
			mainCamera = s;
		}
		
		cameras.put(id, s);
		
		s.initialize();
	}
	
	private static void removeCamera(int id)
	{
		cameras.remove(id);
	}
	
	public static Stage getCamera(int id)
	{
		Stage existing = (Stage)cameras.get(id);
		if (existing != null)
		{
			return existing;
		}
		else
		{
			Stage newCam = new Stage(mainCamera.name, mainCamera.getWidth(), mainCamera.getHeight());
			setCamera(id, newCam);
			return newCam;
		}
	}
	
	private static int findCameraId(Stage camera)
	{
		Iterator iter = cameras.keySet().iterator();
	    while (iter.hasNext()) {
	        Integer key = (Integer)iter.next();
	        if (cameras.get(key) == camera)
	        {
	        	return key;
	        }
	    }
	    
	    return -1;
	}
	
	public static void resizeCameras(int w, int h)
	{
		boolean fuckWidth = false;
		boolean fuckHeight = false;
		
		System.err.println("Camera res: " + w + " x " + h);
		
		if (w % 2 != 0)
		{
			fuckWidth = true;
		}
		
		if (h % 2 != 0)
		{
			fuckHeight = true;
		}
		
		Iterator iter = cameras.values().iterator();
	    while (iter.hasNext()) {
	    	Stage stg = (Stage)iter.next();
	    	stg.setSize(w, h);
	    	
	    	if (fuckWidth)
	    	{
	    		stg.addTag("fuckw");
	    	}
	    	else
	    	{
	    		stg.removeTag("fuckw");
	    	}
	    	
	    	if (fuckHeight)
	    	{
	    		stg.addTag("fuckh");
	    	}
	    	else
	    	{
	    		stg.removeTag("fuckh");
	    	}
	    	
	    	stg.boundsDirty = false;
	    	
	    	stg.computeBounds();
	    }
	}

	private static void unloadAudioAndInput()
	{
		Display.applyDisplaySettings();
		SoundPlayer.reloadVolumes();
	}
	
	private static void verifySettings()
	{
		Log.log(LogLevel.MAJOR, "Verifying settings.");
		
		if (settings == null)
		{
			Log.log(LogLevel.MAJOR, "Unable to verify null settings!");
			return;
		}
		
		boolean saveRequired = false;
		
		//Verify a few settings we can easily check
		float version = -1f;
				
		if (settings.hasAttribute("bolt_version"))
		{
			version = Float.parseFloat((String)settings.getAttribute("bolt_version"));
		}
		
		if (version < boltVersion)
		{
			//Engine version changed, save changes
			if (!settings.hasAttribute("fullscreen"))
			{
				settings.setAttribute("fullscreen", (Object) "True");
			}
			
			if (!settings.hasAttribute("window_size"))
			{
				settings.setAttribute("window_size", (Object) "medium");
			}
			
			if (!settings.hasAttribute("music_volume"))
			{
				settings.setAttribute("music_volume", (Object) "1.0");
			}
			
			if (!settings.hasAttribute("sfx_volume"))
			{
				settings.setAttribute("sfx_volume", (Object) "1.0");
			}
			
			if (!settings.hasAttribute("master_volume"))
			{
				settings.setAttribute("master_volume", (Object) "1.0");
			}
			
			if (!settings.hasAttribute("particle_amount"))
			{
				settings.setAttribute("particle_amount", (Object) "high");
			}
			
			if (!settings.hasAttribute("achievement_toasts"))
			{
				settings.setAttribute("achievement_toasts", (Object) "True");
			}
			
			//Fill in the currently used boltVersion
			settings.setAttribute("bolt_version", (Object) String.valueOf(boltVersion));
			
			saveRequired = true;
		}
		
		//Clear the object cache and save, as necessary.
		if (DataFiles.objectCache != null)
		{
			DataFiles.objectCache.init();
		}
				
		if (saveRequired && loadSettingsFromDisk)
		{
			DataFiles.saveObject("settings.dat", settings);
		}
				
		if (DataFiles.objectCache != null)
		{			
			Log.log(LogLevel.MAJOR, "Game version: " + DataFiles.objectCache.gameVersion);
			
			//Check for updates
			if (updatesEnabled)
			{
				try
				{
					checkForUpdates();
				}
				catch (Exception ex)
				{
					StringWriter sw = new StringWriter();
					ex.printStackTrace(new PrintWriter(sw));
					Log.log(LogLevel.MAJOR, "Exception while checking for updates:");
					Log.log(LogLevel.MAJOR, sw.toString());
				}
			}
		}
	}
	
	public static void checkForUpdates()
	{
		if (platform == Platform.ANDROID)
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
			updateAvailable = false;
			Log.log(LogLevel.MAJOR, "Checking for updates.");
			
			//Before we do anything, we need to check if we're repeatedly failing to update.
			//This indicates that something is seriously wrong, and we need to stop.
			if (settings.hasAttribute("dirty_update_version"))
			{
				float dirtyVersion = Float.parseFloat((String)settings.getAttribute("dirty_update_version"));
				
				if (dirtyVersion == DataFiles.objectCache.gameVersion)
				{
					Log.log(LogLevel.MAJOR, "Dirty update detected.");
					updateFailed = true;
					dirtyUpdate = true;
					cleanDirtyUpdate();
					return;
				}
			}
			
			//file stuff
			DownloadThread fileDownload;
			File file = null;
	
			String username = "", password = "";
			
			//The update service can be pointed elsewhere (a server on this machine) by a setting.
			String serviceUrl = settings.hasAttribute("update_service_url") ? (String)settings.getAttribute("update_service_url")
					: AesCipher.decrypt("45yEXmTOdDci/sKz4zspQ6Ie3vmi7J76murxe3pZRAG3IbEUPdmod4pdSlUTzKV7", "70eq5370eq5370eq53");
			
			//And then we need to know how to connect to the server.
			try
			{				
		            //Get service info
					fileDownload = ErrorInfo.downloadTempFile(
									serviceUrl,
									"etadpu", ".dat", DownloadMode.SYNCHRONOUS);
					
					file = fileDownload.getFile();
		
					Asset dataAsset = Asset.load("ABSOLUTE::" + DataFiles.stripExtension(file.getAbsolutePath()));
					
					if (dataAsset.isNeedsReload())
					{
						Log.log("Unable to load file at " + file.getAbsolutePath());
					}
					
					BoltObject data = (BoltObject)dataAsset.getItem(0);
					
					username = (String)data.getAttribute("un");
					password = (String)data.getAttribute("pw");
			}
			catch (Exception ex)
			{
				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				Log.log(LogLevel.MAJOR, "Exception while getting update data:");
				Log.log(LogLevel.MAJOR, sw.toString());
				
				Authenticator.setDefault(null);
				return;
			}
			
			ProxyAuthenticator auth = new ProxyAuthenticator();
			auth.setCredentials(username, password);
			
			ProxyAuthenticator installedAuthenticator = auth;
			
			Authenticator.setDefault(auth);
			
			DownloadThread versionDownload = null;
			
			File versionFile = null;
			
			try
			{
				Log.log(LogLevel.MINOR, "Attempting to retrieve info from server.");
				versionDownload = ErrorInfo.downloadTempFile(Component.serverUrl + updatePath + "version.txt",
																		"version", ".txt", DownloadMode.SYNCHRONOUS);
				versionFile = versionDownload.getFile();
			}
			catch (Exception ex)
			{
				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				Log.log(LogLevel.MAJOR, "Exception while checking update version:");
				Log.log(LogLevel.MAJOR, sw.toString());
				
				Authenticator.setDefault(null);
				return;
			}
			
			if (versionFile == null)
			{
				Log.log(LogLevel.MAJOR, "Unable to retrieve update version from server.");
				
				Authenticator.setDefault(null);
				return;
			}
			
			//Compare version of version file in the update directory with what is saved in this
			//install.
			try
			{
				Scanner scan = new Scanner(versionFile);		
					
				float gameVersion;
				
				//file stuff
				DownloadThread updaterDownload;
				
				if (!deferUpdate)
				{
					if (!updaterDownloading)
					{
						Log.log(LogLevel.MINOR, "Retrieving md5.");
						
						//First check the md5 of updater.jar, and update it if necessary.
						 String md5Hex = "";
						 boolean updaterNeedsUpdating = false;
						 File updater = new File("updater.jar");
						 if (!updater.exists())
		    			{
		    				updaterNeedsUpdating = true;
		    			}
		    			else
		    			{
		    				md5Hex = FileUtil.md5Hex("updater.jar");
		    			}
						    				
		    			Log.log(LogLevel.MINOR, "md5sum: " + md5Hex);
		    			
		    			if (!updaterNeedsUpdating)
		    			{
		    				DownloadThread md5Download = ErrorInfo.downloadTempFile(Component.serverUrl + updatePath + "updater_md5.txt",
		    															"updater_md5", ".txt", DownloadMode.SYNCHRONOUS);
		    				File md5File = md5Download.getFile();
		    				
		    				if (md5File == null)
		    				{
		    					updaterNeedsUpdating = true;
		    				}
		    				else
		    				{
		    					try
		    					{
		    						Scanner md5Scan = new Scanner(md5File);
		    						
		    						String serverMd5 = md5Scan.next();
		    						
		    						md5Scan.close();
		    						
		    						md5File.delete();
		    						
		    						if (!serverMd5.equals(md5Hex))
		    						{
		    							updaterNeedsUpdating = true;
		    						}
		    					}
		    					catch (Exception ex)
		    					{
		    						Log.log(LogLevel.MAJOR, "Problem encountered while getting md5 from server.");
		    						Log.log(LogLevel.MAJOR, ErrorInfo.stackTraceToString(ex));
		    					}
		    				}
		    			}
	
		    			if (updaterNeedsUpdating)
		    			{
		    				updaterDownloading = true;
		    				
		    				Log.log(LogLevel.MAJOR, "Updater requires updating.");
		    				
		    				if (updater.exists())
		    				{
		    					updater.delete();
		    				}
		    				
		    				//Download updater
				        	updaterDownload =
				        		ErrorInfo.downloadFile(
				        								Component.serverUrl + updatePath + "updater.jar",
				        								"updater.jar",
				        								DownloadMode.ASYNCHRONOUS);    
		
				        	Log.log(LogLevel.MAJOR, "Downloading updater.");
				        	
				        	updaterDownload.start();
				        	
				        	scan.close();
				        	
				        	Authenticator.setDefault(null);
							return;
		    			}
					}
				}
						
				Log.log(LogLevel.MINOR, "Parsing version info.");
				
				gameVersion = scan.nextFloat();

				Log.log(LogLevel.MINOR, "Update version: " + gameVersion);
				
				if (DataFiles.objectCache.gameVersion < gameVersion)
				{
					updateAvailable = true;
					
					Log.log(LogLevel.MAJOR, "Update detected.");
					
					if (deferUpdate)
					{
						Log.log(LogLevel.MAJOR, "Deferring update.");
						scan.close();
						Authenticator.setDefault(null);
						return;
					}
					
					//If the current version isn't part of the list of files for the
					//update, stop.
					float patchVersion;
					boolean found = false;
					while (scan.hasNext())
					{
						patchVersion = scan.nextFloat();
						
						if (patchVersion == DataFiles.objectCache.gameVersion)
						{
							found = true;
							break;
						}
					}
					
					if (!found)
					{
						scan.close();
						Log.log(LogLevel.MAJOR, "Failed to find update version.");
						updateFailed = true;
						Authenticator.setDefault(null);
						return;
					}
					
					//Locate current JAR
					File currentLocation;
					
					try
					{
						//This will throw a security exception in some locations.
						currentLocation = new File(Engine.class.getProtectionDomain().getCodeSource().getLocation().toURI());
						
						if (currentLocation.getAbsolutePath().indexOf(".jar") == -1)
						{
							Log.log(LogLevel.MAJOR, "Not running JAR. Detected path: " + currentLocation.getAbsolutePath());
							scan.close();
							return;
						}
					}
					catch (SecurityException ex)
					{
						Log.log(LogLevel.MAJOR, "Encountered security exception while attempting to find location of the game JAR:");
						StringWriter sw = new StringWriter();
						ex.printStackTrace(new PrintWriter(sw));
						Log.log(LogLevel.MAJOR, sw.toString());
						Log.log(LogLevel.MAJOR, "Attempting to locate the game JAR through other means.");
						
						currentLocation = new File(new File(".").getAbsolutePath() + "/" + Display.getTitle() + ".jar");
						if (!currentLocation.exists())
						{
							Log.log("Unable to locate JAR at " + currentLocation.getAbsolutePath() + ".");
							updateFailed = true;
							Authenticator.setDefault(null);
							return;
						}
					}
					
					Log.log(LogLevel.MAJOR, "Making update config file.");
					
					//Otherwise, we can make the config file
					BoltObject outputFile = new BoltObject("update_config");
					outputFile.setAttribute("game_id", (Object) gameId);
					
					if (updatePath.length() > 0)
					{
						outputFile.setAttribute("update_extra_path", (Object) updatePath);
					}
					
					outputFile.setAttribute("target", (Object) DataFiles.escape(currentLocation.getAbsolutePath()));
					
					//The remaining values are written out as the list of patches.
					int index = 0;
					
					while (scan.hasNext())
					{
						patchVersion = scan.nextFloat();
						
						outputFile.setAttribute("patch_" + index, (Object) String.valueOf(patchVersion));
						
						index++;
					}
					
					DataFiles.saveObject("update_config.dat", outputFile);
		
					Log.log(LogLevel.MAJOR, "Finished writing update config file.");
					
					//We got it, time to do the update.
					try
					{
						//Before running updater.jar and exiting, save a field in the user's settings
						//that allows us to see two consecutive failures (dirty update) and then stop the update
						//attempt.
						settings.setAttribute("dirty_update_version", Float.valueOf(DataFiles.objectCache.gameVersion));
						DataFiles.saveObject("settings.dat", settings);
						
						Log.log(LogLevel.MAJOR, "Attempting to run updater.");
						
						String[] args = {"java", "-jar", "updater.jar"};
						Runtime.getRuntime().exec(args);
						shutdown();
					}
					catch (SecurityException ex)
					{
						Log.log(LogLevel.MAJOR, "Encountered security exception:");
						StringWriter sw = new StringWriter();
						ex.printStackTrace(new PrintWriter(sw));
						Log.log(LogLevel.MAJOR, sw.toString());
						updateFailed = true;
						Authenticator.setDefault(null);
						return;
					}
				}
				else
				{
					//If we updated successfully, get rid of our save data entry for the dirty update version.
					if (settings.hasAttribute("dirty_update_version"))
					{
						settings.removeAttribute("dirty_update_version");
						DataFiles.saveObject("settings.dat", settings);
					}
					
					Log.log(LogLevel.MAJOR, "Version is current: " + gameVersion);
					Log.log(LogLevel.MAJOR, "No update required.");
				}
				
				scan.close();
			}
			catch (Exception ex)
			{
				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				Log.log(LogLevel.MAJOR, "Exception while updating:");
				Log.log(LogLevel.MAJOR, sw.toString());
				updateFailed = true;
				Authenticator.setDefault(null);
				return;
			}
			
			if (versionFile != null)
			{			
				versionFile.delete();
			}
		}
		catch (Error er)
		{
			StringWriter sw = new StringWriter();
			er.printStackTrace(new PrintWriter(sw));
			Log.log(LogLevel.MAJOR, "Error while checking for updates:");
			Log.log(LogLevel.MAJOR, sw.toString());
			updateFailed = true;
			Authenticator.setDefault(null);
			return;
		}
		
		Authenticator.setDefault(null);
	}
	
	private static void cleanDirtyUpdate()
	{
		if (updateFailed || dirtyUpdate)
		{	
			settings.removeAttribute("dirty_update_version");
			DataFiles.saveObject("settings.dat", settings);
			Event.dispatch(new Event(null, EventType.ERROR, "update_fail"));
		}
	}
	
	private static BoltObject getSaveData()
	{
		if (saveDataCache == null)
		{
			loadSaveData();
		}
		
		return saveDataCache;
	}
	
	private static void reloadSaveData()
	{
		saveDataCache = null;
		loadSaveData();
	}
	
	private static void loadSaveData()
	{
		boolean saveIncompatible = false;
				
		//First try the real save
		Asset saveAsset = Asset.load("EXTERNAL::save");

		if (saveAsset.isNeedsReload())
		{
			Asset.unload("save");

			//And move on to trying the fallback from jar
			saveAsset = Asset.load("dat/save");
			
			//The fallback has to be written out as the external save
			saveIncompatible = true;
			
			//If we still can't load save data, something is seriously wrong.
			//Play it cool and act like we can still save, even though we clearly can't.
			if (saveAsset.isNeedsReload())
			{
				System.err.println("Couldn't load save data!");
				saveDataCache = new BoltObject("save_data");
			}
		}

		//Otherwise take the loaded data and keep it in cache for now.
		if (saveDataCache == null)
		{
			saveDataCache = (BoltObject)saveAsset.getItem(0);
		}
		
		//Store game-specific checks for save data in ObjectData
		Component dataFile = DataFiles.objectCache;
		
		if (dataFile != null)
		{
			if (!dataFile.validate(saveDataCache))
			{				
				saveIncompatible = true;
			}
		}
		
		//The user's save file is overwritten if it's no longer compatible.
		if (saveIncompatible)
		{
			//Try to save. Set this variable that will call saveObject every frame
			//until it comes true.
			if (saveDataCache == null)
			{
				System.err.println("Can't save save data when save data wasn't loaded!");
				return;
			}
			else
			{
				saveDirty = true;
			}
		}
	}
	
	private static void markSaveDirty()
	{
		if (saveDataCache == null)
		{
			System.err.println("Can't save save data when save data wasn't loaded!");
			return;
		}
		
		saveDirty = true;
	}
	
	public static void start() 
	{
		if (Log.echoEnabled || platform == Platform.DESKTOP)
		{
			Log.log(LogLevel.MAJOR, "Engine started.");
		}
	    running = true;
	}

	public static void shutdown() 
	{
		Event.dispatch(new Event(null, EventType.SYSTEM, "shutdown"));
		
		if (Log.echoEnabled || platform == Platform.DESKTOP)
		{
			Log.log(LogLevel.MAJOR, "Engine shut down.");
		}
		
		Log.closeLog();
		
	    running = false;
	    Gdx.app.exit();
	}
	
	public static void addIgnoredError(String errorCode)
	{
		if (ignoredErrors == null)
		{
			ignoredErrors = new ArrayList();
		}
		
		if (!ignoredErrors.contains(errorCode))
		{
			ignoredErrors.add(errorCode);
		}
	}
	
	public static void removeIgnoredError(String errorCode)
	{
		if (ignoredErrors == null)
		{
			ignoredErrors = new ArrayList();
		}
		
		ignoredErrors.remove(errorCode);
	}
	
	public static boolean isErrorIgnored(String errorCode)
	{
		if (ignoredErrors == null)
		{
			return false;
		}
		
		return ignoredErrors.contains(errorCode);
	}
	
	public static void handleEvent(Event ev)
	{
		if (ev.type == EventType.ERROR)
		{
			Event event = ev;
			String message = ev.message;
			ErrorInfo data = (ErrorInfo)event.data;
			
			if (ignoredErrors != null)
			{
				for (String code : (ArrayList<String>)ignoredErrors)
				{
					if (message.equals(code))
					{
						Log.log(LogLevel.MAJOR, "Ignoring error: " + code);
						return;
					}
				}
			}
			
			String errorText = data.getMessage();
			
			if (errorText.equals(message))
			{
				errorText = "General exception";
			}
			
			if (data.getSeverity() != Severity.WARNING)
			{
				if (Log.echoEnabled || (platform == Platform.DESKTOP))
				{
					Log.log("Error: " + message + "\r\nError data follows.\r\n" + errorText);
				}
				
				if (data.getNotes().size() > 0)
				{
					Log.log(LogLevel.MAJOR, "Details:");
					for (String note: (ArrayList<String>)data.getNotes())
					{
						Log.log(LogLevel.MAJOR, note);
					}
				}
				
				if (platform == Platform.ANDROID && message.equals("file_write_fail"))
				{
					return;
				}
				
				if (Log.echoEnabled || (platform == Platform.DESKTOP))
				{
					Log.log(LogLevel.MAJOR, "The game has crashed unexpectedly. Please send this log file to bugs@studio.example.");
				}
				
				System.err.println("The game has crashed unexpectedly.");
				System.err.println("Error code: " + message);
				
				//Wait for the log to finish writing.
				while (Log.isBusy())
				{
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException ex)
					{
						break;
					}
				}
				
				if (platform == Platform.DESKTOP)
				{
					if (Display.isFullscreen())
					{
						if (data.getCode().indexOf("display") == -1)
						{
							Display.setResolution(640, 480, false);
						}
					}
					
					JFrame jf = new JFrame();
					jf.setAlwaysOnTop(true);
			        jf.setLocationRelativeTo(null);
			        jf.setVisible(true);
					JOptionPane.showMessageDialog(null, "The game has encountered a problem and needs to shut down.\nReason:\n" + errorText + "\nPlease send the log file at " + Log.getLogPath() + " to bugs@studio.example.\n\nSorry for the inconvenience!", "Error", JOptionPane.ERROR_MESSAGE);
				}
				
				Event crashEvent = new Event(null, EventType.SYSTEM, "crash", event);
				Event.dispatch(crashEvent);
				
				if (!crashEvent.isConsumed())
				{
					shutdown();
				}
			}
			else
			{
				//Still log it, but don't do any of this other BS.
				Log.log(LogLevel.MAJOR, "Warning: " + message + "\r\nWarning data follows.\r\n" + errorText);
				
				if (data.getNotes().size() > 0)
				{
					Log.log(LogLevel.MAJOR, "Details:");
					for (String note: (ArrayList<String>)data.getNotes())
					{
						Log.log(LogLevel.MAJOR, note);
					}
				}
				
				System.err.println("///////////////////");
				System.err.println("//WARNING LOGGED!//");
				System.err.println("///////////////////");
			}
		}
		else if (ev.type == EventType.NETWORK)
		{
			if (ev.message.equals("update"))
			{
				if (!dirtyUpdate)
				{
					checkForUpdates();
				}
				
				if (updaterDownloading)
				{
					//Remove old dialog and update text, if applicable
					if (ev.source != null)
					{
						if (ev.source instanceof DrawableObject)
						{
							stage.removeObject((DrawableObject)ev.source);
						}
					}
					
					DrawableObject dialog = DrawableObject.obtain("update_dialog");
					
					DrawableObject bg = DrawableObject.obtain("bg");
					bg.graphics.setAsset(Asset.load("gfx/pixel"));
					bg.location.set(0, 0, -1f);
					bg.scale.set(1920, 1080);
					bg.color.setColor(0, 0, 0, .75f);
					dialog.embed(bg);
					
					TextLabel dialogText = new TextLabel("text", Asset.load("fnt/default_ui"));
					dialogText.setText("Getting ready...");
					dialog.embed(dialogText);
					
					DrawableObject loading = DrawableObject.obtain("loading");
					loading.graphics.setAsset(Asset.load("gfx/ui/loading"));
					loading.location.set(0, 150);
					dialog.embed(loading);
					
					dialog.location.set(0, 0, 100000000);
					stage.add(dialog);
					stage.flushQueues();
				}
				
				cleanDirtyUpdate();
				
				ev.cancel();
			}
			else if (ev.message.equals("download_complete"))
			{
				File file = ((DownloadThread)ev.data).getFile();
				
				if (file != null)
				{
					if (file.getName().equals("updater.jar"))
					{
						checkForUpdates();
						cleanDirtyUpdate();
						ev.cancel();
					}
				}
			}
		}
		else if (ev.type == EventType.SYSTEM)
		{
			if (ev.message.equals("show_mouse"))
			{
				Display.useSystemCursor();
				ev.cancel();
			}
			else if (ev.message.equals("hide_mouse"))
			{
				Display.hideCursor();
				ev.cancel();
			}
		}
	}
	
	private static void handleCrash(Event ev)
	{
		String message = ev.message;
		ErrorInfo data = (ErrorInfo)ev.data;
		
		if (ignoredErrors != null)
		{
			for (String code : (ArrayList<String>)ignoredErrors)
			{
				if (message.equals(code))
				{
					Log.log(LogLevel.MAJOR, "Ignoring error: " + code);
					return;
				}
			}
		}
		
		String errorText = data.getMessage();
		
		if (errorText.equals(message))
		{
			errorText = "General exception";
		}
		
		if (data.getSeverity() == Severity.WARNING)
		{
			//Still log it, but don't do any of this other BS.
			Log.log(LogLevel.MAJOR, "Warning: " + message + "\r\nWarning data follows.\r\n" + errorText);
			
			if (data.getNotes().size() > 0)
			{
				Log.log(LogLevel.MAJOR, "Details:");
				for (String note: (ArrayList<String>)data.getNotes())
				{
					Log.log(LogLevel.MAJOR, note);
				}
			}
			
			System.err.println("///////////////////");
			System.err.println("//WARNING LOGGED!//");
			System.err.println("///////////////////");
			return;
		}

		if (Log.echoEnabled || (platform == Platform.DESKTOP))
		{
			Log.log("Error: " + message + "\r\nError data follows.\r\n" + errorText);
		}
		
		if (data.getNotes().size() > 0)
		{
			Log.log(LogLevel.MAJOR, "Details:");
			for (String note: (ArrayList<String>)data.getNotes())
			{
				Log.log(LogLevel.MAJOR, note);
			}
		}
		
		if (platform == Platform.ANDROID && message.equals("file_write_fail"))
		{
			return;
		}
		
		if (Log.echoEnabled || (platform == Platform.DESKTOP))
		{
			Log.log(LogLevel.MAJOR, "The game has crashed unexpectedly. Please send this log file to bugs@studio.example.");
		}
		
		System.err.println("The game has crashed unexpectedly.");
		System.err.println("Error code: " + message);
		
		//Wait for the log to finish writing.
		while (Log.isBusy())
		{
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException ex)
			{
				break;
			}
		}
		
		if (platform == Platform.DESKTOP)
		{
			if (Display.isFullscreen())
			{
				if (data.getCode().indexOf("display") == -1)
				{
					Display.setResolution(640, 480, false);
				}
			}
			
			JFrame jf = new JFrame();
			jf.setAlwaysOnTop(true);
	        jf.setLocationRelativeTo(null);
	        jf.setVisible(true);
			JOptionPane.showMessageDialog(null, "The game has encountered a problem and needs to shut down.\nReason:\n" + errorText + "\nPlease send the log file at " + Log.getLogPath() + " to bugs@studio.example.\n\nSorry for the inconvenience!", "Error", JOptionPane.ERROR_MESSAGE);
		}
		
		Event crashEvent = new Event(null, EventType.SYSTEM, "crash", ev);
		Event.dispatch(crashEvent);
		
		if (!crashEvent.isConsumed())
		{
			shutdown();
		}
	}
	
	public static void pause()
	{
		running = false;
		return;
	}
	
	public static void resume()
	{
		running = true;
		
		if (Engine.platform == Platform.ANDROID)
		{
			Asset.reloadAll();
		}
		return;
	}
	
	private static void setReplay(Replay r)
	{
		replay = r;
	}
	
	private static Replay getReplay()
	{
		return replay;
	}
	
	private static void startReplay() {
		if (replay == null)
		{
			return;
		}
		
		//Keep the current controllers to restore them when the replay ends
		replayEntities = InputManager.copyControllers();
		
		replayPlaying = true;
		
		replay.restart();
		
		accumulator = 0;
		
		if (replay.seeded)
		{
			MathUtils.setSeed(replay.initialRandomSeed);
		}
		
		if (replay.getInitialState() != null)
		{						
			//Get rid of active actors, if applicable
			List actors = (List)stage.findObjectsWithTag("Actor", false);
			for (DrawableObject actor : (ArrayList<DrawableObject>)actors)
			{
				stage.removeObject(actor);
			}
			
			//Flush the removal queues
			for (int i = 0; i < 10; i++)
			{
				stage.flushQueues();
			}
			requestStep();
			
			//Parse replay to find out which actors are in the initial replay state
			String encodedActorList = replay.getInitialState();
			
			//Now parse the string we got
			DataReader reader = new DataReader("<N> " + encodedActorList + " </N>");
	
			while (reader.hasMore())
			{
				String actorName = reader.next();
				DrawableObject entity = (DrawableObject)DataFiles.loadObject(actorName);
				stage.add(entity);
			}
			
			stage.flushQueues();
		}
	}
	
	private static void stopReplay()
	{
		InputManager.setControllers(replayEntities);
		replayPlaying = false;
	}

	private static boolean isReplaying()
	{
		return replayPlaying;
	}
	
	private static void startReplayTiming()
	{
		replayActive = true;
		accumulator = 0;
	}
	
	private static void stopReplayTiming()
	{
		replayActive = false;
	}
	
	private static boolean isReplayTiming()
	{
		return replayActive;
	}
	
	public static void drawFrame()
	{
		if (batchActive)
		{
			endAllBatches();
			beginBatch();
		}
		else if (modelBatchActive)
		{
			endAllBatches();
			if (!modelBatchActive)
			{
				endAllBatches();
				
				TextureTarget buffer = currentScene.getActiveHandle();
				if (buffer != null)
				{
					buffer.beginDraw();
				}
				modelBatch.begin(perspectiveCamera);
				modelBatchActive = true;
			}
		}
		else if (shapeActive)
		{
			endAllBatches();
			beginShapes(shapeFilled);
		}
	}
	
	public static void beginBatch()
	{
		if (batchActive) return;
		
		endAllBatches();
		
		TextureTarget buffer = currentScene.getActiveHandle();
		if (buffer != null)
		{
			buffer.beginDraw();
		}
		batch.begin();
		
		batchActive = true;
	}
	
	public static void beginSpriteCache()
	{
		if (spriteCacheActive) return;
		
		endAllBatches();
		
		TextureTarget buffer = currentScene.getActiveHandle();
		if (buffer != null)
		{
			buffer.beginDraw();
		}
		spriteCache.begin();
		
		spriteCacheActive = true;
	}
	
	private static void beginModelBatch()
	{
		if (modelBatchActive) return;
		
		endAllBatches();
		
		TextureTarget buffer = currentScene.getActiveHandle();
		if (buffer != null)
		{
			buffer.beginDraw();
		}
		modelBatch.begin(perspectiveCamera);
		
		modelBatchActive = true;
	}
	
	public static void beginShapes(boolean filled)
	{
		if (shapeActive && shapeFilled == filled) return;
		
		endAllBatches();
		
		shapeFilled = filled;
		
		TextureTarget buffer = currentScene.getActiveHandle();
		if (buffer != null)
		{
			buffer.beginDraw();
		}
		
		if (filled)
		{
			shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		}
		else
		{
			shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
		}
		
		shapeActive = true;
	}
	
	public static void endAllBatches()
	{
		if (batchActive)
		{
			batch.end();
			batchActive = false;
		}
		
		if (modelBatchActive)
		{
			modelBatch.end();
			modelBatchActive = false;
		}
		
		if (shapeActive)
		{
			shapeRenderer.end();
			shapeActive = false;
		}
		
		if (spriteCacheActive)
		{
			spriteCache.end();
			spriteCacheActive = false;
		}
		
	    TextureTarget buffer = currentScene.getActiveHandle();
	    if (buffer != null) {
	      buffer.endDraw();
	    }
	}
	
	public static void requestStep()
	{
		if (replayActive || replayPlaying)
		{
			return;
		}
		
		stepPending = true;
	}
	
	public static void updateFrame() 
	{
		float delta = Gdx.graphics.getDeltaTime();
		
		if (replayActive)
		{
			if (replay != null)
			{
				replay.addFrame(elapsedTime, delta, 
						InputManager.copyControllers(),
						InputManager.getPressedKeys());
			}
		}
		else if (replayPlaying)
		{
			if (replay != null)
			{
				delta = replay.getStepTime();
				InputManager.setControllers(replay.getControllerStates());
				ArrayList pressedKeys = replay.getKeys();
				InputManager.setPressedKeys(pressedKeys);
				
				if (!replay.nextFrame())
				{
					//End of replay
					InputManager.setControllers(replayEntities);
					replayPlaying = false;
					Event.dispatch(new Event(null, EventType.SYSTEM, "replay_end", replay));
				}
			}
		}
		
		frameDelta = delta;
		accumulator += delta;
		
		//If single stepping, zero any time elapsed
		if (stepPending)
		{
			stepPending = false;
			accumulator = 0;
			frameDelta = 0;
			delta = 0;
		}
		
		elapsedTime += delta;	
		
		InputManager.update();
		SoundPlayer.update(delta);
		Event.sortListeners();
		
		if (!running)
		{
			return;
		}
		
		try
		{		
	        if (timeScale != 1f)
	        {
	        	//Time-scale this frame's contribution to the accumulator,
	        	//so we know how many ticks of logic to step.
	        	accumulator = accumulator + frameDelta * (timeScale - 1f);
	        }
	        
	        //Prevent spirals of death
	        if (accumulator >= 10.0f) 
	        {
	            accumulator = 0;
	        }

			while (accumulator >= fixedStep) 
			{
				logicFrames++;
			
				if (currentScene != null)
				{
					currentScene.step(fixedStep);
				}

				Iterator iter = cameras.values().iterator();
			    while (iter.hasNext()) {
			        Stage camera = (Stage)iter.next();
			        
			        if (camera.stepEnabled)
			        {
			            camera.step(fixedStep);
			        }
			    }
			    
	            CollisionRegistry.updateCollisions();
	            
	            Event.dispatch(new Event(null, EventType.SYSTEM, "collision_phase_end"));
	            
				//Subtract the spent frame time
				accumulator =  accumulator - fixedStep;
			}
			
			//Compute new vertices for all of the cameras
			for (Object camera : cameras.values())
			{
				Stage stg = (Stage)camera;
				stg.updateFollow();
			}
			
			if (saveDirty)
			{
				saveDirty = !DataFiles.saveObject("save.dat", saveDataCache);
			}
		}
		catch (Exception ex)
		{
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			ErrorInfo errorInfo = ErrorInfo.forKey("logic_fail");
			errorInfo.addNote(sw.toString());
			
			Event.dispatch(new Event(null, EventType.ERROR, "logic_fail", errorInfo));
		}
		
		if (drawFrames % Asset.defaultSize == 0)
		{
			Asset.loadNextQueued();
		}
	}


	public static void drawScene()
	{
		if (!running)
		{
			return;
		}
		
		drawFrames++;

		try
		{		
		    if (currentScene != null)
			{
		    	Event.dispatch(new Event(null, EventType.SYSTEM, "global_draw_start"));

		    	Collection camColl = cameras.values();
		    	
		    	for (Stage stage : (Collection<Stage>)camColl)
		    	{
		    		stage.history = new StateStack();
		    	}
		    
		    	batch.textureSwaps = 0;
		    	batch.totalRenderCalls = 0;
		    	
		    	currentScene.drawScene();
		    	
		    	for (Stage camera : (Collection<Stage>)camColl)
		    	{
			    	camera.history.markDirty();
		   	}
		    
					Event.dispatch(new Event(null, EventType.SYSTEM, "global_draw_end"));
			}
		}
		catch (Exception ex)
		{
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			ErrorInfo errorInfo = ErrorInfo.forKey("draw_fail");
			errorInfo.addNote(sw.toString());
			Event.dispatch(new Event(null, EventType.ERROR, "draw_fail", errorInfo));
		}
	}

	private static int getLogicFrames()
	{
		return logicFrames;
	}
	
	private static void resetLogicFrames()
	{
		logicFrames = 0;
	}
	
	public static int getDrawFrames()
	{
		return drawFrames;
	}
	
	private static void resetDrawFrames()
	{
		drawFrames = 0;
	}
	
	public static void addScene(Scene s)
	{
		if (!scenes.contains(s))
		{
			scenes.add(s);
		}
		
		if (Log.echoEnabled || platform == Platform.DESKTOP)
		{
			Log.log(LogLevel.MAJOR, "Added scene " + s.name + " (" + s + ")");
		}
	}
	
	private static void removeSceneByName(String name)
	{
		removeScene(findScene(name));
	}
	
	private static void removeScene(Scene s)
	{
		if (s != null)
		{
			scenes.remove(s);
			
			if (s == currentScene)
			{
				currentScene = null;
			}
			
			if (Log.echoEnabled || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MAJOR, "Removed scene " + s.name + " (" + s + ")");
			}
			
			s.dispose();
		}
	}
	
	private static Scene findScene(String name)
	{
		Scene scene;
	
		Iterator iter = scenes.iterator();
	    while (iter.hasNext()) {
	    	scene = (Scene)iter.next();
	    	if (scene.name.equals(name))
	            {
	    		return scene;
	    	}
	    }
	    
	    return null;
	}

	
	//Returns current scene.
	public static Scene getCurrentScene()
	{
		return currentScene; 
	}
	
	public static void setSceneByName(String name)
	{
		Scene scene;
		
		if ((scene = findScene(name)) == null)
		{
			if (Log.echoEnabled || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MAJOR, "Failed to set scene: No such scene (" + name + ")");
			}
			return;
		}
		
		setScene(findScene(name));
	}
	
	public static void setScene(Scene scene) 
	{
		Scene oldScene = currentScene;
		
		Scene newScene = scene;
		
		if (scene == null)
		{
			if (Log.echoEnabled || platform == Platform.DESKTOP)
			{
				Log.log(LogLevel.MAJOR, "Failed to set scene: Next scene was null.");
			}
			return;
		}
		
		List persistentEntities = null;
		DrawableObject entity;
		
		if (oldScene != null)
		{
		    oldScene.stop();
			
			persistentEntities = oldScene.layers.getVisibleObjects();
	    if (persistentEntities.size() > 0)
	    {
	    	if (Log.echoEnabled || (platform == Platform.DESKTOP))
	    	{
	    		Log.log(LogLevel.VERBOSE, "Moving persistent objects to next scene.");
	    	}
	    
			//Move persistent objects to next scene by adding/removing.			
			Iterator iter = persistentEntities.iterator();
			while (iter.hasNext()) {
				entity = (DrawableObject)iter.next();
				if (Log.echoEnabled || (platform == Platform.DESKTOP))
	    		{
	    			Log.log(LogLevel.VERBOSE, "Removing " + entity + " as persistent object");
	    		}
				entity.disposeOnRemove = false;
				oldScene.layers.removeObject(entity);
			}
			
			oldScene.layers.flushQueues();

			iter = persistentEntities.iterator();
			while (iter.hasNext()) {
				entity = (DrawableObject)iter.next();
				
				if (Log.echoEnabled || (platform == Platform.DESKTOP))
		    		{
		    			Log.log(LogLevel.VERBOSE, "Adding " + entity + " as persistent object");
		    		}
				
                            entity.disposeOnRemove = true;
				
				newScene.layers.add(entity);
			}
			
			newScene.layers.flushQueues();
	    }
	    
			//Remove the old scene if flagged.
			if (oldScene.interactive)
			{
				if (Log.echoEnabled || platform == Platform.DESKTOP)
				{
					Log.log(LogLevel.MAJOR, "Removing previous scene: " + oldScene.name + " (" + oldScene + ")");
				}
				removeScene(oldScene);
			}
		}
		else
		{
			//No previous scene: add the global overlay object to the first scene.
		    newScene.layers.add(ScreenshotListener.getInstance());
		}
		
		if (Log.echoEnabled || platform == Platform.DESKTOP)
		{
			Log.log(LogLevel.MAJOR, "Setting current scene: " + scene.name + " (" + scene + ")");
		}
		
		currentScene = scene;
		
	    stage = newScene.layers;
		
		//Notify persistent entities that they were loaded into the new scene
		if (persistentEntities != null)
		{
			Iterator iter = persistentEntities.iterator();
			while (iter.hasNext()) {
				entity = (DrawableObject)iter.next();
				entity.onLoad();
			}
		}
		
		try
		{
			//Actually init the scene
			if (!currentScene.isInitialized())
			{
				currentScene.initialize();
			}
			
			//start scene
			if (!currentScene.isRunning())
			{
				if (!currentScene.skipUpdate)
				{
					currentScene.start();
				}
			}
		}
		catch (Exception ex)
		{
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			ErrorInfo errorInfo = ErrorInfo.forKey("scene_init_fail");
			errorInfo.addNote(sw.toString());
			
			Event.dispatch(new Event(null, EventType.ERROR, "scene_init_fail", errorInfo));
		}
	}
}
