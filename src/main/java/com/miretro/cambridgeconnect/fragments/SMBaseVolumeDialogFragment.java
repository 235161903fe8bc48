/*
 * Base for volume dialogs. It sets a no-title style, dismisses itself on pause, and clears the
 * app's mute-button and volume-fragment references when its view goes. A countdown closes the
 * dialog after the timeout unless the subclass reports, through isTracking, that the user is still
 * adjusting.
 */
package com.miretro.cambridgeconnect.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.vanilla.CountDownTimer;

public abstract class SMBaseVolumeDialogFragment extends DialogFragment {

    private static final int DIALOG_TIMEOUT = 4000;
    private static final int DIALOG_TICKER = 50;

    protected final SMApplication app = SMApplication.getInstance();

    CountDownTimer mCountDownTimer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen closes the dialog, and onDismiss then stops the timer.
        this.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stop the timer here
        stopCountdownTimer();
    }

    @Override
    public void onDestroyView() {
        SMApplication.getInstance().setMuteButton(null);
        app.setVolumeFragment(null);
        super.onDestroyView();
    }

    /**
     * Timers
     */
    protected void startCountdownTimer() {
        // Ticks every 50 ms, about 80 per 4000 ms. A tick that finds isTracking true calls
        // renewStopTime with the full 4000 ms and notifies the subclass, so a drag at 3.9 s keeps
        // the dialog open.
        mCountDownTimer = new CountDownTimer(DIALOG_TIMEOUT, DIALOG_TICKER) {

            @Override
            public void onTick(long millisUntilFinished) {
                if (isTracking()) {
                    renewStopTime(DIALOG_TIMEOUT);
                    onCountDownTimerRenewed();
                }
            }

            @Override
            public void onFinish() {
                // If dismiss throws, the timer is only cleared and the dialog stays.
                try {
                    dismiss();
                } catch (Exception e) {
                    stopCountdownTimer();
                }
            }
        }.start();
    }

    protected void stopCountdownTimer() {
        if (mCountDownTimer != null) {
            // Cancelling and nulling makes repeated calls, for example from both onFinish and
            // onDismiss, harmless.
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /**
     * Abstract methods
     */
    protected abstract void setProgress(int volume);

    protected abstract boolean isTracking();

    protected abstract void onCountDownTimerRenewed();
}
