/* Stand-in for the crash-reporting kit's start-up (not served by any registry): crash reporting is not rebuilt, it keeps the kits and does nothing else. */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * Ignores the context and kits and returns a new object on each call, unlike Fabric, which
     * starts the kits and returns one shared instance.
     */
    public static Fabric with(Context context, Object... kits) { return new Fabric(); }
}
