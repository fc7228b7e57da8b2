import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The map (job 7) of a user without a default location (the seeded 555666777, PIN 0000) on a phone with neither a
 * GPS nor a cell fix. The login reply's Lat and Lon of 0 become the position "0.0": the map shows the tile at
 * 0,0, the points of interest are not asked for, and nothing stays busy, so the notes still come in.
 */
public class NoPositionTest {

    @Test
    public void userWithoutPositionStillGetsTheMapAndTheirNotes() throws Exception {
        AppHarness.start();
        // No GPS fix and no cell from now on; the cell lookup made before the login screen is forgotten.
        System.clearProperty("stub.lat");
        System.clearProperty("stub.lon");
        System.clearProperty("CellID");
        System.clearProperty("IMSI");
        System.clearProperty("LacAreaCode");
        MIDlet.lastLat = "";
        MIDlet.lastLon = "";
        List<String> requests = AppHarness.recordRequests();
        AppHarness.logIn("555666777", "0000");
        AppHarness.waitUntil("the tile at 0,0 and the categories", 10000,
                () -> requests.toString().indexOf("GetTileMetadata&POINT=0.0,0.0,") >= 0
                        && requests.toString().indexOf("Tile.ashx") >= 0 && requests.toString().indexOf("GetAllCategories") >= 0);
        assertEquals("0.0", MIDlet.getLatitude());
        assertEquals("0.0", MIDlet.getLongitude());
        // Without a position getContent sends no GetAllPoi and must not leave the download flag set ("Loading..."
        // for good, no more tiles or notes). 5 goes back to the position: the tile loads again, then the paint asks
        // for the points put off meanwhile.
        Callable<Boolean> idle = () -> !GeoDownloadPanel.contentLoadBlocked && !GeoDownloadPanel.isBusy();
        AppHarness.waitUntil("the points asked for and no download left busy", 5000, idle);
        requests.clear();
        AppHarness.pressUntil('5', () -> requests.toString().indexOf("Tile.ashx") >= 0);
        AppHarness.waitUntil("the points asked for again and no download left busy", 5000, idle);
        assertFalse(requests.toString().indexOf("GetAllPoi") >= 0);

        // Ana leaves him a note: the next poll brings it.
        String sid = AppHarness.between(AppHarness.post("Login", "{\"UserName\":\"600111222\",\"Password\":\"1234\"}", ""), "<Sid>", "</Sid>");
        AppHarness.post("SendMessage", "{\"Latitude\":\"40.4168\",\"Longitude\":\"-3.7038\",\"Global\":\"0\",\"Category\":\"-1\","
                + "\"IdUserRecievers\":\"555666777\",\"Subject\":\"Hola\",\"Body\":\"Where are you?\"}", sid);
        AppHarness.pollNow();
        AppHarness.waitForMessage("new message", 10000);
        assertEquals(HomePanel.class, AppHarness.screen().getClass());
    }
}
