import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules and error paths of jobs 19-21, as Ana (whose own number is in the contacts): a failed removal and the
 * empty friends list (and picker), unreadable contacts, nothing ticked, no member found, the numbers that count as
 * known, and a contact with no name or a short number.
 * The methods run in name order and go on from where the previous one left off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendsErrorsTest {
    @BeforeClass
    public static void start() throws Exception {
        AppHarness.start();
        AppHarness.logIn(FriendsTest.ANA, "1234");
        FriendsTest.openFriends();
    }

    @Test
    public void a_removingAFriendTheServerDoesNotKnowReportsAnErrorAndEmptiesTheList() throws Exception {
        // With no friends on the server the app lists its test friend, whom the server does not know.
        assertEquals(Collections.singletonList("Tester/000000000"), FriendsTest.friends(MIDlet.friendList));
        AppHarness.menu(FriendsTest.REMOVE);
        AppHarness.waitForMessage(LocalizedStrings.getString("confirmDelete"), 3000);
        AppHarness.keys(AppHarness.SOFT1);
        AppHarness.waitForMessage(LocalizedStrings.getString("friendRemoveError"), 5000);
        AppHarness.dismissMessage();
        assertEquals(0, MIDlet.friendList.countItems());
        assertEquals(-1, MIDlet.rowList.getSelectedIndex());
        assertEquals(LocalizedStrings.getString("noFriends"), RowList.emptyText);
        MessageListScreen list = (MessageListScreen) AppHarness.screen();
        list.onKey(1); // Send GeoNote, as the options menu passes it on
        list.onKey(2); // Remove
        assertTrue(AppHarness.screen() == list && !list.messageShown);
    }

    @Test
    public void aa_okOnTheEmptyFriendsPickerDoesNothing() throws Exception {
        AppHarness.pressUntil(AppHarness.SOFT2, () -> AppHarness.screen() instanceof HomePanel);
        AppHarness.menu(1); // GeoNote
        AppHarness.waitFor(ComposePanel.class, 5000);
        AppHarness.press(AppHarness.FIRE); // the search icon on the To field
        Screen picker = (Screen) AppHarness.waitFor(FriendSelectScreen.class, 5000);
        picker.onAction(AppHarness.FIRE, Canvas.FIRE); // OK, as the canvas passes it on
        assertTrue(AppHarness.screen() instanceof FriendSelectScreen);
        AppHarness.pressUntil(AppHarness.SOFT2, () -> AppHarness.screen() instanceof ComposePanel);
        AppHarness.pressUntil(AppHarness.SOFT2, () -> AppHarness.screen() instanceof HomePanel);
        FriendsTest.openFriends();
    }

    @Test
    public void b_unreadableContactsGiveAnEmptyListAndTheErrorText() throws Exception {
        System.setProperty("stub.contacts", AppHarness.dir + "/missing.txt");
        try {
            AddFriendsPanel add = FriendsTest.openAdd();
            assertEquals(Collections.emptyList(), FriendsTest.rows(add));
            assertEquals(LocalizedStrings.getString("tellFriendError"), RowList.progressText);
            add.onAction(Canvas.KEY_NUM2, Canvas.UP); // a letter key, as the canvas passes it on
        } finally {
            System.setProperty("stub.contacts", AppHarness.dir + "/contacts.txt");
        }
        back();
    }

    @Test
    public void c_addWithNothingTickedAsksToSelect() throws Exception {
        AddFriendsPanel add = FriendsTest.openAdd();
        assertEquals(Arrays.asList(FriendsTest.ANA, FriendsTest.LUIS, FriendsTest.MARTA, FriendsTest.PEDRO), FriendsTest.rows(add));
        AppHarness.keys(AppHarness.SOFT1);
        AppHarness.waitForMessage(LocalizedStrings.getString("noFriendsSelected"), 3000);
        AppHarness.pressUntil(AppHarness.FIRE, () -> !AppHarness.screen().messageShown);
    }

    @Test
    public void d_noMemberFoundSaysSoAndOffersTheInvite() throws Exception {
        AddFriendsPanel add = (AddFriendsPanel) AppHarness.screen();
        FriendsTest.tick(add, FriendsTest.MARTA);
        AppHarness.keys(AppHarness.SOFT1);
        AppHarness.waitForMessage(LocalizedStrings.getString("noFriendsAdded"), 5000);
        assertEquals(0, MIDlet.friendList.countItems());
        AppHarness.pressUntil(AppHarness.SOFT1, () -> LocalizedStrings.getString("inviteFriends").equals(add.leftKeyLabel));
        assertEquals(Collections.singletonList(FriendsTest.MARTA), FriendsTest.rows(add));
        back();
    }

    @Test
    public void e_numbersEqualFromTheFifthDigitOnCountAsKnown() throws Exception {
        AddFriendsPanel add = FriendsTest.openAdd();
        FriendsTest.tick(add, FriendsTest.LUIS);
        FriendsTest.tick(add, FriendsTest.PEDRO);
        AppHarness.keys(AppHarness.SOFT1);
        AppHarness.waitForMessage("1" + LocalizedStrings.getString("friendsAddedSingular"), 5000);
        // Pedro (622333444) matches Luis (600333444) from the fifth digit on, so he is no one to invite.
        AppHarness.pressUntil(AppHarness.SOFT1, () -> LocalizedStrings.getString("inviteFriends").equals(add.leftKeyLabel));
        assertEquals(Collections.emptyList(), FriendsTest.rows(add));
        back();
        // Friends and the numbers that match them are left out of the contacts; digit keys jump to a letter.
        FriendsTest.openAdd();
        assertEquals(Arrays.asList(FriendsTest.ANA, FriendsTest.MARTA), FriendsTest.rows(add));
        ScrollList list = (ScrollList) add.items2[1];
        AppHarness.pressUntil('6', () -> list.selectedIndex == 1); // m
        AppHarness.pressUntil('2', () -> list.selectedIndex == 0); // a
    }

    @Test
    public void f_aContactWithNoNameOrAShortNumberBreaksNeitherLettersNorInvites() throws Exception {
        back();
        File contacts = new File(AppHarness.dir, "odd.txt");
        Files.write(contacts.toPath(), ("Ana;Garcia;" + FriendsTest.ANA + "\n;;123\nMarta;Lopez;" + FriendsTest.MARTA + "\n").getBytes("UTF-8"));
        System.setProperty("stub.contacts", contacts.getPath());
        try {
            AddFriendsPanel add = FriendsTest.openAdd();
            assertEquals(Arrays.asList("123", FriendsTest.ANA, FriendsTest.MARTA), FriendsTest.rows(add));
            ScrollList list = (ScrollList) add.items2[1];
            AppHarness.pressUntil('6', () -> list.selectedIndex == 2); // m
            FriendsTest.tick(add, FriendsTest.ANA);
            FriendsTest.tick(add, FriendsTest.MARTA);
            AppHarness.keys(AppHarness.SOFT1);
            AppHarness.waitForMessage("1" + LocalizedStrings.getString("friendsAddedSingular"), 5000);
            AppHarness.pressUntil(AppHarness.SOFT1, () -> LocalizedStrings.getString("inviteFriends").equals(add.leftKeyLabel));
            assertEquals(Collections.singletonList(FriendsTest.MARTA), FriendsTest.rows(add));
        } finally {
            System.setProperty("stub.contacts", AppHarness.dir + "/contacts.txt");
        }
        back();
    }

    /** The right soft key leaves the contacts for the friends list. */
    private static void back() throws Exception {
        AppHarness.pressUntil(AppHarness.SOFT2, () -> AppHarness.screen() instanceof MessageListScreen);
    }
}
