/*
 * Bundles four TrackDataSet groups labelled new, top, recommended and rising, each with its own
 * getter and setter and each null until set. With no SerializedName on any field, Gson's default
 * naming would match JSON keys spelled exactly like the fields, for instance mTopTrackDataSet.
 */
package com.miretro.cambridgeconnect.tidal.models;

import java.io.Serializable;

public class TidalRecommendsTrackDataSet implements Serializable {

    /**
     * Nothing links the four groups, so setting one leaves the others untouched.
     */
    private TrackDataSet mNewTrackDataSet;
    private TrackDataSet mTopTrackDataSet;
    private TrackDataSet mRecommendedTrackDataSet;
    private TrackDataSet mTidalRisingTrackDataSet;

    public TrackDataSet getNewTrackDataSet() {
        return mNewTrackDataSet;
    }

    public void setNewTrackDataSet(TrackDataSet newTrackDataSet) {
        mNewTrackDataSet = newTrackDataSet;
    }

    public TrackDataSet getTopTrackDataSet() {
        return mTopTrackDataSet;
    }

    public void setTopTrackDataSet(TrackDataSet topTrackDataSet) {
        mTopTrackDataSet = topTrackDataSet;
    }

    public TrackDataSet getRecommendedTrackDataSet() {
        return mRecommendedTrackDataSet;
    }

    public void setRecommendedTrackDataSet(TrackDataSet recommendedTrackDataSet) {
        mRecommendedTrackDataSet = recommendedTrackDataSet;
    }

    public TrackDataSet getTidalRisingTrackDataSet() {
        return mTidalRisingTrackDataSet;
    }

    public void setTidalRisingTrackDataSet(TrackDataSet tidalRisingTrackDataSet) {
        mTidalRisingTrackDataSet = tidalRisingTrackDataSet;
    }
}
