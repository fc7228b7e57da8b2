public final class LocationScreen extends Screen {

	public LocationScreen() {
	}

	/**
	 * Two items, the location input and the instructions list, both with flag 4.
	 */
	public LocationScreen(GameMidlet midlet, int color) {
		super(midlet, color);
		menuItems = new MenuItem2[2];
		itemFlags = new int[2];
		menuItems[0] = MIDlet.pinsA;
		menuItems[1] = MIDlet.listA;
		for (int idx = 0; idx < itemFlags.length; idx++) {
			itemFlags[idx] = 4;
		}
		enabled = true;
		repaintable = false;
		centerX = UiManager.rowHeight / 2;
		centerY = UiManager.rowHeight / 2;
	}

	/**
	 * Every entry clears the input and disables the list.
	 */
	public final void onEnter() {
		super.onEnter();
		caption = Localization.getString("comSearch");
		suffix = Localization.getString("comBack");
		prefix = Localization.getString("comOK");
		hint = Localization.getString("setLocation");

		menuItems[1].visible = true;
		menuItems[0].visible = true;
		menuItems[1].title = Localization.getString("getLocationInstructions");
		MIDlet.pinsA.setWidth(GameMidlet.screenWidth);
		MIDlet.pinsA.mode = 1;

		MIDlet.pinsA.title = "";
		((MenuItem2) MIDlet.listA).enabled = false;

		selectItem(0);
	}

	/**
	 * Does nothing, so goBack calls from its fields leave this screen as it is.
	 */
	public final void goBack() {
	}

	public final void handleKey(int keyCode, int keyCode2) {
		if (keyCode == -7) {
			MIDlet.gameCanvas.startScreen(MIDlet.mapStateScreen, false);
		} else if (keyCode == -6) { // search for the entered location and reload the lists
			MIDlet.networkClient.getLocationByName(MIDlet.pinsA.title);
			SearchResults.clear();
			MIDlet.friendStoreB.reset();
			MIDlet.friendStoreB.reload();
			MIDlet.pendingList.clear();
			MIDlet.friendStoreB.loaded = true;
			MIDlet.friendStoreB.list.hidden = false;
			MIDlet.buttonBarC.update();
			midlet.setPendingOperation(4);
		} else {
			super.handleKey(keyCode, keyCode2);
		}
	}
}
