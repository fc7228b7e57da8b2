/**
 * Base for one row of a screen's item list. Each runtime field has a default copy that reset()
 * restores.
 */
public abstract class MenuItem2 implements Drawable {
	public Screen screen;
	public boolean defaultEnabled = true;
	public boolean defaultVisible = true;
	public boolean defaultSelected = false;
	public boolean defaultFocused = false;
	public boolean enabled;
	public boolean visible;
	public boolean selected;
	public boolean focused;
	public int y = 0;
	public int x = 0;
	public int defaultY;
	public int defaultX;
	public int defaultPalette;
	public int spacing;
	public int defaultWeight;
	public int defaultPadTop;
	public int defaultPadBottom;
	public int defaultPadLeft;
	public int defaultPadRight;
	public int defaultMarginTop;
	public int defaultMarginBottom;
	public String defaultText;
	public String defaultTitle;
	public int defaultLayoutX;
	public int defaultLayoutY;
	public int defaultOffset;
	public int defaultAlign;
	public int palette;
	public int weight;
	public int padTop;
	public int padBottom;
	public int padLeft;
	public int padRight;
	public int marginTop;
	public int marginBottom;
	public String text;
	public String title;
	public int layoutX;
	public int layoutY;
	public int offset;
	public int align;
	public FontPainter handler;
	public TiledImage style;
	public int index;

	/**
	 * Restores runtime state from the defaults and clears handler and style. Palette and title keep
	 * their current values.
	 */
	public void reset() {
		enabled = defaultEnabled;
		visible = defaultVisible;
		selected = defaultSelected;
		focused = defaultFocused;
		weight = defaultWeight;
		y = defaultY;
		x = defaultX;
		padTop = defaultPadTop;
		padBottom = defaultPadBottom;
		padLeft = defaultPadLeft;
		padRight = defaultPadRight;
		marginTop = defaultMarginTop;
		marginBottom = defaultMarginBottom;
		text = defaultText;
		layoutX = defaultLayoutX;
		layoutY = defaultLayoutY;
		offset = defaultOffset;
		align = defaultAlign;
		handler = null;
		style = null;
	}

	/**
	 * Field initializers run first, so this sees y and x as 0 and the default flags as enabled,
	 * visible, unselected and unfocused.
	 */
	public MenuItem2() {
		defaultY = y;
		defaultX = x;
		defaultPalette = 0;
		spacing = 0;
		defaultWeight = 1;
		defaultPadTop = 0;
		defaultPadBottom = 0;
		defaultPadLeft = 0;
		defaultPadRight = 0;
		defaultMarginTop = 0;
		defaultMarginBottom = 0;
		defaultText = "";
		defaultTitle = "DEFAULT";
		enabled = defaultEnabled;
		visible = defaultVisible;
		selected = defaultSelected;
		focused = defaultFocused;
		palette = defaultPalette;
		weight = defaultWeight;
		padTop = defaultPadTop;
		padBottom = defaultPadBottom;
		padLeft = defaultPadLeft;
		padRight = defaultPadRight;
		marginTop = defaultMarginTop;
		marginBottom = defaultMarginBottom;
		text = defaultText;
		title = defaultTitle;
		defaultLayoutX = 0;
		defaultLayoutY = 0;
		defaultOffset = 0;
		// New items start with align 4 and weight 1.
		defaultAlign = 4;
		layoutX = defaultLayoutX;
		layoutY = defaultLayoutY;
		offset = defaultOffset;
		align = defaultAlign;
	}

	public void onUpdate() {
	}

	/**
	 * Always false for every item.
	 */
	public static boolean isBusy() {
		return false;
	}

	/**
	 * Only the first coordinate gets padLeft added. For example, left = 10 with padLeft 3 gives
	 * layoutX 13.
	 */
	public void setLayoutPosition(int left, int top) {
		layoutX = left + padLeft;
		layoutY = top;
	}

	public int getWeight() {
		return weight;
	}

	/**
	 * Extent along the list: one row height per unit of weight, plus padding and margins. With
	 * rowHeight 20, weight 1 and padding 2 on both sides, this gives 24. Hidden items take 0.
	 */
	public int getHeight() {
		if (visible) {
			return GameScreen.rowHeight * getWeight() + padTop
					+ padBottom + marginTop + marginBottom;
		} else {
			return 0;
		}
	}

	public final int measureHeight() {
		return getHeight();
	}

	/**
	 * Screen width less the scrollbar, when the screen has one, less left and right padding. For
	 * example, 240 - 6 - 3 - 3 = 228.
	 */
	public int getWidth() {
		int width = GameMidlet.screenWidth;
		if (screen.scrollable) {
			width -= GameMidlet.scrollbarWidth;
		}
		return width - padLeft - padRight;
	}

	/**
	 * An inactive item cannot be selected, so the same key moves focus away from it.
	 */
	public void press(int direction) {
		if (isActive()) {
			selected = true;
		} else {
			screen.navigate(direction);
		}
	}

	public void release() {
		selected = false;
	}

	public void onHide() {
	}

	public void onPointerPressed(int px, int py) {
	}

	/**
	 * action is the key's action. Each press scrolls one row while part of this item is still
	 * outside the view. Focus moves only once the item's edge is visible.
	 */
	public void handleKey(int keyCode, int action) {
		switch (action) {
		default:
			break;

		case 1:
			// scroll up while this item starts above the visible area
			if (offset < screen.viewTop && visible) {
				screen.scrollBy(0 - GameScreen.rowHeight);
			} else {
				screen.navigate(action);
			}
			break;

		case 6:
			// scroll down while this item ends below the visible area
			if (offset + getHeight() - padTop > screen.viewBottom && visible) {
				screen.scrollBy(GameScreen.rowHeight);
			} else {
				screen.navigate(action);
			}
			break;

		// Both codes mean back.
		case -6:
		case 8:
			screen.onFire();
			break;
		}
	}

	public void onPointerDragged(int px, int py) {
	}

	public void onPointerReleased(int px, int py) {
	}

	public String setTitle(String s) {
		title = s;
		return title;
	}

	public final int getLayoutY() {
		return layoutY;
	}

	public int getLabelWidth() {
		return 0;
	}

	public void setPalette(int a) {
		palette = a;
	}

	/**
	 * Both enabled and visible are required.
	 */
	public boolean isActive() {
		return (enabled && visible);
	}

	public String getTitle() {
		return title;
	}
}
