/*
 * Pages through the user's tracks in a three-row grid, 18 per request, sorted by name, and starts
 * playback from a context menu. onFetchRequest asks the SDK for a page, onFetchCompleted merges it
 * into one PlaylistTrackDataSet, and getFetchedResponse and getListDataSet turn that set into grid
 * items. A tap or long press records the item in mSelectedItem. onContextItemSelected later reads
 * that item to play the track, unless the current UPnP device is in idle mode.
 */
package com.miretro.cambridgeconnect.tidal.mytidal;

import android.view.MenuItem;
import android.view.View;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.activities.BaseServiceBinderDrawerActivity;
import com.miretro.cambridgeconnect.tidal.HelperUtils;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.models.OrderDirectionEnum;
import com.miretro.cambridgeconnect.tidal.models.OrderEnum;
import com.miretro.cambridgeconnect.tidal.models.PlaylistTrackDataSet;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;
import com.miretro.cambridgeconnect.tidal.widgets.AbsGridRequestFragment;
import com.miretro.cambridgeconnect.tidal.widgets.ExtraItem;
import com.miretro.cambridgeconnect.tidal.widgets.ListItem;
import com.miretro.cambridgeconnect.tidal.widgets.RowLayoutTypeEnum;
import com.velrevo.platinum.UPnP;

import java.util.ArrayList;
import java.util.List;

/**
 * My Tidal -> My Tracks fragment
 */

public class MyTracksFragment extends AbsGridRequestFragment {

    protected static final String TAG = "NewTracksFragment";

    private static final int LIMIT = 18;

    /**
     * Merged store of all fetched pages; the first response object becomes this store and later
     * pages are appended to it.
     */
    private PlaylistTrackDataSet mDataSet;

    /**
     * Item whose context menu applies; it is set on a tap or long press and cleared only after
     * playback is launched.
     */
    private ListItem mSelectedItem;

    @Override
    protected List<ListItem> getListDataSet(Object responseModel) {
        List<ListItem> listItems = new ArrayList<>();

        if (responseModel instanceof PlaylistTrackDataSet) {
            listItems = HelperUtils.getListItemsFromPlaylistTrackDataSet((PlaylistTrackDataSet) responseModel, RowLayoutTypeEnum.GRID_TEXT_SUBTEXT_ART);
        }

        return listItems;
    }

    @Override
    protected void onItemClicked(View convertView, ListItem listItem, int mPosition) {
        if (convertView != null && listItem != null) {
            mSelectedItem = listItem;
            // A plain tap also opens the context menu, so a single tap leads straight to the play
            // options.
            convertView.showContextMenu();
        }
    }

    @Override
    protected boolean onItemLongClicked(View view, ListItem listItem, int position) {
        if (view != null && listItem != null) {
            // Records the selection for onContextItemSelected and returns false; with a null view
            // or item, the base class handles the event instead.
            mSelectedItem = listItem;
        } else {
            return super.onItemLongClicked(view, listItem, position);
        }
        return false;
    }

    @Override
    protected boolean isHeaderEnabledGrid() {
        return false;
    }

    @Override
    protected int getActionBarIconRes() {
        return -1;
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
    protected int getThemeResId() {
        return R.style.Theme_Tidal;
    }

    @Override
    protected boolean isPaginationSupported() {
        return true;
    }

    @Override
    protected int getFetchLimit() {
        return LIMIT;
    }

    @Override
    protected int getGridRowCount() {
        return 3;
    }

    @Override
    protected boolean hasReachedTotal() {
        return (mDataSet != null
                && (mDataSet.getTracks() == null ? 0 : mDataSet.getTracks().size()) == mDataSet.getTrackCount());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Acts only when a selection carrying ExtraItem info exists; otherwise the menu event goes
        // to the base class.
        if (mSelectedItem != null && mSelectedItem.getExtraInfo() instanceof ExtraItem) {

            // Playback is started with no parent playlist item, playing the track on its own.
            ExtraItem playlistId = null;
            int contextMenuSelectedActionId = item.getItemId();
            ExtraItem extraInfo = (ExtraItem) mSelectedItem.getExtraInfo();

            UPnP upnp = SMApplication.getInstance().getUPnP();
            // When the connected device is in idle mode and the host activity can show it, a
            // dialog is shown instead of playback, and the selection is kept.
            if (upnp != null && upnp.currentDevice != null && upnp.currentDevice.idleModeEnabled() &&
                    getActivity() instanceof BaseServiceBinderDrawerActivity) {
                BaseServiceBinderDrawerActivity activity = (BaseServiceBinderDrawerActivity) getActivity();
                activity.displayIdleModeDialog(upnp.currentDevice);
                return false;
            }
            // The selected menu item id is passed on as the action, together with the track's own
            // id.
            HelperUtils.launchPlayback(getContext(), playlistId, extraInfo,
                    extraInfo.getId(), contextMenuSelectedActionId);
            // Clearing the selection stops a later menu event from acting on the same track again.
            mSelectedItem = null;
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onFetchRequest(int limit, int offset) {
        Logger.d(TAG, "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset + "]");
        TidalSDK.getInstance().getMyTracks(limit, offset, OrderEnum.NAME, OrderDirectionEnum.ASC, this);
    }

    @Override
    protected int onFetchCompleted(Object response) {
        int count = 0;
        if (response instanceof PlaylistTrackDataSet) {
            Logger.d(TAG, "onFetchCompleted() called with: response = [" + response + "]");
            PlaylistTrackDataSet tracksDataSet = (PlaylistTrackDataSet) response;
            // Merge
            if (mDataSet == null) {
                mDataSet = tracksDataSet;
            } else {
                if (mDataSet.getTracks() != null) {
                    // A page whose track list is null adds nothing but still updates limit, offset
                    // and total.
                    if (tracksDataSet.getTracks() != null) {
                        mDataSet.getTracks().addAll(tracksDataSet.getTracks());
                    }
                    mDataSet.setLimit(tracksDataSet.getLimit());
                    mDataSet.setOffset(tracksDataSet.getOffset());
                    mDataSet.setTrackCount(tracksDataSet.getTrackCount());
                }
            }

            if (tracksDataSet.getTracks() != null) {
                // The returned count is this page's size, or 0 when the page has no track list.
                count = tracksDataSet.getTracks().size();
            }
        }
        return count;
    }

    @Override
    protected Object getFetchedResponse() {
        return mDataSet;
    }
}
