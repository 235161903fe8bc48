/*
 * Drives paged loading for a fragment that gets its data through response callbacks. The view is
 * inflated under a themed context. Once view state is restored, a cached response is rendered, or
 * else a first request is sent at the current offset. Each successful response advances the shared
 * offset by the count the subclass reports and is appended to the view, so later calls to
 * onFetchMore continue where the last page ended. Failures go to onFetchFailure.
 */
package com.miretro.cambridgeconnect.tidal.widgets;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.exception.TidalException;
import com.miretro.cambridgeconnect.tidal.sdk.ResponseListener;

public abstract class AbsRequestFragment<T> extends Fragment implements ResponseListener<T> {

    protected static final String      TAG = "AbsRequestFragment";
    /**
     * Captured once at construction; onFetchMore asks getFetchLimit again instead of reading this
     * field.
     */
    private        int                 mFetchLimit;                 //number of items to return on each query
    protected      int                 mCurrentOffset;               //item index to start requesting
    protected ContextThemeWrapper mFragmentContext;

    public AbsRequestFragment() {
        mCurrentOffset = 0;
        mFetchLimit = getFetchLimit();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateView [" + this + "]");
        mFragmentContext = new ContextThemeWrapper(inflater.getContext(), getThemeResId());
        return onViewCreated(mFragmentContext, container, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Logger.d(TAG, "onViewStateRestored [" + this + "]");
        super.onViewStateRestored(savedInstanceState);

        // A non-null cached response means data was already fetched, so it is redrawn rather than
        // requested again.
        T response = getFetchedResponse();

        if (response == null) {
            onFetchStarted();
            onFetchRequest(mFetchLimit, mCurrentOffset);
        }
        else {
            renderViewWithResponse(response);
        }
    }

    @Override
    public void OnResponse(T response) {
        Logger.d(TAG, "OnResponse() called with: response = [" + response + "]");
        // Example: with offset 0, if onFetchCompleted returns 20, the next request starts at
        // offset 20.
        mCurrentOffset += onFetchCompleted(response);
        renderViewWithAddingResponse(response);
    }

    protected void onFetchMore() {
        onFetchRequest(getFetchLimit(), mCurrentOffset);
    }

    /**
     * Update view using initial data set
     *
     * @param response
     */
    protected abstract void renderViewWithResponse(T response);

    /**
     * Append to existing data in view
     *
     * @param response
     */
    protected abstract void renderViewWithAddingResponse(T response);

    protected abstract View onViewCreated(ContextThemeWrapper context, ViewGroup container, Bundle savedInstanceState);

    protected abstract int getThemeResId();

    protected abstract void onFetchRequest(int fetchLimit, int offset);

    protected abstract int onFetchCompleted(T response);

    protected abstract void onFetchStarted();

    protected abstract void onFetchFailure(TidalException tidalException);

    protected abstract T getFetchedResponse();

    @Override
    public void OnErrorResponse(TidalException exception) {
        Logger.d(TAG, "OnErrorResponse [" + this + "]");
        onFetchFailure(exception);
    }

    protected abstract int getFetchLimit();
}
