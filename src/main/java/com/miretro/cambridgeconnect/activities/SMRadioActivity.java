/*
 * Shows the radio screen as two tabs, browse and presets, in a view pager driven by a sliding tab
 * strip, with a search box in the action bar. A search intent arrives through onNewIntent or
 * handleFilteredSearch. It is checked against the UPnP service, the current device and idle mode,
 * then sent to the device as a "Search" action carrying name, location, genre, codec and bitrate
 * filters. A one-shot result listener passes the reply XML to SearchXMLParseHandler, which exists
 * only between onResume and onPause. That handler parses the XML, broadcasts the outcome locally
 * and removes the busy dialog shown when the search started.
 */
package com.miretro.cambridgeconnect.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.XML.StationXMLHandler;
import com.miretro.cambridgeconnect.fragments.SMPresetFragment;
import com.miretro.cambridgeconnect.fragments.SMRecivaBrowseFragment;
import com.miretro.cambridgeconnect.objects.Global;
import com.miretro.cambridgeconnect.objects.SearchFilterItem;
import com.miretro.cambridgeconnect.objects.Utils;
import com.miretro.cambridgeconnect.vanilla.SlidingTabLayout;
import com.velrevo.platinum.ActionUpdateListener;
import com.velrevo.platinum.SMUPnPDevice;
import com.velrevo.platinum.UPnP;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

public class SMRadioActivity extends SMBaseActivity
{

	private ViewPager viewPager;

	/**
	 * arg1 codes that tell handleMessage which kind of message it got; a message with neither code
	 * is treated as result XML carried in obj.
	 */
	private static final int NO_RESULTS = 1202;
	private static final int SEARCHING = 1203;
	/**
	 * Non-null only between onResume and onPause; the search listener reads it to decide whether a
	 * reply can still be delivered.
	 */
	private SearchXMLParseHandler mSearchXMLParseHandler;

	/**
	 * Serves exactly two pages and creates each fragment lazily once, so repeated getItem calls
	 * for a position return the same instance.
	 */
	class MyPagerAdapter extends FragmentPagerAdapter
	{
		private final String BROWSE_FRAGMENT_TEXT = "   BROWSE   ";
		private final String PRESETS_FRAGMENT_TEXT = "    PRESETS   ";
		private Fragment browseFragment = null;
		private Fragment presetFragment = null;

		MyPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			return 2;
		}

        @Override
        public CharSequence getPageTitle(int position)
        {
            switch(position)
            {
                case 0:
                    return BROWSE_FRAGMENT_TEXT;
                case 1:
                    return PRESETS_FRAGMENT_TEXT;
                default:
                    return super.getPageTitle(position);
            }
        }

		@Override
		public Fragment getItem(int position)
		{
			switch (position)
			{
				case 0:
					if (browseFragment == null)
					{
						browseFragment = Fragment.instantiate(SMRadioActivity.this, SMRecivaBrowseFragment.class.getName());
					}
					return browseFragment;
				case 1:
					if (presetFragment == null)
					{
						presetFragment = Fragment.instantiate(SMRadioActivity.this, SMPresetFragment.class.getName());
					}
					return presetFragment;
				default:
					// Never reached in practice, because getCount limits the pager to positions 0
					// and 1.
					return null;
			}
		}
	}

	@Override
	protected int getLayoutResource()
	{
		return R.layout.activity_slidingtab_frame;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		viewPager = (ViewPager) findViewById(R.id.viewpager_sliding_tab);
		SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.slidingTab);
		// Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager
		// has had it's PagerAdapter set.
		viewPager.setAdapter(new MyPagerAdapter(this.getSupportFragmentManager()));
		slidingTabLayout.setViewPager(viewPager);

		slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.white_colour));
		slidingTabLayout.setDistributeEvenly(true);

		actionBar.setTitle(getString(R.string.radio));
	}

    @Override
    protected void onResume()
    {
        super.onResume();

	    // Instantiates a new search XML parse handler
	    mSearchXMLParseHandler = new SearchXMLParseHandler(this);
    }

	@Override
    protected void onPause()
    {
	    // Clears search XML parse handler
	    mSearchXMLParseHandler = null;

	    super.onPause();
    }

	@Override
	protected void onStop()
	{
		super.onStop();
		SMApplication.getInstance().removeBusyDialog();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Skips the back navigation when the activity is already finishing, but the item
				// still counts as handled.
				if (!isFinishing())
				{
					onBackPressed();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.searchview_menu_context, menu);

		MenuItem searchItem = menu.findItem(R.id.action_search);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		SearchView searchView = null;
		if (searchItem != null)
		{
			searchView = (SearchView) searchItem.getActionView();
		}
		if (searchView != null)
		{
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setIconifiedByDefault(false);
			searchView.setSubmitButtonEnabled(true);

			//Show hint on search view
			searchView.setQueryHint(getString(R.string.sm_search_hint));

			//Cute little search box animation, shown only once
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("RadioSearchBlinkAnim", true))
			{
				Utils.runBlinkAnimation(searchView);
				// Storing false after the first run means later menu creations skip the blink
				// animation; apply writes the preference asynchronously.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				editor.putBoolean("RadioSearchBlinkAnim", false);
				editor.apply();
			}

		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replaces the stored intent so getIntent returns this search rather than the one that
		// launched the activity.
		this.setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Routes straight into handleIntent, so the intent must carry ACTION_SEARCH or it is silently
	 * ignored.
	 */
	public void handleFilteredSearch(Intent intent)
	{
		handleIntent(intent);
	}

	public void setSearchFilter(int filterType, SearchFilterItem item)
	{
		// filterType 112 attaches the item as LOCATION_FILTER_RESULTS and 110 as
		// GENRE_FILTER_RESULTS; any other value still broadcasts, with no extra.
		Intent intent = new Intent("search_filters-available-event");

		switch (filterType)
		{
			case 112:
			{
				intent.putExtra("LOCATION_FILTER_RESULTS", item);
			}
			break;

			case 110:
			{
				intent.putExtra("GENRE_FILTER_RESULTS", item);
			}
			break;
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void handleIntent(Intent intent)
	{
		// Any action other than ACTION_SEARCH does nothing.
		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{

			final UPnP upnp = SMApplication.getInstance().getUPnP();

			// Each of the three guards shows a toast and returns before the busy dialog appears,
			// so a rejected search leaves no dialog open.
			if (upnp == null)
			{
				Toast.makeText(this, getString(R.string.no_cambridge_connect_upnp_service), Toast.LENGTH_LONG).show();
				return;
			}
			final SMUPnPDevice currentDevice = upnp.getCurrentDevice();

			if (currentDevice == null)
			{
				Toast.makeText(this, getString(R.string.no_player_detected), Toast.LENGTH_LONG).show();
				return;
			}

			if (currentDevice.idleModeEnabled())
			{
				Toast.makeText(this, currentDevice.friendlyName + getString(R.string.idle_mode_no_access), Toast.LENGTH_LONG).show();
				return;
			}

			// Removed again at the end of SearchXMLParseHandler.handleMessage, or in onStop if no
			// reply is handled.
			SMApplication.getInstance().showBusyDialog(this, Global.BusyStatus.SEARCHING);

			String query = intent.getStringExtra(SearchManager.QUERY);

			String loc = intent.getStringExtra("FILTER_LOCATION");
			String genre = intent.getStringExtra("FILTER_GENRE");
			String codec = intent.getStringExtra("FILTER_CODEC");
			String bitrate = intent.getStringExtra("FILTER_BITRATE");

			Map<String, String> args = new HashMap<String, String>();

			args.put("NameFilter", query);

			// Missing filters fall back to defaults, so the device always receives all five
			// arguments. For example, an intent with FILTER_CODEC "All" and no FILTER_BITRATE
			// gives CodecFilter "-1" and MinBitrateFilter "0".
			if (loc == null)
			{
				args.put("LocationIDFilter", "-1");
			}
			else
			{
				args.put("LocationIDFilter", loc);
			}

			if (genre == null)
			{
				args.put("GenreIDFilter", "-1");
			}
			else
			{
				args.put("GenreIDFilter", genre);
			}

			if (codec == null)
			{
				args.put("CodecFilter", "-1");
			}
			else
			{
				// "All" is sent as the same "-1" used when no codec is given.
				if (codec.contentEquals("All"))
				{
					args.put("CodecFilter", "-1");
				}
				else
				{
					args.put("CodecFilter", codec);
				}
			}

			if (bitrate == null)
			{
				args.put("MinBitrateFilter", "0");
			}
			else
			{
				args.put("MinBitrateFilter", bitrate);
			}

			upnp.sendActionWithArgsOnDevice("Search", args, currentDevice.udn);
			upnp.addActionResultListener(new ActionUpdateListener()
			{
				@Override
				public void actionResult(HashMap<String, String> result)
				{
					String actionName = result.get("actionName");

					// The listener sees results for every action, so it reacts only to "Search"
					// and unregisters itself on the first one; each search therefore consumes
					// exactly one reply.
					if (actionName.equals("Search"))
					{
						upnp.removeActionResultListener(this);

						String searchResults = result.get("ResultXML");

						// The handler is cleared in onPause, so a reply that arrives while the
						// activity is paused is dropped.
						final SearchXMLParseHandler handler = mSearchXMLParseHandler;
						// If the reply is dropped here, handleMessage never runs, and the busy
						// dialog stays until onStop.
						if (handler == null)
						{
							return;
						}

						// A reply without ResultXML becomes a NO_RESULTS message rather than an
						// attempt to parse null.
						if (searchResults == null)
						{
							Message msg1 = handler.obtainMessage();
							msg1.arg1 = NO_RESULTS;
							handler.sendMessage(msg1);
						}
						else
						{
							//go to browse fragment
							if (viewPager.getChildCount() > 0)
							{
								viewPager.setCurrentItem(0);
							}

							// arg1 is left at its default of 0, which matches neither code, so
							// handleMessage takes the parse branch and reads the XML from obj.
							Message msg = handler.obtainMessage();
							msg.obj = searchResults;
							handler.sendMessage(msg);
						}
					}
				}

			});
		}
	}

	/**
	 * Static nested parse handler class
	 */
	final static class SearchXMLParseHandler extends Handler
	{
		/**
		 * Held weakly so that queued messages do not keep a destroyed activity alive; if it has
		 * been collected, the message is dropped, including the busy-dialog removal.
		 */
		WeakReference<SMRadioActivity> mActivity;

		SearchXMLParseHandler(SMRadioActivity activity)
		{
			mActivity = new WeakReference<SMRadioActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			SMRadioActivity activity = mActivity.get();
			if (activity == null)
				return;

			// Every branch uses the same action, and receivers distinguish the cases by the "ARG"
			// extra.
			Intent intent = new Intent("search_results-available-event");
			if (msg.arg1 == NO_RESULTS)
			{
				intent.putExtra("ARG", "NO_SEARCH_RESULTS");
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
			}
			else if (msg.arg1 == SEARCHING)
			{
				intent.putExtra("ARG", "SEARCHING");
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
			}
			else
			{
				String xml = (String) msg.obj;

				try
				{
					StationXMLHandler stationXMLHandler = new StationXMLHandler();

					// On a SAXException the failure is only logged and no broadcast is sent, so
					// receivers hear nothing for this search; the busy dialog is still removed
					// below.
					Xml.parse(xml, stationXMLHandler);

					intent.putExtra("ARG", "SEARCH_RESULTS");
					intent.putExtra("SEARCH_RESULTS", stationXMLHandler.stationWrapper);
					LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
				}
				catch (SAXException e)
				{
					e.printStackTrace();
					Log.i("SEARCH_PARSER", "parse failed");
				}
			}
			// Reached after every branch once the activity reference is still live.
			SMApplication.getInstance().removeBusyDialog();
		}
	}
}
