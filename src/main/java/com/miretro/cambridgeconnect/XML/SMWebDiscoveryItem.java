/*
 * Holds the list of lookup entries collected from one discovery response.
 */
package com.miretro.cambridgeconnect.XML;

import java.util.ArrayList;

public class SMWebDiscoveryItem {

    public ArrayList<DiscoveryItem> items;

    public SMWebDiscoveryItem() {
    }
}
