/*
 * Shows a wrapped text label (title), with an optional tile panel at its bottom-right, and can
 * move editing to a native TextBox. getHeight measures the label by laying it out at y =
 * screenHeight and takes the larger of the text and the panel. paint draws the overlay, panel and
 * label, and lays the screen out again when the scrollbar comes or goes. When useTextBox is set,
 * handleKey opens a TextBox, and commandAction copies its text back on OK and shows gameCanvas
 * again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class TextInputPanel extends MenuItem2 implements CommandListener {
    public int inputType = 4;
    public boolean changed = false;
    public boolean defaultLastScrollable = false;
    public boolean defaultUseTextBox = false;
    /**
     * Field initializers run in order, so this copies defaultUseTextBox (false). reset restores
     * wasChanged, lastScrollable, boundPanel and fixedWidth from their counterparts, but not
     * useTextBox.
     */
    public boolean useTextBox = this.defaultUseTextBox;
    /**
     * When true, isActive treats the item as active even if it is disabled.
     */
    public boolean wasChanged = this.changed;
    /**
     * Holds screen.scrollable as of the last layout. paint compares it with the live value to see
     * whether the width has changed.
     */
    public boolean lastScrollable = this.defaultLastScrollable;
    public TiledImage contentBox = null;
    /**
     * The panel that is drawn. contentBox is the value reset puts back.
     */
    public TiledImage boundPanel = this.contentBox;
    private int constraints;
    private String boxTitle = "";
    /**
     * Character limit passed to the TextBox.
     */
    private int maxChars = 160;
    private String backLabel;
    private String confirmLabel;
    public int defaultFixedWidth = -1;
    /**
     * -1 means use the computed width. See getWidth for the range that is accepted.
     */
    public int fixedWidth = this.defaultFixedWidth;
    public int minHeight = 0;
    /**
     * Kept so commandAction can read the edited text.
     */
    private TextBox textBox;
    /**
     * Set to 0 by the screens that show this panel; nothing reads them.
     */
    public int selectedIndex;
    public int rowCount;
    public int depth;

    /**
     * Soft-key labels for the TextBox come from ColorNames each time the item is reset.
     */
    public final void reset() {
        super.reset();
        this.wasChanged = this.changed;
        this.lastScrollable = this.defaultLastScrollable;
        this.boundPanel = this.contentBox;
        this.fixedWidth = this.defaultFixedWidth;
        this.backLabel = ColorNames.textBoxBackLabel;
        this.confirmLabel = ColorNames.textBoxOkLabel;
    }

    /**
     * Returns the laid-out text extent plus padTop and padBottom, never less than
     * minHeight. Text is measured on GameScreen.graphics with the body font.
     */
    public final int getHeight() {
        // Without a handler the body font and GameScreen.rowHeight set the row size. With one,
        // handler.getRowHeight and drawLabelWith are used.
        if (this.handler == null) {
            GameScreen.graphics.setFont(GameMidlet.bodyFont);
            int textHeight;
            if (this.boundPanel == null) {
                // Recording the scrollbar state used for this measurement stops paint from laying
                // out again at once.
                this.lastScrollable = screen.scrollable;
                // The label is laid out at y = screenHeight, the screen's bottom edge, and only
                // the returned row count is used: 3 rows at a rowHeight of 12 give 36.
                textHeight = GameScreen.rowHeight * GameMidlet.drawLabel(GameScreen.graphics, this.title, this.padLeft, GameMidlet.screenHeight, this.getWidth(), GameMidlet.screenHeight, 0, GameMidlet.colorPalette[this.palette][GameMidlet.disabledState], GameMidlet.colorPalette[this.palette][GameMidlet.noneState], true);
                return Math.max(this.minHeight, textHeight + this.padTop + this.padBottom);
            } else {
                // With boundPanel the text wraps in the width left after the panel's width. The
                // larger of the text extent and the panel's getHeight wins: 3 rows of 12 = 36
                // against a panel of 40 gives 40 plus padding.
                textHeight = GameScreen.rowHeight * GameMidlet.drawLabel(GameScreen.graphics, this.title, this.padLeft, GameMidlet.screenHeight, this.getWidth() - this.boundPanel.getWidth() - this.padRight, GameMidlet.screenHeight, 0, GameMidlet.colorPalette[this.palette][GameMidlet.disabledState], GameMidlet.colorPalette[this.palette][GameMidlet.noneState], true);
                // padTop and padBottom are on both sides, so this compares the text height with
                // the panel height alone.
                if (textHeight + this.padTop + this.padBottom > this.boundPanel.getHeight() + this.padTop + this.padBottom) {
                    textHeight = GameScreen.rowHeight * GameMidlet.drawLabel(GameScreen.graphics, this.title, this.padLeft, GameMidlet.screenHeight, this.getWidth() - this.boundPanel.getWidth() - this.padRight, GameMidlet.screenHeight, 0, GameMidlet.colorPalette[this.palette][GameMidlet.disabledState], GameMidlet.colorPalette[this.palette][GameMidlet.noneState], true);
                    return Math.max(this.minHeight, textHeight + this.padTop + this.padBottom);
                } else {
                    return Math.max(this.minHeight, this.boundPanel.getHeight() + this.padTop + this.padBottom);
                }
            }
        } else if (this.boundPanel == null) {
            this.lastScrollable = screen.scrollable;
            // Same as the no-panel branch above, but rows come from the handler's row height.
            return Math.max(this.minHeight, this.handler.getRowHeight() * GameMidlet.drawLabelWith(GameScreen.graphics, this.handler, this.title, this.padLeft, GameMidlet.screenHeight, this.getWidth(), GameMidlet.screenHeight, 0, GameMidlet.colorPalette[this.palette][GameMidlet.disabledState], GameMidlet.colorPalette[this.palette][GameMidlet.noneState], true) + this.padTop + this.padBottom);
        } else if (this.handler.getRowHeight() * GameMidlet.drawLabelWith(GameScreen.graphics, this.handler, this.title, this.padLeft, GameMidlet.screenHeight, this.getWidth() - this.boundPanel.getWidth() - this.padRight, GameMidlet.screenHeight, 0, GameMidlet.colorPalette[this.palette][GameMidlet.disabledState], GameMidlet.colorPalette[this.palette][GameMidlet.noneState], true) + this.padTop + this.padBottom > this.boundPanel.getHeight() + this.padTop + this.padBottom) {
            return Math.max(this.minHeight, this.handler.getRowHeight() * GameMidlet.drawLabelWith(GameScreen.graphics, this.handler, this.title, this.padLeft, GameMidlet.screenHeight, this.getWidth() - this.boundPanel.getWidth() - this.padRight, GameMidlet.screenHeight, 0, GameMidlet.colorPalette[this.palette][GameMidlet.disabledState], GameMidlet.colorPalette[this.palette][GameMidlet.noneState], true) + this.padTop + this.padBottom);
        } else {
            return Math.max(this.minHeight, this.boundPanel.getHeight() + this.padTop + this.padBottom);
        }
    }

    /**
     * Usable width is screenWidth, less scrollbarWidth with large text, less padLeft and
     * padRight. fixedWidth overrides it when it lies in 0 to that limit. Example: 240 - 8 -
     * 4 - 4 = 224, so fixedWidth 100 gives 100, while -1 or 300 gives 224.
     */
    public final int getWidth() {
        if (this.fixedWidth > -1 && this.fixedWidth <= (screen.scrollable ? GameMidlet.screenWidth - GameMidlet.scrollbarWidth : GameMidlet.screenWidth) - this.padLeft - this.padRight) {
            return this.fixedWidth;
        } else {
            return (screen.scrollable ? GameMidlet.screenWidth - GameMidlet.scrollbarWidth : GameMidlet.screenWidth) - this.padLeft - this.padRight;
        }
    }

    public final void paint(Graphics graphics, int scroll, int top, int bottom) {
        // A scrollbar appearing or going away changes getWidth and so every item's height, so the
        // screen is laid out again before drawing.
        if (screen.scrollable != this.lastScrollable) {
            this.lastScrollable = screen.scrollable;
            screen.layoutItems();
        }

        // Screen y of the text top. With layoutY 50, top 20, padTop 4 and scroll 30 it is 44.
        this.offset = this.layoutY + top + this.padTop - scroll;
        // The overlay starts padTop above the text, is inset by horizontalPadding / 2 and is
        // horizontalPadding narrower than the item.
        Screen.display.drawOverlay(graphics, GameMidlet.horizontalPadding / 2, this.offset - this.padTop, this.getWidth() - GameMidlet.horizontalPadding, this.getHeight());
        if (this.handler == null) {
            graphics.setFont(GameMidlet.bodyFont);
            if (this.boundPanel != null) {
                // Anchored BOTTOM | RIGHT, the tiles sit at the item's bottom-right corner inside
                // padRight.
                this.boundPanel.drawTiles(graphics, this.getWidth() - this.padRight, this.offset + this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                // weight gets the row count from drawLabel. The text wraps in the width left
                // beside the panel.
                this.weight = GameMidlet.drawLabel(graphics, this.title, this.padLeft, this.offset, this.getWidth() - this.boundPanel.getWidth() - this.padRight, GameMidlet.screenHeight, 0, GameMidlet.colorPalette[this.palette][GameMidlet.disabledState], GameMidlet.colorPalette[this.palette][GameMidlet.noneState], this.selected);
            } else {
                this.weight = GameMidlet.drawLabel(graphics, this.title, this.padLeft, this.offset, this.getWidth(), GameMidlet.screenHeight, 0, GameMidlet.colorPalette[this.palette][GameMidlet.disabledState], GameMidlet.colorPalette[this.palette][GameMidlet.noneState], this.selected);
            }
        } else if (this.boundPanel != null) {
            this.boundPanel.drawTiles(graphics, this.getWidth() - this.padRight, this.offset + this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            this.weight = GameMidlet.drawLabelWith(graphics, this.handler, this.title, this.padLeft, this.offset, this.getWidth() - this.boundPanel.getWidth() - this.padRight, GameMidlet.screenHeight, 0, GameMidlet.colorPalette[this.palette][GameMidlet.disabledState], GameMidlet.colorPalette[this.palette][GameMidlet.noneState], this.selected);
        } else {
            this.weight = GameMidlet.drawLabelWith(graphics, this.handler, this.title, this.padLeft, this.offset, this.getWidth(), GameMidlet.screenHeight, 0, GameMidlet.colorPalette[this.palette][GameMidlet.disabledState], GameMidlet.colorPalette[this.palette][GameMidlet.noneState], this.selected);
        }

    }

    public final boolean isActive() {
        // Active only when visible and either enabled or wasChanged. Disabled with wasChanged
        // false gives false.
        return (!this.enabled && !this.wasChanged || !this.visible) ? false : true;
    }

    public final void handleKey(int keyCode, int action) {
        // Canvas game actions UP (1) and DOWN (6) go to the base handler so focus can move. Any
        // other key opens the TextBox.
        if (this.useTextBox && action != 1 && action != 6) {
            // Back uses Command.BACK (2) and confirm uses Command.OK (4). This panel listens for
            // both.
            this.textBox = createTextBox(this.boxTitle, this.title, this.maxChars, this.constraints, this.backLabel, 2, this.confirmLabel, 4, this);
            Display.getDisplay(Screen.display).setCurrent(this.textBox);
        } else {
            super.handleKey(keyCode, action);
        }

    }

    private static TextBox createTextBox(String title, String text, int maxSize, int constraints, String backLabel, int backType, String confirmLabel, int confirmType, CommandListener listener) {
        TextBox box = new TextBox(title, text, maxSize, constraints);
        box.addCommand(new Command(confirmLabel, confirmType, 1));
        Command backCommand = new Command(backLabel, backType, 1);
        box.addCommand(backCommand);
        box.setCommandListener(listener);
        box.setMaxSize(maxSize);
        return box;
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        // Only the OK command copies the text. BACK discards the edit. Both return to gameCanvas
        // and ask for a redraw.
        if (cmd.getCommandType() == 4) {
            this.title = this.textBox.getString();
        }

        Display.getDisplay(Screen.display).setCurrent(GameMidlet.gameCanvas);
        Screen.display.requestRender();
    }
}
