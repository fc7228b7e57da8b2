/*
 * Drives the map screen of the running app end to end through JUnit, against the harness's server
 * store, while recording each GET URL the app issues. The class-level setup records requests,
 * starts the app, has the second seeded user post two private notes and then logs the first user
 * in. Tests run in name order, so f_ runs after e_ even though it is written first. Each test
 * starts from the screen, zoom and position the previous one left. Helpers wait on app state and
 * add the map's state to any failure, and they reach private fields and methods by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map jobs (7-12, 22-24) from the start, in one run as Ana (phone at 40.4168, -3.7038, Madrid): the map with
 * its tile, pins and info panel, panning, zoom, back to the current position, the default location (8 and 7),
 * Go to, the list tab, Help and About, the language switch and the header toggle; then the branches they rest on:
 * the zoom limits, a busy download, and a map without a centre tile (a place the server does not know). The methods
 * run in name order and go on from where the previous one left off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    /**
     * The phone's position. Tests compare request URLs and server coordinates against it.
     */
    private static final double MADRID_LAT = 40.4168, MADRID_LON = -3.7038;
    /** The GET requests the app makes, whole URLs. */
    private static List<String> requests;

    /**
     * Runs once, before any test, so every later test sees the same logged-in session.
     */
    @BeforeClass
    public static void start() throws Exception {
        // Recording starts before the app does, so the requests made at launch are captured too.
        requests = AppHarness.recordRequests();
        AppHarness.start();
        // No cell information from now on: a cell position would recentre the map whenever the cell status flips.
        System.clearProperty("CellID");
        // Luis leaves Ana two private notes near her before she logs in.
        String sid = AppHarness.between(AppHarness.post("Login", "{\"UserName\":\"600333444\",\"Password\":\"5678\"}", ""), "<Sid>", "</Sid>");
        // Both notes sit at a latitude above and a longitude below the position, so their pins
        // should land up and to the left of the user's pin.
        for (int i = 1; i <= 2; i++) {
            // Category -1 with Global 0 makes these private notes addressed to the first user.
            // They stay on the server until that user polls.
            AppHarness.post("SendMessage", "{\"Latitude\":\"40.4172\",\"Longitude\":\"-3.7046\",\"Global\":\"0\",\"Category\":\"-1\","
                    + "\"IdUserRecievers\":\"600111222\",\"Subject\":\"Hola " + i + "\",\"Body\":\"Nos vemos " + i + "\"}", sid);
        }
        // The first user logs in only after the notes exist, so the first poll can bring exactly
        // two.
        AppHarness.logIn("600111222", "1234");
    }

    @Test
    public void a_mapShowsTheTileThePinsAndTheNearestPinsInfoAndArrowsPan() throws Exception {
        // Both the centre tile's image and at least one point of interest must be in before any
        // URL or pin checks make sense.
        waitUntil("the centre tile and the points of interest", 10000,
                () -> tile(4).imageSet && MIDlet.pendingList.countItems() > 0);
        // At the starting zoom the tile request carries 1000 and the point-of-interest search uses
        // radius 2000, twice that value.
        assertTrue(requests.toString().indexOf("REQUEST=GetTileMetadata&POINT=-3.7038,40.4168,1000&") >= 0);
        assertTrue(requests.toString().indexOf("GetAllCategories/EN") >= 0);
        assertTrue(requests.toString().indexOf("GetAllPoi/Query/dummy/Category/0/Lon/-3.7038/Lat/40.4168/Radius/2000") >= 0);
        // Also dismisses the new-messages alert, which would otherwise cover the map.
        fetchMessages(2);
        MapView map = MIDlet.mapView;
        // The user's pin stands where the map centres: on the middle of the map band.
        waitUntil("the pins are placed", 3000, () -> map.userMarker.onScreen && onScreen(MIDlet.messageList.getAt(0)));
        // A tolerance of 2 pixels allows for rounding when the pin is centred on odd widths or
        // heights.
        assertEquals(GameMidlet.screenWidth / 2, map.userMarker.position.x, 2);
        assertEquals(map.offset + map.getHeight() / 2, map.userMarker.position.y, 2);
        // Luis's note is north-west of Ana: up and left of her pin; a point of interest is on the map too.
        Element note = MIDlet.messageList.getAt(0);
        assertTrue(note.position.x < map.userMarker.position.x && note.position.y < map.userMarker.position.y);
        // Passing needs only one point of interest inside the visible band.
        boolean poiShown = false;
        for (int i = 0; i < MIDlet.pendingList.countItems(); i++) {
            poiShown |= onScreen(MIDlet.pendingList.getAt(i));
        }
        assertTrue(poiShown);
        assertTrue((Integer) AppHarness.get(map, "selectedIndex") >= 0); // the nearest pin's info panel is drawn

        // The position is read before panning, so the two waits below can check one step of 16
        // pixels and an exact return.
        int x = map.userMarker.position.x;
        AppHarness.keys(AppHarness.RIGHT);
        waitUntil("the pins move left with the map", 2000, () -> map.userMarker.position.x == x - 16);
        AppHarness.keys(AppHarness.LEFT);
        waitUntil("the pins move back", 2000, () -> map.userMarker.position.x == x);
    }

    @Test
    public void b_starZoomsInAndPoundZoomsOutWithTheTileAndPointsReloaded() throws Exception {
        // Cleared first, so the waits below only match requests caused by this zoom.
        requests.clear();
        // The star key moves from level 2 to level 1, which halves both values: tile 500 and
        // radius 1000.
        zoomWith('*', 1);
        waitUntil("the tile and points for 500 m", 5000, () -> requests.toString().indexOf("POINT=-3.7038,40.4168,500&") >= 0
                && requests.toString().indexOf("Lon/-3.7038/Lat/40.4168/Radius/1000") >= 0 && tile(4).imageSet);
        // The pound key moves back to level 2 and the 1000 tile. The wait does not need a fresh
        // point-of-interest request.
        zoomWith('#', 2);
        waitUntil("the tile for 1000 m", 5000, () -> requests.toString().indexOf("POINT=-3.7038,40.4168,1000&") >= 0 && tile(4).imageSet);
    }

    @Test
    public void c_key5GoesBackToTheCurrentPositionAtTheMiddleZoom() throws Exception {
        // Moves the map centre off the position, so key 5 has something to undo.
        panEastToTheNextTile();
        // 0.01 degrees of longitude is a clear margin: the centre has moved a whole tile east.
        assertTrue(Double.parseDouble(MIDlet.getCityLongitude()) > MADRID_LON + 0.01);
        // Level 3 is one step out from the middle level, so key 5 must also reset the zoom to 2.
        zoomWith('#', 3);
        requests.clear();
        // pressUntil repeats the key, covering a press ignored while a download runs. It stops
        // only when both the zoom and the centre longitude match the position.
        AppHarness.pressUntil('5', () -> GeoDownloadPanel.getZoomLevel() == 2 && MIDlet.getCityLongitude().equals(MIDlet.getLongitude()));
        waitUntil("the tile at the position", 5000,
                () -> requests.toString().indexOf("POINT=-3.7038,40.4168,1000&") >= 0 && tile(4).imageSet);
        // Tile coordinates are kept as six-decimal strings. That is why 40.4168 reads back as
        // "40.416800".
        assertEquals("40.416800", tile(4).latitude);
        assertEquals("-3.703800", tile(4).longitude);
    }

    @Test
    public void d_key8SetsTheDefaultLocationAtTheCrosshairAndKey7SendsTheMapCentre() throws Exception {
        ItemState centre = tile(4);
        // A tile is 256 pixels square, so these give degrees per pixel. They convert the
        // crosshair's pixel moves into expected coordinates.
        double latPerPixel = (centre.north - centre.south) / 256, lonPerPixel = (centre.east - centre.west) / 256;
        waitUntil("the user's pin is on the map", 3000, () -> MIDlet.mapView.userMarker.onScreen);
        AppHarness.pressUntil('8', () -> AppHarness.screen() instanceof LocationPanel);
        // Mode 1 is the mode that key 8 opens the location panel in.
        assertEquals(1, MIDlet.locationPanel.mode);
        for (int i = 0; i < 4; i++) {
            AppHarness.keys(AppHarness.UP); // the crosshair starts on the user's pin and goes 20 pixels north
        }
        // SOFT1 confirms the crosshair point and returns to the home panel.
        AppHarness.pressUntil(AppHarness.SOFT1, () -> AppHarness.screen() instanceof HomePanel);
        Object ana = AppHarness.serverUser("600111222");
        // A latitude above the position is the first sign that the 20-pixel northward move has
        // been stored.
        waitUntil("the server stores the default location", 5000, () -> (Double) AppHarness.get(ana, "lat") > MADRID_LAT);
        // Expected latitude is the start plus 20 times degrees per pixel, with 2 pixels of
        // tolerance. The longitude should not have moved.
        assertEquals(MADRID_LAT + 20 * latPerPixel, (Double) AppHarness.get(ana, "lat"), 2 * latPerPixel);
        assertEquals(MADRID_LON, (Double) AppHarness.get(ana, "lon"), 2 * lonPerPixel);

        // A new centre east of the stored default shows that key 7 sends the map centre rather
        // than the crosshair or the position.
        panEastToTheNextTile();
        double lat = Double.parseDouble(MIDlet.getCityLatitude()), lon = Double.parseDouble(MIDlet.getCityLongitude());
        AppHarness.keys('7');
        // Exact equality holds when the server receives the same longitude that is displayed as
        // the city centre.
        waitUntil("the server stores the map centre", 5000, () -> (Double) AppHarness.get(ana, "lon") == lon);
        assertEquals(lat, (Double) AppHarness.get(ana, "lat"), 0);
    }

    /**
     * Runs after e_ by name, so it starts from the home panel that e_ left on the map tab.
     */
    @Test
    public void f_goToMovesTheMapToThePlaceFound() throws Exception {
        goTo("Barcelona");
        // The lookup answer moves the centre tile to the new latitude. The search there returns
        // exactly one point of interest.
        waitUntil("the Barcelona tile and its point of interest", 10000, () -> "41.385100".equals(tile(4).latitude)
                && tile(4).imageSet && MIDlet.pendingList.countItems() == 1);
        assertEquals("2.1734", MIDlet.getCityLongitude());
        // goTo clears the request list before confirming, so this lookup URL comes from this
        // search.
        assertTrue(requests.toString().indexOf("GetLocationByName/Barcelona") >= 0);
        assertEquals("Placa de Catalunya", ((PoiElement) MIDlet.pendingList.getAt(0)).title);
    }

    @Test
    public void e_key0AndTheHeaderTabsShowTheInboxWithReadAndUnreadIcons() throws Exception {
        // Kept so the header title can be read after tab switches that stay on the same panel.
        HomePanel home = (HomePanel) AppHarness.screen();
        AppHarness.keys('0');
        // Tab 1 is the list tab: the row list shows and the map hides.
        assertEquals(1, HomePanel.tab);
        assertTrue(MIDlet.rowList.visible);
        assertFalse(MIDlet.mapView.visible);
        assertEquals(LocalizedStrings.getString("inbox"), home.headerTitle);
        // Both notes from setup are still unread at this point.
        assertEquals(2, unread());
        // Each row is an object array. Index 2 holds the icon, which is compared by identity
        // against the app's shared icon images.
        Object[][] rows = (Object[][]) AppHarness.get(MIDlet.rowList, "rows");
        assertEquals(2, rows.length);
        assertSame(MIDlet.unreadPublicIcon, rows[0][2]);
        assertSame(MIDlet.unreadPublicIcon, rows[1][2]);

        // FIRE opens the selected row, which starts on row 0.
        AppHarness.pressUntil(AppHarness.FIRE, () -> AppHarness.screen() instanceof MessageScreen); // the newest note, row 0
        AppHarness.pressUntil(AppHarness.SOFT2, () -> AppHarness.screen() instanceof HomePanel);
        // Opening a note and going back marks it read, so one unread note is left.
        assertEquals(1, unread());
        rows = (Object[][]) AppHarness.get(MIDlet.rowList, "rows");
        assertSame(MIDlet.readPublicIcon, rows[0][2]);
        assertSame(MIDlet.unreadPublicIcon, rows[1][2]);

        // Taps the centre of the header hit boxes, which switch tabs just as key 0 does.
        tap(MIDlet.loc); // the map tab in the header
        assertEquals(0, HomePanel.tab);
        assertTrue(MIDlet.mapView.visible);
        tap(MIDlet.gps); // the list tab
        assertEquals(1, HomePanel.tab);
        // Key 0 toggles the tab, so from the list it goes back to the map. The next tests rely on
        // this.
        AppHarness.keys('0');
        assertEquals(0, HomePanel.tab);
    }

    @Test
    public void g_helpAndAboutFromTheActionsMenu() throws Exception {
        // Actions entry 4 opens the contact screen in state 0, the help text. Entry 5 opens it in
        // state 1, about.
        AppHarness.menu(4);
        ContactScreen page = (ContactScreen) AppHarness.waitFor(ContactScreen.class, 5000);
        assertEquals(0, page.state);
        assertEquals(LocalizedStrings.getString("help"), page.headerTitle);
        assertEquals(LocalizedStrings.getString("helpText"), MIDlet.textPanel.title);
        AppHarness.pressUntil(AppHarness.SOFT2, () -> AppHarness.screen() instanceof HomePanel);
        AppHarness.menu(5);
        page = (ContactScreen) AppHarness.waitFor(ContactScreen.class, 5000);
        assertEquals(1, page.state);
        assertEquals(LocalizedStrings.getString("about"), page.headerTitle);
        // The text is passed as the failure message, so a wrong version line is shown in full.
        assertTrue(MIDlet.textPanel.title, MIDlet.textPanel.title.indexOf("Version: JME_B1.6.1") >= 0);
        AppHarness.pressUntil(AppHarness.SOFT2, () -> AppHarness.screen() instanceof HomePanel);
    }

    @Test
    public void h_key6SwitchesToSpanishWithCategoriesInSpanishAndBack() throws Exception {
        HomePanel home = (HomePanel) AppHarness.screen();
        // Cleared so the category request check below sees only the request made by the language
        // switch.
        requests.clear();
        // Key 6 switches the language index between 0 and 1. The soft-key labels change at once,
        // and categories are fetched again in the new language.
        AppHarness.keys('6');
        assertEquals(1, MIDlet.languageIndex);
        assertEquals("Ver mapa", LocalizedStrings.getString("mapView"));
        assertEquals("Acciones", home.leftKeyLabel);
        assertEquals("Salir", home.rightKeyLabel);
        // Category 2 is checked by name because its text comes from the server, not from local
        // strings.
        waitUntil("the categories in Spanish", 5000, () -> "Barato".equals(GeoDownloadPanel.getCategoryName(2)));
        assertTrue(requests.toString().indexOf("GetAllCategories/ES") >= 0);

        // pressUntil repeats the key if the app ignores a press while the category download is
        // still running.
        AppHarness.pressUntil('6', () -> MIDlet.languageIndex == 0);
        assertEquals("Map view", LocalizedStrings.getString("mapView"));
        assertEquals("Actions", home.leftKeyLabel);
        waitUntil("the categories in English", 5000, () -> "Cheap".equals(GeoDownloadPanel.getCategoryName(2)));
    }

    @Test
    public void i_key9HidesAndShowsTheHeaderAndSoftKeyBar() throws Exception {
        HomePanel home = (HomePanel) AppHarness.screen();
        // The map's height with the header and soft-key bar shown, kept for comparison after key 9
        // is pressed twice.
        int band = MIDlet.mapView.getHeight();
        assertTrue(band < GameMidlet.screenHeight);
        AppHarness.keys('9');
        assertFalse(home.showHeader); // no header
        assertFalse(home.showFooter); // no soft-key bar
        // The map's height is updated after the flags change, so the test waits instead of
        // asserting at once.
        waitUntil("the map takes the whole screen", 2000, () -> MIDlet.mapView.getHeight() == GameMidlet.screenHeight);
        AppHarness.keys('9');
        assertTrue(home.showHeader && home.showFooter);
        waitUntil("the header and the bar are back", 2000, () -> MIDlet.mapView.getHeight() == band);
    }

    // The branches the jobs rest on.

    @Test
    public void x1_zoomIsIgnoredAtTheLimitsAndWhileADownloadRuns() throws Exception {
        // Level 0 is reached in two steps, each waiting for its tile, so the extra star press
        // below meets only the lower limit.
        zoomWith('*', 1);
        zoomWith('*', 0);
        requests.clear();
        AppHarness.keys('*');
        assertEquals(0, GeoDownloadPanel.getZoomLevel());

        // Setting the level directly avoids nine downloads. The following pound press meets only
        // the upper limit.
        GeoDownloadPanel.setZoomLevel(GeoDownloadPanel.maxZoomLevel); // as nine presses of # leave it
        AppHarness.keys('#');
        assertEquals(GeoDownloadPanel.maxZoomLevel, GeoDownloadPanel.getZoomLevel());
        assertNoTileRequest();

        // Level 2 is the level the next test expects to find.
        GeoDownloadPanel.setZoomLevel(2);
        // Waits for real downloads to end before faking one, so clearBusy cannot be raced by a
        // real download.
        waitUntil("downloads end", 5000, () -> !GeoDownloadPanel.busy);
        GeoDownloadPanel.busy = true; // a download is running
        try {
            AppHarness.keys('*', '#');
            assertEquals(2, GeoDownloadPanel.getZoomLevel());
        } finally {
            // Done in finally so a failed assertion cannot leave the busy flag set and block every
            // later zoom and download.
            GeoDownloadPanel.clearBusy();
        }
        assertNoTileRequest();
    }

    @Test
    public void x2_aPlaceTheServerDoesNotKnowLeavesAMapWithoutCentreTileThatIgnoresZoomUntilKey5() throws Exception {
        // The current centre is saved, because a failed lookup must leave it unchanged.
        String lat = MIDlet.getCityLatitude(), lon = MIDlet.getCityLongitude();
        goTo("Atlantis");
        waitUntil("the lookup is answered", 5000, () -> requests.toString().indexOf("GetLocationByName/Atlantis") >= 0
                && !GeoDownloadPanel.busy);
        // Gives the app time to act on the empty answer before the screen and centre are checked.
        Thread.sleep(500);
        assertTrue(AppHarness.screen() instanceof HomePanel);
        assertEquals(lat, MIDlet.getCityLatitude());
        assertEquals(lon, MIDlet.getCityLongitude());
        assertFalse(tile(4).imageSet); // the tiles were cleared for the move
        assertEquals("0", tile(4).latitude); // no position: zoom has no centre to zoom around
        requests.clear();
        AppHarness.keys('*');
        // The star press is ignored: the level stays at 2 from the previous test, and no tile is
        // requested.
        assertEquals(2, GeoDownloadPanel.getZoomLevel());
        assertNoTileRequest();

        // Key 5 recentres on the position. It is repeated until the centre tile has its image
        // again.
        AppHarness.pressUntil('5', () -> tile(4).imageSet);
        assertEquals(MIDlet.getLatitude(), MIDlet.getCityLatitude());
    }

    @Test
    public void x3_theViewCentreFollowsTheScroll() throws Exception {
        // The image must be present, because the tile's bounds are needed for degrees per pixel.
        waitUntil("downloads end", 5000, () -> !GeoDownloadPanel.busy && tile(4).imageSet);
        MapView map = MIDlet.mapView;
        ItemState centre = tile(4);
        // The centre tile's stored latitude and longitude are the baseline the view coordinates
        // are measured from.
        double lat = Double.parseDouble(centre.latitude), lon = Double.parseDouble(centre.longitude);
        double latPerPixel = (centre.north - centre.south) / 256, lonPerPixel = (centre.east - centre.west) / 256;
        // Each arrow press scrolls 16 pixels. Right followed by up moves the view centre by one
        // step in longitude and one step in latitude.
        AppHarness.keys(AppHarness.RIGHT, AppHarness.UP); // the view goes 16 pixels east and 16 north
        double[] view = map.getCurrentCoordinates(); // {lon, lat}
        // A tenth of a pixel tolerance: the coordinates must come straight from the scroll offset,
        // not from a rounded pixel.
        assertEquals(lon + 16 * lonPerPixel, view[0], lonPerPixel / 10);
        assertEquals(lat + 16 * latPerPixel, view[1], latPerPixel / 10);
        // The opposite arrows must bring the view back to the tile's own coordinates.
        AppHarness.keys(AppHarness.LEFT, AppHarness.DOWN);
        view = map.getCurrentCoordinates();
        assertEquals(lon, view[0], lonPerPixel / 10);
        assertEquals(lat, view[1], latPerPixel / 10);
    }

    @Test
    public void x4_aPublicNoteIsSentAsGlobal() throws Exception {
        waitUntil("downloads end", 5000, () -> !GeoDownloadPanel.busy);
        // Category 3. Longitude comes before latitude in this call.
        MIDlet.networkClient.sendPublicMessage(3, "For everyone", "A public note", MADRID_LON, MADRID_LAT);
        AppHarness.waitForMessage(LocalizedStrings.getString("messageSent"), 5000);
        AppHarness.dismissMessage();
        Object note = null;
        // If several messages share the subject, the last match in the store's list is the one
        // checked.
        for (Object m : (Iterable<?>) AppHarness.get(AppHarness.serverStore(), "messages")) {
            note = "For everyone".equals(AppHarness.get(m, "subject")) ? m : note;
        }
        assertEquals(Boolean.TRUE, AppHarness.get(note, "global"));
    }

    @Test
    public void x5_aTileThatFailsToDownloadFreesItsSlotForLaterTiles() throws Exception {
        // Waits until no tile is loading and no loader thread exists, so the test's load is the
        // only one running.
        waitUntil("downloads end", 5000, () -> !GeoDownloadPanel.busy && !MIDlet.mapView.hasLoadedTile()
                && AppHarness.get(MIDlet.networkClient, "tileLoaderThread") == null);
        // loadTile is private, so it is called through reflection with the URL and the tile slot
        // 4.
        Method loadTile = GeoDownloadPanel.class.getDeclaredMethod("loadTile", String.class, int.class);
        loadTile.setAccessible(true);
        GeoDownloadPanel.busy = true; // as the tile's metadata request leaves it
        loadTile.invoke(null, "http://www.mapservice.example/map/Tile.ashx?BBOX=broken", 4); // the server answers 500
        // A null loader thread shows that the failed download has ended.
        waitUntil("the failed download ends", 5000, () -> AppHarness.get(MIDlet.networkClient, "tileLoaderThread") == null);
        // The failure must not leave a tile marked as loading, because that would block the next
        // request.
        assertFalse(MIDlet.mapView.hasLoadedTile());
        requests.clear();
        // Asking for tile 1 afterwards proves the busy state was released. Otherwise no metadata
        // request would go out.
        MIDlet.networkClient.requestTileMetadata(1);
        waitUntil("the next tile is asked for", 5000, () -> requests.toString().indexOf("GetTileMetadata") >= 0);
        waitUntil("downloads end", 5000, () -> !GeoDownloadPanel.busy && tile(1).imageSet);
    }

    @Test
    public void x6_theViewEndsItsScrollFindsTheNeighbourAboveOnAWideScreenAndRestoresTheClip() throws Exception {
        // A fresh view whose fields are set directly, away from the shown map's timing.
        MapView view = new MapView();
        AppHarness.set(view, "offsetY", 40);
        AppHarness.set(view, "pendingOffsetY", -1); // the last pixel of a scroll up
        // One tick applies the one-pixel pending scroll, taking 40 to 39.
        view.nextTick();
        assertEquals(39, AppHarness.get(view, "offsetY"));

        // getTileDirection is private and takes three ints. It returns a tile index.
        Method direction = MapView.class.getDeclaredMethod("getTileDirection", int.class, int.class, int.class);
        direction.setAccessible(true);
        int width = MIDlet.screenWidth;
        // Painting uses screenWidth. Holding the graphics lock keeps a paint from seeing the
        // temporary width of 320.
        synchronized (GameScreen.graphics) { // no paint meanwhile
            MIDlet.screenWidth = 320;
            AppHarness.set(view, "originX", -32); // (256 - 320) / 2
            try {
                // Tile 4 is the centre tile throughout this class, so the expected 1 and 5 are its
                // neighbours above and to the right in the same tiles array.
                assertEquals(1, direction.invoke(view, 0, 201, 200)); // past the top edge: the tile above
                assertEquals(5, direction.invoke(view, -230, 0, 200)); // past the right edge: the tile on the right
            } finally {
                // Restored in finally so later tests draw at the real width even if an assertion
                // fails.
                MIDlet.screenWidth = width;
            }
        }

        // The view past its centre tile toward a neighbour without data (a new view has none): the clip comes back.
        AppHarness.set(view, "offsetX", 300);
        // The new view borrows the real view's screen reference so that it can paint.
        AppHarness.set(view, "screen", AppHarness.get(MIDlet.mapView, "screen"));
        waitUntil("downloads end", 5000, () -> !GeoDownloadPanel.busy);
        synchronized (GameScreen.graphics) {
            Graphics g = GameScreen.graphics;
            GeoDownloadPanel.busy = true; // the new view asks for no tiles
            try {
                // The full-screen clip is set before painting. After painting, the clip must be
                // back to the same values.
                g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                // Painting a band from y 20 with height screenHeight - 20 makes the view narrow
                // the clip while it draws.
                view.paint(g, 0, 20, GameMidlet.screenHeight - 20);
                assertEquals(0, g.getClipY());
                assertEquals(GameMidlet.screenHeight, g.getClipHeight());
            } finally {
                GeoDownloadPanel.clearBusy();
            }
        }
    }

    @Test
    public void x7_aLongReplyWithoutLengthArrivesWhole() throws Exception {
        // 60000 bytes of a repeating a-to-z pattern, long enough to need many reads.
        final byte[] body = new byte[60000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) ('a' + i % 26);
        }
        // Port 0 asks the system for a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // With a length argument of 0, the JDK server sends a chunked reply, so the client
            // cannot learn the length in advance.
            ex.sendResponseHeaders(200, 0); // chunked: no Content-Length
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Acts as a completion flag. It is null until a callback runs, empty after a full read,
        // and otherwise holds the error text.
        final String[] error = new String[1];
        DownloadScreen screen = new DownloadScreen(BaseView.display, 0) {
            public void onData(DataInputStream in, int id) {
                try {
                    // Reads byte by byte until end of stream, so a client that stops at the first
                    // chunk would produce fewer bytes than were sent.
                    for (int b; (b = in.read()) != -1;) {
                        received.write(b);
                    }
                    error[0] = "";
                } catch (Exception e) {
                    error[0] = e.toString();
                }
            }

            public void onError(Throwable t, String m, int id) {
                error[0] = m;
            }
        };
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/long";
        try {
            // The first path under test: a direct download through a new sender bound to the
            // running app.
            new HttpSender((MIDlet) BaseView.display).download(screen, 0, url);
            waitUntil("the reply", 10000, () -> error[0] != null);
            assertEquals("", error[0]);
            assertEquals(body.length, received.size());
            // The tiles, categories and points of interest come through getAsync, which reads the same way.
            error[0] = null;
            received.reset();
            // The second path. Its result is asserted after finally, once the server has been
            // stopped.
            BaseView.display.getAsync(screen, 0, url);
            waitUntil("the reply", 10000, () -> error[0] != null);
        } finally {
            // Stopped in finally, so a failed wait does not leave the port and its thread open.
            server.stop(0);
        }
        assertEquals("", error[0]);
        assertEquals(body.length, received.size());
    }

    // Helpers

    /** Presses right until the map passes its centre tile and recentres on the eastern neighbour. */
    private static void panEastToTheNextTile() throws Exception {
        // The starting longitude. A change shows that the map has recentred on another tile.
        String lon = MIDlet.getCityLongitude();
        // 40 presses of 16 pixels each cover 640 pixels, more than two 256-pixel tiles, so a
        // recentre should happen well before the cap.
        for (int i = 0; i < 40 && MIDlet.getCityLongitude().equals(lon); i++) {
            AppHarness.keys(AppHarness.RIGHT);
        }
        // The wait also covers a recentre that is still in progress after the last key press.
        waitUntil("the map recentres east", 2000, () -> Double.parseDouble(MIDlet.getCityLongitude()) > Double.parseDouble(lon));
    }

    /**
     * Builds the diagnostic text appended to wait failures: zoom, busy flag, centre, centre tile,
     * loading state, point count, screen and recorded URLs.
     */
    static String state() {
        try {
            return "[zoom " + GeoDownloadPanel.getZoomLevel() + " busy " + GeoDownloadPanel.busy + " city " + MIDlet.getCityLatitude() + ","
                    + MIDlet.getCityLongitude() + " tile " + tile(4).latitude + "," + tile(4).longitude + " " + tile(4).imageSet + " busyTile "
                    + MIDlet.mapView.hasLoadedTile() + " pois " + MIDlet.pendingList.countItems() + " screen " + AppHarness.screen()
                    + " requests " + requests + "]";
        } catch (Exception e) {
            // Any exception while reading state becomes the text itself, so a failure message can
            // still be built.
            return e.toString();
        }
    }

    private static void assertNoTileRequest() {
        // The recorded URLs are the failure message, showing which tile request slipped through.
        assertTrue(requests.toString(), requests.toString().indexOf("GetTileMetadata") < 0);
    }

    /** Presses * or # (again if a download made the app ignore it) until the zoom level is the one given. */
    private static void zoomWith(char key, int level) throws Exception {
        // Presses made during a download are ignored. Waiting first keeps pressUntil from spinning
        // against the busy flag.
        waitUntil("downloads end", 5000, () -> !GeoDownloadPanel.busy);
        AppHarness.pressUntil(key, () -> GeoDownloadPanel.getZoomLevel() == level);
        // The next zoom or check must not start until the new centre tile has arrived and
        // downloads have ended.
        waitUntil("the new tile", 5000, () -> tile(4).imageSet && !GeoDownloadPanel.busy);
    }

    /** Actions, Go to, the place name typed into the field, Search. */
    private static void goTo(String place) throws Exception {
        // A Go to started during a download could be ignored or mixed with its requests.
        waitUntil("downloads end", 5000, () -> !GeoDownloadPanel.busy);
        // Actions entry 3 is Go to.
        AppHarness.menu(3);
        AppHarness.waitFor(LocationScreen.class, 5000);
        // The field's text is set directly instead of being typed.
        MIDlet.inputField.title = place;
        requests.clear();
        AppHarness.pressUntil(AppHarness.SOFT1, () -> AppHarness.screen() instanceof HomePanel);
    }

    /** Wakes the poll thread until the inbox holds the notes given (it polls every 30 s, and not while busy). */
    private static void fetchMessages(int count) throws Exception {
        // A 20-second deadline, checked every 300 ms. Polls are woken only while no download runs.
        long end = System.currentTimeMillis() + 20000;
        while (MIDlet.messageList.countItems() < count && System.currentTimeMillis() < end) {
            if (!GeoDownloadPanel.busy) {
                AppHarness.pollNow();
            }
            Thread.sleep(300);
        }
        // Exactly the count is required, so extra unexpected notes fail here too.
        assertEquals(count, MIDlet.messageList.countItems());
        AppHarness.dismissMessage(); // "You have 2 new messages"
    }

    /**
     * Walks the message list's linked elements from the head and counts those of type 1 that are
     * not read.
     */
    private static int unread() {
        int n = 0;
        for (Element e = MIDlet.messageList.head; e != null; e = e.next) {
            n += e.type == 1 && !e.isRead() ? 1 : 0;
        }
        return n;
    }

    /**
     * True only if the element's own flag is set and its position lies inside the map band, with
     * the edges counted as inside.
     */
    private static boolean onScreen(Element e) {
        MapView map = MIDlet.mapView;
        return e.onScreen && e.position.y >= map.offset && e.position.y <= map.offset + map.getHeight()
                && e.position.x >= 0 && e.position.x <= GameMidlet.screenWidth;
    }

    /**
     * Presses and releases at the box's centre. The pauses let the app see a separate press and
     * release, then handle the tap.
     */
    private static void tap(HitBox box) throws Exception {
        AppHarness.display().pointerPressed(box.x + box.width / 2, box.y + box.height / 2);
        Thread.sleep(40);
        AppHarness.display().pointerReleased(box.x + box.width / 2, box.y + box.height / 2);
        Thread.sleep(150);
    }

    /**
     * Reads the map view's private tiles array by reflection. Index 4 is the centre tile in this
     * class.
     */
    private static ItemState tile(int index) throws Exception {
        return ((ItemState[]) AppHarness.get(MIDlet.mapView, "tiles"))[index];
    }

    /** Waits as AppHarness.waitUntil does, with the map's state in the failure. */
    private static void waitUntil(String what, long millis, Callable<Boolean> condition) throws Exception {
        // Delegates the wait, then adds the current map state to any timeout so the failure shows
        // why it stalled.
        try {
            AppHarness.waitUntil(what, millis, condition);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " " + state());
        }
    }
}
