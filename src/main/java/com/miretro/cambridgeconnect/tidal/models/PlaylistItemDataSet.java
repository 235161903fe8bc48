/*
 * Maps one JSON page of playlist items through Gson. The limit, offset and totalNumberOfItems keys
 * land in three ints, and the items key lands in a list, all exposed by plain getters and setters.
 * The fields are public, so callers can also bypass the accessors.
 */
package com.miretro.cambridgeconnect.tidal.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PlaylistItemDataSet implements Serializable {

    @SerializedName("limit")
    @Expose
    public int mLimit;
    @SerializedName("offset")
    @Expose
    public int mOffset;
    @SerializedName("totalNumberOfItems")
    @Expose
    public int mPlaylistItemsCount;
    /**
     * Left null when the items key is absent or null, so read getPlaylistItems with a null check.
     */
    @SerializedName("items")
    @Expose
    public List<PlaylistItem> mPlaylistItems = null;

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

    public int getPlaylistItemsCount() {
        return mPlaylistItemsCount;
    }

    public void setPlaylistItemsCount(int playlistItemsCount) {
        mPlaylistItemsCount = playlistItemsCount;
    }

    public List<PlaylistItem> getPlaylistItems() {
        return mPlaylistItems;
    }

    public void setPlaylistItems(List<PlaylistItem> playlistItems) {
        mPlaylistItems = playlistItems;
    }
}
