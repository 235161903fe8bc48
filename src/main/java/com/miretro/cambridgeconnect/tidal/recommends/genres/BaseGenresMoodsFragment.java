/*
 * Grid screen base that shows either a set of genres or a paged list of playlists, depending on
 * which response type a subclass's fetch delivers. onFetchCompleted keeps the first genre array
 * and builds one cumulative PlaylistDataSet from playlist pages. getFetchedResponse hands that
 * stored data back to the grid base, and getListDataSet turns it into tiles. A tap on a genre or
 * playlist tile opens its details screen through a local broadcast, and subclasses supply the
 * fetch request itself.
 */
package com.miretro.cambridgeconnect.tidal.recommends.genres;

import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.HelperUtils;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.models.Genre;
import com.miretro.cambridgeconnect.tidal.models.PlaylistDataSet;
import com.miretro.cambridgeconnect.tidal.widgets.AbsSearchableGridFragment;
import com.miretro.cambridgeconnect.tidal.widgets.ExtraItem;
import com.miretro.cambridgeconnect.tidal.widgets.ListItem;
import com.miretro.cambridgeconnect.tidal.widgets.RowLayoutTypeEnum;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseGenresMoodsFragment extends AbsSearchableGridFragment {

    /**
     * Page size returned by getFetchLimit, so each request asks for up to 18 entries.
     */
    private final static int LIMIT = 18;
    /**
     * Holds the first genre response only, and any later Genre[] response leaves it unchanged.
     */
    private Genre[] mGenreDataSet;
    /**
     * Holds every playlist page received so far, growing with each fetch; nothing in this class
     * resets it.
     */
    private PlaylistDataSet mPlaylistDataSet;

    @Override
    protected List<ListItem> getListDataSet(Object fetchedResponse) {
        Logger.d("AbsRequestFragment", "getListDataSet() called with: fetchedResponse = [" + fetchedResponse + "]");
        ArrayList<ListItem> itemList = new ArrayList<>();
        // Each genre becomes one text-and-art tile, so an empty array gives an empty list; null or
        // any other type also falls through to the empty list.
        if (fetchedResponse instanceof Genre[]) {
            Genre[] responseArray = ((Genre[]) fetchedResponse);
            for (Genre genre : responseArray) {
                itemList.add(HelperUtils.getListItemFromGenre(genre, RowLayoutTypeEnum.GRID_TEXT_ART));
            }
        } else if (fetchedResponse instanceof PlaylistDataSet) {
            // Playlist pages skip the local list and are converted in one call, with a subtext row
            // under each tile.
            return HelperUtils.getListItemsFromPlaylistDataSet((PlaylistDataSet) fetchedResponse, RowLayoutTypeEnum.GRID_TEXT_SUBTEXT_ART, getContext());
        }
        return itemList;
    }

    @Override
    protected void onItemClicked(View targetView, ListItem selectedItem, int itemPosition) {
        if (selectedItem != null && selectedItem.getExtraInfo() instanceof ExtraItem) {
            ExtraItem extra = (ExtraItem) selectedItem.getExtraInfo();
            // Only genre and playlist extras navigate, and the action string passed to
            // launchContentDetails chooses which details screen is targeted; other item types do
            // nothing.
            if (extra.getItemType() == ExtraItem.ExtraItemType.GENRE_EXTRA_ITEM) {
                HelperUtils.launchContentDetails(LocalBroadcastManager.getInstance(getContext()), "com.miretro.cambridgeconnect.tidal.genre_details_fragment", (ExtraItem) selectedItem.getExtraInfo());
            } else if (extra.getItemType() == ExtraItem.ExtraItemType.PLAYLIST_EXTRA_ITEM) {
                HelperUtils.launchContentDetails(LocalBroadcastManager.getInstance(getContext()), "com.miretro.cambridgeconnect.tidal.playlist_details_fragment", (ExtraItem) selectedItem.getExtraInfo());
            }
        }
    }

    @Override
    protected int onFetchCompleted(Object fetchedResponse) {
        if (fetchedResponse instanceof Genre[]) {
            Logger.d("AbsRequestFragment", "onFetchCompleted() called with: response = [" + fetchedResponse + "]");
            Genre[] genreDataSet = (Genre[]) fetchedResponse;
            // A genre response is stored only when nothing is held yet, and this path returns 0
            // new items.
            if (mGenreDataSet == null)
                mGenreDataSet = genreDataSet;
        } else if (fetchedResponse instanceof PlaylistDataSet) {
            Logger.d("AbsRequestFragment", "onFetchCompleted() called with: response = [" + fetchedResponse + "]");
            PlaylistDataSet playlistDataSet = (PlaylistDataSet) fetchedResponse;
            // The first page becomes the store; later pages are appended and the paging fields
            // take the newest page's values, so two pages of 18 leave 36 playlists with the second
            // page's offset.
            if (mPlaylistDataSet == null)
                mPlaylistDataSet = playlistDataSet;
            else {
                mPlaylistDataSet.getPlaylists().addAll(playlistDataSet.getPlaylists());
                mPlaylistDataSet.setLimit(playlistDataSet.getLimit());
                mPlaylistDataSet.setOffset(playlistDataSet.getOffset());
                mPlaylistDataSet.setPlaylistCount(playlistDataSet.getPlaylistCount());
            }
            // The count returned is the size of this page alone, not the accumulated total.
            if (playlistDataSet.getPlaylists() != null) {
                return playlistDataSet.getPlaylists().size();
            }
        }
        return 0;
    }

    @Override
    protected Object getFetchedResponse() {
        Logger.d("AbsRequestFragment", "getFetchedResponse() called");
        // Genres take precedence when both are stored, and null comes back until a first response
        // has arrived.
        return mGenreDataSet == null && mPlaylistDataSet == null ? null : (mGenreDataSet != null ? mGenreDataSet : mPlaylistDataSet);
    }

    @Override
    protected int getFetchLimit() {
        return LIMIT;
    }

    @Override
    protected int getActionBarIconRes() {
        return 0;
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
