/*
 * Browses a UPnP media server's content directory and shows the children of one container in
 * either a grid or a list, then opens child containers and albums as new fragments or offers queue
 * actions for tracks and playlists. onActivityCreated reads the "GridViewOn" preference and wires
 * up only the chosen view. ccUpnpServiceConnected starts the first browse. browseUpdateListener
 * parses each DIDL result into DIDLItems and posts them to a handler, which appends them to
 * menuArray and refreshes the adapter. menuArray backs both adapters and is indexed by position in
 * the click and context-menu handlers. Navigator status updates follow a second handler path,
 * which clears the busy dialog once a status message arrives.
 */
package com.miretro.cambridgeconnect.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.XML.DIDLItem;
import com.miretro.cambridgeconnect.XML.DIDLMetadataXMLHandler;
import com.miretro.cambridgeconnect.XML.MenuXMLHandler;
import com.miretro.cambridgeconnect.activities.BaseServiceBinderDrawerActivity;
import com.miretro.cambridgeconnect.activities.MainControllerActivity;
import com.miretro.cambridgeconnect.interfaces.QueueTaskListener;
import com.miretro.cambridgeconnect.objects.QueueItems;
import com.miretro.cambridgeconnect.objects.QueueUtils;
import com.miretro.cambridgeconnect.views.adapters.GridAdapter;
import com.miretro.cambridgeconnect.views.adapters.MenuAdapter;
import com.velrevo.platinum.OnBrowseUpdateListener;
import com.velrevo.platinum.SMUPnPBrowseData;
import com.velrevo.platinum.SMUPnPDevice;
import com.velrevo.platinum.StateVariableUpdateListener;
import com.velrevo.platinum.UPnP;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import org.xml.sax.SAXException;

public class UPnPMenuFragmentGrid extends SMBaseFragment implements StateVariableUpdateListener, OnBrowseUpdateListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    /**
     * Message codes that browseUpdateListener sets on messages for mBrowseXMLParseHandler.
     * ACCESS_DENIED means the server sent the literal "error". PROCESS_XML means an item list was
     * parsed. ERROR_PARSING_XML means no item list was produced.
     */
    private static final int ACCESS_DENIED = -1;
    private static final int ERROR_PARSING_XML = 2;
    private static final int PROCESS_XML = 1;

    public UPnPMenuFragmentGrid() {
    }

    /**
     * Holds the fragment only through a WeakReference, so a queued message does not keep the
     * fragment reachable. Messages that arrive after the fragment has been collected are dropped.
     */
    private static final class BrowseXMLParseHandler extends Handler {

        WeakReference<UPnPMenuFragmentGrid> mContext;

        public BrowseXMLParseHandler(UPnPMenuFragmentGrid context) {
            mContext = new WeakReference<UPnPMenuFragmentGrid>(context);
        }

        @Override
        public void handleMessage(Message msg)
        {
            UPnPMenuFragmentGrid context = mContext.get();


            if(context != null)
            {
                switch (msg.what) {
                    case PROCESS_XML:
                        context.browseUpdate(msg);
                        break;

                    case ERROR_PARSING_XML:
                        SMApplication.getInstance().showError(context.getActivity(), "Error displaying server files");
                        break;

                    case ACCESS_DENIED:
                        SMApplication.getInstance().showError(context.getActivity(), "Access denied: An error response was received from the server.");
                        break;

                    default:
                        break;
                }

                // Runs after every outcome, errors included. It hides the loading indicators and
                // clears loadingMore, so scrolling can request the next page again.
                context.refreshUIListView();
            }

        }
    }

    private BrowseXMLParseHandler mBrowseXMLParseHandler;

    /**
     * Forwards the raw NavigatorStatusXML string from stateVariableUpdate to navigatorStateUpdate,
     * on the handler's thread.
     */
    private static final class NavigatorStatusXMLParseHandler extends Handler {

        WeakReference<UPnPMenuFragmentGrid> mContext;

        public NavigatorStatusXMLParseHandler(UPnPMenuFragmentGrid context) {
            mContext = new WeakReference<UPnPMenuFragmentGrid>(context);
        }

        @Override
        public void handleMessage(Message msg)
        {
            UPnPMenuFragmentGrid context = mContext.get();


            if(context != null)
                context.navigatorStateUpdate(msg);
        }
    }

    private NavigatorStatusXMLParseHandler mNavigatorStatusXMLParseHandler;

    /**
     * Toolbar title, taken from the "TITLE" argument that presentNewUPnPMenuWithObject sets. It
     * stays null when the fragment has no arguments.
     */
    private String mCurrentPathName;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if(getArguments() != null) {

            mCurrentPathName = getArguments().getString("TITLE");
        }

        // Both handlers are built with the no-argument Handler constructor here in onCreate, so
        // they bind to the calling thread's Looper. Messages sent from the UPnP callbacks are then
        // handled on that thread, where the views may be touched.
        mNavigatorStatusXMLParseHandler = new NavigatorStatusXMLParseHandler(this);

        mBrowseXMLParseHandler = new BrowseXMLParseHandler(this);

        // Makes the first ccUpnpServiceConnected issue the initial browse. Because the instance is
        // retained, onCreate does not run again on a configuration change, so the flag stays false
        // and menuArray is not reloaded or filled with duplicates.
        shouldBrowse = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement QueueTaskListener. If it does not, the fragment
            // fails at attach time with a ClassCastException that names the context.
            queueListener = (QueueTaskListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement QueueTaskListener");
        }
    }

    @Override
    protected String getToolBarTitle() {return mCurrentPathName; }

    ViewGroup loadingView;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // Keeps this fragment object, including menuArray, totalItemsInContainer and the handlers,
        // across configuration changes; only the view hierarchy is rebuilt.
        setRetainInstance(true);

        View view = inflater.inflate(R.layout.menu_fragment_gridview, container, false);

        if(savedInstanceState != null){

            // This restored value is later overwritten in onActivityCreated from the "GridViewOn"
            // preference, so the preference decides which view is shown.
            isGrid = savedInstanceState.getBoolean("GRID_STATE",true);
        }

        loadingView = (ViewGroup)view.findViewById(R.id.loading_layout);

        gridview = (GridView)view.findViewById(R.id.gridview);
        listview = (ListView)view.findViewById(R.id.listview);

        // Footer shown while a further page of items is being requested by the scroll listener.
        loadingMoreView = (RelativeLayout)view.findViewById(R.id.loading_more_footer);

        return view;
    }

    /**
     * Both adapters wrap the same menuArray list. Appending to it and calling notifyDataSetChanged
     * on the visible adapter is how new pages appear.
     */
    private GridAdapter gridAdapter = null;
    private MenuAdapter listAdapter = null;

    GridView gridview = null;
    ListView listview = null;

    RelativeLayout loadingMoreView = null;

    private boolean shouldBrowse = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The adapters are created here, after onCreateView has found loadingView, which they
        // receive.
        gridAdapter = new GridAdapter(getActivity(), menuArray, loadingView);
        listAdapter = new MenuAdapter(getActivity(), 0, menuArray, loadingView);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean gridOn = pref.getBoolean("GridViewOn", true);

        // Only the chosen view gets an adapter, the scroll listener, the click listeners and
        // context-menu registration. The other view stays invisible and unwired.
        if (gridOn)
        {
            isGrid = true;
            gridview.setVisibility(View.VISIBLE);
            listview.setVisibility(View.INVISIBLE);


            // The scroll listener pauses and resumes Picasso requests under this tag, so the tag
            // differs between grid mode and list mode.
            picassoAdapterTag = "PICASSO_GRIDADAPTER_TAG";

            gridview.setOnScrollListener(mScrollListener);
            gridview.setAdapter(gridAdapter);

            gridview.setFastScrollAlwaysVisible(false);
            gridview.setFastScrollEnabled(true);

            // No context menu is registered when objectID is null or "0". At that level, long
            // presses and track taps produce no queue actions.
            if(objectID != null && !objectID.equals("0"))
                registerForContextMenu(gridview);


            gridview.setOnItemClickListener(this);
            gridview.setOnItemLongClickListener(this);

        } else{

            isGrid = false;
            gridview.setVisibility(View.INVISIBLE);
            listview.setVisibility(View.VISIBLE);

            picassoAdapterTag = "PICASSO_MENUADAPTER_TAG";

            listview.setOnScrollListener(mScrollListener);
            listview.setAdapter(listAdapter);

            listview.setFastScrollAlwaysVisible(false);
            listview.setFastScrollEnabled(true);

            listview.setOnItemClickListener(this);
            listview.setOnItemLongClickListener(this);

            listview.setVisibility(View.VISIBLE);

            if(objectID != null && !objectID.equals("0"))
                registerForContextMenu(listview);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreateView.
        outState.putBoolean("GRID_STATE", isGrid);
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean gridOn = pref.getBoolean("GridViewOn", true);

        // Only isGrid changes here. Which view is visible and wired is decided in
        // onActivityCreated.
        isGrid = gridOn;
    }

    @Override
    public void onPause()
    {
        // Unregisters both UPnP callbacks so that no browse or state updates reach the fragment
        // while it is paused.
        UPnP upnpService = SMApplication.getInstance().getUPnP();

        if(upnpService != null) {

            upnpService.removeBrowseUpdateListener(this);
            upnpService.removeStateVariableUpdateListener(this);
        }

        super.onPause();
    }

    /**
     * Items of the current container in server order, appended one page at a time. An item's index
     * here equals its adapter position.
     */
    ArrayList<DIDLItem> menuArray = new ArrayList<DIDLItem>();
    ArrayList<DIDLItem> itemsToAddToQueue = new ArrayList<DIDLItem>();

    QueueTaskListener queueListener;

    @Override
    public void onItemClick(AdapterView<?>parent, View view, int position, long id)
    {
        // check for UPnP service
        if(SMApplication.getInstance().getUPnP() == null)
        {
            SMApplication.getInstance().showError(getActivity(), getResources().getString(R.string.no_cambridge_connect_upnp_service));
            return;
        }

        // The position indexes menuArray directly, because both adapters are backed by it.
        DIDLItem value = menuArray.get(position);

        // Containers, album containers, persons, unclassified items, folders and any other class
        // open a new menu fragment for that object. Music albums open the album fragment. Tracks
        // and playlists show the context menu instead, so tapping a playlist offers
        // folder_menu_context rather than browsing into it.
        switch (value.upnp_class) {

            case UPNP_CLASS_CONTAINER:
                presentNewUPnPMenuWithObject(value);
                break;

            case UPNP_CLASS_CONTAINER_ALBUM:
                presentNewUPnPMenuWithObject(value);
                break;

            case UPNP_CLASS_MUSIC_ALBUM:
                presentAlbumFragment(value);
                break;

            case UPNP_CLASS_MUSIC_TRACK:

                // Tracks offer their queue actions through the context menu
                displayContextMenu = true;

                // Both branches end in onCreateContextMenu, which casts menuInfo to
                // AdapterContextMenuInfo to find the item.
                if(isGrid)
                    getActivity().openContextMenu(view);
                else
                    view.showContextMenu();

                break;

            case UPNP_CLASS_MUSIC_PLAYLIST:
            {
                displayContextMenu = true;

                if(isGrid)
                    getActivity().openContextMenu(view);
                else
                    view.showContextMenu();
            }
            break;

            case UPNP_CLASS_CONTAINER_PERSON:
                presentNewUPnPMenuWithObject(value);
                break;

            case UPNP_CLASS_UNCLASSIFIED:
                presentNewUPnPMenuWithObject(value);
                break;

            // Folder content
            case UPNP_CLASS_CONTAINER_STORAGE_FOLDER:
                presentNewUPnPMenuWithObject(value);
                break;

            default:
                presentNewUPnPMenuWithObject(value);
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?>parent, View view, int position, long id)
    {
        // This always returns false, leaving the long press unconsumed so the registered context
        // menu still opens. The service and device checks run only when no context menu is already
        // pending.
        if(displayContextMenu)
            return false;

        UPnP upnp = SMApplication.getInstance().getUPnP();

        if(upnp == null) {

            SMApplication.getInstance().showError(getActivity(), getResources().getString(R.string.no_cambridge_connect_upnp_service));
            return false;
        }

        // Without a current device the connection dialog is shown. onCreateContextMenu then
        // repeats this check and adds no items.
        SMUPnPDevice connectedDevice = upnp.getCurrentDevice();

        if (connectedDevice == null) {

            ((MainControllerActivity) getActivity()).displayNoConnectionToDeviceDialog();
            return false;
        }

        displayContextMenu = true;

        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        // The service and device checks are repeated because a context menu can be opened from a
        // tap as well as from a long press. Returning early leaves the menu empty.
        super.onCreateContextMenu(menu, view, menuInfo);

        // check for UPnP service
        UPnP upnp = SMApplication.getInstance().getUPnP();

        if(upnp == null) {

            SMApplication.getInstance().showError(getActivity(), getResources().getString(R.string.no_cambridge_connect_upnp_service));
            return ;
        }

        SMUPnPDevice connectedDevice = upnp.getCurrentDevice();

        if (connectedDevice == null) {

            ((MainControllerActivity)getActivity()).displayNoConnectionToDeviceDialog();
            return;
        }

        // Else continue with creating menu
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;


        // info.position indexes menuArray, the same list that backs the adapters.
        DIDLItem value = menuArray.get(info.position);

        // inflate different menu's depending on whether it's a folder, album or track
        MenuInflater inflater = getActivity().getMenuInflater();

        // The menu resource depends on the item's class. Any class not listed, such as an
        // unclassified item, gets no menu items. A genre gets album_menu_context even though
        // tapping it browses into it.
        switch (value.upnp_class) {

            // a folder or a playlist is selected
            case UPNP_CLASS_CONTAINER:
            case UPNP_CLASS_MUSIC_PLAYLIST:
            case UPNP_CLASS_CONTAINER_STORAGE_FOLDER:
            case UPNP_CLASS_MUSIC_PLAYLIST_CONTAINER:
                inflater.inflate(R.menu.folder_menu_context, menu);
                break;

            // an album or an artist or a genre is selected
            case UPNP_CLASS_CONTAINER_ALBUM:
            case UPNP_CLASS_MUSIC_ALBUM:
            case UPNP_CLASS_CONTAINER_PERSON:
            case UPNP_CLASS_CONTAINER_GENRE:
                inflater.inflate(R.menu.album_menu_context, menu);
                break;

            // a single track is selected
            case UPNP_CLASS_MUSIC_TRACK:

                try {

                    // hasPlayFromHere chooses between the two track menus. Any exception here, for
                    // example no current device at this point, is swallowed and leaves the menu
                    // empty.
                    if(SMApplication.getInstance().getUPnP().getCurrentDevice().hasPlayFromHere)
                        inflater.inflate(R.menu.track_play_from_here_context, menu);
                    else
                        inflater.inflate(R.menu.track_menu_context, menu);
                } catch (Exception e) {
                    // Nothing to do
                }

                break;

            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // check for UPnP service
        UPnP upnp = SMApplication.getInstance().getUPnP();

        if(upnp == null) {

            SMApplication.getInstance().showError(getActivity(), getResources().getString(R.string.no_cambridge_connect_upnp_service));
            return false;
        }

        SMUPnPDevice connectedDevice = upnp.getCurrentDevice();

        if(connectedDevice == null) {

            ((MainControllerActivity)getActivity()).displayNoConnectionToDeviceDialog();
            return false;
        }

        // When the device is in idle mode nothing is queued. The idle-mode dialog appears only if
        // the host is a BaseServiceBinderDrawerActivity.
        if(connectedDevice.idleModeEnabled()) {
            if(getActivity() instanceof BaseServiceBinderDrawerActivity)
                ((BaseServiceBinderDrawerActivity)getActivity()).displayIdleModeDialog(connectedDevice);
            return false;
        }



        // Without menu info the item position cannot be known, so only a toast is shown and the
        // call falls through to the superclass.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (info == null)
            Toast.makeText(getActivity(), "Cannot extract item menu information.", Toast.LENGTH_SHORT).show();
        else {

            // Map to correct action
            addToQueue(QueueUtils.convertItemIdToQueueOption(item.getItemId()), menuArray.get(info.position));

            // Clearing the flag makes the next long press run the service and device checks in
            // onItemLongClick again.
            displayContextMenu = false;

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Runs on the handler's thread with one NavigatorStatusXML string. It looks up the status for
     * the device's now-playing navigator id. A status that carries a lastMessage ends the wait:
     * the state listener is removed and the busy dialog is dismissed. If that message is "No such
     * object", the user is told to browse deeper.
     */
    private void navigatorStateUpdate(Message message)
    {
        // Check we are still connected and get device
        UPnP upnpService = SMApplication.getInstance().getUPnP();

        if (upnpService == null) {
            SMApplication.getInstance().showError(getActivity(), getResources().getString(R.string.no_cambridge_connect_upnp_service));
            return;
        }

        SMUPnPDevice connectedDevice = upnpService.getCurrentDevice();

        // Status updates that arrive with no current device are dropped without a message.
        if (connectedDevice == null)
            return;

        // Now process the message data
        String xml = (String)message.obj;

        MenuXMLHandler theXMLHandler = new MenuXMLHandler();
    	try {
    		// A malformed status makes Xml.parse throw SAXException, which is only printed; the
    		// busy dialog stays up in that case.
    		Xml.parse(xml, theXMLHandler);
            // The parsed dictionary may lack an entry for the device's now-playing navigator id;
            // such a status is ignored.
            if (theXMLHandler.navigatorDictionary.get(connectedDevice.nowplayingNavigatorId) != null
                    && theXMLHandler.navigatorDictionary.get(connectedDevice.nowplayingNavigatorId).lastMessage != null) {
                upnpService.removeStateVariableUpdateListener(this);
                SMApplication.getInstance().removeBusyDialog();
                if (theXMLHandler.navigatorDictionary.get(connectedDevice.nowplayingNavigatorId).lastMessage.message.contentEquals("No such object")) {
                    Toast.makeText(getActivity(), "Cannot add to queue from here. Please, navigate further down and try again.", Toast.LENGTH_LONG).show();
                }
            }
    		return;
    	} catch (SAXException e) {
    		
    		e.printStackTrace();
    	}
    }

    /**
     * Total number of matches the server reports for this container, taken from msg.arg1. The
     * value -200 means no browse result has arrived yet.
     */
    private int totalItemsInContainer = -200;

    /**
     * Called only for PROCESS_XML messages. The message's items are appended to menuArray, and any
     * failure in the cast or the loop is swallowed. The finally block always unregisters the
     * browse listener, so each browse request yields one update.
     */
    private void browseUpdate(Message message)
    {
        try {

            ArrayList<DIDLItem> messageItems = (ArrayList<DIDLItem>)message.obj;
            // Replaced by every page, so the most recent total reported by the server is the one
            // used by loadMoreItems.
            totalItemsInContainer = message.arg1;

            for (DIDLItem item : messageItems)
                menuArray.add(item);

        } catch (Exception e) {

        } finally {

            UPnP upnpService = SMApplication.getInstance().getUPnP();

            if(upnpService != null)
                upnpService.removeBrowseUpdateListener(this);

            // Tested after the append, so the error appears when the server returns no items at
            // all, for example zero matches on the first page.
            if(menuArray.size() == 0)
                SMApplication.getInstance().showError(getActivity(), "Cannot find or access content for playback.");
        }
    }

    private void refreshUIListView()
    {
        refreshActionBar();
        // Resetting loadingMore here is what lets onScroll request the following page.
        loadingMoreView.setVisibility(View.GONE);
        loadingMore = false;
        loadingView.setVisibility(View.INVISIBLE);

        // Only the adapter of the visible view is notified.
        if(isGrid)
            gridAdapter.notifyDataSetChanged();
        else
            listAdapter.notifyDataSetChanged();

    }

    @Override
    protected void ccUpnpServiceConnected() {
        // The first request uses offset 0. Later pages are requested from loadMoreItems with the
        // current menuArray size as the offset.
        if(shouldBrowse) {
            // Firstly request subfolder contents from server
            browseContentDirectory(this, 0);
            shouldBrowse = false;
        }
    }

    @Override
    protected void ccUpnpServiceDisconnected() {
    }

    // --------------------------------------------
    // UPnP listener methods
    // --------------------------------------------

    @Override
    public void browseUpdateListener(SMUPnPBrowseData browseData) {
        // Parsing happens here, before posting, so the handler receives a finished DIDLItem list,
        // the total in arg1, or an error code.
        Message msg = mBrowseXMLParseHandler.obtainMessage();

        // Check for access denied
        if (browseData.browseData.equalsIgnoreCase("error")) {
            msg.what = ACCESS_DENIED;
        }
        else {
            DIDLMetadataXMLHandler theXMLHandler = new DIDLMetadataXMLHandler();
            try {
                msg.what = PROCESS_XML;
                Xml.parse(browseData.browseData.replaceAll(DIDLItem.XML_1_0_PATTERN, ""), theXMLHandler);

                msg.arg1 = Integer.parseInt(browseData.totalMatches);

                msg.obj = theXMLHandler.DIDLItemArray;
            } catch (SAXException e1) {
                e1.printStackTrace();
            } finally {
                // msg.obj is set only after both the parse and the parseInt succeed. After a
                // SAXException it is still null, so the message becomes ERROR_PARSING_XML.
                if (msg.obj == null) {
                    msg.what = ERROR_PARSING_XML;
                }
            }
        }

        mBrowseXMLParseHandler.sendMessage(msg);
    }

    @Override
    public void stateVariableUpdate(String s, String serviceType, String variable,
                                    String value) {
        // Only the NavigatorStatusXML variable is forwarded; every other state variable is
        // ignored. The value is logged first.
        if(variable.equals("NavigatorStatusXML")) {
            Log.d("UPnPMenuFragment", value);
            Message msg = mNavigatorStatusXMLParseHandler.obtainMessage();
            msg.obj = value;
            mNavigatorStatusXMLParseHandler.sendMessage(msg);
        }
    }

    // ------------------
    // Private methods
    // ------------------

    private void addToQueue(int queueOption, DIDLItem trackToAdd)
    {
        // A null item gets a toast, and nothing is queued.
        if(trackToAdd == null) {

            Toast.makeText(getActivity(), getResources().getString(R.string.no_tracks_to_add_to_queue), Toast.LENGTH_SHORT).show();
            return;
        }

        // check for UPnP service
        UPnP upnpService = SMApplication.getInstance().getUPnP();

        if(upnpService == null) {

            SMApplication.getInstance().showError(getActivity(), getResources().getString(R.string.no_cambridge_connect_upnp_service));
            return;
        }

        // Set queue objects but for item only this is all we need
        QueueItems items = new QueueItems(new ArrayList<>(Collections.singletonList(trackToAdd)));
        // The single item is wrapped in a new ArrayList before it is handed to QueueUtils together
        // with the activity's queue listener.
        QueueUtils.setQueueObjects(queueListener, items);

        // With no connected server UDN, the insert-playlist-track action is used with only the
        // queue option. Otherwise the queue-folder action also receives the activity and the item.
        if (SMApplication.getInstance().getConnectedServerUdn() == null)
            QueueUtils.addToQueueWithInsertPlaylistTrackAction(queueOption);
        else
            QueueUtils.addToQueueWithQueueFolderAction(getActivity(), queueOption, trackToAdd);

        return;
    }

    private String picassoAdapterTag = null;


    private Boolean loadingMore = false;

    /**
     * Returns true only when it has just requested another page. For example, with a total of 150
     * and 100 items loaded it browses from offset 100 and returns true; with all 150 loaded it
     * returns false.
     */
    private boolean loadMoreItems()
    {
        if(totalItemsInContainer == -200) // set to -200 so we will know if totalItemsInContainer has ever been set ,
            return false;                 // you can't set it to -1 because that can actually be valid

        // check not all are loaded

        int mArraySize = menuArray.size();

        if(mArraySize >= totalItemsInContainer)
            loadingMore = false;
        else
        {
            browseContentDirectory(this, mArraySize);
            loadingMore = true;
        }

        return loadingMore;
    }

    /**
     * Shared by the grid and the list, whichever is active. It also drives paging.
     */
    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener()
    {
        int mScrollState = SCROLL_STATE_IDLE;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            mScrollState = scrollState;

            Picasso picasso = Picasso.with(getActivity());
            // Image loads under picassoAdapterTag pause during a fling and resume when the view is
            // idle or being dragged by a finger.
            if (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_TOUCH_SCROLL)
                picasso.resumeTag(picassoAdapterTag);
            else
                picasso.pauseTag(picassoAdapterTag);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            // onScroll calls made while no scroll is in progress, such as after a layout, are
            // ignored, so paging starts only from user scrolling.
            if(mScrollState == SCROLL_STATE_IDLE)
                return;

            // The bottom has been reached when the first visible index plus the visible count
            // equals the total. For example, 90 + 10 == 100. The loadingMore check prevents a
            // second request while a page is still pending.
            if((firstVisibleItem+visibleItemCount == totalItemCount) && !loadingMore) {

                if (loadMoreItems())
                    loadingMoreView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Records the album as the parent item in QueueUtils, then opens an SMUPnPAlbumFragment with
     * its object id, server UDN, titles and art URI.
     */
    private void presentAlbumFragment(DIDLItem value)
    {
        Bundle args = new Bundle();
        QueueUtils.setParentDIDLItem(value);

        args.putString("ObjectID", value.id);
        args.putString("ServerUDN", serverUDN);
        args.putString("AlbumTitle", value.title);
        args.putString("ArtistTitle", value.artist);
        args.putString("AlbumURI", value.albumArtURI);

        BaseAlbumFragment albumFragment = new SMUPnPAlbumFragment();
        albumFragment.setArguments(args);

        itemSelected(albumFragment);
    }

    /**
     * Opens another instance of this fragment one level down. It records the item as the parent in
     * QueueUtils and passes the object id, server UDN and class. It also passes the title, which
     * the new instance reads in onCreate for its toolbar.
     */
    private void presentNewUPnPMenuWithObject(DIDLItem value)
    {
        Bundle args = new Bundle();
        QueueUtils.setParentDIDLItem(value);

        args.putString("ObjectID",value.id);
        args.putString("ServerUDN",serverUDN);
        args.putSerializable("ParentContainer",value.upnp_class);
        args.putString("TITLE", value.title);

        UPnPMenuFragmentGrid listBrowser = new UPnPMenuFragmentGrid();
        listBrowser.setArguments(args);

        itemSelected(listBrowser);
    }

}
