/*
 * Index 0 of a fresh Throwable's stack trace is mark itself, so index 1 is its caller.
 */
package app.feed;

import android.util.Log;

/**
 * Marks, in the verbose log, the place it was called from.
 */
public final class DebugTrace {

    public static void mark() {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.v("DebugTrace", caller.toString());
    }
}
