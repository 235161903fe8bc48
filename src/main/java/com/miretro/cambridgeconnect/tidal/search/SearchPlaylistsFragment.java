/*
 * Lists playlist results for a search query from the fragment arguments, reusing the paged
 * playlist grid of BasePlaylistFragment. Each page request calls the SDK search with the
 * "PLAYLISTS" type and this fragment as callback. onFetchCompleted merges the returned page into
 * the inherited mDataSet. getListDataSet turns a search response into grid rows built with the
 * fragment's context and leaves other response types to the base class.
 */
package com.miretro.cambridgeconnect.tidal.search;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.HelperUtils;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.models.PlaylistDataSet;
import com.miretro.cambridgeconnect.tidal.models.TidalCommonDataSet;
import com.miretro.cambridgeconnect.tidal.recommends.playlists.BasePlaylistFragment;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;
import com.miretro.cambridgeconnect.tidal.widgets.ListItem;
import com.miretro.cambridgeconnect.tidal.widgets.RowLayoutTypeEnum;

import java.util.ArrayList;
import java.util.List;

public class SearchPlaylistsFragment extends BasePlaylistFragment
{
    // Data members
    private String mSearchQuery;


    @Override
    public void onCreate( @Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // search query
        if( getArguments() != null )
            mSearchQuery = getArguments().getString( "com.miretro.cambridgeconnect.tidal.extra.search_query" );
    }

    /**
     * Returns the action bar title
     * @return - the string to be used as the action bar title
     */
    @Override
    protected String getActionBarTitle() {
        return getString( R.string.tidal_playlists );
    }

    @Override
    protected void onFetchRequest( int limit, int offset ) {
        Logger.d( "BasePlaylistFragment", "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset + "]" );
        TidalSDK.getInstance().search( mSearchQuery, "PLAYLISTS", limit, offset, this );
    }

    @Override
    protected List<ListItem> getListDataSet( Object response ) {
        List<ListItem> data = new ArrayList<>();

        if( response instanceof TidalCommonDataSet ) {
            TidalCommonDataSet tidalCommonDataSet = (TidalCommonDataSet) response;
            // A missing or empty playlist list gives an empty row list instead of delegating to
            // the base class.
            if( tidalCommonDataSet.getPlaylistDataSet() != null && tidalCommonDataSet.getPlaylistDataSet().getPlaylists() != null && tidalCommonDataSet.getPlaylistDataSet().getPlaylists().size() != 0 )
                data.addAll( HelperUtils.getListItemsFromPlaylistDataSet( tidalCommonDataSet.getPlaylistDataSet(), RowLayoutTypeEnum.GRID_TEXT_SUBTEXT_ART, getContext() ) );
        }
        else
            data = super.getListDataSet( response );

        return data;
    }

    @Override
    protected int onFetchCompleted(Object response) {
        // Holds the number of playlists in the current page.
        int trackCountFetched = 0;

        if( response instanceof TidalCommonDataSet ) {
            Logger.d( "BasePlaylistFragment", "onFetchCompleted() called with: response = [" + response + "]" );

            PlaylistDataSet playlistDataSet = ( (TidalCommonDataSet) response ).getPlaylistDataSet();

            // The first page becomes mDataSet itself. Later pages append their playlists and
            // replace limit, offset and playlist count with the newest page's values, so pages of
            // 20 and 5 leave 25 playlists.
            if( mDataSet == null )
                mDataSet = playlistDataSet;
            else if( mDataSet.getPlaylists() != null && playlistDataSet != null && playlistDataSet.getPlaylists() != null ) {
                mDataSet.getPlaylists().addAll( playlistDataSet.getPlaylists() );
                mDataSet.setLimit( playlistDataSet.getLimit() );
                mDataSet.setOffset( playlistDataSet.getOffset() );
                mDataSet.setPlaylistCount( playlistDataSet.getPlaylistCount() );
            }

            // records fetched
            if( playlistDataSet != null && playlistDataSet.getPlaylists() != null )
                trackCountFetched = playlistDataSet.getPlaylists().size();
        }
        // 0 when the response is another type or the page has no playlist list.
        return trackCountFetched;
    }


}
