/*
 * Subject side of the USB-list observer pair: it keeps registered observers, sends change notices
 * to them, and returns the current list of USB menu items for a given boolean flag.
 */
package com.miretro.cambridgeconnect.interfaces;

import com.miretro.cambridgeconnect.SMMenuItem;

import java.util.ArrayList;

public interface DeviceUSBChangeSubject {
	public void registerDeviceUSBChangeObserver(DeviceUSBChangeObserver obs);
	public void unregisterDeviceUSBChangeObserver(DeviceUSBChangeObserver obs);
	public void notifyDeviceUSBChangeObservers();
	public ArrayList<SMMenuItem> getUpdateOfUSBList(boolean databaseUpdated);
}
