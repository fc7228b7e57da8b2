import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A single line of text drawn on a background.
 */
public final class TextItem3 extends MenuItem2 {

  /**
   * the minimum width
   */
  public int minWidth = 0;

  /**
   * the current width
   */
  public int width = minWidth;

  /**
   * the default horizontal alignment
   */
  public int defaultAlign2 = Graphics.LEFT;

  /**
   * the default offset handed to the background painter
   */
  public int defaultOffset2 = 0;

  /**
   * the horizontal alignment
   */
  public int align2 = defaultAlign2;

  /**
   * the offset handed to the background painter
   */
  public int offset2 = defaultOffset2;

  /**
   * the default top padding in pixels
   */
  public int defaultTopPad = 0;

  /**
   * the default bottom padding in pixels
   */
  public int defaultBottomPad = 0;

  /**
   * additional top padding in pixels
   */
  public int topPad = defaultTopPad;

  /**
   * additional bottom padding in pixels
   */
  public int bottomPad = defaultBottomPad;

  private int contentWidth;
  private int drawY;
  private int clipBottom;

  /**
   * Resets all values that may have been changed by the last page to re-defaults
   */
  public final void reset() {
    super.reset();
    // Field initialisers copy the defaults only at construction, so a changed default takes effect
    // from the next reset.
    width = minWidth;
    align2 = defaultAlign2;
    offset2 = defaultOffset2;
    topPad = defaultTopPad;
    bottomPad = defaultBottomPad;
  }

  public final int getHeight() {
    // A hidden item has a height of 0. With weight 1, a row height of 20, top and bottom padding
    // of 2 each and no extra padding, the result is 24.
    return (visible) ? ((getWeight() * GameScreen.rowHeight) + padTop + padBottom + topPad + bottomPad) : 0;
  }


  public final int getWidth() {
    // The width is the bold label width plus 10, the left and right padding and x and y. A label
    // 50 wide with no padding gives 60.
    contentWidth = (GameMidlet.boldFont.stringWidth(text) + 10 + padLeft + padRight + y + x);
    // width works as a minimum, so 80 beats a content width of 60.
    return (width > contentWidth) ? width : contentWidth;
  }

  /**
   * Changes the scroll position horizontally and vertically.
   *
   * @param tx new horizontal scrolling position
   * @param ty new vertical scrolling position
   */
  public final void setLayoutPosition(int tx, int ty) {
    layoutX = tx;
    layoutY = ty;
  }

  public final void paint(Graphics g, int scroll, int top, int bottom) {
    // The bottom argument is kept in the clipBottom field. handleKey compares against it.
    this.clipBottom = bottom;

    if (align2 == Graphics.HCENTER) {
      // Centring on a 240-pixel screen with an extent of 60 gives 90, and a visible scrollbar
      // moves it left by half its width.
      layoutX = GameMidlet.screenWidth / 2 - getWidth() / 2;
      if (screen.scrollable) {
        layoutX -= GameMidlet.scrollbarWidth / 2;
      }
    } else if (align2 == Graphics.RIGHT) {
      // Right alignment keeps verticalPadding from the right edge, and a visible scrollbar moves
      // it further left by its full width.
      layoutX = (GameMidlet.screenWidth - GameMidlet.verticalPadding - getWidth());

      if (screen.scrollable) {
        layoutX -= GameMidlet.scrollbarWidth;
      }
    } else {
      layoutX += y;
    }

    drawY = layoutY + top + topPad - scroll;
    // The background leaves out x and y from the width and the extra padding from the height.
    Screen.display.drawStatePanel(g, layoutX, drawY, getWidth() - (y + x), getHeight() - (bottomPad + topPad), selected, palette, offset2);

    if (selected) {
      // Palette column 4 colours selected text, and column 0 colours normal text.
      g.setColor(GameMidlet.colorPalette[palette][GameMidlet.disabledState]);
    } else {
      g.setColor(GameMidlet.colorPalette[palette][GameMidlet.noneState]);
    }

    g.setFont(GameMidlet.boldFont);

    g.drawString(text, layoutX + getWidth() / 2, drawY + padTop + GameMidlet.textBaseline, Graphics.HCENTER | GameMidlet.textAnchor);
  }


  public final void handleKey(int keyCode, int action) {
    // Action -6 or 8 hands focus back to the screen.
    if (action == -6 || action == 8) {
      screen.onFire();
    } else if (action == 1 && keyCode != Canvas.KEY_NUM2) {
      // An up step that comes from the 2 key is ignored here.
      screen.navigate(1);
    } else if (action == 6 && keyCode != Canvas.KEY_NUM8) {
      // When the bottom of the item lies above the stored clip bottom, focus moves to the next
      // item if there is one. Otherwise the screen scrolls down one row.
      if (drawY + getHeight() < clipBottom) {
        if (screen.selected + 1 < screen.items2.length) {
          screen.navigate(6);
        }
      } else {
        screen.scrollBy(GameScreen.rowHeight);
      }

    }
  }

  public final void onPointerPressed(int pointerX, int pointerY) {
    // Any pointer press hands focus back to the screen.
    screen.onFire();
  }

}
