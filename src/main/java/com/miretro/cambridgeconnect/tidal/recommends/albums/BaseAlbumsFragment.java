/*
 * Shared base for paged album grids, where subclasses supply only the fetch call and the title.
 * Each page arrives in onFetchCompleted and is merged into one of two holders, depending on
 * whether the response is an AlbumDataSet or an AlbumItemDataSet. hasReachedTotal compares the
 * merged list with the reported count, and getFetchedResponse returns the merged holder to be
 * turned into grid rows. Clicking an album sends a local broadcast to open that album's details.
 */
package com.miretro.cambridgeconnect.tidal.recommends.albums;

import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.HelperUtils;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.models.AlbumDataSet;
import com.miretro.cambridgeconnect.tidal.models.AlbumItemDataSet;
import com.miretro.cambridgeconnect.tidal.widgets.AbsSearchableGridFragment;
import com.miretro.cambridgeconnect.tidal.widgets.ExtraItem;
import com.miretro.cambridgeconnect.tidal.widgets.ListItem;
import com.miretro.cambridgeconnect.tidal.widgets.RowLayoutTypeEnum;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAlbumsFragment extends AbsSearchableGridFragment {

    /**
     * Page size reported by getFetchLimit.
     */
    private static final int LIMIT = 18;

    protected static final String TAG = "BaseAlbumsFragment";

    /**
     * Accumulates pages when responses are AlbumDataSet; it is protected, so subclasses can reach
     * it.
     */
    protected AlbumDataSet mAlbumDataSet;

    /**
     * Accumulates pages when responses are AlbumItemDataSet instead.
     */
    private AlbumItemDataSet mMyTidalAlbumDataSet;

    @Override
    protected boolean isPaginationSupported() {
        return true;
    }

    @Override
    protected boolean hasReachedTotal() {
        // AlbumDataSet is checked first, and with no data yet the total counts as not reached.
        // Example: with a count of 40 and pages of 18, 18 and 4, the stored list reaches 40 and
        // this returns true.
        if (mAlbumDataSet != null) {
            return mAlbumDataSet.getAlbums().size() == mAlbumDataSet.getAlbumCount();
        } else if (mMyTidalAlbumDataSet != null) {
            return mMyTidalAlbumDataSet.getAlbums().size() == mMyTidalAlbumDataSet.getAlbumCount();
        }
        return false;
    }

    @Override
    protected int onFetchCompleted(Object response) {
        Logger.d(TAG, "onFetchCompleted() called with: response = [" + response + "]");
        int size = 0;
        if (response instanceof AlbumDataSet) {
            AlbumDataSet albumDataSet = (AlbumDataSet) response;
            // The first page becomes the holder itself. Later pages append their albums and
            // overwrite limit, offset and count, so those fields describe the latest page while
            // the album list keeps growing.
            if (mAlbumDataSet == null) {
                mAlbumDataSet = albumDataSet;
            } else {
                mAlbumDataSet.getAlbums().addAll(albumDataSet.getAlbums());
                mAlbumDataSet.setLimit(albumDataSet.getLimit());
                mAlbumDataSet.setOffset(albumDataSet.getOffset());
                mAlbumDataSet.setAlbumCount(albumDataSet.getAlbumCount());
            }
            if (albumDataSet.getAlbums() != null) {
                // The value returned is this page's size, not the total: after two full pages, 36
                // albums are stored but 18 is returned.
                size = albumDataSet.getAlbums().size();
            }
        }

        if (response instanceof AlbumItemDataSet) {
            AlbumItemDataSet albumItemDataSet = (AlbumItemDataSet) response;
            if (mMyTidalAlbumDataSet == null) {
                mMyTidalAlbumDataSet = albumItemDataSet;
            } else {
                mMyTidalAlbumDataSet.getAlbums().addAll(albumItemDataSet.getAlbums());
                mMyTidalAlbumDataSet.setLimit(albumItemDataSet.getLimit());
                mMyTidalAlbumDataSet.setOffset(albumItemDataSet.getOffset());
                mMyTidalAlbumDataSet.setAlbumCount(albumItemDataSet.getAlbumCount());
            }
            if (albumItemDataSet.getAlbums() != null) {
                size = albumItemDataSet.getAlbums().size();
            }
        }
        // A response of neither type leaves state unchanged and returns 0.
        return size;
    }

    @Override
    protected Object getFetchedResponse() {
        Logger.d(TAG, "getFetchedResponse() called");
        Object response = null;
        if (mAlbumDataSet != null || mMyTidalAlbumDataSet != null) {
            // When both holders are set, the AlbumDataSet one is returned; null means nothing has
            // been fetched yet.
            response = mAlbumDataSet != null ? mAlbumDataSet : mMyTidalAlbumDataSet;
        }
        return response;
    }

    @Override
    protected List<ListItem> getListDataSet(Object fetchedResponse) {
        Logger.d(TAG, "getListDataSet() called with: fetchedResponse = [" + fetchedResponse + "]");
        List<ListItem> listDataSet = new ArrayList<>();
        // Converts whichever holder type is passed in; any other value gives an empty list.
        if (fetchedResponse instanceof AlbumDataSet) {
            listDataSet = HelperUtils.getListItemsFromAlbumDataSet((AlbumDataSet) fetchedResponse,
                    RowLayoutTypeEnum.GRID_TEXT_SUBTEXT_ART);
        } else if (fetchedResponse instanceof AlbumItemDataSet) {
            listDataSet = HelperUtils.getListItemsFromAlbumItemDataSet((AlbumItemDataSet) fetchedResponse,
                    RowLayoutTypeEnum.GRID_TEXT_SUBTEXT_ART);
        }
        return listDataSet;
    }

    @Override
    protected void onItemClicked(View view, ListItem listItem, int position) {
        if (listItem != null && listItem.getExtraInfo() != null && listItem.getExtraInfo() instanceof ExtraItem) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
            // A click on an album row sends the album-details action with the clicked ExtraItem;
            // rows without an ExtraItem are ignored.
            HelperUtils.launchContentDetails(localBroadcastManager, "com.miretro.cambridgeconnect.tidal.album_details_fragment",
                    (ExtraItem) listItem.getExtraInfo());
        }
    }

    @Override
    protected int getActionBarIconRes() {
        return -1;
    }

    @Override
    protected int getHomeAsUpIndicatorIconRes() {
        return 0;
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
    protected boolean isHeaderEnabledGrid() {
        return false;
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Tidal;
    }

}
