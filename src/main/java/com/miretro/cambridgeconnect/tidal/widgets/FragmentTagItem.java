/*
 * Pairs a fragment with the title its tab shows; the fragment is fixed at creation, while the
 * title can be changed later.
 */
package com.miretro.cambridgeconnect.tidal.widgets;

import android.support.v4.app.Fragment;

public class FragmentTagItem {
    private final Fragment mFragment;
    private String         mTitle;

    public FragmentTagItem(Fragment fragment, String title) {
        this.mFragment = fragment;
        this.mTitle = title;
    }

    public Fragment getFragment() {
        return mFragment;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }
}
