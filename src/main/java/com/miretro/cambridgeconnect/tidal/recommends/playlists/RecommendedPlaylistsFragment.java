/*
 * Grid of recommended playlists that takes its title from a string resource and requests each page
 * of the recommended listing with the base grid's limit and offset, passing itself as the
 * callback.
 */
package com.miretro.cambridgeconnect.tidal.recommends.playlists;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;

public class RecommendedPlaylistsFragment extends BasePlaylistFragment {

    protected static final String TAG = "RecommendedPlaylistsFragment";

    @Override
    protected String getActionBarTitle() {
        return getResources().getString(R.string.tidal_header_recommended);
    }

    @Override
    protected void onFetchRequest(int limit, int offset) {
        Logger.d(TAG, "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset + "]");
        TidalSDK.getInstance().getRecommendedPlaylist(limit, offset, this);
    }

}
