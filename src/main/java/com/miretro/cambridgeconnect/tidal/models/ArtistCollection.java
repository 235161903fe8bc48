/*
 * One page of artists, parsed by Gson. Unlike ArtistItemDataSet, each item is an Artist directly,
 * with no "created" wrapper. Limit, offset and the total count come from the same JSON keys as the
 * other paged sets.
 */
package com.miretro.cambridgeconnect.tidal.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class ArtistCollection implements Serializable {

    @SerializedName("limit")
    private int mLimit;
    @SerializedName("offset")
    private int mOffset;
    // Total from "totalNumberOfItems", kept separately from the list. The setters below can change
    // either one without updating the other.
    @SerializedName("totalNumberOfItems")
    private int mArtistsCount;
    @SerializedName("items")
    private List<Artist> mArtists;

    public int getLimit() {
        return mLimit;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getArtistsCount() {
        return mArtistsCount;
    }

    public List<Artist> getArtists() {
        return mArtists;
    }

    public void setLimit(int mLimit) {
        this.mLimit = mLimit;
    }

    public void setOffset(int mOffset) {
        this.mOffset = mOffset;
    }

    public void setArtistsCount(int mArtistsCount) {
        this.mArtistsCount = mArtistsCount;
    }

    public void setArtists(List<Artist> mArtists) {
        this.mArtists = mArtists;
    }
}
