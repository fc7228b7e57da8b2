import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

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
    private static MIDlet app;
    /** The paths of the GET requests the app makes (seen by the JDK's response cache hook, which caches nothing). */
    private static final List<String> requests = new Vector<String>();

    @BeforeClass
    public static void start() throws Exception {
        ResponseCache.setDefault(new ResponseCache() {
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                requests.add(uri.getPath());
                return null;
            }

            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        AppHarness.start();
        app = ResponseHandler.midlet;
        // Ana and Luis are friends on the server, so the friends list the app fetches after login is not empty.
        Object ana = user("600111222"), luis = user("600333444");
        friendsOf(ana).add((Integer) get(luis, "id"));
        friendsOf(luis).add((Integer) get(ana, "id"));
    }

    @Test
    public void a_newerServerVersionShowsTheNoticeOnceOnTheMap() throws Exception {
        System.setProperty("stub.version", "1.7.0");
        try {
            logIn("600111222", "1234");
        } finally {
            System.clearProperty("stub.version");
        }
        AppHarness.waitForMessage("newer version", 10000);
        press(AppHarness.SOFT1, () -> !AppHarness.screen().messageShown);
        app.handleKey(4); // the map is shown again
        assertFalse(AppHarness.screen().messageShown);
    }

    @Test
    public void b_key3LogsOutToTheLoginScreen() throws Exception {
        requests.clear();
        press('3', () -> AppHarness.screen() instanceof LoginForm);
        waitUntil("a Logout request", 5000, () -> requests.toString().indexOf("geo.svc/Logout") >= 0);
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
        assertEquals("Ana", MIDlet.userName2);
        assertEquals("600111222", MIDlet.pinsA.title);
        assertEquals("1234", MIDlet.pinsB.title);
        assertTrue(MIDlet.settings2.checked);
    }

    @Test
    public void d_quitOnTheLoginScreenAsksFirstAndNoStays() throws Exception {
        askToQuitAndAnswerNo();
        assertTrue(AppHarness.screen() instanceof LoginForm);
    }

    @Test
    public void e_withoutRememberPinThePinIsNotRestored() throws Exception {
        select(3); // "Remember PIN" off
        AppHarness.keys(AppHarness.FIRE);
        assertFalse(MIDlet.settings2.checked);
        logIn("600111222", "1234");

        nextStart();
        assertEquals("600111222", MIDlet.pinsA.title);
        assertEquals("", MIDlet.pinsB.title);
        assertFalse(MIDlet.settings2.checked);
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
        press(AppHarness.SOFT1, () -> !AppHarness.screen().messageShown);
        AppHarness.keys('4');
        AppHarness.waitForMessage("has been sent", 10000);
        press(AppHarness.SOFT1, () -> !AppHarness.screen().messageShown);
    }

    @Test
    public void h_aNewGpsPositionMovesTheMap() throws Exception {
        System.setProperty("stub.lat", BARCELONA_LAT);
        System.setProperty("stub.lon", BARCELONA_LON);
        watcherPass(0L); // the last fix is stale: the watcher asks the Location API again
        waitUntil("the GPS position is taken", 10000, () -> BARCELONA_LAT.equals(MIDlet.latdegPos));
        press('5', () -> { // show current location (ignored while a download runs: pressed again)
            double[] centre = MIDlet.friendStoreB.getCurrentCoordinates();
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
            waitUntil("downloads end", 10000, () -> !GeoDownloadPanel.isBusy());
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
            watcherPass(0L);
            waitUntil("the watcher sees the stale fix", 5000, () -> MIDlet.gpsStatus);
            assertGpsIcon(MIDlet.parabolImg);
        } finally {
            System.setProperty("stub.lat", BARCELONA_LAT);
        }
        watcherPass(System.currentTimeMillis());
        waitUntil("the watcher sees the fresh fix", 5000, () -> !MIDlet.gpsStatus);
        assertGpsIcon(MIDlet.parabolLightImg);
    }

    @Test
    public void z_quitYesSavesPositionAndFriendsThenExits() throws Exception {
        assertTrue(MIDlet.friendList.countItems() > 0);
        int zoom = GeoDownloadPanel.getZoomLevel();
        press(AppHarness.SOFT2, AppJobsTest::quitAsked);
        AppHarness.display().keyPressed(AppHarness.SOFT1); // Yes: the app is gone before the key is released
        waitUntil("the app exits", 5000, () -> MIDletBridge.getMIDletAccess() == null);

        byte[][] saved = app.readRecords();
        DataInputStream user = new DataInputStream(new ByteArrayInputStream(saved[0]));
        for (int i = 0; i < 3; i++) {
            user.readUTF(); // name, phone, PIN
        }
        user.readBoolean();
        user.readUTF(); // key
        assertEquals(BARCELONA_LON, user.readUTF());
        assertEquals(BARCELONA_LAT, user.readUTF());

        MIDlet.friendList.reset();
        GeoDownloadPanel.setZoomLevel(zoom == 0 ? 1 : 0);
        loadState();
        assertEquals("Luis", ((TextRecord) MIDlet.friendList.getAt(0)).address);
        assertEquals(zoom, GeoDownloadPanel.getZoomLevel());
    }

    /** What the next start does with the record store: loadState, then the login screen. */
    private static void nextStart() throws Exception {
        MIDlet.userName2 = "";
        MIDlet.userEmail = "";
        MIDlet.userPasswordOne = "";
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

    private static void logIn(String phone, String pin) throws Exception {
        MIDlet.pinsA.title = phone;
        MIDlet.pinsB.title = pin;
        select(4);
        AppHarness.keys(AppHarness.FIRE);
        waitUntil("the map or the welcome of a first login", 10000,
                () -> AppHarness.screen() instanceof HomePanel || AppHarness.screen() instanceof ContactScreen);
        if (AppHarness.screen() instanceof ContactScreen) {
            press(AppHarness.SOFT1, () -> AppHarness.screen() instanceof HomePanel);
        }
    }

    /** Moves the focus on the login screen down to the item given (its slot). */
    private static void select(int slot) throws Exception {
        Screen login = (Screen) AppHarness.waitFor(LoginForm.class, 5000);
        for (int i = 0; i < 10 && login.selected != slot; i++) {
            AppHarness.keys(login.selected < slot ? AppHarness.DOWN : AppHarness.UP);
        }
        assertEquals(slot, login.selected);
    }

    private static void askToQuitAndAnswerNo() throws Exception {
        press(AppHarness.SOFT2, AppJobsTest::quitAsked);
        AppHarness.keys(AppHarness.SOFT2);
        assertFalse(AppHarness.screen().messageShown);
        assertNotNull(MIDletBridge.getMIDletAccess());
    }

    private static boolean quitAsked() {
        return AppHarness.screen().messageShown && "Are you sure you want to quit?".equals(AppHarness.screen().message);
    }

    /** Presses a key until its effect shows: a key right after a screen change or another soft key is dropped. */
    private static void press(int key, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 5 && !done.call(); i++) {
            AppHarness.keys(key);
            long end = System.currentTimeMillis() + 1000;
            while (!done.call() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
        assertTrue(done.call());
    }

    /** Sets the time of the last fix and wakes the location watcher for a pass now instead of in 30 s. */
    private static void watcherPass(long lastFix) {
        MIDlet.lastLocationTime = lastFix;
        app.locationWatcher.interrupt();
    }

    /** The GPS icon in the header is drawn from the image given. */
    private static void assertGpsIcon(Image expected) throws Exception {
        waitUntil("the header is drawn again", 2000, () -> {
            Image screen = Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight);
            AppHarness.display().paint(screen.getGraphics());
            int right = GameMidlet.screenWidth - MIDlet.antennaImg.getWidth() - GameScreen.rowHeight / 3;
            int w = expected.getWidth(), h = expected.getHeight();
            return (pixel(screen, right - w / 2, 3 + h / 2) & 0xFFFFFF) == (pixel(expected, w / 2, h / 2) & 0xFFFFFF);
        });
        assertSame(MIDlet.gpsStatus ? MIDlet.parabolImg : MIDlet.parabolLightImg, expected);
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    private static void waitUntil(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(50);
        }
    }

    // The server replacement's state, read through reflection (its classes are not public).

    private static Object store() throws Exception {
        return get(AppHarness.server, "store");
    }

    private static Object user(String phone) throws Exception {
        for (Object u : (Iterable<?>) get(store(), "users")) {
            if (phone.equals(get(u, "phone"))) {
                return u;
            }
        }
        throw new AssertionError("no user " + phone);
    }

    @SuppressWarnings("unchecked")
    private static java.util.Set<Integer> friendsOf(Object user) throws Exception {
        return (java.util.Set<Integer>) get(user, "friends");
    }

    private static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
