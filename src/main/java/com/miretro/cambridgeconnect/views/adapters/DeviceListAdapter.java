package com.miretro.cambridgeconnect.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMMenuItem;
import com.velrevo.platinum.SMUPnPDevice;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * PURPOSE:
 * Supports the display of a list of devices, each as a selectable list item
 * with a popup menu, a connected tick and a connecting progress indicator
 */
public class DeviceListAdapter extends BaseAdapter {
    /**
     * Listen for the click of the popup menu
     */
    public interface OnPopUpMenuSelectedListener {
        void showPopUpMenu(View v, int position);
    }

    private LayoutInflater inflater;
    private Context mContext;
    private int selectedPosition;
    private String selectedDeviceUdn;
    private OnPopUpMenuSelectedListener popupMenuCallback;
    private ArrayList<SMMenuItem> listData = new ArrayList<SMMenuItem>();
    /**
     * Held only for the caller's use; nothing in this adapter reads or changes it.
     */
    private RelativeLayout loadingView = null;

    public DeviceListAdapter(Context context, ArrayList<SMMenuItem> listData, OnPopUpMenuSelectedListener menuCallback, RelativeLayout loadingView) {
        this.inflater = LayoutInflater.from(context);
        this.mContext = context;
        this.listData = listData;
        this.popupMenuCallback = menuCallback;
        this.loadingView = loadingView;
        // Empty UDN means no device is connected, so no row shows a tick unless a device's UDN is
        // itself empty.
        selectedDeviceUdn = "";
        // -1 never matches a list position, so no row shows the connecting spinner.
        selectedPosition = -1;
    }

    /**
     * Does not call notifyDataSetChanged; the caller must do so, or the list keeps drawing from
     * sizes that no longer match.
     */
    public void updateDataSource(ArrayList<SMMenuItem> data) {
        listData = data;
    }

    public void deviceSelected(int position) {
        selectedPosition = position;
        //refresh immediately
        notifyDataSetChanged();
    }

    /**
     * Unlike deviceSelected, this does not refresh, so the tick and spinner only update on the
     * next redraw.
     */
    public void deviceConnected(String deviceUdn) {
        selectedDeviceUdn = deviceUdn;
        //no device is connecting any more
        selectedPosition = -1;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        //item IDs are not used
        return 0;
    }

    public static class Holder {
        TextView text;
        ImageView image;
        ImageView tick;
        ImageButton popupMenuButton;
        SMUPnPDevice device;
        ProgressBar progressBar_connecting;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup arg2) {
        String title;
        int imageID;
        // Throws if position is out of range, e.g. when updateDataSource shrank the list without a
        // refresh.
        final SMMenuItem menuItem = listData.get(position);
        title = menuItem.menuTitle;
        imageID = menuItem.imageId;//get the drawable to associate with this menu item


        if (convertView == null) {
            //no previous conversion view, so inflate a new one
            convertView = inflater.inflate(R.layout.device_list_row, arg2, false);
            //add information to the holder
            Holder viewHolder = new Holder();
            viewHolder.text = (TextView) convertView.findViewById(R.id.deviceMainText);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.list_image);
            viewHolder.popupMenuButton = (ImageButton) convertView.findViewById(R.id.devicePopupMenuButton);
            viewHolder.tick = (ImageView) convertView.findViewById(R.id.list_tick);
            viewHolder.progressBar_connecting = (ProgressBar) convertView.findViewById(R.id.progressBar_device_connecting);

            convertView.setTag(viewHolder);
        } else {
            //use the previous conversion view, rather than inflating a new one
        }
        //retrieve the holder which contains references to the various graphical items
        Holder holder = (Holder) convertView.getTag();
        holder.text.setText(title);
        //load drawable into imageView specified by holder
        Picasso.with(mContext).load(imageID).into(holder.image);

        //initialise the pop up menu
        if (popupMenuCallback != null) {
            // Keeps the button from taking focus so the row itself can still be clicked in the
            // list.
            holder.popupMenuButton.setFocusable(false);

            // A new listener is set on each bind because recycled rows move to other positions;
            // position is captured as final.
            holder.popupMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupMenuCallback.showPopUpMenu(v, position);
                }
            });

            // Assumes every item's user info is an SMUPnPDevice; any other type throws a cast
            // error, and null fails on the next line.
            holder.device = (SMUPnPDevice) menuItem.getUserInfo();

            // Both branches set visibility, so a recycled row never keeps a tick left over from
            // another device.
            if (holder.device.udn.contentEquals(selectedDeviceUdn))
                holder.tick.setVisibility(View.VISIBLE);
            else
                holder.tick.setVisibility(View.INVISIBLE);
            // At most one row shows the spinner, and only until deviceConnected resets the
            // position to -1.
            if (position == selectedPosition)
                holder.progressBar_connecting.setVisibility(View.VISIBLE);
            else
                holder.progressBar_connecting.setVisibility(View.INVISIBLE);
        } else {
            holder.popupMenuButton.setFocusable(false);
            // Stays hidden on reuse, since the other branch never makes it visible again.
            holder.popupMenuButton.setVisibility(View.INVISIBLE);
        }


        return convertView;
    }


}
