/*
 * Gson model of an error response. It holds an integer status, a sub-status and a user-facing
 * message, and TidalException can carry one.
 */
package com.miretro.cambridgeconnect.tidal.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Error implements Serializable {

    @SerializedName("status")
    private int mStatus;
    @SerializedName("subStatus")
    private int mSubStatus;
    /**
     * The JSON key is "userMessage", but the field and its accessors use the shorter name
     * "message".
     */
    @SerializedName("userMessage")
    private String mMessage;

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public int getSubStatus() {
        return mSubStatus;
    }

    public void setSubStatus(int subStatus) {
        mSubStatus = subStatus;
    }

    /**
     * Used for logging. For example, status 404 with no message prints Error{mStatus=404,
     * mSubStatus=0, mMessage='null'}.
     */
    @Override
    public String toString() {
        return "Error{" +
                "mStatus=" + mStatus +
                ", mSubStatus=" + mSubStatus +
                ", mMessage='" + mMessage + '\'' +
                '}';
    }
}
