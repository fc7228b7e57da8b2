import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Selectable list of marked-up rows: HomePanel's list tab, the friends lists and the category
 * list. A row is {markup String, Integer source index, Image or null}; getSelectedIndex returns
 * the source index of the highlighted row. In category mode setItems takes {name, code} rows and
 * getCategory returns the highlighted code. Up and down move the highlight and scroll the
 * screen, FIRE goes to the screen's onFire.
 */
public final class RowList extends MenuItem2 {
    /** Shown when a friends list has no rows. */
    public static String emptyText = "";
    /** Shown on HomePanel's list tab when there are no rows. */
    public static String statusText = "";
    /** Shown on AddFriendsPanel while the contacts are read. */
    public static String progressText = "";
    public static int zoomStep;
    public GameMidlet display;
    public boolean mapVisible;
    public boolean showPins;
    public boolean loading;
    public boolean showHint;
    public boolean autoScroll;
    public boolean showCursor;
    public boolean showFrame;
    public boolean showFriends;
    public boolean showMessages;
    /** Pointer presses pick rows and releases on the picked row fire. */
    public boolean interactive;
    /** Pointer drags scroll the screen once they move more than dragThreshold pixels. */
    public boolean scrollEnabled;
    public int dragThreshold;
    /** Code getCategory returns while no category row is highlighted (-1 is every category). */
    public int categoryCode = -1;
    /** Room kept free right of the rows. */
    public int rightMargin;
    private Object[][] rows;
    private String[][] categories;
    private int[] rowHeights;
    private int current = -1;
    private int lastPointerY;
    private boolean dragged;

    public RowList(GameMidlet display) {
        this.display = display;
    }

    public final void setRows(Object[][] rows, boolean toTop) {
        this.rows = rows;
        this.categories = null;
        this.rowHeights = null;
        if (toTop || this.current >= this.rowCount()) {
            this.current = this.rowCount() > 0 ? 0 : -1;
        }
    }

    /**
     * Same as setRows, for the friends list.
     */
    public final void setFriends(Object[][] rows, boolean toTop) {
        this.setRows(rows, toTop);
    }

    public final void setItems(String[][] items) {
        Object[][] r = null;
        if (items != null) {
            r = new Object[items.length][3];
            for (int i = 0; i < items.length; i++) {
                r[i][0] = items[i][0];
                r[i][1] = new Integer(i);
            }
        }
        this.setRows(r, true);
        this.categories = items != null ? items : new String[0][];
    }

    /**
     * Source index (column 1) of the highlighted row, or -1 when there is none.
     */
    public final int getSelectedIndex() {
        if (this.current < 0 || this.current >= this.rowCount()) {
            return -1;
        }
        return ((Integer) this.rows[this.current][1]).intValue();
    }

    /**
     * Same as getSelectedIndex.
     */
    public final int selectedIndex() {
        return this.getSelectedIndex();
    }

    public final int getCategory() {
        if (this.categories == null || this.current < 0 || this.current >= this.categories.length) {
            return this.categoryCode;
        }
        return Integer.parseInt(this.categories[this.current][1].trim());
    }

    private int rowCount() {
        return this.rows == null ? 0 : this.rows.length;
    }

    private String emptyMessage() {
        if (this.categories != null) {
            return "";
        }
        if (this.screen instanceof HomePanel) {
            return statusText;
        }
        if (this.screen instanceof AddFriendsPanel) {
            return progressText;
        }
        return emptyText;
    }

    private int textWidth(int row) {
        int w = this.getWidth() - this.rightMargin;
        if (row >= 0 && this.rows[row][2] != null) {
            w -= ((Image) this.rows[row][2]).getWidth() + GameScreen.rowHeight / 4;
        }
        return w;
    }

    // Laid out off screen, as TextInputPanel measures its text.
    private int measureRow(String text, int row) {
        if (text == null || text.length() == 0) {
            return GameScreen.rowHeight + GameScreen.rowHeight / 4;
        }
        GameScreen.graphics.setFont(GameMidlet.bodyFont);
        int lines = GameMidlet.drawLabel(GameScreen.graphics, text, this.padLeft, GameMidlet.screenHeight, this.textWidth(row), GameMidlet.screenHeight, 0, GameMidlet.colorPalette[this.palette][GameMidlet.disabledState], GameMidlet.colorPalette[this.palette][GameMidlet.noneState], true);
        int h = GameScreen.rowHeight * (lines < 1 ? 1 : lines);
        if (row >= 0 && this.rows[row][2] != null && ((Image) this.rows[row][2]).getHeight() > h) {
            h = ((Image) this.rows[row][2]).getHeight();
        }
        return h + GameScreen.rowHeight / 4;
    }

    private int rowHeight(int row) {
        if (this.rowHeights == null) {
            this.rowHeights = new int[this.rowCount()];
            for (int i = 0; i < this.rowHeights.length; i++) {
                this.rowHeights[i] = this.measureRow((String) this.rows[i][0], i);
            }
        }
        return this.rowHeights[row];
    }

    // Top of a row relative to the item's first row.
    private int rowTop(int row) {
        int y = 0;
        for (int i = 0; i < row; i++) {
            y += this.rowHeight(i);
        }
        return y;
    }

    // Row at a content y, or -1.
    private int rowAt(int contentY) {
        int y = this.layoutY + this.padTop;
        for (int i = 0; i < this.rowCount(); i++) {
            y += this.rowHeight(i);
            if (contentY < y) {
                return i;
            }
        }
        return -1;
    }

    public final int getHeight() {
        if (!this.visible) {
            return 0;
        }
        int h;
        if (this.rowCount() == 0) {
            h = this.measureRow(this.emptyMessage(), -1);
        } else {
            h = this.rowTop(this.rowCount());
        }
        return h + this.padTop + this.padBottom;
    }

    public final void paint(Graphics g, int scroll, int top, int bottom) {
        this.offset = this.layoutY + top + this.padTop - scroll;
        int colorA = GameMidlet.colorPalette[this.palette][GameMidlet.disabledState];
        int colorB = GameMidlet.colorPalette[this.palette][GameMidlet.noneState];
        g.setFont(GameMidlet.bodyFont);
        if (this.rowCount() == 0) {
            if (this.emptyMessage() == null || this.emptyMessage().length() == 0) {
                return;
            }
            GameMidlet.drawLabel(g, this.emptyMessage(), this.padLeft, this.offset + GameScreen.rowHeight / 8, this.textWidth(-1), GameMidlet.screenHeight, 0, colorA, colorB, true);
            return;
        }
        int y = this.offset;
        for (int i = 0; i < this.rows.length && y < bottom; i++) {
            int h = this.rowHeight(i);
            if (y + h >= top) {
                boolean lit = this.selected && i == this.current;
                if (lit) {
                    this.display.drawFocusBox(g, this.padLeft, y, this.getWidth() - this.rightMargin, h);
                }
                int x = this.padLeft;
                if (this.rows[i][2] != null) {
                    g.drawImage((Image) this.rows[i][2], x + GameMidlet.verticalPadding, y + h / 2, Graphics.LEFT | Graphics.VCENTER);
                    x += ((Image) this.rows[i][2]).getWidth() + GameScreen.rowHeight / 4;
                }
                GameMidlet.drawLabel(g, (String) this.rows[i][0], x, y + GameScreen.rowHeight / 8, this.textWidth(i), GameMidlet.screenHeight, 0, colorA, colorB, lit);
            }
            y += h;
        }
    }

    /**
     * Up and down move the highlight and scroll it into view; past the first or last row the
     * base item moves the focus on. FIRE (8, or -6) goes to the screen.
     */
    public final void handleKey(int keyCode, int action) {
        if (action == Canvas.UP && this.current > 0) {
            this.current--;
            int rowY = this.offset + this.rowTop(this.current);
            if (rowY < this.screen.viewTop) {
                this.screen.scrollBy(rowY - this.screen.viewTop);
            }
        } else if (action == Canvas.DOWN && this.current >= 0 && this.current < this.rowCount() - 1) {
            this.current++;
            int rowBottom = this.offset + this.rowTop(this.current + 1);
            if (rowBottom > this.screen.viewBottom) {
                this.screen.scrollBy(rowBottom - this.screen.viewBottom);
            }
        } else if (action == Canvas.FIRE || action == -6) {
            this.screen.onFire();
        } else {
            super.handleKey(keyCode, action);
        }
    }

    public final void onPointerPressed(int px, int py) {
        if (!this.interactive) {
            return;
        }
        this.lastPointerY = py - this.screen.scrollY;
        this.dragged = false;
        int row = this.rowAt(py);
        if (row >= 0) {
            this.current = row;
        }
    }

    public final void onPointerDragged(int px, int py) {
        if (!this.interactive || !this.scrollEnabled) {
            return;
        }
        int pointerY = py - this.screen.scrollY;
        int delta = this.lastPointerY - pointerY;
        if (delta > this.dragThreshold || -delta > this.dragThreshold) {
            this.screen.scrollBy(delta);
            this.lastPointerY = pointerY;
            this.dragged = true;
        }
    }

    public final void onPointerReleased(int px, int py) {
        if (this.interactive && !this.dragged && this.current >= 0 && this.rowAt(py) == this.current) {
            this.screen.onFire();
        }
    }
}
