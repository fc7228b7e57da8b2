import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text field with an icon in a cell of rowHeight pixels to its right. Selecting the icon opens
 * the target screen.
 */
public final class ImageTextItem extends TextItem
{
    private int gap = 2;
    public int width;
    public static Image icon;
    public FriendSelectScreen target;
    private int selectLimit;
    
    public final void setMaxWidth(final int width) {
        this.width = width;
    }
    
    public final int getWeight() {
        if (this.labelAbove()) {
            return 2;
        }
        return 1;
    }
    
    /**
     * When the label is above, this returns the wider of field and label. Otherwise it adds the
     * label width and a 5-pixel gap, except when labelMode is 1 with a fixed labelWidth.
     */
    public final int getAvailableHeight() {
        if (this.labelAbove()) {
            if (this.fieldWidth() > GameMidlet.bodyFont.stringWidth(this.text)) {
                return this.fieldWidth();
            }
            return GameMidlet.bodyFont.stringWidth(this.text);
        }
        else {
            if (this.screen.maxLabelWidth > -1) {
                if (super.align == 1) {
                    return this.fieldWidth();
                }
                return this.fieldWidth() + this.screen.maxLabelWidth + 5;
            }
            else {
                return this.fieldWidth() + GameMidlet.bodyFont.stringWidth(this.text) + 5;
            }
        }
    }
    
    /**
     * The field width is the smaller of width and the room left after padding, gap, icon cell and
     * scrollbar. For example, 240 − 10 − 4 = 226, minus gap 2 and rowHeight 20 gives 204, minus a
     * 6-pixel scrollbar gives 198.
     */
    public final int fieldWidth() {
        final int n = GameMidlet.screenWidth - this.scrollX - GameMidlet.verticalPadding;
        int n2 = n - this.gap - GameScreen.rowHeight;
        if (this.screen.scrollable) {
            n2 -= GameMidlet.scrollbarWidth;
        }
        int width;
        if (this.width < n2) {
            width = this.width;
        }
        else {
            width = n2;
        }
        return width;
    }
    
    public final void paint(final Graphics graphics, final int n, final int n2, final int n3) {
        super.offset = super.scrollY + n2 - n;
        final int x = super.scrollX;
        graphics.setFont(GameMidlet.bodyFont);
        if (this.focused) {
            graphics.setColor(MIDlet.colorPalette[super.anchor][MIDlet.pressedStateIndex]);
        }
        else {
            graphics.setColor(MIDlet.colorPalette[super.anchor][MIDlet.normalStateIndex]);
        }
        if (this.focused) {
            graphics.setColor(MIDlet.colorPalette[super.anchor][MIDlet.pressedBorderIndex]);
        }
        else {
            graphics.setColor(MIDlet.colorPalette[super.anchor][MIDlet.normalBorderIndex]);
        }
        // The x where the icon cell begins. onKeyRepeat compares against it, so it holds a value
        // only after the first paint.
        this.selectLimit = x + this.fieldWidth() + this.gap;
        graphics.setColor(GameMidlet.colorPalette[super.anchor][2]);
        // Anchor 3 is HCENTER|VCENTER, which centres the icon in its cell.
        graphics.drawImage(ImageTextItem.icon, x + this.fieldWidth() + this.gap + GameScreen.rowHeight / 2, super.offset + this.getWidth2() / 2, 3);
        if (this.focused) {
            graphics.setColor(MIDlet.colorPalette[super.anchor][MIDlet.focusedState]);
        }
        else {
            graphics.setColor(MIDlet.colorPalette[super.anchor][MIDlet.hoverState]);
        }
        // scroll the text left while focused so its end stays visible
        int n4 = 0;
        if (this.focused && GameMidlet.bodyFont.stringWidth(this.text + this.pendingText) > this.fieldWidth() - 10) {
            // For example, text 150 wide in a field 120 wide shifts left by 150 + 10 − 120 = 40.
            n4 = GameMidlet.bodyFont.stringWidth(this.text + this.pendingText) + 10 - this.fieldWidth();
        }
        super.maxX = x;
        super.textX = x + 5 - n4;
        // The clip keeps shifted text out of the icon cell. The screen clip is restored
        // afterwards.
        graphics.setClip(x, super.offset, this.fieldWidth(), GameScreen.rowHeight);
        graphics.setFont(GameMidlet.bodyFont);
        super.paint(graphics, n, n2, n3);
        graphics.setClip(GameScreen.clipX, GameScreen.clipY, GameScreen.clipWidth, GameScreen.clipHeight);
    }
    
    private void activate() {
        ComposePanel.signupSent = true;
        GameMidlet.gameCanvas.startScreen(this.target, true);
    }
    
    public final void handleKey(final int n, final int n2) {
        if (n2 != -6 && (n2 != 8 || n == 53)) {
            super.handleKey(n, n2);
        }
        else {
            this.activate();
        }
    }
    
    public final void press(final int n) {
        if (this.isActive()) {
            this.focused = true;
            return;
        }
        this.screen.navigate(n);
    }
    
    public final void release() {
        this.focused = false;
    }
    
    public final void onKeyRepeat(final int n, final int n2) {
        // a tap right of the text field hits the icon
        if (n > this.selectLimit) {
            this.activate();
            return;
        }
        super.onKeyRepeat(n, n2);
    }
    
    public final int getBaseline() {
        if (this.text != null) {
            return GameMidlet.bodyFont.stringWidth(this.text);
        }
        return 0;
    }
    
    public ImageTextItem() {
    }
}
