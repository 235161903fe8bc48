/*
 * Six sort keys, declared in this order; ordinal() follows it.
 */
package com.miretro.cambridgeconnect.tidal.models;

public enum OrderEnum {

    NAME,
    ARTIST,
    DATE,
    ALBUM,
    LENGTH,
    INDEX
}
