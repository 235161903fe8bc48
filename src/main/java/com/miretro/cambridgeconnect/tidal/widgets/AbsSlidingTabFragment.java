/*
 * Builds a tabbed screen: a view pager fed with the fragments and titles from getFragmentTagList,
 * linked to a fixed, full-width tab bar. Its tabs get custom title views and thin dividers. The
 * subclass supplies the theme, title, starting tab and page-change listener, and the theme wrapper
 * made at view creation is later used to inflate the tab views. An options menu with a search item
 * is added; choosing that item sends a local broadcast instead of opening anything here.
 */
package com.miretro.cambridgeconnect.tidal.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretro.cambridgeconnect.R;

import java.util.List;

public abstract class AbsSlidingTabFragment extends Fragment {
    private ContextThemeWrapper mFragmentContext;

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must be set before getTabView runs, since that method inflates through this context.
        mFragmentContext = new ContextThemeWrapper(inflater.getContext(), getThemeResId());
        View view = inflater.inflate(R.layout.generic_sliding_tab_layout, container, false);
        setActionBarTitle(getActionBarTitle());
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.sliding_tab_indicator));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // Pages are served from the child fragment manager, so the tab fragments belong to this
        // fragment.
        PagerAdapter adapter = new PagerAdapter(getChildFragmentManager(), getFragmentTagList());
        viewPager.setAdapter(adapter);
        // Keeps up to four pages on each side of the current one alive, so every page of a screen
        // with up to five tabs stays loaded while swiping.
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(getOnPageChangeListener());
        viewPager.setCurrentItem(getCurrentTabPosition());
        // Linking fills the tab bar from the adapter, which is why the custom views are set only
        // after this call.
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                // Example: tab 2 shows the title of the third item from getFragmentTagList, so the
                // list and the adapter's pages must line up.
                tab.setCustomView(getTabView(i));
            }
        }
        // The tab bar's first child is the strip holding the tabs; dividers are drawn only when
        // that strip is a LinearLayout.
        View firstChild = tabLayout.getChildAt(0);
        if (firstChild instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) firstChild;
            linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(getResources().getColor(R.color.divider_color));
            // A 2 by 1 pixel shape gives a divider 2 pixels wide between neighbouring tabs.
            drawable.setSize(2, 1);
            linearLayout.setDividerPadding(getResources().getDimensionPixelSize(R.dimen.tab_layout_divider_padding));
            linearLayout.setDividerDrawable(drawable);
        }
        return view;
    }

    private View getTabView(int position) {
        LayoutInflater inflater = (LayoutInflater) mFragmentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View            v        = inflater.inflate(getCustomTabLayout(), null, false);
        TextView        tv       = (TextView) v.findViewById(R.id.tabTitleTextView);
        tv.setText(getFragmentTagList().get(position).getTitle());
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Turning on the menu here makes onCreateOptionsMenu run for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.tidal_search_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            // Any receiver registered for this action with LocalBroadcastManager gets it;
            // returning true marks the item handled.
            Intent intent = new Intent("com.miretro.cambridgeconnect.tidal.search_fragment");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setActionBarTitle(String title) {
        FragmentActivity activity = getActivity();

        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            ActionBar         actionBar         = appCompatActivity.getSupportActionBar();
            // The support action bar may be absent, in which case the title is skipped.
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    protected int getCustomTabLayout() {
        return R.layout.generic_tab_layout;
    }

    protected abstract List<FragmentTagItem> getFragmentTagList();

    protected abstract int getCurrentTabPosition();

    protected abstract int getThemeResId();

    protected abstract String getActionBarTitle();

    protected abstract ViewPager.OnPageChangeListener getOnPageChangeListener();

}
