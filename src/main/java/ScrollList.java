/*
 * A vertical list of LayoutNode rows inside a screen that keeps one selected row. Key actions 1
 * and 6 move the selection, actions 8 and -6 or a tap on the selected row fire it, and each move
 * scrolls the owning screen so the selection stays in view. As a Tickable it is added to the
 * canvas task list for a slide animation that steps the depth of the old and new rows. It also has
 * a scroll phase, active while scrolling is set, that grows scrollOffset. Each tick repaints under
 * the GameScreen.graphics lock and flushes the canvas. The static active and paused flags are
 * shared by every instance.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollList extends MenuItem2 implements Tickable {
    /**
     * Static, so it is shared by all lists. The constructor sets it, and endScroll and onUpdate
     * clear it.
     */
    public static boolean active      = false;
    /**
     * While it is set, paint returns at once for every list.
     */
    public static boolean paused      = false;
    private int savedSelectionHeight;   // Height of the selected item while a scroll is pending
    /**
     * Guards the pending-scroll bookkeeping in startScroll.
     */
    public Object lock;
    private boolean scrolling;
    private boolean busy;
    /**
     * 0 while no slide runs, 1 after a move by action 1 and 2 after a move by action 6. nextTick
     * reads it to decide which way the rows travel.
     */
    public int moveDirection;
    private int pendingMove;
    /**
     * Length of the slide in milliseconds. nextTick divides by it, so it must be non-zero before
     * an animated slide starts.
     */
    public long animDuration;
    private long animStartTime, scrollStartTime;
    /**
     * Defaults to 500 ms and is the divisor when nextTick computes scrollOffset.
     */
    private long scrollDuration;
    private int scrollDistance;
    private int extraDistance;
    /**
     * Pixels covered so far by the scroll phase. paint fills the highlight band this far below its
     * clip top.
     */
    private int scrollOffset;
    /**
     * Rows in display order. paint, getHeight and the cache code skip null entries.
     */
    private LayoutNode[] items;
    /**
     * Direction of a deferred scroll recorded by startScroll; 0 when none is pending. While it is
     * set, onUpdate keeps the rows' items attached.
     */
    private int pendingDirection;
    private int pendingOffset;
    /**
     * Turns on the slide between the old and the new row after a key move.
     */
    public  boolean animated;
    /**
     * When set, the scroll phase runs extraDistance further and paint also draws the saved
     * background strip.
     */
    public  boolean cyclic;
    /**
     * The constructor and reset copy it into selectionHighlighted.
     */
    public  boolean wantscroll;
    /**
     * When set, firing the selected row first calls its refreshItems.
     */
    public  boolean selectionHighlighted;
    private int[] backgroundPixels;
    /**
     * Shared layout buffers, one per distinct lastIndex among the rows; updateCache builds them.
     */
    private int[][] cachedRows;
    /**
     * Scrollbar width the cache was laid out for. paint rebuilds the cache when the current width
     * differs.
     */
    private int cachedScrollbarWidth;
    public int selectedIndex;
    /**
     * Number of extra one-row scrolls made at a list end without moving the selection. The next
     * real move undoes them.
     */
    private int scrolledCount;
    public int padding;
    public int spacing2;
    /**
     * Row selected before the current move. The slide animates from it to selectedIndex, and
     * nextTick sets it equal again once the slide ends.
     */
    private int focusIndex;
    /**
     * Read once from GameMidlet.backgroundColor when the class loads, so later changes to that
     * color do not reach it.
     */
    private static int highlightColor = GameMidlet.backgroundColor;
    /**
     * nextTick uses it to refill the background under the list during a slide.
     */
    public GameMidlet display;

    /**
     * Sets defaults, then calls super.reset and this.reset, so super.reset runs twice. reset then
     * clears rows and selection and copies wantscroll into selectionHighlighted again. Building
     * any list sets the shared active flag.
     */
    public ScrollList(final GameMidlet display) {
        this.cyclic = true;
        this.padding = 2;
        this.spacing2 = 5;
        this.lock = new Object();
        this.animated = false;
        this.focusIndex = 0;
        this.scrolling = false;
        this.wantscroll = true;
        this.selectionHighlighted = this.wantscroll;
        this.scrollDuration = 500L;
        this.scrollOffset = 0;
        this.pendingDirection = 0;
        this.busy = false;
        this.pendingOffset = 0;
        this.moveDirection = 0;
        this.pendingMove = 0;
        this.display = display;
        super.reset();
        this.reset();
        ScrollList.active = true;
    }

    @Override
    public final void reset() {
        super.reset();
        this.enabled       = true;
        this.pendingMove   = 0;
        if (this.cachedRows != null) {
            for (int i = 0; i < this.cachedRows.length; ++i) {
                if (this.cachedRows[i] != null) {
                    this.cachedRows[i] = null;
                }
            }
        }
        this.cachedRows    = null;
        this.items         = null;
        this.selectedIndex = 0;
        this.scrolledCount = 0;
        this.cachedScrollbarWidth  = 0;
        this.selectionHighlighted = this.wantscroll;
    }

    /**
     * Draws only the rows that overlap top to bottom. Rows wholly above top are skipped while
     * their heights are added to the running offset. With layoutY 0, padTop 2, scroll 50, top 20
     * and rows of 30, offset starts at -28, row 0 ends at 2 and is skipped, and row 1 is drawn
     * from 2. The list offset is kept in the field because key handling and nextTick measure from
     * it.
     */
    public final void paint(final Graphics graphics, final int scroll, final int top, final int bottom) {
        if (this.items == null || this.items.length == 0 || ScrollList.paused) {
            return;
        }
        int scrollbarWidth;
        if (this.screen.scrollable) {
            scrollbarWidth = GameMidlet.scrollbarWidth;
        }
        else {
            scrollbarWidth = 0;
        }
        // layoutItems was given the scrollbar width, so the cache is rebuilt when the screen's
        // scrollbar has appeared or gone since then.
        if (this.cachedRows != null && scrollbarWidth != this.cachedScrollbarWidth) {
            this.updateCache();
        }
        // The clip is saved here and restored at the end because the scroll branch narrows it.
        final int[] clip = GameScreen.saveClip();
        this.offset = this.layoutY + top + this.padTop - scroll;
        int offset = this.offset;
        // Skip the items that lie above the visible area
        int first = 0;
        while (true) {
            final int index = first;
            if (index >= this.items.length) {
                break;
            }
            if (this.items[index] != null) {
                if (offset + this.items[index].getTotalHeight() >= top) {
                    break;
                }
                offset += this.items[index].getTotalHeight();
            }
            first = index + 1;
        }
        for (int index = first; index < this.items.length; ++index) {
            if (this.items[index] != null) {
                this.items[index].paintAt(this, graphics, offset, index, bottom);
                offset += this.items[index].getTotalHeight();
                if (offset > bottom) {
                    // Setting index past the end stops drawing after the first row whose bottom
                    // passes bottom.
                    index = this.items.length;
                }
            }
        }
        // During the scroll phase the list's own height, cut to the visible band, becomes the
        // clip. The highlight band is filled from scrollOffset below the clip top, with the
        // background strip drawn extraDistance above it when cyclic.
        if (ScrollList.active && this.scrolling && this.offset < this.screen.viewBottom) {
            final int start = this.offset;
            int height = this.getHeight();
            if (height > bottom - top) {
                height = bottom - top;
            }
            int clipTop = start;
            if (this.offset < top) {
                clipTop = top;
            }
            if (clipTop + height > bottom) {
                height = bottom - clipTop;
            }
            // The clip width leaves out the scrollbar when the screen scrolls.
            graphics.setClip(clip[0], clipTop, GameMidlet.screenWidth - (this.screen.scrollable ? GameMidlet.scrollbarWidth : 0), height);
            if (this.backgroundPixels != null && this.cyclic) {
                graphics.drawRGB(this.backgroundPixels, 0, GameMidlet.screenWidth, 0, clipTop + this.scrollOffset - this.extraDistance, GameMidlet.screenWidth, this.extraDistance, true);
            }
            graphics.setColor(ScrollList.highlightColor);
            graphics.fillRect(0, clipTop + this.scrollOffset, this.getWidth(), GameMidlet.screenHeight);
        }
        GameScreen.restoreClip(clip);
    }

    /**
     * Registers the list as a canvas task and records the start time. It forces the highlight onto
     * the previously focused row only, so that row still looks selected while it slides away.
     */
    private void startSlide() {
        GameMidlet.gameCanvas.addTask(this);
        this.animStartTime = System.currentTimeMillis();
        this.items[this.focusIndex].forceHighlight = true;
        for (int i = 0; i < this.items.length; ++i) {
            if (i != this.focusIndex) {
                this.items[i].forceHighlight = false;
            }
        }
    }

    /**
     * Does nothing unless the list is visible, enabled and focused (selected). With no rows, the
     * focus is passed on through press(1). Actions 1 and 6 move the selection and actions 8 and -6
     * fire it. Any other action returns after the current row has been detached.
     */
    public final void handleKey(final int keyCode, final int action) {
        if (!this.visible || !this.isActive() || !this.selected) {
            return;
        }
        if (this.items == null) {
            this.press(1);
            return;
        }
        if (this.screen == null) {
            return;
        }
        // A move is ignored while pendingMove and pendingDirection are both non-zero.
        if (action == 6 || action == 1) {
            if (this.pendingMove != 0 && this.pendingDirection != 0) {
                return;
            }
        }
        // The current row loses its extra items and its redraw mark before any action, and
        // focusIndex remembers it as the start of a slide.
        this.items[this.selectedIndex].detachItems();
        this.items[this.selectedIndex].needsRedraw = false;
        this.focusIndex = this.selectedIndex;
        switch (action) {
            default: {
                return;
            }
            case 1: {
                // A row taller than the band from topHeight to contentBottom is paged through
                // first. While its top is hidden above topHeight, action 1 scrolls up by the
                // hidden part or by half the band, whichever is smaller, and keeps the selection.
                // With a band of 200, 150 hidden pixels scroll 100 and 60 hidden pixels scroll 60.
                final int viewHeight = GameScreen.contentBottom - GameScreen.topHeight;
                if (this.items[this.selectedIndex].getTotalHeight() > viewHeight) {
                    int itemTop = this.layoutY - this.screen.scrollY + this.padTop + GameScreen.topHeight;
                    for (int i = 0; i < this.selectedIndex; ++i) {
                        itemTop += this.items[i].getTotalHeight();
                    }
                    if (itemTop < GameScreen.topHeight) {
                        final int hidden = GameScreen.topHeight - itemTop;
                        if (hidden < viewHeight / 2) {
                            this.screen.scrollBy(-hidden);
                            return;
                        }
                        this.screen.scrollBy(-(viewHeight / 2));
                        return;
                    }
                }
                if (this.selectedIndex > 0) {
                    final int previousIndex = this.selectedIndex;
                    --this.selectedIndex;
                    // Steps back over invisible rows and falls back to the starting row if the
                    // index drops below 0; ending on the starting row counts as no move.
                    while (!this.items[this.selectedIndex].visible) {
                        --this.selectedIndex;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = previousIndex;
                        }
                    }
                    // With no row to move to, the view scrolls by one row height and scrolledCount
                    // records it, so a later real move can undo it. Then the screen's
                    // navigate(1) is called.
                    if (this.selectedIndex == previousIndex) {
                        if (this.selectedIndex - this.scrolledCount > 0) {
                            this.screen.scrollBy(-this.items[this.selectedIndex - this.scrolledCount].getTotalHeight());
                            ++this.scrolledCount;
                        }
                        this.screen.navigate(1);
                    }
                    else {
                        // A real move first undoes the extra scrolls recorded in scrolledCount,
                        // one row height each, and then startScroll brings the new row into view.
                        while (this.scrolledCount > 0) {
                            this.screen.scrollBy(-this.items[this.selectedIndex + this.scrolledCount].getTotalHeight());
                            --this.scrolledCount;
                        }
                        this.startScroll(1);
                    }
                }
                else {
                    // On the first row the scroll record is cleared and the screen handles the key
                    // through navigate(1).
                    this.scrolledCount = 0;
                    this.screen.navigate(1);
                }
                // A slide starts only when the selection really changed and animation is on.
                // moveDirection 1 tells nextTick which way the rows travel.
                if (this.focusIndex != this.selectedIndex && this.animated) {
                    this.startSlide();
                    this.moveDirection = 1;
                    return;
                }
                return;
            }
            case -6:
            case 8: {
                // Only a visible selected row fires. The screen's onFire does the work, after the
                // row's refreshItems when selectionHighlighted is set.
                if (this.items[this.selectedIndex].visible) {
                    if (this.selectedIndex >= 0 && this.selectedIndex < this.items.length && this.selectionHighlighted) {
                        this.items[this.selectedIndex].refreshItems();
                    }
                    this.screen.onFire();
                    return;
                }
                return;
            }
            case 6: {
                // Mirror of the paging for action 1: while a too-tall row's bottom is hidden below
                // contentBottom, the view scrolls down by the hidden part, at most half the band.
                final int viewHeight = GameScreen.contentBottom - GameScreen.topHeight;
                if (this.items[this.selectedIndex].getTotalHeight() > viewHeight) {
                    int itemTop = this.layoutY - this.screen.scrollY + this.padTop + GameScreen.topHeight;
                    for (int j = 0; j < this.selectedIndex; ++j) {
                        itemTop += this.items[j].getTotalHeight();
                    }
                    final int itemBottom = itemTop + this.items[this.selectedIndex].getTotalHeight();
                    if (itemBottom > GameScreen.contentBottom) {
                        final int hidden = itemBottom - GameScreen.contentBottom;
                        if (hidden < viewHeight / 2) {
                            this.screen.scrollBy(hidden);
                            return;
                        }
                        this.screen.scrollBy(viewHeight / 2);
                        return;
                    }
                }
                // With a single row ending below contentBottom, the screen scrolls down by the
                // overflow. With contentBottom 300 and the row ending at 340, contentBottom -
                // itemBottom is -40, and its negation scrolls by 40.
                if (this.items.length == 1) {
                    final int topHeight = GameScreen.topHeight;
                    final int contentBottom = GameScreen.contentBottom;
                    final int itemTop = this.layoutY - this.screen.scrollY + this.padTop + topHeight;
                    final int itemBottom = itemTop + this.items[0].getTotalHeight();
                    if (itemBottom > contentBottom) {
                        this.screen.scrollBy(-(contentBottom - itemBottom));
                    }
                }
                if (this.selectedIndex < this.items.length - 1) {
                    // Adds row heights from the list offset through the selected row. If that
                    // running bottom reaches contentBottom, the view scrolls half the band and the
                    // selection stays, so a row cut off at the bottom is revealed before the
                    // selection moves.
                    int offset = this.offset + this.padTop;
                    for (int k = 0; k <= this.selectedIndex; ++k) {
                        offset += this.items[k].getTotalHeight();
                        if (offset >= GameScreen.contentBottom) {
                            this.screen.scrollBy((GameScreen.contentBottom - GameScreen.topHeight) / 2);
                            return;
                        }
                    }
                    final int previousIndex = this.selectedIndex;
                    ++this.selectedIndex;
                    // Steps forward over invisible rows and falls back to the starting row if the
                    // index runs past the last row.
                    while (!this.items[this.selectedIndex].visible) {
                        ++this.selectedIndex;
                        if (this.selectedIndex >= this.items.length) {
                            this.selectedIndex = previousIndex;
                        }
                    }
                    if (this.selectedIndex == previousIndex) {
                        // As for UP, the extra scroll is tracked in scrolledCount before
                        // navigate(6) is called.
                        if (this.items.length > this.selectedIndex + this.scrolledCount) {
                            this.screen.scrollBy(this.items[this.selectedIndex + this.scrolledCount].getTotalHeight());
                            ++this.scrolledCount;
                        }
                        this.screen.navigate(6);
                    }
                    else {
                        // As for action 1, the recorded extra scrolls are undone before
                        // startScroll shows the new row.
                        while (this.scrolledCount > 0) {
                            this.screen.scrollBy(this.items[this.selectedIndex - this.scrolledCount].getTotalHeight());
                            --this.scrolledCount;
                        }
                        this.startScroll(6);
                    }
                }
                else {
                    // On the last row the view still pages down while the rows reach past
                    // contentBottom. Only after that is navigate(6) called.
                    int offset = this.offset + this.padTop;
                    for (int l = 0; l <= this.selectedIndex; ++l) {
                        offset += this.items[l].getTotalHeight();
                        if (offset >= GameScreen.contentBottom) {
                            this.screen.scrollBy((GameScreen.contentBottom - GameScreen.topHeight) / 2);
                            return;
                        }
                    }
                    this.screen.navigate(6);
                }
                // moveDirection 2 marks a downward slide for nextTick.
                if (this.focusIndex != this.selectedIndex && this.animated) {
                    this.startSlide();
                    this.moveDirection = 2;
                    return;
                }
                return;
            }
        }
    }

    /**
     * Height of the selected row, or 0 when there are no rows or the index is out of range.
     */
    private int selectionHeight() {
        if (this.items == null) {
            return 0;
        }
        if (this.selectedIndex >= 0 && this.selectedIndex < this.items.length) {
            return this.items[this.selectedIndex].getTotalHeight();
        }
        return 0;
    }

    /**
     * Total height of all non-null rows plus padTop and padBottom. Returns 0 when hidden
     * or without rows.
     */
    @Override
    public final int getHeight() {
        if (!this.visible) {
            return 0;
        }
        if (this.items == null) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i] != null) {
                total += this.items[i].getTotalHeight();
            }
        }
        return this.padTop + total + this.padBottom;
    }

    public final void clearHighlight() {
        // Drops only the focus flag; the selection index is kept.
        this.selected = false;
    }

    @Override
    public final boolean isActive() {
        return this.enabled;
    }

    /**
     * Decides whether this list takes the focus. An inactive, hidden or empty list, or one whose
     * rows are all invisible, calls navigate(1) when direction is 1 or the screen's selected index
     * is its last element, and navigate(6) otherwise. In every other case it sets selected.
     */
    public final void press(final int direction) {
        if (!this.isActive() || !this.visible || this.items == null) {
            if (direction == 1 || this.screen.items2.length - 1 == this.screen.selected) {
                this.screen.navigate(1);
                return;
            }
            this.screen.navigate(6);
            return;
        }
        else {
            boolean noneVisible = true;
            for (int i = 0; i < this.items.length; ++i) {
                if (this.items[i].visible) {
                    noneVisible = false;
                }
            }
            if (noneVisible && (direction == 1 || this.screen.items2.length - 1 == this.screen.selected)) {
                this.screen.navigate(1);
                return;
            }
            if (noneVisible) {
                this.screen.navigate(6);
                return;
            }
            this.selected = true;
        }
    }

    public final void onPointerPressed(final int x, final int y) {
        if (!this.visible || !this.isActive()) {
            return;
        }
        if (this.items == null) {
            return;
        }
        if (this.items.length == 0) {
            return;
        }
        // Find the item under the given y position
        int index = -1;
        // Subtracts row heights until y is used up. With layoutY 0, padTop 2 and rows of 30,
        // y = 40 leaves 38, then 8, then -22, which gives row 1. A y at or above the list top
        // gives -1 and changes nothing.
        int remaining = y - (this.layoutY + this.padTop);
        while (remaining > 0) {
            ++index;
            if (index >= this.items.length) {
                remaining = 0;
                continue;
            }
            remaining -= this.items[index].getTotalHeight();
        }
        // Tapping the row that is already selected fires it as action 8 does. Tapping another
        // visible row only moves the selection and marks it for redraw. A tap below the last row
        // leaves index at items.length and changes nothing.
        if (this.selectedIndex == index) {
            if (this.selectionHighlighted) {
                this.items[this.selectedIndex].refreshItems();
            }
            this.screen.onFire();
            return;
        }
        if (index < this.items.length && index >= 0 && this.items[index].visible) {
            this.items[this.selectedIndex].detachItems();
            this.selectedIndex = index;
            this.items[this.selectedIndex].needsRedraw = true;
        }
    }

    @Override
    public final long nextTick() {
        final long currentTimeMillis = System.currentTimeMillis();
        if (ScrollList.active && this.scrolling) {
            if (this.scrollStartTime < 0L) {
                this.scrollStartTime = System.currentTimeMillis();
            }
            if (this.cyclic) {
                // Progress is linear in elapsed time. With scrollDistance 60, extraDistance 20 and
                // 250 of 500 ms gone, scrollOffset is 80 * 250 / 500 = 40.
                this.scrollOffset = (int)((this.scrollDistance + this.extraDistance) * (System.currentTimeMillis() - this.scrollStartTime) / this.scrollDuration);
            }
            else {
                this.scrollOffset = (int)(this.scrollDistance * (System.currentTimeMillis() - this.scrollStartTime) / this.scrollDuration);
            }
            // Painting and flushing run while holding the shared graphics object's monitor, as the
            // slide branch below also does.
            synchronized (GameScreen.graphics) {
                this.paint(GameScreen.graphics, this.screen.scrollY, this.screen.viewTop, this.screen.viewBottom);
                GameMidlet.gameCanvas.flushGraphics();
            }
            // Once the offset reaches the full distance, the scroll ends and every row's items are
            // enabled again; both branches return 0.
            if (this.cyclic && this.scrollOffset >= this.scrollDistance + this.extraDistance) {
                this.endScroll();
                if (this.items.length > 0) {
                    for (int i = 0; i < this.items.length; ++i) {
                        this.items[i].setItemsEnabled(true);
                    }
                    return 0L;
                }
                return 0L;
            }
            else if (!this.cyclic && this.scrollOffset >= this.scrollDistance) {
                this.endScroll();
                if (this.items.length > 0) {
                    for (int j = 0; j < this.items.length; ++j) {
                        this.items[j].setItemsEnabled(true);
                    }
                    return 0L;
                }
                return 0L;
            }
            else {
                return currentTimeMillis + 10L;
            }
        }
        else {
            if (this.animated) {
                // For moveDirection 2 the old row's depth grows from 0 to its height over
                // animDuration, while the new row starts one row plus padding above and follows
                // it. With a 40-pixel row, padTop and padBottom of 2 and half the time gone, the
                // old row is at 20 and the new one at -(44 - 20) = -24.
                if (this.moveDirection == 2) {
                    this.items[this.focusIndex].depth = (int)(this.items[this.focusIndex].getTotalHeight() * (System.currentTimeMillis() - this.animStartTime) / this.animDuration);
                    this.items[this.selectedIndex].depth = -(this.items[this.selectedIndex].getTotalHeight() + this.padTop + this.padBottom - this.items[this.focusIndex].depth);
                }
                else if (this.moveDirection == 1) {
                    // For moveDirection 1 the new row starts one row plus padding below and falls
                    // toward 0, while the old row rises by the same amount. With the numbers
                    // above, the new row is at 44 - 20 = 24 and the old one at -20. Both steps use
                    // the old row's height.
                    this.items[this.selectedIndex].depth = this.items[this.selectedIndex].getTotalHeight() + this.padTop + this.padBottom - (int)(this.items[this.focusIndex].getTotalHeight() * (System.currentTimeMillis() - this.animStartTime) / this.animDuration);
                    this.items[this.focusIndex].depth = -(int)(this.items[this.focusIndex].getTotalHeight() * (System.currentTimeMillis() - this.animStartTime) / this.animDuration);
                }
                synchronized (GameScreen.graphics) {
                    // The background from the list offset down to contentBottom is refilled before
                    // the rows are painted at their new depths.
                    this.display.fillBackground(GameScreen.graphics, this.offset, GameScreen.contentBottom);
                    this.paint(GameScreen.graphics, this.screen.scrollY, this.screen.viewTop, this.screen.viewBottom);
                    GameMidlet.gameCanvas.flushGraphics();
                }
                // The slide ends when the old row has travelled its full height (direction 2) or
                // the new row has reached depth 0 (direction 1). The task is then removed, the
                // forced highlight dropped, and focusIndex catches up with the selection.
                if ((this.moveDirection == 2 && this.items[this.focusIndex].depth >= this.items[this.focusIndex].getTotalHeight()) || (this.moveDirection == 1 && this.items[this.selectedIndex].depth <= 0)) {
                    GameMidlet.gameCanvas.removeTask(this);
                    this.items[this.focusIndex].forceHighlight = false;
                    this.focusIndex = this.selectedIndex;
                    this.moveDirection = 0;
                }
            }
            // Also returned when animated is off, so the task keeps ticking until something
            // removes it.
            return currentTimeMillis + 10L;
        }
    }

    /**
     * Clears the pending-scroll state and removes the task. It also clears the shared active flag,
     * which stops the scroll branch for every list.
     */
    private void endScroll() {
        this.pendingDirection = 0;
        this.busy             = false;
        this.pendingOffset    = 0;
        GameMidlet.gameCanvas.removeTask(this);
        this.scrolling        = false;
        ScrollList.active             = false;
    }

    @Override
    public final void onHide() {
        this.onUpdate();
    }

    @Override
    public final void onUpdate() {
        // Rows lose their extra items only when no deferred scroll is pending. The scroll and task
        // state are cleared either way.
        if (this.items != null && this.items.length > 0 && this.pendingDirection == 0 && !this.busy) {
            for (int i = 0; i < this.items.length; ++i) {
                this.items[i].detachItems();
            }
        }
        this.pendingDirection = 0;
        this.busy             = false;
        this.pendingOffset    = 0;
        GameMidlet.gameCanvas.removeTask(this);
        this.scrolling        = false;
        ScrollList.active             = false;
    }

    /**
     * Marks the new row for redraw and scrolls the screen just enough to show it, at most half the
     * band between topHeight and contentBottom. With a band of 240, a downward move whose row ends
     * 150 past contentBottom scrolls 120, and one ending 30 past scrolls 30. While pendingMove is
     * non-zero, the scroll is deferred instead, keeping the direction and the selected row's
     * height.
     */
    private void startScroll(final int direction) {
        this.items[this.selectedIndex].needsRedraw = true;
        synchronized (this.lock) {
            if (this.pendingMove == 0) {
                this.pendingDirection = 0;
                final int alignOffset = this.computeAlignOffset(direction);
                final int halfView = (GameScreen.contentBottom - GameScreen.topHeight) / 2;
                int amount;
                if (direction == 6) {
                    amount = Math.min(alignOffset, halfView);
                }
                else {
                    amount = Math.max(alignOffset, -halfView);
                }
                this.screen.scrollBy(amount);
            }
            else {
                this.busy             = true;
                this.pendingDirection = direction;
                this.savedSelectionHeight = this.selectionHeight();
                if (this.pendingDirection == 1 || this.pendingDirection == 6) {
                    this.pendingOffset = this.savedSelectionHeight;
                }
            }
        }
    }

    /**
     * Clamps index into range and returns how far that row sits outside the band from topHeight to
     * contentBottom, negative above it. Returns 0 when it fits or nothing is laid out.
     */
    private int offsetToShow(int index) {
        final int topHeight = GameScreen.topHeight;
        final int contentBottom = GameScreen.contentBottom;
        if (this.items == null) {
            return 0;
        }
        if (this.items.length == 0) {
            return 0;
        }
        if (index >= this.items.length) {
            index = this.items.length - 1;
        }
        if (index < 0) {
            index = 0;
        }
        if (this.screen == null) {
            return 0;
        }
        int itemTop = this.layoutY - this.screen.scrollY + this.padTop + topHeight;
        int itemBottom = 0;
        for (int i = 0; i < index; ++i) {
            if (this.items[i] != null) {
                itemTop += this.items[i].getTotalHeight();
            }
        }
        // A null row keeps itemBottom at 0, so only the test against topHeight can apply.
        if (this.items[index] != null) {
            itemBottom = itemTop + this.items[index].getTotalHeight();
        }
        if (itemTop < topHeight) {
            return itemTop - topHeight;
        }
        if (itemBottom > contentBottom) {
            return itemBottom - contentBottom;
        }
        return 0;
    }

    /**
     * Reapplies the palette, rebuilds the row cache for the new rows and returns the selection to
     * the first row.
     */
    public final void setItems(final LayoutNode[] items) {
        this.items         = items;
        this.setPalette(this.palette);
        this.updateCache();
        // scrolledCount and focusIndex keep their old values.
        this.selectedIndex = 0;
    }

    /**
     * Distance to scroll so the selected row fits. For direction 1 the row's top is measured
     * against topHeight, and otherwise its bottom against contentBottom. The result is 0 when that
     * edge is already inside. A row taller than the band gets half the band instead, negative for
     * direction 1. With topHeight 20 and the row top at -10, direction 1 gives -30.
     */
    private int computeAlignOffset(final int direction) {
        final int topHeight = GameScreen.topHeight;
        final int contentBottom = GameScreen.contentBottom;
        int itemTop = this.layoutY - this.screen.scrollY + this.padTop + topHeight;
        for (int i = 0; i < this.selectedIndex; ++i) {
            itemTop += this.items[i].getTotalHeight();
        }
        final int itemBottom = itemTop + this.items[this.selectedIndex].getTotalHeight();
        if (direction == 1) {
            if (itemTop > topHeight) {
                return 0;
            }
            if (this.items[this.selectedIndex].getTotalHeight() > contentBottom - topHeight) {
                return -(contentBottom - topHeight) / 2;
            }
            return itemTop - topHeight;
        }
        if (itemBottom < contentBottom) {
            return 0;
        }
        if (this.items[this.selectedIndex].getTotalHeight() > contentBottom - topHeight) {
            return (contentBottom - topHeight) / 2;
        }
        return itemBottom - contentBottom;
    }

    /**
     * Returns null instead of throwing when there are no rows or the index is out of range.
     */
    public final LayoutNode getItem(final int index) {
        if (this.items == null) {
            return null;
        }
        if (index < 0 || index >= this.items.length) {
            return null;
        }
        return this.items[index];
    }

    /**
     * Rows sharing a lastIndex share one int buffer, sized from the item count of the first such
     * row plus one, and each row lays its items out into it. cachedScrollbarWidth records the
     * scrollbar width used.
     */
    private void updateCache() {
        if (this.items == null) {
            return;
        }
        if (this.items.length == 0) {
            return;
        }
        final int[] ids = new int[this.items.length];
        // lastId is the index of the last distinct id, so lastId + 1 buffers are made. -1 means
        // that no row has a lastIndex other than -1.
        final int lastId = this.collectIds(ids);
        if (lastId == -1) {
            return;
        }
        if (this.screen.scrollable) {
            this.cachedScrollbarWidth = GameMidlet.scrollbarWidth;
        }
        else {
            this.cachedScrollbarWidth = 0;
        }
        this.cachedRows = new int[lastId + 1][];
        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i] != null) {
                for (int j = 0; j < lastId + 1; ++j) {
                    if (this.items[i].lastIndex == ids[j]) {
                        if (this.cachedRows[j] == null) {
                            this.cachedRows[j] = new int[this.items[i].getItemCount() + 1];
                        }
                        this.items[i].layoutItems(this.cachedScrollbarWidth, this.cachedRows[j]);
                        // Moving j past the end stops at the first matching id.
                        j = lastId + 1;
                    }
                }
            }
        }
    }

    /**
     * Fills ids with each distinct lastIndex in first-seen order, skipping null rows and rows
     * whose lastIndex is -1, and leaves the rest at -1. It returns the index of the last id
     * written: rows with lastIndex 4, 7, 4 give {4, 7, -1} and return 1.
     */
    private int collectIds(final int[] ids) {
        final int[] itemIds = new int[this.items.length];
        for (int i = 0; i < this.items.length; ++i) {
            ids[i] = -1;
            if (this.items[i] != null) {
                itemIds[i] = this.items[i].lastIndex;
            }
            else {
                itemIds[i] = -1;
            }
        }
        int last = -1;
        for (int j = 0; j < itemIds.length; ++j) {
            if (itemIds[j] != -1) {
                boolean found = false;
                for (int k = 0; k < ids.length; ++k) {
                    if (itemIds[j] == ids[k]) {
                        found = true;
                        k = ids.length;
                    }
                }
                if (!found) {
                    ids[++last] = itemIds[j];
                }
            }
        }
        return last;
    }

    /**
     * Stores the palette and passes it to every row as its initial index.
     */
    @Override
    public final void setPalette(final int palette) {
        this.palette = palette;
        if (this.items != null) {
            for (int i = 0; i < this.items.length; ++i) {
                if (this.items[i] != null) {
                    this.items[i].setInitialIndex(palette);
                }
            }
        }
    }

    /**
     * The index is stored as given; offsetToShow clamps only its own copy when measuring the
     * scroll.
     */
    public final void selectIndex(final int selectedIndex) {
        this.selectedIndex = selectedIndex;
        this.screen.scrollBy(this.offsetToShow(selectedIndex));
    }

    @Override
    public final int getWeight() {
        if (this.items != null) {
            return this.items.length;
        }
        return 0;
    }
}
