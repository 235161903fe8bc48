/*
 * Paged grid of top albums, titled with the "top" header string; all merging and click handling
 * comes from BaseAlbumsFragment.
 */
package com.miretro.cambridgeconnect.tidal.recommends.albums;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;

public class TopAlbumsFragment extends BaseAlbumsFragment {

    @Override
    protected String getActionBarTitle() {
        return getResources().getString(R.string.tidal_header_top);
    }

    @Override
    protected void onFetchRequest(int limit, int offset) {
        Logger.d(TAG, "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset + "]");
        TidalSDK.getInstance().getTopAlbums(limit, offset, this);
    }
}
