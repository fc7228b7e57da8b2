/**
 * Login screen with four states (LOGIN, FORGOT_PIN, INFO, LOCKED). All four reuse the same seven
 * shared items and show a different subset in each.
 */
public final class LoginForm extends Screen {

    private boolean              sizesPending = true;
    private int                  sharedWidth = 0;

    /**
     * This is static, so the current state is shared by every LoginForm instance. Here only
     * applyState writes it.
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
        // Item slots are fixed: 0 title, 1 user name, 2 PIN, 3 remember toggle, 4 returning user,
        // 5 forgot PIN, 6 new user. onFire and applyState refer to slots 4, 5 and 6 by number.
        super(gameMIDlet, id);
        items2 = new MenuItem2[7];
        itemOptions = new int[7];
        // Every slot starts at option 4. The lines below override slots 3 to 6, and slot 0 keeps
        // 4.
        for (int i = 0; i < items2.length; i++) itemOptions[i] = 4;

        itemOptions[0] = 4;
        itemOptions[6] = 6;
        itemOptions[4] = 6;
        itemOptions[3] = 5;
        itemOptions[5] = 6;

        caption = LocalizedStrings.getString("comOK");
        suffix = LocalizedStrings.getString("comQuit");
        prefix = LocalizedStrings.getString("comOK");
        hint = LocalizedStrings.getString("login");

        enabled = true;
        repaintable = false;
        margin = GameScreen.rowHeight / 2;

        items2[0] = (MenuItem2) MIDlet.listA; // Title
        items2[1] = (MenuItem2) MIDlet.pinsA; // User name
        items2[2] = (MenuItem2) MIDlet.pinsB; // Password
        items2[3] = (MenuItem2) MIDlet.settings2; // Remember PIN code
        items2[6] = (MenuItem2) MIDlet.groupA;
        items2[4] = (MenuItem2) MIDlet.groupB;
        items2[5] = (MenuItem2) MIDlet.groupC;
    }

    /**
     * Hides the items, then shows and relabels the subset for the given state, sets the soft key
     * captions and moves focus.
     */
    private void applyState(int state) {
        LoginForm.state = state;
        MIDlet.listA.depth = 0;
        // Slot 0 is skipped here, so the title keeps its previous visibility until the case below
        // sets it visible again.
        for (int i = 1; i < items2.length; i++) ((MenuItem2) items2[i]).visible = false;

        switch (state) {
        case LOGIN:
            ((MenuItem2) items2[0]).visible = true;
            ((MenuItem2) items2[6]).visible = true;
            ((MenuItem2) items2[1]).visible = true;
            ((MenuItem2) items2[3]).visible = true;
            ((MenuItem2) items2[2]).visible = true;
            ((MenuItem2) items2[4]).visible = true;
            ((MenuItem2) items2[5]).visible = true;

            MIDlet.settings2.text = LocalizedStrings.getString("remember");
            MIDlet.settings2.checked = MIDlet.saveUserStatus;
            MIDlet.listA.title = "<b>" + LocalizedStrings.getString("loginIntro") + "</b>";
            MIDlet.listA.enabled = false;
            MIDlet.groupA.text = LocalizedStrings.getString("newUser");
            MIDlet.groupB.text = LocalizedStrings.getString("returningUser");
            MIDlet.groupC.text = LocalizedStrings.getString("forgotPin");
            ((MenuItem2) MIDlet.groupA).spacing = 8;
            ((MenuItem2) MIDlet.groupB).spacing = 8;
            ((MenuItem2) MIDlet.groupC).spacing = 8;
            ((MenuItem2) MIDlet.groupA).padTop = 2;
            ((TextItem3) MIDlet.groupA).padBottom = 2;
            ((MenuItem2) MIDlet.groupB).padTop = 2;
            ((TextItem3) MIDlet.groupB).padBottom = 2;
            ((MenuItem2) MIDlet.groupC).padTop = 2;
            ((TextItem3) MIDlet.groupC).padBottom = 2;
            ((TextItem3) MIDlet.groupA).topPad = 1;
            ((TextItem3) MIDlet.groupA).bottomPad = 1;
            ((TextItem3) MIDlet.groupB).topPad = 1;
            ((TextItem3) MIDlet.groupC).topPad = 1;
            ((TextItem3) MIDlet.groupC).bottomPad = 1;
            // Called after the three buttons get their labels and padding. Only the first call
            // measures; later calls reuse sharedWidth.
            equalizeWidths();

            MIDlet.pinsA.title = MIDlet.userEmail;
            MIDlet.pinsA.editable = true;
            MIDlet.pinsA.text = LocalizedStrings.getString("username");
            MIDlet.pinsA.mode = 2;
            MIDlet.pinsA.setMaxWidth(GameMidlet.screenWidth);
            ((MenuItem2) MIDlet.pinsA).visible = true;
            ((MenuItem2) MIDlet.pinsA).padTop = 1;
            ((TextItem) MIDlet.pinsA).padBottom = 1;
            // maxSize is 14 here, 4 for the PIN and 40 for the email field in FORGOT_PIN.
            MIDlet.pinsA.maxSize = 14;

            MIDlet.pinsB.title = MIDlet.userPasswordOne;
            MIDlet.pinsB.editable = true;
            MIDlet.pinsB.text = LocalizedStrings.getString("pinCode");
            MIDlet.pinsB.mode = 8;
            MIDlet.pinsB.setMaxWidth(GameMidlet.screenWidth);
            ((MenuItem2) MIDlet.pinsB).visible = true;
            ((MenuItem2) MIDlet.pinsB).padTop = 1;
            ((TextItem) MIDlet.pinsB).padBottom = 1;
            MIDlet.pinsB.maxSize = 4;

            caption = LocalizedStrings.getString("info");
            suffix = LocalizedStrings.getString("comQuit");
            break;

        case FORGOT_PIN:
            MIDlet.listA.title = LocalizedStrings.getString("enterEmail");
            ((MenuItem2) MIDlet.listA).visible = true;

            MIDlet.pinsA.title = "";
            MIDlet.pinsA.editable = true;
            MIDlet.pinsA.text = LocalizedStrings.getString("email");
            MIDlet.pinsA.mode = 1;
            MIDlet.pinsA.setMaxWidth(GameMidlet.screenWidth);
            ((MenuItem2) MIDlet.pinsA).visible = true;
            ((MenuItem2) MIDlet.pinsA).padTop = 1;
            ((TextItem) MIDlet.pinsA).padBottom = 1;
            MIDlet.pinsA.maxSize = 40;

            caption = LocalizedStrings.getString("comSend");
            suffix = LocalizedStrings.getString("comBack");
            break;

        case INFO:
            MIDlet.listA.title = LocalizedStrings.getString("loginInfo");
            ((MenuItem2) MIDlet.listA).visible = true;
            caption = LocalizedStrings.getString("comOK");
            suffix = LocalizedStrings.getString("comBack");
            break;

        case LOCKED:
            MIDlet.listA.title = LocalizedStrings.getString("verifyingEmail");
            ((MenuItem2) MIDlet.listA).visible = true;
            caption = "";
            suffix = LocalizedStrings.getString("comCancel");
            break;

        }

        // This calls the base onShow, not this class's. That one calls applyState(LOGIN) and would
        // recurse.
        super.onActivate();

        // Focus goes to the user name field while entering an email, or when either stored
        // credential is empty. Otherwise it goes to the returning-user button in slot 4.
        if (LoginForm.state == FORGOT_PIN || MIDlet.userPasswordOne.equals("") || MIDlet.userName2.equals("")) selectItem(1); else selectItem(4);
        scrollY = 0;
    }

    /**
     * Outcome of a password reset request. Success returns to the login fields and failure sets
     * LOCKED; both show a message.
     */
    public final void onEmailResult(boolean result) {
        if (result) {
            applyState(LOGIN);
            showMessage(LocalizedStrings.getString("emailHasBeenSent"), LocalizedStrings.getString("comOK"), "", MIDlet.borderWidth);
        } else {
            applyState(LOCKED);
            showMessage(LocalizedStrings.getString("emailNotFound"), LocalizedStrings.getString("comOK"), "", MIDlet.borderWidth);
        }
    }

    /**
     * Gives the buttons in slots 4 to 6 a common width. The first call picks groupC when A and B
     * tie as smallest, groupB when only A is smallest, and groupA otherwise. The picked button
     * gets its own available height plus two rows, and the other two get that height. Example with
     * rowHeight 10 and A=40, B=50, C=60: B becomes 70, and A and C become 50.
     */
    private void equalizeWidths() { // kohteiden koot säädetään kuntoon, jos niitä ei ole jo säädetty
        if (sizesPending) {
            if (MIDlet.groupA.getWidth() <= MIDlet.groupB.getWidth() &&
                MIDlet.groupA.getWidth() <= MIDlet.groupC.getWidth()) {

                if (MIDlet.groupB.getWidth() <= MIDlet.groupA.getWidth() &&
                    MIDlet.groupB.getWidth() <= MIDlet.groupC.getWidth()) {

                    MIDlet.groupC.width = MIDlet.groupC.getWidth() + (2 * GameScreen.rowHeight);
                    MIDlet.groupB.width = MIDlet.groupC.getWidth();
                    MIDlet.groupA.width = MIDlet.groupC.getWidth();
                } else {
                    MIDlet.groupB.width = MIDlet.groupB.getWidth() + (2 * GameScreen.rowHeight);
                    MIDlet.groupA.width = MIDlet.groupB.getWidth();
                    MIDlet.groupC.width = MIDlet.groupB.getWidth();
                }
            } else {
                MIDlet.groupA.width = MIDlet.groupA.getWidth() + (2 * GameScreen.rowHeight);
                MIDlet.groupB.width = MIDlet.groupA.getWidth();
                MIDlet.groupC.width = MIDlet.groupA.getWidth();
            }
            // This is read after the widths above are assigned. Every later call applies this
            // cached value to all three buttons.
            sharedWidth = MIDlet.groupA.getWidth();
            sizesPending = false;
        } else {
            MIDlet.groupB.width = sharedWidth;
            MIDlet.groupA.width = sharedWidth;
            MIDlet.groupC.width = sharedWidth;
        }
    }

    /**
     * Every show resets to LOGIN, and a pending download error is reported on top of it.
     */
    public final void onActivate() {
        applyState(LOGIN);
        if (MIDlet.networkClient.hasReceiveError) showMessage(LocalizedStrings.getString("downloadError"), LocalizedStrings.getString("comOK"), "", MIDlet.borderWidth);
    }

    public final void onAction(int type, int key) {
        switch (key) {
        case -7: // oikea valintanäppäin
            // The right soft key backs out one level. INFO and FORGOT_PIN return to LOGIN, LOCKED
            // returns to FORGOT_PIN, and LOGIN leaves the screen.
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

        case -6: // vasen valintanäppäin
            if (LoginForm.state == INFO) {
                applyState(LOGIN);
            } else {
                if (LoginForm.state == FORGOT_PIN) { // kutsutaan verkkorutiinia
                    // A request is sent only for an address Validator accepts. The screen then
                    // stays LOCKED until onEmailResult or the right soft key changes the state.
                    if (Validator.isValidEmail(MIDlet.pinsA.getTitle())) {
                        MIDlet.networkClient.sendRetrieveLogin(MIDlet.pinsA.getTitle());
                        applyState(LOCKED);
                    } else {
                        showMessage(LocalizedStrings.getString("emailFormatError"), LocalizedStrings.getString("comOK"), "", MIDlet.borderWidth);
                    }
                } else if (LoginForm.state == LOGIN) {
                    // Reached in LOGIN. It copies the typed fields into userEmail and
                    // userPassword and switches to INFO.
                    MIDlet.userEmail = MIDlet.pinsA.title;
                    MIDlet.userPasswordOne = MIDlet.pinsB.title;
                    applyState(INFO);
                }
            }
            break;

        default:
            // selected is -1 when no item has focus, and keys are then dropped.
            if (selected > -1) items2[selected].handleKey(type, key); // liikutustapahtumat kerrotaan valitulle kohteelle
            break;
        }
    }

    // Signup form event handlers ----------------------------------------------

    public final void onFire() {
        // Slot 4 logs in, slot 5 opens FORGOT_PIN and slot 6 opens the signup screen. Other slots
        // do nothing.
        int itemId = selected;
        if (itemId == 4) {
            // Both the user name and PIN fields must be non-empty before a login request goes out.
            if (items2[1].title.equals("") || items2[2].title.equals("")) showMessage(LocalizedStrings.getString("fillInAllFields"), LocalizedStrings.getString("comOK"), "", MIDlet.borderWidth);
            else { // yhdistetään palvelimeen
                MIDlet.userEmail = items2[1].title;
                MIDlet.userPasswordOne = items2[2].title;
                // The toggle is copied on every attempt, so clearing it also clears the stored
                // flag.
                if (MIDlet.settings2.checked) MIDlet.saveUserStatus = true;
                else MIDlet.saveUserStatus = false;
                MIDlet.networkClient.sendLogin(MIDlet.userEmail, MIDlet.userPasswordOne);
            }
        } else if (itemId == 5) applyState(FORGOT_PIN);
        else if (itemId == 6) {
            MIDlet.gameCanvas.startScreen(MIDlet.signupScreen, true);
        }
    }

    public final void onExit(int direction, int anchor) {
        // A connection left dirty is closed on leaving the screen.
        if (MIDlet.networkClient.hasReceiveError) MIDlet.networkClient.clearPendingError();
        if (selected > -1) selectItem(selected);
        keepScroll = false;
    }

}
