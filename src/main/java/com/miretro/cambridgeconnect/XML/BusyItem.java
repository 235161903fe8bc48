/*
 * Plain holder of two public strings, a reason and a status.
 */
package com.miretro.cambridgeconnect.XML;

public class BusyItem
{
    public String reason;
    public String status;
}
