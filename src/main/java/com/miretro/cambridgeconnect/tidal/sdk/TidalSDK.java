package com.miretro.cambridgeconnect.tidal.sdk;

import android.content.Context;

import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.exception.TidalException;
import com.miretro.cambridgeconnect.tidal.models.Album;
import com.miretro.cambridgeconnect.tidal.models.AlbumDataSet;
import com.miretro.cambridgeconnect.tidal.models.AlbumTrackDataSet;
import com.miretro.cambridgeconnect.tidal.models.Artist;
import com.miretro.cambridgeconnect.tidal.models.ArtistDataSet;
import com.miretro.cambridgeconnect.tidal.models.Mood;
import com.miretro.cambridgeconnect.tidal.models.MoodsDataSet;
import com.miretro.cambridgeconnect.tidal.models.OrderDirectionEnum;
import com.miretro.cambridgeconnect.tidal.models.OrderEnum;
import com.miretro.cambridgeconnect.tidal.models.Playlist;
import com.miretro.cambridgeconnect.tidal.models.PlaylistDataSet;
import com.miretro.cambridgeconnect.tidal.models.PlaylistItem;
import com.miretro.cambridgeconnect.tidal.models.PlaylistItemDataSet;
import com.miretro.cambridgeconnect.tidal.models.PlaylistTypeEnum;
import com.miretro.cambridgeconnect.tidal.models.TidalCommonDataSet;
import com.miretro.cambridgeconnect.tidal.models.TidalRecommendsAlbumDataSet;
import com.miretro.cambridgeconnect.tidal.models.TidalRecommendsPlaylistDataSet;
import com.miretro.cambridgeconnect.tidal.models.TidalRecommendsTrackDataSet;
import com.miretro.cambridgeconnect.tidal.models.TrackDataSet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * TIDAL SDK class. Aggregation layer of number of other TIDAL API.
 * It provide easy way to communicate with commonly use TIDAL API.
 * it uses TidalAPI to communicate with TIDAL API and get data from
 * Tidal.
 */
public class TidalSDK {
    /**
     * instance of TidalAPIs
     */
    private final TidalAPIs mTidalAPIs;


    /**
     * Each SDK instance owns one TidalAPIs and delegates every call to it. Because the constructor
     * is private, the holder below creates the only instance.
     */
    private TidalSDK() {
        mTidalAPIs = new TidalAPIs();
    }

    /**
     * Responsible to return a single instance of TidalSDK
     *
     * @return TidalSDK Singleton instance
     */
    public static TidalSDK getInstance() {
        // The JVM initializes the nested holder class on its first access, so the instance is
        // created lazily and thread-safely without explicit locking.
        return TidalSDKHolder.LAZY_INSTANCE;
    }

    /**
     * Initialize TidalAPI
     *
     * @param context context
     * @param apiKey  apiKey
     */
    public void initialize(Context context, String apiKey) {
        // Call this before any other method. Every request below goes through the same TidalAPIs
        // that receives this context and key.
        mTidalAPIs.initialize(context, apiKey);
    }

    /**
     * The result or failure is delivered through responseListener, not returned.
     */
    public void login(final String username, final String password, final String countryCode, final ResponseListener responseListener) {
        mTidalAPIs.login(username, password, countryCode, responseListener);
    }

    /**
     * The answer comes entirely from TidalAPIs; this class keeps no session state of its own.
     */
    public boolean isUserLoggedIn() {
        return mTidalAPIs.isUserLoggedIn();
    }

    /**
     * Get recommended tracks. API call is like getRecommendedTracks().
     *
     * @param page             page number
     * @param pageSize         page size
     * @param responseListener response listener
     */
    public void getRecommendedTracks(int page, int pageSize, ResponseListener responseListener) {
        // The page and pageSize values are forwarded unchanged, and the result arrives on
        // responseListener.
        mTidalAPIs.getRecommendedTracks(page, pageSize, responseListener);
    }

    /**
     * Get new tracks. API call is like getNewTracks().
     *
     * @param page             page number
     * @param pageSize         page size
     * @param responseListener response listener
     */
    public void getNewTracks(int page, int pageSize, ResponseListener responseListener) {
        mTidalAPIs.getNewTracks(page, pageSize, responseListener);
    }

    /**
     * Get top tracks. API call is like getTopTracks().
     *
     * @param page             page number
     * @param pageSize         page size
     * @param responseListener response listener
     */
    public void getTopTracks(int page, int pageSize, ResponseListener responseListener) {
        mTidalAPIs.getTopTracks(page, pageSize, responseListener);
    }

    /**
     * Get tidal rising tracks. API call is like getTidalRisingTracks().
     *
     * @param page             page number
     * @param pageSize         page size
     * @param responseListener response listener
     */
    public void getTidalRisingTracks(int page, int pageSize, ResponseListener responseListener) {
        mTidalAPIs.getTidalRisingTracks(page, pageSize, responseListener);
    }

    /**
     * Get recommended tracks. This call will return a collection of data.
     * This call will send multiple API call to TIDAL using TidalAPI, collate data
     * send output to response OnResponse callback.
     *
     * @param page             page number
     * @param pageSize         page size
     * @param responseListener response listener
     */
    public void getTidalRecommendsTracks(int page, int pageSize, final ResponseListener responseListener) {
        // The two arguments are copied into final locals so the anonymous listeners below can
        // capture them. Every request in the chain receives them in the same order as the caller
        // passed them.
        final int limit = page;
        final int offset = pageSize;
        // This single result object is shared by all four listeners. Each step fills one part, and
        // only the last step hands it to the caller.
        final TidalRecommendsTrackDataSet tidalRecommendsTrackDataSet =
                new TidalRecommendsTrackDataSet();

        // This is the last step of the chain: top, then new, then recommended, then rising. Only
        // this listener calls the caller's OnResponse, so the caller receives one callback
        // containing all four track sets.
        ResponseListener tidalRisingTrackResponseListener = new ResponseListener() {
            @Override
            public void OnResponse(Object object) {
                Logger.d("getTidalRecommendsTracks3 - OnResponse: " + object);
                // A response that is not a TrackDataSet is dropped silently. The chain stops, and
                // the caller receives neither a success nor an error.
                if (object instanceof TrackDataSet) {
                    TrackDataSet trackDataSet = (TrackDataSet) object;
                    tidalRecommendsTrackDataSet.setTidalRisingTrackDataSet(trackDataSet);
                    responseListener.OnResponse(tidalRecommendsTrackDataSet);
                }
            }

            @Override
            public void OnErrorResponse(TidalException error) {
                // An error at any step is forwarded to the caller, and the remaining requests in
                // the chain are never sent.
                responseListener.OnErrorResponse(error);
            }

        };

        // This is the third step. The tidal-rising request is sent only after recommended tracks
        // have arrived, so the requests are strictly sequential.
        ResponseListener getRecommendedTracksResponseListener = new ResponseListener() {
            @Override
            public void OnResponse(Object object) {
                Logger.d("getTidalRecommendsTracks2 - OnResponse: " + object);
                if (object instanceof TrackDataSet) {
                    TrackDataSet trackDataSet = (TrackDataSet) object;
                    tidalRecommendsTrackDataSet.setRecommendedTrackDataSet(trackDataSet);
                    getTidalRisingTracks(limit, offset, tidalRisingTrackResponseListener);
                }
            }

            @Override
            public void OnErrorResponse(TidalException error) {
                responseListener.OnErrorResponse(error);
            }
        };

        // This is the second step. It stores new tracks and then starts the recommended request.
        ResponseListener getNewTracksResponseListener = new ResponseListener() {
            @Override
            public void OnResponse(Object object) {
                Logger.d("getTidalRecommendsTracks1 - OnResponse: " + object);
                if (object instanceof TrackDataSet) {
                    TrackDataSet trackDataSet = (TrackDataSet) object;
                    tidalRecommendsTrackDataSet.setNewTrackDataSet(trackDataSet);
                    getRecommendedTracks(limit, offset, getRecommendedTracksResponseListener);
                }
            }

            @Override
            public void OnErrorResponse(TidalException error) {
                responseListener.OnErrorResponse(error);
            }
        };

        // The chain starts here. Reordering the steps changes which set is known to be filled when
        // the caller is notified; the completed object always holds all four sets.
        getTopTracks(limit, offset, new ResponseListener() {
            @Override
            public void OnResponse(Object object) {
                Logger.d("getTidalRecommendsTracks - OnResponse: " + object);
                if (object instanceof TrackDataSet) {
                    TrackDataSet trackDataSet = (TrackDataSet) object;
                    tidalRecommendsTrackDataSet.setTopTrackDataSet(trackDataSet);
                    getNewTracks(limit, offset, getNewTracksResponseListener);
                }
            }

            @Override
            public void OnErrorResponse(TidalException error) {
                responseListener.OnErrorResponse(error);
            }
        });
    }

    /**
     * Get new playlists. API call is like getNewPlaylist().
     *
     * @param page             page number
     * @param pageSize         page size
     * @param responseListener response listener
     */
    public void getNewPlaylist(int page, int pageSize, ResponseListener responseListener) {
        // This method maps to TidalAPIs.getNewPlaylists (plural). The arguments are forwarded
        // unchanged.
        mTidalAPIs.getNewPlaylists(page, pageSize, responseListener);
    }

    /**
     * Get exclusive playlists. API call is like getExclusivePlaylist().
     *
     * @param page             page number
     * @param pageSize         page size
     * @param responseListener response listener
     */
    public void getExclusivePlaylist(int page, int pageSize, ResponseListener responseListener) {
        mTidalAPIs.getExclusivePlaylists(page, pageSize, responseListener);
    }

    /**
     * Get recommended playlists. API call is like getRecommendedPlaylist().
     *
     * @param page             page number
     * @param pageSize         page size
     * @param responseListener response listener
     */
    public void getRecommendedPlaylist(int page, int pageSize, ResponseListener responseListener) {
        mTidalAPIs.getRecommendedPlaylists(page, pageSize, responseListener);
    }

    /**
     * Get moods playlist. API call is like getMoodsPlaylist().
     *
     * @param page             page number
     * @param pageSize         page size
     * @param responseListener response listener
     */
    public void getMoodsPlaylist(int page, int pageSize, ResponseListener responseListener) {
        mTidalAPIs.getMoodsPlaylists(page, pageSize, responseListener);
    }

    /**
     * Get recommended playlists. This call will return a collection of data.
     * This call will send multiple API call to TIDAL using TidalAPI, collate data
     * send output to response OnResponse callback.
     *
     * @param page             page number
     * @param pageSize         page size
     * @param responseListener response listener
     */
    public void getTidalRecommendsPlaylists(int page, int pageSize, final ResponseListener responseListener) {
        // The values are captured as finals for the listeners and passed in the same order to
        // every request in the chain.
        final int limit = page;
        final int offset = pageSize;
        // This aggregate is filled step by step: new, recommended, exclusive, then moods. It is
        // delivered once, when the moods step succeeds.
        final TidalRecommendsPlaylistDataSet tidalRecommendsPlaylistDataSet =
                new TidalRecommendsPlaylistDataSet();

        // The final step expects a raw Mood array rather than a data set. The array is wrapped in
        // a MoodsDataSet before it is stored. Any other response type stops the chain without
        // notifying the caller.
        ResponseListener getMoodsPlaylistsResponseListener = new ResponseListener() {
            @Override
            public void OnResponse(Object object) {
                Logger.d("getTidalRecommendsPlaylists3 - OnResponse: " + object);
                if (object instanceof Mood[]) {
                    MoodsDataSet moodsDataSet = new MoodsDataSet();
                    moodsDataSet.setMoods((Mood[]) object);
                    tidalRecommendsPlaylistDataSet.setMoodsDataSet(moodsDataSet);
                    // This is the only success callback of the playlist chain. By this point all
                    // four parts have been set.
                    responseListener.OnResponse(tidalRecommendsPlaylistDataSet);
                }
            }

            @Override
            public void OnErrorResponse(TidalException error) {
                responseListener.OnErrorResponse(error);
            }
        };

        // This is the third step. It stores the exclusive playlists and then requests moods with
        // the same page arguments.
        ResponseListener getExclusivePlaylistResponseListener = new ResponseListener() {
            @Override
            public void OnResponse(Object object) {
                Logger.d("getTidalRecommendsPlaylists3 - OnResponse: " + object);
                if (object instanceof PlaylistDataSet) {
                    PlaylistDataSet recommendedPlaylistDataSet = (PlaylistDataSet) object;
                    tidalRecommendsPlaylistDataSet.setExclusivePlaylistDataSet(recommendedPlaylistDataSet);
                    getMoodsPlaylist(limit, offset, getMoodsPlaylistsResponseListener);
                }
            }

            @Override
            public void OnErrorResponse(TidalException error) {
                responseListener.OnErrorResponse(error);
            }
        };

        // This is the second step. The exclusive request is sent only after recommended playlists
        // have arrived.
        ResponseListener getRecommendedPlaylistsResponseListener = new ResponseListener() {
            @Override
            public void OnResponse(Object object) {
                Logger.d("getTidalRecommendsPlaylists2 - OnResponse: " + object);
                if (object instanceof PlaylistDataSet) {
                    PlaylistDataSet recommendedPlaylistDataSet = (PlaylistDataSet) object;
                    tidalRecommendsPlaylistDataSet.setRecommendedPlaylistDataSet(recommendedPlaylistDataSet);
                    getExclusivePlaylist(limit, offset, getExclusivePlaylistResponseListener);
                }
            }

            @Override
            public void OnErrorResponse(TidalException error) {
                responseListener.OnErrorResponse(error);
            }
        };


        // The chain starts with new playlists. Each later request is sent from the previous
        // listener, so at most one request is outstanding at a time.
        getNewPlaylist(limit, offset, new ResponseListener() {
            @Override
            public void OnResponse(Object object) {
                Logger.d("getTidalRecommendsPlaylists1 - OnResponse: " + object);
                if (object instanceof PlaylistDataSet) {
                    PlaylistDataSet newPlaylistDataSet = (PlaylistDataSet) object;
                    tidalRecommendsPlaylistDataSet.setNewPlaylistDataSet(newPlaylistDataSet);
                    getRecommendedPlaylist(limit, offset, getRecommendedPlaylistsResponseListener);
                }
            }

            @Override
            public void OnErrorResponse(TidalException error) {
                responseListener.OnErrorResponse(error);
            }
        });
    }

    /**
     * Get new albums. API call is like getNewAlbums().
     *
     * @param page             page number
     * @param pageSize         page size
     * @param responseListener response listener
     */
    public void getNewAlbums(int page, int pageSize, ResponseListener responseListener) {
        // The arguments are forwarded unchanged to TidalAPIs.
        mTidalAPIs.getNewAlbums(page, pageSize, responseListener);
    }

    /**
     * Get top albums. API call is like getTopAlbums().
     *
     * @param page             page number
     * @param pageSize         page size
     * @param responseListener response listener
     */
    public void getTopAlbums(int page, int pageSize, ResponseListener responseListener) {
        mTidalAPIs.getTopAlbums(page, pageSize, responseListener);
    }

    /**
     * Get recommended albums. API call is like getRecommendedAlbums().
     *
     * @param page             page number
     * @param pageSize         page size
     * @param responseListener response listener
     */
    public void getRecommendedAlbums(int page, int pageSize, ResponseListener responseListener) {
        mTidalAPIs.getRecommendedAlbums(page, pageSize, responseListener);
    }

    /**
     * Get tidal rising albums. API call is like getTidalRisingAlbums().
     *
     * @param page             page number
     * @param pageSize         page size
     * @param responseListener response listener
     */
    public void getTidalRisingAlbums(int page, int pageSize, ResponseListener responseListener) {
        mTidalAPIs.getTidalRisingAlbums(page, pageSize, responseListener);
    }

    /**
     * Get album tracks with album details. This call will return a collection of data.
     * This call will send multiple API call to TIDAL using TidalAPI, collate data
     *
     * @param albumId          album id
     * @param page             page number
     * @param pageSize         page size
     * @param responseListener response listener
     */
    public void getAlbumTracks(final String albumId, int page, int pageSize, final ResponseListener responseListener) {
        // The values are captured as finals and passed in the same order to the album-tracks
        // request.
        final int limit = page;
        final int offset = pageSize;

        // The album details and the track page are collected into one object. The caller is
        // notified only after both requests succeed.
        final AlbumTrackDataSet albumTrackDataSet = new AlbumTrackDataSet();
        // Only the track list and its paging fields (count, limit, offset) are copied. The album
        // itself was set by the earlier details step.
        final ResponseListener albumTracksResponseListener = new ResponseListener() {
            @Override
            public void OnResponse(Object object) {
                if (object instanceof TrackDataSet) {
                    TrackDataSet trackDataSet = (TrackDataSet) object;
                    albumTrackDataSet.setTracks(trackDataSet.getTracks());
                    albumTrackDataSet.setTrackCount(trackDataSet.getTrackCount());
                    albumTrackDataSet.setLimit(trackDataSet.getLimit());
                    albumTrackDataSet.setOffset(trackDataSet.getOffset());

                    responseListener.OnResponse(albumTrackDataSet);
                }
            }

            @Override
            public void OnErrorResponse(TidalException error) {
                responseListener.OnErrorResponse(error);
            }
        };

        // The details request runs first so that the album is present when the tracks arrive. A
        // non-Album response stops the process without any callback.
        mTidalAPIs.getAlbumDetails(albumId, new ResponseListener() {
            @Override
            public void OnResponse(Object object) {
                if (object instanceof Album) {
                    Album album = (Album) object;
                    albumTrackDataSet.setAlbum(album);
                    mTidalAPIs.getAlbumTracks(albumId, limit, offset, albumTracksResponseListener);
                }
            }

            @Override
            public void OnErrorResponse(TidalException error) {
                responseListener.OnErrorResponse(error);
            }
        });
    }

    /**
     * Get playlist details. API call is like getPlaylistDetails()
     *
     * @param playlistId        playlist id
     * @param orderEnum         order enum
     * @param orderDirectionEnum order direction enum
     * @param page              page
     * @param pageSize          page size
     * @param responseListener  response listener
     */
    public void getPlaylistDetails(String playlistId, OrderEnum orderEnum, OrderDirectionEnum orderDirectionEnum,
                                   int page, int pageSize, ResponseListener responseListener) {
        // The order and direction enums are passed through as given. This layer does no sorting.
        mTidalAPIs.getPlaylistDetails(playlistId, orderEnum, orderDirectionEnum, page, pageSize, responseListener);
    }

    /**
     * Get artist by id. API call is like getArtistById().
     *
     * @param artistId         artist id
     * @param responseListener response listener
     */
    public void getArtistById(String artistId, ResponseListener responseListener) {
        mTidalAPIs.getArtistById(artistId, responseListener);
    }

    /**
     * Get artist albums. API call is like getArtistAlbums().
     *
     * @param artistId         artist id
     * @param page             page
     * @param pageSize         page size
     * @param responseListener response listener
     */
    public void getArtistAlbums(String artistId, int page, int pageSize, ResponseListener responseListener) {
        mTidalAPIs.getArtistAlbums(artistId, page, pageSize, responseListener);
    }

    /**
     * Get top tracks of the artist. API call is like getArtistTopTracks().
     *
     * @param artistId         artist id
     * @param page             page
     * @param pageSize         page size
     * @param responseListener response listener
     */
    public void getArtistTopTracks(String artistId, int page, int pageSize, ResponseListener responseListener) {
        mTidalAPIs.getArtistTopTracks(artistId, page, pageSize, responseListener);
    }

    /**
     * Get artist bio. API call is like getArtistBio().
     *
     * @param artistId         artist id
     * @param isLocale         is locale
     * @param responseListener response listener
     */
    public void getArtistBio(String artistId, boolean isLocale, ResponseListener responseListener) {
        // The isLocale flag is forwarded as is; any meaning it has is decided by TidalAPIs.
        mTidalAPIs.getArtistBio(artistId, isLocale, responseListener);
    }

    /**
     * Get Complete Artist Details.
     *
     * @param artistId         artist id
     * @param isLocale         is locale
     * @param page             page
     * @param pageSize         page size
     * @param offset           offset
     * @param responseListener response listener
     */
    public void getArtistDetails(String artistId, boolean isLocale, int page, int pageSize, int offset,
                                 final ResponseListener responseListener) {
        // This is filled in the order albums, top tracks, then artist. The caller is notified only
        // from the artist step, once all three are set.
        final ArtistDataSet artistDataSet = new ArtistDataSet();
        // This is the final step. It runs after the albums and top tracks have been stored.
        ResponseListener artistByIdResponseListener = new ResponseListener() {
            @Override
            public void OnResponse(Object object) {
                if (object instanceof Artist) {
                    Artist artist = (Artist) object;
                    artistDataSet.setArtist(artist);
                    responseListener.OnResponse(artistDataSet);
                }
            }

            @Override
            public void OnErrorResponse(TidalException error) {
                responseListener.OnErrorResponse(error);
            }
        };

        // This is the second step. It fetches the artist record only after the top tracks arrive.
        final ResponseListener artistTopTracksResponseListener = new ResponseListener() {
            @Override
            public void OnResponse(Object object) {
                if (object instanceof TrackDataSet) {
                    TrackDataSet trackDataSet = (TrackDataSet) object;
                    artistDataSet.setTrackDataSet(trackDataSet);
                    getArtistById(artistId, artistByIdResponseListener);
                }
            }

            @Override
            public void OnErrorResponse(TidalException error) {
                responseListener.OnErrorResponse(error);
            }
        };

        // For albums, the second argument is the constant 0, and pageSize is not used here.
        // pageSize and offset are instead passed to the top-tracks request.
        getArtistAlbums(artistId, page, 0, new ResponseListener() {
            @Override
            public void OnResponse(Object object) {
                if (object instanceof AlbumDataSet) {
                    AlbumDataSet albumDataSet = (AlbumDataSet) object;
                    artistDataSet.setAlbumDataSet(albumDataSet);
                    // The top-tracks request uses pageSize and offset in the page and page-size
                    // positions respectively.
                    getArtistTopTracks(artistId, pageSize, offset, artistTopTracksResponseListener);
                }
            }

            @Override
            public void OnErrorResponse(TidalException error) {
                responseListener.OnErrorResponse(error);
            }

        });
    }

    /**
     * Get tidal recommended albums. This call will return a collection of data.
     * This call will send multiple API call to TIDAL using TidalAPI, collate data
     * send output to response OnResponse callback.
     *
     * @param page             page number
     * @param pageSize         page size
     * @param responseListener response listener
     */
    public void getTidalRecommendsAlbums(int page, int pageSize, final ResponseListener responseListener) {
        // The values are captured as finals and forwarded in the same order to all four album
        // requests.
        final int limit = page;
        final int offset = pageSize;
        // This one aggregate is filled in the order new, top, recommended, then rising. It is
        // delivered once, when rising albums arrive.
        final TidalRecommendsAlbumDataSet tidalRecommendsDataSet =
                new TidalRecommendsAlbumDataSet();

        // This is the final step and the only place the caller's OnResponse is invoked for this
        // chain.
        ResponseListener getTidalRisingAlbumsResponseListener = new ResponseListener() {
            @Override
            public void OnResponse(Object object) {
                Logger.d("getTidalRecommendsRisingAlbums - OnResponse: " + object);
                if (object instanceof AlbumDataSet) {
                    AlbumDataSet albumDataSet = (AlbumDataSet) object;
                    tidalRecommendsDataSet.setTidalRisingAlbumDataSet(albumDataSet);
                    responseListener.OnResponse(tidalRecommendsDataSet);
                }
            }

            @Override
            public void OnErrorResponse(TidalException error) {
                responseListener.OnErrorResponse(error);
            }

        };
        // This is the third step. It stores recommended albums and then requests rising albums.
        ResponseListener getRecommendedAlbumsResponseListener = new ResponseListener() {
            @Override
            public void OnResponse(Object object) {
                Logger.d("getTidalRecommendsAlbums - OnResponse: " + object);
                if (object instanceof AlbumDataSet) {
                    AlbumDataSet albumDataSet = (AlbumDataSet) object;
                    tidalRecommendsDataSet.setRecommendedAlbumDataSet(albumDataSet);
                    getTidalRisingAlbums(limit, offset, getTidalRisingAlbumsResponseListener);
                }
            }

            @Override
            public void OnErrorResponse(TidalException error) {
                responseListener.OnErrorResponse(error);
            }

        };
        // This is the second step. It stores top albums and then requests recommended albums.
        ResponseListener getTopAlbumsResponseListener = new ResponseListener() {
            @Override
            public void OnResponse(Object object) {
                Logger.d("getTidalRecommendsTopAlbums - OnResponse: " + object);
                if (object instanceof AlbumDataSet) {
                    AlbumDataSet albumDataSet = (AlbumDataSet) object;
                    tidalRecommendsDataSet.setTopAlbumDataSet(albumDataSet);
                    getRecommendedAlbums(limit, offset, getRecommendedAlbumsResponseListener);
                }
            }

            @Override
            public void OnErrorResponse(TidalException error) {
                responseListener.OnErrorResponse(error);
            }
        };
        // The album chain starts here. An error at any step ends it through OnErrorResponse.
        getNewAlbums(limit, offset, new ResponseListener() {
            @Override
            public void OnResponse(Object object) {
                Logger.d("getTidalRecommendsNewAlbums - OnResponse: " + object);
                if (object instanceof AlbumDataSet) {
                    AlbumDataSet albumDataSet = (AlbumDataSet) object;
                    tidalRecommendsDataSet.setNewAlbumDataSet(albumDataSet);
                    getTopAlbums(limit, offset, getTopAlbumsResponseListener);
                }
            }

            @Override
            public void OnErrorResponse(TidalException error) {
                responseListener.OnErrorResponse(error);
            }

        });
    }

    /**
     * Call logout TIDAL API.
     *
     * @param sessionId        session Id
     * @param responseListener response Listener
     */
    public void logout(String sessionId, ResponseListener responseListener) {
        // The session id is passed explicitly rather than read from stored state.
        mTidalAPIs.logout(sessionId, responseListener);
    }

    /**
     * Get Recommended Genres. API call is like getRecommendedGenres().
     *
     * @param responseListener response listener
     */
    public void getRecommendedGenres(ResponseListener responseListener) {
        mTidalAPIs.getRecommendedGenres(responseListener);
    }

    /**
     * Get playlists by genre.  API call is like getPlaylistsByGenre().
     *
     * @param genreId          genre id
     * @param page             page
     * @param pageSize         page size
     * @param responseListener response listener
     */
    public void getPlaylistsByGenre(String genreId, int page, int pageSize, ResponseListener responseListener) {
        mTidalAPIs.getPlaylistsByGenre(genreId, page, pageSize, responseListener);
    }

    /**
     * Get playlists by mood.  API call is like getPlaylistsByMood().
     *
     * @param mood             mood
     * @param page             page
     * @param pageSize         page size
     * @param responseListener response listener
     */
    public void getPlaylistsByMood(String mood, int page, int pageSize, ResponseListener responseListener) {
        mTidalAPIs.getPlaylistsByMood(mood, page, pageSize, responseListener);
    }

    /**
     * Get albums by genre.  API call is like getAlbumsByGenre().
     *
     * @param genreId          genre id
     * @param page             page
     * @param pageSize         page size
     * @param responseListener response listener
     */
    public void getAlbumsByGenre(String genreId, int page, int pageSize, ResponseListener responseListener) {
        mTidalAPIs.getAlbumsByGenre(genreId, page, pageSize, responseListener);
    }

    /**
     * Get tracks by genre.  API call is like getTracksByGenre().
     *
     * @param genreId          genre id
     * @param page             page
     * @param pageSize         page size
     * @param responseListener response listener
     */
    public void getTracksByGenre(String genreId, int page, int pageSize, ResponseListener responseListener) {
        mTidalAPIs.getTracksByGenre(genreId, page, pageSize, responseListener);
    }

    /**
     * Get user loved albums. API call is like getMyAlbums().
     *
     * @param page              page
     * @param pageSize          page size
     * @param orderEnum         order enum
     * @param orderDirectionEnum order direction enum
     * @param responseListener  response listener
     */
    public void getMyAlbums(int page, int pageSize, OrderEnum orderEnum,
                            OrderDirectionEnum orderDirectionEnum, ResponseListener responseListener) {
        mTidalAPIs.getMyAlbums(page, pageSize, orderEnum, orderDirectionEnum, responseListener);
    }

    /**
     * Get user playlists. API call is like getUserPlaylists().
     *
     * @param page              page
     * @param pageSize          page size
     * @param orderEnum         order enum
     * @param orderDirectionEnum order direction enum
     * @param typeEnum          type enum
     * @param responseListener  response listener
     */
    public void getUserPlaylists(int page, int pageSize, OrderEnum orderEnum,
                                 OrderDirectionEnum orderDirectionEnum, PlaylistTypeEnum typeEnum, final ResponseListener responseListener) {

        // For a specific type, this is a single pass-through request. Any other value, including
        // null, triggers the merged favourited-plus-created collection below.
        if ((typeEnum == PlaylistTypeEnum.FAVORITED) || (typeEnum == PlaylistTypeEnum.CREATED_BY_ME)) {
            mTidalAPIs.getUserPlaylists(page, pageSize, orderEnum, orderDirectionEnum, typeEnum, responseListener);
        } else {
            // Collects favourited playlists first, then created ones, paging until each is complete.
            final PlaylistDataSet totalPlaylistDataSet = new PlaylistDataSet();
            // This handles the created playlists, which are fetched after every favourited page
            // has been collected. The listener passes itself as the callback, so one instance
            // handles every page.
            final ResponseListener createdPlaylistResponse = new ResponseListener() {
                @Override
                public void OnResponse(Object object) {
                    if (object instanceof PlaylistDataSet) {
                        PlaylistDataSet playlistDataSet = (PlaylistDataSet) object;
                        // A page with a null list adds nothing and leaves the offset as it was.
                        // The count check below still decides whether to request again.
                        if (playlistDataSet.getPlaylists() != null) {
                            totalPlaylistDataSet.addPlaylists(playlistDataSet.getPlaylists());
                            // The offset becomes the page's start plus the number of items
                            // received. For example, offset 0 with 10 playlists gives 10 as the
                            // next start.
                            totalPlaylistDataSet.setOffset(playlistDataSet.getOffset() + playlistDataSet.getPlaylists().size());
                        }
                        // Paging continues while fewer items than the reported total have been
                        // collected. For example, with 10 collected and a count of 25, another
                        // request is made from 10.
                        if (totalPlaylistDataSet.getOffset() < playlistDataSet.getPlaylistCount()) {
                            //More to request...
                            mTidalAPIs.getUserPlaylists(playlistDataSet.getPlaylistCount(), totalPlaylistDataSet.getOffset(), OrderEnum.DATE, OrderDirectionEnum.ASC, PlaylistTypeEnum.CREATED_BY_ME, this);
                        } else {
                            //Got all of the data so...
                            //Sort by creation date, newest first
                            Collections.sort(totalPlaylistDataSet.getPlaylists(), new Comparator<Playlist>() {
                                // A playlist whose created date cannot be parsed is placed after
                                // every playlist whose date parses.
                                @Override
                                public int compare(Playlist playlist1, Playlist playlist2) {
                                    int iRetVal = 0;
                                    // A new formatter is built on each comparison. The pattern
                                    // must match the created strings exactly, or parsing fails and
                                    // that playlist is placed after the parsed ones.
                                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
                                    Date date1 = null, date2 = null;
                                    try {
                                        date1 = df.parse(playlist1.getCreated());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        date2 = df.parse(playlist2.getCreated());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    if ((date1 != null) && (date2 != null)) {
                                        // The arguments are reversed, so the newest playlist comes
                                        // first.
                                        iRetVal = date2.compareTo(date1);
                                    } else if (date1 != null) {
                                        iRetVal = -1;
                                    } else if (date2 != null) {
                                        iRetVal = 1;
                                    }
                                    return iRetVal;
                                }
                            });
                            //Then return the list to the requester...
                            if (responseListener != null) {
                                // The merged list is delivered once, after both the favourited and
                                // created playlists are complete. The offset field then holds the
                                // created-phase total, not the overall list size.
                                responseListener.OnResponse(totalPlaylistDataSet);
                            }
                        }
                    }
                }

                @Override
                public void OnErrorResponse(TidalException error) {
                    responseListener.OnErrorResponse(error);
                }
            };

            // This handles the favourited playlists. Each item wraps a playlist, and the item's
            // created date is copied onto the playlist so the final sort covers both kinds.
            ResponseListener playlistItemsResponseListener = new ResponseListener() {
                @Override
                public void OnResponse(Object object) {
                    if (object instanceof PlaylistItemDataSet) {
                        PlaylistItemDataSet playlistDataSet = (PlaylistItemDataSet) object;
                        // If the list of items is null, this listener issues no further request.
                        // The created phase never starts, and the caller receives no callback.
                        if (playlistDataSet.getPlaylistItems() != null) {
                            ArrayList<Playlist> pPlayListArray = new ArrayList<>();
                            for (PlaylistItem plii : playlistDataSet.getPlaylistItems()) {
                                Playlist pPlayList = plii.getPlaylist();
                                // The date on the favourite item replaces the playlist's own
                                // created value.
                                pPlayList.setCreated(plii.getCreated());
                                pPlayListArray.add(pPlayList);
                            }
                            totalPlaylistDataSet.addPlaylists(pPlayListArray);
                            totalPlaylistDataSet.setOffset(playlistDataSet.getOffset() + pPlayListArray.size());
                            // This uses the item count rather than the playlist count to decide
                            // whether more favourites remain.
                            if (totalPlaylistDataSet.getOffset() < playlistDataSet.getPlaylistItemsCount()) {
                                //More to request...
                                mTidalAPIs.getUserPlaylists(playlistDataSet.getPlaylistItemsCount(), totalPlaylistDataSet.getOffset(), OrderEnum.DATE, OrderDirectionEnum.ASC, PlaylistTypeEnum.FAVORITED, this);
                            } else {
                                //Fetch created playlists once favourites are done
                                mTidalAPIs.getUserPlaylists(page, pageSize, OrderEnum.DATE, OrderDirectionEnum.ASC, PlaylistTypeEnum.CREATED_BY_ME, createdPlaylistResponse);
                            }
                        }
                    }
                }

                @Override
                public void OnErrorResponse(TidalException error) {
                    responseListener.OnErrorResponse(error);
                }
            };
            // The merged flow always starts with favourites sorted by date ascending. The caller's
            // order arguments are not used on this path.
            mTidalAPIs.getUserPlaylists(page, pageSize, OrderEnum.DATE, OrderDirectionEnum.ASC, PlaylistTypeEnum.FAVORITED, playlistItemsResponseListener);
        }
    }

    /**
     * Get user loved artists. API call is like getMyArtists().
     *
     * @param page              page
     * @param pageSize          page size
     * @param orderEnum         order enum
     * @param orderDirectionEnum order direction enum
     * @param responseListener  response listener
     */
    public void getMyArtists(int page, int pageSize, OrderEnum orderEnum,
                             OrderDirectionEnum orderDirectionEnum, ResponseListener responseListener) {
        mTidalAPIs.getMyArtists(page, pageSize, orderEnum, orderDirectionEnum, responseListener);
    }

    /**
     * Get user loved tracks. API call is like getMyTracks().
     *
     * @param page              page
     * @param pageSize          page size
     * @param orderEnum         order enum
     * @param orderDirectionEnum order direction enum
     * @param responseListener  response listener
     */
    public void getMyTracks(int page, int pageSize, OrderEnum orderEnum,
                            OrderDirectionEnum orderDirectionEnum, ResponseListener responseListener) {
        mTidalAPIs.getMyTracks(page, pageSize, orderEnum, orderDirectionEnum, responseListener);
    }

    /**
     * Search on TIDAL.
     *
     * @param query            query
     * @param type             search item types
     * @param page             page
     * @param pageSize         pSize
     * @param responseListener response listener
     */
    public void search(String query, String type, int page, int pageSize, ResponseListener responseListener) {
        // The type string is forwarded unchanged to choose the kinds of search results.
        mTidalAPIs.search(query, type, page, pageSize, responseListener);
    }

    /**
     * Get genre details by genre id.
     * Collates the genre's playlists, albums and tracks.
     *
     * @param genreId          genre id
     * @param page             page
     * @param pageSize         page size
     * @param responseListener response listener
     */
    public void getGenreDetails(final String genreId, int page, int pageSize, final ResponseListener responseListener) {
        // The values are captured as finals and forwarded in the same order to the playlist, album
        // and track requests.
        final int limit = page;
        final int offset = pageSize;

        // This is filled in the order playlists, albums, then tracks. It is delivered only when
        // the tracks request succeeds.
        final TidalCommonDataSet tidalCommonDataSet = new TidalCommonDataSet();

        // This is the final step of the genre chain and the only place success is reported.
        ResponseListener tracksResponseListener = new ResponseListener() {
            @Override
            public void OnResponse(Object object) {
                Logger.d("getTracksByGenre- OnResponse: " + object);
                if (object instanceof TrackDataSet) {
                    TrackDataSet trackDataSet = (TrackDataSet) object;
                    tidalCommonDataSet.setTrackDataSet(trackDataSet);
                    responseListener.OnResponse(tidalCommonDataSet);
                }
            }

            @Override
            public void OnErrorResponse(TidalException error) {
                responseListener.OnErrorResponse(error);
            }
        };

        // This is the second step. The tracks request is sent only after the genre's albums have
        // arrived.
        ResponseListener albumsResponseListener = new ResponseListener() {
            @Override
            public void OnResponse(Object object) {
                Logger.d("getAlbumsByGenre - OnResponse: " + object);
                if (object instanceof AlbumDataSet) {
                    AlbumDataSet albumDataSet = (AlbumDataSet) object;
                    tidalCommonDataSet.setAlbumDataSet(albumDataSet);
                    getTracksByGenre(genreId, limit, offset, tracksResponseListener);
                }
            }

            @Override
            public void OnErrorResponse(TidalException error) {
                responseListener.OnErrorResponse(error);
            }
        };

        // The genre chain starts with playlists. A response of the wrong type ends the chain
        // without any callback.
        getPlaylistsByGenre(genreId, limit, offset, new ResponseListener() {
            @Override
            public void OnResponse(Object object) {
                Logger.d("getPlaylistsByGenre - OnResponse: " + object);
                if (object instanceof PlaylistDataSet) {
                    PlaylistDataSet playlistDataSet = (PlaylistDataSet) object;
                    tidalCommonDataSet.setPlaylistDataSet(playlistDataSet);
                    getAlbumsByGenre(genreId, limit, offset, albumsResponseListener);
                }
            }

            @Override
            public void OnErrorResponse(TidalException error) {
                responseListener.OnErrorResponse(error);
            }
        });
    }

    /**
     * Static class for singleton instance.
     */
    private static class TidalSDKHolder {
        /**
         * Lazy loaded singleton instance.
         */
        private static final TidalSDK LAZY_INSTANCE = new TidalSDK();
    }

}
