/*
 * Bundles four AlbumDataSet groups labelled new, top, recommended and rising, each set and read
 * through its own accessor pair. No field names a JSON key, so under Gson's default naming a
 * whole-object parse would look for keys spelled like the fields, such as mNewAlbumDataSet.
 */
package com.miretro.cambridgeconnect.tidal.models;

import java.io.Serializable;

public class TidalRecommendsAlbumDataSet implements Serializable {

    /**
     * Every field starts null and stays so until its setter runs.
     */
    private AlbumDataSet mNewAlbumDataSet;
    private AlbumDataSet mTopAlbumDataSet;
    private AlbumDataSet mRecommendedAlbumDataSet;
    private AlbumDataSet mTidalRisingAlbumDataSet;

    public AlbumDataSet getNewAlbumDataSet() {
        return mNewAlbumDataSet;
    }

    public void setNewAlbumDataSet(AlbumDataSet newAlbumDataSet) {
        mNewAlbumDataSet = newAlbumDataSet;
    }

    public AlbumDataSet getTopAlbumDataSet() {
        return mTopAlbumDataSet;
    }

    public void setTopAlbumDataSet(AlbumDataSet topAlbumDataSet) {
        mTopAlbumDataSet = topAlbumDataSet;
    }

    public AlbumDataSet getRecommendedAlbumDataSet() {
        return mRecommendedAlbumDataSet;
    }

    public void setRecommendedAlbumDataSet(AlbumDataSet recommendedAlbumDataSet) {
        mRecommendedAlbumDataSet = recommendedAlbumDataSet;
    }

    public AlbumDataSet getTidalRisingAlbumDataSet() {
        return mTidalRisingAlbumDataSet;
    }

    public void setTidalRisingAlbumDataSet(AlbumDataSet tidalRisingAlbumDataSet) {
        mTidalRisingAlbumDataSet = tidalRisingAlbumDataSet;
    }
}
