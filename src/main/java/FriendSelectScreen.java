/*
 * Shows the friend rows from MIDlet.getFriendRows in the shared row list, which is the screen's
 * only item. The -7 action refreshes. The -6 action or FIRE, with a row selected, copies that
 * friend's alias, phone and id into the shared recipient fields and dispatches the display
 * handler. Any other key goes to the selected item.
 */
import javax.microedition.lcdui.Canvas;

/** UI screen: FriendSelect */

public final class FriendSelectScreen extends Screen {

    /**
     * Always 0, the index of the single item slot.
     */
    private int itemIndex = 0;

    public FriendSelectScreen(GameMidlet midlet, int id) {
        super(midlet, id);
        items2 = new MenuItem2[1];
        itemOptions = new int[1];
        itemOptions[itemIndex] = 2;
        // The static MIDlet.rowList is shared, so its state carries over from other screens.
        items2[itemIndex] = MIDlet.rowList;
        leftKeyLabel = LocalizedStrings.getString("comSelect");
        rightKeyLabel = LocalizedStrings.getString("comBack");
        dialogLeftKeyLabel = LocalizedStrings.getString("comOK");

        showHeader = true;
        showTitleBar = false;
    }

    private void loadFriends() {// load friends-list as menu
        scrollY = 0;
        margin = 0;

        // emptyText is static, so every row list shows this text when empty.
        RowList.emptyText=LocalizedStrings.getString("noFriends");
        
        MIDlet.rowList.loading = true;
        // loading is set before setRows so the list starts out in its loading state.
        MIDlet.rowList.setRows(MIDlet.getFriendRows(), true);

        MIDlet.rowList.showHint = false;

        layoutItems();
        selectItem(itemIndex);
    }

    public final void onActivate() { // navigating to FriendSelect screen
        super.onActivate();
        selected = itemIndex;
        scrollY = 0;
        loadFriends();

    }

    /**
     * Does nothing, so onFire from the list keeps the screen open.
     */
    public final void onFire() {
    }

    public final void onAction(int keyCode, int action) {
        if (action == -7) {
            onRefresh();
            Screen.display.dispatchHandler();
        } else if ((action == -6 || action == Canvas.FIRE) && MIDlet.rowList.getSelectedIndex() > -1) {
        	((MIDlet) Screen.display).recipientName = ((TextRecord) MIDlet.friendList.getAt(MIDlet.rowList.getSelectedIndex())).alias;
            // The selected row index is used directly in friendList, so the rows and friendList
            // must stay in the same order.
            MIDlet.recipientField.title = ((TextRecord) MIDlet.friendList.getAt(MIDlet.rowList.getSelectedIndex())).alias;
            MIDlet.recipientPhone = ((TextRecord) MIDlet.friendList.getAt(MIDlet.rowList.getSelectedIndex())).phone;
            MIDlet.recipientId = ((TextRecord) MIDlet.friendList.getAt(MIDlet.rowList.getSelectedIndex())).id;
            
            Screen.display.dispatchHandler();
        } else {
            // Skipped when nothing is selected, as selected is then -1.
            if (selected > -1) {
                items2[selected].handleKey(keyCode, action);
            }// handleKey
        }// else
    }
    

}
