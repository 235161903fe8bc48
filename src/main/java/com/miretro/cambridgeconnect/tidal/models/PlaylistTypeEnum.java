/*
 * Three constants with ordinals 0, 1 and 2 in declared order.
 */
package com.miretro.cambridgeconnect.tidal.models;

public enum PlaylistTypeEnum {
    CREATED_BY_ME, FAVORITED, ALL
}
