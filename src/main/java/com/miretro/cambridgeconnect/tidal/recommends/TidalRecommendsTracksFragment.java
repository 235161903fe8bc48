/*
 * Shows a grid of recommended tracks in up to four sections: new, top, recommended and rising. A
 * single fetch through TidalSDK returns to onFetchCompleted, which keeps the first response.
 * getListDataSet then turns it into a flat list of header rows, each followed by its tracks. A
 * header click sends a local broadcast for that section. A track click or long click stores the
 * row, and the chosen context-menu item later starts playback for it unless the current UPnP
 * device is in idle mode.
 */
package com.miretro.cambridgeconnect.tidal.recommends;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.activities.BaseServiceBinderDrawerActivity;
import com.miretro.cambridgeconnect.tidal.HelperUtils;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.models.TidalRecommendsTrackDataSet;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;
import com.miretro.cambridgeconnect.tidal.widgets.AbsGridRequestFragment;
import com.miretro.cambridgeconnect.tidal.widgets.ExtraItem;
import com.miretro.cambridgeconnect.tidal.widgets.HeaderItem;
import com.miretro.cambridgeconnect.tidal.widgets.ListItem;
import com.miretro.cambridgeconnect.tidal.widgets.RowLayoutTypeEnum;
import com.velrevo.platinum.UPnP;

import java.util.ArrayList;
import java.util.List;

public class TidalRecommendsTracksFragment extends AbsGridRequestFragment {

    /**
     * Value reported by getFetchLimit; it is the same number as getGridRowCount, but the two are
     * returned separately, so changing one does not change the other.
     */
    private static final int LIMIT = 3;

    protected static final String TAG = "TidalRecommendsTracksFragment";

    /**
     * Holds the first response delivered to onFetchCompleted; getFetchedResponse hands it back so
     * getListDataSet can build rows from it.
     */
    private TidalRecommendsTrackDataSet mDataSet;

    /**
     * Track row chosen by a click or long click, kept until onContextItemSelected starts playback
     * for it; it stays set when the idle-mode dialog is shown instead.
     */
    private ListItem mSelectedItem;

    @Override
    protected void onFetchRequest(int limit, int offset) {
        Logger.d(TAG, "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset + "]");
        // This fragment is passed as the callback, so the result comes back through
        // onFetchCompleted.
        TidalSDK.getInstance().getTidalRecommendsTracks(limit, offset, this);
    }

    @Override
    protected boolean isHeaderEnabledGrid() {
        return true;
    }

    @Override
    protected boolean isPaginationSupported() {
        return false;
    }

    @Override
    protected int onFetchCompleted(Object response) {
        Logger.d(TAG, "onFetchCompleted() called with: response = [" + response + "]");
        // Only the first response is stored; any later one is ignored while mDataSet is non-null.
        if (mDataSet == null) {
            mDataSet = (TidalRecommendsTrackDataSet) response;
        }
        // Returns 0 in every case, not the number of tracks received.
        return 0;
    }

    @Override
    protected Object getFetchedResponse() {
        Logger.d(TAG, "getFetchedResponse() called");
        return mDataSet;
    }

    @Override
    protected List<ListItem> getListDataSet(Object fetchedResponse) {
        Logger.d(TAG, "getListDataSet() called with: fetchedResponse = [" + fetchedResponse + "]");
        // Sections go in a fixed order: new, top, recommended, rising. Each non-null set adds one
        // header row and then its tracks, and a null set adds nothing. A response of any other
        // type yields an empty list.
        List<ListItem> listItemList = new ArrayList<>();
        if (fetchedResponse instanceof TidalRecommendsTrackDataSet) {
            TidalRecommendsTrackDataSet tidalRecommendsTrackDataSet = (TidalRecommendsTrackDataSet) fetchedResponse;
            if (tidalRecommendsTrackDataSet.getNewTrackDataSet() != null) {
                // The header title resource set here is what onItemClicked switches on, so each
                // section's title must match one of the cases there.
                listItemList.add(HelperUtils.getGridHeaderItem(getResources(), R.string.tidal_header_new,
                        R.string.tidal_header_more));
                listItemList.addAll(HelperUtils.getListItemsFromTrackDataSet(tidalRecommendsTrackDataSet.getNewTrackDataSet(),
                        RowLayoutTypeEnum.GRID_TEXT_SUBTEXT_ART));
            }
            if (tidalRecommendsTrackDataSet.getTopTrackDataSet() != null) {
                listItemList.add(HelperUtils.getGridHeaderItem(getResources(), R.string.tidal_header_top,
                        R.string.tidal_header_more));
                listItemList.addAll(HelperUtils.getListItemsFromTrackDataSet(tidalRecommendsTrackDataSet.getTopTrackDataSet(),
                        RowLayoutTypeEnum.GRID_TEXT_SUBTEXT_ART));
            }
            if (tidalRecommendsTrackDataSet.getRecommendedTrackDataSet() != null) {
                listItemList.add(HelperUtils.getGridHeaderItem(getResources(), R.string.tidal_header_recommended,
                        R.string.tidal_header_more));
                listItemList.addAll(HelperUtils.getListItemsFromTrackDataSet(tidalRecommendsTrackDataSet.getRecommendedTrackDataSet(),
                        RowLayoutTypeEnum.GRID_TEXT_SUBTEXT_ART));
            }
            if (tidalRecommendsTrackDataSet.getTidalRisingTrackDataSet() != null) {
                listItemList.add(HelperUtils.getGridHeaderItem(getResources(), R.string.tidal_header_tidal_rising,
                        R.string.tidal_header_more));
                listItemList.addAll(HelperUtils.getListItemsFromTrackDataSet(tidalRecommendsTrackDataSet.getTidalRisingTrackDataSet(),
                        RowLayoutTypeEnum.GRID_TEXT_SUBTEXT_ART));
            }
        }
        return listItemList;
    }

    @Override
    protected void onItemClicked(View view, ListItem listItem, int position) {
        if (listItem != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());

            // header clicked
            if (listItem.getExtraInfo() instanceof HeaderItem) {
                // Header rows send a local broadcast whose action is picked by the header's title
                // resource, the same resource getListDataSet gave that section.
                HeaderItem headerItem = (HeaderItem) listItem.getExtraInfo();
                Intent intent = new Intent();
                switch (headerItem.getTitleRes()) {
                    case R.string.tidal_header_new:
                        intent.setAction("com.miretro.cambridgeconnect.tidal.new_tracks_fragment");
                        break;
                    case R.string.tidal_header_top:
                        intent.setAction("com.miretro.cambridgeconnect.tidal.top_tracks_fragment");
                        break;
                    case R.string.tidal_header_recommended:
                        intent.setAction("com.miretro.cambridgeconnect.tidal.recommended_tracks_fragment");
                        break;
                    case R.string.tidal_header_tidal_rising:
                        intent.setAction("com.miretro.cambridgeconnect.tidal.rising_tracks_fragment");
                        break;
                }
                localBroadcastManager.sendBroadcast(intent);
            }
            // track clicked
            else if (view != null && listItem.getExtraInfo() instanceof ExtraItem) {
                // A track needs a view to anchor the context menu; the row is stored first because
                // onContextItemSelected reads it after a menu item is chosen.
                mSelectedItem = listItem;
                view.showContextMenu();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem contextMenuItem) {
        // Acts only while a track row is stored; otherwise the base class handles the selection.
        if (mSelectedItem != null && mSelectedItem.getExtraInfo() instanceof ExtraItem) {
            UPnP upnp = SMApplication.getInstance().getUPnP();
            // If the current UPnP device has idle mode enabled and the host activity can show the
            // dialog, the dialog is shown, playback is not started and mSelectedItem is kept.
            if (upnp != null && upnp.currentDevice != null && upnp.currentDevice.idleModeEnabled() && getActivity() instanceof BaseServiceBinderDrawerActivity) {
                ((BaseServiceBinderDrawerActivity) getActivity()).displayIdleModeDialog(upnp.currentDevice);
                return false;
            }


            // The chosen menu item's id is passed through to launchPlayback together with the
            // track's ExtraItem and its id.
            HelperUtils.launchPlayback(getContext(), null, (ExtraItem) mSelectedItem.getExtraInfo(),
                    ((ExtraItem) mSelectedItem.getExtraInfo()).getId(), contextMenuItem.getItemId());
            // Cleared after playback, so a later menu selection without a new track click falls
            // through to the base class.
            mSelectedItem = null;
            return true;
        }
        return super.onContextItemSelected(contextMenuItem);
    }

    @Override
    protected boolean onItemLongClicked(View view, ListItem listItem, int position) {
        if (view != null && listItem != null && listItem.getExtraInfo() instanceof ExtraItem) {
            // A long-pressed track is stored for onContextItemSelected and false is returned
            // without calling the base method; any other row goes to the base method.
            mSelectedItem = listItem;
            return false;
        }
        return super.onItemLongClicked(view, listItem, position);
    }

    @Override
    protected String getActionBarTitle() {
        // No title of its own is supplied for the action bar.
        return null;
    }

    @Override
    protected int getActionBarIconRes() {
        return -1;
    }

    @Override
    protected int getHomeAsUpIndicatorIconRes() {
        return -1;
    }

    @Override
    protected int getGridRowCount() {
        return 3;
    }

    @Override
    protected int getFetchLimit() {
        return LIMIT;
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Tidal;
    }
}
