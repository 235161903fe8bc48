/*
 * Gson model of one playlist, whose identity is its uuid. equals and hashCode both go through
 * getUuid, so hash-based collections and PlaylistDataSet's duplicate check treat playlists with
 * equal uuids as the same. The remaining fields are read-only apart from created, and missing keys
 * leave their defaults.
 */
package com.miretro.cambridgeconnect.tidal.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Playlist implements Serializable {

    @SerializedName("uuid")
    @Expose
    private String mUuid;
    @SerializedName("title")
    @Expose
    private String mTitle;
    @SerializedName("numberOfTracks")
    @Expose
    private int mNumberOfTracks;
    @SerializedName("numberOfVideos")
    @Expose
    private int mNumberOfVideos;
    @SerializedName("creator")
    @Expose
    private Creator mCreator;
    @SerializedName("description")
    @Expose
    private String mDescription;
    @SerializedName("duration")
    @Expose
    private int mDuration;
    @SerializedName("lastUpdated")
    @Expose
    private String mLastUpdated;
    @SerializedName("created")
    @Expose
    private String mCreated;
    @SerializedName("type")
    @Expose
    private String mType;
    @SerializedName("publicPlaylist")
    @Expose
    private boolean mbIsPublicPlaylist;
    @SerializedName("url")
    @Expose
    private String mUrl;
    @SerializedName("image")
    @Expose
    private String mImage;
    @SerializedName("popularity")
    @Expose
    private int mPopularity;

    // Replaces a null uuid with "" on first read and stores it. Equality and hashing therefore
    // never see null, and all playlists without a uuid compare equal to each other.
    public String getUuid() {
        if (mUuid == null) {
            mUuid = "";
        }
        return mUuid;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getNumberOfTracks() {
        return mNumberOfTracks;
    }

    public int getNumberOfVideos() {
        return mNumberOfVideos;
    }

    public Creator getCreator() {
        return mCreator;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getDuration() {
        return mDuration;
    }

    public String getLastUpdated() {
        return mLastUpdated;
    }

    public String getCreated() {
        return mCreated;
    }

    public void setCreated(String created) {
        mCreated = created;
    }

    public String getType() {
        return mType;
    }

    // Reads the "publicPlaylist" flag, which is false when the key is absent.
    public boolean IsPublicPlaylist() {
        return mbIsPublicPlaylist;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getImage() {
        return mImage;
    }

    public int getPopularity() {
        return mPopularity;
    }

    // Compares only uuids. Two Playlist objects with uuid "x" but different titles are equal,
    // while a non-Playlist argument or null returns false through instanceof.
    @Override
    public boolean equals(Object object) {
        if (object instanceof Playlist) {
            Playlist playlist = (Playlist) object;
            return getUuid().contentEquals(playlist.getUuid());
        }
        return false;
    }

    // Kept consistent with equals by hashing the same non-null uuid string, so a playlist without
    // a uuid hashes as "".
    @Override
    public int hashCode() {
        return getUuid().hashCode();
    }
}
