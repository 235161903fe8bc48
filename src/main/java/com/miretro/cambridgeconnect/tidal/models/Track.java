/*
 * Maps one track object from JSON through Gson, holding its identity, timing, loudness, streaming
 * flags, numbering, artist and album links, plus extra fields for video entries. No setters exist,
 * so values arrive only from deserialization or from direct writes to the public video fields. The
 * getArtistName and getCover helpers read through the nested Artist and Album and return an empty
 * string when that object is missing.
 */
package com.miretro.cambridgeconnect.tidal.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Track implements Serializable {

    /**
     * Primitive fields such as this one fall back to 0, 0.0 or false when their JSON key is
     * absent, so a missing value can't be told apart from a real zero or false.
     */
    @SerializedName("id")
    private int mId;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("duration")
    private int mDuration;
    @SerializedName("replayGain")
    private float mReplayGain;
    @SerializedName("peak")
    private float mPeak;
    @SerializedName("allowStreaming")
    private boolean mbAllowStreaming;
    @SerializedName("streamReady")
    private boolean mbStreamReady;
    @SerializedName("streamStartDate")
    private String mStreamStartDate;
    @SerializedName("premiumStreamingOnly")
    private boolean mbPremiumStreamingOnly;
    @SerializedName("trackNumber")
    private int mTrackNumber;
    @SerializedName("volumeNumber")
    private int mVolumeNumber;
    @SerializedName("version")
    private String mVersion;
    @SerializedName("popularity")
    private int mPopularity;
    @SerializedName("copyright")
    private String mCopyright;
    @SerializedName("url")
    private String mUrl;
    @SerializedName("isrc")
    private String mIsrc;
    @SerializedName("editable")
    private boolean mbEditable;
    @SerializedName("explicit")
    private boolean mbExplicit;
    @SerializedName("audioQuality")
    private String mAudioQuality;
    /**
     * This single artist object is separate from the artists list below. getArtistName reads only
     * this one, so a track whose JSON lists artists but omits artist yields an empty name.
     */
    @SerializedName("artist")
    private Artist mArtist;
    @SerializedName("artists")
    private List<Artist> mArtists = null;
    @SerializedName("album")
    private Album mAlbum;
    //video ds
    @SerializedName("releaseDate")
    public String mReleaseDate;
    /**
     * Like releaseDate above, this and the remaining video fields are public, so other code can
     * assign them directly as well as through Gson.
     */
    @SerializedName("imagePath")
    public String mImagePath;
    @SerializedName("imageId")
    public String mImageId;
    @SerializedName("quality")
    public String mQuality;
    @SerializedName("type")
    public String mType;
    /**
     * Typed as Object, so Gson stores whatever generic value the adsUrl key holds, such as a
     * string, a map or null.
     */
    @SerializedName("adsUrl")
    public Object mAdsUrl;
    @SerializedName("adsPrePaywallOnly")
    public boolean mbAdsPrePaywallOnly;

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getDuration() {
        return mDuration;
    }

    public float getReplayGain() {
        return mReplayGain;
    }

    public float getPeak() {
        return mPeak;
    }

    public boolean isAllowStreaming() {
        return mbAllowStreaming;
    }

    public boolean isStreamReady() {
        return mbStreamReady;
    }

    public String getStreamStartDate() {
        return mStreamStartDate;
    }

    public boolean isPremiumStreamingOnly() {
        return mbPremiumStreamingOnly;
    }

    public int getTrackNumber() {
        return mTrackNumber;
    }

    public int getVolumeNumber() {
        return mVolumeNumber;
    }

    public String getVersion() {
        return mVersion;
    }

    public int getPopularity() {
        return mPopularity;
    }

    public String getCopyright() {
        return mCopyright;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getIsrc() {
        return mIsrc;
    }

    public boolean isEditable() {
        return mbEditable;
    }

    public boolean isExplicit() {
        return mbExplicit;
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

    public Album getAlbum() {
        return mAlbum;
    }


    public String getReleaseDate() {
        return mReleaseDate;
    }

    public String getImagePath() {
        return mImagePath;
    }


    public String getImageId() {
        return mImageId;
    }


    public String getQuality() {
        return mQuality;
    }

    public String getType() {
        return mType;
    }


    public Object getAdsUrl() {
        return mAdsUrl;
    }


    public boolean isAdsPrePaywallOnly() {
        return mbAdsPrePaywallOnly;
    }

    /**
     * Returns an empty string rather than null when no artist object was parsed, and otherwise
     * passes through Artist.getName unchanged.
     */
    public String getArtistName() {
        return mArtist == null ? "" : mArtist.getName();
    }

    /**
     * Uses the same fallback for the album: an empty string when mAlbum is null, else the cover
     * value exactly as Album.getCover returns it.
     */
    public String getCover() {
        return mAlbum == null ? "" : mAlbum.getCover();
    }
}
