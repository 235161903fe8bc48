/*
 * Gson maps one page of an album listing into this class. limit and offset describe the page that
 * was requested, and items holds the albums on it.
 */
package com.miretro.cambridgeconnect.tidal.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One page of albums. totalNumberOfItems counts all pages and can exceed the size of items.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class AlbumDataSet implements Serializable {
    // Page size the request asked for.
    @SerializedName("limit")
    private int mLimit;
    @SerializedName("offset")
    private int mOffset;
    // Count across all pages; e.g. offset 0, 50 items and a total of 120 means two more pages
    // remain.
    @SerializedName("totalNumberOfItems")
    private int mAlbumCount;
    @SerializedName("items")
    private List<Album> mAlbums;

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

    public int getAlbumCount() {
        return mAlbumCount;
    }

    public void setAlbumCount(int albumCount) {
        mAlbumCount = albumCount;
    }

    // Null when the JSON has no items field, because Gson leaves the field unset.
    public List<Album> getAlbums() {
        return mAlbums;
    }
}
