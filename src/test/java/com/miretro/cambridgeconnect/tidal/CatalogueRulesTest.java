package com.miretro.cambridgeconnect.tidal;

import android.preference.PreferenceManager;

import com.miretro.cambridgeconnect.tidal.exception.TidalErrorEnum;
import com.miretro.cambridgeconnect.tidal.exception.TidalException;
import com.miretro.cambridgeconnect.tidal.models.LoginInfo;
import com.miretro.cambridgeconnect.tidal.models.OrderDirectionEnum;
import com.miretro.cambridgeconnect.tidal.models.OrderEnum;
import com.miretro.cambridgeconnect.tidal.models.TidalCommonDataSet;
import com.miretro.cambridgeconnect.tidal.models.TrackDataSet;
import com.miretro.cambridgeconnect.tidal.sdk.ResponseListener;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.CatalogueStandIn;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The catalogue rules the screens rest on, through the app's SDK against the catalogue stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueRulesTest {
    private final TidalSDK sdk = TidalSDK.getInstance();

    /** Collects what the SDK hands back; waits on the main looper, where Volley delivers. */
    static class Answers implements ResponseListener<Object> {
        final List<Object> responses = new ArrayList<>();
        final List<TidalException> errors = new ArrayList<>();

        public void OnResponse(Object response) {
            responses.add(response);
        }

        public void OnErrorResponse(TidalException exception) {
            errors.add(exception);
        }

        Answers await() {
            for (int i = 0; i < 300 && responses.isEmpty() && errors.isEmpty(); i++)
                Phone.idle(20);
            Phone.idle(300);
            return this;
        }
    }

    @Before
    public void logIn() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putString("tidal_api_base_url", CatalogueStandIn.start()).commit();
        sdk.initialize(Phone.app(), "token");
        Answers login = new Answers();
        sdk.login("ada@example.com", "harbour", "GB", login);
        assertTrue(login.await().responses.get(0) instanceof LoginInfo);
    }

    @Test
    public void pagesFollowLimitAndOffset() {
        Answers page = new Answers();
        sdk.getNewTracks(2, 1, page);
        TrackDataSet tracks = (TrackDataSet) page.await().responses.get(0);
        assertEquals(3, tracks.getTrackCount());
        assertEquals(2, tracks.getTracks().size());
        assertEquals("Blue Hour", tracks.getTracks().get(0).getTitle());
        Answers end = new Answers();
        sdk.getNewTracks(2, 3, end);
        assertEquals(0, ((TrackDataSet) end.await().responses.get(0)).getTracks().size());
    }

    @Test
    public void searchMatchesNamesAndAnEmptyQueryIsRefused() {
        Answers found = new Answers();
        sdk.search("blue", "TRACKS,ALBUMS", 10, 0, found);
        TidalCommonDataSet result = (TidalCommonDataSet) found.await().responses.get(0);
        assertEquals(2, result.getTrackDataSet().getTrackCount());
        assertEquals("Blue Hour", result.getAlbumDataSet().getAlbums().get(0).getTitle());
        Answers nothing = new Answers();
        sdk.search("zzz", "TRACKS", 10, 0, nothing);
        assertEquals(0, ((TidalCommonDataSet) nothing.await().responses.get(0)).getTrackDataSet().getTrackCount());
        Answers empty = new Answers();
        sdk.search("", "TRACKS", 10, 0, empty);
        assertEquals(TidalErrorEnum.TIDAL_REQUEST_ERROR_BAD_REQ, empty.await().errors.get(0).getErrorEnum());
    }

    @Test
    public void anEndedSessionIsRefusedWithTheServiceMessage() {
        Answers login = new Answers();
        sdk.login("ada@example.com", "harbour", "GB", login);
        LoginInfo info = (LoginInfo) login.await().responses.get(0);
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putString("sessionId", info.getSessionId())
                .putString("countryCode", "GB").putString("userId", info.getUserId()).commit();
        Answers logout = new Answers();
        sdk.logout(info.getSessionId(), logout);
        logout.await();
        assertTrue(sdk.isUserLoggedIn());
        Answers albums = new Answers();
        sdk.getMyAlbums(10, 0, OrderEnum.NAME, OrderDirectionEnum.ASC, albums);
        TidalException error = albums.await().errors.get(0);
        assertEquals(TidalErrorEnum.TIDAL_REQ_ERROR_UNAUTH, error.getErrorEnum());
        assertTrue(error.getError().getMessage().contains("session is not valid"));
    }

    @Test
    public void chainedCallsStopAtTheFirstError() {
        Answers album = new Answers();
        sdk.getAlbumTracks("99", 10, 0, album);
        album.await();
        assertEquals(0, album.responses.size());
        assertEquals(1, album.errors.size());
        assertEquals("Album not found", album.errors.get(0).getError().getMessage());
    }
}
