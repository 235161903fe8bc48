/*
 * Shows the full-screen now-playing fragment in its own activity, with the drawer. Picking a
 * drawer entry hands that entry to the phone or tablet main screen, which opens it. Once the
 * service binds, the fragment registers for playback state.
 */
package com.miretro.cambridgeconnect.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.fragments.NowPlayingFullScreenFragment;
import com.miretro.cambridgeconnect.objects.Global;
import com.miretro.cambridgeconnect.tidal.TidalActivity;

/**
 * Hosts the full-screen now-playing panel, bound to the service like the main screen.
 */
public class NowPlayingFullScreenActivity extends BaseServiceBinderDrawerActivity
{
	private static final String FRAGMENT_TAG = "NowPlayingFullScreenFragment";

	private NowPlayingFullScreenFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initializeDrawerLayout();

		// The fragment is looked up by tag first, so a recreated activity reuses the restored
		// fragment instead of adding a second one.
		mFragment = (NowPlayingFullScreenFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (mFragment == null)
		{
			mFragment = new NowPlayingFullScreenFragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.main_activity_fragment_layout, mFragment, FRAGMENT_TAG)
					.commit();
		}
	}

	@Override
	protected int getLayoutResource()
	{
		return R.layout.activity_nowplaying_full_screen;
	}

	@Override
	protected Activity getActivity()
	{
		return this;
	}

	@Override
	protected Global.MenuType getCurrentMenu()
	{
		// No drawer entry belongs to this screen, so null marks none of them as current.
		return null;
	}

	@Override
	protected void onDrawerInitialized()
	{
	}

	@Override
	protected void selectMenuItem(Global.MenuType menuType)
	{
		// The entries that show in the main screen open it there.
		Intent intent = new Intent(this, SMApplication.getInstance().isTablet() ? MainControllerActivityLandscape.class : MainControllerActivityPortrait.class);
		// The main screen reads this extra only when it is created fresh. It opens the library if
		// the extra is not a MenuType.
		intent.putExtra(TidalActivity.TIDAL_LAUNCH_EXTRA, menuType);
		startActivity(intent);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		super.onServiceConnected(name, service);
		// Relies on mFragment having been set in onCreate.
		mFragment.registerPlaybackStateHandler();
	}
}
