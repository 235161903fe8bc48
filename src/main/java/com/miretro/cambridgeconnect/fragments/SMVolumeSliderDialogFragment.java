package com.miretro.cambridgeconnect.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miretro.cambridgeconnect.R;

/**
 * Volume dialog with a volume slider and mute button
 */
public class SMVolumeSliderDialogFragment extends SMBaseVolumeDialogFragment {

    /**
     * Mode in which we are tracking changes. This consists of
     * Seekbar about to be tracked or
     * Hardware buttons or UI buttons pressed
     */
    enum VOLUME_TRIGGER {
        /**
         * A drag has begun, and player updates must not move the slider under the finger.
         */
        SEEKBAR,
        VOLUME_KEYS,
        UNKNOWN
    }
    private int maxVolume;

    // Fragment view
    private SeekBar volumeSlider;
    private TextView playerVolume;

    /**
     * Holds the slider's value locally, so key presses can step it without waiting for the player
     * to report back.
     */
    private int progressCache = 0;

    private boolean trackingSeekbar = false;
    private boolean trackingOtherViews = false;

    //define the initial state as unknown
    private VOLUME_TRIGGER volumeTrigger = VOLUME_TRIGGER.UNKNOWN;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.eq_dialog, container, false);

        playerVolume = (TextView) view.findViewById(R.id.eq_player_volume); //Ideally this should be called "volume text"
        playerVolume.setText("Player Volume: " + app.getCurrentVolume());

        ImageButton mute = (ImageButton) view.findViewById(R.id.volume_mute_button);
        app.setMuteButton(mute);
        mute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(getActivity() == null){
                    return;
                }

                //Tell the app that we are justing tapping a UI button, rather than the volume buttons or the sliders.
                trackingOtherViews = true;
                app.muteAudio();
            }
        });

        if (app.getMuteState() > 0){
            mute.setSelected(true);
        } else {
            mute.setSelected(false);
        }

        volumeSlider = (SeekBar) view.findViewById(R.id.volume_slider);

        maxVolume = app.getVolumeMax();
        volumeSlider.setMax(maxVolume);

        // The cache starts at the app's current volume, so the first key step is relative to it.
        progressCache = app.getCurrentVolume();
        volumeSlider.setProgress(progressCache);

        volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Changes made in code, such as key steps or player updates, are not sent back
                // out.
                if(!fromUser){
                    progressCache = progress;
                    return;
                }

                //While dragging, only send the volume when the cache is 0 or the value is a multiple of 5
                if (trackingSeekbar && (progressCache != 0) && (progress % 5) != 0) {
                    //Just cache the value without sending it to the player
                    progressCache = progress;
                    return;
                }

                progressCache = progress;
                app.setPlayerVolume(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                trackingSeekbar = true;

                // The trigger stays SEEKBAR after the drag ends, so later player updates no longer
                // move the slider until a key press resets it.
                if(volumeTrigger != VOLUME_TRIGGER.SEEKBAR){
                    volumeTrigger = VOLUME_TRIGGER.SEEKBAR;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                trackingSeekbar = false;

                //If the slider stopped on a value the player does not have yet, send it
                if (app.getCurrentVolume() != progressCache) {
                    app.setPlayerVolume(progressCache);
                }

            }
        });

        //Give the app a reference to this fragment, so that it can update it
        app.setVolumeFragment(this);

        startCountdownTimer();

        return view;
    }

    /**
     * Sends the value the key-down already stepped; it does not step again itself.
     */
    private boolean onVolumeUp(){
        if(getActivity() == null){
            return false;
        }

        trackingOtherViews = true;
        volumeTrigger = VOLUME_TRIGGER.VOLUME_KEYS;

        app.setAppVolume(progressCache);
        app.setPlayerVolume(progressCache);

        volumeSlider.setProgress(progressCache);

        return true;
    }

    private boolean onVolumeDown() {
        if(getActivity() == null){
            return false;
        }

        trackingOtherViews = true;
        volumeTrigger = VOLUME_TRIGGER.VOLUME_KEYS;

        app.setAppVolume(progressCache);
        app.setPlayerVolume(progressCache);

        volumeSlider.setProgress(progressCache);

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                int action = event.getAction();

                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        // Key-down steps only the local cache and the slider, so a held key
                        // repeats quickly without sending each value.
                        if (action == KeyEvent.ACTION_DOWN) {
                            if (progressCache < maxVolume) {
                                progressCache++;
                                volumeSlider.setProgress(progressCache);
                                trackingOtherViews = true;
                            }

                            return true;
                        }
                        else if (action == KeyEvent.ACTION_UP) {
                            return onVolumeUp();
                        }
                    // If neither branch returns, control falls through into the volume-down case,
                    // whose key-up branch calls onVolumeDown with the same cache.
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        if (action == KeyEvent.ACTION_DOWN) {
                            if (progressCache != 0) {
                                progressCache--;
                                volumeSlider.setProgress(progressCache);
                                trackingOtherViews = true;
                            }

                            return true;
                        }
                        else if (action == KeyEvent.ACTION_UP) {
                            return onVolumeDown();
                        }
                }
                // Other keys are left unconsumed so the dialog handles them as usual.
                return false;
            }
        });

        // If the countdown timer is gone, dismiss the dialog
        if(mCountDownTimer == null) {
            dismiss();
        }
    }

    @Override
    protected boolean isTracking() {
        // Any drag or button or key use keeps the dialog open.
        return trackingSeekbar || trackingOtherViews;
    }

    @Override
    protected void setProgress(int progress) {
        if (progress >= 0) {
            volumeSlider.setProgress(progress);
        }
    }

    @Override
    protected void onCountDownTimerRenewed() {
        // Only the button and key flag is cleared; a drag still in progress keeps the dialog
        // tracking.
        trackingOtherViews = false;
    }

    /**
     * Event handler for volume progress bar listener
     */
    public void updateVolumeProgressBar(){
        //Must run on the UI thread
        Activity activity = getActivity();
        // A detached fragment has no activity, so the update is dropped.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Null until the view has been created, so early calls do nothing.
                    if (playerVolume != null) {
                        int currentVolume = app.getCurrentVolume();
                        playerVolume.setText("Player Volume: " + currentVolume);

                        // If operation was not done manually, update progress slider
                        if (volumeTrigger != VOLUME_TRIGGER.SEEKBAR) {
                            if (!trackingOtherViews && !trackingSeekbar) {
                                volumeSlider.setProgress(currentVolume);
                            }
                        }
                    }
                }
            });
        }
    }
}
