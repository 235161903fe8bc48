/*
 * Callback that delivers the reported sort capabilities as an array of strings.
 */
package com.velrevo.platinum;

public interface OnGetSortCapabilitiesUpdateListener {
    public abstract void getSortCapabilitiesUpdateListener(String[] capabilities);
}
