/*
 * Fixed values for the Tidal SDK: a logging switch and log tag, a cache entry limit, and string
 * keys and prefixes.
 */
package com.miretro.cambridgeconnect.tidal.sdk;

public class TidalSdkConstants {

    /**
     * Enable Tidal SDK's log
     */
    public static final boolean LOGGING_ENABLED = false;

    /**
     * Tag for Tidal SDK's logs
     */
    public static final String LOG_TAG = "TIDAL";

    /**
     * Max limit for cache entry.
     */
    public static final int MAX_CACHE_SIZE = 20;

    /**
     * These key names are plain strings, so renaming one changes the name that any code using it
     * stores or looks up under.
     */
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String COUNTRY_CODE = "countryCode";
    public static final String SESSION_ID = "sessionId";
    public static final String USER_ID = "userId";

    public static final String TIDAL_PASSWORD = "tidal-password:";
    public static final String TIDAL_USER = "tidal-user:";

}
