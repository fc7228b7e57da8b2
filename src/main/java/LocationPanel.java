import java.util.Date;

/**
 * Screen for picking a point on MIDlet.mapView. Mode 0 sends a public message at that point.
 * Mode 1 sends it as the user's location and stores it in mapView.state.
 */
public final class LocationPanel extends Screen {
    public int mode = 0;
    private LabelElement message;
    private double[] location;

    public LocationPanel(GameMidlet midlet, int parentIndex) {
        super(midlet, parentIndex);
        this.items2 = new MenuItem2[1];
        this.itemOptions = new int[1];
        for(int index = 0; index < this.itemOptions.length; ++index) {
            this.itemOptions[index] = 0;
        }

        this.items2[0] = MIDlet.mapView;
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
        MIDlet.mapView.scrollEnabled = true;
        // In mode 1 a stored position is restored. Otherwise the view is refreshed.
        if (this.mode == 1 && MIDlet.mapView.hoverObject.hidden) {
            MIDlet.mapView.setCursorPosition(new Point(MIDlet.mapView.hoverObject.position.x, MIDlet.mapView.hoverObject.position.y));
        } else {
            MIDlet.mapView.resetCursor();
        }
    }

    public final void onAction(int music, int key) {
        if (key == -6) {
            this.sendLocation();
        } else if (key == -7) {
            MIDlet.mapView.scrollEnabled = false;
            this.display.dispatchHandler();
        } else if (music != 54) {
            super.onAction(music, key);
        }
    }

    public final void sendLocation() {
        new Date();
        this.location = MIDlet.mapView.getCenterCoordinates();
        MIDlet.mapView.scrollEnabled = false;
        if (this.mode == 0) {
            if (MIDlet.messageType == 1) {
                // Index 1 is latitude and index 0 longitude (see the log in the mode 1 branch), so
                // longitude is passed first, as sendMessage and sendPublicMessage take (lon, lat).
                MIDlet.networkClient.sendMessage(MIDlet.recipientId, ((MIDlet)this.display).messageSubject, MIDlet.textPanel.title, this.location[0], this.location[1]);
                MIDlet.sentList.addNode(this.createMessage(this.location, 1));
            } else {
                MIDlet.networkClient.sendPublicMessage(MIDlet.messageCategory, ((MIDlet)this.display).messageSubject, MIDlet.lastMessage, this.location[0], this.location[1]);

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
            MIDlet.logDebug(new StringBuffer("    call updatelocation for location: Lat: ").append(this.location[1]).append(" Long: ").append(this.location[0]).toString());
            MIDlet.networkClient.sendLocation((new StringBuffer(String.valueOf(this.location[1]))).toString(), (new StringBuffer(String.valueOf(this.location[0]))).toString());
            MIDlet.mapView.scrollEnabled = false;
            MIDlet.gameCanvas.startScreen(MIDlet.homePanel, false);
            // Back to mode 0 so the next entry sends a message unless a caller sets mode 1 again.
            this.mode = 0;
            // Stored from pointX/pointY, not from the sent array, and flagged so the next mode 1
            // entry restores it.
            MIDlet.mapView.hoverObject.position = new Point(MIDlet.mapView.cursorX, MIDlet.mapView.cursorY);
            MIDlet.mapView.hoverObject.hidden = true;
            ((MIDlet)this.display).startUpdateThread();
        }
    }

    /**
     * Each call uses MIDlet.nextMessageId as the id and then increments it. A value of 7 gives id "7"
     * and leaves 8. Type 0 carries messageCategory as index, other types carry -1.
     */
    private LabelElement createMessage(double[] location, int type) {
        MIDlet.logDebug(new StringBuffer("createNewMessage at: ").append(location[1]).append(" ").append(location[0]).append(" : ").append(type).toString());
        this.message = new LabelElement(type);
        this.message.subtitle = MIDlet.nickName;
        this.message.scale = location[1];
        this.message.opacity = location[0];
        this.message.url = ((MIDlet)this.display).messageSubject;
        this.message.message = "GeoMe";
        this.message.visible = true;
        this.message.imagePath = MIDlet.textPanel.title;
        this.message.title = "";
        this.message.id = (new StringBuffer(String.valueOf(MIDlet.nextMessageId))).toString();
        ++MIDlet.nextMessageId;
        if (type == 0) {
            this.message.index = MIDlet.messageCategory;
        } else {
            this.message.index = -1;
        }

        MIDlet.logDebug("return completed new message");
        return this.message;
    }
}
