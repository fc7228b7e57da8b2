/*
 * A text field that keeps a square cell, GameScreen.rowHeight wide, to its right for one icon
 * shared by all instances. Tapping that cell or pressing the activating keys opens the target
 * screen. fieldWidth sizes the field from the screen width and the cap set by setMaxWidth. paint
 * draws the icon, records where its cell starts for onPointerPressed, then clips to the field and
 * lets TextItem draw the text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageTextItem extends TextItem
{
    private int gap = 2;
    public int width;
    public static Image icon;
    public FriendSelectScreen target;
    private int iconLeft;
    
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
     * Label above: the wider of the field and the text. Otherwise: the field, a label width, and 5
     * pixels. A set screen.maxLabelWidth replaces this item's own text width, so a 100-pixel field
     * with a maxLabelWidth of 40 gives 145. When align is 1, only the field width is returned.
     */
    public final int getWidth() {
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
     * Example: screenWidth 240, layoutX 10, verticalPadding 4, rowHeight 20 and gap 2 give 204. A
     * scrollbar of 6 on a scrollable screen gives 198. The result is then capped by width, which
     * stays 0 until setMaxWidth is called.
     */
    public final int fieldWidth() {
        final int room = GameMidlet.screenWidth - this.layoutX - GameMidlet.verticalPadding;
        int fieldRoom = room - this.gap - GameScreen.rowHeight;
        if (this.screen.scrollable) {
            fieldRoom -= GameMidlet.scrollbarWidth;
        }
        int width;
        if (this.width < fieldRoom) {
            width = this.width;
        }
        else {
            width = fieldRoom;
        }
        return width;
    }
    
    public final void paint(final Graphics graphics, final int scroll, final int top, final int bottom) {
        super.offset = super.layoutY + top - scroll;
        final int x = super.layoutX;
        graphics.setFont(GameMidlet.bodyFont);
        if (this.focused) {
            graphics.setColor(MIDlet.colorPalette[super.palette][MIDlet.pressedStateIndex]);
        }
        else {
            graphics.setColor(MIDlet.colorPalette[super.palette][MIDlet.normalStateIndex]);
        }
        if (this.focused) {
            graphics.setColor(MIDlet.colorPalette[super.palette][MIDlet.pressedBorderIndex]);
        }
        else {
            graphics.setColor(MIDlet.colorPalette[super.palette][MIDlet.normalBorderIndex]);
        }
        // The x where the icon cell begins. onPointerPressed compares against it, so it holds a value
        // only after the first paint.
        this.iconLeft = x + this.fieldWidth() + this.gap;
        graphics.setColor(GameMidlet.colorPalette[super.palette][2]);
        // Anchor 3 is Graphics.HCENTER|VCENTER, so the icon is centred in the cell after the
        // field.
        graphics.drawImage(ImageTextItem.icon, x + this.fieldWidth() + this.gap + GameScreen.rowHeight / 2, super.offset + this.getHeight() / 2, 3);
        if (this.focused) {
            graphics.setColor(MIDlet.colorPalette[super.palette][MIDlet.focusedState]);
        }
        else {
            graphics.setColor(MIDlet.colorPalette[super.palette][MIDlet.hoverState]);
        }
        // scroll the text left while focused so its end stays visible
        int shift = 0;
        // Example: text plus pending text 130 wide in a 100-wide field. Since 130 > 90, shift =
        // 130 + 10 - 100 = 40.
        if (this.focused && GameMidlet.bodyFont.stringWidth(this.text + this.pendingText) > this.fieldWidth() - 10) {
            shift = GameMidlet.bodyFont.stringWidth(this.text + this.pendingText) + 10 - this.fieldWidth();
        }
        super.maxX = x;
        super.textX = x + 5 - shift;
        // The text is clipped to the field while TextItem paints. Afterwards the screen-wide clip
        // is restored.
        graphics.setClip(x, super.offset, this.fieldWidth(), GameScreen.rowHeight);
        graphics.setFont(GameMidlet.bodyFont);
        super.paint(graphics, scroll, top, bottom);
        graphics.setClip(GameScreen.clipX, GameScreen.clipY, GameScreen.clipWidth, GameScreen.clipHeight);
    }
    
    private void activate() {
        // Sets the shared ComposePanel flag before the target screen starts.
        ComposePanel.signupSent = true;
        GameMidlet.gameCanvas.startScreen(this.target, true);
    }
    
    public final void handleKey(final int keyCode, final int action) {
        // Action -6 activates. So does action 8 with any keyCode except 53. Everything else goes
        // to TextItem's key handling.
        if (action != -6 && (action != 8 || keyCode == 53)) {
            super.handleKey(keyCode, action);
        }
        else {
            this.activate();
        }
    }
    
    /**
     * An active item only takes focus. Otherwise the press moves the screen's focus in that
     * direction.
     */
    public final void press(final int direction) {
        if (this.isActive()) {
            this.focused = true;
            return;
        }
        this.screen.navigate(direction);
    }
    
    public final void release() {
        this.focused = false;
    }
    
    public final void onPointerPressed(final int px, final int py) {
        // a tap right of the text field hits the icon
        if (px > this.iconLeft) {
            this.activate();
            return;
        }
        super.onPointerPressed(px, py);
    }
    
    public final int getLabelWidth() {
        // A null text counts as zero width.
        if (this.text != null) {
            return GameMidlet.bodyFont.stringWidth(this.text);
        }
        return 0;
    }
    
    public ImageTextItem() {
    }
}
