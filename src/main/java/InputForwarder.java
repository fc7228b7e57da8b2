/**
 * Passes the menu top to the canvas menu and a chosen item position to GameScreen.
 */
public final class InputForwarder {
    public final void showMenu(final int y) {
        GameMidlet.gameCanvas.showMenu(y);
    }
    
    public final void selectItem(final int index) {
        GameScreen.selectItem(index);
    }
}
