/*
 * log writes at debug level and trace at verbose level, each under the simple name of the given
 * class as tag.
 */
package app.debug;

import android.util.Log;

/**
 * Debug logging through android.util.Log, tagged with the calling class.
 */
public final class DebugLog {

    public static void log(String message, Class<?> from) {
        Log.d(from.getSimpleName(), message);
    }

    public static void trace(String message, Class<?> from) {
        Log.v(from.getSimpleName(), message);
    }
}
