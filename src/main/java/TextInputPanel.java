import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Menu item showing its title text, optionally beside the boundPanel tiles, and able to open a
 * native TextBox to edit the title.
 */
public final class TextInputPanel extends MenuItem2 implements CommandListener {
    public int inputType = 4;
    public boolean changed = false;
    public boolean locked = false;
    public boolean focused2 = false;
    /**
     * Field initializers copy the fields declared above them at construction time. reset() copies
     * again everything except useTextBox.
     */
    public boolean useTextBox = this.focused2;
    public boolean wasChanged = this.changed;
    public boolean wasLocked = this.locked;
    public TiledImage contentBox = null;
    public TiledImage boundPanel = this.contentBox;
    private int maxSize;
    private String text2 = "";
    private int maxChars = 160;
    private String title2;
    private String label;
    public int anchor2 = -1;
    public int savedAnchor = this.anchor2;
    public int minHeight = 0;
    private TextBox textBox;
    /**
     * Set to 0 by the screens that show this panel; nothing reads them.
     */
    public int selectedIndex;
    public int rowCount;
    public int depth;

    public final void reset() {
        super.reset();
        this.wasChanged = this.changed;
        this.wasLocked = this.locked;
        this.boundPanel = this.contentBox;
        this.savedAnchor = this.anchor2;
        // Labels for the TextBox commands are reloaded on every reset.
        this.title2 = ColorNames.textBoxBackLabel;
        this.label = ColorNames.textBoxOkLabel;
    }

    /**
     * Returns the laid-out text extent plus paddingLeft and paddingRight, never less than
     * minHeight. Text is measured on GameScreen.graphics with the body font.
     */
    public final int getWidth2() {
        if (this.handler == null) {
            GameScreen.graphics.setFont(GameMidlet.bodyFont);
            int textHeight;
            if (this.boundPanel == null) {
                // Recording the setting here keeps paint from calling Options.apply for a setting
                // already measured with.
                this.wasLocked = screen.scrollable;
                textHeight = GameScreen.rowHeight * GameMidlet.drawLabel(GameScreen.graphics, this.title, this.paddingTop, GameMidlet.screenHeight, this.getAvailableHeight(), GameMidlet.screenHeight, 0, GameMidlet.colorPalette[this.anchor][GameMidlet.disabledState], GameMidlet.colorPalette[this.anchor][GameMidlet.noneState], true);
                return Math.max(this.minHeight, textHeight + this.paddingLeft + this.paddingRight);
            } else {
                // With boundPanel the text wraps in the width left after the panel's width. The
                // larger of the text extent and the panel's getWidth2 wins: 3 rows of 12 = 36
                // against a panel of 40 gives 40 plus padding.
                textHeight = GameScreen.rowHeight * GameMidlet.drawLabel(GameScreen.graphics, this.title, this.paddingTop, GameMidlet.screenHeight, this.getAvailableHeight() - this.boundPanel.getAvailableHeight() - this.paddingBottom, GameMidlet.screenHeight, 0, GameMidlet.colorPalette[this.anchor][GameMidlet.disabledState], GameMidlet.colorPalette[this.anchor][GameMidlet.noneState], true);
                if (textHeight + this.paddingLeft + this.paddingRight > this.boundPanel.getWidth2() + this.paddingLeft + this.paddingRight) {
                    textHeight = GameScreen.rowHeight * GameMidlet.drawLabel(GameScreen.graphics, this.title, this.paddingTop, GameMidlet.screenHeight, this.getAvailableHeight() - this.boundPanel.getAvailableHeight() - this.paddingBottom, GameMidlet.screenHeight, 0, GameMidlet.colorPalette[this.anchor][GameMidlet.disabledState], GameMidlet.colorPalette[this.anchor][GameMidlet.noneState], true);
                    return Math.max(this.minHeight, textHeight + this.paddingLeft + this.paddingRight);
                } else {
                    return Math.max(this.minHeight, this.boundPanel.getWidth2() + this.paddingLeft + this.paddingRight);
                }
            }
        } else if (this.boundPanel == null) {
            this.wasLocked = screen.scrollable;
            return Math.max(this.minHeight, this.handler.lineCount() * GameMidlet.drawLabelWith(GameScreen.graphics, this.handler, this.title, this.paddingTop, GameMidlet.screenHeight, this.getAvailableHeight(), GameMidlet.screenHeight, 0, GameMidlet.colorPalette[this.anchor][GameMidlet.disabledState], GameMidlet.colorPalette[this.anchor][GameMidlet.noneState], true) + this.paddingLeft + this.paddingRight);
        } else if (this.handler.lineCount() * GameMidlet.drawLabelWith(GameScreen.graphics, this.handler, this.title, this.paddingTop, GameMidlet.screenHeight, this.getAvailableHeight() - this.boundPanel.getAvailableHeight() - this.paddingBottom, GameMidlet.screenHeight, 0, GameMidlet.colorPalette[this.anchor][GameMidlet.disabledState], GameMidlet.colorPalette[this.anchor][GameMidlet.noneState], true) + this.paddingLeft + this.paddingRight > this.boundPanel.getWidth2() + this.paddingLeft + this.paddingRight) {
            return Math.max(this.minHeight, this.handler.lineCount() * GameMidlet.drawLabelWith(GameScreen.graphics, this.handler, this.title, this.paddingTop, GameMidlet.screenHeight, this.getAvailableHeight() - this.boundPanel.getAvailableHeight() - this.paddingBottom, GameMidlet.screenHeight, 0, GameMidlet.colorPalette[this.anchor][GameMidlet.disabledState], GameMidlet.colorPalette[this.anchor][GameMidlet.noneState], true) + this.paddingLeft + this.paddingRight);
        } else {
            return Math.max(this.minHeight, this.boundPanel.getWidth2() + this.paddingLeft + this.paddingRight);
        }
    }

    /**
     * Usable width is screenWidth, less scrollbarWidth with large text, less paddingTop and
     * paddingBottom. savedAnchor overrides it when it lies in 0 to that limit. Example: 240 - 8 -
     * 4 - 4 = 224, so savedAnchor 100 gives 100, while -1 or 300 gives 224.
     */
    public final int getAvailableHeight() {
        if (this.savedAnchor > -1 && this.savedAnchor <= (screen.scrollable ? GameMidlet.screenWidth - GameMidlet.scrollbarWidth : GameMidlet.screenWidth) - this.paddingTop - this.paddingBottom) {
            return this.savedAnchor;
        } else {
            return (screen.scrollable ? GameMidlet.screenWidth - GameMidlet.scrollbarWidth : GameMidlet.screenWidth) - this.paddingTop - this.paddingBottom;
        }
    }

    public final void paint(Graphics media, int posX, int posY, int width) {
        // Options.apply runs once per change of the large-text setting, not on every paint.
        if (screen.scrollable != this.wasLocked) {
            this.wasLocked = screen.scrollable;
            screen.layoutItems();
        }

        this.offset = this.scrollY + posY + this.paddingLeft - posX;
        Screen.display.drawOverlay(media, GameMidlet.horizontalPadding / 2, this.offset - this.paddingLeft, this.getAvailableHeight() - GameMidlet.horizontalPadding, this.getWidth2());
        if (this.handler == null) {
            media.setFont(GameMidlet.bodyFont);
            if (this.boundPanel != null) {
                // Anchor 40 is Graphics.BOTTOM | RIGHT, so the tiles sit at the item's
                // bottom-right corner inside paddingBottom.
                this.boundPanel.drawTiles(media, this.getAvailableHeight() - this.paddingBottom, this.offset + this.getWidth2(), 40);
                this.weight = GameMidlet.drawLabel(media, this.title, this.paddingTop, this.offset, this.getAvailableHeight() - this.boundPanel.getAvailableHeight() - this.paddingBottom, GameMidlet.screenHeight, 0, GameMidlet.colorPalette[this.anchor][GameMidlet.disabledState], GameMidlet.colorPalette[this.anchor][GameMidlet.noneState], this.selected);
            } else {
                this.weight = GameMidlet.drawLabel(media, this.title, this.paddingTop, this.offset, this.getAvailableHeight(), GameMidlet.screenHeight, 0, GameMidlet.colorPalette[this.anchor][GameMidlet.disabledState], GameMidlet.colorPalette[this.anchor][GameMidlet.noneState], this.selected);
            }
        } else if (this.boundPanel != null) {
            this.boundPanel.drawTiles(media, this.getAvailableHeight() - this.paddingBottom, this.offset + this.getWidth2(), 40);
            this.weight = GameMidlet.drawLabelWith(media, this.handler, this.title, this.paddingTop, this.offset, this.getAvailableHeight() - this.boundPanel.getAvailableHeight() - this.paddingBottom, GameMidlet.screenHeight, 0, GameMidlet.colorPalette[this.anchor][GameMidlet.disabledState], GameMidlet.colorPalette[this.anchor][GameMidlet.noneState], this.selected);
        } else {
            this.weight = GameMidlet.drawLabelWith(media, this.handler, this.title, this.paddingTop, this.offset, this.getAvailableHeight(), GameMidlet.screenHeight, 0, GameMidlet.colorPalette[this.anchor][GameMidlet.disabledState], GameMidlet.colorPalette[this.anchor][GameMidlet.noneState], this.selected);
        }

    }

    public final boolean isActive() {
        // False when invisible, or when neither enabled nor wasChanged. True otherwise.
        return (!this.enabled && !this.wasChanged || !this.visible) ? false : true;
    }

    public final void handleKey(int wrongness, int length) {
        // Key codes 1 and 6 always go to the base item, even in TextBox mode.
        if (this.useTextBox && length != 1 && length != 6) {
            // The label passed as the left command gets type 2 (Command.BACK). The right one gets
            // type 4 (Command.OK), which commandAction treats as confirm.
            this.textBox = createTextBox(this.text2, this.title, this.maxChars, this.maxSize, this.title2, 2, this.label, 4, this);
            Display.getDisplay(Screen.display).setCurrent(this.textBox);
        } else {
            super.handleKey(wrongness, length);
        }

    }

    private static TextBox createTextBox(String text, String title, int maxChars, int maxSize, String leftLabel, int leftPriority, String rightLabel, int rightPriority, CommandListener listener) {
        TextBox box;
        (box = new TextBox(text, title, maxChars, maxSize)).addCommand(new Command(rightLabel, rightPriority, 1));
        Command leftCommand = new Command(leftLabel, leftPriority, 1);
        box.addCommand(leftCommand);
        box.setCommandListener(listener);
        box.setMaxSize(maxChars);
        return box;
    }

    /**
     * Only the OK-type command copies the edited text into title, so any other command discards
     * the edit. Either way the game canvas returns and the update thread restarts.
     */
    public final void commandAction(Command cmd, Displayable sb) {
        if (cmd.getCommandType() == 4) {
            this.title = this.textBox.getString();
        }

        Display.getDisplay(Screen.display).setCurrent(GameMidlet.gameCanvas);
        Screen.display.startUpdateThread();
    }
}
