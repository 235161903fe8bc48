package com.miretro.cambridgeconnect.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.miretro.cambridgeconnect.R;

/**
 * Shows the player's queue full screen on phones; opened from the portrait now playing bar. The
 * layout holds the toolbar and the QueueFragment.
 */
public class SMQueueActivity extends SMBaseActivity {

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_queue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the layout's toolbar; without it actionBar is null.
        actionBar.setTitle(getString(R.string.queue_title));
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back and returns to whichever screen opened the queue.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
