import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import org.junit.Test;

/**
 * The map (job 7) of a user without a default location (the seeded 555666777, PIN 0000) on a phone with neither a
 * GPS nor a cell fix. The login reply's Lat and Lon of 0 mean no position: none is set, no tile is asked for, nothing
 * stays busy, and the notes still come in.
 */
public class NoPositionTest {

    @Test
    public void userWithoutPositionStillGetsTheMapAndTheirNotes() throws Exception {
        AppHarness.start();
        // No GPS fix and no cell from now on; the position found before the login screen is forgotten.
        System.clearProperty("stub.lat");
        System.clearProperty("stub.lon");
        System.clearProperty("CellID");
        System.clearProperty("IMSI");
        System.clearProperty("LacAreaCode");
        MIDlet.lastLat = "";
        MIDlet.lastLon = "";
        MIDlet.latdegPos = MIDlet.lngdegPos = MIDlet.latdegStarPos = MIDlet.lngdegStarPos = "";
        List<String> requests = AppHarness.recordRequests();
        AppHarness.logIn("555666777", "0000");
        AppHarness.waitUntil("the map and the categories", 10000,
                () -> AppHarness.screen() instanceof HomePanel && requests.toString().indexOf("GetAllCategories") >= 0);
        AppHarness.waitUntil("no download left busy", 5000, () -> !GeoDownloadPanel.isBusy());
        assertEquals("", MIDlet.getLatitude());
        assertEquals("", MIDlet.getLongitude());
        assertFalse(requests.toString(), requests.toString().indexOf("GetTileMetadata") >= 0);

        // Ana leaves him a note: the next poll brings it.
        String sid = AppHarness.between(AppHarness.post("Login", "{\"UserName\":\"600111222\",\"Password\":\"1234\"}", ""), "<Sid>", "</Sid>");
        AppHarness.post("SendMessage", "{\"Latitude\":\"40.4168\",\"Longitude\":\"-3.7038\",\"Global\":\"0\",\"Category\":\"-1\","
                + "\"IdUserRecievers\":\"555666777\",\"Subject\":\"Hola\",\"Body\":\"Where are you?\"}", sid);
        AppHarness.pollNow();
        AppHarness.waitForMessage("new message", 10000);
        assertEquals(HomePanel.class, AppHarness.screen().getClass());
    }
}
