/**
 * Slides screen offsets in, tells the listener, then slides them out. It ticks every 50 ms, and
 * input stays disabled from start until the exit ends.
 */
public final class ScreenTransition implements Tickable
{
    private final GameScreen owner;
    private int horizontalMode;
    private int verticalMode;
    private int rotateMode;
    private EventHandler listener;
    private Object startData;
    private Object endData;
    private boolean entering;
    /**
     * Static, so every transition shares one clock.
     */
    public static long startTime;
    public static int enterDuration = 500;
    public static int exitDuration = 500;
    
    public ScreenTransition(final GameScreen owner, final int horizontalMode, final int verticalMode, final int rotateMode) {
        this.owner = owner;
        this.horizontalMode = horizontalMode;
        this.verticalMode = verticalMode;
        this.rotateMode = rotateMode;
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
        // The next tick is due 50 ms after this one began.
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
        if (this.horizontalMode == -1) {
            // Modes other than -1 are kept as given. A mode with no matching case leaves its
            // offsets as they were.
            switch (GameMidlet.randomInt(100) % 3) {
                case 0: {
                    this.horizontalMode = 6;
                    break;
                }
                case 1: {
                    this.horizontalMode = 2;
                    break;
                }
                case 2: {
                    this.horizontalMode = 5;
                    break;
                }
            }
        }
        if (this.verticalMode == -1) {
            switch (GameMidlet.randomInt(100) % 2) {
                case 0: {
                    this.verticalMode = 5;
                    break;
                }
                case 1: {
                    this.verticalMode = 2;
                    break;
                }
            }
        }
        if (this.rotateMode == -1) {
            switch (GameMidlet.randomInt(100) % 3) {
                case 0: {
                    this.rotateMode = 1;
                    break;
                }
                case 1: {
                    this.rotateMode = 2;
                    break;
                }
                case 2: {
                    this.rotateMode = 5;
                    break;
                }
            }
        }
    }
    
    private void enterStep() {
        // The enter phase also ends at once when there is no current screen. The clock restarts
        // for the exit phase.
        if (System.currentTimeMillis() > ScreenTransition.startTime + ScreenTransition.enterDuration || GameScreen.currentScreen == null) {
            this.entering = false;
            ScreenTransition.startTime = System.currentTimeMillis();
            this.listener.onMessage(1000, this.startData);
            // Input is disabled again after the listener returns, so it stays off through the exit
            // phase.
            GameScreen.disableInput();
            return;
        }
        this.applyEnter();
        this.owner.engine.startUpdateThread();
    }
    
    private void exitStep() {
        this.applyExit();
        // The time check runs after applyExit, so on the last tick the percentage can pass 100.
        if (System.currentTimeMillis() > ScreenTransition.startTime + ScreenTransition.exitDuration) {
            // Offsets are zeroed before event 1001, so the screen it brings up draws unshifted.
            resetGameState();
            // Removing the task stops further ticks.
            this.owner.removeTask(this);
            GameScreen.enableInput();
            this.listener.onMessage(1001, this.endData);
        }
        this.owner.engine.startUpdateThread();
    }
    
    private static void resetGameState() {
        GameScreen.panX = 0;
        GameScreen.panY = 0;
        GameScreen.scrollX = 0;
        GameScreen.scrollY = 0;
        GameScreen.overlayX = 0;
        GameScreen.overlayY = 0;
    }
    
    /**
     * n2 is percent elapsed; 90 * n2 / 100 maps 0..100 onto 0..90, so 50 gives 45.
     */
    private static int slideOffsetIn(final int n, final int n2) {
        return n * SinTable.sin(90 * n2 / 100) / 1000;
    }
    
    private static int slideOffsetOut(final int n, final int n2) {
        // Never positive, because of the min with 0.
        return Math.min(0, SinTable.sin(90 * n2 / 100) * n / 1000 - n);
    }
    
    private void applyEnter() {
        // Percent elapsed, for example 250 ms of 500 gives 50.
        final int n = (int)(100L * (System.currentTimeMillis() - ScreenTransition.startTime) / ScreenTransition.enterDuration);
        // All six offsets are written under the lock on GameScreen.graphics, so code holding that
        // lock sees them change together.
        synchronized (GameScreen.graphics) {
            switch (this.horizontalMode) {
                case 0: {
                    GameScreen.panX = 0;
                    GameScreen.panY = 0;
                    break;
                }
                case 5: {
                    GameScreen.panX = slideOffsetIn(GameMidlet.screenWidth, n);
                    GameScreen.panY = 0;
                    break;
                }
                case 2: {
                    GameScreen.panX = -slideOffsetIn(GameMidlet.screenWidth, n);
                    GameScreen.panY = 0;
                    break;
                }
                case 6: {
                    GameScreen.panX = 0;
                    GameScreen.panY = -slideOffsetIn(GameScreen.footerHeight, n);
                    break;
                }
            }
            switch (this.verticalMode) {
                case 0: {
                    GameScreen.scrollX = 0;
                    GameScreen.scrollY = 0;
                    break;
                }
                case 5: {
                    GameScreen.scrollX = slideOffsetIn(GameMidlet.screenWidth, n);
                    GameScreen.scrollY = 0;
                    break;
                }
                case 2: {
                    GameScreen.scrollX = -slideOffsetIn(GameMidlet.screenWidth, n);
                    GameScreen.scrollY = 0;
                    break;
                }
            }
            switch (this.rotateMode) {
                case 0: {
                    GameScreen.overlayX = 0;
                    GameScreen.overlayY = 0;
                    break;
                }
                case 5: {
                    GameScreen.overlayX = slideOffsetIn(GameMidlet.screenWidth, n);
                    GameScreen.overlayY = 0;
                    break;
                }
                case 2: {
                    GameScreen.overlayX = -slideOffsetIn(GameMidlet.screenWidth, n);
                    GameScreen.overlayY = 0;
                    break;
                }
                case 1: {
                    GameScreen.overlayX = 0;
                    GameScreen.overlayY = slideOffsetIn(GameScreen.textWidth, n);
                    break;
                }
            }
        }
    }
    
    private void applyExit() {
        final int n = (int)(100L * (System.currentTimeMillis() - ScreenTransition.startTime) / ScreenTransition.exitDuration);
        synchronized (GameScreen.graphics) {
            switch (this.horizontalMode) {
                case 0: {
                    GameScreen.panX = 0;
                    GameScreen.panY = 0;
                    break;
                }
                case 5: {
                    GameScreen.panX = -slideOffsetOut(GameMidlet.screenWidth, n);
                    GameScreen.panY = 0;
                    break;
                }
                case 2: {
                    GameScreen.panX = slideOffsetOut(GameMidlet.screenWidth, n);
                    GameScreen.panY = 0;
                    break;
                }
                case 6: {
                    GameScreen.panX = 0;
                    GameScreen.panY = slideOffsetOut(GameScreen.footerHeight, n);
                    break;
                }
            }
            switch (this.verticalMode) {
                case 0: {
                    GameScreen.scrollX = 0;
                    GameScreen.scrollY = 0;
                    break;
                }
                case 5: {
                    GameScreen.scrollX = -slideOffsetOut(GameMidlet.screenWidth, n);
                    GameScreen.scrollY = 0;
                    break;
                }
                case 2: {
                    GameScreen.scrollX = slideOffsetOut(GameMidlet.screenWidth, n);
                    GameScreen.scrollY = 0;
                    break;
                }
            }
            switch (this.rotateMode) {
                case 0: {
                    GameScreen.overlayX = 0;
                    GameScreen.overlayY = 0;
                    break;
                }
                case 5: {
                    GameScreen.overlayX = -slideOffsetOut(GameMidlet.screenWidth, n);
                    GameScreen.overlayY = 0;
                    break;
                }
                case 2: {
                    GameScreen.overlayX = slideOffsetOut(GameMidlet.screenWidth, n);
                    GameScreen.overlayY = 0;
                    break;
                }
                case 1: {
                    GameScreen.overlayX = 0;
                    GameScreen.overlayY = -slideOffsetOut(GameScreen.textWidth, n);
                    break;
                }
            }
        }
    }
}
