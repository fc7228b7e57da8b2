/*
 * Shows one text panel as a help, about or welcome page, chosen by state, which onActivate turns
 * into the header title, soft-key labels and body text before laying the screen out again. While
 * GeoDownloadPanel.showWelcome is set, activation forces the welcome page; key -6 then clears the
 * flag and opens the home panel, and key -7 does nothing. Otherwise -7 calls the display's
 * handler. Up and down scroll the text by one body-font line.
 */
import javax.microedition.lcdui.Canvas;

public final class ContactScreen extends Screen {
    /**
     * 0 selects help, 1 about and 2 welcome; onActivate reads it and sets 2 itself while the
     * welcome flag is set.
     */
    public int state = 0;

    public ContactScreen(GameMidlet midlet, int index) {
        super(midlet, index);
        this.items2 = new MenuItem2[1];
        this.itemOptions = new int[1];
        this.items2[0] = MIDlet.textPanel;

        for(int i = 0; i < this.itemOptions.length; ++i) {
            this.itemOptions[i] = 4;
        }

        this.showHeader = true;
        this.showTitleBar = false;
        this.itemGap = GameScreen.rowHeight / 2;
        this.margin = GameScreen.rowHeight / 2;
    }

    public final void onAction(int key, int action) {
        if(key == -6) {
            if(GeoDownloadPanel.showWelcome) {
                GeoDownloadPanel.showWelcome = false;
                MIDlet.gameCanvas.startScreen(MIDlet.homePanel, false);
            }

        } else if(key == -7) {
            if(!GeoDownloadPanel.showWelcome) {
                this.display.dispatchHandler();
            }

        } else {
            if(action == Canvas.UP) {
                // Steps up one font line, or snaps to the top when less than a full line remains:
                // with line height 12 and scrollY 10, scrollY becomes 0.
                if(this.scrollY > MIDlet.bodyFont.getHeight()) {
                    this.scrollY -= MIDlet.bodyFont.getHeight();
                    return;
                }

                this.scrollY = 0;
                return;
            }

            if(action == Canvas.DOWN) {
                // Scrolls only while scrollY is below totalHeight; at or past it a down press is
                // dropped rather than passed to the base class.
                if(this.scrollY < this.totalHeight) {
                    this.scrollY += MIDlet.bodyFont.getHeight();
                    return;
                }
            } else {
                super.onAction(key, action);
            }
        }
    }

    public final void onActivate() {
        MIDlet.logDebug("HelpPanel.start");
        this.scrollY = 0;
        super.onActivate();
        if(GeoDownloadPanel.showWelcome) {
            this.state = 2;
        }

        this.dialogLeftKeyLabel = LocalizedStrings.getString("comOK");

        if(this.state == 0) {
            this.headerTitle = LocalizedStrings.getString("help");
            this.leftKeyLabel = "";
            this.rightKeyLabel = LocalizedStrings.getString("comBack");
            this.items2[0].title = LocalizedStrings.getString("helpText");
        } else if(this.state == 2) {
            this.headerTitle = LocalizedStrings.getString("welcomeTitle");
            this.leftKeyLabel = LocalizedStrings.getString("comOK");
            this.rightKeyLabel = "";
            this.items2[0].title = LocalizedStrings.getString("welcomeMessage");
        } else if(this.state == 1) {
            MIDlet.logDebug(" show about string: " + LocalizedStrings.getString("about"));
            this.headerTitle = LocalizedStrings.getString("about");
            this.leftKeyLabel = "";
            this.rightKeyLabel = LocalizedStrings.getString("comBack");
            this.items2[0].title = MIDlet.replaceAll(LocalizedStrings.getString("aboutText"), "APP_VERSION", MIDlet.appId);
        }

        this.items2[0].visible = true;
        this.items2[0].enabled = false;
        this.selectItem(0);
        // Laid out again because the body text set above changes the panel's height after
        // super.onActivate already laid it out.
        this.layoutItems();
        MIDlet.logDebug("HomePanel title: " + this.headerTitle);
    }
}
