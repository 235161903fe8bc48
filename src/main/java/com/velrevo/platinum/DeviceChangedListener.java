/*
 * Callback pair that fires when a device appears or disappears, passing that device.
 */
package com.velrevo.platinum;

public interface DeviceChangedListener {
	public abstract void deviceAdded( SMUPnPDevice device );
	public abstract void deviceRemoved( SMUPnPDevice device );
}
