/*
 * Runs a numbered sequence of screens on a full-screen GameCanvas. startLoop starts a thread that
 * calls tick every 100 ms while the canvas is shown. tick paints the current step through the
 * renderer, and after timeoutMs without input it moves to the next step. Key and pointer presses
 * also advance the step, answer a pending confirmation or ask to leave. Once leaveRequested is
 * set, run stops the loop and calls owner.startGame. The state lives in static fields that other
 * classes read and set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameLoopCanvas extends GameCanvas implements Runnable {
    private static GameMidlet owner;
    private static BaseView renderer;
    public static Graphics graphics;
    /**
     * run continues only while this field still holds its own thread, so setting it to null, in
     * stopLoop or on leaving, ends the loop after the current sleep.
     */
    private static volatile Thread loopThread = null;
    private static int step = 0;
    private static int stepCount;
    public static boolean menuShown = false;
    public static boolean confirmPending = false;
    public static boolean backgroundStarted = false;
    public static boolean autoAdvance = true;
    public static boolean answered = false;
    private static boolean leaveRequested = false;
    public static long lastActionTime;
    public static long timeoutMs = 3500L;

    public GameLoopCanvas(GameMidlet owner, BaseView renderer) {
        super(false);
        this.setFullScreenMode(true);
        // Both fields are static, so the latest canvas built sets them for every instance.
        this.owner = owner;
        this.renderer = renderer;
    }

    public final synchronized void startLoop() {
        // startTime lets keyPressed ignore presses in the first 50 ms and pointerPressed in the
        // first 100 ms.
        GameMidlet.startTime = System.currentTimeMillis();
        loopThread = new Thread(this);
        lastActionTime = System.currentTimeMillis();
        loopThread.start();
    }

    public static synchronized void stopLoop() {
        loopThread = null;
        renderer.onRefresh();
    }

    public final void run() {
        Thread runThread = Thread.currentThread();

        try {
            while(runThread == loopThread) {
                if (this.isShown()) {
                    this.tick();
                    if (leaveRequested) {
                        loopThread = null;
                        owner.startGame();
                    }
                }

                Thread.sleep(100L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void tick() {
        if (graphics == null) {
            graphics = this.getGraphics();
        }

        // A change in canvas size updates the shared screen size and rebuilds the fonts before
        // painting.
        if (GameMidlet.screenWidth != this.getWidth() || GameMidlet.screenHeight != this.getHeight()) {
            GameMidlet.screenWidth = this.getWidth();
            GameMidlet.screenHeight = this.getHeight();
            GameMidlet.initFonts();
        }

        // paintStep returns the last step number, or -1; -1 forces the timeout path below even
        // when autoAdvance is false.
        stepCount = renderer.paintStep(graphics, step);
        this.flushGraphics();
        // The loadInBackground worker starts once, 500 ms after the last action. lastActionTime is then
        // reset, so the auto-advance timeout counts from that point.
        if (!backgroundStarted && System.currentTimeMillis() - lastActionTime > 500L) {
            backgroundStarted = true;
            (new Thread() {
                public final void run() {
                    GameLoopCanvas.getOwner().loadInBackground();
                }
            }).start();
            lastActionTime = System.currentTimeMillis();
        }

        // Example: timeoutMs 3500, stepCount 2. After 3.5 s idle step 0 becomes 1, then 2, and the
        // next timeout sets leaveRequested. With stepCount -1 the first timeout leaves.
        if ((autoAdvance || stepCount == -1) && !answered && !GameMidlet.isReady && !menuShown && lastActionTime + timeoutMs < System.currentTimeMillis()) {
            if (step < stepCount) {
                ++step;
                lastActionTime = System.currentTimeMillis();
                return;
            }

            leaveRequested = true;
        }

    }

    public final synchronized void keyPressed(int keyCode) {
        if (!GameMidlet.isReady) {
            try {
                if (System.currentTimeMillis() - GameMidlet.startTime <= 50L || GameMidlet.isReady) {
                    return;
                }

                // At step 0 with the menu shown, only the soft keys act: -6 hides the menu and
                // advances, -7 exits.
                if (step == 0 && menuShown) {
                    if (GameMidlet.mapKeyCode(this, keyCode) == -6) {
                        menuShown = false;
                        ++step;
                        lastActionTime = System.currentTimeMillis();
                    } else if (GameMidlet.mapKeyCode(this, keyCode) == -7) {
                        owner.destroyApp(true);
                    }

                    return;
                }

                if (step < stepCount) {
                    ++step;
                    lastActionTime = System.currentTimeMillis();
                    return;
                }

                // At the last step a key answers a pending confirmation instead of leaving.
                // Setting answered also stops the timeout path in tick.
                if (confirmPending) {
                    answered = true;
                    confirmPending = false;
                } else {
                    leaveRequested = true;
                }

                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

        // Once the game is ready, only -7 does anything: it exits.
        if (GameMidlet.mapKeyCode(this, keyCode) == -7) {
            owner.destroyApp(true);
        }

    }

    public final synchronized void pointerPressed(int x, int y) {
        if (System.currentTimeMillis() - GameMidlet.startTime > 100L) {
            // A 30-pixel band at the bottom acts as the soft keys, the left half as -6 and the
            // right half as -7. A touch anywhere else acts as -5. These values go through
            // keyPressed's own mapKeyCode calls.
            if (y > this.getHeight() - 30) {
                if (x < this.getWidth() / 2) {
                    this.keyPressed(-6);
                } else {
                    this.keyPressed(-7);
                }
            } else {
                this.keyPressed(-5);
            }
        }

    }

    public static GameMidlet getOwner() {
        return owner;
    }
}
