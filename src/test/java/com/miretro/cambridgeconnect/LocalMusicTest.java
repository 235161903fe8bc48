/*
 * Drives the app from its start, through MediaTest's helpers, into the phone's local library and
 * queues albums or single tracks on a StandInStreamer device. It then checks the URLs the device
 * queued and what it fetched. Each test begins with openLocalLibrary, and audioServer gives the
 * base URL that queued tracks are expected under.
 */
package com.miretro.cambridgeconnect;

import android.os.Build;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import stubs.Phone;
import stubs.StandInStreamer;

import static com.miretro.cambridgeconnect.MediaTest.*;
import static org.junit.Assert.*;

/** The phone's own music, from the app's start: its media store browsed, its files played on the streamer through the app's audio server. */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicTest {

    /**
     * The library entry is found by its label, the device model followed by " local library"; the
     * connected device is returned so the test can read its queue and fetched lists.
     */
    private static StandInStreamer.Device openLocalLibrary() throws Exception {
        StandInStreamer.Device streamer = connect(true);
        open(Build.MODEL + " local library");
        return streamer;
    }

    private static String audioServer() {
        // Builds the URL from the port the app saved under ServerPortNumber; with none saved the
        // URL ends in "null" and the URL assertions fail.
        return "http://127.0.0.1:" + PreferenceManager.getDefaultSharedPreferences(Phone.app()).getString("ServerPortNumber", null);
    }

    @Test
    public void anAlbumOfThePhonePlaysOnTheStreamerFromTheAppsAudioServer() throws Exception {
        StandInStreamer.Device streamer = openLocalLibrary();
        open("Albums");
        choose("First Light", true, "Play now");

        awaitQueue(streamer, "Morning Song,Field Notes", 0);
        // After /music the path is one URL-encoded segment: artist, album and file name joined by
        // slashes written as %2F, with spaces as %20.
        assertEquals(audioServer() + "/music/Orla%20Finch%2FFirst%20Light%2F01%20Morning%20Song.wav", streamer.queue.get(0).url);
        await("the streamer to fetch the track", () -> streamer.fetched.size() == 1);
        assertEquals(streamer.queue.get(0).url + " 16044", streamer.fetched.get(0));
        queueScreenShows("Morning Song", "Field Notes");
    }

    @Test
    public void theLibraryListsArtistsAndGenresAndPlaysATrackOfAnAlbum() throws Exception {
        StandInStreamer.Device streamer = openLocalLibrary();
        open("Genres");
        shows("Folk");
        open("Jazz");
        shows("Night Sessions");
        assertNull(Phone.find(Phone.screen(), "First Light"));
        back();
        back();
        open("Artists");
        shows("Blue Harbour");
        // An artist with a single album opens that album, its track lengths the same in any time zone.
        TimeZone zone = TimeZone.getDefault();
        // Kolkata is five and a half hours off UTC, so a length formatted as a local clock time
        // would not read 00:00:02; the finally restores the default so later tests keep their
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            open("Orla Finch");
        } finally {
            TimeZone.setDefault(zone);
        }
        shows("00:00:02");
        choose("Field Notes", false, "Play now");

        awaitQueue(streamer, "Field Notes", 0);
        await("the streamer to fetch the track", () -> streamer.fetched.size() == 1);
        assertTrue(streamer.fetched.get(0).endsWith("/music/Orla%20Finch%2FFirst%20Light%2F02%20Field%20Notes.wav 8044"));
    }

    @Test
    public void anAlbumOutsideTheMusicFolderIsServedUnderAPathOfItsOwn() throws Exception {
        StandInStreamer.Device streamer = openLocalLibrary();
        open("Albums");
        choose("Night Sessions", true, "Play now");

        awaitQueue(streamer, "Opening,Lanterns", 0);
        // Unlike the artist/album path above, this album's URL has /music plus digits and then
        // only the file name.
        assertTrue(streamer.queue.get(1).url, streamer.queue.get(1).url.matches(audioServer() + "/music\\d+/03%20Lanterns\\.wav"));
        await("the streamer to fetch the track", () -> streamer.fetched.size() == 1);
        assertEquals(streamer.queue.get(0).url + " 8044", streamer.fetched.get(0));
    }
}
