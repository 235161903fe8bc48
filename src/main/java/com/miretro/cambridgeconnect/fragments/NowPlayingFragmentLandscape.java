/*
 * Binds the now-playing layout's buttons, labels, artwork and progress views to the fields
 * NowPlayingBaseFragment works with. Transport buttons send keys through sendAVControlToPlayer.
 * The volume button calls the host activity. Tapping the container opens the full-screen
 * now-playing activity. When the default device disconnects, the view is reset on the UI thread.
 * Playback updates arrive through mPlaybackHandler, which is registered with and removed from the
 * host activity's service by the two handler methods.
 */
package com.miretro.cambridgeconnect.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.activities.BaseServiceBinderDrawerActivity;
import com.miretro.cambridgeconnect.activities.NowPlayingFullScreenActivity;
import com.velrevo.platinum.SMUPnPDevice;

public class NowPlayingFragmentLandscape extends NowPlayingBaseFragment {

    LinearLayout nowPlayingContainer = null;

    /**
     * Connecting changes nothing in this view; only a disconnect resets it.
     */
    @Override
    public void onDeviceConnected() {

    }

    @Override
    public void onDeviceDisconnected(final SMUPnPDevice device) {

        // Both UDNs are read before posting, so the Runnable compares values taken at the time of
        // the callback.
        final String lastUdn = SMApplication.getInstance().getDefaultDeviceUDN();
        final String deviceUdn = device.udn;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Only the default device's disconnect matters. A null default UDN or a different
                // device leaves the view unchanged.
                if (lastUdn == null || !lastUdn.contentEquals(deviceUdn)) {
                    return;
                }

                // The update timer is stopped before the views are cleared. Then the base-class
                // flags are set and the transport buttons are disabled.
                stopUpdateTimer();

                updateViewsForNoPlaybackdetails();

                invalidateUpdate = true;
                allowNowPlayingFullScreen = false;

                changeTransportButtonsState(false);
            }
        });
    }

    /**
     * Does nothing under a host that is not a BaseServiceBinderDrawerActivity. It pairs with
     * unregisterPlaybackStateHandler, which removes the same mPlaybackHandler.
     */
    public void registerPlaybackStateHandler() {

        if (getActivity() instanceof BaseServiceBinderDrawerActivity) {

            BaseServiceBinderDrawerActivity safeActivity = (BaseServiceBinderDrawerActivity) getActivity();
            if (safeActivity != null) {
                safeActivity.registerPlaybackObserverWithService(mPlaybackHandler);
            }
        }
    }

    public void unregisterPlaybackStateHandler() {

        if (getActivity() instanceof BaseServiceBinderDrawerActivity) {

            BaseServiceBinderDrawerActivity safeActivity = (BaseServiceBinderDrawerActivity) getActivity();
            if (safeActivity != null) {
                safeActivity.unregisterPlaybackObserverWithService(mPlaybackHandler);
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.nowplaying_fragment_view, container, false);

        volumeUpButton = (ImageButton) rootView.findViewById(R.id.volume_up_button);

        // Volume handling is left to the host activity, and is skipped under any other host.
        volumeUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof BaseServiceBinderDrawerActivity) {
                    BaseServiceBinderDrawerActivity safeActivity = (BaseServiceBinderDrawerActivity) getActivity();
                    if (safeActivity != null) {
                        safeActivity.invokeVolumeControl();
                    }
                }
            }
        });

        // The same button also fills the base class's volumeButton field.
        volumeButton = volumeUpButton;

        nowPlayingContainer = (LinearLayout) rootView.findViewById(R.id.nowplayingContainer);
        nowPlayingContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full-screen now-playing screen as a new activity.
                Intent nowPlayingIntent = new Intent(getActivity(), NowPlayingFullScreenActivity.class);
                startActivity(nowPlayingIntent);
            }
        });

        playPauseButton = (ImageButton) rootView.findViewById(R.id.middle_playback_button);
        playPauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendAVControlToPlayer(NowPlayingBaseFragment.AVTransportKeys.PLAY_PAUSE);
            }
        });

        stopButton = (ImageButton) rootView.findViewById(R.id.stop_playback_button);
        stopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendAVControlToPlayer(NowPlayingBaseFragment.AVTransportKeys.STOP);

            }
        });

        previousButton = (ImageButton) rootView.findViewById(R.id.left_playback_button);
        previousButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendAVControlToPlayer(NowPlayingBaseFragment.AVTransportKeys.PREVIOUS);

            }
        });

        nextButton = (ImageButton) rootView.findViewById(R.id.right_playback_button);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendAVControlToPlayer(NowPlayingBaseFragment.AVTransportKeys.NEXT);
            }
        });

        // Now playing display labels & artwork
        nowplayingBitRate = (TextView) rootView.findViewById(R.id.now_playing_bitrate);
        nowplayingTrackTitle = (TextView) rootView.findViewById(R.id.nowPlayingTitle);
        nowplayingSubTitle = (TextView) rootView.findViewById(R.id.nowPlayingSubTitle);
        nowplayingSubTitle2 = (TextView) rootView.findViewById(R.id.nowPlayingSubTitle2);

        // The labels start empty until playback details arrive.
        nowplayingTrackTitle.setText("");
        nowplayingSubTitle.setText("");
        nowplayingSubTitle2.setText("");

        // The artwork view uses the full-screen button's id in this layout.
        nowplayingArtworkView = (ImageView) rootView.findViewById(R.id.nowplaying_fullscreen_button);

        currentTrackTimeLabel = (TextView)rootView.findViewById(R.id.currentTimeText);
        trackDurationLabel = (TextView)rootView.findViewById(R.id.maxTimeText);
        trackProgressBar = (ProgressBar)rootView.findViewById(R.id.trackProgressBar);
        trackTimeLayout = (RelativeLayout)rootView.findViewById(R.id.trackTimeLayout);

        return rootView;
    }
}
