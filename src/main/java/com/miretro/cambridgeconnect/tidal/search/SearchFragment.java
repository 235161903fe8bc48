/*
 * Drives the combined search screen. Typing or executing a query clears the stored combined result
 * and restarts the fetch, and the empty-state label depends on whether any query text exists.
 * Clicking a section header broadcasts the action for the matching category fragment along with
 * the current query text. Clicking an album, playlist or artist item opens its detail screen over
 * the local broadcast manager. Track items are instead remembered in mSelectedItem so a context
 * menu can act on them, whether they were clicked or long-clicked.
 */
package com.miretro.cambridgeconnect.tidal.search;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.HelperUtils;
import com.miretro.cambridgeconnect.tidal.widgets.AbsSearchFragment;
import com.miretro.cambridgeconnect.tidal.widgets.ExtraItem;
import com.miretro.cambridgeconnect.tidal.widgets.HeaderItem;
import com.miretro.cambridgeconnect.tidal.widgets.ListItem;
import com.zendesk.util.StringUtils;

public class SearchFragment extends AbsSearchFragment
{

    /**
     * Gets the resource id of the text to be used when search returns no result
     * @return - resource id of the label to use
     */
    @Override
    protected int getEmptyResultTextRes() {
        // An empty query shows the prompt to enter text; a non-empty query with no results shows
        // the no-results label.
        return StringUtils.isEmpty( mQueryText ) ? R.string.tidal_enter_text_to_search : R.string.tidal_no_search_results;
    }

    /**
     * Called when user types on the search bar
     * @param query - text typed by the user
     */
    @Override
    protected void onQueryTextChange(String query) {
        // The query argument is not read here; clearing the stored result before reloading makes
        // the fetch start from no data.
        mTidalCommonDataSet = null;
        reloadListAndStartFetch();
    }

    /**
     * Called when user presses the enter button
     */
    @Override
    protected void onQueryTextSubmit() {
        // Submitting only drops focus from the search bar and starts no fetch of its own.
        clearSearchFocus();
    }

    @Override
    protected void onExecuteSearch( String query ) {
        // clear search focus
        clearSearchFocus();

        // reset data
        mTidalCommonDataSet = null;

        // reload list and start fetch
        reloadListAndStartFetch();

        // Focus is cleared and the result reset before the reload, and the new query is handed to
        // setSearchQuery only after the fetch has been started.
        setSearchQuery( query, false );
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so returning to the screen leaves the search bar without focus.
        clearSearchFocusImmediate();
    }

    /**
     * Occurs when user clicks on an item
     */
    @Override
    protected void onItemClicked(View view, ListItem mSelectedItem, int position) {
        if( mSelectedItem != null ) {
            // header item
            if( mSelectedItem.getExtraInfo() instanceof HeaderItem ) {
                HeaderItem headerItem = (HeaderItem) mSelectedItem.getExtraInfo();
                String keys = null;

                // Each section title maps to the broadcast action of its category fragment. A
                // title outside these five leaves keys null, and the intent is then built with a
                // null action.
                switch( headerItem.getTitleRes() ) {
                    case R.string.tidal_artists:
                        keys = "com.miretro.cambridgeconnect.tidal.search_artists_fragment";
                        break;
                    case R.string.tidal_albums:
                        keys = "com.miretro.cambridgeconnect.tidal.search_albums_fragment";
                        break;
                    case R.string.tidal_tracks:
                        keys = "com.miretro.cambridgeconnect.tidal.search_tracks_fragment";
                        break;
                    case R.string.tidal_videos:
                        keys = "com.miretro.cambridgeconnect.tidal.search_videos_fragment";
                        break;
                    case R.string.tidal_playlists:
                        keys = "com.miretro.cambridgeconnect.tidal.search_playlists_fragment";
                        break;
                }
                Intent intent = new Intent( keys );
                // The query travels under the same extra key that the category search fragments
                // read from their arguments in onCreate.
                intent.putExtra( "com.miretro.cambridgeconnect.tidal.extra.search_query", mQueryText );
                LocalBroadcastManager.getInstance( getContext() ).sendBroadcast( intent );
            }
            else if( mSelectedItem.getExtraInfo() instanceof ExtraItem ) {
                ExtraItem extraItem = (ExtraItem) mSelectedItem.getExtraInfo();

                if( extraItem.getItemType() == ExtraItem.ExtraItemType.ALBUM_EXTRA_ITEM )
                    HelperUtils.launchContentDetails( LocalBroadcastManager.getInstance( getContext() ), "com.miretro.cambridgeconnect.tidal.album_details_fragment", (ExtraItem) mSelectedItem.getExtraInfo() );
                else if( extraItem.getItemType() == ExtraItem.ExtraItemType.PLAYLIST_EXTRA_ITEM )
                    HelperUtils.launchContentDetails( LocalBroadcastManager.getInstance( getContext() ), "com.miretro.cambridgeconnect.tidal.playlist_details_fragment", (ExtraItem) mSelectedItem.getExtraInfo() );
                else if( extraItem.getItemType() == ExtraItem.ExtraItemType.ARTIST_EXTRA_ITEM )
                    HelperUtils.launchContentDetails( LocalBroadcastManager.getInstance( getContext() ), "com.miretro.cambridgeconnect.tidal.artist_details_fragment", (ExtraItem) mSelectedItem.getExtraInfo() );
                else if( extraItem.getItemType() == ExtraItem.ExtraItemType.TRACK_EXTRA_ITEM ) {
                    // The parameter shadows the field, so this. is needed to keep the track for
                    // the context menu that the next line opens. Video items and other types fall
                    // through with no action.
                    this.mSelectedItem = mSelectedItem;
                    view.showContextMenu();
                }
            }
        }
    }

    @Override
    protected boolean onItemLongClicked( View view, ListItem mSelectedItem, int position ) {
        // Only track items that have a view are handled here: the item is remembered for the
        // context menu, and false is returned instead of the base class's result.
        if( view != null && mSelectedItem != null && mSelectedItem.getExtraInfo() instanceof ExtraItem && ( (ExtraItem) mSelectedItem.getExtraInfo() ).getItemType() == ExtraItem.ExtraItemType.TRACK_EXTRA_ITEM ) {
            this.mSelectedItem = mSelectedItem;
            return false;
        }
        else
            return super.onItemLongClicked( view, mSelectedItem, position );
    }

    @Override
    protected String getActionBarTitle() {
        return "";
    }

    @Override
    protected int getThemeResId()
    {
        return R.style.Theme_Tidal;
    }

}
