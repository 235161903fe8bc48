package com.miretro.cambridgeconnect.objects;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;

import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.XML.SMWebDiscoveryItem;
import com.miretro.cambridgeconnect.XML.SMWebDiscoveryXMLHandler;
import com.miretro.cambridgeconnect.interfaces.SMWebDiscoveryListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the web discovery service which streamers it knows on this network and hands the parsed
 * lookups to the listener on the main thread. The service's address comes from the
 * "web_discovery_url" preference; with no address set, nothing is fetched and the listener is not
 * called. A failed fetch or parse is logged and the listener is not called either.
 */
public class SMURLDiscover extends AsyncTask<Void, Void, SMWebDiscoveryItem> {

    public static final String PREF_WEB_DISCOVERY_URL = "web_discovery_url";
    /**
     * Applies to connecting and again to reading.
     */
    private static final int TIMEOUT_MS = 5000;

    private final SMWebDiscoveryListener listener;

    public SMURLDiscover(SMWebDiscoveryListener listener) {
        this.listener = listener;
    }

    @Override
    protected SMWebDiscoveryItem doInBackground(Void... params) {
        SMApplication app = SMApplication.getInstance();
        // Without the application instance no address is read and nothing is fetched.
        String address = app == null ? null
                : PreferenceManager.getDefaultSharedPreferences(app).getString(PREF_WEB_DISCOVERY_URL, null);
        if (address == null || address.isEmpty())
            return null;

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            InputStream in = connection.getInputStream();
            SMWebDiscoveryXMLHandler handler = new SMWebDiscoveryXMLHandler();
            // Parsed as UTF-8 whatever the server declares.
            Xml.parse(in, Xml.Encoding.UTF_8, handler);
            in.close();
            return handler.currentLookups;
        } catch (Exception e) {
            Log.i("SMURLDiscover", "Web discovery failed: " + e);
            return null;
        } finally {
            // Runs on success and on failure, so the connection is always let go.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(SMWebDiscoveryItem result) {
        // A reply without a closing lookups element has no item list and is not passed on.
        if (result != null && result.items != null && listener != null)
            listener.OnWebDiscoverCompleted(result);
    }
}
