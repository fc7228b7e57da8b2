/*
 * Runs the home screen as a Screen with two child items, the map view and the row list, and shows
 * one of them at a time according to the static tab. A pointer press either hits a header tab box,
 * goes to the child under it in content coordinates, or jumps the scroll position when it lands on
 * the scrollbar. Drags and releases reach only the map. Keypad digits drive the language, header,
 * tab, zoom and navigation actions, and menu commands open other screens. List rows are built from
 * the pending or message collection according to listMode, and they stay cached until the static
 * dirty flag is set again.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Home screen with two tabs. Tab 0 shows MIDlet.mapView and tab 1 shows MIDlet.rowList. The
 * tab number is static, so every instance shares it.
 */
public final class HomePanel extends Screen {

    /**
     * Chooses the row builder in buildRows: 2 builds action rows and 3 builds inbox rows, both
     * from messageList; 0 and any other value build mixed rows from pendingList. openSelectedItem
     * treats 2 and 3 as messageList and every other value as pendingList.
     */
    public static int listMode = 3;
    /**
     * Shared by every instance and by the static helpers: 0 is the map tab and 1 is the list tab.
     * resetToHome and showOnMap change it without touching visibility, so the children only follow
     * once applyTab runs.
     */
    public static int tab = 0;

    /**
     * The NUM0 key reads this to decide which way to switch, and applyTab keeps it in step with
     * the tab it shows.
     */
    private boolean mapTabActive = false;

    /**
     * Holds the last result of buildRows, which is returned unchanged while dirty is false. It is
     * null when the chosen collection was empty at the last build.
     */
    private static Object[][] cachedRows;

    /**
     * Makes onActivate wake the poll thread at most once per instance.
     */
    private boolean notified = false;
    /**
     * Set by markDirty, openSelectedItem and zoomMap, and cleared at the start of every rebuild in
     * buildRows.
     */
    public static boolean dirty = true;

    /**
     * Limits the category and content requests in onActivate to the first activation of this
     * instance.
     */
    private boolean categoriesRequested = false;

    /**
     * Header hit boxes, indexed by tab number. onPointerPressed tests them only while the header
     * is shown, and only boxes that are active.
     */
    private HitBox[] tabBoxes = new HitBox[2];
    /**
     * -1 means no pointer is down. onPointerReleased resets it to -1.
     */
    private int pointerY = -1;

    /**
     * Text width for the row markup, recomputed on each rebuild from the screen, scrollbar, icon
     * and margin sizes.
     */
    private static int panelWidth = 0;

    /**
     * Sets up two child slots with one option each. onActivate sets the labels again every time
     * the screen is shown.
     */
    public HomePanel(GameMidlet midlet, int type) {
        super(midlet, type);
        items2 = new MenuItem2[2];
        itemOptions = new int[2];
        showHeader = true;
        tabBoxes = new HitBox[2];
        // Box 0 leads to the map tab and box 1 to the list tab, because switchTab takes the index
        // as the tab number.
        tabBoxes[0] = MIDlet.loc;
        tabBoxes[1] = MIDlet.gps;

        for (int i = 0; i < itemOptions.length; i++) {
            itemOptions[i] = 0;
        }
        // The slot order matches the tab numbers, so selectItem(tab) in applyTab picks the visible
        // child.
        items2[0] = MIDlet.mapView;
        items2[1] = MIDlet.rowList;

        headerTitle = LocalizedStrings.getString("inbox");
        leftKeyLabel = LocalizedStrings.getString("actions");
        rightKeyLabel = LocalizedStrings.getString("comQuit");
        menuLeftKeyLabel = LocalizedStrings.getString("comSelect");
        menuRightKeyLabel = LocalizedStrings.getString("comCancel");
        showTitleBar = false;
        tab = 1;
        selected = 0;
        tab = 0;
        showFooter = true;

        RowList.statusText = "";
        MIDlet.mapView.scrollEnabled = false;

    }

    public final void onPointerPressed(int x, int y) {
        // Kept for the map child, which receives the raw screen y rather than the content-relative
        // one.
        pointerY = y;

        // A hit on a header tab box consumes the press, so nothing below receives it.
        if (showHeader) {
            if (tabBoxes != null) {
                for (int i = 0; i < tabBoxes.length; i++) {
                    if (tabBoxes[i].active && tabBoxes[i].contains(x, y)) {
                        switchTab(i);
                        return;
                    }
                }
            }
        }

        // Presses left of the scrollbar, or anywhere when the panel is not scrollable, select a
        // child. The else branch handles presses on the scrollbar.
        if ((scrollable && x < GameMidlet.screenWidth - GameMidlet.scrollbarWidth) || !scrollable) {
            // Converts the screen y to content coordinates. Example: y 150, viewTop 20 and scrollY
            // 300 give a cursor of 430, which is compared with the children's layoutY values.
            int cursor = y - viewTop + scrollY;

            int i;
            // Stops before the last index so items2[i + 1] exists. If nothing breaks, i ends on
            // the last item.
            for (i = 0; i < items2.length - 1; i++) {
                // Hidden children are skipped, so on the list tab the hidden map never takes the
                // press.
                if (!items2[i].visible) {
                    continue;
                }

                // Example: with layoutY 0 and 400 for the two children, a cursor of 430 never
                // breaks and lands on child 1, while a cursor of 120 breaks at child 0.
                if ((cursor < items2[i + 1].layoutY)
                        || ((selected == i) && (cursor < items2[i].layoutY + items2[i].measureHeight()))) {
                    break;
                }
            }

            if (i < items2.length) {
                // Moves the selection when the hit child is active and differs from the current
                // one, or when the current child has dropped its own selected flag. The old child
                // is released first, so only one child stays pressed.
                if ((items2[i].isActive() && selected != i)
                        || (selected != -1 && !items2[selected].selected)) {
                    if (selected >= 0) {
                        items2[selected].release();
                    }

                    selected = i;
                }

                // Covers a press that follows a scrollbar press, which left selected at -1, when
                // the hit child was not active.
                if (selected < 0) {
                    selected = i;
                }

                // The map tab gets the raw y saved in pointerY, and the list tab gets the
                // content-relative cursor.
                if (HomePanel.tab == 0) {
                    items2[i].onPointerPressed(x, pointerY);
                } else {
                    items2[i].onPointerPressed(x, cursor);
                }

                // Sends a DOWN press only to a child that does not already report itself selected.
                if (!items2[i].selected) {
                    items2[i].press(Canvas.DOWN);
                }
            }
        } else {
            // A scrollbar press clears the selection before scrolling.
            if (selected >= 0) {
                items2[selected].release();
            }
            selected = -1;

            int targetY;
            // Centres the page on the press. Example: viewTop 20, viewHeight 200, totalHeight 1000,
            // thumbHeight 200, y 170 gives targetY 70 and pendingScroll (70-20)*1000/200 = 250. Any
            // y up to 120 gives 0.
            if (y > thumbHeight / 2 + viewTop) {
                targetY = y - thumbHeight / 2;
            } else {
                targetY = viewTop;
            }
            pendingScroll = (targetY - viewTop) * totalHeight / viewHeight;

            // Clamps the target so the last page ends at the content end. Example: viewHeight 200,
            // totalHeight 1000 and pendingScroll 900 give 800.
            if (pendingScroll + viewHeight > totalHeight) {
                pendingScroll = totalHeight - viewHeight;
            }

            // Snaps to the top when the target is less than one row down and the panel is not
            // already there. Example: rowHeight 20 and pendingScroll 15 give 0.
            if (pendingScroll < GameScreen.rowHeight && scrollY != 0) {
                pendingScroll = 0;
            }
        }

    }

    public final void onPointerDragged(int x, int y) {
        // Drags go only to the selected map child, and the list tab ignores them.
        if (HomePanel.tab == 0 && selected > -1) {
            items2[selected].onPointerDragged(x, y);
        }
    }

    public final void onPointerReleased(int x, int y) {
        if (HomePanel.tab == 0 && selected > -1) {
            items2[selected].onPointerReleased(x, y);
        }
        pointerY = -1;
    }

    private void switchTab(int newTab) {

        // Any number other than 1 becomes 0, so an out-of-range index shows the map.
        switch (newTab) {
            case 0:
                newTab = 0;
                break;
            case 1:
                newTab = 1;
                break;
            default:
                newTab = 0;
                break;
        }

        // Pressing the tab that is already shown does nothing and requests no repaint.
        if (newTab != tab) {
            tab = newTab;
            applyTab(tab);
            if (tab == 0) {
                mapTabActive = true;
            }
            display.requestRender();
        }
    }

    /**
     * Does not set dirty, so buildRows keeps returning the cached rows of the previous mode until
     * markDirty, openSelectedItem or zoomMap sets it.
     */
    public static void setListMode(int mode) {
        listMode = mode;
    }

    /**
     * Runs each time the screen is shown and also from the NUM6 language switch, so every
     * localized label and menu command is set again here.
     */
    public final void onActivate() {
        super.onActivate();
        scrollY = 0;

        headerTitle = LocalizedStrings.getString("inbox");
        leftKeyLabel = LocalizedStrings.getString("actions");
        rightKeyLabel = LocalizedStrings.getString("comQuit");
        menuLeftKeyLabel = LocalizedStrings.getString("comSelect");
        menuRightKeyLabel = LocalizedStrings.getString("comCancel");

        // onKey handles 201, 26 and 202 itself. The other ids go to the superclass.
        setItems(new IndexedCommand[]{
                    new IndexedCommand(LocalizedStrings.getString("getPublic"), 14),
                    new IndexedCommand(LocalizedStrings.getString("composePrivate"), 12),
                    new IndexedCommand(LocalizedStrings.getString("friends"), 3),
                    new IndexedCommand(LocalizedStrings.getString("setLocation"), 201),
                    new IndexedCommand(LocalizedStrings.getString("help"), 26),
                    new IndexedCommand(LocalizedStrings.getString("about"), 202)
                });

        RowList.statusText = LocalizedStrings.noMessages;
        MIDlet.rowList.autoScroll = true;
        MIDlet.rowList.showCursor = true;

        // buildRows returns the cache when nothing is dirty, and it returns null when the chosen
        // collection is empty.
        MIDlet.rowList.setRows(buildRows(), true);

        mapTabActive = true;
        // mapTabActive is set first, and then applyTab sets it again to match whichever tab is
        // restored.
        applyTab(HomePanel.tab);

        // notify must run while holding pollThread, or it throws IllegalMonitorStateException.
        // The flag is set inside the same block.
        if (!messageShown && !notified) {
            synchronized (GeoDownloadPanel.pollThread) {
                this.notified = true;
                GeoDownloadPanel.autoRefresh = true;
                GeoDownloadPanel.pollThread.notify();
            }

        }

        if (!categoriesRequested) {
            MIDlet.log("get message categories\n");
            MIDlet.networkClient.requestCategories();
            categoriesRequested = true;
            MIDlet.log("get content\n");
            // Content id "0" is the same id that zoomMap requests after a zoom change.
            MIDlet.networkClient.getContent("0");

            GeoDownloadPanel.fetchContentNow();

        }

        // The update alert is shown once, because the flag is cleared right after it.
        if (MIDlet.updateAvailable) {
            showMessage(LocalizedStrings.newVersionAlert, LocalizedStrings.alertOkLabel, "", MIDlet.centeredMessage);

            MIDlet.updateAvailable = false;
        }

        display.requestRender();
    }

    /**
     * Shows the outcome of a send, choosing the text from the success flag.
     */
    public final void showConfirm(boolean success) {

        String text = (success ? LocalizedStrings.messageSent : LocalizedStrings.errorSendingMessage);

        showMessage(text, LocalizedStrings.alertOkLabel, "", MIDlet.centeredMessage);

    }

    /**
     * Sets the static tab itself, so callers need not set it first. Any value other than 0 or 1
     * changes no visibility but still runs layoutItems.
     */
    private void applyTab(int newTab) {

        HomePanel.tab = newTab;

        switch (newTab) {
            case 0:
                MIDlet.mapView.visible = true;
                MIDlet.rowList.visible = false;

                selectItem(0);

                mapTabActive = true;
                break;
            case 1:
                MIDlet.mapView.visible = false;
                MIDlet.rowList.visible = true;

                selectItem(1);
                mapTabActive = false;
                break;
            default:
                break;
        }

        layoutItems();

    }

    public final void onAction(int keyCode, int trigger) {
        // NUM6 toggles between language index 0, restored through LocalizedStrings.fillCache, and
        // index 1, loaded from /lang_es.txt. Categories are then marked unloaded and requested
        // again, and onActivate re-applies every label.
        if (keyCode == Canvas.KEY_NUM6) {
            GeoDownloadPanel.categoriesLoaded = false;

            if (MIDlet.languageIndex == 1) {
                LocalizedStrings.fillCache();
                MIDlet.languageIndex = 0;
            } else {
                MIDlet.languageIndex = 1;
                ((MIDlet) display).loadLanguage("/lang_es.txt");
            }
            MIDlet.networkClient.requestCategories();
            onActivate();
            display.requestRender();
            return;
        }

        if (keyCode == Canvas.KEY_NUM9) {
            // NUM9 hides or shows the header and footer together. While the header is hidden,
            // onPointerPressed stops testing the tab boxes.
            if (showHeader) {
                showHeader = false;
                showFooter = false;
            } else {
                showHeader = true;
                showFooter = true;
            }
            display.requestRender();
            return;
        }

        // Switches tabs based on mapTabActive. Before tab 1 is shown the rows are rebuilt, and the
        // quit label becomes the close label.
        if (keyCode == Canvas.KEY_NUM0) {
            if (mapTabActive) {
                refreshPanel();

                mapTabActive = false;
                applyTab(1);

                rightKeyLabel = LocalizedStrings.closeLabel;

            } else {
                applyTab(0);
                mapTabActive = true;
            }
            return;
        }

        if (keyCode == Canvas.KEY_NUM4) {
            MIDlet.networkClient.sendTestMessage();
            return;
        }

        if (keyCode == Canvas.KEY_NUM3) {
            MIDlet.networkClient.sendLogout();
            MIDlet.gameCanvas.startScreen(MIDlet.loginScreen, false);
        }

        // NUM1 is consumed without any action.
        if (keyCode == Canvas.KEY_NUM1) {
            return;
        }

        if (keyCode == Canvas.KEY_NUM8) {
            // NUM8 opens the location panel in mode 1.
            MIDlet.locationPanel.mode = 1;
            MIDlet.gameCanvas.startScreen(MIDlet.locationPanel, true);
            return;
        }

        if (keyCode == Canvas.KEY_NUM2) {
            // NUM2 passes command id 46 to the display's key handler.
            display.handleKey(46);
            return;
        }

        if (keyCode == Canvas.KEY_NUM5) {
            // NUM5 recentres on the device position and shows the map tab.
            MIDlet.tileOutsideView = false;
            resetToHome();
            applyTab(0);
            return;
        }

        if (keyCode == Canvas.KEY_NUM7) {
            MIDlet.networkClient.sendLocation(MIDlet.getCityLatitude(), MIDlet.getCityLongitude());
            return;
        }

        // On the map tab only these keys act: star and pound zoom, UP and LEFT pan by +16, DOWN
        // and RIGHT pan by -16, key -7 goes to the display handler, and FIRE reaches the
        // superclass. Any other key is dropped there. The list tab hands every remaining key to
        // the superclass.
        if (HomePanel.tab == 0) {
            if (keyCode == Canvas.KEY_STAR) {
                zoomMap(20);
            }
            if (keyCode == Canvas.KEY_POUND) {
                zoomMap(21);
            }

            if (trigger == Canvas.UP) {
                MIDlet.mapView.moveVertically(16);
            } else if (trigger == Canvas.DOWN) {
                MIDlet.mapView.moveVertically(-16);
            } else if (trigger == Canvas.LEFT) {
                MIDlet.mapView.moveHorizontally(16);
            } else if (trigger == Canvas.RIGHT) {
                MIDlet.mapView.moveHorizontally(-16);
            } else if (keyCode == -7) {
                display.dispatchHandler();

                return;
            } else if (trigger == Canvas.FIRE) {
                super.onAction(keyCode, trigger);
            }

        } else {
            super.onAction(keyCode, trigger);
        }
    }

    /**
     * Follows the same steps as showOnMap but centres on the device position, and it also asks for
     * messages. It sets only the static tab, so the caller applies the tab.
     */
    private static void resetToHome() {
        MIDlet.setCityCoordinates(MIDlet.getLatitude(), MIDlet.getLongitude());

        tab = 0;

        MIDlet.mapView.resetOffsets();
        MIDlet.mapView.clearTiles();

        MIDlet.pendingList.removeFar();
        GeoDownloadPanel.setZoomLevel(2);
        MIDlet.networkClient.requestTileMetadata(4);
        MIDlet.networkClient.getMessages();

        display.requestRender();

    }

    /**
     * Takes the coordinates as strings, as setCityCoordinates does, and sets only the static tab.
     * The child visibility changes on the next applyTab, for example in onActivate.
     */
    public static void showOnMap(String latitude, String longitude) {
        MIDlet.setCityCoordinates(latitude, longitude);

        tab = 0;

        MIDlet.mapView.resetOffsets();
        MIDlet.mapView.clearTiles();

        MIDlet.pendingList.removeFar();
        GeoDownloadPanel.setZoomLevel(2);
        MIDlet.networkClient.requestTileMetadata(4);

        display.requestRender();

    }

    /**
     * Handles the menu command ids set in onActivate. Ids 26 and 202 open the same contact screen
     * with state 0 and 1.
     */
    public final void onKey(int command) {
        if (command == 201) {
            MIDlet.gameCanvas.startScreen(MIDlet.locationScreen, true);

            display.requestRender();
            return;
        }

        if (command == 26) {
            MIDlet.contactScreen.state = 0;

            MIDlet.gameCanvas.startScreen(MIDlet.contactScreen, true);
            display.requestRender();
            return;
        }

        if (command == 202) {
            MIDlet.contactScreen.state = 1;
            MIDlet.gameCanvas.startScreen(MIDlet.contactScreen, true);
            display.requestRender();
            return;
        }

        ((MIDlet) display).recipientName = "";
        // Any other command clears the recipient name and lock, so those fields are empty when the
        // superclass acts on 14, 12 or 3.
        ComposePanel.recipientLocked = false;

        super.onKey(command);
        display.requestRender();
    }

    // 20 zooms in, 21 zooms out around the current map position
    private static void zoomMap(int zoomCode) {
        // Does nothing while a download is busy, at zoom level 0 for zoom-in, or at maxZoomLevel
        // for zoom-out.
        if (GeoDownloadPanel.busy) {
            return;
        }
        if ((zoomCode == 20) && GeoDownloadPanel.getZoomLevel() == 0) {
            return;
        }
        if ((zoomCode == 21) && GeoDownloadPanel.getZoomLevel() == GeoDownloadPanel.maxZoomLevel) {
            return;
        }

        String longitude;
        String latitude = longitude = null;
        double[] coordinates;
        // Index 1 is used as the latitude and index 0 as the longitude. A 0.0 in either one counts
        // as no usable centre and stops the zoom.
        if ((coordinates = MIDlet.mapView.getCurrentCoordinates())[0] == 0.0D
                || coordinates[1] == 0.0D) {
            return;
        }

        latitude = String.valueOf(coordinates[1]);
        longitude = String.valueOf(coordinates[0]);

        // Clears the map and pending list and stores the new centre before the zoom level changes.
        // Tile metadata and content are requested afterwards for the new level.
        GeoDownloadPanel.clearBusy();
        dirty = true;

        MIDlet.mapView.resetOffsets();
        MIDlet.mapView.clearTiles();
        MIDlet.mapView.recentering = true;

        MIDlet.pendingList.reset();

        MIDlet.setCityCoordinates(latitude, longitude);

        if (zoomCode == 20) {
            GeoDownloadPanel.zoomIn();
        } else {
            GeoDownloadPanel.zoomOut();
        }

        MIDlet.networkClient.requestTileMetadata(4);

        GeoDownloadPanel.setTileIndex(4);

        MIDlet.networkClient.getContent("0");
    }

    /**
     * Does nothing when both lists are empty, when tab 1 has no selection, or when tab 0 has no
     * point within MapView.SEARCH_RADIUS.
     */
    public final void openSelectedItem() {
        // Set before the early returns, so the next buildRows rebuilds even when nothing opens.
        dirty = true;
        int offset = -1;

        if (MIDlet.pendingList.countItems() + MIDlet.messageList.countItems() == 0) {
            return;
        }

        if (HomePanel.tab == 1 && MIDlet.rowList.selectedIndex() == -1) {
            return;
        }

        if (HomePanel.tab == 0) {
            if ((offset = MIDlet.mapView.findNearestPoint(MapView.SEARCH_RADIUS)) == -1) {
                return;
            }
        }

        // On the list tab the row's selected index is used directly as the collection index, and
        // that element is marked read before it opens. The map path opens the nearest point
        // without marking it read.
        if (HomePanel.tab != 0) {
            if (HomePanel.listMode == 2 || HomePanel.listMode == 3) {
                MIDlet.messageList.getAt(MIDlet.rowList.selectedIndex()).setRead(true);
                MIDlet.messageScreen.setMessage(
                        MIDlet.messageList.getAt(MIDlet.rowList.selectedIndex()));

            } else {
                MIDlet.pendingList.getAt(MIDlet.rowList.selectedIndex()).setRead(true);
                MIDlet.messageScreen.setMessage(
                        MIDlet.pendingList.getAt(MIDlet.rowList.selectedIndex()));
            }

        } else if (MIDlet.mapView.usingSecondList) {
            MIDlet.messageScreen.setMessage(
                    MIDlet.messageList.getAt(offset));
        } else {
            MIDlet.messageScreen.setMessage(
                    MIDlet.pendingList.getAt(offset));
        }
    }

    /**
     * FIRE on a pin (tab 0) or on a list row (tab 1) reaches this through the selected item.
     */
    public final void onFire() {
        openSelectedItem();
    }

    public final void refreshPanel() {
        // Rebuilds only while this screen type is current. Otherwise the rows wait for the next
        // onActivate.
        if (GameScreen.currentScreen.type == this.type) {
            MIDlet.rowList.setRows(buildRows(), true);
        }

    }

    public static void markDirty() {
        dirty = true;
    }

    /**
     * Clears dirty before building and nulls the cache. An empty collection therefore leaves
     * cachedRows null, and later calls return null until dirty is set again.
     */
    private static Object[][] buildRows() {
        if (!dirty) {
            return cachedRows;
        }
        dirty = false;
        cachedRows = null;

        // Example: screenWidth 240, scrollbar 6, icon 20, margin 4 and rowHeight 20 give
        // 240-6-20-4-10 = 200.
        panelWidth = GameMidlet.screenWidth - GameMidlet.scrollbarWidth
                - MIDlet.unreadPublicIcon.getWidth() - MIDlet.rowList.rightMargin
                - GameScreen.rowHeight / 2;

        if (HomePanel.listMode == 0) {
            return buildMixedRows(MIDlet.pendingList, panelWidth);

        }
        if (HomePanel.listMode == 2) {
            return buildActionRows(MIDlet.messageList, panelWidth);
        }
        if (HomePanel.listMode == 3) {

            return buildInboxRows(MIDlet.messageList, panelWidth);
        }

        return buildMixedRows(MIDlet.pendingList, panelWidth);
    }

    /**
     * Fills the rows in reverse order: element i goes to row length-1-i, and column 1 keeps i.
     * Example: with three elements, element 0 lands in row 2 holding Integer 0. Column 0 holds the
     * colour and bold markup of sender, category and subject, and column 2 holds the read or
     * unread icon.
     */
    private static Object[][] buildInboxRows(GeoCollection list, int width) {

        if (list.countItems() > 0) {
            cachedRows = new Object[list.countItems()][3];
            for (int i = 0; i < cachedRows.length; i++) {
                Element element;

                // Types 0 and 1 differ only in the colon after the sender. Any other type leaves
                // columns 0 and 2 null.
                if ((element = list.getAt(i)).type == 0) {

                    String categoryName = GeoDownloadPanel.getCategoryName(((LabelElement) element).category);

                    String md = ((LabelElement) element).sender + ": </b>" + categoryName;

                    // The bold line is truncated with extra room, equal to the width of "/b",
                    // beyond the body width.
                    cachedRows[cachedRows.length - (i + 1)][0]
                            = "<c 0x5d6061,0x5d6061><b>" + GameMidlet.truncateText(md, "..", GameMidlet.boldFont, width + GameMidlet.boldFont.stringWidth("/b")) + "<br>" + GameMidlet.truncateText(((LabelElement) element).subject, "..", GameMidlet.bodyFont, width) + "</c>";

                    cachedRows[cachedRows.length - (i + 1)][2] = element.isRead() ? MIDlet.readPublicIcon : MIDlet.unreadPublicIcon;

                }
                if (element.type == 1) {

                    String categoryName = GeoDownloadPanel.getCategoryName(((LabelElement) element).category);

                    String md = ((LabelElement) element).sender + "</b>" + categoryName;

                    cachedRows[cachedRows.length - (i + 1)][0]
                            = "<c 0x5d6061,0x5d6061><b>" + GameMidlet.truncateText(md, "..", GameMidlet.boldFont, width + GameMidlet.boldFont.stringWidth("/b")) + "<br>" + GameMidlet.truncateText(((LabelElement) element).subject, "..", GameMidlet.bodyFont, width) + "</c>";
                    cachedRows[cachedRows.length - (i + 1)][2] = element.isRead() ? MIDlet.readPublicIcon : MIDlet.unreadPublicIcon;

                }
                cachedRows[cachedRows.length - (i + 1)][1] = new Integer(i);
            }

            return cachedRows;
        }
        return null;
    }

    /**
     * Uses the same reversed layout as buildInboxRows, but only type 0 elements get text and an
     * icon.
     */
    private static Object[][] buildActionRows(GeoCollection list, int width) {

        if (list.countItems() > 0) {
            cachedRows = new Object[list.countItems()][3];
            for (int i = 0; i < cachedRows.length; i++) {
                Element element;

                if ((element = list.getAt(i)).type == 0) {

                    String categoryName = GeoDownloadPanel.getCategoryName(((LabelElement) element).category);

                    String md = ((LabelElement) element).sender + "</b>" + categoryName;

                    cachedRows[cachedRows.length - (i + 1)][0]
                            = "<c 0x5d6061,0x5d6061><b>" + GameMidlet.truncateText(md, "..", GameMidlet.boldFont, width + GameMidlet.boldFont.stringWidth("/b")) + "<br>" + GameMidlet.truncateText(((LabelElement) element).subject, "..", GameMidlet.bodyFont, width) + "</c>";
                    cachedRows[cachedRows.length - (i + 1)][2] = element.isRead() ? MIDlet.unreadPublicIcon : MIDlet.readPublicIcon;
                }

                cachedRows[cachedRows.length - (i + 1)][1] = new Integer(i);
            }
            return cachedRows;
        }
        return null;
    }

    /**
     * Uses the same reversed layout and handles types 0, 1 and 3. For types 1 and 3 the closing
     * bold tag is added after truncation, so the full maxWidth goes to the visible text.
     */
    private static Object[][] buildMixedRows(GeoCollection list, int maxWidth) {

        if (list.countItems() > 0) {
            cachedRows = new Object[list.countItems()][3];
            for (int i = 0; i < cachedRows.length; i++) {
                Element element;

                if ((element = list.getAt(i)).type == 0) {

                    String categoryName = GeoDownloadPanel.getCategoryName(((LabelElement) element).category);

                    String md = ((LabelElement) element).sender + ": </b>" + categoryName;

                    cachedRows[cachedRows.length - (i + 1)][0]
                            = "<c 0x5d6061,0x5d6061><b>" + GameMidlet.truncateText(md, "..", GameMidlet.boldFont, maxWidth + GameMidlet.boldFont.stringWidth("/b")) + "<br>" + GameMidlet.truncateText(((LabelElement) element).subject, "..", GameMidlet.bodyFont, maxWidth) + "</c>";
                    cachedRows[cachedRows.length - (i + 1)][2] = element.isRead() ? MIDlet.unreadPublicIcon : MIDlet.readPublicIcon;
                } else if (element.type == 1) {

                    cachedRows[cachedRows.length - (i + 1)][0]
                            = "<c 0x5d6061,0x5d6061><b>" + GameMidlet.truncateText(((LabelElement) element).sender, "..", GameMidlet.boldFont, maxWidth) + "</b><br>" + GameMidlet.truncateText(((LabelElement) element).subject, "..", GameMidlet.bodyFont, maxWidth) + "</c>";

                    // Private messages use their own read and unread images.
                    cachedRows[cachedRows.length - (i + 1)][2] = element.isRead() ? MIDlet.readPrivateMessageImg : MIDlet.unreadPrivateMessageImg;
                } else if (element.type == 3) {

                    cachedRows[cachedRows.length - (i + 1)][0]
                            = "<c 0x5d6061,0x5d6061><b>" + GameMidlet.truncateText(((PoiElement) element).title, "..", GameMidlet.boldFont, maxWidth) + "</b><br>" + GameMidlet.truncateText(((PoiElement) element).summary, "..", GameMidlet.bodyFont, maxWidth) + "</c>";

                    // Type 3 elements are PoiElements, and their icon comes from their category.
                    cachedRows[cachedRows.length - (i + 1)][2] = MIDlet.getCategoryIcon(((PoiElement) element).category);
                }

                cachedRows[cachedRows.length - (i + 1)][1] = new Integer(i);
            }
            return cachedRows;
        }
        return null;
    }

    /**
     * Handles a release on a shown message box. For the add-friends question, action -6 sends id
     * 3, the same id as the friends menu command, and any action closes the box. Other messages go
     * to the superclass.
     */
    public final void onRelease(int keyCode, int action) {
        System.out.println("HomePanel.doMessageKey");

        if ((this.message).equals(LocalizedStrings.addFriendsQuestion)) {
            if (action == -6) {
                this.display.handleKey(3);
            }

            messageShown = false;
            return;
        }

        super.onRelease(keyCode, action);

    }
}
