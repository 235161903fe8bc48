/*
 * Unpaged grid of mood tiles that fetches the mood list in one request. The first Mood[] received
 * is stored and handed back through getFetchedResponse. Each mood becomes a text-and-art tile that
 * opens its mood details screen on tap. It extends the grid base directly and keeps none of the
 * page-merging logic used by the playlist grids.
 */
package com.miretro.cambridgeconnect.tidal.recommends.playlists;

import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.HelperUtils;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.models.Mood;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;
import com.miretro.cambridgeconnect.tidal.widgets.AbsSearchableGridFragment;
import com.miretro.cambridgeconnect.tidal.widgets.ExtraItem;
import com.miretro.cambridgeconnect.tidal.widgets.ListItem;
import com.miretro.cambridgeconnect.tidal.widgets.RowLayoutTypeEnum;

import java.util.ArrayList;
import java.util.List;

public class MoodsPlaylistsFragment extends AbsSearchableGridFragment {
    protected static final String TAG = "MoodsPlaylistsFragment";
    /**
     * Page size returned by getFetchLimit and sent as the request limit.
     */
    private final static int LIMIT = 18;

    /**
     * Holds the first mood array received, and later responses do not replace it.
     */
    private Mood[] mMoodsDataSet;

    @Override
    protected Object getFetchedResponse() {
        return mMoodsDataSet;
    }

    @Override
    protected int onFetchCompleted(Object fetchedResponse) {
        Logger.d(TAG, "onFetchCompleted() called with: response = [" + fetchedResponse + "]");
        // Only the first Mood[] is kept, and 0 is always returned, matching the disabled
        // pagination.
        if (fetchedResponse instanceof Mood[] && mMoodsDataSet == null)
            mMoodsDataSet = (Mood[]) fetchedResponse;
        return 0;
    }

    @Override
    protected List<ListItem> getListDataSet(Object fetchedResponse) {
        Logger.d(TAG, "getListDataSet() called with: fetchedResponse = [" + fetchedResponse + "]");
        ArrayList<ListItem> itemList = new ArrayList<>();
        // Each mood becomes one tile, so an empty array, null or any other type yields an empty
        // list.
        if (fetchedResponse instanceof Mood[]) {
            Mood[] responseArray = ((Mood[]) fetchedResponse);
            for (Mood mood : responseArray) {
                itemList.add(HelperUtils.getListItemFromMood(mood, RowLayoutTypeEnum.GRID_TEXT_ART));
            }
        }
        return itemList;
    }

    @Override
    protected void onItemClicked(View targetView, ListItem selectedItem, int itemPosition) {

        // Any tile carrying an ExtraItem opens the moods details screen, regardless of its item
        // type.
        if (selectedItem != null && selectedItem.getExtraInfo() instanceof ExtraItem) {
            HelperUtils.launchContentDetails(LocalBroadcastManager.getInstance(getContext()), "com.miretro.cambridgeconnect.tidal.moods_details_fragment", (ExtraItem) selectedItem.getExtraInfo());
        }
    }

    @Override
    protected String getActionBarTitle() {
        return getResources().getString(R.string.tidal_moods_playlists);
    }

    @Override
    protected int getActionBarIconRes() {
        return -1;
    }

    @Override
    protected boolean isPaginationSupported() {
        // Paging is turned off, in line with onFetchCompleted never reporting new items.
        return false;
    }

    @Override
    protected int getFetchLimit() {
        return LIMIT;
    }

    @Override
    protected int getHomeAsUpIndicatorIconRes() {
        return 0;
    }

    @Override
    protected void onFetchRequest(int limit, int offset) {
        Logger.d(TAG, "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset + "]");
        // The limit and offset come from the grid base, and this fragment receives the response.
        TidalSDK.getInstance().getMoodsPlaylist(limit, offset, this);
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Tidal;
    }

    @Override
    protected int getGridRowCount() {
        return 3;
    }

    @Override
    protected boolean isHeaderEnabledGrid() {
        return false;
    }
}
