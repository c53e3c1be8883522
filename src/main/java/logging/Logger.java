/*
 * Static Logcat helpers sharing one tag and two process-wide switches. Each message is prefixed
 * with the class and method that called into Logger, found by walking the stack. The many entry
 * points all reduce to info, debug or error output, so they share the same gating.
 */
package logging;

import android.util.Log;

/**
 * The app's one logger. Messages go to Logcat under the calling class's name while the logger is
 * enabled; debug, trace and the entry markers only while debug is on as well.
 */
public final class Logger {

    private static final String TAG = "NetPrint";
    /**
     * These switches are static, so one setEnabled or setDebug call affects every caller in the
     * process.
     */
    private static boolean enabled = true;
    private static boolean debug = false;

    private Logger() {
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static void setDebug(boolean value) {
        debug = value;
    }

    /** The frame of whoever called into this class. */
    private static String caller() {
        // The stack starts with caller itself and any other Logger frames. The first frame from
        // another class is the code that asked to log, and it yields a prefix such as
        // "SomeClass.someMethod".
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (StackTraceElement frame : stack) {
            if (!frame.getClassName().equals(Logger.class.getName())) {
                return frame.getClassName() + "." + frame.getMethodName();
            }
        }
        // Only reached if every frame belongs to Logger.
        return TAG;
    }

    public static void log(String message) {
        if (enabled) {
            Log.i(TAG, caller() + " : " + message);
        }
    }

    public static void debug(String message) {
        if (enabled && debug) {
            Log.d(TAG, caller() + " : " + message);
        }
    }

    public static void trace() {
        // Logs an empty message, so only the caller prefix appears, and only while debug is on.
        debug("");
    }

    public static void logEntry() {
        debug("enter");
    }

    public static void enter() {
        debug("enter");
    }

    public static void logCaller() {
        debug("called");
    }

    public static void logValue(Object value) {
        log(String.valueOf(value));
    }

    public static void logUri(Object uri) {
        log("URI : " + uri);
    }

    public static void error(String message) {
        if (enabled) {
            Log.e(TAG, caller() + " : " + message);
        }
    }

    public static void error(Throwable e) {
        logError(e);
    }

    public static void logError(String message) {
        error(message);
    }

    public static void logError(Throwable e) {
        if (enabled) {
            Log.e(TAG, caller(), e);
        }
    }

    public static void logError(String message, Throwable e) {
        if (enabled) {
            Log.e(TAG, caller() + " : " + message, e);
        }
    }

    public static void logException(Throwable e) {
        logError(e);
    }

    public static String byteToHex(byte b) {
        // %02X on a byte gives two uppercase digits, using the unsigned value, so -1 prints as FF.
        return String.format("%02X", b);
    }

    public static String toHexString(byte[] bytes) {
        // Each byte takes two digits and a space. trim removes the last space, so {1, -1} gives
        // "01 FF" and an empty array gives "".
        StringBuilder hex = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            hex.append(byteToHex(b)).append(' ');
        }
        return hex.toString().trim();
    }
}
