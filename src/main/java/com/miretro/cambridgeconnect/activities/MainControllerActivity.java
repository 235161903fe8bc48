/*
 * Runs the main screen. Drawer menu entries swap root screens into the main container, and
 * fragments picked inside a screen are stacked above that root. Player connection and service
 * binding events are passed on to the now-playing and queue fragments. The subclass decides in
 * placeNowPlayingFragments which of those two fragments exist, so either field may be null and is
 * checked before each use. Queue insertions run in an AddItemsToQueueAsyncTask that reports back
 * to itemsAddedSuccessfully, which may start playback and then tells the queue listeners to
 * reload.
 */
package com.miretro.cambridgeconnect.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.fragments.NowPlayingBaseFragment;
import com.miretro.cambridgeconnect.fragments.QueueFragment;
import com.miretro.cambridgeconnect.fragments.SMDeviceInputsFragment;
import com.miretro.cambridgeconnect.fragments.SMLocalMediaContainerFragment;
import com.miretro.cambridgeconnect.fragments.SMServerFragment;
import com.miretro.cambridgeconnect.interfaces.OnItemSelectedListener;
import com.miretro.cambridgeconnect.interfaces.QueueTaskListener;
import com.miretro.cambridgeconnect.objects.AddItemsToQueueAsyncTask;
import com.miretro.cambridgeconnect.objects.Global;
import com.miretro.cambridgeconnect.objects.QueueItems;
import com.miretro.cambridgeconnect.objects.QueueUtils;
import com.miretro.cambridgeconnect.tidal.TidalActivity;
import com.velrevo.platinum.SMUPnPDevice;
import com.velrevo.platinum.UPnP;

/**
 * The main screen: the drawer's menu entries open their screens in the main container, the
 * now-playing fragment follows the connected player, and queue insertions run from here.
 * The Portrait and Landscape subclasses place the now-playing and queue fragments.
 */
public abstract class MainControllerActivity extends BaseServiceBinderDrawerActivity
		implements OnItemSelectedListener, QueueTaskListener
{
	/**
	 * Set in onCreate before placeNowPlayingFragments runs, because the subclasses look up and add
	 * their fragments through it.
	 */
	protected FragmentManager mFragmentManager;
	protected NowPlayingBaseFragment mNowPlayingFragment;
	protected QueueFragment mQueueFragment;
	/**
	 * The drawer entry whose screen is the current root. Only selectMenuItem changes it, and only
	 * for the four entries that method can open.
	 */
	private Global.MenuType mCurrentMenu = Global.MenuType.UPNP_LIBRARY;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mFragmentManager = getSupportFragmentManager();

		initializeDrawerLayout();
		placeNowPlayingFragments();

		// This runs only on a fresh start. After recreation the fragment manager restores the
		// container's fragment itself, so adding one here would stack a second root.
		if (savedInstanceState == null)
		{
			// The streaming catalogue screen sends the menu entry that was picked in its drawer.
			Object launchMenu = getIntent().getSerializableExtra(TidalActivity.TIDAL_LAUNCH_EXTRA);
			// An absent extra is null, which fails the instanceof test and opens the library.
			selectMenuItem(launchMenu instanceof Global.MenuType ? (Global.MenuType) launchMenu : Global.MenuType.UPNP_LIBRARY);
		}
	}

	/**
	 * Sets mNowPlayingFragment, and mQueueFragment where the queue is shown beside it.
	 */
	protected abstract void placeNowPlayingFragments();

	@Override
	protected int getLayoutResource()
	{
		return R.layout.activity_main_controller;
	}

	@Override
	protected Activity getActivity()
	{
		return this;
	}

	@Override
	protected Global.MenuType getCurrentMenu()
	{
		return mCurrentMenu;
	}

	@Override
	protected void onDrawerInitialized()
	{
	}

	@Override
	protected void selectMenuItem(Global.MenuType menuType)
	{
		Fragment fragment;
		switch (menuType)
		{
			case INPUTS:
				fragment = new SMDeviceInputsFragment();
				break;
			case MOBILE_MUSIC:
				fragment = new SMLocalMediaContainerFragment();
				break;
			case QUEUE:
				fragment = new QueueFragment();
				break;
			case UPNP_LIBRARY:
				fragment = new SMServerFragment();
				break;
			// Any other entry leaves both the current screen and mCurrentMenu untouched.
			default:
				return;
		}
		mCurrentMenu = menuType;
		// A menu entry starts a new root screen, so what was browsed before is dropped.
		mFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// The entry's name becomes the fragment's tag. The transaction is not added to the back
		// stack, so pressing back on a root screen goes to the activity.
		mFragmentManager.beginTransaction().replace(R.id.main_activity_fragment_layout, fragment, menuType.name()).commit();
		updateDrawerContents();
	}

	public String getCurrentMenuName()
	{
		// Entries with no title here, MOBILE_MUSIC and QUEUE, give null.
		switch (mCurrentMenu)
		{
			case INPUTS:
				return getString(R.string.inputs);
			case UPNP_LIBRARY:
				return getString(R.string.library);
			default:
				return null;
		}
	}

	@Override
	public void onItemSelected(Fragment fragment)
	{
		// Added to the back stack so that back returns to the previous screen; selectMenuItem pops
		// all of these at once.
		mFragmentManager.beginTransaction()
				.replace(R.id.main_activity_fragment_layout, fragment)
				.addToBackStack(null)
				.commit();
	}

	@Override
	public void onBackPressed()
	{
		// An open drawer takes the back press, so the fragment stack is popped only once the
		// drawer is closed.
		if (mDrawerLayout.isDrawerOpen(Gravity.LEFT))
			mDrawerLayout.closeDrawer(Gravity.LEFT);
		else
			super.onBackPressed();
	}

	@Override
	public void addItemsToQueue(QueueItems items)
	{
		UPnP upnp = SMApplication.getInstance().getUPnP();
		// With no UPnP instance or no connected player, the items are dropped and no callback
		// follows.
		if (upnp != null && upnp.getCurrentDevice() != null)
			new AddItemsToQueueAsyncTask(items, upnp, this, this).execute();
	}

	@Override
	public void itemsAddedSuccessfully(QueueItems items)
	{
		UPnP upnp = SMApplication.getInstance().getUPnP();
		// The track at getPlayFromPosition starts only when the items ask for it. Queue listeners
		// are notified after every successful insert, whether it plays or not.
		if (upnp != null && upnp.getCurrentDevice() != null && items != null && items.isPlayFirstItemWhenAdded())
			QueueUtils.setCurrentQueueTrack(upnp.getCurrentDevice(), items.getPlayFromPosition(), upnp);
		QueueUtils.notifyQueueUpdateListeners();
	}

	@Override
	public void DeviceConnected(SMUPnPDevice device)
	{
		super.DeviceConnected(device);
		// The portrait subclass never sets mQueueFragment, so on phones this check always fails.
		if (mQueueFragment != null)
			mQueueFragment.onDeviceConnected();
		if (mNowPlayingFragment != null)
			mNowPlayingFragment.onDeviceConnected();
	}

	@Override
	public void DeviceDisconnected(SMUPnPDevice device)
	{
		super.DeviceDisconnected(device);
		if (mQueueFragment != null)
			mQueueFragment.onDeviceDisconnected();
		if (mNowPlayingFragment != null)
			mNowPlayingFragment.onDeviceDisconnected(device);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		super.onServiceConnected(name, service);
		// The playback handler can only be registered once the service is bound.
		if (mNowPlayingFragment != null)
			mNowPlayingFragment.registerPlaybackStateHandler();
	}
}
