/*
 * Grid of new playlists that takes its title from a string resource and requests each page of the
 * new-playlist listing with the base grid's limit and offset, passing itself as the callback.
 */
package com.miretro.cambridgeconnect.tidal.recommends.playlists;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;

public class NewPlaylistsFragment extends BasePlaylistFragment {

    protected static final String TAG = "NewPlaylistsFragment";

    @Override
    protected String getActionBarTitle() {
        return getResources().getString(R.string.tidal_header_new);
    }

    @Override
    protected void onFetchRequest(int limit, int offset) {
        Logger.d(TAG, "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset + "]");
        //call sdk
        TidalSDK.getInstance().getNewPlaylist(limit, offset, this);
    }

}
