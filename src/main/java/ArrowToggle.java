/*
 * Draws a menu item that shows a single line icon, one row high, in place of text; each selection
 * flips the icon between two orientations. measureWidth sizes the item to one row height, capped
 * by the space the parent leaves and by a positive maxWidth. paint insets the area by the padding,
 * clips to it and to the current screen's visible bottom, and aligns the icon within the panel. It
 * then draws the icon in a palette colour and restores the previous clip.
 */
import javax.microedition.lcdui.Graphics;

public final class ArrowToggle extends MenuItem{

public boolean flipped;
public ArrowToggle(boolean flipped){
    super(null);
    this.flipped = flipped;
}

public final void reset(){
	padTop = 0;
	padBottom = 0;
	padLeft = 0;
	padRight = 0;
	align =  Graphics.HCENTER | Graphics.VCENTER;
	textWidth = 0;
	maxWidth = -1;
	truncate = true;
}

public final int measureWidth(LayoutNode panel, int parentContentWidth) {
	// Start from one row height and shrink it to fit. For example, with rowHeight 20,
	// parentContentWidth 30 and 8 padding on each side, 14 is left, so textWidth is 14 and the
	// method returns 30.
	textWidth = GameScreen.rowHeight;
	if(this.textWidth > parentContentWidth - padLeft - padRight)
		textWidth = parentContentWidth - padLeft - padRight;
	
    if ( maxWidth > 0 && this.textWidth > ( maxWidth ) ) {
    	textWidth = maxWidth;
    }
	
	return textWidth + padLeft + padRight;	
}

public final void onSelect() {
	this.flipped = !flipped;
}

public final void paint(LayoutNode panel,
		Graphics g,  boolean selectedItem,  int startX,  int endX,  int startY,  int endY){

	int x = startX + padLeft;
	int y = startY + padTop;
	endX = endX - padRight;
	endY = endY - padBottom;

	// The caller's clip is saved here so it can be restored once the icon is drawn.
	int prevClipX = g.getClipX();
	int prevClipY = g.getClipY();
	int prevClipW = g.getClipWidth();
	int prevClipH = g.getClipHeight();

	int clipWidth = endX - x;
	int panelHeight = panel.getPreferredHeight();
	int clipHeight;
	
	// Keeps the clip above the current screen's contentBottom. GameScreen.currentScreen must be a
	// Screen.
	if(((Screen)GameScreen.currentScreen).viewBottom < endY)
		clipHeight = ((Screen)GameScreen.currentScreen).viewBottom - y;
	else
		clipHeight = endY - y;

	g.setClip(x, y, clipWidth, clipHeight);

	// getTotalHeight is the row's vertical extent, so centring applies only when the panel is
	// taller.
	if(panelHeight > this.getTotalHeight() ) {
		if((align & Graphics.VCENTER) == Graphics.VCENTER)
			y += (panelHeight - GameScreen.rowHeight) / 2;
		else if((align & Graphics.BOTTOM) == Graphics.BOTTOM)
			y += (panelHeight - GameScreen.rowHeight);
	}


	// Example: clipWidth 50, textWidth 20, centred: x moves by 15. The next line then adds half a
	// row.
	if(clipWidth > textWidth) {
		if((align & Graphics.HCENTER) == Graphics.HCENTER)
			x += (clipWidth - textWidth) / 2;
		else if((align & Graphics.RIGHT) == Graphics.RIGHT)
			x += (clipWidth - textWidth);
	}

	x=x+GameScreen.rowHeight/2;

	// The colour row comes from the panel's current index; selection picks the disabledState
	// column instead of noneState.
	int color = 0;
	if(selectedItem)
		color = GameMidlet.colorPalette[
			                        panel.getCurrentIndex()
			                        ][GameMidlet.disabledState];
	else
		color = GameMidlet.colorPalette[
		                     panel.getCurrentIndex()
		                     ][GameMidlet.noneState];
	
	if(flipped)
	GameMidlet.drawLineIcon(g, color, x, y, GameScreen.rowHeight, 1);
	else
	GameMidlet.drawLineIcon(g, color, x, y, GameScreen.rowHeight, 4);

	// Without restoring the clip, anything the panel draws after this item would stay confined to
	// the item's rectangle.
	g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
	
}

/**
 * Height depends only on padding and row height, not on textWidth.
 */
public final int getTotalHeight(){
	return padTop+padBottom+GameScreen.rowHeight;
}
}
