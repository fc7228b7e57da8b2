/*
 * Draws one line of text inside a padded box, cutting it with ".." when it does not fit, and can
 * scroll the text sideways as a Tickable task on the game canvas. measureWidth must run before
 * paint, because it sets textWidth, lineHeight, the truncated text and the scroll limit that paint
 * and nextTick use. startAnimation registers the task, nextTick advances scrollOffset, and while
 * scrolling paint draws the full text shifted by that offset. stopAnimation removes the task and
 * resets the offset, so paint goes back to the truncated or full text.
 */
import javax.microedition.lcdui.Graphics;

public class MenuItem implements Tickable {

    public int padTop;
    public int padBottom;
    public int padLeft;
    public int padRight;
    public int align;
    public Object item;
    public int textWidth;
    public int maxWidth;
    public int lineHeight;

    public boolean truncate;
    public int font;
    public LayoutNode list;
    public int fullWidth = 0;
    public int tickStep = 1;
    /**
     * paint draws only when this is 1.
     */
    public int visible = 1;

    /**
     * Mode 5 is the only mode nextTick acts on, stepping the offset and wrapping it to 0.
     */
    public int animMode = 5;
    /**
     * The largest offset reached before wrapping, set in measureWidth.
     */
    private int scrollLimit = 0;
    public int scrollOffset = 0;
    public boolean truncated = false;
    public boolean scrolling = false;
    public boolean animating = true;
    private String truncatedText;

    public MenuItem(Object text) {
        reset();
        item = text;
    }

    public void reset() {
        padTop = 0;
        padBottom = 0;
        padLeft = 0;
        padRight = 0;
        align = Graphics.HCENTER | Graphics.VCENTER;
        textWidth = 0;
        maxWidth = -1;
        truncate = true;
        scrolling = false;
        scrollLimit = 0;
        scrollOffset = 0;
        truncated = false;
        animMode = 5;
        stopAnimation();
    }

    public final void startAnimation() {
        GameMidlet.gameCanvas.addTask(this);
        scrolling = true;
        // While ScrollList.active is true the task is registered but stays idle until animating is
        // set.
        if (!ScrollList.active) {
            animating = true;
        }
    }

    /**
     * Returns the absolute time of the next call. Example: fullWidth 300 and textWidth 120 give a
     * scrollLimit of 220. The offset then climbs by tickStep every 10 ms, rests 610 ms at 220, and
     * rests again at 0 after wrapping. With input disabled the offset snaps to 0.
     */
    public final long nextTick() {
        long l = System.currentTimeMillis();
        if (!animating) {
            return l + 10L;
        }
        scrolling = true;
        switch (animMode) {
            case 5:
                if (scrollOffset <= scrollLimit - tickStep && GameScreen.inputEnabled) {
                    scrollOffset += tickStep;
                } else {
                    scrollOffset = 0;
                }
                break;
            default:
                break;
        }
        if (list != null && GameScreen.inputEnabled) {
            GameMidlet.gameCanvas.engine.requestRender();
        }
        // Stops itself once its layout node is no longer active.
        if (list != null && list.active == false) {
            stopAnimation();
        }
        // pause longer at the start and the end of the scroll
        if (scrollOffset >= scrollLimit || scrollOffset == 0) {
            l += 10L + 600L;
        } else {
            l += 10L;
        }
        return l;
    }

    public final void stopAnimation() {
        animating = false;
        if (GameMidlet.gameCanvas != null) {
            GameMidlet.gameCanvas.removeTask(this);
        }
        scrolling = false;
        scrollOffset = 0;
    }

    /**
     * Example: available 100 with padLeft and padRight of 5 leaves 90. A fullWidth of 150 then
     * gives textWidth 90, sets truncated to true, and returns 100.
     */
    public int measureWidth(LayoutNode layout, int available) {
        fullWidth = 0;
        available -= padLeft + padRight;
        if (item == null) {
            return 0;
        }
        // When the node has no painter, a bold one is made and the row height is used as the line
        // height.
        if (layout.painter == null) {
            layout.painter = new FontPainter(GameScreen.graphics, GameMidlet.boldFont);
            lineHeight = GameScreen.rowHeight;
        } else {
            lineHeight = layout.painter.getLineHeight();
        }
        fullWidth = layout.painter.stringWidth(item.toString());

        if (fullWidth > available) {
            textWidth = available;
        } else {
            textWidth = fullWidth;
        }
        if (maxWidth > 0 && textWidth > maxWidth) {
            textWidth = maxWidth;
        }
        truncated = false;
        if (truncate && fullWidth > textWidth) {
            truncated = true;
            truncatedText = GameMidlet.truncateWithPainter(item.toString(), "..", layout.painter, textWidth);
        }
        // Lets the scroll run a third of the box past the text end. Example: 300 - 120 + 40 = 220.
        scrollLimit = fullWidth - textWidth + textWidth / 3;
        return textWidth + padLeft + padRight;
    }

    public void onSelect() {
    }

    /**
     * left and right are the edges, top is the top, and highlighted selects the disabled
     * colour.
     */
    public void paint(LayoutNode layout, Graphics g, boolean highlighted, int left, int right, int top, int bottom) {
        int clip[];
        if (item == null) {
            return;
        }
        if (layout.painter == null) {
            layout.painter = new FontPainter(g, g.getFont());
        }
        int x = left + padLeft;
        int w = right - padRight;
        int y = top + padTop;

        clip = GameScreen.saveClip();

        int width = w - x;
        if (layout.painter == null) {
            layout.painter = new FontPainter(g, g.getFont());
        }
        int tx = x;
        int ty = y;
        // Bit 1 (HCENTER) centres the text and bit 8 (RIGHT) right-aligns it, but only when there
        // is spare room. Example: x 10, width 100 and textWidth 60 give tx 30 when centred or 50
        // when right-aligned.
        if (width > textWidth) {
            if ((align & 1) == 1) {
                tx = x + (width - textWidth) / 2;
            } else {
                if ((align & 8) == 8) {
                    tx = (x + width) - textWidth;
                }
            }
        }
        // Clips from tx across the box width, so scrolled text is cut on the left at the text
        // start. restoreClip then puts the saved clip back.
        g.setClip(tx, g.getClipY(), width, g.getClipHeight());

        int color = GameMidlet.colorPalette[layout.getCurrentIndex()][GameMidlet.noneState];

        if (highlighted) {
            color = GameMidlet.colorPalette[layout.getCurrentIndex()][GameMidlet.disabledState];
        }
        if (visible == 1) {
            if (scrolling) {
                GameMidlet.drawTextLine(g, layout.painter, item.toString(), tx - scrollOffset, ty, Graphics.TOP | Graphics.LEFT, color, layout.state, layout.animator);
            } else if (truncated) {
                GameMidlet.drawTextLine(g, layout.painter, truncatedText, tx, ty, Graphics.TOP | Graphics.LEFT, color, layout.state, layout.animator);
            } else {
                GameMidlet.drawTextLine(g, layout.painter, item.toString(), tx, ty, Graphics.TOP | Graphics.LEFT, color, layout.state, layout.animator);
            }
        }
        GameScreen.restoreClip(clip);
    }

    /**
     * lineHeight stays 0 until measureWidth first runs.
     */
    public int getTotalHeight() {
        return padTop + padBottom + lineHeight;
    }

    public final void clear() {
        reset();
        item = null;
    }

    public String toString() {
        return (item.toString());
    }

}
