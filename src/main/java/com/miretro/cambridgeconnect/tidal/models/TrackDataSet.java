/*
 * Gson maps one page of a track listing into this class. limit and offset describe the page that
 * was requested, items holds the tracks, and the setters let a page be built by hand.
 */
package com.miretro.cambridgeconnect.tidal.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One page of tracks (or videos). totalNumberOfItems counts all pages and can exceed the size of
 * items.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class TrackDataSet implements Serializable {
    // Page size the request asked for.
    @SerializedName("limit")
    private int mLimit;
    @SerializedName("offset")
    private int mOffset;
    // Count across all pages; offset plus the number of items below this means more pages remain,
    // e.g. 0 + 50 < 120.
    @SerializedName("totalNumberOfItems")
    private int mTrackCount;
    @SerializedName("items")
    private List<Track> mTracks;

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

    public int getTrackCount() {
        return mTrackCount;
    }

    public void setTrackCount(int trackCount) {
        mTrackCount = trackCount;
    }

    // Null when the JSON has no items field, because Gson leaves the field unset.
    public List<Track> getTracks() {
        return mTracks;
    }

    public void setTracks(List<Track> tracks) {
        mTracks = tracks;
    }
}
