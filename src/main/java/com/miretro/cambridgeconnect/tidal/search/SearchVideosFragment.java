/*
 * Lists video results for a search query from the fragment arguments, reusing the paged track list
 * of BaseTracksFragment because videos arrive as a TrackDataSet. Each page request calls the SDK
 * search with the "VIDEOS" type and this fragment as callback. onFetchCompleted merges the video
 * section of each response into the inherited mDataSet. getListDataSet maps that section to list
 * rows and leaves other response types to the base class.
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

public class SearchVideosFragment extends BaseTracksFragment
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
        return getString( R.string.tidal_videos );
    }

    @Override
    protected void onFetchRequest( int limit, int offset ) {
        Logger.d( "BaseTracksFragment", "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset + "]" );
        TidalSDK.getInstance().search( mSearchQuery, "VIDEOS", limit, offset, this );
    }

    @Override
    protected List<ListItem> getListDataSet( Object response ) {
        List<ListItem> data = new ArrayList<>();

        if( response instanceof TidalCommonDataSet ) {
            TidalCommonDataSet tidalCommonDataSet = (TidalCommonDataSet) response;
            // Reads the video section of the search response, not the track section, and maps it
            // with the same track row builder; an empty section gives no rows.
            if( tidalCommonDataSet.getVideoTracksDataSet() != null && tidalCommonDataSet.getVideoTracksDataSet().getTracks() != null && tidalCommonDataSet.getVideoTracksDataSet().getTracks().size() != 0 )
                data.addAll( HelperUtils.getListItemsFromTrackDataSet( tidalCommonDataSet.getVideoTracksDataSet(), RowLayoutTypeEnum.LIST_TEXT_SUBTEXT_ART ) );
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

            TrackDataSet videoTracksDataSet = ( (TidalCommonDataSet) response ).getVideoTracksDataSet();

            // The first page is stored as is. Later pages append their videos and take the newest
            // page's limit, offset and count, so pages of 10 and 3 leave 13 videos.
            if( mDataSet == null )
                mDataSet = videoTracksDataSet;
            else if( mDataSet.getTracks() != null && videoTracksDataSet != null && videoTracksDataSet.getTracks() != null ) {
                mDataSet.getTracks().addAll( videoTracksDataSet.getTracks() );
                mDataSet.setLimit( videoTracksDataSet.getLimit() );
                mDataSet.setOffset( videoTracksDataSet.getOffset() );
                mDataSet.setTrackCount( videoTracksDataSet.getTrackCount() );
            }

            // records fetched
            if( videoTracksDataSet != null && videoTracksDataSet.getTracks() != null )
                trackCountFetched = videoTracksDataSet.getTracks().size();
        }
        // Videos in this page only, or 0 for other response types and pages without a list.
        return trackCountFetched;
    }


}
