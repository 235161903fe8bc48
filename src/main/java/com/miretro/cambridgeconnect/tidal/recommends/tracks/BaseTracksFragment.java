/*
 * Abstract list fragment that pages through track results 20 at a time and plays a track chosen
 * from a context menu. Subclasses only pick the title and the SDK call in onFetchRequest, passing
 * this fragment as the callback. onFetchCompleted takes either a TrackDataSet or an ArtistDataSet,
 * keeps the first page as an accumulator and appends later pages to it. hasReachedTotal,
 * getFetchedResponse and getListDataSet all read that accumulator. A click stores the row in
 * mSelectedItem and opens the context menu, and onContextItemSelected later consumes that stored
 * row.
 */
package com.miretro.cambridgeconnect.tidal.recommends.tracks;

import android.view.MenuItem;
import android.view.View;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.activities.BaseServiceBinderDrawerActivity;
import com.miretro.cambridgeconnect.tidal.HelperUtils;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.models.ArtistDataSet;
import com.miretro.cambridgeconnect.tidal.models.TrackDataSet;
import com.miretro.cambridgeconnect.tidal.widgets.AbsSearchableListFragment;
import com.miretro.cambridgeconnect.tidal.widgets.ExtraItem;
import com.miretro.cambridgeconnect.tidal.widgets.ListItem;
import com.miretro.cambridgeconnect.tidal.widgets.RowLayoutTypeEnum;
import com.velrevo.platinum.UPnP;

import java.util.ArrayList;
import java.util.List;

/**
 * Base fragment for Tracks
 */
public abstract class BaseTracksFragment extends AbsSearchableListFragment {

    /**
     * Page size handed out by getFetchLimit, so each page request asks for up to 20 tracks.
     */
    private static final int LIMIT = 20;

    protected static final String TAG = "BaseTracksFragment";

    /**
     * Row set by a click or long click and read by onContextItemSelected, so it must outlive the
     * gap between the click and the menu choice.
     */
    protected ListItem mSelectedItem;

    /**
     * Accumulator for plain track responses; wherever both accumulators are checked, this one is
     * checked first and wins if both are set.
     */
    protected TrackDataSet mDataSet;
    protected ArtistDataSet mArtistDataSet;

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Tidal;
    }

    @Override
    protected int getHomeAsUpIndicatorIconRes() {
        return 0;
    }

    @Override
    protected int getActionBarIconRes() {
        return -1;
    }

    @Override
    protected boolean isPaginationSupported() {
        return true;
    }

    @Override
    protected int getFetchLimit() {
        return LIMIT;
    }

    /**
     * Compares loaded tracks with the server total, e.g. 20 loaded of 45 gives false, and after
     * three pages 45 of 45 gives true; with no data at all it returns true.
     */
    @Override
    protected boolean hasReachedTotal() {
        if (mDataSet != null) {
            return mDataSet.getTracks().size() == mDataSet.getTrackCount();
        } else if (mArtistDataSet != null && mArtistDataSet.getTrackDataSet() != null) {
            return mArtistDataSet.getTrackDataSet().getTracks().size() ==
                    mArtistDataSet.getTrackDataSet().getTrackCount();
        }
        return true;
    }

    @Override
    protected int onFetchCompleted(Object response) {
        // Reports the size of the page just received, not the accumulated size; an unknown
        // response type or a null track list gives 0.
        int count = 0;
        if (response instanceof TrackDataSet) {
            Logger.d(TAG, "onFetchCompleted() called with: response = [" + response + "]");
            TrackDataSet trackDataSet = (TrackDataSet) response;
            // The first page object itself becomes the accumulator, and later pages append their
            // tracks and overwrite limit, offset and total with the newest page's values.
            if (mDataSet == null) {
                mDataSet = trackDataSet;
            } else {
                // If either track list is null the page is not merged, yet its size is still
                // counted below.
                if (mDataSet.getTracks() != null && trackDataSet.getTracks() != null) {
                    mDataSet.getTracks().addAll(trackDataSet.getTracks());
                    mDataSet.setLimit(trackDataSet.getLimit());
                    mDataSet.setOffset(trackDataSet.getOffset());
                    mDataSet.setTrackCount(trackDataSet.getTrackCount());
                }
            }
            if (trackDataSet.getTracks() != null) {
                count = trackDataSet.getTracks().size();
            }
        } else if (response instanceof ArtistDataSet) {
            Logger.d(TAG, "onFetchCompleted() called with: response = [" + response + "]");
            ArtistDataSet artistDataSet = (ArtistDataSet) response;
            TrackDataSet trackDataSet = artistDataSet.getTrackDataSet();
            // Same adopt-then-append rule as above, applied to the track set inside the artist
            // response.
            if (mArtistDataSet == null) {
                mArtistDataSet = artistDataSet;
            } else {
                if (mArtistDataSet.getTrackDataSet() != null &&
                        mArtistDataSet.getTrackDataSet().getTracks() != null &&
                        trackDataSet != null && trackDataSet.getTracks() != null) {
                    mArtistDataSet.getTrackDataSet().getTracks().addAll(trackDataSet.getTracks());
                    mArtistDataSet.getTrackDataSet().setLimit(trackDataSet.getLimit());
                    mArtistDataSet.getTrackDataSet().setOffset(trackDataSet.getOffset());
                    mArtistDataSet.getTrackDataSet().setTrackCount(trackDataSet.getTrackCount());
                }
            }
            // Like the merge condition above, this checks the inner track data set for null first.
            if (trackDataSet != null && trackDataSet.getTracks() != null) {
                count = trackDataSet.getTracks().size();
            }
        }
        return count;
    }

    @Override
    protected Object getFetchedResponse() {
        Logger.d(TAG, "getFetchedResponse() called");
        if (mDataSet != null) {
            return mDataSet;
        } else if (mArtistDataSet != null) {
            return mArtistDataSet;
        }
        return null;
    }

    @Override
    protected List<ListItem> getListDataSet(Object fetchedResponse) {
        Logger.d(TAG, "getListDataSet() called with: fetchedResponse = [" + fetchedResponse + "]");
        // Stays empty for null, unknown types, or an artist response without a track set.
        List<ListItem> listItems = new ArrayList<>();
        if (fetchedResponse instanceof TrackDataSet) {
            listItems = HelperUtils
                .getListItemsFromTrackDataSet((TrackDataSet) fetchedResponse,
                    RowLayoutTypeEnum.LIST_TEXT_SUBTEXT_ART);
        } else if (fetchedResponse instanceof ArtistDataSet) {
            ArtistDataSet artistDataSet = (ArtistDataSet) fetchedResponse;
            TrackDataSet trackDataSet = artistDataSet.getTrackDataSet();
            if (trackDataSet != null) {
                listItems = HelperUtils
                    .getListItemsFromTrackDataSet(trackDataSet,
                        RowLayoutTypeEnum.LIST_TEXT_SUBTEXT_ART);
            }
        }
        return listItems;
    }

    @Override
    protected void onItemClicked(View view, ListItem listItem, int position) {
        // Only stores the row and opens the context menu; the actual play action waits for
        // onContextItemSelected.
        if (view != null && listItem != null) {
            mSelectedItem = listItem;
            view.showContextMenu();
        }
    }

    @Override
    protected boolean onItemLongClicked(View view, ListItem listItem, int position) {
        // A non-null row is stored and false is returned without calling the base class; null
        // arguments fall through to super.
        if (view != null && listItem != null) {
            mSelectedItem = listItem;
            return false;
        }
        return super.onItemLongClicked(view, listItem, position);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only rows carrying an ExtraItem can be played; any other row, or no row, goes to the
        // base handler.
        if (mSelectedItem != null && mSelectedItem.getExtraInfo() instanceof ExtraItem) {
            final UPnP upnp = SMApplication.getInstance().getUPnP();
            if (upnp != null && upnp.currentDevice != null) {
                // If the current device is in idle mode and the host activity can show the dialog,
                // playback is skipped and mSelectedItem is kept; under any other activity type
                // playback goes ahead.
                if (upnp.currentDevice.idleModeEnabled()) {
                    if (getActivity() instanceof BaseServiceBinderDrawerActivity) {
                        ((BaseServiceBinderDrawerActivity) getActivity())
                                .displayIdleModeDialog(upnp.currentDevice);
                        return false;
                    }
                }
            }
            // The menu item id is passed along as the playback choice, together with the ExtraItem
            // and its id.
            HelperUtils.launchPlayback(getContext(), null,
                    (ExtraItem) mSelectedItem.getExtraInfo(),
                    ((ExtraItem) mSelectedItem.getExtraInfo()).getId(), item.getItemId());
            // Cleared only after a launch, so a later menu event cannot replay a stale row.
            mSelectedItem = null;
            return true;
        }
        return super.onContextItemSelected(item);
    }

}
