/*
 * Bundles three PlaylistDataSet groups labelled new, exclusive and recommended together with a
 * MoodsDataSet, each held in its own field with a getter and setter. The fields carry no
 * SerializedName, so under Gson's default naming any parse of the whole object would match keys
 * spelled like the field names.
 */
package com.miretro.cambridgeconnect.tidal.models;

import java.io.Serializable;

public class TidalRecommendsPlaylistDataSet implements Serializable {

    private PlaylistDataSet mNewPlaylistDataSet;
    private PlaylistDataSet mExclusivePlaylistDataSet;
    private PlaylistDataSet mRecommendedPlaylistDataSet;
    /**
     * The mood group uses a different type from the three playlist groups and starts null like
     * them.
     */
    private MoodsDataSet mMoodsDataSet;

    public PlaylistDataSet getNewPlaylistDataSet() {
        return mNewPlaylistDataSet;
    }

    public void setNewPlaylistDataSet(PlaylistDataSet newPlaylistDataSet) {
        mNewPlaylistDataSet = newPlaylistDataSet;
    }

    public PlaylistDataSet getExclusivePlaylistDataSet() {
        return mExclusivePlaylistDataSet;
    }

    public void setExclusivePlaylistDataSet(PlaylistDataSet exclusivePlaylistDataSet) {
        mExclusivePlaylistDataSet = exclusivePlaylistDataSet;
    }

    public PlaylistDataSet getRecommendedPlaylistDataSet() {
        return mRecommendedPlaylistDataSet;
    }

    public void setRecommendedPlaylistDataSet(PlaylistDataSet recommendedPlaylistDataSet) {
        mRecommendedPlaylistDataSet = recommendedPlaylistDataSet;
    }

    public MoodsDataSet getMoodsDataSet() {
        return mMoodsDataSet;
    }

    public void setMoodsDataSet(MoodsDataSet moodsDataSet) {
        mMoodsDataSet = moodsDataSet;
    }
}
