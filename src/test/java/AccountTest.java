import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The account jobs as a new user meets them, on the login and sign-up screens, against the server replacement:
 * the info page, Forgot PIN, sign-up, the first login with the mailed PIN (welcome text, then the map), and a
 * later login of another user. The methods run in name order and go on from where the previous one left off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
    @BeforeClass
    public static void start() throws Exception {
        AppHarness.start();
    }

    @Test
    public void a1_infoPageOpensWithLeftSoftKeyAndGoesBack() throws Exception {
        MIDlet.inputField.title = "600999888"; // typed into the phone field
        AppHarness.press(AppHarness.SOFT1);
        assertEquals(LoginForm.INFO, LoginForm.state);
        assertEquals(LocalizedStrings.getString("loginInfo"), MIDlet.textPanel.title);
        assertFalse(((MenuItem2) MIDlet.inputField).visible);
        AppHarness.press(AppHarness.SOFT2);
        assertEquals(LoginForm.LOGIN, LoginForm.state);
        assertTrue(((MenuItem2) MIDlet.inputField).visible);
        assertEquals("600999888", MIDlet.inputField.title); // the typed phone is kept
    }

    @Test
    public void a2_forgotPinMailsThePinAndReturnsToLogin() throws Exception {
        AppHarness.focus(AppHarness.FORGOT_BUTTON);
        AppHarness.press(AppHarness.FIRE);
        assertEquals(LoginForm.FORGOT_PIN, LoginForm.state);
        MIDlet.inputField.title = "luis@example.org";
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitForMessage(LocalizedStrings.getString("emailHasBeenSent"), 10000);
        assertEquals(LoginForm.LOGIN, LoginForm.state);
        assertTrue(AppHarness.server.mails().contains("MAIL to luis@example.org: PIN 5678 for 600333444"));
        AppHarness.press(AppHarness.FIRE);
    }

    @Test
    public void a3_signUpMailsAPinAndOpensLoginWithThePhone() throws Exception {
        AppHarness.focus(AppHarness.NEW_USER_BUTTON);
        AppHarness.press(AppHarness.FIRE);
        Screen form = (Screen) AppHarness.waitFor(NewUserPanel.class, 5000);
        assertEquals(AppHarness.CODE, form.selected);
        AppHarness.digits("034"); // the leading zero is dropped before the code is sent
        AppHarness.keys(AppHarness.DOWN);
        AppHarness.digits("611222333");
        AppHarness.keys(AppHarness.DOWN);
        MIDlet.geoNameField.title = "Marta";
        AppHarness.keys(AppHarness.DOWN);
        AppHarness.waitUntil("usernameChecked", 5000, () -> (Boolean) AppHarness.get(form, "usernameChecked"));
        assertFalse((Boolean) AppHarness.get(form, "usernameUsed"));
        MIDlet.emailField.title = "marta@example.org";
        AppHarness.keys(AppHarness.DOWN);
        assertEquals(AppHarness.SIGN_UP, form.selected);
        AppHarness.press(AppHarness.FIRE);
        AppHarness.waitFor(LoginForm.class, 10000);
        AppHarness.waitForMessage("check your email account for your PIN", 5000);
        assertEquals("611222333", MIDlet.inputField.title);
        assertTrue(mailedPin("611222333") != null);
        assertEquals("34", AppHarness.get(AppHarness.serverUser("611222333"), "countryCode"));
        AppHarness.press(AppHarness.FIRE);
    }

    @Test
    public void a4_firstLoginWithTheMailedPinShowsWelcomeThenMap() throws Exception {
        assertEquals("611222333", MIDlet.inputField.title);
        AppHarness.focus(AppHarness.PIN);
        AppHarness.digits(mailedPin("611222333"));
        AppHarness.focus(AppHarness.LOGIN_BUTTON);
        AppHarness.press(AppHarness.FIRE);
        assertEquals(LocalizedStrings.getString("loggingIn"), DownloadScreen.statusText);
        assertEquals(4, DownloadScreen.state); // what the download panel draws its status text in
        ContactScreen welcome = (ContactScreen) AppHarness.waitFor(ContactScreen.class, 15000);
        assertEquals(2, welcome.state);
        assertEquals(LocalizedStrings.getString("welcomeMessage"), MIDlet.textPanel.title);
        assertEquals("Marta", MIDlet.nickName);
        AppHarness.press(AppHarness.SOFT2); // no way back from the welcome but OK
        assertTrue(AppHarness.screen() instanceof ContactScreen);
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitFor(HomePanel.class, 5000);
        assertFalse(GeoDownloadPanel.showWelcome);
    }

    @Test
    public void a5_loginOfAnotherUserGoesStraightToTheMap() throws Exception {
        String marta = GeoDownloadPanel.sessionId;
        for (int i = 0; i < 3 && !(AppHarness.screen() instanceof LoginForm); i++) {
            AppHarness.keys('3'); // log out (the first press may only close a notice on the map)
            Thread.sleep(500);
        }
        AppHarness.waitFor(LoginForm.class, 5000);
        MIDlet.inputField.title = "";
        MIDlet.pinField.title = "";
        AppHarness.focus(AppHarness.USER);
        AppHarness.digits("600333444");
        AppHarness.focus(AppHarness.PIN);
        AppHarness.digits("5678");
        AppHarness.focus(AppHarness.REMEMBER);
        assertTrue(MIDlet.rememberPinToggle.checked);
        AppHarness.press(AppHarness.FIRE); // untick "Remember PIN"
        assertFalse(MIDlet.rememberPinToggle.checked);
        AppHarness.focus(AppHarness.LOGIN_BUTTON);
        AppHarness.press(AppHarness.FIRE);
        AppHarness.waitFor(HomePanel.class, 15000);
        assertEquals("Luis", MIDlet.nickName);
        assertNotEquals(marta, GeoDownloadPanel.sessionId);
        assertFalse(MIDlet.saveUserStatus);
    }

    /** The PIN the server replacement mailed last for the phone given, or null. */
    static String mailedPin(String phone) {
        String pin = null;
        for (String mail : AppHarness.server.mails()) {
            if (mail.endsWith(" for " + phone)) {
                pin = mail.replaceAll(".*: PIN (\\d+) for .*", "$1");
            }
        }
        return pin;
    }
}
