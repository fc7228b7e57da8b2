/**
 * Signup form. Its items are: 0 info text, 1 country code, 2 phone, 3 label, 4 geoName, 5 label, 6
 * email, 7 signup button. focusIndex values below refer to these positions.
 */
public final class NewUserPanel extends Screen {

  /**
   * Mode 0 shows the form and 3 shows a verifying status. Any other value shows neither and only
   * refreshes.
   */
  private int mode = 0;

  private boolean emailVerified = false;
  private boolean usernameChecked = false;
  private String lastGeoName = "";
  private String userTel = "";
  private String geoName = "";

  private String countryCode = "";
  private String email = "";
  private boolean usernameUsed = false;

  /**
   * items is set only by the two-argument constructor.
   */
  public NewUserPanel() {
  }

  public final void setMode(int m) {
    mode = m;
    start();
  }

  public NewUserPanel(GameMidlet GameMidlet, int width) {
    super(GameMidlet, width);

    items = new MenuItem2[8];
    spacings = new int[items.length];

    for (int i = 0; i < spacings.length; i++) {
      spacings[i] = 4;
    }

    spacings[7] = 6;
    spacings[1] = 4;

    items[0] = MIDlet.listA;
    items[1] = MIDlet.parabolLightIcon;
    items[2] = MIDlet.pinsA;
    items[3] = MIDlet.listB;
    items[4] = MIDlet.pinsC;
    items[5] = MIDlet.listC;
    items[6] = MIDlet.pinsD;
    items[7] = MIDlet.groupA;

    title = "New User signup";
    leftLabel = "";
    rightLabel = LocalizedStrings.getString("comBack");

    title = LocalizedStrings.getString("login");

    closeable = true;

    scrollable = false;
  }

  public final void start() {
    super.start();

    rightLabel = LocalizedStrings.getString("comBack");

    scrollTop = 0;

    if (mode == 0) {
      showSignupForm();
    } else if (mode == 3) {
      showStatus(LocalizedStrings.getString("verifyingData"));
    }

    refresh();
  }

  private void showStatus(String label) {
    items[0].enabled = false;
    items[0].visible = true;
    // Leading line breaks push the status text down inside the info item.
    MIDlet.listA.title = "<br><br><br>" + label;
    items[1].visible = false;
    items[2].visible = false;
    items[3].visible = false;
    items[4].visible = false;
    items[5].visible = false;
    items[6].visible = false;
    items[7].visible = false;
  }

  private void showSignupForm() {
    // signup
    items[0].enabled = false;
    items[0].visible = true;

    MIDlet.listA.title = LocalizedStrings.getString("newSignupTel");

    // Fields are refilled from the saved values, so redisplaying the form after a dialog or a
    // failed signup keeps what was typed.
    MIDlet.pinsA.title = userTel;
    MIDlet.pinsA.multiline = false;
    MIDlet.pinsA.text = LocalizedStrings.getString("username");
    MIDlet.pinsA.inputMode = 2;
    MIDlet.pinsA.setWidth(GameMidlet.screenWidth);
    ((MenuItem2) MIDlet.pinsA).visible = true;

    MIDlet.pinsA.itemType = 1;
    ((TextItem) MIDlet.pinsA).fieldType = 1;
    // Field limits are 12 for phone, 24 for geoName, 40 for email and 4 for country code.
    MIDlet.pinsA.maxLength = 12;

    MIDlet.listB.title = LocalizedStrings.getString("newsignupName");
    MIDlet.listB.enabled = false;

    MIDlet.pinsC.title = geoName;
    MIDlet.pinsC.multiline = false;
    MIDlet.pinsC.text = LocalizedStrings.getString("geoName");
    MIDlet.pinsC.inputMode = 1;
    MIDlet.pinsC.setWidth(GameMidlet.screenWidth);
    ((MenuItem2) MIDlet.pinsC).visible = true;
    MIDlet.pinsC.itemType = 1;
    ((TextItem) MIDlet.pinsC).fieldType = 1;
    MIDlet.pinsC.maxLength = 24;

    MIDlet.listC.title = LocalizedStrings.getString("newSignupEmail");
    MIDlet.listC.enabled = false;
    ((MenuItem2) MIDlet.listC).visible = true;

    MIDlet.pinsD.title = email;
    MIDlet.pinsD.multiline = false;
    MIDlet.pinsD.text = LocalizedStrings.getString("email");
    MIDlet.pinsD.inputMode = 1;
    MIDlet.pinsD.setWidth(GameMidlet.screenWidth);
    ((MenuItem2) MIDlet.pinsD).visible = true;
    MIDlet.pinsD.itemType = 1;
    ((TextItem) MIDlet.pinsD).fieldType = 1;
    MIDlet.pinsD.maxLength = 40;

    MIDlet.parabolLightIcon.title = countryCode;
    MIDlet.parabolLightIcon.multiline = false;
    MIDlet.parabolLightIcon.text = LocalizedStrings.getString("countryCode");
    MIDlet.parabolLightIcon.inputMode = 2;
    MIDlet.parabolLightIcon.setWidth(GameMidlet.screenWidth);
    ((MenuItem2) MIDlet.parabolLightIcon).visible = true;

    MIDlet.parabolLightIcon.itemType = 1;
    ((TextItem) MIDlet.parabolLightIcon).fieldType = 1;
    MIDlet.parabolLightIcon.maxLength = 4;

    MIDlet.groupA.visible = true;
    MIDlet.groupA.text = LocalizedStrings.getString("signup");
    MIDlet.groupA.padding = 8;
    MIDlet.groupA.itemType = 2;
    ((TextItem3) MIDlet.groupA).fieldType = 2;
    MIDlet.groupA.margin = 10;

    // focus the first field that still needs input
    if (countryCode.equals("")) {
      setFocus(1);
    } else if (userTel.equals("")) {
      setFocus(2);
    } else {
      // A phone number shorter than pinMargin counts as missing. With geoName empty, focus stays
      // on it until a check has found the name unused, then moves to email.
      if (userTel.length() < MIDlet.pinMargin) {
        setFocus(2);
      } else {
        if (geoName.equals("")) {
          if (usernameUsed || !usernameChecked) {
            setFocus(4);
          } else {
            setFocus(6);
          }
        } else {
          setFocus(6);
        }
      }
    }

  }

  /**
   * Code 0 means success: the form resets to mode 0 and the login screen opens with the phone
   * prefilled. A positive code listed in supportedCodes shows the localized "error_<code>" text.
   * Any other failure redisplays the form without a dialog.
   */
  public final void handleSignupResult(int code) {

    boolean supported = false;
    if (code == 0) {
      mode = 0;

      MIDlet.log("    user tel: " + userTel);
      MIDlet.pinsA.title = userTel;
      MIDlet.gameCanvas.showScreen(MIDlet.loginScreen, false);
      GameScreen.currentScreen.showDialog("Signup completed successfully. check your email account for your PIN", LocalizedStrings.getString("comOK"), "", MIDlet.borderWidth);
      return;
    }

    if (code > 0) {
      for (int i = 0; i < MIDlet.supportedCodes.length; i++) {
        if (code == MIDlet.supportedCodes[i]) {
          supported = true;
          break;
        }
      }
    }

    if (supported) {
      if (supported) {
        showDialog(LocalizedStrings.getString("error_" + code), LocalizedStrings.getString("comOK"), "", MIDlet.borderWidth);
      } else {
        showDialog("Unknown error: " + code, LocalizedStrings.getString("comOK"), "", MIDlet.borderWidth);
      }
    }


    mode = 0;
    start();

  }

  /**
   * Tag 72 answers the username check. It marks the check done, and a true value marks the name as
   * taken, which keeps focus on field 4.
   */
  public final void handleServerResponse(int tagId, boolean value) {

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

  public final void handleCommand(int command, int menuFlag) {

    // menuFlag 6 validates the focused field before passing the key to it. All four values are
    // saved first, so a later start() shows them again.
    if (menuFlag == 6 && command != 56) {

      countryCode = items[1].title;
      userTel = items[2].title;
      geoName = items[4].title;
      email = items[6].title;

      if (focusIndex == 1) {
        if (items[1].title.length() > 0) {
          if (!isValidCountryCode(items[1].title)) {
            showDialog(LocalizedStrings.getString("invalidCountryCode"), LocalizedStrings.getString("comOK"), "", MIDlet.borderWidth);
            countryCode = "";
          }
        } else {
          showDialog(LocalizedStrings.getString("noCountryCode"), LocalizedStrings.getString("comOK"), "", MIDlet.borderWidth);
        }
      } else if (focusIndex == 2) {
        if (items[2].title.length() == 0) {
          countryCode = items[1].title;
          showDialog(LocalizedStrings.getString("noPhoneNumber"), LocalizedStrings.getString("comOK"), "", MIDlet.borderWidth);
        } else {
          if (items[2].title.length() < MIDlet.pinMargin) {
            countryCode = items[1].title;
            userTel = items[2].title;
            showDialog(LocalizedStrings.getString("phoneNumberTooShort"), LocalizedStrings.getString("comOK"), "", MIDlet.borderWidth);
          }
        }
      } else if (focusIndex == 4) {
        // check if username is already used.
        String username = items[4].title;
        if (username.length() == 0) {
          countryCode = items[1].title;
          userTel = items[2].title;
          showDialog(LocalizedStrings.getString("noGeoName"), LocalizedStrings.getString("comOK"), "", MIDlet.borderWidth);
        } else if (!username.equals("") && !username.equals(lastGeoName) && usernameChecked == false) {
          lastGeoName = username;
          MIDlet.networkClient.validate(UrlEncoder.encode(lastGeoName), 72);
        }
      } else if (focusIndex == 6) {
        // Email is checked locally. Once it has passed, later presses skip the check.
        if (emailVerified == false) {
          email = items[6].title;
          MIDlet.log("verify email: " + email);
          emailVerified = Validator.isValidEmail(email);
          if (email.length() == 0) {
            showDialog(LocalizedStrings.getString("noEmail"), LocalizedStrings.getString("comOK"), "", MIDlet.borderWidth);
          } else if (emailVerified == false) {
            countryCode = items[1].title;
            userTel = items[2].title;
            geoName = items[4].title;
            showDialog(LocalizedStrings.getString("invalidEmailFormat"), LocalizedStrings.getString("comOK"), "", MIDlet.borderWidth);
          }
        } else {
          MIDlet.log("Email has been verified.");
        }
      }

      if (focusIndex > -1) {
        items[focusIndex].handleKey(command, menuFlag);
      }
    } else if (menuFlag == 8 && command != 53) {
      // Signup needs all four fields non-empty and a valid email. It also needs a completed
      // username check; without one the error_208 text is shown.
      if (focusIndex == 7) {

        if (items[1].title.equals("")) {
          showDialog(LocalizedStrings.getString("dataIncomplete"), LocalizedStrings.getString("comOK"), "", MIDlet.borderWidth);
        } else if (items[6].title.equals("")) {
          showDialog(LocalizedStrings.getString("dataIncomplete"), LocalizedStrings.getString("comOK"), "", MIDlet.borderWidth);
        } else if (items[4].title.equals("")) {
          showDialog(LocalizedStrings.getString("dataIncomplete"), LocalizedStrings.getString("comOK"), "", MIDlet.borderWidth);
        } else if (items[2].title.equals("")) {
          showDialog(LocalizedStrings.getString("dataIncomplete"), LocalizedStrings.getString("comOK"), "", MIDlet.borderWidth);
        } else {
          if (Validator.isValidEmail(items[6].title)) {
            // strip up to two leading zeros from the country code
            String countryCode = items[1].title;
            if (countryCode.startsWith("0")) {
              countryCode = countryCode.substring(1);
            }
            if (countryCode.startsWith("0")) {
              countryCode = countryCode.substring(1);
            }
            this.countryCode = countryCode;

            if (usernameChecked) {
              MIDlet.networkClient.signup(items[1].title, items[2].title, items[4].title, items[6].title);
            } else {
              this.countryCode = items[1].title;
              userTel = items[2].title;
              geoName = items[4].title;
              email = items[6].title;
              showDialog(LocalizedStrings.getString("error_208"), LocalizedStrings.getString("comOK"), "", MIDlet.borderWidth);
            }


          } else {
            showDialog(LocalizedStrings.getString("dataIncomplete"), LocalizedStrings.getString("comOK"), "", MIDlet.borderWidth);
          }
        }
      }
    } else {
      // -7 leaves the form through dispatchHandler.
      if (command == -7) {
        midlet.dispatchHandler();
      } else if (focusIndex > -1) {
        items[focusIndex].handleKey(command, menuFlag);
      }
    }
  }

  /**
   * Editing geoName clears the taken flag. A name different from the last one checked requires a
   * new check.
   */
  public final void onFieldChanged() {
    if (focusIndex == 4) {
      usernameUsed = false;
      String username = items[4].title;
      if (!username.equals(lastGeoName)) {
        usernameChecked = false;
      }
    }

  }

  /**
   * Accepts only a nonzero integer found in CountryCodes.callingCodes. An empty or non-numeric
   * string fails to parse and returns false, and leading zeros parse away, so "049" matches 49.
   */
  private static boolean isValidCountryCode(String cc) {
    MIDlet.log("NewUserPanel.isValidCountrycode: " + cc);

    int tmp = 0;
    try {
      tmp = Integer.parseInt(cc);
    } catch (Exception e) {
      return false;
    }

    if (tmp == 0) {
      return false;
    }


    for (int i = 0; i < CountryCodes.callingCodes.length; i++) {
      if (tmp == CountryCodes.callingCodes[i]) {
        MIDlet.log("VALID");
        return true;
      }
    }
    MIDlet.log("ERROR NOT VALID");
    return false;
  }
}
