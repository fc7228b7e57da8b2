import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Paints and measures text with one font. setFont and the drawing methods also set that font on
 * the graphics they are given.
 */
public class FontPainter {

    private Graphics graphics;
    private Font font;

    public FontPainter(Graphics g, Font font) {
        this.graphics = g;
        this.font = (font != null ? font : Font.getDefaultFont());
    }

    public void setFont(Graphics g, Font font) {
        this.font = (font != null ? font : Font.getDefaultFont());
        if (g != null) {
            this.graphics = g;
            g.setFont(this.font);
        }
    }

    public Font getFont() {
        return this.font;
    }

    public int stringWidth(String text) {
        return this.font.stringWidth(text);
    }

    public int measureText(String text) {
        return this.font.stringWidth(text);
    }

    public int getHeight() {
        return this.font.getHeight();
    }

    public int getLineHeight() {
        return this.font.getHeight();
    }

    public int getTextHeight() {
        return this.font.getHeight();
    }

    public int getRowHeight() {
        return this.font.getHeight();
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (g == null) {
            g = this.graphics;
        }
        g.setFont(this.font);
        g.drawString(text, x, y, anchor);
    }

    // y is the top of the text row, as GameMidlet.textBaseline is measured from it
    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawString(g, text, x, y + GameMidlet.textBaseline, anchor);
    }

    public String getName() {
        return "Font";
    }

    public boolean hasBasicGlyphs() {
        return true;
    }

    public boolean hasExtendedGlyphs() {
        return true;
    }

    public TiledImage getStyle() {
        return null;
    }
}
