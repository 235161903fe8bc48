/*
 * Supplies fragments to a ViewPager from a list of FragmentTagItem and remembers which fragment
 * instance is live at each position. FragmentPagerAdapter may return a fragment already held by
 * the FragmentManager instead of calling getItem, so instantiateItem records whichever instance it
 * actually returns. destroyItem drops that entry, and getFragmentAtPosition reads the record.
 */
package com.miretro.cambridgeconnect.tidal.widgets;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.List;

public class PagerAdapter extends FragmentPagerAdapter {

    private final List<FragmentTagItem> mFragmentTagList;
    /**
     * Weak references, so this map never keeps a fragment alive after the manager releases it;
     * get() can then return null even while an entry remains.
     */
    private final SparseArray<WeakReference<Fragment>> mInstantiatedFragments = new SparseArray<>();

    public PagerAdapter(FragmentManager fragmentManager, List<FragmentTagItem> fragmentTagList) {
        super(fragmentManager);
        mFragmentTagList = fragmentTagList;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentTagList.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return mFragmentTagList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // No page titles are supplied for any position.
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mInstantiatedFragments.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mInstantiatedFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getFragmentAtPosition(int position) {
        // No entry if the page was never instantiated or has been destroyed
        final WeakReference<Fragment> reference = mInstantiatedFragments.get(position);
        return reference != null ? reference.get() : null;
    }
}
