/*
 * Paged grid of new albums, titled with the same "new" header string used on the recommendations
 * screen; all merging and click handling comes from BaseAlbumsFragment.
 */
package com.miretro.cambridgeconnect.tidal.recommends.albums;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;

public class NewAlbumsFragment extends BaseAlbumsFragment {

    @Override
    protected String getActionBarTitle() {
        return getResources().getString(R.string.tidal_header_new);
    }

    @Override
    protected void onFetchRequest(int limit, int offset) {
        Logger.d(TAG, "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset + "]");
        TidalSDK.getInstance().getNewAlbums(limit, offset, this);
    }

}
