/*
 * Exception that carries a TidalErrorEnum constant and, optionally, the parsed Error body. Both
 * are set after construction through setters and start out null.
 */
package com.miretro.cambridgeconnect.tidal.exception;

public class TidalException extends Exception {

    private TidalErrorEnum mTidalErrorEnum;
    private com.miretro.cambridgeconnect.tidal.models.Error mError;

    public TidalErrorEnum getErrorEnum() {
        return mTidalErrorEnum;
    }

    /**
     * Converts the number through TidalErrorEnum.fromValue. An unrecognised code stores null here
     * and replaces any constant set earlier.
     */
    public void setErrorEnum(int errorNum) {
        this.mTidalErrorEnum = TidalErrorEnum.fromValue(errorNum);
    }

    public void setErrorEnum(TidalErrorEnum tidalErrorEnum) {
        this.mTidalErrorEnum = tidalErrorEnum;
    }

    public com.miretro.cambridgeconnect.tidal.models.Error getError() {
        return mError;
    }

    public void setError(com.miretro.cambridgeconnect.tidal.models.Error error) {
        this.mError = error;
    }
}
