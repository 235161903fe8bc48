package com.miretro.cambridgeconnect.diagnostics;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * @description Custom class to used toast or log for track the debug
 *              information.
 */
public class SMLog {

	/**
	 * @param context
	 *            Contains the current context of the activity, used to show
	 *            the toast
	 * @param message
	 *            Text to be shown
	 * 
	 */

	public static void showToast(final Context context, final String message) {
		// Uses LENGTH_LONG and must be called on a thread with a Looper, usually the UI thread.
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * @param exception
	 *            string to be logged
	 */
	public static void m(String exception) {
		// Every message goes under the one tag, at debug level.
		Log.d("Stream Magic Debugger", exception);
	}

}
