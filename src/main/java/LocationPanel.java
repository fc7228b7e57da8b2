/*
 * Lets the user pick a point on the shared map view and send it. onActivate turns on map scrolling
 * and either puts the cursor on the stored user marker or resets it. The left soft key (-6) calls
 * sendLocation, which reads the map centre as [longitude, latitude], sends it through
 * networkClient and, for messages, stores a LabelElement copy in sentList. Back (-7) turns
 * scrolling off and returns through dispatchHandler.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Screen for picking a point on MIDlet.mapView. Mode 0 sends a public message at that point.
 * Mode 1 sends it as the user's location and stores it in mapView.userMarker.
 */
public final class LocationPanel extends Screen {
    public int mode = 0;
    private LabelElement createdMessage;
    private double[] location;

    public LocationPanel(GameMidlet midlet, int id) {
        super(midlet, id);
        // The map view is the only item, so selecting index 0 in onActivate sends keys to it.
        this.items2 = new MenuItem2[1];
        this.itemOptions = new int[1];
        for(int index = 0; index < this.itemOptions.length; ++index) {
            this.itemOptions[index] = 0;
        }

        this.items2[0] = MIDlet.mapView;
        this.headerTitle = LocalizedStrings.getString("selectLocation");
        this.leftKeyLabel = LocalizedStrings.getString("comOK");
        this.rightKeyLabel = LocalizedStrings.getString("comBack");
        this.menuLeftKeyLabel = LocalizedStrings.getString("comSelect");
        this.menuRightKeyLabel = LocalizedStrings.getString("comCancel");
        this.showTitleBar = false;
        // itemGap is assigned twice; the later value, 0, is the one kept.
        this.itemGap = 1;
        this.margin = 0;
        this.itemGap = 0;
    }

    public final void onActivate() {
        super.onActivate();
        this.selectItem(0);
        MIDlet.mapView.scrollEnabled = true;
        // The cursor returns to the marker only when it was flagged onScreen, which the mode 1
        // branch of sendLocation does.
        if (this.mode == 1 && MIDlet.mapView.userMarker.onScreen) {
            MIDlet.mapView.setCursorPosition(new Point(MIDlet.mapView.userMarker.position.x, MIDlet.mapView.userMarker.position.y));
        } else {
            MIDlet.mapView.resetCursor();
        }
    }

    public final void onAction(int keyCode, int action) {
        if (action == -6) {
            this.sendLocation();
        } else if (action == -7) {
            MIDlet.mapView.scrollEnabled = false;
            this.display.dispatchHandler();
        } else if (keyCode != Canvas.KEY_NUM6) {
            super.onAction(keyCode, action);
        }
    }

    public final void sendLocation() {
        this.location = MIDlet.mapView.getCenterCoordinates();
        MIDlet.mapView.scrollEnabled = false;
        if (this.mode == 0) {
            // messageType 1 sends a private message to recipientId. Any other type sends a public
            // one under messageCategory with lastMessage as its text. The stored copy takes its
            // body from textPanel.title in both cases.
            if (MIDlet.messageType == 1) {
                // Index 1 is latitude and index 0 longitude (see the log in the mode 1 branch), so
                // longitude is passed first, as sendMessage and sendPublicMessage take (lon, lat).
                MIDlet.networkClient.sendMessage(MIDlet.recipientId, ((MIDlet)this.display).messageSubject, MIDlet.textPanel.title, this.location[0], this.location[1]);
                MIDlet.sentList.addNode(this.createMessage(this.location, 1));
            } else {
                MIDlet.networkClient.sendPublicMessage(MIDlet.messageCategory, ((MIDlet)this.display).messageSubject, MIDlet.lastMessage, this.location[0], this.location[1]);

                // The message is already sent here, so a failure while saving the copy is only
                // logged.
                try {
                    if (MIDlet.sentList == null) {
                        MIDlet.logDebug("    sent messages are null");
                    }

                    LabelElement newMessage = this.createMessage(this.location, 0);
                    MIDlet.sentList.addNode(newMessage);
                } catch (Exception e) {
                    MIDlet.logDebug("Error in trying to save the sent message");
                }
            }
        } else {
            MIDlet.logDebug("    call updatelocation for location: Lat: " + this.location[1] + " Long: " + this.location[0]);
            // sendLocation takes latitude first and longitude second, as strings, which is the
            // reverse of sendMessage's order.
            MIDlet.networkClient.sendLocation(String.valueOf(this.location[1]), String.valueOf(this.location[0]));
            MIDlet.mapView.scrollEnabled = false;
            MIDlet.gameCanvas.startScreen(MIDlet.homePanel, false);
            // The mode goes back to 0, so the next entry sends a message unless a caller sets mode
            // 1 again.
            this.mode = 0;
            // Stored from cursorX/cursorY, not from the sent array, and flagged so the next mode 1
            // entry restores it.
            MIDlet.mapView.userMarker.position = new Point(MIDlet.mapView.cursorX, MIDlet.mapView.cursorY);
            MIDlet.mapView.userMarker.onScreen = true;
            this.display.requestRender();
        }
    }

    /**
     * Each call uses MIDlet.nextMessageId as the id and then increments it. A value of 7 gives id "7"
     * and leaves 8. Type 0 carries messageCategory as index, other types carry -1.
     */
    private LabelElement createMessage(double[] coordinates, int messageType) {
        MIDlet.logDebug("createNewMessage at: " + coordinates[1] + " " + coordinates[0] + " : " + messageType);
        this.createdMessage = new LabelElement(messageType);
        this.createdMessage.sender = MIDlet.nickName;
        this.createdMessage.latitude = coordinates[1];
        this.createdMessage.longitude = coordinates[0];
        this.createdMessage.subject = ((MIDlet)this.display).messageSubject;
        // The copy is marked read since it is the user's own. Its creation time is left empty.
        this.createdMessage.sponsor = "GeoMe";
        this.createdMessage.read = true;
        this.createdMessage.body = MIDlet.textPanel.title;
        this.createdMessage.created = "";
        this.createdMessage.id = String.valueOf(MIDlet.nextMessageId);
        ++MIDlet.nextMessageId;
        if (messageType == 0) {
            this.createdMessage.category = MIDlet.messageCategory;
        } else {
            this.createdMessage.category = -1;
        }

        MIDlet.logDebug("return completed new message");
        return this.createdMessage;
    }
}
