/*
 * Signup form that collects a country code, phone number, geoName (checked with the server as a
 * username) and email, then submits them with networkClient.sendSignup. onAction copies the field
 * titles into the panel's own strings before it validates, and onActivate through showSignupForm
 * writes those strings back into the shared MIDlet field objects, so values survive a dialog or
 * redraw. Server replies come back through handleServerResponse, where tag 72 sets the username
 * flags, and handleSignupResult, which opens the login screen on success and redraws the form
 * otherwise. onFieldChanged drops the username check when the geoName text changes.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Signup form. Its items are: 0 info text, 1 country code, 2 phone, 3 label, 4 geoName, 5 label, 6
 * email, 7 signup button. selected values below refer to these positions.
 */
public final class NewUserPanel extends Screen {

  /**
   * 0 shows the form, 3 shows the verifyingData status; any other value leaves the items as they
   * were before onActivate.
   */
  private int mode = 0;

  /**
   * Becomes true when Validator accepts the email on a DOWN press at item 6 and skips that check
   * afterwards; no line in this class sets it back to false.
   */
  private boolean emailVerified = false;
  /**
   * True after any tag-72 reply, even one reporting the name as used; sendSignup is called only
   * when it is set.
   */
  private boolean usernameChecked = false;
  /**
   * Name last sent for a username check; an unchanged name is not sent again and keeps its check
   * in onFieldChanged.
   */
  private String lastGeoName = "";
  /**
   * These four strings are what showSignupForm writes back into the field titles, so they hold the
   * values across redraws.
   */
  private String userTel = "";
  private String geoName = "";

  private String countryCode = "";
  private String email = "";
  private boolean usernameUsed = false;

  /**
   * items2 is set only by the two-argument constructor.
   */
  public NewUserPanel() {
  }

  public final void setMode(int m) {
    mode = m;
    // Re-running onActivate redraws the items at once for the new mode.
    onActivate();
  }

  public NewUserPanel(GameMidlet midlet, int id) {
    super(midlet, id);

    items2 = new MenuItem2[8];
    itemOptions = new int[items2.length];

    for (int i = 0; i < itemOptions.length; i++) {
      itemOptions[i] = 4;
    }

    // The signup button at index 7 is the only item with option 6; all others keep 4.
    itemOptions[7] = 6;
    itemOptions[1] = 4;

    // The same MIDlet field objects back ComposePanel's items, so showSignupForm sets their mode,
    // label and size limits again each time.
    items2[0] = MIDlet.textPanel;
    items2[1] = MIDlet.countryCodeField;
    items2[2] = MIDlet.inputField;
    items2[3] = MIDlet.geoNameIntro;
    items2[4] = MIDlet.geoNameField;
    items2[5] = MIDlet.emailIntro;
    items2[6] = MIDlet.emailField;
    items2[7] = MIDlet.signupButton;

    headerTitle = "New User signup";
    leftKeyLabel = "";
    rightKeyLabel = LocalizedStrings.getString("comBack");

    // Overrides the header set above; the localized login title is the one shown.
    headerTitle = LocalizedStrings.getString("login");

    showHeader = true;

    scrollable = false;
  }

  public final void onActivate() {
    super.onActivate();

    rightKeyLabel = LocalizedStrings.getString("comBack");

    // Resets scrolling, and refresh() at the end redraws after the items have been changed.
    scrollY = 0;

    if (mode == 0) {
      showSignupForm();
    } else if (mode == 3) {
      showStatus(LocalizedStrings.getString("verifyingData"));
    }

    refresh();
  }

  private void showStatus(String label) {
    items2[0].enabled = false;
    items2[0].visible = true;
    // The three line breaks push the label down inside the text panel; every other item is hidden.
    MIDlet.textPanel.title = "<br><br><br>" + label;
    items2[1].visible = false;
    items2[2].visible = false;
    items2[3].visible = false;
    items2[4].visible = false;
    items2[5].visible = false;
    items2[6].visible = false;
    items2[7].visible = false;
  }

  private void showSignupForm() {
    // signup
    items2[0].enabled = false;
    items2[0].visible = true;

    MIDlet.textPanel.title = LocalizedStrings.getString("newSignupTel");

    MIDlet.inputField.title = userTel;
    MIDlet.inputField.editable = false;
    MIDlet.inputField.text = LocalizedStrings.getString("username");
    MIDlet.inputField.mode = 2;
    MIDlet.inputField.setMaxWidth(GameMidlet.screenWidth);
    MIDlet.inputField.visible = true;

    MIDlet.inputField.padTop = 1;
    MIDlet.inputField.padBottom = 1;
    // Size limits: phone 12, geoName 24, email 40, country code 4 characters.
    MIDlet.inputField.maxSize = 12;

    MIDlet.geoNameIntro.title = LocalizedStrings.getString("newsignupName");
    MIDlet.geoNameIntro.enabled = false;

    MIDlet.geoNameField.title = geoName;
    MIDlet.geoNameField.editable = false;
    MIDlet.geoNameField.text = LocalizedStrings.getString("geoName");
    MIDlet.geoNameField.mode = 1;
    MIDlet.geoNameField.setMaxWidth(GameMidlet.screenWidth);
    MIDlet.geoNameField.visible = true;
    MIDlet.geoNameField.padTop = 1;
    MIDlet.geoNameField.padBottom = 1;
    MIDlet.geoNameField.maxSize = 24;

    MIDlet.emailIntro.title = LocalizedStrings.getString("newSignupEmail");
    MIDlet.emailIntro.enabled = false;
    MIDlet.emailIntro.visible = true;

    MIDlet.emailField.title = email;
    MIDlet.emailField.editable = false;
    MIDlet.emailField.text = LocalizedStrings.getString("email");
    MIDlet.emailField.mode = 1;
    MIDlet.emailField.setMaxWidth(GameMidlet.screenWidth);
    MIDlet.emailField.visible = true;
    MIDlet.emailField.padTop = 1;
    MIDlet.emailField.padBottom = 1;
    MIDlet.emailField.maxSize = 40;

    MIDlet.countryCodeField.title = countryCode;
    MIDlet.countryCodeField.editable = false;
    MIDlet.countryCodeField.text = LocalizedStrings.getString("countryCode");
    MIDlet.countryCodeField.mode = 2;
    MIDlet.countryCodeField.setMaxWidth(GameMidlet.screenWidth);
    MIDlet.countryCodeField.visible = true;

    MIDlet.countryCodeField.padTop = 1;
    MIDlet.countryCodeField.padBottom = 1;
    MIDlet.countryCodeField.maxSize = 4;

    MIDlet.signupButton.visible = true;
    MIDlet.signupButton.text = LocalizedStrings.getString("signup");
    MIDlet.signupButton.spacing = 8;
    MIDlet.signupButton.padTop = 2;
    MIDlet.signupButton.padBottom = 2;
    MIDlet.signupButton.marginTop = 10;

    // focus the first field that still needs input
    if (countryCode.equals("")) {
      selectItem(1);
    } else if (userTel.equals("")) {
      selectItem(2);
    } else {
      // Example: countryCode "44" and a phone shorter than pinMargin refocus the phone. A full
      // phone with empty geoName focuses item 4 until a reply says the name is free, then item 6.
      if (userTel.length() < MIDlet.pinMargin) {
        selectItem(2);
      } else {
        if (geoName.equals("")) {
          if (usernameUsed || !usernameChecked) {
            selectItem(4);
          } else {
            selectItem(6);
          }
        } else {
          selectItem(6);
        }
      }
    }

  }

  /**
   * Code 0 means success: the form resets to mode 0 and the login screen opens with the phone
   * prefilled. A positive code listed in knownErrorCodes shows the localized "error_<code>" text.
   * Any other failure redisplays the form without a dialog.
   */
  public final void handleSignupResult(int code) {

    boolean supported = false;
    if (code == 0) {
      mode = 0;

      MIDlet.log("    user tel: " + userTel);
      // Leaves the phone in the shared inputField before the login screen is started.
      MIDlet.inputField.title = userTel;
      // The login screen refills the phone field from userPhone when it is shown.
      MIDlet.userPhone = userTel;
      MIDlet.gameCanvas.startScreen(MIDlet.loginScreen, false);
      // The dialog goes to GameScreen.currentScreen, which is now the login screen, not this
      // panel.
      GameScreen.currentScreen.showMessage("Signup completed successfully. check your email account for your PIN", LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
      return;
    }

    // Zero and negative codes never match, so for example -1 shows no dialog.
    if (code > 0) {
      for (int i = 0; i < MIDlet.knownErrorCodes.length; i++) {
        if (code == MIDlet.knownErrorCodes[i]) {
          supported = true;
          break;
        }
      }
    }

    if (supported) {
      if (supported) {
        showMessage(LocalizedStrings.getString("error_" + code), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
      } else {
        showMessage("Unknown error: " + code, LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
      }
    }


    // Every failure, with or without a dialog, rebuilds the form from the saved strings, so the
    // entered values come back.
    mode = 0;
    onActivate();

  }

  public final void handleServerResponse(int tagId, boolean value) {

    // Only tag 72 changes the username flags; tags other than 71, 72 and 73 are ignored.
    switch (tagId) {
      case 71:
        if (!value) {
          return;
        }
        break;

      case 72:
        MIDlet.log("Is username used? " + value);
        usernameChecked = true;
        if (value) {
          // The only place usernameUsed becomes true; onFieldChanged clears it when item 4 is
          // edited.
          usernameUsed = true;
          return;
        }
        break;

      case 73:
        if (!value) {
          emailVerified = !value;
        }
        break;
    }

  }

  public final void onAction(int keyCode, int action) {

    // Action 6 validates the focused field before passing the key to it. All four values are
    // saved first, so a later onActivate() shows them again.
    if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {

      countryCode = items2[1].title;
      userTel = items2[2].title;
      geoName = items2[4].title;
      email = items2[6].title;

      if (selected == 1) {
        if (items2[1].title.length() > 0) {
          if (!isValidCountryCode(items2[1].title)) {
            showMessage(LocalizedStrings.getString("invalidCountryCode"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
            // Clearing the saved code makes showSignupForm focus the country code field again on
            // the next redraw.
            countryCode = "";
          }
        } else {
          showMessage(LocalizedStrings.getString("noCountryCode"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
        }
      } else if (selected == 2) {
        if (items2[2].title.length() == 0) {
          countryCode = items2[1].title;
          showMessage(LocalizedStrings.getString("noPhoneNumber"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
        } else {
          if (items2[2].title.length() < MIDlet.pinMargin) {
            countryCode = items2[1].title;
            userTel = items2[2].title;
            showMessage(LocalizedStrings.getString("phoneNumberTooShort"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
          }
        }
      } else if (selected == 4) {
        // check if username is already used.
        String username = items2[4].title;
        // Example: typing "anna" and pressing DOWN sends one URL-encoded tag-72 request; pressing
        // DOWN again sends none, because lastGeoName already equals "anna".
        if (username.length() == 0) {
          countryCode = items2[1].title;
          userTel = items2[2].title;
          showMessage(LocalizedStrings.getString("noGeoName"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
        } else if (!username.equals("") && !username.equals(lastGeoName) && usernameChecked == false) {
          lastGeoName = username;
          MIDlet.networkClient.sendRequest(UrlEncoder.encode(lastGeoName), 72);
        }
      } else if (selected == 6) {
        if (emailVerified == false) {
          email = items2[6].title;
          MIDlet.log("verify email: " + email);
          emailVerified = Validator.isValidEmail(email);
          // An empty email gets noEmail, a malformed one invalidEmailFormat; Validator has already
          // stored its result in emailVerified.
          if (email.length() == 0) {
            showMessage(LocalizedStrings.getString("noEmail"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
          } else if (emailVerified == false) {
            countryCode = items2[1].title;
            userTel = items2[2].title;
            geoName = items2[4].title;
            showMessage(LocalizedStrings.getString("invalidEmailFormat"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
          }
        } else {
          MIDlet.log("Email has been verified.");
        }
      }

      // The key reaches the focused item after the checks, so focus can move even while a dialog
      // is shown.
      if (selected > -1) {
        items2[selected].handleKey(keyCode, action);
      }
    } else if (action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
      if (selected == 7) {

        // Country code, email, geoName and phone are checked in that order, each with the same
        // dataIncomplete message.
        if (items2[1].title.equals("")) {
          showMessage(LocalizedStrings.getString("dataIncomplete"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
        } else if (items2[6].title.equals("")) {
          showMessage(LocalizedStrings.getString("dataIncomplete"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
        } else if (items2[4].title.equals("")) {
          showMessage(LocalizedStrings.getString("dataIncomplete"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
        } else if (items2[2].title.equals("")) {
          showMessage(LocalizedStrings.getString("dataIncomplete"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
        } else {
          if (Validator.isValidEmail(items2[6].title)) {
            // strip up to two leading zeros from the country code
            String countryCode = items2[1].title;
            // Example: "0044" becomes "44", but "00044" becomes "044" because only two zeros are
            // removed.
            if (countryCode.startsWith("0")) {
              countryCode = countryCode.substring(1);
            }
            if (countryCode.startsWith("0")) {
              countryCode = countryCode.substring(1);
            }
            // The local variable shadows the field; the stripped value is stored and also sent.
            this.countryCode = countryCode;

            if (usernameChecked) {
              MIDlet.networkClient.sendSignup(countryCode, items2[2].title, items2[4].title, items2[6].title);
            } else {
              // This path saves the country code as typed, without the zeros stripped.
              this.countryCode = items2[1].title;
              userTel = items2[2].title;
              geoName = items2[4].title;
              email = items2[6].title;
              showMessage(LocalizedStrings.getString("error_208"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
            }


          } else {
            showMessage(LocalizedStrings.getString("dataIncomplete"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
          }
        }
      }
    } else {
      // Key code -7 goes to display.dispatchHandler() instead of to the focused item.
      if (keyCode == -7) {
        display.dispatchHandler();
      } else if (selected > -1) {
        items2[selected].handleKey(keyCode, action);
      }
    }
  }

  public final void onFieldChanged() {
    // Any edit of item 4 clears usernameUsed, but usernameChecked is dropped only when the text
    // differs from lastGeoName; retyping the checked name keeps the earlier check.
    if (selected == 4) {
      usernameUsed = false;
      String username = items2[4].title;
      if (!username.equals(lastGeoName)) {
        usernameChecked = false;
      }
    }

  }

  /**
   * Parses the text and searches CountryCodes.callingCodes linearly. Empty or non-numeric text
   * fails to parse and returns false; "0" or "000" parse to 0 and are rejected; "044" parses to 44
   * and is accepted only if 44 is in the table.
   */
  private static boolean isValidCountryCode(String cc) {
    MIDlet.log("NewUserPanel.isValidCountrycode: " + cc);

    int code = 0;
    try {
      code = Integer.parseInt(cc);
    } catch (Exception e) {
      return false;
    }

    if (code == 0) {
      return false;
    }


    for (int i = 0; i < CountryCodes.callingCodes.length; i++) {
      if (code == CountryCodes.callingCodes[i]) {
        MIDlet.log("VALID");
        return true;
      }
    }
    MIDlet.log("ERROR NOT VALID");
    return false;
  }
}
