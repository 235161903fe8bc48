package com.miretro.cambridgeconnect.tidal.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Creator of a playlist; name is null for playlists made by the service itself.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class Creator implements Serializable {
    // When Gson is built to require Expose, only fields with that annotation are read.
    @SerializedName("id")
    @Expose
    private int mId;
    @SerializedName("name")
    @Expose
    private String mName;

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
