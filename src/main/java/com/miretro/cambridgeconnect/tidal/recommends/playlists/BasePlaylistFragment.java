/*
 * Shared base for paged playlist grids, where subclasses supply only a title and the fetch
 * request. Each response page is merged into a stored data set, the number of items that page
 * added is reported, and paging is judged complete when the stored size equals the total carried
 * in the response. Responses may be playlist pages or playlist-item pages, kept in separate
 * fields, but only playlist pages become grid tiles. Tapping a tile opens the playlist details
 * screen.
 */
package com.miretro.cambridgeconnect.tidal.recommends.playlists;

import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.HelperUtils;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.models.PlaylistDataSet;
import com.miretro.cambridgeconnect.tidal.models.PlaylistItemDataSet;
import com.miretro.cambridgeconnect.tidal.widgets.AbsSearchableGridFragment;
import com.miretro.cambridgeconnect.tidal.widgets.ExtraItem;
import com.miretro.cambridgeconnect.tidal.widgets.ListItem;
import com.miretro.cambridgeconnect.tidal.widgets.RowLayoutTypeEnum;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePlaylistFragment extends AbsSearchableGridFragment {

    /**
     * Subclasses declare their own TAG, but methods in this class still log with this one because
     * static fields are not overridden.
     */
    protected static final String TAG = "BasePlaylistFragment";
    /**
     * Page size returned by getFetchLimit, so each request asks for up to 18 playlists.
     */
    private final static int LIMIT = 18;
    protected PlaylistDataSet mDataSet;
    protected PlaylistItemDataSet mPlaylistItemDataSet;

    @Override
    protected boolean hasReachedTotal() {
        // Playlists are checked first; for example, three pages of 18 against a count of 54 report
        // the total as reached. With neither set, it returns false so paging can continue.
        if (mDataSet != null)
            return mDataSet.getPlaylists().size() == mDataSet.getPlaylistCount();
        else return mPlaylistItemDataSet != null && mPlaylistItemDataSet.getPlaylistItems().size() == mPlaylistItemDataSet.getPlaylistItemsCount();
    }

    @Override
    protected int onFetchCompleted(Object fetchedResponse) {
        Logger.d(TAG, "onFetchCompleted() called with: response = [" + fetchedResponse + "]");
        int newItemCount = 0;
        if (fetchedResponse instanceof PlaylistDataSet) {
            PlaylistDataSet playlistDataSet = (PlaylistDataSet) fetchedResponse;
            // The first page becomes the store; later pages append their playlists and overwrite
            // limit, offset and count with the newest page's values.
            if (mDataSet == null)
                mDataSet = playlistDataSet;
            else {
                mDataSet.getPlaylists().addAll(playlistDataSet.getPlaylists());
                mDataSet.setLimit(playlistDataSet.getLimit());
                mDataSet.setOffset(playlistDataSet.getOffset());
                mDataSet.setPlaylistCount(playlistDataSet.getPlaylistCount());
            }
            if (playlistDataSet.getPlaylists() != null) {
                newItemCount = playlistDataSet.getPlaylists().size();
            }
        } else if (fetchedResponse instanceof PlaylistItemDataSet) {
            PlaylistItemDataSet playlistDataSet = (PlaylistItemDataSet) fetchedResponse;
            // Merging requires the stored item list to be non-null, while the returned count
            // always comes from the new page.
            if (mPlaylistItemDataSet == null)
                mPlaylistItemDataSet = playlistDataSet;
            else if(mPlaylistItemDataSet.getPlaylistItems() != null && playlistDataSet !=null){
                mPlaylistItemDataSet.getPlaylistItems().addAll(playlistDataSet.getPlaylistItems());
                mPlaylistItemDataSet.setLimit(playlistDataSet.getLimit());
                mPlaylistItemDataSet.setOffset(playlistDataSet.getOffset());
                mPlaylistItemDataSet.setPlaylistItemsCount(playlistDataSet.getPlaylistItemsCount());
            }            if (playlistDataSet.getPlaylistItems() != null) {
                newItemCount = playlistDataSet.getPlaylistItems().size();
            }
        }
        return newItemCount;
    }

    @Override
    protected Object getFetchedResponse() {
        Logger.d(TAG, "getFetchedResponse() called");
        // Playlists take precedence over playlist items, and null is returned before any response
        // arrives.
        PlaylistDataSet playlistDataSet = mDataSet;
        if (playlistDataSet != null)
            return playlistDataSet;
        PlaylistItemDataSet playlistItemDataSet = mPlaylistItemDataSet;
        if (playlistItemDataSet != null)
            return playlistItemDataSet;
        return null;
    }

    @Override
    protected List<ListItem> getListDataSet(Object fetchedResponse) {
        Logger.d(TAG, "getListDataSet() called with: fetchedResponse = [" + fetchedResponse + "]");
        ArrayList<ListItem> itemList = new ArrayList<>();
        // Playlist-item pages, like any other type, produce an empty tile list here.
        if (fetchedResponse instanceof PlaylistDataSet) {
            return HelperUtils.getListItemsFromPlaylistDataSet((PlaylistDataSet) fetchedResponse, RowLayoutTypeEnum.GRID_TEXT_SUBTEXT_ART, getContext());
        }
        return itemList;
    }


    @Override
    protected void onItemClicked(View targetView, ListItem selectedItem, int itemPosition) {
        // Every ExtraItem tile opens playlist details, whatever its item type.
        if (selectedItem != null && selectedItem.getExtraInfo() != null && selectedItem.getExtraInfo() instanceof ExtraItem) {
            HelperUtils.launchContentDetails(LocalBroadcastManager.getInstance(getContext()), "com.miretro.cambridgeconnect.tidal.playlist_details_fragment", (ExtraItem) selectedItem.getExtraInfo());
        }
    }


    @Override
    protected boolean isPaginationSupported() {
        return true;
    }


    @Override
    protected int getThemeResId() {
        return R.style.Theme_Tidal;
    }

    @Override
    protected int getHomeAsUpIndicatorIconRes() {
        return 0;
    }

    @Override
    protected int getFetchLimit() {
        return LIMIT;
    }

    @Override
    protected int getActionBarIconRes() {
        return -1;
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
