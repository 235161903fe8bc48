/*
 * Fills the genres tab of the recommendations screen. onFetchRequest asks TidalSDK for the
 * recommended genres with this fragment as the callback and ignores limit and offset, which fits
 * pagination being turned off. The title, options menu and up icon are left off.
 */
package com.miretro.cambridgeconnect.tidal.recommends;

import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.recommends.genres.BaseGenresMoodsFragment;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;

public class TidalRecommendsGenresFragment extends BaseGenresMoodsFragment {
    @Override
    protected void onFetchRequest(int limit, int offset) {
        Logger.d("AbsRequestFragment", "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset + "]");
        TidalSDK.getInstance().getRecommendedGenres(this);
    }

    @Override
    protected boolean isPaginationSupported() {
        return false;
    }

    @Override
    protected String getActionBarTitle() {
        return null;
    }

    @Override
    protected int getHomeAsUpIndicatorIconRes() {
        return -1;
    }

    @Override
    protected boolean shouldHaveOptionsMenu() {
        return false;
    }
}
