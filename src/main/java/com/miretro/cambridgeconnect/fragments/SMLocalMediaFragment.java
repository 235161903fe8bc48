/*
 * Lists the phone's MediaStore audio library in a grid or list and turns the chosen tracks,
 * albums, artists and genres into DIDLItem lists queued on the current UPnP renderer. Taps go
 * through onItemClick and long presses through onContextItemSelected. Each one either opens a new
 * instance of this fragment with a Limiter that narrows the adapter's query, or builds track items
 * whose resUri points at an HTTP server on this phone. That server's address and port are read
 * from the default SharedPreferences, and mBoundService is asked to start it when they are
 * missing. Files outside the public Music folder are served by registering their folder under a
 * numbered "/musicN/" prefix, recorded in the static localAudioPaths map that all instances share.
 * Artist and genre actions collect their tracks on async tasks and queue them from the task
 * callbacks, while album and single-track actions build their lists on the calling thread.
 */
package com.miretro.cambridgeconnect.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.XML.DIDLItem;
import com.miretro.cambridgeconnect.activities.MainControllerActivity;
import com.miretro.cambridgeconnect.interfaces.PrepareLocalMediaItemsListener;
import com.miretro.cambridgeconnect.interfaces.QueueTaskListener;
import com.miretro.cambridgeconnect.objects.GetLocalMediaArtistTracksAsyncTask;
import com.miretro.cambridgeconnect.objects.GetLocalMediaGenreTracksAsyncTask;
import com.miretro.cambridgeconnect.objects.QueueItems;
import com.miretro.cambridgeconnect.objects.QueueUtils;
import com.miretro.cambridgeconnect.objects.WriteAlbumArtToFileAsyncTask;
import com.miretro.cambridgeconnect.vanilla.Limiter;
import com.miretro.cambridgeconnect.vanilla.MediaAdapter;
import com.velrevo.platinum.ActionUpdateListener;
import com.velrevo.platinum.SMUPnPDevice;
import com.velrevo.platinum.UPnP;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class SMLocalMediaFragment extends SMBaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Maps a served prefix such as "/music0/" to the absolute folder it exposes, stored with a
     * trailing slash. The map is static, so a folder registered while one fragment is showing is
     * reused by later fragments instead of being registered again. Lookups scan the values one by
     * one, because the folder path is the search key and the prefix is the result.
     */
    private static volatile HashMap<String,String> localAudioPaths = new HashMap<>();
    /**
     * Supplies the N in "/musicN/". It rises only after addToAudioServer reports success, so a
     * failed registration leaves the number free for the next attempt. With no folders registered
     * yet, the first outside folder becomes "/music0/".
     */
    private static int localAudioPathsAddedCount = 0;
    /**
     * Tag passed to Picasso's pauseTag and resumeTag in the scroll listener. Pausing and resuming
     * affects only image requests that carry this same tag.
     */
    private final static String picassoAdapterTag = "PICASSO_MENUADAPTER_TAG";
    /**
     * Created in onActivityCreated. Clicks and context menus both resolve rows by their position
     * in this adapter, so it must exist before either view can deliver events.
     */
    private MediaAdapter adapter;
    /**
     * The layout holds both views. Only the one chosen by the GridViewOn preference is made
     * visible, given the adapter and registered for context menus.
     */
    ListView listView = null;
    GridView gridview = null;
    /**
     * The host activity, cast in onAttach. It is passed to every QueueUtils call and captured by
     * the async task callbacks.
     */
    QueueTaskListener queueListener;

    /**
     * Comes from the "TITLE" argument and serves as the toolbar title. It stays null when the
     * fragment has no arguments.
     */
    private String mCurrentPath;

    /**
     * Comes from the "LIMITER" argument. It is null for a top-level fragment, and the adapter then
     * receives null as its limiter.
     */
    private Limiter mPendingLimiter;

    /** The columns we want to display to start with */
    private String[] trackColumns = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.ARTIST_KEY };


    // Listener for list movements
    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        // Picasso fetches for the tagged rows are paused during a fling and resumed when the list
        // is idle or following the finger, so images are not loaded for rows that only fly past.
        // The default case shares the pause branch, so any other scroll state also pauses.
        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            final Picasso p = Picasso.with(getActivity());
            switch(scrollState) {
                // Keep fetching images while idle or following the finger
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    p.resumeTag(picassoAdapterTag);
                    break;
                // Stop fetching images while flinging
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                default:
                    p.pauseTag(picassoAdapterTag);
                    break;
            }
        }

        @Override
        public void onScroll(final AbsListView publicView,
                             final int arg1,
                             final int arg2,
                             final int arg3) {
            // Not used
        }
    };

    /**
     * Returns the "TITLE" argument captured in onCreate, which may be null.
     */
    @Override
    protected String getToolBarTitle() {
        return mCurrentPath;
    }

    /**
     * The host must implement QueueTaskListener. A failed cast is rethrown with a message naming
     * the context, so attaching to any other activity fails at attach time instead of at the first
     * queue call.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.queueListener = (QueueTaskListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement QueueTaskListener");
        }
    }

    /**
     * Only the title is read here, and only when arguments exist. The remaining arguments are read
     * in onActivityCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCurrentPath = getArguments().getString("TITLE");
        }
    }

    /**
     * Both the list and the grid are looked up here and kept for onActivityCreated, which picks
     * one of them once the preference is known.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.music_container_fragment, container, false);

        listView = (ListView) rootView.findViewById(R.id.music_container_listview);
        gridview = (GridView) rootView.findViewById(R.id.music_container_gridview);

        return rootView;
    }

    /**
     * Builds the adapter from CONTAINER_TYPE and the limiter, attaches it to the view chosen by
     * the preference, then runs the first query. The adapter must exist before setAdapter is
     * called, and the query is committed last so that the attached view is filled.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // Arguments are required here, unlike in onCreate. A bundle without CONTAINER_TYPE gives
        // 0, Bundle's default for a missing int.
        Bundle b = getArguments();
        int containerType = b.getInt("CONTAINER_TYPE");

        // The stored limiter is replaced only when the bundle carries one; otherwise the field
        // keeps its current value.
        Limiter limiter=(Limiter)b.getSerializable("LIMITER");
        if (limiter != null) {
            mPendingLimiter=limiter;
        }

        adapter = new MediaAdapter((MainControllerActivity)getActivity(), containerType, mPendingLimiter);

        SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // GridViewOn defaults to true, so the grid is shown unless the preference has been set to
        // false.
        if (sharedSettings.getBoolean("GridViewOn", true) == true) {
            isGrid = true;
            gridview.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
            gridview.setAdapter(adapter);
            gridview.setOnItemClickListener(this);
            // The grid shows its fast-scroll thumb only while it is being scrolled, whereas the
            // list keeps its thumb visible at all times. Fast scrolling is enabled on both.
            gridview.setFastScrollAlwaysVisible(false);
            gridview.setFastScrollEnabled(true);
            gridview.setOnScrollListener(mScrollListener);
            // Only the visible view is registered. onCreateContextMenu and onContextItemSelected
            // depend on the AdapterContextMenuInfo that this registration supplies.
            registerForContextMenu(gridview);
        } else {
            isGrid = false;
            gridview.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setFastScrollAlwaysVisible(true);
            listView.setFastScrollEnabled(true);
            listView.setOnScrollListener(mScrollListener);
            registerForContextMenu(listView);
        }

        // The query runs after the adapter has been attached, so its results go straight into the
        // visible view.
        adapter.commitQuery(adapter.query());
    }

    /**
     * Stores the current grid flag under "GRID_STATE" next to the base state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("GRID_STATE", isGrid);
    }

    /**
     * Re-reads GridViewOn on every resume, so a change made elsewhere reaches the adapter's
     * display type when the user returns. The visibility of the two views is set only in
     * onActivityCreated.
     */
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (settings.getBoolean("GridViewOn", true) == true) {
            isGrid = true;
            adapter.changeDisplayType(true);
        } else {
            isGrid = false;
            adapter.changeDisplayType(false);
        }
    }

    /**
     * Dispatches on the row's upnp_class. For a track, the renderer's queue length is requested
     * first. An empty queue plays the track at once; otherwise the context menu opens so the user
     * can choose where it goes. Albums open the album screen. An artist with exactly one album
     * opens that album, and any other artist, a genre or an unlisted class pushes a new instance
     * of this fragment with a limiter and a container type of 1, 7 or 2 respectively. Several
     * container classes are ignored on tap.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        final DIDLItem selectedItem = adapter.getItem(position);

        // Positions the adapter cannot resolve are ignored.
        if ( selectedItem == null) {
            return;
        }

        switch(selectedItem.upnp_class) {
            case UPNP_CLASS_MUSIC_TRACK:
                // Without the UPnP service an error is shown and nothing is queued.
                final UPnP upnp = SMApplication.getInstance().getUPnP();
                if (upnp == null) {
                    SMApplication.getInstance().showError(getActivity(), getResources().getString(R.string.no_cambridge_connect_upnp_service));
                    return;
                }

                final SMUPnPDevice currentDevice = upnp.getCurrentDevice();

                // With no renderer selected, the activity shows its no-connection dialog instead
                // of sending anything.
                if (currentDevice==null) {
                    ((MainControllerActivity) getActivity()).displayNoConnectionToDeviceDialog();
                } else {
                    // Get the Playqueu length.  If not 0, then display the context menu
                    upnp.sendActionWithArgsOnDevice("GetPlaylistLength", null, currentDevice.udn);
                    // The listener receives every action result from upnp, so it filters on
                    // actionName. It removes itself when the GetPlaylistLength reply arrives;
                    // results for other actions leave it registered.
                    upnp.addActionResultListener(new ActionUpdateListener()
                    {
                        public void actionResult(HashMap<String, String> result) {
                            if (result.get("actionName").equals("GetPlaylistLength")) {
                                upnp.removeActionResultListener(this);

                                // A reply without PlaylistLength ends here, with the listener
                                // already removed.
                                String playlistLength=result.get(("PlaylistLength"));
                                if (playlistLength==null) {
                                    return;
                                }

                                // Only an empty queue plays the track immediately. Example: a
                                // reply of "0" queues and plays the track, while "3" opens the
                                // menu instead.
                                if ( Integer.parseInt(playlistLength) == 0) {
                                    // Add item to queue.  Have to complete the DIDLItem meta data first
                                    // as DIDLItem is incomplete at this point after a click
                                    final DIDLItem track=completeTrackDIDLInfo(selectedItem);
                                    // null from completeTrackDIDLInfo means the local server could
                                    // not be started, the file path could not be read, or its
                                    // folder could not be registered.
                                    if (track == null) {
                                        Toast.makeText(getActivity(),getResources().getString(R.string.file_access_location_error), Toast.LENGTH_SHORT).show();
                                    } else {
                                        ArrayList<DIDLItem> tracksList = new ArrayList<>();
                                        tracksList.add(track);

                                        // 100 is the play option this file uses for play now, as
                                        // in track_play_now and album_play_now, and 101 is used
                                        // for play next.
                                        QueueItems tracks = new QueueItems(tracksList);

                                        // Ask for queue addition and play now
                                        QueueUtils.addToQueuewithPlayOptions(currentDevice, tracks, 100, upnp, queueListener);
                                    }
                                } else {
                                    // Sets the inherited displayContextMenu flag before the menu
                                    // is opened programmatically.
                                    displayContextMenu=true;
                                    // showContextMenu on an item view of a registered AbsListView
                                    // opens the same menu that a long press would, including the
                                    // AdapterContextMenuInfo for this position.
                                    view.showContextMenu();
                                }
                            }
                        }
                    });

                }
                break;

            // IOException from displayAlbumFragment is only printed, so a failed open leaves the
            // current screen in place.
            case UPNP_CLASS_CONTAINER_ALBUM: {
                try {
                    displayAlbumFragment(selectedItem);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
            // Taps on these classes do nothing.
            case UPNP_CLASS_MUSIC_ALBUM:
            case UPNP_CLASS_UNCLASSIFIED:
            case UPNP_CLASS_CONTAINER_STORAGE_FOLDER:
            case UPNP_CLASS_CONTAINER: {
                break;
            }
            case UPNP_CLASS_CONTAINER_PERSON:{

                // An artist with a single album skips the album list and opens that album
                // directly.
                if (selectedItem.numberOfAlbums.intValue()==1) {

                    // Only one album found so might as well display album
                    DIDLItem album= getArtistAlbum(selectedItem.artist);
                    // getArtistAlbum matches the artist name exactly and uses the first matching
                    // row. null means no audio row carries that artist name.
                    if (album == null) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.file_access_location_error), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    try {
                        displayAlbumFragment(album);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                } else {

                    // The artist's id string must be numeric, or parseInt throws. It feeds
                    // buildLimiter for a container type 1 listing.
                    int artistId = Integer.parseInt(selectedItem.id);
                    Limiter limiter = adapter.buildLimiter(artistId);
                    SMLocalMediaFragment newFragment = new SMLocalMediaFragment();
                    Bundle b = new Bundle();

                    b.putInt("CONTAINER_TYPE", 1);
                    b.putSerializable("LIMITER", limiter);

                    newFragment.setArguments(b);

                    itemSelected(newFragment);
                    break;
                }
            }
            case UPNP_CLASS_CONTAINER_GENRE:{

                // Genres and the default case build the limiter from the row id the AdapterView
                // passes in, not from the item's id field.
                Limiter limiter = adapter.buildLimiter(id);
                SMLocalMediaFragment newFragment = new SMLocalMediaFragment();
                Bundle b = new Bundle();

                // Container type 7 is used for genre listings, and the same value is stored under
                // GENRE_ID.
                b.putInt("CONTAINER_TYPE", 7);
                b.putSerializable("LIMITER", limiter);
                b.putInt("GENRE_ID", 7);

                newFragment.setArguments(b);

                itemSelected(newFragment);
                break;
            }

            default: {

                // Every other class opens a container type 2 listing narrowed by the row id.
                Limiter limiter = adapter.buildLimiter(id);
                SMLocalMediaFragment newFragment = new SMLocalMediaFragment();
                Bundle b = new Bundle();

                b.putInt("CONTAINER_TYPE", 2);
                b.putSerializable("LIMITER", limiter);

                newFragment.setArguments(b);

                itemSelected(newFragment);
                break;
            }
        }
    }

    /**
     * Completes a track item whose id is a MediaStore audio _ID. It queries that single row and
     * sets title, artist, album, resUri, duration, disc and track numbers, and album art on the
     * object passed in, then returns that same object. It returns null when the server cannot be
     * started, the DATA path cannot be read, or an outside folder cannot be registered. If no row
     * matches the id, the track comes back unchanged.
     */
    DIDLItem completeTrackDIDLInfo( DIDLItem track ) {

        SharedPreferences  sharedSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The server's address and port live in the default preferences. Both must be present, or
        // the server is started and the values are read again.
        String sPort=sharedSettings.getString("ServerPortNumber", null);
        String sIPAddress=sharedSettings.getString("ServerIPAddress",null);

        // Without a bound service the server cannot be started, so the track cannot be given a
        // URL.
        if (sPort==null || sIPAddress==null) {
            // No local server running, quit
            if (mBoundService==null) {
                return null;
            }
            // Start the local server, quit if no ip address or server
            if (mBoundService.startLocalServer() == false) {
                return null;
            }
            sPort=sharedSettings.getString("ServerPortNumber", null);
            sIPAddress=sharedSettings.getString("ServerIPAddress",null);
        }

        // This local projection shadows the field and adds ALBUM_ID, which the album-art step
        // below needs.
        String[] trackColumns = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.ARTIST_KEY};

        String[] args = new String[1];
        args[0] = track.id;

        // Selects by _ID with a bound argument, so at most the one row for this track is used.
        Cursor cursorTracks = getActivity().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                trackColumns,
                MediaStore.Audio.Media._ID + "=?",
                args,
                null
        );

        if (cursorTracks != null) {
            if (cursorTracks.moveToFirst()) {

                // MediaStore.Audio.Media.TITLE
                if (cursorTracks.getColumnIndex(MediaStore.Audio.Media.TITLE) != -1) {
                    track.title = cursorTracks.getString(cursorTracks.getColumnIndex(MediaStore.Audio.Media.TITLE));
                }

                // MediaStore.Audio.Media.ARTIST
                if (cursorTracks.getColumnIndex(MediaStore.Audio.Media.ARTIST) != -1) {
                    track.artist = cursorTracks.getString(cursorTracks.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                }

                // MediaStore.Audio.Media.ALBUM
                if (cursorTracks.getColumnIndex(MediaStore.Audio.Media.ALBUM) != -1) {
                    track.album = cursorTracks.getString(cursorTracks.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                }

                // MediaStore.Audio.Media.DATA
                if (cursorTracks.getColumnIndex(MediaStore.Audio.Media.DATA) != -1) {
                    String songLocationPath=null;
                    try {
                        songLocationPath = cursorTracks.getString(cursorTracks.getColumnIndex(MediaStore.Audio.Media.DATA));
                    } catch (Exception e) {
                        return null;
                    }
                    if (songLocationPath == null) {
                        // Unable to access file, returning null so the caller can handle this
                        return null;
                    }

                    // The trailing slash is added so the replace leaves a relative path with no
                    // leading '/'. A path outside the Music folder is served from its own root,
                    // registered on first use as in getAlbumTracks.
                    String basePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString() + "/";

                    // A null trackLocation marks the path as not yet resolved; the outside-folder
                    // branch relies on this to decide whether to register a new prefix.
                    String trackLocation=null;
                    String musicIdentifier="/music/";
                    // The match uses contains, not startsWith. Example: with a basePath of
                    // "/sdcard/Music/", "/sdcard/Music/Band/Song 1.mp3" becomes "Band/Song 1.mp3"
                    // under "/music/".
                    if (songLocationPath.contains(basePath)) {
                        trackLocation= songLocationPath.replace(basePath, "");
                    } else {
                        // The folder is everything up to and including the last '/'. For example,
                        // "/sdcard/Download/a.mp3" gives "/sdcard/Download/".
                        String sampleAlbumPath=songLocationPath.substring(0,songLocationPath.lastIndexOf("/"))+"/";
                        // The first registered prefix whose folder equals this one exactly wins.
                        // Its key becomes the URL prefix and the file name becomes the relative
                        // path.
                        for (Map.Entry<String, String> pair : localAudioPaths.entrySet()) {
                            if (pair.getValue().contentEquals(sampleAlbumPath)) {
                                trackLocation=songLocationPath.replace(sampleAlbumPath,"");
                                musicIdentifier=pair.getKey();
                                break;
                            }
                        }
                        // The folder is not served yet, so it is registered under the next
                        // numbered prefix. This needs the bound service.
                        if (trackLocation==null) {
                            if (mBoundService==null) {
                                return null;
                            }
                            // For example, with two folders already added the count is 2 and the
                            // new prefix is "/music2/".
                            musicIdentifier="/music"+localAudioPathsAddedCount+"/";
                            // The counter and the map change only on success. On failure the
                            // method returns null and the next attempt reuses the same number.
                            if (mBoundService.addToAudioServer(sampleAlbumPath, musicIdentifier) == true) {
                                localAudioPathsAddedCount+=1;
                                localAudioPaths.put(musicIdentifier, sampleAlbumPath);
                                trackLocation=songLocationPath.replace(sampleAlbumPath,"");
                            } else {
                                return null;
                            }
                        }
                    }
                    // Create resUri
                    try {
                        track.resUri = "http://"+sIPAddress + ":" + sPort + musicIdentifier + URLEncoder.encode(trackLocation, "UTF-8").replace("+", "%20");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                // MediaStore.Audio.Media.DURATION
                if (cursorTracks.getColumnIndex(MediaStore.Audio.Media.DURATION) != -1) {

                    String durationStr=cursorTracks.getString(cursorTracks.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    // As in the list builders, a missing or non-numeric DURATION gives 0.
                    int duration=0;
                    try {
                        duration=Integer.parseInt(durationStr);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // Example: a DURATION of 185000 ms gives "00:03:05".
                    track.duration=formatMillisecondsToDisplayTime(duration);
                }

                // MediaStore.Audio.Media.TRACK
                if (cursorTracks.getColumnIndex(MediaStore.Audio.Media.TRACK) != -1) {
                    // An unparsable TRACK value leaves 0, which yields disc 0 and track 0.
                    int trackNumber = 0;
                    try {
                        trackNumber = Integer.parseInt(cursorTracks.getString(cursorTracks.getColumnIndex(MediaStore.Audio.Media.TRACK)));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // MediaStore's TRACK number is split as disc times 1000 plus track. Example:
                    // 2005 gives disc 2 and track 5, while 7 gives disc 0 and track 7.
                    track.discNumber = trackNumber/1000;
                    track.originalTrackNumber = trackNumber -(track.discNumber*1000);
                }

                // ALBUM_ID is present because of the local projection. lookupAlbumArtwork can
                // return null, which is stored as it is; only an exception becomes an empty
                // string.
                if (cursorTracks.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID) != -1) {

                    // Need to use the albumID to get the local_path which then has to be processed to make available
                    // to the local connect server running on this device

                    String albumID=cursorTracks.getString(cursorTracks.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

                    // This could fail, fall back to an empty artwork URI
                    try {
                        track.albumArtURI = lookupAlbumArtwork(albumID);
                    } catch (Exception e) {
                        track.albumArtURI="";
                    }
                }
            }
        }

        // The cursor is closed whether or not a row matched.
        if (cursorTracks != null) {
            cursorTracks.close();
        }

        // This is the same instance that was passed in, now filled in, so the caller's item is
        // changed as well.
        return track;
    }


    /*---------------
     Context Menu
    ---------------*/
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Inflates one menu per upnp_class: track, album, genre or artist. Other classes add no
        // items. The row comes from the position in the adapter that was registered for context
        // menus.
        super.onCreateContextMenu(menu, v, menuInfo);

        // The cast holds because only the adapter-backed list or grid is registered for context
        // menus.
        AdapterView.AdapterContextMenuInfo ainfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

        DIDLItem didl = (DIDLItem) adapter.getItem(ainfo.position);

        if (didl.upnp_class == DIDLItem.UPnPClass.UPNP_CLASS_MUSIC_TRACK ) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.track_menu_context, menu);
        }
        if (didl.upnp_class == DIDLItem.UPnPClass.UPNP_CLASS_CONTAINER_ALBUM) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.album_menu_context, menu);
        }
        if (didl.upnp_class == DIDLItem.UPnPClass.UPNP_CLASS_CONTAINER_GENRE) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.genre_menu_context, menu);
        }
        if (didl.upnp_class == DIDLItem.UPnPClass.UPNP_CLASS_CONTAINER_PERSON) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.artist_menu_context, menu);
        }
    }

    /**
     * The UPnP service and current renderer are checked before the menu id is looked at, so the
     * method returns false when either is missing. In that case the choice is not passed to the
     * superclass. Track choices complete the row through completeTrackDIDLInfo, and album choices
     * refresh the album art and then build the tracks synchronously. Artist and genre choices hand
     * off to async helpers and return true before any track is queued. Returning false also marks
     * missing track data, after a toast has been shown.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        UPnP upnp = SMApplication.getInstance().getUPnP();
        if (upnp == null)
        {
            SMApplication.getInstance().showError(getActivity(), getResources().getString(R.string.no_cambridge_connect_upnp_service));
            return false;
        }
        final SMUPnPDevice currentDevice = upnp.getCurrentDevice();
        if (currentDevice==null) {
            ((MainControllerActivity) getActivity()).displayNoConnectionToDeviceDialog();
            return false;
        }

        // Get the menu items details from the Adapter data
        DIDLItem selected = (DIDLItem) adapter.getItem(info.position);

        // Play options follow the file-wide convention: 100 plays now and 101 plays next. The
        // add-to-end and replace choices use their own QueueUtils calls.
        switch (item.getItemId()) {

            // TRACK MENU OPTIONS
            // ------------------

            case R.id.track_play_next:
                // Each track choice repeats the completion step because a tapped row carries only
                // a partial DIDLItem.
                DIDLItem completedTrack1 = completeTrackDIDLInfo(selected);
                if (completedTrack1 == null) {
                    Toast.makeText(getActivity(),getResources().getString(R.string.file_access_location_error), Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    ArrayList<DIDLItem> tracksList1 = new ArrayList<>();
                    tracksList1.add(completedTrack1);
                    QueueItems tracks1 = new QueueItems(tracksList1);
                    QueueUtils.addToQueuewithPlayOptions(currentDevice, tracks1, 101, upnp, queueListener);
                }
                return true;

            case R.id.track_add_to_end:
                DIDLItem completedTrack2 = completeTrackDIDLInfo(selected);
                if (completedTrack2 == null) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.file_access_location_error), Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    ArrayList<DIDLItem> tracksList2 = new ArrayList<>();
                    tracksList2.add(completedTrack2);
                    QueueItems tracks2 = new QueueItems(tracksList2);
                    QueueUtils.addToEndOfQueue(currentDevice, tracks2, upnp, queueListener);
                }
                return true;

            case R.id.track_play_now:
                DIDLItem completedTrack3 = completeTrackDIDLInfo(selected);
                if (completedTrack3 == null) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.file_access_location_error), Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    ArrayList<DIDLItem> tracksList3 = new ArrayList<>();
                    tracksList3.add(completedTrack3);
                    QueueItems tracks3 = new QueueItems(tracksList3);
                    QueueUtils.addToQueuewithPlayOptions(currentDevice, tracks3, 100, upnp, queueListener);
                }
                return true;

            // ARTIST MENU OPTIONS
            // -------------------

            // Add tracks to end of queue
            case R.id.artist_add_to_end:
                addArtistTracksToEndOfQueue(selected,currentDevice);
                return true;

            // Add tracks to the playqueue and play
            case R.id.artist_play_now:
                // Play now passes the ARTIST_ID column explicitly, which lets one helper serve any
                // id column; the other artist helpers fix that column themselves.
                addTracksToQueueAndPlayNow(selected, MediaStore.Audio.Media.ARTIST_ID,currentDevice);
                return true;

            // Add tracks to the playqueue and play next
            case R.id.artist_play_next:
                addArtistTracksToQueueAndPlayNext(selected,currentDevice);
                return true;


            // ALBUM MENU OPTIONS
            // ------------------

            // Add album tracks to the end of the play queue
            case R.id.album_add_to_end:
                // populateAlbumArt sets the selected album's own art URL; only the tracks built
                // next are queued.
                populateAlbumArt(selected);
                // null covers three cases: the server could not be started or no bound service is
                // present, the album has no rows, or any one track's path could not be read or
                // served.
                ArrayList<DIDLItem> tracklist=getAlbumTracks(selected);
                if (tracklist==null) {
                    Toast.makeText(getActivity(),getResources().getString(R.string.file_access_location_error), Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    QueueUtils.addToEndOfQueue(currentDevice, new QueueItems(tracklist), upnp, queueListener);
                }
                return true;

            case R.id.album_play_next:
                populateAlbumArt(selected);

                ArrayList<DIDLItem> albumTracks=getAlbumTracks(selected);
                if (albumTracks==null) {
                    Toast.makeText(getActivity(),getResources().getString(R.string.file_access_location_error), Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    QueueUtils.addToQueuewithPlayOptions(currentDevice, new QueueItems(albumTracks), 101, upnp, queueListener);
                }
                return true;

            case R.id.album_play_now:
                populateAlbumArt(selected);
                ArrayList<DIDLItem> albumTracks2=getAlbumTracks(selected);
                if (albumTracks2==null) {
                    Toast.makeText(getActivity(),getResources().getString(R.string.file_access_location_error), Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    QueueUtils.addToQueuewithPlayOptions(currentDevice, new QueueItems(albumTracks2), 100, upnp, queueListener);
                }
                return true;

            // GENRE MENU
            case R.id.genre_play_now:
                addGenreTracksToQueueAndPlayNow(selected,currentDevice);
                return true;

            case R.id.genre_play_next:
                addGenreTracksToQueueAndPlayNext(selected,currentDevice);
                return true;

            case R.id.genre_add_to_end:
                addGenreTracksToEndOfQueue(selected,currentDevice);
                return true;

            // The genre and artist replace choices gather their tracks asynchronously and replace
            // the queue from the task callback.
            case R.id.replace_queue_with_genre:
                replaceQueueWithGenreTracks(selected, currentDevice);
                return true;

            case R.id.replace_queue_with_artist:
                replaceQueueWithTracks(selected, currentDevice);
                return true;

            case R.id.album_replace_queue:
                populateAlbumArt(selected);
                ArrayList<DIDLItem> albumTracks3=getAlbumTracks(selected);
                if (albumTracks3==null) {
                    Toast.makeText(getActivity(),getResources().getString(R.string.file_access_location_error), Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    // Replacing the queue also needs the activity, which is read at the time of
                    // the call.
                    QueueUtils.replaceQueueWithItems(currentDevice, new QueueItems(albumTracks3), upnp, queueListener,getActivity());
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Returns an album container built from the first audio row whose ARTIST equals the given name
     * exactly, or null when there is none. Only that first row's album is used, so the result
     * stands for the artist's catalogue only when the artist has a single album, which is how
     * onItemClick calls it.
     */
    DIDLItem getArtistAlbum(String artist) {

        String[] mProjection = {
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM
        };

        String[] selectionArgs = new String[1];
        selectionArgs[0]=artist;

        Cursor cursor = this.getActivity().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                mProjection,
                MediaStore.Audio.Media.ARTIST + "=?",
                selectionArgs,
                null
        );

        // The cursor is closed on both the found and the not-found paths before returning.
        if( cursor != null && cursor.moveToFirst() ) {

            DIDLItem didl;
            didl = new DIDLItem();

            didl.upnp_class = DIDLItem.UPnPClass.UPNP_CLASS_CONTAINER_ALBUM;

            // MediaStore.Audio.Media.ALBUM_ID
            if (cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID) != -1) {
                didl.id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            }

            // MediaStore.Audio.Media.Album
            if (cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM) != -1) {
                didl.album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            }

            // MediaStore.Audio.Albums.ALBUM_ART
            if (cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART) != -1) {
                didl.albumArtURI = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
            }

            // MediaStore.Audio.Media.ARTIST
            if (cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST) != -1) {
                didl.artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            }

            // This could fail, fall back to an empty artwork URI
            try {
                // Whatever the row provided, albumArtURI is finally set from lookupAlbumArtwork
                // using the album id. Any exception in that lookup gives an empty string.
                didl.albumArtURI = lookupAlbumArtwork(didl.id);
            } catch (Exception e) {
                didl.albumArtURI="";
            }

            if (cursor != null) {
                cursor.close();
            }

            return didl;
        }

        if (cursor != null) {
            cursor.close();
        }

        return null;
    }

    String createAlbumArt( String albumId) {

        SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sPort=sharedSettings.getString("ServerPortNumber", null);
        String sIPAddress=sharedSettings.getString("ServerIPAddress",null);

        if (sPort==null || sIPAddress==null) {
            // No local server running, quit
            if (mBoundService==null) {
                return null;
            }
            // Start the local server, quit if no ip address or server
            if (mBoundService.startLocalServer() == false) {
                return null;
            }
            sPort=sharedSettings.getString("ServerPortNumber", null);
            sIPAddress=sharedSettings.getString("ServerIPAddress",null);
        }

        Uri sArtworkUri = Uri.parse("content://media/external/audio/media/"+albumId+"/albumart");

        new WriteAlbumArtToFileAsyncTask(getActivity(), sArtworkUri,albumId,sIPAddress,sPort).execute();
        return "http://"+sIPAddress + ":" + sPort + "/cache/"+albumId+".png";
    }

    /**
     * Synchronously looks up the album's ALBUM_ART file through the Albums table, decodes it, and
     * rewrites it as "<id>.png" in the external cache dir. It then returns that file's server URL.
     * It returns null when no album row or art path exists, or when the server cannot be started.
     * Opening the output file, or a path that BitmapFactory cannot decode, ends in an exception;
     * both callers catch it and store an empty URI.
     */
    String lookupAlbumArtwork(String songAlbumID) throws Exception {
        String songAlbumArtPath=null;
        String artworkUrl=null;
        String[] projection = new String[] {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM_ART
        };

        String SEL = MediaStore.Audio.Albums._ID + "=?";
        String[] selArgs = {songAlbumID};

        Cursor cur = getActivity().getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, SEL, selArgs, null);
        if (cur != null) {
            if (cur.moveToFirst()) {

                if (cur.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART) != -1) {
                    songAlbumArtPath = cur.getString(cur.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                    if (songAlbumArtPath != null) {
                        SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        String sPort = sharedSettings.getString("ServerPortNumber", null);
                        String sIPAddress = sharedSettings.getString("ServerIPAddress", null);

                        if (sPort == null || sIPAddress == null) {
                            // No local server running, quit
                            if (mBoundService == null) {
                                return null;
                            }
                            // Start the local server, quit if no ip address or server
                            if (mBoundService.startLocalServer() == false) {
                                return null;
                            }
                            sPort = sharedSettings.getString("ServerPortNumber", null);
                            sIPAddress = sharedSettings.getString("ServerIPAddress", null);
                        }

                        // Copy the image into the cache/ folder so it can be accessed using the Local Connect Server
                        File fileWithinMyDir = null;
                        // The file name uses the album id, so it matches the "/cache/<id>.png" URL
                        // built below, and writing the same album twice overwrites the file.
                        fileWithinMyDir = new File(this.getActivity().getExternalCacheDir(), songAlbumID + ".png");

                        OutputStream outStream = new FileOutputStream(fileWithinMyDir);

                        Bitmap inBitmap;

                        inBitmap = BitmapFactory.decodeFile(songAlbumArtPath);
                        // PNG is lossless, so Android ignores the quality value of 90 for this
                        // format.
                        inBitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
                        outStream.flush();
                        outStream.close();

                        // The URL is set only after the PNG has been written, so any earlier
                        // failure leaves it null.
                        artworkUrl = "http://"+sIPAddress + ":" + sPort + "/cache/"+songAlbumID+".png";
                    }
                }
            }
        }

        // The cursor is closed on every path that reaches this point, including when no row
        // matched.
        if (cur != null) {
            cur.close();
        }

        return artworkUrl;
    }

    /**
     * Overwrites the album's art URI with the createAlbumArt URL, or with null when the server is
     * unavailable.
     */
    void populateAlbumArt( DIDLItem album) {
        String albumArt=createAlbumArt(album.id);
        album.albumArtURI=albumArt;
    }

    /**
     * Builds one playable DIDLItem for each audio row of the album, ordered by the TRACK column.
     * It returns null when the server cannot be started, no bound service is present, the album
     * has no rows, or any single row's path cannot be read or its folder registered. A single bad
     * track therefore drops the whole album.
     */
    ArrayList<DIDLItem> getAlbumTracks(DIDLItem album) {

        // The album id must be numeric, or parseLong throws. Converting it to a long and back also
        // normalizes it, so "007" is queried as "7".
        long albumID=Long.parseLong(album.id);

        SharedPreferences  sharedSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sPort=sharedSettings.getString("ServerPortNumber", null);
        String sIPAddress=sharedSettings.getString("ServerIPAddress",null);

        if (sPort==null || sIPAddress==null) {

            // No local server running, quit
            if (mBoundService==null) {
                return null;
            }

            // Start the local server, quit if no ip address or server
            if (mBoundService.startLocalServer() == false) {
                return null;
            }
            sPort=sharedSettings.getString("ServerPortNumber", null);
            sIPAddress=sharedSettings.getString("ServerIPAddress",null);
        } else if (mBoundService==null) {
            // The bound service is needed to serve tracks outside the music folder
            return null;
        }

        String[] albumSelectionArgs = {Long.toString(albumID)};
        // TRACK holds disc times 1000 plus track, so sorting by it groups discs: 1 to 12 on disc 0
        // come before 1001 on disc 1.
        Cursor cursorAlbum = getActivity().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                trackColumns,
                MediaStore.Audio.Media.ALBUM_ID + "=?",
                albumSelectionArgs,
                MediaStore.Audio.Media.TRACK
        );

        // The whole result cursor is written to the debug log on every call.
        Log.d("MediaAdpater", DatabaseUtils.dumpCursorToString(cursorAlbum));

        ArrayList<DIDLItem> tracks=new ArrayList<>();

        if (cursorAlbum != null) {

            if (cursorAlbum.moveToFirst()) {

                do {
                    DIDLItem track = new DIDLItem();

                    // MediaStore.Audio.Media.TITLE
                    if (cursorAlbum.getColumnIndex(MediaStore.Audio.Media.TITLE) != -1) {
                        track.title = cursorAlbum.getString(cursorAlbum.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    }

                    // MediaStore.Audio.Media.ARTIST
                    if (cursorAlbum.getColumnIndex(MediaStore.Audio.Media.ARTIST) != -1) {
                        track.artist = cursorAlbum.getString(cursorAlbum.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    }

                    // MediaStore.Audio.Media.ALBUM
                    if (cursorAlbum.getColumnIndex(MediaStore.Audio.Media.ALBUM) != -1) {
                        track.album = cursorAlbum.getString(cursorAlbum.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    }

                    // MediaStore.Audio.Media.DATA
                    if (cursorAlbum.getColumnIndex(MediaStore.Audio.Media.DATA) != -1) {

                        String songLocationPath=null;
                        try {
                            songLocationPath = cursorAlbum.getString(cursorAlbum.getColumnIndex(MediaStore.Audio.Media.DATA));
                        } catch (Exception e) {
                            return null;
                        }

                        if (songLocationPath == null) {
                            // Unable to access file, returning null so the caller can handle this
                            return null;
                        }

                        // This basePath has no trailing slash, so the replace below removes
                        // basePath plus "/" to leave a relative path such as "Band/Song 1.mp3".
                        String basePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString();
                        String trackLocation=null;
                        String musicIdentifier="/music/";

                        if (songLocationPath.contains(basePath)) { // If we are local
                            trackLocation = songLocationPath.replace(basePath + "/", "");
                        } else {
                            // external to public music folder, need to add a new path to localserver

                            // Folder holding the track
                            String sampleAlbumPath=songLocationPath.substring(0,songLocationPath.lastIndexOf("/"))+"/";

                            // Look for a folder already served by the local connect server
                            Iterator<Map.Entry<String, String>> iterator = localAudioPaths.entrySet().iterator();
                            // Looks for a registered folder equal to this track's folder; a match
                            // supplies both the prefix and the file name.
                            while ((iterator.hasNext())) {
                                Map.Entry<String, String> pair= iterator.next();
                                // they are on the same folder if the strings from begining to last '/' is the same
                                if (pair.getValue().contentEquals(sampleAlbumPath) ) {
                                    trackLocation=songLocationPath.replace(sampleAlbumPath,"");
                                    musicIdentifier=pair.getKey();
                                    break;
                                }
                            }

                            // Tracks from the same folder share one prefix. The first unserved
                            // folder takes the current count, and later tracks from that folder
                            // find it through the map.
                            if (trackLocation==null) {

                                // All tracks from a folder will have to come from the same path presented as /musicx/ where x is an incremental number
                                // requires mBoundService!=null
                                musicIdentifier="/music"+localAudioPathsAddedCount+"/";

                                // The checks at the top of the method guarantee that mBoundService
                                // is present here.
                                if (mBoundService.addToAudioServer(sampleAlbumPath, musicIdentifier) == true) {

                                    Log.d("LocalAudioServer", "Added Path " + sampleAlbumPath);

                                    localAudioPathsAddedCount+=1;

                                    localAudioPaths.put(musicIdentifier, sampleAlbumPath);
                                    trackLocation=songLocationPath.replace(sampleAlbumPath,"");

                                } else {
                                    return null;
                                }
                            }
                        }

                        // Create resUri
                        try {
                            // The URL is built the same way as in completeTrackDIDLInfo: '/'
                            // becomes %2F and spaces become %20.
                            track.resUri = "http://"+sIPAddress + ":" + sPort + musicIdentifier + URLEncoder.encode(trackLocation, "UTF-8").replace("+", "%20");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    // MediaStore.Audio.Media.DURATION
                    if (cursorAlbum.getColumnIndex(MediaStore.Audio.Media.DURATION) != -1) {
                        String durationStr = cursorAlbum.getString(cursorAlbum.getColumnIndex(MediaStore.Audio.Media.DURATION));
                        Integer duration = 0;
                        try {
                            duration = Integer.parseInt(durationStr);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        // The Integer unboxes and widens to the long parameter. Example: "240000"
                        // gives "00:04:00".
                        track.duration = formatMillisecondsToDisplayTime(duration);
                    }

                    // MediaStore.Audio.Media.TRACK
                    if (cursorAlbum.getColumnIndex(MediaStore.Audio.Media.TRACK) != -1) {

                        int trackNumber = 0;
                        try {
                            trackNumber = Integer.parseInt(cursorAlbum.getString(cursorAlbum.getColumnIndex(MediaStore.Audio.Media.TRACK)));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        // Example: 1003 gives disc 1 and track 3.
                        track.discNumber = trackNumber / 1000;
                        track.originalTrackNumber = trackNumber - (track.discNumber * 1000);
                    }

                    if (cursorAlbum.getColumnIndex(MediaStore.Audio.Media._ID) != -1) {
                        // The art URL is built from this row's audio _ID, so it points at
                        // "/cache/<track id>.png", and the background task reads ".../media/<track
                        // id>/albumart".
                        track.albumArtURI = createAlbumArt(cursorAlbum.getString(cursorAlbum.getColumnIndex(MediaStore.Audio.Media._ID)));
                    }

                    // Marks the item as a playable track, so the menus and queue code treat it as
                    // one.
                    track.upnp_class = DIDLItem.UPnPClass.UPNP_CLASS_MUSIC_TRACK;

                    tracks.add(track);

                } while (cursorAlbum.moveToNext());


                if (cursorAlbum != null) {
                    cursorAlbum.close();
                }
            } else { // No tracks found, returning null to indicate this
                // An album with no rows gives null, not an empty list, so callers show their
                // file-access error.
                return null;
            }
        } else {
             return null;
        }

        return tracks;
    }

    /**
     * Generic play now: the caller names the id column, and its only caller passes ARTIST_ID.
     * After making sure the server is running, the query is handed to
     * GetLocalMediaArtistTracksAsyncTask, and the callback queues the result with option 100. The
     * method returns before anything is queued. If the server cannot be started it returns with no
     * message.
     */
    void addTracksToQueueAndPlayNow(DIDLItem artist, String IDTypeString,final SMUPnPDevice device) {

        final UPnP upnp = SMApplication.getInstance().getUPnP();
        if (upnp == null) {
            SMApplication.getInstance().showError(getActivity(), getResources().getString(R.string.no_cambridge_connect_upnp_service));
            return;
        }

        // Parsing and reformatting the id makes a non-numeric id throw here and turns an id like
        // "007" into "7".
        String artistID=String.valueOf(Long.parseLong(artist.id));

        SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sPort=sharedSettings.getString("ServerPortNumber", null);
        String sIPAddress=sharedSettings.getString("ServerIPAddress",null);

        if (sPort==null || sIPAddress==null) {
            // No local server running, quit
            if (mBoundService==null) {
                return;
            }
            // Start the local server, quit if no ip address or server
            if (mBoundService.startLocalServer() == false) {
                return;
            }
            sPort=sharedSettings.getString("ServerPortNumber", null);
            sIPAddress=sharedSettings.getString("ServerIPAddress",null);
        }

        // Add all the tracks to the artist asynchronously
        String selection=IDTypeString + "=?";
        final String[] selectionArgs = new String[1];
        selectionArgs[0] = artistID;
        // Tracks come out grouped by album, then by disc-packed track number, then by title for
        // ties.
        String sortOrder=MediaStore.Audio.Media.ALBUM_KEY+" ASC, "+MediaStore.Audio.Media.TRACK + " ASC, "+ MediaStore.Audio.Media.TITLE_KEY +" ASC";

        // Get all tracks from the ArtistID
        new GetLocalMediaArtistTracksAsyncTask(getActivity(), artistID, selection, selectionArgs, sortOrder, sIPAddress, sPort, new PrepareLocalMediaItemsListener() {

            // Runs when the task delivers its tracks and queues them for immediate play on the
            // device captured at call time.
            public void localArtistItemsAdded(ArrayList<DIDLItem> tracks) {

                QueueItems items=new QueueItems(tracks);
                // Ask for queue addition and play now
                QueueUtils.addToQueuewithPlayOptions(device,items, 100, upnp, queueListener);

            }
        }).execute();
    }

    /**
     * Same flow as play now, but the column is fixed to ARTIST_ID and the callback queues with
     * option 101 to play next.
     */
    void addArtistTracksToQueueAndPlayNext( DIDLItem artist, final SMUPnPDevice device) {

        final UPnP upnp = SMApplication.getInstance().getUPnP();
        if (upnp == null) {
            SMApplication.getInstance().showError(getActivity(), getResources().getString(R.string.no_cambridge_connect_upnp_service));
            return;
        }

        String artistID=String.valueOf(Long.parseLong(artist.id));

        SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sPort=sharedSettings.getString("ServerPortNumber", null);
        String sIPAddress=sharedSettings.getString("ServerIPAddress",null);

        if (sPort==null || sIPAddress==null) {
            // No local server running, quit
            if (mBoundService==null) {
                return;
            }
            // Start the local server, quit if no ip address or server
            if (mBoundService.startLocalServer() == false) {
                return;
            }
            sPort=sharedSettings.getString("ServerPortNumber", null);
            sIPAddress=sharedSettings.getString("ServerIPAddress",null);
        }

        // Add all the tracks to the artist asynchronously
        String selection=MediaStore.Audio.Media.ARTIST_ID + "=?";
        final String[] selectionArgs = new String[1];
        selectionArgs[0] = artistID;
        String sortOrder=MediaStore.Audio.Media.ALBUM_KEY+" ASC, "+MediaStore.Audio.Media.TRACK + " ASC, "+ MediaStore.Audio.Media.TITLE_KEY +" ASC";

        // Get all tracks from the ArtistID
        new GetLocalMediaArtistTracksAsyncTask(getActivity(), artistID, selection, selectionArgs, sortOrder, sIPAddress, sPort, new PrepareLocalMediaItemsListener() {

            public void localArtistItemsAdded(ArrayList<DIDLItem> tracks) {

                QueueItems items=new QueueItems(tracks);
                // Ask for queue addition and play next
                QueueUtils.addToQueuewithPlayOptions(device,items, 101, upnp, queueListener);

            }
        }).execute();
    }

    /**
     * Same artist query as the play-now and play-next helpers, but the callback appends the tracks
     * to the end of the queue instead of choosing a play option.
     */
    void addArtistTracksToEndOfQueue( DIDLItem artist, final SMUPnPDevice device) {

        final UPnP upnp = SMApplication.getInstance().getUPnP();
        if (upnp == null) {
            SMApplication.getInstance().showError(getActivity(), getResources().getString(R.string.no_cambridge_connect_upnp_service));
            return;
        }

        String artistID=String.valueOf(Long.parseLong(artist.id));

        SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sPort=sharedSettings.getString("ServerPortNumber", null);
        String sIPAddress=sharedSettings.getString("ServerIPAddress",null);

        if (sPort==null || sIPAddress==null) {
            // No local server running, quit
            if (mBoundService==null) {
                return;
            }
            // Start the local server, quit if no ip address or server
            if (mBoundService.startLocalServer() == false) {
                return;
            }
            sPort=sharedSettings.getString("ServerPortNumber", null);
            sIPAddress=sharedSettings.getString("ServerIPAddress",null);
        }

        // Add all the tracks to the artist asynchronously
        String selection=MediaStore.Audio.Media.ARTIST_ID + "=?";
        final String[] selectionArgs = new String[1];
        selectionArgs[0] = artistID;
        String sortOrder=MediaStore.Audio.Media.ALBUM_KEY+" ASC, "+MediaStore.Audio.Media.TRACK + " ASC, "+ MediaStore.Audio.Media.TITLE_KEY +" ASC";

        // Get all tracks from the ArtistID
        new GetLocalMediaArtistTracksAsyncTask(getActivity(), artistID, selection, selectionArgs, sortOrder, sIPAddress, sPort, new PrepareLocalMediaItemsListener() {

            public void localArtistItemsAdded(ArrayList<DIDLItem> tracks) {

                QueueItems items=new QueueItems(tracks);
                QueueUtils.addToEndOfQueue(device,items, upnp, queueListener);

            }
        }).execute();
    }

    /**
     * The genre task receives only the genre id and the server address; it performs the track
     * selection and ordering itself. The callback queues with option 100.
     */
    void addGenreTracksToQueueAndPlayNow(DIDLItem genre,final SMUPnPDevice device) {

        final UPnP upnp = SMApplication.getInstance().getUPnP();
        if (upnp == null) {
            SMApplication.getInstance().showError(getActivity(), getResources().getString(R.string.no_cambridge_connect_upnp_service));
            return;
        }

        String genreID=String.valueOf(Long.parseLong(genre.id));

        SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sPort=sharedSettings.getString("ServerPortNumber", null);
        String sIPAddress=sharedSettings.getString("ServerIPAddress",null);

        if (sPort==null || sIPAddress==null) {
            // No local server running, quit
            if (mBoundService==null) {
                return;
            }
            // Start the local server, quit if no ip address or server
            if (mBoundService.startLocalServer() == false) {
                return;
            }
            sPort=sharedSettings.getString("ServerPortNumber", null);
            sIPAddress=sharedSettings.getString("ServerIPAddress",null);
        }

        new GetLocalMediaGenreTracksAsyncTask(getActivity(), genreID, sIPAddress, sPort, new PrepareLocalMediaItemsListener() {

            public void localArtistItemsAdded(ArrayList<DIDLItem> tracks) {

                QueueItems items = new QueueItems(tracks);
                // Ask for queue addition and play now
                QueueUtils.addToQueuewithPlayOptions(device, items, 100, upnp, queueListener);

            }
        }).execute();
    }

    /**
     * Genre play next: same flow as genre play now, with option 101 in the callback.
     */
    void addGenreTracksToQueueAndPlayNext( DIDLItem genre,final SMUPnPDevice device) {

        final UPnP upnp=SMApplication.getInstance().getUPnP();
        if (upnp == null) {
            SMApplication.getInstance().showError(getActivity(), getResources().getString(R.string.no_cambridge_connect_upnp_service));
            return;
        }

        String genreID=String.valueOf(Long.parseLong(genre.id));

        SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sPort=sharedSettings.getString("ServerPortNumber", null);
        String sIPAddress=sharedSettings.getString("ServerIPAddress",null);

        if (sPort==null || sIPAddress==null) {
            // No local server running, quit
            if (mBoundService==null) {
                return;
            }
            // Start the local server, quit if no ip address or server
            if (mBoundService.startLocalServer() == false) {
                return;
            }
            sPort=sharedSettings.getString("ServerPortNumber", null);
            sIPAddress=sharedSettings.getString("ServerIPAddress",null);
        }

        new GetLocalMediaGenreTracksAsyncTask(getActivity(), genreID, sIPAddress, sPort, new PrepareLocalMediaItemsListener() {

            public void localArtistItemsAdded(ArrayList<DIDLItem> tracks) {

                QueueItems items = new QueueItems(tracks);
                // Ask for queue addition and play next
                QueueUtils.addToQueuewithPlayOptions(device, items, 101, upnp, queueListener);

            }
        }).execute();
    }

    /**
     * Genre add to end: the callback appends the tracks instead of choosing a play option.
     */
    void addGenreTracksToEndOfQueue( DIDLItem genre,final SMUPnPDevice device) {

        final UPnP upnp=SMApplication.getInstance().getUPnP();
        if (upnp == null) {
            SMApplication.getInstance().showError(getActivity(), getResources().getString(R.string.no_cambridge_connect_upnp_service));
            return;
        }

        String genreID=String.valueOf(Long.parseLong(genre.id));

        SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sPort=sharedSettings.getString("ServerPortNumber", null);
        String sIPAddress=sharedSettings.getString("ServerIPAddress",null);

        if (sPort==null || sIPAddress==null) {
            // No local server running, quit
            if (mBoundService==null) {
                return;
            }
            // Start the local server, quit if no ip address or server
            if (mBoundService.startLocalServer() == false) {
                return;
            }
            sPort=sharedSettings.getString("ServerPortNumber", null);
            sIPAddress=sharedSettings.getString("ServerIPAddress",null);
        }

        new GetLocalMediaGenreTracksAsyncTask(getActivity(), genreID, sIPAddress, sPort, new PrepareLocalMediaItemsListener() {

            public void localArtistItemsAdded(ArrayList<DIDLItem> tracks) {

                QueueItems items = new QueueItems(tracks);
                // Add the tracks to the end of the queue
                QueueUtils.addToEndOfQueue(device, items, upnp, queueListener);

            }
        }).execute();
    }


    /**
     * Replaces the renderer's queue with all tracks of the genre once the task delivers them. If
     * the UPnP service or the server is unavailable, it returns before starting the task.
     */
    void replaceQueueWithGenreTracks( DIDLItem genre,final SMUPnPDevice device) {

        final UPnP upnp=SMApplication.getInstance().getUPnP();
        if (upnp == null) {
            SMApplication.getInstance().showError(getActivity(), getResources().getString(R.string.no_cambridge_connect_upnp_service));
            return;
        }

        String genreID=String.valueOf(Long.parseLong(genre.id));

        SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sPort=sharedSettings.getString("ServerPortNumber", null);
        String sIPAddress=sharedSettings.getString("ServerIPAddress",null);

        if (sPort==null || sIPAddress==null) {
            // No local server running, quit
            if (mBoundService==null) {
                return;
            }
            // Start the local server, quit if no ip address or server
            if (mBoundService.startLocalServer() == false) {
                return;
            }
            sPort=sharedSettings.getString("ServerPortNumber", null);
            sIPAddress=sharedSettings.getString("ServerIPAddress",null);
        }

        new GetLocalMediaGenreTracksAsyncTask(getActivity(), genreID, sIPAddress, sPort, new PrepareLocalMediaItemsListener() {

            public void localArtistItemsAdded(ArrayList<DIDLItem> tracks) {

                QueueItems items = new QueueItems(tracks);

                QueueUtils.replaceQueueWithItems(device,items,upnp,queueListener,getActivity());

            }
        }).execute();
    }

    /**
     * Replaces the queue with all of the artist's tracks, using the same artist query and ordering
     * as the other artist helpers.
     */
    void replaceQueueWithTracks( DIDLItem artist, final SMUPnPDevice device) {

        final UPnP upnp=SMApplication.getInstance().getUPnP();
        if (upnp == null) {
            SMApplication.getInstance().showError(getActivity(), getResources().getString(R.string.no_cambridge_connect_upnp_service));
            return;
        }

        String artistID=String.valueOf(Long.parseLong(artist.id));

        SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sPort=sharedSettings.getString("ServerPortNumber", null);
        String sIPAddress=sharedSettings.getString("ServerIPAddress",null);

        if (sPort==null || sIPAddress==null) {
            // No local server running, quit
            if (mBoundService==null) {
                return;
            }
            // Start the local server, quit if no ip address or server
            if (mBoundService.startLocalServer() == false) {
                return;
            }
            sPort=sharedSettings.getString("ServerPortNumber", null);
            sIPAddress=sharedSettings.getString("ServerIPAddress",null);
        }

        // Add all the tracks to the artist asynchronously
        final String selection=MediaStore.Audio.Media.ARTIST_ID + "=?";
        final String[] selectionArgs = new String[1];
        selectionArgs[0] = artistID;
        String sortOrder=MediaStore.Audio.Media.ALBUM_KEY+" ASC, "+MediaStore.Audio.Media.TRACK + " ASC, "+ MediaStore.Audio.Media.TITLE_KEY +" ASC";

        // Get all tracks from the ArtistID
        new GetLocalMediaArtistTracksAsyncTask(getActivity(), artistID, selection, selectionArgs, sortOrder, sIPAddress, sPort, new PrepareLocalMediaItemsListener() {

            public void localArtistItemsAdded(ArrayList<DIDLItem> tracks) {

                QueueItems items = new QueueItems(tracks);

                // getActivity() is evaluated when the callback runs, not when the task was
                // started.
                QueueUtils.replaceQueueWithItems(device,items,upnp,queueListener,getActivity());
            }
        }).execute();
    }

    /**
     * Builds the artist's tracks synchronously, ordered by album, track and title. Unlike the
     * other helpers it does not try to start the server, and every track goes under "/music/" with
     * only the Music folder prefix removed; folders outside Music are not registered here. It
     * returns null when no rows are found or a path cannot be read.
     */
    ArrayList<DIDLItem> getArtistTracks(DIDLItem artist) {

        ArrayList<DIDLItem> tracks=new ArrayList<DIDLItem>();

        String artistID=String.valueOf(Long.parseLong(artist.id));

        SharedPreferences  sharedSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sPort=sharedSettings.getString("ServerPortNumber", null);
        String sIPAddress=sharedSettings.getString("ServerIPAddress",null);

        // Select all the tracks of the artist
        String selection=MediaStore.Audio.Media.ARTIST_ID + "=?";
        final String[] selectionArgs = new String[1];
        selectionArgs[0] = artistID;
        String sortOrder=MediaStore.Audio.Media.ALBUM_KEY+" ASC, "+MediaStore.Audio.Media.TRACK + " ASC, "+ MediaStore.Audio.Media.TITLE_KEY +" ASC";

        // Get all tracks from the ArtistID
        Cursor trackCursor = this.getActivity().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                trackColumns,
                selection,
                selectionArgs,
                sortOrder
        );

        if (trackCursor != null) {

            if (trackCursor.moveToFirst()) {
                do {
                    DIDLItem track = new DIDLItem();
                    // MediaStore.Audio.Media.TITLE
                    if (trackCursor.getColumnIndex(MediaStore.Audio.Media.TITLE) != -1) {
                        track.title = trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    }

                    // MediaStore.Audio.Media.ARTIST
                    if (trackCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST) != -1) {
                        track.artist = trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    }

                    // MediaStore.Audio.Media.ALBUM
                    if (trackCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM) != -1) {
                        track.album = trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    }

                    // MediaStore.Audio.Media.DATA
                    if (trackCursor.getColumnIndex(MediaStore.Audio.Media.DATA) != -1) {
                        String songLocationPath=null;
                        try {
                            songLocationPath = trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        } catch (Exception e) {
                            return null;
                        }

                        if (songLocationPath == null) {
                            // Unable to access file
                            return null;
                        }

                        String basePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString();
                        // A path outside the Music folder is left unchanged by the replace and is
                        // then encoded whole.
                        String trackLocation = songLocationPath.replace(basePath + "/", "");
                        // Create resUri
                        try {
                            track.resUri = "http://"+sIPAddress + ":" + sPort + "/music/" + URLEncoder.encode(trackLocation, "UTF-8").replace("+", "%20");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    // MediaStore.Audio.Media.DURATION
                    if (trackCursor.getColumnIndex(MediaStore.Audio.Media.DURATION) != -1) {
                        String durationStr = trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                        Integer duration=0;
                        try {
                            duration=Integer.parseInt(durationStr);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        track.duration = formatMillisecondsToDisplayTime(duration);
                    }

                    // MediaStore.Audio.Media.TRACK
                    if (trackCursor.getColumnIndex(MediaStore.Audio.Media.TRACK) != -1) {
                        int trackNumber=0;
                        try {
                            trackNumber=Integer.parseInt(trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.TRACK)));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        track.discNumber = trackNumber/1000;
                        track.originalTrackNumber = trackNumber-(track.discNumber*1000);
                    }

                    if (trackCursor.getColumnIndex(MediaStore.Audio.Media._ID) != -1) {
                        // The art URL is built from the row's audio _ID, the same as in
                        // getAlbumTracks.
                        track.albumArtURI = createAlbumArt(trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                    }
                    track.upnp_class = DIDLItem.UPnPClass.UPNP_CLASS_MUSIC_TRACK;

                    // Add track to the list of didl objects
                    tracks.add(track);

                } while (trackCursor.moveToNext());

                if (trackCursor != null) {
                    trackCursor.close();
                }
            } else { // No tracks found, returning null to indicate this
                // No rows gives null rather than an empty list.
                return null;
            }
        } else {
            return null;
        }

        return tracks;
    }

    /**
     * Opens SMLocalAlbumFragment with the album and its complete track list. It needs an attached
     * activity and the UPnP service, and it starts the local server if required. It returns
     * without a message when the activity is gone or the server is unavailable, and shows an error
     * when the tracks cannot be built. The album is recorded as QueueUtils' parent item before the
     * new fragment is shown.
     */
    void displayAlbumFragment(DIDLItem album) throws IOException {
        Activity activity = getActivity();
        if (activity == null)
            return;

        // If we have no upnp then bail out and display an error
        if (SMApplication.getInstance().getUPnP() == null)
        {
            SMApplication.getInstance().showError(getActivity(), getResources().getString(R.string.no_cambridge_connect_upnp_service));
            return;
        }

        // Get the server values
        SharedPreferences  sharedSettings = PreferenceManager.getDefaultSharedPreferences(activity);
        String sPort=sharedSettings.getString("ServerPortNumber", null);
        String sIPAddress=sharedSettings.getString("ServerIPAddress",null);

        if (sPort==null || sIPAddress==null) {
            // No local server running, quit
            if (mBoundService==null) {
                return;
            }

            // Start the local server, quit if no ip address or server
            if (mBoundService.startLocalServer() == false) {
                return;
            }
            sPort=sharedSettings.getString("ServerPortNumber", null);
            sIPAddress=sharedSettings.getString("ServerIPAddress",null);
        }

        // Generate album art
        if (album.albumArtURI != null) {
            // Whatever string albumArtURI holds is parsed as the source URI for the background
            // copy; an empty string still passes the null check.
            Uri sArtworkUri = Uri.parse(album.albumArtURI);
            new WriteAlbumArtToFileAsyncTask(activity, sArtworkUri,album.id,sIPAddress,sPort).execute();
        }

        // Track building runs synchronously on this thread, so large albums delay the screen
        // change.
        ArrayList<DIDLItem> albumTracks=getAlbumTracks(album);
        if (albumTracks==null) {
            SMApplication.getInstance().showError(activity, activity.getString(R.string.file_access_location_error));
            return;
        }

        Bundle b = new Bundle();
        // The album and its tracks travel to the new fragment as parcelables under "AlbumItem" and
        // "AlbumTracks".
        b.putParcelable("AlbumItem", album);
        b.putParcelableArrayList("AlbumTracks", albumTracks);

        QueueUtils.setParentDIDLItem(album);

        SMLocalAlbumFragment newFragment = new SMLocalAlbumFragment();
        newFragment.setArguments(b);
        itemSelected(newFragment);
    }

    /**
     * The parameter is a long, and callers pass int millisecond durations, where 0 gives
     * "00:00:00". Exactly 3600000 ms takes the hour branch and gives "01:00:00".
     */
    private String formatMillisecondsToDisplayTime( long milli ) {
        DateFormat formatter;

        // Durations under one hour are formatted as mm:ss with a literal "00:" in front, so 185000
        // ms gives "00:03:05". At an hour or more HH:mm:ss is used. Both go through
        // java.util.Date and are formatted in UTC, so no zone offset applies.
        if ( milli < 60*60*1000 ){
            formatter = new SimpleDateFormat("mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String s = formatter.format( new Date( milli ) );
            return "00:" + s;
        } else {
            // HH wraps at 24 hours. For example, 90000000 ms (25 hours) gives "01:00:00".
            formatter = new SimpleDateFormat("HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return formatter.format( new Date( milli ) );
        }
    }

    /**
     * Nothing happens on service connect or disconnect; every action fetches the UPnP instance
     * from SMApplication when it runs.
     */
    @Override
    protected void ccUpnpServiceConnected() {
    }

    @Override
    protected void ccUpnpServiceDisconnected() {
    }
}
