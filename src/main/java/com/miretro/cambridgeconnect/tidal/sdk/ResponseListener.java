/*
 * Callback pair that receives either a parsed result or a TidalException.
 */
package com.miretro.cambridgeconnect.tidal.sdk;

import com.miretro.cambridgeconnect.tidal.exception.TidalException;

public interface ResponseListener<T> {

    void OnResponse(T response);

    void OnErrorResponse(TidalException exception);
}
