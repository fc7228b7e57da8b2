import javax.microedition.lcdui.Graphics;

/**
 * A growing pool of images that are painted on top of a screen.
 */
public final class ItemPool extends MenuItem2 {
  /**
   * the current items
   */
  private CornerBuilder[] items;

  /**
   * index of the slot handed out next
   */
  private int nextIndex;

  /**
   * Creates a new pool with the given number of items.
   *
   * @param size number of items
   */
  public ItemPool(int size) {
    // Every slot is filled up front, so acquire and paint never find an empty slot.
    items = new CornerBuilder[size];

    for (int i = 0; i < size; i++) {
      items[i] = new CornerBuilder();
    }

    nextIndex = 0;
  }

  /**
   * Gets the next item from the pool.
   *
   * @param x    horizontal position
   * @param y    vertical position
   * @param size size
   * @return next item
   */
  public final TiledImage acquire(int x, int y, int size) {
    // When the next index reaches the end, the pool grows by one slot. A pool of 4 becomes 5, with
    // the new entry at index 4.
    if (nextIndex == items.length) {
      grow(1);
    }
    // place receives y before x.
    return items[nextIndex++].place(y, x, size);
  }

  public final void paint(Graphics g, int scroll, int top, int bottom) {
    for (int i = 0; i < items.length; i++) {
      // Only active entries are painted.
      if (items[i] != null && items[i].hasContent()) {
        items[i].paint(g);
      }
    }
  }

  /**
   * Extends the pool by the given number of items.
   *
   * @param count number of items
   */
  private void grow(int count) {
    if (items == null) {
      items = new CornerBuilder[count];

      for (int i = 0; i < items.length; i++) {
        items[i] = new CornerBuilder();
      }
    } else {
      // Old entries are copied so that images already handed out stay in the pool, and only the
      // added slots get new entries.
      int oldLength = items.length;
      CornerBuilder[] newItems = new CornerBuilder[oldLength + count];
      System.arraycopy(items, 0, newItems, 0, oldLength);
      items = newItems;

      for (int i = oldLength; i < items.length; i++) {
        items[i] = new CornerBuilder();
      }
    }
  }

}
