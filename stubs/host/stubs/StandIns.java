/* Starts the stand-ins for the outside services (the streamers, the web lookup, the streaming
 * catalogue) on 127.0.0.1 and points the app's settings at them, as the phone's network would. */
package stubs;

import android.content.Context;
import android.preference.PreferenceManager;

import com.miretro.cambridgeconnect.objects.SMURLDiscover;

public final class StandIns {
    private StandIns() {}

    public static void start(Context app) throws java.io.IOException {
        StandInStreamer.start();
        StandInMediaStore.install(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SMURLDiscover.PREF_WEB_DISCOVERY_URL, StandInWebLookup.URL)
                .putString("tidal_api_base_url", CatalogueStandIn.start())
                .apply();
    }
}
