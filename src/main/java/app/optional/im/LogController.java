package app.optional.im;

import android.util.Log;

/**
 * The core's log switch and the lowest level that is written.
 */
public final class LogController {
    private static volatile boolean enabled = true;
    private static volatile int minLevel = Log.VERBOSE;

    private LogController() {
    }

    public static void setEnabled(boolean open) {
        enabled = open;
    }

    static void setMinLevel(int level) {
        minLevel = level;
    }

    static boolean allows(int level, boolean force) {
        return (enabled || force) && level >= minLevel;
    }
}
