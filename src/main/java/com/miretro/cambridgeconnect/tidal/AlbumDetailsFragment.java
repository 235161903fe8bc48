/*
 * Album detail screen: the header shows the album and its artists, and the list pages through the
 * album's tracks. onCreate reads the album ExtraItem from the arguments, and that item supplies
 * the title, art URI and the id used by every fetch. onFetchRequest asks the SDK singleton for a
 * page of tracks with this fragment as callback. onFetchCompleted caches the returned Album, which
 * then drives the artist subtitle, the per-artist clickable subtitles and the floating button. A
 * track tap stores the row in mSelectedItem and opens a context menu, and onContextItemSelected
 * consumes it to start playback unless the device is in idle mode.
 */
package com.miretro.cambridgeconnect.tidal;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.activities.BaseServiceBinderDrawerActivity;
import com.miretro.cambridgeconnect.tidal.models.Album;
import com.miretro.cambridgeconnect.tidal.models.AlbumTrackDataSet;
import com.miretro.cambridgeconnect.tidal.models.Artist;
import com.miretro.cambridgeconnect.tidal.models.TrackDataSet;
import com.miretro.cambridgeconnect.tidal.recommends.tracks.BaseTracksFragment;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;
import com.miretro.cambridgeconnect.tidal.widgets.AbsProgressFragment;
import com.miretro.cambridgeconnect.tidal.widgets.ExtraItem;
import com.miretro.cambridgeconnect.tidal.widgets.ListItem;
import com.miretro.cambridgeconnect.tidal.widgets.RowLayoutTypeEnum;
import com.velrevo.platinum.UPnP;

import java.util.ArrayList;
import java.util.List;

public class AlbumDetailsFragment extends BaseTracksFragment {

    /**
     * Null when no arguments were given. onFetchRequest and onHeaderSubTitleClicked dereference it
     * without a check.
     */
    private ExtraItem mAlbumExtraItem;
    /**
     * Stays null until a response of type AlbumTrackDataSet arrives, so the header and button fall
     * back to empty or hidden.
     */
    private Album mAlbum;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mAlbumExtraItem = (ExtraItem)
                    getArguments().getSerializable("com.miretro.cambridgeconnect.tidal.extra.selected_item");
        }
    }

    @Override
    protected boolean displayFloatingActionButton() {
        return mAlbum != null && mAlbum.getNumberOfTracks() > 0;
    }

    @Override
    protected AbsProgressFragment.HeaderViewType getHeaderViewType() {
        return AbsProgressFragment.HeaderViewType.ALBUM_ART_TITLE_SUBTITLE;
    }

    @Override
    protected String getHeaderTitleText() {
        return mAlbumExtraItem != null ? mAlbumExtraItem.getTitle() : "";
    }

    @Override
    protected String getHeaderSubTitleText() {
        // Names are joined with ", " only between entries: artists A, B and C give "A, B, C", and
        // a single artist gives just its name.
        StringBuilder constructedArtistsName = new StringBuilder("");

        if (mAlbum != null && mAlbum.getArtists() != null) {
            for (int i = 0; i < mAlbum.getArtists().size(); i++) {
                constructedArtistsName.append(((Artist) mAlbum.getArtists().get(i)).getName());
                if (mAlbum.getArtists().size() != 1 && i < (mAlbum.getArtists().size() - 1)) {
                    constructedArtistsName.append(", ");
                }
            }
        }

        return constructedArtistsName.toString();
    }

    @Override
    protected SparseArray<String> getHeaderSubTitles() {
        // Each subtitle is keyed by artist id, so a repeated id keeps only the last name.
        SparseArray<String> subtitles = new SparseArray<>();
        if (mAlbum != null && mAlbum.getArtists() != null) {
            for (int i = 0; i < mAlbum.getArtists().size(); i++) {
                subtitles.put(((Artist) mAlbum.getArtists().get(i)).getId(),
                        ((Artist) mAlbum.getArtists().get(i)).getName());
            }
        }

        return subtitles;
    }


    @Override
    protected void onHeaderSubTitleClicked(int sub_id, String title) {
        // Any id other than 2935 opens artist details. The album item itself is changed in place
        // to carry the artist id and name before it is broadcast, so later uses of mAlbumExtraItem
        // see those values.
        if (sub_id != 2935) {
            mAlbumExtraItem.setSubId(String.valueOf(sub_id));
            mAlbumExtraItem.setSubtitle(title);

            HelperUtils.launchContentDetails(LocalBroadcastManager.getInstance(getContext()),
                    "com.miretro.cambridgeconnect.tidal.artist_details_fragment", mAlbumExtraItem);
        }
    }

    @Override
    protected String getHeaderAlbumArtUri() {
        return mAlbumExtraItem  != null ? mAlbumExtraItem.getAlbumArtURI() : "";
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.tidal_album);
    }

    @Override
    protected void onFetchRequest(int offset, int limit) {
        // The base class supplies offset and limit for paging, and results return through this
        // fragment's callbacks.
        TidalSDK.getInstance().getAlbumTracks(
                mAlbumExtraItem.getId(),
                offset, limit, this
        );
    }

    @Override
    protected int onFetchCompleted(Object response) {
        if (response instanceof AlbumTrackDataSet) {
            mAlbum = ((AlbumTrackDataSet) response).getAlbum();
        }
        // The base class still decides the returned value. This override only captures album
        // metadata on the way through.
        return super.onFetchCompleted(response);
    }

    @Override
    protected List<ListItem> getListDataSet(Object fetchedResponse) {
        Logger.d(BaseTracksFragment.class.getSimpleName(),
                "getListDataSet() called with: " + "fetchedResponse = [" + fetchedResponse + "]");

        List<ListItem> tracksList = new ArrayList<>();

        // Any response that is not a TrackDataSet yields an empty list.
        if (fetchedResponse instanceof TrackDataSet) {
            tracksList = HelperUtils.getListItemsFromTrackDataSet((TrackDataSet) fetchedResponse, RowLayoutTypeEnum.LIST_TEXT);
        }

        return tracksList;
    }

    @Override
    protected void onItemClicked(View view, ListItem selectedList, int id) {
        // A null view or row is ignored, so no stale menu opens.
        if (view == null || selectedList == null) {
            return;
        }
        mSelectedItem = selectedList;
        view.showContextMenu();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // When a track row is selected, playback starts from that track using the chosen menu item
        // id. Otherwise the whole album plays.
        if (mSelectedItem != null &&
                mSelectedItem.getExtraInfo() instanceof ExtraItem) {
            final UPnP upnp = SMApplication.getInstance().getUPnP();
            // In idle mode a dialog is shown instead of playback. mSelectedItem is kept, so the
            // selection survives for a retry.
            if (upnp != null && upnp.currentDevice != null && upnp.currentDevice.idleModeEnabled()
                    && getActivity() instanceof BaseServiceBinderDrawerActivity) {
                ((BaseServiceBinderDrawerActivity) getActivity()).displayIdleModeDialog(upnp.currentDevice);
                return false;
            }
            HelperUtils.launchPlayback(getContext(),
                    mAlbumExtraItem, ((ExtraItem) mSelectedItem.getExtraInfo()),
                    ((ExtraItem) mSelectedItem.getExtraInfo()).getId(),
                    item.getItemId());
            // Clearing the selection lets a later menu without a row fall through to whole-album
            // playback.
            mSelectedItem = null;
            return true;
        }

        if (mAlbumExtraItem != null) {
            HelperUtils.launchPlayback(getContext(), mAlbumExtraItem, null, null, item.getItemId());
            return true;
        }

        return false;
    }

    @Override
    protected boolean onItemLongClicked(View v, ListItem selectedListItem, int id) {
        // The row is recorded for onContextItemSelected, and false is returned without calling the
        // base class. Null inputs defer to the base behaviour.
        if (selectedListItem != null && v != null) {
            mSelectedItem = selectedListItem;
            return false;
        }
        return super.onItemLongClicked(v, selectedListItem, id);
    }

    @Override
    protected boolean displayHeaderView() {
        return true;
    }

    @Override
    protected int getHeaderDefaultAlbumArt() {
        return R.drawable.missing_artwork_album;
    }

    @Override
    protected int getMenuLayoutResourceId() {
        // This menu holds the play choices whose item ids are passed to launchPlayback.
        return R.menu.tidal_track_play_from_here_context;
    }
}
