/*
 * Abstract base for the app's screens. It holds the texts a screen shows (key labels, title,
 * header and message), an optional option list (keys and labels, with one visit counter and one
 * visit time per key) and an optional command list, plus flags for header, footer and title bar.
 * Subclasses must supply paintContent and onAction. The other hooks do nothing by default, except
 * onKey, which passes the command to the shared GameMidlet, and paintStep, which returns -1. The
 * display reference is static, so all views share whichever GameMidlet was passed to the
 * two-argument constructor last.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseView {
    public BaseView parent;
    public String messageRightKeyLabel;
    public String menuRightKeyLabel;
    public String label;
    public String headerTitle;
    public String message;
    public Object[] extras;
    public String[] keys;
    public String[] labels;
    public int[] visitCounts;
    public int[] visitTimes;
    public IndexedCommand[] items;
    public String selectedKey;
    public int labelWidth;
    public boolean visible;
    public boolean showHeader;
    public boolean showFooter;
    public boolean showTitleBar;
    public boolean messageShown;
    public boolean hasItems;
    public int contentTop;
    public int type;
    public int messageStyle;
    public int contentBottom;
    public BaseView previous;
    /**
     * Shared by every view. Each call of the two-argument constructor overwrites it, so the most
     * recently built view decides which GameMidlet onKey and showMessage use for all views.
     */
    public static GameMidlet display;
    public String leftKeyLabel;
    public String messageLeftKeyLabel;
    public String menuLeftKeyLabel;
    public String dialogLeftKeyLabel;
    public String rightKeyLabel;
    /**
     * Leaves type at 0 and does not touch the static display, so onKey and showMessage use
     * whatever display an earlier constructor call set.
     */
    public BaseView() {
        // Text fields start as empty strings rather than null. keys and extras stay null until
        // initOptions or a subclass fills them.
        this.leftKeyLabel = "";
        this.messageLeftKeyLabel = "";
        this.menuLeftKeyLabel = "";
        this.dialogLeftKeyLabel = "";
        this.rightKeyLabel = "";
        this.messageRightKeyLabel = "";
        this.menuRightKeyLabel = "";
        this.label = "";
        this.headerTitle = "";
        this.message = "";
        this.keys = null;
        this.extras = null;
        this.visible = true;
        this.showHeader = true;
        this.showFooter = true;
        this.showTitleBar = true;
        this.messageShown = false;
        this.hasItems = false;
        this.contentTop = 0;
        this.contentBottom = 0;
        this.previous = null;
        this.parent = null;
    }
    /**
     * Sets the same defaults as the no-argument constructor, then records the view type and the
     * shared display.
     */
    public BaseView(final GameMidlet display, final int type) {
        this.leftKeyLabel = "";
        this.messageLeftKeyLabel = "";
        this.menuLeftKeyLabel = "";
        this.dialogLeftKeyLabel = "";
        this.rightKeyLabel = "";
        this.messageRightKeyLabel = "";
        this.menuRightKeyLabel = "";
        this.label = "";
        this.headerTitle = "";
        this.message = "";
        this.keys = null;
        this.extras = null;
        this.visible = true;
        this.showHeader = true;
        this.showFooter = true;
        this.showTitleBar = true;
        this.messageShown = false;
        this.hasItems = false;
        this.contentTop = 0;
        this.contentBottom = 0;
        this.previous = null;
        this.parent = null;
        this.type = type;
        BaseView.display = display;
        this.hasItems = false;
    }
    /**
     * keys and labels are taken as parallel arrays, and visitCounts and visitTimes get one slot per
     * key. A second call only warns, then replaces all four arrays.
     */
    public final void initOptions(final String[] keys, final String[] labels) {
        if (this.keys != null) {
            System.err.println("Warning: don't initialize twice");
        }
        this.visitCounts = new int[keys.length];
        this.visitTimes = new int[keys.length];
        this.labels = labels;
        this.keys = keys;
    }
    /**
     * Linear search comparing selectedKey with equals. It returns -1 when no options are set, when
     * no key is selected, or when the key is not among keys. With keys {"a","b"} and selectedKey
     * "b" it returns 1, and if keys repeats a value the first match wins.
     */
    public final int indexOfSelected() {
        if (this.keys == null || this.selectedKey == null) {
            return -1;
        }
        for (int i = 0; i < this.keys.length; ++i) {
            if (this.selectedKey.equals(this.keys[i])) {
                return i;
            }
        }
        return -1;
    }
    public abstract void paintContent(final Graphics graphics, final int x, final int y);
    public void onData(final Object o) {
    }
    /**
     * Required key handler; the base class gives no default.
     */
    public abstract void onAction(final int keyCode, final int action);
    public void onPointerPressed(final int x, final int y) {
    }
    public void onPointerDragged(final int x, final int y) {
    }
    public void onPointerReleased(final int x, final int y) {
    }
    /**
     * The default forwards the command to the shared display. An override stops that forwarding
     * unless it calls super.
     */
    public void onKey(final int command) {
        BaseView.display.handleKey(command);
    }
    /**
     * The default draws nothing and returns -1; subclasses with stepped painting override it.
     */
    public int paintStep(final Graphics graphics, final int step) {
        return -1;
    }
    public void onVisibilityChanged(final boolean shown) {
    }
    /**
     * Static, so a subclass can only hide it, not override it per view; this one always returns
     * null, as getExtra does.
     */
    public static Object getState() {
        return null;
    }
    public static Object getExtra() {
        return null;
    }
    public void onActivate() {
    }
    public void onEnter() {
    }
    /**
     * With animations on and the footer shown, the message is only stored on this view and drawn
     * on refresh. Otherwise it goes to the message panel (or the screen stack's message screen),
     * which returns to this view when the message is answered.
     */
    public final void showMessage(final String message, final String leftLabel, final String rightLabel, final int style) {
        // The in-place path needs both animations on and the footer shown. messageShown stays true
        // until onRelease clears it.
        if (GameMidlet.animationsEnabled && !GameMidlet.hideFooter) {
            this.messageShown = true;
            this.message = message;
            this.messageLeftKeyLabel = leftLabel;
            this.messageRightKeyLabel = rightLabel;
            this.messageStyle = style;
            this.onRefresh();
            return;
        }
        // On this path the refresh runs before the panel takes over, while the in-place path
        // refreshes after storing the message.
        this.onRefresh();
        // Without a navigation stack the shared panel is filled directly. With one, the stack
        // navigates to the panel by name, passing the message, both labels and this view. Either
        // way the canvas then starts the shared messagePanel.
        if (GameMidlet.navigationStack == null) {
            BaseView.display.messagePanel.setContent(message, leftLabel, rightLabel, this);
        }
        else {
            GameMidlet.navigationStack.navigate("gekkoMessagePanel", new Object[] { message, leftLabel, rightLabel, this }, true);
        }
        GameMidlet.gameCanvas.startScreen(BaseView.display.messagePanel, true);
    }
    public void onRelease(final int x, final int y) {
        // onActivate runs while messageShown is still set, and only then is the flag cleared.
        this.onActivate();
        this.messageShown = false;
    }
    /**
     * labelWidth becomes the widest command label plus 10 pixels, measured with currentTextFont
     * when it is set and with bodyFont otherwise. Labels 40 and 55 pixels wide give 65, and an
     * empty items array gives 10. items must be set before this is called.
     */
    public final void measureLabels() {
        this.labelWidth = 0;
        for (int i = 0; i < this.items.length; ++i) {
            if (GameMidlet.currentTextFont == null) {
                if (GameMidlet.bodyFont.stringWidth(this.items[i].getLabel()) > this.labelWidth) {
                    this.labelWidth = GameMidlet.bodyFont.stringWidth(this.items[i].getLabel());
                }
            }
            else if (GameMidlet.currentTextFont.stringWidth(this.items[i].getLabel()) > this.labelWidth) {
                this.labelWidth = GameMidlet.currentTextFont.stringWidth(this.items[i].getLabel());
            }
        }
        this.labelWidth += 10;
    }
    /**
     * The canvas commands are removed before the list is swapped and rebuilt only when this view
     * is the current screen, so a background view never installs its commands over the visible
     * screen's. A null array leaves hasItems false.
     */
    public final void setItems(final IndexedCommand[] items) {
        if (GameMidlet.gameCanvas != null) {
            GameMidlet.gameCanvas.removeCommands();
        }
        this.items = items;
        this.hasItems = (this.items != null);
        if (GameScreen.currentScreen == this) {
            GameMidlet.gameCanvas.updateCommands();
        }
    }
    public final void refresh() {
        // Public entry to the overridable onRefresh hook, which does nothing in this class.
        this.onRefresh();
    }
    public void onRefresh() {
    }
    public void onHide() {
    }
    public void onSetCurrent() {
    }
    public void onUpdate() {
    }
    public String localize(final String s) {
        // Returns the text unchanged by default; subclasses can override it.
        return s;
    }
}
