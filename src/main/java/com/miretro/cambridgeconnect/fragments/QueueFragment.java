/*
 * Keeps a list of the connected player's queue in step with the player by sending UPnP actions and
 * matching each result to its action name. A refresh asks for the length, reads the track details
 * in pages of PAGE_SIZE into one handler, shows them, and then asks which entry is playing; each
 * step starts from the previous step's result. Each refresh takes a new value of generation. A
 * result reaches its step only if generation still holds that value and the fragment is resumed,
 * so replies to an older refresh, or replies arriving after a pause or disconnect, are ignored.
 * Queue notifications, playback state changes and connections all go through a delayed refresh
 * that restarts its wait on each request.
 */
package com.miretro.cambridgeconnect.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.XML.PlaybackWrapper;
import com.miretro.cambridgeconnect.XML.PlaylistTrackDetailsXMLHandler;
import com.miretro.cambridgeconnect.objects.QueueUtils;
import com.velrevo.platinum.ActionUpdateListener;
import com.velrevo.platinum.SMUPnPDevice;
import com.velrevo.platinum.StateVariableUpdateListener;
import com.velrevo.platinum.UPnP;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the connected player's queue: its length (GetPlaylistLength), its tracks read page by
 * page (GetPlaylistTrackDetails) and the playing one (GetMediaQueueIndex). Tapping a track plays
 * it (SetCurrentPlaylistTrack); the clear button empties the queue (DeleteAll). The list is read
 * again when the app adds to the queue or the player reports a playback change.
 */
public class QueueFragment extends Fragment implements QueueUtils.QueueUpdateNotification, StateVariableUpdateListener {

    /**
     * Number of tracks asked for per GetPlaylistTrackDetails call. A 40-track queue takes three
     * calls, starting at 0, 16 and 32.
     */
    private static final int PAGE_SIZE = 16;
    /**
     * Milliseconds that scheduleRefresh waits. Each new request restarts the wait, so a burst of
     * notifications yields one refresh.
     */
    private static final long REFRESH_DELAY = 500;

    private ListView listView;
    private TextView messageView;
    private Button clearButton;
    private final QueueAdapter adapter = new QueueAdapter();
    /**
     * Bound to the main looper, so a refresh scheduled from a native callback thread runs on the
     * UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Counts refreshes, so results of an older refresh or of a paused fragment are dropped */
    private int generation;
    /**
     * Queue length, taken from the last GetPlaylistLength reply and then from each page's
     * PlaylistTotal. readPage stops once it has read this many.
     */
    private int total;
    /**
     * True between onResume and onPause. Both refresh and the delivery of results require it.
     */
    private boolean resumed;

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_queue, container, false);
        listView = (ListView) view.findViewById(R.id.queue_listview);
        messageView = (TextView) view.findViewById(R.id.queue_message);
        clearButton = (Button) view.findViewById(R.id.queue_clear_button);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The id is the entry's SparseArray key, as returned by getItemId, and that key is
                // what the player is asked to play.
                playTrack((int) id);
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearQueue();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Registered here and removed in onPause, so notifications arrive only while the fragment
        // is resumed.
        QueueUtils.addQueueUpdateListener(this);
        UPnP upnp = SMApplication.getInstance().getUPnP();
        if (upnp != null) {
            upnp.addStateVariableUpdateListener(this);
        }
        refresh();
    }

    @Override
    public void onPause() {
        QueueUtils.removeQueueUpdateListener(this);
        UPnP upnp = SMApplication.getInstance().getUPnP();
        if (upnp != null) {
            upnp.removeStateVariableUpdateListener(this);
        }
        // Cancelling the pending refresh and advancing generation makes any reply still in flight
        // fail the check in listenFor.
        mHandler.removeCallbacks(refreshRunnable);
        generation++;
        resumed = false;
        super.onPause();
    }

    public void onDeviceConnected() {
        scheduleRefresh();
    }

    public void onDeviceDisconnected() {
        // Same effect as a pause: the pending refresh is cancelled and outstanding replies are
        // ignored.
        mHandler.removeCallbacks(refreshRunnable);
        generation++;
        // The view may not exist yet, or any more, when the activity forwards this event.
        if (getView() != null) {
            showMessage(R.string.no_player_detected);
        }
    }

    @Override
    public void showQueueNotification() {
        scheduleRefresh();
    }

    /**
     * May come on a native thread. A track change can mean a changed queue too.
     */
    @Override
    public void stateVariableUpdate(String devUDN, String serviceId, String name, String value) {
        if ("PlaybackXML".equals(name) || "AVTransportURI".equals(name)) {
            scheduleRefresh();
        }
    }

    private void scheduleRefresh() {
        // Removing first makes the call restart the wait instead of queueing a second refresh.
        mHandler.removeCallbacks(refreshRunnable);
        mHandler.postDelayed(refreshRunnable, REFRESH_DELAY);
    }

    /**
     * The connected player, or null after showing why there is none.
     */
    private SMUPnPDevice currentDevice() {
        UPnP upnp = SMApplication.getInstance().getUPnP();
        SMUPnPDevice device = upnp == null ? null : upnp.getCurrentDevice();
        // A player in idle mode counts as no player.
        if (device == null || device.idleModeEnabled()) {
            showMessage(R.string.no_player_detected);
            return null;
        }
        return device;
    }

    private void refresh() {
        // When currentDevice returns null, it has already shown the no-player message.
        if (!resumed || currentDevice() == null) {
            return;
        }
        // Taking a new generation here invalidates every reply still expected by an earlier
        // refresh.
        final int refreshGeneration = ++generation;
        // A list already on screen stays visible while it reloads; the wait message replaces only
        // an empty list.
        if (adapter.getCount() == 0) {
            showMessage(R.string.please_wait);
        }
        sendAction("GetPlaylistLength", null, refreshGeneration, new ActionUpdateListener() {
            @Override
            public void actionResult(HashMap<String, String> result) {
                // A missing PlaylistLength makes parseInt throw NumberFormatException. listenFor
                // catches it, so the list stays as it was.
                total = Integer.parseInt(result.get("PlaylistLength"));
                if (total == 0) {
                    // An empty queue skips both the detail reads and the index request.
                    adapter.setEntries(new SparseArray<PlaybackWrapper>());
                    showMessage(R.string.queue_empty);
                } else {
                    // A fresh handler for each refresh, so the pages of this refresh gather in one
                    // array.
                    readPage(new PlaylistTrackDetailsXMLHandler(), 0, refreshGeneration);
                }
            }
        });
    }

    /**
     * Reads the tracks from start on into the handler, then the next page until all are read.
     */
    private void readPage(final PlaylistTrackDetailsXMLHandler details, int start, final int refreshGeneration) {
        // The handler keeps the requested window as strings, and the request arguments are read
        // back from it.
        details.setPlaylistStart(Integer.toString(start));
        details.setPlaylistCount(Integer.toString(PAGE_SIZE));
        Map<String, String> args = new HashMap<>();
        args.put("Start", details.getPlaylistStart());
        args.put("Count", details.getPlaylistCount());
        sendAction("GetPlaylistTrackDetails", args, refreshGeneration, new ActionUpdateListener() {
            @Override
            public void actionResult(HashMap<String, String> result) {
                // PlaybackDetailsArray is the same array across pages. Comparing its size before
                // and after parsing shows whether this page added entries.
                int before = details.PlaybackDetailsArray.size();
                try {
                    Xml.parse(result.get("Result"), details);
                    total = Integer.parseInt(details.getPlaylistTotal());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int read = details.PlaybackDetailsArray.size();
                // The next request starts at the count read so far, and only while the page added
                // entries, so a page that adds none ends the loop even below total. With total 40,
                // the reads end at 16, 32 and 40, and the third reply ends the loop.
                if (read < total && read > before) {
                    readPage(details, read, refreshGeneration);
                } else {
                    adapter.setEntries(details.PlaybackDetailsArray);
                    showList();
                    readQueueIndex(refreshGeneration);
                }
            }
        });
    }

    private void readQueueIndex(int refreshGeneration) {
        sendAction("GetMediaQueueIndex", null, refreshGeneration, new ActionUpdateListener() {
            @Override
            public void actionResult(HashMap<String, String> result) {
                // getView compares this index with each entry's key, so the matching row is drawn
                // bold.
                adapter.setCurrentIndex(Integer.parseInt(result.get("MediaQueueIndex")));
            }
        });
    }

    private void playTrack(int trackId) {
        SMUPnPDevice device = currentDevice();
        if (device == null) {
            return;
        }
        // The reply counts only if no refresh started meanwhile. The index request then takes
        // whatever generation holds when the reply arrives.
        listenFor("SetCurrentPlaylistTrack", generation, new ActionUpdateListener() {
            @Override
            public void actionResult(HashMap<String, String> result) {
                readQueueIndex(generation);
            }
        });
        QueueUtils.setCurrentQueueTrack(device, trackId, SMApplication.getInstance().getUPnP());
    }

    private void clearQueue() {
        // Once the player answers DeleteAll, a full refresh shows the emptied queue, unless a
        // newer refresh has started meanwhile.
        sendAction("DeleteAll", null, generation, new ActionUpdateListener() {
            @Override
            public void actionResult(HashMap<String, String> result) {
                refresh();
            }
        });
    }

    private void sendAction(String action, Map<String, String> args, int refreshGeneration, ActionUpdateListener onResult) {
        SMUPnPDevice device = currentDevice();
        if (device == null) {
            return;
        }
        // The listener is in place before the request is sent.
        listenFor(action, refreshGeneration, onResult);
        SMApplication.getInstance().getUPnP().sendActionWithArgsOnDevice(action, args, device.udn);
    }

    /**
     * Hands the next result of the action to onResult, unless a newer refresh started meanwhile.
     */
    private void listenFor(final String action, final int refreshGeneration, final ActionUpdateListener onResult) {
        final UPnP upnp = SMApplication.getInstance().getUPnP();
        upnp.addActionResultListener(new ActionUpdateListener() {
            @Override
            public void actionResult(HashMap<String, String> result) {
                // Results for other actions pass by. The first result for this action removes the
                // listener whether or not it is still wanted, so each call consumes one reply.
                if (action.equals(result.get("actionName"))) {
                    upnp.removeActionResultListener(this);
                    if (refreshGeneration == generation && resumed) {
                        try {
                            onResult.actionResult(result);
                        } catch (NumberFormatException e) {
                            // A result without its value leaves the list as it is
                        }
                    }
                }
            }
        });
    }

    private void showMessage(int message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the list's space in the layout while the message shows.
        listView.setVisibility(View.INVISIBLE);
        // Clearing is possible only while a list is shown.
        clearButton.setEnabled(false);
    }

    private void showList() {
        messageView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        clearButton.setEnabled(true);
    }

    /**
     * The queue's tracks, keyed by their position in the queue.
     */
    private class QueueAdapter extends BaseAdapter {

        /**
         * Replaced as a whole by setEntries. Rows follow the array's ascending key order.
         */
        private SparseArray<PlaybackWrapper> entries = new SparseArray<>();
        /**
         * -1 until the first GetMediaQueueIndex reply.
         */
        private int currentIndex = -1;

        void setEntries(SparseArray<PlaybackWrapper> entries) {
            this.entries = entries;
            notifyDataSetChanged();
        }

        void setCurrentIndex(int currentIndex) {
            this.currentIndex = currentIndex;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public PlaybackWrapper getItem(int position) {
            // Row positions index the array in key order, while the key itself serves as the item
            // id.
            return entries.valueAt(position);
        }

        @Override
        public long getItemId(int position) {
            return entries.keyAt(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows use the platform's two-line item layout, with the title in text1 and the
                // artist in text2.
                convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            PlaybackWrapper track = getItem(position);
            TextView title = (TextView) convertView.findViewById(android.R.id.text1);
            TextView artist = (TextView) convertView.findViewById(android.R.id.text2);
            title.setText(track.title);
            title.setTypeface(null, getItemId(position) == currentIndex ? Typeface.BOLD : Typeface.NORMAL);
            artist.setText(track.artist);
            return convertView;
        }
    }
}
