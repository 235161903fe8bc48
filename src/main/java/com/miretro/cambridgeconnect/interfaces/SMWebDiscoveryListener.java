/*
 * Callback that receives the discovered item when a web discovery finishes.
 */
package com.miretro.cambridgeconnect.interfaces;

import com.miretro.cambridgeconnect.XML.SMWebDiscoveryItem;

public interface SMWebDiscoveryListener 
{
	public void OnWebDiscoverCompleted(SMWebDiscoveryItem info);
}
