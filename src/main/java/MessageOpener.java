public final class MessageOpener implements EventHandler {
  private GameMidlet host;

  public MessageOpener(GameMidlet host) {
    this.host = host;
    // The opener registers itself as the host's handler as soon as it is built.
    host.setHandler(this, null);
  }

  // 2001 goes back to the parent screen, 1000 shows the screen packed in the message
  public final void onMessage(int code, Object value) {
    if (code == 2001) {
      if (GameScreen.currentScreen.parent != null) {
        // With backWithTransition set, the return runs as a transition that sends {parent, null}
        // back as message 1000.
        if (GameScreen.backWithTransition) {
          (new ScreenTransition(GameMidlet.gameCanvas, GameMidlet.transitionModes[0], GameMidlet.transitionModes[1], GameMidlet.transitionModes[2])).start(this, new Object[] {GameScreen.currentScreen.parent, null}, null);
        } else {
          GameMidlet.gameCanvas.startScreen(GameScreen.currentScreen.parent, false);
        }
      } else {
        // A screen without a parent leads to an exit request instead of navigation.
        host.onExitRequested();
        return;
      }
    } else if (code == 1000) {
      Object[] parms = (Object[]) value;
      // A null second element shows the screen with false, and anything else with true.
      GameMidlet.gameCanvas.startScreen((BaseView) parms[0], (parms[1] != null));
    }

  }

}
