/*
 * Maps the Wi-Fi radio state to three values and calls a registered SMWifiManager only when a
 * broadcast changes that value. The state is first taken from isWifiEnabled in the constructor, so
 * CONNECTED means the radio is on, not that a network is joined. Without a registered listener,
 * changes are still recorded and can be read through getWifiState.
 */
package com.miretro.cambridgeconnect.diagnostics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

public class WifiBroadcastReceiver extends BroadcastReceiver {
	private Context context;
	/**
	 * mWifiStateClone holds the last state seeded or reported and is compared against to suppress
	 * repeats.
	 */
	private mWifiStates mWifiState, mWifiStateClone;
	private SMWifiManager mWifiManager;

	public WifiBroadcastReceiver(Context context) {
		this.context = context;
		setIsWifiEnabled();
	}

	public void registerWifiStateChangeListener(SMWifiManager context) {
		this.mWifiManager = context;
	}

	public enum mWifiStates {
		NOT_CONNECTED, CONNECTING, CONNECTED,
	}

	private void setIsWifiEnabled() {
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (!wifi.isWifiEnabled()) {
			mWifiState = mWifiStateClone = mWifiStates.NOT_CONNECTED;
		} else {
			mWifiState = mWifiStateClone = mWifiStates.CONNECTED;
		}
	}

	public mWifiStates getWifiState() {
		return mWifiState;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			// Disabling, disabled and unknown all become NOT_CONNECTED.
			if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
				mWifiState = mWifiStates.CONNECTED;
			else if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING)
				mWifiState = mWifiStates.CONNECTING;
			else
				mWifiState = mWifiStates.NOT_CONNECTED;

			// For example, a second ENABLED broadcast finds CONNECTED equal to the clone and
			// returns without a callback.
			if (mWifiState == mWifiStateClone)
				return;
			else
				mWifiStateClone = mWifiState;

			if (mWifiManager != null)
				mWifiManager.WifiStateListenerCallback(mWifiState);
		}
	}

	public interface SMWifiManager {
		public void WifiStateListenerCallback(mWifiStates state);
	}
}
