import javax.microedition.lcdui.Canvas;

/**
 * Screen for picking a point on MIDlet.friendStoreB. Mode 0 sends a public message at that point.
 * Mode 1 sends it as the user's location and stores it in friendStoreB.userMarker.
 */
public final class LocationPanel extends Screen {
    public int mode = 0;
    private LabelElement createdMessage;
    private double[] location;

    public LocationPanel(GameMidlet midlet, int id) {
        super(midlet, id);
        this.items2 = new MenuItem2[1];
        this.itemOptions = new int[1];
        for(int index = 0; index < this.itemOptions.length; ++index) {
            this.itemOptions[index] = 0;
        }

        this.items2[0] = MIDlet.friendStoreB;
        this.hint = LocalizedStrings.getString("selectLocation");
        this.caption = LocalizedStrings.getString("comOK");
        this.suffix = LocalizedStrings.getString("comBack");
        this.footer = LocalizedStrings.getString("comSelect");
        this.url = LocalizedStrings.getString("comCancel");
        this.repaintable = false;
        this.itemGap = 1;
        this.margin = 0;
        this.itemGap = 0;
    }

    public final void onActivate() {
        super.onActivate();
        this.selectItem(0);
        // Set on entry and cleared on both OK (in sendLocation) and back, so it is true only while
        // this panel is open.
        MIDlet.friendStoreB.scrollEnabled = true;
        // In mode 1 a stored position is restored. Otherwise the view is refreshed.
        if (this.mode == 1 && MIDlet.friendStoreB.userMarker.onScreen) {
            MIDlet.friendStoreB.setCursorPosition(new Point(MIDlet.friendStoreB.userMarker.position.x, MIDlet.friendStoreB.userMarker.position.y));
        } else {
            MIDlet.friendStoreB.resetCursor();
        }
    }

    public final void onAction(int keyCode, int action) {
        if (action == -6) {
            this.sendLocation();
        } else if (action == -7) {
            MIDlet.friendStoreB.scrollEnabled = false;
            this.display.dispatchHandler();
        } else if (keyCode != Canvas.KEY_NUM6) {
            super.onAction(keyCode, action);
        }
    }

    public final void sendLocation() {
        this.location = MIDlet.friendStoreB.getCenterCoordinates();
        MIDlet.friendStoreB.scrollEnabled = false;
        if (this.mode == 0) {
            if (MIDlet.selectedTab == 1) {
                // Index 1 is latitude and index 0 longitude (see the log in the mode 1 branch), so
                // longitude is passed first, as sendMessage and sendPublicMessage take (lon, lat).
                MIDlet.networkClient.sendMessage(MIDlet.gpsLongitude, ((MIDlet)this.display).cityLabel, MIDlet.listA.title, this.location[0], this.location[1]);
                MIDlet.sentList.addNode(this.createMessage(this.location, 1));
            } else {
                MIDlet.networkClient.sendPublicMessage(MIDlet.tabCount, ((MIDlet)this.display).cityLabel, MIDlet.lastMessage, this.location[0], this.location[1]);

                try {
                    // This only logs. The add still runs, and any exception from it is caught
                    // below, so the message already sent stands.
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
            MIDlet.networkClient.sendLocation(String.valueOf(this.location[1]), String.valueOf(this.location[0]));
            MIDlet.friendStoreB.scrollEnabled = false;
            MIDlet.gameCanvas.startScreen(MIDlet.tabScreenMap, false);
            // Back to mode 0 so the next entry sends a message unless a caller sets mode 1 again.
            this.mode = 0;
            // Stored from cursorX/cursorY, not from the sent array, and flagged so the next mode 1
            // entry restores it.
            MIDlet.friendStoreB.userMarker.position = new Point(MIDlet.friendStoreB.cursorX, MIDlet.friendStoreB.cursorY);
            MIDlet.friendStoreB.userMarker.onScreen = true;
            this.display.startUpdateThread();
        }
    }

    /**
     * Each call uses MIDlet.statusCode as the id and then increments it. Statuscode 7 gives id "7"
     * and leaves 8. Type 0 carries tabCount as index, other types carry -1.
     */
    private LabelElement createMessage(double[] coordinates, int messageType) {
        MIDlet.logDebug("createNewMessage at: " + coordinates[1] + " " + coordinates[0] + " : " + messageType);
        this.createdMessage = new LabelElement(messageType);
        this.createdMessage.sender = MIDlet.userName2;
        this.createdMessage.latitude = coordinates[1];
        this.createdMessage.longitude = coordinates[0];
        this.createdMessage.subject = ((MIDlet)this.display).cityLabel;
        this.createdMessage.sponsor = "GeoMe";
        this.createdMessage.read = true;
        this.createdMessage.body = MIDlet.listA.title;
        this.createdMessage.created = "";
        this.createdMessage.id = String.valueOf(MIDlet.statusCode);
        ++MIDlet.statusCode;
        if (messageType == 0) {
            this.createdMessage.category = MIDlet.tabCount;
        } else {
            this.createdMessage.category = -1;
        }

        MIDlet.logDebug("return completed new message");
        return this.createdMessage;
    }
}
