/*
 * Lets the user pick phone contacts that are not yet friends, register the checked ones as
 * friends, and then invite the rest. A background thread reads up to 400 address-book entries,
 * drops those whose first number matches a friend-list id, sorts the rest by label and fills the
 * shared list. In mode 1 the left soft key collects the checked numbers into selectedAddresses and
 * passes them to networkClient.sendTelephoneCheck. addFriends takes the registered numbers and
 * aliases, stores them as friends and records them in existingAddresses. onRelease then compares
 * that record with selectedAddresses and, if some numbers are unregistered, switches to mode 2,
 * where the left soft key sends each checked number to notifyLog.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * A panel that lets the user pick contacts from the address book to add as
 * friends or to invite by SMS.
 */
public final class AddFriendsPanel extends Screen {
  /**
   * Set on the first entry into mode 1, so this instance loads the address book only once.
   */
  public boolean started = false;
  /**
   * Multi-tap state: how many times lastKey has been pressed in a row, counted from zero.
   */
  private static int keyPressCount = 0;
  private static int lastKey = 0;
  /**
   * Scratch value written by the contacts thread for each contact's first TEL entry, or null when
   * the read fails.
   */
  private String contactNumber;
  /**
   * 0 means no confirmation is pending, 1 means delete is being confirmed and 2 means block is
   * being confirmed. onRelease prepares invites only on 0.
   */
  private int confirmMode = 0;
  /**
   * Registered numbers from the latest addFriends call. onRelease compares them with
   * selectedAddresses to find the unregistered ones.
   */
  private static String[] existingAddresses;
  /**
   * Aliases paired by index with existingAddresses.
   */
  private static String[] addedAddresses;
  /**
   * Numbers checked in mode 1 when the left soft key was pressed. onRelease reads it, so that step
   * must come first.
   */
  private static String[] selectedAddresses;
  /**
   * Checked contacts whose numbers were not registered, shown as the mode 2 invite list.
   */
  private static ButtonPanel[] newContacts;
  /**
   * Every loaded contact without a known number, sorted by title. It is static, so it survives
   * across panel instances.
   */
  private static ButtonPanel[] contacts;
  /**
   * 1 is the add list and 2 is the invite list. onActivate reapplies it, so the panel reopens in
   * the last mode.
   */
  private static int mode = 1;
  private static ScrollList listPanel;
  /**
   * Cleared while the contacts thread runs, set when it has finished.
   */
  private boolean loaded = false;

  /**
   * Creates the panel.
   *
   * @param midlet the handler for action events
   * @param id     the screen type
   */
  public AddFriendsPanel(GameMidlet midlet, int id) {
    super(midlet, id);

    // The items are the intro text, the contact list and the row list that carries the progress
    // text. Code elsewhere reaches the list as items2[1].
    items2 = new MenuItem2[3];
    itemOptions = new int[items2.length];
    itemOptions[0] = 4;
    itemOptions[1] = 5;
    itemOptions[2] = 2;

    listPanel = new ScrollList(display);
    items2[0] = MIDlet.textPanel;
    items2[1] = listPanel;
    items2[2] = MIDlet.rowList;

    leftKeyLabel = LocalizedStrings.getString("comSelect");
    rightKeyLabel = LocalizedStrings.getString("comBack");
    showTitleBar = false;

    showHeader = true;

    itemGap = GameScreen.rowHeight / 2;
    margin = GameScreen.rowHeight / 2;
  }

  /**
   * Shows the intro text and the list and clears the scroll, then fills the list for the mode. It
   * ends with selectItem and layoutItems so focus and positions match the new contents.
   */
  private void setMode(int mode) {
    this.mode = mode;

    items2[0].visible = true;
    items2[0].enabled = false;
    this.headerTitle = LocalizedStrings.getString("addFriends");
    ((ScrollList) items2[1]).selectIndex(0);

    items2[1].enabled = true;
    MIDlet.textPanel.selectedIndex = 0;

    scrollY = 0;

    switch (mode) {
      case 1:

        // The first mode 1 entry starts the loader thread. contacts is read straight after, so it
        // is only filled once the thread calls setItems itself.
        if (!started) {
          started = true;
          loadContacts();
        }
        ((ScrollList) items2[1]).setItems(contacts);
        items2[0].visible = true;
        items2[2].visible = false;
        items2[1].visible = true;
        leftKeyLabel = LocalizedStrings.getString("addFriends");
        rightKeyLabel = LocalizedStrings.getString("comCancel");

        items2[0].title = "<c 1422307><b>" + LocalizedStrings.getString("selectFriendsAddIntro") + "</b></c>";
        // Index 1 is the contact list, so focus lands on the list rather than the intro.
        selected = 1;

        break;
      case 2:
        this.leftKeyLabel = LocalizedStrings.getString("inviteFriends");
        items2[2].visible = false;
        items2[1].visible = true;
        items2[0].visible = true;
        items2[0].title = "<c 1422307><b>" + LocalizedStrings.getString("selectFriendsInviteIntro") + "</b></c>";

        ((ScrollList) items2[1]).setItems(newContacts);
        selected = 1;
        break;
      default:
    }

    selectItem(selected);

    layoutItems();
  }

  public final void onKey(int cmd) {
    switch (cmd) {
      // Command 0 returns to the add list. Commands 2 and 3 set confirmMode before showing the
      // prompt, and onRelease skips invite preparation while confirmMode is not 0.
      case 0:
        setMode(1);
        break;
      case 1:
        break;
      case 2:
        confirmMode = 1;
        showMessage(LocalizedStrings.getString("confirmDelete"), LocalizedStrings.getString("comOK"), LocalizedStrings.getString("comCancel"), MIDlet.centeredMessage);
        break;
      case 3:
        confirmMode = 2;
        showMessage(LocalizedStrings.getString("confirmBlock"), LocalizedStrings.getString("comOK"), LocalizedStrings.getString("comCancel"), MIDlet.centeredMessage);
        break;
      	default:
    }
  }

  /**
   * Checks if we already know the given telephone number.
   *
   * @param telNumber a telephone number
   * @return true if we know the address
   */
  private static boolean isKnownAddress(String telNumber) {
    // The friend list is walked through next links, and each id is compared as a phone number.
    for (TextRecord f = (TextRecord) MIDlet.friendList.head; f != null; f = (TextRecord) f.next) {
      if (sameNumber(f.id, telNumber)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Checks if the two given telephone numbers describe the same number. Numbers
   * of equal length match when they agree from the fifth character on, so
   * differing prefixes are ignored.
   *
   * @param number1 first number
   * @param number2 second number
   * @return true if phone numbers are the same, false otherwise
   */
  private static boolean sameNumber(String number1, String number2) {
    // With equal lengths, both endsWith checks reduce to the characters from index 4 on being
    // identical. For example, "+1555123456" and "01555123456" both end in "5123456" and so match.
    // A number shorter than four characters makes substring throw.
    if (number1.length() == number2.length()) {
      if (number1.endsWith(number2.substring(4, number2.length())) ||
          number2.endsWith(number1.substring(4, number1.length()))) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Reads the contacts from the address book that are not already a part of the
   * managed friend list.
   */
  private void loadContacts() {
    // Called with -1 here and with the number of scanned entries once the scan ends.
    GeoDownloadPanel.showContactCheckProgress(-1);

    // The anonymous thread sets leftKeyLabel through this reference.
    final AddFriendsPanel panel = this;

    RowList.progressText = LocalizedStrings.getString("retrievingContacts");

    Thread t = new Thread() {
      public final void run() {

        try {
          PIM pim = PIM.getInstance();
          ContactList contactList = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
          Enumeration enumeration = contactList.items();
          Vector addressList = new Vector();
          int count = 0;

          // At most 400 entries are scanned. Entries without a number still count towards the
          // limit.
          while (enumeration.hasMoreElements() && count < 400) {
            Contact contact = (Contact) enumeration.nextElement();
          try {
            contactNumber = contact.getString(Contact.TEL, 0);
          } catch (Exception e) {
            contactNumber = null;
          }

            count++;
            // A thrown exception here, for example from sameNumber, ends the whole load in the
            // outer catch.
            if (contactNumber != null && !isKnownAddress(contactNumber)) {
              addressList.addElement(contact);
            }
          }

          GeoDownloadPanel.showContactCheckProgress(count);

          int tick = 0;
          if (addressList.size() > 0) {
            // contacts is replaced only when at least one new number was found. Otherwise it keeps
            // its earlier value.
            contacts = new ButtonPanel[addressList.size()];

            for (int i = 0; i < contacts.length; i++) {
              Contact contact = (Contact) addressList.elementAt(i);

              // The title holds markup with the label and number. From later use, subtitle is read
              // as the number and name as the label that multi-tap search matches.
              contacts[i] = new ButtonPanel(
                  "<b>" + contactLabel(contactList, contact) + "<br>" + contact.getString(Contact.TEL, 0) + "</b>",
                  contact.getString(Contact.TEL, 0), contactLabel(contactList, contact));


              // The progress text is refreshed for every 15th contact, with tick mod 4 dots
              // appended. The 4th refresh, at i = 45, has tick 3 and shows three dots. The next
              // refresh goes back to none.
              if (i % 15 == 0) {
                RowList.progressText = LocalizedStrings.getString("retrievingContacts");
                for (int dot = 0;dot<(tick % 4);dot++) {
                  RowList.progressText = RowList.progressText + ".";
                }
                tick++;
                display.requestRender();
              }
            }

            System.out.println("AddFriendsPanel FINISHED BUILDING CONTACT DETAILS, START SORT");

            // simple selection sort on the contact names
            int preferred = -1;
            // Each pass picks the smallest remaining lowercase title and swaps it into slot.
            // Because of the <= test, the last of several equal titles wins. Every title starts
            // with "<b>", so the order follows the label and then the number.
            for (int slot = 0; slot < contacts.length; slot++) {
              for (int s2 = slot; s2 < contacts.length; s2++) {
                if (preferred == -1 || contacts[s2].title.toLowerCase().compareTo(contacts[preferred].title.toLowerCase()) <= 0) {
                  preferred = s2;
                }
              }

              ButtonPanel swap = contacts[slot];
              contacts[slot] = contacts[preferred];
              contacts[preferred] = swap;

              preferred = -1;
            }

            ((ScrollList) items2[1]).setItems(contacts);

            panel.leftKeyLabel = LocalizedStrings.getString("addFriends");
          } else {
            // An empty result leaves contacts as it was and shows the not-found text in place of
            // the list.
            RowList.progressText = LocalizedStrings.getString("noContactsFound");
          }
        
        } catch (Exception e) {
          // Any failure while reading clears leftKeyLabel and shows the error text instead of the
          // list.
          panel.leftKeyLabel = "";
          RowList.progressText = LocalizedStrings.getString("tellFriendError");
          e.printStackTrace();
        }

        // Runs after both success and failure. It lays out again, focuses the list, restarts the
        // panel on the canvas and only then sets loaded.
        layoutItems();
        selectItem(1);
        MIDlet.gameCanvas.startScreen(MIDlet.addFriendsPanel, false);


        display.requestRender();
        loaded = true;
      }
    };

    loaded = false;
    t.start();
  }


  /**
   * Given and family names are joined with one space, so a contact with only a family name of
   * Smith gives " Smith". Without a structured name, the formatted name is trimmed and a leading
   * "No name " is removed. With neither, the label is empty.
   */
  private static String contactLabel(ContactList contactList, Contact contact) {
    String given = "";
    String family = "";

    contactList.isSupportedField(Contact.NAME);
    contactList.isSupportedField(Contact.FORMATTED_NAME);
    if (contactList.isSupportedField(Contact.NAME) && contact.countValues(Contact.NAME) != 0) {
      String[] name = contact.getStringArray(Contact.NAME, 0);
      if (name != null) {
        if (name[Contact.NAME_GIVEN] != null) {
          given = name[Contact.NAME_GIVEN];
        }
        if (name[Contact.NAME_FAMILY] != null) {
          family = name[Contact.NAME_FAMILY];
        }
      }

      return given + " " + family;
    } else {
      if (contactList.isSupportedField(Contact.FORMATTED_NAME) && contact.countValues(Contact.FORMATTED_NAME) != 0) {
        String formattedName = contact.getString(Contact.FORMATTED_NAME, 0).trim();
        if (formattedName.startsWith("No name ")) {
          formattedName = formattedName.substring("No name ".length());
        }
        return formattedName.trim();
      } else {
        return "";
      }
    }
  }

  public final void onActivate() {
    // selected is reset before the superclass activation runs.
    selected = 0;
    super.onActivate();
    rightKeyLabel = LocalizedStrings.getString("comBack");
    leftKeyLabel = LocalizedStrings.getString("addFriends");

    setMode(mode);
    // Cleared so that the first digit after activation starts a new letter cycle.
    lastKey = 0;
  }

  public final void leaveItem() {
  }


  /**
   * Multi-tap letter lookup: jumps to the first contact starting with the
   * letter typed on the number keys.
   */
  private boolean handleDigitKey(int keyCode) {
    boolean handled = true;

    char newChar = 0x00;

    char[] phoneMap = new char[] { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};

    // Repeating the same key advances the count up to 2, or up to 3 on keys 7 and 9 because they
    // carry four letters. Any other key starts again at 0. Pressing 7 five times gives p, q, r, s,
    // then p again.
    if (lastKey == keyCode && (keyPressCount < 2 || (keyPressCount < 3 && (keyCode == Canvas.KEY_NUM9 || keyCode == Canvas.KEY_NUM7)))) {
      keyPressCount++;
    } else {
      keyPressCount = 0;
    }

    switch (keyCode) {

      case Canvas.KEY_NUM2:
        newChar = phoneMap[keyPressCount];
        break;
      case Canvas.KEY_NUM3:
        newChar = phoneMap[3 + keyPressCount];
        break;
      case Canvas.KEY_NUM4:
        newChar = phoneMap[6 + keyPressCount];
        break;
      case Canvas.KEY_NUM5:
        newChar = phoneMap[9 + keyPressCount];
        break;
      case Canvas.KEY_NUM6:
        newChar = phoneMap[12 + keyPressCount];
        break;
      case Canvas.KEY_NUM7:
        newChar = phoneMap[15 + keyPressCount];
        break;
      case Canvas.KEY_NUM8:
        // Key 7 holds four letters, so key 8 starts at offset 19 (t), and key 9 starts at 22 and
        // covers w to z.
        newChar = phoneMap[19 + keyPressCount];
        break;
      case Canvas.KEY_NUM9:
        newChar = phoneMap[22 + keyPressCount];
        break;
      default:
        handled = false;
    }

    // newChar stays 0 only for keys other than 2 to 9. Those keys leave lastKey as it was and are
    // not consumed.
    if (newChar != 0x00) {
      lastKey = keyCode;

      // The scan is linear. When no label starts with the letter, the selection stays put, but the
      // key still counts as handled.
      for (int i = 0; i < ((ScrollList) items2[1]).getWeight(); i++) {
        // The typed letter is compared, ignoring case, with the first character of each contact's
        // name label, and the first match is selected.
        if (((ButtonPanel) ((ScrollList) items2[1]).getItem(i)).name.toLowerCase().startsWith(newChar + "")) {
          scrollY = 0;
          ((ScrollList) items2[1]).selectIndex(i);
          return true;
        }
      }
    }


    return handled;
  }


  /**
   * Digit letters are handled first, then back (-7), then the left soft key (-6) by mode. Any
   * other key goes to the focused item.
   */
  public final void onAction(int keyCode, int action) {
    if (handleDigitKey(keyCode)) {
      return;
    } else if (action == -7) {
      mode = 1;
      display.dispatchHandler();
    } else if (action == -6 && mode == 1) {
      int count = 0;
      for (int s = 0; s < ((ScrollList) items2[1]).getWeight(); s++) {
        if (((ButtonPanel) ((ScrollList) items2[1]).getItem(s)).isChecked()) {
          count++;
        }
      }

      if (count > 0) {
        int index = 0;
        // Only the subtitle numbers of checked entries are gathered, in list order, sized exactly
        // to the checked count.
        selectedAddresses = new String[count];

        for (int s = 0; s < ((ScrollList) items2[1]).getWeight(); s++) {
          if (((ButtonPanel) ((ScrollList) items2[1]).getItem(s)).isChecked()) {
            selectedAddresses[index] = ((ButtonPanel) ((ScrollList) items2[1]).getItem(s)).subtitle;
            index++;
          }
        }
        MIDlet.networkClient.sendTelephoneCheck(selectedAddresses);
      } else {
        showMessage(LocalizedStrings.getString("noFriendsSelected"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
      }
    } else if (action == -6 && mode == 2) {
      int count = 0;
      for (int s = 0; s < ((ScrollList) items2[1]).getWeight(); s++) {
        if (((ButtonPanel) ((ScrollList) items2[1]).getItem(s)).isChecked()) {
          count++;
        }
      }
      if (count > 0) {
        // The count starts at 1, so with 3 checked entries the prompts read 1, 2 and 3 out of 3.
        int index = 1;
        String msg = "";

        for (int s = 0; s < ((ScrollList) items2[1]).getWeight(); s++) {
          if (((ButtonPanel) ((ScrollList) items2[1]).getItem(s)).isChecked()) {
            msg = LocalizedStrings.getString("sendingSMS") + index + LocalizedStrings.getString("outOf") + count;
            showMessage(msg, LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
            display.requestRender();
            // newContacts is indexed by list position, which works because mode 2 shows
            // newContacts as the list items.
            display.notifyLog(newContacts[s].subtitle, LocalizedStrings.getString("smsInvite"));
            try {
              // The sleep runs on the calling thread, so 3 invites block for about 1.5 seconds.
              Thread.sleep(500);         
            } catch (InterruptedException ie) {}
            index++;
          }
        }
        messageShown = false;

        // Resetting to mode 1 before leaving means the panel reopens on the add list.
        mode=1;
        MIDlet.gameCanvas.startScreen(MIDlet.friendsScreen, false);

        display.requestRender();
      } else {
        showMessage(LocalizedStrings.getString("noFriendsSelected"), "", "", MIDlet.centeredMessage);
      }

    } else if (selected > -1) {
      items2[selected].handleKey(keyCode, action);
    }
  }


  public final void showSendResult(boolean success) {
    String sendMsg = "";
    if (success) {
      sendMsg = "Message was sent";
    } else {
      sendMsg = "Error sending message";
    }

    showMessage(sendMsg, LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
  }


  public final void addFriends(String[] registeredPhones, String[] registeredAliases) {
    int selectedTotal = 0;
    // registeredPhones holds numbers and registeredAliases holds addresses. The loop pairs them by
    // index, so the arrays must be the same length.
    existingAddresses = registeredPhones;
    addedAddresses = registeredAliases;

    // Both tests look at the aliases array. The numbers array is indexed by the same positions
    // below.
    if (addedAddresses != null && registeredAliases.length > 0) {
      selectedTotal = registeredAliases.length;
      // Counts above one use the plural text, and 1 uses the singular text.
      String upDateString = selectedTotal + (selectedTotal > 1 ? LocalizedStrings.getString("friendsAddedPlural") : LocalizedStrings.getString("friendsAddedSingular"));
      showMessage(upDateString, LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);

      for (int i = 0; i < registeredPhones.length; i++) {
        TextRecord newEntry = new TextRecord();
        newEntry.alias = registeredAliases[i];
        newEntry.id = registeredPhones[i];
        newEntry.phone = registeredPhones[i];
        // Each new friend uses its number as both id and phone. That makes isKnownAddress exclude
        // it the next time contacts are loaded.
        MIDlet.friendList.addNode(newEntry);
      }

      ((MIDlet) display).saveUserData();
    } else {
      showMessage(LocalizedStrings.getString("noFriendsAdded"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
    }
    // The panel is restarted whether or not any friends were added.
    MIDlet.gameCanvas.startScreen(this, false);
  }

  public final void onTap(int keyCode, int step) {
  }

  public final void onRelease(int keyCode, int action) {
      // Every release clears the shown message before the checks below.
      messageShown = false;
      if (confirmMode == 0) {
        boolean noFriends = true;
        
        for (int s = 0; s < ((ScrollList) items2[1]).getWeight(); s++) {
          if (((ButtonPanel) ((ScrollList) items2[1]).getItem(s)).isChecked()) {
            noFriends = false;
            break;
          }
        }

        // With nothing checked, the current list entry is selected again and a DOWN press is
        // passed to the list.
        if (noFriends) {
          scrollY = 0;
          
          // nothing checked yet: press the selected entry
          int current = (((ScrollList) items2[1]).selectedIndex);
          ((ScrollList) items2[1]).selectIndex(current);

          ((ScrollList) items2[1]).press(Canvas.DOWN);
        } else if (existingAddresses == null || existingAddresses.length != selectedAddresses.length) {
          // only add the new ones
          int existingFriendsCount = (existingAddresses == null)?0:existingAddresses.length;

          newContacts = new ButtonPanel[selectedAddresses.length - existingFriendsCount];

          boolean known;
          boolean selected;
          
          int contactPos = 0;

          for (int i = 0; i < contacts.length; i++) {
            known = false;
            selected = false;
            if (existingAddresses != null) {
              for (int j = 0; j < existingAddresses.length; j++) {
                // A contact counts as known when its number equals a registered one, or when the
                // registered one ends with the contact number from index 4 on. For example,
                // "00441234567" matches "+441234567" through "1234567".
                if ((contacts[i].subtitle.equals(existingAddresses[j]))){
                  known = true;
                } else if (contacts[i].subtitle.length() >= 4) {
                  if (existingAddresses[j].endsWith(contacts[i].subtitle.substring(4, contacts[i].subtitle.length()))) {
                    known = true;
                  }
                }
              }            
            }

            // Selection needs an exact match with a checked number.
            for (int j = 0; j < selectedAddresses.length; j++) {
              if ( (contacts[i].subtitle.equals(selectedAddresses[j]))) {
                selected = true;
              }
            }

            if (selected && !known) {
              try {
                newContacts[contactPos] = new ButtonPanel(contacts[i].title, contacts[i].subtitle, contacts[i].name);
                contactPos++;
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }
          // A selected contact that the tail rule above counts as known leaves its slot empty.
          if (contactPos < newContacts.length) {
            ButtonPanel[] filled = new ButtonPanel[contactPos];
            System.arraycopy(newContacts, 0, filled, 0, contactPos);
            newContacts = filled;
          }

          // The invite list replaces the add list.
          setMode(2);

        } else {
          // Every checked number was registered, so no invite step is needed.
          MIDlet.gameCanvas.startScreen(MIDlet.friendsScreen, false);
        }
      }
  }

}
