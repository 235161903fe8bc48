package com.miretro.cambridgeconnect.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.XML.DIDLItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * PURPOSE: Supports the display of DIDL Items e.g tracks/albums/artists as grid tiles.
 * Albums and tracks load their artwork, falling back to a default bitmap asset;
 * all other items show a folder image.
 */
public class GridAdapter extends BaseAdapter {

    public static final String PICASSO_GRIDADAPTER_TAG = "PICASSO_GRIDADAPTER_TAG";

    private static class ViewHolder {
        public ImageView image;
        public TextView text;
    }

    ViewGroup loadingView = null;
    private android.view.LayoutInflater inflater = null;
    private Activity activity = null;
    public ArrayList<DIDLItem> items = null;

    public GridAdapter(Activity activity, ArrayList<DIDLItem> items, ViewGroup loadingView) {
        super();

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.activity = activity;
        this.loadingView = loadingView;
    }

    @Override
    public int getCount() {
        // Hiding the loading view here is a side effect of the list asking for its size, which
        // happens on every layout pass.
        if (items.size() > 0 && loadingView != null)
            loadingView.setVisibility(View.INVISIBLE);

        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem is not used; callers must read from items directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        DIDLItem item = items.get(position);//get item, using 'position'
        ViewHolder holder;

        if (view == null) {//if there is no recycled view, inflate a new one
            view = inflater.inflate(R.layout.menu_tile_view, parent, false);
            holder = new ViewHolder();
            holder.text = (TextView) view.findViewById(R.id.title_text);
            holder.image = (ImageView) view.findViewById(R.id.imageView);

            view.setTag(holder);//add a new holder to hold the imageView/text view etc
        } else {
            holder = (ViewHolder) view.getTag();//get the holder of the recycled view
        }

        // A null item leaves the recycled view's old text and image in place.
        if (item != null) {//if there is a valid DIDLItem
            if (holder.text != null) {//if the title text view exists
                holder.text.setText(item.title);//use the DIDL's title to fill the text box
                // Selected state lets a marquee-style title scroll in the tile.
                holder.text.setSelected(true);
            }

            int drawableID = 0;

            if(item.upnp_class == DIDLItem.UPnPClass.UPNP_CLASS_MUSIC_ALBUM)
            {
                drawableID = R.drawable.missing_artwork_album;
            }
            else if(item.upnp_class == DIDLItem.UPnPClass.UPNP_CLASS_MUSIC_TRACK)
            {
                drawableID = R.drawable.missing_artwork_track;
            }

            Picasso.with(activity).cancelRequest(holder.image);
            // Zero means the item is neither an album nor a track, so the folder image is shown
            // instead.
            if(drawableID!=0)
            {
                if (item.albumArtURI != null) {
                    // The tag lets scrolling code pause or cancel all grid loads at once; the
                    // fallback drawable covers both loading and failed loads.
                    Picasso.with(activity)
                            .load(item.albumArtURI)
                            .tag(PICASSO_GRIDADAPTER_TAG)
                            .placeholder(drawableID)
                            .error(drawableID)
                            .fit()
                            .into(holder.image);
                }
                else
                {
                    // With no art URI, the fallback drawable is shown directly; any earlier Picasso
                    // request for this recycled view was cancelled above.
                    Drawable drawable = ResourcesCompat.getDrawable(activity.getResources(), drawableID, null);
                    holder.image.setImageDrawable(drawable);
                }
            }
            else
            {
                Drawable drawable = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.folder, null);
                holder.image.setImageDrawable(drawable);
            }
        }

        return view;
    }
}
