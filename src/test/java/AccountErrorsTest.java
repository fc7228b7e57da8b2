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
    static final int USER = 1, PIN = 2, LOGIN_BUTTON = 4, FORGOT_BUTTON = 5, NEW_USER_BUTTON = 6;
    static final int EMAIL = 6, SIGN_UP = 7;

    @BeforeClass
    public static void start() throws Exception {
        AppHarness.start();
    }

    @Test
    public void e1_loginRefusesAnEmptyFieldAndAWrongPin() throws Exception {
        AccountTest.focus(LOGIN_BUTTON);
        AccountTest.press(AppHarness.FIRE);
        expect("fillInAllFields");
        AccountTest.focus(USER);
        AppHarness.digits("600111222");
        AccountTest.focus(LOGIN_BUTTON);
        AccountTest.press(AppHarness.FIRE);
        expect("fillInAllFields");
        AccountTest.focus(USER);
        AppHarness.digits("600111222");
        AccountTest.focus(PIN);
        AppHarness.digits("9999");
        AccountTest.focus(LOGIN_BUTTON);
        AccountTest.press(AppHarness.FIRE);
        AppHarness.waitForMessage(LocalizedStrings.getString("downloadError"), 10000);
        assertTrue(AppHarness.screen() instanceof LoginForm);
        assertEquals("", MIDlet.userName2);
        assertEquals("", GeoDownloadPanel.lastQuery);
        AppHarness.keys(AppHarness.FIRE);
    }

    @Test
    public void e2_forgotPinRefusesAnInvalidAndAnUnknownEmail() throws Exception {
        AccountTest.focus(FORGOT_BUTTON);
        AccountTest.press(AppHarness.FIRE);
        MIDlet.pinsA.title = "ana@example";
        AccountTest.press(AppHarness.SOFT1);
        AppHarness.waitForMessage(LocalizedStrings.getString("emailFormatError"), 5000);
        assertEquals(LoginForm.FORGOT_PIN, LoginForm.state);
        AppHarness.keys(AppHarness.FIRE);
        AccountTest.focus(FORGOT_BUTTON);
        AccountTest.press(AppHarness.FIRE);
        MIDlet.pinsA.title = "nobody@example.org";
        AccountTest.press(AppHarness.SOFT1);
        AppHarness.waitForMessage(LocalizedStrings.getString("emailNotFound"), 10000);
        assertEquals(LoginForm.LOCKED, LoginForm.state);
        AppHarness.keys(AppHarness.FIRE);
        assertEquals(LoginForm.LOGIN, LoginForm.state);
        assertTrue(AppHarness.server.mails().isEmpty());
    }

    @Test
    public void e3_signUpChecksEachFieldOnLeavingItAndAllOnSignUp() throws Exception {
        AccountTest.focus(NEW_USER_BUTTON);
        AccountTest.press(AppHarness.FIRE);
        Screen form = (Screen) AppHarness.waitFor(NewUserPanel.class, 5000);
        AppHarness.keys(AppHarness.DOWN);
        expect("noCountryCode");
        AppHarness.digits("99");
        AppHarness.keys(AppHarness.DOWN);
        expect("invalidCountryCode");
        assertEquals("", MIDlet.pinsE.title);
        AppHarness.digits("34");
        AppHarness.keys(AppHarness.DOWN);
        AppHarness.keys(AppHarness.DOWN);
        expect("noPhoneNumber");
        AppHarness.digits("600");
        AppHarness.keys(AppHarness.DOWN);
        expect("phoneNumberTooShort");
        AppHarness.digits("777888");
        AppHarness.keys(AppHarness.DOWN);
        AppHarness.keys(AppHarness.DOWN);
        expect("noGeoName");
        MIDlet.pinsC.title = "Ana";
        AppHarness.keys(AppHarness.DOWN);
        AccountTest.waitUntilTrue(form, "usernameChecked");
        assertTrue((Boolean) AccountTest.field(form, "usernameUsed"));
        AppHarness.keys(AppHarness.DOWN);
        expect("noEmail");
        MIDlet.pinsD.title = "nuevo@example";
        AppHarness.keys(AppHarness.DOWN);
        expect("invalidEmailFormat");
        MIDlet.pinsD.title = "nuevo@example.org";
        AppHarness.keys(AppHarness.DOWN);
        assertEquals(SIGN_UP, form.selected);
        MIDlet.pinsC.title = "";
        AccountTest.press(AppHarness.FIRE);
        expect("dataIncomplete");
        assertTrue(AppHarness.server.mails().isEmpty());
    }

    @Test
    public void e4_signUpShowsTheServersErrorForATakenNameOrPhone() throws Exception {
        assertEquals("Ana", MIDlet.pinsC.title);
        AccountTest.focus(SIGN_UP);
        AccountTest.press(AppHarness.FIRE);
        expect("error_208");
        MIDlet.pinsC.title = "Nuevo";
        MIDlet.pinsA.title = "600111222";
        AccountTest.focus(SIGN_UP);
        AccountTest.press(AppHarness.FIRE);
        expect("error_209");
        assertTrue(AppHarness.screen() instanceof NewUserPanel);
        assertTrue(AppHarness.server.mails().isEmpty());
    }

    /** Waits for the localized message given on the current screen and closes it with a key. */
    static void expect(String key) throws InterruptedException {
        AppHarness.waitForMessage(LocalizedStrings.getString(key), 10000);
        AppHarness.keys(AppHarness.FIRE);
    }
}
