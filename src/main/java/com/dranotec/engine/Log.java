package com.dranotec.engine;

import com.dranotec.a.support.AsyncWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Static file logger. Output goes to the asynchronous writer, the buffered writer, or standard
 * output after a failure. Nothing is written until init() has run.
 */
public final class Log {
    
    //Log writer.
    private static BufferedWriter writer = null;
    
    //Alternate/asynchronous writer.
    private static AsyncWriter fileLog = null;
    
    //Whether we're enabled.
    private static boolean enabled = true;
    
    //Whether we're ready.
    private static boolean ready = false;
    
    //Whether file log is used.
    private static boolean useFileLog = true;
    
    //Maximum level that gets written.
    public static LogLevel level = LogLevel.MAJOR;
    
    //Whether to use console fallback.
    private static boolean consoleFallback = false;
    
    //Public logging flag.
    public static boolean logging = true;
    
    //Should suppression currently be enabled?
    private static boolean suppressed = false;
    
    //Prefix for game.
    public static String prefix = "";
    
    //Path to output log at and file name.
    private static String logPath;
    
    //Initialize log.
    public static void init() {
        // With logging disabled, ready stays false, so every write call returns at once.
        if (!enabled) {
            ready = false;
            return;
        }
        try {
            //Timestamp
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            Calendar cal = Calendar.getInstance();
            String timestamp = dateFormat.format(cal.getTime());
            
            String filename;
            String path = "";
            // An empty prefix gives a new name on each run, such as log_<timestamp>.txt, relative
            // to the working directory. A prefix gives one fixed name, <prefix>_log.txt, in the
            // user's home.
            if (prefix.equals("")) {
                filename = "log_" + timestamp + ".txt";
            } else {
                filename = prefix + "_log.txt";
                path = System.getProperty("user.home");
                // Backslashes become slashes and a trailing slash is added, so the filename can be
                // appended directly.
                path = path.replace("\\", "/");
                if (path.charAt(path.length() - 1) != '/') { //Make / the last character if it isn't.
                    path += "/";
                }
            }
            //Obtain writer.
            logPath = path + filename;
            if (useFileLog) {
                fileLog = new AsyncWriter(new File(logPath));
                fileLog.start();
                fileLog.append("Timestamp: " + timestamp + "\r\n");
            } else {
                // FileWriter without the append flag truncates, so an existing file with this name
                // is overwritten.
                writer = new BufferedWriter(new FileWriter(logPath));
                writer.write("Timestamp: " + timestamp + "\r\n");
            }
            // Clearing these lets a later init() switch output from the console back to a file.
            consoleFallback = false;
            ready = true;
            suppressed = false;
        } catch (Exception e) {
            // ready stays true so later messages still reach standard output. Because enabled is
            // now false, calling init() again sets ready to false and silences logging.
            enabled = false;
            ready = true;
            System.err.println("Unable to initialize log! Error details follow.");
            System.err.println(e.toString());
            System.err.println("Logging to file has been disabled due to errors.");
            System.out.flush();
            consoleFallback = true;
        }
    }
    
    //Return path to log.
    public static String getLogPath() {
        return logPath;
    }
    
    //Close log.
    public static void close() {
        if (!ready) return;
        try {
            // ready is not cleared. A later write to the closed buffered writer throws and
            // switches output to the console.
            if (fileLog != null) fileLog.close();
            if (writer == null) return;
            writer.close();
        } catch (Exception e) {
            System.err.println("Unable to close log! Error details follow.");
            System.err.println(e.toString());
            consoleFallback = true;
        }
    }
    
    //Write a string, no newline.
    private static void writeRaw(String s) {
        if (!ready) return;
        if (suppressed) return;
        
        try {
            //If console fallback, use system out.
            if (!consoleFallback) {
                if (fileLog != null) {
                    fileLog.append(s);
                    return;
                }
                // Flushing on every write keeps the file current if the process ends abruptly.
                writer.write(s);
                writer.flush();
            } else {
                System.out.print(s);
                System.out.flush();
            }
        } catch (Exception e) {
            //Disable writer. We're writing to console instead.
            System.err.println("Unable to write to log! Error details follow. Attempted to write \"" + s + "\"");
            System.err.println(e.toString());
            System.err.println("Logging to file has been disabled due to errors.");
            // After any write failure, all later output goes to the console until init() runs
            // again.
            consoleFallback = true;
        }
    }

    //Write a string, no newline.
    private static void writeLevel(LogLevel lvl, String s) {
        if (!ready) return;
        // Ordinals run MAJOR 0, MINOR 1, VERBOSE 2. With level MINOR, VERBOSE messages are
        // dropped.
        if (lvl.ordinal() > level.ordinal()) return;
        if (suppressed) return;
        
        try {
            //If console fallback, use system out.
            if (!consoleFallback) {
                if (fileLog != null) {
                    fileLog.append(s);
                    return;
                }
                writer.write(s);
                writer.flush();
            } else {
                System.out.print(s);
                System.out.flush();
            }
        } catch (Exception e) {
            //Disable writer. We're writing to console instead.
            System.err.println("Unable to write to log! Error details follow. Attempted to write \"" + s + "\"");
            System.err.println(e.toString());
            System.err.println("Logging to file has been disabled due to errors.");
            consoleFallback = true;
        }
    }
    
    //Log a string.
    public static void log(String s) {
        // This overload applies no level filter.
        if (!ready) return;
        if (suppressed) return;
        
        try {
            //If console fallback, use system out.
            if (!consoleFallback) {
                if (fileLog != null) {
                    // The file gets \r\n line endings, while the console path uses println and the
                    // platform separator.
                    fileLog.append(s + "\r\n");
                    return;
                }
                writer.write(s + "\r\n");
                writer.flush();
            } else {
                System.out.println(s);
                System.out.flush();
            }
        } catch (Exception e) {
            //Disable writer. We're writing to console instead.
            System.err.println("Unable to write to log! Error details follow. Attempted to write \"" + s + "\"");
            System.err.println(e.toString());
            System.err.println("Logging to file has been disabled due to errors.");
            consoleFallback = true;
        }
    }
    
    //Log a string at a certain level. If it is > level verbosity, discard it.
    public static void log(LogLevel lvl, String s) {
        if (!ready) return;
        if (lvl.ordinal() > level.ordinal()) return;
        if (suppressed) return;
        
        try {
            //If console fallback, use system out.
            if (!consoleFallback) {
                if (fileLog != null) {
                    fileLog.append(s + "\r\n");
                    return;
                }
                writer.write(s + "\r\n");
                writer.flush();
            } else {
                System.out.println(s);
                System.out.flush();
            }
        } catch (Exception e) {
            //Disable writer. We're writing to console instead.
            System.err.println("Unable to write to log! Error details follow. Attempted to write \"" + s + "\"");
            System.err.println(e.toString());
            System.err.println("Logging to file has been disabled due to errors.");
            consoleFallback = true;
        }
    }
    
    //Stop logging.
    private static void suppress() {
        suppressed = true;
    }

    //Resume logging.
    private static void resume() {
        suppressed = false;
    }
    
    //Ask whether we're suppressed.
    private static boolean isSuppressed() {
        return suppressed;
    }
    
    //Are we currently writing something?
    public static boolean isWriting() {
        // Only the asynchronous writer can hold queued text, because the buffered writer flushes
        // on every call.
        if (fileLog != null) {
            return fileLog.hasPending();
        } else {
            return false;
        }
    }
    
}
