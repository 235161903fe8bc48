package com.miretro.cambridgeconnect.tidal.models;

import java.io.Serializable;

// Track data set that also carries the album the tracks belong to.
@SuppressWarnings({"unused", "WeakerAccess"})
public class AlbumTrackDataSet extends TrackDataSet implements Serializable {

    // This field has no @SerializedName, so Gson would only fill it from a key literally named
    // "mAlbum".
    private Album mAlbum;

    public Album getAlbum() {
        return mAlbum;
    }

    public void setAlbum(Album album) {
        mAlbum = album;
    }
}
