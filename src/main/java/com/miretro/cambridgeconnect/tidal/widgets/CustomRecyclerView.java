/*
 * Extends RecyclerView so that an optional empty view is shown in its place when the adapter holds
 * no items. An observer on the current adapter reruns that check on each full data change. Callers
 * can also force the empty view with custom text, or hide it.
 */
package com.miretro.cambridgeconnect.tidal.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CustomRecyclerView extends RecyclerView {

    private View mEmptyView;

    /**
     * Only onChanged is overridden, so item-range notifications do not update the empty view.
     */
    private AdapterDataObserver mDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyView();
        }
    };

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Moves the observer from the old adapter to the new one, so a replaced adapter no longer
        // toggles visibility.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(mDataObserver);
        }
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mDataObserver);
        }
        super.setAdapter(adapter);
    }

    private void updateEmptyView() {
        if (mEmptyView != null && getAdapter() != null) {
            boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            mEmptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            setVisibility(emptyViewVisible ? GONE : VISIBLE);
        }
    }

    public void updateEmptyViewText(int textResId) {
        if(mEmptyView != null) {
            ((TextView) mEmptyView).setText(textResId);
            mEmptyView.setVisibility(VISIBLE);
            setVisibility(GONE);
        }
    }

    public void hideEmptyView() {
        if(mEmptyView != null) {
            mEmptyView.setVisibility(GONE);
            setVisibility(VISIBLE);
        }

    }
}
