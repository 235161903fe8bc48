package com.miretro.cambridgeconnect.tidal.widgets;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.miretro.cambridgeconnect.R;

/**
 * List screen with a search action in the action bar; the action only asks, by local broadcast,
 * for the search screen to be opened. Subclasses hide it by returning false from
 * shouldHaveOptionsMenu.
 */
public abstract class AbsSearchableListFragment extends AbsListRequestFragment {

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Super runs first, so the search item is added after any items the base class inflates.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.tidal_search_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            // This only broadcasts. The search screen opens only if a receiver is registered for
            // this action with the local broadcast manager.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.miretro.cambridgeconnect.tidal.search_fragment"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
