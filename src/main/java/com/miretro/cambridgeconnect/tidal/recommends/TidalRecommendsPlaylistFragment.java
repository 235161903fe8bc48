/*
 * Builds the playlists tab of the recommendations screen as a headed grid of up to four sections:
 * new, exclusive and recommended playlists, then moods. One TidalSDK request with a limit of three
 * returns all sections, and onFetchCompleted keeps the first response. getListDataSet turns the
 * cached set into a header row followed by its cells for each section, with moods capped at LIMIT
 * entries. Clicking a header broadcasts that section's action, a mood cell sends a mood-details
 * request, and any other cell sends a playlist-details request.
 */
package com.miretro.cambridgeconnect.tidal.recommends;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.HelperUtils;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.models.Mood;
import com.miretro.cambridgeconnect.tidal.models.TidalRecommendsPlaylistDataSet;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;
import com.miretro.cambridgeconnect.tidal.widgets.AbsGridRequestFragment;
import com.miretro.cambridgeconnect.tidal.widgets.ExtraItem;
import com.miretro.cambridgeconnect.tidal.widgets.HeaderItem;
import com.miretro.cambridgeconnect.tidal.widgets.ListItem;
import com.miretro.cambridgeconnect.tidal.widgets.RowLayoutTypeEnum;

import java.util.ArrayList;
import java.util.List;

public class TidalRecommendsPlaylistFragment extends AbsGridRequestFragment {

    protected static final String TAG = "TidalRecommendsPlaylistFragment";

    /**
     * Cached first response; it is never replaced, so the grid always reflects the first fetch.
     */
    private TidalRecommendsPlaylistDataSet mDataSet;

    /**
     * Serves both as the fetch size and as the cap on mood cells built in getListDataSet.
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
        TidalSDK.getInstance().getTidalRecommendsPlaylists(limit, offset, this);
    }

    @Override
    protected String getActionBarTitle() {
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
        // The response is cast without a type check, so it must be a
        // TidalRecommendsPlaylistDataSet or null; a null leaves the field open for the next
        // response.
        if (mDataSet == null) {
            mDataSet = (TidalRecommendsPlaylistDataSet) response;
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
        // A section with a null data set is skipped together with its header. Example: with new
        // and moods present and five moods, the list is header(new), new playlists, header(moods),
        // three mood cells.
        List<ListItem> items = new ArrayList<>();

        if (fetchedResponse instanceof TidalRecommendsPlaylistDataSet) {
            final TidalRecommendsPlaylistDataSet data = (TidalRecommendsPlaylistDataSet) fetchedResponse;
            if (data.getNewPlaylistDataSet() != null) {
                items.add(HelperUtils.getGridHeaderItem(getResources(), R.string.tidal_header_new,
                        R.string.tidal_header_more));
                items.addAll(HelperUtils.getListItemsFromPlaylistDataSet(data.getNewPlaylistDataSet(),
                        RowLayoutTypeEnum.GRID_TEXT_SUBTEXT_ART, getContext()));
            }

            if (data.getExclusivePlaylistDataSet() != null) {
                items.add(HelperUtils.getGridHeaderItem(getResources(), R.string.tidal_header_exclusive,
                        R.string.tidal_header_more));
                items.addAll(HelperUtils.getListItemsFromPlaylistDataSet(data.getExclusivePlaylistDataSet(),
                        RowLayoutTypeEnum.GRID_TEXT_SUBTEXT_ART, getContext()));
            }

            if (data.getRecommendedPlaylistDataSet() != null) {
                items.add(HelperUtils.getGridHeaderItem(getResources(), R.string.tidal_header_recommended,
                        R.string.tidal_header_more));
                items.addAll(HelperUtils.getListItemsFromPlaylistDataSet(data.getRecommendedPlaylistDataSet(),
                        RowLayoutTypeEnum.GRID_TEXT_SUBTEXT_ART, getContext()));
            }

            if (data.getMoodsDataSet() != null) {
                items.add(HelperUtils.getGridHeaderItem(getResources(), R.string.tidal_header_moods,
                        R.string.tidal_header_more));

                Mood[] moods = data.getMoodsDataSet().getMoods();
                // Counts the cells added and stops at LIMIT, so five moods yield three cells and
                // two moods yield two; an empty array adds only the header.
                int count = 0;
                FOR_LOOP:
                for (Mood mood : moods) {
                    // Moods use GRID_TEXT_ART, without the subtext row that playlist cells have.
                    items.add(HelperUtils.getListItemFromMood(mood, RowLayoutTypeEnum.GRID_TEXT_ART));
                    if (++count == LIMIT) {
                        break FOR_LOOP;
                    }
                }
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

            LocalBroadcastManager localBroadcastManager =
                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext());

            if (item.getExtraInfo() instanceof HeaderItem) {
                HeaderItem headerItem = (HeaderItem) item.getExtraInfo();
                Intent intent = new Intent();
                // Maps the header's title resource to that section's broadcast action; adding a
                // section in getListDataSet needs a case here.
                switch (headerItem.getTitleRes()) {
                    case R.string.tidal_header_new:
                        intent.setAction("com.miretro.cambridgeconnect.tidal.new_playlists_fragment");
                        break;
                    case R.string.tidal_header_exclusive:
                        intent.setAction("com.miretro.cambridgeconnect.tidal.exclusive_playlists_fragment");
                        break;
                    case R.string.tidal_header_recommended:
                        intent.setAction("com.miretro.cambridgeconnect.tidal.recommended_playlists_fragment");
                        break;
                    case R.string.tidal_header_moods:
                        intent.setAction("com.miretro.cambridgeconnect.tidal.moods_playlists_fragment");
                        break;
                }
                localBroadcastManager.sendBroadcast(intent);
            } else if (item.getExtraInfo() instanceof ExtraItem) {
                // Mood and playlist cells both carry an ExtraItem, so its item type decides which
                // details request is sent.
                if (((ExtraItem) item.getExtraInfo()).
                        getItemType() == ExtraItem.ExtraItemType.MOOD_EXTRA_ITEM) {
                    HelperUtils.launchContentDetails(LocalBroadcastManager.getInstance(getContext()),
                            "com.miretro.cambridgeconnect.tidal.moods_details_fragment",
                            (ExtraItem) item.getExtraInfo());
                } else {
                    // Any ExtraItem type other than mood is treated as a playlist.
                    HelperUtils.launchContentDetails(LocalBroadcastManager.getInstance(getContext()),
                            "com.miretro.cambridgeconnect.tidal.playlist_details_fragment",
                            (ExtraItem) item.getExtraInfo());
                }

            }
        }
    }
}
