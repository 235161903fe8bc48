/*
 * Shows what the selected UPnP player is playing and sends it transport keys and seek requests.
 * onResume registers the fragment as action-result and server-changed listener, asks the device
 * for its transport actions and starts a 500 ms timer that polls GetPositionInfo; onPause undoes
 * all of this. Replies reach actionResult, which hands position strings to TrackProgressHandler,
 * while playback bundles posted to PlaybackXMLParseHandler go through playbackXMLUpdate, which
 * switches on playback mode and then calls updatePlaybackMetadata. Subclasses supply the views and
 * register the playback handler, and mInstance, chosen from the subclass type, picks
 * layout-specific behaviour.
 */
package com.miretro.cambridgeconnect.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.XML.PlaybackWrapper;
import com.miretro.cambridgeconnect.activities.NowPlayingFullScreenActivity;
import com.miretro.cambridgeconnect.objects.Utils;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.velrevo.platinum.ActionUpdateListener;
import com.velrevo.platinum.SMDeviceSourceIndex;
import com.velrevo.platinum.SMUPnPDevice;
import com.velrevo.platinum.SMUPnPServer;
import com.velrevo.platinum.SeekModeEnum;
import com.velrevo.platinum.ServerChangedListener;
import com.velrevo.platinum.UPnP;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class NowPlayingBaseFragment extends Fragment implements ActionUpdateListener, ServerChangedListener {

    /**
     * Tags stored in mInstance to tell the three subclass layouts apart; a fragment matching none
     * of them keeps mInstance at 0.
     */
    private static final int LANDSCAPE_NOW_PLAYING =  11;
    private static final int PORTRAIT_NOW_PLAYING  =  12;
    private static final int FULLSCREEN_NOW_PLAYING = 10;

    /**
     * Abstract transport commands; sendAVControlToPlayer maps each one to the Key string of a
     * KeyPressed action.
     */
    public enum AVTransportKeys {
        PLAY_PAUSE,
        STOP,
        NEXT,
        PREVIOUS
    }

    protected ImageButton playPauseButton = null;
    protected ImageButton stopButton = null;
    protected ImageButton previousButton = null;
    protected ImageButton nextButton = null;
    protected ImageButton volumeButton = null;
    protected ImageButton volumeMuteButton = null;
    protected ImageButton addRadioPreset = null;
    protected ImageButton nowplayingSpotifyButton = null;
    /**
     * Set to true only once a playback bundle carries the allowNowPlayingFullScreen flag, and
     * reset to false by updateViewsForNoPlaybackdetails.
     */
    protected boolean allowNowPlayingFullScreen = false;

    protected TextView nowplayingSubTitle = null;
    protected TextView nowplayingSubTitle2 = null;
    protected TextView nowplayingBitRate = null;
    protected ImageView nowplayingArtworkView = null;
    protected TextView nowplayingTrackTitle = null;
    protected TextView currentTrackTimeLabel = null;
    protected TextView trackDurationLabel = null;
    protected ImageButton volumeUpButton = null;

    /**
     * While true, updateTrackProgress leaves the seek bar position and the elapsed-time label
     * alone, so polling does not move the thumb while it is being dragged; this class only reads
     * it.
     */
    protected boolean mbIsSlidingSeekBar = false;
    /**
     * Set from the GetCurrentTransportActions reply when its Actions string contains "Seek", and
     * forced to false in cast mode.
     */
    protected boolean mbIsSeekAvailable;
    /**
     * True only in Spotify mode; updateTrackProgress then shows the plain progress bar instead of
     * the seek bar.
     */
    protected boolean mbIsPlayingSpotify;
    /**
     * One of the three layout tags, set in onCreate; decides which metadata fields are filled and
     * whether displayTrackProgress may start or stop polling.
     */
    private int mInstance;

    protected PlaybackXMLParseHandler mPlaybackHandler;
    protected TrackProgressHandler mTrackProgressHandler;
    protected boolean mbIsPlaying;
    /**
     * Seek offset in seconds that is waiting to be applied; -1 means none. displayTrackProgress
     * sends it as a seek the next time playback is reported as playing, then resets it.
     */
    protected int mStoredSeekOffset = -1;

    /**
     * Cleared by startUpdateTimer and set by stopUpdateTimer, so it mirrors whether polling was
     * last stopped.
     */
    protected boolean invalidateUpdate = false;


    protected TextView nowPlayingCastTextView = null;
    protected ProgressBar trackProgressBar = null;
    protected SeekBar trackSeekBar = null;
    protected RelativeLayout trackTimeLayout = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment and held through a weak reference, so queued playback messages
        // do not keep a destroyed fragment alive.
        mPlaybackHandler = new PlaybackXMLParseHandler(this);

        // Most specific layout wins through the instanceof chain; if no subclass matches, neither
        // the full-screen nor the landscape metadata branch runs later.
        if(this instanceof NowPlayingFragmentPortrait) {
            mInstance = PORTRAIT_NOW_PLAYING;
        } else if (this instanceof NowPlayingFragmentLandscape) {
            mInstance = LANDSCAPE_NOW_PLAYING;
        } else if (this instanceof NowPlayingFullScreenFragment) {
            mInstance = FULLSCREEN_NOW_PLAYING;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are added before the transport-actions request, so the reply reaches
        // actionResult and refreshes mbIsSeekAvailable.
        UPnP upnp = SMApplication.getInstance().getUPnP();
        if (upnp != null) {
            upnp.addActionResultListener(this);
            registerPlaybackStateHandler();
            if (upnp.getCurrentDevice() != null)
                upnp.getCurrentTransportActions(0, upnp.getCurrentDevice().udn);
        }

        // Runs even when the service is missing; initUpnp then does nothing.
        initUpnp();
        // Buttons stay disabled until a playback bundle in playbackXMLUpdate turns them back on
        // for the current mode.
        changeTransportButtonsState(false);
        // Polling starts on every resume whatever the playback state; displayTrackProgress may
        // stop it again once the state is known.
        startUpdateTimer();
    }

    public abstract void registerPlaybackStateHandler();
    public abstract void onDeviceConnected();
    public abstract void onDeviceDisconnected(SMUPnPDevice device);
    /**
     * Server add and remove events are ignored; only the no-argument serverRemoved below reacts.
     */
    @Override public void serverAdded(SMUPnPServer server) { }
    @Override public void serverRemoved(SMUPnPServer server) { }
    @Override public void serverAdded() {  }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume and initUpnp: both listeners are removed and polling stops, so no
        // replies reach a paused fragment.
        UPnP upnp = SMApplication.getInstance().getUPnP();
        if (upnp != null) {
            upnp.removeActionResultListener(this);
            upnp.removeServerChangedListener(this);
        }

        unregisterPlaybackStateHandler();
        // Also drops the handler, so the next onResume builds a fresh one.
        stopUpdateTimer();
    }

    public abstract void unregisterPlaybackStateHandler();

    private void initUpnp() {
        UPnP upnp = SMApplication.getInstance().getUPnP();
        if (upnp != null) {
            upnp.addServerChangedListener(this);
        }
    }

    @Override
    public void serverRemoved() {
        // When the media server goes away, the host activity is backed out of and a local
        // broadcast with the disable action tells other components to disable their actions.
        NowPlayingFullScreenActivity npActivity = (NowPlayingFullScreenActivity) getActivity();
        if (npActivity != null)
            npActivity.onBackPressed();

        Intent intent = new Intent("com.miretro.cambridgeconnect.tidal.disable_action");

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Guards run in order: a detached fragment returns silently, while a missing service, missing
     * device or a device in idle mode each show a toast and send nothing. Otherwise the key goes
     * out as a KeyPressed action to the device UDN, e.g. NEXT becomes Key=SKIP_NEXT with
     * Duration=SHORT.
     */
    protected final void sendAVControlToPlayer(@NonNull AVTransportKeys transportAction) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        UPnP upnp = SMApplication.getInstance().getUPnP();
        if (upnp == null) {
            Toast.makeText(activity,
                    getString(R.string.no_cambridge_connect_upnp_service),
                    Toast.LENGTH_LONG)
                    .show();

            return;
        }

        SMUPnPDevice currentDevice = upnp.getCurrentDevice();
        if (currentDevice == null) {
            Toast.makeText(activity,
                    getString(R.string.no_player_detected),
                    Toast.LENGTH_LONG)
                    .show();

            return;
        }

        if (currentDevice.idleModeEnabled()) {
            Toast.makeText(activity,
                    currentDevice.friendlyName + getString(R.string.idle_mode_no_access),
                    Toast.LENGTH_LONG)
                    .show();

            return;
        }

        Map<String, String> args = new HashMap<>();

        switch (transportAction) {
            case PLAY_PAUSE:
                args.put("Key", "PLAY_PAUSE");
                args.put("Duration", "SHORT");
                break;

            case STOP:
                args.put("Key", "STOP");
                args.put("Duration", "SHORT");
                break;

            case NEXT:
                args.put("Key", "SKIP_NEXT");
                args.put("Duration", "SHORT");
                break;

            case PREVIOUS:
                args.put("Key", "SKIP_PREVIOUS");
                args.put("Duration", "SHORT");
                break;
            default:
                return;
        }

        if (args.containsKey("Key")) {
            upnp.sendActionWithArgsOnDevice("KeyPressed",
                    args,
                    currentDevice.udn);
        }
    }


    /**
     * Same guards and toasts as sendAVControlToPlayer, then a seek on instance 0 in ABS_TIME mode
     * with the given time string, which displayTrackProgress builds through
     * Utils.getFormattedTime(offset, true).
     */
    protected void sendSeekAction(String relativeTime) {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        UPnP upnp = SMApplication.getInstance().getUPnP();
        if (upnp == null) {
            Toast.makeText(activity,
                    getString(R.string.no_cambridge_connect_upnp_service),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        SMUPnPDevice currentDevice = upnp.getCurrentDevice();
        if (currentDevice == null) {
            Toast.makeText(activity,
                    getString(R.string.no_player_detected),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (currentDevice.idleModeEnabled()) {
            Toast.makeText(activity,
                    currentDevice.friendlyName + getString(R.string.idle_mode_no_access),
                    Toast.LENGTH_LONG).show();
            return;
        }

        upnp.seek(0, SeekModeEnum.ABS_TIME.name(), relativeTime, currentDevice.udn);
    }

    /**
     * Delivers polled position messages to trackProgressUpdate; once the fragment has been
     * collected, messages are dropped.
     */
    protected static final class TrackProgressHandler extends Handler {

        WeakReference<NowPlayingBaseFragment> mContext;

        TrackProgressHandler(NowPlayingBaseFragment context) {
            mContext = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            NowPlayingBaseFragment context = mContext.get();
            if (context != null) {
                context.trackProgressUpdate(msg);
            }
        }
    }

    /**
     * Delivers playback bundles, expected in msg.obj, to playbackXMLUpdate; messages are dropped
     * once the fragment has been collected.
     */
    protected static final class PlaybackXMLParseHandler extends Handler {

        WeakReference<NowPlayingBaseFragment> mContext;

        PlaybackXMLParseHandler(NowPlayingBaseFragment context) {
            mContext = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            NowPlayingBaseFragment context = mContext.get();
            if (context != null) {
                context.playbackXMLUpdate(msg);
            }
        }
    }

    /**
     * Reuses the existing handler if there is one; the first poll runs 500 ms after the call.
     */
    protected void startUpdateTimer() {
        invalidateUpdate = false;
        if (mTrackProgressHandler == null) {
            mTrackProgressHandler = new TrackProgressHandler(this);
        }
        mTrackProgressHandler.postDelayed(updateTimer, 500);
    }

    protected void stopUpdateTimer() {
        if (mTrackProgressHandler != null) {
            invalidateUpdate = true;
            mTrackProgressHandler.removeCallbacks(updateTimer);
            // Nulling the handler is how displayTrackProgress and updateViewsForNoPlaybackdetails
            // tell that polling is stopped.
            mTrackProgressHandler = null;
        }
    }


    /**
     * Polls the position, then schedules itself again 500 ms later; the chain ends only when
     * stopUpdateTimer removes the pending callback.
     */
    protected Runnable updateTimer = new Runnable() {
        public void run() {
            getPositionInfo();
            mTrackProgressHandler.postDelayed(updateTimer, 500);
        }
    };

    @Override
    public void actionResult(HashMap<String, String> results) {
        // Dispatches on actionName. A GetPositionInfo reply is forwarded only when it has both
        // RelTime and TrackDuration and polling is still running, packed as a two-item list
        // [RelTime, TrackDuration]. A transport-actions reply sets seek availability from a plain
        // substring test.
        if (results != null && results.size() > 0 && results.containsKey("actionName")) {
            if (results.get("actionName").equals("GetPositionInfo")) {
                if (results.get("RelTime") != null && results.get("TrackDuration") != null) {
                    if (mTrackProgressHandler != null) {
                        Message msg = mTrackProgressHandler.obtainMessage();
                        ArrayList<String> al = new ArrayList<String>();
                        al.add(results.get("RelTime"));
                        al.add(results.get("TrackDuration"));
                        msg.obj = al;
                        mTrackProgressHandler.sendMessage(msg);
                    }
                }
            } else if (results.get("actionName").equals("GetCurrentTransportActions")) {
                if (results.containsKey("Actions")) {
                    String actions = results.get("Actions");
                    mbIsSeekAvailable = actions.contains("Seek");
                    if (mbIsSeekAvailable)
                        Logger.d("Seek is available");
                    else
                        Logger.d("Seek is not available.");
                }
            }
        }
    }

    /**
     * Blanks the text fields and hides the cast label, time row and preset button. The four
     * transport buttons are enabled without null checks, so they must already be bound when this
     * runs.
     */
    protected void clearNowPlayingInfo() {
        if (nowplayingSubTitle != null)
            nowplayingSubTitle.setText("");
        if (nowplayingSubTitle2 != null)
            nowplayingSubTitle2.setText("");
        if (nowplayingBitRate != null)
            nowplayingBitRate.setText("");
        if (nowPlayingCastTextView != null)
            nowPlayingCastTextView.setVisibility(View.GONE);

        playPauseButton.setEnabled(true);
        previousButton.setEnabled(true);
        nextButton.setEnabled(true);
        stopButton.setEnabled(true);

        if(trackTimeLayout != null)
            trackTimeLayout.setVisibility(View.INVISIBLE);
        if(addRadioPreset != null)
            addRadioPreset.setVisibility(View.GONE);
    }

    /**
     * Both values are in seconds. Only positive readings are stored on the application object, so
     * a zero reading, e.g. relTime 0 at the very start of a track, keeps the last stored value for
     * later redraws while paused.
     */
    private void updateTrackProgress(Integer relTime, Integer durTime) {

        if(relTime > 0) {
            SMApplication.getInstance().setCurrentElapsedTime(relTime);
        }

        if(durTime > 0) {
            SMApplication.getInstance().setTotalDurationTime(durTime);
        }

        // The seek bar check also covers trackProgressBar, so layouts that have one must have
        // both. The seek bar is shown only when the device can seek and Spotify is not playing;
        // otherwise the read-only progress bar is shown.
        if (trackSeekBar != null) {
            trackProgressBar.setMax(durTime);
            trackProgressBar.setProgress(relTime);

            if (mbIsSeekAvailable && !mbIsPlayingSpotify) {//show seekbar
                if (!mbIsSlidingSeekBar) {
                    trackSeekBar.setMax(durTime);
                    trackSeekBar.setProgress(relTime);
                }
                trackSeekBar.setVisibility(View.VISIBLE);
                trackProgressBar.setVisibility(View.INVISIBLE);
            } else { //show progressbar
                trackSeekBar.setVisibility(View.INVISIBLE);
                trackProgressBar.setVisibility(View.VISIBLE);
            }
        }

        if (!mbIsSlidingSeekBar)
            if(currentTrackTimeLabel != null)
                currentTrackTimeLabel.setText(Utils.getFormattedTime(relTime, false).toString());

        if(trackDurationLabel != null)
            trackDurationLabel.setText(Utils.getFormattedTime(durTime, false).toString());
    }

    /**
     * Request the relevant device for the current elapsed track progress.
     */
    private void getPositionInfo() {
        // Requests position info for InstanceID "0" from the current device; the reply comes back
        // through actionResult and then trackProgressUpdate.
        UPnP upnp = SMApplication.getInstance().getUPnP();
        if (upnp != null) {
            SMUPnPDevice mRenderer = upnp.getCurrentDevice();
            if (mRenderer != null) {
                Map<String, String> args = new HashMap<>();
                args.put("InstanceID", "0");
                upnp.sendActionWithArgsOnDevice("GetPositionInfo", args, mRenderer.udn);
            }
        }
    }

    /**
     * Parses the two HH:mm:ss strings and turns them into seconds. Formatter and Calendar both use
     * the default time zone, so the fields come back as written, e.g. "00:03:25" gives 25 + 3*60 +
     * 0*3600 = 205. A string that does not parse leaves the display unchanged.
     */
    private void trackProgressUpdate(Message msg) {
        try {
            ArrayList<String> al = (ArrayList<String>) msg.obj;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");

            Date relTimeFormat= simpleDateFormat.parse(al.get(0));
            Date durTimeFormat = simpleDateFormat.parse(al.get(1));

            Calendar relCal  = Calendar.getInstance();
            relCal.setTime(relTimeFormat);
            Calendar durCal  = Calendar.getInstance();
            durCal.setTime(durTimeFormat);

            int relTime = 0,
                durTime = 0;

            relTime = relCal.get(Calendar.SECOND) + (relCal.get(Calendar.MINUTE) * 60) + (relCal.get(Calendar.HOUR) * 3600);
            durTime = durCal.get(Calendar.SECOND) + (durCal.get(Calendar.MINUTE) * 60) + (durCal.get(Calendar.HOUR) * 3600);

            // update UI
            updateTrackProgress(relTime, durTime);

        } catch (ParseException e) {
        }
    }

    /**
     * Returns without changes if there is no service or device. A missing bundle, or one without
     * the full-screen flag, shows the no-details view. Otherwise the mute state, Spotify logo and
     * artwork are updated, the mode switch sets visibility and button states, and
     * updatePlaybackMetadata fills the text.
     */
    private void playbackXMLUpdate(Message msg) {
        UPnP upnp = SMApplication.getInstance().getUPnP();
        if (upnp == null)
            return;

        SMUPnPDevice currentDevice = upnp.getCurrentDevice();
        if (currentDevice == null)
            return;

        Bundle bundle = null;
        try {
            // A null message throws inside the try, leaving bundle null and taking the no-details
            // path below.
            bundle = (Bundle) msg.obj;
        } catch (NullPointerException e) {
        }
        if (bundle==null) { // out of caution
            updateViewsForNoPlaybackdetails();
            return;
        }

        // The mute button follows the device state even when the bundle then turns out to have no
        // playback details.
        if (volumeMuteButton != null)
            volumeMuteButton.setSelected(currentDevice.getMuteState());

        // Bundles without this flag are treated as having nothing to show, e.g. an external input,
        // and switch the view to its placeholder state.
        if (bundle.getBoolean("allowNowPlayingFullScreen", false) == false) {
            updateViewsForNoPlaybackdetails();
            return;
        }

        allowNowPlayingFullScreen = true;
        // Used without a null check, so every subclass must bind the artwork view before bundles
        // arrive.
        nowplayingArtworkView.setVisibility(View.VISIBLE);

        // Shows or hides the Spotify logo from the bundle flag; the mode switch below may replace
        // it with the TIDAL logo or hide it for casting.
        if (bundle.getBoolean("showNowplayingSpotify", false) == true) {
            if (nowplayingSpotifyButton != null) {
                nowplayingSpotifyButton.setImageResource(R.drawable.spotify_logo);
                nowplayingSpotifyButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (nowplayingSpotifyButton != null)
                nowplayingSpotifyButton.setVisibility(View.INVISIBLE);
        }

        // Check to see if we need to fetch some artwork
        fetchAlbumArt(bundle);

        boolean forceRefresh = false;
        PlaybackWrapper.PlaybackMode playbackMode = (PlaybackWrapper.PlaybackMode) bundle.getSerializable("playbackMode");
        PlaybackWrapper.PlaybackState playbackState = (PlaybackWrapper.PlaybackState) bundle.getSerializable("playbackState");

        // A null mode skips the switch but still updates the metadata text.
        if (playbackMode != null) {
            switch (playbackMode) {
                case PLAYBACK_MODE_NONE: {
                    if (addRadioPreset != null)
                        addRadioPreset.setVisibility(View.INVISIBLE);
                    if (nowPlayingCastTextView != null)
                        nowPlayingCastTextView.setVisibility(View.GONE);

                    mbIsPlayingSpotify = false;
                    if (playbackState != null) {
                        // When stopped, all buttons are disabled; if the current source equals
                        // AUD_SRC_IR, play/pause is re-enabled and unselected so playback can be
                        // restarted, otherwise the time row is hidden.
                        if (playbackState == PlaybackWrapper.PlaybackState.PLAYBACK_STATE_STOPPED) {
                            changeTransportButtonsState(false);
                            SMUPnPDevice curRenderer = upnp.currentDevice;
                            if (curRenderer.currentSource.equals(SMDeviceSourceIndex.AUD_SRC_IR)) {
                                if (playPauseButton != null) {
                                    playPauseButton.setEnabled(true);
                                    playPauseButton.setSelected(false);
                                }
                            } else {
                                if (trackTimeLayout != null)
                                    trackTimeLayout.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    break;
                }

                case PLAYBACK_MODE_SPOTIFY: {
                    // Spotify status drives what is shown; with no status, only the flags and
                    // visibility set just below take effect.
                    PlaybackWrapper.SpotifyStatus spotifyMode = (PlaybackWrapper.SpotifyStatus) bundle.getSerializable("spotifyStatus");
                    String spotifyStatusForUI = bundle.getString("spotifyStatusForUI");
                    mbIsPlayingSpotify = true;

                    if (nowPlayingCastTextView != null)
                        nowPlayingCastTextView.setVisibility(View.GONE);
                    if (addRadioPreset != null)
                        addRadioPreset.setVisibility(View.INVISIBLE);

                    if (spotifyMode != null) {
                        if (nowplayingSpotifyButton != null) {
                            nowplayingSpotifyButton.setImageResource(R.drawable.spotify_logo);
                            nowplayingSpotifyButton.setVisibility(View.VISIBLE);
                            nowplayingSpotifyButton.setClickable(true);
                            // The listener is set again on every update and sends a local
                            // broadcast asking for Spotify to be launched.
                            nowplayingSpotifyButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
                                    broadcastManager.sendBroadcast(new Intent("launch_spotify_intent_action"));
                                }
                            });
                        }

                        // Runs before the status switch, so the pending seek and polling are
                        // handled even for statuses that hide the time row.
                        displayTrackProgress(upnp, playbackState);
                        switch (spotifyMode) {
                            // These statuses only hide the time row and leave the button states
                            // unchanged.
                            case SPOTIFY_STATE_UNAVAILABLE: case SPOTIFY_NOT_LOGGED_IN: case SPOTIFY_AVAILABLE: {
                                if (trackTimeLayout != null)
                                    trackTimeLayout.setVisibility(View.INVISIBLE);
                                break;
                            }
                            // Artwork is loaded here from albumArtUrl whether or not
                            // refreshArtwork was set. forceRefresh makes updatePlaybackMetadata
                            // rewrite every field even without its refresh flags.
                            case SPOTIFY_STATE_ACTIVE: {
                                String albumArtUrl = bundle.getString("albumArtUrl");
                                if (albumArtUrl == null || albumArtUrl.contentEquals("")) {
                                    nowplayingArtworkView.setImageResource(R.drawable.spotify_missing_artwork);
                                } else {
                                    Picasso.with(getActivity())
                                            .load(albumArtUrl)
                                            .placeholder(R.drawable.spotify_missing_artwork)
                                            .error(R.drawable.missing_artwork_track)
                                            .fit()
                                            .centerInside()
                                            .into(nowplayingArtworkView);
                                }

                                if (trackTimeLayout != null)
                                    trackTimeLayout.setVisibility(View.VISIBLE);

                                if (nowplayingTrackTitle != null)
                                    nowplayingTrackTitle.setText(bundle.getString("title", ""));

                                changeTransportButtonsState(true);

                                forceRefresh = true;
                                break;
                            }
                            // Shows the app name, the status text and placeholder artwork, then
                            // returns early so updatePlaybackMetadata does not overwrite them.
                            case SPOTIFY_READY_TO_PLAY: {
                                changeTransportButtonsState(false);
                                if (nowplayingTrackTitle != null)
                                    nowplayingTrackTitle.setText(getString(R.string.spotify_app_name));
                                if (nowplayingSubTitle != null)
                                    nowplayingSubTitle.setText(spotifyStatusForUI);
                                if (nowplayingArtworkView != null)
                                    nowplayingArtworkView.setImageResource(R.drawable.spotify_missing_artwork);
                                if (trackTimeLayout != null)
                                    trackTimeLayout.setVisibility(View.INVISIBLE);
                                return;
                            }
                        }
                    }
                    break;
                }

                // Shows "Casting " plus the application name when one is given, e.g. "Casting X",
                // and hides the logo button. Seeking is turned off, so only the progress bar
                // appears.
                case PLAYBACK_MODE_CHROME_CAST: {
                    if (addRadioPreset != null)
                        addRadioPreset.setVisibility(View.INVISIBLE);

                    if (nowPlayingCastTextView != null) {
                        String appName = bundle.getString("cast-application");
                        if (appName != null) {
                            if (nowplayingSpotifyButton != null)
                                nowplayingSpotifyButton.setVisibility(View.GONE);

                            nowPlayingCastTextView.setVisibility(View.VISIBLE);
                            appName = "Casting " + appName;
                            nowPlayingCastTextView.setText(appName);
                        }
                    }

                    mbIsSeekAvailable = false;
                    mbIsPlayingSpotify = false;

                    changeTransportButtonsState(true);

                    displayTrackProgress(upnp, playbackState);

                    if (trackTimeLayout != null)
                        trackTimeLayout.setVisibility(View.VISIBLE);
                    if (addRadioPreset != null)
                        addRadioPreset.setVisibility(View.INVISIBLE);

                    break;
                }

                // File and stream modes share one path: time row visible, buttons on, progress
                // handled by displayTrackProgress; TIDAL also shows its logo as a button that
                // cannot be clicked.
                case PLAYBACK_MODE_TIDAL:
                case PLAYBACK_MODE_UPNP:
                case PLAYBACK_MODE_STREAMING:
                case PLAYBACK_MODE_LOCALMEDIA: {
                    if (trackTimeLayout != null)
                        trackTimeLayout.setVisibility(View.VISIBLE);
                    if (nowPlayingCastTextView != null)
                        nowPlayingCastTextView.setVisibility(View.GONE);
                    if (addRadioPreset != null)
                        addRadioPreset.setVisibility(View.INVISIBLE);

                    if (playbackMode == PlaybackWrapper.PlaybackMode.PLAYBACK_MODE_TIDAL && nowplayingSpotifyButton != null) {
                        nowplayingSpotifyButton.setImageResource(R.drawable.tidal_logo);
                        nowplayingSpotifyButton.setVisibility(View.VISIBLE);
                        nowplayingSpotifyButton.setClickable(false);
                    }


                    changeTransportButtonsState(true);
                    displayTrackProgress(upnp, playbackState);
                    mbIsPlayingSpotify = false;
                    break;
                }

                // The time row is hidden and polling stops only if the layout has a time row. The
                // preset button is shown and only play/pause is enabled, selected while playing.
                case PLAYBACK_MODE_IRADIO: {
                    if (trackTimeLayout != null) {
                        trackTimeLayout.setVisibility(View.GONE);
                        stopUpdateTimer();
                    }
                    if (addRadioPreset != null)
                        addRadioPreset.setVisibility(View.VISIBLE);
                    if (nowPlayingCastTextView != null)
                        nowPlayingCastTextView.setVisibility(View.GONE);

                    changeTransportButtonsState(false);
                    if (playbackState != null) {
                        if (playPauseButton != null) {
                            playPauseButton.setEnabled(true);
                            playPauseButton.setSelected((playbackState == PlaybackWrapper.PlaybackState.PLAYBACK_STATE_PLAYING));
                        }
                    }

                    mbIsPlayingSpotify = false;
                    break;
                }
            }
        }
        // Reached for every mode except Spotify READY_TO_PLAY; forceRefresh is true only after the
        // Spotify ACTIVE branch.
        updatePlaybackMetadata(bundle, forceRefresh);
    }
    /**
     * Does nothing if the state is null. While playing, it applies any pending seek and, outside
     * the portrait layout, restarts polling if it is stopped, re-querying transport actions so
     * seek availability is current. Otherwise polling stops outside portrait, and a paused track
     * is redrawn from the values stored on the application object, since no polling updates it.
     */
    private void displayTrackProgress(UPnP upnp, PlaybackWrapper.PlaybackState playbackState) {

        if(playbackState != null) {

            int durTime = SMApplication.getInstance().getTotalDurationTime();
            int relTime = SMApplication.getInstance().getCurrentElapsedTime();

            boolean isPlaying = (playbackState == PlaybackWrapper.PlaybackState.PLAYBACK_STATE_PLAYING);

            if (playPauseButton != null) {
                playPauseButton.setEnabled(true);
                playPauseButton.setSelected(isPlaying);
            }

            if (isPlaying) {
                mbIsPlaying = true;
                if(mStoredSeekOffset != -1) {
                    sendSeekAction(Utils.getFormattedTime(mStoredSeekOffset, true).toString());
                    mStoredSeekOffset = -1;
                }

                if(mInstance != PORTRAIT_NOW_PLAYING && mTrackProgressHandler == null) {
                    if (upnp.getCurrentDevice() != null) {
                        upnp.getCurrentTransportActions(0, upnp.getCurrentDevice().udn);
                    }

                    startUpdateTimer();
                }

            }
            else {
                mbIsPlaying = false;

                if(mInstance != PORTRAIT_NOW_PLAYING) {
                    if(mTrackProgressHandler != null) {
                        stopUpdateTimer();
                    }
                }

                if(playbackState == PlaybackWrapper.PlaybackState.PLAYBACK_STATE_PAUSED) {
                    updateTrackProgress(relTime, durTime);
                }

            }
        }
    }
    /**
     * Builds the quality string. For lossless codecs the sample rate is shown in kHz, e.g. 44100
     * gives "44.1kHz/16bit FLAC", using the default locale's decimal separator. Other codecs
     * divide bit rates of 1000 or more, e.g. 320000 gives "320kbps MP3", with "VBR " added when
     * flagged. A zero rate leaves just the codec name.
     */
    private void updatePlaybackMetadata(Bundle bundle, boolean forceRefresh) {

        String track = bundle.getString("title", "");
        String album = bundle.getString("album", "");
        String artistname = bundle.getString("artist", "");

        String codec = bundle.getString("codec", "");
        String bitrateString = codec;
        switch (codec) {
            case "FLAC":
            case "ALAC":
            case "WAV":
            case "AIFF":
                float samplerate = bundle.getInt("sampleRate", 0);
                int bitdepth = bundle.getInt("bitDepth", 0);
                if (samplerate > 0) {
                    float srVal = samplerate >= 1000.0f ? samplerate / 1000.0f : samplerate;
                    bitrateString = String.format(Locale.getDefault(), "%.1f", srVal) + "kHz/" + bitdepth + "bit " + codec;
                }
                break;
            default:
                int bitrate = bundle.getInt("bitrate", 0);
                if (bitrate > 0) {
                    if (bitrate >= 1000)
                        bitrate /= 1000;

                    boolean vbr = bundle.getBoolean("vbr", false);
                    bitrateString = Integer.toString(bitrate) + "kbps " + (vbr ? "VBR " : "") + bundle.getString("codec", "");
                }
                break;
        }

        // The title is rewritten only when the bundle flags a new stream title or forceRefresh is
        // set.
        if (nowplayingTrackTitle != null)
            if((bundle.getBoolean("refreshStreamTitle", false) || forceRefresh)) {
                nowplayingTrackTitle.setText(track);
            }

        // Full screen merges album and artist into one line: both present gives "album - artist",
        // a missing artist gives the album, and a missing album gives the artist. Landscape puts
        // each in its own field, and other layouts show only the title.
        if (mInstance == FULLSCREEN_NOW_PLAYING) {
            String line2 = artistname;
            if ((!TextUtils.isEmpty(album)) && (!TextUtils.isEmpty(artistname))) {
                line2 = album + " - " + artistname;
            } else if (TextUtils.isEmpty(artistname)) {
                line2 = album;
            }

            if(nowplayingSubTitle != null && (bundle.getBoolean("refreshAlbum", false) || bundle.getBoolean("refreshArtist", false) || forceRefresh) )
                nowplayingSubTitle.setText(line2);

            if(nowplayingSubTitle2 != null && (bundle.getBoolean("refreshCodec", false) || bundle.getBoolean("refreshBitrate", false) || forceRefresh))
                nowplayingSubTitle2.setText(bitrateString);

        } else if (mInstance == LANDSCAPE_NOW_PLAYING) {

            if(nowplayingSubTitle != null && (bundle.getBoolean("refreshAlbum", false) || forceRefresh) )
                nowplayingSubTitle.setText(album);

            if(nowplayingSubTitle2 != null && (bundle.getBoolean("refreshArtist", false) || forceRefresh) )
                nowplayingSubTitle2.setText(artistname);

            if(nowplayingBitRate != null && (bundle.getBoolean("refreshCodec", false) || bundle.getBoolean("refreshBitrate", false) || forceRefresh))
                nowplayingBitRate.setText(bitrateString);
        }
    }

    /**
     * Loads artwork only when the bundle sets refreshArtwork; a missing or empty URL shows the
     * placeholder, and load errors fall back to the same image.
     */
    private void fetchAlbumArt(Bundle bundle) {
        if(nowplayingArtworkView != null) {
            // Fetch the albumArt if required.
            if (bundle.getBoolean("refreshArtwork", false)) {
                String albumArtUrl = bundle.getString("albumArtUrl");
                if(albumArtUrl == null || albumArtUrl.contentEquals("")) {
                    nowplayingArtworkView.setImageResource(R.drawable.missing_artwork_track);
                } else {
                    Picasso.with(getActivity())
                            .load(albumArtUrl)
                            .placeholder(R.drawable.missing_artwork_track)
                            .error(R.drawable.missing_artwork_track)
                            .fit()
                            .centerInside()
                            .into(nowplayingArtworkView);
                }
            }
        }
    }
    /**
     * Enables or disables the four transport buttons together, skipping any that the layout does
     * not bind.
     */
    protected void changeTransportButtonsState(boolean switchOn) {
        if (nextButton != null) nextButton.setEnabled(switchOn);
        if (playPauseButton != null ) playPauseButton.setEnabled(switchOn);
        if (previousButton != null) previousButton.setEnabled(switchOn);
        if (stopButton != null) stopButton.setEnabled(switchOn);
    }


    /**
     * Placeholder state when there are no playback details: fields are cleared (which re-enables
     * the buttons), polling stops, full screen is disallowed, non-portrait layouts show the
     * external-source text, and the artwork is hidden.
     */
    protected void updateViewsForNoPlaybackdetails() {
        clearNowPlayingInfo();
        if (mTrackProgressHandler != null) {
            stopUpdateTimer();
        }

        allowNowPlayingFullScreen = false;

        // Change text for aux inputs.
        if(mInstance != PORTRAIT_NOW_PLAYING) {
            if ((nowplayingTrackTitle != null) && (nowplayingSubTitle != null)) {
                nowplayingTrackTitle.setText("External Source");
                nowplayingSubTitle.setText("Please see Inputs menu");
            }
        }
        // Blank the artwork
        if (nowplayingArtworkView != null) {
            nowplayingArtworkView.setVisibility(View.INVISIBLE);
        }
    }
}
