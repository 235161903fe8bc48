/*
 * Holds app-wide constants: a product registration address, an instance id of 0, and settings
 * request code 99 with result code 100.
 */
package com.miretro.cambridgeconnect.objects;

public class SMConstants {

    public static final String REGISTER_PRODUCT_URL = "https://www.audio-vendor.example/register";
    public static final int INSTANCE_ID = 0;
    public static final int SETTINGS_ACTIVITY_REQUEST_CODE = 99;
    public static final int SETTINGS_ACTIVITY_UI_CHANGE_REQUIRED = 100;

}
