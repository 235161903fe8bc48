/*
 * Compact portrait now-playing bar. Its buttons send play/pause and next through the base
 * fragment's sendAVControlToPlayer, open the queue screen or the full-screen player, and pass
 * volume to the hosting drawer activity. Once a device connects it listens for queue updates, and
 * it stops listening on destroy or when the default device disconnects. Between those points
 * showQueueNotification animates a badge into view, and play/pause or the queue button hide it
 * again. Playback observers are registered through the host only when it is a
 * BaseServiceBinderDrawerActivity.
 */
package com.miretro.cambridgeconnect.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.activities.BaseServiceBinderDrawerActivity;
import com.miretro.cambridgeconnect.activities.NowPlayingFullScreenActivity;
import com.miretro.cambridgeconnect.activities.SMQueueActivity;
import com.miretro.cambridgeconnect.objects.Global;
import com.miretro.cambridgeconnect.objects.QueueUtils;
import com.velrevo.platinum.SMUPnPDevice;

public class NowPlayingFragmentPortrait extends NowPlayingBaseFragment implements QueueUtils.QueueUpdateNotification {

    /**
     * Badge view looked up in onCreateView and used without a null check by showQueueNotification
     * and hideQueueNotification, so both must only run after the view exists.
     */
    private View queueNotification = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.nowplaying_fragment_view, container, false);
        volumeButton = (ImageButton) returnView.findViewById(R.id.nowplaying_port_volume_button);
        volumeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // instanceof is false for a null activity, so a click on a detached fragment does
                // nothing.
                if (getActivity() instanceof BaseServiceBinderDrawerActivity) {
                    BaseServiceBinderDrawerActivity activity = (BaseServiceBinderDrawerActivity) getActivity();
                    if (activity != null) {
                        activity.invokeVolumeControl();
                    }
                }
            }
        });

        playPauseButton = (ImageButton) returnView.findViewById(R.id.nowplaying_port_playpause_button);
        playPauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendAVControlToPlayer(NowPlayingBaseFragment.AVTransportKeys.PLAY_PAUSE);
                // Toggling playback also dismisses the new-queue-items badge.
                hideQueueNotification();
            }
        });

        nextButton = (ImageButton) returnView.findViewById(R.id.nowplaying_port_skip_button);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendAVControlToPlayer(NowPlayingBaseFragment.AVTransportKeys.NEXT);
            }
        });

        ImageButton queueButton = (ImageButton) returnView.findViewById(R.id.nowplaying_port_queue_button);
        queueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The badge is cleared before the queue screen opens. The result comes back to
                // this fragment tagged with Global.QUEUE_ACTIVITY_REQUEST_CODE.
                hideQueueNotification();
                Intent intent = new Intent(getActivity(), SMQueueActivity.class);
                startActivityForResult(intent, Global.QUEUE_ACTIVITY_REQUEST_CODE);

            }
        });

        // The artwork image is the tap target that opens the full-screen player.
        nowplayingArtworkView = (ImageView) returnView.findViewById(R.id.nowplaying_port_fullscreen_button);
        nowplayingArtworkView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NowPlayingFullScreenActivity.class);
                startActivity(intent);
            }
        });

        queueNotification = returnView.findViewById(R.id.new_queue_items_counter_notification);
        return returnView;
    }

    @Override
    public void onDeviceConnected() {
        // Each connect registers this fragment for queue updates. It is unregistered in onDestroy
        // and on a default-device disconnect.
        QueueUtils.addQueueUpdateListener(this);
    }

    @Override
    public void onDestroy() {
        QueueUtils.removeQueueUpdateListener(this);
        super.onDestroy();
    }

    @Override
    public void onDeviceDisconnected(SMUPnPDevice device) {
        // Both UDNs are captured on the calling thread and compared later on the UI thread. For
        // example, with default "A" and a disconnected device "B", run() returns without touching
        // the bar.
        final String lastUdn = SMApplication.getInstance().getDefaultDeviceUDN();
        final String deviceUdn = device.udn;
        // When the fragment is detached the disconnect is dropped entirely, including the listener
        // removal below.
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Only the disconnect of the default device clears the bar; other devices
                    // leave it alone.
                    if (lastUdn == null || !lastUdn.contentEquals(deviceUdn)) {
                        return;
                    }
                    // After the flag is set, the views are reset, the transport buttons are
                    // disabled and the queue listener is dropped. The next onDeviceConnected adds
                    // the listener again.
                    invalidateUpdate = true;
                    updateViewsForNoPlaybackdetails();
                    changeTransportButtonsState(false);
                    QueueUtils.removeQueueUpdateListener(NowPlayingFragmentPortrait.this);
                }
            });
        }
    }

    @Override
    public void registerPlaybackStateHandler() {
        if(getActivity() instanceof BaseServiceBinderDrawerActivity) {
            BaseServiceBinderDrawerActivity activity = (BaseServiceBinderDrawerActivity) getActivity();
            if (activity != null) {
                activity.registerPlaybackObserverWithService(mPlaybackHandler);
            }

        }
    }

    @Override
    public void unregisterPlaybackStateHandler() {
        if(getActivity() instanceof BaseServiceBinderDrawerActivity) {
            BaseServiceBinderDrawerActivity activity = (BaseServiceBinderDrawerActivity) getActivity();
            if (activity != null) {
                activity.unregisterPlaybackObserverWithService(mPlaybackHandler);
            }
        }
    }


    @Override
    protected void clearNowPlayingInfo() {
        // Without a UPnP instance nothing changes. Otherwise full screen is disallowed and the
        // artwork is hidden but keeps its layout space.
        if(SMApplication.getInstance().getUPnP() != null) {
            allowNowPlayingFullScreen = false;
            if (nowplayingArtworkView != null) {
                nowplayingArtworkView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void showQueueNotification() {
        FragmentActivity fragmentActivity = getActivity();
        if(fragmentActivity != null) {
            Animation bounceAnimation = AnimationUtils.loadAnimation(fragmentActivity, R.anim.anim_scale_zero_to_full);
            // The badge only becomes visible together with its scale animation.
            if (bounceAnimation != null) {
                queueNotification.startAnimation(bounceAnimation);
                queueNotification.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideQueueNotification() {
        // INVISIBLE rather than GONE, so the surrounding layout does not shift when the badge
        // toggles.
        queueNotification.setVisibility(View.INVISIBLE);
    }
}
