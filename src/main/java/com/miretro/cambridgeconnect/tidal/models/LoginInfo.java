/*
 * Gson model of a login result: a user id, a session id and a country code, all kept as strings.
 * The setters let code build or update one without JSON.
 */
package com.miretro.cambridgeconnect.tidal.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("WeakerAccess")
public class LoginInfo implements Serializable {

    @SerializedName("userId")
    private String mUserId;
    @SerializedName("sessionId")
    private String mSessionId;
    @SerializedName("countryCode")
    private String mCountryCode;

    /**
     * Explicit no-arg constructor. All three fields start null until they are parsed or set.
     */
    public LoginInfo() {

    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String value) {
        mUserId = value;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String value) {
        mSessionId = value;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String value) {
        mCountryCode = value;
    }

    /**
     * Prints all three fields in quotes, so an unset value appears as 'null'.
     */
    @Override
    public String toString() {
        return "LoginInfo{" +
                "mUserId='" + mUserId + '\'' +
                ", mSessionId='" + mSessionId + '\'' +
                ", mCountryCode='" + mCountryCode + '\'' +
                '}';
    }
}
