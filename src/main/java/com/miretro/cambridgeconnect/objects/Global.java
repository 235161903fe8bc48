/*
 * Collects app-wide constants in one class of static fields and enums: intent action and extra
 * keys that broadcast senders and receivers must match exactly, device-type values with their
 * control-bus command codes, UPnP service identifiers, power-state values, UI request codes and
 * shared Typeface slots. Most fields are public static but not final, so any code can reassign
 * them at runtime. No method here does any work; the only stored data besides the fields is the
 * display label held by each BUILD_FLAVOR constant.
 */
package com.miretro.cambridgeconnect.objects;

import android.graphics.Typeface;

/**
 * Holds global constants that are used throughout the app.
 * <p/>
 */
public class Global {

    public static final String INTENT_UPDATE_NOW_PLAYING_FRAGMENT = "intent_update_now_playing";
    public static final String LAUNCH_SPOTIFY_INTENT_ACTION = "launch_spotify_intent_action";
    public static final String INTENT_CXR_ZONE_SWITCH_EVENT = "intent_cxr_zone_switch_event";

    /**
     * Are we running in a debug, beta or release build
     */
    public static enum BUILD_FLAVOR {
        /**
         * Each constant hands its label to the constructor, and getmBuild returns it, so
         * BETA.getmBuild() gives "Beta".
         */
        DEBUG("Debug"), BETA("Beta"), RELEASE("Release");

        private String mBuild;

        BUILD_FLAVOR(final String build) {
            mBuild = build;
        }

        public String getmBuild() {
            return mBuild;
        }
    }


    public static enum CustomerRequest {
        BETA, FEEDBACK, EARLY_UPDATE_FEEDBACK
    }

    /**
     * Kinds of busy state
     */
    public static enum BusyStatus {
        ADDING_TO_QUEUE, SEARCHING, GENERIC
    }

    /**
     * Options for the top level menu
     */
    public static enum MenuType {
        DEVICE, MOBILE_MUSIC, UPNP_LIBRARY, RADIO, INPUTS, QUEUE, EXIT, SETTINGS, HELP, FEEDBACK
    }

    /**
     * Volume control options of a device
     */
    public static enum VolumeSettings {
        /**
         * The trailing numbers match each constant's ordinal(), so reordering the constants would
         * change those positions for any code that maps numbers to them.
         */
        NO_VOLUME_CONTROL,              // 0
        DIGITAL_VOLUME_ONLY,            // 1
        DIGITAL_VOLUME_ENABLED_AND_HAS_EXT_VOLUME,   // 2
        DIGITAL_VOLUME_DISABLED_AND_HAS_EXT_VOLUME;       // 3
    }

    /**
     * VOLUME_MAX is a boxed, non-final Integer, so it can be changed at runtime, and comparisons
     * should use its int value.
     */
    public static Integer VOLUME_MAX = 28;

    // Default values
    public static Integer BASS_DEFAULT = 0;
    public static Integer TREBLE_DEFAULT = 0;
    public static Integer BALANCE_DEFAULT = 0;
    public static String VOLUME_UP = "VOLUME_UP";
    public static String VOLUME_DOWN = "VOLUME_DOWN";


    // Used for identifying what 'type' of device we are connected to
    public static Integer CONTROL_BUS_AMP = 0;
    public static Integer AZUR_AVR = 1;

    /**
     * Codes are kept as strings of hex digits rather than numbers; amp and AVR use different
     * volume and power codes.
     */
    public static String CBUS_COMMAND = "1072";
    public static String CBUS_AMP_VOLUME_UP = "1010";
    public static String CBUS_AMP_VOLUME_DOWN = "1011";
    public static String CBUS_AMP_POWER_ON = "100e";
    public static String CBUS_AMP_POWER_OFF = "100f";
    public static String CBUS_AMP_APP_POWER_ON = "106e";
    public static String CBUS_AMP_APP_POWER_OFF = "106f";
    public static String CBUS_AVR_VOLUME_UP = "104c";
    public static String CBUS_AVR_VOLUME_DOWN = "104d";
    public static String CBUS_AVR_POWER_ON = "1064";
    public static String CBUS_AVR_POWER_OFF = "1065";

    /**
     * The first two are standard upnp-org serviceId URNs, while UUVOL_SERVICE_ID is written in the
     * service-type URN form instead.
     */
    public static String RENDERING_CONTROL_SERVICE_ID = "urn:upnp-org:serviceId:RenderingControl";
    public static String AV_TRANSPORT_SERVICE_ID = "urn:upnp-org:serviceId:AVTransport";
    public static String UUVOL_SERVICE_ID = "urn:UuVol-com:service:UuVolControl";

    public static Integer UUVOL_CONTROL_VERSION = 3;

    /**
     * Device Status
     */
    public static String POWER_STATE_ON = "ON";
    public static String POWER_STATE_OFF = "OFF";
    public static String POWER_STATE_IDLE = "IDLE";
    public static String EDGE_NQ_MODEL_NUMBER = "3467";

    public static Integer POWER_ON = 1;
    public static Integer POWER_IDLE = 0;


    // UI preference values and request codes
    public static Integer UI_PREFERENCE = 1;
    public static Integer UI_DISCOVERY_PREFERENCE = 2;
    public static Integer QUEUE_ACTIVITY_REQUEST_CODE = 234;
    public static Integer SHOW_DEVICE_LIST = 10;
    public static Integer EXIT_APP = 11;

    /**
     * These Typeface slots start as null and nothing in this class sets them, so a reader gets
     * null until some code assigns a font.
     */
    public static Typeface smRegular_typeface;
    public static Typeface smItalic_typeface;
    public static Typeface smBold_typeface;
    public static Typeface smBlack_typeface;
    public static Typeface smLight_typeface;
    public static Typeface smLightItalic_typeface;
    public static Typeface smSemiBold_typeface;
    public static Typeface smExtraLight_typeface;

    /**
     * Mixes power states (ON, OFF, IDLE) with connection events (CONNECTED, REMOVED) in one enum.
     */
    public static enum CONNECTED_PLAYER_STATUS {
        ON,
        OFF,
        IDLE,
        CONNECTED,
        REMOVED
    }

    public static enum TutorialOverlay {
        PLAYERS,
        UPNP_BROWSE,
        ALBUM,
        QUEUE,
        PORTRAIT_MAIN
    }

    public static final String CUSTOMER_SUPPORT_EMAIL = "support@hifi-vendor.example";
    /**
     * Unlike the boxed Integer fields above, these are final int compile-time constants, so they
     * can serve as switch case labels.
     */
    public static final int GENRE_LIST = 110;
    public static final int LOCATION_LIST = 112;

    public static final String INTENT_EXTRA_DEVICE_STATUS = "INTENT_EXTRA_DEVICE_STATUS";
    public static final String INTENT_LOCALBROADCAST_DEVICE = "INTENT_LOCALBROADCAST_DEVICE";
    public static final String INTENT_LOCALBROADCAST_SHUTDOWN = "INTENT_LOCALBROADCAST_SHUTDOWN";

    public static final String INTENT_LOCALBROADCAST_RESTART_UPNP = "INTENT_LOCALBROADCAST_RESTART_UPNP";
    public static final String INTENT_LOCALBROADCAST_PRESET_ADDED = "INTENT_LOCALBROADCAST_PRESET_ADDED";

    // SM UPNP service intents
    public static final String UPNP_SERVICE_STARTED_INTENT_ACTION = "upnp_service_started_intent_action";
    public static final String UPNP_SERVICE_STOPPED_INTENT_ACTION = "upnp_service_stopped_intent_action";
    public static final String INTENT_EXTRA_SM_UPNP_DEVICE = "intent_extra_sm_upnp_device";

    public static final String INTENT_SHOW_IDLE_DIALOG = "intent_show_idle_dialog";
    public static final String INTENT_DISABLE_EDGE_NQ = "intent_edge-disabled_event";
    public static final String IS_EDGE_NQ_ENABLED = "is_edge_enabled";
}
