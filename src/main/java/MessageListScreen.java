/**
 * Friends screen holding a text panel, a scroll list and the shared row list, of which applyState
 * shows only the row list, filled from MIDlet.getFriendRows(), with an options menu of add,
 * send-message and delete commands. onKey acts on the chosen command id: add and send open other
 * screens, while delete stores the selected row and shows a confirmation. The answer arrives in
 * onRelease, which sends a DELETE friend relation for the stored row's phone when the key is -6.
 * Action -7 hands control to the display's handler.
 */
public final class MessageListScreen extends Screen {
    /**
     * Static, so the last mode survives between activations and onActivate applies it again.
     */
    private static int mode = 0;
    private static ScrollList friendPanel;
    /**
     * 0 means no confirmation is pending, 1 a delete, 2 the confirmation shown by onKey's case 3.
     */
    private int pendingAction = 0;
    /**
     * Row index captured when delete is chosen and read back in onRelease once the dialog is
     * answered.
     */
    private int selectedIndex = -1;

    public MessageListScreen(GameMidlet midlet, int index) {
        super(midlet, index);
        this.items2 = new MenuItem2[3];
        this.itemOptions = new int[3];
        // One palette per item, applied by Screen.onActivate in items2 order.
        this.itemOptions[0] = 4;
        this.itemOptions[1] = 5;
        this.itemOptions[2] = 2;
        friendPanel = new ScrollList(this.display);
        this.items2[0] = MIDlet.textPanel;
        this.items2[1] = friendPanel;
        this.items2[2] = MIDlet.rowList;
        this.leftKeyLabel = LocalizedStrings.getString("comSelect");
        this.rightKeyLabel = LocalizedStrings.getString("comBack");
        this.menuLeftKeyLabel = LocalizedStrings.getString("comSelect");
        this.menuRightKeyLabel = LocalizedStrings.getString("comCancel");
        this.showTitleBar = false;
        this.showHeader = true;
        this.margin = GameScreen.rowHeight / 2;
        this.itemGap = GameScreen.rowHeight / 2;
    }

    /**
     * newMode is only stored; every value builds the same friends view.
     */
    private void applyState(int newMode) {
        mode = newMode;
        this.items2[0].visible = true;
        this.items2[0].enabled = false;
        this.headerTitle = LocalizedStrings.getString("addFriends");
        ((ScrollList)this.items2[1]).selectIndex(0);
        this.items2[1].enabled = true;
        MIDlet.textPanel.selectedIndex = 0;
        this.scrollY = 0;
        RowList.emptyText = LocalizedStrings.getString("noFriends");
        // Ids 0, 1 and 2 here are the values onKey switches on.
        this.setItems(new IndexedCommand[]{new IndexedCommand(LocalizedStrings.getString("friendAdd"), 0), new IndexedCommand(LocalizedStrings.getString("friendSendMessage"), 1), new IndexedCommand(LocalizedStrings.getString("friendDelete"), 2)});
        this.items2[0].visible = false;
        MIDlet.rowList.showFriends = true;
        MIDlet.rowList.setFriends(MIDlet.getFriendRows(), true);
        MIDlet.rowList.showMessages = false;
        this.items2[1].visible = false;
        this.items2[2].visible = true;
        this.leftKeyLabel = LocalizedStrings.getString("comOptions");
        this.rightKeyLabel = LocalizedStrings.getString("comBack");
        // Selecting index 2 sends key input to the row list, the only item left visible.
        this.selected = 2;
        this.selectItem(this.selected);
        this.layoutItems();
    }

    /**
     * Case 1 reads friendList at rowList's highlighted index, so both must list friends in the
     * same order. Case 3 falls through to the default return.
     */
    public final void onKey(int command) {
        // Send GeoNote and Remove need a friend, so they do nothing on an empty list.
        if (command != 0 && MIDlet.rowList.getSelectedIndex() < 0) return;
        switch(command) {
            case 0:
                MIDlet.addFriendsPanel.started = false;
                MIDlet.gameCanvas.startScreen(MIDlet.addFriendsPanel, true);
                this.display.requestRender();
                return;
            case 1:
                // Each recipient field is read from friendList at rowList's highlighted index,
                // which the guard above has checked is not negative.
                MIDlet.messageType = 1;
                ((MIDlet)this.display).recipientName = ((TextRecord)MIDlet.friendList.getAt(MIDlet.rowList.getSelectedIndex())).alias;
                MIDlet.recipientPhone = ((TextRecord)MIDlet.friendList.getAt(MIDlet.rowList.getSelectedIndex())).phone;
                MIDlet.recipientId = ((TextRecord)MIDlet.friendList.getAt(MIDlet.rowList.getSelectedIndex())).id;
                MIDlet.recipientField.title = ((TextRecord)MIDlet.friendList.getAt(MIDlet.rowList.getSelectedIndex())).alias;
                MIDlet.gameCanvas.startScreen(MIDlet.composePanel, true);
                return;
            case 2:
                this.pendingAction = 1;
                this.selectedIndex = MIDlet.rowList.getSelectedIndex();
                this.showMessage(LocalizedStrings.getString("confirmDelete"), LocalizedStrings.getString("comOK"), LocalizedStrings.getString("comCancel"), MIDlet.centeredMessage);
                return;
            case 3:
                this.pendingAction = 2;
                this.showMessage(LocalizedStrings.getString("confirmBlack"), LocalizedStrings.getString("comOK"), LocalizedStrings.getString("comCancel"), MIDlet.centeredMessage);
            default:
                return;
        }
    }

    public final void onActivate() {
        // applyState later moves the selection to the row list and sets the final soft-key labels.
        this.selected = 0;
        super.onActivate();
        this.leftKeyLabel = LocalizedStrings.getString("addFriends");
        this.applyState(mode);
    }

    public final void onFire() {
    }

    public final void onAction(int key, int action) {
        // This tests action rather than key for the codes -7 and -6; -6 rebuilds the view through
        // applyState.
        if(action == -7) {
            this.display.dispatchHandler();
        } else if(action == -6) {
            this.applyState(1);
        } else if(this.selected > -1) {
            this.items2[this.selected].handleKey(key, action);
        }
    }

    /**
     * Empty, so pointer releases are not forwarded to the selected item as Screen does.
     */
    public final void onPointerReleased(int x, int y) {
    }

    public final void onRelease(int key, int action) {
        this.messageShown = false;
        // Confirmed deletion of the friend chosen earlier
        if(this.pendingAction == 1 && key == -6) {
            String details = ((TextRecord)MIDlet.friendList.getAt(this.selectedIndex)).phone;
            MIDlet.networkClient.sendFriendRelation(details, "DELETE");
        }
        // The confirmation is answered, so a later message on this screen does not delete again.
        this.pendingAction = 0;
    }
}
