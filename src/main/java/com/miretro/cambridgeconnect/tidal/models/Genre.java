/*
 * Read-only Gson model of a genre: its name, path, image and flags for which content types it has.
 * No setters exist, so values come only from parsing.
 */
package com.miretro.cambridgeconnect.tidal.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Genre implements Serializable {

    @SerializedName("name")
    private String mName;
    @SerializedName("path")
    private String mPath;
    /**
     * Each has* flag is false when its key is missing from the JSON, so a missing key reads the
     * same as an explicit false.
     */
    @SerializedName("hasPlaylists")
    private boolean mbHasPlaylists;
    @SerializedName("hasArtists")
    private boolean mbHasArtists;
    @SerializedName("hasAlbums")
    private boolean mbHasAlbums;
    @SerializedName("hasTracks")
    private boolean mbHasTracks;
    @SerializedName("hasVideos")
    private boolean mbHasVideos;
    @SerializedName("image")
    private String mImage;

    public String getName() {
        return mName;
    }

    public String getPath() {
        return mPath;
    }

    public boolean isHasPlaylists() {
        return mbHasPlaylists;
    }

    public boolean isHasArtists() {
        return mbHasArtists;
    }

    public boolean isHasAlbums() {
        return mbHasAlbums;
    }

    public boolean isHasTracks() {
        return mbHasTracks;
    }

    public boolean isHasVideos() {
        return mbHasVideos;
    }

    public String getImage() {
        return mImage;
    }
}
