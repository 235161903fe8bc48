/*
 * Holds fixed address pieces and parameter names used to build API requests. Base paths ending in
 * '?' take a query string, paths containing '%s' are meant to have an id filled in by
 * String.format, and paths ending in '/' take an id followed by one of the sub-resource suffixes.
 * The fragments in the lower block are then appended after these paths.
 */
package com.miretro.cambridgeconnect.tidal.sdk;

class TidalAPIEndpoints {

    /**
     * RequestHandler's URL rewriter matches this exact prefix and strips its 24 characters, so
     * changing this value also means changing that length.
     */
    private static final String BASE_URL = "https://api.tidal.com/v1";
    static final String HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * Form encoding, the same body type that both request factories in RequestHandler report.
     */
    static final String CONTENT_TYPE = "application/x-www-form-urlencoded";
    static final String HEADER_APP_TOKEN = "X-Tidal-Token";
    /**
     * Bare names without '=' or '&', unlike the query fragments below, so they fit as keys in a
     * parameter map rather than as URL text.
     */
    static final String USERNAME = "username";
    static final String PASSWORD = "password";
    static final String CLIENT_UNIQUE_KEY = "clientUniqueKey";

    static final String LOGIN_URL = BASE_URL + "/login/username";
    static final String LOGOUT_URL = BASE_URL + "/logout";

    //Track URLs
    static final String NEW_TRACKS_URL = BASE_URL + "/featured/new/tracks?";
    static final String RECOMMENDED_TRACKS_URL = BASE_URL + "/featured/recommended/tracks?";
    static final String TIDAL_RISING_TRACKS_URL = BASE_URL + "/rising/new/tracks?";
    static final String TOP_TRACKS_URL = BASE_URL + "/featured/top/tracks?";
    /**
     * The artist id fills %s, and the trailing '?' leaves room for the query string.
     */
    static final String ARTIST_TOP_TRACKS_URL = BASE_URL + "/artists/%s/toptracks?";
    //Album Urls
    static final String NEW_ALBUMS_URL = BASE_URL + "/featured/new/albums?";
    static final String RISING_ALBUMS_URL = BASE_URL + "/rising/new/albums?";
    static final String RECOMMENDED_ALBUMS_URL = BASE_URL + "/featured/recommended/albums?";
    static final String TOP_ALBUMS_URL = BASE_URL + "/featured/top/albums?";
    /**
     * Ends in '/', so an album id goes next, then a suffix such as TRACKS, e.g.
     * "albums/123/tracks?".
     */
    static final String ALBUM_BASE_URL = BASE_URL + "/albums/";
    static final String ARTIST_ALBUMS_URL = BASE_URL + "/artists/%s/albums?";

    //Search
    static final String SEARCH_URL = BASE_URL + "/search/?query=";

    //Artist

    static final String ARTIST_BY_ID_URL = BASE_URL + "/artists/%s?";
    static final String ARTIST_BIO_URL = BASE_URL + "/artists/%s/bio?";


    //PlayLists
    static final String NEW_PLAYLIST_URL = BASE_URL + "/featured/new/playlists?";
    static final String MOODS_PLAYLIST_URL = BASE_URL + "/moods?";
    static final String EXCLUSIVE_PLAYLIST_URL = BASE_URL + "/featured/exclusive/playlists?";
    static final String RECOMMENDED_PLAYLIST_URL = BASE_URL + "/featured/recommended/playlists?";
    static final String PLAYLIST_DETAILS_URL = BASE_URL + "/playlists/";

    //Moods
    static final String MOODS_BASE_URL = BASE_URL + "/moods/";

    //Genres
    static final String RECOMMENDED_GENRES_URL = BASE_URL + "/genres?";
    static final String GENRES_BASE_URL = BASE_URL + "/genres/";

    //User

    static final String MY_CREATED_PLAYLISTS_URL = BASE_URL + "/users/%s/playlists?";
    static final String MY_FAVORITE_PLAYLISTS_URL = BASE_URL + "/users/%s/favorites/playlists?";
    static final String MY_ALBUMS_URL = BASE_URL + "/users/%s/favorites/albums?";
    static final String MY_TRACKS_URL = BASE_URL + "/users/%s/favorites/tracks?";
    static final String MY_ARTISTS_URL = BASE_URL + "/users/%s/favorites/artists?";

    //==================================================================================================
    static final String COUNTRY_CODE = "countryCode=";
    static final String LIMIT = "&limit=";
    static final String OFFSET = "&offset=";
    static final String ORDER = "&order=";
    static final String ORDER_DIRECTION = "&orderDirection=";
    static final String INCLUDE_IMAGE_LINK = "&includeImageLinks=";
    /**
     * Unlike its neighbours, a bare name with no '&' or '='.
     */
    static final String SESSION_ID = "sessionId";
    static final String TYPES = "&types=";
    /**
     * Suffixes end in '?', ready for COUNTRY_CODE and then the '&' fragments.
     */
    static final String TRACKS = "/tracks?";
    static final String ALBUMS = "/albums?";
    static final String PLAYLISTS = "/playlists?";


}
