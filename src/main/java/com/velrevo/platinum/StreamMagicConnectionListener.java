/*
 * Reports whether connecting to a device succeeded or failed, passing that device.
 */
package com.velrevo.platinum;

public interface StreamMagicConnectionListener {
	public abstract void connectToSMDeviceSuccessfull(SMUPnPDevice device);
	public abstract void connectToSMDeviceFailed(SMUPnPDevice device);
}
