/**
 * Drives a four-state login screen built from seven widgets held on MIDlet, where the static state
 * picks which widgets show and what the two soft keys say. applyState is where the layout is
 * rebuilt, and key actions, button fires, the email lookup result and activation all change state
 * through it. Firing the login button sends the credentials, and the forgot-PIN button leads to an
 * email form whose send moves to LOCKED until onEmailResult arrives. The signup button starts
 * another screen. A receive error on networkClient is reported on activation and cleared on exit.
 */
public final class LoginForm extends Screen {

    /**
     * True until equalizeWidths has measured the buttons once; after that the saved sharedWidth is
     * reapplied instead of measuring again.
     */
    private boolean              sizesPending = true;
    private int                  sharedWidth = 0;

    /**
     * Static, so the current state is shared by every LoginForm and can be read without an
     * instance; applyState writes it before anything else.
     */
    public static int            state = 0;
    public static final int      LOGIN = 0;
    public static final int      FORGOT_PIN = 2;
    public static final int      INFO = 3;
    public static final int      LOCKED = 4;

    //--------------------------------------------------------------------------
    // Construction
    //--------------------------------------------------------------------------

    public LoginForm(GameMidlet gameMIDlet, int id) {
        super(gameMIDlet, id);
        // Seven slots, indexed as in the assignments below; applyState and onFire rely on slot 4
        // being loginButton, slot 5 forgotPinButton and slot 6 signupButton.
        items2 = new MenuItem2[7];
        itemOptions = new int[7];
        for (int i = 0; i < items2.length; i++) itemOptions[i] = 4;

        itemOptions[0] = 4;
        itemOptions[6] = 6;
        itemOptions[4] = 6;
        itemOptions[3] = 5;
        itemOptions[5] = 6;

        leftKeyLabel = LocalizedStrings.getString("comOK");
        rightKeyLabel = LocalizedStrings.getString("comQuit");
        dialogLeftKeyLabel = LocalizedStrings.getString("comOK");
        headerTitle = LocalizedStrings.getString("login");

        showHeader = true;
        showTitleBar = false;
        margin = GameScreen.rowHeight / 2;

        // These are references to widgets held on MIDlet, so everything applyState sets lands on
        // the same objects that MIDlet holds.
        items2[0] = MIDlet.textPanel; // Title
        items2[1] = MIDlet.inputField; // User name
        items2[2] = MIDlet.pinField; // Password
        items2[3] = MIDlet.rememberPinToggle; // Remember PIN code
        items2[6] = MIDlet.signupButton;
        items2[4] = MIDlet.loginButton;
        items2[5] = MIDlet.forgotPinButton;
    }

    /**
     * Rebuilds the screen for one state. It hides slots 1 to 6, shows and configures the widgets
     * that state needs, sets both soft-key labels, runs the base activation and then picks the
     * starting selection. An unknown state value leaves those slots hidden and the previous key
     * labels in place.
     */
    private void applyState(int state) {
        LoginForm.state = state;
        MIDlet.textPanel.depth = 0;
        // Slot 0, the text panel, is left out of this loop; each of the four cases sets its
        // visibility itself.
        for (int i = 1; i < items2.length; i++) items2[i].visible = false;

        switch (state) {
        case LOGIN:
            items2[0].visible = true;
            items2[6].visible = true;
            items2[1].visible = true;
            items2[3].visible = true;
            items2[2].visible = true;
            items2[4].visible = true;
            items2[5].visible = true;

            MIDlet.rememberPinToggle.text = LocalizedStrings.getString("remember");
            MIDlet.rememberPinToggle.checked = MIDlet.saveUserStatus;
            MIDlet.textPanel.title = "<b>" + LocalizedStrings.getString("loginIntro") + "</b>";
            // No other case sets enabled back, so the text panel stays disabled in the later
            // states too.
            MIDlet.textPanel.enabled = false;
            MIDlet.signupButton.text = LocalizedStrings.getString("newUser");
            MIDlet.loginButton.text = LocalizedStrings.getString("returningUser");
            MIDlet.forgotPinButton.text = LocalizedStrings.getString("forgotPin");
            MIDlet.signupButton.spacing = 8;
            MIDlet.loginButton.spacing = 8;
            MIDlet.forgotPinButton.spacing = 8;
            MIDlet.signupButton.padTop = 2;
            MIDlet.signupButton.padBottom = 2;
            MIDlet.loginButton.padTop = 2;
            MIDlet.loginButton.padBottom = 2;
            MIDlet.forgotPinButton.padTop = 2;
            MIDlet.forgotPinButton.padBottom = 2;
            MIDlet.signupButton.topPad = 1;
            MIDlet.signupButton.bottomPad = 1;
            MIDlet.loginButton.topPad = 1;
            MIDlet.forgotPinButton.topPad = 1;
            MIDlet.forgotPinButton.bottomPad = 1;
            // Runs after the texts and paddings above are set, because the first call measures the
            // buttons through getWidth.
            equalizeWidths();

            // The user name field gets the stored userPhone as its typed value (title) and the
            // localized label as its text; onFire reads title back.
            MIDlet.inputField.title = MIDlet.userPhone;
            MIDlet.inputField.editable = true;
            MIDlet.inputField.text = LocalizedStrings.getString("username");
            MIDlet.inputField.mode = 2;
            MIDlet.inputField.setMaxWidth(GameMidlet.screenWidth);
            MIDlet.inputField.visible = true;
            MIDlet.inputField.padTop = 1;
            MIDlet.inputField.padBottom = 1;
            MIDlet.inputField.maxSize = 14;

            MIDlet.pinField.title = MIDlet.userPin;
            MIDlet.pinField.editable = true;
            MIDlet.pinField.text = LocalizedStrings.getString("pinCode");
            MIDlet.pinField.mode = 8;
            MIDlet.pinField.setMaxWidth(GameMidlet.screenWidth);
            MIDlet.pinField.visible = true;
            MIDlet.pinField.padTop = 1;
            MIDlet.pinField.padBottom = 1;
            MIDlet.pinField.maxSize = 4;

            leftKeyLabel = LocalizedStrings.getString("info");
            rightKeyLabel = LocalizedStrings.getString("comQuit");
            break;

        case FORGOT_PIN:
            MIDlet.textPanel.title = LocalizedStrings.getString("enterEmail");
            MIDlet.textPanel.visible = true;

            // The same inputField is reused for the email, so clearing title drops the value typed
            // in LOGIN; LOGIN refills it from userPhone on return.
            MIDlet.inputField.title = "";
            MIDlet.inputField.editable = true;
            MIDlet.inputField.text = LocalizedStrings.getString("email");
            MIDlet.inputField.mode = 1;
            MIDlet.inputField.setMaxWidth(GameMidlet.screenWidth);
            MIDlet.inputField.visible = true;
            MIDlet.inputField.padTop = 1;
            MIDlet.inputField.padBottom = 1;
            MIDlet.inputField.maxSize = 40;

            leftKeyLabel = LocalizedStrings.getString("comSend");
            rightKeyLabel = LocalizedStrings.getString("comBack");
            break;

        case INFO:
            MIDlet.textPanel.title = LocalizedStrings.getString("loginInfo");
            MIDlet.textPanel.visible = true;
            leftKeyLabel = LocalizedStrings.getString("comOK");
            rightKeyLabel = LocalizedStrings.getString("comBack");
            break;

        case LOCKED:
            MIDlet.textPanel.title = LocalizedStrings.getString("verifyingEmail");
            MIDlet.textPanel.visible = true;
            // LOCKED offers no left action, and onAction does nothing for -6 in this state.
            leftKeyLabel = "";
            rightKeyLabel = LocalizedStrings.getString("comCancel");
            break;

        }

        // This calls the base onActivate, not this class's. That one calls applyState(LOGIN) and would
        // recurse.
        super.onActivate();

        // Example: a returning user with a stored PIN and nickname in LOGIN starts on the login
        // button (slot 4); in FORGOT_PIN, or with either value empty, the username field (slot 1)
        // is selected.
        if (LoginForm.state == FORGOT_PIN || MIDlet.userPin.equals("") || MIDlet.nickName.equals("")) selectItem(1); else selectItem(4);
        scrollY = 0;
    }

    /**
     * Receives the outcome of the retrieval request. Success returns to LOGIN and reports that the
     * email was sent; failure sets LOCKED, from which the right key leads back to FORGOT_PIN, and
     * reports that the address was not found.
     */
    public final void onEmailResult(boolean result) {
        if (result) {
            applyState(LOGIN);
            showMessage(LocalizedStrings.getString("emailHasBeenSent"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
        } else {
            applyState(LOCKED);
            showMessage(LocalizedStrings.getString("emailNotFound"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
        }
    }

    /**
     * Gives the buttons in slots 4 to 6 a common width. The first call picks forgotPinButton (C)
     * when signupButton (A) and loginButton (B) tie as smallest, loginButton when only A is
     * smallest, and signupButton otherwise. The picked button
     * gets its own available height plus two rows, and the other two get that height. Example with
     * rowHeight 10 and A=40, B=50, C=60: B becomes 70, and A and C become 50.
     */
    private void equalizeWidths() { // kohteiden koot säädetään kuntoon, jos niitä ei ole jo säädetty
        if (sizesPending) {
            if (MIDlet.signupButton.getWidth() <= MIDlet.loginButton.getWidth() &&
                MIDlet.signupButton.getWidth() <= MIDlet.forgotPinButton.getWidth()) {

                if (MIDlet.loginButton.getWidth() <= MIDlet.signupButton.getWidth() &&
                    MIDlet.loginButton.getWidth() <= MIDlet.forgotPinButton.getWidth()) {

                    MIDlet.forgotPinButton.width = MIDlet.forgotPinButton.getWidth() + (2 * GameScreen.rowHeight);
                    MIDlet.loginButton.width = MIDlet.forgotPinButton.getWidth();
                    MIDlet.signupButton.width = MIDlet.forgotPinButton.getWidth();
                } else {
                    MIDlet.loginButton.width = MIDlet.loginButton.getWidth() + (2 * GameScreen.rowHeight);
                    MIDlet.signupButton.width = MIDlet.loginButton.getWidth();
                    MIDlet.forgotPinButton.width = MIDlet.loginButton.getWidth();
                }
            } else {
                MIDlet.signupButton.width = MIDlet.signupButton.getWidth() + (2 * GameScreen.rowHeight);
                MIDlet.loginButton.width = MIDlet.signupButton.getWidth();
                MIDlet.forgotPinButton.width = MIDlet.signupButton.getWidth();
            }
            // The common width is read back from signupButton after all three assignments and kept
            // for the later calls.
            sharedWidth = MIDlet.signupButton.getWidth();
            sizesPending = false;
        } else {
            // Later calls reapply the saved width without measuring, so the buttons keep the size
            // chosen the first time.
            MIDlet.loginButton.width = sharedWidth;
            MIDlet.signupButton.width = sharedWidth;
            MIDlet.forgotPinButton.width = sharedWidth;
        }
    }

    /**
     * Every activation starts from LOGIN, whatever state the form was left in, and then shows any
     * pending receive error over it.
     */
    public final void onActivate() {
        applyState(LOGIN);
        if (MIDlet.networkClient.hasReceiveError) showMessage(LocalizedStrings.getString("downloadError"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
    }

    public final void onAction(int keyCode, int action) {
        switch (action) {
        // Action -7 backs out one step: INFO and FORGOT_PIN go to LOGIN, and LOCKED goes to
        // FORGOT_PIN. In LOGIN it hands control to display.dispatchHandler.
        case -7: // oikea valintanäppäin
            if (LoginForm.state == INFO) {
                applyState(LOGIN);
            } else {
                if (LoginForm.state == FORGOT_PIN) {
                    applyState(LOGIN);
                } else if (LoginForm.state == LOCKED) { // peruuta salasanan pyytäminen
                    applyState(FORGOT_PIN);
                } else display.dispatchHandler();
            }
            break;

        // Action -6: in INFO it returns to LOGIN. In FORGOT_PIN it sends a retrieval for a valid
        // email and waits in LOCKED, while an invalid address only shows a message and leaves the
        // state unchanged.
        case -6: // vasen valintanäppäin
            if (LoginForm.state == INFO) {
                applyState(LOGIN);
            } else {
                if (LoginForm.state == FORGOT_PIN) { // kutsutaan verkkorutiinia
                    if (Validator.isValidEmail(MIDlet.inputField.getTitle())) {
                        // The address checked and sent is the field's title, the typed value, not
                        // its text label.
                        MIDlet.networkClient.sendRetrieveLogin(MIDlet.inputField.getTitle());
                        applyState(LOCKED);
                    } else {
                        showMessage(LocalizedStrings.getString("emailFormatError"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
                    }
                } else if (LoginForm.state == LOGIN) {
                    // Reached in LOGIN. It copies the typed fields into userPhone and
                    // userPassword and switches to INFO.
                    MIDlet.userPhone = MIDlet.inputField.title;
                    MIDlet.userPin = MIDlet.pinField.title;
                    applyState(INFO);
                }
            }
            break;

        default:
            // Any other action goes to the selected item; selected is -1 when nothing is selected,
            // and the key is then dropped.
            if (selected > -1) items2[selected].handleKey(keyCode, action); // liikutustapahtumat kerrotaan valitulle kohteelle
            break;
        }
    }

    // Signup form event handlers ----------------------------------------------

    public final void onFire() {
        // Fire acts on the selected slot index; slots 0 to 3 have no action here.
        int itemId = selected;
        if (itemId == 4) {
            // Both the user name and the PIN must be non-empty; otherwise only a message is shown,
            // and nothing is stored or sent.
            if (items2[1].title.equals("") || items2[2].title.equals("")) showMessage(LocalizedStrings.getString("fillInAllFields"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
            else { // yhdistetään palvelimeen
                MIDlet.userPhone = items2[1].title;
                MIDlet.userPin = items2[2].title;
                // The toggle decides saveUserStatus, which LOGIN shows again as the toggle's
                // checked state on the next rebuild.
                if (MIDlet.rememberPinToggle.checked) MIDlet.saveUserStatus = true;
                else MIDlet.saveUserStatus = false;
                MIDlet.networkClient.sendLogin(MIDlet.userPhone, MIDlet.userPin);
            }
        } else if (itemId == 5) applyState(FORGOT_PIN);
        else if (itemId == 6) {
            MIDlet.gameCanvas.startScreen(MIDlet.signupScreen, true);
        }
    }

    public final void onExit(int direction, int anchor) {
        // Clearing the error here keeps onActivate from reporting the same error again on the next
        // visit.
        if (MIDlet.networkClient.hasReceiveError) MIDlet.networkClient.clearPendingError();
        if (selected > -1) selectItem(selected);
        keepScroll = false;
    }

}
