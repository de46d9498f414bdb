package com.dranotec.engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import com.dranotec.core.DownloadMode;
import com.dranotec.core.DownloadThread;
import com.dranotec.core.Engine;
import com.dranotec.core.Log;
import com.dranotec.core.LogLevel;

/**
 * Downloads files from a URL into a local or temporary file.
 * 
 * The download methods return DownloadThread objects, which perform the copy;
 * in SYNCHRONOUS mode the copy is run before returning. A malformed URL returns
 * null, other failures return a DownloadThread without a file.
 */

public final class Downloader {
	
	//Install authenticator.
	public static void setAuthenticator(ProxyAuthenticator auth) {
		Authenticator.setDefault(auth);
	}
	
	//Download a file to the specified local path. Returns a DownloadThread.
	public static DownloadThread download(String file, String local, DownloadMode mode) {
		//Create URL to file.
		URL url;
		try {
			Log.log(LogLevel.VERBOSE, "Forming URL");
			url = new URL(file);
		} catch (MalformedURLException e) {
			Log.log(LogLevel.MAJOR, "Malformed URL while downloading file.");
			return null;
		}
		try {
			Log.log(LogLevel.VERBOSE, "Opening connection");
			URLConnection connection;
			connection = url.openConnection();
			long size = -1;
			//Obtain size of file from connection content length.
			Log.log(LogLevel.VERBOSE, "Getting size");
			if (Engine.javaVersion >= 1.7) {
				size = connection.getContentLengthLong();
		    } else if (Engine.javaVersion >= 1.5) {
		    	size = connection.getContentLength();
		    }
			Log.log(LogLevel.VERBOSE, "Size: " + size);
			//Create output path. Ensure no such file already exists.
			Log.log(LogLevel.VERBOSE, "Creating file");
			File outfile = new File(local);
			if (outfile.exists()) {
				outfile.delete();
			}
			//Open NIO channels to the remote object. Set up file output.
			Log.log(LogLevel.VERBOSE, "Setting up for download");
			ReadableByteChannel channel = Channels.newChannel(connection.getInputStream());
			FileOutputStream fileStream = new FileOutputStream(outfile);
			
			//Initialize DownloadThread with this data.
			DownloadThread download = new DownloadThread(mode, size, outfile, channel, fileStream);
			if (mode == DownloadMode.SYNCHRONOUS) {
				download.run();
			}
			
			return download;
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			Log.log(LogLevel.MAJOR, "Exception while downloading file:");
			Log.log(LogLevel.MAJOR, sw.toString());
			return new DownloadThread(mode, -1, null, null, null);
		}
	}
	
	//Download a file to a temp file. Returns a DownloadThread.
    public static DownloadThread downloadTemp(String file, String prefix, String suffix, DownloadMode mode) {
    	//Create URL to file.
		URL url;
		try {
			Log.log(LogLevel.VERBOSE, "Forming URL");
			url = new URL(file);
		} catch (MalformedURLException e) {
			Log.log(LogLevel.MAJOR, "Malformed URL while downloading temp file.");
			return null;
		}
        try {
            Log.log(LogLevel.VERBOSE, "Opening connection");
            URLConnection connection;
            connection = url.openConnection();
            long size = -1;
			//Obtain size of file from connection content length.
			Log.log(LogLevel.VERBOSE, "Getting size");
			if (Engine.javaVersion >= 1.7) {
				size = connection.getContentLengthLong();
		    } else if (Engine.javaVersion >= 1.5) {
		    	size = connection.getContentLength();
		    }
			Log.log(LogLevel.VERBOSE, "Size: " + size);
            //Create temp file.
            Log.log(LogLevel.VERBOSE, "Creating temp file");
            File tempFile = File.createTempFile(prefix, suffix);
            //Open NIO channels to the remote object. Set up file output.
            Log.log(LogLevel.VERBOSE, "Setting up for download");
			ReadableByteChannel channel = Channels.newChannel(connection.getInputStream());
			FileOutputStream fileStream = new FileOutputStream(tempFile);
			
			//Initialize DownloadThread with this data.
			DownloadThread download = new DownloadThread(mode, size, tempFile, channel, fileStream);
			if (mode == DownloadMode.SYNCHRONOUS) {
				download.run();
			}
			
			return download;
        } catch (Exception e) {
        	StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			Log.log(LogLevel.MAJOR, "Exception while downloading temp file:");
			Log.log(LogLevel.MAJOR, sw.toString());
            return new DownloadThread(mode, -1, null, null, null);
        }
    }
    
}
