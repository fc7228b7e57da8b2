/*
 * Keeps one current view on a full-screen canvas, draws it each frame with header, footer, title
 * bar and any overlay (message box, popup menu, on-screen keyboard), and routes keys, taps and
 * native commands to it. It also runs a background thread that calls up to five Tickable tasks
 * when they come due. Almost all state is static and shared. Screen switches, input handlers and
 * render communicate through flags such as menuActive, dialogOpen and inputEnabled, and through
 * geometry that render writes and the handlers read. A view is installed by startScreen or
 * startScreenWithValue, and the same steps also obtain the Graphics that render and the static
 * drawing helpers need.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Static helpers such as drawKeyboard, selectItem and openTextInputFor work without the instance,
 * so they depend on graphics and currentScreen already being set by a screen start.
 */
public final class GameScreen extends GameCanvas implements CommandListener {
    
    public GameMidlet engine;

    /**
     * Height of one row for menu rows, keyboard rows and message lines. It must be nonzero before
     * drawMessage or a tap on the keyboard or menu, because those divide by it.
     */
    public static int rowHeight = 0;

    /**
     * Row of the popup menu that is highlighted. It is reset to 0 whenever the left soft key opens
     * the menu, and UP and DOWN wrap it at both ends.
     */
    public static int menuIndex = 0;
    /**
     * Time the current view's selected entry began to be counted. recordElapsed adds the time
     * since then to that entry.
     */
    private static long frameStart = 0;
    
    public static boolean backWithTransition = false;
    public static BaseView currentScreen;
    
    public static Image headerImage;
    public static boolean headerImageShown = false;
    
    public static boolean showHud = true;
    /**
     * Chooses cornerRadius 5 when true and 0 when false, before the message box and the menu are
     * drawn.
     */
    public static boolean animate = true;

    /**
     * True while the on-screen keyboard is up. While it is set, render draws the keyboard and the
     * typing soft-key labels. Any key, or a tap outside the keyboard, closes it.
     */
    public static boolean dialogOpen = false;
    /**
     * Toggled by the "^" key. While it is off, letters are added in lower case. It is reset each
     * time the keyboard opens.
     */
    public static boolean shiftOn = false;
    
    /**
     * keyRepeated passes repeats on to keyPressed only while this is true.
     */
    public static boolean repeatKeys = true;
    public static boolean layoutPending = false;
    
    public static int headerImageLayout = 1;
    public static int contentHeight = 0;
    /**
     * Left edge of the popup menu frame and labels.
     */
    public static int menuX = 0;
    
    /**
     * Subtracted from the menu frame and label positions. It is not subtracted from the
     * highlighted row's rectangle.
     */
    public static int scrollOffset;
    /**
     * Keyboard geometry is written by drawKeyboard and read by pointerPressed. A tap is therefore
     * mapped against the layout of the last frame drawn.
     */
    private static int keyboardHeight;
    private static int keyboardWidth;
    private static int keyboardMode;
    private static int keyWidth;
    private static int keyboardX;
    private static int keyboardY;
    private static int cellX;
    
    /**
     * Offsets applied with translate around the header, content and footer. A pair of zeros skips
     * the translate.
     */
    public static int headerX = 0;
    public static int headerY = 0;
    public static int contentX = 0;
    public static int contentY = 0;
    public static int footerX = 0;
    public static int footerY = 0;
    public static int footerHeight;
    public static int headerHeight;

    /**
     * keyPressed and pointerPressed drop all input while this is false. Both screen-start methods
     * set it back to true.
     */
    public static boolean inputEnabled;
    
    /**
     * Field being edited on the keyboard. The close path restarts its editing and re-enables it.
     */
    private static DateTimeInputField dialog;

    /**
     * Screen handed to dialogView when the date/time editor is rebuilt.
     */
    private static Screen dialogOwner;

    /**
     * Off-screen Graphics of the canvas, fetched once with getGraphics. It is also the lock that
     * keeps render and startScreenWithValue from interleaving.
     */
    public static Graphics graphics;

    /**
     * Soft-key labels chosen during render. The view's own labels are replaced by the message,
     * then the menu, then the dialog labels, so the last overlay that applies wins.
     */
    private static String leftLabel;
    private static String rightLabel;

    /**
     * Text typed on the full keyboard or numpad. It is drawn in the strip above the full keyboard.
     */
    private static String textInput = "";

    public static boolean menuActive;
    /**
     * True while a key or tap handler runs. openTextInput also sets it.
     */
    public static boolean inputBusy = false;
        
    /**
     * Used for overlay corners: 5 with animation on, 0 with it off.
     */
    public static int cornerRadius;
    /**
     * Clip of the content band from the last frame: full width, from topHeight down to
     * contentBottom.
     */
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int topHeight;
    /**
     * Reused during render. After a frame it holds the screen height minus the footer height when
     * a footer was drawn, and the screen height minus rowHeight otherwise. pointerPressed treats
     * taps below it as soft-key taps.
     */
    public static int contentBottom;
    /**
     * Top of the popup menu, set by showMenuPanel. pointerPressed uses it to turn a tap into a
     * row.
     */
    public static int menuTop;
    /**
     * Time of the last menu opening or accepted action key. It spaces out presses: 350 ms before a
     * menu choice, 250 ms between soft or fire actions.
     */
    private static long lastKeyTime = 0;
    
    /**
     * Set by sizeChanged. render lays out again only when this is set and the orientation has
     * really flipped.
     */
    private static boolean sizeDirty = false;
    
    /**
     * Editor drawn above the keyboard for date and time fields. It takes the field's title and
     * mode.
     */
    private TextItem dialogView = new TextItem();
    
    /**
     * Native commands exist only while GameMidlet.hideFooter is set. They then take the place of
     * the drawn footer.
     */
    public Command backCommand;
    public Command okCommand;

    /**
     * Cells are indexed [row][column] in drawn order. "C" at row 3, column 2 is the delete that
     * pointerPressed handles.
     */
    private static String[][] numpadKeys = new String[][] {{"7", "8", "9" }, {"4", "5", "6"}, {"1", "2", "3"}, {"+", "0", "C"}};
    /**
     * The last row has seven entries, but "SPACE" is five cells wide, so 3 + 5 + 3 gives 11 cells
     * like the other rows.
     */
    private static String[][] keyboardKeys = new String[][] {
            {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "<-"},
            {"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P", ":"},
            {"A", "S", "D", "F", "G", "H", "J", "K", "L", "<", ">"},
            {"^", "Z", "X", "C", "V", "B", "N", "M", ",", ".", "+"},
            {"Ã…", "Ã„", "Ã–", "SPACE", "?", "@", "!"}
    };
    
    /**
     * Returns true if the task is already present (its due time is left alone) or has just been
     * placed in a free slot. Returns false when all five slots are taken.
     */
    public final boolean addTask(Tickable task) {
        
        for(int i = 0; i < tasks.length; i++) {
            if(task == tasks[i]) {
                return true;
            }
        }
        
        for(int i = 0; i < tasks.length; i++) {
            if(tasks[i] == null) {
                tasks[i] = task;
                // A new task is due at once: its time is now, so the thread's next pass after the
                // clock moves on runs it.
                taskTimes[i] = System.currentTimeMillis();    

                // Inside the thread, this is the same Thread object. Locking it here lets notify
                // wake either the idle wait or the timed wait.
                synchronized(taskThread) {
                    taskAdded = true;
                    taskThread.notify();
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Clears every slot holding the task. It does not wake the thread, so a wait already running
     * lasts until its timeout.
     */
    public final void removeTask(Tickable task) {
        for(int i = 0; i < tasks.length; i++) {
            if(tasks[i] == task) {
                tasks[i] = null;
            }
        }
    }
    
    /**
     * super(false) keeps key events flowing to keyPressed. Field initializers have run before this
     * body, so taskThread exists here even though it is declared further down.
     */
    public GameScreen(GameMidlet engine) {
        super(false);

        setFullScreenMode(true);
        
        this.engine = engine;
        taskThread.start();
        setCommandListener(this);
    }

    /**
     * Five task slots. A null entry is a free slot and is skipped by the thread.
     */
    private Tickable[] tasks = new Tickable[5];

    /**
     * Next due time in milliseconds for each slot, taken from the task's nextTick.
     */
    private long[] taskTimes = new long[5];
    /**
     * Set by addTask under the thread's lock, so a task added just before the idle wait is not missed.
     */
    private boolean taskAdded = false;
            
    public static boolean textInputAllowed = true;
    
    // Runs every task that is due, then sleeps until the earliest next tick
    private Thread taskThread = new Thread() {
        public final void run() {
        while(true) {
            
            for(int i = 0; i < taskTimes.length; i++) {
                // A task is due once its time has passed. If nextTick throws, the old, past time
                // stays, so the task runs again on the next pass.
                if(tasks[i] != null && taskTimes[i] < System.currentTimeMillis()) {
                    try {
                        taskTimes[i] = tasks[i].nextTick(); 
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            
            // -1 stands for "no task". For example, due times 1200 and 900 give 900.
            long smallest = -1;
            for(int i = 0; i < taskTimes.length; i++) {
                if(tasks[i] != null && (smallest == -1 || taskTimes[i] < smallest)) {
                    smallest = taskTimes[i];
                }
            }
            
            try {
                // With no task scheduled, the thread sleeps until addTask calls notify on this
                // same Thread object, unless addTask has run since the last idle wait.
                if(smallest == -1) {
                    synchronized(this) {
                        if(!taskAdded)
                            wait();
                        taskAdded = false;
                    }
                }
                else {
                    // For example, with smallest 1000 and now 990 the thread waits 10 ms. A gap of
                    // 5 ms or less loops again at once without waiting.
                    long wait = smallest - System.currentTimeMillis();
                    if(wait > 5) {  
                        synchronized(this) {
                            wait(wait);
                        }
                    }
                }
            }
            catch(InterruptedException ex) {
                
            }
        }
        }
    };

    /**
     * Order matters: time is first booked to the old view, then the new view becomes current, its
     * commands are set, a visit is counted and input is enabled.
     */
    public final void startScreen(BaseView view, boolean keepParent) {
        leaveScreen(view);
        
        // The parent link is kept only when asked for and the two views differ in type.
        if(currentScreen != null && keepParent && currentScreen.type != view.type) {
                view.parent = currentScreen;
        }
        
        setScreen(view);
        refreshScreen();
        enableInput();
    }

    private void leaveScreen(BaseView view) {
        // Resetting startTime makes keyPressed and pointerPressed ignore input for 100 ms after a
        // switch.
        GameMidlet.startTime = System.currentTimeMillis();

        if(currentScreen != null) {
            recordElapsed(currentScreen);
            currentScreen.refresh();
            currentScreen.onHide();
            // Leaving a view always closes the popup menu.
            menuActive = false;
        }
    }

    /**
     * Like startScreen, but it never links a parent. It hands the key and value to the new view
     * before onActivate runs.
     */
    public final void startScreenWithValue(BaseView view, String key, Object state, Object value) {
        leaveScreen(view);
        
        if(graphics == null)
            graphics = getGraphics();
        
        // Holding the drawing lock keeps render from painting the view before selectedKey and
        // onData are applied.
        synchronized (graphics) {
            setScreen(view);
            currentScreen.selectedKey = key;
            currentScreen.onData(value);
            refreshScreen();
        }

        enableInput();
    }

    private static void markTime() {
        frameStart = System.currentTimeMillis(); 
    }

    /**
     * Adds the time since frameStart to the selected entry. For example, frameStart 5000 and now
     * 7500 add 2500. Nothing is added when no entry is selected (-1).
     */
    private static void recordElapsed(BaseView view) {
        if(view.indexOfSelected() != -1) {
            int[] times = view.visitTimes;
            int i = view.indexOfSelected();
            times[i] = (int)(times[i] + (System.currentTimeMillis() - frameStart));
        }
    }
    
    private void refreshScreen() {
        if(graphics == null) {
            graphics = getGraphics();
        }

        currentScreen.onActivate();

        try {
            // With no selected entry the index is -1, the access throws, and the catch skips
            // markTime as well.
            currentScreen.visitCounts[currentScreen.indexOfSelected()]++;
            markTime();
        }
        catch (Exception exception1) {
        }
    }
    
    private void setScreen(BaseView view) {
        currentScreen = view;
        updateCommands();
        currentScreen.onSetCurrent();
    }

    /**
     * Commands are removed and rebuilt only in hideFooter mode. Otherwise the drawn footer carries
     * the labels.
     */
    public final void updateCommands() {
        removeCommands();
        if(GameMidlet.hideFooter) {
            addCommands();
        }
    }
    
    private void addCommands() {
        backCommand = null;
        // BACK carries rightKeyLabel and OK carries leftKeyLabel. commandAction maps them to -7 and -6, the
        // same actions as the drawn soft keys.
        backCommand = new Command(currentScreen.rightKeyLabel, Command.BACK, 0);
        addCommand(backCommand);

        // A view with an item list gets one command per item in place of OK. commandAction later
        // reads each item's index.
        if(!currentScreen.hasItems && !currentScreen.leftKeyLabel.equals("")) {
            okCommand = null;
            okCommand = new Command(currentScreen.leftKeyLabel, Command.OK, 0);
            addCommand(okCommand);
        }
        
        addListCommands();
    }
    
    private void addListCommands() {
        if(!currentScreen.hasItems || currentScreen.items == null)
            return;
        
        for(int i = 0; i < currentScreen.items.length; i++) {
            addCommand(currentScreen.items[i]);
        }
    }
    
    public final void removeCommands() {
        if(GameMidlet.hideFooter) {
            removeCommandsSafe();
        }
    }
    
    /**
     * Each removal sits in its own try, so a failure on one does not skip the others.
     */
    private void removeCommandsSafe() {
        try {
            removeCommand(backCommand);
        }
        catch(Exception ex) {
        }
        
        try {
            removeCommand(okCommand);
        }
        catch(Exception ex) {
        }
        
        try {
            removeListCommands();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private void removeListCommands() {
        if(!currentScreen.hasItems || currentScreen.items == null)
            return;
                
        for(int i = 0; i < currentScreen.items.length; i++) {
            removeCommand(currentScreen.items[i]);
        }
    }

    /**
     * Only flags the change. The new layout happens in render under the graphics lock.
     */
    public final void sizeChanged(int i, int j) {
        sizeDirty = true;
    }
    
    /**
     * Draws one frame under the graphics lock. It measures the chrome, paints the content inside a
     * clip, redraws the chrome on top, adds overlays and flushes.
     */
    public final void render() {
        synchronized (graphics) {
            // Re-layout only when the orientation actually flipped
            if (sizeDirty &&
                    ((GameMidlet.screenWidth > GameMidlet.screenHeight && getWidth() < getHeight()) ||
                        (GameMidlet.screenWidth < GameMidlet.screenHeight && getWidth() > getHeight()))
                ) {

                // The new size is stored before fonts are rebuilt and the view re-entered, so both
                // see the new dimensions.
                GameMidlet.screenWidth = getWidth();
                GameMidlet.screenHeight = getHeight();
                GameMidlet.initFonts();
                
                currentScreen.onEnter();
            }
        
            // Header, footer and title bar are first drawn only to measure them. E.g. height 320,
            // header 30, footer 40 and title bar 20 give contentBottom 260 and contentHeight 230.
            topHeight = 0;
            if(currentScreen.showHeader)
                topHeight = engine.drawHeader(graphics, currentScreen);

            // The view gets its content band before paintContent, so it can lay out inside it.
            currentScreen.contentTop = topHeight;
            contentBottom = GameMidlet.screenHeight;
            int i = 0;
            if(currentScreen.showFooter && !GameMidlet.hideFooter) {
                i = engine.drawFooterWithArgs(graphics, currentScreen, "", "");
                contentBottom -= i;
            }
            if (currentScreen.showTitleBar) {
                i = GameMidlet.drawTitleBar(graphics, currentScreen, contentBottom);
                contentBottom -= i;
            }

            currentScreen.contentBottom = contentBottom;
            contentHeight = contentBottom - topHeight;
            graphics.setFont(GameMidlet.bodyFont);
            // A full-screen clip lets the background fill the band. The clip is then narrowed to
            // the content alone.
            graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            engine.fillBackground(graphics, topHeight, contentBottom);
        
            clipX = 0;
            clipY = topHeight;
            clipWidth = GameMidlet.screenWidth;
            clipHeight = contentBottom - topHeight;
        
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        
            // The content offset is applied only for paintContent and undone right after, so the
            // header and footer are drawn without it.
            if(contentX != 0 || contentY != 0)
                graphics.translate(contentX, contentY);

            currentScreen.paintContent(graphics, topHeight, contentBottom);

            if(contentX != 0 || contentY != 0)
                graphics.translate(-contentX, -contentY);

            // The clip is widened to the whole screen, and twice its height, so the overlays drawn
            // after this are not cut at the content band.
            graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight*2);

            leftLabel = currentScreen.leftKeyLabel;
            rightLabel = currentScreen.rightKeyLabel;

            if(currentScreen.showHeader) {
                if(headerX != 0 || headerY != 0)
                    graphics.translate(headerX, headerY);
                
                // The header is drawn again over the content, shifted by headerX and headerY.
                headerHeight = engine.drawHeader(graphics, currentScreen);
                
                if(headerX != 0 || headerY != 0)
                    graphics.translate(-headerX, -headerY);
            }

            // The title bar is drawn a second time, one bar height lower, with contentBottom
            // measured from one row above the screen bottom.
            contentBottom = GameMidlet.screenHeight - rowHeight;

            if (currentScreen.showTitleBar) {
                i = GameMidlet.drawTitleBar(graphics, currentScreen, contentBottom);
                GameMidlet.drawTitleBar(graphics, currentScreen, contentBottom + i);
            }

            if(currentScreen.messageShown)
                drawMessage();

            if(menuActive) {
                leftLabel = currentScreen.menuLeftKeyLabel;
                rightLabel = currentScreen.menuRightKeyLabel;
            }

            if(dialogOpen) {
                leftLabel = (currentScreen.dialogLeftKeyLabel == null ? ColorNames.typingLeftLabel : currentScreen.dialogLeftKeyLabel);
                rightLabel = "";
            }
            
            if(currentScreen.showFooter && !GameMidlet.hideFooter) {
                if(footerX != 0 || footerY != 0)
                    graphics.translate(footerX, footerY);

                footerHeight = engine.drawFooterWithArgs(graphics, currentScreen, leftLabel, rightLabel);

                if(footerX != 0 || footerY != 0)
                    graphics.translate(-footerX, -footerY);
                
                // showMenuPanel and drawKeyboard stack upward from this value, so the menu and
                // keyboard sit just above the footer.
                contentBottom = GameMidlet.screenHeight - footerHeight;
            }

            if(menuActive) {
                showMenuPanel();
            }

            if(dialogOpen) {
                // For date (3) and time (4) fields, the editor above the keypad is set up and
                // painted again on every frame.
                if(dialog.mode == 4 || ((TextItem)dialog).mode == 3) {
                    currentScreen.onRefresh();
                    setupDialog();
                }

                drawKeyboard(contentBottom);
            }

            // Pushes the off-screen buffer to the display.
            flushGraphics();

            // Any translate still in effect is undone, so the next frame starts at the origin.
            if (graphics.getTranslateX() != 0 || graphics.getTranslateY() != 0) {
                graphics.translate(graphics.getTranslateX() * -1, graphics.getTranslateY() * -1);
            }
        }
    }

    /**
     * Returns the clip as x, y, width, height, the order that restoreClip reads.
     */
    public static int[] saveClip() {
        return new int[] { graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
    }

    public static void restoreClip(int[] buf) {
        graphics.setClip(buf[0], buf[1], buf[2], buf[3]);
    }

    private void setupDialog() {
        ((DateTimeInputField)dialog).enabled2 = false;
        // The editor starts hidden, empty and at most half the screen wide, with the field's
        // title.
        dialogView.visible = false;
        dialogView.setLayoutPosition(0, 0);
        dialogView.text = "";
        dialogView.setMaxWidth(GameMidlet.screenWidth / 2);
        dialogView.title = dialog.title;
        // For example, contentBottom 280, topHeight 30 and rowHeight 20 give 280 − 30 − 100 − 1 =
        // 149. With screen width 240 and padding 4, y is 60 − 4 = 56.
        dialogView.layoutY = contentBottom - topHeight - rowHeight*5 - 1;
        dialogView.y = GameMidlet.screenWidth / 4 - GameMidlet.horizontalPadding;

        ((MenuItem2)dialogView).screen = dialogOwner;

        // Date mode keeps keypad mode 3, and any other mode becomes time mode 4. Both pick the
        // numpad in drawKeyboard.
        if(dialog.mode == 3) {
            keyboardMode = 3;
            dialogView.mode = 3;
        }
        else {
            keyboardMode = 4;
            dialogView.mode = 4;
        }

        ((TextItem)dialogView).enabled2 = true;
        ((MenuItem2)dialogView).palette = 4;
        dialogView.startEditing();
        dialogView.paint(graphics, 0, topHeight, contentBottom);
    }
    
    /**
     * Draws the keyboard with its bottom at y and stores the geometry that pointerPressed uses to
     * hit-test taps.
     */
    public static void drawKeyboard(int y) {
        // Modes 2, 3, 4 and 8 take digits only and get the small numpad
        if (keyboardMode == 2 || keyboardMode == 3 || keyboardMode == 4 || keyboardMode == 8) {
            // For example, if "8" is 6 pixels wide, keyWidth is 18 and the pad is 54 wide; on a
            // 240-wide screen it starts at x 93.
            keyboardHeight = rowHeight*4;
            keyWidth = GameMidlet.bodyFont.stringWidth("8")*3;
            keyboardWidth = keyWidth*3;
            keyboardX = (GameMidlet.screenWidth - keyWidth*3) / 2;
            keyboardY = y - keyboardHeight;

            graphics.setColor(GameMidlet.selectedBorderColor);
            graphics.fillRect(keyboardX, keyboardY, keyWidth*3, keyboardHeight);
            graphics.setColor(GameMidlet.whiteColor);

            //Vertical
            for(int i = 0; i < 4; i++) {
                // The loop draws four vertical lines; the inner loop draws five horizontal lines
                // on each pass. The j < 4 && i < 3 test puts one label in each of the 12 cells.
                graphics.drawLine(keyboardX + i*keyWidth, keyboardY,
                                    keyboardX + i*keyWidth, keyboardY + rowHeight*4);

                //Horizontal
                for(int j = 0; j < 5; j++) {
                    graphics.drawLine(keyboardX, keyboardY + j*rowHeight,
                                    keyboardX + 3*keyWidth, keyboardY + j*rowHeight);
                    
                    if(j < 4 && i < 3) {
                        graphics.drawString(numpadKeys[j][i],
                                    keyboardX + i*keyWidth + keyWidth/2, 
                                    (keyboardY + j*rowHeight + GameMidlet.textBaseline),
                                    Graphics.HCENTER | GameMidlet.textAnchor);
                    }
                }
            }
        }
        else {
            keyboardHeight = rowHeight*5;
            // For example, a 240-wide screen gives keyWidth 20, an 11-cell width of 220 and x =
            // 120 − 110 = 10.
            keyWidth = GameMidlet.screenWidth / 12;
            keyboardWidth = keyWidth*11;
            keyboardX = (GameMidlet.screenWidth / 2) - (keyboardWidth / 2);
            keyboardY = y - keyboardHeight - 1;

            graphics.setColor(GameMidlet.selectedBorderColor);
            graphics.fillRect(keyboardX, keyboardY, keyboardWidth, keyboardHeight);
            graphics.setColor(GameMidlet.whiteColor);
            graphics.drawRect(keyboardX, keyboardY, keyboardWidth, keyboardHeight);

            for(int i = 0; i < keyboardKeys.length; i++) {
                cellX = keyboardX;
                graphics.drawLine(keyboardX, keyboardY + i*rowHeight,
                                    keyboardX + keyboardWidth, keyboardY + i*rowHeight);

                for(int j = 0; j < keyboardKeys[i].length; j++) {
                    graphics.drawLine(cellX, keyboardY + i*rowHeight,
                                    cellX, keyboardY + i*rowHeight + rowHeight);

                    // SPACE gets no label and moves five cells on. On the last row, "?" therefore
                    // lands in cell 8, "@" in cell 9 and "!" in cell 10.
                    if(keyboardKeys[i][j].equals("SPACE")) {
                        cellX += keyWidth*5;
                    }
                    else {
                        graphics.drawString(keyboardKeys[i][j], cellX + keyWidth/2,
                                keyboardY + i*rowHeight + GameMidlet.textBaseline,
                                Graphics.HCENTER | GameMidlet.textAnchor);
                        cellX += keyWidth;
                    }
                }
                // Closes the row with a line after its last cell.
                graphics.drawLine(cellX, keyboardY + i*rowHeight,
                        cellX, keyboardY + i*rowHeight + rowHeight);
            }
            // The row strip just above the keys shows the typed text.
            graphics.setColor(GameMidlet.selectedBorderColor);
            graphics.fillRect(keyboardX, keyboardY - rowHeight, keyboardWidth, rowHeight);
            graphics.setColor(GameMidlet.whiteColor);

            // The caller's clip is kept and put back after drawing into the narrower strip.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();

            graphics.setClip(keyboardX, keyboardY - rowHeight, keyboardWidth, rowHeight);

            // Scroll the typed text left so its end stays visible
            int offset = 0;
            // For example, text width 250, padding 4, keyboard width 220 and "XX" width 14 give
            // offsets 14, 28 and then 42, where 254 − 42 = 212 fits.
            while(graphics.getFont().stringWidth(textInput) + GameMidlet.horizontalPadding - offset >
                    keyboardWidth) {
                offset += graphics.getFont().stringWidth("XX");
            }

            graphics.drawString(textInput,
                    keyboardX + GameMidlet.horizontalPadding - offset,
                    keyboardY - rowHeight + GameMidlet.textBaseline,
                    Graphics.LEFT | GameMidlet.textAnchor);

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        
        // These are the same typing labels render picks while dialogOpen is set.
        leftLabel = (currentScreen.dialogLeftKeyLabel == null ? ColorNames.typingLeftLabel : currentScreen.dialogLeftKeyLabel);
        rightLabel = "";
    }

    private final void drawMessage() {
        // Drawn far off-screen at x = 2 × width only to count the lines the message needs.
        int linesNeeded = GameMidlet.drawLabel(graphics, 
                                currentScreen.message, GameMidlet.screenWidth*2,
                                0, GameMidlet.screenWidth - 30,
                                GameMidlet.screenHeight, 0,
                                GameMidlet.lightColor, GameMidlet.lightColor, false);

        if(GameScreen.animate) {
            cornerRadius = 5;
        }
        else {
            cornerRadius = 0;
        }
        
        // Caps the box two rows short of the screen. For example, height 320 and rowHeight 20
        // allow at most 14 lines.
        if(linesNeeded > (GameMidlet.screenHeight/rowHeight - 2)) {
            linesNeeded = (GameMidlet.screenHeight/rowHeight - 2);
        }
        
        // The box is centred on half of contentBottom, and integer halving is used. For example, 5
        // lines with contentBottom 280 give y = 140 − 40 − 5 = 95 and height 110.
        engine.drawFocusBox(graphics, 15, (contentBottom/2 -
                (linesNeeded/2*rowHeight)) - 5,
                GameMidlet.screenWidth - 30, linesNeeded*rowHeight + 10);
        
        int alignment;
        // Bit value 4 of messageStyle selects centred text, which is done through the "<p center>"
        // markup.
        if((currentScreen.messageStyle & 4) == 4) {
            alignment = Graphics.HCENTER | Graphics.TOP;
        }
        else {
            alignment = Graphics.LEFT | Graphics.TOP;
        }
        
        if ((alignment & Graphics.HCENTER) == Graphics.HCENTER) {
            GameMidlet.drawLabel(graphics, 
                "<p center>" + currentScreen.message + "<p>",
                15, (contentBottom/2 - (linesNeeded/2*rowHeight)),
                GameMidlet.screenWidth - 30, linesNeeded*rowHeight, 0,
                GameMidlet.lightColor, GameMidlet.lightColor, false);
        }
        else {
            GameMidlet.drawLabel(graphics, 
                currentScreen.message,
                15, (contentBottom/2 - (linesNeeded/2*rowHeight)),
                GameMidlet.screenWidth - 30, linesNeeded*rowHeight, 0,
                GameMidlet.lightColor, GameMidlet.lightColor, false);
        }

        leftLabel = currentScreen.messageLeftKeyLabel;
        rightLabel = currentScreen.messageRightKeyLabel;
    }

    public final void showMenu(int y) {
        // Draws with the filled highlight, not the active-button look.
        drawMenu(y, false);
    }

    private void drawMenu(int y, boolean showCommands) {
        graphics.setColor(GameMidlet.fillColor);
        graphics.setFont(GameMidlet.bodyFont);
        
        // Each row is rowHeight tall, starting at y. The frame is one pixel higher and taller so
        // it encloses all rows.
        engine.drawButtonFrame(graphics, menuX, y - 1 - scrollOffset, currentScreen.labelWidth, rowHeight*currentScreen.items.length + 1);

        for(int i = 0; i < currentScreen.items.length; i++) {
            graphics.setColor(GameMidlet.dimColor);
            
            int index = i;
            
            if(index == menuIndex) {
                if(showCommands) {
                    GameMidlet.drawActiveButton(graphics, index, GameMidlet.borderThickness + menuX, y + rowHeight*i,
                                                currentScreen.labelWidth - 2*GameMidlet.borderThickness, rowHeight);
                }
                else {
                    engine.drawFilledButton(graphics, index, GameMidlet.borderThickness + menuX, y + rowHeight*i,
                                                currentScreen.labelWidth - 2*GameMidlet.borderThickness, rowHeight);
                }
                
                graphics.setColor(GameMidlet.whiteTextColor);
            }

            // Labels are cut to the screen width with "…". The custom text painter is used when
            // set, and the Graphics font otherwise.
            if(GameMidlet.currentTextFont == null) {
                String text = GameMidlet.truncateText(currentScreen.items[index].getLabel(), "…", graphics.getFont(), GameMidlet.screenWidth);
                graphics.drawString(text, 5 + menuX, y + rowHeight*i + GameMidlet.textBaseline - scrollOffset, GameMidlet.textAnchor | Graphics.LEFT);
            }
            else {
                String text = GameMidlet.truncateWithPainter(currentScreen.items[index].getLabel(), "…", GameMidlet.currentTextFont, GameMidlet.screenWidth);
                GameMidlet.currentTextFont.drawText(graphics, text, 5 + menuX, y + rowHeight*i - scrollOffset, Graphics.LEFT | GameMidlet.textAnchor);
            }
        }
        
        leftLabel = currentScreen.menuLeftKeyLabel;
        rightLabel = currentScreen.menuRightKeyLabel;
    }

    private static void showMenuPanel() {
        // Labels are measured before drawing, so labelWidth fits the current items.
        currentScreen.measureLabels();
        currentScreen.onRefresh();
        
        if(animate) {
            cornerRadius = 5;
        }
        else {
            cornerRadius = 0;
        }
        
        // The menu bottom sits on contentBottom. For example, contentBottom 280 with 4 items of
        // height 20 gives menuTop 199.
        menuTop = (contentBottom - rowHeight*currentScreen.items.length - 1);

        menuForwarder.showMenu(menuTop);
    }

    private final void hideMenu() {
        activateMenu(false);
    }

    public static final void selectItem(int i) {
        // The menu is always closed first. -1 only closes. Any other row sends that item's own
        // index field, not its row, to onKey.
        menuActive = false;
        
        if(i != -1) {
            currentScreen.onKey(currentScreen.items[i].index);
        }

        currentScreen.onActivate();
    }
    
    /**
     * Closing sends -1 to menuForwarder; choosing sends menuIndex.
     */
    private static void activateMenu(boolean choose) {
        if(!choose)
            menuForwarder.selectItem(-1);
        else
            menuForwarder.selectItem(menuIndex);
    }

    public final void keyPressed(int keyCode) {
        // Input is ignored within 100 ms of a screen switch or while it is disabled.
        if (!inputEnabled || System.currentTimeMillis() - GameMidlet.startTime <= 100)
            return;

        inputBusy = true;

        try {
            handleKey(GameMidlet.mapKeyCode(this, keyCode), keyCode);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        inputBusy = false;
    }
    
    // keyAction -6 and -7 are the left and right soft keys
    private void handleKey(int keyAction, int keyCode) {
        // For example, emulator code 101 becomes 53, the code of Canvas.KEY_NUM5.
        if (GameMidlet.emulatorMode && keyCode >= 96 && keyCode <= 105) {
            keyCode -= 48;
        }

        // Any key closes the keyboard, commits the editor's text and hands editing back to the
        // field.
        if(dialogOpen) {
            dialogOpen = false;
            currentScreen.onRefresh();
            dialogView.commitEdit();
            dialog.startEditing();
            ((DateTimeInputField)dialog).enabled2 = true;
            engine.requestRender();
            currentScreen.onUpdate();
        }
        else if(menuActive) {
            switch(keyAction) {
                case -7:
                    hideMenu();
                    break;
                case -6:
                case Canvas.FIRE:
                    // Opening the menu stamps lastKeyTime, so a choice within 350 ms is ignored
                    // and the opening press cannot also pick row 0.
                    if(System.currentTimeMillis() - 350 > lastKeyTime) {
                        activateMenu(true);
                    }
                    break;
                case Canvas.UP:
                    // Wraps both ways. With 4 items, UP at row 0 goes to 3, and DOWN at row 3 goes
                    // to 0.
                    if(menuIndex == 0) {
                        menuIndex = currentScreen.items.length-1;
                        break;
                    }
                    if(menuIndex > 0)
                        menuIndex--;
                    break;
                case Canvas.DOWN:
                    if(menuIndex == currentScreen.items.length-1) {
                        menuIndex = 0;
                        break;
                    }
                    if(menuIndex < currentScreen.items.length-1)
                        menuIndex++;
                    break;
                default:
                    break;
            }
        }
        else {
            if(currentScreen.messageShown) {
                // With quitPending set the left soft key quits; any key then clears quitPending.
                if(GameMidlet.quitPending && keyAction == -6) {
                    engine.quit();
                }

                GameMidlet.quitPending = false;
                currentScreen.onRelease(keyCode, keyAction);
            }
            else if(keyAction == -6 && currentScreen.hasItems) {
                // The left soft key opens the menu at row 0 whenever the view has items.
                menuIndex = 0;
                menuActive = true;
                lastKeyTime = System.currentTimeMillis();
            }
            else if((keyAction == Canvas.FIRE && keyCode != 53) || (keyAction == -6) || (keyAction == -7)) {
                // Fire (except from the 5 key) and both soft keys are accepted at most once every
                // 250 ms. Other keys go through at once.
                if(System.currentTimeMillis() - 250 > lastKeyTime) {
                    lastKeyTime = System.currentTimeMillis();
                    currentScreen.onAction(keyCode, keyAction);
                }
            }
            else {
                currentScreen.onAction(keyCode, keyAction);
            }
        }

        // A frame is requested only for a visible view.
        if(currentScreen.visible)
            engine.requestRender();
    }

    public final void pointerPressed(int x, int y) {
        if (System.currentTimeMillis() - GameMidlet.startTime <= 100 || !inputEnabled)
            return;
        
        inputBusy = true;
        
        if(dialogOpen) {
            // Edges are excluded by strict comparisons, so a tap exactly on the keyboard border
            // closes the keyboard.
            if(x > keyboardX && x < (keyboardX + keyboardWidth) &&
                    y > keyboardY && y < (keyboardY + keyboardHeight)) {
                
                // For example, keyboardY 100, rowHeight 20 and y 165 give row 3. keyboardX 93,
                // keyWidth 18 and x 135 give column 2, which is the "C" delete.
                int row = ((y - keyboardY) / rowHeight);
                int col = ((x - keyboardX) / keyWidth);
                
                if(keyboardMode == 2 || keyboardMode == 3 || keyboardMode == 4 || keyboardMode == 8) {
                    if(row == 3 && col == 2) {
                        if(textInput.length() > 0) {
                            // Drop an automatic separator together with the digit before it
                            if(keyboardMode == 4 && textInput.endsWith(":")) {
                                textInput = textInput.substring(0, textInput.length() - 1);
                            }
                            if(keyboardMode == 3 && textInput.endsWith("/")) {
                                textInput = textInput.substring(0, textInput.length() - 1);
                            }

                            // For example, time text "12:" loses ":" and then "2", leaving "1".
                            textInput = textInput.substring(0, textInput.length() - 1);
                        }
                    }
                    else {
                        // After each digit the date or time formatter runs again on the whole
                        // text.
                        textInput = textInput + numpadKeys[row][col];
                        
                        if(dialog.mode == 3)
                            textInput = dialog.formatDate(textInput, false);
                        else if(dialog.mode == 4)
                            textInput = dialog.formatTime(textInput, false);
                    }
                }
                else {
                    // Columns 3 to 7 of the last row all belong to the space bar.
                    if(row == 4 && col > 2 && col < 8)
                        textInput += " ";
                    else {
                        // The space bar spans five cells in the last row, so later keys sit four
                        // columns on
                        if(row == 4 && col > 6)
                            col -= 4;
                        
                        if(keyboardKeys[row][col] == "^")
                            shiftOn = !shiftOn;
                        else if(keyboardKeys[row][col] == "<-") {
                            if(textInput.length() > 0)
                                textInput = textInput.substring(0, textInput.length() - 1);
                        }
                        else {
                            if(shiftOn)
                                textInput += keyboardKeys[row][col]; 
                            else
                                textInput += keyboardKeys[row][col].toLowerCase();
                        }
                    }
                }
                // Every tap on the keyboard passes the whole text through the view's localize.
                textInput = currentScreen.localize(textInput);
            }
            else {
                dialogOpen = false;
                currentScreen.onRefresh();
                dialogView.commitEdit();
                dialog.startEditing();
                ((DateTimeInputField)dialog).enabled2 = true;
                engine.requestRender();
                currentScreen.onUpdate();
            }
        }
        else if(y > contentBottom) {
            // Taps below the content act as the soft keys: the left half as -6, the right half as
            // -7.
            if(x < (GameMidlet.screenWidth / 2)) {
                handleKey(-6, -6);
            }
            else {
                handleKey(-7, -7);
            }
        }
        else if(menuActive) {
            if(x < currentScreen.labelWidth && y > menuTop) {
                // For example, menuTop 199, rowHeight 20 and y 245 give row 2. Taps outside the
                // menu's width or above it close the menu.
                menuIndex = 0 + ((y - menuTop) / rowHeight);
                activateMenu(true);
            }
            else {
                hideMenu();
            }
        }
        else {
            currentScreen.onPointerPressed(x, y);
        }

        try {
            if(currentScreen.visible) {
                engine.requestRender();
            }        
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        
        inputBusy = false;
    }
    
    public final void pointerDragged(int x, int y) {
        GameMidlet.logDebug("contentContainer.pointerDragged");
        
        // Drags are ignored while the menu is open.
        if(menuActive) {
            
        }
        else {
            // Only drags inside the content band reach the view.
            if(y > topHeight && y < contentBottom)
                currentScreen.onPointerDragged(x, y);
        }
    }
    
    public final void pointerReleased(int x, int y) {
        // Releases always reach the view, with no menu, keyboard or time check.
        currentScreen.onPointerReleased(x, y);
    }
    
    public final void keyRepeated(int keyCode) {
        if(repeatKeys)
            keyPressed(keyCode);
    }
    
    public static void disableInput() {
        inputEnabled = false;
    }
    
    public static void enableInput() {
        inputEnabled = true;
    }
    
    private static void openTextInput(int mode, String input) {
        // Does nothing while textInputAllowed is false. Otherwise it starts the keyboard with the
        // given text and shift off.
        if (!textInputAllowed) return;
        inputBusy = true;
        keyboardMode = mode;
        textInput = input;
        shiftOn = false;
        dialogOpen = true;
    }
    
    public static void openTextInputFor(int mode, String input, Screen screen, DateTimeInputField field) {
        // The field and its screen are stored first, so setupDialog and the close path can use
        // them.
        dialog = field;
        dialogOwner = screen;
        openTextInput(mode, input);
    }

    public final void commandAction(Command c, Displayable d) {
        // Back and OK go through the same handling as the right and left soft keys. Any other
        // command is taken to be an item command.
        if(c == backCommand)
            handleKey(-7, -7);
        else if(c == okCommand) {
            handleKey(-6, -6);
        }
        else
            currentScreen.onKey(((IndexedCommand)c).index);
        
        // A frame is drawn directly here rather than through requestRender.
        render();
    }
    
    /**
     * Returns the live array itself, so changes by the caller reach the scheduler.
     */
    public static long[] getTimes(GameScreen instance) {
        return instance.taskTimes;
    }

    public static Tickable[] getTasks(GameScreen instance) {
        return instance.tasks;
    }
    
    /**
     * Menu drawing and menu selection both go through this forwarder, from showMenuPanel and
     * activateMenu.
     */
    public static InputForwarder menuForwarder;

}
