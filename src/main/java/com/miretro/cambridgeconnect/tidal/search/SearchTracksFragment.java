/*
 * Lists track results for a search query from the fragment arguments, reusing the paged track list
 * of BaseTracksFragment. Each page request calls the SDK search with the "TRACKS" type and this
 * fragment as callback. onFetchCompleted merges returned pages into the inherited mDataSet.
 * getListDataSet maps a search response to list rows with text, subtext and art, and leaves other
 * response types to the base class.
 */
package com.miretro.cambridgeconnect.tidal.search;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.HelperUtils;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.models.TidalCommonDataSet;
import com.miretro.cambridgeconnect.tidal.models.TrackDataSet;
import com.miretro.cambridgeconnect.tidal.recommends.tracks.BaseTracksFragment;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;
import com.miretro.cambridgeconnect.tidal.widgets.ListItem;
import com.miretro.cambridgeconnect.tidal.widgets.RowLayoutTypeEnum;

import java.util.ArrayList;
import java.util.List;

public class SearchTracksFragment extends BaseTracksFragment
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
        return getString( R.string.tidal_tracks );
    }

    @Override
    protected void onFetchRequest( int limit, int offset ) {
        Logger.d( "BaseTracksFragment", "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset + "]" );
        TidalSDK.getInstance().search( mSearchQuery, "TRACKS", limit, offset, this );
    }

    @Override
    protected List<ListItem> getListDataSet( Object response ) {
        List<ListItem> data = new ArrayList<>();

        if( response instanceof TidalCommonDataSet ) {
            TidalCommonDataSet tidalCommonDataSet = (TidalCommonDataSet) response;
            // Rows use the list layout rather than a grid; a missing or empty track list yields no
            // rows and no fallback to the base class.
            if( tidalCommonDataSet.getTrackDataSet() != null && tidalCommonDataSet.getTrackDataSet().getTracks() != null && tidalCommonDataSet.getTrackDataSet().getTracks().size() != 0 )
                data.addAll( HelperUtils.getListItemsFromTrackDataSet( tidalCommonDataSet.getTrackDataSet(), RowLayoutTypeEnum.LIST_TEXT_SUBTEXT_ART ) );
        }
        else
            data = super.getListDataSet( response );

        return data;
    }

    @Override
    protected int onFetchCompleted(Object response) {
        int trackCountFetched = 0;

        if( response instanceof TidalCommonDataSet ) {
            Logger.d( "BaseTracksFragment", "onFetchCompleted() called with: response = [" + response + "]" );

            TrackDataSet trackDataSet = ( (TidalCommonDataSet) response ).getTrackDataSet();

            // The first page is stored as is. Later pages append their tracks and take the newest
            // page's limit, offset and track count; for example, pages of 50 and 12 leave 62
            // tracks.
            if( mDataSet == null )
                mDataSet = trackDataSet;
            else if( mDataSet.getTracks() != null && trackDataSet != null && trackDataSet.getTracks() != null ) {
                mDataSet.getTracks().addAll( trackDataSet.getTracks() );
                mDataSet.setLimit( trackDataSet.getLimit() );
                mDataSet.setOffset( trackDataSet.getOffset() );
                mDataSet.setTrackCount( trackDataSet.getTrackCount() );
            }

            // records fetched
            if( trackDataSet != null && trackDataSet.getTracks() != null )
                trackCountFetched = trackDataSet.getTracks().size();
        }
        // Tracks in this page only, or 0 for other response types and pages without a track list.
        return trackCountFetched;
    }


}
