/*
 * Hosts the Tidal browsing screens inside the app's navigation-drawer shell. It swaps fragments
 * into one container in response to local broadcasts, and it routes the Back key and the toolbar
 * arrow through the back stack, finishing the activity when a root screen is left. Broadcasts that
 * arrive while the activity is not resumed are queued and replayed on resume, so fragment
 * transactions are only committed while resumed. A non-cancelable login dialog stays up while no
 * Tidal user is logged in. Device-connection and UPnP server callbacks are forwarded to the queue
 * and now-playing fragments, or end the activity.
 */
package com.miretro.cambridgeconnect.tidal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.View;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.activities.BaseServiceBinderDrawerActivity;
import com.miretro.cambridgeconnect.activities.MainControllerActivityLandscape;
import com.miretro.cambridgeconnect.activities.MainControllerActivityPortrait;
import com.miretro.cambridgeconnect.fragments.NowPlayingBaseFragment;
import com.miretro.cambridgeconnect.fragments.NowPlayingFragmentLandscape;
import com.miretro.cambridgeconnect.fragments.NowPlayingFragmentPortrait;
import com.miretro.cambridgeconnect.fragments.QueueFragment;
import com.miretro.cambridgeconnect.interfaces.DeviceConnectionStateChange;
import com.miretro.cambridgeconnect.objects.Global;
import com.miretro.cambridgeconnect.tidal.mytidal.MyTidalFragment;
import com.miretro.cambridgeconnect.tidal.recommends.MoodsDetailsFragment;
import com.miretro.cambridgeconnect.tidal.recommends.TidalRecommendsFragment;
import com.miretro.cambridgeconnect.tidal.recommends.albums.ArtistAlbumsFragment;
import com.miretro.cambridgeconnect.tidal.recommends.albums.GenreAlbumsFragment;
import com.miretro.cambridgeconnect.tidal.recommends.albums.NewAlbumsFragment;
import com.miretro.cambridgeconnect.tidal.recommends.albums.RecommendAlbumsFragment;
import com.miretro.cambridgeconnect.tidal.recommends.albums.TidalRisingAlbumsFragment;
import com.miretro.cambridgeconnect.tidal.recommends.albums.TopAlbumsFragment;
import com.miretro.cambridgeconnect.tidal.recommends.genres.GenreDetailsFragment;
import com.miretro.cambridgeconnect.tidal.recommends.playlists.ExclusivePlaylistsFragment;
import com.miretro.cambridgeconnect.tidal.recommends.playlists.GenrePlaylistsFragment;
import com.miretro.cambridgeconnect.tidal.recommends.playlists.MoodsPlaylistsFragment;
import com.miretro.cambridgeconnect.tidal.recommends.playlists.NewPlaylistsFragment;
import com.miretro.cambridgeconnect.tidal.recommends.playlists.RecommendedPlaylistsFragment;
import com.miretro.cambridgeconnect.tidal.recommends.tracks.GenreTracksFragment;
import com.miretro.cambridgeconnect.tidal.recommends.tracks.NewTracksFragment;
import com.miretro.cambridgeconnect.tidal.recommends.tracks.RecommendTracksFragment;
import com.miretro.cambridgeconnect.tidal.recommends.tracks.TidalRisingTrackFragment;
import com.miretro.cambridgeconnect.tidal.recommends.tracks.TopTracksFragment;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;
import com.miretro.cambridgeconnect.tidal.search.SearchAlbumsFragment;
import com.miretro.cambridgeconnect.tidal.search.SearchArtistsFragment;
import com.miretro.cambridgeconnect.tidal.search.SearchFragment;
import com.miretro.cambridgeconnect.tidal.search.SearchPlaylistsFragment;
import com.miretro.cambridgeconnect.tidal.search.SearchTracksFragment;
import com.miretro.cambridgeconnect.tidal.search.SearchVideosFragment;
import com.velrevo.platinum.SMUPnPDevice;
import com.velrevo.platinum.SMUPnPServer;
import com.velrevo.platinum.ServerChangedListener;
import com.velrevo.platinum.UPnP;
import com.squareup.picasso.Picasso;
import com.zendesk.util.StringUtils;

import java.util.ArrayList;

/**
 * Implements DeviceConnectionStateChange and ServerChangedListener so it can relay device state to
 * its fragments and leave when a server goes away.
 */
public class TidalActivity extends BaseServiceBinderDrawerActivity implements
        DeviceConnectionStateChange, ServerChangedListener {

    /**
     * Each fragment tag also names that fragment's back-stack entry, and onBackPressed compares
     * entry names against these constants. MY_TIDAL and TIDAL_RECOMMENDS are the two root screens,
     * and they are also the values launchFragment accepts from TIDAL_LAUNCH_EXTRA.
     */
    public static final String MY_TIDAL_FRAGMENT_TAG = "MyTidalFragment";
    public static final String TIDAL_RECOMMENDS_FRAGMENT_TAG = "TidalRecommendsFragment";
    public static final String NEW_TRACKS_FRAGMENT_TAG = "NewTracksFragment";
    public static final String TOP_TRACKS_FRAGMENT_TAG = "TopTracksFragment";
    public static final String RECOMMENDED_TRACKS_FRAGMENT_TAG = "RecommendedTracksFragment";
    public static final String NEW_ALBUMS_FRAGMENT_TAG = "NewAlbumsFragment";
    public static final String TOP_ALBUMS_FRAGMENT_TAG = "TopAlbumsFragment";
    public static final String RECOMMENDED_ALBUMS_FRAGMENT_TAG = "RecommendedAlbumsFragment";
    public static final String TIDAL_RISING_ALBUMS_FRAGMENT_TAG = "TidalRisingAlbumsFragment";
    public static final String NEW_PLAYLISTS_FRAGMENT_TAG = "NewPlaylistFragment";
    public static final String EXCLUSIVE_PLAYLISTS_FRAGMENT_TAG = "ExclusivePlaylistsFragment";
    public static final String RECOMMENDED_PLAYLISTS_FRAGMENT_TAG = "RecommendedPlaylistsFragment";
    public static final String MOODS_PLAYLISTS_FRAGMENT_TAG = "MoodsPlaylistsFragment";
    public static final String TIDAL_RISING_TRACKS_FRAGMENT_TAG = "TidalRisingTracksFragment";
    public static final String ALBUM_DETAILS_FRAGMENT_TAG = "AlbumDetailsFragment";
    public static final String PLAYLIST_DETAILS_FRAGMENT_TAG = "PlaylistDetailsFragment";
    public static final String ARTIST_DETAILS_FRAGMENT_TAG = "ArtistDetailsFragment";
    public static final String ARTIST_ALBUMS_FRAGMENT_TAG = "ArtistAlbumsFragment";
    public static final String GENRE_TRACKS_FRAGMENT_TAG = "GenreTracksFragment";
    public static final String GENRE_PLAYLISTS_FRAGMENT_TAG = "GenrePlaylistFragment";
    public static final String GENRE_ALBUMS_FRAGMENT_TAG = "GenreAlbumsFragment";
    public static final String GENRE_DETAILS_FRAGMENT_TAG = "GenreDetailsFragment";
    public static final String MOOD_DETAILS_FRAGMENT_TAG = "MoodDetailsFragment";

    public static final String SEARCH_FRAGMENT_TAG = "SearchFragment";
    public static final String SEARCH_TRACKS_FRAGMENT_TAG = "SearchTracksFragment";
    public static final String SEARCH_ALBUMS_FRAGMENT_TAG = "SearchAlbumsFragment";
    public static final String SEARCH_ARTISTS_FRAGMENT_TAG = "SearchArtistsFragment";
    public static final String SEARCH_PLAYLISTS_FRAGMENT_TAG = "SearchPlaylistsFragment";
    public static final String SEARCH_VIDEOS_FRAGMENT_TAG = "SearchVideosFragment";

    /**
     * Arriving intents carry a root fragment tag under this key. selectMenuItem reuses the key
     * when it sends a Global.MenuType to the main controller activity.
     */
    public static final String TIDAL_LAUNCH_EXTRA = "com.miretro.cambridgeconnect.tidal.extra.launch";

    /**
     * Login, logout and disable are control actions; the LAUNCH_ actions below each open one
     * fragment. A new action must be added both to the filter in onCreate and to the receiver's
     * switch.
     */
    public static final String LOGIN_SUCCESS_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.login_success_action";
    public static final String LOGOUT_SUCCESS_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.logout_success_action";
    public static final String TIDAL_DISABLE_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.disable_action";
    public static final String LAUNCH_NEW_TRACKS_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.new_tracks_fragment";
    public static final String LAUNCH_TOP_TRACKS_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.top_tracks_fragment";
    public static final String LAUNCH_RECOMMENDED_TRACKS_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.recommended_tracks_fragment";
    public static final String LAUNCH_NEW_ALBUMS_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.new_albums_fragment";
    public static final String LAUNCH_TOP_ALBUMS_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.top_albums_fragment";
    public static final String LAUNCH_RECOMMENDED_ALBUMS_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.recommended_albums_fragment";
    public static final String LAUNCH_TIDAL_RISING_ALBUMS_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.rising_albums_fragment";
    public static final String LAUNCH_TIDAL_RISING_TRACKS_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.rising_tracks_fragment";
    public static final String LAUNCH_NEW_PLAYLISTS_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.new_playlists_fragment";
    public static final String LAUNCH_EXCLUSIVE_PLAYLISTS_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.exclusive_playlists_fragment";
    public static final String LAUNCH_RECOMMENDED_PLAYLISTS_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.recommended_playlists_fragment";
    public static final String LAUNCH_MOODS_PLAYLISTS_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.moods_playlists_fragment";
    public static final String LAUNCH_ALBUM_DETAILS_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.album_details_fragment";
    public static final String LAUNCH_PLAYLIST_DETAILS_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.playlist_details_fragment";
    public static final String LAUNCH_ARTIST_DETAILS_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.artist_details_fragment";
    public static final String LAUNCH_ARTIST_ALBUMS_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.artist_albums_fragment";
    public static final String LAUNCH_GENRE_TRACKS_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.genre_tracks_fragment";
    public static final String LAUNCH_GENRE_ALBUMS_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.genre_albums_fragment";
    public static final String LAUNCH_GENRE_PLAYLISTS_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.genre_playlists_fragment";
    public static final String LAUNCH_GENRE_DETAILS_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.genre_details_fragment";
    public static final String LAUNCH_MOODS_DETAILS_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.moods_details_fragment";

    public static final String LAUNCH_SEARCH_FRAGMENT_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.search_fragment";
    public static final String LAUNCH_SEARCH_TRACKS_FRAGMENT_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.search_tracks_fragment";
    public static final String LAUNCH_SEARCH_ALBUMS_FRAGMENT_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.search_albums_fragment";
    public static final String LAUNCH_SEARCH_ARTISTS_FRAGMENT_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.search_artists_fragment";
    public static final String LAUNCH_SEARCH_PLAYLISTS_FRAGMENT_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.search_playlists_fragment";
    public static final String LAUNCH_SEARCH_VIDEOS_FRAGMENT_INTENT_ACTION = "com.miretro.cambridgeconnect.tidal.search_videos_fragment";

    public static final String SELECTED_ITEM_EXTRA = "com.miretro.cambridgeconnect.tidal.extra.selected_item";
    public static final String SEARCH_QUERY = "com.miretro.cambridgeconnect.tidal.extra.search_query";

    /**
     * Tag for the phone-only now-playing fragment placed in the bottom frame.
     */
    private static final String NOW_PLAYING_BASE_FRAGMENT_TAG = "NowPlayingBaseFragment";

    /**
     * Process-wide SDK instance, used to initialize the SDK and to check the login state.
     */
    private TidalSDK mTidalSDK;
    private FragmentManager mFragmentManager;

    /**
     * Root screen requested by the launching intent; opened at startup if already logged in, or
     * later on the login-success broadcast.
     */
    private String mLaunchExtra;

    /**
     * True only between onResume and onPause; the broadcast receiver checks it to decide between
     * handling and queueing.
     */
    private boolean mbResumed;
    /**
     * Broadcasts received while not resumed, replayed in arrival order by onResume and then
     * cleared.
     */
    private ArrayList<Intent> mPendingIntents = new ArrayList<>();

    private LocalBroadcastManager mLocalBroadcastManager;
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Only set on tablets, where the layout declares a queue fragment; on phones it stays null.
     */
    private QueueFragment mQueueFragment;

    private NowPlayingBaseFragment mNowPlayingFragment;

    /**
     * Menu entry reported to the drawer base class; starts as UPNP_LIBRARY and is updated by
     * selectMenuItem.
     */
    private Global.MenuType mCurrentMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializeDrawerLayout();
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle("");
        mFragmentManager = getSupportFragmentManager();
        mTidalSDK = TidalSDK.getInstance();

        // The field is null on every fresh instance, so this block runs on each creation,
        // including recreations.
        if (mNowPlayingFragment == null) {

            // Tablets declare the now-playing and queue fragments in the layout, so they are
            // looked up by id and the now-playing one is cast to the landscape variant.
            if (SMApplication.getInstance().isTablet()) {
                mNowPlayingFragment = (NowPlayingFragmentLandscape) mFragmentManager.findFragmentById(R.id.nowplaying_fragment);
                mQueueFragment = (QueueFragment) mFragmentManager.findFragmentById(R.id.queueContainer);
            } else {
                // Phones are locked to portrait, and their now-playing fragment is added in code;
                // commitAllowingStateLoss avoids an exception if state has already been saved.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mNowPlayingFragment = new NowPlayingFragmentPortrait();
                mFragmentManager.beginTransaction()
                        .replace(R.id.bottom_portrait_frame, mNowPlayingFragment, NOW_PLAYING_BASE_FRAGMENT_TAG)
                        .commitAllowingStateLoss();
            }
        }

        // The filter must list every action the switch below handles, or those broadcasts never
        // reach the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LOGIN_SUCCESS_INTENT_ACTION);
        intentFilter.addAction(LOGOUT_SUCCESS_INTENT_ACTION);
        intentFilter.addAction(TIDAL_DISABLE_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_NEW_TRACKS_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_TOP_TRACKS_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_RECOMMENDED_TRACKS_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_NEW_ALBUMS_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_TOP_ALBUMS_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_RECOMMENDED_ALBUMS_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_TIDAL_RISING_ALBUMS_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_TIDAL_RISING_TRACKS_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_NEW_PLAYLISTS_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_EXCLUSIVE_PLAYLISTS_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_RECOMMENDED_PLAYLISTS_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_MOODS_PLAYLISTS_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_ALBUM_DETAILS_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_PLAYLIST_DETAILS_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_ARTIST_DETAILS_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_ARTIST_ALBUMS_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_GENRE_TRACKS_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_GENRE_ALBUMS_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_GENRE_PLAYLISTS_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_GENRE_DETAILS_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_MOODS_DETAILS_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_SEARCH_FRAGMENT_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_SEARCH_TRACKS_FRAGMENT_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_SEARCH_ALBUMS_FRAGMENT_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_SEARCH_ARTISTS_FRAGMENT_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_SEARCH_PLAYLISTS_FRAGMENT_INTENT_ACTION);
        intentFilter.addAction(LAUNCH_SEARCH_VIDEOS_FRAGMENT_INTENT_ACTION);

        // LocalBroadcastManager keeps broadcasts inside this process and delivers them
        // asynchronously on the main thread. The receiver lives from onCreate to onDestroy, which
        // spans paused periods, hence the mbResumed gate.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts arriving while paused are queued and resent in onResume
                if (!mbResumed) {
                    mPendingIntents.add(intent);
                } else {
                    Fragment fragment = null;
                    String tag = null;

                    // Every action reaching this switch passed the filter, replayed intents
                    // included, so each has a case.
                    switch (intent.getAction()) {

                        case LOGIN_SUCCESS_INTENT_ACTION:
                            // Opens the root screen that was requested before the login dialog
                            // interrupted startup.
                            launchFragment(mLaunchExtra);
                            break;
                        case LOGOUT_SUCCESS_INTENT_ACTION:
                            // Pops the top back-stack entry at once and clears the title, the same
                            // steps as exitFromTidal but without finishing.
                            mFragmentManager.popBackStackImmediate(null, 0);
                            if (getSupportActionBar() != null)
                                getSupportActionBar().setTitle("");
                            break;
                        case TIDAL_DISABLE_INTENT_ACTION:
                            exitFromTidal();
                            break;
                        // List screens need no input and get no arguments; each case builds a new
                        // fragment and pushes it under its own tag.
                        case LAUNCH_NEW_TRACKS_INTENT_ACTION:
                            fragment = new NewTracksFragment();
                            tag = NEW_TRACKS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;

                        case LAUNCH_TOP_TRACKS_INTENT_ACTION:
                            fragment = new TopTracksFragment();
                            tag = TOP_TRACKS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                        case LAUNCH_RECOMMENDED_TRACKS_INTENT_ACTION:
                            fragment = new RecommendTracksFragment();
                            tag = RECOMMENDED_TRACKS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                        case LAUNCH_NEW_ALBUMS_INTENT_ACTION:
                            fragment = new NewAlbumsFragment();
                            tag = NEW_ALBUMS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                        case LAUNCH_TOP_ALBUMS_INTENT_ACTION:
                            fragment = new TopAlbumsFragment();
                            tag = TOP_ALBUMS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                        case LAUNCH_RECOMMENDED_ALBUMS_INTENT_ACTION:
                            fragment = new RecommendAlbumsFragment();
                            tag = RECOMMENDED_ALBUMS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                        case LAUNCH_TIDAL_RISING_ALBUMS_INTENT_ACTION:
                            fragment = new TidalRisingAlbumsFragment();
                            tag = TIDAL_RISING_ALBUMS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                        case LAUNCH_TIDAL_RISING_TRACKS_INTENT_ACTION:
                            fragment = new TidalRisingTrackFragment();
                            tag = TIDAL_RISING_TRACKS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                        case LAUNCH_NEW_PLAYLISTS_INTENT_ACTION:
                            fragment = new NewPlaylistsFragment();
                            tag = NEW_PLAYLISTS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                        case LAUNCH_EXCLUSIVE_PLAYLISTS_INTENT_ACTION:
                            fragment = new ExclusivePlaylistsFragment();
                            tag = EXCLUSIVE_PLAYLISTS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                        case LAUNCH_RECOMMENDED_PLAYLISTS_INTENT_ACTION:
                            fragment = new RecommendedPlaylistsFragment();
                            tag = RECOMMENDED_PLAYLISTS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                        case LAUNCH_MOODS_PLAYLISTS_INTENT_ACTION:
                            fragment = new MoodsPlaylistsFragment();
                            tag = MOODS_PLAYLISTS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                        // Detail, genre, mood and search-result screens receive the intent's
                        // extras as fragment arguments, so the sender must put the selected item
                        // or query in the broadcast.
                        case LAUNCH_ALBUM_DETAILS_INTENT_ACTION:
                            fragment = new AlbumDetailsFragment();
                            fragment.setArguments(intent.getExtras());
                            tag = ALBUM_DETAILS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                        case LAUNCH_PLAYLIST_DETAILS_INTENT_ACTION:
                            fragment = new PlaylistDetailsFragment();
                            fragment.setArguments(intent.getExtras());
                            tag = PLAYLIST_DETAILS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                        case LAUNCH_ARTIST_DETAILS_INTENT_ACTION:
                            fragment = new ArtistDetailsFragment();
                            fragment.setArguments(intent.getExtras());
                            tag = ARTIST_DETAILS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                        case LAUNCH_ARTIST_ALBUMS_INTENT_ACTION:
                            fragment = new ArtistAlbumsFragment();
                            fragment.setArguments(intent.getExtras());
                            tag = ARTIST_ALBUMS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                        case LAUNCH_GENRE_DETAILS_INTENT_ACTION:
                            fragment = new GenreDetailsFragment();
                            fragment.setArguments(intent.getExtras());
                            tag = GENRE_DETAILS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                        case LAUNCH_GENRE_TRACKS_INTENT_ACTION:
                            fragment = new GenreTracksFragment();
                            fragment.setArguments(intent.getExtras());
                            tag = GENRE_TRACKS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                        case LAUNCH_GENRE_ALBUMS_INTENT_ACTION:
                            fragment = new GenreAlbumsFragment();
                            fragment.setArguments(intent.getExtras());
                            tag = GENRE_ALBUMS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                        case LAUNCH_GENRE_PLAYLISTS_INTENT_ACTION:
                            fragment = new GenrePlaylistsFragment();
                            fragment.setArguments(intent.getExtras());
                            tag = GENRE_PLAYLISTS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                        case LAUNCH_MOODS_DETAILS_INTENT_ACTION:
                            fragment = new MoodsDetailsFragment();
                            fragment.setArguments(intent.getExtras());
                            tag = MOOD_DETAILS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                        // The search entry screen is opened without arguments, unlike the
                        // search-result screens after it.
                        case LAUNCH_SEARCH_FRAGMENT_INTENT_ACTION:
                            fragment = new SearchFragment();
                            tag = SEARCH_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                        case LAUNCH_SEARCH_TRACKS_FRAGMENT_INTENT_ACTION:
                            fragment = new SearchTracksFragment();
                            fragment.setArguments(intent.getExtras());
                            tag = SEARCH_TRACKS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                        case LAUNCH_SEARCH_ALBUMS_FRAGMENT_INTENT_ACTION:
                            fragment = new SearchAlbumsFragment();
                            fragment.setArguments(intent.getExtras());
                            tag = SEARCH_ALBUMS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                        case LAUNCH_SEARCH_ARTISTS_FRAGMENT_INTENT_ACTION:
                            fragment = new SearchArtistsFragment();
                            fragment.setArguments(intent.getExtras());
                            tag = SEARCH_ARTISTS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                        case LAUNCH_SEARCH_PLAYLISTS_FRAGMENT_INTENT_ACTION:
                            fragment = new SearchPlaylistsFragment();
                            fragment.setArguments(intent.getExtras());
                            tag = SEARCH_PLAYLISTS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                        case LAUNCH_SEARCH_VIDEOS_FRAGMENT_INTENT_ACTION:
                            fragment = new SearchVideosFragment();
                            fragment.setArguments(intent.getExtras());
                            tag = SEARCH_VIDEOS_FRAGMENT_TAG;
                            setFragment(fragment, tag);
                            break;
                    }
                }
            }
        };
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
        // With the drawer indicator disabled, a tap on the toolbar navigation arrow reaches this
        // listener and behaves exactly like Back.
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // Turns on logging for the shared Picasso instance used to load images.
        Picasso picasso = Picasso.with(getApplicationContext());
        picasso.setLoggingEnabled(true);

        // The launch extra is read on every creation, as the intent outlives a recreation.
        // Without extras it is "", which launchFragment treats as nothing to open.
        Bundle bundle = getIntent().getExtras();
        mLaunchExtra = bundle != null ? bundle.getString(TIDAL_LAUNCH_EXTRA) : "";
        // SDK initialization and the choice between the root fragment and the login dialog happen
        // only on first creation; after recreation the fragment manager restores the back stack
        // and any dialog.
        if (savedInstanceState == null) {
            mTidalSDK.initialize(getApplicationContext(), "YOUR_TIDAL_CLIENT_TOKEN");
            if (mTidalSDK.isUserLoggedIn()) {
                launchFragment(mLaunchExtra);
            } else {
                launchLoginDialog();
            }
        }
    }


    /**
     * Only the two root tags open a fragment; an empty value, or any other string, leaves the
     * container unchanged.
     */
    private void launchFragment(String launchExtra) {
        if (!StringUtils.isEmpty(launchExtra)) {
            // Example: an extra of "TidalRecommendsFragment" pushes TidalRecommendsFragment under
            // that same tag, and setFragment leaves the drawer indicator enabled because it is a
            // root tag.
            if (launchExtra.equals(TIDAL_RECOMMENDS_FRAGMENT_TAG)) {
                setFragment(new TidalRecommendsFragment(), TIDAL_RECOMMENDS_FRAGMENT_TAG);
            } else if (launchExtra.equals(MY_TIDAL_FRAGMENT_TAG)) {
                setFragment(new MyTidalFragment(), MY_TIDAL_FRAGMENT_TAG);
            }
        }
    }

    /**
     * Enabled shows the drawer icon and lets the drawer open. Disabled shows the arrow, which the
     * listener set in onCreate routes to onBackPressed, and locks the drawer closed so a swipe
     * cannot open it.
     */
    private void setDrawerIndicatorEnabled(boolean enabled) {
        mDrawerToggle.setDrawerIndicatorEnabled(enabled);
        if (enabled) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        mbResumed = true;
        // Each queued intent goes back through the receiver. Delivery is asynchronous, so it runs
        // after onResume returns with mbResumed true and is handled rather than queued again. The
        // list is cleared only after the loop because the loop is still iterating over it.
        for (Intent intent : mPendingIntents) {
            mLocalBroadcastManager.sendBroadcast(intent);
        }
        initUpnp();
        mPendingIntents.clear();
    }

    /**
     * Registers for server changes only while resumed; onPause removes the listener. A missing
     * UPnP instance is skipped.
     */
    private void initUpnp() {
        UPnP upnp = SMApplication.getInstance().getUPnP();
        if (upnp != null) {
            upnp.addServerChangedListener(this);
        }
    }


    /**
     * Shows the login dialog again whenever the activity resumes with no logged-in user, and skips
     * it if a dialog with that tag is already attached. The tag must match the one used in
     * launchLoginDialog.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        if (!mTidalSDK.isUserLoggedIn() && mFragmentManager.findFragmentByTag("TidalLoginDialog") == null) {
            launchLoginDialog();
        }
    }


    private void launchLoginDialog() {
        LoginFragment dialogFragment = new LoginFragment();
        // Non-cancelable, so Back or an outside tap cannot dismiss it; the dialog stays until a
        // login or logout outcome is broadcast.
        dialogFragment.setCancelable(false);
        dialogFragment.show(mFragmentManager, "TidalLoginDialog");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here until the next onResume, broadcasts are queued instead of committing fragment
        // transactions.
        mbResumed = false;
        UPnP upnp = SMApplication.getInstance().getUPnP();
        if (upnp != null) {
            upnp.removeServerChangedListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the receiver is not removed on pause, so queued
        // intents keep accumulating.
        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Every screen except the root screens turns the drawer icon into a back arrow. Example:
     * pushing NewTracksFragment from TidalRecommendsFragment disables the drawer, and
     * onBackPressed re-enables it when that entry is popped.
     */
    private void setFragment(Fragment fragment, String tag) {

        if (null != tag && !(tag.equals(TIDAL_RECOMMENDS_FRAGMENT_TAG) || tag.equals(MY_TIDAL_FRAGMENT_TAG))) {
            setDrawerIndicatorEnabled(false);
        }

        // If the action bar's custom view is a SearchView, its focus is cleared before the custom
        // view is hidden, so the new screen starts with the plain bar.
        if (getSupportActionBar() != null) {
            View actionView = getSupportActionBar().getCustomView();

            if (actionView instanceof SearchView) {
                actionView.clearFocus();
            }
            getSupportActionBar().setDisplayShowCustomEnabled(false);
        }

        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.main_activity_fragment_layout, fragment, tag);
        // The back-stack entry name equals the fragment tag, which onBackPressed relies on to find
        // the top fragment with findFragmentByTag.
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // commit throws once state is saved; the receiver reaches this line only while resumed,
        // and onCreate calls it before any state is saved.
        fragmentTransaction.commit();
    }

    /**
     * Order of checks: an open drawer is closed first. Otherwise the top back-stack entry decides:
     * a root screen finishes the activity, and any other screen is popped. Example: with stack
     * [TidalRecommends, NewTracks, AlbumDetails], Back pops AlbumDetails and the drawer stays
     * locked. Back again pops NewTracks and re-enables the drawer. A third Back finishes.
     */
    @Override
    public void onBackPressed() {
        int numFragments = mFragmentManager.getBackStackEntryCount();
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            if (numFragments > 0) {
                // Reads the name of the top entry, which setFragment set to the fragment's tag.
                String tag = mFragmentManager.getBackStackEntryAt(numFragments - 1).getName();
                Fragment fragment = mFragmentManager.findFragmentByTag(tag);

                if (getSupportActionBar() != null) {
                    View actionView = getSupportActionBar().getCustomView();

                    if (actionView instanceof SearchView) {
                        actionView.clearFocus();
                    }

                    getSupportActionBar().setDisplayShowCustomEnabled(false);
                }

                if (fragment != null) {
                    // Root screens finish the activity instead of popping, so the fragment
                    // container is never left empty.
                    switch (tag) {
                        case TIDAL_RECOMMENDS_FRAGMENT_TAG:
                            finish();
                            break;
                        case MY_TIDAL_FRAGMENT_TAG:
                            finish();
                            break;
                        default:
                            mFragmentManager.popBackStackImmediate();
                            // After the pop, the new top entry is checked; only when it is a root
                            // screen does the drawer icon return.
                            numFragments = mFragmentManager.getBackStackEntryCount();
                            if (numFragments > 0) {
                                tag = mFragmentManager.getBackStackEntryAt(numFragments - 1).getName();
                                if (tag.equals(TIDAL_RECOMMENDS_FRAGMENT_TAG) || tag.equals(MY_TIDAL_FRAGMENT_TAG)) {
                                    setDrawerIndicatorEnabled(true);
                                }
                            }
                            break;
                    }
                } else {
                    // An entry whose fragment cannot be found by tag, or an empty back stack,
                    // falls back to the default Back handling.
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }


    /**
     * Returns this activity; exitFromTidal uses it to finish.
     */
    @Override
    protected Activity getActivity() {
        return this;
    }

    /**
     * onCreate and setFragment look up the fragment container, the bottom frame and the tablet
     * fragments by id in this layout.
     */
    @Override
    protected int getLayoutResource() {
        return R.layout.activity_main_controller;
    }

    @Override
    protected Global.MenuType getCurrentMenu() {
        return mCurrentMenu;
    }

    /**
     * Marks the UPnP library entry as current once the drawer is set up.
     */
    @Override
    protected void onDrawerInitialized() {
        mCurrentMenu = Global.MenuType.UPNP_LIBRARY;
    }

    /**
     * Only the library, inputs, mobile music and queue entries leave for the main controller
     * activity, choosing the landscape activity on tablets and the portrait one on phones. Any
     * other entry only updates mCurrentMenu.
     */
    @Override
    protected void selectMenuItem(Global.MenuType menuType) {
        mCurrentMenu = menuType;
        Intent intent = null;
        switch (menuType) {
            case UPNP_LIBRARY:
            case INPUTS:
            case MOBILE_MUSIC:
            case QUEUE:
                if (SMApplication.getInstance().isTablet()) {
                    intent = new Intent(this, MainControllerActivityLandscape.class);
                } else {
                    intent = new Intent(this, MainControllerActivityPortrait.class);
                }
                break;
        }
        if (intent != null) {
            // The target receives the selected Global.MenuType under TIDAL_LAUNCH_EXTRA.
            intent.putExtra(TIDAL_LAUNCH_EXTRA, menuType);
            startActivity(intent);
        }
    }


    /**
     * Forwards the connection to the queue fragment (tablets only) and the now-playing fragment,
     * then leaves Tidal if the new device does not support it.
     */
    @Override
    public void DeviceConnected(SMUPnPDevice device) {
        super.DeviceConnected(device);

        if (mQueueFragment != null) {
            mQueueFragment.onDeviceConnected();
        }

        if (mNowPlayingFragment != null) {
            mNowPlayingFragment.onDeviceConnected();
        }


        // A null device skips the check and keeps the activity open.
        if (device != null && !device.isTidalSupported()) {
            finish();
        }
    }

    /**
     * The queue fragment is only notified, while the now-playing fragment also receives the
     * disconnected device.
     */
    @Override
    public void DeviceDisconnected(SMUPnPDevice device) {
        super.DeviceDisconnected(device);
        if (mQueueFragment != null) {
            mQueueFragment.onDeviceDisconnected();
        }

        if (mNowPlayingFragment != null) {
            mNowPlayingFragment.onDeviceDisconnected(device);
        }
    }

    /**
     * The now-playing fragment registers its playback-state handler only after super has handled
     * the service connection.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);

        if (mNowPlayingFragment != null) {
            mNowPlayingFragment.registerPlaybackStateHandler();
        }
    }

    /**
     * Only the no-argument serverRemoved reacts to server changes; the other three callbacks do
     * nothing here.
     */
    @Override
    public void serverAdded() {

    }

    @Override
    public void serverAdded(SMUPnPServer server) {

    }

    @Override
    public void serverRemoved(SMUPnPServer server) {

    }

    /**
     * A server removal reported while resumed pops the top entry and finishes the activity through
     * exitFromTidal.
     */
    @Override
    public void serverRemoved() {
        exitFromTidal();
    }

    /**
     * Shared by the disable broadcast and serverRemoved: pops the top back-stack entry, clears the
     * title and finishes this activity, which getActivity returns.
     */
    private void exitFromTidal() {
        mFragmentManager.popBackStackImmediate(null, 0);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle("");
        if (getActivity() instanceof TidalActivity)
            ((TidalActivity) getActivity()).finish();
    }
}
