/** UI screen: FriendSelect */

public final class FriendSelectScreen extends Screen {

    private int itemIndex = 0;

    /**
     * One item, the map list, at index 0.
     */
    public FriendSelectScreen(GameMidlet midlet, int theme) {
        super(midlet, theme);
        menuItems = new MenuItem2[1];
        itemFlags = new int[1];
        itemFlags[itemIndex] = 2;
        menuItems[itemIndex] = MIDlet.mapScreen;
        caption = Localization.getString("comSelect");
        suffix = Localization.getString("comBack");
        prefix = Localization.getString("comOK");

        enabled = true;
        repaintable = false;
    }

    /**
     * The empty-list text is set before setRows so it applies to the newly loaded rows.
     */
    private void loadFriends() {// load friends-list as menu
        scrollOffset = 0;
        centerY = 0;

        MapScreen.emptyText=Localization.getString("noFriends");
        
        MIDlet.mapScreen.loading = true;
        MIDlet.mapScreen.setRows(MIDlet.getFriendRows(), true);

        MIDlet.mapScreen.showHint = false;

        refreshMenu();
        selectItem(itemIndex);
    }

    public final void onEnter() { // navigating to FriendSelect screen
        super.onEnter();
        selectedIndex = itemIndex;
        scrollOffset = 0;
        loadFriends();

    }

    /**
     * Does nothing, so goBack from the list keeps the screen open.
     */
    public final void goBack() {
    }

    /**
     * -7 leaves without choosing. -6 or 8 copies the friend at the selected row, indexing
     * friendList with the list's selected index.
     */
    public final void handleKey(int keyCode, int keyCode2) {
        if (keyCode2 == -7) {
            onRefresh();
            Screen.midlet.returnToMap();
        } else if (keyCode2 == -6 || keyCode2 == 8) {
        	((MIDlet) Screen.midlet).userLabel = ((FriendEntry) MIDlet.friendList.get(MIDlet.mapScreen.getSelectedIndex())).address;
            ((MenuItem2) MIDlet.searchScreen).title = ((FriendEntry) MIDlet.friendList.get(MIDlet.mapScreen.getSelectedIndex())).address;
            MIDlet.gpsLatitude = ((FriendEntry) MIDlet.friendList.get(MIDlet.mapScreen.getSelectedIndex())).details;
            MIDlet.gpsLongitude = ((FriendEntry) MIDlet.friendList.get(MIDlet.mapScreen.getSelectedIndex())).longitude;
            
            Screen.midlet.returnToMap();
        } else {
            // -1 means no item is selected.
            if (selectedIndex > -1) {
                menuItems[selectedIndex].handleKey(keyCode, keyCode2);
            }// handleKey
        }// else
    }
    

}
