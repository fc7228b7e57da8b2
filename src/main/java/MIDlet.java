/*
 * Acts as the application's central object: it builds every screen, widget and image in
 * loadInBackground, keeps user, location and message state in static fields that the screens read,
 * and draws the shared header, footer and panel chrome for them. Position reaches
 * latdegPos/lngdegPos and lastLocationTime from LocationFetcher callbacks into updateGpsPosition
 * and from server replies into updateLocation and onLoginResult. Cell data read by readCellInfo is
 * sent on through sendCellUpdate. The locationWatcher thread, started by onStart, polls these
 * timestamps and repaints when a status flag flips. The profile, friends, inbox and map state are
 * written as four records by saveUserData and read back in the same order by loadState; most other
 * methods use objects that loadInBackground creates, so they must not run before it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public class MIDlet extends GameMidlet
{

  public int categoryCount = 0;
  /**
   * handleKey clears this before a reply or forward is composed from a screen of type 11.
   */
  public String recipientName = "";
  public String messageSubject = "";

  public static TextItem inputField;
  public static TextItem pinField;
  public static TextItem geoNameField;
  public static TextItem emailField;
  public static TextItem countryCodeField;

  public static TextItem3 signupButton;
  public static TextItem3 loginButton;
  public static TextItem3 forgotPinButton;

  public static TextInputPanel textPanel;
  public static TextInputPanel geoNameIntro;
  public static TextInputPanel emailIntro;

  public static TiledImage baseTiles;
  public static Image greenPinIcon;
  public static Image selectedGreenIcon;
  public static Image starPinImg;
  public static Image selectedStarPinImg;
  public static Image searchImg;
  public static Image iconImg;

  public static Image[] categoryIcons = new Image[10];
  public static Image bluePinImg;

  public static RowList rowList;
  public static ImageTextItem recipientField;
  /**
   * loc and gps are the two header status boxes; loadInBackground places them side by side on the
   * same row, gps starting pinSpacing pixels right of loc's right edge.
   */
  public static HitBox loc; //location bar
  public static HitBox gps;

  public static Image topLogoImg;
  public static Image houseBackgroundImg;
  public static Image antennaImg;
  public static Image parabolImg;
  public static Image starIcon;
  public static Image antennaLightImg;
  public static Image parabolLightImg;
  public static Image blankTileIcon;

  public static Image unreadPublicIcon;
  public static Image readPublicIcon;
  public static Image readPrivateMessageImg;
  public static Image unreadPrivateMessageImg;
  public static Image redPinImg;

  public static TiledImage footerLeftCorner;
  public static TiledImage footerRightCorner;
  public static TiledImage headerLeftCorner;
  public static TiledImage headerRightCorner;
  public static MapView mapView;
  public static ToggleItem rememberPinToggle;

  /**
   * Set by locationWatcher; while it is false both header painters draw parabolLightImg on top of
   * parabolImg at the same position.
   */
  public static boolean gpsStatus = false;
  /**
   * True while the last cell update is newer than cellInfoTimeout; while false the headers draw
   * antennaLightImg on top of antennaImg.
   */
  public static boolean cellStatus = false;
  /**
   * Stamped by updateGpsPosition and updateLocation; locationWatcher compares its age with
   * maxPosAge.
   */
  public static long lastLocationTime = 0L;
  public static long lastCellUpdateTime = 0L;
  public static Image wikipediaIcon;

  private static WelcomeScreen welcomeScreen;

  public static LoginForm loginScreen;
  public static GeoDownloadPanel networkClient;
  public static MessageListScreen friendsScreen;
  public static AddFriendsPanel addFriendsPanel;
  public static HomePanel homePanel;
  public static ComposePanel composePanel;
  public static MessageScreen messageScreen;
  public static LocationFetcher gpsLocaliser;
  public static CategorySelectPanel categoryPanel;
  public static LocationPanel locationPanel;
  public static LocationScreen locationScreen;
  public static ContactScreen contactScreen;
  public static NewUserPanel signupScreen;

  public static String nickName = "";
  public static String userPin = "";
  public static String userPhone = "";
  /**
   * Built in loadInBackground from G, the current time and randomInt(100), then replaced by the
   * stored value when loadState finds a record, so a saved key carries over from one run to the
   * next.
   */
  public static String historyKey = "";
  /**
   * Turned on by updateLocation; handleKey command 14 will not open the category panel while it is
   * false.
   */
  public static boolean GPSCapable = false;
  public static boolean noLocationFlag = false;
  public static String latdegPos = "";
  public static String lngdegPos = "";
  public static String latdegStarPos = "";
  public static String lngdegStarPos = "";
  /**
   * When false, saveUserData stores an empty PIN and loadState blanks userPin after reading.
   */
  public static boolean saveUserStatus = true;
  public static int messageCategory = 0;
  public static int messageType = 0;

  public String[][] categoryRows;
  public String[][] categoryRowsShort;

  public static GeoCollection friendList;
  /**
   * The header counts unread type-1 elements of messageList for the inbox title; handleKey command
   * 10 deletes from either messageList or pendingList.
   */
  public static GeoCollection messageList = new GeoCollection(); //inbox
  public static GeoCollection sentList = new GeoCollection();
  public static GeoCollection pendingList = new GeoCollection();

  public static int nextMessageId = 0;
  /**
   * Shared grey that the constructor assigns to several theme colours and palette entries.
   */
  public static int brandGray = 6119521;
  // Theme colours set in the constructor and in applyLightColors; only textColor and
  // crosshairColor are read (by MapView).
  public static int dstBoxRight, boxLeftColor, highlightColor, frameColor, srcWindowRight, buttonTextColor, titleColor;
  public static int warningColor, menuTextColor, menuBackColor, menuSelectColor, panelFillB, lblHighlightColor;
  public static int textColor, crosshairColor;
  public static boolean tileOutsideView = false;
  public static String statusText = "";
  /**
   * Filled by readCellInfo; a field whose property is missing holds the text NOT AVAILABLE, and
   * sendCellUpdate sends nothing when cellId holds it.
   */
  public String cellId = "";
  public String mcc = "";
  public String mnc = "";
  public String lac = "";
  /**
   * True only when cell id and both network codes were found; a missing area code leaves it alone.
   */
  public boolean cellAvailable = false;
  public static String recipientPhone = "";
  public static String recipientId = "";
  public static String lastLat = "";
  public static String lastLon = "";
  public static boolean miniScreen = false;

  private static DebugLogger logger;
  public static Hashtable htIcons;
  public static boolean optionsChanged = false;
  public static boolean updateAvailable = false;

  /**
   * Counts updateGpsPosition calls with a nonzero coordinate; shown by handleKey command 46.
   */
  private int gpsUpdateCount = 0;

  /**
   * Four screen-wide rows built by initShadowRows and drawn on consecutive lines under the normal
   * header's title bar.
   */
  public int [] shadowRowA;
  public int [] shadowRowB;
  public int [] shadowRowC;
  public int [] shadowRowD;

  public static boolean first = true;

  /**
   * Watcher timing in milliseconds: a fix older than maxPosAge counts as stale, a cell update
   * counts as current for cellInfoTimeout, and the thread sleeps locationUpdateInterval between
   * passes.
   */
  private long maxPosAge = 30000L;
  private long cellInfoTimeout = 60000L;
  private long locationUpdateInterval = 30000L;

  // Periodically re-evaluates the GPS and cell status flags.
  public Thread locationWatcher = new Thread()
  {
    // Loops with no exit; each pass sets gpsStatus from the fix age, recomputes cellStatus,
    // repaints only when a flag changed, then sleeps 30000 ms. Example: with lastLocationTime 40 s
    // ago and maxPosAge 30 s the first branch runs; with it 10 s ago gpsStatus becomes false.
    public final void run()
    {
      while (true)
      {
        boolean gpsStatusBackup = gpsStatus;
        // Holds when the last fix is at least maxPosAge old: a new fix is requested and gpsStatus
        // is set if gpsLatText holds something other than empty or 0. Otherwise gpsStatus is
        // cleared.
        if (System.currentTimeMillis() - getLocationTimeout(MIDlet.this) >= lastLocationTime)
        {
          if (gpsLocaliser != null) {
            gpsLocaliser.localiseStart();
          }
          if (!gpsLatText.equals("") && !gpsLatText.equals("0")) {
            gpsStatus = true;
          }
        }
        else
        {
          gpsStatus = false;
        }

        if (gpsStatus != gpsStatusBackup) {
          requestRender();
        }

        // cellStatus means the last cell update is younger than cellInfoTimeout; the block runs
        // only when that value changes, so cell info is reread and resent at most once per change.
        if (cellStatus != (System.currentTimeMillis() - getCellTimeout(MIDlet.this) < lastCellUpdateTime)) {
          cellStatus = System.currentTimeMillis() - getCellTimeout(MIDlet.this) < lastCellUpdateTime;

          // Cell info is reread here only on phones without the Location API. With a
          // LocationFetcher, it is read once in loadInBackground or through refreshCellInfo.
          if (gpsLocaliser == null) {
            readCellInfoFor(MIDlet.this);
          }

          if (cellAvailable) {
            sendCellUpdate();
          }

          requestRender();
        }
        // An interrupt or other exception while sleeping is printed and the next pass starts at
        // once.
        try
        {
          Thread.sleep(getSleepInterval(MIDlet.this));
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  };

  public static int pinMargin = 5;
  public static int[] knownErrorCodes = new int[] //codes returned depending on the location method
  {
    102, 106, 107, 201, 202, 203, 204, 205, 206, 207, 208, 209, 301, 302, 303, 304, 403, 404
  };
  /**
   * Set by onExitRequested and cleared by releaseBusyFlag; onExitRequested keeps waiting while it
   * is true.
   */
  private static boolean busyFlag = false;
  public static String lastMessage = "";
  public static int languageIndex = 0;

  public static LocalizedStrings messages;

  /**
   * True after readCellInfo reads the same cell id as on its previous run, when that previous id
   * was not the initial empty value.
   */
  public static boolean cellStable = false;
  /**
   * Raw text of the last LocationFetcher position, zeros included.
   */
  public static String gpsLatText = "";
  public static String gpsLonText = "";

  private int pinX;
  private int pinSpacing;
  private int pinY;
  /**
   * Extra right margin for the header icons; both header painters set it to 0 for good when
   * platformName lacks their marker string.
   */
  private static int sonyOffset = 5;
  /**
   * Screen-wide translucent row, allocated on first use by drawCompactHeader and reused after
   * that.
   */
  private int [] bgRgb;
  public static String langText = "";
  /**
   * Advanced by spinnerStep degrees on each normal-header paint while a download is busy, and
   * reset to 0 on reaching 360.
   */
  private int spinnerAngle;
  private int spinnerStep;
  /**
   * The loc and gps boxes are square, half a row height on each side.
   */
  private int boxHeight;
  private int boxWidth;
  /**
   * Created near the end of loadInBackground; getRequest and postRequest need it.
   */
  public HttpSender httpSender;

  /**
   * Sets the record store name, the appId that onLoginResult compares with the server version, and
   * the theme colours and the 8 by 8 colorPalette; applyLightColors later sets five colours again
   * during loadInBackground.
   */
  public MIDlet()
  {
    String[] codes = {"1234", "4321", "1111"};
    spinnerAngle = 0;
    spinnerStep = 30;
    smallScreen = true;
    recordStoreName = "GEOME";
    appId = "JME_B1.6.1";
    dstBoxRight = allBitsColor;
    boxLeftColor = allBitsColor;
    highlightColor = brandGray;
    frameColor = allBitsColor;
    srcWindowRight = allBitsColor;
    buttonTextColor = brandGray;
    dimColor = 6710886;
    titleColor = brandGray;
    scrollbarTrackColor = allBitsColor;
    scrollbarThumbColor = 16225309;
    warningColor = 16711680;
    menuTextColor = allBitsColor;
    menuBackColor = allBitsColor;
    menuSelectColor = 16225309;
    selectionColor = brandGray;
    colorPalette = new int[][]{{brandGray, opaqueBlack, allBitsColor, allBitsColor, brandGray, opaqueBlack, 16711680, allBitsColor}, {allBitsColor, opaqueBlack, opaqueBlack, allBitsColor, allBitsColor, 16711680, 16711680, allBitsColor},
            {brandGray, 16711680, opaqueBlack, opaqueBlack, opaqueBlack, 16711680, 16711680, opaqueBlack}, {allBitsColor, allBitsColor, allBitsColor, allBitsColor, allBitsColor, opaqueBlack, 16711680, allBitsColor},
            {brandGray, brandGray, brandGray, brandGray, brandGray, brandGray, brandGray, brandGray}, {brandGray, opaqueBlack, brandGray, brandGray, brandGray, 1422307, 1422307, brandGray},
            {16225309, opaqueBlack, brandGray, 16225309, 16225309, opaqueBlack, 1422307, brandGray}, {16711680, brandGray, brandGray, brandGray, brandGray, brandGray, brandGray, brandGray}};
    initInput();
  }

  /**
   * The code argument is ignored; any call ends the wait in onExitRequested.
   */
  public static void releaseBusyFlag(int code)
  {
    busyFlag = false;
  }

  /**
   * Runs at the end of loadInBackground, so its values replace the constructor's for
   * srcWindowRight, dstBoxRight and buttonTextColor and add panelFillB and lblHighlightColor.
   */
  private static void applyLightColors()
  {
    srcWindowRight = 11459811;
    dstBoxRight = 11459811;
    panelFillB = 1422307;
    lblHighlightColor = 11459811;
    buttonTextColor = opaqueBlack;
  }

  /**
   * While isReady is set, shows the welcome screen with GameLoopCanvas.autoAdvance on and a 5000
   * ms timeoutMs; once loadInBackground has cleared isReady, a later call shows gameCanvas
   * instead. The text language is then chosen from the Default-Language application property.
   */
  public void startApp()
    throws MIDletStateChangeException
  {
    if (isReady)
    {
      LocalizedStrings.initDefaults();
      welcomeScreen = new WelcomeScreen(this);
      welcomeScreen.type = 0;
      GameLoopCanvas.autoAdvance = true;
      GameLoopCanvas.timeoutMs = 5000L;
      showScreen(welcomeScreen, false);
    }
    else {
      display.setCurrent(gameCanvas);
    }
    String languageSetting = "";
    try
    {
      languageSetting = getAppProperty("Default-Language");
    }
    catch (Exception e)
    {
      logDebug("No default language found");
    }
    // getAppProperty returns null when the property is not defined, so null becomes empty text and
    // the equals calls below do not throw.
    if (languageSetting == null) {
      languageSetting = "";
    }

    messages = new LocalizedStrings();
    // Any value other than empty or EN sets languageIndex 1 and loads /lang_es.txt; the return
    // skips fillCache because loadLanguage has already set the cache. Example: both ES and FR take
    // this path.
    if (!languageSetting.equals("") && !languageSetting.equals("EN")) {
      languageIndex = 1;
      loadLanguage("/lang_es.txt");
      return;
    }
    LocalizedStrings.fillCache();
  }

  /**
   * True only when both stored coordinates are nonempty and not the text 0; lastLat 0 with any
   * lastLon gives false.
   */
  public static boolean hasLocation()
  {
    if ((lastLat.equals("0")) || (lastLat.equals("")) || (lastLon.equals("0")) || (lastLon.equals("")))
    {
      return false;
    }
    return true;
  }

  /**
   * Makes the pair stored by setLastLocation the current position read by getLatitude and
   * getLongitude.
   */
  public static void copyLocation()
  {
    latdegPos = lastLat;
    lngdegPos = lastLon;
  }

  /**
   * Reads cell id, network codes and area code from platform-dependent system properties, then
   * sets cellStable by comparing the new id with the previous one. A missing property becomes the
   * text NOT AVAILABLE, and cellAvailable ends true only if id, mcc and mnc were all found.
   */
  private void readCellInfo()
  {
    String previousCellId = cellId;
    // Platforms whose name contains the first marker string are read through their own
    // vendor-specific property names.
    if (platformName.indexOf("SONY") > -1)
    {
      try
      {
        if (System.getProperty("com.sonyericsson.net.cellid") != null)
        {
          cellId = System.getProperty("com.sonyericsson.net.cellid");
          cellAvailable = true;
        }
        else
        {
          cellId = "NOT AVAILABLE";
          cellAvailable = false;
        }
        if (System.getProperty("com.sonyericsson.net.mcc") != null)
        {
          mcc = System.getProperty("com.sonyericsson.net.mcc");
        }
        else
        {
          mcc = "NOT AVAILABLE";
          cellAvailable = false;
        }
        if (System.getProperty("com.sonyericsson.net.mnc") != null)
        {
          mnc = System.getProperty("com.sonyericsson.net.mnc");
        }
        else
        {
          mnc = "NOT AVAILABLE";
          cellAvailable = false;
        }
        if (System.getProperty("com.sonyericsson.net.lac") != null) {
          lac = System.getProperty("com.sonyericsson.net.lac");
        } else {
          lac = "NOT AVAILABLE";
        }
      }
      catch (Exception localException1) {}
    }
    else
    {
      // On platforms matching the second marker nothing is read, and the early return also skips
      // the cellStable update, so every cell field keeps its previous value.
      if (platformName.indexOf("NOKIA") > -1) {
        return;
      }
      try
      {
        if (System.getProperty("CellID") != null)
        {
          cellId = System.getProperty("CellID");
          cellAvailable = true;
        }
        else
        {
          cellId = "NOT AVAILABLE";
          cellAvailable = false;
        }
        // Both network codes are cut from the IMSI: the first three characters give mcc and the
        // next three mnc, so 123456789 gives mcc 123 and mnc 456.
        if (System.getProperty("IMSI") != null)
        {
          String imsi = System.getProperty("IMSI");
          mcc = imsi.substring(0, 3);
          mnc = imsi.substring(3, 6);
        }
        else
        {
          mnc = "NOT AVAILABLE";
          mcc = "NOT AVAILABLE";
          cellAvailable = false;
        }
        if (System.getProperty("LacAreaCode") != null) {
          lac = System.getProperty("LacAreaCode");
        } else {
          lac = "NOT AVAILABLE";
        }
      }
      catch (Exception localException2) {}
    }
    // The first read after start leaves cellStable false because previousCellId is still the
    // initial empty literal. Two reads that both give NOT AVAILABLE count as stable.
    if ((previousCellId != "") && (previousCellId.equals(cellId)))
    {
      cellStable = true; return;
    }
    cellStable = false;
  }

  public static boolean isCellStable()
  {
    return cellStable;
  }

  /**
   * Probes for the five Location API classes. Class.forName throws instead of returning null when
   * a class is missing, and both the exception and any Error are caught, so one missing class
   * makes the result false. loadInBackground creates a LocationFetcher only when this is true.
   */
  private static boolean hasLocationApi()
  {
    try
    {
      if (Class.forName("javax.microedition.location.Coordinates") == null) {
        return false;
      }
      if (Class.forName("javax.microedition.location.Location") == null) {
        return false;
      }
      if (Class.forName("javax.microedition.location.LocationListener") == null) {
        return false;
      }
      if (Class.forName("javax.microedition.location.LocationProvider") == null) {
        return false;
      }
      if (Class.forName("javax.microedition.location.QualifiedCoordinates") != null) {
        return true;
      }
      return false;
    }
    catch (Exception localException) {
      return false; } catch (Error localError) {
    }
    return false;
  }

  /**
   * Loads the ten category images and maps server category codes, as decimal strings, onto them;
   * codes 12 and 13 share one image and code 18 maps to wikipediaIcon. Hashtable.put throws
   * NullPointerException for a null value, so wikipediaIcon must already be loaded, as
   * loadInBackground does just before this call.
   */
  public static void loadIcons()
  {
    categoryIcons[0] = loadImage("/ico_Cheap.png");
    categoryIcons[1] = loadImage("/ico_Chilled.png");
    categoryIcons[2] = loadImage("/ico_Cool.png");
    categoryIcons[3] = loadImage("/ico_Culture.png");
    categoryIcons[4] = loadImage("/ico_Energised.png");
    categoryIcons[5] = loadImage("/ico_Hungry_01.png"); //eat
    categoryIcons[6] = loadImage("/ico_Luxurious.png");
    categoryIcons[7] = loadImage("/ico_Romantic.png");
    categoryIcons[8] = loadImage("/ico_Sexy.png");
    categoryIcons[9] = loadImage("/ico_Sleepy.png");

    htIcons = new Hashtable();
    htIcons.put("1", categoryIcons[5]); //eat
    htIcons.put("2", categoryIcons[0]); //cheap
    htIcons.put("3", categoryIcons[1]); //chill
    htIcons.put("5", categoryIcons[7]); //love
    htIcons.put("10", categoryIcons[2]); //cool
    htIcons.put("9", categoryIcons[4]); //energy
    htIcons.put("11", categoryIcons[6]); //lux
    htIcons.put("12", categoryIcons[8]); //sexy
    htIcons.put("13", categoryIcons[8]); //sexy
    htIcons.put("14", categoryIcons[9]); //SLEEP

    htIcons.put("18", wikipediaIcon);
  }

  /**
   * Looks the id up as its decimal string and falls back to wikipediaIcon for codes with no entry:
   * 5 gives categoryIcons[7], 4 gives wikipediaIcon. htIcons must have been built by loadIcons
   * first.
   */
  public static Image getCategoryIcon(int id)
  {
    if (htIcons.containsKey(new StringBuffer().append(id).toString()))
      return (Image)htIcons.get(new StringBuffer().append(id).toString());
    return wikipediaIcon;
  }

  /**
   * Does nothing while logger is null; onExitRequested sets it to null after flushing.
   */
  public static void log(String s)
  {
    if (logger != null)
      logger.log(s);
  }

  /**
   * Every pixel in a row has the same colour, and drawRGB with alpha processing takes the high
   * byte as alpha, so the rows fade from 0x51 down to 0x08. The rows are sized to the screen width
   * at the time of this call.
   */
  private void initShadowRows()
  {
    shadowRowA = new int[GameMidlet.screenWidth];
    shadowRowB = new int[GameMidlet.screenWidth];
    shadowRowC = new int[GameMidlet.screenWidth];
    shadowRowD = new int[GameMidlet.screenWidth];
    for (int i = 0; i < shadowRowA.length; i++)
      shadowRowA[i] = 0x51000000;
    for (int i = 0; i < shadowRowB.length; i++)
      shadowRowB[i] = 0x22000000;
    for (int i = 0; i < shadowRowC.length; i++)
      shadowRowC[i] = 0x11000000;
    for (int i = 0; i < shadowRowD.length; i++)
      shadowRowD[i] = 0x8000000;
  }

  /**
   * Builds everything the app needs once: splash images, layout values, widgets, screens, cell
   * info, location support, images, the saved state and network helpers. The order matters:
   * networkClient must exist before sendCellUpdate, and friendList, messageList and mapView before
   * loadState. isReady is cleared last.
   */
  public final void loadInBackground()
  {
    // Landscape screens get the compact header from drawCompactHeader.
    if (screenWidth > screenHeight) {
      miniScreen = true;
    }
    // Below 240 pixels wide the two splash images are scaled to the screen width, with 0 passed
    // for the height.
    if (GameMidlet.screenWidth < 240) {
      WelcomeScreen.logoImage = TiledImage.scaleImage(loadImage("/splashBeta.png"), GameMidlet.screenWidth, 0, 1);
      WelcomeScreen.bannerImage = TiledImage.scaleImage(loadImage("/cityWhiteBackground.png"), GameMidlet.screenWidth, 0, 1);
    } else {
      WelcomeScreen.logoImage = loadImage("/splashBeta.png");
      WelcomeScreen.bannerImage = loadImage("/cityWhiteBackground.png");
    }
    initShadowRows();
    // Layout example with rowHeight 20: the boxes are 10 by 10 at x 10, and pinSpacing is (30 + 9
    // + 20) / 3 = 19, so the gps box starts at 10 + 10 + 19 = 39. pinY is 30 + 11 + 26 / 3 = 49
    // for the normal header and 2 + 8 = 10 for the compact one.
    boxHeight = GameScreen.rowHeight / 2;
    boxWidth = boxHeight;
    pinX = boxHeight;
    pinSpacing = (GameScreen.rowHeight * 3 / 2 + 9 + GameScreen.rowHeight) / 3;
    loc = new HitBox();
    loc.active = true;
    gps = new HitBox();
    gps.active = true;
    if (miniScreen) {
      pinY = 2 + GameScreen.rowHeight * 4 / 3 / 3;
    }
    else {
      pinY = GameScreen.rowHeight * 3 / 2 + 11 + GameScreen.rowHeight * 4 / 3 / 3;
    }
    loc.setBounds(pinX, pinY, boxWidth, boxHeight);
    gps.setBounds(pinX + boxWidth + pinSpacing, pinY, boxWidth, boxHeight);
    friendList = new GeoCollection();
    friendList.format = 2;

    inputField = new TextItem();
    pinField = new TextItem();
    geoNameField = new TextItem();
    emailField = new TextItem();
    countryCodeField = new TextItem();
    signupButton = new TextItem3();
    loginButton = new TextItem3();
    forgotPinButton = new TextItem3();
    textPanel = new TextInputPanel();
    geoNameIntro = new TextInputPanel();
    emailIntro = new TextInputPanel();
    rowList = new RowList(this);
    // The ScrollList is constructed without a reference being kept here.
    new ScrollList(this);
    recipientField = new ImageTextItem();
    mapView = new MapView();
    rememberPinToggle = new ToggleItem();
    baseTiles = new TiledImage();
    recipientField.target = new FriendSelectScreen(this, -2);

    unreadPublicIcon = loadImage("/unReadPublicMessage.png");
    readPublicIcon = loadImage("/readMessagePublic.png");
    readPrivateMessageImg = loadImage("/readMessagePrivate.png");
    unreadPrivateMessageImg = loadImage("/privateUnreadMessage.png");
    wikipediaIcon = loadImage("/wikipedia.png");

    loadIcons();

    textPanel.visible = false;
    geoNameIntro.visible = false;
    rowList.interactive = true;
    // The drag threshold is a tenth of a row height, e.g. 2 pixels for rowHeight 20.
    rowList.dragThreshold = GameScreen.rowHeight / 10;
    rowList.showFrame = true;
    RowList.zoomStep = 4;
    rowList.scrollEnabled = true;

    inputField.setMaxWidth(screenWidth);
    pinField.setMaxWidth(screenWidth);
    inputField.align = 1;
    pinField.align = 1;

    geoNameField.setMaxWidth(screenWidth);
    emailField.setMaxWidth(screenWidth);
    countryCodeField.setMaxWidth(50);
    geoNameField.align = 1;
    emailField.align = 1;
    countryCodeField.align = 4;

    inputField.marginTop = 2;
    inputField.marginBottom = 2;

    pinField.marginTop = 2;
    pinField.marginBottom = 2;

    geoNameField.marginTop = 2;
    geoNameField.marginBottom = 2;

    emailField.marginTop = 2;
    emailField.marginBottom = 2;

    countryCodeField.marginTop = 2;
    countryCodeField.marginBottom = 2;

    signupButton.marginTop = 2;
    signupButton.marginBottom = 2;

    loginButton.marginTop = 2;
    loginButton.marginBottom = 2;

    forgotPinButton.marginTop = 2;
    forgotPinButton.marginBottom = 2;

    recipientField.marginTop = 2;
    recipientField.marginBottom = 2;

    // Each screen receives a distinct number as its second argument.
    loginScreen = new LoginForm(this, 2);
    networkClient = new GeoDownloadPanel(this, 1);
    addFriendsPanel = new AddFriendsPanel(this, 3);
    friendsScreen = new MessageListScreen(this, 95);
    homePanel = new HomePanel(this, 4);
    composePanel = new ComposePanel(this, 5);
    messageScreen = new MessageScreen(this, 11);
    categoryPanel = new CategorySelectPanel(this, 16);
    locationPanel = new LocationPanel(this, 22);
    contactScreen = new ContactScreen(this, 91);
    locationScreen = new LocationScreen(this, 92);
    signupScreen = new NewUserPanel(this, 55);
    // Cell data must be read before the cellAvailable check below, and sendCellUpdate reads cellId
    // and the network codes.
    readCellInfo();
    if (hasLocationApi()) {
      gpsLocaliser = new LocationFetcher(this);
    }
    // Sends the first cell position request through networkClient, which was created above.
    if (cellAvailable) {
      sendCellUpdate();
    }

    GameScreen.layoutPending = false;
    GameMidlet.currentMode = GameMidlet.defaultMode;

    CornerBuilder cornerBuilder = new CornerBuilder();
    // Rounded corner tiles of size 10; the header pair is drawn under the header band and the
    // footer pair just above the footer bar.
    headerLeftCorner = cornerBuilder.buildCorner(10, 16225309, Graphics.TOP | Graphics.LEFT);
    headerRightCorner = cornerBuilder.buildCorner(10, 16225309, Graphics.TOP | Graphics.RIGHT);
    footerLeftCorner = cornerBuilder.buildCorner(10, 1422307, Graphics.BOTTOM | Graphics.LEFT);
    footerRightCorner = cornerBuilder.buildCorner(10, 1422307, Graphics.BOTTOM | Graphics.RIGHT);

    bluePinImg = loadImage("/bluePin.png");
    greenPinIcon = loadImage("/greenPin.png");
    loadImage("/greenLeftPin.png");
    selectedGreenIcon = loadImage("/selectedGreenRight.png");
    loadImage("/selectedGreenLeft.png");
    starPinImg = loadImage("/starPin.png");
    loadImage("/starLeftPin.png");
    selectedStarPinImg = loadImage("/selectedStarRight.png");
    loadImage("/selectedStarLeft.png");
    redPinImg = loadImage("/redPin.png");
    searchImg = TiledImage.scaleImage(loadImage("/search.png"), 0, GameScreen.rowHeight + 2, 1);
    int logoHeight = GameScreen.rowHeight * 3 / 2;
    antennaImg = loadImage("/antenna.png");
    parabolImg = loadImage("/parabol.png");
    antennaLightImg = loadImage("/antennaLight.png");
    parabolLightImg = loadImage("/parabolLight.png");
    // On screens below both 320 high and 240 wide the logo is scaled to a height of rowHeight * 3
    // / 2 + 4.
    if (screenHeight < 320 && screenWidth < 240) {
      topLogoImg = TiledImage.scaleImage(loadImage("/topLogo29.png"), 0, logoHeight + 4, 1);
    } else {
      topLogoImg = loadImage("/topLogo29.png");
    }
    // The footer icon is scaled to rowHeight * 4 / 3 - 4 high, four pixels less than the footer
    // bar drawn by drawFooter.
    iconImg = TiledImage.scaleImage(loadImage("/icon.png"), 0, GameScreen.rowHeight * 4 / 3 - 4, 1);
    houseBackgroundImg = loadImage("/houseBackground.png");
    loadImage("/cross.png");
    starIcon = loadImage("/star.png");
    unreadPublicIcon = loadImage("/unReadPublicMessage.png");
    readPublicIcon = loadImage("/readMessagePublic.png");
    readPrivateMessageImg = loadImage("/readMessagePrivate.png");
    unreadPrivateMessageImg = loadImage("/privateUnreadMessage.png");
    blankTileIcon = loadImage("/blankTile.png");

    historyKey = new StringBuffer("G").append(System.currentTimeMillis()).append(randomInt(100)).toString();

    // Restores the saved profile, friends, inbox and map state into the objects created above,
    // replacing historyKey when a record exists.
    loadState();

    logListener = WirelessFactory.createSender();
    applyLightColors();
    new ResponseHandler(this);
    httpSender = new HttpSender(this);

    // Cleared last, so a later startApp shows gameCanvas instead of building a new welcome screen.
    isReady = false;
  }

  /**
   * Adds a friend record with a fixed alias and placeholder phone and id to friendList.
   */
  public static void addTestFriend()
  {
    TextRecord friend = new TextRecord();
    friend.alias = "Tester";
    friend.phone = "000000000";
    friend.id = "000000000";
    friend.title = "Tester";
    friendList.addNode(friend);
  }

  /**
   * Skips the request only when cellId was not found; mcc, mnc or lac may still hold NOT AVAILABLE
   * and are passed on as they are.
   */
  public final void sendCellUpdate()
  {
    if (cellId.equals("NOT AVAILABLE")) {
      return;
    }
    networkClient.getPositionByCellId(cellId, mcc, mnc, lac);
  }

  public static void handleSignupResult(int code)
  {
    signupScreen.handleSignupResult(code);
  }

  /**
   * Drops the welcome screen and its two images, opens the login screen, starts the watcher thread
   * and asks for a paint.
   */
  public final void onStart()
  {
    welcomeScreen = null;
    WelcomeScreen.logoImage = null;
    WelcomeScreen.bannerImage = null;

    gameCanvas.startScreen(loginScreen, false);
    // Java throws IllegalThreadStateException if a Thread is started twice, so onStart must run
    // only once.
    locationWatcher.start();
    requestRender();
  }

  /**
   * Shuts down and flushes the debug logger, then waits in 100 ms steps until releaseBusyFlag
   * clears busyFlag; with no logger the wait is skipped. It then shows the quit confirmation and
   * sets GameMidlet.quitPending.
   */
  public final void onExitRequested()
  {
    busyFlag = true;
    if (logger != null)
    {
      logger.log("MIDlet.appClose\n");
      logger.shutdown();

      busyFlag = true;
      logger.flush();
      while (busyFlag) {
        try
        {
          wait(100L);
        } catch (InterruptedException localInterruptedException) {
        }
      }
      logger = null;
    }
    GameScreen.currentScreen.showMessage(LocalizedStrings.getString("confirmQuit"), LocalizedStrings.getString("comYes"), LocalizedStrings.getString("comNo"), 4);
    GameMidlet.quitPending = true;
  }

  /**
   * User data must be written before notifyDestroyed, which tells the platform the MIDlet has
   * entered the destroyed state.
   */
  public final void prepareExit()
  {
    saveUserData();
    notifyDestroyed();
  }

  /**
   * Stores a position without making it current; hasLocation checks it and copyLocation makes it
   * current.
   */
  public static void setLastLocation(String lat, String lon)
  {
    lastLat = lat;
    lastLon = lon;
  }

  /**
   * Returns null when friendList is empty. Otherwise each row holds the bold alias, a line break
   * and the phone in column 0, the list index as an Integer in column 1, and null in column 2; the
   * test friend gives <b>Tester</b><br>000000000.
   */
  public static Object[][] getFriendRows()
  {
    Object[][] rows = null;
    if (friendList.countItems() > 0)
    {
      logDebug(new StringBuffer().append("    num of friends: ").append(friendList.countItems()).toString());
      rows = new Object[friendList.countItems()][3];
      for (int i = 0; i < rows.length; i++)
      {
        rows[i][0] = new StringBuffer().append("<b>").append(((TextRecord)friendList.getAt(i)).alias).append("</b><br>").append(((TextRecord)friendList.getAt(i)).phone).toString();
        rows[i][1] = new Integer(i);
      }
      return rows;
    }
    return rows;
  }

  /**
   * Dispatches menu command numbers to screen changes, network requests or info messages; numbers
   * without a case do nothing, and every path ends in requestRender.
   */
  public final void handleKey(int command)
  {
    switch(command)
    {
    case 3:
      friendsScreen.parent = homePanel;
      gameCanvas.startScreen(friendsScreen, false);
      break;
    case 4:
      gameCanvas.startScreen(homePanel, false);
      break;
    case 7:
      networkClient.requestCategories();
      break;
    // Commands 8, 9 and 12 open the compose panel with the command number as its default mode;
    // from a screen of type 11 the message type is copied from the open message, elsewhere it is
    // 1.
    case 8:
    case 9:
    case 12:
      if (GameScreen.currentScreen.type == 11) {
        messageType = MessageScreen.currentMessage.type;
        // As for a compose from the map's menu (HomePanel.onKey), no friend picked earlier stays
        // locked in as the receiver of a reply or forward.
        recipientName = "";
        ComposePanel.recipientLocked = false;
      }
      else
      {
        messageType = 1;
      }
      ComposePanel.defaultMode = command;
      gameCanvas.startScreen(composePanel, true);
      break;
    // Deletes the open message by id from whichever list holds that exact object, then marks the
    // home panel dirty and returns to it; an exception is printed and the current screen stays.
    case 10:
      try
      {
        // The message is in the inbox (or search results) or among the points of interest.
        (messageList.get(MessageScreen.currentMessage.id) == MessageScreen.currentMessage ? messageList : pendingList).removeByKey(MessageScreen.currentMessage.id);
        HomePanel.markDirty();
        gameCanvas.startScreen(homePanel, false);
        requestRender();
      }
      catch (Exception localException1)
      {
        localException1.printStackTrace();
      }
      break;
    // Clears the pending list, nickname and PIN, refreshes the home panel and saves, so the stored
    // profile loses the nickname and PIN as well.
    case 13:
      pendingList = new GeoCollection();
      nickName = "";
      userPin = "";
      homePanel.refreshPanel();
      saveUserData();
      break;
    // Getting public messages needs GPSCapable, which updateLocation sets; without it
    // noLocationFlag is set and a notice is shown instead.
    case 14:
      if (GPSCapable)
      {
        CategorySelectPanel.sendMode = 0;
        gameCanvas.startScreen(categoryPanel, true);
        break;
      }
      noLocationFlag = true;
      GameScreen.currentScreen.showMessage(LocalizedStrings.getString("noLocation"), LocalizedStrings.getString("comOK"), "", centeredMessage);
      break;
    case 15:
      GameScreen.currentScreen.showMessage(new StringBuffer().append("Lat: ").append(latdegPos).append(" Lon:").append(lngdegPos).toString(), LocalizedStrings.getString("comOK"), "", centeredMessage);
      break;
    // Opens the category panel in send mode 1 with no check of GPSCapable, unlike command 14.
    case 17:
      CategorySelectPanel.sendMode = 1;
      gameCanvas.startScreen(categoryPanel, true);
      break;
    // Dials MessageScreen.callbackNumber through a tel: URI; an exception from platformRequest is
    // printed and the command ends.
    case 19:
      try
      {
        platformRequest(new StringBuffer().append("tel:").append(MessageScreen.callbackNumber).toString());
      }
      catch (Exception localException2)
      {
        localException2.printStackTrace();
      }
      break;
    case 45:
      GameScreen.currentScreen.showMessage(new StringBuffer().append("CellID: ").append(cellId).append(" LAC:").append(lac).append(" MCC: ").append(mcc).append(" MNC: ").append(mnc).append(" Lat: ").append(lastLat).append(" Long: ").append(lastLon).toString(), LocalizedStrings.getString("comOK"), "", centeredMessage);
      break;
    case 46:
      GameScreen.currentScreen.showMessage(new StringBuffer().append("GPS Lat: ").append(gpsLatText).append(" Long:").append(gpsLonText).append(" Updated: ").append(gpsUpdateCount).toString(), LocalizedStrings.getString("comOK"), "", centeredMessage);
      break;
    case 91:
      gameCanvas.startScreen(contactScreen, false);
      break;
    // Index 1 of the map coordinates is shown as Lat and index 0 as Lon.
    case 155:
      double[] coordinates = mapView.getCurrentCoordinates();
      GameScreen.currentScreen.showMessage(new StringBuffer().append("Lat: ").append(coordinates[1]).append(" Lon:").append(coordinates[0]).toString(), LocalizedStrings.getString("comOK"), "", centeredMessage);
      break;
    default:
      break;
    }
    requestRender();
  }

  /**
   * The city position kept by setCityCoordinates, separate from the current one in latdegPos and
   * lngdegPos.
   */
  public static final String getCityLongitude()
  {
    return lngdegStarPos;
  }

  public static final String getCityLatitude()
  {
    return latdegStarPos;
  }

  public static final String getLongitude()
  {
    return lngdegPos;
  }

  public static final String getLatitude()
  {
    return latdegPos;
  }

  /**
   * Rejects the pair when either value is empty or the text 0, printing an error and keeping the
   * old city position.
   */
  public static void setCityCoordinates(String lat, String lon)
  {
    if ((lat.equals("0")) || (lat.equals("")) || (lon.equals("0")) || (lon.equals("")))
    {
      System.out.println("++++++++++++      ERROR: location data not valid      ++++++++++++++"); return;
    }

    latdegStarPos = lat;
    lngdegStarPos = lon;
  }

  /**
   * Uses the compact header when loadInBackground found a landscape screen, and returns the height
   * reported by the chosen painter.
   */
  public final synchronized int drawHeader(Graphics graphics, BaseView screen)
  {
    int i;
    if (miniScreen) {
      i = drawCompactHeader(graphics, screen);
    }
    else
    {
      i = drawNormalHeader(graphics, screen);
    }
    return i;
  }

  /**
   * Draws a one-row header: status icons at the right, a 2-pixel strip along the top, corner
   * tiles, a three-line shadow under the bar, the title and, on the map tab, the loading text.
   * Returns barHeight + 1, e.g. 25 for rowHeight 18.
   */
  public final synchronized int drawCompactHeader(Graphics graphics, BaseView screen)
  {
    String title = "";
    int left = 0;
    int top = 0;
    int tabSize = GameScreen.rowHeight / 2;
    int barHeight = GameScreen.rowHeight * 4 / 3;
    int arrowSize = GameScreen.rowHeight * 2 / 3;
    int arrowX = tabSize;

    if (bgRgb == null)
    {
      bgRgb = new int[GameMidlet.screenWidth];
      for (int i = 0; i < bgRgb.length; i++)
        bgRgb[i] = 0x21000000;
    }

    String loadingText = GeoDownloadPanel.isBusy() ? LocalizedStrings.getString("loading") : "";

    if (screen == loginScreen) {
      title = LocalizedStrings.getString("login");
    }
    else if (screen == homePanel) {
      title = LocalizedStrings.getString("mapView");
    }
    else if (screen == composePanel) {
      title = LocalizedStrings.getString("compose");
    }
    // sonyOffset is private and static and is changed only here and in drawNormalHeader, so the
    // 5-pixel margin remains only on platforms whose name contains the marker.
    if (platformName.indexOf("SONY") == -1) {
      sonyOffset = 0;
    }
    graphics.drawImage(antennaImg, GameMidlet.screenWidth - GameScreen.rowHeight / 5 - sonyOffset - 5, 5, Graphics.TOP | Graphics.RIGHT);
    graphics.drawImage(parabolImg, GameMidlet.screenWidth - antennaImg.getWidth() - GameScreen.rowHeight / 3 - sonyOffset - 5, 5, Graphics.TOP | Graphics.RIGHT);

    graphics.setColor(16225309);
    graphics.fillRect(0, 0, screenWidth, 2);

    if (!gpsStatus) {
      graphics.drawImage(parabolLightImg, GameMidlet.screenWidth - antennaImg.getWidth() - GameScreen.rowHeight / 3 - sonyOffset - 5, 5, Graphics.TOP | Graphics.RIGHT);
    }
    if (!cellStatus) {
      graphics.drawImage(antennaLightImg, GameMidlet.screenWidth - GameScreen.rowHeight / 5 - sonyOffset - 5, 5, Graphics.TOP | Graphics.RIGHT);
    }
    headerLeftCorner.drawTiles(graphics, 0, 2, Graphics.TOP | Graphics.LEFT);
    headerRightCorner.drawTiles(graphics, GameMidlet.screenWidth, 2, Graphics.TOP | Graphics.RIGHT);
    graphics.drawRGB(bgRgb, 0, bgRgb.length, 0, 2 + barHeight, bgRgb.length, 1, true);
    graphics.drawRGB(bgRgb, 0, bgRgb.length, 0, 3 + barHeight, bgRgb.length, 1, true);
    graphics.drawRGB(bgRgb, 0, bgRgb.length, 0, 4 + barHeight, bgRgb.length, 1, true);
    graphics.setFont(boldFont);

    graphics.setColor(1422307);

    // For the inbox title, appends the count of unread type-1 elements in messageList, e.g.
    // Inbox(3); with none unread the title stays as it is.
    String unread = screen.headerTitle;
    if (unread.equals(LocalizedStrings.getString("inbox")))
    {
      int unreadCount = 0;

      for (Element a = messageList.head; a != null; a = a.next)
      {
        if ((a.type == 1) && (!a.isRead()))
          unreadCount++;
      }
      if (unreadCount > 0)
        unread = new StringBuffer().append(unread).append("(").append(unreadCount).append(")").toString();
    }
    // On the home panel's list tab the title follows listMode: 3 shows the inbox title, 2 search
    // results, any other value points of interest.
    if (screen == homePanel && HomePanel.tab == 1)
    {
      if (HomePanel.listMode == 3)
        title = unread;
      else if (HomePanel.listMode == 2)
        title = LocalizedStrings.getString("searchResults");
      else {
        title = LocalizedStrings.getString("pointsOfInterest");
      }
    }

    graphics.drawString(title, screenWidth / 2, 2 + barHeight / 4, Graphics.HCENTER | textAnchor);
    int headerHeight = barHeight;
    if (HomePanel.tab == 0) {
      graphics.drawString(loadingText, screenWidth - 20 - 2 * antennaImg.getWidth(), 2 + barHeight / 4, Graphics.RIGHT | textAnchor);
    }
    // top is 0 because the compact bar starts at the top edge of the screen.
    drawCompactTabs(graphics, screen, 0, tabSize, barHeight, arrowSize, arrowX);
    return headerHeight + 1;
  }

  /**
   * Draws the map and list tab icons with separators and a triangle under the active tab; nothing
   * is drawn unless screen is homePanel. Here the separators end at the fixed y 16.
   */
  private static void drawCompactTabs(Graphics graphics, BaseView screen, int top, int tabSize, int barHeight, int arrowSize, int arrowX)
  {
    if (screen == homePanel) {
      if (HomePanel.tab == 0) {
        graphics.setColor(16225309);
      }
      else {
        graphics.setColor(4144446);
      }
      graphics.drawRect(tabSize - 1, 2 + barHeight / 3 - 1, tabSize + 2, tabSize + 2);
      graphics.drawRect(tabSize, 2 + barHeight / 3, tabSize, tabSize);

      int separatorX = tabSize + GameScreen.rowHeight / 3 + 8;
      graphics.setColor(15198422);
      graphics.drawLine(separatorX - 1, 2 + tabSize / 3, separatorX - 1, 16);
      graphics.drawLine(separatorX + 1, 2 + tabSize / 3, separatorX + 1, 16);

      graphics.setColor(9144714);
      graphics.drawLine(separatorX, 2 + tabSize / 3, separatorX, 16);
      int listX = separatorX + GameScreen.rowHeight / 3;

      if (HomePanel.tab == 1) {
        arrowX = listX + 1;
        graphics.setColor(16225309);
      }
      else {
        graphics.setColor(4144446);
      }
      // list icon lines
      for (int i = 0; i < 10; i += 2) {
        if (i == 8)
          graphics.drawLine(listX, top + 2 + barHeight / 3 + i, listX + 2 + tabSize * 3 / 4, top + 2 + barHeight / 3 + i);
        else {
          graphics.drawLine(listX, top + 2 + barHeight / 3 + i, listX + 2 + tabSize, top + 2 + barHeight / 3 + i);
        }
      }
      // selection arrow below the active tab
      for (int i = 0; i < arrowSize; i++) {
        if (i < arrowSize / 2) {
          graphics.setColor(16225309);
          graphics.drawLine(i + arrowX - 1, top + 2 + barHeight, i + arrowX - 1, top + 2 + barHeight + i);
          graphics.setColor(16777215);
          graphics.drawLine(i + arrowX - 1, top + 2 + barHeight + i, i + arrowX - 1, top + 2 + barHeight + i + 1);
        }
        else {
          graphics.setColor(16225309);
          graphics.drawLine(i + arrowX - 1, top + 2 + barHeight, i + arrowX - 1, top + 2 + barHeight + arrowSize - (i + 1));
          graphics.setColor(16777215);
          graphics.drawLine(i + arrowX - 1, top + 2 + barHeight + arrowSize - i, i + arrowX - 1, top + 2 + barHeight + arrowSize - (i + 1));
        }
      }

      int endX = listX + GameScreen.rowHeight / 3 + 2 + tabSize;
      graphics.setColor(15198422);
      graphics.drawLine(endX - 1, 2, endX - 1, 16);
      graphics.drawLine(endX + 1, 2, endX + 1, 16);
      graphics.setColor(9144714);
      graphics.drawLine(endX, 2 + tabSize / 3, endX, 16);
      return;
    }
  }

  /**
   * Reads the resource one byte at a time and turns each byte into one char, then splits the text
   * into trimmed lines and each line into a key and value. The resulting Hashtable replaces the
   * LocalizedStrings cache. A read error is printed and the text read up to that point is still
   * used.
   */
  public final void loadLanguage(String filePath)
  {
    StringBuffer sb = new StringBuffer();

    logDebug("get the input stream for the file");

    InputStream is = getClass().getResourceAsStream(filePath);

    try
    {
      int c;
      while ((c = is.read()) != -1)
      {
        sb.append((char)c);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    langText = sb.toString();
    String[] lines = Validator.trimLines(Validator.splitLines(langText));
    Hashtable texts = new Hashtable();
    for (int i = 0; i < lines.length; i++)
    {
      String[] pair = Validator.splitPair(lines[i]);
      // A key repeated in the file keeps its last value, because Hashtable.put replaces the
      // earlier one.
      texts.put(pair[0], pair[1]);
    }

    LocalizedStrings.setCache(texts);
  }

  /**
   * Draws the tall header: a band space pixels high with logo, house images and status icons, a
   * 2-pixel strip under it, then on the listed screens a title bar with four shadow lines. Returns
   * space + barHeight + 1 for those screens and space + 1 for the rest; with rowHeight 20 that is
   * 39 + 26 + 1 = 66 or 40.
   */
  public final synchronized int drawNormalHeader(Graphics graphics, BaseView screen)
  {
    String title = "";
    int headerHeight = 0;
    int space = GameScreen.rowHeight * 3 / 2 + 9;
    int tabSize = GameScreen.rowHeight / 2;
    int barHeight = GameScreen.rowHeight * 4 / 3;
    int[] shade = new int[GameMidlet.screenWidth];
    int arrowSize = GameScreen.rowHeight * 2 / 3;
    int arrowX = tabSize;

    String loadingText = GeoDownloadPanel.isBusy() ? LocalizedStrings.getString("loading") : "";
    if (GeoDownloadPanel.isBusy()) {
      spinnerAngle += spinnerStep;
      if (spinnerAngle >= 360) {
        spinnerAngle = 0;
      }
    }
    if (screen == loginScreen) {
      title = LocalizedStrings.getString("login");
    }
    else if (screen == homePanel) {
      title = LocalizedStrings.getString("mapView");
    }
    else if (screen == composePanel) {
      title = LocalizedStrings.getString("compose");
    }
    graphics.drawArc(0, 0, 5, 5, 0, 90);
    graphics.setColor(16711679);
    graphics.fillRect(0, 0, screenWidth, space);

    graphics.drawImage(topLogoImg, GameScreen.rowHeight / 2, 5, Graphics.TOP | Graphics.LEFT);
    // The house image is drawn twice side by side right of the logo, with its bottom on the lower
    // edge of the band.
    graphics.drawImage(houseBackgroundImg, topLogoImg.getWidth() + GameScreen.rowHeight / 2, space, Graphics.BOTTOM | Graphics.LEFT);
    graphics.drawImage(houseBackgroundImg, topLogoImg.getWidth() + GameScreen.rowHeight / 2 + houseBackgroundImg.getWidth(), space, Graphics.BOTTOM | Graphics.LEFT);
    if (platformName.indexOf("SONY") == -1) {
      sonyOffset = 0;
    }
    graphics.drawImage(antennaImg, GameMidlet.screenWidth - GameScreen.rowHeight / 5 - sonyOffset, 3, Graphics.TOP | Graphics.RIGHT);
    graphics.drawImage(parabolImg, GameMidlet.screenWidth - antennaImg.getWidth() - GameScreen.rowHeight / 3 - sonyOffset, 3, Graphics.TOP | Graphics.RIGHT);
    graphics.setColor(16225309);
    graphics.fillRect(0, space, screenWidth, 2);
    if (!gpsStatus) {
      graphics.drawImage(parabolLightImg, GameMidlet.screenWidth - antennaImg.getWidth() - GameScreen.rowHeight / 3 - sonyOffset, 3, Graphics.TOP | Graphics.RIGHT);
    }
    if (!cellStatus) {
      graphics.drawImage(antennaLightImg, GameMidlet.screenWidth - GameScreen.rowHeight / 5 - sonyOffset, 3, Graphics.TOP | Graphics.RIGHT);
    }
    headerLeftCorner.drawTiles(graphics, 0, barHeight + 14, Graphics.TOP | Graphics.LEFT);
    headerRightCorner.drawTiles(graphics, GameMidlet.screenWidth, barHeight + 14, Graphics.TOP | Graphics.RIGHT);
    // Only these screens get the title bar; on any other, headerHeight stays 0 and only the band
    // is drawn.
    if ((screen == homePanel) || (screen == composePanel) || (screen == loginScreen) || (screen == addFriendsPanel) || (screen == friendsScreen) || (screen == contactScreen) || (screen == categoryPanel) || (screen == signupScreen) || ((screen == locationPanel) && (locationPanel.mode == 1)))
    {
      for (int i = 0; i < shade.length; i++)
        shade[i] = 0x21000000;
      // The four shadow rows must each be at least screenWidth long. initShadowRows sizes them once, so
      // a later change in screen width is not picked up.
      graphics.drawRGB(shadowRowA, 0, shade.length, 0, space + 1 + barHeight, shade.length, 1, true);
      graphics.drawRGB(shadowRowB, 0, shade.length, 0, space + 2 + barHeight, shade.length, 1, true);
      graphics.drawRGB(shadowRowC, 0, shade.length, 0, space + 3 + barHeight, shade.length, 1, true);
      graphics.drawRGB(shadowRowD, 0, shade.length, 0, space + 4 + barHeight, shade.length, 1, true);

      graphics.setFont(boldFont);

      graphics.setColor(1422307);
      String unread = screen.headerTitle;

      if (unread.equals(LocalizedStrings.getString("inbox")))
      {
        int unreadCount = 0;

        for (Element a = messageList.head; a != null; a = a.next)
        {
          if ((a.type == 1) && (!a.isRead()))
            unreadCount++;
        }
        if (unreadCount > 0)
          unread = new StringBuffer().append(unread).append("(").append(unreadCount).append(")").toString();
      }
      if (screen == homePanel && HomePanel.tab == 1)
      {
        if (HomePanel.listMode == 3)
          title = unread;
        else if (HomePanel.listMode == 2)
          title = LocalizedStrings.getString("searchResults");
        else {
          title = LocalizedStrings.getString("pointsOfInterest");
        }
      }
      // These checks run after the list-tab check and set the title for the screens they name.
      if ((screen == addFriendsPanel) || (screen == friendsScreen)) {
        title = LocalizedStrings.getString("friends");
      }
      if (screen == contactScreen) {
        title = contactScreen.headerTitle;
      }
      if (screen == categoryPanel) {
        title = LocalizedStrings.getString("getPublic");
      }
      if (screen == signupScreen) {
        title = LocalizedStrings.getString("newUserSignup");
      }
      if ((screen == locationPanel) && (locationPanel.mode == 1)) {
        title = LocalizedStrings.getString("setDefaultLocation");
      }
      graphics.drawString(title, screenWidth / 2, space + 2 + barHeight / 4, Graphics.HCENTER | textAnchor);
      headerHeight = barHeight;
      if (HomePanel.tab == 0) {
        graphics.drawString(loadingText, screenWidth - 5, space + 2 + barHeight / 4, Graphics.RIGHT | textAnchor);
      }
    }

    // The tabs are drawn only for the home panel, using the band height as their top.
    if (screen == homePanel) {
      drawTabs(graphics, space, tabSize, barHeight, arrowSize, arrowX);
    }
    return space + headerHeight + 1;
  }

  /**
   * Same tab drawing as drawCompactTabs, placed from top. With rowHeight 20 and top 39: separatorX
   * is 13 + 10 + 6 = 29, listX 35 and endX 53, and the separators run from y 44 to y 62.
   */
  private static void drawTabs(Graphics graphics, int top, int tabSize, int barHeight, int arrowSize, int arrowX)
  {
    if (HomePanel.tab == 0) {
      graphics.setColor(16225309);
    }
    else {
      graphics.setColor(4144446);
    }
    graphics.drawRect(tabSize - 1, top + 2 + barHeight / 3 - 1, tabSize + 2, tabSize + 2);
    graphics.drawRect(tabSize, top + 2 + barHeight / 3, tabSize, tabSize);

    int separatorX = top / 3 + tabSize + GameScreen.rowHeight / 3;
    graphics.setColor(15198422);
    graphics.drawLine(separatorX - 1, top + 2 + tabSize / 3, separatorX - 1, top + top * 2 / 3 - tabSize / 3);
    graphics.drawLine(separatorX + 1, top + 2 + tabSize / 3, separatorX + 1, top + top * 2 / 3 - tabSize / 3);
    graphics.setColor(9144714);
    graphics.drawLine(separatorX, top + 2 + tabSize / 3, separatorX, top + top * 2 / 3 - tabSize / 3);
    int listX = separatorX + GameScreen.rowHeight / 3;

    // Moving arrowX to listX + 1 puts the triangle under the list icon; the passed tabSize puts it
    // under the map box.
    if (HomePanel.tab == 1) {
      arrowX = listX + 1;
      graphics.setColor(16225309);
    }
    else {
      graphics.setColor(4144446);
    }
    // list icon lines
    for (int i = 0; i < 10; i += 2) {
      if (i == 8)
        graphics.drawLine(listX, top + 2 + barHeight / 3 + i, listX + 2 + tabSize * 3 / 4, top + 2 + barHeight / 3 + i);
      else {
        graphics.drawLine(listX, top + 2 + barHeight / 3 + i, listX + 2 + tabSize, top + 2 + barHeight / 3 + i);
      }
    }
    // selection arrow below the active tab
    for (int i = 0; i < arrowSize; i++) {
      if (i < arrowSize / 2) {
        graphics.setColor(16225309);
        graphics.drawLine(i + arrowX - 1, top + 2 + barHeight, i + arrowX - 1, top + 2 + barHeight + i);
        graphics.setColor(16777215);
        graphics.drawLine(i + arrowX - 1, top + 2 + barHeight + i, i + arrowX - 1, top + 2 + barHeight + i + 1);
      }
      else {
        graphics.setColor(16225309);
        graphics.drawLine(i + arrowX - 1, top + 2 + barHeight, i + arrowX - 1, top + 2 + barHeight + arrowSize - (i + 1));
        graphics.setColor(16777215);
        graphics.drawLine(i + arrowX - 1, top + 2 + barHeight + arrowSize - i, i + arrowX - 1, top + 2 + barHeight + arrowSize - (i + 1));
      }
    }

    int endX = listX + GameScreen.rowHeight / 3 + 2 + tabSize;
    graphics.setColor(15198422);
    graphics.drawLine(endX - 1, top + 2 + tabSize / 3, endX - 1, top + top * 2 / 3 - tabSize / 3);
    graphics.drawLine(endX + 1, top + 2 + tabSize / 3, endX + 1, top + top * 2 / 3 - tabSize / 3);
    graphics.setColor(9144714);
    graphics.drawLine(endX, top + 2 + tabSize / 3, endX, top + top * 2 / 3 - tabSize / 3);
  }

  /**
   * Lets other code reread the cell data outside the watcher thread.
   */
  public final void refreshCellInfo()
  {
    readCellInfo();
  }

  /**
   * Keeps the raw text even for 0, 0, but moves the current position and the counter only when a
   * coordinate is nonzero. lastLocationTime is stamped on every call, which resets the fix age the
   * watcher checks.
   */
  public final void updateGpsPosition(double latitude, double longitude)
  {
    gpsLatText = String.valueOf(latitude);
    gpsLonText = String.valueOf(longitude);
    if ((latitude != 0.0D) || (longitude != 0.0D)) {
      latdegPos = String.valueOf(latitude);
      lngdegPos = String.valueOf(longitude);
      gpsUpdateCount += 1;
    }
    lastLocationTime = System.currentTimeMillis();
  }

  /**
   * Clears the whole screen regardless of y and height.
   */
  public final synchronized void fillBackground(Graphics graphics, int y, int height)
  {
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
  }

  /**
   * Draws the footer bar with the two labels at its ends and returns its height. The centre icon
   * is drawn only if each label plus half a row fits beside it: with screenWidth 240, an icon 30
   * wide and rowHeight 20, each label must be under 95 pixels wide.
   */
  public final int drawFooter(Graphics graphics, String leftLabel, String rightLabel)
  {
    graphics.setFont(boldFont);
    graphics.setColor(1422307);
    graphics.fillRect(0, GameMidlet.screenHeight - GameScreen.rowHeight * 4 / 3 - 1, GameMidlet.screenWidth, GameScreen.rowHeight * 4 / 3 + 1);
    graphics.setColor(allBitsColor);
    graphics.drawString(leftLabel, GameScreen.rowHeight / 2, GameMidlet.screenHeight - GameScreen.rowHeight + textBaseline, Graphics.LEFT | textAnchor);
    graphics.drawString(rightLabel, screenWidth - GameScreen.rowHeight / 2, GameMidlet.screenHeight - GameScreen.rowHeight + textBaseline, Graphics.RIGHT | textAnchor);

    if ((boldFont.stringWidth(leftLabel) + GameScreen.rowHeight / 2 < screenWidth / 2 - iconImg.getWidth() / 2) && (boldFont.stringWidth(rightLabel) + GameScreen.rowHeight / 2 < screenWidth / 2 - iconImg.getWidth() / 2))
    {
      graphics.drawImage(iconImg, GameMidlet.screenWidth / 2, GameMidlet.screenHeight - GameScreen.rowHeight * 4 / 3 + 2, Graphics.TOP | Graphics.HCENTER);
    }
    footerLeftCorner.drawTiles(graphics, 0, GameMidlet.screenHeight - GameScreen.rowHeight * 4 / 3 - 11, Graphics.TOP | Graphics.LEFT);
    footerRightCorner.drawTiles(graphics, GameMidlet.screenWidth, GameMidlet.screenHeight - GameScreen.rowHeight * 4 / 3 - 11, Graphics.TOP | Graphics.RIGHT);
    return GameScreen.rowHeight * 4 / 3 + 1;
  }

  /**
   * The result depends only on selected, which changes one colour argument and the value 100
   * against 50 passed to drawPanelFull.
   */
  public final synchronized void drawStatePanel(Graphics graphics, int x, int y, int width, int height, boolean selected, int palette, int round)
  {
    if (selected)
      drawPanelFull(graphics, x, y, width, height, 4, 48, allBitsColor, 15395562, 1422307, 1, 0, 100, opaqueBlack, defaultGradientType);
    else
      drawPanelFull(graphics, x, y, width, height, 4, 48, allBitsColor, 15395562, 14408667, 1, 0, 50, opaqueBlack, defaultGradientType);
  }

  /**
   * The login screen gets no fill behind its selected button.
   */
  public final void drawSelectedButtonBackground(Graphics graphics, int x, int y, int width, int height)
  {
    if (GameScreen.currentScreen != loginScreen) {
      graphics.setColor(16182976);
      graphics.fillRect(x, y, width, height);
    }
  }

  /**
   * The separator runs from (x, y) to (width, y), with width taken as the end x coordinate.
   */
  public final void drawItemContent(Graphics graphics, int x, int y, int width, int height, boolean filled)
  {
    if (filled) {
      graphics.setColor(16182976);
      graphics.fillRect(x, y, width, height);
    }
    graphics.setColor(12829635);
    graphics.drawLine(x, y, width, y);
  }

  public final void drawSymbol(Graphics graphics, boolean enabled, int color, int x, int y, int size)
  {
    if (enabled) {
      drawLineIcon(graphics, color, x, y, size, 1);
      return;
    }
    drawLineIcon(graphics, color, x, y, size, 4);
  }

  /**
   * Draws a line one pixel below the item only on screens whose type is 4 or 3.
   */
  public final void drawUnderline(Graphics graphics, int x, int y, int width, int height)
  {
    if ((GameScreen.currentScreen.type == 4) || (GameScreen.currentScreen.type == 3)) {
      graphics.setColor(14672347);
      graphics.drawLine(x, y + height + 1, x + width, y + height + 1);
    }
  }

  /**
   * Like drawStatePanel with 5 in place of 4 and 100 in both states; only one colour changes with
   * selected.
   */
  public final void drawStateBox(Graphics graphics, int x, int y, int width, int height, boolean selected, int palette)
  {
    if (selected) {
      drawPanelFull(graphics, x, y, width, height, 5, 48, allBitsColor, 15395562, 1422307, 1, 0, 100, opaqueBlack, defaultGradientType);
      return;
    }
    drawPanelFull(graphics, x, y, width, height, 5, 48, allBitsColor, 15395562, 14408667, 1, 0, 100, opaqueBlack, defaultGradientType);
  }

  /**
   * On screens of type 11 or 5, draws the panel behind the rows, highlighted when the selected
   * item is textPanel, then row dividers. An exception from the cast or the index is swallowed so
   * the dividers are still drawn. With height 100 and rowHeight 20, type 5 gets lines at 20, 40,
   * 60 and 80 and type 11 starts at 40.
   */
  public final void drawOverlay(Graphics graphics, int rowX, int rowY, int rowWidth, int height)
  {
    if ((GameScreen.currentScreen.type == 11) || (GameScreen.currentScreen.type == 5)) {
      try {
        if (((Screen)GameScreen.currentScreen).selected != -1 && ((Screen)GameScreen.currentScreen).items2[((Screen)GameScreen.currentScreen).selected] == textPanel)
          drawPanelFull(graphics, rowX, rowY, rowWidth, height, 5, 48, allBitsColor, 15395562, 1422307, 1, 0, 100, opaqueBlack, defaultGradientType);
        else
          drawPanelFull(graphics, rowX, rowY, rowWidth, height, 5, 48, allBitsColor, 15395562, 14408667, 1, 0, 100, opaqueBlack, defaultGradientType);
      }
      catch (Exception ignored) {
      }
      graphics.setColor(12829635);

      for (int i = GameScreen.currentScreen.type == 11 ? 2 : 1; i < height / GameScreen.rowHeight; i++) {
        graphics.drawLine(rowX + GameScreen.rowHeight / 3, rowY + i * GameScreen.rowHeight, rowX + rowWidth - 1 - GameScreen.rowHeight / 3, rowY + i * GameScreen.rowHeight);
      }
      return;
    }
  }

  /**
   * Ignores a pair where either value is the text 0; otherwise stores it with colons turned into
   * spaces, so 51:30 becomes 51 30, sets GPSCapable and stamps lastLocationTime. Empty values are
   * not rejected here.
   */
  public static void updateLocation(String lat, String lon)
  {
    if ((lat.equals("0")) || (lon.equals("0"))) {
      return;
    }
    latdegPos = lat.replace(':', ' ');
    lngdegPos = lon.replace(':', ' ');
    GPSCapable = true;
    lastLocationTime = System.currentTimeMillis();
  }

  /**
   * Fills from x 0 whatever x is, frames the top, right and bottom, and draws height / rowHeight -
   * 1 row dividers; height 60 with rowHeight 20 gives dividers at y + 21 and y + 41.
   */
  public final void drawButtonFrame(Graphics graphics, int x, int y, int width, int height)
  {
    int lineCount = height / GameScreen.rowHeight - 1;
    graphics.setColor(allBitsColor);
    graphics.fillRect(0, y + 2, width + 2, height - 1);
    graphics.setColor(16225309);
    graphics.drawLine(0, y + 1, width + 1, y + 1);
    graphics.drawLine(width + 1, y + 1, width + 1, y + height + 1);
    graphics.drawLine(0, y + height + 1, width + 1, y + height + 1);
    graphics.setColor(11049348);
    for (int i = 1; i < lineCount + 1; i++) {
      graphics.drawLine(0, y + GameScreen.rowHeight * i + 1, width, y + GameScreen.rowHeight * i + 1);
    }
  }

  /**
   * Fills from x 0, five pixels wider than width.
   */
  public final void fillListBackground(Graphics graphics, int x, int y, int top, int width, int height)
  {
    graphics.setColor(16182976);
    graphics.fillRect(0, top + 1, width + 5, height - 1);
  }

  /**
   * Compares the current and city positions as text, so 1.0 and 1.00 count as different.
   */
  private static boolean hasLocationChanged()
  {
    if (getLatitude().equals(getCityLatitude()) && getLongitude().equals(getCityLongitude())) {
      return false;
    }
    return true;
  }

  public final void drawFocusBox(Graphics graphics, int x, int y, int width, int height)
  {
    drawPanelFull(graphics, x, y, width, height, 6, 48, 16225309, 16225309, allBitsColor, 2, 0, 100, opaqueBlack, defaultGradientType);
  }

  /**
   * Serialises four records, the profile fields, friendList, messageList and the mapView state,
   * then hands all four to writeRecords. The field order must match loadState. If one section
   * throws, its slot stays null and the others are still filled.
   */
  public final void saveUserData()
  {
    byte[][] rec = new byte[4][];
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      dos.writeUTF(nickName);
      dos.writeUTF(userPhone);
      // The PIN is stored only when saveUserStatus is true; the flag itself is stored in both
      // cases.
      dos.writeUTF(saveUserStatus ? userPin : "");
      dos.writeBoolean(saveUserStatus);
      dos.writeUTF(historyKey);
      // Longitude is written before latitude; loadState reads both and discards them.
      dos.writeUTF(getLongitude());
      dos.writeUTF(getLatitude());

      dos.flush();
      rec[0] = baos.toByteArray();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      try {
        dos.close();
      }
      catch (Exception localException2) {
      }
      try {
        baos.close();
      }
      catch (Exception localException3) {
      }
    }
    baos = new ByteArrayOutputStream();
    dos = new DataOutputStream(baos);
    try {
      friendList.write(dos);
      rec[1] = baos.toByteArray();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      try {
        dos.close();
      }
      catch (Exception localException5) {
      }
      try {
        baos.close();
      }
      catch (Exception localException6) {
      }
    }
    baos = new ByteArrayOutputStream();
    dos = new DataOutputStream(baos);
    try {
      messageList.write(dos);
      rec[2] = baos.toByteArray();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      try {
        dos.close();
      }
      catch (Exception localException8) {
      }
      try {
        baos.close();
      }
      catch (Exception localException9) {
      }
    }
    baos = new ByteArrayOutputStream();
    dos = new DataOutputStream(baos);
    try {
      mapView.writeState(dos);
      rec[3] = baos.toByteArray();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      try {
        dos.close();
      }
      catch (Exception localException11) {
      }
      try {
        baos.close();
      }
      catch (Exception localException12) {
      }
    }

    writeRecords(rec);
  }

  /**
   * Sends only when WirelessFactory returned a sender in loadInBackground.
   */
  public final void logStatus(String what, String value)
  {
    if (logListener != null)
      logListener.send(what, value);
  }

  /**
   * Bars shorter than 10 pixels are drawn 10 high at the right edge.
   */
  public final void drawVerticalBar(Graphics graphics, int y, int barHeight)
  {
    if (barHeight < 10)
      barHeight = 10;
    graphics.setColor(GameMidlet.scrollbarThumbColor);
    graphics.fillRect(GameMidlet.screenWidth - GameMidlet.scrollbarWidth, y, GameMidlet.scrollbarWidth, barHeight);
  }

  /**
   * Reads the records back in saveUserData's order; with no stored records nothing changes. Each
   * section has its own try block, so a broken friend record does not stop the inbox or map state
   * from loading; map state errors are dropped without printing.
   */
  private void loadState()
  {
    byte[][] records = readRecords();
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    if (records != null)
    {
      bais = new ByteArrayInputStream(records[0]);
      dis = new DataInputStream(bais);
      try {
        nickName = dis.readUTF();
        userPhone = dis.readUTF();
        userPin = dis.readUTF();
        saveUserStatus = dis.readBoolean();
        historyKey = dis.readUTF();
        // Both stored coordinates are read and discarded, so latdegPos and lngdegPos are not
        // restored from the record.
        dis.readUTF();
        dis.readUTF();
        // The password is written to the record only when the user chose to keep it. It is also
        // blanked here on load when the user chose not to keep it.
        if (!saveUserStatus) {
          userPin = "";
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      finally {
        try {
          dis.close();
        }
        catch (Exception localException2) {
        }
        try {
          bais.close();
        }
        catch (Exception localException3) {
        }
      }
      bais = null;
      dis = null;
      try {
        bais = new ByteArrayInputStream(records[1]);
        dis = new DataInputStream(bais);

        friendList.read(dis);

      } catch (Exception localException4) {
        localException4.printStackTrace();
      }
      finally {
        try {
          dis.close();
        }
        catch (Exception localException5) {
        }
        try {
          bais.close();
        }
        catch (Exception localException6) {
        }
      }
      bais = null;
      dis = null;
      try {
        bais = new ByteArrayInputStream(records[2]);
        dis = new DataInputStream(bais);

        messageList.read(dis);
      }
      catch (Exception localException7) {
        localException7.printStackTrace();
      }
      finally {
        try {
          dis.close();
        }
        catch (Exception localException8) {
        }
        try {
          bais.close();
        }
        catch (Exception localException9) {
        }
      }
      bais = null;
      dis = null;
      try {
        bais = new ByteArrayInputStream(records[3]);
        dis = new DataInputStream(bais);

        MapView.readState(dis);
      }
      catch (Exception localException10) {
      }
      finally {
        try {
          dis.close();
        }
        catch (Exception localException11) {
        }
        try {
          bais.close();
        }
        catch (Exception localException12) {
        }
      }
    }
  }

  /**
   * The short list comes from setCategoryRows and lacks row 0.
   */
  public final String[][] getCategoryRows(boolean shortList)
  {
    if (shortList)
      return categoryRowsShort;
    return categoryRows;
  }

  /**
   * Linear search of column 1 for the code as decimal text, returning column 0; an unknown code
   * gives an empty string. categoryRows must be set first.
   */
  public final String getNameForCode(int code)
  {
    for (int i = 0; i < categoryRows.length; i++) {
      if (categoryRows[i][1].equals(new StringBuffer().append(code).toString())) {
        return categoryRows[i][0];
      }
    }
    return "";
  }

  // The short list leaves out the first row.
  public final void setCategoryRows(String[][] rows)
  {
    categoryRows = rows;
    // categoryCount must be set before this call and be at least 1. A value of 0 gives a negative
    // array size, and a value larger than the array overruns it. With categoryCount 4, rows 1 to 3
    // are copied to indices 0 to 2.
    categoryRowsShort = new String[categoryCount - 1][2];
    for (int i = 1; i < categoryCount; i++) {
      categoryRowsShort[(i - 1)][0] = rows[i][0];
      categoryRowsShort[(i - 1)][1] = rows[i][1];
    }
  }

  public static void onEmailResult(boolean valid)
  {
    loginScreen.onEmailResult(valid);
  }

  public static void handleSignupResponse(int screenId, boolean valid)
  {
    signupScreen.handleServerResponse(screenId, valid);
  }

  /**
   * Stores the session id, takes the server's position when both coordinates are nonzero, swaps in
   * the new nickname while keeping the old one in knownUserName, and sets updateAvailable when the
   * server's version number is higher.
   */
  public static void onLoginResult(String sid, String newNickName, double lat, double lon, String serverVersion, boolean signupCompleted)
  {
    GeoDownloadPanel.sessionId = sid;
    // A zero coordinate means no position, as "0" does for updateLocation and setCityCoordinates.
    if ((lat != 0.0D) && (lon != 0.0D)) {
      updateLocation(String.valueOf(lat), String.valueOf(lon));
      setCityCoordinates(String.valueOf(lat), String.valueOf(lon));
    }
    GeoDownloadPanel.knownUserName = nickName;
    nickName = newNickName;
    if (!serverVersion.equals(appId)) {
      // The index of "_" found in the server string is also used to cut the local appId, so
      // both strings must share the same prefix length. Skipping "_" plus one more character turns
      // "JME_B1.6.1" into "1.6.1".
      int i = serverVersion.indexOf("_");
      String remoteVersion = serverVersion.substring(i + 2);
      String localVersion = appId.substring(i + 2);
      // Versions are compared as integers after removing the dots: the local JME_B1.6.1 gives 161
      // and a server value of JME_B1.7.0 gives 170, which is larger and sets updateAvailable.
      // Equal strings skip the comparison.
      if (Integer.parseInt(replaceAll(remoteVersion, ".", "")) > Integer.parseInt(replaceAll(localVersion, ".", "")))
      {
        updateAvailable = true;
      }
    }
  }

  /**
   * Hands the download to httpSender.
   */
  public final void getRequest(DownloadScreen screen, int requestId, String url)
  {
    httpSender.download(screen, requestId, url);
  }

  /**
   * This is the same as getRequest, but posts the data.
   */
  public final void postRequest(DownloadScreen screen, int requestId, String url, byte[] data)
  {
    httpSender.post(screen, requestId, url, data);
  }

  /**
   * Gives the watcher thread the fix age limit, 30000 ms.
   */
  public static long getLocationTimeout(MIDlet midlet)
  {
    return midlet.maxPosAge;
  }

  /**
   * Gives the watcher thread the time a cell update counts as current, 60000 ms.
   */
  public static long getCellTimeout(MIDlet midlet)
  {
    return midlet.cellInfoTimeout;
  }

  /**
   * Lets the watcher thread call the private readCellInfo.
   */
  public static void readCellInfoFor(MIDlet midlet)
  {
    midlet.readCellInfo();
  }

  /**
   * Gives the watcher thread its sleep time between passes, 30000 ms.
   */
  public static long getSleepInterval(MIDlet midlet)
  {
    return midlet.locationUpdateInterval;
  }
}
