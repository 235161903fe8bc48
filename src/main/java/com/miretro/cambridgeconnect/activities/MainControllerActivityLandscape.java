package com.miretro.cambridgeconnect.activities;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.fragments.NowPlayingFragmentLandscape;
import com.miretro.cambridgeconnect.fragments.QueueFragment;

/**
 * The main screen on tablets: the layout holds the now-playing panel and the queue beside the
 * main container.
 */
public class MainControllerActivityLandscape extends MainControllerActivity
{
	@Override
	protected void placeNowPlayingFragments()
	{
		// Both fragments come from the tablet layout, so they exist once the content view is set;
		// the casts need the layout to hold these types.
		mNowPlayingFragment = (NowPlayingFragmentLandscape) mFragmentManager.findFragmentById(R.id.nowplaying_fragment);
		mQueueFragment = (QueueFragment) mFragmentManager.findFragmentById(R.id.queueContainer);
	}

	/**
	 * Called when the queue was cleared, so the queue beside now playing shows it at once.
	 */
	public void forceQueueUpdate()
	{
		// Only schedules a delayed reread of the queue; nothing happens if the layout holds no
		// queue fragment.
		if (mQueueFragment != null)
			mQueueFragment.onDeviceConnected();
	}
}
