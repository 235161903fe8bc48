/*
 * One entry of an album list. It pairs the album parsed from the JSON key "item" with that entry's
 * "created" string.
 */
package com.miretro.cambridgeconnect.tidal.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings({"unused", "WeakerAccess"})
public class AlbumItem implements Serializable {
    @SerializedName("item")
    public Album mAlbum;
    @SerializedName("created")
    public String mCreated;

    public String getCreated() {
        return mCreated;
    }

    public Album getAlbum() {
        return mAlbum;
    }
}
