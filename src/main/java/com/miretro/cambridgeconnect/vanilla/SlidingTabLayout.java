/*
 * Draws a scrollable row of tab titles above a ViewPager and keeps it in step with the pager.
 * setViewPager builds one centred, padded TextView per adapter page inside the inner TabStrip and
 * registers a page-change listener. As the pager scrolls, the listener passes the position and
 * fraction to TabStrip, which stores them and redraws the indicator, while the outer view scrolls
 * to keep the tab in view. setDistributeEvenly and setSelectedIndicatorColors can be called before
 * or after setViewPager: the first re-applies layout params to existing tabs, the second redraws
 * at once.
 */
package com.miretro.cambridgeconnect.vanilla;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A horizontal strip of tabs, one per page of a ViewPager and titled from its adapter's
 * getPageTitle. Tapping a tab selects its page; an indicator line under the selected tab follows
 * the pager as it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int TAB_PADDING_DIPS = 16;
    private static final int TEXT_SIZE_SP = 12;
    private static final int INDICATOR_THICKNESS_DIPS = 3;
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

    /**
     * The single child of this scroll view; tabs are its children in page order, so child index
     * equals page index.
     */
    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    private boolean mDistributeEvenly;

    /**
     * One listener instance is kept so setViewPager can unregister it from a previous pager before
     * registering it on a new one.
     */
    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mTabStrip.onPageScrolled(position, positionOffset);
            View tab = mTabStrip.getChildAt(position);
            if (tab != null) {
                // Scrolls so the tab sits one tab width in from the left edge, moving with the
                // drag. Example: left 200, width 100, offset 0.5 gives scrollTo(150). A negative
                // target only happens for the first tab.
                scrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()) - tab.getWidth(), 0);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A settled page has no partial offset, so the indicator snaps fully under the
            // selected tab.
            mTabStrip.onPageScrolled(position, 0f);
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                // Only the selected tab is marked selected, so a tab's text styling can follow its
                // selection state.
                mTabStrip.getChildAt(i).setSelected(i == position);
            }
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip stretch to the view's width, which even distribution needs when the tabs
        // are narrower than the screen.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Colours are used in turn by page position. For example, with two colours, page 3 uses
        // colours[1].
        mTabStrip.mIndicatorColors = colors;
        mTabStrip.invalidate();
    }

    /**
     * Gives every tab the same width, filling the strip, instead of wrapping each title.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
        // Tabs already built take the new width rule immediately; tabs built later get it from
        // tabLayoutParams.
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            mTabStrip.getChildAt(i).setLayoutParams(tabLayoutParams());
        }
    }

    /**
     * Builds one tab per page of the pager's adapter, so the adapter must be set first.
     */
    public void setViewPager(ViewPager viewPager) {
        // Detaches from the old pager first so its scrolling no longer moves this strip.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        // With no pager or no adapter, the strip is left empty and no listener is registered.
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        viewPager.addOnPageChangeListener(mPageChangeListener);
        PagerAdapter adapter = viewPager.getAdapter();
        int padding = (int) dipsToPixels(TAB_PADDING_DIPS);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied into a final local so each click listener keeps its own page index.
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            // Marks the pager's current page as selected from the start, before any page-change
            // callback has fired.
            tab.setSelected(i == viewPager.getCurrentItem());
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(page);
                }
            });
            mTabStrip.addView(tab, tabLayoutParams());
        }
        // Places the indicator under the current page before any scroll happens.
        mTabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
    }

    private LinearLayout.LayoutParams tabLayoutParams() {
        // Evenly spread tabs get zero width and weight 1, so they share the strip equally.
        // Otherwise each tab wraps its title.
        return mDistributeEvenly
                ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    private float dipsToPixels(int dips) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getResources().getDisplayMetrics());
    }

    /**
     * Holds the tabs and draws the indicator under the selected one, sliding towards the next
     * tab by the pager's scroll offset.
     */
    private class TabStrip extends LinearLayout {

        private final Paint mIndicatorPaint = new Paint();
        private int[] mIndicatorColors = {DEFAULT_INDICATOR_COLOR};
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // Without this, LinearLayout skips onDraw and the indicator would never be drawn.
            setWillNotDraw(false);
        }

        void onPageScrolled(int position, float offset) {
            mSelectedPosition = position;
            mSelectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // No child exists before tabs are built or after they are removed, so nothing is drawn
            // then.
            View selected = getChildAt(mSelectedPosition);
            if (selected == null) {
                return;
            }
            int left = selected.getLeft();
            int right = selected.getRight();
            View next = getChildAt(mSelectedPosition + 1);
            // Interpolates both edges towards the next tab. Example: selected spans 0–100, next
            // spans 100–250, offset 0.4 gives left 40 and right 160. On the last tab there is no
            // next tab, so the indicator stays put.
            if (mSelectionOffset > 0f && next != null) {
                left = (int) (left + mSelectionOffset * (next.getLeft() - left));
                right = (int) (right + mSelectionOffset * (next.getRight() - right));
            }
            mIndicatorPaint.setColor(mIndicatorColors[mSelectedPosition % mIndicatorColors.length]);
            // The indicator is a band 3dp tall along the strip's bottom edge.
            canvas.drawRect(left, getHeight() - dipsToPixels(INDICATOR_THICKNESS_DIPS), right, getHeight(), mIndicatorPaint);
        }
    }
}
