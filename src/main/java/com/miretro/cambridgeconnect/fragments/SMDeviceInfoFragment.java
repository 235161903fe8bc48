/*
 * Shows a read-only, six-row list of one device's identity fields, taken from the parcelable
 * "device" argument. A long press on the fourth row copies the device's descriptor path to the
 * clipboard. onCreateView inflates the layout and keeps the ListView. onActivityCreated then reads
 * the argument and attaches the adapter, so the argument must already be set when the fragment
 * reaches that point. InfoListAdapter reuses row views through ViewHolder tags and picks each
 * row's title and value by its position.
 */
package com.miretro.cambridgeconnect.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miretro.cambridgeconnect.R;
import com.velrevo.platinum.SMUPnPDevice;

public class SMDeviceInfoFragment extends Fragment {

    /**
     * Holds a row's two text views so a reused row doesn't need findViewById again.
     */
    static class ViewHolder {
        TextView fieldTitle;
        TextView fieldValue;
    }

    ListView listView;

    private class InfoListAdapter extends BaseAdapter {

        private SMUPnPDevice device;
        private LayoutInflater layoutInflater;

        /**
         * Must equal the number of handled cases in getView. A position above 5 falls to default
         * and leaves whatever text a reused row already had.
         */
        private final int DEVICE_INFO_COUNT = 6;

        public InfoListAdapter(Context context, SMUPnPDevice device) {
            this.device = device;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return DEVICE_INFO_COUNT;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Rows don't map to adapter items: getItem is always null and getItemId always 0, so the
         * row's meaning comes only from its position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and tagged with a fresh holder. A reused row gets its holder
            // back from the tag, and the switch below overwrites both texts.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.device_info_list_row, parent, false);
                holder = new ViewHolder();
                holder.fieldTitle = (TextView) convertView.findViewById(R.id.device_info_field_text);
                holder.fieldValue = (TextView) convertView.findViewById(R.id.device_info_value_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Position 0 is the name, 1 the model number, 2 the serial number shown as "Unit ID",
            // 3 the IP address, 4 the UDN and 5 the service pack.
            switch (position) {
                case 0:
                    holder.fieldTitle.setText("Device Name");
                    holder.fieldValue.setText(device.friendlyName);
                    break;
                case 1:
                    holder.fieldTitle.setText("Model Number");
                    holder.fieldValue.setText(device.modelNumber);
                    break;
                case 2:
                    holder.fieldTitle.setText("Unit ID");
                    holder.fieldValue.setText(device.serialNumber);
                    break;
                case 3:
                    holder.fieldTitle.setText("IP Address");
                    holder.fieldValue.setText(device.ipAddress);
                    break;
                case 4:
                    holder.fieldTitle.setText("UDN");
                    holder.fieldValue.setText(device.udn);
                    break;
                case 5:
                    holder.fieldTitle.setText("Service Pack");
                    holder.fieldValue.setText(device.servicePack);
                   break;
                default:
                    break;
            }
            return convertView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.device_info_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.device_info_listview);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fails if no arguments bundle was set. The device is final so the long-click listener
        // below can read it.
        final SMUPnPDevice device = getArguments().getParcelable("device");
        final InfoListAdapter adapter = new InfoListAdapter(getActivity(),device);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 3 is the "IP Address" row, yet what is copied is device.descriptorPath.
                if (position == 3) {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", device.descriptorPath);
                    clipboard.setPrimaryClip(clip);
                    // The toast is built with empty text, centred, and then given its message
                    // before being shown.
                    Toast toast = Toast.makeText(getActivity(), "", android.widget.Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.setText("Copied descriptor path to clipboard");
                    toast.show();
                }
                // Returns false, so the long press is not marked as consumed.
                return false;
            }
        });
    }
}
