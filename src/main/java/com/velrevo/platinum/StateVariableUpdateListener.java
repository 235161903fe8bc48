/*
 * Callback that carries one state variable change, keyed by device UDN and service id.
 */
package com.velrevo.platinum;

public interface StateVariableUpdateListener {
	public abstract void stateVariableUpdate(String devUDN, String serviceId, String name, String value);
}
