import javax.microedition.lcdui.Canvas;

/**
 * Keyword field (inputField), intro text (textPanel) and category list (rowList). sendMode 0 searches
 * places. Any other value picks a category for sending.
 */
public final class CategorySelectPanel extends Screen {
    public static int sendMode = 0;

    public CategorySelectPanel(GameMidlet midlet, int id) {
        super(midlet, id);
        this.items2 = new MenuItem2[3];
        this.itemOptions = new int[3];
        this.itemOptions[0] = 5;
        this.itemOptions[1] = 4;
        this.itemOptions[2] = 0;
        this.items2[0] = MIDlet.inputField;
        this.items2[1] = MIDlet.textPanel;
        this.items2[2] = MIDlet.rowList;
        ((RowList)this.items2[2]).mapVisible = true;
        this.showTitleBar = false;
        this.itemGap = GameScreen.rowHeight / 2;
        this.margin = GameScreen.rowHeight / 2;
    }

    private void populate() {
        MIDlet.textPanel.rowCount = 0;
        MIDlet.inputField.title = "";
        MIDlet.inputField.align = 1;
        MIDlet.inputField.text = LocalizedStrings.getString("optionalKeyWord");
        MIDlet.inputField.editable = true;
        MIDlet.inputField.mode = 1;
        MIDlet.inputField.align = 4;
        MIDlet.inputField.setMaxWidth(GameMidlet.screenWidth);
        this.items2[1].visible = true;
        this.items2[1].enabled = false;
        this.headerTitle = LocalizedStrings.getString("selectCategory");
        MIDlet.rowList.categoryCode = -1;
        MIDlet.rowList.showPins = true;
        if (sendMode == 0) {
            MIDlet.rowList.setItems(((MIDlet)this.display).getCategoryRows(false));
        } else {
            MIDlet.inputField.visible = false;
            MIDlet.rowList.setItems(((MIDlet)this.display).getCategoryRows(true));
        }

        this.selected = 0;
        this.items2[1].title = sendMode == 0 ? LocalizedStrings.getString("selectCategoryIntroGet") : LocalizedStrings.getString("selectCategoryIntroSend");
        this.layoutItems();
        this.items2[this.selected].press(Canvas.DOWN);
    }

    public final void onActivate() {
        this.leftKeyLabel = LocalizedStrings.getString("comSelect");
        this.rightKeyLabel = LocalizedStrings.getString("comBack");
        // Set before super.onActivate so entry always starts on the keyword field.
        this.selected = 0;
        super.onActivate();
        this.populate();
    }

    public final void onAction(int keyCode, int action) {
        if (action == -7) {
            this.display.dispatchHandler();
        } else if (action == -6) {
            // In send mode the chosen category is kept in messageCategory and the list tab opens with
            // compose mode 12.
            if (sendMode != 0) {
                MIDlet.messageType = 0;
                ComposePanel.defaultMode = 12;
                MIDlet.rowList.mapVisible = true;
                MIDlet.messageCategory = MIDlet.rowList.getCategory();
                MIDlet.gameCanvas.startScreen(MIDlet.locationPanel, true);
            } else if (this.selected != 0) {
                // Old type 0 entries of the category are dropped before the new search adds
                // results.
                cleanCategory(MIDlet.rowList.getCategory());
                HomePanel.setListMode(3);
                int[] categoryCodes = new int[1];
                categoryCodes[0] = MIDlet.rowList.getCategory();
                MIDlet.networkClient.searchPois(categoryCodes, MIDlet.inputField.title, MIDlet.getCityLatitude(), MIDlet.getCityLongitude(), 3000);
                MIDlet.gameCanvas.startScreen(MIDlet.homePanel, false);
                this.display.requestRender();
            }
        } else if (this.selected > -1) {
            // Key code 8 is ignored on the keyword field.
            if (this.selected == 0 && action == Canvas.FIRE) {
                return;
            }

            this.items2[this.selected].handleKey(keyCode, action);
        }

    }

    public final void onFire() {
        // Goes through the -6 branch, the same as the select key.
        this.onAction(-6, -6);
    }

    // Removes the type 0 entries of the given category (or of all categories for -1) from the message list.
    private static void cleanCategory(int category) {
        MIDlet.logDebug("CategorySelectPanel.cleanCategory");

        Element previous;
        // Entries are linked through next. Matching heads are removed first, then matches are
        // unlinked from the rest. Example: A(type 0, cat 2), B(type 1), C(type 0, cat 2) with
        // category 2 leaves only B.
        for(previous = MIDlet.messageList.head; previous != null && previous.type == 0 && (((LabelElement)previous).category == category || category == -1); previous = MIDlet.messageList.head) {
            MIDlet.messageList.head = previous.next;
        }

        if (previous != null) {
            Element current = previous.next;
            while(current != null) {
                // Skips entries to keep. The LabelElement cast is reached only for type 0 entries.
                for(; current != null && (current.type != 0 || ((LabelElement)current).category != category && category != -1); current = current.next) {
                    previous = current;
                }

                if (current != null) {
                    previous.next = current.next;
                    current = previous.next;
                }
            }
        }

    }
}
