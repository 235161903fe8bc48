package com.miretro.cambridgeconnect.interfaces;

import com.velrevo.platinum.SMUPnPDevice;

/**
 * Notifies of a UPnP device connection state change.
 */
public interface DeviceConnectionStateChange {

    /**
     * Alert observer that the specified device is now connected. 
     * @param device the device that is now connected.
     */
    public void DeviceConnected(SMUPnPDevice device);
    
    /**
     * Alert observer that the specified device is now disconnected. 
     * @param device the device that is now disconnected.
     */
    public void DeviceDisconnected(SMUPnPDevice device);

}
