/*
 * Adds browsed media to the current player's queue over UPnP. A single private instance holds the
 * state that the static entry points and the asynchronous callbacks share: the context, queue
 * items, task listener and last queue option. The QueueFolder methods send one folder-level
 * action. They finish on its OK result, or on older firmware by watching NavigatorStatusXML state
 * updates. A "No such object" status, or a direct call, switches to the track-insert path: albums
 * are first browsed into tracks, then the playlist length and play index are read and the computed
 * insert position is handed to the QueueTaskListener. setQueueObjects must come first, because
 * completion is reported through the stored listener.
 */
package com.miretro.cambridgeconnect.objects;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Xml;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.XML.DIDLItem;
import com.miretro.cambridgeconnect.XML.DIDLMetadataXMLHandler;
import com.miretro.cambridgeconnect.XML.MenuXMLHandler;
import com.miretro.cambridgeconnect.XML.NavigatorItem;
import com.miretro.cambridgeconnect.activities.MainControllerActivityLandscape;
import com.miretro.cambridgeconnect.interfaces.QueueTaskListener;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.velrevo.platinum.ActionUpdateListener;
import com.velrevo.platinum.OnBrowseUpdateListener;
import com.velrevo.platinum.SMUPnPBrowseData;
import com.velrevo.platinum.SMUPnPDevice;
import com.velrevo.platinum.StateVariableUpdateListener;
import com.velrevo.platinum.UPnP;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * Helpers for adding items to the player's queue.
 */

public final class QueueUtils implements StateVariableUpdateListener, OnBrowseUpdateListener {

    /**
     * Set by both QueueFolder methods and read later by callbacks to show errors. It is cast to
     * Activity for REPLACE_QUEUE, so for that option it must be an Activity.
     */
    private Context mContext = null;
    private QueueTaskListener queueTaskListener = null;
    /**
     * Replaced by browseUpdate with the tracks of a browsed album, and set to null by the second
     * QueueFolder method, so itemsAddedSucessfully may report null.
     */
    private QueueItems queueItems = null;
    /**
     * Remembered so that the browse result and the "No such object" status can re-run the track
     * insert with the option the user originally chose.
     */
    private int cached_QueueOption = QueueUtils.END_OF_QUEUE;

    /**
     * Queue option codes. convertItemIdToQueueOption produces them from menu ids and
     * getSMQueueAddAction turns them into the action strings sent to the device.
     */
    public static final int PLAY_NOW = 100;
    public static final int PLAY_NEXT = 101;
    public static final int END_OF_QUEUE = 102;
    public static final int REPLACE_QUEUE = 103;
    public static final int PLAY_FROM_HERE = 104;

    /**
     * Private, so mInstance is the only object and is the one registered as state-variable and
     * browse listener.
     */
    private QueueUtils() {}

    /**
     * Must run before any add completes: itemsAddedSucessfully dereferences queueTaskListener, and
     * the track-insert path reads queueItems.
     */
    public static synchronized void setQueueObjects(QueueTaskListener theQueueTaskListener, QueueItems theQueueItems) {
        mInstance.queueTaskListener = theQueueTaskListener;
        mInstance.queueItems = theQueueItems;
    }

    /** must always be set when adding to queue with Play From Here */
    private static DIDLItem parentDIDLItem = null;
    /**
     * Nothing in this class clears it, so the value stays in use for later PLAY_FROM_HERE calls
     * until it is replaced.
     */
    public static synchronized void setParentDIDLItem(DIDLItem theParentDIDLItem) {
        QueueUtils.parentDIDLItem = theParentDIDLItem;
    }
    public static DIDLItem getParentDIDLItem() {
        return parentDIDLItem;
    }

    /**
     * Building this instance also builds its two Handlers, which bind to the looper of the thread
     * that first initialises the class, so that thread needs a Looper.
     */
    private static final QueueUtils mInstance = new QueueUtils();

    /**
     * Sends SetCurrentPlaylistTrack with the id as decimal text and registers no result listener.
     * A null idToPlay throws NullPointerException when unboxed.
     */
    public static void setCurrentQueueTrack(SMUPnPDevice currentDevice, Integer idToPlay, UPnP upnpService) {
        Map<String, String> actionMap = new HashMap<>();
        actionMap.put("CurrentPlaylistTrackID", Integer.toString(idToPlay));
        upnpService.sendActionWithArgsOnDevice("SetCurrentPlaylistTrack", actionMap, currentDevice.udn);
    }

    /**
     * Uses QueueFolder action. This is quite racy, either the
     * upnp action result listener may hear the updates, or the state variable update listener may hear
     * the updates.
     *
     * This is for adding according to the specified queue option/insert position
     */
    public static void addToQueueWithQueueFolderAction(final Context theContext,
                                                       final int theCachedQueueOption,
                                                       @NonNull final DIDLItem theSelectedItem) {

        // A missing application returns silently. The two later guards show an error or a
        // no-connection dialog instead.
        final SMApplication app = SMApplication.getInstance();
        if (app == null) {
            return;
        }

        final UPnP upnp = app.getUPnP();
        if (upnp == null) {
            app.showError(theContext, theContext.getResources().getString(R.string.no_cambridge_connect_upnp_service));
            return;
        }

        final SMUPnPDevice currentDevice = upnp.getCurrentDevice();
        if (currentDevice == null) {
            app.displayNoConnectionToDeviceDialog(theContext);
            return;
        }

        // Stored before the busy dialog is shown, because the result listener below and the status
        // handler read these fields later instead of the parameters.
        mInstance.mContext = theContext;
        mInstance.cached_QueueOption = theCachedQueueOption;

        // show the busy dialog while we're adding
        app.showBusyDialog(mInstance.mContext, Global.BusyStatus.ADDING_TO_QUEUE);

        Map<String, String> actionMap = new HashMap<String, String>();

        String theQueueFolderID;
        String theExtraInfo = "";

        // For PLAY_FROM_HERE the parent folder is sent as FolderID and the selected item travels
        // in ExtraInfo as "play-from-id:" followed by its id. The other options send the selected
        // item itself with empty ExtraInfo.
        if (theCachedQueueOption == QueueUtils.PLAY_FROM_HERE){
            // the parent folder is queued, playback starts from the selected item
            if (QueueUtils.parentDIDLItem == null){
                throw new NullPointerException("parentDIDLItem has not been set. Make sure QueueUtils.setParentDIDL has been previously called");
            }
            // String.replace removes every occurrence, so any "n0:" anywhere in the id text is
            // dropped, and the ":n0" pass below strips the rest.
            theQueueFolderID = QueueUtils.parentDIDLItem.toString().replace("n0:", "");
            theExtraInfo = "play-from-id:"+theSelectedItem.id;
        } else {
            theQueueFolderID = theSelectedItem.toString().replace("n0:", "");
        }

        // the :n0 suffix needs removing before being sent to SM.
        actionMap.put("FolderID", theQueueFolderID.replace(":n0", ""));
        actionMap.put("ServerUDN", app.getConnectedServerUdn());
        actionMap.put("Action", getSMQueueAddAction(theCachedQueueOption));
        actionMap.put("NavigatorId", currentDevice.nowplayingNavigatorId);
        actionMap.put("ExtraInfo", theExtraInfo);

        // The listener is added after the action is sent. It checks actionName, so responses to
        // other actions pass through while it stays registered, and it removes itself on the first
        // QueueFolder response.
        upnp.sendActionWithArgsOnDevice("QueueFolder", actionMap, currentDevice.udn);
        upnp.addActionResultListener(new ActionUpdateListener() {
            @Override
            public void actionResult(HashMap<String, String> theDeviceResponse) {
                if (theDeviceResponse.get("actionName").equals("QueueFolder")) {
                    upnp.removeActionResultListener(this);
                    if (theDeviceResponse.containsKey("Result")){
                        if (theDeviceResponse.get("Result").equals("OK")) {
                            Logger.d("addToQueueWithQueueFolderAction--> Result _ Ok");
                            // if firmware is compatible, we'll get action results. If not compatible, we will get state variable updates on the navigator status xml
                            if (Utils.isCompatibleWith(Utils.COMPATIBILITY_VARIANT.ORDERLY_QUEUEING_V575, currentDevice.servicePack)){
                                QueueUtils.mInstance.itemsAddedSucessfully();
                            } else {
                                // not compatible. Add a state variable listener
                                upnp.addStateVariableUpdateListener(QueueUtils.mInstance);
                            }
                        } else {
                            // Any Result other than OK is shown verbatim as the error text.
                            app.showError(QueueUtils.mInstance.mContext, theDeviceResponse.get("Result"));
                        }
                    } else {
                        // we've come back on the action listener but didn't see a result
                        app.showError(QueueUtils.mInstance.mContext, currentDevice.friendlyName + " returned no result for this attempt to add to the queue. Please try from the front panel.");
                    }
                }
            }
        });
    }

    /**
     * This is for adding according to the specified queue option/insert position
     * Support tidal playback via QueueFolder action.
     */
    public static void addToQueueWithQueueFolderActionForTidal(final Context theContext,
                                                               final int theCachedQueueOption,
                                                               @NonNull final String theSelectedItem,
                                                               String theExtraInfo) {

        // Same guards and result handling as addToQueueWithQueueFolderAction, except FolderID is
        // sent unchanged and ExtraInfo is prefixed with stored credentials.
        final SMApplication app = SMApplication.getInstance();
        if (app == null) {
            return;
        }

        final UPnP upnp = app.getUPnP();
        if (upnp == null) {
            app.showError(theContext, theContext.getResources().getString(R.string.no_cambridge_connect_upnp_service));
            return;
        }

        final SMUPnPDevice currentDevice = upnp.getCurrentDevice();
        if (currentDevice == null) {
            app.displayNoConnectionToDeviceDialog(theContext);
            return;
        }

        mInstance.mContext = theContext;
        mInstance.cached_QueueOption = theCachedQueueOption;
        // the streamer starts at the play-from-id sent below, not at an earlier action's items
        mInstance.queueItems = null;

        // show the busy dialog while we're adding
        app.showBusyDialog(mInstance.mContext, Global.BusyStatus.ADDING_TO_QUEUE);

        Map<String, String> actionMap = new HashMap<String, String>();


        String theQueueFolderID;
        String theExtraInfoFinal;

        theQueueFolderID = theSelectedItem;

        // Read from default shared preferences. A missing key yields null, which string
        // concatenation writes as the text "null".
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mInstance.mContext);
        String username = prefs.getString("username",null);
        String password = prefs.getString("password",null);

        // ExtraInfo becomes two newline-terminated lines, a user line then a password line,
        // followed by the caller's ExtraInfo. For example, user u, password p and extra x give the
        // user prefix plus "u\n", the password prefix plus "p\n", then "x".
        final String tidalUser = "tidal-user:" + username + "\n";
        String tidalPw = "tidal-password:" + password + "\n";
        theExtraInfoFinal = tidalUser + tidalPw + theExtraInfo;

        Logger.d("FolderID: " + theQueueFolderID);
        Logger.d("Passing credentials for playback");

        actionMap.put("FolderID", theQueueFolderID);
        actionMap.put("ServerUDN", app.getConnectedServerUdn());
        actionMap.put("Action", getSMQueueAddAction(theCachedQueueOption));
        actionMap.put("NavigatorId", currentDevice.nowplayingNavigatorId);
        actionMap.put("ExtraInfo", theExtraInfoFinal);

        upnp.sendActionWithArgsOnDevice("QueueFolder", actionMap, currentDevice.udn);
        // Identical to the listener in the other QueueFolder method. On success it reports the
        // now-null queueItems.
        upnp.addActionResultListener(new ActionUpdateListener() {
            @Override
            public void actionResult(HashMap<String, String> theDeviceResponse) {
                if (theDeviceResponse.get("actionName").equals("QueueFolder")) {
                    upnp.removeActionResultListener(this);
                    if (theDeviceResponse.containsKey("Result")){
                        if (theDeviceResponse.get("Result").equals("OK")) {
                            // if firmware is compatible, we'll get action results. If not compatible, we will get state variable updates on the navigator status xml
                            if (Utils.isCompatibleWith(Utils.COMPATIBILITY_VARIANT.ORDERLY_QUEUEING_V575, currentDevice.servicePack)){
                                QueueUtils.mInstance.itemsAddedSucessfully();
                            } else {
                                // not compatible. Add a state variable listener
                                upnp.addStateVariableUpdateListener(QueueUtils.mInstance);
                            }
                        } else {
                            app.showError(QueueUtils.mInstance.mContext, theDeviceResponse.get("Result"));
                        }
                    } else {
                        // we've come back on the action listener but didn't see a result
                        app.showError(QueueUtils.mInstance.mContext, currentDevice.friendlyName + " returned no result for this attempt to add to the queue. Please try from the front panel.");
                    }
                }
            }
        });
    }


    /**
     * This is for adding according to the specified queue option/insert position
     */
    public static void addToQueueWithInsertPlaylistTrackAction(int theQueueOption){

        // Reached directly or from the two retry paths. mContext must already have been set by a
        // QueueFolder method, because errors here and the REPLACE_QUEUE cast use it.
        final SMApplication smApp = SMApplication.getInstance();
        UPnP upnp = smApp.getUPnP();
        if (upnp == null){
            smApp.showError(QueueUtils.mInstance.mContext, smApp.getResources().getString(R.string.no_cambridge_connect_upnp_service));
            return;
        }

        if (upnp.getCurrentDevice() == null){
            SMApplication.getInstance().displayNoConnectionToDeviceDialog(QueueUtils.mInstance.mContext);
            return;
        }

        // only tracks can be inserted directly
        boolean cannotAddHere = true;
        // Only the first queued item decides the path. An album of either class is browsed into
        // tracks, a track proceeds, and anything else, an empty or null list, or an album with no
        // connected server UDN falls through to the error.
        if (QueueUtils.mInstance.queueItems != null){
            // check for track or album
            if (QueueUtils.mInstance.queueItems.getQueueItems().length > 0){
                DIDLItem.UPnPClass class_of_first = QueueUtils.mInstance.queueItems.getQueueItems()[0].upnp_class;
                if ((class_of_first == DIDLItem.UPnPClass.UPNP_CLASS_MUSIC_ALBUM)||
                        (class_of_first == DIDLItem.UPnPClass.UPNP_CLASS_CONTAINER_ALBUM)){
                    // browse the album so its tracks can be inserted
                    if ((smApp.getConnectedServerUdn() != null) && (!smApp.getConnectedServerUdn().contentEquals(""))){
                        // Browses the album's id on the connected server. browseUpdate then swaps
                        // queueItems for the returned items and calls this method again, which
                        // repeats the class check on the new first item.
                        upnp.browseContentsOfFolder(QueueUtils.mInstance.queueItems.getQueueItems()[0].id, smApp.getConnectedServerUdn(), 0, 200, "");
                        upnp.addBrowseUpdateListener(QueueUtils.mInstance);
                        // will start the insert when it comes back
                        return;
                    }
                } else if (class_of_first == DIDLItem.UPnPClass.UPNP_CLASS_MUSIC_TRACK){
                    cannotAddHere = false;
                }
            }
        }

        // The busy dialog is removed before the error, because no insert will follow.
        if (cannotAddHere){
            smApp.removeBusyDialog();
            SMApplication.getInstance().showError(mInstance.mContext,"Cannot add to queue from here. Please continue browsing until you see the tracks or try adding from front panel.\n\nPLEASE CHECK YOUR PLAYER FOR AN UPDATE in Settings > Firmware > Check for updates");
            return;
        }

        // PLAY_NOW, PLAY_FROM_HERE and PLAY_NEXT need the current play index, END_OF_QUEUE only
        // the length, and REPLACE_QUEUE clears first. A value outside these cases matches no
        // branch and sends nothing.
        switch (theQueueOption){

            case QueueUtils.PLAY_NOW:
            case QueueUtils.PLAY_FROM_HERE:
            case QueueUtils.PLAY_NEXT: {
                SMUPnPDevice currentDevice = upnp.getCurrentDevice();
                addToQueuewithPlayOptions(currentDevice, mInstance.queueItems, theQueueOption, upnp, mInstance.queueTaskListener);
                break;
            }
            case QueueUtils.END_OF_QUEUE: {
                SMUPnPDevice currentDevice = upnp.getCurrentDevice();
                addToEndOfQueue(currentDevice, mInstance.queueItems, upnp, mInstance.queueTaskListener);
                break;
            }
            case QueueUtils.REPLACE_QUEUE:
                SMUPnPDevice currentDevice = upnp.getCurrentDevice();
                replaceQueueWithItems(currentDevice, mInstance.queueItems, upnp, mInstance.queueTaskListener, (Activity)mInstance.mContext);
                break;
        }
    }

    /**
     * Sends DeleteAll, and only when that result arrives does it reset the items and hand them to
     * the listener, so the insert lands in an empty queue.
     */
    public static void replaceQueueWithItems(final SMUPnPDevice currentDevice, final QueueItems queueItems, final UPnP upnp, final QueueTaskListener queueTaskListener, final Activity mainActivity){
        // replacing a queue requires 2 cmds

        upnp.sendActionWithArgsOnDevice("DeleteAll", null, currentDevice.udn);
        upnp.addActionResultListener(new ActionUpdateListener() {
            @Override
            public void actionResult(HashMap<String, String> hash) {

                if (hash.get("actionName").equals("DeleteAll")) {
                    // Only the landscape controller activity is told to refresh its queue view.
                    // Other activities are skipped.
                    if (mainActivity instanceof MainControllerActivityLandscape) {
                        ((MainControllerActivityLandscape)mainActivity).forceQueueUpdate();
                    }
                    upnp.removeActionResultListener(this);

                    // After DeleteAll the queue length, insert start and play-from position are
                    // all 0, and the first added item starts playing.
                    queueItems.setPlayFromPosition(0);
                    queueItems.setCurrentQueueLength(0);
                    queueItems.setStartPositionForInsert(0);
                    queueItems.setReplaceCurrentQueue(true);
                    queueItems.setPlayFirstItemWhenAdded(true);

                    queueTaskListener.addItemsToQueue(queueItems);
                }
            }
        });
    }

    /**
     * Reads GetPlaylistLength, and for a non-empty queue also GetMediaQueueIndex, before handing
     * qItems with its insert position to queueTaskListener.
     */
    public static void addToQueuewithPlayOptions(final SMUPnPDevice currentDevice,
                                                 final QueueItems qItems,
                                                 final int theQueueOption,
                                                 final UPnP upnp,
                                                 final QueueTaskListener queueTaskListener){

        upnp.sendActionWithArgsOnDevice("GetPlaylistLength", null, currentDevice.udn);
        upnp.addActionResultListener(new ActionUpdateListener() {
            @Override
            public void actionResult(HashMap<String, String> hash) {

                if (hash.get("actionName").equals("GetPlaylistLength")) {
                    upnp.removeActionResultListener(this);
                    int iPlayListLength;

                    // A missing length ends the chain silently. The listener is already removed,
                    // so no insert starts.
                    if (hash.get("PlaylistLength") == null) {
                        return;
                    }

                    // Integer.parseInt throws NumberFormatException on non-numeric text.
                    iPlayListLength = Integer.parseInt(hash.get("PlaylistLength"));
                    qItems.setCurrentQueueLength(iPlayListLength);

                    // An empty queue ignores the option: items go in at 0 and the first one plays,
                    // even for PLAY_NEXT.
                    if (iPlayListLength == 0){
                        // set insert position at 0
                        qItems.setStartPositionForInsert(0);
                        qItems.setReplaceCurrentQueue(false);
                        qItems.setPlayFirstItemWhenAdded(true);
                        // need to start the insertion task here
                        queueTaskListener.addItemsToQueue(qItems);
                    } else {
                        upnp.sendActionWithArgsOnDevice("GetMediaQueueIndex", null, currentDevice.udn);
                        upnp.addActionResultListener(new ActionUpdateListener() {
                            @Override
                            public void actionResult(HashMap<String, String> hash) {

                                if (hash.get("actionName").equals("GetMediaQueueIndex")) {
                                    upnp.removeActionResultListener(this);
                                    int iMediaQueueIndex;

                                    if (hash.get("MediaQueueIndex") == null) {
                                        return;
                                    }

                                    iMediaQueueIndex = Integer.parseInt(hash.get("MediaQueueIndex"));

                                    // For example, with MediaQueueIndex 2, PLAY_NEXT inserts at 3
                                    // without playing. PLAY_NOW inserts at 3 and plays from 3.
                                    // PLAY_FROM_HERE with a stored play-from of 4 plays from 4 + 2
                                    // + 1 = 7, still inserting at 3.
                                    if (theQueueOption == QueueUtils.PLAY_NEXT) {
                                        qItems.setStartPositionForInsert(iMediaQueueIndex + 1);
                                        qItems.setPlayFirstItemWhenAdded(false);
                                    } else {
                                        // PlayNow || PlayHere

                                        if (theQueueOption == QueueUtils.PLAY_FROM_HERE) {
                                            // offset the selected item's position by the insert position
                                            qItems.setPlayFromPosition(qItems.getPlayFromPosition() + iMediaQueueIndex + 1);
                                        } else {
                                            // standard
                                            qItems.setPlayFromPosition(iMediaQueueIndex + 1);
                                        }
                                        qItems.setStartPositionForInsert(iMediaQueueIndex + 1);
                                        qItems.setPlayFirstItemWhenAdded(true);
                                    }

                                    qItems.setReplaceCurrentQueue(false);

                                    // need to start the insertion task here
                                    queueTaskListener.addItemsToQueue(qItems);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Appends after the last entry. It plays the first added item only when the queue was empty.
     */
    public static void addToEndOfQueue(SMUPnPDevice currentDevice, final QueueItems qItems, UPnP upnp, final QueueTaskListener queueTaskListener){

        // A null qItems returns before any action is sent.
        if (qItems == null) {
            return;
        }

        upnp.sendActionWithArgsOnDevice("GetPlaylistLength", null, currentDevice.udn);
        upnp.addActionResultListener(new ActionUpdateListener() {
            @Override
            public void actionResult(HashMap<String, String> hash) {

                if (hash.get("actionName").equals("GetPlaylistLength")) {
                    upnp.removeActionResultListener(this);
                    int iPlayListLength;
                    String strLen = hash.get("PlaylistLength");

                    if ( strLen == null) {
                        return;
                    }
                    iPlayListLength = Integer.parseInt(strLen);
                    qItems.setCurrentQueueLength(iPlayListLength);
                    // The insert position equals the length. For example, a 5-entry queue takes
                    // new items from index 5 without playing, while a length of 0 inserts at 0 and
                    // plays.
                    qItems.setStartPositionForInsert(iPlayListLength);
                    qItems.setReplaceCurrentQueue(false);
                    if (iPlayListLength == 0){
                        qItems.setPlayFirstItemWhenAdded(true);
                    } else {
                        qItems.setPlayFirstItemWhenAdded(false);
                    }
                    // need to start the insertion task here
                    queueTaskListener.addItemsToQueue(qItems);
                }
            }
        });
    }

    /**
     * Maps a context-menu item id to a queue option. For example, track_play_next gives 101
     * (PLAY_NEXT), and an id matching no case gives -1.
     */
    public static int convertItemIdToQueueOption(int theItemID){

        int insert_position = -1;

        switch (theItemID) {
            case R.id.album_play_now:
            case R.id.folder_play_now:
            case R.id.track_play_now:
                insert_position = QueueUtils.PLAY_NOW;
                break;

            case R.id.album_play_next:
            case R.id.folder_play_next:
            case R.id.track_play_next:
                insert_position = QueueUtils.PLAY_NEXT;
                break;

            case R.id.track_play_from_here:
                insert_position = QueueUtils.PLAY_FROM_HERE;
                break;

            case R.id.album_add_to_end:
            case R.id.folder_add_to_end:
            case R.id.track_add_to_end:
                insert_position = QueueUtils.END_OF_QUEUE;
                break;

            case R.id.album_replace_queue:
            case R.id.track_replace_queue:
            case R.id.folder_replace_queue:
                insert_position = QueueUtils.REPLACE_QUEUE;
                break;
        }
        return insert_position;
    }

    /**
     * Translates a queue option into the device's QueueFolder Action string. END_OF_QUEUE and any
     * unknown value, such as -1, both give "APPEND".
     */
    public static String getSMQueueAddAction(int thePlayOption){

        String theAddAction;

        switch(thePlayOption){
            case QueueUtils.PLAY_NOW:
                theAddAction = "PLAY_NOW";
                break;
            case QueueUtils.PLAY_FROM_HERE:
                theAddAction = "PLAY_FROM_HERE";
                break;
            case QueueUtils.PLAY_NEXT:
                theAddAction = "PLAY_NEXT";
                break;
            case QueueUtils.END_OF_QUEUE:
                theAddAction = "APPEND";
                break;
            case QueueUtils.REPLACE_QUEUE:
                theAddAction = "REPLACE";
                break;
            default:
                theAddAction = "APPEND";
                break;
        }
        return theAddAction;
    }
    
    /*
        Queue Update Notifier. Registered listeners are told when the queue changes.
     */

    private Set<QueueUpdateNotification> observerList   = new HashSet<QueueUpdateNotification>();

    /**
     * Callback for observers that need to react when the queue changes.
     */
    public interface QueueUpdateNotification {
        void showQueueNotification();
    }

    /**
     * Backed by a HashSet, so adding the same listener twice keeps one entry.
     */
    public static void addQueueUpdateListener(QueueUpdateNotification listener) {
        mInstance.observerList.add(listener);
    }

    public static void removeQueueUpdateListener(QueueUpdateNotification listener) {
        mInstance.observerList.remove(listener);
    }

    /**
     * Calls every observer under the class lock. It loops over a copy, so a listener that throws
     * can be removed from the set without disturbing the iteration, and the remaining listeners
     * are still called.
     */
    public static void notifyQueueUpdateListeners() {
        synchronized(QueueUtils.class) {
            // iterate over a copy so failing listeners can be removed
            for(QueueUpdateNotification listener: new ArrayList<QueueUpdateNotification>(mInstance.observerList)) {
                try {
                    listener.showQueueNotification();
                } catch (Exception e) {
                    removeQueueUpdateListener(listener);
                }
            }
        }
    }

    // When we use QueueFolder, we'll wait here for either
    // action results or stateVariableUpdates depending on the firmware version
    // we might get here from another user changing the queue, this might be undesirable some times...
    @Override
    public void stateVariableUpdate(String service, String device, String stateVar, String value) {
        // Just the queue xml (NavigatorStatusXML)
        if (stateVar.equals("NavigatorStatusXML")) {
            // Only NavigatorStatusXML is acted on. The raw XML is posted as msg.obj so parsing
            // runs on the handler's looper thread rather than the UPnP callback thread.
            Log.d("UPnPMenuFragment", value);
            if (mNavigatorStatusXMLParseHandler != null) {
                Message msg = mNavigatorStatusXMLParseHandler.obtainMessage();
                msg.obj = value;
                mNavigatorStatusXMLParseHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Forwards the browse data unparsed to mBrowseXMLParseHandler for handling on its thread.
     */
    @Override
    public void browseUpdateListener(SMUPnPBrowseData theBrowseData) {
        if (mBrowseXMLParseHandler != null) {
            Message msg = mBrowseXMLParseHandler.obtainMessage();
            msg.obj = theBrowseData;
            mBrowseXMLParseHandler.sendMessage(msg);
        }
    }
    
    /**
     * Parses the DIDL-Lite result into DIDLItems, makes them the new queueItems, stops listening
     * for browses and re-runs the track insert with cached_QueueOption.
     */
    private void browseUpdate(Message msg) {

        SMUPnPBrowseData bd = (SMUPnPBrowseData)msg.obj;
        DIDLMetadataXMLHandler theXML = new DIDLMetadataXMLHandler();
        try {
            Xml.parse(bd.browseData, theXML);
            // replace the queue items with the browsed tracks and retry the insert
            QueueUtils.mInstance.queueItems = new QueueItems(theXML.DIDLItemArray);
            SMApplication.getInstance().getUPnP().removeBrowseUpdateListener(QueueUtils.mInstance);
            QueueUtils.addToQueueWithInsertPlaylistTrackAction(QueueUtils.mInstance.cached_QueueOption);
        } catch (Exception e) {
        }
    }

    /**
     * Turns NavigatorStatusXML updates into completion, a track-insert retry, or continued
     * waiting.
     */
    private NavigatorStatusXMLParseHandler mNavigatorStatusXMLParseHandler = new NavigatorStatusXMLParseHandler(this);
    private static final class NavigatorStatusXMLParseHandler extends Handler {
        /**
         * Weak, so the handler does not keep the QueueUtils it was built with alive.
         */
        WeakReference<QueueUtils> mContext;

        public NavigatorStatusXMLParseHandler(QueueUtils thePageListInterface) {
            mContext = new WeakReference<QueueUtils>(thePageListInterface);
        }

        @Override
        public void handleMessage(Message msg) {
            QueueUtils p = mContext.get();
            if (p == null)
                return;

            // if there is no device or idle mode is enabled, assume things went ok and just remove the busy dialog
            UPnP upnp = SMApplication.getInstance().getUPnP();
            SMUPnPDevice currentDevice = null;
            boolean idleModeEnabled = true;
            if (upnp != null){
                currentDevice = upnp.getCurrentDevice();
                if (currentDevice != null){
                    idleModeEnabled = currentDevice.idleModeEnabled();
                }
            }

            if (idleModeEnabled == true) {
                if (upnp != null) {
                    upnp.removeStateVariableUpdateListener(QueueUtils.mInstance);
                }
                QueueUtils.mInstance.itemsAddedSucessfully();
                return;
            }

            String rawXML = (String) msg.obj;
            MenuXMLHandler theXML = new MenuXMLHandler();
            try {
                Xml.parse(rawXML, theXML);
                // Looks up the now-playing navigator. Until that entry carries a lastMessage the
                // listener stays registered and the next update is checked.
                NavigatorItem ni = theXML.navigatorDictionary
                        .get(currentDevice.nowplayingNavigatorId);
                if (ni != null && ni.lastMessage != null) {
                    upnp.removeStateVariableUpdateListener(QueueUtils.mInstance);
                    // "No such object" means the folder action failed, so the track-insert path is
                    // used with the remembered option. Any other message counts as success.
                    if (ni.lastMessage.message.contentEquals("No such object")){
                        QueueUtils.addToQueueWithInsertPlaylistTrackAction(QueueUtils.mInstance.cached_QueueOption);
                    } else {
                        QueueUtils.mInstance.itemsAddedSucessfully();
                    }
                }
            } catch (SAXException ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Moves browse results onto its looper thread and calls browseUpdate there.
     */
    private BrowseXMLParseHandler mBrowseXMLParseHandler = new BrowseXMLParseHandler(this);
    private static final class BrowseXMLParseHandler extends Handler {
        WeakReference<QueueUtils> mContext;

        public BrowseXMLParseHandler(QueueUtils thePageListInterface) {
            mContext = new WeakReference<QueueUtils>(thePageListInterface);
        }

        @Override
        public void handleMessage(Message msg) {
            QueueUtils p = mContext.get();
            if (p == null)
                return;

            p.browseUpdate(msg);
        }
    };

    /**
     * Shared by both completion routes. It removes the busy dialog and passes the current
     * queueItems to the listener set by setQueueObjects.
     */
    private void itemsAddedSucessfully(){
        SMApplication.getInstance().removeBusyDialog();
        QueueUtils.mInstance.queueTaskListener.itemsAddedSuccessfully(QueueUtils.mInstance.queueItems);
    }
}
