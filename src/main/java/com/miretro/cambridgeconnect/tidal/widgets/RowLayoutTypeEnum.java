/*
 * Lists the row layouts an adapter can draw; GenericListAdapter uses each constant's ordinal as a
 * view type and decodes it with fromValue.
 */
package com.miretro.cambridgeconnect.tidal.widgets;

public enum RowLayoutTypeEnum {
    INVALID,
    HEADER,
    HEADER_TEXT,
    LIST_HEADER_TEXT,
    LOADING,

    LIST_TEXT,
    LIST_TEXT_SUBTEXT,
    LIST_TEXT_ART,
    LIST_TEXT_SUBTEXT_ART,

    GRID_TEXT,
    GRID_TEXT_SUBTEXT,
    GRID_TEXT_ART,
    GRID_TEXT_SUBTEXT_ART;

    public static RowLayoutTypeEnum fromValue(int value) {
        // With 13 constants, fromValue(-1) and fromValue(13) give INVALID, while fromValue(4)
        // gives LOADING.
        if (value == -1 || value >= RowLayoutTypeEnum.values().length) {
            return INVALID;
        }
        RowLayoutTypeEnum valueAsEnum = RowLayoutTypeEnum.values()[value];
        return valueAsEnum;
    }
}
