/*
 * Draws text from one strip image whose glyphs sit side by side, where glyph i spans
 * glyphOffsets[i] up to glyphOffsets[i + 1]. drawText measures the string with getTextWidth and
 * shifts the origin by the anchor bits. It then turns each character into a glyph index with
 * getGlyphIndex and blits it with drawGlyph, which returns the next pen position. Text wider than
 * maxWidth stops at the first glyph that would not fit, and two dots are drawn after it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private Image image;
    private int[] glyphOffsets;
    private boolean upperAfterLower;
    /**
     * Extra characters map to the last glyphs of the strip: extraChars[i] is glyph
     * glyphOffsets.length - extraChars.length + i - 1, so the final offset entry closes the last
     * glyph.
     */
    private char[] extraChars;

    public final void drawText(Graphics g, String text, int x, int y, int maxWidth, int align) {
        int textWidth = this.getTextWidth(text);
        boolean cut = textWidth > maxWidth;
        // A maxWidth of -1 means no limit: it turns off truncation here and the per-character
        // width check in the loop below.
        if (maxWidth == -1) {
            cut = false;
        }

        // Anchor bits: 2 centres vertically and 32 anchors at the bottom; 1 centres horizontally
        // and 8 anchors at the right. With none set the point is the top-left. Truncated text is
        // placed by maxWidth, since that is the width it will use.
        if ((align & 2) == 2) {
            y -= this.image.getHeight() / 2;
        } else if ((align & 32) == 32) {
            y -= this.image.getHeight();
        }

        if ((align & 1) == 1) {
            if (cut) {
                x -= maxWidth / 2;
            } else {
                x -= textWidth / 2;
            }
        } else if ((align & 8) == 8) {
            if (cut) {
                x -= maxWidth;
            } else {
                x -= textWidth;
            }
        }

        int startX = x;
        if (cut) {
            // Leaves room for the two trailing dots. With maxWidth 60 and a dot 3 wide, the
            // characters may use 54.
            maxWidth -= 2 * this.getCharWidth('.');
        }

        for(int i = 0; i < text.length(); ++i) {
            if (x - startX + this.getCharWidth(text.charAt(i)) > maxWidth && maxWidth != -1) {
                // Setting i to the length ends the loop at the first character that would pass the
                // limit.
                i = text.length();
            } else if (text.charAt(i) == ' ') {
                x += this.getCharWidth(' ');
            } else {
                x = this.drawGlyph(g, this.getGlyphIndex(text.charAt(i)), x, y);
            }
        }

        if (cut) {
            x = this.drawGlyph(g, this.getGlyphIndex('.'), x, y);
            x = this.drawGlyph(g, this.getGlyphIndex('.'), x, y);
        }

    }

    public final int getHeight() {
        return this.image.getHeight();
    }

    private int drawGlyph(Graphics g, int index, int x, int y) {
        if (index != -1) {
            // Anchor 20 is TOP | LEFT and transform 0 draws the region unrotated. Index -1, an
            // unmapped character, draws nothing and leaves x unchanged.
            g.drawRegion(this.image, this.glyphOffsets[index], 0, this.glyphOffsets[index + 1] - this.glyphOffsets[index], this.image.getHeight(), 0, x, y, 20);
            x += this.glyphOffsets[index + 1] - this.glyphOffsets[index];
        }

        return x;
    }

    /**
     * Unmapped characters measure 0, matching drawGlyph, which skips them.
     */
    private int getCharWidth(char ch) {
        int width;
        if (ch == ' ') {
            width = this.glyphOffsets[9] - this.glyphOffsets[8];
        } else {
            if ((width = this.getGlyphIndex(ch)) == -1) {
                return 0;
            }

            width = this.glyphOffsets[width + 1] - this.glyphOffsets[width];
        }

        return width;
    }

    public final int getTextWidth(String text) {
        int width = 0;

        for(int i = 0; i < text.length(); ++i) {
            // Spaces are measured with glyph 8's span, as drawText advances.
            width += this.getCharWidth(text.charAt(i));
        }

        return width;
    }

    private int getGlyphIndex(char ch) {
        if (ch >= 'a' && ch <= 'z') {
            // Lower case maps to glyphs 0 to 25.
            return ch - 97;
        } else if (ch >= 'A' && ch <= 'Z') {
            // Upper case either shares glyphs 0 to 25 with lower case or follows at 26 to 51 when
            // upperAfterLower is set. 'B' gives 1, or 27.
            return this.upperAfterLower ? this.getGlyphIndex('z') + 1 + (ch - 65) : ch - 65;
        } else {
            for(int i = 0; i < this.extraChars.length; ++i) {
                if (this.extraChars[i] == ch) {
                    return this.glyphOffsets.length - this.extraChars.length + i - 1;
                }
            }

            return -1;
        }
    }
}
