package com.miretro.cambridgeconnect.tidal;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Simple class with static helpers for logging and for displaying toasts
 */
public class Logger {

    /**
     * Simple static d log helper function which is used in the SDK code; it does not log anything.
     *
     * @param message a simple message, ignored
     */
    public static void d(String message) {
    }

    /**
     * Simple static d log helper function which logs the message with the given tag.
     *
     * @param message a simple message to log
     */
    public static void d(String tag, String message) {
        // Sent straight to android.util.Log at debug level under the caller's tag.
        Log.d(tag, message);
    }

    /**
     * Simple static toast function which displays a long Toast
     *
     * @param context the context to use to display the toast over
     * @param message a simple message to display in a toast
     */
    public static void showToast(Context context, String message) {
        // Must be called on a thread with a Looper, usually the main thread, for the toast to
        // show.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
