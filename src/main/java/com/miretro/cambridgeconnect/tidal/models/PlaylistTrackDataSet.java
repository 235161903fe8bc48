/*
 * Holds one page of playlist track entries read by Gson, with limit, offset and totalNumberOfItems
 * as ints and items as a list of PlaylistTrack.
 */
package com.miretro.cambridgeconnect.tidal.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PlaylistTrackDataSet implements Serializable {
    @SerializedName("limit")
    private int mLimit;
    @SerializedName("offset")
    private int mOffset;
    @SerializedName("totalNumberOfItems")
    private int mTrackCount;
    /**
     * Null when the items key is missing.
     */
    @SerializedName("items")
    private List<PlaylistTrack> mTracks;

    public int getLimit() {
        return mLimit;
    }

    public void setLimit(int limit) {
        mLimit = limit;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    public List<PlaylistTrack> getTracks() {
        return mTracks;
    }

    public void setTracks(List<PlaylistTrack> tracks) {
        mTracks = tracks;
    }

    public int getTrackCount() {
        return mTrackCount;
    }

    public void setTrackCount(int trackCount) {
        mTrackCount = trackCount;
    }
}
