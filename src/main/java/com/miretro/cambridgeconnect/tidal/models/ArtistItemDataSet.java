/*
 * One page of ArtistItem entries, parsed by Gson. It has the same limit, offset and
 * totalNumberOfItems keys as the album and artist pages, and its items keep the "created" wrapper.
 */
package com.miretro.cambridgeconnect.tidal.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class ArtistItemDataSet implements Serializable {
    @SerializedName("limit")
    private int mLimit;
    @SerializedName("offset")
    private int mOffset;
    // Read from "totalNumberOfItems". It is not derived from the size of mArtistItems.
    @SerializedName("totalNumberOfItems")
    private int mArtistCount;
    @SerializedName("items")
    private List<ArtistItem> mArtistItems;

    public int getLimit() {
        return mLimit;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getArtistCount() {
        return mArtistCount;
    }

    public List<ArtistItem> getArtistItems() {
        return mArtistItems;
    }

    public void setLimit(int mLimit) {
        this.mLimit = mLimit;
    }

    public void setOffset(int mOffset) {
        this.mOffset = mOffset;
    }

    public void setArtistCount(int mArtistCount) {
        this.mArtistCount = mArtistCount;
    }

    // Replaces the list reference as given. The count, limit and offset fields are left unchanged.
    public void setArtistItems(List<ArtistItem> albumItems) {
        mArtistItems = albumItems;
    }
}
