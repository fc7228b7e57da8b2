import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import stubserver.StubServer;

/**
 * Starts the server replacement and the app headless in MicroEmulator, once per test JVM (the emulator's state
 * is static), and drives the app with key presses as a person would.
 */
final class AppHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    /** Items of LoginForm, and of NewUserPanel, as the form's selected slot counts them. */
    static final int USER = 1, PIN = 2, REMEMBER = 3, LOGIN_BUTTON = 4, FORGOT_BUTTON = 5, NEW_USER_BUTTON = 6;
    static final int CODE = 1, SIGN_UP = 7;

    static StubServer server;
    static File dir;
    static File smsOut;

    private AppHarness() {
    }

    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = StubServer.start(0);
        dir = Files.createTempDirectory("app").toFile();
        smsOut = new File(dir, "sms.txt");
        File contacts = new File(dir, "contacts.txt");
        FileWriter w = new FileWriter(contacts);
        w.write("Ana;Garcia;600111222\nMarta;Lopez;611222333\nLuis;Perez;600333444\nPedro;Ruiz;622333444\n");
        w.close();
        System.setProperty("user.home", dir.getPath());
        System.setProperty("java.awt.headless", "true");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("stub.lat", "40.4168");
        System.setProperty("stub.lon", "-3.7038");
        System.setProperty("stub.contacts", contacts.getPath());
        System.setProperty("stub.smsOut", smsOut.getPath());
        System.setProperty("CellID", "3039");
        System.setProperty("IMSI", "214070000000000");
        System.setProperty("LacAreaCode", "3E8");
        final String[] args = {"--appclassloader", "system", "--propertiesjad", "app.jad", "MIDlet"};
        new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        }.start();
        waitFor(LoginForm.class, 30000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases each key in turn. */
    static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            display().keyPressed(code);
            Thread.sleep(40);
            display().keyReleased(code);
            Thread.sleep(150);
        }
    }

    /** Types digits into the focused field. */
    static void digits(String text) throws InterruptedException {
        for (int i = 0; i < text.length(); i++) {
            keys(text.charAt(i));
        }
    }

    static BaseView screen() {
        return GameScreen.currentScreen;
    }

    /** Waits until the current screen is of the given class; fails the test after the time given. */
    static BaseView waitFor(Class<?> type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!type.isInstance(screen())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected " + type.getName() + ", screen is " + screen()
                        + (screen() == null ? "" : " showing \"" + screen().message + "\""));
            }
            Thread.sleep(50);
        }
        return screen();
    }

    /** Waits until the current screen shows a message containing the text given. */
    static String waitForMessage(String part, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (screen() == null || !screen().messageShown || screen().message == null || screen().message.indexOf(part) < 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected a message with \"" + part + "\", screen " + screen()
                        + (screen() == null ? "" : " shows \"" + screen().message + "\""));
            }
            Thread.sleep(50);
        }
        return screen().message;
    }

    static String sms() throws IOException {
        return smsOut.exists() ? new String(Files.readAllBytes(smsOut.toPath()), "UTF-8") : "";
    }

    /** Presses a soft key or FIRE after the 250 ms the canvas drops repeats of those keys within. */
    static void press(int code) throws InterruptedException {
        Thread.sleep(300);
        keys(code);
    }

    /** Presses a key until its effect shows: a key right after a screen change or another soft key is dropped. */
    static void pressUntil(int key, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 5 && !done.call(); i++) {
            keys(key);
            long end = System.currentTimeMillis() + 1000;
            while (!done.call() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
        if (!done.call()) {
            throw new AssertionError("the key " + key + " shows no effect, screen " + screen());
        }
    }

    /** Waits until the condition holds; fails the test after the time given. */
    static void waitUntil(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Moves the focus on the current form with Down/Up to the item given. */
    static void focus(int item) throws InterruptedException {
        Screen s = (Screen) screen();
        for (int i = 0; i < 10 && s.selected != item; i++) {
            keys(s.selected < item ? DOWN : UP);
        }
        if (s.selected != item) {
            throw new AssertionError("expected the focus on item " + item + ", it is on " + s.selected);
        }
    }

    /** Closes the message the current screen shows, if any, with the left soft key. */
    static void dismissMessage() throws Exception {
        pressUntil(SOFT1, () -> !screen().messageShown);
    }

    /** Opens the left soft key menu of the current screen and picks the entry at the place given. */
    static void menu(int place) throws Exception {
        pressUntil(SOFT1, () -> GameScreen.menuActive);
        while (GameScreen.menuIndex != place) {
            keys(DOWN);
        }
        Thread.sleep(400); // a pick in the first 350 ms after the menu opened is ignored
        pressUntil(FIRE, () -> !GameScreen.menuActive);
    }

    /** Moves the highlight of the friends list on the current screen down to the friend with the alias given. */
    static void highlightFriend(String alias) throws InterruptedException {
        for (int i = 0; i < 10 && !alias.equals(highlightedFriend()); i++) {
            keys(DOWN);
        }
        if (!alias.equals(highlightedFriend())) {
            throw new AssertionError("expected " + alias + " highlighted, it is " + highlightedFriend());
        }
    }

    private static String highlightedFriend() {
        int i = MIDlet.rowList.getSelectedIndex();
        return i < 0 || i >= MIDlet.friendList.countItems() ? null : ((TextRecord) MIDlet.friendList.getAt(i)).alias;
    }

    /** Logs in on the login screen with the phone and PIN given and goes on past the welcome of a first login to the map. */
    static void logIn(String phone, String pin) throws Exception {
        waitFor(LoginForm.class, 10000);
        MIDlet.inputField.title = phone;
        MIDlet.pinField.title = pin;
        focus(LOGIN_BUTTON);
        press(FIRE);
        waitUntil("the map or the welcome of a first login", 10000,
                () -> screen() instanceof HomePanel || screen() instanceof ContactScreen);
        if (screen() instanceof ContactScreen) {
            pressUntil(SOFT1, () -> screen() instanceof HomePanel);
        }
    }

    /** Makes the poll thread fetch the messages now instead of at the end of its interval (not while a download runs). */
    static void pollNow() {
        GeoDownloadPanel.lastRefreshTime = 0L;
        GeoDownloadPanel.pollThread.interrupt();
    }

    /**
     * Records the whole URL of each GET request the app makes from now on, in the list returned (seen by the JDK's
     * response cache hook, which caches nothing).
     */
    static List<String> recordRequests() {
        final List<String> requests = new Vector<String>();
        ResponseCache.setDefault(new ResponseCache() {
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                requests.add(uri.toString());
                return null;
            }

            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        return requests;
    }

    /** The screen as it is painted now. */
    static Image screenshot() {
        Image screen = Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight);
        display().paint(screen.getGraphics());
        return screen;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    /** A request to the server replacement as another phone would send it; returns the reply. */
    static String post(String op, String body, String sid) throws Exception {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port()));
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.mapservice.example/geo.svc/" + op).openConnection(proxy);
        c.setUseCaches(false);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("sid", sid);
        c.setRequestProperty("Content-Type", "application/json");
        OutputStream out = c.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        InputStream in = c.getInputStream();
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String reply = s.hasNext() ? s.next() : "";
        in.close();
        if (reply == null) {
            throw new AssertionError("no reply to " + op);
        }
        return reply;
    }

    /** The text between the first "from" and the "to" after it. */
    static String between(String text, String from, String to) {
        int a = text.indexOf(from) + from.length();
        return text.substring(a, text.indexOf(to, a));
    }

    // The server replacement's state, read through reflection (its classes are not public).

    static Object serverStore() throws Exception {
        return get(server, "store");
    }

    static Object serverUser(String phone) throws Exception {
        for (Object u : (Iterable<?>) get(serverStore(), "users")) {
            if (phone.equals(get(u, "phone"))) {
                return u;
            }
        }
        throw new AssertionError("no user " + phone);
    }

    /** The value of the field given, declared in the object's class or a superclass, whatever its access. */
    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
