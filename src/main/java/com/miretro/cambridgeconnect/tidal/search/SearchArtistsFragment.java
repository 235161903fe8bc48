/*
 * Lists artist results for a search query from the fragment arguments in a paged three-row grid
 * without a header, requesting 18 artists per page. Each page request calls the SDK search with
 * the "ARTISTS" type and this fragment as callback. onFetchCompleted folds every returned page
 * into mArtistCollection; getFetchedResponse hands that collection back, and hasReachedTotal
 * checks it against the total artist count. getListDataSet maps either a search response or a bare
 * ArtistCollection to grid rows, and a click opens artist details through a local broadcast.
 */
package com.miretro.cambridgeconnect.tidal.search;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.HelperUtils;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.models.ArtistCollection;
import com.miretro.cambridgeconnect.tidal.models.TidalCommonDataSet;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;
import com.miretro.cambridgeconnect.tidal.widgets.AbsSearchableGridFragment;
import com.miretro.cambridgeconnect.tidal.widgets.ExtraItem;
import com.miretro.cambridgeconnect.tidal.widgets.ListItem;
import com.miretro.cambridgeconnect.tidal.widgets.RowLayoutTypeEnum;

import java.util.ArrayList;
import java.util.List;

public class SearchArtistsFragment extends AbsSearchableGridFragment
{
    // Constants
    private static final int LIMIT                          = 18;
    private static final int GRID_ROWS_COUNT                = 3;

    // Data members
    private ArtistCollection mArtistCollection;
    /**
     * Null until arguments supply it; used as is for every page request.
     */
    private String mSearchQuery;


    @Override
    public void onCreate( @Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // search query
        if( getArguments() != null )
            mSearchQuery = getArguments().getString( "com.miretro.cambridgeconnect.tidal.extra.search_query" );
    }

    @Override
    protected String getActionBarTitle() {
        return getResources().getString( R.string.tidal_artists );
    }

    @Override
    protected int getFetchLimit() {
        return LIMIT;
    }

    @Override
    protected int getGridRowCount() {
        return GRID_ROWS_COUNT;
    }

    @Override
    protected void onFetchRequest( int limit, int offset ) {
        Logger.d( "AbsRequestFragment", "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset + "]" );
        TidalSDK.getInstance().search( mSearchQuery, "ARTISTS", limit, offset, this );
    }

    @Override
    protected List<ListItem> getListDataSet( Object response ) {
        List<ListItem> data = new ArrayList<>();

        if( response instanceof TidalCommonDataSet ) {
            TidalCommonDataSet tidalCommonDataSet = (TidalCommonDataSet) response;
            // A search response whose artist list is missing or empty yields no rows, and any type
            // other than the two handled here also gives an empty list.
            if( tidalCommonDataSet.getArtistCollection() != null && tidalCommonDataSet.getArtistCollection().getArtists() != null && tidalCommonDataSet.getArtistCollection().getArtists().size() != 0 )
                data = HelperUtils.getListItemsFromArtistCollection( tidalCommonDataSet.getArtistCollection(), RowLayoutTypeEnum.GRID_TEXT_SUBTEXT_ART );
        }
        else if( response instanceof ArtistCollection )
            data = HelperUtils.getListItemsFromArtistCollection( (ArtistCollection) response, RowLayoutTypeEnum.GRID_TEXT_SUBTEXT_ART );

        return data;
    }

    @Override
    protected Object getFetchedResponse() {
        return mArtistCollection;
    }

    @Override
    protected boolean hasReachedTotal() {
        // False until the first page is stored. After that it is true once the merged list size
        // equals the count from the latest page; for example, pages of 18, 18 and 4 against a
        // count of 40 reach it on the third page.
        return mArtistCollection != null && mArtistCollection.getArtists().size() == mArtistCollection.getArtistsCount();
    }

    @Override
    protected void onItemClicked(View view, ListItem item, int position ) {
        // The item's extra info is cast to ExtraItem and sent with the artist details action over
        // the local broadcast manager.
        if( item != null )
            HelperUtils.launchContentDetails( LocalBroadcastManager.getInstance( getContext() ), "com.miretro.cambridgeconnect.tidal.artist_details_fragment", (ExtraItem) item.getExtraInfo() );
    }

    @Override
    protected int onFetchCompleted(Object response) {
        int artistCountFetched = 0;

        if( response instanceof TidalCommonDataSet ) {
            Logger.d( "AbsRequestFragment", "onFetchCompleted() called with: response = [" + response + "]" );

            ArtistCollection response_ = ( (TidalCommonDataSet) response ).getArtistCollection();

            // The first page is kept as the collection itself. Later pages append their artists
            // and overwrite limit, offset and artist count with the newest page's values.
            if( mArtistCollection == null )
                mArtistCollection = response_;
            else if( mArtistCollection.getArtists() != null && response_ != null && response_.getArtists() != null ) {
                mArtistCollection.getArtists().addAll( response_.getArtists() );
                mArtistCollection.setLimit( response_.getLimit() );
                mArtistCollection.setOffset( response_.getOffset() );
                mArtistCollection.setArtistsCount( response_.getArtistsCount() );
            }

            // records fetched
            if( response_ != null && response_.getArtists() != null )
                artistCountFetched = response_.getArtists().size();
        }
        // Size of this page alone, or 0 for other response types and pages without an artist list.
        return artistCountFetched;
    }

    @Override
    protected boolean isPaginationSupported() {
        return true;
    }

    @Override
    protected boolean isHeaderEnabledGrid() {
        return false;
    }

    @Override
    protected int getHomeAsUpIndicatorIconRes() {
        // Returns 0 rather than a drawable resource, as the action bar icon method below also
        // does.
        return 0;
    }

    @Override
    protected int getActionBarIconRes() {
        return 0;
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Tidal;
    }


}
