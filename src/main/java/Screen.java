/*
 * Base for screens that stack MenuItem2 entries vertically and scroll them as one column.
 * layoutItems gives each item its y position and sums totalHeight; paintContent records the view
 * band, decides whether scrolling is needed, paints the items offset by scrollY and draws a
 * proportional scrollbar. The key and pointer handlers move the selected index and scrollY using
 * those measurements. Subclasses fill items2 and itemOptions before onActivate, and navigation and
 * pointer mapping rely on viewTop and viewHeight from the last paint.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Screen extends BaseView {
    public int selected = -1;
    public MenuItem2[] items2;
    public int itemGap = -1;
    public int margin = 0;
    public int scrollY = 0;
    /**
     * Scroll target from a scrollbar press, applied and reset to -1 on the next paint.
     */
    public int pendingScroll = -1;
    /**
     * View band from the last paintContent; viewHeight stays 0 until then, and selectItem skips
     * its scrolling while it is 0.
     */
    public int viewTop = 0;
    public int viewBottom = 0;
    public int viewHeight = 0;
    public int thumbHeight = 0;
    public int thumbY = 0;
    public int maxLabelWidth = -1;
    public int totalHeight;
    public boolean scrollable = false;
    public boolean keepScroll = false;
    public int[] itemOptions;
    public static boolean dirty = false;

    public Screen() {
        super((GameMidlet)null, 0);
    }

    public Screen(GameMidlet midlet, int index) {
        super(midlet, index);
    }

    /**
     * itemOptions must be at least as long as items2. Entry i is the palette for item i.
     */
    public void onActivate() {
        int i;
        for(i = 0; i < this.items2.length; ++i) {
            this.items2[i].screen = this;
        }

        for(i = 0; i < this.items2.length; ++i) {
            this.items2[i].setPalette(this.itemOptions[i]);
        }

        this.layoutItems();
    }

    public final void onSetCurrent() {
        // Items are reset only when GameMidlet.autoScroll is set; the other loops over items2
        // expect every entry to be non-null.
        if(this.items2 != null && GameMidlet.autoScroll) {
            for(int i = 0; i < this.items2.length; ++i) {
                if(this.items2[i] != null) {
                    this.items2[i].reset();
                }
            }

        }
    }

    public final void onHide() {
        for(int i = 0; i < this.items2.length; ++i) {
            this.items2[i].onUpdate();
        }

    }

    public final void onRefresh() {
        for(int i = 0; i < this.items2.length; ++i) {
            this.items2[i].release();
            this.items2[i].onHide();
        }

    }

    /**
     * Stacks items from margin down: invisible items still get a position, the y of whatever
     * follows, but add no height, and a gap follows each visible item except the last index. With
     * margin 8, gap 4 and visible heights 20 and 30, the items sit at 8 and 32 and totalHeight is
     * 8 + 20 + 4 + 30 + 8 = 70.
     */
    public final void layoutItems() {
        if(this.itemGap < 0) {
            this.itemGap = GameScreen.rowHeight / 4;
        }

        this.totalHeight = this.margin;
        // maxLabelWidth is refreshed before positions are assigned.
        this.computeMaxLabelWidth();

        for(int i = 0; i < this.items2.length; ++i) {
            this.items2[i].setLayoutPosition(GameMidlet.horizontalPadding, this.totalHeight);
            if(this.items2[i].visible) {
                this.totalHeight += this.items2[i].getHeight();
                if(i + 1 < this.items2.length) {
                    this.totalHeight += this.itemGap;
                }
            }
        }

        this.totalHeight += this.margin;
    }

    public void onFire() {
    }

    /**
     * Scrolls only once a paint has set viewHeight. With rowHeight 20 and scrollY 50, an item at
     * layoutY 15 pulls the view up to 30 and then 10.
     */
    public final void selectItem(int index) {
        if(this.selected > -1 && this.selected < this.items2.length) {
            this.items2[this.selected].release();
        }

        this.selected = index;
        this.items2[this.selected].press(6);
        if(this.viewHeight > 0) {
            while(this.scrollY > this.items2[this.selected].layoutY) {
                this.scrollY -= GameScreen.rowHeight;
            }

            // When an active item lies above, the view also moves down a row at a time until the
            // item's top is within a row of scrollY or its bottom fits inside the view.
            if(this.selected > 0 && this.hasActiveItem(1)) {
                while(this.scrollY + GameScreen.rowHeight < this.items2[this.selected].layoutY && this.scrollY + this.viewHeight < this.items2[this.selected].layoutY + this.items2[this.selected].getHeight()) {
                    this.scrollY += GameScreen.rowHeight;
                }
            }

            if(this.scrollY < 0) {
                this.scrollY = 0;
            }
        }

    }

    /**
     * Direction 6 moves to the next index and 1 to the previous, each only when hasActiveItem
     * finds a visible active item that way, and each by exactly one index. Without such an item
     * the press scrolls a row instead: down only while the last visible item's bottom lies below
     * the view, up with a floor of 0.
     */
    public final void navigate(int direction) {
        if(direction == 6) {
            if(this.hasActiveItem(6)) {
                if(this.selected >= 0)
                    this.items2[this.selected].release();
                ++this.selected;
                if(this.viewHeight != 0) {
                    while(this.scrollY + this.viewHeight - GameScreen.rowHeight < this.items2[this.selected].layoutY) {
                        this.scrollY += GameScreen.rowHeight;
                    }
                }

                // Items shorter than the view keep scrolling until their bottom also clears the
                // view's last row.
                if(this.items2[this.selected].getHeight() < this.viewHeight) {
                    while(this.scrollY + this.viewHeight - GameScreen.rowHeight < this.items2[this.selected].layoutY + this.items2[this.selected].getHeight()) {
                        this.scrollY += GameScreen.rowHeight;
                    }
                }

                this.items2[this.selected].press(direction);
                return;
            }

            if(this.selected + 1 < this.items2.length && this.scrollY + this.viewHeight - GameScreen.rowHeight < this.lastVisibleItem().getLayoutY() + this.lastVisibleItem().getHeight()) {
                this.scrollY += GameScreen.rowHeight;
                return;
            }
        } else if(direction == 1) {
            if(this.hasActiveItem(1)) {
                this.items2[this.selected].release();
                --this.selected;
                if(this.items2[this.selected].getHeight() < this.viewHeight) {
                    while(this.scrollY > this.items2[this.selected].layoutY) {
                        this.scrollY -= GameScreen.rowHeight;
                    }
                } else {
                    while(this.scrollY > this.items2[this.selected].layoutY + this.items2[this.selected].getHeight() - 2 * GameScreen.rowHeight) {
                        this.scrollY -= GameScreen.rowHeight;
                    }
                }

                if(this.scrollY < GameScreen.rowHeight) {
                    this.scrollY = 0;
                }

                this.items2[this.selected].press(direction);
                return;
            }

            this.scrollY -= GameScreen.rowHeight;
            if(this.scrollY < 0) {
                this.scrollY = 0;
            }
        }

    }

    // Last visible item, or the first item when none is visible
    private Drawable lastVisibleItem() {
        int idx;
        for(idx = this.items2.length - 1; idx != 0 && !this.items2[idx].visible; --idx) {
        }

        return this.items2[idx];
    }

    // Whether a visible, active item exists in the given direction
    private boolean hasActiveItem(int direction) {
        int idx;
        if(direction == 6 && this.selected + 1 < this.items2.length) {
            for(idx = this.selected + 1; idx < this.items2.length; ++idx) {
                if(this.items2[idx].isActive() && this.items2[idx].visible) {
                    return true;
                }
            }

            return false;
        } else if(direction == 1 && this.selected > 0) {
            for(idx = this.selected - 1; idx >= 0; --idx) {
                if(this.items2[idx].isActive() && this.items2[idx].visible) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    public final void onEnter() {
        computeMaxLabelWidth();
    }

    public final void computeMaxLabelWidth() {
        this.maxLabelWidth = 0;

        for(int idx = 0; idx < this.items2.length; ++idx) {
            if(this.maxLabelWidth < this.items2[idx].getLabelWidth()) {
                this.maxLabelWidth = this.items2[idx].getLabelWidth();
            }
        }

    }

    public void paintExtras(Graphics graphics, int top, int height) {
    }

    /**
     * top and bottom bound the band this screen paints in. The previous screen is painted first,
     * clipped to its own band from contentTop to contentBottom.
     */
    public final void paintContent(Graphics graphics, int top, int bottom) {
        this.viewTop = top;
        this.viewBottom = bottom;
        this.thumbHeight = 0;
        this.viewHeight = bottom - top;
        int[] clip;
        // The saved clip is restored afterwards, and paintExtras runs only when a previous screen
        // exists, with totalHeight passed as its height.
        if(this.previous != null) {
            clip = GameScreen.saveClip();
            graphics.setClip(0, this.previous.contentTop, GameMidlet.screenWidth, this.previous.contentBottom - this.previous.contentTop);
            this.previous.paintContent(graphics, this.previous.contentTop, this.previous.contentBottom);
            GameScreen.restoreClip(clip);
            this.paintExtras(graphics, this.viewTop, this.totalHeight);
        }

        // The first paint that finds the content taller than the view marks the screen scrollable
        // and lays the items out again.
        if(this.totalHeight > this.viewHeight) {
            if(!this.scrollable) {
                this.scrollable = true;
                this.layoutItems();
            }

            if(this.pendingScroll >= 0) {
                this.scrollY = this.pendingScroll;
            }
        } else if(!this.keepScroll) {
            this.scrollY = 0;
            this.scrollable = false;
        }

        this.pendingScroll = -1;
        int i = 0;
        // While scrollable and paused, items shift right by the scrollbar width; the translate
        // below undoes it.
        if(this.scrollable && GameMidlet.paused) {
            graphics.translate(GameMidlet.scrollbarWidth, 0);
        }

        for(; i < this.items2.length; ++i) {
            if(this.items2[i].visible && !MenuItem2.isBusy()) {
                this.items2[i].paint(graphics, this.scrollY, top, bottom);
            }
        }

        // The focused selected item is painted a second time so it sits above its neighbours.
        if(this.selected > -1 && this.items2[this.selected].focused) {
            this.items2[this.selected].paint(graphics, this.scrollY, top, bottom);
        }

        if(this.scrollable && GameMidlet.paused) {
            graphics.translate(-GameMidlet.scrollbarWidth, 0);
        }

        if(this.scrollable) {
            // With view 200 and total 500 the thumb is 80 high; scrollY 150 puts it at top + 60,
            // while scrollY 450 would give top + 180 and is pulled back to top + 120 so the thumb
            // ends at bottom.
            this.thumbHeight = this.viewHeight * this.viewHeight / this.totalHeight;
            this.thumbY = top + this.viewHeight * this.scrollY / this.totalHeight;
            if(this.thumbY + this.thumbHeight > bottom) {
                this.thumbY = top + (this.viewHeight - this.thumbHeight);
            }

            GameMidlet.drawScrollbarRight(graphics, top, this.viewHeight);
            this.display.drawVerticalBar(graphics, this.thumbY, this.thumbHeight);
        }

    }

    /**
     * Clamps to 0 through totalHeight - viewHeight; when the content fits, that upper bound is
     * negative and the lower clamp leaves 0.
     */
    public final void scrollBy(int delta) {
        this.scrollY += delta;
        if(this.scrollY > this.totalHeight - this.viewHeight) {
            this.scrollY = this.totalHeight - this.viewHeight;
        }

        if(this.scrollY < 0) {
            this.scrollY = 0;
        }

    }

    public void onAction(int key, int action) {
        // Codes -7 and -11 go to the display's handler, everything else to the selected item, if
        // any.
        if(action != -7 && action != -11) {
            if(this.selected > -1) {
                this.items2[this.selected].handleKey(key, action);
            }

        } else {
            this.display.dispatchHandler();
        }
    }

    public void onPointerPressed(int x, int y) {
        // The test reduces to a scrollable screen pressed within scrollbarWidth of the right edge.
        if(this.scrollable && (!this.scrollable || x >= GameMidlet.screenWidth - GameMidlet.scrollbarWidth)) {
            // Press on the scrollbar: jump the view to the pointer position
            if(this.selected >= 0) {
                this.items2[this.selected].release();
            }

            this.selected = -1;
            int targetY;
            // The thumb's centre follows the pointer: with viewTop 40, viewHeight 200, thumbHeight
            // 80, totalHeight 500 and y 190, targetY is 150 and pendingScroll is 110 * 500 / 200 =
            // 275, which fits since 275 + 200 <= 500.
            if(y > this.thumbHeight / 2 + this.viewTop) {
                targetY = y - this.thumbHeight / 2;
            } else {
                targetY = this.viewTop;
            }

            this.pendingScroll = (targetY - this.viewTop) * this.totalHeight / this.viewHeight;
            if(this.pendingScroll + this.viewHeight > this.totalHeight) {
                this.pendingScroll = this.totalHeight - this.viewHeight;
            }

            // A target under one row snaps to the top unless the view is already there.
            if(this.pendingScroll < GameScreen.rowHeight && this.scrollY != 0) {
                this.pendingScroll = 0;
            }

        } else {
            int itemY = y - this.viewTop + this.scrollY;
            int idx;

            // Skips invisible items and items whose successor starts at or above the point. The
            // selected item keeps the hit while the point is within its measureHeight. The last
            // item takes anything beyond.
            for(idx = 0; idx < this.items2.length - 1 && (!this.items2[idx].visible || itemY >= this.items2[idx + 1].layoutY && (this.selected != idx || itemY >= this.items2[idx].layoutY + this.items2[idx].measureHeight())); ++idx) {
            }

            if(idx < this.items2.length) {
                // Selection moves to the hit item when it is active and not already selected, or
                // when the current selection's item has lost its selected flag.
                if(this.items2[idx].isActive() && this.selected != idx || this.selected != -1 && !this.items2[this.selected].selected) {
                    if(this.selected >= 0) {
                        this.items2[this.selected].release();
                    }

                    this.selected = idx;
                }

                if(this.selected < 0) {
                    this.selected = idx;
                }

                // The item receives the press in content coordinates and, when not yet selected,
                // is pressed with direction 6 as navigate does when moving down.
                this.items2[idx].onPointerPressed(x, itemY);
                if(!this.items2[idx].selected) {
                    this.items2[idx].press(6);
                }
            }

        }
    }

    public void onPointerReleased(int x, int y) {
        int itemY = y - this.viewTop + this.scrollY;
        if(this.selected >= 0)
            this.items2[this.selected].onPointerReleased(x, itemY);
    }

    public void onPointerDragged(int x, int y) {
        // Drags on the scrollbar strip repeat the press mapping and request a render so the
        // pending scroll gets painted.
        if(this.scrollable && x > GameMidlet.screenWidth - GameMidlet.scrollbarWidth) {
            this.onPointerPressed(x, y);
            this.display.requestRender();
        } else {
            int itemY = y - this.viewTop + this.scrollY;
            if(this.selected >= 0)
                this.items2[this.selected].onPointerDragged(x, itemY);
        }
    }

    public final String localize(String text) {
        // Needs a selected item; sets its title to text and returns what setTitle gives back.
        return this.items2[this.selected].setTitle(text);
    }

    public final void onUpdate() {
        this.items2[this.selected].handleKey(-6, -6);
        GameScreen.inputBusy = false;
    }
}
