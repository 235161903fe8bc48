/*
 * Builds HTTP requests for a remote music catalogue API, queues them through a shared
 * RequestHandler, and reports results through ResponseListener callbacks instead of return values.
 * initialize must run first: it stores the application token sent as the X-Tidal-Token header and
 * sets up the preferences and request handler that later calls use. A session in mLoginInfo comes
 * from login or is restored from preferences by isUserLoggedIn, and every catalogue method except
 * login and logout refuses to run without it. Each method checks its arguments, reports
 * TIDAL_INVALID_PARAMS through fillExceptionObject on failure, and otherwise builds a URL carrying
 * countryCode and paging values. It then queues a StringRequest whose ResponseParser names the
 * model type expected back.
 */
package com.miretro.cambridgeconnect.tidal.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.exception.TidalErrorEnum;
import com.miretro.cambridgeconnect.tidal.exception.TidalException;
import com.miretro.cambridgeconnect.tidal.models.Album;
import com.miretro.cambridgeconnect.tidal.models.AlbumDataSet;
import com.miretro.cambridgeconnect.tidal.models.AlbumItemDataSet;
import com.miretro.cambridgeconnect.tidal.models.Artist;
import com.miretro.cambridgeconnect.tidal.models.ArtistBio;
import com.miretro.cambridgeconnect.tidal.models.ArtistItemDataSet;
import com.miretro.cambridgeconnect.tidal.models.Genre;
import com.miretro.cambridgeconnect.tidal.models.LoginInfo;
import com.miretro.cambridgeconnect.tidal.models.Mood;
import com.miretro.cambridgeconnect.tidal.models.OrderDirectionEnum;
import com.miretro.cambridgeconnect.tidal.models.OrderEnum;
import com.miretro.cambridgeconnect.tidal.models.PlaylistDataSet;
import com.miretro.cambridgeconnect.tidal.models.PlaylistItemDataSet;
import com.miretro.cambridgeconnect.tidal.models.PlaylistTrackDataSet;
import com.miretro.cambridgeconnect.tidal.models.PlaylistTypeEnum;
import com.miretro.cambridgeconnect.tidal.models.TidalCommonDataSet;
import com.miretro.cambridgeconnect.tidal.models.TrackDataSet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * All supported request calls is handled here. Call to RequestHandler to initiate the request via volley.
 */
public class TidalAPIs
{

    /**
     * Application token from initialize, sent in the X-Tidal-Token header of every request; it
     * stays null until initialize runs, and the methods do not check it.
     */
    private String mAppToken;
    /**
     * Current session state shared by all calls. login sets it, isUserLoggedIn restores it from
     * preferences, and logout clears it. Every catalogue method reads its country code, and the
     * user-library methods also read its user id and session id.
     */
    private LoginInfo mLoginInfo;
    /**
     * Handler shared by all request methods; it is set only in initialize, so any request made
     * before initialize fails on this null reference.
     */
    private RequestHandler mRequestHandler;
    /**
     * Default shared preferences, read only by isUserLoggedIn to rebuild a session; nothing in
     * this class writes to them.
     */
    private SharedPreferences mPreferences;

    /**
     * Common rejection path for invalid arguments or a missing session: it builds a TidalException
     * tagged TIDAL_INVALID_PARAMS and sends it to the listener's error callback. No request is
     * queued in that case.
     */
    void fillExceptionObject(ResponseListener responseListener) {
        TidalException tidalException = new TidalException();
        tidalException.setErrorEnum(TidalErrorEnum.TIDAL_INVALID_PARAMS);
        // With a null listener the rejection is silent: no callback fires and the caller gets no
        // other signal.
        if (responseListener != null) {
            responseListener.OnErrorResponse(tidalException);
        }
    }

    /**
     * Must be called before any request or isUserLoggedIn check, because it sets the token,
     * preferences and request handler that those methods use. The log line masks the token.
     */
    void initialize(Context context, String applicationToken) {
        Logger.d("initializing with applicationToken: [***]");
        mAppToken = applicationToken;
        // The application context is used for both preferences and the handler, so the stored
        // objects never keep a reference to an Activity passed in as context.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // getInstance suggests one handler shared across callers, so the request queue and any
        // tag-based cancellation apply across the whole app.
        mRequestHandler = RequestHandler.getInstance(context.getApplicationContext());
    }


    /**
     * Returns true when a usable session is in memory, or when one can be rebuilt from the
     * sessionId, countryCode and userId preference keys. A restored session is written into
     * mLoginInfo as a side effect. After a restart this is the shown way to make catalogue calls
     * pass their mLoginInfo check without logging in again.
     */
    boolean isUserLoggedIn() {
        // An in-memory LoginInfo whose session id is null counts as absent, so the stored values
        // are tried next.
        if (mLoginInfo == null || mLoginInfo.getSessionId() == null) {
            // All three keys must be present. If, for example, sessionId and userId are stored but
            // countryCode is not, the method returns false and leaves mLoginInfo unchanged. A null
            // mPreferences, meaning initialize was not called, also gives false.
            if (mPreferences == null ||
                    mPreferences.getString("sessionId", null) == null ||
                    mPreferences.getString("countryCode", null) == null ||
                    mPreferences.getString("userId", null) == null) {
                return false;
            } else {
                // The stored session replaces any in-memory LoginInfo that had a null session id.
                // The same three keys checked above are read again here.
                mLoginInfo = new LoginInfo();
                mLoginInfo.setSessionId(mPreferences.getString("sessionId", null));
                mLoginInfo.setCountryCode(mPreferences.getString("countryCode", null));
                mLoginInfo.setUserId(mPreferences.getString("userId", null));
            }
        }
        // Reached either because the in-memory session was already valid or because it was just
        // restored.
        return true;
    }

    /**
     * Sends the credentials as a POST form, then reports the parsed result to the caller. Only a
     * response of type LoginInfo is kept as the session. Nothing here writes the session to
     * preferences, so isUserLoggedIn can only restore it if other code stores those keys. The log
     * line masks the password.
     */
    void login(String userName, String password, String clientUniqueKey, final ResponseListener responseListener) {
        Logger.d("login() called with: userName = [" + userName + "], password = [***], clientUniqueKey = [" + clientUniqueKey + "], responseListener = [" + responseListener + "]");
        // All three credentials must be non-null. Empty strings pass this check and are sent to
        // the server.
        if (userName == null || password == null || clientUniqueKey == null) {
            fillExceptionObject(responseListener);
            return;
        }

        // These three entries form the form-encoded request body, matching the Content-Type header
        // set below.
        Map<String, String> body = new HashMap<>();
        body.put("username", userName);
        body.put("password", password);
        body.put("clientUniqueKey", clientUniqueKey);
        Map<String, String> headers = new HashMap<>();
        // Uses the token stored by initialize; if initialize was skipped, the header value is
        // null.
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        // Wrapper listener: it caches the session first and then forwards the same response or
        // error to the caller's listener, if there is one.
        ResponseListener listener = new ResponseListener() {
            @Override
            public void OnResponse(Object response) {

                // The instanceof check means any other response type is still forwarded to the
                // caller but does not replace the cached session.
                if (response instanceof LoginInfo) {
                    mLoginInfo = (LoginInfo) response;
                }
                if (responseListener != null) {
                    responseListener.OnResponse(response);
                }
            }

            @Override
            public void OnErrorResponse(TidalException tidalException) {
                if (responseListener != null) {
                    responseListener.OnErrorResponse(tidalException);
                }
            }
        };
        // The parser is given LoginInfo.class, the type the instanceof check above expects to
        // receive.
        StringRequest request = RequestHandler.createStringRequest(Request.Method.POST, new ResponseParser<>(LoginInfo.class), "https://api.tidal.com/v1/login/username", body, headers, listener);
        mRequestHandler.addToRequestQueue(request);
    }


    /**
     * Pages through recommended tracks for the session's country. The result reaches
     * responseListener directly, with no wrapper. With country code GB, limit 20 and offset 40 the
     * URL ends in ?countryCode=GB&limit=20&offset=40. The same query layout is used by each
     * featured, rising and genre listing below.
     */
    void getRecommendedTracks(int limit, int offset, ResponseListener responseListener) {
        Logger.d("getRecommendedTracks() called with: limit = [" + limit + "], offset = [" + offset + "], responseListener = [" + responseListener + "]");
        // A negative offset or a missing session is rejected. limit is not checked, so 0 or a
        // negative value goes to the server as given.
        if (offset < 0 || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        // GET requests here carry no body; null is passed in place of the form map.
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        // The country code comes from the session, so results follow the region recorded at login
        // or restored from preferences.
        String countryCode = "countryCode=" + mLoginInfo.getCountryCode();
        String limitString = "&limit=" + limit;
        String offsetString = "&offset=" + offset;

        // The parser is given TrackDataSet.class; the track listings in this class use this type,
        // except the user's favourite tracks.
        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(TrackDataSet.class), "https://api.tidal.com/v1/featured/recommended/tracks?" + countryCode + limitString + offsetString, body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }

    /**
     * Same flow and validation as getRecommendedTracks, reading the featured new-tracks path.
     */
    void getNewTracks(int limit, int offset, ResponseListener responseListener) {
        Logger.d("getNewTracks() called with: limit = [" + limit + "], offset = [" + offset + "], responseListener = [" + responseListener + "]");
        if (offset < 0 || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        String countryCode = "countryCode=" + mLoginInfo.getCountryCode();
        String limitString = "&limit=" + limit;
        String offsetString = "&offset=" + offset;

        // The response is parsed as a TrackDataSet, like the other featured track listings.
        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(TrackDataSet.class), "https://api.tidal.com/v1/featured/new/tracks?" + countryCode + limitString + offsetString, body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }

    /**
     * Same flow as the other featured track calls, for the featured top-tracks path.
     */
    void getTopTracks(int limit, int offset, ResponseListener responseListener) {
        Logger.d("getTopTracks() called with: limit = [" + limit + "], offset = [" + offset + "], responseListener = [" + responseListener + "]");
        if (offset < 0 || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String countryCode = "countryCode=" + mLoginInfo.getCountryCode();
        String limitString = "&limit=" + limit;
        String offsetString = "&offset=" + offset;

        // Only the path segment differs from the recommended and new track requests.
        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(TrackDataSet.class), "https://api.tidal.com/v1/featured/top/tracks?" + countryCode + limitString + offsetString, body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }

    /**
     * Same validation and query layout as the featured track calls, but the path is under rising
     * rather than featured.
     */
    void getTidalRisingTracks(int limit, int offset, ResponseListener responseListener) {
        Logger.d("getTidalRisingTracks() called with: limit = [" + limit + "], offset = [" + offset + "], responseListener = [" + responseListener + "]");
        if (offset < 0 || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String countryCode = "countryCode=" + mLoginInfo.getCountryCode();
        String limitString = "&limit=" + limit;
        String offsetString = "&offset=" + offset;

        // The rising path still expects a TrackDataSet, so callers handle it like any other track
        // page.
        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(TrackDataSet.class), "https://api.tidal.com/v1/rising/new/tracks?" + countryCode + limitString + offsetString, body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }

    /**
     * Album counterpart of getNewTracks: same checks and query string, with the result parsed as
     * an AlbumDataSet.
     */
    void getNewAlbums(int limit, int offset, ResponseListener responseListener) {
        Logger.d("getNewAlbums() called with: limit = [" + limit + "], offset = [" + offset + "], responseListener = [" + responseListener + "]");
        if (offset < 0 || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String countryCode = "countryCode=" + mLoginInfo.getCountryCode();
        String limitString = "&limit=" + limit;
        String offsetString = "&offset=" + offset;

        // AlbumDataSet is the type used for catalogue album listings; the user's favourite albums
        // use AlbumItemDataSet instead.
        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(AlbumDataSet.class), "https://api.tidal.com/v1/featured/new/albums?" + countryCode + limitString + offsetString, body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }

    /**
     * Featured top albums, paged by limit and offset; a negative offset or a missing session goes
     * to fillExceptionObject.
     */
    void getTopAlbums(int limit, int offset, ResponseListener responseListener) {
        Logger.d("getTopAlbums() called with: limit = [" + limit + "], offset = [" + offset + "], responseListener = [" + responseListener + "]");
        if (offset < 0 || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String countryCode = "countryCode=" + mLoginInfo.getCountryCode();
        String limitString = "&limit=" + limit;
        String offsetString = "&offset=" + offset;

        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(AlbumDataSet.class), "https://api.tidal.com/v1/featured/top/albums?" + countryCode + limitString + offsetString, body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }

    /**
     * Featured recommended albums, with the same validation, headers and query layout as the other
     * featured album calls.
     */
    void getRecommendedAlbums(int limit, int offset, ResponseListener responseListener) {
        Logger.d("getRecommendedAlbums() called with: limit = [" + limit + "], offset = [" + offset + "], responseListener = [" + responseListener + "]");
        if (offset < 0 || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String countryCode = "countryCode=" + mLoginInfo.getCountryCode();
        String limitString = "&limit=" + limit;
        String offsetString = "&offset=" + offset;

        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(AlbumDataSet.class), "https://api.tidal.com/v1/featured/recommended/albums?" + countryCode + limitString + offsetString, body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }

    /**
     * Rising new albums, paged like the featured listings and parsed as an AlbumDataSet.
     */
    void getTidalRisingAlbums(int limit, int offset, ResponseListener responseListener) {
        Logger.d("getTidalRisingAlbums() called with: limit = [" + limit + "], offset = [" + offset + "], responseListener = [" + responseListener + "]");
        if (offset < 0 || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String countryCode = "countryCode=" + mLoginInfo.getCountryCode();
        String limitString = "&limit=" + limit;
        String offsetString = "&offset=" + offset;

        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(AlbumDataSet.class), "https://api.tidal.com/v1/rising/new/albums?" + countryCode + limitString + offsetString, body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }

    /**
     * Lists the tracks of one album. albumId is placed in the path as given, without URL encoding,
     * so it must already be a plain id. For id 123 with GB, limit 10 and offset 0, the URL ends in
     * /albums/123/tracks?countryCode=GB&limit=10&offset=0.
     */
    void getAlbumTracks(String albumId, int limit, int offset, ResponseListener responseListener) {
        Logger.d("getAlbumTracks() called with: albumId = [" + albumId + "], limit = [" + limit + "], offset = [" + offset + "], responseListener = [" + responseListener + "]");
        if (albumId == null || offset < 0 || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String countryCode = "countryCode=" + mLoginInfo.getCountryCode();
        String limitString = "&limit=" + limit;
        String offsetString = "&offset=" + offset;

        // The album's tracks use the same TrackDataSet type as the featured track pages.
        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(TrackDataSet.class), "https://api.tidal.com/v1/albums/" + albumId + "/tracks?" + countryCode + limitString + offsetString, body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }

    /**
     * Fetches a single album by id and parses it as an Album. There is no paging, so only the
     * country code follows the id.
     */
    void getAlbumDetails(String albumId, ResponseListener responseListener) {
        Logger.d("getAlbumDetails() called with: albumId = [" + albumId + "], responseListener = [" + responseListener + "]");
        if (albumId == null || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        // The question mark is attached to the id here, so the final URL for id 123 and country GB
        // is /albums/123?countryCode=GB.
        String id = albumId + "?";
        String countryCode = "countryCode=" + mLoginInfo.getCountryCode();

        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(Album.class), "https://api.tidal.com/v1/albums/" + id + countryCode, body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }

    /**
     * Fetches a page of a playlist's tracks with server-side ordering. The query adds order and
     * orderDirection before limit and offset. For example, country GB, limit 50 and offset 100 end
     * in &limit=50&offset=100 after the two ordering values.
     */
    void getPlaylistDetails(String playlistId, OrderEnum orderEnum, OrderDirectionEnum orderDirectionEnum, int limit, int offset, ResponseListener responseListener) {
        Logger.d("getPlaylistDetails() called with: playlistId = [" + playlistId + "], orderEnum = [" + orderEnum + "], orderDirectionEnum = [" + orderDirectionEnum + "], limit = [" + limit + "], offset = [" + offset + "], responseListener = [" + responseListener + "]");
        // orderDirectionEnum has to be non-null because toString() is called on it directly below;
        // calling toString() on null would throw a NullPointerException.
        if (playlistId == null || orderDirectionEnum == null || offset < 0 || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();

        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String countryCode = "countryCode=" + mLoginInfo.getCountryCode();
        String orderEnumString = "&order=" + orderEnum;
        // Both ordering values are written as their toString() text.
        String orderDirectionEnumString = "&orderDirection=" + orderDirectionEnum.toString();
        String limitString = "&limit=" + limit;
        String offsetString = "&offset=" + offset;

        // The playlist's tracks come back as the same TrackDataSet type used for album and
        // featured track pages.
        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(TrackDataSet.class), "https://api.tidal.com/v1/playlists/" + playlistId + "/tracks?" + countryCode + orderEnumString + orderDirectionEnumString + limitString + offsetString, body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }

    /**
     * Featured new playlists, paged by limit and offset; the result type is PlaylistDataSet.
     */
    void getNewPlaylists(int limit, int offset, ResponseListener responseListener) {
        Logger.d("getNewPlaylists() called with: limit = [" + limit + "], offset = [" + offset + "], responseListener = [" + responseListener + "]");
        if (offset < 0 || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String countryCode = "countryCode=" + mLoginInfo.getCountryCode();
        String limitString = "&limit=" + limit;
        String offsetString = "&offset=" + offset;

        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(PlaylistDataSet.class), "https://api.tidal.com/v1/featured/new/playlists?" + countryCode + limitString + offsetString, body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }

    /**
     * Featured exclusive playlists, with the same checks and query layout as getNewPlaylists.
     */
    void getExclusivePlaylists(int limit, int offset, ResponseListener responseListener) {
        Logger.d("getExclusivePlaylists() called with: limit = [" + limit + "], offset = [" + offset + "], responseListener = [" + responseListener + "]");
        if (offset < 0 || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String countryCode = "countryCode=" + mLoginInfo.getCountryCode();
        String limitString = "&limit=" + limit;
        String offsetString = "&offset=" + offset;

        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(PlaylistDataSet.class), "https://api.tidal.com/v1/featured/exclusive/playlists?" + countryCode + limitString + offsetString, body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }

    /**
     * Requests the moods listing with the usual country and paging values. Its parser is given an
     * array type rather than a paged data-set type.
     */
    void getMoodsPlaylists(int limit, int offset, ResponseListener responseListener) {
        Logger.d("getMoodsPlaylists() called with: limit = [" + limit + "], offset = [" + offset + "], responseListener = [" + responseListener + "]");
        if (offset < 0 || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String countryCode = "countryCode=" + mLoginInfo.getCountryCode();
        String limitString = "&limit=" + limit;
        String offsetString = "&offset=" + offset;

        // Mood[].class means the callback receives an array of Mood, so callers cast to an array,
        // not to a data-set object.
        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(Mood[].class), "https://api.tidal.com/v1/moods?" + countryCode + limitString + offsetString, body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }

    /**
     * Featured recommended playlists, parsed as a PlaylistDataSet like the other featured playlist
     * calls.
     */
    void getRecommendedPlaylists(int limit, int offset, ResponseListener responseListener) {
        Logger.d("getRecommendedPlaylists() called with: limit = [" + limit + "], offset = [" + offset + "], responseListener = [" + responseListener + "]");
        if (offset < 0 || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String countryCode = "countryCode=" + mLoginInfo.getCountryCode();
        String limitString = "&limit=" + limit;
        String offsetString = "&offset=" + offset;

        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(PlaylistDataSet.class), "https://api.tidal.com/v1/featured/recommended/playlists?" + countryCode + limitString + offsetString, body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }

    /**
     * Ends a session by POSTing the given session id. It does not read mLoginInfo, so it runs even
     * when no session is cached. The log line masks the session id.
     */
    void logout(String sessionId, final ResponseListener responseListener) {
        Logger.d("logout() called with: sessionId = [***], responseListener = [" + responseListener + "]");
        // Only a null session id is rejected here; the cached session is not consulted.
        if (sessionId == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        // The session id travels in the form body, not in the query string as it does for the
        // user-library calls.
        Map<String, String> body = new HashMap<>();
        body.put("sessionId", sessionId);

        // Wrapper listener that clears the cached session on success before forwarding to the
        // caller. On error the session is kept.
        ResponseListener listener = new ResponseListener() {
            @Override
            public void OnResponse(Object response) {
                // Only the in-memory session is dropped. The preference keys read by
                // isUserLoggedIn are not touched here, so a later isUserLoggedIn call can rebuild
                // a session from them.
                mLoginInfo = null;
                if (responseListener != null) {
                    responseListener.OnResponse(response);
                }
            }

            @Override
            public void OnErrorResponse(TidalException tidalException) {
                if (responseListener != null) {
                    responseListener.OnErrorResponse(tidalException);
                }
            }
        };

        // Object.class is passed because only success or failure matters; the response body is
        // forwarded but not used here.
        StringRequest request = RequestHandler.createStringRequest(Request.Method.POST, new ResponseParser<>(Object.class), "https://api.tidal.com/v1/logout", body, headers, listener);
        mRequestHandler.addToRequestQueue(request);
    }

    /**
     * Pages through one artist's albums. The URL is built with String.format and then a
     * StringBuilder. For artist 42, GB, limit 20 and offset 0, it gives
     * /artists/42/albums?countryCode=GB&limit=20&offset=0.
     */
    void getArtistAlbums(String artistId, int limit, int offset, ResponseListener responseListener) {
        Logger.d("getArtistAlbums() called with: artistId = [" + artistId + "], limit = [" + limit + "], offset = [" + offset + "], responseListener = [" + responseListener + "]");
        if (artistId == null || offset < 0 || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        // The %s slot takes artistId as given, so the id is not URL-encoded; the trailing question
        // mark lets the builder append countryCode directly.
        String url = String.format("https://api.tidal.com/v1/artists/%s/albums?", artistId);
        StringBuilder stringBuilder = new StringBuilder(url);
        stringBuilder.append("countryCode=" + mLoginInfo.getCountryCode());
        stringBuilder.append("&limit=" + limit);
        stringBuilder.append("&offset=" + offset);

        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(AlbumDataSet.class), stringBuilder.toString(), body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }

    /**
     * Fetches one artist record by id; only the country code is added to the query.
     */
    void getArtistById(String artistId, ResponseListener responseListener) {
        Logger.d("getArtistById() called with: artistId = [" + artistId + "], responseListener = [" + responseListener + "]");
        if (artistId == null || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        // For artist 42 and country GB this yields /artists/42?countryCode=GB.
        String url = String.format("https://api.tidal.com/v1/artists/%s?", artistId);
        StringBuilder stringBuilder = new StringBuilder(url);
        stringBuilder.append("countryCode=" + mLoginInfo.getCountryCode());
        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(Artist.class), stringBuilder.toString(), body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }

    /**
     * Pages through an artist's top tracks, with the same argument checks as getArtistAlbums. The
     * result is a TrackDataSet.
     */
    void getArtistTopTracks(String artistId, int limit, int offset, ResponseListener responseListener) {
        Logger.d("getArtistTopTracks() called with: artistId = [" + artistId + "], limit = [" + limit + "], offset = [" + offset + "], responseListener = [" + responseListener + "]");
        if (artistId == null || offset < 0 || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String url = String.format("https://api.tidal.com/v1/artists/%s/toptracks?", artistId);
        StringBuilder stringBuilder = new StringBuilder(url);
        stringBuilder.append("countryCode=" + mLoginInfo.getCountryCode());
        stringBuilder.append("&limit=" + limit);
        stringBuilder.append("&offset=" + offset);

        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(TrackDataSet.class), stringBuilder.toString(), body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }

    /**
     * Fetches an artist biography. The boolean is sent as the includeImageLinks flag, and the
     * result is parsed as an ArtistBio.
     */
    void getArtistBio(String artistId, boolean bIncludeImageLink, ResponseListener responseListener) {
        Logger.d("getArtistBio() called with: artistId = [" + artistId + "], bIncludeImageLink = [" + bIncludeImageLink + "], responseListener = [" + responseListener + "]");
        if (artistId == null || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String url = String.format("https://api.tidal.com/v1/artists/%s/bio?", artistId);
        StringBuilder stringBuilder = new StringBuilder(url);
        stringBuilder.append("countryCode=" + mLoginInfo.getCountryCode());
        // Java string concatenation writes the boolean as true or false, for example
        // &includeImageLinks=true.
        stringBuilder.append("&includeImageLinks=" + bIncludeImageLink);

        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(ArtistBio.class), stringBuilder.toString(), body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);

    }

    /**
     * Lists genres for the session's country. It needs only a cached session, and there is no
     * paging.
     */
    void getRecommendedGenres(ResponseListener responseListener) {
        Logger.d("getRecommendedGenres() called with: responseListener = [" + responseListener + "]");
        if (mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String countryCode = "countryCode=" + mLoginInfo.getCountryCode();

        // Like getMoodsPlaylists, the parser is given an array type, so the callback receives a
        // Genre array.
        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(Genre[].class), "https://api.tidal.com/v1/genres?" + countryCode, body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }

    /**
     * Lists playlists for one genre; path becomes the path segment as given. For path pop, GB,
     * limit 20 and offset 0, the URL ends in
     * /genres/pop/playlists?countryCode=GB&limit=20&offset=0.
     */
    void getPlaylistsByGenre(String path, int limit, int offset, ResponseListener responseListener) {
        Logger.d("getPlaylistsByGenre() called with: path = " + path + "], limit = [" + limit + "], offset = [" + offset + "], responseListener = [" +
                "" + responseListener + "]");
        // This check covers path and the session only; offset and limit are sent as given.
        if (path == null || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String countryCode = "countryCode=" + mLoginInfo.getCountryCode();
        String limitString = "&limit=" + limit;
        String offsetString = "&offset=" + offset;

        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(PlaylistDataSet.class), "https://api.tidal.com/v1/genres/" + path + "/playlists?" + countryCode + limitString + offsetString, body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }

    /**
     * Playlists for one mood, built like getPlaylistsByGenre but under the moods path, and parsed
     * as a PlaylistDataSet.
     */
    void getPlaylistsByMood(String path, int limit, int offset, ResponseListener responseListener) {
        Logger.d("getPlaylistsByMood() called with: path = [" + path + " ], limit = [" + limit + "], offset = [" + offset + "], responseListener = " +
                "[" + responseListener + "]");
        if (path == null || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String countryCode = "countryCode=" + mLoginInfo.getCountryCode();
        String limitString = "&limit=" + limit;
        String offsetString = "&offset=" + offset;

        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(PlaylistDataSet.class), "https://api.tidal.com/v1/moods/" + path + "/playlists?" + countryCode + limitString + offsetString, body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }

    /**
     * Albums for one genre. Only path and the session are checked before the request is built, and
     * the result is an AlbumDataSet.
     */
    void getAlbumsByGenre(String path, int limit, int offset, ResponseListener responseListener) {
        Logger.d("getAlbumsByGenre() called with: path = [ " + path + "], limit = [" + limit + "], offset = [" + offset + "], responseListener = [" + responseListener + "]");
        if (path == null || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String countryCode = "countryCode=" + mLoginInfo.getCountryCode();
        String limitString = "&limit=" + limit;
        String offsetString = "&offset=" + offset;

        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(AlbumDataSet.class), "https://api.tidal.com/v1/genres/" + path + "/albums?" + countryCode + limitString + offsetString, body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }


    /**
     * Tracks for one genre, with the same checks and URL pattern as the other genre calls; the
     * result is a TrackDataSet.
     */
    void getTracksByGenre(String path, int limit, int offset, ResponseListener responseListener) {
        Logger.d("getTracksByGenre() called with: path = [ " + path + "], limit = [" + limit + "], offset = [" + offset + "], responseListener = [" + responseListener + "]");
        if (path == null || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String countryCode = "countryCode=" + mLoginInfo.getCountryCode();
        String limitString = "&limit=" + limit;
        String offsetString = "&offset=" + offset;

        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(TrackDataSet.class), "https://api.tidal.com/v1/genres/" + path + "/tracks?" + countryCode + limitString + offsetString, body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }


    /**
     * Pages through the logged-in user's favourite albums. The user id goes in the path and the
     * session id in the query, so both must be present in mLoginInfo. Both ordering arguments are
     * required here, unlike getPlaylistDetails, which checks only the direction.
     */
    void getMyAlbums(int limit, int offset, OrderEnum orderEnum, OrderDirectionEnum orderDirectionEnum, ResponseListener responseListener) {
        Logger.d("getMyAlbums() called with: limit = [" + limit + "], orderEnum = [" + orderEnum + "], orderDirectionEnum = [" + orderDirectionEnum + "], offset = [" + offset + "], responseListener = [" + responseListener + "]");
        if (offset < 0 || orderEnum == null || orderDirectionEnum == null || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        // The user id is read from the cached session; a LoginInfo without one puts the text null
        // into the path.
        String url = String.format("https://api.tidal.com/v1/users/%s/favorites/albums?", mLoginInfo.getUserId());
        StringBuilder stringBuilder = new StringBuilder(url);
        stringBuilder.append("countryCode=" + mLoginInfo.getCountryCode());
        // User-library requests carry the session id as a query parameter; the catalogue calls
        // send no session id at all.
        stringBuilder.append("&sessionId=" + mLoginInfo.getSessionId());
        stringBuilder.append("&order=" + orderEnum);
        stringBuilder.append("&orderDirection=" + orderDirectionEnum);
        stringBuilder.append("&limit=" + limit);
        stringBuilder.append("&offset=" + offset);

        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(AlbumItemDataSet.class), stringBuilder.toString(), body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }

    /**
     * Lists the user's playlists. playlistTypeEnum chooses both the endpoint and the response
     * type: its own playlists as a PlaylistDataSet, or favourited ones as a PlaylistItemDataSet.
     */
    void getUserPlaylists(int limit, int offset, OrderEnum orderEnum, OrderDirectionEnum orderDirectionEnum, PlaylistTypeEnum playlistTypeEnum, ResponseListener responseListener) {
        Logger.d("getUserPlaylists() called with: limit = [" + limit + "], orderEnum = [" + orderEnum + "], orderDirectionEnum = [" + orderDirectionEnum + "], offset = [" + offset + "], responseListener = [" + responseListener + "]");
        if (offset < 0 || orderEnum == null || orderDirectionEnum == null || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        String url = "";
        ResponseParser responseParser = null;
        // Each case sets url and responseParser together, so a request is never built with a URL
        // from one case and a parser from another.
        switch (playlistTypeEnum) {
            case CREATED_BY_ME:
                url = String.format("https://api.tidal.com/v1/users/%s/playlists?", mLoginInfo.getUserId());
                responseParser = new ResponseParser<>(PlaylistDataSet.class);
                break;
            case FAVORITED:
                url = String.format("https://api.tidal.com/v1/users/%s/favorites/playlists?", mLoginInfo.getUserId());
                responseParser = new ResponseParser<>(PlaylistItemDataSet.class);
                break;
        }
        // If neither case matched, url is still empty. Then no request is queued and
        // responseListener is not called.
        if (!TextUtils.isEmpty(url)) {
            StringBuilder stringBuilder = new StringBuilder(url);
            stringBuilder.append("countryCode=" + mLoginInfo.getCountryCode());
            stringBuilder.append("&sessionId=" + mLoginInfo.getSessionId());
            stringBuilder.append("&order=" + orderEnum);
            stringBuilder.append("&orderDirection=" + orderDirectionEnum);
            stringBuilder.append("&limit=" + limit);
            stringBuilder.append("&offset=" + offset);

            StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, responseParser, stringBuilder.toString(), body, headers, responseListener);
            mRequestHandler.addToRequestQueue(request);
        }
    }

    /**
     * The user's favourite artists, with the same query layout as getMyAlbums, parsed as an
     * ArtistItemDataSet.
     */
    void getMyArtists(int limit, int offset, OrderEnum orderEnum, OrderDirectionEnum orderDirectionEnum, ResponseListener responseListener) {
        Logger.d("getMyArtists() called with: limit = [" + limit + "], orderEnum = [" + orderEnum + "], orderDirectionEnum = [" + orderDirectionEnum + "], offset = [" + offset + "], responseListener = [" + responseListener + "]");
        if (offset < 0 || orderEnum == null || orderDirectionEnum == null || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        String url = String.format("https://api.tidal.com/v1/users/%s/favorites/artists?", mLoginInfo.getUserId());
        StringBuilder stringBuilder = new StringBuilder(url);
        stringBuilder.append("countryCode=" + mLoginInfo.getCountryCode());
        stringBuilder.append("&sessionId=" + mLoginInfo.getSessionId());
        stringBuilder.append("&order=" + orderEnum);
        stringBuilder.append("&orderDirection=" + orderDirectionEnum);
        stringBuilder.append("&limit=" + limit);
        stringBuilder.append("&offset=" + offset);

        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(ArtistItemDataSet.class), stringBuilder.toString(), body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }

    /**
     * The user's favourite tracks, built like the other favourites calls. Its parser type differs
     * from the one used for catalogue track pages.
     */
    void getMyTracks(int limit, int offset, OrderEnum orderEnum, OrderDirectionEnum orderDirectionEnum, ResponseListener responseListener) {
        Logger.d("getMyTracks() called with: limit = [" + limit + "], orderEnum = [" + orderEnum + "], orderDirectionEnum = [" + orderDirectionEnum + "], offset = [" + offset + "], responseListener = [" + responseListener + "]");
        if (offset < 0 || orderEnum == null || orderDirectionEnum == null || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        String url = String.format("https://api.tidal.com/v1/users/%s/favorites/tracks?", mLoginInfo.getUserId());
        StringBuilder stringBuilder = new StringBuilder(url);
        stringBuilder.append("countryCode=" + mLoginInfo.getCountryCode());
        stringBuilder.append("&sessionId=" + mLoginInfo.getSessionId());
        stringBuilder.append("&order=" + orderEnum);
        stringBuilder.append("&orderDirection=" + orderDirectionEnum);
        stringBuilder.append("&limit=" + limit);
        stringBuilder.append("&offset=" + offset);

        // PlaylistTrackDataSet is used here rather than the TrackDataSet used by the catalogue
        // track listings.
        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(PlaylistTrackDataSet.class), stringBuilder.toString(), body, headers, responseListener);
        mRequestHandler.addToRequestQueue(request);
    }

    /**
     * Runs a search across the entry types named in typeOfEntry and parses the result as a
     * TidalCommonDataSet. query is the first parameter, so countryCode follows with a leading
     * ampersand. At most one search request is meant to be pending at a time.
     */
    void search(String query, String typeOfEntry, int limit, int offset, ResponseListener responseListener) {
        Logger.d("getMyTracks() called with: query = [" + query + "], limit = [" + limit + "], offset = [" + offset + "], responseListener = [" + responseListener + "]");
        if (offset < 0 || query == null || typeOfEntry == null || mLoginInfo == null) {
            fillExceptionObject(responseListener);
            return;
        }
        Map<String, String> body = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tidal-Token", mAppToken);
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        // The base URL already ends with query=, so the encoded text is appended directly after
        // it.
        StringBuilder stringBuilder = new StringBuilder("https://api.tidal.com/v1/search/?query=");
        try {
            // URLEncoder turns spaces into + and reserved characters into percent escapes; for
            // example, love & war becomes love+%26+war. UTF-8 is a charset every Java platform
            // must support, so the catch block is not expected to run.
            stringBuilder.append(URLEncoder.encode(query, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Unlike the catalogue URLs, countryCode comes after the query here and so is joined with
        // an ampersand.
        stringBuilder.append("&countryCode=" + mLoginInfo.getCountryCode());
        stringBuilder.append("&types=" + typeOfEntry);
        stringBuilder.append("&limit=" + limit);
        stringBuilder.append("&offset=" + offset);

        StringRequest request = RequestHandler.createStringRequest(Request.Method.GET, new ResponseParser<>(TidalCommonDataSet.class), stringBuilder.toString(), body, headers, responseListener);
        // Only the latest search stays queued; earlier ones share this tag and are cancelled
        request.setTag("https://api.tidal.com/v1/search/?query=");
        // Cancelling by the shared tag before the new request is added means the cancel reaches
        // only earlier searches, never the one just built.
        mRequestHandler.cancelRequest("https://api.tidal.com/v1/search/?query=");
        // The request is queued only after cancellation, so it becomes the single pending search.
        mRequestHandler.addToRequestQueue(request);
    }

}
