package com.miretro.cambridgeconnect.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.objects.Global;
import com.velrevo.platinum.UPnP;

/**
 * Volume dialog with up, down and mute buttons
 */
public class SMVolumeButtonsDialogFragment extends SMBaseVolumeDialogFragment {

    /**
     * Set from the device's volume capability; when true the up and down keys step the level here,
     * otherwise the application is asked to raise or lower it.
     */
    private boolean showVolumeSlider;

    // Fragment views
    ProgressBar volumeSlider;
    ImageButton volumeDownButton;
    ImageButton volumeMuteButton;
    ImageButton volumeUpButton;

    // Has the user changed the volume since the countdown was last renewed
    boolean userIsActive = false;

    /**
     * Inflate layout on creation
     * @param inflater Inflater
     * @param container Container view group
     * @param savedInstanceState Saved state bundle
     * @return View to show
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The field defaults to false, so with no UPnP or no current device the up and down keys
        // go to the application volume methods.
        View view = inflater.inflate(R.layout.volume_overlay, container, false);

        volumeSlider = (ProgressBar) view.findViewById(R.id.volume_seek_bar);

        volumeDownButton = (ImageButton) view.findViewById(R.id.volume_down_button);
        volumeDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVolumeDown();
            }
        });

        volumeMuteButton = (ImageButton) view.findViewById(R.id.volume_mute_button);
        // The application gets a reference to this button, presumably so it can update the
        // selected state after a mute.
        SMApplication.getInstance().setMuteButton(volumeMuteButton);
        volumeMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(getActivity() == null){
                    return;
                }

                app.muteAudio();
            }
        });

        // A mute state above zero counts as muted and shows the button as selected.
        if (app.getMuteState() > 0){
            volumeMuteButton.setSelected(true);
        } else {
            volumeMuteButton.setSelected(false);
        }

        volumeUpButton = (ImageButton) view.findViewById(R.id.volume_up_button);
        volumeUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVolumeUp();
            }
        });


        TextView volumeControlType = (TextView) view.findViewById(R.id.volume_control_type);

        UPnP upnp = SMApplication.getInstance().getUPnP();
        if (upnp == null) {
            return view;
        }

        // Nothing more to set up without a current device
        if (upnp.getCurrentDevice() == null) {
            return view;
        }

        // Display correct item depending on status returned from upnp command
        Global.VolumeSettings volumeSetting = app.getDeviceVolumeCapability();

        // With any other capability the earlier views keep their layout visibility and the slider
        // flag stays false.
        switch(volumeSetting) {
            // Show seek bar and hide the label
            case DIGITAL_VOLUME_ONLY:
                volumeSlider.setVisibility(View.VISIBLE);
                volumeControlType.setVisibility(View.GONE);
                showVolumeSlider = true;
                break;
            //Show a label on the fragment to let the user know the volume mode.
            case DIGITAL_VOLUME_ENABLED_AND_HAS_EXT_VOLUME:
                volumeSlider.setVisibility(View.VISIBLE);
                volumeControlType.setText("Digital Pre-amp Mode");
                showVolumeSlider = true;
                break;
            //Show a label on the fragment to let the user know why the volume slider is hidden.
            case DIGITAL_VOLUME_DISABLED_AND_HAS_EXT_VOLUME:
                volumeSlider.setVisibility(View.INVISIBLE);
                volumeControlType.setText("Control Bus Mode");
                showVolumeSlider = false;
                break;
        }

        // The countdown only starts once a current device is known; the early returns above leave
        // it unstarted.
        volumeSlider.setMax(app.getVolumeMax());
        volumeSlider.setProgress(app.getCurrentVolume());
        startCountdownTimer();

        return view;
    }

    /**
     * Handle volume up click
     * @return HAndled state
     */
    private boolean onVolumeUp() {
        if(getActivity() == null){
            return false;
        }

        userIsActive = true;

        if(showVolumeSlider) {
            int volumeProgress = app.getCurrentVolume();
            // Stays at 0 when the volume is already at maximum; in that case nothing is sent.
            int newProgress = 0;

            // Steps by one and never goes past the maximum, e.g. 29 with a max of 30 gives 30, and
            // a further press sends nothing.
            if (volumeProgress < app.getVolumeMax()) {
                newProgress = volumeProgress + 1;
                app.setAppVolume(newProgress);
                // The app's copy and the player are updated together, so the next press starts
                // from the new level.
                app.setPlayerVolume(newProgress);
                volumeSlider.setProgress(newProgress);
            }
            //Update the mute button state;
            volumeMuteButton.setSelected(false);
        } else {
            // Let the application raise the player's volume
            app.applicationVolumeUp();
        }

        return true;
    }

    /**
     * Handle volume down
     * @return Handled state
     */
    private boolean onVolumeDown() {
        if(getActivity() == null){
            return false;
        }

        userIsActive = true;


        if (showVolumeSlider) {

            int volumeProgress = app.getCurrentVolume();
            int newProgress = 0;
            // Stops at 0, so the volume never goes negative.
            if (volumeProgress != 0) {
                newProgress = volumeProgress - 1;
                app.setAppVolume(newProgress);
                app.setPlayerVolume(newProgress);
                volumeSlider.setProgress(newProgress);
            }

            //Update the mute button state;
            volumeMuteButton.setSelected(false);
        } else {
            // Let the application lower the player's volume
            app.applicationVolumeDown();
        }
        return true;
    }

    /**
     * Called when resumed display. Add on key listener
     */
    @Override
    public void onResume() {
        super.onResume();
        // Key events reach the dialog rather than the activity while it is shown, so the hardware
        // volume keys are routed here; returning true consumes them.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Only key down steps the volume; key up is consumed so one press steps once.
                boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        return !down || onVolumeUp();
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return !down || onVolumeDown();
                    default:
                        return false;
                }
            }
        });

        // If the countdown timer is gone, dismiss the dialog
        if(mCountDownTimer == null) {
            dismiss();
        }
    }

    @Override
    protected boolean isTracking() {
        // While true, the countdown is renewed rather than allowed to close the dialog.
        return userIsActive;
    }

    @Override
    protected void setProgress(int progress) {
        // Negative values are ignored and leave the bar where it is.
        if (progress >= 0) {
            volumeSlider.setProgress(progress);
        }
    }

    @Override
    protected void onCountDownTimerRenewed() {
        // Each renewal clears the activity flag, so the dialog closes one period after the last
        // press.
        userIsActive = false;
    }
}
