/*
 * Callback that receives a list of DIDL track items built from local media.
 */
package com.miretro.cambridgeconnect.interfaces;

import com.miretro.cambridgeconnect.XML.DIDLItem;

import java.util.ArrayList;

public interface PrepareLocalMediaItemsListener {
	public void localArtistItemsAdded(ArrayList<DIDLItem> items);
}
