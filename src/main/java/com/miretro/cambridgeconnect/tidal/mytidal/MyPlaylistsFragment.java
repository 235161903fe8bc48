/*
 * Shows the user's playlists in the playlist grid inherited from BasePlaylistFragment, with no
 * action bar title or options menu. Playlists of every type are requested, sorted by date
 * ascending. The response, in either of two data set shapes, is converted into grid items.
 */
package com.miretro.cambridgeconnect.tidal.mytidal;

import com.miretro.cambridgeconnect.tidal.HelperUtils;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.models.OrderDirectionEnum;
import com.miretro.cambridgeconnect.tidal.models.OrderEnum;
import com.miretro.cambridgeconnect.tidal.models.PlaylistDataSet;
import com.miretro.cambridgeconnect.tidal.models.PlaylistItemDataSet;
import com.miretro.cambridgeconnect.tidal.models.PlaylistTypeEnum;
import com.miretro.cambridgeconnect.tidal.recommends.playlists.BasePlaylistFragment;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;
import com.miretro.cambridgeconnect.tidal.widgets.ListItem;
import com.miretro.cambridgeconnect.tidal.widgets.RowLayoutTypeEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * My Tidal -> My Playlists fragment
 */

public class MyPlaylistsFragment extends BasePlaylistFragment {

    protected static final String TAG = "MyPlaylistsFragment";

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
    protected boolean hasReachedTotal() {
        // Reports the total as reached for every response, whatever number of playlists has been
        // fetched.
        return true;
    }

    @Override
    protected void onFetchRequest(int limit, int offset) {
        Logger.d(TAG, "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset + "]");
        // Results come back to this fragment as the callback, with all playlist types included.
        TidalSDK.getInstance().getUserPlaylists(limit, offset, OrderEnum.DATE,
                OrderDirectionEnum.ASC, PlaylistTypeEnum.ALL, this);
    }

    @Override
    protected List<ListItem> getListDataSet(Object fetchedResponse) {
        Logger.d(TAG, "getListDataSet() called with: fetchedResponse = [" + fetchedResponse + "]");
        List<ListItem> listItems = new ArrayList<>();
        // Both playlist response shapes map to the same grid layout; any other object, including
        // null, gives an empty list.
        if (fetchedResponse instanceof PlaylistItemDataSet) {
            listItems = HelperUtils.getListItemsFromPlaylistItemDataSet((PlaylistItemDataSet) fetchedResponse,
                    RowLayoutTypeEnum.GRID_TEXT_SUBTEXT_ART, getContext());
        } else if (fetchedResponse instanceof PlaylistDataSet) {
            listItems = HelperUtils.getListItemsFromPlaylistDataSet((PlaylistDataSet) fetchedResponse,
                    RowLayoutTypeEnum.GRID_TEXT_SUBTEXT_ART, getContext());
        }

        return listItems;
    }
}
