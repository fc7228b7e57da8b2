import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Shows one message as formatted text. Only element types 0, 1 and 3 fill the body, and any other
 * type leaves the text from the last activation in place.
 */
public final class MessageScreen extends Screen {

  public static Element currentMessage;
  public static String callbackNumber = "";

  public Image icon = null;

  public MessageScreen(GameMidlet midlet, int id) {
    super(midlet, id);

    items2 = new MenuItem2[2];
    itemOptions = new int[2];

    for (int i = 0; i < itemOptions.length; i++) {
      itemOptions[i] = 1;
    }

    items2[1] = MIDlet.textPanel;
    items2[0] = MIDlet.baseTiles;
    headerTitle = LocalizedStrings.getString("message");
    hasItems = false;

    leftKeyLabel = "";
    rightKeyLabel = LocalizedStrings.getString("comBack");
    menuLeftKeyLabel = LocalizedStrings.getString("comSelect");
    menuRightKeyLabel = LocalizedStrings.getString("comBack");

    showTitleBar = false;

    // Both centre offsets are half a row height, so with a row height of 20 both are 10.
    itemGap = GameScreen.rowHeight / 2;
    margin = GameScreen.rowHeight / 2;

    // the message commands, installed as the screen's menu
    setItems(new IndexedCommand[] {new IndexedCommand(LocalizedStrings.getString("reply"), 8),
        new IndexedCommand(LocalizedStrings.getString("forward"), 9),
        new IndexedCommand(LocalizedStrings.getString("delete"), 10),
        new IndexedCommand(LocalizedStrings.getString("callback"), 19)});
  }

  public final void onActivate() {
    super.onActivate();

    leftKeyLabel = LocalizedStrings.getString("comOptions");
    rightKeyLabel = LocalizedStrings.getString("comBack");
    menuLeftKeyLabel = LocalizedStrings.getString("comSelect");
    menuRightKeyLabel = LocalizedStrings.getString("comBack");

    scrollY = 0;
    // The body item is enabled again on every activation, because other screens share MIDlet.textPanel
    // and may have disabled it.
    items2[1].enabled = true;

    boolean dateSet = false;
    selectItem(1);
    // The number Call back dials: a search result's Telephone (star pin); other items have none.
    callbackNumber = currentMessage instanceof LabelElement ? ((LabelElement) currentMessage).sponsor : "";

    // Types 0 and 1 must be LabelElement instances and type 3 must be a PoiElement, or the casts
    // below throw ClassCastException.
    if (currentMessage != null && (currentMessage.type == 0 || currentMessage.type == 1)) {
      MIDlet.logDebug("    check the date");
      if (!"".equals(((LabelElement) currentMessage).created)) {
        dateSet = true;
      }

      String msg = "<b><c 0x15b3e3>" + LocalizedStrings.getString("from") + ((LabelElement) currentMessage).sender + "</c>" + "<c 0x3f3f3f><br>" +
          ((LabelElement) currentMessage).subject + "</b>" + "<br><br>" +
          ((LabelElement) currentMessage).body + "</c><br><br>";

      if (dateSet) {
        msg += "<p right><c 0x3f3f3f>" + LocalizedStrings.getString("messageCreated") + ": " + ((LabelElement) currentMessage).created + "</c></p>";
      }

      // Only the type 3 branch changes items2[0], so for types 0 and 1 the icon item keeps whatever
      // state it had before.
      items2[1].title = msg;
    } else if (currentMessage != null && currentMessage.type == 3) {

        String msg = "<b><c 0x15b3e3>" + ((PoiElement) currentMessage).title + "</c>" + "<c 0x3f3f3f><br>" +
            ((PoiElement) currentMessage).summary + "</b>" + "<br><br>" +
            "</c><br><br><p right><c 0x3f3f3f>" + ((PoiElement) currentMessage).provider + "</c></p>";


      items2[1].title = msg;
      // The icon item stays hidden and disabled unless an icon was set before activation.
      items2[0].visible=false;
      items2[0].enabled=false;
      if(icon != null){
        ((TiledImage)items2[0]).setImage(icon);
        items2[0].visible=true;
      }
    }

    layoutItems();
  }

  public final void onAction(int keyCode, int action) {
    // Key -7 or action 8 goes back before any other key is looked at.
    if (keyCode == -7 || action == Canvas.FIRE) {
      display.dispatchHandler();    // go back
    } else if (keyCode == -6) {
      // ignored
    } else if (action == Canvas.UP) {
      // up
      if (scrollY > MIDlet.bodyFont.getHeight()) {
        // Scrolling up moves one body-font line and stops at 0. With a line height of 12, an
        // offset of 10 becomes 0, never -2.
        scrollY -= MIDlet.bodyFont.getHeight();
      } else {
        scrollY = 0;
      }
    } else if (action == Canvas.DOWN) { // DOWN
      // Scrolling down has no upper limit in this method.
      scrollY += MIDlet.bodyFont.getHeight();
    } else if (keyCode == Canvas.KEY_NUM5) {
      // display this on the map
      HomePanel.showOnMap("" + currentMessage.latitude, "" + currentMessage.longitude);
      // The map screen is started after showOnMap has received the element's latitude and longitude as
      // strings.
      MIDlet.gameCanvas.startScreen(MIDlet.homePanel, false);
    } else if (keyCode == Canvas.KEY_NUM0) {
      display.handleKey(4);
    }

  }

  public final void setMessage(Element e) {
    // The message is held in a static field, so every MessageScreen shows the last message set by
    // any of them.
    currentMessage = e;

    MIDlet.gameCanvas.startScreen(this, true);
  }

}
