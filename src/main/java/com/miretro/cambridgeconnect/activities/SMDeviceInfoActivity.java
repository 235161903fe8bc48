/*
 * Hosts an SMDeviceInfoFragment that receives this activity's intent extras as its arguments,
 * under a toolbar titled with the device info string.
 */
package com.miretro.cambridgeconnect.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.fragments.SMDeviceInfoFragment;

/**
 * Shows the details of the player passed as the Parcelable extra "device".
 */
public class SMDeviceInfoActivity extends SMBaseActivity
{
	@Override
	protected int getLayoutResource()
	{
		return R.layout.activity_device_info;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		actionBar.setTitle(R.string.device_info);

		// On recreation, the restored fragment already sits in the container.
		if (savedInstanceState == null)
		{
			SMDeviceInfoFragment fragment = new SMDeviceInfoFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(R.id.main_activity_fragment_layout, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// Home closes this screen rather than navigating up to a parent.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
