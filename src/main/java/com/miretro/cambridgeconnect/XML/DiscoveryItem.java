/*
 * Plain holder of four public strings, each null until a caller sets them.
 */
package com.miretro.cambridgeconnect.XML;

public class DiscoveryItem {

    public String macAddress = null;
    public String internalIP = null;
    public String serial = null;
    public String udn = null;
    
    public DiscoveryItem(){ }
    
}
