/*
 * Holds the numeric error codes the TIDAL layer reports, including HTTP status codes, as named
 * constants. A static block builds a code-to-constant lookup table once, when the class loads.
 * fromValue uses that table to turn a raw number back into a constant.
 */
package com.miretro.cambridgeconnect.tidal.exception;

import com.miretro.cambridgeconnect.tidal.Logger;

import java.util.HashMap;
import java.util.Map;

public enum TidalErrorEnum {
    TIDAL_INVALID_PARAMS(-104),
    TIDAL_SUCCESS(0),
    TIDAL_COULD_NOT_RESOLVE_HOST(6),
    TIDAL_NETWORK_TIME_OUT(28),
    TIDAL_NETWORK_NOT_AVAILABLE(35),
    TIDAL_REQUEST_ERROR_OK(200),             /*	HTTP 200 Success request; data is returned */
    TIDAL_REQUEST_ERROR_BAD_REQ(400),        /*	HTTP 400 A bad request due to improper syntax */
    TIDAL_REQ_ERROR_UNAUTH(401),             /*	HTTP 401 The request requires user authentication */
    TIDAL_REQ_ERROR_NOT_FIND(404),           /*	HTTP 404 Not found */
    TIDAL_AUTH_ERROR(429);

    private final int mNumVal;


    TidalErrorEnum(int numVal) {
        mNumVal = numVal;
    }

    /**
     * Filled only by the static block below, which runs after every constant exists, so each
     * declared code is present; all codes here are distinct, so no entry overwrites another.
     */
    private static final Map<Integer, TidalErrorEnum> TIDAL_ERROR_ENUM_MAP = new HashMap<>();

    static
    {
        for (TidalErrorEnum tidalError : TidalErrorEnum.values())
        {
            TIDAL_ERROR_ENUM_MAP.put(tidalError.getValue(), tidalError);
        }
    }

    /**
     * Example: fromValue(401) returns TIDAL_REQ_ERROR_UNAUTH, while fromValue(500) logs the
     * unknown value and returns null, so callers must handle a null result.
     */
    static TidalErrorEnum fromValue(int value)
    {
        TidalErrorEnum errorEnum = TIDAL_ERROR_ENUM_MAP.get(value);

        if (null == errorEnum)
        {
            Logger.d("Error while parsing Tidal Error: Unknown Enum:" + value);
        }

        return errorEnum;
    }

    int getValue() {
        return mNumVal;
    }
}
