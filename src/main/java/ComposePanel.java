/**
 * Compose screen for a new message. Its three items are the recipient field (searchScreen), the
 * subject field (pinsA) and the body (listA), and focus indexes 0 to 2 refer to them in that
 * order.
 */
public final class ComposePanel extends Screen {

  public static int defaultMode = 12;

  public ComposePanel(GameMidlet GameMidlet, int width) {
    super(GameMidlet, width);

    items2 = new MenuItem2[3];
    itemOptions = new int[items2.length];

    for (int i = 0; i < itemOptions.length; i++) {
      itemOptions[i] = 4;
    }

    items2[0] = MIDlet.searchScreen;
    items2[1] = MIDlet.pinsA;
    items2[2] = MIDlet.listA;

    scrollable = false;

    itemGap = GameScreen.rowHeight / 2;
    margin = GameScreen.rowHeight / 2;
  }

  public final void onActivate() {

    MIDlet.log("ComposePanel.start");

    headerTitle = LocalizedStrings.getString("newMessage");
    leftKeyLabel = LocalizedStrings.getString("comSend");
    rightKeyLabel = LocalizedStrings.getString("comBack");

    MIDlet.pinsA.mode = 1;
    MIDlet.lastMessage = "";

    MIDlet.log("TO: " + MIDlet.searchScreen.getTitle());

    setMode(defaultMode);
  }

  private void setMode(int mode) {

    MIDlet.log("ComposePanel.setMode: " + mode);

    selected = 0;
    selectItem(selected);
    // The screen is started once here and again at the end of setMode, so that focus changes made
    // in between are applied.
    super.onActivate();

    MIDlet.searchScreen.width = GameMidlet.screenWidth;
    MIDlet.pinsA.setMaxWidth(GameMidlet.screenWidth);

    MIDlet.searchScreen.align = 1;
    
    // A non-empty userLabel locks the recipient to that user and switches to tab 1.
    if (((MIDlet) display).userLabel.equals("")) {
      MIDlet.searchScreen.text = LocalizedStrings.getString("to");
    } else {
      recipientLocked = true;
      MIDlet.selectedTab = 1;
      MIDlet.searchScreen.text = ((MIDlet) display).userLabel;
      MIDlet.searchScreen.title = ((MIDlet) display).userLabel;
    }

    MIDlet.pinsA.align = 1;
    MIDlet.pinsA.text = LocalizedStrings.getString("subject");

    ((MenuItem2) MIDlet.listA).enabled = true;
    MIDlet.listA.minHeight = GameScreen.rowHeight * 5;
    MIDlet.listA.title = LocalizedStrings.getString("enterMessage");
    MIDlet.listA.useTextBox = true;

    // Right after signup with a locked recipient, the field titles are kept and focus moves to the
    // subject. signupSent is consumed here, so this happens only once.
    if (signupSent && recipientLocked) {
      selectItem(1);
      signupSent = false;
    } else {
      MIDlet.searchScreen.title = "";
      MIDlet.pinsA.title = "";

      ImageTextItem.icon = MIDlet.searchImg;

      if (mode == 9) {
        MIDlet.selectedTab = 1;
      }
      // On tab 0 the recipient field is hidden and focus starts on the subject. In mode 8 the
      // current message's index is copied into tabCount.
      if (MIDlet.selectedTab == 0) {
        if (mode == 8) {
          MIDlet.tabCount = ((LabelElement) MessageScreen.currentMessage).index;
        }
        ((MenuItem2) MIDlet.searchScreen).visible = false;
        selectItem(1);
      } else {
        ((MenuItem2) MIDlet.searchScreen).visible = true;
      }

      // Mode 8 prefills the recipient with the message subtitle, prefixes the subject with "re"
      // and focuses the body. Mode 9 prefixes the subject with "fwd" and focuses the recipient.
      switch (mode) {
        case 8:
          MIDlet.searchScreen.title = ((LabelElement) MessageScreen.currentMessage).subtitle;
          MIDlet.pinsA.title = LocalizedStrings.getString("re") + ((LabelElement) MessageScreen.currentMessage).url;
          selectItem(2);
          break;
        case 9:

          MIDlet.pinsA.title = LocalizedStrings.getString("fwd") + ((LabelElement) MessageScreen.currentMessage).url;
          selectItem(0);
          break;
      }
    }

    // A locked recipient always ends with focus on the subject, overriding any focus set above.
    if (recipientLocked) {
      selectItem(1);
    }

    super.onActivate();
  }

  public final void onAction(int command, int menuFlag) {
    // -6 is the send key. Without a location nothing is sent, and noLocationFlag is set.
    if (menuFlag == -6) {
      if (MIDlet.listA.title.equals(LocalizedStrings.getString("enterMessage"))) MIDlet.listA.title = "";
      if (MIDlet.GPSCapable) {
        if (MIDlet.selectedTab == 1) {
          if (!MIDlet.pinsA.title.equals("") && !MIDlet.listA.title.equals("")) {
            if (!recipientLocked && !MIDlet.listA.title.equals("") && !MIDlet.listA.title.equals("")) {

              // Bodies longer than 160 characters are rejected with a dialog.
              if (MIDlet.listA.title.length() <= 160) {

                CategorySelectPanel.sendMode = 1;
                MIDlet.lastMessage = MIDlet.listA.getTitle();
                ((MIDlet) display).cityLabel = MIDlet.pinsA.getTitle();

                MIDlet.gameCanvas.startScreen(MIDlet.tabScreenPublic, true);
              } else {
                showMessage(LocalizedStrings.getString("messageTooLong"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
              }
            } else {
              ((MIDlet) display).cityLabel = MIDlet.pinsA.getTitle();
              MIDlet.gameCanvas.startScreen(MIDlet.tabScreenList, true);
            }
          } else {
            showMessage(LocalizedStrings.getString("fillInAllFields"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
          }
        } else {
          if (MIDlet.pinsA.title.equals("") || MIDlet.listA.title.equals("")) {
            showMessage(LocalizedStrings.getString("fillInAllFields"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
          } else {
            ((MIDlet) display).cityLabel = MIDlet.pinsA.getTitle();
            MIDlet.gameCanvas.startScreen(MIDlet.tabScreenList, true);
          }
        }
      } else {
        MIDlet.noLocationFlag = true;
        showMessage(LocalizedStrings.getString("noLocation"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
      }
    } else {

      // The prompt text is cleared before the key reaches the body, so typing does not append to
      // it.
      if (selected == 2 && MIDlet.listA.title.equals(LocalizedStrings.getString("enterMessage"))) {
        MIDlet.listA.title = "";
      }

      // -7 drops the locked recipient, so the next compose starts unlocked.
      if (menuFlag == -7) {
        ((MIDlet) display).userLabel = "";
        recipientLocked = false;
      }

      super.onAction(command, menuFlag);
    }
  }

  public static boolean signupSent = false;
  public static boolean recipientLocked = false;

}
