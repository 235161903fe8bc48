package com.miretro.cambridgeconnect.tidal.models;

import java.io.Serializable;

/**
 * Wraps the moods array, which the service returns as a bare JSON array rather than a page.
 */
public class MoodsDataSet implements Serializable {
    /**
     * Stays null until setMoods is called.
     */
    private Mood[] mMoods;

    public Mood[] getMoods() {
        return mMoods;
    }

    public void setMoods(Mood[] moods) {
        mMoods = moods;
    }
}
