/*
 * Builds and runs the side navigation drawer for activities that extend this class.
 * initializeDrawerLayout fills a list with seven menu entries, wires a click listener and an
 * ActionBarDrawerToggle bound to the toolbar, then calls the subclass hook onDrawerInitialized.
 * Clicks go back to the subclass through selectMenuItem, or to local handlers that open the radio
 * screen, settings, support or the players dialog. The adapter calls getCurrentMenu each time it
 * binds a text row, so it can highlight the active entry. onPostCreate and onConfigurationChanged
 * use mDrawerToggle without a null check, so initializeDrawerLayout must have run before them.
 */
package com.miretro.cambridgeconnect.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.SMMenuItem;
import com.miretro.cambridgeconnect.diagnostics.WifiBroadcastReceiver;
import com.miretro.cambridgeconnect.fragments.SMDeviceDialogFragment;
import com.miretro.cambridgeconnect.objects.Global;
import com.miretro.cambridgeconnect.views.widgets.CambridgeAudioTextView;

import java.util.ArrayList;

public abstract class BaseDrawerActivity extends SMBaseActivity
{
	/**
	 * The same tag is used to look up and to show the players dialog, so a second tap finds the
	 * open fragment instead of stacking another.
	 */
	public final static String PLAYERS_DIALOG_FRAGMENT_TAG = "PLAYERS_DIALOG_FRAGMENT";

	protected DrawerLayout mDrawerLayout;
	protected ListView mDrawerList;
	protected ActionBarDrawerToggle mDrawerToggle;
	protected MenuListAdapter mAdapter;

	/**
	 * True only between onResume and onPause; showPlayersList does nothing while it is false, so
	 * no dialog is shown while the activity is paused.
	 */
	protected boolean mbIsResumed;

	@Override
	protected void onPause()
	{
		super.onPause();

		mbIsResumed = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		mbIsResumed = true;
	}

	protected abstract Activity getActivity();
	/**
	 * The adapter reads this for every text row it binds to decide which entry is drawn
	 * highlighted.
	 */
	protected abstract Global.MenuType getCurrentMenu();
	protected abstract void selectMenuItem(Global.MenuType menuType);

	/**
	 * Called once, at the end of initializeDrawerLayout, after the list, adapter and toggle all
	 * exist.
	 */
	protected abstract void onDrawerInitialized();

	protected void initializeDrawerLayout()
	{
		// The subclass must already have set a content view holding main_menu_drawer and
		// drawer_layout, or these lookups return null.
		mDrawerList = (ListView) findViewById(R.id.main_menu_drawer);

		ArrayList<SMMenuItem> menuItems = new ArrayList<>();

		// Insertion order is display order; Library, Radio and Inputs get the plain text row (view
		// type 0), the rest the icon row (type 1).
		menuItems.add(new SMMenuItem(getString(R.string.library), R.drawable.icon, Global.MenuType.UPNP_LIBRARY));
		menuItems.add(new SMMenuItem(getString(R.string.radio), R.drawable.icon, Global.MenuType.RADIO));
		menuItems.add(new SMMenuItem(getString(R.string.inputs), R.drawable.icon, Global.MenuType.INPUTS));
		menuItems.add(new SMMenuItem(getString(R.string.players), R.drawable.icon, Global.MenuType.DEVICE));
		menuItems.add(new SMMenuItem(getString(R.string.settings), R.drawable.sm_settings, Global.MenuType.SETTINGS));
		menuItems.add(new SMMenuItem(getString(R.string.help), R.drawable.sm_help, Global.MenuType.HELP));

		// Exit menu item is handled differently
		SMMenuItem exitMenu = new SMMenuItem(getString(R.string.exit), R.drawable.sm_exit, Global.MenuType.EXIT);
		// The click listener checks this flag, not the menu type, to call doExit, and it then
		// skips closing the drawer.
		exitMenu.setExitItem(true);
		menuItems.add(exitMenu);

		// Set the adapter for the list view
		mAdapter = new MenuListAdapter(this, R.layout.main_menu_list_row, menuItems);

		mDrawerList.setAdapter(mAdapter);

		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		mDrawerToggle = new ActionBarDrawerToggle(
				getActivity(),                  /* host Activity */
				mDrawerLayout,         /* DrawerLayout object */
				toolbar,             /* toolbar hosting the drawer toggle */
				R.string.show_menu_drawer,  /* "open drawer" description for accessibility */
				R.string.hide_menu_drawer  /* "close drawer" description for accessibility */
		)
		{
			public void onDrawerClosed(View view)
			{
				super.onDrawerClosed(view);
			}

			public void onDrawerOpened(View drawerView)
			{
				super.onDrawerOpened(drawerView);
			}

			@Override
			public void onDrawerSlide(View drawerView,float slideOffset)
			{
				super.onDrawerSlide(drawerView,slideOffset);

				// Fades the toolbar as the drawer opens: at offset 0.3 alpha becomes 0.7; past 0.6
				// the last alpha set stays, so it bottoms out near 0.4.
				if(slideOffset < 0.6)
					toolbar.setAlpha(1.0f - slideOffset);
			}
		};

		// Registering the toggle is what routes slide, open and close events to the callbacks
		// above.
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		onDrawerInitialized();
	}

	/**
	 * The null check allows a call before initializeDrawerLayout; rebinding re-reads
	 * getCurrentMenu so the highlight follows the current selection.
	 */
	protected void updateDrawerContents()
	{
		if(mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	private class DrawerItemClickListener implements android.widget.AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			SMMenuItem item = (SMMenuItem) parent.getItemAtPosition(position);

			if(item.isExitItem())
				doExit();
			else
			{
				// Menu types with no case here only close the drawer; MOBILE_MUSIC, QUEUE and
				// FEEDBACK are handled though the list built above never adds them.
				switch(item.getMenuType())
				{
					case MOBILE_MUSIC:
					case UPNP_LIBRARY:
					case INPUTS:
					case QUEUE:
						selectMenuItem(item.getMenuType());
						// Rebinds the rows so the highlight moves to the entry just chosen.
						mAdapter.notifyDataSetChanged();
						break;
					case DEVICE:
						showPlayersList();
						break;
					case RADIO:
						openRadio();
						break;
					case SETTINGS:
						openSettings();
						break;
					case FEEDBACK:
					case HELP:
						openCustomerSupport(false);
						break;
				}

				// Runs after every non-exit click, including those that start another activity.
				mDrawerLayout.closeDrawer(mDrawerList);
			}
		}
	}

	static class ViewHolder
	{
		CambridgeAudioTextView mMenuTitle;
		ImageView mMenuImageView;
	}

	private class MenuListAdapter extends ArrayAdapter<SMMenuItem>
	{
		/**
		 * Must equal the number of distinct values getCellTypeForItem returns (0 and 1) so
		 * ListView keeps a separate recycle pool per layout.
		 */
		private int MENU_VIEW_TYPE_COUNT = 2;

		private LayoutInflater mInflater;
		private ArrayList<SMMenuItem> mItems;
		private Context mContext;

		MenuListAdapter(Context context, int resource, ArrayList<SMMenuItem> objects)
		{
			super(context,resource,objects);

			mItems = objects;
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		@Override
		public int getCount()
		{
			return mItems.size();
		}

		@Override
		public int getItemViewType(int position)
		{
			SMMenuItem item = mItems.get(position);

			return getCellTypeForItem(item);
		}

		@Override
		public int getViewTypeCount()
		{
			return MENU_VIEW_TYPE_COUNT;
		}

		@NonNull
		public View getView(int position, View convertView, @NonNull ViewGroup parent)
		{
			ViewHolder holder;

			SMMenuItem item = mItems.get(position);
			int itemViewType = getCellTypeForItem(item);

			// Because two view types are reported, ListView only hands back a convertView of the
			// same type, so the tag cast yields a holder with matching fields; type-0 holders have
			// no image view.
			if(itemViewType == 0)
			{
				if(convertView == null)
				{
					convertView = mInflater.inflate(R.layout.main_menu_list_row,parent,false);

					holder = new ViewHolder();
					holder.mMenuTitle = (CambridgeAudioTextView) convertView.findViewById(R.id.menu_title_text);

					convertView.setTag(holder);
				}
				else
					holder = (ViewHolder) convertView.getTag();

				holder.mMenuTitle.setText(item.menuTitle);

				// Highlight the currently selected menu entry
				if(item.getMenuType() == getCurrentMenu())
				{
					// Both branches set style and size because a recycled row may still carry the
					// previous highlight.
					holder.mMenuTitle.style(mContext,0);
					holder.mMenuTitle.setTextSize(24);
				}
				else
				{
					holder.mMenuTitle.style(mContext,6);
					holder.mMenuTitle.setTextSize(20);
				}
			}
			else
			{
				if(convertView == null)
				{
					convertView = mInflater.inflate(R.layout.main_menu_action_row,parent,false);

					holder = new ViewHolder();
					holder.mMenuTitle = (CambridgeAudioTextView) convertView.findViewById(R.id.menu_title_text);
					holder.mMenuImageView = (ImageView) convertView.findViewById(R.id.menu_title_image);

					convertView.setTag(holder);
				}
				else
					holder = (ViewHolder) convertView.getTag();

				holder.mMenuTitle.setText(item.menuTitle);
				holder.mMenuImageView.setImageResource(item.imageId);
			}

			return convertView;
		}

		/**
		 * Icon action rows return 1, text rows 0; any type not listed falls to the default and
		 * gets 0.
		 */
		private int getCellTypeForItem(SMMenuItem item)
		{
			switch(item.getMenuType())
			{
				case SETTINGS:
				case FEEDBACK:
				case HELP:
				case DEVICE:
				case EXIT:
					return 1;
				case MOBILE_MUSIC:
				case QUEUE:
				case UPNP_LIBRARY:
				case RADIO:
				case INPUTS:
				default:
					return 0;
			}
		}
	}

	private void openRadio()
	{
		Intent intent = new Intent(this,SMRadioActivity.class);
		startActivity(intent);
	}

	public void showPlayersList()
	{
		// Also requires the application's Wi-Fi state to be CONNECTED; otherwise only a short
		// toast is shown.
		if(mbIsResumed)
		{
			if(((SMApplication) getApplication()).getWifiState() == WifiBroadcastReceiver.mWifiStates.CONNECTED)
			{
				SMDeviceDialogFragment fragment = (SMDeviceDialogFragment) getSupportFragmentManager().findFragmentByTag(PLAYERS_DIALOG_FRAGMENT_TAG);

				// Creates and shows a new dialog only when none is registered under the tag.
				if(fragment == null)
				{
					fragment = new SMDeviceDialogFragment();
					fragment.show(getSupportFragmentManager(),PLAYERS_DIALOG_FRAGMENT_TAG);
				}
			}
			else
				Toast.makeText(getApplicationContext(),getString(R.string.no_cambridge_connect_upnp_service),Toast.LENGTH_SHORT).show();
		}
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Forwarding lets the toggle reload its resources after changes such as rotation.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
}
