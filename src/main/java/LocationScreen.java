/**
 * A screen with a text field for a location name above an instruction panel; onActivate clears the
 * field each time. Key -6 sends a lookup by that name, resets the message, map and pending lists
 * and refreshes the home panel, and key -7 returns to the home panel.
 */
public final class LocationScreen extends Screen {

	/**
	 * This constructor leaves items2 and itemOptions unset.
	 */
	public LocationScreen() {
	}

	public LocationScreen(GameMidlet midlet, int id) {
		super(midlet, id);
		items2 = new MenuItem2[2];
		itemOptions = new int[2];
		items2[0] = MIDlet.inputField;
		items2[1] = MIDlet.textPanel;
		for (int idx = 0; idx < itemOptions.length; idx++) {
			itemOptions[idx] = 4;
		}
		showHeader = true;
		showTitleBar = false;
		itemGap = GameScreen.rowHeight / 2;
		margin = GameScreen.rowHeight / 2;
	}

	public final void onActivate() {
		super.onActivate();
		leftKeyLabel = LocalizedStrings.getString("comSearch");
		rightKeyLabel = LocalizedStrings.getString("comBack");
		dialogLeftKeyLabel = LocalizedStrings.getString("comOK");
		headerTitle = LocalizedStrings.getString("setLocation");

		items2[1].visible = true;
		items2[0].visible = true;
		items2[1].title = LocalizedStrings.getString("getLocationInstructions");
		MIDlet.inputField.setMaxWidth(GameMidlet.screenWidth);
		// Mode 1 makes the field's text editable through a TextBox.
		MIDlet.inputField.mode = 1;

		MIDlet.inputField.title = "";
		MIDlet.textPanel.enabled = false;

		selectItem(0);
	}

	/**
	 * Empty, so the screen can be left only through key -7.
	 */
	public final void goBack() {
	}

	public final void onAction(int keyCode, int action) {
		// Tests keyCode rather than action, unlike the friend screen.
		if (keyCode == -7) {
			MIDlet.gameCanvas.startScreen(MIDlet.homePanel, false);
		} else if (keyCode == -6) { // search for the entered location and reload the lists
			MIDlet.networkClient.getLocationByName(MIDlet.inputField.title);
			MIDlet.messageList.reset();
			MIDlet.mapView.reset();
			MIDlet.mapView.clearTiles();
			MIDlet.pendingList.reset();
			MIDlet.mapView.loaded = true;
			MIDlet.mapView.list.onScreen = false;
			MIDlet.homePanel.refreshPanel();
			display.handleKey(4);
		} else {
			super.onAction(keyCode, action);
		}
	}
}
