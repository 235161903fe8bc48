/*
 * Immutable pair of integer resource ids, one for a title and one for an action, fixed at
 * construction and read through getters.
 */
package com.miretro.cambridgeconnect.tidal.widgets;

public class HeaderItem {

    private final int mTitleRes;
    private final int mActionRes;

    public HeaderItem(int titleRes, int actionRes) {
        mTitleRes = titleRes;
        mActionRes = actionRes;
    }

    public int getTitleRes() {
        return mTitleRes;
    }

    public int getActionRes() {
        return mActionRes;
    }
}
