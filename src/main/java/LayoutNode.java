/*
 * Lays out a row of menu items side by side across the screen and paints them inside a frame, and
 * also acts as a scheduled task that repaints itself. layoutItems fills a width table that
 * paintItems then uses to place each item. paintWithOptions draws a row inside a list and records
 * the frame geometry while the row is active. paint and nextTick later reuse that recorded
 * geometry to redraw without the list. A revision counter shared by these paths lets a timed
 * repaint notice that a list paint happened in between.
 */
import javax.microedition.lcdui.Graphics;

// Container that lays out menu items in a row and draws them.
// nextTick controls how often the contents are repainted.
public class LayoutNode implements Tickable
{
    public boolean active;
    public int minDelay;
    private int leftBound;
    private int topOffset;
    private int rightBound;
    private int bottomOffset;
    public int depth;
    public int timeout;
    public int originY;
    public int originX;
    private int headerHeight;
    public int width;
    public int height;
    private int footerHeight;
    public int focusStart;
    /**
     * Only changes the frame highlight when the owning list is animated; otherwise highlighting
     * follows active alone.
     */
    public boolean forceHighlight;
    public int focusSpan;
    private int innerLeft;
    /**
     * Passed unchanged to every drawFrame call.
     */
    public int selectedItemIndex;
    public int lastIndex;
    public boolean visible;
    private int innerRight;
    public int state;
    private int maxHeight;
    public boolean needsRedraw;
    private boolean inverted;
    public TiledImage animator;
    /**
     * fixedHeight and maxHeight use -1 for unset; paintWithOptions tries fixedHeight, then
     * maxHeight, then the preferred height.
     */
    private int fixedHeight;
    /**
     * tickCount runs from 0 up to tickLimit; while it is between them nextTick uses the short
     * delay.
     */
    private int tickCount;
    private int tickLimit;
    public MenuItem[] items;
    public int currentIndex;
    public FontPainter painter;
    /**
     * Incremented on every paintWithOptions call so nextTick can skip a repaint that would
     * overwrite a newer one.
     */
    private int revision;
    private int lastItemIndex;
    /**
     * Per-item widths indexed like items; the entry at lastItemIndex holds the spare width used
     * for centring.
     */
    private int[] itemSizes;
    /**
     * Row index passed to the last paintWithOptions call; paint hands it back to paintItems.
     */
    private int anchorRow;
    /**
     * Absolute bottom edge of the items, recorded only while active.
     */
    public int contentEnd;

    public LayoutNode()
    {
        this.minDelay = 20;
        this.active = false;
        this.timeout = 600;
        this.selectedItemIndex = -1;
        this.painter = null;
        this.state = 0;
        this.animator = null;
        this.anchorRow = -1;
        this.originX = 0;
        this.originY = 0;
        this.width = 0;
        this.height = 0;
        // 9999 is past any item index, so by default no item gets the centring shift in
        // paintItems.
        this.focusStart = 9999;
        this.focusSpan = 0;
        this.forceHighlight = false;
        this.needsRedraw = true;
        this.tickCount = 0;
        this.tickLimit = 0;
        this.revision = 0;
        this.lastIndex = -1;
        // Runs last so the -1 sentinels and the empty items array override the values set above.
        resetState();
    }

    public final long nextTick()
    {
        // tickCount stops at tickLimit; with a limit of 0 it stays 0 and every tick takes the long
        // delay.
        if (this.tickCount < this.tickLimit) {
            this.tickCount = this.tickCount + 1;
        }
        // repaint only if no other paint happened since the revision was read
        final int seenRevision = this.revision;
        synchronized (GameScreen.graphics) {
            if (seenRevision == this.revision) {
                this.paint(GameScreen.graphics);
            }
        }
        // Returns an absolute time. With the defaults the next tick comes 20 ms later during a
        // count, or 620 ms later once the count resets.
        if (this.tickCount != 0 && this.tickCount < this.tickLimit) {
            return System.currentTimeMillis() + this.minDelay;
        }
        this.tickCount = 0;
        return System.currentTimeMillis() + this.minDelay + this.timeout;
    }

    public final void detachItems()
    {
        // Unschedules this task before stopping item animations, so nextTick cannot repaint items
        // that are being stopped.
        GameMidlet.gameCanvas.removeTask(this);
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    items[i].stopAnimation();
                }
            }
        }

    }

    public final void setItemsEnabled( boolean bool )
    {
        // Needs a non-null items array with no null entries, unlike detachItems and refreshItems,
        // which skip nulls.
        for (int i = 0; i < this.items.length; i++) {
            this.items[i].animating = bool;
        }
        // needsRedraw lets paintItems start one marquee animation on its next non-drawAll pass.
        this.needsRedraw = true;
    }

    public final void resetState()
    {
        topOffset = bottomOffset = leftBound = rightBound = 0;
        headerHeight = footerHeight = innerLeft = innerRight = 0;
        visible = true;
        maxHeight = fixedHeight = -1;
        currentIndex = anchorRow = -1;
        // Drops the items as well as the geometry, so items must be supplied again before layout
        // or painting.
        clearItems();
    }

    public final void refreshItems()
    {
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                items[i].onSelect();
            }
        }
    }
    
    // Repaints the last drawn area using the stored geometry
    public final void paint(final Graphics graphics)
    {
        // The frame is drawn highlighted whenever the node is visible, whatever the list
        // selection.
        this.active = this.visible;
        // The frame height adds header and footer to the stored height, matching how
        // paintWithOptions sizes its frame.
        BaseView.display.drawFrame(graphics, this.originX, this.originY, this.width, this.height + this.headerHeight + this.footerHeight, this.active, this.selectedItemIndex);
        this.paintItems(graphics, this.originX, this.originY, this.width + this.originX, this.contentEnd, this.anchorRow, true);
        GameMidlet.gameCanvas.flushGraphics();
    }
    
    public final void paintAt(final ScrollList list, final Graphics graphics, final int top, final int row, final int bottom)
    {
        this.paintWithOptions(list, graphics, top, row, bottom, 0, false, false);
    }
    
    public final void paintWithOptions(
        ScrollList list, Graphics graphics, 
        int top, int row, int bottom, 
        int mode, boolean drawAll, boolean b3)
    {
        int left;
        int scrollbar;
        int right;
        int rowTop;
        boolean highlighted;
        boolean rowActive;
        int clipTop;
        int ysize;
        left = leftBound;
        // The scrollbar is reserved only when the list's screen scrolls, which narrows the right
        // edge.
        if (list != null && list.screen.scrollable) {
            scrollbar = GameMidlet.scrollbarWidth;
        } else {
            scrollbar = 0;
        }
        
        right = GameMidlet.screenWidth - rightBound - scrollbar;
        rowTop = top + topOffset;
        anchorRow = row;
        if (list != null) {
            // Without a list the row is treated as active, so its geometry is always recorded.
            rowActive = list.selectedIndex == row && list.selected && visible;
        } else {
            rowActive = true;
        }
        active = rowActive;

        if (list != null) {
            // Clips the top to the list's visible top so a row scrolled partly off stays out of
            // the header area.
            clipTop = Math.max(rowTop, list.screen.viewTop);
        } else {
            clipTop = rowTop;
        }
        graphics.setClip(left, clipTop, right - left, GameScreen.contentBottom - rowTop);
        if ((ysize = this.fixedHeight) < 0) {
            ysize = this.maxHeight;
        }

        // The preferred height stays relative, but a fixed or max height becomes rowTop plus that
        // height here.
        if (ysize < 0) {
            ysize = this.getPreferredHeight();
        } else {
            ysize += rowTop;
        }

        ++this.revision;
        if (drawAll) {
            // Mode 0 draws only an unhighlighted frame; nothing is recorded and no items are
            // painted.
            if (mode == 0) {
                if (list != null) {
                    list.display.drawFrame(graphics, left, rowTop, right - left, ysize + headerHeight + footerHeight, false, this.selectedItemIndex);
                }
                return;
            }
            // Mode 1 draws the frame with the active state and returns; both b3 branches make the
            // same call. Other modes fall through to record geometry and paint items with drawAll.
            if (mode == 1) {
                if (b3) {
                    if (list != null) {
                        list.display.drawFrame(graphics, left, rowTop, right - left, ysize + headerHeight + footerHeight, this.active, this.selectedItemIndex);
                        return;
                    }
                }
                else if (list != null) {
                    list.display.drawFrame(graphics, left, rowTop, right - left, ysize + this.headerHeight + this.footerHeight, this.active, this.selectedItemIndex);
                }

                return;
            }
        }
        else {
            highlighted = this.active;
            if (list != null) {
                if (list.animated && (this.active || this.forceHighlight)) {
                    highlighted = true;
                }

                list.display.drawFrame(graphics, left, rowTop, right - left, ysize + headerHeight + footerHeight, highlighted, this.selectedItemIndex);
            }
        }

        // Only the active row stores its frame, which is what paint and nextTick redraw later.
        if (this.active) {
            this.originX = left;
            this.originY = rowTop;
            this.width = right - left;
            this.height = ysize;
        }

        if ((ysize = this.fixedHeight) < 0) {
            ysize = this.maxHeight;
        }
        // Here the bottom falls back to the bottom argument rather than to the preferred height.
        if (ysize < 0) {
            ysize = bottom;
        }
        else {
            ysize += rowTop;
        }
        if (this.active) {
            this.contentEnd = ysize;
        }
        this.paintItems(graphics, left, rowTop, right, ysize, row, drawAll);
    }
    
    /**
     * Each item starts where the previous one ended, so a shift applied to one item carries on to
     * all items after it.
     */
    private void paintItems(Graphics graphics, int left, int top, int right, int bottom, int row, boolean drawAll)
    {
        int itemTop = top + this.headerHeight;
        int nextLeft = left + this.innerLeft;
        int contentRight = right - this.innerRight;
        if (this.items != null && this.itemSizes != null) {
            for (int i = 0; i < this.items.length; ++i) {
                int itemLeft = nextLeft;
                int itemRight = contentRight;
                if (this.itemSizes != null) {
                    itemRight = this.itemSizes[i] + itemLeft;
                }
                // spare width is split into halves placed before the focused items
                if (this.itemSizes[this.lastItemIndex] > 0) {
                    final int half = this.itemSizes[this.lastItemIndex] / 2;
                    if (this.focusStart == i) {
                        itemLeft += half;
                        itemRight += half;
                    }
                    if (this.focusStart + this.focusSpan == i) {
                        itemLeft += half;
                        itemRight += half;
                    }
                }
                if (drawAll) {
                    this.items[i].paint(this, graphics, this.active && GameScreen.inputEnabled, itemLeft, itemRight, itemTop, bottom);
                }
                else {
                    // Starts a marquee only for an active, truncated item that is not already
                    // scrolling. Clearing needsRedraw limits this to one item per request.
                    if (this.active && this.items[i].truncate && this.items[i].truncated && !this.items[i].scrolling && this.needsRedraw && GameScreen.inputEnabled) {
                        this.items[i].startAnimation();
                        this.items[i].list = this;
                        this.needsRedraw = false;
                    }
                    this.items[i].paint(this, graphics, this.active && GameScreen.inputEnabled, itemLeft, itemRight, itemTop, bottom);
                }
                nextLeft = itemRight;
            }
        }
    }
    
    public final int getPreferredHeight()
    {
        // A fixedHeight of 0 is treated as unset and falls through to measuring.
        if (this.fixedHeight > 0) {
            return this.fixedHeight;
        }
        // Returns -1 when items is empty; a null items array throws.
        int tallest = -1;
        
        for (int i = 0; i < this.items.length; ++i) {
            final int totalHeight = this.items[i].getTotalHeight();
            // Inverted mode caps at maxHeight. For heights 20 and 40 with maxHeight 30 the result
            // is 30. A height equal to maxHeight matches neither branch and is ignored.
            if (this.inverted) {
                if (totalHeight > tallest && totalHeight < this.maxHeight) {
                    tallest = totalHeight;
                }
                else if (totalHeight > this.maxHeight) {
                    tallest = this.maxHeight;
                }
            }
            else if (totalHeight > tallest) {
                tallest = totalHeight;
            }
        }
        return tallest;
    }
    
    public final int getTotalHeight()
    {
        // Adds every vertical margin to the content height, which gives the full space the row
        // occupies in a list.
        return this.getPreferredHeight() + this.topOffset + this.bottomOffset + this.headerHeight + this.footerHeight;
    }

    /**
     * Header and footer grow the frame vertically; the inner values indent items within the
     * frame's horizontal bounds.
     */
    public final void setOffsets(final int header, final int footer, final int left, final int right)
    {
        this.headerHeight = header;
        this.footerHeight = footer;
        this.innerLeft = left;
        this.innerRight = right;
    }

    /**
     * Top and bottom shift the frame inside the row; left and right set the frame's horizontal
     * bounds on screen.
     */
    public final void setPadding(final int top, final int bottom, final int left, final int right)
    {
        this.topOffset = top;
        this.bottomOffset = bottom;
        this.leftBound = left;
        this.rightBound = right;
    }

    // The last entry of sizes receives the width left over after all items
    public final void layoutItems(int padding, int[] sizes) 
    {
        // Keeps the caller's array and writes widths straight into it.
        this.itemSizes = sizes;
        this.lastItemIndex = this.itemSizes.length - 1;

        int[] sortedItems = this.computeLayoutOrder();
        // Items are sized in order of descending font, each taking what it measures, capped at the
        // width still left. Example: 220 available, an item measuring 100 takes 100, and the next
        // measuring 150 is cut to 120, leaving 0.
        int remWidth = GameMidlet.screenWidth - this.innerLeft - this.innerRight - this.leftBound - this.rightBound - padding;
        int i = 0;
        
        while (i < this.items.length) {
            int measured = this.items[sortedItems[i]].measureWidth(this, remWidth);
            if (measured > this.itemSizes[sortedItems[i]]) {
                this.itemSizes[sortedItems[i]] = measured;
            }
            if (remWidth - this.itemSizes[sortedItems[i]] < 0) {
                this.itemSizes[sortedItems[i]] = remWidth;
            }
            remWidth -= this.itemSizes[sortedItems[i]];
            ++i;
        }
        
        this.itemSizes[this.lastItemIndex] = remWidth;
        this.distributeRemainder(sortedItems, remWidth);
    }
    
    // Orders item indices by descending font value
    private int[] computeLayoutOrder() {
      // Selection sort by repeated passes: each pass picks the first item with the largest font
      // strictly below the previous pick. Fonts [2,5,3] give [1,2,0]. If no smaller font remains,
      // bestIdx keeps 0.
      int[] order = new int[this.items.length];
      
      for (int i = 0; i < order.length; i++) {
        int bestKey = -1;
        int bestIdx = 0;
        
        for (int j = 0; j < this.items.length; j++) {
          if (i == 0) {
            if (bestKey < this.items[j].font) {
              bestKey = this.items[j].font;
              bestIdx = j;
            }
          } else if (bestKey < this.items[j].font && 
                     this.items[order[i - 1]].font > this.items[j].font) {
            bestKey = this.items[j].font;
            bestIdx = j;
          } 
        } 
        
        order[i] = bestIdx;
      } 
      
      return order;
    } 
    
    // Shrinks items from the end of the order until the overflow is absorbed
    private void distributeRemainder(int[] order, int remainder) {
      // Only a negative remainder changes anything; zero or positive leaves the table as
      // layoutItems wrote it.
      if (remainder < 0) {
        int toTrim = -remainder;
        
        // Walks from the smallest-font end, zeroing widths until one is wide enough to absorb the
        // rest. Example: overflow 30, widths 20 then 50 become 0 and 40.
        for (int i = order.length - 1; i >= 0; i--) {
          if (this.itemSizes[order[i]] > 0) {
            if (this.itemSizes[order[i]] > toTrim) {
              int[] itemSizes = this.itemSizes;
              itemSizes[order[i]] = itemSizes[order[i]] - toTrim;
              toTrim = 0;
              // Setting i to -1 ends the loop once the overflow is fully absorbed.
              i = -1;
            } else {
              toTrim -= this.itemSizes[order[i]];
              this.itemSizes[order[i]] = 0;
            } 
          }
        } 

        // Stores any overflow left over as a positive spare entry, or 0 when it was absorbed.
        this.itemSizes[this.lastItemIndex] = -toTrim;
      }
    }

    public final void setInitialIndex(final int index)
    {
        // Only the first call sets the index; later calls are ignored until resetState puts back
        // -1.
        this.currentIndex = ((this.currentIndex == -1) ? index : this.currentIndex);
    }
    
    public final int getCurrentIndex()
    {
        int currentIndex;
        // An unset index reads as 0, so callers always get a usable position.
        if (this.currentIndex == -1) {
            currentIndex = 0;
        }
        else {
            currentIndex = this.currentIndex;
        }
        return currentIndex;
    }
    
    public final int getItemCount()
    {
        int length;
        if (this.items != null) {
            length = this.items.length;
        }
        else {
            length = 0;
        }
        return length;
    }
    
    public final void clearItems()
    {
        if (this.items != null) {
            for (int i = 0; i < this.items.length; ++i) {
                // Each item is cleared before its slot is nulled; a null entry would throw here.
                this.items[i].clear();
                this.items[i] = null;
            }
            this.items = null;
        }
    }
}
