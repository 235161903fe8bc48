/*
 * Callback that delivers the reported search capabilities as an array of strings.
 */
package com.velrevo.platinum;

public interface OnGetSearchCapabilitiesUpdateListener {
    public abstract void getSearchCapabilitiesUpdateListener(String[] capabilities);
}
