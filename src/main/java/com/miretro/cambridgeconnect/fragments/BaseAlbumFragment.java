/*
 * Shows an album's tracks in a list under a header holding title, artist, artwork and a button,
 * and turns taps into queue actions on the current UPnP device. The adapter is built on the same
 * list object as menuArray, so rows follow that list's contents. A row tap or the header button
 * opens a context menu whose layout depends on whether a track, a playlist or no track was picked.
 * The chosen entry goes through onContextItemSelected to addToQueue, which builds a QueueItems,
 * stores it with the host listener and starts an add action through QueueUtils. List positions are
 * shifted by headerCount because the list view counts the header as a row.
 */
package com.miretro.cambridgeconnect.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.XML.DIDLItem;
import com.miretro.cambridgeconnect.activities.MainControllerActivity;
import com.miretro.cambridgeconnect.interfaces.QueueTaskListener;
import com.miretro.cambridgeconnect.objects.QueueItems;
import com.miretro.cambridgeconnect.objects.QueueUtils;
import com.miretro.cambridgeconnect.views.widgets.FloatingActionButton;
import com.velrevo.platinum.SMUPnPDevice;
import com.velrevo.platinum.UPnP;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

public abstract class BaseAlbumFragment extends SMBaseFragment implements View.OnClickListener
{
	// triggers for each track item in the table
	// set when content populated from parser
	protected MenuAdapter m_adapter = null;
	protected String albumId = null;
	protected String artUri = null;
	protected View albumView;
	ActionMode mActionMode;
	protected String albumString = null;
	protected String artistString = null;
	protected ImageView albumArtwork = null;

	private FloatingActionButton albumButton = null;
	
	/**
	 * The adapter is built on this same list in onActivityCreated. When it is empty, the header
	 * action finds nothing to queue and shows a toast instead.
	 */
	protected ArrayList<DIDLItem> menuArray = new ArrayList<>();

	private ListView listView = null;

	private RelativeLayout loadingMoreView;


	/**
	 * Parent item fetched from QueueUtils on attach. On the newer API it is the target of the
	 * folder action when no single track was chosen.
	 */
	private DIDLItem albumDIDL;

	/**
	 * The host activity, cast on attach. addToQueue stores the queue objects with it.
	 */
	private QueueTaskListener queueListener;

	boolean parsing = false;
	TextView albumTitle = null;
	TextView artistTitle = null;

	/**
	 * Tag set on the header button; onClick does not read it.
	 */
	private static final Integer ADD_TO_QUEUE_BUTTON = 102;
	
	int itemsToAdd = 0;
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected String getToolBarTitle() {
		if(albumString == null) return "";
		return albumString;
	}


	/**
	 * Number of header views, subtracted from list positions to get adapter indexes. For example,
	 * with one header, list position 3 is track index 2.
	 */
	private int headerCount = 0;

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Activity activity = this.getActivity();

		// The header is removed, inflated again for the new configuration and refilled from the
		// stored strings and art URI. Without the restore step the new header would show only what
		// its layout defines.
		if (listView != null && activity != null) {
			listView.removeHeaderView(albumHeader);
			resolveAlbumHeader(activity.getLayoutInflater());
			restoreAlbumHeaderState();
		}
	}

	private View albumHeader;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		
		try
		{
			queueListener = (QueueTaskListener)context;
			albumDIDL = QueueUtils.getParentDIDLItem();
		}
		catch (ClassCastException e)
		{
			// A host that is not a QueueTaskListener fails here, with a message naming the
			// context.
			throw new ClassCastException(context.toString()
				      + " must implement QueueTaskListener");
		}
	}
	
	protected void restoreAlbumHeaderState() {

		albumTitle.setText(albumString);
		artistTitle.setText(artistString);

		// A null or empty art URI shows the placeholder without a Picasso request. Otherwise the
		// placeholder is shown while loading and on error, and fit() scales the image to the view.
		if (artUri != null && artUri.contentEquals("") == false) {
			Picasso.with(getActivity()).load(artUri).placeholder(R.drawable.missing_artwork_track).error(R.drawable.missing_artwork_track).fit().into(albumArtwork);
		} else {
			albumArtwork.setImageResource(R.drawable.missing_artwork_track);
		}
	}
	
	private void resolveAlbumHeader(LayoutInflater inflater) {

		albumHeader = null;
		// Inflated against listView for its layout params but not attached; addHeaderView attaches
		// it below.
		albumHeader = inflater.inflate(R.layout.album_list_header_item, listView, false);

		albumTitle = (TextView) albumHeader.findViewById(R.id.album_title_text);
		artistTitle = (TextView) albumHeader.findViewById(R.id.artist_title);

		albumArtwork = (ImageView) albumHeader.findViewById(R.id.album_artwork);

		albumButton = (FloatingActionButton) albumHeader.findViewById(R.id.album_button);
		albumButton.setStrokeVisible(false);
		
		if(albumButton != null)
		{
			albumButton.setTag(ADD_TO_QUEUE_BUTTON);
			albumButton.setOnClickListener(this);
		}
		// Added as not selectable, so taps on the header itself do not reach the item click
		// listener; the header button opens the menu instead.
		listView.addHeaderView(albumHeader, null, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		albumView = inflater.inflate(R.layout.album_fragment_view, container, false);

		listView = (ListView) albumView.findViewById(R.id.track_listview);

		loadingMoreView = (RelativeLayout) albumView.findViewById(R.id.loading_more_footer);
		// Must follow the listView lookup, since the header is inflated against that list and
		// added to it.
		resolveAlbumHeader(inflater);

		return albumView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
		m_adapter = new MenuAdapter(getActivity(), R.layout.album_track_list_row, menuArray);

		// Read here, after onCreateView added the header, so the count includes it.
		headerCount = listView.getHeaderViewsCount();
		
		listView.setAdapter(m_adapter);
		listView.setFastScrollAlwaysVisible(false);
		listView.setFastScrollEnabled(false);
		
		// Registering the list makes openContextMenu on a row build the menu with
		// AdapterContextMenuInfo for that row's position.
		registerForContextMenu(listView);

		// A tap on a row opens its context menu
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> a, View v, int i, long id)
            {
                getActivity().openContextMenu(v);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> a, View v, int i, long id)
            {
				// Returning false leaves the long press unconsumed, so the registered context menu
				// can still open.
				return false;
            }
        });
        
	}
	
	/**
	 * loadingMoreView is found in onCreateView, so call this only after the view exists.
	 */
	protected final void toggleLoadingVisiblity(boolean isLoadingVisible)
	{
		if (isLoadingVisible)
		{
			loadingMoreView.setVisibility(View.VISIBLE);
		}
		else 
		{
			loadingMoreView.setVisibility(View.GONE);
		}
	}

	/**
	 * Row views cached in the row's tag, so recycled rows skip findViewById.
	 */
	static class TrackHolder
	{
		public TextView trackTitle;
		public TextView composerTitle;
		public TextView duration;
		public TextView trackNumber;
	}

	private QueueItems getQueueItemsForSelected()
	{
		// Returns null for an empty list, which addToQueue reports with a toast. Otherwise it
		// wraps every track in the list, not just a chosen one.
		if (menuArray.size() == 0)
		{
			return null;
		}

		return new QueueItems(menuArray);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		DIDLItem item = null;

		// Missing menu info, or a position inside the header, leaves item null, which selects the
		// album menu.
		if (menuInfo != null)
		{
			int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;

			if (position >= headerCount)
			{
				// With one header, list position 1 maps to adapter item 0.
				item = m_adapter.items.get(position - headerCount);
			}
		}

		MenuInflater inflater = getActivity().getMenuInflater();

		if (item == null)
		{
			inflater.inflate(R.menu.album_menu_context, menu);
		}
		else if (item.upnp_class == DIDLItem.UPnPClass.UPNP_CLASS_MUSIC_TRACK)
		{
			//On certain devices we should have a 'play from here' queue option.
			try {
				// A failure while reading the current device, such as a null device, is printed
				// and leaves the menu without track entries.
				SMUPnPDevice device = SMApplication.getInstance().getUPnP().getCurrentDevice();

				if (device.hasPlayFromHere) {
					inflater.inflate(R.menu.track_play_from_here_context, menu);
				} else {
					inflater.inflate(R.menu.track_menu_context, menu);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		else if (item.upnp_class == DIDLItem.UPnPClass.UPNP_CLASS_MUSIC_PLAYLIST)
		{
			// Items of any other class get no menu entries.
			inflater.inflate(R.menu.track_menu_context, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		
		
		// Without the UPnP service an error is shown and the selection is not consumed.
		UPnP upnp = SMApplication.getInstance().getUPnP();

		if (upnp == null)
		{
			SMApplication.getInstance().showError(getActivity(), getResources().getString(R.string.no_cambridge_connect_upnp_service));
			return false;
		}
		
		// With no current device the activity shows its no-connection dialog and the selection is
		// not consumed.
		if (upnp.getCurrentDevice() == null) {
			((MainControllerActivity)getActivity()).displayNoConnectionToDeviceDialog();
			return false;
		}

		int queueOption = QueueUtils.convertItemIdToQueueOption(item.getItemId());

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		// With one header, list position 0 gives -1 and position 1 gives track 0. A negative index
		// stands for "no single track" and reaches addToQueue with a null item.
		int index = (headerCount > 0) ? (info.position - headerCount) : info.position;

		if (index >=0 ) {
			addToQueue(queueOption, m_adapter.items.get(index), index);
		} else {
			addToQueue(queueOption, null, index);
		}

		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	private void addToQueue(int queueOption, final DIDLItem item, final int index)
	{
		UPnP upnp = SMApplication.getInstance().getUPnP();

		if (upnp == null)
		{
			SMApplication.getInstance().showError(getActivity(), getResources().getString(R.string.no_cambridge_connect_upnp_service));
			return;
		}

		// A null connected server UDN selects the insert-playlist-track path; otherwise the
		// queue-folder path is used.
		boolean isOldAPI = SMApplication.getInstance().getConnectedServerUdn() == null;

		QueueItems items = null;
		
		// A chosen track is queued alone, except on the old API with option 104. In that case the
		// whole list is queued and the index picks where play starts.
		if (item != null && (!isOldAPI || queueOption != 104)) {
			items = new QueueItems(new ArrayList<>(Collections.singletonList(item)));
		} else {
			items = getQueueItemsForSelected();
		}

		if (items == null)
		{
			Toast.makeText(getActivity(), "Cannot find any tracks to add to the queue.", Toast.LENGTH_SHORT).show();
		}
		else
		{
			// A negative index means the header was used, so playback starts from the first track;
			// a single queued track is the first one too.
			items.setPlayFromPosition(index < 0 || items.getQueueItems().length == 1 ? 0 : index);
            QueueUtils.setQueueObjects(queueListener, items);

			if (isOldAPI) {
				QueueUtils.addToQueueWithInsertPlaylistTrackAction(queueOption);
			} else {
				// When no item was chosen, the album's parent DIDL item is sent as the target.
				QueueUtils.addToQueueWithQueueFolderAction(getActivity(), queueOption, item == null ? albumDIDL : item);
			}


		}
	}

	/**
	 * Keeps its own reference to the list passed in and uses it for the count and row lookups.
	 */
	protected class MenuAdapter extends ArrayAdapter<DIDLItem>
	{
		ArrayList<DIDLItem> items;
		
		private LayoutInflater inflater = null;
		
		public MenuAdapter(Context context, int textViewResourceId, ArrayList<DIDLItem> objects)
		{
			super(context, textViewResourceId, objects);
			
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			items = objects;
		}
		
		@Override
		public int getCount() {
				return items.size();
		}
		
		@Override
		public long getItemId(int position) {
			// The row position doubles as the id.
			return position;
		}
		
		@Override
		@NonNull
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			
			TrackHolder holder;
			
			// A new row is inflated only when no recycled view is offered; otherwise its cached
			// holder is reused.
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.album_track_list_row, parent, false);
				
				holder = new TrackHolder();
				
				holder.trackTitle = (TextView) convertView.findViewById(R.id.track_title_text);
				holder.composerTitle = (TextView) convertView.findViewById(R.id.composer_text);
				holder.duration = (TextView) convertView.findViewById(R.id.duration_text);
				holder.trackNumber  = (TextView) convertView.findViewById(R.id.track_number_text);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (TrackHolder) convertView.getTag();
			}
			

			DIDLItem tempMenuItem = items.get(position);
			// A null item is logged and its row keeps whatever text a recycled view last showed.
			// The same happens to the title and duration fields when those values are null.
			if (tempMenuItem == null) {
				Log.e("AlbumFragment", "tempMenuItem is null");
			}
			
			if(tempMenuItem != null)
			{   
				if(tempMenuItem.title != null)
				{
					holder.trackTitle.setText(tempMenuItem.title);
				}
				if(tempMenuItem.artist != null)
				{
					holder.composerTitle.setText(tempMenuItem.artist);
				}
				else
				{
					holder.composerTitle.setText("");	
				}
				
				if(tempMenuItem.originalTrackNumber != null)
				{
					holder.trackNumber.setText(tempMenuItem.originalTrackNumber.toString());
				}
				else
				{
					holder.trackNumber.setText("");
				} 

				if(tempMenuItem.duration != null)
				{
					// The duration is cut at the first dot, so "0:03:25.000" shows "0:03:25".
					String[] timeComponents = tempMenuItem.duration.split("\\.");

					if(timeComponents.length > 0)
					{
						String value = timeComponents[0];
						if(value != null)
						{
							holder.duration.setText(value);
						}
						else
						{
							holder.duration.setText(tempMenuItem.duration);
						}
					}
				}
				
				
				
			}

			return convertView;
		}
	}

	
	/**
	 * Click handler for the header button; opens the activity's context menu for the tapped view.
	 */
	public void onClick(View v) {

		getActivity().openContextMenu(v);
	}

}
