/*
 * Lists album results for a search query taken from the fragment arguments, on top of the album
 * grid paging of BaseAlbumsFragment. onCreate reads the query once. Each page request then calls
 * the SDK search with the "ALBUMS" type, the given limit and offset, and this fragment as
 * callback. onFetchCompleted merges each returned page into the inherited mAlbumDataSet and
 * reports how many albums the page held. getListDataSet turns a search response into grid rows and
 * hands any other response type to the base class.
 */
package com.miretro.cambridgeconnect.tidal.search;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.HelperUtils;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.models.AlbumDataSet;
import com.miretro.cambridgeconnect.tidal.models.TidalCommonDataSet;
import com.miretro.cambridgeconnect.tidal.recommends.albums.BaseAlbumsFragment;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;
import com.miretro.cambridgeconnect.tidal.widgets.ListItem;
import com.miretro.cambridgeconnect.tidal.widgets.RowLayoutTypeEnum;

import java.util.ArrayList;
import java.util.List;

public class SearchAlbumsFragment extends BaseAlbumsFragment
{
    // Bundle data
    String mSearchQuery;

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
        return getString( R.string.tidal_albums );
    }

    @Override
    protected void onFetchRequest( int limit, int offset ) {
        Logger.d( "BaseAlbumsFragment", "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset + "]" );
        TidalSDK.getInstance().search( mSearchQuery, "ALBUMS", limit, offset, this );
    }

    @Override
    protected List<ListItem> getListDataSet( Object response ) {
        List<ListItem> data = new ArrayList<>();

        if( response instanceof TidalCommonDataSet ) {
            TidalCommonDataSet tidalCommonDataSet = (TidalCommonDataSet) response;
            // Only a non-empty album list produces rows; a search response without albums yields
            // an empty list rather than falling back to the base class.
            if( tidalCommonDataSet.getAlbumDataSet() != null && tidalCommonDataSet.getAlbumDataSet().getAlbums() != null && tidalCommonDataSet.getAlbumDataSet().getAlbums().size() != 0 )
                data.addAll( HelperUtils.getListItemsFromAlbumDataSet( tidalCommonDataSet.getAlbumDataSet(), RowLayoutTypeEnum.GRID_TEXT_SUBTEXT_ART ) );
        }
        else
            data = super.getListDataSet( response );

        return data;
    }

    @Override
    protected int onFetchCompleted( Object response ) {
        int albumCountFetched = 0;

        if( response instanceof TidalCommonDataSet ) {
            Logger.d( "BaseAlbumsFragment", "onFetchCompleted() called with: response = [" + response + "]" );

            AlbumDataSet response_ = ( (TidalCommonDataSet) response ).getAlbumDataSet();

            // The first page becomes the stored set itself. Later pages append their albums and
            // take the newest page's limit, offset and album count, so two pages of 10 leave 20
            // albums with the second page's offset.
            if( mAlbumDataSet == null )
                mAlbumDataSet = response_;
            else if( mAlbumDataSet.getAlbums() != null && response_ != null && response_.getAlbums() != null ) {
                mAlbumDataSet.getAlbums().addAll( response_.getAlbums() );
                mAlbumDataSet.setLimit( response_.getLimit() );
                mAlbumDataSet.setOffset( response_.getOffset() );
                mAlbumDataSet.setAlbumCount( response_.getAlbumCount() );
            }

            // records fetched
            if( response_ != null && response_.getAlbums() != null )
                albumCountFetched = response_.getAlbums().size();
        }
        // Counts only this page's albums, not the merged total, and is 0 for other response types
        // or a page with no album list.
        return albumCountFetched;
    }

}
