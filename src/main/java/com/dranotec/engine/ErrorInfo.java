/*
 * Builds error records from short tag strings and also holds helpers that download a URL to a
 * file. forTag fills two static message tables on its first call and looks the tag up in them,
 * which fixes both the message and the severity; callers then attach details such as stack traces
 * before passing the record on in an event. The download methods open a URLConnection and read its
 * reported size. They then open the target file and hand the channel and stream to a
 * DownloadThread, running it at once in synchronous mode.
 */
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
import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * Carries the tag, message and severity of an error, plus any details
 *   added to it
 */

public class ErrorInfo {
    /**
     * Tag-to-message tables filled together by initMessages; forTag checks the critical table
     * before the warning one.
     */
    private static HashMap warningMessages;
    private static HashMap criticalMessages;

    private String tag;
    private String message;
    private Severity severity;

    /**
     * Free-form strings added after creation, such as stack traces, kept in the order they were
     * added.
     */
    private ArrayList details;

    private ErrorInfo(String tag, String message, Severity severity) {
        this.tag = tag;
        this.message = message;
        this.severity = severity;
        this.details = new ArrayList();
    }

    public final String getTag() {
        return tag;
    }

    public final String getMessage() {
        return message;
    }

    public final Severity getSeverity() {
        return severity;
    }

    public final void addDetail(String s) {
        details.add(s);
    }

    /**
     * Returns a new list, so changes made by the caller do not reach this record's own details.
     */
    public final ArrayList getDetails() {
        return new ArrayList(details);
    }

    /**
     * Both tables are created and filled in one go, so testing criticalMessages alone tells
     * whether the work is done.
     */
    private static void initMessages() {
        if (criticalMessages == null) {
            warningMessages = new HashMap();
            criticalMessages = new HashMap();

            warningMessages.put("generic_warning", "Generic warning: Something went awry.");
            warningMessages.put("display_resolution_low", "Unable to set a desired resolution. The display has defaulted to the next smallest resolution.");
            warningMessages.put("graphics_load_fail", "There was a problem loading one or more graphics resources.");
            warningMessages.put("sound_load_fail", "There was a problem loading one or more sound resources.");
            warningMessages.put("font_load_fail", "There was a problem loading one or more font resources.");
            warningMessages.put("data_load_fail", "There was a problem loading one or more data resources.");
            warningMessages.put("external_data_load_fail", "There was a problem loading one or more external data resources.");
            warningMessages.put("bad_asset_path", "The path to an asset was incorrect or malformed.");
            warningMessages.put("bad_frame_data", "An animation contained bad frame data.");
            warningMessages.put("file_write_fail", "There was a problem opening/creating/writing to a file.");
            warningMessages.put("screenshot_write_fail", "There was a problem while taking a screenshot.");
            warningMessages.put("purchase_fail", "There was a problem completing a purchase.");
            warningMessages.put("mac_fullscreen_fail", "Due to a bug in LWJGL regarding retina display, fullscreen cannot be enabled on Macs at this time.");

            criticalMessages.put("unknown", "There was an unspecified, unplanned error. Sorry about that!");
            criticalMessages.put("unknown_mega_fail", "There was a rather large unspecified, unplanned error. Sorry about that!");
            criticalMessages.put("display_resolution_impossible", "Unable to set resolution. Monitor detected as smaller than 960x540. The system does not meet the minimum requirements for the game.");
            criticalMessages.put("display_resolution_fail", "Unable to set resolution. Failed to set resolution for unknown reasons.");
            criticalMessages.put("no_xdata", "No extension data module was defined.");
            criticalMessages.put("data_read_fail", "There was an internal problem reading data.");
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
    }

    /**
     * Picks message and severity from the tag. Null or the text "null" gets the unknown_mega_fail
     * message at CRITICAL, while the stored tag stays as given. A critical key is CRITICAL and a
     * warning key such as file_write_fail is WARNING; any other key, e.g. "my_error", becomes its
     * own message at CRITICAL.
     */
    public static ErrorInfo forTag(String key) {
        initMessages();

        String msg;

        Severity s = Severity.CRITICAL;
        if ((key == null) || key.equals("null")) {
            msg = (String)criticalMessages.get("unknown_mega_fail");
        } else if (criticalMessages.containsKey(key)) {
            msg = (String)criticalMessages.get(key);
        } else if (warningMessages.containsKey(key)) {
            s = Severity.WARNING;
            msg = (String)warningMessages.get(key);
        } else {
            msg = key;
        }

        ErrorInfo i = new ErrorInfo(key, msg, s);
        return i;
    }

    /**
     * Renders the full printed trace of e, causes included, as one string suited to addDetail.
     */
    public static String stackTraceOf(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Leaves tag, message, severity and the details list null; forTag is the path that fills them.
     */
    public ErrorInfo() {

    }

    /**
     * Sets the process-wide default Authenticator, which java.net consults for later connections
     * that ask for credentials, including those the download methods open.
     */
    public static void setAuthenticator(ProxyAuthenticator auth) {
        Authenticator.setDefault(auth);
    }

    /**
     * Returns null only for a malformed URL; any later exception is logged and turned into a
     * DownloadThread with size -1 and no file, channel or stream.
     */
    public static DownloadThread downloadFile(String urlString, String path, DownloadMode mode) {
        URL url;

        try {
            Log.log(LogLevel.VERBOSE, "Forming URL");
            url = new URL(urlString);
        }
        catch (MalformedURLException e) {
            Log.log(LogLevel.MAJOR, "Malformed URL while downloading file.");
            return null;
        }

        try {
            Log.log(LogLevel.VERBOSE, "Opening connection");
            URLConnection conn = url.openConnection();

            Log.log(LogLevel.VERBOSE, "Getting size");
            long sizeOf;

            // Core.javaVersion picks the call: getContentLengthLong from 1.7 on, otherwise the int
            // getContentLength, with -1 below 1.5. Both report -1 when the server gives no length,
            // and the int form also does so above Integer.MAX_VALUE.
            if (Core.javaVersion >= 1.7) {
                sizeOf = conn.getContentLengthLong();
            }
            else if (Core.javaVersion >= 1.5) {
                sizeOf = conn.getContentLength();
            }
            else {
                sizeOf = -1;
            }

            Log.log(LogLevel.VERBOSE, "Size: " + sizeOf);

            Log.log(LogLevel.VERBOSE, "Creating file");

            // Any existing file at path is deleted before the output stream creates it anew.
            File id = new File(path);
            if (id.exists()) {
                id.delete();
            }

            Log.log(LogLevel.VERBOSE, "Setting up for download");
            // getInputStream throws on an I/O failure, which lands in the catch below before any
            // DownloadThread is built.
            ReadableByteChannel rbc = Channels.newChannel(conn.getInputStream());
            FileOutputStream fos = new FileOutputStream(id);

            DownloadThread dThread = new DownloadThread(mode, sizeOf, id, rbc, fos);
            // Synchronous mode runs the transfer on the calling thread before returning; other
            // modes return the thread without running it here.
            if (mode == DownloadMode.SYNCHRONOUS) {
                dThread.run();
            }

            return dThread;
        }
        catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));

            Log.log(LogLevel.MAJOR, "Exception while downloading file:");
            Log.log(LogLevel.MAJOR, sw.toString());

            return new DownloadThread(mode, -1, null, null, null);
        }
    }

    /**
     * Follows the same flow as downloadFile, but the target is a newly created temporary file
     * instead of a given path.
     */
    public static DownloadThread downloadTempFile(String urlString, String prefix, String suffix, DownloadMode mode) {
        URL url;

        try {
            Log.log(LogLevel.VERBOSE, "Forming URL");
            url = new URL(urlString);
        }
        catch (MalformedURLException e) {
            Log.log(LogLevel.MAJOR, "Malformed URL while downloading temp file.");
            return null;
        }

        FileOutputStream fos;

        try {
            Log.log(LogLevel.VERBOSE, "Opening connection");
            URLConnection conn = url.openConnection();

            Log.log(LogLevel.VERBOSE, "Getting size");
            long sizeOf;

            if (Core.javaVersion >= 1.7) {
                sizeOf = conn.getContentLengthLong();
            }
            else if (Core.javaVersion >= 1.5) {
                sizeOf = conn.getContentLength();
            }
            else {
                sizeOf = -1;
            }

            Log.log(LogLevel.VERBOSE, "Size: " + sizeOf);

            Log.log(LogLevel.VERBOSE, "Creating temp file");

            // createTempFile places the file in the default temporary directory. A prefix shorter
            // than three characters throws IllegalArgumentException, which the catch below turns
            // into the placeholder DownloadThread, and a null suffix means ".tmp".
            File id = File.createTempFile(prefix, suffix);

            Log.log(LogLevel.VERBOSE, "Setting up for download");
            ReadableByteChannel rbc = Channels.newChannel(conn.getInputStream());
            fos = new FileOutputStream(id);

            DownloadThread dThread = new DownloadThread(mode, sizeOf, id, rbc, fos);
            if (mode == DownloadMode.SYNCHRONOUS) {
                dThread.run();
            }

            return dThread;
        }
        catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));

            Log.log(LogLevel.MAJOR, "Exception while downloading temp file:");
            Log.log(LogLevel.MAJOR, sw.toString());

            // Placeholder with size -1 and null file, channel and stream, so callers can tell a
            // failed setup from a malformed URL, which returned null above.
            return new DownloadThread(mode, -1, null, null, null);
        }
    }
}
