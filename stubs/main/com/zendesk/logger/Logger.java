/* Stand-in for the support SDK (not served by any registry): only the members that com/zendesk/sdk/storage calls. */
package com.zendesk.logger;

import android.util.Log;

public final class Logger {
    private Logger() {}
    public static void d(String tag, String message) { Log.d(tag, message); }
    public static void w(String tag, String message) { Log.w(tag, message); }
    public static void e(String tag, String message) { Log.e(tag, message); }
}
