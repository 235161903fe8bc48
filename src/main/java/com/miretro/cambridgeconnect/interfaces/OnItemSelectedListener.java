/*
 * Callback that passes a selected Fragment to its host.
 */
package com.miretro.cambridgeconnect.interfaces;

import android.support.v4.app.Fragment;

public interface OnItemSelectedListener {
	public void onItemSelected(Fragment fragment);
}
