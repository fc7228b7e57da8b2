/*
 * A menu item that edits its title string in place on the game canvas, or through a platform
 * TextBox in the other modes. press starts editing and registers the item as a canvas task, and
 * release commits the edit and removes it. While registered, nextTick blinks the caret, folds any
 * pending text into the title and repaints the item's row under a clip. handleKey inserts digit
 * keys at the cursor for modes 2, 3, 4 and 8. Modes 4 and 3 are reshaped into digits with ':' or
 * '/' separators, and mode 3 is checked against the shared Calendar before up or down may leave
 * the item.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public class DateTimeInputField extends MenuItem2 implements Tickable, CommandListener {

	/**
	 * Static, so every instance shares it; each constructor replaces it, and only validateDate
	 * reads it.
	 */
	private static Calendar calendar;
	public static String invalidDateMessage = "INVALID DATE";
	public static String okLabel = "OK";
	public boolean drawBackground;
	public boolean editing;
	public TextBox textBox;
	/**
	 * Selects behaviour: modes 2, 3, 4 and 8 take digits on the canvas, 3 and 4 are reformatted as
	 * they grow, 7, 8 and 9 paint asterisks, and any other mode opens a TextBox.
	 */
	public int mode;
	public boolean enabled2;
	public String maskedText;

	public String cursorChar = "|";
	public int lastScroll;
	/**
	 * Insertion index into title, kept within 0..title.length() so the substring calls here cannot
	 * throw.
	 */
	public int cursor;
	public int textX;
	public boolean caretVisible;
	/**
	 * While set, pendingText is drawn after the cursor but is not yet part of title; commitEdit,
	 * nextTick or deleteChar clears it.
	 */
	public boolean hasPendingText;
	public String pendingText;
	/**
	 * Right-hand bound used by paintScrolled when it positions the text.
	 */
	public int maxX;
	public long blinkStartTime;
	/**
	 * Time of the last accepted delete, used to throttle deleteChar.
	 */
	public long lastKeyTime;
	public int constraints;
	public String initialText;
	public int maxSize;
	public String backLabel;
	public String confirmLabel;

	// Default-copy fields (restored on reset)
	public int defaultConstraints;
	/**
	 * These copies are what reset restores the live TextBox settings to.
	 */
	public String defaultInitialText;
	public int defaultMaxSize;
	public String defaultBackLabel;
	public String defaultConfirmLabel;

	public DateTimeInputField() {
		editing = false;
		mode = 1;
		lastScroll = 0;
		caretVisible = false;
		hasPendingText = false;
		pendingText = "";
		drawBackground = true;
		enabled2 = true;
		lastKeyTime = 0L;
		
		defaultConstraints = 0;
		constraints = defaultConstraints;
		defaultInitialText = "";
		initialText = defaultInitialText;
		defaultMaxSize = 255;
		maxSize = defaultMaxSize;
		defaultBackLabel = LocalizedStrings.back;
		backLabel = defaultBackLabel;
		defaultConfirmLabel = LocalizedStrings.ok;
		confirmLabel = defaultConfirmLabel;

		// Each construction replaces the static calendar shared by all instances.
		calendar = Calendar.getInstance();
	}

	/**
	 * Reading the title while selected has side effects. release commits pending text and stops
	 * ticking, then press(6) either restarts editing with the cursor at the end or, if the item is
	 * not active, passes key 6 to screen navigation.
	 */
	public final String getTitle() {
		if (selected) {
			release();
			press(6);
		}
		return title;
	}

	public void paint(Graphics g, int scroll, int top, int bottom) {
		paintText(g, scroll);
	}

	public final void showTextBox() {
		// initialText falls back to text and then to "", so the TextBox is never built from null.
		if (initialText == null)
			initialText = text;
		if (initialText == null)
			initialText = "";

		// initialText fills createTextBox's first parameter, which becomes the TextBox title, and
		// the item's current title becomes the editable content.
		textBox = createTextBox(initialText, title, maxSize, constraints, backLabel, Command.BACK, confirmLabel, Command.OK, this);
		Display.getDisplay(Screen.display).setCurrent(textBox);
	}

	public final void paintText(Graphics g, int scroll) {
		lastScroll = scroll;
		// Clamped because title can shrink outside this method, and paintScrolled takes substrings
		// up to cursor.
		if (cursor > this.title.length())
			cursor = this.title.length();
		// Mode 8 draws the caret even when unselected; it only shows while caretVisible is set,
		// which commitEdit clears.
		if (mode == 8) {
			maskedText = "";
			for (int i = 0; i < title.length(); i++)
				maskedText = maskedText + "*";
			g.drawString(maskedText, textX, offset + GameMidlet.textBaseline, Graphics.LEFT | GameMidlet.textAnchor);
			drawCaret(g, caretVisible, textX + g.getFont().stringWidth(maskedText), offset);
		} else if (mode == 7) {

			maskedText = "";
			for (int i = 0; i < title.length(); i++)
				maskedText = maskedText + "*";

			// In mode 7 the pending text is appended unmasked after the asterisks.
			if (hasPendingText)
				maskedText = maskedText + pendingText;

			g.drawString(maskedText, textX, offset + GameMidlet.textBaseline, Graphics.LEFT | GameMidlet.textAnchor);
			if (selected)
				drawCaret(g, caretVisible, textX + g.getFont().stringWidth(maskedText), offset);
		} else if (mode == 9) {
			// Mode 9 shows the real text with a caret while selected, and asterisks otherwise.
			if (selected) {
				paintScrolled(g);
				return;
			}
			maskedText = "";
			for (int i = 0; i < title.length(); i++)
				maskedText = maskedText + "*";
			g.drawString(maskedText, textX, offset + GameMidlet.textBaseline, Graphics.LEFT | GameMidlet.textAnchor);
		} else if (selected) {
			paintScrolled(g);
		} else {
			
			// Without a custom font the Graphics font is drawn at offset plus the shared baseline,
			// while the custom font is drawn at offset itself.
			if (GameMidlet.currentTextFont==null){
				g.drawString(title, textX, offset + GameMidlet.textBaseline, Graphics.LEFT | GameMidlet.textAnchor);
			}else{
				GameMidlet.currentTextFont.drawText(g, title, textX, offset , Graphics.LEFT | GameMidlet.textAnchor);
			}
				
		}
	}

	private void paintScrolled(Graphics g) {
		int caretX = textX;
		maskedText = title.substring(0, cursor);
		// The loop has an empty body. For titles over three characters, caretX moves right by one
		// "X" width until the text left of the cursor ends at or past maxX plus one "X". For
		// example, textX 10, left part 40, maxX 100 and "X" 8 stop at 74.
		for (; title.length() > 3 && caretX + g.getFont().stringWidth(maskedText) < maxX + g.getFont().stringWidth("X"); caretX += g.getFont().stringWidth("X"))
			;
		if (hasPendingText)
			maskedText = maskedText + pendingText;

		int startX = caretX;
		if (GameMidlet.currentTextFont==null){
			g.drawString(maskedText, caretX, offset + GameMidlet.textBaseline, Graphics.LEFT | GameMidlet.textAnchor);
		}else{
			GameMidlet.currentTextFont.drawText(g, maskedText , caretX, offset , Graphics.LEFT | GameMidlet.textAnchor);
		}
		if (GameMidlet.currentTextFont==null)
			caretX = startX + g.getFont().stringWidth(maskedText);
		else
			caretX = startX + GameMidlet.currentTextFont.measureText(maskedText);
			
		// The caret is drawn only when no pending text is shown, and its returned width of 3
		// pushes the text after the cursor to the right.
		if (!hasPendingText)
			caretX += drawCaret(g, caretVisible, caretX, offset);

		// Draws the remainder of title after the cursor, to the right of the caret.
		if (cursor < title.length()){
			if (GameMidlet.currentTextFont==null){
				g.drawString(title.substring(cursor, title.length()), caretX, offset + GameMidlet.textBaseline, Graphics.LEFT | GameMidlet.textAnchor);
			}else{
				
				GameMidlet.currentTextFont.drawText(g, title.substring(cursor, title.length()), caretX, offset , Graphics.LEFT | GameMidlet.textAnchor);
			}
			
		}
	}

	/**
	 * Draws an I-beam 3 px wide, inset 3 px from the top and bottom of the row. It returns 3 even
	 * when hidden, so the following text does not jump as the caret blinks.
	 */
	private static int drawCaret(Graphics g, boolean visible, int caretX, int offset) {
		if (visible) {
			g.drawLine(caretX, offset + 3, caretX + 2, offset + 3);
			g.drawLine(caretX + 1, offset + 3, caretX + 1, offset + GameScreen.rowHeight - 3);
			g.drawLine(caretX, offset + GameScreen.rowHeight - 3, caretX + 2, offset + GameScreen.rowHeight - 3);
		}
		return 3;
	}

	public void press(int keyCode) {
		// An active item becomes selected and starts editing; otherwise the key goes to the screen
		// for navigation.
		if (isActive()) {
			selected = true;
			startEditing();
		} else {
			screen.navigate(keyCode);
		}
	}

	public void release() {
		selected = false;
		commitEdit();
	}

	/**
	 * A null title becomes "" so later length and substring calls work. Adding the item as a
	 * canvas task is what drives nextTick.
	 */
	public final void startEditing() {
		editing = true;
		if (title == null)
			title = "";
		cursor = title.length();
		GameMidlet.gameCanvas.addTask(this);
	}

	public final void commitEdit() {
		// The pending text is spliced in at the cursor, but the cursor is not advanced here,
		// unlike in nextTick. For example, title "12", cursor 1 and pending "x" give "1x2".
		if (hasPendingText && !pendingText.equals("")) {
			hasPendingText = false;
			title = title.substring(0, cursor) + pendingText + (cursor < title.length() ? title.substring(cursor, title.length()) : "");
			pendingText = "";
		}
		editing = false;
		caretVisible = false;
		GameMidlet.gameCanvas.removeTask(this);
	}

	private void deleteChar() {
		// Deletes are accepted at most once per 150 ms, so a held key does not erase everything at
		// once.
		if (System.currentTimeMillis() - lastKeyTime > 150L) {
			lastKeyTime = System.currentTimeMillis();
			if (editing) {
				if (title.length() > 0 && cursor > 0) {
					// A trailing ':' (mode 4) or '/' (mode 3) is removed first, and the normal
					// delete then removes the digit before it. For example, "12:" with cursor 3
					// becomes "1" with cursor 1. The check looks at the end of title, not at the
					// cursor.
					if (mode == 4 && title.endsWith(":")) {
						title = title.substring(0, this.title.length() - 1);
						cursor--;
					}
					if (mode == 3 && title.endsWith("/")) {
						title = title.substring(0, this.title.length() - 1);
						cursor--;
					}
					// When pending text is shown, only that text is discarded and title stays
					// unchanged.
					if (!hasPendingText) {
						title = title.substring(0, cursor - 1) + (cursor < title.length() ? title.substring(cursor, title.length()) : "");
						cursor--;
					}
				}
				pendingText = "";
				hasPendingText = false;
			}
		}
	}

	public void handleKey(int keyCode, int action) {
		// action matches Canvas game actions (UP=1, LEFT=2, RIGHT=5, DOWN=6, FIRE=8). keyCode
		// 48..57 are '0'..'9'. -6, or FIRE not from '5', leaves via goBack.
		if (action != -6 && (action != 8 || keyCode == 53)) {
			// Action -10101, or LEFT from a non-'4' key on a device without a clear key, always
			// deletes.
			if (isSoftKey(keyCode, action)) {
				deleteChar();
				return;
			}
			// Digit keys that share a direction are not treated as navigation
			if (action == 2 && keyCode != 52) {
				// Outside modes 1, 2 and 9, LEFT deletes instead of moving the cursor. At cursor 0
				// in those modes it falls through and does nothing.
				if (!isEditableMode()) {
					deleteChar();
					return;
				}
				if (cursor > 0) {
					cursor--;
					return;
				}
			} else if (action == 1 && keyCode != 50) {
				// Up and down leave the item only when validateDate accepts the text; otherwise
				// focus stays and the invalid-date message is shown.
				if (validateDate()) {
					super.handleKey(keyCode,action);// handleKey for menu-item
					return;
				}
			} else if (action == 6 && keyCode != 56) {
				if (validateDate()) {
					super.handleKey(keyCode,action);// handleKey for menu-item
					return;
				}
			} else if (action == 5 && keyCode != 54) {
				// RIGHT moves the cursor at most to the end of title.
				if (cursor < this.title.length()) {
					cursor++;
					return;
				}
			} else if (mode != 2 && mode != 8 && mode != 4 && mode != 3) {
				// Non-numeric modes are edited in a TextBox
				showTextBox();
			} else {
				// Once title reaches maxSize, no digit is inserted.
				if (title.length() >= maxSize)
					return;
				int length = title.length();
				// Mode 4 takes digits only below 5 characters and mode 3 only below 10. With
				// hideFooter set, digits are inserted only while editing.
				if ((mode != 4 || title.length() < 5) && (mode != 3 || title.length() < 10))
					if (!GameMidlet.hideFooter || (GameMidlet.hideFooter && editing)) {
						// Key codes 48..57 insert '0'..'9' at the cursor, and any other key code
						// inserts nothing.
						switch (keyCode) {
						case 48:
							title = insertAt(title, "0", cursor);
							break;

						case 49:
							title = insertAt(title, "1", cursor);
							break;

						case 50:
							title = insertAt(title, "2", cursor);
							break;

						case 51:
							title = insertAt(title, "3", cursor);
							break;

						case 52:
							title = insertAt(title, "4", cursor);
							break;

						case 53:
							title = insertAt(title, "5", cursor);
							break;

						case 54:
							title = insertAt(title, "6", cursor);
							break;

						case 55:
							title = insertAt(title, "7", cursor);
							break;

						case 56:
							title = insertAt(title, "8", cursor);
							break;

						case 57:
							title = insertAt(title, "9", cursor);
							break;
						}
					}
				// The cursor moves only past an inserted digit.
				if (title.length() > length)
					cursor++;
				// formatTime also moves the cursor to the end. For example, "1" plus '2' gives
				// "12" with cursor 2, which becomes "12:" with cursor 3.
				if (mode == 4) {
					title = formatTime(title, true);
					return;
				}
				if (mode == 3) {
					title = formatDate(title, true);
					return;
				}
			}
			return;
		}
		// Any action not handled above, such as -6, hands control to the screen's onFire.
		screen.onFire();
	}

	public final String formatTime(String title, boolean isInput) {
		// After two characters of input a ':' is appended, and a complete five-character value has
		// its last two digits clamped, so "12:75" becomes "12:59".
		if (title.length() == 2 && isInput)
			title = this.title + ":";
		if (title.length() == 5 && Integer.parseInt(title.substring(3, 5)) > 59) {
			String s = title.substring(0, 3);
			title = s + "59";
		}
		cursor = title.length();
		return title;
	}

	public final String formatDate(String title, boolean isInput) {
		// The '/' goes in after 4 digits and again after 7 when isInput is set. Values after the
		// separators are clamped to 12 and 31, so "1234/15" becomes "1234/12/". The cursor always
		// ends up at the end of title.
		if (title.length() == 4 && isInput)
			title = title + "/";
		int i = 0;
		if (title.length() == 7) {
			i = Integer.parseInt(title.substring(5, 7));
			if (i > 12)
				title = title.substring(0, 5) + "12";
			if (isInput)
				title = title + "/";
		}
		if (title.length() == 10) {
			i = Integer.parseInt(title.substring(8, 10));
			if (i > 31)
				title = title.substring(0, 8) + "31";
		}
		cursor = title.length();
		return title;
	}

	private boolean isEditableMode() {
		// Only in these modes does LEFT move the cursor rather than delete.
		if (mode == 1 || mode == 2 || mode == 9)
			return true;
		return false;
	}

	private static boolean isSoftKey(int keyCode, int action) {
		if (action == -10101 || !GameMidlet.hasClearKey && action == 2 && keyCode != 52)
			return true;
		return false;
	}

	private static String insertAt(String text, String ch, int cursorPos) {
		// cursorPos must lie within 0..text.length(), otherwise substring throws.
		return text.substring(0, cursorPos) + ch + text.substring(cursorPos, text.length());
	}

	/**
	 * A pointer press opens the shared text input for modes 4, 3, 8 and 2. textInputAllowed is true
	 * only during that call.
	 */
	public void onPointerPressed(int px, int py) {
		// Unselected items ignore pointer presses. Modes without the shared text input open the
		// TextBox and then pass the press on to the superclass.
		if (selected)
			if (mode == 4 || mode == 3 || mode == 8 || mode == 2) {
				GameScreen.textInputAllowed = true;
				GameScreen.openTextInputFor(mode, title, screen, this);
				GameScreen.textInputAllowed = false;
			} else {
				showTextBox();
				super.onPointerPressed(px,py);
			}
	}

	public final String setTitle(String text) {
		// For modes 4 and 3, a value exactly one character shorter than the current title counts
		// as a deletion and is stored as given, so no separator is re-added. Otherwise separators
		// are appended at lengths 2, or 4 and 7, and a value over 5 (time) or 10 (date) characters
		// is ignored, leaving title unchanged.
		if ((mode == 4 || mode == 3) && text.length() != this.title.length() - 1) {
			if (mode == 4) {
				if (text.length() == 2)
					text = text + ":";
				if (text.length() < 6)
					this.title = text;
			} else if (mode == 3) {
				if (text.length() == 4 || text.length() == 7)
					text = text + "/";
				if (text.length() < 11)
					this.title = text;
			}
		} else {
			this.title = text;
		}

		cursor = this.title.length();
		return this.title;
	}

	private boolean validateDate() {
		if (mode == 3) {
			try {
				// Parse failures from a short or partial title are swallowed, so any field not set
				// keeps its previous value in the shared calendar.
				calendar.set(Calendar.YEAR, Integer.parseInt(title.substring(0, 4)));
				calendar.set(Calendar.MONTH, Integer.parseInt(title.substring(5, 7)) - 1);
				calendar.set(Calendar.DATE, Integer.parseInt(title.substring(8, title.length())));
			} catch (Exception e) {
			}
			try {
				// An exception while the calendar recomputes its time counts as an invalid date:
				// the message is shown and false keeps focus on the item.
				calendar.setTime(calendar.getTime());
			} catch (Exception e) {
				GameScreen.currentScreen.showMessage(invalidDateMessage, okLabel, "", Command.OK);
				return false;
			}
		}
		return true;
	}

	public final long nextTick() {
		long currentTimeMillis = System.currentTimeMillis();
		// The caret is shown for the part of each second past 350 ms, and is hidden while pending
		// text is shown.
		if (currentTimeMillis % 1000L > 350L && !hasPendingText)
			caretVisible = true;
		else
			caretVisible = false;
		if (GameScreen.currentScreen == screen) {
			// Pending text merges only when no input or dialog is busy and more than 750 ms have
			// passed since blinkStartTime. The cursor then advances by one.
			if (!GameScreen.inputBusy && !GameScreen.dialogOpen && hasPendingText && System.currentTimeMillis() - blinkStartTime > 750L) {
				hasPendingText = false;
				title = title.substring(0, cursor) + pendingText + (cursor < title.length() ? title.substring(cursor, title.length()) : "");
				pendingText = "";
				cursor++;
			}
			// When the screen can no longer take input, the edit is committed, which also stops
			// this task.
			if (!GameScreen.menuActive && screen.visible && GameScreen.inputEnabled) {
				if (offset < screen.viewBottom)
					synchronized (GameScreen.graphics) {
						int[] array = GameScreen.saveClip();
						// The clip height is trimmed at the view bottom, so offset 200, height 30
						// and viewBottom 220 give 20.
						int width = getHeight() - padTop;
						if (offset + width > screen.viewBottom)
							width = screen.viewBottom - offset;
						// The clip width excludes the scrollbar when the screen scrolls.
						GameScreen.graphics.setClip(0, offset, GameMidlet.screenWidth - (screen.scrollable ? GameMidlet.scrollbarWidth : 0), width);
						if (drawBackground)
							GameMidlet.gameCanvas.engine.fillBackground(GameScreen.graphics, 0, GameMidlet.screenHeight);

						try {
							// The previous screen is repainted beneath the row, and any exception
							// is ignored so the item itself is still drawn.
							if (screen.previous != null) {
								screen.previous.paintContent(GameScreen.graphics, GameScreen.topHeight, GameScreen.contentBottom);
								screen.paintExtras(GameScreen.graphics, GameScreen.topHeight, GameScreen.contentBottom);
							}
						} catch (Exception e) {
						}

						paint(GameScreen.graphics, lastScroll, screen.viewTop, screen.viewBottom);
						GameScreen.restoreClip(array);
						if (GameScreen.dialogOpen)
							GameScreen.drawKeyboard(GameScreen.contentBottom);
						GameMidlet.flushCanvas();
					}
			} else {
				commitEdit();
			}
		}
		// Requests the next tick 50 ms from now.
		return System.currentTimeMillis() + 50L;
	}

	public static TextBox createTextBox(String title, String text, int maxSize, int constraints, String backLabel, int backType, String confirmLabel, int confirmType, CommandListener listener) {
		TextBox textBox = new TextBox(title, text, maxSize, constraints);
		Command command = new Command(backLabel, backType, 1);
		// OK is added before Back, and both have priority 1. setMaxSize repeats the limit already
		// given to the constructor.
		textBox.addCommand(new Command(confirmLabel, confirmType, 1));
		textBox.addCommand(command);
		textBox.setCommandListener(listener);
		textBox.setMaxSize(maxSize);
		return textBox;
	}

	// ——— CommandListener impl ———
	public void commandAction(Command command, Displayable displayable) {
		
		// Only OK copies the typed text back; either command returns to the canvas and calls the
		// screen's onFire.
		if (command.getCommandType() == Command.OK) {
			title = textBox.getString();
			cursor = title.length();
		}
		Display.getDisplay(Screen.display).setCurrent(GameMidlet.gameCanvas);
		Screen.display.requestRender();
		screen.onFire();
	}
	
	public void reset() {
		// After the superclass reset, the five TextBox settings return to the values captured in
		// the constructor.
		super.reset();
		constraints = defaultConstraints;
		initialText = defaultInitialText;
		confirmLabel = defaultConfirmLabel;
		backLabel = defaultBackLabel;
		maxSize = defaultMaxSize;
	}

}
