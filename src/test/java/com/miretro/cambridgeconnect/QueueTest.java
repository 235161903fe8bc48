/*
 * Checks the queue against a StandInStreamer device, reading the titles straight from the queue
 * list's adapter so that rows scrolled out of view still count. The tests wait with MediaTest's
 * await until the list matches what the device holds. One test fills the device queue directly,
 * then jumps and clears from the queue screen; the other runs as a large landscape screen, queues
 * an album from the library and expects the queue beside now playing to follow.
 */
package com.miretro.cambridgeconnect;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.miretro.cambridgeconnect.XML.PlaybackWrapper;
import com.miretro.cambridgeconnect.activities.MainControllerActivityLandscape;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.Phone;
import stubs.StandInStreamer;

import static com.miretro.cambridgeconnect.MediaTest.*;
import static org.junit.Assert.*;

/** The streamer's queue, from the app's start: on its own screen on phones, beside now playing on tablets. */
@RunWith(RobolectricTestRunner.class)
public class QueueTest {

    /** The titles the queue list holds, shown or scrolled away. */
    private static String rows() {
        ListAdapter rows = ((ListView) Phone.current().findViewById(R.id.queue_listview)).getAdapter();
        StringBuilder titles = new StringBuilder();
        // Titles are joined with commas and no leading comma, for example "Track 1,Track 2".
        for (int i = 0; i < rows.getCount(); i++) titles.append(i == 0 ? "" : ",").append(((PlaybackWrapper) rows.getItem(i)).title);
        return titles.toString();
    }

    @Test
    public void theQueueScreenJumpsToATrackAndClearsTheQueue() throws Exception {
        StandInStreamer.Device streamer = connect(false);
        synchronized (streamer) {
            for (int i = 1; i <= 18; i++) {
                StandInStreamer.Track track = new StandInStreamer.Track();
                track.title = "Track " + i;
                streamer.queue.add(track);
            }
        }
        queueScreenShows("Track 1");
        // The queue is read 16 entries at a time.
        await("every page", () -> rows().endsWith(",Track 17,Track 18"));

        open("Track 3");
        // Track 3 is the third row, which is index 2 on the device because it counts from zero.
        await("the jump", () -> streamer.queueIndex == 2);
        open("Clear queue");
        await("the queue to clear", () -> streamer.queue.isEmpty());
        shows("The queue is empty");
    }

    @Test
    @Config(qualifiers = "large-land")
    public void onATabletTheQueueBesideNowPlayingFollowsWhatIsQueued() throws Exception {
        StandInStreamer.Device streamer = connect(false);
        assertTrue(Phone.current() instanceof MainControllerActivityLandscape);
        shows("The queue is empty");

        open("Living Room Media");
        open("Blue Harbour");
        choose("Night Sessions", true, "Play now");
        awaitQueue(streamer, "Opening,Low Tide,Lanterns", 0);
        await("the queue beside now playing", () -> rows().equals("Opening,Low Tide,Lanterns"));
    }
}
