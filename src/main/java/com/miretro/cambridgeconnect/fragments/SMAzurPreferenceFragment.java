/*
 * Settings screen that fills a support-library PreferenceFragment from the preferences_azur XML,
 * with a tag and title for whoever shows it.
 */
package com.miretro.cambridgeconnect.fragments;

import android.os.Bundle;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;

public class SMAzurPreferenceFragment extends PreferenceFragment {

    public static final String FRAGMENT_TAG = "CBUS_SETTINGS_TAG";

    /**
     * Resolved once, when the class loads, through SMApplication.getInstance(). The application
     * instance must therefore exist before this class is first used.
     */
    public static final String FRAGMENT_TITLE = SMApplication.getInstance().getString(R.string.control_bus_prefs_title);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_azur);
    }

}
