import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Abstract base for the application: subclasses supply loadInBackground, onStart, handleKey and
 * prepareExit, while this class holds the lifecycle hooks. Much of the state is kept in static
 * fields, so the static drawing and text helpers read the same fonts, colours and screen metrics
 * as the instance methods, and every caller shares them.
 */
abstract public class GameMidlet extends MIDlet 
    {
    /**
     * Number of sessions counted into averageSessionMinutes; startGame adds one per timed session,
     * and writeState and readState carry it through the record store.
     */
    public static int sessionCount = 0;
    /**
     * Start time in milliseconds of the current session, or -1 before any start is known.
     * startGame skips the average update while it is -1, and readState can replace it with the
     * stored start.
     */
    public static long lastSessionStart = -1;
    /**
     * Running mean of session length in whole minutes, updated in startGame as (count * average +
     * minutes) / (count + 1) with integer division.
     */
    public static int averageSessionMinutes = 0;
    /**
     * Key made by generateStoreKey each time readRecords runs; readState overwrites it with the
     * stored key, and writeState writes it, so it must be non-null before a write.
     */
    public static String storeKey;
    /**
     * Application id used as the prefix of generated store keys and written by writeState when it
     * is not writing for the record store.
     */
    public static String appId = "";
    /**
     * User name written first after the marker; readState only fills it from the store when it is
     * still null or empty.
     */
    public static String userName = "";
    /**
     * Copy of appId taken in startGame; writeState writes it with writeUTF when not writing for
     * the record store, which throws on null, so startGame must have run with a navigation stack
     * before that path.
     */
    public static String previousAppId;

    /**
     * Panel created in the constructor with this midlet as its owner.
     */
    public MessagePanel messagePanel;

    public static boolean animationsEnabled = true;

    /**
     * Fixed proportional fonts in three sizes and five styles; initFonts copies one size set into
     * bodyFont, boldFont, underlineFont, boldUnderlineFont and italicFont.
     */
    public static final Font mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public static final Font mediumBoldUnderlineFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
    public static final Font mediumUnderlineFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);

    public static final Font mediumItalicFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);

    public static final Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static final Font smallBoldUnderlineFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
    public static final Font smallUnderlineFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);

    public static final Font smallItalicFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);

    public static final Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    public static final Font largeBoldUnderlineFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_LARGE);
    public static final Font largeUnderlineFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_LARGE);

    public static final Font largeItalicFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_LARGE);

    /**
     * Active font set picked by initFonts. boldFont also sets the row height and the baseline
     * offset, and wrapText compares the current font to boldFont by identity to decide whether
     * text starts bold.
     */
    public static Font bodyFont, underlineFont, boldFont, boldUnderlineFont, italicFont;

    static public FontPainter currentTextFont;

    /**
     * The boldFont instance the metrics were last measured for; initFonts measures again only when
     * boldFont is a different object.
     */
    public static Font lastMeasuredFont;


    /**
     * Offscreen image that exists only while initFonts measures text; it is dropped again at the
     * end of the measurement.
     */
    public static Image measureImage = null;
    /**
     * Colour of an untouched pixel of the measuring image, read before anything is drawn; the
     * measurers treat any other value in a row as ink.
     */
    public static int measureBackgroundPixel = 0xffffffff;
    /**
     * One entry per wrapped line of the cached scrolling text: index 0 marks a bold line and index
     * 1 a line drawn in dividerColor.
     */
    public static boolean lineStyleFlags[][];

    /**
     * Colour of divider lines and of highlighted lines in scrolling text.
     */
    public static int dividerColor = 0x00ff0000;
    /**
     * Colour the Graphics held when drawScrollingText began; plain lines are drawn in it so
     * highlighted lines do not leak their colour.
     */
    public static int previousColor;
    /**
     * Set to true by detectPlatform and mapKeyCode once a clear key is known to exist; nothing
     * shown sets it back to false.
     */
    public static boolean hasClearKey = false;
    public static boolean paused = false;

    /**
     * Offset from the top of a text row to the y passed to drawString, measured by initFonts so
     * the ink sits pad + 1 pixels below the row top.
     */
    public static int textBaseline;
    /**
     * Anchor used with textBaseline in every text draw; initFonts sets it to Graphics.TOP.
     */
    public static int textAnchor;

    /**
     * Segment table filled by drawLineIcon: each row holds x1, y1, x2, y2 relative to the shifted
     * icon origin, and the last table built stays here for the next call.
     */
    public static int[][] iconSegments;

    public static int centeredMessage = 4;

    public static boolean quitPending = false;

    // Header
    public static int headerColor = 0x00D21E1E;
    /**
     * Solid colour of the header bar; the header gradient also ends in it and the first header
     * line is drawn with it.
     */
    public static int barColor = 0x00CC0000;

    public static int headerTextColor = 0x00FFFFFF;

    // Footer
    public static int footerColor = 0x00006699;
    public static int footerShadowColor = 0x008BBBD4;
    public static int footerTextColor = 0x00FFFFFF;
    public static int footerLineColor = 0x00FFFFFF;

    // Title bar
    public static int titleTextColor = 0x00FFFFFF;
    public static int titleBarColor = 0x008BBBD4;
    public static int titleBarTextColor = 0x00FFFFFF;

    public static int scrollBarColor = 0x00006699;
    public static int buttonBgColor = 0x00006699;

    public static int selectionColor = 0x00FF0000;

    public static int darkAccentColor = 0x00003399;

    public static int backgroundColor = 0x00ffffff;
    public static int focusColor = 0x00ff45ff;
    public static int lightColor = 0x00ffffff;
    public static int blackColor = 0x000000;
    public static int borderColor = 0x00AAAAAA;
    public static int fillColor = 0x00D9D9D9;
    public static int dimColor = 0x00666666;

    public static int gradientEndColor = 0x00CC0000;
    /**
     * Copied from headerColor when the class initialises, so later changes to headerColor do not
     * reach this field.
     */
    public static int gradientStartColor = headerColor;

    public static int whiteTextColor = 0x00ffffff;
    public static int dividerBgColor = 0x00ffffff;
    public static int dividerAccentColor = 0x00ff0000;
    /**
     * Border width passed to ShapeRenderer for buttons and frames.
     */
    public static int borderThickness = 2;
    public static int shadowOffset = 0;

    public static int scrollbarTrackColor = 0x00000000;
    public static int scrollbarThumbColor = 0x00ff0000;
    public static int selectedBorderColor = 0x00ff0000;

    public static int whiteColor = 0x00ffffff;

    public static int stepSize = 1;
    public static int[] transitionModes = new int[]{0,5,0};

    private static int titleHeight;
    /**
     * Width the cached wrapped lines were made for; drawScrollingText wraps the text again when
     * the width or the text changes.
     */
    private static int cachedWidth = 0;

    /**
     * ARGB constants: opaqueBlack has a full alpha byte and zero colour, and allBitsColor has
     * every bit set, which is -1 as an int. Because it is negative, drawBox draws no outline when
     * passed allBitsColor.
     */
    static public int opaqueBlack = 0xff000000;
    static public int allBitsColor = 0xffffffff;

    // Color indices into colorPalette rows.
    static public int stateIdle = 0;
    /**
     * Gradient type passed to ShapeRenderer whenever a caller gives none.
     */
    static public int defaultGradientType = 1;
    static public int currentMode = 0;
    static public int defaultMode = 0;
    /**
     * drawStateBox reads fill colours at normalStateIndex or pressedStateIndex and border colours
     * at normalBorderIndex or pressedBorderIndex. drawStatePanel reads the same cells as offset +
     * 1 and offset + 2 with offset 0 or 4, so the two stay in step only while pressed equals
     * normal + 4.
     */
    static public int normalStateIndex = 1;
    static public int pressedStateIndex = 5;
    static public int normalBorderIndex = 2;
    static public int pressedBorderIndex = 6;
    static public int noneState = 0;
    static public int disabledState = 4;
    static public int hoverState = 3;
    static public int focusedState = 7;

    /**
     * Palettes picked by the palette argument of drawStatePanel and drawStateBox. Rows 0 and 1
     * hold eight entries and row 2 ten; only indices 1, 2, 5 and 6 are read by those two methods,
     * so a palette row needs at least seven entries.
     */
    static public int[][] colorPalette = new int[][]
        {
        {
        opaqueBlack, allBitsColor, opaqueBlack, opaqueBlack, 0x00ff0000, allBitsColor, 0x00ff0000, opaqueBlack
        },
        {
        allBitsColor, opaqueBlack, opaqueBlack, opaqueBlack, 0x00ff0000, opaqueBlack, opaqueBlack, opaqueBlack
        },
        {
        opaqueBlack, allBitsColor, opaqueBlack, opaqueBlack, 0x00ff0000, allBitsColor, 0x00ff0000, opaqueBlack, opaqueBlack, allBitsColor
        },
        };


    /**
     * Gap in pixels between the header image and the title when the image sits above the title,
     * and the image's top margin.
     */
    public static int iconGap = 3;
    /**
     * Screen size in pixels, set outside this class; initFonts, detectPlatform and every
     * full-width painter read it, so it must be set before them.
     */
    public static int screenHeight = 0;
    public static int screenWidth = 0;
    public static boolean isReady = true;
    public static long startTime;
    /**
     * Name of the record store used by readRecords and writeRecords.
     */
    public static String recordStoreName = "GEKKO";

    /**
     * Upper-cased value of the microedition.platform property, set in the constructor.
     * detectPlatform, mapKeyCode, initFonts and logWithTag choose their device-specific behaviour
     * by substring matches on it.
     */
    public static String platformName = "A";
    /**
     * Text whose wrapped lines are cached; together with cachedWidth it decides whether
     * drawScrollingText reuses its layout.
     */
    private static String cachedText = "";

    /**
     * Wrapped lines of the cached text. When it is null, wrapText only counts lines; when it is
     * set, wrapText fills it.
     */
    private static String wrappedLines[];

    /**
     * scrollOffset is the first drawn line, visibleLineCount how many rows fit, and scrollPosition
     * the thumb position. They belong to the single cached text, so drawing a different text
     * resets them.
     */
    private static int scrollOffset = 0;
    private static int visibleLineCount = 0;
    private static int scrollPosition = 0;

    /**
     * Layout paddings and scrollbar width; initFonts recomputes them from screenWidth.
     */
    public static int scrollbarWidth = 6;
    public static int horizontalPadding = 10, verticalPadding = 4;
    public static boolean smallScreen = false;

    public static boolean autoScroll = true;

    /**
     * Display of this midlet, stored by showScreen and used by startGame and drawBox.
     */
    public static Display display;

    /**
     * When true, drawFooter draws nothing and returns 0; detectPlatform sets it for one platform
     * name.
     */
    public static boolean hideFooter = false;
    /**
     * Device layout mode: detectPlatform and mapKeyCode set 0, 3, 4, 5 or 6, mapKeyCode compares
     * it with 2, and writeState saves it in the state record.
     */
    public static int platformMode = 0;

    /**
     * Set by detectPlatform for the emulator platform name; mapKeyCode then shifts numpad codes
     * and skips the clear-key name match.
     */
    public static boolean emulatorMode = false;
    /**
     * Receiver for notifyLog; when null, notifyLog does nothing.
     */
    public static SmsSender logListener = null;



    /**
     * Seeded with the current time in the constructor, so randomInt and generateStoreKey need an
     * instance to have been constructed first.
     */
    private static Random m_rand;

    /**
     * Bold and highlight state that wrapText carries across tags while it walks the text.
     */
    private static boolean boldFlag, highlightFlag;

    /**
     * Loading canvas shown by showScreen; startGame clears it once the game canvas is current.
     */
    public static GameLoopCanvas loadingCanvas;
    /**
     * Game canvas created by startGame; flushCanvas, the render worker and parts of mapKeyCode use
     * it, so they need startGame to have run.
     */
    public static GameScreen gameCanvas;

    /**
     * When this and its screens array are non-null, startGame tracks session time and the record
     * store reserves record 1 for the session state.
     */
    public static NavigationStack navigationStack;

    public GameMidlet()
        {
        Display.getDisplay(this).numColors();

        // Time-based seed, so each start gives a different random sequence.
        m_rand = new Random(System.currentTimeMillis());

        // The message panel is built in the constructor, before showScreen can run.
        messagePanel = new MessagePanel(this);

        try
            {
            // System.getProperty returns null when the property is absent; toUpperCase then throws
            // a NullPointerException, which the catch below turns into "SYSTEMEX".
            platformName = System.getProperty("microedition.platform").toUpperCase();
            if (platformName == "A") 
                {
                platformName = "this";
                }
            if ((platformName.toUpperCase().indexOf("NOKIA") > -1) || (platformName.toUpperCase().indexOf("VS7") > -1) || (platformName.toUpperCase().indexOf("PANASONIC") > -1) || (platformName.toUpperCase().indexOf("MicroEmulator") > -1))
                {
                return;
                }
            }
        catch(Exception e)
            {
            platformName = "SYSTEMEX";
            }
        }

    /**
    *  Shows the loading canvas for the given view.
    */

    public final void showScreen(BaseView controller, boolean menuShown)
        {
        // detectPlatform compares screenWidth with screenHeight for one device, so both must be
        // set before showScreen is called.
        detectPlatform();

        // Stored statically because startGame and drawBox reach the Display without a midlet
        // reference.
        display = Display.getDisplay(this);

        // The loading canvas gets this midlet and the first view; the static menuShown is set
        // before the loop starts so the first frames already see it.
        loadingCanvas = new GameLoopCanvas(this, controller);
        GameLoopCanvas.menuShown = menuShown;
        loadingCanvas.startLoop();

        display.setCurrent(loadingCanvas);
        // The text-layout cache is set up after the loading canvas is current.
        TextLayout.initCache();
        }

    /**
     * Pushes the game canvas's off-screen buffer to the display; gameCanvas is null until
     * startGame runs.
     */
    public static void flushCanvas()
        {
        gameCanvas.flushGraphics();
        }



    /**
     * Forwards a name-value pair to logListener, if one is set.
     */
    public void notifyLog(String what, String value)
        {
        if (logListener == null) return;
        logListener.send(what, value);
        }

    // Abstract methods to be implemented by game
    public abstract void loadInBackground();


    /**
     * Checks the platform name against a fixed list in order, and the first match wins because
     * every branch returns. For the first device, landscape (width greater than height) gives mode
     * 3 with a clear key and portrait gives mode 0. An unmatched name leaves platformMode,
     * hasClearKey, hideFooter and emulatorMode as they were.
     */
    public static void detectPlatform()
        {
        if (platformName.toUpperCase().indexOf("NOKIAE90") > -1)
            {
            if (screenWidth > screenHeight)
                {
                platformMode = 3;
                hasClearKey = true;
                return;
                }
            platformMode = 0;
            return;
            }
        if (platformName.toUpperCase().indexOf("NOKIA9300") > -1)
            {
            platformMode = 4;
            return;
            }
        if ((platformName.toUpperCase().indexOf("NOKIAE71") > -1) || (platformName.toUpperCase().indexOf("NOKIAE61") > -1))
            {
            platformMode = 5;
            hasClearKey = true;
            return;
            }
        if (platformName.toUpperCase().indexOf("RIM WIRELESS") > -1)
            {
            // This platform keeps its platformMode; only the footer is hidden.
            hideFooter = true;
            return;
            }
        if (platformName.toUpperCase().indexOf("MICROEMULATOR") > -1)
            {
            platformMode = 6;
            emulatorMode = true;
            return;
            }
        }

    /**
     * Each call records the session timing (when a navigation stack is set), builds a new
     * GameScreen, makes it current and hands control to the subclass through onStart.
     */
    public final void startGame()
        {
        // Session statistics are kept only when a navigation stack with screens is set.
        if ((navigationStack != null) && (navigationStack.screens != null))
            {
            // On the first start lastSessionStart is -1, so only the start time is taken and no
            // minutes are averaged.
            if (lastSessionStart != -1)
                {
                // Whole minutes since the last recorded start, which may have come from the store
                // via readState. Example: sessionCount 3, average 10, and 14 minutes gives (30 +
                // 14) / 4 = 11, and sessionCount becomes 4.
                long delta = (System.currentTimeMillis() - lastSessionStart);
                long min = delta / (1000 * 60);
                // A negative difference, from a clock set back, is left out of the average and the
                // count.
                if (min >= 0)
                    {
                    averageSessionMinutes = (int) (((sessionCount * averageSessionMinutes) + (int) min) / (sessionCount + 1));
                    sessionCount++;
                    }
                }
            lastSessionStart = System.currentTimeMillis();
            previousAppId = appId;
            }

        // The game canvas is made current before the loading loop stops, and onStart runs last,
        // after loadingCanvas is cleared.
        gameCanvas = new GameScreen(this);
        display.setCurrent(gameCanvas);
        GameLoopCanvas.stopLoop();
        loadingCanvas = null;
        onStart();
        }

    /**
     * Worker that runs gameCanvas.render() once per request. It waits on its own monitor, the same
     * object requestRender locks, so the flag and the notify are seen together. Requests made
     * while a tick is running collapse into one further tick. An exception from tick is printed
     * and the loop keeps going.
     */
    private Thread renderThread = new Thread()
        {
        // Runs forever, alternating between waiting for a request and rendering once.
        public void run()
            {
            while (true)
                {
                synchronized (this)
                    {
                    try
                        {
                        // The flag is checked under the lock so a request made before the worker
                        // reaches wait() is not lost.
                        if (!renderPending)
                            {
                            wait();
                            }
                        // Cleared before rendering, so a request that arrives during render sets
                        // it again and causes exactly one more pass.
                        renderPending = false;
                        }
                    catch (InterruptedException e)
                        {
                        }
                    }
                try
                    {
                    // Rendering happens outside the lock, so requestRender never blocks on a frame
                    // in progress.
                    gameCanvas.render();
                    }
                catch (Exception e)
                    {
                    e.printStackTrace();
                    }
                }
            }
        };

    /**
     * Guarded by the render thread's monitor; requestRender sets it and the worker clears it.
     */
    private boolean renderPending = false;

    /**
     * Synchronised on the midlet so two first callers cannot both call start, which would throw on
     * the second call. The thread stays alive once started because run never returns.
     */
    public final synchronized void requestRender()
        {
        if (!renderThread.isAlive())
            {
            renderThread.start();
            }
        synchronized (renderThread)
            {
            // The flag and the notify happen under the worker's own monitor, which is the monitor
            // it waits on.
            renderPending = true;
            renderThread.notify();
            }
        }



    /**
     * Handler that dispatchHandler sends message 2001 to; dispatchHandler throws a
     * NullPointerException if no handler was set.
     */
    public EventHandler handler;
    /**
     * Argument given back to the handler with message 2001.
     */
    private Object handlerArg;

    public final void setHandler(EventHandler handler, Object arg)
        {
        this.handler = handler;
        handlerArg = arg;
        }

    /**
     * Delivers message 2001 with the stored argument on the caller's thread.
     */
    public final void dispatchHandler()
        {
        handler.onMessage(2001, handlerArg);
        }

    /**
     * Logs with no tag, which prints the message bare.
     */
    public static void logDebug(String in)
        {
        logWithTag("", in);
        }

    // Console output
    public static void logWithTag(String tag, String in)
        {
        // Prints only when the platform name contains one of these two strings; everywhere else
        // the log line is dropped.
        if ((platformName.indexOf("SUNMICROSYSTEMS") > -1) || (platformName.indexOf("SONYERICSSON") > -1))
            {
            if (tag.length() > 0)
                {
                String line = "[" + tag + "]: " + in;
                System.out.println(line);
                }
            else
                {
                System.out.println(in);
                }
            }
        }

    /**
     * Installs a fresh InputForwarder as the game screen's menu forwarder. When no handler has
     * been set, a MessageOpener is created with this midlet and is not kept here.
     */
    public final void initInput()
        {
        GameScreen.menuForwarder = new InputForwarder();
        if (handler == null) new MessageOpener(this);
        }

    abstract public void onStart();

    
    abstract public void handleKey(int keyCode);

    
    abstract public void prepareExit();


    
    /**
     * Default reaction to an exit request; subclasses may override it to ask first.
     */
    public void onExitRequested()
        {
        quit();
        }

    /**  Lets the game clean up, then closes the application. */

    public final void quit()
        {
        // The subclass cleans up before the midlet tells the system it is destroyed.
        prepareExit();
        destroyApp(true);
        }

    /**
     * On pause the current screen is told to hide. Any failure, such as no current screen yet, is
     * printed and not thrown to the platform.
     */
    public void pauseApp()
        {
        try
            {
            GameScreen.currentScreen.onHide();
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }
        }

    /**
     * Ignores the unconditional flag and always ends the midlet.
     */
    public void destroyApp(boolean unconditional)
        {
        this.notifyDestroyed();
        }

    /**
     * Result slot for mapKeyCode, shared by all callers and reset at each call.
     */
    private static int mappedKey;

    /**
     * Translates a raw key code into the codes the game handles. These are game actions (UP 1,
     * LEFT 2, RIGHT 5, DOWN 6, FIRE 8), -6 and -7 for the left and right soft keys, and -10101 for
     * clear or backspace, which also sets hasClearKey. The result goes through the static
     * mappedKey, which all callers share.
     */
    public static int mapKeyCode(GameCanvas canvas, int keyCode)
        {
        // Zero means no mapping yet; the later steps only fill it while it is still zero, or
        // overwrite it on purpose.
        mappedKey = 0;
        // On platforms whose name contains this string, the raw soft-key codes already match the
        // soft-key values and pass through unchanged.
        if (((keyCode == -6) || (keyCode == -7)) && (platformName.toUpperCase().indexOf("SONY") >= 0))
            {
            mappedKey = keyCode;
            }
        else
            {
            // Generic path for all platform names outside the two families handled in the else
            // branch, which means by key name and finally by game action.
            if ((platformName.toUpperCase().indexOf("NOKIA") < 0) && 
                ((platformName.toUpperCase().indexOf("PANASONIC") < 0) || (platformName.toUpperCase().indexOf("X70") < 0)))
                {
                // A key whose name contains FIRE or SEL maps to 8. A name with SELECTION also
                // contains SEL, so the soft-key test below can replace the 8 with -6 or -7.
                if ((canvas.getKeyName(keyCode).toUpperCase().indexOf("FIRE") >= 0) || (canvas.getKeyName(keyCode).toUpperCase().indexOf("SEL") >= 0))
                    {
                    mappedKey = 8;
                    }
                if ((canvas.getKeyName(keyCode).toUpperCase().indexOf("SOFT") >= 0) || (canvas.getKeyName(keyCode).toUpperCase().indexOf("SELECTION") >= 0))
                    {
                    // Left soft key when the name has a 1 or LEFT, right soft key when it has a 2,
                    // a 4 or RIGHT. A name matching both ends as -7 because that test runs second.
                    if ((canvas.getKeyName(keyCode).indexOf("1") >= 0) || (canvas.getKeyName(keyCode).toUpperCase().indexOf("LEFT") >= 0))
                        {
                        mappedKey = -6;
                        }
                    if ((canvas.getKeyName(keyCode).indexOf("2") >= 0) || (canvas.getKeyName(keyCode).indexOf("4") >= 0) || (canvas.getKeyName(keyCode).toUpperCase().indexOf("RIGHT") >= 0))
                        {
                        mappedKey = -7;
                        }
                    }

                // The clear-key name match is tried only when nothing else matched and not in
                // emulator mode; a name of exactly C also counts.
                if (!emulatorMode && (mappedKey == 0) && ((canvas.getKeyName(keyCode).toUpperCase().indexOf("CLEAR") >= 0) || (canvas.getKeyName(keyCode).toUpperCase().equals("C"))))
                    {
                    hasClearKey = true;
                    mappedKey = -10101;
                    }
                // Raw codes for one platform overwrite any name-based result. Code 8 means clear,
                // 10 and -8 become 8 (the backspace character), the listed letter, digit and space
                // codes become 9 (the tab character), 131 or 2 become LEFT, 132 or 5 become RIGHT,
                // and 35 passes through only in platformMode 2.
                if (platformName.toUpperCase().indexOf("RIM WIRELESS") > -1)
                    {
                    if (keyCode == 8)
                        {
                        hasClearKey = true;
                        mappedKey = -10101;
                        }
                    else if (keyCode == 10)
                        {
                        mappedKey = (int) '\b';
                        }
                    else if (keyCode == -8)
                        {
                        mappedKey = (int) '\b';
                        }
                    else if ((keyCode == 114) || (keyCode == 117) || (keyCode == 97) || (keyCode == 115) || (keyCode == 100) ||
                            (keyCode == 102) || (keyCode == 101) || (keyCode == 120) || (keyCode == 69) || (keyCode == 103) ||
                            (keyCode == 114) || (keyCode == 104) || (keyCode == 106) || (keyCode == 107) || (keyCode == 108) ||
                            (keyCode == 99) || (keyCode == 98) || (keyCode == 110) || (keyCode == 109) || (keyCode == 32) ||
                            (keyCode == 48) || (keyCode == 82) || (keyCode == 89) || (keyCode == 65) || (keyCode == 83) || (keyCode == 68) ||
                            (keyCode == 70) || (keyCode == 71) || (keyCode == 72) || (keyCode == 74) || (keyCode == 75) || (keyCode == 76) ||
                            (keyCode == 88) || (keyCode == 78) || (keyCode == 77) || (keyCode == 67) || (keyCode == 85) || (keyCode == 95) ||
                            (keyCode == 36) || (keyCode == 165))
                        {
                        mappedKey = (int) '\t';
                        }
                    else if ((keyCode == 131) || (keyCode == 2))
                        {
                        mappedKey = 2;
                        }
                    else if ((keyCode == 132) || (keyCode == 5))
                        {
                        mappedKey = 5;
                        }
                    else if ((keyCode == 35) && (platformMode == 2))
                        {
                        mappedKey = (int) 35;
                        }
                    }
                // The emulator sends numpad codes; shift them to the digit keys
                if (emulatorMode)
                    {
                    if ((keyCode >= 96) && (keyCode <= 105))
                        {
                        // For example, code 96 becomes 48 and code 105 becomes 57, before
                        // getGameAction sees it.
                        keyCode -= 48;
                        }
                    }
                // Only when nothing matched does the canvas game-action mapping decide; MIDP
                // returns 0 for a key with no game action.
                if (mappedKey == 0) mappedKey = canvas.getGameAction(keyCode);
                }
            else
                {
                // Nokia and Panasonic X70 key codes
                if (keyCode == -1)
                    {
                    // Raw direction codes: -1 up is 1, -2 down is 6, -3 left is 2, -4 right is 5.
                    // -5 and 10 select (8), -8 and 8 clear, and every other code, the soft keys
                    // included, passes through unchanged.
                    mappedKey = 1;
                    }
                else if (keyCode == -2)
                    {
                    mappedKey = 6;
                    }
                else if (keyCode == -3)
                    {
                    mappedKey = 2;
                    }
                else if (keyCode == -4)
                    {
                    mappedKey = 5;
                    }
                else if ((keyCode == -5) || (keyCode == 10))
                    {
                    mappedKey = 8;
                    }
                else if ((keyCode == -8) || (keyCode == 8))
                    {
                    hasClearKey = true;
                    mappedKey = -10101;
                    }
                else
                    {
                    mappedKey = keyCode;
                    }
                // Orientation is checked again on every key press for this device, since the
                // screen can rotate; it reads gameCanvas, so startGame must have run.
                if (platformName.toUpperCase().indexOf("NOKIAE90-1") > -1)
                    {
                    if (gameCanvas.getHeight() > gameCanvas.getWidth())
                        {
                        platformMode = 0;
                        }
                    else
                        {
                        platformMode = 3;
                        }
                    }
                else if ((platformName.toUpperCase().indexOf("NOKIAE71") > -1) || (platformName.toUpperCase().indexOf("NOKIAE61") > -1))
                    {
                    platformMode = 5;
                    hasClearKey = true;
                    }
                }
            }

        return mappedKey;
        }

    /**
     * Same as drawPanelFull with a gradient running over the whole height (margins 0 and 100) and
     * the default gradient type.
     */
    public static void drawPanel(Graphics g, int x, int y, int width, int height, int round, int gradHeight, int startColor, int endColor, int borderColor, int borderSize, int outerColor)
        {
        drawPanelFull(g, x, y, width, height, round, gradHeight, startColor, endColor, borderColor, borderSize, 0, 100, outerColor, defaultGradientType);
        }
    public static void drawPanelFull(Graphics g, int x, int y, int width, int height, int round, int gradHeight, int startColor, int endColor, int borderColor, int borderSize,
                                     int gradStartMargin, int gradEndMargin, int outerColor, int gradientType)
        {
        ShapeRenderer.drawShape(g, x, y, width, height, round, gradHeight, startColor, endColor, borderColor, borderSize, gradStartMargin, gradEndMargin, outerColor, gradientType);
        }

    /**
     * Splits oldString on division. The first loop counts pieces and ignores a delimiter at the
     * very end, so "a,b,c" gives three pieces and "a,b," gives two, "a" and "b". A string without
     * the delimiter comes back as a one-element array holding the string.
     */
    public static String[] splitString(String oldString, String division)
        {
        int count = 1;

        int i=0;
        while (oldString.indexOf(division, i) > -1)
            {
            if ((oldString.indexOf(division, i) + division.length()) < oldString.length())
                {
                count ++;
                }
            i = oldString.indexOf(division, i) + 1;
            }

        String[] result = new String[count];

        i=0;
        String rest = oldString;
        // Each pass cuts the text before the next delimiter and keeps the rest; the last counted
        // piece takes whatever remains.
        while (i < count)
            {
            if (rest.indexOf(division) >= 0)
                {
                result[i] = rest.substring(0, rest.indexOf(division));
                rest = rest.substring(rest.indexOf(division)+ division.length(), rest.length());
                }
            else
                {
                result[i] = rest;
                }
            i++;
            }
        return result;
        }

    /**
     * Measures with a FontPainter over GameScreen.graphics, so the game screen's graphics must
     * exist before this is called.
     */
    public static String truncateText(String text, String suffix, Font font, int maxWidth)
        {
        return truncateWithPainter(text, suffix, new FontPainter(GameScreen.graphics, font), maxWidth);
        }

    // Cuts the text down until it fits, then appends the suffix
    public static String truncateWithPainter(String text, String suffix, FontPainter handler, int maxWidth)
        {
        // Text that already fits is returned unchanged, with no suffix.
        if (handler.stringWidth(text) > maxWidth)
            {
            int suffixWidth = handler.stringWidth(suffix);
            // Two characters are removed per pass until the text plus the suffix fits in maxWidth,
            // then trailing spaces are trimmed before the suffix is added.
            while (handler.stringWidth(text) > maxWidth - suffixWidth)
                {
                text = text.substring(0, text.length() - 2);
                }
            text = text.trim() + suffix;
            return text;
            }
        return text;
        }

    /**
     * Draws wrapped, scrollable text and returns the total number of wrapped lines. The layout is
     * cached in static fields, so repeated calls with the same text and width keep the scroll
     * position and only apply the scroll request.
     */
    public static int drawScrollingText(Graphics g, String text, int x, int y, int width, int height, int scroll, boolean drawScroll, int align, int startingOffset)
        {
        // Saved so plain lines can go back to the caller's colour after a highlighted line.
        previousColor = g.getColor();

        int heightStart = y;

        // The alignment is reduced to a single horizontal flag, with LEFT winning over HCENTER and
        // HCENTER over RIGHT.
        if ((align & Graphics.LEFT) == Graphics.LEFT)
            {
            align = Graphics.LEFT;
            }
        else if ((align & Graphics.HCENTER) == Graphics.HCENTER)
            {
            align = Graphics.HCENTER;
            }
        else if ((align & Graphics.RIGHT) == Graphics.RIGHT)
            {
            align = Graphics.RIGHT;
            }

        // Work out scrolling of lines
        if (text.equals(cachedText) && (width == cachedWidth))
            {
            // DOWN moves one line only while lines remain below the visible window.
            if ((scroll == GameCanvas.DOWN) && ((scrollOffset + visibleLineCount) < wrappedLines.length))
                {
                scrollOffset ++;
                scrollPosition ++;
                }
            else if (scroll == GameCanvas.UP)
                {
                // UP moves back one line and clamps at the top.
                scrollOffset --;
                scrollPosition--;
                if (scrollOffset < 0)
                    {
                    scrollPosition = 0;
                    scrollOffset = 0;
                    }
                }
            else if ((scroll > 999) && (visibleLineCount < wrappedLines.length))
                {
                // values above 999 jump to a percentage of the text
                scroll -= 1000;
                // Example: 40 lines, 10 visible and scroll 1050 give offset 20; scroll 1100 gives
                // 40, clamped to 40 - 10 = 30.
                int totalLines = wrappedLines.length;
                scrollOffset = ((totalLines * scroll) / 100);
                if ((scrollOffset + visibleLineCount) > totalLines)
                    {
                    scrollOffset = totalLines - visibleLineCount;
                    }
                scrollOffset -= (scrollOffset%1);
                scrollPosition = scrollOffset / 1;
                if (scrollOffset < 0)
                    {
                    scrollPosition = 0;
                    scrollOffset = 0;
                    }
                }
            }
        else
            {
            // New text: wrap it and remember the layout
            cachedText = text;
            // New text starts at the top. The number of visible rows is the height left below
            // startingOffset in whole rows, for example (200 - 20) / 18 = 10.
            scrollOffset = 0;
            scrollPosition = 0;
            visibleLineCount = (height-startingOffset)/GameScreen.rowHeight;
            wrappedLines = null;
            cachedWidth = width;
            lineStyleFlags = null;

            // Two passes: the first call, with wrappedLines null, only counts lines so the arrays
            // can be sized, and the second fills them. The start font is restored in between
            // because tags change the font, and both passes must begin in the same state to give
            // the same count.
            Font startFont = g.getFont();
            // Usable width is the given width minus both paddings and the scrollbar.
            int lines = wrapText(g, text, width - horizontalPadding - verticalPadding - scrollbarWidth);
            wrappedLines = new String[lines];
            lineStyleFlags = new boolean[lines][2];
            g.setFont(startFont);
            wrapText(g, text, width - horizontalPadding - verticalPadding - scrollbarWidth);
            }

        int lineCount = wrappedLines.length;

        if (align == Graphics.LEFT)
            {
            // Left-aligned text is indented by the horizontal padding; this is taken back before
            // the scrollbar is drawn.
            x += horizontalPadding;
            }

        y += startingOffset;
        // Lines are drawn from the first visible one until y passes the bottom of the screen.
        for (int lineIndex = scrollOffset; lineIndex < wrappedLines.length; lineIndex++)
            {
            if (y >= screenHeight) break;
            // A divider is a two-pixel line across the middle third of the screen, at half row
            // height.
            if (wrappedLines[lineIndex].equals("/|DIVIDER"))
                {
                g.setColor(dividerColor);
                g.drawLine((screenWidth / 3), y + GameScreen.rowHeight/2,(screenWidth * 2) / 3, y + GameScreen.rowHeight/2);
                g.drawLine((screenWidth / 3), y + GameScreen.rowHeight/2 - 1,(screenWidth * 2) / 3, y + GameScreen.rowHeight/2 - 1);
                }
            else
                {
                // Each line gets its own font and colour from the flags wrapText recorded.
                if (lineStyleFlags[lineIndex][0])
                    {
                    g.setFont(boldFont);
                    }
                else
                    {
                    g.setFont(bodyFont);
                    }
                if (lineStyleFlags[lineIndex][1])
                    {
                    g.setColor(dividerColor);
                    }
                else
                    {
                    g.setColor(previousColor);
                    }

                g.drawString(wrappedLines[lineIndex], x, y + textBaseline, textAnchor | align);
                }

            // Empty lines take half a row, so paragraph gaps are shorter than text rows.
            if (wrappedLines[lineIndex].equals(""))
                {
                y += GameScreen.rowHeight / 2;
                }
            else
                {
                y += GameScreen.rowHeight;
                }
            }


        // The scrollbar appears only when the text has more lines than fit.
        if (drawScroll && (lineCount > visibleLineCount))
            {
            // The thumb is as tall as the visible share of the text, for example 10 of 40 lines in
            // 200 px gives 50 px.
            int barHeight = visibleLineCount * height / lineCount;
            if (align == Graphics.HCENTER)
                {
                // x is moved back to the left edge of the area so the bar lands at its right edge.
                x -= (width / 2);
                }
            if (align == Graphics.LEFT)
                {
                x -= horizontalPadding;
                }
            g.setColor(scrollbarTrackColor);
            g.fillRect((x + width) - scrollbarWidth, heightStart, scrollbarWidth, height);
            g.setColor(scrollbarThumbColor);
            // The thumb's top moves over height minus barHeight in proportion to the scroll
            // position, for example (200 - 50) * 15 / 30 = 75 px below the top.
            g.fillRect((x + width) - scrollbarWidth, heightStart + ((height-barHeight) *(scrollPosition)* 1 / (lineCount-visibleLineCount)), scrollbarWidth, barHeight);
            }

        return lineCount;
        }

    /**
     * Draws through TextLayout's cache with a bold-font painter and returns what drawCachedString
     * returns.
     */
    public static int drawLabel(Graphics g, String text, int anchor, int width, int height, int xMargin, int yMargin, int color, int bgColor,boolean drawBackground)
        {
        return TextLayout.drawCachedString(g, new FontPainter(g, boldFont), text, anchor, width, height, yMargin, color, bgColor, drawBackground);
        }

    /**
     * Same as drawLabel with a caller-chosen painter.
     */
    public static int drawLabelWith(Graphics g, FontPainter handler, String text, int anchor, int width, int height, int xMargin, int yMargin, int color, int bgColor,boolean drawBackground)
        {
        return TextLayout.drawCachedString(g, handler, text, anchor, width, height, yMargin, color, bgColor, drawBackground);
        }

    
    
    /**
    * Picks the fonts for the screen size and measures the
    * bold font's baseline and row height.
    */

    public static void initFonts()
        {
        // Medium fonts are the starting point. Paddings are a twentieth of the screen width and
        // the scrollbar half of that, for example 240 px wide gives 12 px padding and a 6 px bar.
        bodyFont = mediumFont;
        boldFont = mediumBoldFont;
        underlineFont = mediumUnderlineFont;
        boldUnderlineFont = mediumBoldUnderlineFont;
        italicFont = mediumItalicFont;

        horizontalPadding = screenWidth/20;
        verticalPadding = horizontalPadding;
        scrollbarWidth = verticalPadding / 2;
        // Screens 250 px tall or less start with the small fonts.
        if (screenHeight <= 250)
            {
            bodyFont = smallFont;
            boldFont = smallBoldFont;
            underlineFont = smallUnderlineFont;
            boldUnderlineFont = smallBoldUnderlineFont;
            italicFont = smallItalicFont;
            }

        // When more than 12 rows of the body font fit, medium is used; if medium still gives more
        // than 12 rows on a screen under 300 px, large is used. Example: a 240 px screen with a 16
        // px medium font fits 15 rows, so it gets the large set.
        if (screenHeight/ bodyFont.getHeight() > 12)
            {
            bodyFont = mediumFont;
            boldFont = mediumBoldFont;
            underlineFont = mediumUnderlineFont;
            boldUnderlineFont = mediumBoldUnderlineFont;
            italicFont = mediumItalicFont;
            if ((screenHeight/ bodyFont.getHeight()) > 12 && screenHeight < 300)
                {
                bodyFont = largeFont;
                boldFont = largeBoldFont;
                underlineFont = largeUnderlineFont;
                boldUnderlineFont = largeBoldUnderlineFont;
                italicFont = largeItalicFont;
                }
            }

        // Screens under 135 px wide, and one platform name prefix, always use the small set,
        // overriding the checks above.
        if (platformName.startsWith("NOKIAN7") || (screenWidth < 135))
            {
            bodyFont = smallFont;
            boldFont = smallBoldFont;
            underlineFont = smallUnderlineFont;
            boldUnderlineFont = smallBoldUnderlineFont;
            italicFont = smallItalicFont;
            }

        // The smallScreen flag has the final say and forces the small set.
        if (smallScreen)
            {
            bodyFont = smallFont;
            boldFont = smallBoldFont;
            underlineFont = smallUnderlineFont;
            boldUnderlineFont = smallBoldUnderlineFont;
            italicFont = smallItalicFont;
            }
        
        
        // Metrics are measured again only when the bold font changes, since the measurement draws
        // to an image.
        if ((lastMeasuredFont == null) || (lastMeasuredFont != boldFont))
            {
            // Starting guesses: the baseline offset at half the font height and the row height at
            // the full font height.
            textBaseline = boldFont.getHeight() / 2;
            textAnchor = Graphics.TOP;
            GameScreen.rowHeight = boldFont.getHeight();

            measureImage = null;
            // The measuring image is as wide as the test string and two rows taller than the row
            // guess, so the downward scan starts inside the image.
            measureImage = Image.createImage(boldFont.stringWidth("@p\u00c3\u0192\u00ef\u00bf\u00bd"), GameScreen.rowHeight + 2);

            Graphics g = measureImage.getGraphics();
            g.setColor(allBitsColor);
            int[] pixels = new int[measureImage.getWidth()];

            // The first row is read before anything is drawn, so pixels[0] gives the blank
            // background value.
            measureImage.getRGB(pixels, 0, measureImage.getWidth(), 0, 0, measureImage.getWidth(), 1);
            measureBackgroundPixel = pixels[0];

            lastMeasuredFont = boldFont;

            // The ascent is the y at which the ink top reaches row 0, and the descent is the index
            // of the lowest row with ink, so the ink spans rows 0 to that index.
            textBaseline = measureAscent(pixels, "@p\u00c3\u0192\u00ef\u00bf\u00bd", textBaseline);
            GameScreen.rowHeight = measureDescent(pixels, "@p\u00c3\u0192\u00ef\u00bf\u00bd", GameScreen.rowHeight);
            int pad;
            // Padding is a tenth of the measured height, at least 2. Example: 15 gives pad 2, a
            // row height of 15 + 5 = 20, and a baseline offset raised by 3, so the ink starts pad
            // + 1 pixels below the row top.
            if ((pad = GameScreen.rowHeight/10) < 2) pad = 2;

        
            GameScreen.rowHeight += ((pad*2)+1);
            textBaseline += (pad + 1);
            measureImage = null;
            }
        }

    // Moves the text up until its top row of pixels touches the image's first line
    public static int measureAscent(int[] pixels, String testChar, int measuredAscent)
        {
        Graphics g;
        g = measureImage.getGraphics();
        g.setFont(boldFont);
        boolean same = true;
        int fails = 0;
        while (same && fails < 30)
            {
            fails ++;
            g.setColor(allBitsColor);
            g.fillRect(0, 0, measureImage.getWidth(), measureImage.getHeight());
            g.setColor(opaqueBlack);
            g.drawString(testChar, 0, measuredAscent, Graphics.TOP | Graphics.LEFT);
            measureImage.getRGB(pixels, 0, measureImage.getWidth(), 0, 0, measureImage.getWidth(), 1);
            // Any pixel that differs from the blank background counts as ink.
            for (int i=0;i<pixels.length;i++)
                    {
                    if (pixels[i] != measureBackgroundPixel)
                        {
                        same = false;
                        }
                    }
            if (same)
                {
                measuredAscent-=1;
                }
            }
        return measuredAscent;
        }
        
    // Walks up from the given line until a row with text pixels is found
    public static int measureDescent(int[] pixels, String testChar, int measuredDescent)
        {
        boolean same = true;
        Graphics g;
        g = measureImage.getGraphics();
        g.setFont(boldFont);
        g.setColor(allBitsColor);
        g.fillRect(0, 0, measureImage.getWidth(), measureImage.getHeight());
        g.setColor(opaqueBlack);
        g.drawString(testChar, 0, textBaseline, Graphics.TOP | Graphics.LEFT);

        while (same)
            {
            measureImage.getRGB(pixels, 0, measureImage.getWidth(), 0, measuredDescent, measureImage.getWidth(), 1);
            for (int i=0;i<pixels.length;i++)
                    {
                    if (pixels[i] != measureBackgroundPixel)
                        {
                        same = false;
                        }
                    }
            if (same)
                {
                measuredDescent-=1;
                }
            }
        return measuredDescent;
        }
        
    // Word wrapping with "/|" style tags; fills wrappedLines when it is set
    private static int wrapText(Graphics g, String inputString, int maxwidth)
        {
        int wrappedLineI = 0;
        int startIndex = 0, lastIndex = 0;
        boolean end = false;

        String prefix = "";

        // drop trailing tags
        while ((inputString.length() > 2) && (inputString.substring(inputString.length()-3,inputString.length()-1).equals("/|")))
            {
            inputString = inputString.substring(0, inputString.length()-3);
            }

        inputString = inputString.trim();

        int lastX;
        int length = inputString.length();

        // Text starts bold only when the Graphics already holds the exact boldFont object.
        boldFlag = (g.getFont() == boldFont);
        highlightFlag = false;


        for (int i = 0; i < length; i++)
            {
            // Tags are recognised only with at least four characters after "/|", because the
            // letters checked below look up to five characters ahead.
            if ((i<(length-4)) && ((inputString.substring(i, i+2)).equals("/|")))
                {
                if (wrappedLines != null)
                    {
                    // The text before the tag becomes the current line, indented by any pending
                    // prefix; style flags are stored here only for an n tag.
                    wrappedLines[wrappedLineI] = prefix + inputString.substring(startIndex, i).trim();
                    if (inputString.charAt(i+2) == 'n')
                        {
                        if (lineStyleFlags != null)
                            {
                            lineStyleFlags[wrappedLineI][0] = boldFlag;
                            lineStyleFlags[wrappedLineI][1] = highlightFlag;
                            }
                        }
                    }
                prefix = "";
                // P resets to the plain body font with no highlight.
                if (inputString.charAt(i+2) == 'P')
                    {
                    boldFlag = false;
                    highlightFlag = false;
                    g.setFont(bodyFont);
                    }
                // L adds a divider line after the current one. The letter may sit directly after
                // "/|" or one place later, and the later form also skips one extra character.
                if (inputString.charAt(i+2) == 'L')
                    {
                    wrappedLineI++;
                    if (wrappedLines != null)
                        {
                        wrappedLines[wrappedLineI] = "/|DIVIDER";
                        }
                    }
                if (inputString.charAt(i+3) == 'L')
                    {
                    wrappedLineI++;
                    i++;
                    if (wrappedLines != null)
                        {
                        wrappedLines[wrappedLineI] = "/|DIVIDER";
                        }
                    }
                // B makes the following text bold, and C makes it highlighted; each accepts the
                // same two letter positions as L.
                if (inputString.charAt(i+2) == 'B')
                    {
                    g.setFont(boldFont);
                    boldFlag = true;
                    }
                if (inputString.charAt(i+3) == 'B')
                    {
                    i++;
                    g.setFont(boldFont);
                    boldFlag = true;
                    }
                if (inputString.charAt(i+2) == 'C')
                    {
                    highlightFlag = true;
                    }
                if (inputString.charAt(i+3) == 'C')
                    {
                    i++;
                    highlightFlag = true;
                    }

                int count = 0;
                // T followed by a digit sets an indent of that many spaces for the next line, for
                // example "/|T3" gives three spaces. A non-digit there makes Integer.parseInt
                // throw.
                if (inputString.charAt(i+2) == 'T')
                    {
                    count = Integer.parseInt(String.valueOf(inputString.charAt(i+3))) ;
                    i++;
                    }
                if (inputString.charAt(i+3) == 'T')
                    {
                    count = Integer.parseInt(String.valueOf(inputString.charAt(i+4))) ;
                    i+=2;
                    }
                if ((inputString.charAt(i+4) == 'T') && (inputString.charAt(i+3) != ' ') && (inputString.charAt(i+2) != ' '))
                    {
                    count = Integer.parseInt(String.valueOf(inputString.charAt(i+5))) ;
                    i+=2;
                    }
                // indent by the tab count
                if (count > 0)
                    {
                    for (int j=0;j<count;j++)
                        {
                        prefix += " ";
                        }
                    }

                // The index skips the tag so text resumes right after the tag letter. Example: in
                // "ab/|nxy" the tag starts at 2 and the next line starts at 5 with "xy".
                i+=2;
                startIndex = i+1;
                lastIndex = startIndex;
                // The line index moves on except for a tag at the very start of the text, so a
                // leading tag does not create an empty first line.
                if ((wrappedLineI > 0) || (inputString.charAt(i+2) == 'n') || (i > 3)) wrappedLineI++;
                }
            else
                {
                // Every plain character stamps the current style on the line it belongs to.
                if (lineStyleFlags != null)
                    {
                    lineStyleFlags[wrappedLineI][0] = boldFlag;
                    lineStyleFlags[wrappedLineI][1] = highlightFlag;
                    }

                // Widths are checked only at spaces and at the last character, so lines break
                // between words.
                if (inputString.charAt(i) == ' ' || (i + 1 == length))
                    {
                    // Width of the text from the line start up to this point, plus the indent
                    // prefix.
                    lastX = g.getFont().substringWidth(inputString, startIndex, i - startIndex);

                    lastX += g.getFont().stringWidth(prefix);

                    if (lastX > maxwidth)
                        {
                        // lastIndex + 1 == startIndex means no space was seen since the line
                        // started, so the overflow comes from one word.
                        if (lastIndex + 1 == startIndex)
                            {
                            // a single word is too long, so split it
                            int j = i;
                            boolean searching = true;
                            // Scans back from the break point for a '.', '/' or '@' after which
                            // the start of the word still fits; the cut then goes just after that
                            // character.
                            while (j > startIndex && searching)
                                {
                                // look for a low-level word break that fits
                                if (((inputString.charAt(j) == '.') || (inputString.charAt(j) == '/') || (inputString.charAt(j) == '@'))
                                        && (g.getFont().substringWidth(inputString, startIndex, j+1 - startIndex) + g.getFont().stringWidth(prefix) <= maxwidth))
                                    {
                                    j++;
                                    searching = false;
                                    }
                                else
                                    {
                                    j --;
                                    }
                                }
                            String cutLine;
                            // No such break exists, so the word is shortened to fit and ends with
                            // a hyphen.
                            if (j == startIndex)
                                {
                                cutLine = truncateText(inputString.substring(startIndex, i), "-", g.getFont(), maxwidth);
                                }
                            else
                                {
                                cutLine = truncateText(inputString.substring(startIndex, j), "", g.getFont(), maxwidth);
                                lastIndex++;
                                }
                            if (wrappedLines != null)
                                {
                                wrappedLines[wrappedLineI] = cutLine;
                                }
                            prefix = "";
                            // Scanning resumes right after the text that was placed on the line.
                            i = lastIndex + cutLine.length();
                            startIndex = i;
                            wrappedLineI++;
                            lastIndex = startIndex - 1;
                            }
                        else
                            {
                            // Do complete word wrap
                            if (wrappedLines != null)
                                {
                                // The line ends at the last space that still fitted, and the next
                                // line starts after it.
                                wrappedLines[wrappedLineI] = prefix + inputString.substring(startIndex, lastIndex).trim();
                                }
                            wrappedLineI++;
                            prefix = "";
                            i = lastIndex + 1;
                            startIndex = i;
                            }
                        }
                    else
                        {
                        // The last character fits, so the rest becomes the final line and the
                        // closing step below is skipped.
                        if (i + 1 == length)
                            {
                            if (wrappedLines != null)
                                {
                                wrappedLines[wrappedLineI] = prefix + inputString.substring(startIndex).trim();
                                }
                            wrappedLineI++;
                            prefix = "";
                            end = true;
                            }
                        // Remembers the last space at which the line still fitted.
                        lastIndex = i;
                        }
                    }
                }
            }

        // Text left over when the loop ends without reaching the last-character case still becomes
        // a line. Its flags are written directly, so lineStyleFlags must exist whenever
        // wrappedLines does.
        if (!end)
            {
            if (wrappedLines != null)
                {
                wrappedLines[wrappedLineI] = prefix + inputString.substring(startIndex, lastIndex).trim();
                lineStyleFlags[wrappedLineI][0] = boldFlag;
                lineStyleFlags[wrappedLineI][1] = highlightFlag;
                }
            wrappedLineI++;
            }

        return wrappedLineI;
        }

    /**
     * Empty hook that subclasses can override to draw over a region.
     */
    public void drawOverlay(Graphics g, int x, int y, int width, int height)
        {
        }

    /**
     * Fills a box in one of three ways. Not progressive and not rounded: a 2 px border frame, a
     * solid fill, then row-height strips over it. Progressive with more than two alpha levels and
     * rounded: strips with transparent corners. Any other progressive case: a filled rounded
     * rectangle. The corner radius is a tenth of the screen width.
     */
    public static void drawBox(Graphics g, int x, int y, int width, int height, int fillColor, int outlineColor, boolean progressive, boolean rounded)
        {
        int radius = screenWidth/10;

        if (!progressive && !rounded)
            {
            g.setColor(outlineColor);
            g.fillRect(x-2, y - 2, width + 4, height+4);

            g.setColor(fillColor);
            g.fillRect(x, y, width, height);
            }

        // The strip path runs for every non-progressive box and for rounded progressive boxes on
        // displays with real alpha.
        if (!progressive || ((display.numAlphaLevels() > 2) && rounded))
            {
            // draw in strips of one row height
            int savedHeight = height;

            int savedY = y;
            // A box that starts above the screen is clipped to y 0 so no strips are built for the
            // hidden part.
            if (y < 0)
                {
                height += y;
                y = 0;
                }
            // Draws in strips one row high, skipping strips fully off screen. Example: height 50
            // with 18 px rows gives strips of 18, 18 and then 14. Each strip is masked on its own,
            // so corner rounding applies per strip.
            while (height > GameScreen.rowHeight)
                {
                if ((y + GameScreen.rowHeight) > 0)
                    {
                    if (y < screenHeight)
                        {
                        drawRoundedStrip(g, x, y, width, GameScreen.rowHeight, fillColor, progressive);
                        }
                    }
                height -= GameScreen.rowHeight;
                y += GameScreen.rowHeight;
                }
            if (height > 0)
                {
                drawRoundedStrip(g, x, y, width, height, fillColor, progressive);
                }
            y = savedY;
            height = savedHeight;
            }
        else
            {
            g.setColor(fillColor);
            g.fillRoundRect(x, y, width, height, radius, radius);
            }

        // outline
        if (outlineColor > 0)
            {
            g.setColor(outlineColor);
            if (!progressive)
                {
                g.drawRect(x, y, width, height);
                }
            }
        }

    /**
     * Builds an ARGB buffer of the strip filled with fillColor. When progressive, pixels outside a
     * circle of radius screenWidth / 10 in the top and bottom radius rows become fully
     * transparent, and the buffer is drawn with alpha processing.
     */
    private static void drawRoundedStrip(Graphics g, int x, int y, int width, int height, int fillColor, boolean progressive)
        {
        int[] rgb;
        int radius = screenWidth / 10;

        rgb = new int[width * height];
        int radiusSquared= radius*radius;
        int distanceSquared= 0;

        for (int i=0;i<rgb.length; i++)
            {
            rgb[i] = fillColor;
            if (progressive)
                {
                // clear the pixels outside the rounded corners
                if ((i / width)< radius)
                    {
                    // For a top row r, dy = radius - r - 1 and the half-chord is the floor square
                    // root of radius squared minus dy squared. Example: radius 24 and row 0 give
                    // dy 23, 576 - 529 = 47, a half-chord of 6, so columns below 24 - 6 - 1 = 17
                    // are cleared.
                    distanceSquared=(radius-i/width - 1)*(radius-i/width - 1);
                    if (((i % width) < (radius-sqrtFloor(radiusSquared - distanceSquared)-1)) || ((i % width) > width - radius+sqrtFloor(radiusSquared - distanceSquared)))
                        {
                        rgb[i] = 0x00000000;
                        }
                    }
                if ((i / width) > (height - radius))
                    {
                    // The bottom corners mirror the top ones, with dy counted from the bottom
                    // edge.
                    distanceSquared=(((i/width) - height + radius + 1)*((i/width) - height + radius + 1));
                    if (((i % width) < (radius-sqrtFloor(radiusSquared - distanceSquared)-1)) || ((i % width) > width - radius+sqrtFloor(radiusSquared - distanceSquared)))
                        {
                        rgb[i] = 0x00000000;
                        }
                    }
                }
            }

        g.drawRGB(rgb, 0, width, x, y, width, height, true);
        }

    /**
     * Floor square root by linear search, working on the absolute value. Example: 47 returns 6,
     * since 7 * 7 = 49 is the first square above it.
     */
    private static int sqrtFloor(int num)
        {
        if (num < 0) num = -num;

        for (int y = 0; y <= num; y++)
          {
          if (num < y * y)
            return y - 1;
          }
        return -1;
        }

    /**
     * Returns null and logs the path when the image cannot be created, so callers must accept
     * null.
     */
    public static Image loadImage(String path)
        {
        Image image = null;
        try
            {
            image = Image.createImage(path);
            }
        catch (Exception e)
            {
            GameMidlet.logWithTag("GekkoMIDlet.loadImage", "FAILED TO LOAD: " + path);
            }
        return image;
        }

    /**
     * Joins appId, "_", the current time in milliseconds and a random number from 0 to 998, with
     * no separator between the last two.
     */
    public static String generateStoreKey()
        {
        return appId + "_" + System.currentTimeMillis() + randomInt(999);
        }

    /**
     * Returns the stored records in ID order, or null if the store is missing or a read fails.
     * With a navigation stack set, record 1 is the session state; it is read into the fields instead of
     * being returned. A fresh storeKey is made on each call, and readState replaces it with the
     * stored one.
     */
    public final byte[][] readRecords()
        {
        RecordStore rs = null;
        // A new key is made before the store is opened, so it stays in place when the store is
        // missing or has no state record.
        storeKey = generateStoreKey();
        try
            {
            // Opening with create set to false throws when the store does not exist, and the outer
            // catch then returns null.
            rs = RecordStore.openRecordStore(recordStoreName, false);
            byte[][] storedRecords;
            if ((navigationStack != null) && (navigationStack.screens != null))
                {
                // the first record holds the session state
                try
                    {
                    int records = rs.getNumRecords();
                    // Record 1 is the state and records 2 to n are returned. Example: four records
                    // give the state from ID 1 and an array of three from IDs 2, 3 and 4. This
                    // relies on IDs running from 1 without gaps, which writeRecords keeps by
                    // recreating the store.
                    storedRecords = new byte[records-1][];
                    readState(new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))));
                    for (int i=1;i<records;i++)
                        {
                        storedRecords[i-1] = rs.getRecord(i+1);
                        }
                    return storedRecords;
                    }
                catch (Exception e)
                    {
                    // A failed state read or a store with no records prints the error and returns
                    // null, not a partial array.
                    e.printStackTrace();
                    return null;
                    }
                }
            // Without a navigation stack every record is returned, reading IDs 1 to n.
            int records = rs.getNumRecords();
            storedRecords = new byte[records][];
            for (int i=0;i<records;i++)
                {
                storedRecords[i] = rs.getRecord(i+1);
                }
            return storedRecords;
            }
        catch (Exception e)
            {
            return null;
            }
        finally
            {
            // The store is closed on every path, the early returns included.
            if (rs != null)
                {
                try
                    {
                    rs.closeRecordStore();
                    }
                catch (RecordStoreException ex)
                    {
                    }
                }
            }
        }

    /**
     * Replaces the whole store. It is deleted so record IDs restart at 1, then the state record
     * (when a navigation stack is set) and each given record are added in order. Returns how many of
     * the given records were added, not counting the state record. A record that fails to add is
     * skipped.
     */
    public final int writeRecords(byte[][] records)
        {
        ByteArrayOutputStream byteArrayOutputStream;
        DataOutputStream dos;
        RecordStore rs = null;
        int saved = 0;
        try
            {
            // Deleting first makes the new records start again at ID 1; a missing store is
            // ignored.
            RecordStore.deleteRecordStore(recordStoreName);
            }
        catch (Exception e)
            {
            }
        try
            {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            if ((navigationStack != null) && (navigationStack.screens != null))
                {
                byteArrayOutputStream = new ByteArrayOutputStream();
                dos = new DataOutputStream(byteArrayOutputStream);
                // Written with the record-store layout, which includes the marker readState
                // checks.
                writeState(dos, true);
                dos.flush();
                byte[] bytes = byteArrayOutputStream.toByteArray();
                rs.addRecord(bytes, 0, bytes.length);
                dos.close();
                byteArrayOutputStream.close();
                }
            // The records array must be non-null. A null or failing element is printed and
            // skipped, so the return value can be lower than records.length.
            for (int i=0;i<records.length;i++)
                {
                try
                    {
                    rs.addRecord(records[i], 0, records[i].length);
                    saved++;
                    }
                catch (Exception e)
                    {
                    e.printStackTrace();
                    }
                }
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }
        finally
            {
            // The store is closed on every path, even after a failed write.
            if (rs != null)
                {
                try
                    {
                    rs.closeRecordStore();
                    }
                catch (RecordStoreException ex)
                    {
                    }
                }
            }
        return saved;
        }
        
    /**
     * With forRecordStore true, as readState expects: "GEKKO", userName, storeKey,
     * lastSessionStart, sessionCount, averageSessionMinutes, the item count, then label, visit count and
     * time for each item of each screen, then platformMode. With false, appId and previousAppId
     * replace lastSessionStart, and the marker and platformMode are left out. writeUTF throws on
     * null, so every written string must be set.
     */
    public final void writeState(DataOutputStream dos, boolean forRecordStore) throws IOException
        {
        if (forRecordStore) dos.writeUTF("GEKKO");
        dos.writeUTF(userName);
        dos.writeUTF(storeKey);
        if (forRecordStore)
            {
            dos.writeLong(lastSessionStart);
            }
        else
            {
            dos.writeUTF(appId);
            dos.writeUTF(previousAppId);
            }
        dos.writeInt(sessionCount);
        dos.writeInt(averageSessionMinutes);
        int itemCount = 0;
        // With no navigation stack, nothing about items is written, not even a zero count.
        if (navigationStack != null)
            {
            // Each screen's labels and visitTimes must be at least as long as its visitCounts,
            // since all three are read with the same index.
            BaseView[] screens = navigationStack.screens;
            for (int i=0;i<screens.length;i++)
                {
                itemCount += screens[i].visitCounts.length;
                }
            dos.writeInt(itemCount);
            for (int i=0;i<screens.length;i++)
                {
                for (int j=0;j<screens[i].visitCounts.length;j++)
                    {
                    dos.writeUTF(screens[i].labels[j]);
                    dos.writeInt(screens[i].visitCounts[j]);
                    dos.writeInt(screens[i].visitTimes[j]);
                    }
                }
            }
        if (forRecordStore)
            {
            dos.writeInt(platformMode);
            }
        }
        
    /**
     * Reads the layout writeState writes with forRecordStore true; any other first string
     * throws IOException. Items go into the existing arrays of navigationStack.screens, so the screens
     * must have the same item counts as when written. The stored count is skipped, not checked.
     */
    public final void readState(DataInputStream dis) throws IOException
        {
        String marker = dis.readUTF();
        if (marker.toUpperCase().equals("GEKKO"))
            {
            String username = dis.readUTF();
            // A name already set in memory wins over the stored one.
            if (userName == null || userName.length() == 0) userName = username;
            storeKey = dis.readUTF();
            lastSessionStart = dis.readLong();
            sessionCount = dis.readInt();
            averageSessionMinutes = dis.readInt();
            // stored item count, not used
            dis.readInt();
            // navigationStack must be non-null here; readRecords only calls this when it is.
            BaseView[] screens = navigationStack.screens;
            for (int i=0;i<screens.length;i++)
                {
                for (int j=0;j<screens[i].visitCounts.length;j++)
                    {
                    screens[i].labels[j] = dis.readUTF();
                    screens[i].visitCounts[j] = dis.readInt();
                    screens[i].visitTimes[j] = dis.readInt();
                    }
                }
            // platformMode is the last field; a record that ends before it keeps the current mode,
            // because the read error is ignored.
            try
                {
                platformMode = dis.readInt();
                }
            catch (Exception e)
                {
                }
            }
        else
            {
            throw new IOException();
            }
        }
    
    /**
     * Sends data as an HTTP POST on a new thread. On status 200 it calls target.onReceive with the
     * body and the requested response headers; otherwise, and on any exception or Error, it calls
     * target.onError with the same id. data must be non-null, and values must be at least as long
     * as headers.
     */
    public final void postAsync(final DownloadScreen target, final int id, final String address, final byte[] data, final String[] headers, final String[] values, final String[] responseHeaders)
        {
        new String(data);
        Thread t = new Thread()
            {
            public void run()
                {
                int errorCode;
                HttpConnection connection = null;
                InputStream is = null;
                OutputStream os = null;

                try
                    {
                    // Addresses starting with https are cast to HttpsConnection; both kinds come
                    // from Connector.open.
                    if (address.startsWith("https"))
                        {
                        connection = (HttpsConnection) Connector.open(address);
                        }
                    else
                        {
                        connection = (HttpConnection) Connector.open(address);
                        }

                    // Fixed headers are set first, then each caller header with the value at the
                    // same index.
                    connection.setRequestProperty("Connection", "close");
                    connection.setRequestProperty("Content-Type", "text/xml");
                    connection.setRequestProperty("Content-Language", "en-US");
                    if (headers != null)
                        {
                        for (int i=0;i<headers.length;i++)
                            {
                            connection.setRequestProperty(headers[i], values[i]);
                            }
                        }

                    // The method is set while the connection is still in setup, before the output
                    // stream is opened.
                    connection.setRequestMethod(HttpConnection.POST);
                    os = connection.openOutputStream();
                    os.write(data);
                    os.close();
                    os = null;

                    // Asking for the response code finishes the request and reads the status.
                    if ((errorCode = connection.getResponseCode())== HttpConnection.HTTP_OK)
                        {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        int ch;
                        is = connection.openInputStream();

                        String[] receivedHeaders = null;
                        // Response header values come back in the order they were asked for;
                        // getHeaderField returns null for a header the server did not send.
                        if (responseHeaders != null)
                            {
                            receivedHeaders = new String[responseHeaders.length];
                            for (int i=0;i<receivedHeaders.length;i++)
                                {
                                receivedHeaders[i] = connection.getHeaderField(responseHeaders[i]);
                                }
                            }

                        int byteCount = 0;
                        while ((ch = is.read()) != -1)
                            {
                            bytes.write(ch);
                            byteCount++;
                            // Reading pauses 20 ms after every 128 bytes, so a 10240-byte body
                            // adds 80 pauses, about 1.6 s of sleep.
                            if (byteCount%128 == 0) sleep(20);
                            }

                        byte[] xml = bytes.toByteArray();
                        is.close();
                        is = null;      
                        // Called on this worker thread, not on the UI thread. If onReceive throws,
                        // the catch below also calls onError for the same id.
                        target.onReceive(xml, id, receivedHeaders);   
                        }
                    else
                        {
                        // The error body, when readable, is placed before the status tag; with an
                        // empty body and status 404 the message is "HTTP
                        // <ERROR_CODE>404</ERROR_CODE>".
                        String err = "";
                        try
                            {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            int ch;
                            is = connection.openInputStream();
                            while ((ch = is.read()) != -1)
                                {
                                bytes.write(ch);
                                }
                            byte[] errBuffer = bytes.toByteArray();
                            err = new String(errBuffer);
                            is.close();
                            is = null;
                            }
                        catch (Exception e)
                            {
                            e.printStackTrace();
                            }

                        target.onError(null, err + "HTTP <ERROR_CODE>" + errorCode + "</ERROR_CODE>", id);
                        }
                    connection.close();
                    connection = null;
                    }
                catch (Exception e)
                    {
                    e.printStackTrace();
                    target.onError(e, e.toString(), id);
                    }
                catch (Error e)
                    {
                    target.onError(e, e.toString(), id);
                    }
                finally
                    {
                    // close whatever is still open
                    try
                        {
                        if (is != null) is.close();
                        }
                    catch (Exception e) { }
                    try
                        {
                        if (os != null) os.close();
                        }
                    catch (Exception e) { }
                    try
                        {
                        if (connection != null) connection.close();
                        }
                    catch (Exception e) { }
                    }
                }
            };
        t.start();
        }
        
        
    // Basic Get Method
    public final void getAsync(final DownloadScreen target, final int id, final String url)
        {
        Thread t = new Thread()
            {
            public void run()
                {
                HttpConnection connection = null;
                InputStream is = null;

                try
                    {
                    connection = (HttpConnection) Connector.open(url);           

                    sleep(1);
                    // getLength returns -1 when the server sends no content length, which selects
                    // the growing buffer below.
                    long length = connection.getLength();

                    is = connection.openInputStream();

                    sleep(1);
                    byte[] xml;
                    sleep(1);
                    int count = 0;
                    if (connection.getResponseCode() == HttpConnection.HTTP_OK)
                        {
                        // Without a content length the buffer starts at 0xC800 = 51200 bytes and
                        // doubles whenever it is full, so longer bodies are read whole.
                        if (length == -1)
                            {
                            xml = new byte[0xC800];
                            }
                        else
                            {
                            // With a known length the buffer is exactly that size, and the loop
                            // stops when it is full.
                            xml = new byte[(int) (length)];
                            }

                        boolean ok = true;
                        while (ok)
                            {
                            if (count >= xml.length) break;
                            // Reads at most 1024 bytes at a time, with a 5 ms pause after each
                            // read.
                            int amountRead = is.read(xml,count,Math.min(1024, xml.length - count));
                            if (amountRead == -1)
                                {
                                break;
                                }
                            count += amountRead;
                            if (length == -1 && count == xml.length)
                                {
                                // Example: 51200 bytes full doubles to 102400, keeping everything
                                // read so far.
                                byte[] grown = new byte[xml.length * 2];
                                System.arraycopy(xml, 0, grown, 0, count);
                                xml = grown;
                                }

                            sleep(5);
                            }
                        // A body shorter or longer than the announced length is treated as an
                        // error and reported with the generic HTTP message.
                        if ((count != length) && (length != -1))
                            {
                            throw new Exception();
                            }
                        // With an unknown length the buffer is cut to the bytes read, for example
                        // 70000 of 102400.
                        if (count != length)
                            {
                            // shrink to the bytes actually read
                            byte[] buffer = new byte[count];
                            System.arraycopy(xml,0,buffer,0,count);
                            xml = buffer;
                            }
                        target.onReceive(xml, id, null);
                        }
                    else
                        {
                        // A non-200 status is reported with its code; the body is not read.
                        target.onError(null, "RESPONSE CODE NOT OK: " + connection.getResponseCode(), id);
                        }
                        
                    is.close();
                    connection.close();
                    }
                catch (java.lang.Error e)
                    {
                    e.printStackTrace();

                    // Every Error is reported as out of memory after asking for a garbage
                    // collection.
                    System.gc();

                    target.onError(e, "Out of memory", id);
                    }
                catch (Exception ex)
                    {
                    ex.printStackTrace();
                    // Any other failure, including a length mismatch, gets the same reception
                    // message for the user.
                    target.onError(ex, "HTTP_ERROR: Please check your phone reception and GPRS settings", id);
                    }
                finally
                    {
                    try
                        {
                        if (is != null) is.close();
                        }
                    catch (Exception e)
                        {
                        }
                    try
                        {
                        if (connection != null) connection.close();
                        }
                    catch (Exception e)
                        {
                        }
                    }
                }
            };
        t.start();
        }

    /**
     * Draws the header band and returns its height. When GameScreen.headerImageShown is set, the layout
     * depends on GameScreen.headerImageLayout: 1 puts the image right of the headerTitle, 4 to its left, 2 above it.
     * Otherwise the headerTitle is centred alone and shortened with "..".
     */
    public synchronized int drawHeader(Graphics g, BaseView view)
        {
        // Header height: for image layouts 1 and 4 the taller of image and row, for layout 2 image
        // plus row plus gap, for example 30 + 18 + 3 = 51; otherwise one row.
        int headerHeight = GameScreen.rowHeight;
        if (GameScreen.headerImageShown)
            {
            if ((GameScreen.headerImageLayout == 1) || (GameScreen.headerImageLayout == 4))
                {
                headerHeight = (GameScreen.headerImage.getHeight() > GameScreen.rowHeight ? GameScreen.headerImage.getHeight() : GameScreen.rowHeight);
                }
            else if (GameScreen.headerImageLayout == 2)
                {
                headerHeight = GameScreen.headerImage.getHeight() + GameScreen.rowHeight + iconGap;
                }
            }

        // With the HUD shown, a gradient band of titleHeight sits on top and the solid bar fills
        // the rest of the header; otherwise the whole header is the solid bar.
        if (GameScreen.showHud)
            {
            drawGradientRect(g,0,0,screenWidth,titleHeight,headerColor,barColor);
            g.setColor(barColor);
            g.drawLine(0,0,screenWidth,0);
            g.fillRect(0,titleHeight,screenWidth,headerHeight - titleHeight);
            }
        else
            {
            g.setColor(barColor);
            g.fillRect(0,0,screenWidth,headerHeight);
            }

        g.setColor(headerTextColor);
        g.setFont(boldFont);

        // The headerTitle and image are placed side by side only if both fit with 5 px to spare. Otherwise
        // this falls through to the shortened headerTitle.
        if (GameScreen.headerImageShown && (GameScreen.headerImageLayout == 1) && ((boldFont.stringWidth(view.headerTitle) + GameScreen.headerImage.getWidth()) < (screenWidth - 5)))
            {
            // The title is centred in the space left of the image, for example x = (240 - 40) / 2
            // = 100.
            g.drawString(view.headerTitle, (screenWidth - GameScreen.headerImage.getWidth()) / 2, 0 + textBaseline, Graphics.HCENTER | textAnchor);
            g.drawImage(GameScreen.headerImage, screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
            }
        else if (GameScreen.headerImageShown && (GameScreen.headerImageLayout == 2))
            {
            // The image is centred at the top and the title goes one image height plus the gap
            // below.
            g.drawImage(GameScreen.headerImage, screenWidth/2, iconGap, Graphics.HCENTER | Graphics.TOP);
            g.drawString(view.headerTitle, screenWidth/2, 0 + textBaseline + GameScreen.headerImage.getHeight() + iconGap, Graphics.HCENTER | textAnchor);
            }
        else if (GameScreen.headerImageShown && (GameScreen.headerImageLayout == 4) && ((boldFont.stringWidth(view.headerTitle) + GameScreen.headerImage.getWidth()) < (screenWidth - 5)))
            {
            // The title is centred in the space right of the image, for example x = (240 + 40) / 2
            // = 140, and the image is centred vertically in the header.
            g.drawString(view.headerTitle, (screenWidth + GameScreen.headerImage.getWidth()) / 2, 0 + textBaseline, Graphics.HCENTER | textAnchor);
            g.drawImage(GameScreen.headerImage, 0, headerHeight/2, Graphics.LEFT | Graphics.VCENTER);
            }
        else
            {
            // Without a usable image layout the title is cut to the screen width and ends with
            // "..".
            g.drawString(truncateText(view.headerTitle, "..", boldFont, screenWidth), screenWidth/2, 0 + textBaseline, Graphics.HCENTER | textAnchor);
            }
        return headerHeight;
        }

    /**
     * Draws a title row whose bottom edge is at offset and returns the row height. Example: offset
     * 60 with 18 px rows draws from y 42.
     */
    public static int drawTitleBar(Graphics g, BaseView view, int offset)
        {
        g.setFont(bodyFont);
        int y = offset - GameScreen.rowHeight;
        g.setColor(titleBarColor);
        g.fillRect(0, y, screenWidth, GameScreen.rowHeight);
        drawGradientRect(g, 0, y, screenWidth, titleHeight, titleTextColor, titleBarColor);
        g.setColor(titleBarTextColor);
        g.drawString(view.label, screenWidth/2, y + textBaseline, textAnchor | Graphics.HCENTER);
        return GameScreen.rowHeight;
        }

    /**
     * Ignores the view and delegates to drawFooter, so subclasses only need to override
     * drawFooter.
     */
    public final int drawFooterWithArgs(Graphics g, BaseView view,
            String leftLabel, String rightLabel)
        {
        return drawFooter(g, leftLabel, rightLabel);
        }

    /**
     * Draws the soft-key labels in a bottom bar and returns the height used, one row plus the
     * separator line, or 0 when the footer is hidden.
     */
    public int drawFooter(Graphics g,
            String leftLabel, String rightLabel)
        {
        if (hideFooter) return 0;

        g.setColor(footerColor);
        g.setFont(boldFont);
        g.fillRect(0, screenHeight-GameScreen.rowHeight, screenWidth, GameScreen.rowHeight);

        drawGradientRect(g, 0, screenHeight - titleHeight, screenWidth, titleHeight, footerColor, footerShadowColor);

        g.setColor(footerTextColor);

        // Labels are shortened here so the left and right texts do not overlap.
        String[] labels = splitFooterText(leftLabel, rightLabel, g.getFont());
        
        // Labels sit 4 px in from each edge, left-aligned and right-aligned.
        g.drawString(labels[0], 0 + 4, screenHeight - GameScreen.rowHeight + textBaseline, Graphics.LEFT | textAnchor);
        g.drawString(labels[1], screenWidth - 4, screenHeight - GameScreen.rowHeight + textBaseline, Graphics.RIGHT | textAnchor);

        // draw line above
        g.setColor(footerLineColor);
        g.drawLine(0, screenHeight-GameScreen.rowHeight-1, screenWidth, screenHeight-GameScreen.rowHeight-1);
        return GameScreen.rowHeight + 1;
        }
        
    /**
     * Returns the left and right labels shortened to fit. Each may take half of the width left
     * after the two paddings; for example, 240 px with 12 px paddings gives 108 px.
     */
    private static String[] splitFooterText(String left, String right, Font f)
        {
        int leftWidth = f.stringWidth(left);
        int rightWidth = f.stringWidth(right);

        int maxSpace = (screenWidth - horizontalPadding - verticalPadding) / 2;
        // shorten both
        if ((leftWidth > maxSpace) && (rightWidth > maxSpace))
            {
            String[] result = new String[2];
            result[0] = truncateText(left, "\u2026", f, maxSpace);
            result[1] = truncateText(right, "\u2026", f, maxSpace);
            return result;
            }
        // shorten just one
        else if ((leftWidth + rightWidth) > screenWidth)
            {
            int other = Math.min(leftWidth, rightWidth);
            String[] result = new String[2];
            int truncateSpace = screenWidth-other;
            if (leftWidth > maxSpace)
                {
                result[0] = truncateText(left, "\u2026", f, truncateSpace - horizontalPadding);
                result[1] = right;
                }
            else
                {
                result[0] = left;
                result[1] = truncateText(right, "\u2026", f, truncateSpace - verticalPadding);
                }
            return result;
            }
        // full length
        else
            {
            String[] result = new String[2];
            result[0] = left;
            result[1] = right;
            return result;
            }
        }

    /**
     * Without animation the frame is a flat fill with a one-pixel border; with animation
     * ShapeRenderer draws a rounded shape using the screen's corner radius.
     */
    public void drawButtonFrame(Graphics g, int x, int y, int width, int height)
        {
        if (!GameScreen.animate)
            {
            g.setColor(fillColor);
            g.fillRect(x, y, width, height);
            g.setColor(borderColor);
            g.drawRect(x, y, width, height-1);
            return;
            }
        ShapeRenderer.drawShape(g, x, y, width, height, GameScreen.cornerRadius, 16, fillColor, fillColor, borderColor, borderThickness, 0, 100, allBitsColor, defaultGradientType);
        }

    /**
     * Animated buttons with flags 0 are rounded gradient panels. Otherwise the top half is a
     * gradient and the bottom half solid, drawn one pixel wider and one row taller so odd sizes
     * leave no gap: height 21 gives 10 gradient rows and 11 solid ones.
     */
    public void drawFilledButton(Graphics g, int flags, int x, int y, int width, int height)
        {
        if ((flags == 0) && GameScreen.animate)
            {
            drawPanelFull(g, x, y, width, height, GameScreen.cornerRadius, 16, gradientStartColor, gradientEndColor, borderColor, borderThickness, 0, 100, 0xff000000, defaultGradientType);
            return;
            }
        drawGradientRect(g, x,y, width+1, height/2, gradientStartColor, gradientEndColor);
        g.setColor(gradientEndColor);
        g.fillRect(x,y+ height/2,width+1,height/2+1);
        }

    /**
     * Same shape as drawFilledButton; the flat form uses the divider colours.
     */
    public static void drawActiveButton(Graphics g, int flags, int x, int y, int width, int height)
        {
        if ((flags == 0) && GameScreen.animate)
            {
            drawPanelFull(g, x, y, width, height, GameScreen.cornerRadius, 16, gradientStartColor, gradientEndColor, borderColor, borderThickness, 0, 100, 0xff000000, defaultGradientType);
            return;
            }
        drawGradientRect(g, x,y, width+1, height/2, dividerBgColor, dividerAccentColor);
        g.setColor(dividerAccentColor);
        g.fillRect(x,y+ height/2,width+1,height/2+1);
        }

    /**
     * Gradient with zero margins over the full height, delegated to ShapeRenderer.
     */
    public static void drawGradientRect(Graphics g, int x, int y, int width, int height, int startColor, int endColor)
        {
        ShapeRenderer.drawGradient(g, x, y, width, height, startColor, endColor, 0, 0, 0, 0, height);
        }

    /**
     * Pressed state shifts the palette offset by 4. Example: palette 0 pressed fills with
     * colorPalette[0][5] and borders with colorPalette[0][6].
     */
    public void drawStatePanel(Graphics g, int x, int y, int width, int height, boolean pressed, int palette, int round)
        {
        int offset = 0;
        if (pressed)
            {
            offset = 4;
            }
        g.setColor(colorPalette[palette][offset + 1]);
        ShapeRenderer.drawShape(g, x, y, width, height, round, 48, colorPalette[palette][offset + 1], colorPalette[palette][offset + 1], colorPalette[palette][offset + 2], 2, 0, 100, allBitsColor, defaultGradientType);
        }

    /**
     * Flat version of drawStatePanel using the named palette indices, with a one-pixel border.
     */
    public void drawStateBox(Graphics g, int x, int y, int width, int height, boolean pressed, int palette)
        {
        if (pressed)
            {
            g.setColor(colorPalette[palette][pressedStateIndex]);
            }
        else
            {
            g.setColor(colorPalette[palette][normalStateIndex]);
            }
        g.fillRect(x, y, width, height);
        if (pressed)
            {
            g.setColor(colorPalette[palette][pressedBorderIndex]);
            }
        else
            {
            g.setColor(colorPalette[palette][normalBorderIndex]);
            }
        g.drawRect(x, y, width, height);
        }

    /**
     * Final entry point that delegates to the overridable drawButtonBackground.
     */
    public final void drawButtonBar(Graphics g, int x, int y, int width, int height)
        {
        drawButtonBackground(g, x, y, width, height);
        }

    /**
     * Fills the button, then adds a gradient over the top third of a row and another over the
     * bottom sixth, for example 6 px and 3 px with 18 px rows.
     */
    public void drawButtonBackground(Graphics g, int x, int y, int width, int height)
        {
        g.setColor(buttonBgColor);
        g.fillRect(x, y, width, height);
        drawGradientRect(g, x, y, width, GameScreen.rowHeight / 3, scrollBarColor, buttonBgColor);
        drawGradientRect(g, x, y + (height - GameScreen.rowHeight / 6), width, GameScreen.rowHeight / 6, buttonBgColor, scrollBarColor);
        }

    /**
     * Same layering as drawButtonBackground with selectionColor as the base.
     */
    public void drawSelectedButtonBackground(Graphics g, int x, int y, int width, int height)
        {
        g.setColor(selectionColor);
        g.fillRect(x, y, width, height);
        drawGradientRect(g, x, y, width, GameScreen.rowHeight / 3, scrollBarColor, buttonBgColor);
        drawGradientRect(g, x, y + (height - GameScreen.rowHeight / 6), width, GameScreen.rowHeight / 6, buttonBgColor, scrollBarColor);
        }

    /**
     * Final entry point that passes the area and selection state to the overridable
     * drawItemContent.
     */
    public final void drawFrame(Graphics g, int x, int y, int width, int height, boolean selected, int index)
        {
        drawItemContent(g, x, y, width, height, selected);
        }

    /**
     * Empty by default; subclasses draw item contents here.
     */
    public void drawItemContent(Graphics g, int x, int y, int width, int height, boolean selected)
        {
        }

    public void drawFocusBox(Graphics g, int x, int y, int width, int height)
        {
        g.setColor(focusColor);
        // With bit 2 set in the view's contentTop, focus is drawn as a rounded alpha box with no
        // outline.
        if ((GameScreen.currentScreen.contentTop & 2) == 2)
            {
            // allBitsColor as the outline is a negative int, so drawBox draws no outline for it.
            drawBox(g, x, y, width, height, focusColor, allBitsColor, true, true);
            return;
            }
        g.fillRect(x, y, width, height);
        g.setColor(blackColor);
        g.drawRect(x, y, width, height);
        }

    /**
     * Fills a full-width band of the given height in the background colour.
     */
    public void fillBackground(Graphics g, int y, int height)
        {
        g.setColor(backgroundColor);
        g.fillRect(0, y, screenWidth, height);
        }

    /**
     * Returns a number from 0 to n - 1: the remainder modulo n * 12 is divided by 12. Example: n
     * 999 gives a remainder of 0 to 11987 and a result of 0 to 998.
     */
    public static int randomInt(int n)
        {
        return Math.abs(m_rand.nextInt())%(n*12)/12;
        }
        
    /**
     * Checked draws shape 1, a ticked box; unchecked draws shape 4, an empty box.
     */
    public void drawSymbol(Graphics g, boolean checked, int color, int x, int y, int size)
        {
        if (checked)
            {
            drawLineIcon(g, color, x, y, size, 1);
            }
        else
            {
            drawLineIcon(g, color, x, y, size, 4);
            }
        }

    // Draws one of the line icons; the size picks one of four scales
    public static void drawLineIcon(Graphics g, int color, int x, int y, int size, int shape)
        {
        // Scale from size: 42 or more gives 3, 29 to 41 gives 2, 15 to 28 gives 1, below 15 gives
        // 0; each scale has its own hand-made segment table.
        int scale = 3;

        g.setColor(color);
        if (size < 42) { scale = 2; }
        if (size < 29) { scale = 1; }
        if (size < 15) { scale = 0; }

        // Only shapes 0, 1, 2 and 4 are defined. Any other value draws whatever iconSegments
        // holds from the previous call.
        if (shape == 0)
            {
            switch (scale)
                {
                case 0:
                    {
                    iconSegments = new int[][]
                        {
                            {0,0,0,6},
                            {1,0,7,0},
                            {8,0,8,6},
                            {2,2,6,2},
                            {2,4,6,4},
                            {2,6,6,6},
                        };
                    break;
                    }
                case 1:
                    {
                    iconSegments = new int[][]
                        {
                            {0,0,0,10},
                            {1,0,11,0},
                            {12,0,12,10},
                            {3,3,9,3},
                            {3,6,9,6},
                            {3,9,9,9},
                        };
                    break;
                    }
                case 2:
                    {
                    iconSegments = new int[][]
                        {
                            {0,0,0,20},
                            {1,0,1,20},
                            {2,0,22,0},
                            {2,1,22,1},
                            {24,0,24,20},
                            {23,0,23,20},
                            {6,6,18,6},
                            {6,5,18,5},
                            {6,12,18,12},
                            {6,11,18,11},
                            {6,18,18,18},
                            {6,17,18,17},
                        };
                    break;
                    }
                default:
                    {
                    iconSegments = new int[][]
                        {
                            {0,0,0,30},
                            {1,0,1,30},
                            {2,0,2,30},
                            {3,0,33,0},
                            {3,1,33,1},
                            {3,2,33,2},
                            {36,0,36,30},
                            {35,0,35,30},
                            {34,0,34,30},
                            {9,9,27,9},
                            {9,8,27,8},
                            {9,7,27,7},
                            {9,18,27,18},
                            {9,17,27,17},
                            {9,16,27,16},
                            {9,27,27,27},
                            {9,26,27,26},
                            {9,25,27,25},
                        };
                    break;
                    }
                }
            }
        else if (shape == 1)
            {
            switch (scale)
                {
                case 0:
                    {
                    iconSegments = new int[][]
                        {
                            {0,1,0,8},
                            {0,8,8,8},
                            {8,8,8,4},
                            {4,1,0,1},
                            {2,4,2,6},
                            {3,5,3,7},
                            {4,4,4,6},
                            {5,3,5,5},
                            {6,2,6,4},
                            {7,1,7,3},
                            {8,0,8,2},
                            {9,0,9,1},
                        };
                    break;
                    }
                case 1:
                    {
                    iconSegments = new int[][]
                        {
                            {0,1,0,10},
                            {0,10,10,10},
                            {10,10,10,4},
                            {5,1,0,1},
                            {2,5,2,7},
                            {3,6,3,8},
                            {4,5,4,7},
                            {5,4,5,6},
                            {6,3,6,5},
                            {7,2,7,4},
                            {8,1,8,3},
                            {9,0,9,2},
                            {10,0,10,1},
                            {11,0,11,0},
                        };
                    break;
                    }
                case 2:
                    {
                    iconSegments = new int[][]
                        {
                            {0,2,0,20},
                            {1,2,1,20},
                            {0,20,20,20},
                            {0,19,20,19},
                            {20,20,20,8},
                            {19,20,19,9},
                            {14,2,0,2},
                            {13,3,0,3},
                            {3,9,3,14},
                            {4,10,4,15},
                            {5,11,5,16},
                            {6,12,6,17},
                            {7,13,7,18},
                            {8,12,8,17},
                            {9,11,9,16},
                            {10,10,10,15},
                            {11,9,11,14},
                            {12,8,12,13},
                            {13,7,13,12},
                            {14,6,14,11},
                            {15,5,15,10},
                            {16,4,16,9},
                            {17,3,17,8},
                            {18,2,18,7},
                            {19,1,19,6},
                            {20,0,20,5},
                            {21,0,21,4},
                            {22,0,22,3},
                            {23,0,23,2},
                            {24,0,24,1},
                        };
                    break;
                    }
                default:
                    {
                    iconSegments = new int[][]
                        {
                            {0,3,0,30},
                            {1,3,1,30},
                            {2,3,2,30},
                            {0,30,30,30},
                            {0,29,30,29},
                            {0,28,30,28},
                            {30,30,30,12},
                            {29,30,29,13},
                            {28,30,28,14},
                            {21,3,0,3},
                            {20,4,0,4},
                            {19,5,0,5},
                            {5,13,5,21},
                            {6,14,6,22},
                            {7,15,7,23},
                            {8,16,8,24},
                            {9,17,9,25},
                            {10,18,10,26},
                            {11,18,11,26},
                            {12,17,12,25},
                            {13,16,13,24},
                            {14,15,14,23},
                            {15,14,15,22},
                            {16,13,16,21},
                            {17,12,17,20},
                            {18,11,18,19},
                            {19,10,19,18},
                            {20,9,20,17},
                            {21,8,21,16},
                            {22,7,22,15},
                            {23,6,23,14},
                            {24,5,24,13},
                            {25,4,25,12},
                            {26,3,26,11},
                            {27,2,27,10},
                            {28,1,28,9},
                            {29,0,29,8},
                            {30,0,30,7},
                            {31,0,31,6},
                            {32,0,32,5},
                            {33,0,33,4},
                            {34,0,34,3},
                            {35,0,35,2},
                            {36,0,36,1},
                        };
                    break;
                    }
                }
            }
        else if (shape == 2)
            {
            switch (scale)
                {
                case 0:
                    {
                    iconSegments = new int[][]
                        {
                            {0,1,0,6},
                            {0,6,10,6},
                            {10,6,10,1},
                            {10,1,0,1},
                            {6,0,8,0},
                            {3,3,3,4},
                            {4,3,4,4},
                            {5,3,5,4},
                        };
                    break;
                    }
                case 1:
                    {
                    iconSegments = new int[][]
                        {
                            {0,2,0,9},
                            {0,9,13,9},
                            {13,9,13,2},
                            {13,2,0,2},
                            {8,1,10,1},
                            {8,0,10,0},
                            {4,4,4,7},
                            {5,4,5,7},
                            {3,5,6,5},
                            {3,6,6,6},
                        };
                    break;
                    }
                case 2:
                    {
                    iconSegments = new int[][]
                        {
                            {0,4,0,18},
                            {1,4,1,18},
                            {0,18,26,18},
                            {0,17,26,17},
                            {26,18,26,4},
                            {25,18,25,4},
                            {26,4,0,4},
                            {26,3,0,3},
                            {16,2,20,2},
                            {16,1,20,1},
                            {16,0,20,0},
                            {8,8,10,8},
                            {7,9,11,9},
                            {6,10,12,10},
                            {6,11,12,11},
                            {6,12,12,12},
                            {7,13,11,13},
                            {8,14,10,14},
                        };
                    break;
                    }
                default:
                    {
                    iconSegments = new int[][]
                        {
                            {0,6,0,27},
                            {1,6,1,27},
                            {2,6,2,27},
                            {0,27,39,27},
                            {0,26,39,26},
                            {0,26,39,26},
                            {39,27,39,6},
                            {38,27,38,6},
                            {37,27,37,6},
                            {39,5,0,5},
                            {39,6,0,6},
                            {39,7,0,7},
                            {24,0,30,0},
                            {24,1,30,1},
                            {24,2,30,2},
                            {24,3,30,3},
                            {24,4,30,4},
                            {11,11,16,11},
                            {10,12,17,12},
                            {9,13,18,13},
                            {8,14,19,14},
                            {8,15,19,15},
                            {8,16,19,16},
                            {8,17,19,17},
                            {8,18,19,18},
                            {8,19,19,19},
                            {9,20,18,20},
                            {10,21,17,21},
                            {11,22,16,22},
                        };
                    break;
                    }
                }
            }
        else if (shape == 4)
            {
            switch (scale)
                {
                case 0:
                    {
                    iconSegments = new int[][]
                        {
                            {0,1,0,8},
                            {0,8,8,8},
                            {8,8,8,1},
                            {8,1,0,1},
                        };
                    break;
                    }
                case 1:
                    {
                    iconSegments = new int[][]
                        {
                            {0,1,0,10},
                            {0,10,10,10},
                            {10,10,10,1},
                            {10,1,0,1},
                        };
                    break;
                    }
                case 2:
                    {
                    iconSegments = new int[][]
                        {
                            {0,2,0,20},
                            {1,2,1,20},
                            {0,20,20,20},
                            {0,19,20,19},
                            {20,20,20,2},
                            {19,20,19,2},
                            {20,2,0,2},
                            {20,3,0,3},
                        };
                    break;
                    }
                default:
                    {
                    iconSegments = new int[][]
                        {
                            {0,3,0,30},
                            {1,3,1,30},
                            {2,3,2,30},
                            {0,30,30,30},
                            {0,29,30,29},
                            {0,28,30,28},
                            {30,30,30,3},
                            {29,30,29,3},
                            {28,30,28,3},
                            {30,3,0,3},
                            {30,4,0,4},
                            {30,4,0,4},
                        };
                    break;
                    }
                }
            }

        // Get the coordinates roughly right!
        switch (scale)
            {
            case 0:
                {
                // Example: size 20 is scale 1, so the origin moves 6 px left and y becomes y - 4 +
                // 10.
                x-=4;
                y = y-3 + (size/2);
                break;
                }
            case 1:
                {
                x-=6;
                y = y-4 + (size/2);
                break;
                }
            case 2:
                {
                x-=10;
                y = y-10 + (size / 2);
                break;
                }
            default:
                {
                x-=16;
                y = y-14 + (size/2);
                break;
                }
            }

        // Each table row is drawn as one line from (x1, y1) to (x2, y2), offset by the shifted
        // origin.
        for (int i=0;i<iconSegments.length;i++)
            {
            g.drawLine(x + iconSegments[i][0],
                       y + iconSegments[i][1],
                       x + iconSegments[i][2],
                       y + iconSegments[i][3]);
            }
        }


    /**
     * Draws the scrollbar thumb colour in a strip at the right screen edge.
     */
    public void drawVerticalBar(Graphics g, int barY, int barHeight)
        {
        g.setColor(scrollbarThumbColor);
        g.fillRect(screenWidth - scrollbarWidth, barY, scrollbarWidth, barHeight);
        }

    /**
     * Draws the scrollbar track colour in the same right-edge strip as drawVerticalBar.
     */
    public static void drawScrollbarRight(Graphics g, int barY, int barHeight)
        {
        g.setColor(scrollbarTrackColor);
        g.fillRect(screenWidth - scrollbarWidth, barY, scrollbarWidth, barHeight);
        }

    // Replaces every match of the pattern, or of its upper-case form
    public static String replaceAll(String source, String pattern, String replacement)
        {
        // The search starts after each inserted replacement, so a replacement that contains the
        // pattern is not replaced again. Example: "a-b-c" with "-" and "+" gives "a+b+c".
        int start = 0;
        int index;
        while (start < source.length())
            {
            if ((index = source.indexOf(pattern, start)) == -1)
                {
                index = source.indexOf(pattern.toUpperCase(), start);
                }
            if (index == -1)
                {
                break;
                }
            source = source.substring(0, index) + replacement + source.substring(index + pattern.length());
            start = index + replacement.length();
            }

        return source;
        }
        
    /**
     * Returns false for a null painter. Otherwise it needs extended glyphs when a TiledImage font
     * is given and basic glyphs when not; the same check repeats for each character, and empty
     * text returns true.
     */
    public static boolean fitsFont(FontPainter handler, String text, int colour, int textHeight, TiledImage font)
        {
        if (handler == null) return false;
        char[] letters = text.toCharArray();
        for(int i=0;i<letters.length;i++)
            {
            if (font != null)
                {
                if (!handler.hasExtendedGlyphs()) return false;
                }
            else
                {
                if (!handler.hasBasicGlyphs()) return false;
                }
            }
        return true;
        }    

    /**
     * Draws through the handler directly only if it is named "SVGFont" and fitsFont accepts it.
     * Otherwise y is moved so BOTTOM and VCENTER anchors refer to the text row, and the string is
     * drawn with textAnchor and one horizontal flag. painter must be non-null on that path too.
     */
    public static void drawTextLine(Graphics g, FontPainter painter, String text, int x, int y, int anchor, int colour, int textHeight, TiledImage font)
        {
        if (painter != null)
            {
            if (painter.getName().equals("SVGFont") && fitsFont(painter, text, colour, textHeight, font))
                {
                g.setColor(colour);
                painter.drawString(g, text, x, y, anchor);
                return;
                }
            }

        g.setColor(colour);

        // Moves y so the anchor refers to the text row. Example: with 20 px rows and a baseline
        // offset of 5, BOTTOM moves up 15 and VCENTER moves up 7.
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) y -= (GameScreen.rowHeight - textBaseline);
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) y -= ((GameScreen.rowHeight - textBaseline)/2);

        // Drawn with textAnchor and a single horizontal flag, LEFT first, then RIGHT, else
        // HCENTER.
        painter.drawString(g, text, x, y + textBaseline, textAnchor | ((anchor & Graphics.LEFT) == Graphics.LEFT ? Graphics.LEFT : (((anchor & Graphics.RIGHT) == Graphics.RIGHT ? Graphics.RIGHT : Graphics.HCENTER))));
        }
    }
