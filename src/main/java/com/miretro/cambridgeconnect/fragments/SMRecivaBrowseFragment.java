/*
 * Lets the user pick location and genre filters in a browse dialog, starts a filtered radio search
 * through the hosting activity, lists the stations it gets back, and on a tap asks the current
 * UPnP device to tune to the chosen station. On tablets the filter and search controls are
 * separate buttons in the layout. On phones the adapter draws them as a header row at list
 * position 0, so every station index is shifted by one. Filter choices and search results arrive
 * through two local broadcast receivers that are registered in onActivityCreated and unregistered
 * in onDestroy. The four filter fields are the shared search state, and clearSearch resets them on
 * every resume.
 */
package com.miretro.cambridgeconnect.fragments;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.XML.StationItem;
import com.miretro.cambridgeconnect.XML.StationWrapper;
import com.miretro.cambridgeconnect.activities.SMRadioActivity;
import com.miretro.cambridgeconnect.objects.SearchFilterItem;
import com.velrevo.platinum.ActionUpdateListener;
import com.velrevo.platinum.SMUPnPDevice;
import com.velrevo.platinum.UPnP;

import java.util.ArrayList;
import java.util.HashMap;

public class SMRecivaBrowseFragment  extends Fragment
{
	/**
	 * Lets showBrowseDialog find an earlier browse dialog and remove it, so only one is open at a
	 * time.
	 */
	private static final String BROWSEDIALOG_FRAGMENT_TAG = "SMBROWSE_DIALOG_FRAGMENT";

	private Button m_locationsLabel = null;
	private Button m_genreLabel = null;
	/**
	 * Set by mFilterReceiver and read by both search buttons; a null filter leaves its extra out
	 * of the search intent.
	 */
	private SearchFilterItem m_locationFilter = null;
	private SearchFilterItem m_genreFilter = null;
	private SearchFilterItem m_codecFilter = null;
	private SearchFilterItem m_bitrateFilter = null;
	private RelativeLayout m_noResultsLayout = null;
	private ListView m_listView = null;
	/**
	 * True when the device is not a tablet; in that mode the tablet label buttons are never looked
	 * up and stay null, and the adapter shows a header row instead.
	 */
	private boolean m_mobileMode = false;

	private SearchResultsAdapter m_adapter = null;
	/**
	 * The same list object becomes the adapter's mItems and ArrayAdapter storage, so clearing it
	 * here also empties what the adapter shows.
	 */
	private ArrayList<StationItem> m_resultsList = new ArrayList<StationItem>();



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.browse_layout, container, false);
		m_noResultsLayout = (RelativeLayout)view.findViewById(R.id.no_results_layout);
		m_noResultsLayout.setVisibility(View.INVISIBLE);
		m_mobileMode= !SMApplication.getInstance().isTablet();

		// Wires the tablet controls only; on phones the same actions are wired to the header row
		// by the adapter's addButtons.
		if(!m_mobileMode)
		{
			m_locationsLabel = (Button)view.findViewById(R.id.browse_location_label);
			m_locationsLabel.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Passes 112 as BROWSE_TYPE for the location button; the genre button passes
					// 110.
					showBrowseDialog(112);
				}
			});

			m_genreLabel = (Button)view.findViewById(R.id.browse_genre_label);
			m_genreLabel.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showBrowseDialog(110);
				}
			});

			Button searchbutton = (Button)view.findViewById(R.id.browse_search_button);
			searchbutton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Builds an ACTION_SEARCH intent with an empty query plus the filter extras
					// and hands it to the activity directly; results come back later through
					// mResultsReceiver.
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEARCH);
					intent.putExtra(SearchManager.QUERY,"");
					if(m_locationFilter!=null)
					{
						// Location and genre filters send their id, while codec and bitrate send
						// their title.
						intent.putExtra("FILTER_LOCATION",m_locationFilter.id.toString());
					}
					if(m_genreFilter!=null)
					{
						intent.putExtra("FILTER_GENRE",m_genreFilter.id.toString());
					}
					if(m_codecFilter!=null)
					{
						intent.putExtra("FILTER_CODEC",m_codecFilter.title);
					}
					if(m_bitrateFilter!=null)
					{
						intent.putExtra("FILTER_BITRATE",m_bitrateFilter.title);
					}
					((SMRadioActivity)(getActivity())).handleFilteredSearch(intent);
					// Hides the old no-results message and empties the list at once, so stale
					// stations are not shown while the new search runs.
					m_noResultsLayout.setVisibility(View.INVISIBLE);
					m_resultsList.clear();
					m_adapter.notifyDataSetChanged();

				}
			});
			Button defaultButton =(Button)view.findViewById(R.id.browse_default_button);
			defaultButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					clearSearch();
				}
			});
		}
		// Found in both modes; the adapter is attached in onActivityCreated, once the activity is
		// available for the adapter's context.
		m_listView = (ListView)view.findViewById(R.id.browse_results_listview);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);


		// The adapter must exist before onResume calls clearSearch, which writes to it in mobile
		// mode; onActivityCreated runs first in the fragment lifecycle.
		m_adapter = new SearchResultsAdapter(getActivity(), R.layout.preset_row_item, m_resultsList);
		m_listView.setAdapter(m_adapter);

		m_listView.setFastScrollEnabled(true);

		m_listView.setOnItemClickListener(new OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> arg0, View view, int position, long id)
			{
				boolean error = false;
				SMUPnPDevice dev = null;
				// Three checks run in order: the UPnP service, a current device, and the device's
				// idle mode; any failure shows a toast and sets error.
				UPnP upnp = SMApplication.getInstance().getUPnP();
				if(upnp == null )
				{
					Toast.makeText(getActivity(), getString(R.string.no_cambridge_connect_upnp_service),Toast.LENGTH_LONG).show();
					error = true;
				}
				else
				{
					dev =  upnp.getCurrentDevice();
					if(dev == null)
					{
						Toast.makeText(getActivity(), getString(R.string.no_player_detected), Toast.LENGTH_LONG).show();
						error = true;
					}
					else
					{
						if(dev.idleModeEnabled())
						{
							Toast.makeText(getActivity(), dev.friendlyName + getString(R.string.idle_mode_no_access), Toast.LENGTH_LONG).show();
							error = true;
						}

					}
				}
				// On any failure the no-results layout is shown and no action is sent to the
				// device.
				if(error)
				{
					m_noResultsLayout.setVisibility(View.VISIBLE);
					return;
				}
				final StationItem item;
				// On a phone the header takes position 0, so a tap at position 3 maps to adapter
				// item 2, and a tap on the header itself is ignored.
				if(m_mobileMode)
				{
					// compensate for header
					if(position == 0) return;
					item = m_adapter.getItem(position-1);
				}
				else
				{
					item = m_adapter.getItem(position);
				}
				if(item != null)
				{
					// Vertical offset of the toast from the bottom edge: 120 on phones and 20 on
					// tablets.
					int offset = 120;
					if(SMApplication.getInstance().isTablet()) offset = 20;
					// inform user
					Toast toast = Toast.makeText(getActivity(), getString(R.string.connecting_to_station)+ " "+ item.stationName, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, offset);
					toast.show();
					// send set station action
					HashMap<String, String> args = new HashMap<String, String>();
					args.put("NewStationIdValue", item.stationId.toString());
					// The station id goes to the current device by its udn; the listener added
					// next only detaches itself when a SetStationId result arrives and does
					// nothing else with the data.
					upnp.sendActionWithArgsOnDevice("SetStationId", args, dev.udn);
					upnp.addActionResultListener(new ActionUpdateListener()
					{
						@Override
						public void actionResult(HashMap<String, String> data)
						{
							String action = data.get("actionName");
							if(action.equals("SetStationId"))
							{
								upnp.removeActionResultListener(this);
							}
						}
					});


				}
			}
		});
		// offer presets
		m_listView.setOnItemLongClickListener(new OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long arg3)
			{
				final StationItem item;
				// Applies the same header offset as the click handler, so position 0 on a phone
				// opens no preset dialog.
				if(m_mobileMode)
				{
					// compensate for header
					if(position == 0) return false;
					item = m_adapter.getItem(position-1);
				}
				else
				{
					item = m_adapter.getItem(position);
				}
				savePreset(item);
				// Returning true consumes the long press, so the list does not treat it as an
				// ordinary click afterwards.
				return true;
			}
		});
		// setup broadcast receiver and registering to the search filters
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFilterReceiver,new IntentFilter("search_filters-available-event"));
		// setup broadcast receiver and registering to the search results
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mResultsReceiver,new IntentFilter("search_results-available-event"));

	}


	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on every resume, so filters and labels return to their unset state each time the
		// fragment comes back; the results list itself is left as it was.
		clearSearch();
	}


	/**
	 * show browse dialog fragment
	 */
	private void showBrowseDialog(int browseType)
	{
		// Removing the old dialog and adding to the back stack in one transaction means Back
		// closes the new dialog; show commits the transaction.
		FragmentManager fm =getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		SMBrowseDialogFragment prev = (SMBrowseDialogFragment) fm.findFragmentByTag(BROWSEDIALOG_FRAGMENT_TAG);
		if(prev != null)
		{
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		SMBrowseDialogFragment newFragment = new SMBrowseDialogFragment();
		Bundle args = new Bundle();
		args.putInt("BROWSE_TYPE",browseType);
		newFragment.setArguments(args);
		newFragment.show(ft, BROWSEDIALOG_FRAGMENT_TAG);

	}

	private void clearSearch()
	{
		// Tablet labels are set directly. On phones the text is stored in the adapter, because the
		// header view is rebuilt from those fields on the next redraw.
		if(!m_mobileMode)
		{
			m_locationsLabel.setText(getText(R.string.browse_location_label_unset));
			m_genreLabel.setText(getText(R.string.browse_genre_label_unset));
		}
		else
		{
			m_adapter.locationText = getText(R.string.browse_location_label_unset).toString();
			m_adapter.genreText = getText(R.string.browse_genre_label_unset).toString();
			m_adapter.notifyDataSetChanged();
		}
		m_locationFilter = null;
		m_genreFilter = null;
		m_codecFilter = null;
		m_bitrateFilter = null;
		m_noResultsLayout.setVisibility(View.INVISIBLE);
		// Fast scroll is only forced visible while a non-empty result set is shown.
		m_listView.setFastScrollAlwaysVisible(false);

	}

	@Override
	public void onDestroy()
	{
		// Both receivers are unregistered before super.onDestroy, while getActivity still returns
		// the context used to register them.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mResultsReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFilterReceiver);
		super.onDestroy();
	}


	/**
	 * show a presets dialog
	 */
	private void savePreset(final StationItem item)
	{
		// The station travels to the preset dialog as a parcelable under STATION_ITEM; the dialog
		// is shown with no tag.
		SMPresetDialogFragment presetDialog = new SMPresetDialogFragment();
		Bundle presetArgs = new Bundle();
		presetArgs.putParcelable("STATION_ITEM", item);
		presetDialog.setArguments(presetArgs);
		presetDialog.show(getFragmentManager(), null);
	}


	/**
	 * custom array adapter
	 *
	 */
	private class SearchResultsAdapter extends ArrayAdapter<StationItem>
	{
		/**
		 * Copied from m_mobileMode at construction and decides whether position 0 is the header
		 * row.
		 */
		boolean headerEnabled = false;
		private LayoutInflater inflater = null;
		private ArrayList<StationItem> mItems;
		/**
		 * References into the current header view; addButtons sets them, so they are null until
		 * the header has been drawn once.
		 */
		private TextView statusLabel;
		/**
		 * Header state is held here so a freshly inflated header can show the current labels and
		 * status.
		 */
		private String locationText;
		private String genreText;
		private String statusText;
		private Button locationButton;
		private Button genreButton;
		private Button searchButton;
		private Button resetButton;


		SearchResultsAdapter(Context context, int viewResourceId,ArrayList<StationItem> objects)
		{
			super(context, viewResourceId, objects);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItems = objects;
			headerEnabled = m_mobileMode;
			locationText = SMRecivaBrowseFragment.this.getText(R.string.browse_location_label_unset).toString();
			genreText = SMRecivaBrowseFragment.this.getText(R.string.browse_genre_label_unset).toString();
			statusText = "";
		}

		private void updateLocationButtonLabel(String text)
		{
			locationText = text;
			locationButton.setText(locationText);
		}

		private void updateGenreButtonLabel(String text)
		{
			genreText = text;
			genreButton.setText(genreText);
		}


		/**
		 * Stores and shows the status only once the header exists; an empty or null status hides
		 * the label entirely.
		 */
		private void setStatusLabel(String status)
		{
			if(statusLabel != null)
			{
				statusText = status;
				if(TextUtils.isEmpty(status))
				{
					statusLabel.setVisibility(View.GONE);
				}
				else
				{
					statusLabel.setText(status);
					statusLabel.setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * Replaces the contents of the shared list in place, so m_resultsList sees the same
		 * stations.
		 */
		private void updateData(ArrayList<StationItem> data)
		{
			mItems.clear();
			mItems.addAll(data);
			this.notifyDataSetChanged();
		}


		/**
		 * adjust length for header
		 */
		@Override
		public int getCount()
		{
			// Adds one row for the header: 5 stations on a phone give a count of 6, on a tablet 5.
			int count = mItems.size();
			if(headerEnabled) count++;
			return count;
		}

		/**
		 * item 0 gets its own view type when the header is shown
		 */
		@Override
		public int getItemViewType(int position)
		{
			if(headerEnabled)
			{
				// The header gets type 0 and station rows type 1, so a recycled header view is
				// never handed to a station row.
				return (position == 0) ? 0: 1;
			}

			return 0;

		}

		/**
		 * adjust for the two different layouts should we show a header or  not
		 */
		@Override
		public int getViewTypeCount()
		{
			return headerEnabled ? 2 : 1;

		}


		@Override
		public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent)
		{
			if(headerEnabled) // on phone we adjust the first item so it can carry contain controls for filters/location/search
			{
				if(position == 0)
				{
					// The header is inflated fresh on every call, ignoring convertView, and
					// addButtons then points the adapter's header references at the new view.
					convertView =  (View) inflater.inflate(R.layout.browse_header_layout, parent, false);
					addButtons(convertView);
				}
				else
				{
					final ViewHolder holder;
					if(convertView == null)
					{
						LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = vi.inflate(R.layout.iradio_search_results_item, parent, false);

						holder = new ViewHolder();
						holder.itemTitle = (TextView) convertView.findViewById(R.id.station_title_text);
						holder.itemAddPreset = (ImageButton) convertView.findViewById(R.id.add_radio_preset);
						convertView.setTag(holder);
					}
					else
					{
						holder = (ViewHolder) convertView.getTag();
					}
					// Station rows read mItems shifted by one for the header; position 1 shows
					// station 0.
					final StationItem item = mItems.get(position-1);
					if (item != null)
					{
						holder.itemTitle.setText(item.stationName);
					}
					// The listener is reset on every bind, so a recycled row saves the station it
					// shows now, not the one it first showed.
					holder.itemAddPreset.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							savePreset(item);
						}
					});
				}
			}
			else
			{
				final ViewHolder holder;
				if (convertView == null)
				{
					LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.iradio_search_results_item, parent, false);

					holder = new ViewHolder();
					holder.itemTitle = (TextView) convertView.findViewById(R.id.station_title_text);
					holder.itemAddPreset = (ImageButton) convertView.findViewById(R.id.add_radio_preset);
					convertView.setTag(holder);
				}
				else
				{
					holder = (ViewHolder) convertView.getTag();
				}
				// Without a header, list positions match station indices one to one.
				final StationItem item = mItems.get(position);
				if (item != null)
				{
					holder.itemTitle.setText(item.stationName);
				}
				holder.itemAddPreset.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						savePreset(item);
					}
				});
			}
			return convertView;
		}


		private void addButtons(View convertView)
		{
			// Restores the stored status text into the new header view.
			statusLabel = (TextView)convertView.findViewById(R.id.browse_status_label);
			statusLabel.setText(statusText);

			locationButton = (Button)convertView.findViewById(R.id.browse_location_label);
			locationButton.setText(locationText);
			locationButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showBrowseDialog(112);
				}
			});

			genreButton = (Button)convertView.findViewById(R.id.browse_genre_label);
			genreButton.setText(genreText);
			genreButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showBrowseDialog(110);
				}
			});

			searchButton = (Button)convertView.findViewById(R.id.browse_search_button);
			searchButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Sends the same filtered search intent as the tablet search button and
					// empties the shared results list right away.
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEARCH);
					intent.putExtra(SearchManager.QUERY,"");
					if(m_locationFilter!=null)
					{
						intent.putExtra("FILTER_LOCATION",m_locationFilter.id.toString());
					}
					if(m_genreFilter!=null)
					{
						intent.putExtra("FILTER_GENRE",m_genreFilter.id.toString());
					}
					if(m_codecFilter!=null)
					{
						intent.putExtra("FILTER_CODEC",m_codecFilter.title);
					}
					if(m_bitrateFilter!=null)
					{
						intent.putExtra("FILTER_BITRATE",m_bitrateFilter.title);
					}
					((SMRadioActivity)(getActivity())).handleFilteredSearch(intent);
					m_resultsList.clear();
					m_adapter.notifyDataSetChanged();

				}
			});
			resetButton =(Button)convertView.findViewById(R.id.browse_default_button);
			resetButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					clearHeaderSearch();
				}
			});
		}

		/**
		 * Resets the header labels, the status text and all four filters, then redraws; the
		 * current results stay in the list.
		 */
		private void clearHeaderSearch()
		{
			locationText = SMRecivaBrowseFragment.this.getText(R.string.browse_location_label_unset).toString();
			genreText = SMRecivaBrowseFragment.this.getText(R.string.browse_genre_label_unset).toString();
			locationButton.setText(locationText);
			genreButton.setText(genreText);
			statusText = "";
			statusLabel.setText(statusText);
			m_locationFilter = null;
			m_genreFilter = null;
			m_codecFilter = null;
			m_bitrateFilter = null;
			notifyDataSetChanged();
		}
	}

	/**
	 * Cached in each row view's tag so station rows skip findViewById when recycled.
	 */
	private class ViewHolder
	{
		private TextView itemTitle;
		private ImageButton itemAddPreset;
	}



	/**
	 * intent listener for a filter selection
	 */
	private BroadcastReceiver mFilterReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Either extra may be missing; each one that is present updates its own label and
			// filter without affecting the other.
			SearchFilterItem locationFilter = intent.getParcelableExtra("LOCATION_FILTER_RESULTS");
			SearchFilterItem genreFilter = intent.getParcelableExtra("GENRE_FILTER_RESULTS");
			if(locationFilter != null)
			{
				if(!m_mobileMode)
				{
					m_locationsLabel.setText(locationFilter.title);
				}
				else
				{
					// header view
					m_adapter.updateLocationButtonLabel(locationFilter.title);
				}
				m_locationFilter = locationFilter;
			}
			if(genreFilter != null)
			{
				if(!m_mobileMode)
				{
					m_genreLabel.setText(genreFilter.title);
				}
				else
				{
					// header view
					m_adapter.updateGenreButtonLabel(genreFilter.title);
				}
				m_genreFilter = genreFilter;
			}
			// Redraws the list so a phone header rebuilt from the adapter's fields shows the new
			// labels.
			m_adapter.notifyDataSetChanged();
		}
	};


	/**
	 * intent listener for search results
	 */
	private BroadcastReceiver mResultsReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Checks for a null action before comparing it, even though the receiver's filter only
			// matches this one action.
			if(intent.getAction() != null)
			{
				if(intent.getAction().contentEquals("search_results-available-event"))
				{
					String ARG =  intent.getStringExtra("ARG");
					// An explicit NO_SEARCH_RESULTS argument and a result wrapper with zero items
					// are handled the same way: fast scroll hidden, message shown, list emptied.
					if(ARG!= null && ARG.contentEquals("NO_SEARCH_RESULTS"))
					{
						m_listView.setFastScrollAlwaysVisible(false);
						if(m_mobileMode)
						{
							// On phones the message goes into the header's status label; on
							// tablets the separate no-results layout is shown instead.
							m_adapter.setStatusLabel(getString(R.string.no_results_found_text));
						}
						else
						{

							m_noResultsLayout.setVisibility(View.VISIBLE);
						}
						// ArrayAdapter.clear empties its backing list, which is m_resultsList, so
						// the fragment's list is cleared too.
						m_adapter.clear();
						m_adapter.notifyDataSetChanged();
					}
					else
					{
						// Fast scroll is turned on before the wrapper is checked; a null wrapper
						// leaves it on and the list unchanged.
						m_listView.setFastScrollAlwaysVisible(true);
						StationWrapper wrapper =  intent.getParcelableExtra("SEARCH_RESULTS");

						if(wrapper != null)
						{
							if(wrapper.itemsCount == 0)
							{
								m_listView.setFastScrollAlwaysVisible(false);
								if(m_mobileMode)
								{
									m_adapter.setStatusLabel(getString(R.string.no_results_found_text));
								}
								else
								{
									m_noResultsLayout.setVisibility(View.VISIBLE);
								}
								m_adapter.clear();
								m_adapter.notifyDataSetChanged();

							}
							else
							{
								m_adapter.updateData(wrapper.stations);
								// On phones a successful search also clears any earlier no-results
								// status in the header; in both modes the no-results layout is
								// hidden.
								if(m_mobileMode)
								{
									m_listView.smoothScrollToPosition(6);
									m_adapter.setStatusLabel("");
								}
								m_noResultsLayout.setVisibility(View.INVISIBLE);
							}
						}
					}
				}
			}

		}
	};
}
