import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 13 to 18: notes between the two seeded users, Ana (600111222) and Luis (600333444), as a person
 * sends, receives, reads, answers and searches them on the screens, against the server replacement. The
 * users take turns in the one app: log out with 3 on the map, log in as the other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessageTest {
    private static final String PRIVATE_BODY = "Meet me by the fountain at six. Bring the map, the tickets and an umbrella, "
            + "rain is forecast for the evening and the square has little shelter.";
    private static final List<String> platformRequests = new ArrayList<String>();

    @BeforeClass
    public static void startAsAna() throws Exception {
        AppHarness.start();
        // The poll thread fetches only when asked below (poll()), so no alert comes in the middle of a test.
        GeoDownloadPanel.refreshIntervalSeconds = 3600;
        GeoDownloadPanel.lastRefreshTime = System.currentTimeMillis();
        // MicroEmulator hands a MIDlet's platformRequest URL (Call back's "tel:...") to its message listeners.
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                synchronized (platformRequests) {
                    platformRequests.add(title + " " + text);
                }
            }
        });
        login("600111222", "1234");
        // Luis becomes Ana's friend through the app's request to the server (Add Friends sends the same)
        MIDlet.networkClient.sendTelephoneCheck(new String[] {"600333444"});
        AppHarness.waitForMessage("1 friend was found", 5000);
        toMap();
    }

    /** Job 17: the To field's icon, a friend, Send, a point, OK: a private note to Luis at the chosen point. */
    @Test
    public void a_privateNoteToFriend() throws Exception {
        AppHarness.menu(1); // GeoNote
        AppHarness.waitFor(ComposePanel.class, 3000);
        AppHarness.press(AppHarness.FIRE); // the search icon on the To field
        AppHarness.waitFor(FriendSelectScreen.class, 3000);
        pickFriend("Luis");
        AppHarness.waitFor(ComposePanel.class, 3000);
        assertEquals("Luis", MIDlet.recipientField.title);
        MIDlet.inputField.title = "Hello Luis";
        MIDlet.textPanel.title = PRIVATE_BODY;
        AppHarness.press(AppHarness.SOFT1); // Send
        AppHarness.waitFor(LocationPanel.class, 3000);
        double[] point = MIDlet.mapView.getCenterCoordinates(); // {lon, lat}
        AppHarness.press(AppHarness.SOFT1); // OK
        AppHarness.waitForMessage("Your message has been sent", 5000);
        Object m = serverMessage("Hello Luis");
        assertEquals(-1, num(m, "category"), 0);
        assertEquals(PRIVATE_BODY, AppHarness.get(m, "body"));
        assertEquals(1, ((List<?>) AppHarness.get(m, "receivers")).size());
        assertEquals(point[1], num(m, "lat"), 1e-9);
        assertEquals(point[0], num(m, "lon"), 1e-9);
        assertEquals(40.4168, num(m, "lat"), 0.01);
        assertEquals(-3.7038, num(m, "lon"), 0.01);
    }

    /** Job 16: To left public, Send, a category, a point, OK: a public note in that category at the point. */
    @Test
    public void b_publicNote() throws Exception {
        AppHarness.dismissMessage();
        AppHarness.menu(1);
        AppHarness.waitFor(ComposePanel.class, 3000);
        MIDlet.inputField.title = "Tapas tonight";
        MIDlet.textPanel.title = "Great tapas bar, come along";
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitFor(CategorySelectPanel.class, 3000);
        pickCategory(3); // Chill
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitFor(LocationPanel.class, 3000);
        double[] point = MIDlet.mapView.getCenterCoordinates();
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitForMessage("Your message has been sent", 5000);
        Object m = serverMessage("Tapas tonight");
        assertEquals(3, num(m, "category"), 0);
        assertEquals(point[1], num(m, "lat"), 1e-9);
        assertEquals(point[0], num(m, "lon"), 1e-9);
    }

    /** Job 13: Luis's poll brings the private note and the public one nearby: a counted alert and two inbox rows. */
    @Test
    public void c_receive() throws Exception {
        logout();
        login("600333444", "5678");
        assertEquals("You have 2 new messages", poll());
        assertNotNull(inboxItem("Hello Luis"));
        assertNotNull(inboxItem("Tapas tonight"));
    }

    /** Job 18 straight after login: a key on Search's keyword field opens the phone's text box, as on Go to. */
    @Test
    public void c_searchKeywordStraightAfterLoginOpensTheTextBox() throws Exception {
        AppHarness.dismissMessage();
        AppHarness.menu(0);
        AppHarness.waitFor(CategorySelectPanel.class, 3000);
        AppHarness.keys('2'); // the abc key
        assertSame(MIDlet.inputField.textBox, Display.getDisplay(Screen.display).getCurrent());
        assertEquals("", MIDlet.inputField.title);
        MIDlet.inputField.commandAction(new Command("Back", Command.BACK, 1), MIDlet.inputField.textBox);
        AppHarness.press(AppHarness.SOFT2);
        AppHarness.waitFor(HomePanel.class, 3000);
    }

    /** Job 14: from the list tab and from a pin: sender, subject, body, date; scrolling; 5 = on the map; 0 and Back. */
    @Test
    public void d_read() throws Exception {
        AppHarness.dismissMessage();
        LabelElement note = inboxItem("Hello Luis");
        open(note);
        String text = MIDlet.textPanel.title;
        assertTrue(text, text.indexOf("From: Ana") > -1 && text.indexOf("Hello Luis") > -1);
        assertTrue(text, text.indexOf(PRIVATE_BODY) > -1 && text.indexOf("Created: ") > -1);
        BaseView reader = AppHarness.screen();
        AppHarness.keys(AppHarness.DOWN, AppHarness.DOWN);
        Thread.sleep(200);
        int scrolled = ((Screen) reader).scrollY;
        assertTrue("scrolled " + scrolled, scrolled > 0);
        AppHarness.keys(AppHarness.UP);
        assertTrue(((Screen) reader).scrollY < scrolled);
        AppHarness.press('5'); // on the map, centred on the note
        AppHarness.waitFor(HomePanel.class, 3000);
        assertEquals(note.latitude, Double.parseDouble(MIDlet.getCityLatitude()), 1e-9);
        assertEquals(note.longitude, Double.parseDouble(MIDlet.getCityLongitude()), 1e-9);
        Thread.sleep(500);
        AppHarness.press(AppHarness.FIRE); // the pin nearest the centre (here a place next to the note)
        AppHarness.waitFor(MessageScreen.class, 3000);
        String id = MessageScreen.currentMessage.id;
        assertTrue(id, MIDlet.messageList.get(id) == MessageScreen.currentMessage || MIDlet.pendingList.get(id) == MessageScreen.currentMessage);
        AppHarness.press('0');
        AppHarness.waitFor(HomePanel.class, 3000);
        open(note);
        AppHarness.press(AppHarness.SOFT2); // Back
        AppHarness.waitFor(HomePanel.class, 3000);
    }

    /** Job 15: Reply and Forward fill "Re: ..." / "Fwd: ..."; with Ana picked as receiver both reach the server. */
    @Test
    public void e_replyAndForward() throws Exception {
        MIDlet.networkClient.sendTelephoneCheck(new String[] {"600111222"}); // Ana becomes Luis's friend
        AppHarness.waitForMessage("1 friend was found", 5000);
        toMap();
        open(inboxItem("Hello Luis"));
        command(0); // Reply
        AppHarness.waitFor(ComposePanel.class, 3000);
        assertEquals("Ana", MIDlet.recipientField.title);
        assertEquals("Re: Hello Luis", MIDlet.inputField.title);
        assertFalse(ComposePanel.recipientLocked);
        AppHarness.keys(AppHarness.UP, AppHarness.UP);
        AppHarness.press(AppHarness.FIRE);
        AppHarness.waitFor(FriendSelectScreen.class, 3000);
        pickFriend("Ana");
        AppHarness.waitFor(ComposePanel.class, 3000);
        assertEquals("Re: Hello Luis", MIDlet.inputField.title);
        MIDlet.textPanel.title = "See you there";
        send();
        assertEquals("See you there", AppHarness.get(serverMessage("Re: Hello Luis"), "body"));

        open(inboxItem("Hello Luis"));
        command(1); // Forward
        AppHarness.waitFor(ComposePanel.class, 3000);
        assertEquals("Fwd: Hello Luis", MIDlet.inputField.title);
        assertFalse(ComposePanel.recipientLocked); // the friend picked for the reply is not kept
        AppHarness.press(AppHarness.FIRE);
        AppHarness.waitFor(FriendSelectScreen.class, 3000);
        pickFriend("Ana");
        AppHarness.waitFor(ComposePanel.class, 3000);
        MIDlet.textPanel.title = "Look at this";
        send();
        assertEquals(-1, num(serverMessage("Fwd: Hello Luis"), "category"), 0);
    }

    /** Job 15: Delete takes the note off the inbox and its list. */
    @Test
    public void f_delete() throws Exception {
        AppHarness.dismissMessage();
        LabelElement note = inboxItem("Hello Luis");
        open(note);
        command(2);
        AppHarness.waitFor(HomePanel.class, 3000);
        assertNull(inboxItem("Hello Luis"));
        listTab();
        for (int i = 0; i < MIDlet.messageList.countItems(); i++) {
            AppHarness.keys(AppHarness.DOWN);
            assertTrue(MIDlet.messageList.getAt(MIDlet.rowList.getSelectedIndex()) != null);
        }
    }

    /** Job 14: once the last note is deleted the list tab lists none of the deleted ones. */
    @Test
    public void f_deleteTheLastNoteEmptiesTheListTab() throws Exception {
        while (MIDlet.messageList.countItems() > 0) {
            open(MIDlet.messageList.getAt(0));
            command(2);
            AppHarness.waitFor(HomePanel.class, 3000);
        }
        AppHarness.dismissMessage();
        AppHarness.press('0');
        AppHarness.press('0');
        assertEquals(1, HomePanel.tab);
        assertEquals(-1, MIDlet.rowList.getSelectedIndex());
    }

    /** Job 18: Search, a category: Ana's public note and the place of that category come back as pins. */
    @Test
    public void g_searchByCategory() throws Exception {
        search(3);
        assertNotNull(inboxItem("Tapas tonight"));
        assertNotNull(inboxItem("Jardines de Sabatini"));
        assertEquals(2, MIDlet.messageList.countItems());
    }

    /** Job 15: Call back on a place with a telephone (star pin) asks the platform to dial it. */
    @Test
    public void h_callBack() throws Exception {
        search(9);
        open(inboxItem("Gran Via Gym"));
        command(3);
        long end = System.currentTimeMillis() + 3000;
        while (!requested("tel:+34910000001") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(platformRequests.toString(), requested("tel:+34910000001"));
    }

    /** Jobs 13 and 15 the other way: Ana's poll brings Luis's reply and forward. */
    @Test
    public void j_replyAndForwardReceived() throws Exception {
        AppHarness.press(AppHarness.SOFT2);
        AppHarness.waitFor(HomePanel.class, 3000);
        logout();
        login("600111222", "1234");
        assertTrue(poll().startsWith("You have "));
        LabelElement reply = inboxItem("Re: Hello Luis");
        assertEquals("Luis", reply.sender);
        assertEquals("See you there", reply.body);
        assertNotNull(inboxItem("Fwd: Hello Luis"));
    }

    /** Job 16 and 17 checks: an untouched body, empty fields, over 160 characters, a receiver the server does not know. */
    @Test
    public void i1_errorsCompose() throws Exception {
        AppHarness.dismissMessage();
        AppHarness.menu(1);
        AppHarness.waitFor(ComposePanel.class, 3000);
        MIDlet.inputField.title = "No body";
        AppHarness.press(AppHarness.SOFT1); // the body still shows its prompt
        AppHarness.waitForMessage("Please fill in all fields", 3000);
        AppHarness.press(AppHarness.SOFT1);
        MIDlet.inputField.title = "";
        MIDlet.textPanel.title = "Some text";
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitForMessage("Please fill in all fields", 3000);
        AppHarness.press(AppHarness.SOFT1);
        MIDlet.inputField.title = "Long";
        MIDlet.textPanel.title = PRIVATE_BODY + PRIVATE_BODY;
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitForMessage("Message too long", 3000);
        AppHarness.press(AppHarness.SOFT1);
        assertTrue(AppHarness.screen() instanceof ComposePanel);
        // the stand-in friend the app adds when the server lists none is no user of the server
        AppHarness.press(AppHarness.FIRE);
        AppHarness.waitFor(FriendSelectScreen.class, 3000);
        pickFriend("Tester");
        AppHarness.waitFor(ComposePanel.class, 3000);
        MIDlet.inputField.title = "To nobody";
        MIDlet.textPanel.title = "Lost";
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitFor(LocationPanel.class, 3000);
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitForMessage("Error sending message", 5000);
        assertNull(serverMessage("To nobody"));
    }

    /** Jobs 16 and 18 without a position: GeoNote's Send and Search show the no-location alert. */
    @Test
    public void i2_errorsNoPosition() throws Exception {
        AppHarness.dismissMessage();
        try {
            MIDlet.GPSCapable = false;
            AppHarness.menu(1);
            AppHarness.waitFor(ComposePanel.class, 3000);
            MIDlet.inputField.title = "Here";
            MIDlet.textPanel.title = "Text";
            AppHarness.press(AppHarness.SOFT1);
            AppHarness.waitForMessage("does not yet have a GPS location", 3000);
            AppHarness.press(AppHarness.SOFT1);
            AppHarness.press(AppHarness.SOFT2);
            AppHarness.waitFor(HomePanel.class, 3000);
            AppHarness.menu(0);
            AppHarness.waitForMessage("does not yet have a GPS location", 3000);
            assertTrue(AppHarness.screen() instanceof HomePanel);
        } finally {
            MIDlet.GPSCapable = true;
            MIDlet.noLocationFlag = false;
        }
    }

    /** Job 9: 5 on the list tab shows the map around the current position. */
    @Test
    public void k_showCurrentLocationFromTheListTab() throws Exception {
        listTab();
        AppHarness.press('5');
        assertEquals(0, HomePanel.tab);
        assertTrue(MIDlet.mapView.visible);
        assertFalse(MIDlet.rowList.visible);
    }

    // ---- steps a person takes -------------------------------------------------------------------------------

    private static void login(String phone, String pin) throws Exception {
        AppHarness.waitFor(LoginForm.class, 10000);
        Thread.sleep(500);
        AppHarness.logIn(phone, pin);
        Thread.sleep(1000);
        AppHarness.dismissMessage();
    }

    private static void logout() throws Exception {
        AppHarness.dismissMessage();
        AppHarness.press('3');
        AppHarness.waitFor(LoginForm.class, 3000);
    }

    /** Lets the poll thread's wait run out now and returns the alert it brings. */
    private static String poll() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            AppHarness.pollNow();
            for (int i = 0; i < 20; i++) {
                BaseView s = AppHarness.screen();
                if (s.messageShown && s.message != null && s.message.indexOf("new messages") > -1) {
                    return s.message;
                }
                Thread.sleep(50);
            }
        }
        throw new AssertionError("no new messages came");
    }

    /** The message screen's Options: 0 Reply, 1 Forward, 2 Delete, 3 Call back. */
    private static void command(int index) throws Exception {
        AppHarness.waitFor(MessageScreen.class, 3000);
        AppHarness.menu(index);
    }

    private static void search(int category) throws Exception {
        AppHarness.dismissMessage();
        AppHarness.menu(0);
        AppHarness.waitFor(CategorySelectPanel.class, 3000);
        pickCategory(category);
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitFor(HomePanel.class, 3000);
        long end = System.currentTimeMillis() + 5000;
        while (MIDlet.messageList.countItems() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    private static void send() throws Exception {
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitFor(LocationPanel.class, 3000);
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitForMessage("Your message has been sent", 5000);
        AppHarness.dismissMessage();
    }

    private static void pickFriend(String alias) throws Exception {
        AppHarness.highlightFriend(alias);
        AppHarness.press(AppHarness.FIRE);
    }

    private static void pickCategory(int id) throws Exception {
        Screen s = (Screen) AppHarness.screen();
        for (int i = 0; i < 15 && (s.selected != 2 || MIDlet.rowList.getCategory() != id); i++) {
            AppHarness.keys(AppHarness.DOWN);
        }
        assertEquals(id, MIDlet.rowList.getCategory());
    }

    /** Opens an inbox item from the map's list tab. */
    private static void open(Element item) throws Exception {
        listTab();
        for (int i = 0; i < 10 && MIDlet.messageList.getAt(MIDlet.rowList.getSelectedIndex()) != item; i++) {
            AppHarness.keys(AppHarness.DOWN);
        }
        AppHarness.press(AppHarness.FIRE);
        AppHarness.waitFor(MessageScreen.class, 3000);
        assertTrue(MessageScreen.currentMessage == item);
    }

    private static void listTab() throws Exception {
        AppHarness.dismissMessage();
        if (HomePanel.tab != 1) {
            AppHarness.press('0');
        }
        assertEquals(1, HomePanel.tab);
    }

    private static void toMap() throws Exception {
        AppHarness.dismissMessage();
        ((MIDlet) Screen.display).handleKey(4);
        AppHarness.waitFor(HomePanel.class, 3000);
    }

    private static LabelElement inboxItem(String subject) {
        for (int i = 0; i < MIDlet.messageList.countItems(); i++) {
            Element e = MIDlet.messageList.getAt(i);
            if (e instanceof LabelElement && ((LabelElement) e).subject.equals(subject)) {
                return (LabelElement) e;
            }
        }
        return null;
    }

    private static boolean requested(String url) {
        synchronized (platformRequests) {
            for (String s : platformRequests) {
                if (s.indexOf(url) > -1) {
                    return true;
                }
            }
            return false;
        }
    }

    // ---- the server replacement's store (package-private), read by reflection -----------------------------

    private static Object serverMessage(String subject) throws Exception {
        Object store = AppHarness.serverStore();
        synchronized (store) {
            for (Object m : (List<?>) AppHarness.get(store, "messages")) {
                if (subject.equals(AppHarness.get(m, "subject"))) {
                    return m;
                }
            }
        }
        return null;
    }

    private static double num(Object o, String name) throws Exception {
        return ((Number) AppHarness.get(o, name)).doubleValue();
    }
}
