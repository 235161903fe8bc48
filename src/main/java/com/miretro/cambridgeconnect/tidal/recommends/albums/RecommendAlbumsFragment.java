/*
 * Paged grid of recommended albums, titled with the "recommended" header string; all merging and
 * click handling comes from BaseAlbumsFragment.
 */
package com.miretro.cambridgeconnect.tidal.recommends.albums;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;

public class RecommendAlbumsFragment extends BaseAlbumsFragment {

    @Override
    protected String getActionBarTitle() {
        return getResources().getString(R.string.tidal_header_recommended);
    }

    @Override
    protected void onFetchRequest(int limit, int offset) {
        Logger.d(TAG, "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset + "]");
        TidalSDK.getInstance().getRecommendedAlbums(limit, offset, this);
    }

}
