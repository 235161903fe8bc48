/*
 * Shows presets as list rows, each with a number, a title and a description, and hides a loading
 * view once the list has data. The list passed in is kept as mItems and also handed to the
 * ArrayAdapter parent. getView inflates preset_row_item only when no recycled row is given, stores
 * its three text views in a ViewHolder as the row's tag, and then fills the fields through that
 * tag on every call.
 */
package com.miretro.cambridgeconnect.views.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.objects.Preset;

import java.util.ArrayList;
import java.util.Locale;

public class PresetAdapter extends ArrayAdapter<Preset>
{

	private ArrayList<Preset> 	mItems;
	/**
	 * Only ever made invisible here, in getCount, once items exist; nothing in this adapter shows
	 * it again.
	 */
	private RelativeLayout 		mLoadingView	= null;
    private Context             mContext        = null;


	private static class ViewHolder
	{
		private TextView mNumberTextView;
		private TextView mTitleTextView;
		private TextView mDescriptionTextView;
	}


	public PresetAdapter(Context context, int resource, ArrayList<Preset> items, RelativeLayout loadingView)
	{
		super(context, resource, items);
		mItems = items;
		mLoadingView = loadingView;
        this.mContext = context;
	}


	/**
	 * The list calls this whenever it counts rows, so the loading view is hidden as soon as any
	 * call sees a non-empty list.
	 */
	@Override
	public int getCount()
	{
		// Remove the loading view - we have some data
		if(mItems.size() > 0 && mLoadingView != null)
		{
			mLoadingView.setVisibility(View.INVISIBLE);
		}
		return mItems.size();
	}


	@NonNull
	@Override
	public View getView(final int position, View convertView, @NonNull ViewGroup parent)
    {
		// Recycled rows already carry a ViewHolder in their tag, so the tag lookup below works on
		// both paths.
		if(convertView == null)
        {
            final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.preset_row_item, parent, false);

            final ViewHolder holder = new ViewHolder();
            holder.mNumberTextView = (TextView) convertView.findViewById(R.id.numberText);
            holder.mTitleTextView = (TextView) convertView.findViewById(R.id.preset_title_text);
            holder.mDescriptionTextView = (TextView) convertView.findViewById(R.id.preset_description_text);
            convertView.setTag(holder);
        }

        // Get the corresponding preset for this item and populate the fields
        final Preset preset = mItems.get(position);
		final ViewHolder holder = (ViewHolder) convertView.getTag();
        // Fields are written only for a non-null preset.
        if(preset != null)
        {
            // The id gets a trailing dot, so preset 3 shows as "3.".
            holder.mNumberTextView.setText(String.format(Locale.getDefault(), "%d.", preset.presetId));
            holder.mTitleTextView.setText(preset.title);

            // Made visible first because a recycled row may still be GONE from an earlier preset
            // with an empty description.
            holder.mDescriptionTextView.setVisibility(View.VISIBLE);
            // A null description shows the no_description string, an empty one hides the view, and
            // any other value is shown as is.
            if(preset.description == null)
            {
                holder.mDescriptionTextView.setText(mContext.getString(R.string.no_description));
            }
            else if(preset.description.equals(""))
            {
                holder.mDescriptionTextView.setVisibility(View.GONE);
            }
            else
            {
                holder.mDescriptionTextView.setText(preset.description);
            }
        }
        return convertView;
    }
}
