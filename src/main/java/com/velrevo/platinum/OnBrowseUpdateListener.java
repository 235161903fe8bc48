/*
 * Callback that hands over one browse result, counts and payload together.
 */
package com.velrevo.platinum;

public interface OnBrowseUpdateListener {
	public abstract void browseUpdateListener(SMUPnPBrowseData browseData);
}
