import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import stubserver.StubServer;

/**
 * Starts the server replacement and the app headless in MicroEmulator, once per test JVM (the emulator's state
 * is static), and drives the app with key presses as a person would.
 */
final class AppHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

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
}
