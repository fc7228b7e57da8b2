/**
 * Slides the header, content and footer of the screen in and then back out by writing the six
 * static offset fields of GameScreen. start disables input, records the shared static startTime,
 * and adds the transition as a task. nextTick then runs one step of the current phase and asks to
 * be called again 50 ms later. When enterDuration has passed, or no screen is current, the exit
 * phase begins: startTime is reset and the listener gets message 1000 with startData. When
 * exitDuration has passed, the offsets return to zero, the task is removed, input is enabled, and
 * the listener gets 1001 with endData.
 */
public final class ScreenTransition implements Tickable
{
    private final GameScreen owner;
    private int headerMode;
    private int contentMode;
    private int footerMode;
    private EventHandler listener;
    private Object startData;
    private Object endData;
    private boolean entering;
    /**
     * Static, so every transition shares one start time.
     */
    public static long startTime;
    public static int enterDuration = 500;
    public static int exitDuration = 500;
    
    public ScreenTransition(final GameScreen owner, final int headerMode, final int contentMode, final int footerMode) {
        this.owner = owner;
        this.headerMode = headerMode;
        this.contentMode = contentMode;
        this.footerMode = footerMode;
        this.randomizeModes();
    }
    
    @Override
    public final long nextTick() {
        final long currentTimeMillis = System.currentTimeMillis();
        if (this.entering) {
            this.enterStep();
        }
        else {
            this.exitStep();
        }
        return currentTimeMillis + 50L;
    }
    
    public final void start(final EventHandler listener, final Object startData, final Object endData) {
        this.listener = listener;
        this.startData = startData;
        this.endData = endData;
        GameScreen.disableInput();
        this.entering = true;
        ScreenTransition.startTime = System.currentTimeMillis();
        GameMidlet.gameCanvas.addTask(this);
    }
    
    // a mode of -1 picks a random direction
    private void randomizeModes() {
        // The random draw modulo 3 picks the case. For example, a draw of 41 gives 2 and selects
        // header mode 5.
        if (this.headerMode == -1) {
            switch (GameMidlet.randomInt(100) % 3) {
                case 0: {
                    this.headerMode = 6;
                    break;
                }
                case 1: {
                    this.headerMode = 2;
                    break;
                }
                case 2: {
                    this.headerMode = 5;
                    break;
                }
            }
        }
        if (this.contentMode == -1) {
            switch (GameMidlet.randomInt(100) % 2) {
                case 0: {
                    this.contentMode = 5;
                    break;
                }
                case 1: {
                    this.contentMode = 2;
                    break;
                }
            }
        }
        if (this.footerMode == -1) {
            switch (GameMidlet.randomInt(100) % 3) {
                case 0: {
                    this.footerMode = 1;
                    break;
                }
                case 1: {
                    this.footerMode = 2;
                    break;
                }
                case 2: {
                    this.footerMode = 5;
                    break;
                }
            }
        }
    }
    
    private void enterStep() {
        // The current time is checked before applyEnter, so applyEnter never sees more than 100
        // percent.
        if (System.currentTimeMillis() > ScreenTransition.startTime + ScreenTransition.enterDuration || GameScreen.currentScreen == null) {
            this.entering = false;
            ScreenTransition.startTime = System.currentTimeMillis();
            this.listener.onMessage(1000, this.startData);
            // Input stays disabled across the phase change and through the listener's call.
            GameScreen.disableInput();
            return;
        }
        this.applyEnter();
        this.owner.engine.requestRender();
    }
    
    private void exitStep() {
        this.applyExit();
        // applyExit runs before the time check, so the last step can pass 100 percent. For
        // example, 550 ms of 500 gives 110, an angle of 99.
        if (System.currentTimeMillis() > ScreenTransition.startTime + ScreenTransition.exitDuration) {
            resetOffsets();
            this.owner.removeTask(this);
            GameScreen.enableInput();
            this.listener.onMessage(1001, this.endData);
        }
        this.owner.engine.requestRender();
    }
    
    private static void resetOffsets() {
        GameScreen.headerX = 0;
        GameScreen.headerY = 0;
        GameScreen.contentX = 0;
        GameScreen.contentY = 0;
        GameScreen.footerX = 0;
        GameScreen.footerY = 0;
    }
    
    /**
     * percent is percent elapsed; 90 * percent / 100 maps 0..100 onto 0..90, so 50 gives 45.
     */
    private static int slideOffsetIn(final int distance, final int percent) {
        return distance * SinTable.sin(90 * percent / 100) / 1000;
    }
    
    private static int slideOffsetOut(final int distance, final int percent) {
        // Math.min caps the result at 0, so an overshooting angle never gives a positive offset.
        return Math.min(0, SinTable.sin(90 * percent / 100) * distance / 1000 - distance);
    }
    
    private void applyEnter() {
        // Example: 250 ms into a 500 ms phase gives 100 * 250 / 500 = 50 percent.
        final int percent = (int)(100L * (System.currentTimeMillis() - ScreenTransition.startTime) / ScreenTransition.enterDuration);
        // All six offsets are written under the lock on GameScreen.graphics. Other code holding
        // that lock sees them change together.
        synchronized (GameScreen.graphics) {
            // Modes 5 and 2 move X with opposite signs, and mode 6 moves the header up. A mode
            // with no case here leaves its offsets as they were.
            switch (this.headerMode) {
                case 0: {
                    GameScreen.headerX = 0;
                    GameScreen.headerY = 0;
                    break;
                }
                case 5: {
                    GameScreen.headerX = slideOffsetIn(GameMidlet.screenWidth, percent);
                    GameScreen.headerY = 0;
                    break;
                }
                case 2: {
                    GameScreen.headerX = -slideOffsetIn(GameMidlet.screenWidth, percent);
                    GameScreen.headerY = 0;
                    break;
                }
                case 6: {
                    GameScreen.headerX = 0;
                    GameScreen.headerY = -slideOffsetIn(GameScreen.headerHeight, percent);
                    break;
                }
            }
            switch (this.contentMode) {
                case 0: {
                    GameScreen.contentX = 0;
                    GameScreen.contentY = 0;
                    break;
                }
                case 5: {
                    GameScreen.contentX = slideOffsetIn(GameMidlet.screenWidth, percent);
                    GameScreen.contentY = 0;
                    break;
                }
                case 2: {
                    GameScreen.contentX = -slideOffsetIn(GameMidlet.screenWidth, percent);
                    GameScreen.contentY = 0;
                    break;
                }
            }
            switch (this.footerMode) {
                case 0: {
                    GameScreen.footerX = 0;
                    GameScreen.footerY = 0;
                    break;
                }
                case 5: {
                    GameScreen.footerX = slideOffsetIn(GameMidlet.screenWidth, percent);
                    GameScreen.footerY = 0;
                    break;
                }
                case 2: {
                    GameScreen.footerX = -slideOffsetIn(GameMidlet.screenWidth, percent);
                    GameScreen.footerY = 0;
                    break;
                }
                case 1: {
                    GameScreen.footerX = 0;
                    GameScreen.footerY = slideOffsetIn(GameScreen.footerHeight, percent);
                    break;
                }
            }
        }
    }
    
    private void applyExit() {
        final int percent = (int)(100L * (System.currentTimeMillis() - ScreenTransition.startTime) / ScreenTransition.exitDuration);
        synchronized (GameScreen.graphics) {
            switch (this.headerMode) {
                case 0: {
                    GameScreen.headerX = 0;
                    GameScreen.headerY = 0;
                    break;
                }
                case 5: {
                    // The out offset is zero or less, so mode 5 negates it to keep X at or above
                    // zero, while mode 2 keeps it at or below zero.
                    GameScreen.headerX = -slideOffsetOut(GameMidlet.screenWidth, percent);
                    GameScreen.headerY = 0;
                    break;
                }
                case 2: {
                    GameScreen.headerX = slideOffsetOut(GameMidlet.screenWidth, percent);
                    GameScreen.headerY = 0;
                    break;
                }
                case 6: {
                    GameScreen.headerX = 0;
                    GameScreen.headerY = slideOffsetOut(GameScreen.headerHeight, percent);
                    break;
                }
            }
            switch (this.contentMode) {
                case 0: {
                    GameScreen.contentX = 0;
                    GameScreen.contentY = 0;
                    break;
                }
                case 5: {
                    GameScreen.contentX = -slideOffsetOut(GameMidlet.screenWidth, percent);
                    GameScreen.contentY = 0;
                    break;
                }
                case 2: {
                    GameScreen.contentX = slideOffsetOut(GameMidlet.screenWidth, percent);
                    GameScreen.contentY = 0;
                    break;
                }
            }
            switch (this.footerMode) {
                case 0: {
                    GameScreen.footerX = 0;
                    GameScreen.footerY = 0;
                    break;
                }
                case 5: {
                    GameScreen.footerX = -slideOffsetOut(GameMidlet.screenWidth, percent);
                    GameScreen.footerY = 0;
                    break;
                }
                case 2: {
                    GameScreen.footerX = slideOffsetOut(GameMidlet.screenWidth, percent);
                    GameScreen.footerY = 0;
                    break;
                }
                case 1: {
                    GameScreen.footerX = 0;
                    // The footer in mode 1 stays at or below its rest position while leaving,
                    // matching its positive offset on entry.
                    GameScreen.footerY = -slideOffsetOut(GameScreen.footerHeight, percent);
                    break;
                }
            }
        }
    }
}
