package com.miretro.cambridgeconnect.activities;

import android.content.pm.ActivityInfo;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.fragments.NowPlayingFragmentPortrait;

/**
 * The main screen on phones: locked to portrait, with the now-playing bar at the bottom; the
 * queue opens in its own screen from that bar.
 */
public class MainControllerActivityPortrait extends MainControllerActivity
{
	private static final String NOW_PLAYING_FRAGMENT_TAG = "NowPlayingFragmentPortrait";

	@Override
	protected void placeNowPlayingFragments()
	{
		// Set on every creation, as the phone layout is made for portrait only.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// After a recreation the restored bar is found under its tag and reused, so the field
		// points at the shown instance instead of a second copy.
		mNowPlayingFragment = (NowPlayingFragmentPortrait) mFragmentManager.findFragmentByTag(NOW_PLAYING_FRAGMENT_TAG);
		if (mNowPlayingFragment == null)
		{
			mNowPlayingFragment = new NowPlayingFragmentPortrait();
			mFragmentManager.beginTransaction()
					.replace(R.id.bottom_portrait_frame, mNowPlayingFragment, NOW_PLAYING_FRAGMENT_TAG)
					.commitAllowingStateLoss();
		}
	}
}
