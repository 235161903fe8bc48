/*
 * Two sort directions, ascending and descending, with no attached values.
 */
package com.miretro.cambridgeconnect.tidal.models;

public enum OrderDirectionEnum {

    ASC,
    DESC
}
