/*
 * Contract for items that report height and layout Y and paint themselves.
 */
import javax.microedition.lcdui.Graphics;

public interface Drawable {
	int getHeight();

	void paint(Graphics g, int scroll, int top, int bottom);

	int getLayoutY();
}
