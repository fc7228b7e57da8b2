/*
 * Modal message screen that shows centered text inside a drawn frame and, when the footer is
 * hidden, up to two selectable labels in place of the soft keys. Callers store the text, two label
 * texts and a return screen through setContent or onData; onActivate then configures the labels,
 * lays the items out twice and centers them. Up, down, fire and key 53 are handled by Screen; any
 * other key is handed to the previous screen's onRelease before dispatchHandler runs. Fire on the
 * first label maps to action -6, and fire anywhere else maps to -7. The texts are static, so every
 * instance shares them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MessagePanel extends Screen {
	private TextInputPanel textBox;
	private TextItem3 firstLabel;
	private TextItem3 secondLabel;
	/**
	 * Fixed slots in items2: message box 0, first label 1, second label 2.
	 */
	private int messageIndex;
	private int firstIndex;
	private int secondIndex;
	/**
	 * Half a row, set on each activation; the frame is drawn this far around the content.
	 */
	private int boxMargin;
	private static String messageText;
	private static String firstText;
	private static String secondText;

	public MessagePanel(GameMidlet midlet) {
		super(midlet, 0);
		messageIndex = 0;
		firstIndex = 1;
		secondIndex = 2;
		initOptions(new String[] { "gekkoMessagePanel" }, new String[] { "gmp" });
		items2 = new MenuItem2[3];
		itemOptions = new int[3];
		textBox = new TextInputPanel();
		items2[messageIndex] = textBox;
		itemOptions[messageIndex] = 1;
		firstLabel = new TextItem3();
		items2[firstIndex] = firstLabel;
		itemOptions[firstIndex] = 1;
		secondLabel = new TextItem3();
		items2[secondIndex] = secondLabel;
		itemOptions[secondIndex] = 1;
		setItems(null);
		headerTitle = "";
		showHeader = true;
		showTitleBar = false;
	}

	/**
	 * Order matters. Labels are configured before layout, and the first layout gives
	 * totalHeight, which centerContent reads. The second layout applies the new offset.
	 */
	public final void onActivate() {
		super.onActivate();
		boxMargin = GameScreen.rowHeight / 2;
		configureLabels();
		layoutItems();
		centerContent();
		layoutItems();
		// With the footer hidden, the second label is preselected when it has text, otherwise the
		// first; with a footer, item 0 is.
		if (GameMidlet.hideFooter && secondText != "") {
			selectItem(secondIndex);
		} else if (GameMidlet.hideFooter) {
			selectItem(firstIndex);
		} else {
			selectItem(0);
		}
		// Content taller than the area starts scrolled to the top.
		if (GameScreen.contentBottom - GameScreen.topHeight < totalHeight) {
			scrollY = 0;
		}
	}

	public final void onFire() {
		if (selected == firstIndex) {
			onAction(-6, -6);
		} else {
			onAction(-7, -7);
		}
	}

	/**
	 * padTop of item 0 serves as its vertical offset. A 200-pixel area with 80 of content
	 * gives 100 - 40 = 60. Content that does not fit gets just the margin.
	 */
	private void centerContent() {
		// Reset first so that getHeight below, which includes padTop, measures only the box
		// itself.
		items2[0].padTop = 0;
		if (GameMidlet.hideFooter) {
			// With the footer hidden, total height including the labels is centered; otherwise
			// only the text box is.
			if (GameScreen.contentBottom - GameScreen.topHeight < totalHeight) {
				items2[0].padTop = boxMargin;
			} else {
				items2[0].padTop = (GameScreen.contentBottom - GameScreen.topHeight) / 2
						- totalHeight / 2;
			}
		} else if (GameScreen.contentBottom - GameScreen.topHeight < items2[0]
				.getHeight()) {
			items2[0].padTop = boxMargin;
		} else {
			items2[0].padTop = (GameScreen.contentBottom - GameScreen.topHeight)
					/ 2 - items2[0].getHeight() / 2;
		}
	}

	/**
	 * Reads the static texts stored by setContent, so new content shows only after onActivate().
	 */
	private void configureLabels() {
		menuLeftKeyLabel = firstText;
		leftKeyLabel = firstText;
		rightKeyLabel = secondText;
		menuRightKeyLabel= secondText;
		textBox.fixedWidth = GameMidlet.screenWidth;
		// Example: rowHeight 20 gives boxMargin 10 and 15 pixels of padding on each side.
		textBox.padLeft = boxMargin * 3 / 2;
		textBox.padRight = boxMargin * 3 / 2;
		textBox.title = "<p center>" + messageText + "</p>";
		textBox.enabled = false;
		// Both labels stay hidden unless the footer is hidden and their text is not empty.
		firstLabel.visible = false;
		secondLabel.visible = false;
		firstLabel.padLeft = GameScreen.rowHeight;
		firstLabel.padRight = GameScreen.rowHeight;
		secondLabel.padLeft = GameScreen.rowHeight;
		secondLabel.padRight = GameScreen.rowHeight;
		secondLabel.topPad = GameScreen.rowHeight / 2;
		if (GameMidlet.hideFooter) {
			if (firstText != "") {
				firstLabel.visible = true;
				firstLabel.align2 = 1;
				firstLabel.text = firstText;
				firstLabel.enabled = true;
			}
			if (secondText != "") {
				secondLabel.visible = true;
				secondLabel.align2 = 1;
				secondLabel.text = secondText;
				secondLabel.enabled = true;
			}
		}
	}

	public final void onAction(int keyCode, int action) {
		// After quit is called, flow still falls through to the key checks below.
		if (GameMidlet.quitPending && action == -6) {
			display.quit();
		}
		// 53 is the key code of the 5 key.
		if (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.FIRE || action == 53) {
			super.onAction(keyCode, action);
		} else {
			// Any other key clears quitPending and returns to the previous screen.
			GameMidlet.quitPending = false;
			previous.onRelease(keyCode, action);
			display.dispatchHandler();
		}
	}

	public final void setContent(String text, String first, String second, BaseView target) {
		messageText = text;
		firstText = first;
		secondText = second;
		previous = target;
	}

	public final void paintExtras(Graphics g, int top, int height) {
		// The frame starts boxMargin above the box's offset; with top 40, padTop 60 and boxMargin
		// 10, its top is at y 90.
		GameMidlet.drawBox(g, 0 + boxMargin, top + items2[0].padTop - boxMargin,
				GameMidlet.screenWidth - boxMargin * 2, height + boxMargin * 2
						- items2[0].padTop, GameMidlet.focusColor,
				GameMidlet.blackColor, false, false);
	}

	public final void onData(Object data) {
		// Expects four entries: message, first label text, second label text and return screen.
		Object content[] = (Object[]) data;
		setContent((String) content[0], (String) content[1], (String) content[2],
				(BaseView) content[3]);
	}
}
