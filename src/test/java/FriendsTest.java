import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 19-21 from the start, as a user who is not in the phone's contacts: add the contacts who are members
 * (Ana and Luis), invite the others by SMS, remove a friend, and write a GeoNote to a friend from the list.
 * The methods run in name order and go on from where the previous one left off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendsTest {
    static final String ANA = "600111222", LUIS = "600333444", MARTA = "611222333", PEDRO = "622333444";
    /** Commands of the friends list's Options menu and of the map's Actions menu. */
    static final int ADD = 0, SEND_GEONOTE = 1, REMOVE = 2, ACTIONS_FRIENDS = 2;

    @BeforeClass
    public static void start() throws Exception {
        AppHarness.start();
        Object rosa = call(AppHarness.serverStore(), "addUser", "34", "699888777", "Rosa", "rosa@example.org", "4321");
        AppHarness.set(rosa, "lat", 40.4168);
        AppHarness.set(rosa, "lon", -3.7038);
        AppHarness.logIn("699888777", "4321");
    }

    @Test
    public void a_addFromContactsAddsTheMembersFoundAndSavesThem() throws Exception {
        openFriends();
        AddFriendsPanel add = openAdd();
        // Sorted by name: Ana Garcia, Luis Perez, Marta Lopez, Pedro Ruiz.
        assertEquals(Arrays.asList(ANA, LUIS, MARTA, PEDRO), rows(add));
        for (String number : rows(add)) {
            tick(add, number);
        }
        assertTrue("the row under the cursor is highlighted", painted(0xF6EEC0));
        AppHarness.keys(AppHarness.SOFT1);
        AppHarness.waitForMessage("2" + LocalizedStrings.getString("friendsAddedPlural"), 10000);
        assertTrue(friends(MIDlet.friendList).containsAll(Arrays.asList("Ana/" + ANA, "Luis/" + LUIS)));
        GeoCollection saved = new GeoCollection();
        saved.format = 2;
        saved.read(new DataInputStream(new ByteArrayInputStream(ResponseHandler.midlet.readRecords()[1])));
        assertEquals(friends(MIDlet.friendList), friends(saved));
    }

    @Test
    public void b_answeringTheResultOffersTheOthersAnInviteBySms() throws Exception {
        AddFriendsPanel add = (AddFriendsPanel) AppHarness.screen();
        AppHarness.pressUntil(AppHarness.SOFT1, () -> LocalizedStrings.getString("inviteFriends").equals(add.leftKeyLabel));
        assertTrue(add.items2[0].title.indexOf(LocalizedStrings.getString("selectFriendsInviteIntro")) >= 0);
        List<String> invite = rows(add);
        assertTrue(invite.contains(MARTA));
        assertFalse(invite.contains(ANA) || invite.contains(LUIS));
        for (String number : invite) {
            tick(add, number);
        }
        AppHarness.keys(AppHarness.SOFT1);
        AppHarness.waitForMessage("Message was sent", 5000);
        AppHarness.waitFor(MessageListScreen.class, 5000);
        StringBuilder expected = new StringBuilder();
        for (String number : invite) {
            expected.append(number).append('\t').append(LocalizedStrings.getString("smsInvite")).append('\n');
        }
        AppHarness.waitUntil("the invites are sent", 3000, () -> AppHarness.sms().equals(expected.toString()));
    }

    @Test
    public void c_removeAsksThenTakesTheFriendAwayOnceAnswered() throws Exception {
        selectFriend("Ana");
        AppHarness.menu(REMOVE);
        AppHarness.waitForMessage(LocalizedStrings.getString("confirmDelete"), 3000);
        AppHarness.keys(AppHarness.SOFT1);
        AppHarness.waitForMessage(LocalizedStrings.getString("friendRemoved"), 5000);
        assertFalse(friends(MIDlet.friendList).contains("Ana/" + ANA));
        // Answering the result with OK must not delete the friend now at Ana's place (Luis).
        AppHarness.dismissMessage();
        Thread.sleep(1000);
        assertTrue(friends(MIDlet.friendList).contains("Luis/" + LUIS));
    }

    @Test
    public void d_sendGeoNoteOpensTheComposeScreenAddressedToTheFriend() throws Exception {
        selectFriend("Luis");
        AppHarness.menu(SEND_GEONOTE);
        AppHarness.waitFor(ComposePanel.class, 5000);
        assertEquals("Luis", MIDlet.recipientField.text); // the To field
        assertEquals(LUIS, MIDlet.recipientPhone);
    }

    // Helpers, also used by FriendsErrorsTest.

    /** Actions, Friends on the map. */
    static void openFriends() throws Exception {
        AppHarness.waitFor(HomePanel.class, 5000);
        AppHarness.menu(ACTIONS_FRIENDS);
        AppHarness.waitFor(MessageListScreen.class, 5000);
    }

    /** Options, Add on the friends list; returns once the contacts are read. */
    static AddFriendsPanel openAdd() throws Exception {
        AppHarness.menu(ADD);
        AddFriendsPanel add = (AddFriendsPanel) AppHarness.waitFor(AddFriendsPanel.class, 5000);
        AppHarness.waitUntil("the contacts are read", 10000, () -> AppHarness.screen() == add && (Boolean) AppHarness.get(add, "loaded"));
        return add;
    }

    /** The numbers of the rows of the contacts list. */
    static List<String> rows(AddFriendsPanel add) {
        ScrollList list = (ScrollList) add.items2[1];
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getWeight(); i++) {
            rows.add(((ButtonPanel) list.getItem(i)).subtitle);
        }
        return rows;
    }

    /** Moves to the contact with the number given and ticks it. */
    static void tick(AddFriendsPanel add, String number) throws Exception {
        ScrollList list = (ScrollList) add.items2[1];
        int row = rows(add).indexOf(number);
        while (list.selectedIndex != row) {
            AppHarness.keys(list.selectedIndex < row ? AppHarness.DOWN : AppHarness.UP);
        }
        AppHarness.pressUntil(AppHarness.FIRE, () -> ((ButtonPanel) list.getItem(row)).isChecked());
        Thread.sleep(250); // FIRE and the soft keys are taken 250 ms apart
    }

    /** Moves the highlight of the friends list to the friend given. */
    static void selectFriend(String alias) throws Exception {
        AppHarness.waitFor(MessageListScreen.class, 5000);
        AppHarness.highlightFriend(alias);
    }

    /** "alias/phone" of each friend. */
    static List<String> friends(GeoCollection list) {
        List<String> friends = new ArrayList<String>();
        for (int i = 0; i < list.countItems(); i++) {
            TextRecord friend = (TextRecord) list.getAt(i);
            friends.add(friend.alias + "/" + friend.phone);
        }
        return friends;
    }

    /** Whether the screen as painted now has a pixel of the colour given. */
    static boolean painted(int rgb) {
        Image screen = AppHarness.screenshot();
        int[] pixels = new int[GameMidlet.screenWidth * GameMidlet.screenHeight];
        screen.getRGB(pixels, 0, GameMidlet.screenWidth, 0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        for (int pixel : pixels) {
            if ((pixel & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }

    private static Object call(Object owner, String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = owner.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(owner, (Object[]) args);
    }
}
