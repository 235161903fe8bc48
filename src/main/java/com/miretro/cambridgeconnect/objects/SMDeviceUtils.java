/*
 * Classifies a UPnP player by model name. playerIsStringRay returns true for three exact names and
 * false for every other name.
 */
package com.miretro.cambridgeconnect.objects;

import com.velrevo.platinum.SMUPnPDevice;

public class SMDeviceUtils {

    public static boolean playerIsStringRay(SMUPnPDevice theDevice) {

        boolean isStringRayDevice = false;
        // The string switch is exact and case-sensitive, and a null modelName throws
        // NullPointerException.
        switch(theDevice.modelName) {
            case "Stream Magic 6":
                isStringRayDevice = true;
                break;
            case "Minx Xi":
                isStringRayDevice = true;
                break;
            case "NP30":
                isStringRayDevice = true;
                break;
        }
        return isStringRayDevice;
    }
}
