/*
 * Base for list screens that show a mixed result of tracks, albums, artists, playlists and videos
 * as headed sections in one list. The first fetched TidalCommonDataSet is kept and handed back as
 * the fetched response, and getListDataSet flattens it into header rows each followed by its item
 * rows. Fetches ask for FETCH_LIMIT items with pagination off, and a header offers a "more" link
 * only when the reported total exceeds that limit. Subclasses set mSelectedItem when a row is
 * used; the context menu choice then plays that row unless the current UPnP device is in idle
 * mode.
 */
package com.miretro.cambridgeconnect.tidal;

import android.view.MenuItem;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.activities.BaseServiceBinderDrawerActivity;
import com.miretro.cambridgeconnect.tidal.models.TidalCommonDataSet;
import com.miretro.cambridgeconnect.tidal.widgets.AbsSearchableListFragment;
import com.miretro.cambridgeconnect.tidal.widgets.ExtraItem;
import com.miretro.cambridgeconnect.tidal.widgets.ListItem;
import com.miretro.cambridgeconnect.tidal.widgets.RowLayoutTypeEnum;
import com.velrevo.platinum.UPnP;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMultiSectionFragment extends AbsSearchableListFragment {

    /**
     * Items requested per fetch and the threshold for the "more" link; a section whose total is 3
     * or fewer gets a plain header.
     */
    private final static int FETCH_LIMIT = 3;

    /**
     * Row chosen before the context menu opens; cleared after playback starts so a later menu
     * choice falls through to the parent handler.
     */
    protected ListItem mSelectedItem;
    /**
     * Set from the first fetched response only and returned by getFetchedResponse.
     */
    protected TidalCommonDataSet mTidalCommonDataSet;

    @Override
    protected List<ListItem> getListDataSet(Object fetchedResponse) {
        Logger.d("AbsRequestFragment", "getListDataSet() called with: fetchedResponse = [" + fetchedResponse + "]");
        List<ListItem> listItems = new ArrayList<>();
        // Any response that is not a TidalCommonDataSet yields an empty list.
        if (fetchedResponse instanceof TidalCommonDataSet) {
            TidalCommonDataSet tidalCommonDataSet = (TidalCommonDataSet) fetchedResponse;
            if (tidalCommonDataSet.getTrackDataSet() != null && tidalCommonDataSet.getTrackDataSet().getTracks() != null && tidalCommonDataSet.getTrackDataSet().getTracks().size() != 0) {
                // Presence is judged by the fetched list size but the header by the reported
                // total; 3 tracks fetched out of 12 gives a header with the more link and three
                // track rows.
                if (tidalCommonDataSet.getTrackDataSet().getTrackCount() <= FETCH_LIMIT) {
                    listItems.add(HelperUtils.getListHeaderItem(getResources(), R.string.tidal_tracks, 0));
                } else {
                    listItems.add(HelperUtils.getListHeaderItem(getResources(), R.string.tidal_tracks, R.string.tidal_header_more));
                }
                listItems.addAll(HelperUtils.getListItemsFromTrackDataSet(tidalCommonDataSet.getTrackDataSet(), RowLayoutTypeEnum.LIST_TEXT_SUBTEXT_ART));
            }
            // Sections always appear in the same order: tracks, albums, artists, playlists,
            // videos, and a section with no rows is left out together with its header.
            if (tidalCommonDataSet.getAlbumDataSet() != null && tidalCommonDataSet.getAlbumDataSet().getAlbums() != null && tidalCommonDataSet.getAlbumDataSet().getAlbums().size() != 0) {
                if (tidalCommonDataSet.getAlbumDataSet().getAlbumCount() <= FETCH_LIMIT) {
                    listItems.add(HelperUtils.getListHeaderItem(getResources(), R.string.tidal_albums, 0));
                } else {
                    listItems.add(HelperUtils.getListHeaderItem(getResources(), R.string.tidal_albums, R.string.tidal_header_more));
                }
                listItems.addAll(HelperUtils.getListItemsFromAlbumDataSet(tidalCommonDataSet.getAlbumDataSet(), RowLayoutTypeEnum.LIST_TEXT_SUBTEXT_ART));
            }
            if (tidalCommonDataSet.getArtistCollection() != null && tidalCommonDataSet.getArtistCollection().getArtists() != null && tidalCommonDataSet.getArtistCollection().getArtists().size() != 0) {
                if (tidalCommonDataSet.getArtistCollection().getArtistsCount() <= FETCH_LIMIT) {
                    listItems.add(HelperUtils.getListHeaderItem(getResources(), R.string.tidal_artists, 0));
                } else {
                    listItems.add(HelperUtils.getListHeaderItem(getResources(), R.string.tidal_artists, R.string.tidal_header_more));
                }
                // Artist rows use a layout without subtext, unlike the other sections.
                listItems.addAll(HelperUtils.getListItemsFromArtistCollection(tidalCommonDataSet.getArtistCollection(), RowLayoutTypeEnum.LIST_TEXT_ART));
            }
            if (tidalCommonDataSet.getPlaylistDataSet() != null && tidalCommonDataSet.getPlaylistDataSet().getPlaylists() != null && tidalCommonDataSet.getPlaylistDataSet().getPlaylists().size() != 0) {
                if (tidalCommonDataSet.getPlaylistDataSet().getPlaylistCount() <= FETCH_LIMIT) {
                    listItems.add(HelperUtils.getListHeaderItem(getResources(), R.string.tidal_playlists, 0));
                } else {
                    listItems.add(HelperUtils.getListHeaderItem(getResources(), R.string.tidal_playlists, R.string.tidal_header_more));
                }
                listItems.addAll(HelperUtils.getListItemsFromPlaylistDataSet(tidalCommonDataSet.getPlaylistDataSet(), RowLayoutTypeEnum.LIST_TEXT_SUBTEXT_ART, getContext()));
            }
            if (tidalCommonDataSet.getVideoTracksDataSet() != null && tidalCommonDataSet.getVideoTracksDataSet().getTracks() != null && tidalCommonDataSet.getVideoTracksDataSet().getTracks().size() != 0) {
                if (tidalCommonDataSet.getVideoTracksDataSet().getTrackCount() <= FETCH_LIMIT) {
                    listItems.add(HelperUtils.getListHeaderItem(getResources(), R.string.tidal_videos, 0));
                } else {
                    listItems.add(HelperUtils.getListHeaderItem(getResources(), R.string.tidal_videos, R.string.tidal_header_more));
                }
                // Videos reuse the track converter because they arrive as a track data set.
                listItems.addAll(HelperUtils.getListItemsFromTrackDataSet(tidalCommonDataSet.getVideoTracksDataSet(), RowLayoutTypeEnum.LIST_TEXT_SUBTEXT_ART));
            }
        }

        return listItems;
    }

    @Override
    protected int onFetchCompleted(Object response) {
        Logger.d("AbsRequestFragment", "onFetchCompleted() called with: response = [" + response + "]");
        // Later responses are ignored once a result is stored, so the list keeps showing the first
        // fetch.
        if (mTidalCommonDataSet == null) {
            mTidalCommonDataSet = (TidalCommonDataSet) response;
        }
        return 0;
    }

    @Override
    protected Object getFetchedResponse() {
        return mTidalCommonDataSet;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Only rows that carry an ExtraItem can be played; other rows go to the parent handler.
        if (mSelectedItem != null && mSelectedItem.getExtraInfo() instanceof ExtraItem) {
            UPnP upnp = SMApplication.getInstance().getUPnP();
            if (upnp != null && upnp.currentDevice != null && upnp.currentDevice.idleModeEnabled() && getActivity() instanceof BaseServiceBinderDrawerActivity) {
                ((BaseServiceBinderDrawerActivity) getActivity()).displayIdleModeDialog(upnp.currentDevice);
                return false;
            } else {
                // Unlike the artist page, no parent item is passed, so the row is played on its
                // own.
                HelperUtils.launchPlayback(getContext(), null, (ExtraItem) mSelectedItem.getExtraInfo(), ((ExtraItem) mSelectedItem.getExtraInfo()).getId(), menuItem.getItemId());
                mSelectedItem = null;
                return true;
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Tidal;
    }

    @Override
    protected int getActionBarIconRes() {
        return 0;
    }

    @Override
    protected int getHomeAsUpIndicatorIconRes() {
        return 0;
    }

    @Override
    protected boolean isPaginationSupported() {
        // With pagination off there is one fetch per screen, so each section shows at most what
        // that single request returned.
        return false;
    }

    @Override
    protected int getFetchLimit() {
        return FETCH_LIMIT;
    }
}
