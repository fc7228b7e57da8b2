import javax.microedition.lcdui.Graphics;

/** UI menu-item: Text (Drawable Menu-item) */
public final class TextItem2 extends MenuItem {
    /**
     * Holds the measured text height: line count times line height.
     */
    private int measuredHeight;

    public TextItem2(Object text) {
        super(text);

    }

    // Method: Reset
    // Purpose: Reset all display values and fallback to defaults
    public final void reset() {
        padTop = 0;
        padBottom = 0;
        padLeft = 0;
        padRight = 0;
        align = 3;
        // Until measured again, getTotalHeight reports padding only.
        measuredHeight = 0;
        truncate=true;
    }

    // Method: Width - Measure
    // Purpose: Lay out the text for the given width and store the height it needs
    public final int measureWidth(LayoutNode layoutNode, int tail) {
        if (item == null)
            return tail;
        // Available width after padding, capped by maxWidth when positive. For example tail 240,
        // padding 8+8 and maxWidth 200 give 200.
        textWidth = tail - padLeft - padRight;
        if (maxWidth > 0 && textWidth > maxWidth)
            textWidth = maxWidth;
        int itemTextColor = GameMidlet.colorPalette[layoutNode.getCurrentIndex()][GameMidlet.disabledState];
        int itemTextColor2 = GameMidlet.colorPalette[layoutNode.getCurrentIndex()][GameMidlet.noneState];
        boolean hasFocus = layoutNode.active;

        if (layoutNode.painter == null)
            layoutNode.painter = new FontPainter(GameScreen.graphics, GameScreen.graphics.getFont());
        int horizontalPadding = GameMidlet.horizontalPadding;
        // The global padding is zeroed only for this layout and restored afterwards.
        GameMidlet.horizontalPadding = 0;
        // Drawn at x = -tail, off screen, only to count lines. The returned width is tail
        // unchanged.
        int noOfLines = TextLayout.drawCachedString(GameScreen.graphics, layoutNode.painter, item.toString(), -tail, 0,
                textWidth, padTop, itemTextColor, itemTextColor2, hasFocus);
        // For example 3 lines at 16 px give 48.
        measuredHeight = noOfLines * layoutNode.painter.getHeight();
        GameMidlet.horizontalPadding = horizontalPadding;
        return tail;
    }

    public final void onSelect() {
    }

    // Method: Paint
    // Purpose: Draw item onscreen
    public final void paint(LayoutNode layoutNode, Graphics graphics, boolean hasFocus, int x, int x2, int y, int h) {
        if (item == null)
            return;
        x += padLeft;
        x2 -= padRight;
        int paintedWidth;
        // Nothing is drawn when the padding leaves no width.
        if ((paintedWidth = x2 - x) > 0) {// when menu-item visible
            if (layoutNode.painter == null)
                layoutNode.painter = new FontPainter(graphics, graphics.getFont());

            synchronized (graphics) {
                int[] oldClip = GameScreen.saveClip();
                // Limits drawing to the padded column and keeps the current vertical clip.
                graphics.setClip(x, graphics.getClipY(), paintedWidth, graphics.getClipHeight());
                // Text wraps at a positive maxWidth, as measureWidth measured it.
                if (maxWidth > 0 && paintedWidth > maxWidth)
                    paintedWidth = maxWidth;
                int cursorY = y;
                int itemTextColor = GameMidlet.colorPalette[layoutNode.getCurrentIndex()][GameMidlet.disabledState];
                int itemTextColor2 = GameMidlet.colorPalette[layoutNode.getCurrentIndex()][GameMidlet.noneState];
                int horizontalPadding = GameMidlet.horizontalPadding;
                GameMidlet.horizontalPadding = 0;
                TextLayout.drawCachedString(graphics, layoutNode.painter, item.toString(), x, cursorY,
                        paintedWidth, padTop, itemTextColor, itemTextColor2, hasFocus);
                GameMidlet.horizontalPadding = horizontalPadding;
                GameScreen.restoreClip(oldClip);
                return;
            }
        }
    }// paint

    // Method: Height
    // Purpose: return the measured text height plus padding
    public final int getTotalHeight() {
        // 0 without an item, otherwise text height plus top and bottom padding.
        return (item == null) ? 0 : (measuredHeight + padBottom + padTop);
    }// height
}
