/*
 * Notifications of server arrival and removal, in overloads with and without the server.
 */
package com.velrevo.platinum;

public interface ServerChangedListener {
	public abstract void serverAdded( SMUPnPServer server );
	public abstract void serverRemoved( SMUPnPServer server );
	
	public abstract void serverAdded();
	public abstract void serverRemoved();
}
