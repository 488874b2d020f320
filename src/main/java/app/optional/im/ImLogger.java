package app.optional.im;

import android.util.Log;

/**
 * Writes the core's log under one tag, as far as LogController lets it.
 */
public final class ImLogger {
    static final String TAG = "IM";

    private ImLogger() {
    }

    public static void info(String message) {
        info(message, true, false);
    }

    /**
     * @param important false for frequent lines, which are written at debug level
     */
    public static void info(String message, boolean important) {
        info(message, important, false);
    }

    /**
     * @param force written even while the log is switched off
     */
    public static void info(String message, boolean important, boolean force) {
        int level = important ? Log.INFO : Log.DEBUG;
        if (LogController.allows(level, force)) {
            Log.println(level, TAG, message);
        }
    }

    public static void warn(String message) {
        if (LogController.allows(Log.WARN, false)) {
            Log.w(TAG, message);
        }
    }

    public static void error(Throwable e) {
        error("error", e);
    }

    public static void error(String message, Throwable e) {
        if (LogController.allows(Log.ERROR, false)) {
            Log.e(TAG, message, e);
        }
    }
}
