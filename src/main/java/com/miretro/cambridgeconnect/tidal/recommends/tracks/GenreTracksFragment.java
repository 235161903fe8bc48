/*
 * Lists the tracks of one genre. onCreate reads the genre from the fragment arguments, and each
 * page request then passes the genre's path, limit and offset to the SDK, with this fragment as
 * the callback.
 */
package com.miretro.cambridgeconnect.tidal.recommends.tracks;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;
import com.miretro.cambridgeconnect.tidal.widgets.ExtraItem;

/**
 * Fragment for tracks for genre
 */
public class GenreTracksFragment extends BaseTracksFragment {

    /**
     * Stays null when there are no arguments; a null path is then sent with every request.
     */
    private ExtraItem mGenre;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The key must match the one the caller used; a stored value that is not an ExtraItem
            // makes this cast throw.
            mGenre = (ExtraItem) getArguments().getSerializable(
                    "com.miretro.cambridgeconnect.tidal.extra.selected_item");
        }
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.tidal_tracks);
    }

    @Override
    protected void onFetchRequest(int limit, int offset) {
        // No TAG is declared here, so the logs carry the base class tag.
        Logger.d(TAG, "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset +
                "]");
        TidalSDK tidalSDK = TidalSDK.getInstance();
        tidalSDK.getTracksByGenre(mGenre != null ? mGenre.getPath() : null, limit, offset, this);
    }
}
