/*
 * One entry of a playlist list. It pairs the playlist parsed from the JSON key "item" with that
 * entry's "created" string, and both fields are also public.
 */
package com.miretro.cambridgeconnect.tidal.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings({"unused", "WeakerAccess"})
public class PlaylistItem implements Serializable {

    @SerializedName("item")
    @Expose
    public Playlist mPlaylist;
    @SerializedName("created")
    @Expose
    public String mCreated;

    public String getCreated() {
        return mCreated;
    }

    public Playlist getPlaylist() {
        return mPlaylist;
    }
}
