/*
 * Builds error records from string keys and holds static helpers for stack-trace text, local
 * network addresses, a default proxy authenticator and file downloads. The two static message
 * tables are empty until the first forKey call, which fills them once through initMessages. Lookup
 * checks the critical table first, then the warning table, and otherwise uses the key as its own
 * message. Both download methods follow the same steps: form the URL, open a connection, read the
 * reported size, open the target file, and wrap the channel and stream in a DownloadThread that is
 * either run at once or handed back to the caller.
 */
package com.dranotec.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import com.dranotec.engine.ProxyAuthenticator;

/**
 * Error information: a code, its message, its severity and any added notes.
 */
public class ErrorInfo {
	private        String      message;
	private        Severity    severity;
	/**
	 * Holds note strings added after construction; only instances built by forKey get a list here.
	 */
	private        ArrayList   notes;
	private        String      code;
	/**
	 * Both tables stay null until initMessages runs; after that, forKey looks up keys in them.
	 */
	private static HashMap     warnings;
	private static HashMap     criticalMessages;

	/**
	 * Reached only through forKey, which always creates an empty notes list.
	 */
	private ErrorInfo(String code, String message, Severity severity) {
		this.code = code;
		this.message = message;
		this.severity = severity;
		this.notes = new ArrayList();
	}

	public final String getCode() { return this.code; }

	public final String getMessage() { return this.message; }

	public final Severity getSeverity() { return this.severity; }

	public final void addNote(String note) {
		this.notes.add(note);
	}

	/**
	 * Returns a new list each call, so changes to it do not reach this error's notes, though the
	 * note strings themselves are shared.
	 */
	public final ArrayList getNotes() {
		return new ArrayList(this.notes);
	}
	
	private static void initMessages() {
		// Both tables are assigned together, so checking one of them is enough to know the setup
		// has already run.
		if(criticalMessages != null) return;
		
		warnings         = new HashMap();
		criticalMessages = new HashMap();
		
		warnings.put("generic_warning", "Generic warning: Something went awry.");
		warnings.put("display_resolution_low", "Unable to set a desired resolution. The display has defaulted to the next smallest resolution.");
		warnings.put("graphics_load_fail", "There was a problem loading one or more graphics resources.");
		warnings.put("sound_load_fail", "There was a problem loading one or more sound resources.");
		warnings.put("font_load_fail", "There was a problem loading one or more font resources.");
		warnings.put("data_load_fail", "There was a problem loading one or more data resources.");
		warnings.put("external_data_load_fail", "There was a problem loading one or more external data resources.");
		warnings.put("bad_asset_path", "The path to an asset was incorrect or malformed.");
		warnings.put("bad_frame_data", "An animation contained bad frame data.");
		warnings.put("file_write_fail", "There was a problem opening/creating/writing to a file.");
		warnings.put("screenshot_write_fail", "There was a problem while taking a screenshot.");
		warnings.put("purchase_fail", "There was a problem completing a purchase.");
		warnings.put("mac_fullscreen_fail", "Due to a bug in LWJGL regarding retina display, fullscreen cannot be enabled on Macs at this time.");
		
		// A key found here wins over the same key in warnings, because forKey checks this table
		// first.
		criticalMessages.put("unknown", "There was an unspecified, unplanned error. Sorry about that!");
		criticalMessages.put("unknown_mega_fail", "There was a rather large unspecified, unplanned error. Sorry about that!");
		criticalMessages.put("display_resolution_impossible", "Unable to set resolution. Monitor detected as smaller than 960x540. The system does not meet the minimum requirements for the game.");
		criticalMessages.put("display_resolution_fail", "Unable to set resolution. Failed to set resolution for unknown reasons.");
		criticalMessages.put("no_xdata", "No extension data module was defined.");
		criticalMessages.put("data_read_fail", "There was an internal problem writing data.");
		criticalMessages.put("data_write_fail", "There was an internal problem writing data.");
		criticalMessages.put("data_cast_fail", "There was a problem casting data.");
		criticalMessages.put("data_bad_format", "There was a problem loading/deserializing data.");
		criticalMessages.put("data_bad_tag", "There was a problem deserializing data due to an unknown tag.");
		criticalMessages.put("file_read_fail", "There was a problem reading a file.");
		criticalMessages.put("bad_sound_asset_type", "Invalid sound asset type.");
		criticalMessages.put("bad_sound_asset", "There was a problem constructing a sound resource due to an invalid asset.");
		criticalMessages.put("event_throw_fail", "There was a problem throwing an event.");
		criticalMessages.put("scene_init_fail", "There was an exception while initializing the scene.");
		criticalMessages.put("logic_fail", "There was an exception during game logic.");
		criticalMessages.put("draw_fail", "There was an exception during drawing.");
		criticalMessages.put("abstract_instantiation_error", "There was an attempt to instantiate an abstract class. Don't do that!");
	}

	/**
	 * Creates an error by its key. The key "null" maps to the generic
	 * "unknown_mega_fail" message; a key that is not known is used as its own
	 * message. Warning keys give a WARNING severity, all others CRITICAL.
	 *
	 * @param key The key in the HashMap
	 * @return An error code, message and severity.
	 */
	public static ErrorInfo forKey(String key) {
		// The tables must be filled before any lookup.
		initMessages();
		
		Severity s = Severity.CRITICAL;
		String msg;
		// The key must not be null, since equals is called on it.
		if(!key.equals("null")) {
			if(criticalMessages.containsKey(key)) {
				msg = (String) criticalMessages.get(key);	
			} else if(warnings.containsKey(key)) {
				s = Severity.WARNING;
				msg = (String) warnings.get(key);
			} else {
				// For example, forKey("disk full") gives code and message both "disk full" with
				// CRITICAL severity.
				msg = key;
			}
		} else {
			// The code stays "null" while the message comes from unknown_mega_fail, and severity
			// stays CRITICAL.
			msg = (String) criticalMessages.get("unknown_mega_fail");
		}

		return new ErrorInfo(key, msg, s);
	}

	/**
	 * Writes the full trace, including any causes, into an in-memory buffer and returns it as one
	 * string.
	 */
	public static String stackTraceToString(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Leaves code, message, severity and notes all null; only instances built by forKey have these
	 * set.
	 */
	public ErrorInfo() {
	}

	//Net stuff
	public static String getLocalHostAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch(UnknownHostException uhe) {
			Log.log("Net: Unable to get local IP address (UnknownHostException)");
			Log.log(uhe.getMessage());
			// Falls back to the loopback address text when the local host name cannot be resolved.
			return "127.0.0.1";
		}
	}

	// Returns the first interface address not matching the skipped prefixes, else the local host address.
	private static String findLocalAddress() {
		// If the interfaces cannot be listed, the result falls back to getLocalHostAddress.
		Enumeration e;
		try{
			e = NetworkInterface.getNetworkInterfaces();
		} catch(SocketException se) {
			Log.log("Net: Unable to get IP address (SocketException)");
			Log.log(se.getMessage());
			return getLocalHostAddress();
		}

		while(e.hasMoreElements()) {
			NetworkInterface n = (NetworkInterface) e.nextElement();
			Enumeration ee = n.getInetAddresses();
			while(ee.hasMoreElements())
			{
				InetAddress i = (InetAddress) ee.nextElement();
				String ip = i.getHostAddress();
				if(ip.startsWith("127")) continue;
				if(ip.startsWith("192")) continue;
				if(ip.startsWith("10.")) continue;
				if(ip.startsWith("172.16.")) continue;
				if(ip.startsWith("172.31")) continue;
				if(ip.startsWith("224")) continue;
				if(ip.startsWith("239")) continue;
				if(ip.equals("255.255.255.255")) continue;
				return ip;
			}
		}

		// Reached when there are no interfaces or when every address matched a skip rule.
		Log.log("Net: Unable to determine IP address. Returning local IP.");

		return getLocalHostAddress();
	}

	public static void setAuthenticator(ProxyAuthenticator auth) {
		// Sets the JVM-wide default, so every later URL connection that asks for credentials uses
		// it.
		Authenticator.setDefault(auth);
	}

	/**
	 * A malformed URL returns null, but any later failure returns a DownloadThread with size -1
	 * and null file and streams, so callers must handle both results.
	 */
	public static DownloadThread downloadFile(String strUrl, String file, DownloadMode mode) {
		Log.log(LogLevel.VERBOSE, "Forming URL");
		URL url;
		try {
			url = new URL(strUrl);
		} catch(MalformedURLException e) {
			Log.log(LogLevel.MAJOR, "Malformed URL while downloading file.");
			return null;
		}

		try {
			Log.log(LogLevel.VERBOSE, "Opening connection");
			URLConnection connection = url.openConnection();


			Log.log(LogLevel.VERBOSE, "Getting size");
			long size;
			// Java 7 and later read the length as a long; 1.5 and later use the int form, which
			// gives -1 for lengths above the int range; older versions record -1, the same value
			// used for an unknown length.
			if(Engine.javaVersion >= 1.7) {
				size = connection.getContentLengthLong();
			} else if(Engine.javaVersion >= 1.5) {
				size = connection.getContentLength();
			} else {
				size = -1;
			}
			Log.log(LogLevel.VERBOSE, "Size: " + size);

			File f;

			Log.log(LogLevel.VERBOSE, "Creating file");
			f = new File(file);
			// Removes any existing file at the path first; the result of the delete is not
			// checked.
			if(f.exists()) f.delete();

			Log.log(LogLevel.VERBOSE, "Setting up for download");
			// Asking for the input stream is where the request is actually made, so network errors
			// here go to the catch below.
			ReadableByteChannel rbc = Channels.newChannel(connection.getInputStream());
			FileOutputStream fos = new FileOutputStream(f);

			// The thread takes over the channel and the output stream, and the bytes are copied
			// when its run method executes.
			DownloadThread thread =  new DownloadThread(mode, size, f, rbc, fos);

			// SYNCHRONOUS calls run on the caller's thread, so the copy ends before this returns;
			// for other modes nothing here starts the transfer, so the caller must.
			if(mode == DownloadMode.SYNCHRONOUS) {
				thread.run();
			}

			return thread;
		} catch(Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);

			Log.log(LogLevel.MAJOR, "Exception while downloading file:");
			Log.log(LogLevel.MAJOR, sw.toString());

			// Stands in for a failed download: size -1, no file and no streams.
			return new DownloadThread(mode, -1, null, null, null);
		}
	}

	/**
	 * Works the same way as downloadFile, except that File.createTempFile chooses the target in
	 * the default temp directory; a prefix shorter than three characters makes that call throw,
	 * and the catch below turns the error into the placeholder thread.
	 */
	public static DownloadThread downloadTempFile(String strUrl, String prefix, String suffix, DownloadMode mode) {
		Log.log(LogLevel.VERBOSE, "Forming URL");
		URL url;
		try {
			url = new URL(strUrl);
		} catch(MalformedURLException e) {
			Log.log(LogLevel.MAJOR, "Malformed URL while downloading temp file.");
			return null;
		}

		try {
			Log.log(LogLevel.VERBOSE, "Opening connection");
			URLConnection connection = url.openConnection();


			Log.log(LogLevel.VERBOSE, "Getting size");
			long size;
			if(Engine.javaVersion >= 1.7) {
				size = connection.getContentLengthLong();
			} else if(Engine.javaVersion >= 1.5) {
				size = connection.getContentLength();
			} else {
				size = -1;
			}
			Log.log(LogLevel.VERBOSE, "Size: " + size);


			Log.log(LogLevel.VERBOSE, "Creating temp file");
			// The name is the prefix, then generated characters, then the suffix; a null suffix
			// becomes ".tmp".
			File f = File.createTempFile(prefix, suffix);

			Log.log(LogLevel.VERBOSE, "Setting up for download");
			ReadableByteChannel rbc = Channels.newChannel(connection.getInputStream());
			FileOutputStream fos = new FileOutputStream(f);

			DownloadThread thread =  new DownloadThread(mode, size, f, rbc, fos);

			//Synchronous
			if(mode == DownloadMode.SYNCHRONOUS) {
				thread.run();
			}

			return thread;
		} catch(Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);

			Log.log(LogLevel.MAJOR, "Exception while downloading temp file:");
			Log.log(LogLevel.MAJOR, sw.toString());

			return new DownloadThread(mode, -1, null, null, null);
		}
	}
}
