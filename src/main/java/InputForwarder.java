/**
 * Passes a key to the canvas menu and a command index to GameScreen.
 */
public final class InputForwarder {
    public final void forwardKey(final int n) {
        GameMidlet.gameCanvas.showMenu(n);
    }
    
    public final void forwardCommand(final int n) {
        GameScreen.selectItem(n);
    }
}
