/*
 * Draws a menu row with a check symbol and wrapped text, and flips its checked state on action -6
 * or 8 or on any pointer press. getHeight is row height times the result drawScrollingText gives
 * for the width left after the indent and any scrollbar. paint places the row relative to the
 * scroll position, and for centred items it recomputes layoutX first. It then draws the symbol,
 * with a selected background when selected, and then the text.
 */
import javax.microedition.lcdui.Graphics;

public final class ToggleItem extends MenuItem2 {

public int alignment=Graphics.LEFT;

public boolean checked =false;

public final int getHeight(){
    if (visible) {
    	return GameScreen.rowHeight * GameMidlet.drawScrollingText(GameScreen.graphics, text, GameMidlet.screenWidth, GameMidlet.screenHeight, 
                GameMidlet.screenWidth-(layoutX +GameScreen.rowHeight/2)-(screen.scrollable ?GameMidlet.scrollbarWidth :0),
                 GameMidlet.screenHeight, 0, true, alignment, 0);
     }  else return 0;
}

public final void paint(Graphics graphics, int scroll, int top, int bottom) {
 // Centred items recompute layoutX on every paint and shift left by half the scrollbar width when
 // it is shown.
 if (alignment ==Graphics.HCENTER) {
	 layoutX = (GameMidlet.screenWidth/2) -(this.getWidth()/2);
	 if(screen.scrollable){
		 layoutX -= GameMidlet.scrollbarWidth/2;
	 }
}
 // Turns layout position into screen position: add the area top, subtract the scroll amount.
 offset = layoutY +top - scroll;
 
 if (selected) {
     graphics.setColor(GameMidlet.colorPalette[palette][GameMidlet.pressedBorderIndex]);
     Screen.display.drawSelectedButtonBackground(graphics, 0, offset, GameMidlet.screenWidth, getHeight());
     // The symbol sits half a row right of layoutX, minus 2, matching the text indent.
     Screen.display.drawSymbol(graphics, checked, GameMidlet.colorPalette[palette][GameMidlet.pressedBorderIndex],  (layoutX +GameScreen.rowHeight/2) -2, offset, GameScreen.rowHeight);
  } else {
   graphics.setColor(GameMidlet.colorPalette[palette][GameMidlet.normalBorderIndex]);
   Screen.display.drawSymbol(graphics, checked, GameMidlet.colorPalette[palette][GameMidlet.normalBorderIndex],  (layoutX +GameScreen.rowHeight/2) -2, offset, GameScreen.rowHeight);
 }
 graphics.setFont(GameMidlet.bodyFont);
 graphics.setColor(GameMidlet.colorPalette[palette][GameMidlet.noneState]);
 // Left-aligned text starts after the symbol indent; other alignments use half the item width as
 // x.
 GameMidlet.drawScrollingText(graphics, text, 
 alignment  ==Graphics.LEFT ? layoutX+GameScreen.rowHeight/2 : 
 this.getWidth()/2, 
offset, GameMidlet.screenWidth-(layoutX +GameScreen.rowHeight/2)-(screen.scrollable
 ?GameMidlet.scrollbarWidth
 :0), GameMidlet.screenHeight, 0, true, alignment, 0);
}

public final void handleKey(int keyCode, int action) {
 // Any other action goes to MenuItem2's handling.
 if (action == -6 || (action == 8 && action != 53)) {
	 checked = !checked;
 }
 else
 
  super.handleKey(keyCode, action);

}

/**
 * Each pointer press toggles again.
 */
public final void onPointerPressed(int pointerX, int pointerY) {
 checked = !checked;
}

}
