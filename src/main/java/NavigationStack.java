import java.util.Stack;

/**
 * Keeps the history of visited screens so that the back command can return
 * to them.
 */
public final class NavigationStack implements EventHandler {

  private GameMidlet owner;
  public BaseView[] screens;
  /**
   * Each entry is the {name, state, value} array that also serves as that screen's extras.
   */
  private Stack history = new Stack();
  /**
   * This is true when the screen on top was shown with addState set, so its entry is the top of
   * the history.
   */
  private boolean topPushed;
  private boolean useThread;
  private int pushCount;

  /**
   * Navigate from one screen to another.
   *
   * @param name destination screen
   */
  public final void navigate(String name) {
    navigate(name, null);
  }

  /**
   * Navigate from one screen to another and add it to the history.
   *
   * @param name  destination screen
   * @param state value to push
   */
  private void navigate(String name, Object state) {
    navigate(name, state, true);
  }

  /**
   * Navigate from one screen to another, saving the current screen's state first.
   *
   * @param name     destination screen
   * @param value    value to push
   * @param addState whether to add the new screen to the history
   */
  public final void navigate(String name, Object value, boolean addState) {
    // The name must match a key of some screen, or findScreen returns null and push fails on
    // s.extras.
    BaseView nextScreen = findScreen(name);
    Object state = BaseView.getState();

    // This must run before push, while currentScreen is still the old screen.
    refreshTop();

    push(name, state, value, addState, nextScreen);
  }

  /**
   * Navigate from one screen to another with a given state.
   *
   * @param name     destination screen
   * @param oldState state to push with the screen
   * @param state    value to push with the screen
   * @param addState whether to add the new screen to the history
   */
  private void navigateWith(String name, Object oldState, Object state, boolean addState) {
    BaseView nextScreen = findScreen(name);
    push(name, oldState, state, addState, nextScreen);
  }

  /**
   * Shows the given screen with the given state and value.
   *
   * @param name     new screen type
   * @param state    state to push with this screen
   * @param value    value to push with this screen
   * @param addState whether to add the screen to the history
   * @param s        screen to show
   */
  private void push(String name, Object state, Object value, boolean addState, BaseView s) {

    
    // The old screen drops its extras, but the history keeps the same array.
    if (GameScreen.currentScreen != null) {
      GameScreen.currentScreen.extras = null;
    }

    // The history entry is this very array, so refreshTop writing extras[1] later updates the
    // stored state.
    s.extras = new Object[] {name, state, value};

    pushCount++;
    if (addState) {
      history.addElement(s.extras);
    }

    // The transition later sends message 1000 with this array, and onMessage unpacks it in the
    // same order.
    if (useThread) {
      (new ScreenTransition(GameMidlet.gameCanvas, -1, -1, -1))
          .start(this, new Object[] {s, name, state, value}, null);
    } else {
      GameMidlet.gameCanvas.startScreenWithValue(s, name, state, value);
    }

    // A screen shown without adding it to the history leaves topPushed false, so the next pop does
    // not remove the previous entry.
    topPushed = addState;
    System.gc();
  }

  /**
   * Stores the current screen's state in its history entry.
   */
  private void refreshTop() {
    // This needs a current screen whose extras came from push, which holds when the history is not
    // empty.
    if (!history.isEmpty()) {
      Object value = BaseView.getExtra();
      GameScreen.currentScreen.extras[1] = value;
    }
  }

  /**
   * Searches for the screen that can handle the given screen key.
   *
   * @param key screen key
   * @return screen or <code>null</code>
   */
  private BaseView findScreen(String key) {
    // The first screen in array order that lists the key wins, and null screens or key arrays are
    // skipped.
    for (int i = 0; i < screens.length; i++) {
      if (screens[i] != null && screens[i].keys != null) {
        for (int i2 = 0; i2 < screens[i].keys.length; i2++) {
          if (key.equals(screens[i].keys[i2])) {
            return screens[i];
          }
        }
      }
    }

    return null;
  }

  /**
   * Goes back to the previous screen in the history, or asks to exit when
   * there is none.
   */
  private boolean pop() {
    // With history [A, B] and B on top, back removes B and shows A without adding it again. With
    // [A] and A on top, back asks to exit.
    if (history.size() > 1 || (history.size() == 1 && !topPushed)) {
      if (topPushed) {
        history.pop();
      }

      Object[] state = (Object[]) history.peek();
      navigateWith((String) state[0], state[1], state[2], false);
      // The restored screen is now the top entry, so the next back removes it.
      topPushed = true;
      return true;
    } else {
      owner.onExitRequested();
      return false;
    }
  }

  // 1000 shows the screen packed in the message, 2001 goes back
  public final void onMessage(int code, Object object) {
    if (code == 1000) {
      Object[] value = (Object[]) object;
      GameMidlet.gameCanvas.startScreenWithValue((BaseView) value[0], (String) value[1], value[2], value[3]);
    } else if (code == 2001) {
      pop();
    }
  }

}
