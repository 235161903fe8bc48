/*
 * Gson-mapped model of one album. Gson fills each private field from the JSON key named in its
 * SerializedName annotation, and Serializable lets the whole object, with its nested Artist
 * values, go through Java serialization. Only id, title and cover have setters, so every other
 * value comes from parsing alone. Keys absent from the JSON leave ints at 0, booleans at false and
 * references at null.
 */
package com.miretro.cambridgeconnect.tidal.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Album implements Serializable {

    @SerializedName("id")
    private int mId;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("duration")
    private int mDuration;
    // The streaming flags are stored exactly as received. Nothing in this class combines them or
    // checks them against each other.
    @SerializedName("streamReady")
    private boolean mbStreamReady;
    @SerializedName("streamStartDate")
    private String mStreamStartDate;
    @SerializedName("allowStreaming")
    private boolean mbAllowStreaming;
    @SerializedName("premiumStreamingOnly")
    private boolean mbPremiumStreamingOnly;
    @SerializedName("explicit")
    private boolean mbExplicit;
    @SerializedName("numberOfTracks")
    private int mNumberOfTracks;
    @SerializedName("numberOfVideos")
    private int mNumberOfVideos;
    @SerializedName("numberOfVolumes")
    private int mNumberOfVolumes;
    @SerializedName("releaseDate")
    private String mReleaseDate;
    @SerializedName("copyright")
    private String mCopyright;
    @SerializedName("type")
    private String mType;
    @SerializedName("version")
    private String mVersion;
    @SerializedName("url")
    private String mUrl;
    @SerializedName("cover")
    private String mCover;
    @SerializedName("videoCover")
    private String mVideoCover;
    @SerializedName("upc")
    private String mUpc;
    @SerializedName("popularity")
    private int mPopularity;
    @SerializedName("audioQuality")
    private String mAudioQuality;
    // The single "artist" object and the "artists" list are parsed independently. Either one may
    // be present without the other.
    @SerializedName("artist")
    private Artist mArtist;
    @SerializedName("artists")
    private List<Artist> mArtists;

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getCover() {
        return mCover;
    }

    public boolean isAllowStreaming() {
        return mbAllowStreaming;
    }

    public boolean isPremiumStreamingOnly() {
        return mbPremiumStreamingOnly;
    }

    public boolean isStreamReady() {
        return mbStreamReady;
    }

    public boolean isExplicit() {
        return mbExplicit;
    }

    public int getDuration() {
        return mDuration;
    }

    public String getStreamStartDate() {
        return mStreamStartDate;
    }

    public int getNumberOfTracks() {
        return mNumberOfTracks;
    }

    public int getNumberOfVideos() {
        return mNumberOfVideos;
    }

    public int getNumberOfVolumes() {
        return mNumberOfVolumes;
    }

    public String getReleaseDate() {
        return mReleaseDate;
    }

    public String getCopyright() {
        return mCopyright;
    }

    public String getType() {
        return mType;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getVideoCover() {
        return mVideoCover;
    }

    public String getUpc() {
        return mUpc;
    }

    public int getPopularity() {
        return mPopularity;
    }

    public String getAudioQuality() {
        return mAudioQuality;
    }

    public Artist getArtist() {
        return mArtist;
    }

    public List<Artist> getArtists() {
        return mArtists;
    }

    // Returns an empty string when no artist object was parsed, so an album without an "artist"
    // key yields "" here instead of throwing.
    public String getArtistName() {
        return mArtist == null ? "" : mArtist.getName();
    }

    // These three setters let code build a minimal Album without JSON, for example from only an
    // id, a title and a cover.
    public void setId(int id) {
        mId = id;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setCover(String cover) {
        mCover = cover;
    }

}
