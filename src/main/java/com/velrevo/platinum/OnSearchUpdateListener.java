/*
 * Callback that delivers a search result in the same holder that browse results use.
 */
package com.velrevo.platinum;

public interface OnSearchUpdateListener {
    public abstract void searchUpdateListener(SMUPnPBrowseData browseData);
}
