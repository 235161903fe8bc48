package com.zendesk.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zendesk.logger.Logger;
import com.zendesk.sdk.model.settings.MobileSettings;
import com.zendesk.sdk.network.impl.ZendeskGsonProvider;

/**
 * <p>This class wraps the storage of the MobileSettings object for the SDK</p>
 * <p>The gson representation is stored, but the access to the stored object is
 * effectively abstracted behind this class</p>
 */
public class SdkSettingsStorage {

    private static final String LOG_TAG = SdkSettingsStorage.class.getSimpleName();

    private static final String PREFERENCES_FILE        = "ZendeskConfigStorage";
    private static final String MOBILE_SETTINGS_KEY     = "mobileconfiguration";

    private final SharedPreferences mSharedPreferences;


    /**
     * Initialize the SdkSettingsStorage
     */
    SdkSettingsStorage(Context context) {
        // Unlike IdentityStorage, a null context is not allowed here and fails on this call.
        mSharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }


    /**
     * Deletes any stored {@link MobileSettings} object
     */
    public void deleteStoredSettings() {
        Logger.d(LOG_TAG,"Deleting stored settings");
        // Clears the whole preferences file, which holds only the mobile settings key.
        mSharedPreferences.edit().clear().apply();
    }

    /**
     * Gets the stored {@link MobileSettings} object
     *
     * @return {@link MobileSettings} object if they exist, otherwise null
     */
    public MobileSettings getStoredSettings() {
        MobileSettings settings;
        final String serializedSettings = mSharedPreferences.getString(MOBILE_SETTINGS_KEY, null);
        // Only an absent key means no settings; a present but unreadable value is handled by the
        // catch below.
        if (serializedSettings != null) {
            Logger.d(LOG_TAG, "Found stored settings");
            Gson gson = ZendeskGsonProvider.INSTANCE.getZendeskGson();
            try {
                settings = gson.fromJson(serializedSettings, MobileSettings.class);
                Logger.d(LOG_TAG,"Successfully deserialised settings from storage");
            } catch (JsonSyntaxException e) {
                Logger.e(LOG_TAG, "Error deserialising MobileSettings from storage, going to remove stored settings");
                deleteStoredSettings();
                settings = null;
            }
        } else {
            Logger.w(LOG_TAG,"No stored configuration was found, returning null settings");
            settings = null;
        }
        return settings;
    }

    /**
     * Checks if there are stored {@link com.zendesk.sdk.model.settings.MobileSettings} object
     *
     * @return true if they exists otherwise false
     */
    public boolean hasStoredSdkSettings() {
        // Only checks that the key exists; the stored value may still fail to deserialise in
        // getStoredSettings.
        return mSharedPreferences.contains(MOBILE_SETTINGS_KEY);
    }


    /**
     * Sets the stored {@link com.zendesk.sdk.model.settings.MobileSettings} object
     *
     * @param mobileSettings the settings to store; null is not stored
     */
    public void setStoredSettings(MobileSettings mobileSettings) {
        // Null is refused so that storing null can't be mistaken for deleting; the existing
        // settings stay as they were.
        if (mobileSettings != null) {
            final Gson gson = ZendeskGsonProvider.INSTANCE.getZendeskGson();
            final String serializedSettings = gson.toJson(mobileSettings);

            mSharedPreferences.edit()
                    .putString(MOBILE_SETTINGS_KEY, serializedSettings)
                    .apply();

            Logger.d(LOG_TAG,"Successfully saved settings to storage");
        } else {
            Logger.e(LOG_TAG,"Not going to save null MobileSettings, use deleteStoredSettings()");
        }

    }

}
