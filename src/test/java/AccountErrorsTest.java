/*
 * Drives the login, Forgot PIN and sign-up forms into each refusal with key presses, then checks
 * the localized message, the form state and that the server replacement mailed nothing. All
 * methods share one running app and rely on name order: e4 starts on the sign-up form e3 leaves
 * open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The refusals on the account screens: what the login, Forgot PIN and sign-up forms check themselves and what
 * they show when the server replacement says no. Methods run in name order on one app.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountErrorsTest {
    /**
     * AppHarness.start returns at once if another test class already started the app.
     */
    @BeforeClass
    public static void start() throws Exception {
        AppHarness.start();
    }

    @Test
    public void e1_loginRefusesAnEmptyFieldAndAWrongPin() throws Exception {
        AppHarness.focus(AppHarness.LOGIN_BUTTON);
        AppHarness.press(AppHarness.FIRE);
        // Both fields are empty, so the form refuses without sending a request.
        expect("fillInAllFields");
        AppHarness.focus(AppHarness.USER);
        AppHarness.digits("600111222");
        AppHarness.focus(AppHarness.LOGIN_BUTTON);
        AppHarness.press(AppHarness.FIRE);
        expect("fillInAllFields");
        AppHarness.focus(AppHarness.USER);
        AppHarness.digits("600111222");
        AppHarness.focus(AppHarness.PIN);
        AppHarness.digits("9999");
        AppHarness.focus(AppHarness.LOGIN_BUTTON);
        AppHarness.press(AppHarness.FIRE);
        // A wrong PIN is only refused by the server replacement, so the test waits up to 10 s for
        // the download error.
        AppHarness.waitForMessage(LocalizedStrings.getString("downloadError"), 10000);
        assertTrue(AppHarness.screen() instanceof LoginForm);
        // A refused login leaves no nickname and no session id behind.
        assertEquals("", MIDlet.nickName);
        assertEquals("", GeoDownloadPanel.sessionId);
        AppHarness.keys(AppHarness.FIRE);
    }

    @Test
    public void e2_forgotPinRefusesAnInvalidAndAnUnknownEmail() throws Exception {
        AppHarness.focus(AppHarness.FORGOT_BUTTON);
        AppHarness.press(AppHarness.FIRE);
        // The domain "example" has no '.', so the e-mail check rejects it before any request and
        // the state stays FORGOT_PIN.
        MIDlet.inputField.title = "ana@example";
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitForMessage(LocalizedStrings.getString("emailFormatError"), 5000);
        assertEquals(LoginForm.FORGOT_PIN, LoginForm.state);
        AppHarness.keys(AppHarness.FIRE);
        AppHarness.focus(AppHarness.FORGOT_BUTTON);
        AppHarness.press(AppHarness.FIRE);
        MIDlet.inputField.title = "nobody@example.org";
        AppHarness.press(AppHarness.SOFT1);
        // A well-formed but unknown address: the state is LOCKED while the message is up and
        // returns to LOGIN once FIRE closes it.
        AppHarness.waitForMessage(LocalizedStrings.getString("emailNotFound"), 10000);
        assertEquals(LoginForm.LOCKED, LoginForm.state);
        AppHarness.keys(AppHarness.FIRE);
        assertEquals(LoginForm.LOGIN, LoginForm.state);
        assertTrue(AppHarness.server.mails().isEmpty());
    }

    @Test
    public void e3_signUpChecksEachFieldOnLeavingItAndAllOnSignUp() throws Exception {
        AppHarness.focus(AppHarness.NEW_USER_BUTTON);
        AppHarness.press(AppHarness.FIRE);
        Screen form = (Screen) AppHarness.waitFor(NewUserPanel.class, 5000);
        AppHarness.keys(AppHarness.DOWN);
        expect("noCountryCode");
        AppHarness.digits("99");
        AppHarness.keys(AppHarness.DOWN);
        expect("invalidCountryCode");
        // A rejected country code is cleared, so the next digits start from empty.
        assertEquals("", MIDlet.countryCodeField.title);
        AppHarness.digits("34");
        AppHarness.keys(AppHarness.DOWN);
        // The first Down moves on from the accepted code; the second leaves the still empty phone
        // field.
        AppHarness.keys(AppHarness.DOWN);
        expect("noPhoneNumber");
        AppHarness.digits("600");
        AppHarness.keys(AppHarness.DOWN);
        expect("phoneNumberTooShort");
        AppHarness.digits("777888");
        AppHarness.keys(AppHarness.DOWN);
        AppHarness.keys(AppHarness.DOWN);
        expect("noGeoName");
        MIDlet.geoNameField.title = "Ana";
        AppHarness.keys(AppHarness.DOWN);
        // The name check runs in the background; once its flag is set, Ana is reported as taken.
        AppHarness.waitUntil("usernameChecked", 5000, () -> (Boolean) AppHarness.get(form, "usernameChecked"));
        assertTrue((Boolean) AppHarness.get(form, "usernameUsed"));
        AppHarness.keys(AppHarness.DOWN);
        expect("noEmail");
        MIDlet.emailField.title = "nuevo@example";
        AppHarness.keys(AppHarness.DOWN);
        expect("invalidEmailFormat");
        MIDlet.emailField.title = "nuevo@example.org";
        AppHarness.keys(AppHarness.DOWN);
        assertEquals(AppHarness.SIGN_UP, form.selected);
        // Every field passed on leaving it; clearing the name now shows that Sign up checks them
        // all again.
        MIDlet.geoNameField.title = "";
        AppHarness.press(AppHarness.FIRE);
        expect("dataIncomplete");
        assertTrue(AppHarness.server.mails().isEmpty());
    }

    @Test
    public void e4_signUpShowsTheServersErrorForATakenNameOrPhone() throws Exception {
        assertEquals("Ana", MIDlet.geoNameField.title);
        AppHarness.focus(AppHarness.SIGN_UP);
        AppHarness.press(AppHarness.FIRE);
        expect("error_208");
        MIDlet.geoNameField.title = "Nuevo";
        // 600111222 is Ana's phone in the harness's contacts file, so the new name passes and the
        // phone is refused.
        MIDlet.inputField.title = "600111222";
        AppHarness.focus(AppHarness.SIGN_UP);
        AppHarness.press(AppHarness.FIRE);
        expect("error_209");
        assertTrue(AppHarness.screen() instanceof NewUserPanel);
        assertTrue(AppHarness.server.mails().isEmpty());
    }

    /** Waits for the localized message given on the current screen and closes it with a key. */
    static void expect(String key) throws InterruptedException {
        // The 10 s cover refusals that come back from the server replacement; FIRE then closes the
        // message so the next key reaches the form.
        AppHarness.waitForMessage(LocalizedStrings.getString(key), 10000);
        AppHarness.keys(AppHarness.FIRE);
    }
}
