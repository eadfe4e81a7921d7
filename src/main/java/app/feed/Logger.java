package app.feed;

import android.util.Log;

/**
 * Logs the place it was called from.
 */
public final class Logger {

    public static void log() {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d("Logger", caller.toString());
    }
}
