import java.util.Date;

/**
 * Screen for picking a point on MIDlet.friendStoreB. Mode 0 sends a public message at that point.
 * Mode 1 sends it as the user's location and stores it in friendStoreB.state.
 */
public final class LocationPanel extends Screen {
    public int mode = 0;
    private LabelElement message;
    private double[] location;

    public LocationPanel(GameMidlet midlet, int parentIndex) {
        super(midlet, parentIndex);
        this.subPanels = new MenuItem2[1];
        this.indices = new int[1];
        for(int index = 0; index < this.indices.length; ++index) {
            this.indices[index] = 0;
        }

        this.subPanels[0] = MIDlet.friendStoreB;
        this.title = LocalizedStrings.getString("selectLocation");
        this.leftLabel = LocalizedStrings.getString("comOK");
        this.rightLabel = LocalizedStrings.getString("comBack");
        this.middleLabel = LocalizedStrings.getString("comSelect");
        this.cancelLabel = LocalizedStrings.getString("comCancel");
        this.hasBackground = false;
        this.offsetX = 1;
        this.offsetY = 0;
        this.offsetX = 0;
    }

    public final void onEnter() {
        super.onEnter();
        this.setSelected(0);
        // Set on entry and cleared on both OK (in sendLocation) and back, so it is true only while
        // this panel is open.
        MIDlet.friendStoreB.busy = true;
        // In mode 1 a stored position is restored. Otherwise the view is refreshed.
        if (this.mode == 1 && MIDlet.friendStoreB.state.positionSet) {
            MIDlet.friendStoreB.setPosition(new Point(MIDlet.friendStoreB.state.position.x, MIDlet.friendStoreB.state.position.y));
        } else {
            MIDlet.friendStoreB.refresh();
        }
    }

    public final void onKey(int music, int key) {
        if (key == -6) {
            this.sendLocation();
        } else if (key == -7) {
            MIDlet.friendStoreB.busy = false;
            this.midlet.dispatchHandler();
        } else if (music != 54) {
            super.onKey(music, key);
        }
    }

    public final void sendLocation() {
        new Date();
        this.location = MIDlet.friendStoreB.getPoint();
        MIDlet.friendStoreB.busy = false;
        if (this.mode == 0) {
            if (MIDlet.selectedTab == 1) {
                // Index 1 is latitude and index 0 longitude (see the log in the mode 1 branch), so
                // latitude is passed first.
                MIDlet.networkClient.sendPublicMessage(MIDlet.gpsLongitude, ((MIDlet)this.midlet).cityLabel, MIDlet.listA.title, this.location[1], this.location[0]);
                MIDlet.sentList.add(this.createMessage(this.location, 1));
            } else {
                MIDlet.networkClient.sendPublicMessage(MIDlet.tabCount, ((MIDlet)this.midlet).cityLabel, MIDlet.lastMessage, this.location[1], this.location[0]);

                try {
                    // This only logs. The add still runs, and any exception from it is caught
                    // below, so the message already sent stands.
                    if (MIDlet.sentList == null) {
                        MIDlet.logDebug("    sent messages are null");
                    }

                    LabelElement newMessage = this.createMessage(this.location, 0);
                    MIDlet.sentList.add(newMessage);
                } catch (Exception e) {
                    MIDlet.logDebug("Error in trying to save the sent message");
                }
            }
        } else {
            MIDlet.logDebug(new StringBuffer("    call updatelocation for location: Lat: ").append(this.location[1]).append(" Long: ").append(this.location[0]).toString());
            MIDlet.networkClient.sendLocation((new StringBuffer(String.valueOf(this.location[1]))).toString(), (new StringBuffer(String.valueOf(this.location[0]))).toString());
            MIDlet.friendStoreB.busy = false;
            MIDlet.gameCanvas.showScreen(MIDlet.mapStateScreen, false);
            // Back to mode 0 so the next entry sends a message unless a caller sets mode 1 again.
            this.mode = 0;
            // Stored from pointX/pointY, not from the sent array, and flagged so the next mode 1
            // entry restores it.
            MIDlet.friendStoreB.state.position = new Point(MIDlet.friendStoreB.pointX, MIDlet.friendStoreB.pointY);
            MIDlet.friendStoreB.state.positionSet = true;
            ((MIDlet)this.midlet).startUpdateThread();
        }
    }

    /**
     * Each call uses MIDlet.statusCode as the id and then increments it. Statuscode 7 gives id "7"
     * and leaves 8. Type 0 carries tabCount as index, other types carry -1.
     */
    private LabelElement createMessage(double[] location, int type) {
        MIDlet.logDebug(new StringBuffer("createNewMessage at: ").append(location[1]).append(" ").append(location[0]).append(" : ").append(type).toString());
        this.message = new LabelElement(type);
        this.message.subtitle = MIDlet.userName2;
        this.message.latitude = location[1];
        this.message.longitude = location[0];
        this.message.url = ((MIDlet)this.midlet).cityLabel;
        this.message.source = "GeoMe";
        this.message.outgoing = true;
        this.message.imagePath = MIDlet.listA.title;
        this.message.title = "";
        this.message.id = (new StringBuffer(String.valueOf(MIDlet.statusCode))).toString();
        ++MIDlet.statusCode;
        if (type == 0) {
            this.message.index = MIDlet.tabCount;
        } else {
            this.message.index = -1;
        }

        MIDlet.logDebug("return completed new message");
        return this.message;
    }
}
