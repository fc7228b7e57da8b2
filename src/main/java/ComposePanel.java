/**
 * Compose screen for a new message. Its three items are the recipient field (recipientField), the
 * subject field (inputField) and the body (textPanel), and focus indexes 0 to 2 refer to them in that
 * order.
 */
public final class ComposePanel extends Screen {

  /**
   * The mode onActivate passes to setMode. The switch in setMode handles only 8 and 9, so with 12
   * no sender or subject prefix is filled in and focus stays on item 0, or item 1 when messageType
   * is 0 or the recipient is locked.
   */
  public static int defaultMode = 12;

  public ComposePanel(GameMidlet midlet, int id) {
    super(midlet, id);

    items2 = new MenuItem2[3];
    itemOptions = new int[items2.length];

    for (int i = 0; i < itemOptions.length; i++) {
      itemOptions[i] = 4;
    }

    // These are shared static fields of MIDlet that NewUserPanel also configures, so their text,
    // title, mode and width are set again on every activation rather than here.
    items2[0] = MIDlet.recipientField;
    items2[1] = MIDlet.inputField;
    items2[2] = MIDlet.textPanel;

    scrollable = false;

    itemGap = GameScreen.rowHeight / 2;
    margin = GameScreen.rowHeight / 2;
  }

  public final void onActivate() {

    MIDlet.log("ComposePanel.start");

    headerTitle = LocalizedStrings.getString("newMessage");
    leftKeyLabel = LocalizedStrings.getString("comSend");
    rightKeyLabel = LocalizedStrings.getString("comBack");

    // NewUserPanel puts the same inputField in mode 2, so mode 1 is restored here. onAction sets
    // lastMessage again only on the path that opens the category panel.
    MIDlet.inputField.mode = 1;
    MIDlet.lastMessage = "";

    MIDlet.log("TO: " + MIDlet.recipientField.getTitle());

    setMode(defaultMode);
  }

  private void setMode(int mode) {

    MIDlet.log("ComposePanel.setMode: " + mode);

    selected = 0;
    selectItem(selected);
    super.onActivate();

    MIDlet.recipientField.width = GameMidlet.screenWidth;
    MIDlet.inputField.setMaxWidth(GameMidlet.screenWidth);

    MIDlet.recipientField.align = 1;
    
    // A non-empty recipientName locks the recipient to that user and switches to tab 1.
    if (((MIDlet) display).recipientName.equals("")) {
      // recipientLocked is static and is not cleared on this path; only action -7 in onAction
      // clears it.
      MIDlet.recipientField.text = LocalizedStrings.getString("to");
    } else {
      recipientLocked = true;
      MIDlet.messageType = 1;
      MIDlet.recipientField.text = ((MIDlet) display).recipientName;
      MIDlet.recipientField.title = ((MIDlet) display).recipientName;
    }

    MIDlet.inputField.align = 1;
    MIDlet.inputField.text = LocalizedStrings.getString("subject");

    MIDlet.textPanel.enabled = true;
    MIDlet.textPanel.minHeight = GameScreen.rowHeight * 5;
    MIDlet.textPanel.title = LocalizedStrings.getString("enterMessage");
    MIDlet.textPanel.useTextBox = true;

    // Nothing in this class sets signupSent to true; when it is set and the recipient is locked,
    // focus goes to the subject, the flag is cleared and the mode handling below is skipped.
    if (signupSent && recipientLocked) {
      selectItem(1);
      signupSent = false;
    } else {
      MIDlet.recipientField.title = "";
      MIDlet.inputField.title = "";

      ImageTextItem.icon = MIDlet.searchImg;

      // Mode 9 forces messageType 1 before the check below, so a forwarded message always shows
      // the recipient field.
      if (mode == 9) {
        MIDlet.messageType = 1;
      }
      // On tab 0 the recipient field is hidden and focus starts on the subject. In mode 8 the
      // current message's index is copied into messageCategory.
      if (MIDlet.messageType == 0) {
        if (mode == 8) {
          MIDlet.messageCategory = ((LabelElement) MessageScreen.currentMessage).category;
        }
        MIDlet.recipientField.visible = false;
        selectItem(1);
      } else {
        MIDlet.recipientField.visible = true;
      }

      // Both cases cast MessageScreen.currentMessage to LabelElement, so it must hold one in modes
      // 8 and 9. Mode 8 copies the sender and focuses the body; mode 9 leaves the recipient empty
      // and focuses it.
      switch (mode) {
        case 8:
          MIDlet.recipientField.title = ((LabelElement) MessageScreen.currentMessage).sender;
          MIDlet.inputField.title = LocalizedStrings.getString("re") + ((LabelElement) MessageScreen.currentMessage).subject;
          selectItem(2);
          break;
        case 9:

          MIDlet.inputField.title = LocalizedStrings.getString("fwd") + ((LabelElement) MessageScreen.currentMessage).subject;
          selectItem(0);
          break;
      }
    }

    // A locked recipient always ends on the subject, overriding the switch: mode 8 first selects
    // item 2, then this moves focus to 1.
    if (recipientLocked) {
      selectItem(1);
    }

    super.onActivate();
  }

  public final void onAction(int keyCode, int action) {
    if (action == -6) {
      // The untouched placeholder is cleared first, so the emptiness checks below count it as an
      // empty body.
      if (MIDlet.textPanel.title.equals(LocalizedStrings.getString("enterMessage"))) MIDlet.textPanel.title = "";
      if (MIDlet.GPSCapable) {
        // With an unlocked recipient a body of at most 160 characters goes to the category panel
        // with sendMode 1; 161 characters gets messageTooLong. A locked recipient skips the length
        // check and opens the location panel.
        if (MIDlet.messageType == 1) {
          if (!MIDlet.inputField.title.equals("") && !MIDlet.textPanel.title.equals("")) {
            if (!recipientLocked && !MIDlet.textPanel.title.equals("") && !MIDlet.textPanel.title.equals("")) {

              if (MIDlet.textPanel.title.length() <= 160) {

                CategorySelectPanel.sendMode = 1;
                MIDlet.lastMessage = MIDlet.textPanel.getTitle();
                ((MIDlet) display).messageSubject = MIDlet.inputField.getTitle();

                MIDlet.gameCanvas.startScreen(MIDlet.categoryPanel, true);
              } else {
                showMessage(LocalizedStrings.getString("messageTooLong"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
              }
            } else {
              ((MIDlet) display).messageSubject = MIDlet.inputField.getTitle();
              MIDlet.gameCanvas.startScreen(MIDlet.locationPanel, true);
            }
          } else {
            showMessage(LocalizedStrings.getString("fillInAllFields"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
          }
        } else {
          if (MIDlet.inputField.title.equals("") || MIDlet.textPanel.title.equals("")) {
            showMessage(LocalizedStrings.getString("fillInAllFields"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
          } else {
            ((MIDlet) display).messageSubject = MIDlet.inputField.getTitle();
            MIDlet.gameCanvas.startScreen(MIDlet.locationPanel, true);
          }
        }
      } else {
        MIDlet.noLocationFlag = true;
        showMessage(LocalizedStrings.getString("noLocation"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
      }
    } else {

      // Clearing the placeholder on any other action keeps typed text from being appended to it.
      if (selected == 2 && MIDlet.textPanel.title.equals(LocalizedStrings.getString("enterMessage"))) {
        MIDlet.textPanel.title = "";
      }

      // Unlocks the recipient before Screen handles the key, so the next activation shows the to
      // label again.
      if (action == -7) {
        ((MIDlet) display).recipientName = "";
        recipientLocked = false;
      }

      super.onAction(keyCode, action);
    }
  }

  public static boolean signupSent = false;
  public static boolean recipientLocked = false;

}
