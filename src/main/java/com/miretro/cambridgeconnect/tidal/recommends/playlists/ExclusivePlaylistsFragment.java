/*
 * Grid of exclusive playlists that takes its title from a string resource and requests each page
 * of the exclusive listing with the base grid's limit and offset, passing itself as the callback.
 */
package com.miretro.cambridgeconnect.tidal.recommends.playlists;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;

public class ExclusivePlaylistsFragment extends BasePlaylistFragment {

    protected static final String TAG = "ExclusivePlaylistsFragment";

    @Override
    protected String getActionBarTitle() {
        return getResources().getString(R.string.tidal_header_exclusive);
    }

    @Override
    protected void onFetchRequest(int limit, int offset) {
        Logger.d(TAG, "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset + "]");
        TidalSDK.getInstance().getExclusivePlaylist(limit, offset, this);
    }

}
