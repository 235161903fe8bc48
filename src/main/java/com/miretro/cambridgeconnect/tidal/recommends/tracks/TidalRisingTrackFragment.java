/*
 * Shows rising tracks by sending each page request's limit and offset to the SDK's rising-tracks
 * call, with this fragment receiving the results.
 */
package com.miretro.cambridgeconnect.tidal.recommends.tracks;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;

/**
 * Fragment to display 'Tidal Rising' tracks
 */
public class TidalRisingTrackFragment extends BaseTracksFragment {

    @Override
    protected String getActionBarTitle() {
        return getResources().getString(R.string.tidal_header_tidal_rising);
    }

    /**
     * Hides the base TAG, so the logging in this class uses this name, which differs from the
     * class name.
     */
    protected static final String TAG = "TidalRisingTracksFragment";

    @Override
    protected void onFetchRequest(int limit, int offset) {
        Logger.d(TAG, "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset +
                "]");

        TidalSDK tidalSDK = TidalSDK.getInstance();
        tidalSDK.getTidalRisingTracks(limit, offset, this);
    }
}
