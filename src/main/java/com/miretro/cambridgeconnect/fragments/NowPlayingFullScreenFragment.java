/*
 * Full-screen now-playing screen. Play/pause, stop, previous and next go to the base fragment's
 * sendAVControlToPlayer. Volume and the artwork tap go to NowPlayingFullScreenActivity, and a
 * preset button opens SMPresetDialogFragment for the current station. The seek bar updates the
 * elapsed-time label while dragged. On release it either sends a seek or, when not playing, stores
 * the offset, using the base fields mbIsPlaying, mbIsSlidingSeekBar and mStoredSeekOffset. The
 * activity casts require the host to be NowPlayingFullScreenActivity.
 */
package com.miretro.cambridgeconnect.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.XML.StationItem;
import com.miretro.cambridgeconnect.activities.NowPlayingFullScreenActivity;
import com.miretro.cambridgeconnect.objects.Utils;
import com.velrevo.platinum.SMUPnPDevice;

public class NowPlayingFullScreenFragment extends NowPlayingBaseFragment {

    /**
     * Static, so shared by every instance. In this class it is only read, when the preset dialog
     * is built, so it may be null there.
     */
    private static StationItem mCurrentStation;

    /**
     * Unlike the portrait bar, no queue listener is registered here.
     */
    @Override
    public void onDeviceConnected() {
        // no op
    }

    @Override
    public void onDeviceDisconnected(SMUPnPDevice device) {
        // UDNs are read before posting and compared on the UI thread. A null default UDN, or any
        // other device, leaves the views as they are.
        final String lastUdn = SMApplication.getInstance().getDefaultDeviceUDN();
        final String deviceUdn = device.udn;
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Only the default device's disconnect clears the playback details and
                    // disables the transport buttons.
                    if (lastUdn != null && lastUdn.contentEquals(deviceUdn)) {
                        updateViewsForNoPlaybackdetails();
                        changeTransportButtonsState(false);
                    }
                }
            });
        }
    }

    @Override
    public void registerPlaybackStateHandler() {
        // The cast throws ClassCastException if another activity hosts this fragment.
        if(getActivity() != null) {
            ((NowPlayingFullScreenActivity) getActivity()).registerPlaybackObserverWithService(mPlaybackHandler);
        }
    }

    @Override
    public void unregisterPlaybackStateHandler() {
        if(getActivity() != null) {
            ((NowPlayingFullScreenActivity) getActivity()).unregisterPlaybackObserverWithService(mPlaybackHandler);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.nowplaying_full_screen, container, false);

        playPauseButton = (ImageButton) returnView.findViewById(R.id.np_play_button);
        playPauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendAVControlToPlayer(NowPlayingBaseFragment.AVTransportKeys.PLAY_PAUSE);

            }
        });

        stopButton = (ImageButton) returnView.findViewById(R.id.np_stop_button);
        stopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendAVControlToPlayer(NowPlayingBaseFragment.AVTransportKeys.STOP);
            }
        });

        previousButton = (ImageButton) returnView.findViewById(R.id.np_previous_button);
        previousButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendAVControlToPlayer(NowPlayingBaseFragment.AVTransportKeys.PREVIOUS);
            }
        });

        nextButton = (ImageButton) returnView.findViewById(R.id.np_next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendAVControlToPlayer(NowPlayingBaseFragment.AVTransportKeys.NEXT);
            }
        });

        volumeUpButton = (ImageButton) returnView.findViewById(R.id.volume_up_button);
        volumeUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A null activity means the fragment is detached, and the click is ignored.
                NowPlayingFullScreenActivity activity = (NowPlayingFullScreenActivity) getActivity();
                if (activity == null) {
                    return;
                }
                activity.invokeVolumeControl();
            }
        });

        addRadioPreset = (ImageButton) returnView.findViewById(R.id.add_radio_preset);

        addRadioPreset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SMPresetDialogFragment fragment = new SMPresetDialogFragment();
                Bundle arguments = new Bundle();
                // The dialog gets the static station (possibly null), the title currently on
                // screen as the station name, and a NOW_PLAYING flag set to true.
                arguments.putParcelable("STATION_ITEM", mCurrentStation);
                arguments.putString("STATION_NAME", nowplayingTrackTitle.getText().toString());
                arguments.putBoolean("NOW_PLAYING", true);
                fragment.setArguments(arguments);
                fragment.show(getFragmentManager(), null);
            }
        });

        nowplayingSpotifyButton = (ImageButton) returnView.findViewById(R.id.np_spotify);
        // The Spotify button gets its logo up front but starts hidden.
        nowplayingSpotifyButton.setImageResource(R.drawable.spotify_logo);
        nowplayingSpotifyButton.setVisibility(View.INVISIBLE);

        nowplayingTrackTitle = (TextView) returnView.findViewById(R.id.np_track_title);
        nowplayingSubTitle = (TextView) returnView.findViewById(R.id.np_album_title);
        nowplayingSubTitle2 = (TextView) returnView.findViewById(R.id.np_codec);
        nowPlayingCastTextView = (TextView) returnView.findViewById(R.id.np_cast);
        // The text fields are emptied so nothing shows until playback details arrive.
        nowplayingTrackTitle.setText("");
        nowplayingSubTitle.setText("");
        nowplayingSubTitle2.setText("");

        // Selecting the title views lets a marquee ellipsize, if the layout sets one, scroll long
        // text.
        nowplayingTrackTitle.setSelected(true);
        nowplayingSubTitle.setSelected(true);

        nowplayingArtworkView = (ImageView) returnView.findViewById(R.id.np_track_image);

        nowplayingArtworkView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the artwork leaves full screen through back navigation, the counterpart
                // of the portrait bar's artwork tap that opens it.
                NowPlayingFullScreenActivity activity = (NowPlayingFullScreenActivity) getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }

            }
        });

        currentTrackTimeLabel = (TextView) returnView.findViewById(R.id.currentTimeText);
        trackDurationLabel = (TextView) returnView.findViewById(R.id.maxTimeText);
        trackProgressBar = (ProgressBar) returnView.findViewById(R.id.trackProgressBar);
        trackSeekBar = (SeekBar) returnView.findViewById(R.id.trackSeekBar);
        trackTimeLayout = (RelativeLayout) returnView.findViewById(R.id.trackTimeLayout);
        // The elapsed/duration row starts hidden.
        trackTimeLayout.setVisibility(View.INVISIBLE);

        trackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress 0 does not update the label, so at the start of the bar it keeps its
                // previous text.
                if (progress > 0) {
                    currentTrackTimeLabel.setText(Utils.getFormattedTime(Integer.valueOf(progress), false).toString());
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Raised for the whole drag and cleared on release.
                mbIsSlidingSeekBar = true;

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Example: releasing at 90 while playing sends sendSeekAction(getFormattedTime(90,
                // true)). While paused, 90 is kept in mStoredSeekOffset instead.
                int progress = seekBar.getProgress();
                if (mbIsPlaying) {
                    sendSeekAction(Utils.getFormattedTime(progress, true).toString());
                } else
                {
                    mStoredSeekOffset = progress;
                }
                // Cleared only after the seek is sent or stored.
                mbIsSlidingSeekBar = false;
            }
        });
        return returnView;
    }

    @Override
    public void onDestroyView() {
        // Drops the application's mute-button reference when the view goes, as the volume dialog
        // base does.
        SMApplication.getInstance().setMuteButton(null);
        super.onDestroyView();
    }
}
