/*
 * Ties a search box in the support action bar to a search request and to subclass hooks. The query
 * text lives in mQueryText, which is restored from and saved to the instance state bundle and put
 * back into the box without submitting. onFetchRequest turns a null query into an empty one before
 * searching tracks, albums, artists and playlists. Text changes and submits reach the subclass
 * only while the fragment is resumed. Each new response clears the list before it is appended, so
 * results replace rather than add.
 */
package com.miretro.cambridgeconnect.tidal.widgets;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.diagnostics.WifiBroadcastReceiver;
import com.miretro.cambridgeconnect.tidal.BaseMultiSectionFragment;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.exception.TidalException;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;
import com.zendesk.util.StringUtils;

public abstract class AbsSearchFragment extends BaseMultiSectionFragment {
    private static final String      SEARCH_QUERY = "SearchQuery";
    protected            String      mQueryText;
    private              SearchView  mSearchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null on first creation; after recreation the last query is read back so
        // onActivityCreated can show it again.
        if (savedInstanceState != null) {
            mQueryText = savedInstanceState.getString(SEARCH_QUERY);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();

        // The search box is set up only for an AppCompatActivity; otherwise no box is installed
        // and mSearchView is not assigned.
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            ActionBar    actionBar   = appCompatActivity.getSupportActionBar();
            actionBar.setTitle("");
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.generic_searchview_layout);
            mSearchView = (SearchView) actionBar.getCustomView().findViewById(R.id.generic_search_query);
            mSearchView.onActionViewExpanded();
            mSearchView.setIconifiedByDefault(true);
            mSearchView.setMaxWidth(Integer.MAX_VALUE);
            mSearchView.setQueryHint(getSearchQueryHint());
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Outside the resumed state, false is returned, leaving the change to the
                    // search box's own handling. Example: with "abc" stored, a new "abc" is
                    // skipped, while "abcd" is stored and passed to the subclass.
                    if (isResumed()) {
                        //ignore callbacks that do not change the query text
                        if (mQueryText == null || !newText.contentEquals(mQueryText)) {
                            mQueryText = newText;
                            AbsSearchFragment.this.onQueryTextChange(mQueryText);
                        }
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (isResumed()) {
                        // Trimmed before use, so "  jazz " is searched and stored as "jazz";
                        // onExecuteSearch runs before the onQueryTextSubmit hook.
                        mQueryText = query.trim();
                        onExecuteSearch(mQueryText);
                        AbsSearchFragment.this.onQueryTextSubmit();
                        return true;
                    }
                    return false;
                }
            });

            // Passing false restores the text without submitting it, so no search fires on
            // recreation.
            if (!StringUtils.isEmpty(mQueryText)) {
                mSearchView.setQuery(mQueryText, false);
            }

            mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View searchView, boolean hasFocus) {
                    if (hasFocus) {
                        // Asks for the soft keyboard whenever the query field gains focus.
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
            // Expands the box so the query field shows at once.
            mSearchView.setIconified(false);
            mSearchView.setFocusable(false);
        }
    }

    protected final void clearSearchFocusImmediate() {
        mSearchView.clearFocus();
    }

    /**
     * Clears focus 100 ms later, and only if the box is focused; clearSearchFocusImmediate does it
     * at once.
     */
    protected final void clearSearchFocus() {
        if (mSearchView.hasFocus()) {
            mSearchView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSearchView.clearFocus();
                }
            }, 100); // 100ms delay
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SEARCH_QUERY, mQueryText);
    }

    @Override
    protected void onFetchRequest(int fetchLimit, int offset) {
        Logger.d(TAG, "onFetchRequest() called with: limit = [" + fetchLimit + "], offset = [" + offset + "]");
        // A null query, as on a first load with no saved state, is sent as an empty string.
        if (mQueryText == null) {
            mQueryText = "";
        }
        // The list is hidden while the request runs; this fragment is passed as the callback for
        // the result.
        mRecyclerView.setVisibility(View.GONE);
        TidalSDK.getInstance().search(mQueryText, "TRACKS,ALBUMS,ARTISTS,PLAYLISTS", fetchLimit, offset, this);
    }

    @Override
    protected boolean shouldHaveOptionsMenu() {
        return false;
    }

    @Override
    protected void onFetchFailure(TidalException tidalException) {
        Logger.d(TAG, "onFetchFailure() called with: errorEnum= [" + tidalException.getErrorEnum() + "]");
        // The result can arrive when no view exists, so views are touched only if getView is
        // non-null. The empty-view text then separates a Wi-Fi link that is not connected from an
        // empty result.
        if (getView() != null) {
            displayProgress(View.GONE);
            if (SMApplication.getInstance().getWifiState() != WifiBroadcastReceiver.mWifiStates.CONNECTED) {
                mRecyclerView.updateEmptyViewText(R.string.limited_wifi);
            }
            else {
                mRecyclerView.updateEmptyViewText(R.string.tidal_no_search_results);
            }
        }
    }

    @Override
    protected void renderViewWithAddingResponse(Object elements) {
        // Clearing first means each response replaces the shown results instead of being added
        // below the old ones.
        mGenericListAdapter.clear();
        super.renderViewWithAddingResponse(elements);
    }

    protected abstract void onExecuteSearch(String queryText);

    protected abstract void onQueryTextChange(String newText);

    protected abstract void onQueryTextSubmit();

    protected final void setSearchQuery(String query, boolean submit) {
        mSearchView.setQuery(query, submit);
    }

    protected String getSearchQueryHint() {
        return getString(R.string.tidal_search_hint);
    }
}
