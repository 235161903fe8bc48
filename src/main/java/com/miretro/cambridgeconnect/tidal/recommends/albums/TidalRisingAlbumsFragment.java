/*
 * Paged grid of rising albums, titled with the "rising" header string; all merging and click
 * handling comes from BaseAlbumsFragment.
 */
package com.miretro.cambridgeconnect.tidal.recommends.albums;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;

public class TidalRisingAlbumsFragment extends BaseAlbumsFragment {

    @Override
    protected String getActionBarTitle() {
        return getResources().getString(R.string.tidal_header_tidal_rising);
    }

    @Override
    protected void onFetchRequest(int limit, int offset) {
        Logger.d(TAG, "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset + "]");
        TidalSDK.getInstance().getTidalRisingAlbums(limit, offset, this);
    }
    
}
