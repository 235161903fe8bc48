/*
 * Lets a view receive a fresh list of USB menu items and a reference to the subject that supplies
 * them.
 */
package com.miretro.cambridgeconnect.interfaces;

import com.miretro.cambridgeconnect.SMMenuItem;

import java.util.ArrayList;

public interface DeviceUSBChangeObserver {
	public void setDeviceUSBChangeSubject(DeviceUSBChangeSubject sub);
	public void updateUSBList(ArrayList<SMMenuItem> MenuList);
}
