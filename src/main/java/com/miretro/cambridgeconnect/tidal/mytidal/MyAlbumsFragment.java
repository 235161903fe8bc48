/*
 * Shows the user's own albums using the album grid and fetch handling inherited from
 * BaseAlbumsFragment, with no action bar title and no options menu; it only supplies where each
 * page comes from.
 */
package com.miretro.cambridgeconnect.tidal.mytidal;

import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.models.OrderDirectionEnum;
import com.miretro.cambridgeconnect.tidal.models.OrderEnum;
import com.miretro.cambridgeconnect.tidal.recommends.albums.BaseAlbumsFragment;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;

public class MyAlbumsFragment extends BaseAlbumsFragment {

    @Override
    protected String getActionBarTitle() {
        return null;
    }

    @Override
    protected boolean shouldHaveOptionsMenu() {
        return false;
    }

    @Override
    protected int getHomeAsUpIndicatorIconRes() {
        return -1;
    }

    @Override
    protected void onFetchRequest(int limit, int offset) {
        Logger.d("BaseAlbumsFragment", "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset + "]");
        // Each page uses the limit and offset passed in by the base class, sorted by name
        // ascending, and this fragment is passed as the callback for the result.
        TidalSDK.getInstance().getMyAlbums(limit, offset, OrderEnum.NAME, OrderDirectionEnum.ASC, this);
    }

}
