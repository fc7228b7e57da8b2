import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 25-30 from the start, in one run: update notice, log out, saved settings (Remember PIN on and off), quit
 * (asked first; No stays, Yes saves and exits: last), the debug keys, and the position from GPS and cell with the
 * header icons for a fresh and a stale fix.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppJobsTest {
    private static final String BARCELONA_LAT = "41.3851", BARCELONA_LON = "2.1734";
    private static final String VALENCIA_LAT = "39.4699", VALENCIA_LON = "-0.3763";
    private static MIDlet app;
    /** The GET requests the app makes, whole URLs. */
    private static List<String> requests;

    @BeforeClass
    public static void start() throws Exception {
        requests = AppHarness.recordRequests();
        AppHarness.start();
        app = ResponseHandler.midlet;
        // Ana and Luis are friends on the server, so the friends list the app fetches after login is not empty.
        Object ana = AppHarness.serverUser("600111222"), luis = AppHarness.serverUser("600333444");
        friendsOf(ana).add((Integer) AppHarness.get(luis, "id"));
        friendsOf(luis).add((Integer) AppHarness.get(ana, "id"));
    }

    @Test
    public void a_newerServerVersionShowsTheNoticeOnceOnTheMap() throws Exception {
        System.setProperty("stub.version", "1.7.0");
        try {
            AppHarness.logIn("600111222", "1234");
        } finally {
            System.clearProperty("stub.version");
        }
        AppHarness.waitForMessage("newer version", 10000);
        AppHarness.dismissMessage();
        app.handleKey(4); // the map is shown again
        assertFalse(AppHarness.screen().messageShown);
    }

    @Test
    public void b_key3LogsOutToTheLoginScreen() throws Exception {
        requests.clear();
        AppHarness.pressUntil('3', () -> AppHarness.screen() instanceof LoginForm);
        AppHarness.waitUntil("a Logout request", 5000, () -> requests.toString().indexOf("geo.svc/Logout") >= 0);
    }

    @Test
    public void c_nameAndPhoneAndRememberedPinComeBackAtTheNextStart() throws Exception {
        byte[][] saved = app.readRecords(); // record store "GEOME", written by the login
        DataInputStream user = new DataInputStream(new ByteArrayInputStream(saved[0]));
        assertEquals("Ana", user.readUTF());
        assertEquals("600111222", user.readUTF());
        assertEquals("1234", user.readUTF());
        assertTrue(user.readBoolean());

        nextStart();
        assertEquals("Ana", MIDlet.nickName);
        assertEquals("600111222", MIDlet.inputField.title);
        assertEquals("1234", MIDlet.pinField.title);
        assertTrue(MIDlet.rememberPinToggle.checked);
    }

    @Test
    public void d_quitOnTheLoginScreenAsksFirstAndNoStays() throws Exception {
        askToQuitAndAnswerNo();
        assertTrue(AppHarness.screen() instanceof LoginForm);
    }

    @Test
    public void e_withoutRememberPinThePinIsNotRestored() throws Exception {
        AppHarness.waitFor(LoginForm.class, 5000);
        AppHarness.focus(AppHarness.REMEMBER); // "Remember PIN" off
        AppHarness.keys(AppHarness.FIRE);
        assertFalse(MIDlet.rememberPinToggle.checked);
        AppHarness.logIn("600111222", "1234");
        DataInputStream user = new DataInputStream(new ByteArrayInputStream(app.readRecords()[0]));
        user.readUTF(); // name
        assertEquals("600111222", user.readUTF());
        assertEquals("", user.readUTF()); // the PIN is not written

        nextStart();
        assertEquals("600111222", MIDlet.inputField.title);
        assertEquals("", MIDlet.pinField.title);
        assertFalse(MIDlet.rememberPinToggle.checked);
        app.handleKey(4);
        AppHarness.waitFor(HomePanel.class, 5000);
    }

    @Test
    public void f_quitOnTheMapAsksFirstAndNoStays() throws Exception {
        askToQuitAndAnswerNo();
        assertTrue(AppHarness.screen() instanceof HomePanel);
    }

    @Test
    public void g_debugKeysShowTheGpsAlertAndSendATestMessage() throws Exception {
        AppHarness.keys('2');
        AppHarness.waitForMessage("GPS Lat:", 5000);
        AppHarness.dismissMessage();
        AppHarness.keys('4');
        AppHarness.waitForMessage("has been sent", 10000);
        AppHarness.dismissMessage();
    }

    @Test
    public void ga_aLoginReplyWithoutAPositionKeepsThePhonesPosition() throws Exception {
        Object ana = AppHarness.serverUser("600111222");
        Object lat = AppHarness.get(ana, "lat"), lon = AppHarness.get(ana, "lon");
        String before = MIDlet.getLatitude(), city = MIDlet.getCityLatitude();
        AppHarness.set(ana, "lat", 0.0);
        AppHarness.set(ana, "lon", 0.0);
        try {
            AppHarness.pressUntil('3', () -> AppHarness.screen() instanceof LoginForm);
            AppHarness.logIn("600111222", "1234");
        } finally {
            AppHarness.set(ana, "lat", lat);
            AppHarness.set(ana, "lon", lon);
        }
        assertEquals(before, MIDlet.getLatitude());
        assertEquals(city, MIDlet.getCityLatitude());
    }

    @Test
    public void h_aNewGpsPositionMovesTheMap() throws Exception {
        System.setProperty("stub.lat", BARCELONA_LAT);
        System.setProperty("stub.lon", BARCELONA_LON);
        watcherPass(0L); // the last fix is stale: the watcher asks the Location API again
        AppHarness.waitUntil("the GPS position is taken", 10000, () -> BARCELONA_LAT.equals(MIDlet.latdegPos));
        AppHarness.pressUntil('5', () -> { // show current location (ignored while a download runs: pressed again)
            double[] centre = MIDlet.mapView.getCurrentCoordinates();
            return Math.abs(centre[1] - 41.3851) < 0.001 && Math.abs(centre[0] - 2.1734) < 0.001;
        });
    }

    @Test
    public void i_theCellIdGivesAPosition() throws Exception {
        System.setProperty("CellID", "7918"); // cell 31000, LAC 2000 of network 214-03 (Barcelona)
        System.setProperty("IMSI", "214030000000000");
        System.setProperty("LacAreaCode", "7D0");
        app.refreshCellInfo(); // as the poll thread does
        for (int i = 0; i < 3 && !BARCELONA_LAT.equals(MIDlet.lastLat); i++) { // a request made while busy is dropped
            AppHarness.waitUntil("downloads end", 10000, () -> !GeoDownloadPanel.isBusy());
            MIDlet.lastCellUpdateTime = MIDlet.cellStatus ? 0L : System.currentTimeMillis(); // the cell status flips
            app.locationWatcher.interrupt();
            Thread.sleep(1500);
        }
        assertEquals(BARCELONA_LAT, MIDlet.lastLat);
        assertEquals(BARCELONA_LON, MIDlet.lastLon);
    }

    @Test
    public void j_theGpsIconDimsWhenTheFixIsStale() throws Exception {
        System.clearProperty("stub.lat"); // no fix any more
        try {
            MIDlet.gpsLatText = ""; // as before the first fix: a stale pass does not mark the GPS active
            MIDlet.gpsStatus = false;
            watcherPass(0L);
            Thread.sleep(1000);
            assertFalse(MIDlet.gpsStatus);
            MIDlet.gpsLatText = BARCELONA_LAT;
            watcherPass(0L);
            AppHarness.waitUntil("the watcher sees the stale fix", 5000, () -> MIDlet.gpsStatus);
            assertGpsIcon(MIDlet.parabolImg);
        } finally {
            System.setProperty("stub.lat", BARCELONA_LAT);
        }
        watcherPass(System.currentTimeMillis());
        AppHarness.waitUntil("the watcher sees the fresh fix", 5000, () -> !MIDlet.gpsStatus);
        assertGpsIcon(MIDlet.parabolLightImg);
    }

    @Test
    public void z_quitYesSavesPositionFriendsAndInboxThenExits() throws Exception {
        assertTrue(MIDlet.friendList.countItems() > 0);
        System.setProperty("stub.lat", VALENCIA_LAT); // a GPS fix away from the city position
        System.setProperty("stub.lon", VALENCIA_LON);
        watcherPass(0L);
        AppHarness.waitUntil("the GPS position is taken", 10000, () -> VALENCIA_LAT.equals(MIDlet.latdegPos));
        int zoom = GeoDownloadPanel.getZoomLevel();
        LabelElement note = new LabelElement(1);
        note.id = "inbox-1";
        note.subject = "Hola";
        note.latitude = 40.5;
        MIDlet.messageList.addNode(note);
        AppHarness.pressUntil(AppHarness.SOFT2, AppJobsTest::quitAsked);
        AppHarness.display().keyPressed(AppHarness.SOFT1); // Yes: the app is gone before the key is released
        AppHarness.waitUntil("the app exits", 5000, () -> MIDletBridge.getMIDletAccess() == null);

        byte[][] saved = app.readRecords();
        DataInputStream user = new DataInputStream(new ByteArrayInputStream(saved[0]));
        for (int i = 0; i < 3; i++) {
            user.readUTF(); // name, phone, PIN
        }
        user.readBoolean();
        user.readUTF(); // key
        assertEquals(VALENCIA_LON, user.readUTF());
        assertEquals(VALENCIA_LAT, user.readUTF());

        MIDlet.friendList.reset();
        MIDlet.messageList.reset();
        GeoDownloadPanel.setZoomLevel(zoom == 0 ? 1 : 0);
        loadState();
        assertEquals("Luis", ((TextRecord) MIDlet.friendList.getAt(0)).alias);
        LabelElement restored = (LabelElement) MIDlet.messageList.get("inbox-1"); // the inbox too, found by its id
        assertEquals("Hola", restored.subject);
        assertEquals(40.5, restored.latitude, 0);
        assertEquals(zoom, GeoDownloadPanel.getZoomLevel());
    }

    /** What the next start does with the record store: loadState, then the login screen. */
    private static void nextStart() throws Exception {
        MIDlet.nickName = "";
        MIDlet.userPhone = "";
        MIDlet.userPin = "";
        MIDlet.saveUserStatus = true;
        loadState();
        MIDlet.gameCanvas.startScreen(MIDlet.loginScreen, false);
        AppHarness.waitFor(LoginForm.class, 5000);
    }

    private static void loadState() throws Exception {
        Method load = MIDlet.class.getDeclaredMethod("loadState");
        load.setAccessible(true);
        load.invoke(app);
    }

    private static void askToQuitAndAnswerNo() throws Exception {
        AppHarness.pressUntil(AppHarness.SOFT2, AppJobsTest::quitAsked);
        AppHarness.keys(AppHarness.SOFT2);
        assertFalse(AppHarness.screen().messageShown);
        assertNotNull(MIDletBridge.getMIDletAccess());
    }

    private static boolean quitAsked() {
        return AppHarness.screen().messageShown && "Are you sure you want to quit?".equals(AppHarness.screen().message);
    }

    /** Sets the time of the last fix and wakes the location watcher for a pass now instead of in 30 s. */
    private static void watcherPass(long lastFix) {
        MIDlet.lastLocationTime = lastFix;
        app.locationWatcher.interrupt();
    }

    /** The GPS icon in the header is drawn from the image given. */
    private static void assertGpsIcon(Image expected) throws Exception {
        AppHarness.waitUntil("the header is drawn again", 2000, () -> {
            Image screen = AppHarness.screenshot();
            int right = GameMidlet.screenWidth - MIDlet.antennaImg.getWidth() - GameScreen.rowHeight / 3;
            int w = expected.getWidth(), h = expected.getHeight();
            return (AppHarness.pixel(screen, right - w / 2, 3 + h / 2) & 0xFFFFFF) == (AppHarness.pixel(expected, w / 2, h / 2) & 0xFFFFFF);
        });
        assertSame(MIDlet.gpsStatus ? MIDlet.parabolImg : MIDlet.parabolLightImg, expected);
    }

    // The server replacement's state, read through reflection (its classes are not public).

    @SuppressWarnings("unchecked")
    private static java.util.Set<Integer> friendsOf(Object user) throws Exception {
        return (java.util.Set<Integer>) AppHarness.get(user, "friends");
    }
}
