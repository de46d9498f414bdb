/*
 * Static logger. openLog picks a file path, opens either an AsyncWriter or a BufferedWriter, and
 * writes a timestamp header. Each write method then goes to that file or, once an error has
 * occurred, to System.out. Until openLog has run, or while suspended, every write is silently
 * dropped. The level-taking methods also drop messages above the configured level.
 */
package com.dranotec.core;

import com.dranotec.a.support.AsyncWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class Log {
    private static BufferedWriter writer = null;
    private static AsyncWriter logFile = null;
    private static boolean loggingEnabled = true;
    private static boolean initialized = false;
    private static boolean useLogFile = true;
    /**
     * Messages whose LogLevel ordinal exceeds this one are dropped. With MAJOR, the first
     * constant, only MAJOR messages pass.
     */
    public static LogLevel level = LogLevel.MAJOR;
    /**
     * Set after any open, write or close failure. From then on, writes go to System.out until
     * openLog succeeds again.
     */
    private static boolean consoleFallback = false;
    public static boolean echoEnabled = true;
    private static boolean suspended = false;
    /**
     * Empty means a timestamped file in the working directory. Otherwise the name is
     * prefix_log.txt in the user's home directory.
     */
    public static String prefix="";
    private static String currentPath;

    public static void openLog() {
        // Leaves the logger uninitialized, so later writes are dropped rather than sent to the
        // console.
        if (!loggingEnabled) {
            initialized = false;
            return;
        }
        try {
            String ts = timestamp();
            String filename;
            String outputDir="";
            if( prefix.equals("")==true) {
                filename = "log_" + ts + ".txt";
            } else {
                filename = prefix+"_log.txt";
                outputDir = System.getProperty("user.home");
                // Backslashes become slashes and a trailing slash is ensured. A prefix "game" with
                // home C:\Users\x gives C:/Users/x/game_log.txt.
                outputDir = outputDir.replace("\\", "/");
                if (outputDir.charAt(outputDir.length() - 1) != '/') {
                    outputDir += "/";
                }
            }
            currentPath = outputDir + filename;
            if (useLogFile == true) {
                logFile = new AsyncWriter(new File(currentPath));
                logFile.open();
                logFile.write("Timestamp: " + ts + "\r\n");
            } else {
                writer = new BufferedWriter(new FileWriter(currentPath));
                writer.write("Timestamp: " + ts + "\r\n");
            }
            consoleFallback = false;
            initialized = true;
            suspended = false;
        } catch (Exception e) {
            loggingEnabled = false;
            initialized = true;
            System.err.println("Unable to initialize log! Error details follow.");
            System.err.println(e.toString());
            System.err.println("Logging to file has been disabled due to errors.");
            System.out.flush();
            consoleFallback = true;
        }
    }

    public static String getLogPath() {
        return currentPath;
    }

    /**
     * Closes the async writer and then the buffered one. initialized stays true afterwards, so
     * later writes go to the closed writer and fail over to the console.
     */
    public static void closeLog() {
        if (initialized == false) return;
        try {
            if (logFile != null) {
                logFile.close();
            }
            if (writer == null) return;
            writer.close();
        } catch (Exception e) {
            System.err.println("Unable to close log! Error details follow.");
            System.err.println(e.toString());
            consoleFallback = true;
        }
    }

    /**
     * Writes the text exactly as given, with no line ending and no level check.
     */
    private static void writeRaw(String text) {
        if (initialized == false || suspended == true) return;
        try {
            if (consoleFallback == false) {
                if (logFile != null) {
                    logFile.write(text);
                } else {
                    writer.write(text);
                    writer.flush();
                }
            } else {
                System.out.print(text);
                System.out.flush();
            }
        } catch (Exception e) {
            System.err.println("Unable to write to log! Error details follow. Attempted to write \"" + text + "\"");
            System.err.println(e.toString());
            System.err.println("Logging to file has been disabled due to errors.");
            consoleFallback = true;
        }
    }

    /**
     * Same as writeRaw, but filtered by level.
     */
    private static void writeLevel(LogLevel _level, String text) {
        if (initialized == false || _level.ordinal() > level.ordinal() || suspended == true) {
            return;
        }
        try {
            if (consoleFallback == false) {
                if (logFile != null) {
                    logFile.write(text);
                } else {
                    writer.write(text);
                    writer.flush();
                }
            } else {
                System.out.print(text);
                System.out.flush();
            }
        } catch (Exception e) {
            System.err.println("Unable to write to log! Error details follow. Attempted to write \"" + text + "\"");
            System.err.println(e.toString());
            System.err.println("Logging to file has been disabled due to errors.");
            consoleFallback = true;
        }
    }

    /**
     * Appends CRLF for the file, or println for the console. There is no level filter.
     */
    public static void log(String text) {
        if (initialized == false || suspended == true) return;
        try {
            if (consoleFallback == false) {
                if (logFile != null) {
                    logFile.write(text + "\r\n");
                } else {
                    writer.write(text + "\r\n");
                    writer.flush();
                }
            } else {
                System.out.println(text);
                System.out.flush();
            }
        } catch (Exception e) {
            System.err.println("Unable to write to log! Error details follow. Attempted to write \"" + text + "\"");
            System.err.println(e.toString());
            System.err.println("Logging to file has been disabled due to errors.");
            consoleFallback = true;
        }
    }

    public static void log(LogLevel _level, String text) {
        if (initialized == false || _level.ordinal() > level.ordinal() || suspended == true) {
            return;
        }
        try {
            if (consoleFallback == false) {
                if (logFile != null) {
                    logFile.write(text + "\r\n");
                } else {
                    writer.write(text + "\r\n");
                    writer.flush();
                }
            } else {
                System.out.println(text);
                System.out.flush();
            }
        } catch (Exception e) {
            System.err.println("Unable to write to log! Error details follow. Attempted to write \"" + text + "\"");
            System.err.println(e.toString());
            System.err.println("Logging to file has been disabled due to errors.");
            consoleFallback = true;
        }
    }

    private static void suspend() {
        suspended = true;
    }

    private static void resume() {
        suspended = false;
    }

    private static boolean isSuspended() {
        return suspended;
    }

    /**
     * Only the async writer can report being busy. The buffered writer flushes on every write.
     */
    public static boolean isBusy() {
        if (logFile != null) {
            return logFile.isBusy();
        } else {
            return false;
        }
    }

    private static String timestamp() {
        // The pattern uses underscores only, so the timestamp can sit in a file name.
        DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }
}
