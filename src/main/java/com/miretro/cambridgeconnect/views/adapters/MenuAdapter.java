package com.miretro.cambridgeconnect.views.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.XML.DIDLItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * List adapter over DIDL items that also provides first-letter section indexing for fast
 * scrolling. Call updateSections after the item list changes, or the section tables stay stale.
 */
public class MenuAdapter extends ArrayAdapter<DIDLItem> implements SectionIndexer
{
	public static final String	PICASSO_MENUADAPTER_TAG	= "PICASSO_MENUADAPTER_TAG";

	private LayoutInflater		inflater				= null;
	private ViewGroup			loadingView				= null;
	private ArrayList<DIDLItem>	items;

	private HashMap<String, Integer>	sectionsMap			= new HashMap<String, Integer>();
	private ArrayList<String>			sectionsList		= new ArrayList<String>();
	private ArrayList<Integer>			sectionForPosition	= new ArrayList<Integer>();
	private ArrayList<Integer>			positionForSection	= new ArrayList<Integer>();

	/**
	 * Orders by track number ascending. Items with a null track number sort after all numbered
	 * items.
	 */
	private Comparator<DIDLItem>		mDIDLSort			= new Comparator<DIDLItem>()
															{
																@Override
																public int compare(DIDLItem lhs, DIDLItem rhs)
																{
																	if(lhs.originalTrackNumber == null || rhs.originalTrackNumber == null)
																	{
																		if(lhs.originalTrackNumber == null && rhs.originalTrackNumber == null)
																		{
																			return 0;
																		}
																		return (lhs.originalTrackNumber == null) ? 1 : -1;
																	}
																	if(lhs.originalTrackNumber.equals(rhs.originalTrackNumber))
																	{
																		return 0;
																	}
																	else if(lhs.originalTrackNumber < rhs.originalTrackNumber)
																	{
																		return -1;
																	}
																	return 1;
																}
															};

	/**
	 * Case-insensitive title order. A null title makes the comparison return 1 regardless of
	 * argument order.
	 */
	private Comparator<DIDLItem>		mDIDLAlphaSort		= new Comparator<DIDLItem>()
															{
																@Override
																public int compare(DIDLItem lhs, DIDLItem rhs)
																{
																	if(lhs.title == null || rhs.title == null)
																	{
																		return 1;
																	}
																	return lhs.title.compareToIgnoreCase(rhs.title);
																}
															};

	public MenuAdapter(Context context, int resource, ArrayList<DIDLItem> items, ViewGroup loadingView)
	{
		super(context, resource, items);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.loadingView = loadingView;
	}

	/**
	 * Regenerate the section basics from list of items
	 *
	 * @param sortAlphaByTitle False if the list should be sorted numerically (according to its track number) or true if by Alpha
	 */
	public void updateSections(boolean sortAlphaByTitle)
	{
		// All four tables are rebuilt from scratch, so repeated calls never accumulate stale
		// sections.
		sectionsMap.clear();
		sectionsList.clear();
		sectionForPosition.clear();
		positionForSection.clear();

		String alphaChar;
		String title;
		// Sort them into order, define the order by the provided boolean
		if(sortAlphaByTitle)
		{
			// Sorting mutates the shared items list in place, which is also the adapter's backing
			// list.
			Collections.sort(items, mDIDLAlphaSort);
		}
		else
		{
			Collections.sort(items, mDIDLSort);
		}
		int counter;

		// Sections are numbered in order of first appearance in the sorted list. With titles
		// "abba", "Beck", "air", this gives A=0, B=1.
		for(counter = 0; counter < items.size(); counter++)
		{
			// Pull the title from the DIDLItem
			title = items.get(counter).title;
			if(title != null && title.length() > 0)
			{
				// Grab the first character and ensure it is uppercase
				alphaChar = title.substring(0, 1).toUpperCase();
				// Check to see if this character already has a place in the sectionsMap
				if(!sectionsMap.containsKey(alphaChar))
				{
					// Place the character in the map, add it to the sectionsList too
					sectionsMap.put(alphaChar, sectionsMap.size());
					sectionsList.add(alphaChar);
				}
			}
		}
		// Do a quick run through the list, checking the titles against the character sections and generate an int value
		// that can be stored in an int array and used to communicate back with the listview
		for(int counter2 = 0; counter2 < items.size(); counter2++)
		{
			// Pull the title from the DIDLItem
			title = items.get(counter2).title;
			// Exactly one entry is added per item, so sectionForPosition.size() always equals
			// items.size().
			if(title != null && title.length() > 0)
			{
				// Grab the first character and ensure it is uppercase
				alphaChar = title.substring(0, 1).toUpperCase();
				// Check to see if the character is in the map
				if(sectionsMap.containsKey(alphaChar))
				{
					// Add the integer reference in sectionsMap reference to this character
					sectionForPosition.add(sectionsMap.get(alphaChar));
				}
				else
				{
					sectionForPosition.add(0);
				}
			}
			else
			{
				// Items with a null or empty title are assigned to section 0, the same as the
				// first real section.
				sectionForPosition.add(0);
			}
		}
		// Generate a fill set of 0 values for each section
		for(counter = 0; counter < sectionsMap.size(); counter++)
		{
			positionForSection.add(0);
		}

		// Run through all the sections - the list has been sorted, so we use that
		for(counter = 0; counter < sectionsMap.size(); counter++)
		{
			// This finds the first position whose section matches. It is quadratic in sections
			// times items.
			for(int counter2 = 0; counter2 < items.size(); counter2++)
			{
				// See if the section the item belongs to is equal to this section - break out as soon as it is found
				if(sectionForPosition.get(counter2) == counter)
				{
					// Add the position into the positionForSection array, break so the first position of this section is
					// used
					positionForSection.set(counter, counter2);
					break;
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.SectionIndexer#getSections()
	 */
	@Override
	public Object[] getSections()
	{
		return sectionsList.toArray();
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.SectionIndexer#getPositionForSection(int)
	 */
	@Override
	public int getPositionForSection(int section)
	{
		// Out-of-range sections map to position 0 instead of throwing.
		if(section >= positionForSection.size())
		{
			return 0;
		}
		return positionForSection.get(section);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.SectionIndexer#getSectionForPosition(int)
	 */
	@Override
	public int getSectionForPosition(int position)
	{
		// Positions past the indexed range report section 0.
		if(position >= sectionForPosition.size())
		{
			return 0;
		}
		return sectionForPosition.get(position);
	}

	/**
	 * The loading view is hidden as a side effect the first time the list reports data. It is
	 * never shown again here.
	 */
	@Override
	public int getCount()
	{
		// Remove the loading view - we have some data
		if(items.size() > 0 && loadingView != null)
		{
			loadingView.setVisibility(View.INVISIBLE);
		}
		return (items.size());
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		// Two row layouts are used, track rows and other rows, and getItemViewType must return 0
		// or 1 to match this count.
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		final DIDLItem item = items.get(position);
		// Music tracks use view type 0, so recycled track rows are only reused for tracks.
		return (item.upnp_class == DIDLItem.UPnPClass.UPNP_CLASS_MUSIC_TRACK) ? 0 : 1;
	}

	@NonNull
	@Override
	public View getView(final int position, View convertView, @NonNull final ViewGroup parent)
	{
		TrackViewHolder holder;
		final DIDLItem item = items.get(position);
		ItemViewHolder itemHolder;
		int defaultImageId = 0;

		// if it is a track style in layout
		if(item.upnp_class == DIDLItem.UPnPClass.UPNP_CLASS_MUSIC_TRACK)
		{
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.upnp_item_list_row, parent, false);
				// Init the holder
				holder = new TrackViewHolder();
				// Pull and cache all the references for the screen items
				holder.itemTitle = (TextView)convertView.findViewById(R.id.track_title_text);
				holder.composerTitle = (TextView)convertView.findViewById(R.id.composer_text);
				holder.duration = (TextView)convertView.findViewById(R.id.duration_text);

				// Store the holder with the view.
				convertView.setTag(holder);
			}
			else
			{
				// we've just avoided calling findViewById() on resource every time
				// just use the viewHolder
				holder = (TrackViewHolder)convertView.getTag();
			}
			// Null fields clear the text, so a recycled row does not keep the previous item's
			// text.
			if(item.title != null)
			{
				holder.itemTitle.setText(item.title);
			}
			else
			{
				holder.itemTitle.setText("");
			}
			if(item.artist != null)
			{
				holder.composerTitle.setText(item.artist);
			}
			else
			{
				holder.composerTitle.setText("");
			}
			if(item.duration != null)
			{
				// Only the part before the first "." is shown, so "0:03:25.000" is displayed as
				// "0:03:25".
				final String[] splitDurarationString = item.duration.split("\\.");
				if(splitDurarationString.length > 0)
				{
					if(splitDurarationString[0] != null)
					{
						holder.duration.setText(splitDurarationString[0]);
					}
					else
					{
						holder.duration.setText(item.duration);
					}
				}
			}
			else
			{
				holder.duration.setText("");
			}
		}
		else
		{
			// if there is a view - just use it
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.upnp_list_row, parent, false);
				// Init the holder
				itemHolder = new ItemViewHolder();
				// Pull and cache all the references for the screen items
				itemHolder.itemTitle = (TextView)convertView.findViewById(R.id.item_title_text);
				itemHolder.image = (ImageView)convertView.findViewById(R.id.list_image);
				// Store the holder with the view.
				convertView.setTag(itemHolder);
			}
			else
			{
				// we've just avoided calling findViewById() on resource every time
				// just use the viewHolder
				itemHolder = (ItemViewHolder)convertView.getTag();
			}
			// Only set the title if the layout has a title view
			if(itemHolder.itemTitle != null)
			{
				// The layout may lack a title view, so this is null-checked while image is used
				// without a check.
				itemHolder.itemTitle.setText(item.title);
			}
			// Depending on the type of UPnP item we will put the correct missing art in - anything else
			// gets a folder icon
			if(item.upnp_class == DIDLItem.UPnPClass.UPNP_CLASS_MUSIC_ALBUM)
			{
				defaultImageId = R.drawable.missing_artwork_album;
			}
			else if(item.upnp_class == DIDLItem.UPnPClass.UPNP_CLASS_MUSIC_TRACK)
			{
				defaultImageId = R.drawable.missing_artwork_track;
			}
			// Some containers don't have art, so depending on the result here you should put a custom icon in there.
			if(defaultImageId != 0)
			{
				if(item.albumArtURI != null)
				{
					// The shared tag lets the caller pause or cancel all menu image loads at once.
					// The default art doubles as the placeholder and the error image.
					Picasso.with(getContext()).load(item.albumArtURI).tag(PICASSO_MENUADAPTER_TAG).placeholder(defaultImageId)
							.error(defaultImageId).fit().into(itemHolder.image);
				}
				else
				{
					itemHolder.image.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), defaultImageId, null));
				}
			}
			else
			{
				// Items that are neither albums nor tracks always get the folder icon, even when
				// they have album art.
				itemHolder.image.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.folder, null));
			}
		}
		return convertView;
	}

	/**
	 * Holding class for the track row view references
	 */
	private class TrackViewHolder
	{
		private TextView	itemTitle;
		private TextView	composerTitle;
		private TextView	duration;
	}

	/**
	 * Holding class for the item row view references
	 */
	private class ItemViewHolder
	{
		private TextView	itemTitle;
		private ImageView	image;
	}
}
