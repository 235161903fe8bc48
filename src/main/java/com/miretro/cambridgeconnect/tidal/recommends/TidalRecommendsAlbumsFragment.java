/*
 * Builds the albums tab of the recommendations screen as a headed grid of up to four sections:
 * new, recommended, top and rising albums. onFetchRequest asks TidalSDK for all sections in one
 * call with a limit of three. onFetchCompleted keeps the first TidalRecommendsAlbumDataSet it
 * receives, and getFetchedResponse hands that cached set back so getListDataSet can flatten it
 * into a header row followed by album cells for each section. Clicking a header broadcasts a local
 * intent with that section's action, while clicking an album broadcasts a request for its details.
 */
package com.miretro.cambridgeconnect.tidal.recommends;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.HelperUtils;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.models.TidalRecommendsAlbumDataSet;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;
import com.miretro.cambridgeconnect.tidal.widgets.AbsGridRequestFragment;
import com.miretro.cambridgeconnect.tidal.widgets.ExtraItem;
import com.miretro.cambridgeconnect.tidal.widgets.HeaderItem;
import com.miretro.cambridgeconnect.tidal.widgets.ListItem;
import com.miretro.cambridgeconnect.tidal.widgets.RowLayoutTypeEnum;

import java.util.ArrayList;
import java.util.List;

public class TidalRecommendsAlbumsFragment extends AbsGridRequestFragment {

    protected static final String TAG = "TidalRecommendsAlbumsFragment";

    /**
     * Cached response; once it is set it is never replaced, so later results are ignored and the
     * grid is always rebuilt from the first one.
     */
    private TidalRecommendsAlbumDataSet mDataSet;

    /**
     * Fetch size returned by getFetchLimit; pagination is off here, so this is not used to page
     * through more results.
     */
    private static final int LIMIT = 3;

    @Override
    protected int getFetchLimit() {
        return LIMIT;
    }

    @Override
    protected int getGridRowCount() {
        return 3;
    }

    @Override
    protected void onFetchRequest(int limit, int offset) {
        Logger.d(TAG, "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset + "]");
        TidalSDK.getInstance().getTidalRecommendsAlbums(limit, offset, this);
    }

    @Override
    protected String getActionBarTitle() {
        // Returns no title of its own; the enclosing TidalRecommendsFragment supplies the screen
        // title.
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
    protected boolean isHeaderEnabledGrid() {
        return true;
    }

    @Override
    protected int onFetchCompleted(Object response) {
        Logger.d(TAG, "onFetchCompleted() called with: response = [" + response + "]");
        // The instanceof check drops responses of any other type, and the null check keeps only
        // the first valid one.
        if (response instanceof TidalRecommendsAlbumDataSet && mDataSet == null) {
            mDataSet = (TidalRecommendsAlbumDataSet) response;
        }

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
        // A section whose data set is null is left out together with its header, so a response of
        // the wrong type yields an empty list. Example: if only new and top are present, the list
        // is header(new), new albums, header(top), top albums.
        List<ListItem> items = new ArrayList<>();

        if (fetchedResponse instanceof TidalRecommendsAlbumDataSet) {
            final TidalRecommendsAlbumDataSet data = (TidalRecommendsAlbumDataSet) fetchedResponse;
            if (data.getNewAlbumDataSet() != null) {
                // The header's title resource is what onItemClicked switches on, so any new
                // section needs a matching case there.
                items.add(HelperUtils.getGridHeaderItem(getResources(), R.string.tidal_header_new,
                        R.string.tidal_header_more));
                items.addAll(HelperUtils.getListItemsFromAlbumDataSet(data.getNewAlbumDataSet(),
                        RowLayoutTypeEnum.GRID_TEXT_SUBTEXT_ART));
            }
            if (data.getRecommendedAlbumDataSet() != null) {
                items.add(HelperUtils.getGridHeaderItem(getResources(), R.string.tidal_header_recommended,
                        R.string.tidal_header_more));
                items.addAll(HelperUtils.getListItemsFromAlbumDataSet(data.getRecommendedAlbumDataSet(),
                        RowLayoutTypeEnum.GRID_TEXT_SUBTEXT_ART));
            }
            if (data.getTopAlbumDataSet() != null) {
                items.add(HelperUtils.getGridHeaderItem(getResources(), R.string.tidal_header_top,
                        R.string.tidal_header_more));
                items.addAll(HelperUtils.getListItemsFromAlbumDataSet(data.getTopAlbumDataSet(),
                        RowLayoutTypeEnum.GRID_TEXT_SUBTEXT_ART));
            }
            if (data.getTidalRisingAlbumDataSet() != null) {
                items.add(HelperUtils.getGridHeaderItem(getResources(), R.string.tidal_header_tidal_rising,
                        R.string.tidal_header_more));
                items.addAll(HelperUtils.getListItemsFromAlbumDataSet(data.getTidalRisingAlbumDataSet(),
                        RowLayoutTypeEnum.GRID_TEXT_SUBTEXT_ART));
            }
        }

        return items;
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Tidal;
    }

    @Override
    protected boolean isPaginationSupported() {
        return false;
    }

    @Override
    protected void onItemClicked(View view, ListItem item, int position) {
        if (item != null) {

            // Obtained before the type checks, although only the header branch below sends through
            // it.
            LocalBroadcastManager localBroadcastManager =
                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext());

            if (item.getExtraInfo() instanceof HeaderItem) {
                HeaderItem headerItem = (HeaderItem) item.getExtraInfo();
                Intent intent = new Intent();
                // Maps the header's title resource to the action string broadcast for that
                // section, one case per header added in getListDataSet.
                switch (headerItem.getTitleRes()) {
                    case R.string.tidal_header_new:
                        intent.setAction("com.miretro.cambridgeconnect.tidal.new_albums_fragment");
                        break;
                    case R.string.tidal_header_recommended:
                        intent.setAction("com.miretro.cambridgeconnect.tidal.recommended_albums_fragment");
                        break;
                    case R.string.tidal_header_top:
                        intent.setAction("com.miretro.cambridgeconnect.tidal.top_albums_fragment");
                        break;
                    case R.string.tidal_header_tidal_rising:
                        intent.setAction("com.miretro.cambridgeconnect.tidal.rising_albums_fragment");
                        break;
                }
                localBroadcastManager.sendBroadcast(intent);
            } else if (item.getExtraInfo() instanceof ExtraItem) {
                // Album cells carry an ExtraItem, which is passed with the album-details action to
                // launchContentDetails along with the broadcast manager to send through.
                HelperUtils.launchContentDetails(LocalBroadcastManager.getInstance(getContext()),
                        "com.miretro.cambridgeconnect.tidal.album_details_fragment",
                        (ExtraItem) item.getExtraInfo());
            }
        }
    }
}
