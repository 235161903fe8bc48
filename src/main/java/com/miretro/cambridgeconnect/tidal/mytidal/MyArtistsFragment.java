/*
 * Pages through the user's artists in a three-row grid, 18 per request, sorted by name.
 * onFetchRequest asks the SDK for a page, and onFetchCompleted merges each response into one
 * accumulated ArtistItemDataSet. getFetchedResponse hands that set back, and getListDataSet turns
 * it into grid items. hasReachedTotal compares the accumulated list with the server's artist
 * count, and a click sends a local broadcast to open that artist's details.
 */
package com.miretro.cambridgeconnect.tidal.mytidal;

import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.HelperUtils;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.models.ArtistItemDataSet;
import com.miretro.cambridgeconnect.tidal.models.OrderDirectionEnum;
import com.miretro.cambridgeconnect.tidal.models.OrderEnum;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;
import com.miretro.cambridgeconnect.tidal.widgets.AbsGridRequestFragment;
import com.miretro.cambridgeconnect.tidal.widgets.ExtraItem;
import com.miretro.cambridgeconnect.tidal.widgets.ListItem;
import com.miretro.cambridgeconnect.tidal.widgets.RowLayoutTypeEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * My Tidal -> My Artists fragment
 */

public class MyArtistsFragment extends AbsGridRequestFragment {

    /**
     * Page size returned by getFetchLimit; each request asks for up to this many artists.
     */
    private static final int LIMIT = 18;

    /**
     * Accumulates every page fetched so far; it is null until the first response, and that first
     * response object becomes the store that later pages are appended to.
     */
    private ArtistItemDataSet mArtistDataSet;

    @Override
    protected List<ListItem> getListDataSet(Object responseModel) {
        List<ListItem> listItems = new ArrayList<>();

        // Any other response type, including null, produces an empty list.
        if (responseModel instanceof ArtistItemDataSet) {
            listItems = HelperUtils.getListItemsFromArtistItemDataSet((ArtistItemDataSet) responseModel, RowLayoutTypeEnum.GRID_TEXT_SUBTEXT_ART);
        }

        return listItems;
    }

    @Override
    protected boolean isHeaderEnabledGrid() {
        return false;
    }

    @Override
    protected int getActionBarIconRes() {
        return 0;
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
        // Example: with a total of 40, pages of 18, 18 and 4 bring the merged list to 40 and this
        // returns true; before any response it returns false.
        return (mArtistDataSet != null && mArtistDataSet.getArtistItems().size() == mArtistDataSet.getArtistCount());
    }

    @Override
    protected void onItemClicked(View convertView, ListItem listItem, int mPosition) {
        // Launch content details
        if (listItem != null) {
            // The item's extra info is cast to ExtraItem, so items in this grid are expected to
            // carry one.
            HelperUtils.launchContentDetails(LocalBroadcastManager.getInstance(getContext()),
                    "com.miretro.cambridgeconnect.tidal.artist_details_fragment", (ExtraItem) listItem.getExtraInfo());
        }
    }

    @Override
    protected void onFetchRequest(int limit, int offset) {
        Logger.d("AbsRequestFragment", "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset + "]");
        TidalSDK.getInstance().getMyArtists(limit, offset, OrderEnum.NAME, OrderDirectionEnum.ASC, this);
    }

    @Override
    protected int onFetchCompleted(Object response) {
        int count = 0;
        if (response instanceof ArtistItemDataSet) {
            Logger.d("AbsRequestFragment", "onFetchCompleted() called with: response = [" + response + "]");
            ArtistItemDataSet artistDataSet = (ArtistItemDataSet) response;
            // Merge
            if (mArtistDataSet == null) {
                mArtistDataSet = artistDataSet;
            } else {
                // If the stored list is null, the new page is dropped and the paging fields keep
                // their old values.
                if (mArtistDataSet.getArtistItems() != null) {
                    mArtistDataSet.getArtistItems().addAll(artistDataSet.getArtistItems());
                    // Limit, offset and total take the latest page's values, so hasReachedTotal
                    // compares against the server's most recent count.
                    mArtistDataSet.setLimit(artistDataSet.getLimit());
                    mArtistDataSet.setOffset(artistDataSet.getOffset());
                    mArtistDataSet.setArtistCount(artistDataSet.getArtistCount());
                }
            }

            if (artistDataSet.getArtistItems() != null) {
                // The returned count is this page's size only, not the merged size; for example,
                // it is 4 on a final page even after 36 earlier artists.
                count = artistDataSet.getArtistItems().size();
            }
        }
        return count;
    }

    @Override
    protected Object getFetchedResponse() {
        return mArtistDataSet;
    }
}
