/*
 * Draws a horizontal divider under each visible RecyclerView child, using either the theme's
 * listDivider drawable or one loaded from a resource id.
 */
package com.miretro.cambridgeconnect.tidal.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ListDividerItemDecorator extends RecyclerView.ItemDecoration {

    /**
     * A single attribute, so index 0 of the obtained TypedArray is the listDivider drawable.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable mDivider;

    /**
     * Default divider will be used
     */
    public ListDividerItemDecorator(Context context) {
        // Use default divider
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        mDivider = styledAttributes.getDrawable(0);
        // The TypedArray must be recycled after reading; the drawable already fetched stays
        // usable.
        styledAttributes.recycle();
    }

    /**
     * Custom divider will be used
     */
    public ListDividerItemDecorator(Context context, int resId) {
        mDivider = ContextCompat.getDrawable(context, resId);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Dividers span the RecyclerView's width inside its left and right padding.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts just below the child's bottom margin and is as tall as the
            // drawable's intrinsic height, e.g. bottom 200, margin 8 and height 2 give bounds 208
            // to 210. No item offsets are reserved, and onDraw paints before the children, so the
            // divider lies under whatever occupies that strip.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
