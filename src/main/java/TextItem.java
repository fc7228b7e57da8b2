/*
 * A one-line input field built on DateTimeInputField, with an optional label that is drawn either
 * above the field (labelAbove) or to its left when align has bit 4 set. getHeight, getWidth and
 * fieldWidth derive sizes from GameScreen.rowHeight, the GameMidlet screen metrics and the label
 * width, or from screen.maxLabelWidth when that is not -1. paint shifts offset and textX past the
 * label, draws the label and state box, calls super.paint clipped to the field column, then undoes
 * its offset shifts. The FontPainter handler is created lazily in getWidth, fieldWidth and paint.
 * reset restores every layout field from its default.
 */
import javax.microedition.lcdui.Graphics;

public class TextItem extends DateTimeInputField {

    private int maxWidth;

    /**
     * Static, so gap is shared by every TextItem.
     */
    public static int defaultGap = 5;
    public int defaultLeftPadding = 0;
    public int defaultBottomPadding = 0;
    public boolean defaultEditable = false;
    public int defaultMaxWidth = 0;
    public int defaultIndent = 0;
    public int defaultSpacing = 0;
    /**
     * These copy the defaults only at construction; a later change to a default* field takes
     * effect after reset().
     */
    public int bottomPadding = defaultBottomPadding;
    public boolean editable = defaultEditable;
    public int indent = defaultIndent;
    public int spacing = defaultSpacing;
    public static int gap = defaultGap;

    public TextItem() {
        super();
    }

    /**
     * maxWidth returns to defaultMaxWidth. While it is 0, fieldWidth() returns 0 or less.
     */
    public final void reset() {
        super.reset();
        padTop = defaultPadTop;
        padBottom = defaultPadBottom;
        bottomPadding = defaultBottomPadding;
        editable = defaultEditable;
        maxWidth = defaultMaxWidth;
        // Because gap is static, resetting one item resets the gap of every item.
        gap = defaultGap;
        indent = defaultIndent;
        spacing = this.defaultSpacing;
    }

    public void setMaxWidth(int width) {
        this.maxWidth = width;
    }

    /**
     * Takes two rows when labelAbove() holds, otherwise one.
     */
    public int getWeight() {
        return (labelAbove()) ? 2 : 1;
    }

    /**
     * Example with labelAbove() true, no handler, rowHeight 20, paddings 2 and 2, margins 1 and 1,
     * spacing 0 and bottomPadding 3: 40 + 4 + 2 + 1 + 0 + 3 = 50.
     */
    public final int getHeight() {
        if (labelAbove()) {
            if (handler == null) {
                
                return GameScreen.rowHeight * 2 + (padTop + padBottom) + marginTop + marginBottom + 1 + spacing + bottomPadding;
            }
            // With a handler, the handler's font height replaces one of the two rows, the one that
            // holds the field.
            return handler.getHeight() + GameScreen.rowHeight + (padTop + padBottom) + marginTop + marginBottom + 1 + spacing + bottomPadding;

        } else {
            if (text == null || text.length() <= 0) {
                if (handler == null) {
                    return GameScreen.rowHeight + padTop + padBottom + marginTop + marginBottom + 1 + spacing;
                }
                return GameScreen.rowHeight + padTop + padBottom + marginTop + marginBottom + 1 + spacing;

            } else {
                if (handler == null) {

                    return GameScreen.rowHeight + padTop + padBottom + marginTop + marginBottom + 1 + spacing;
                }

                // An inline label with a handler uses the handler's font height instead of
                // rowHeight.
                return handler.getHeight() + padTop + padBottom + marginTop + marginBottom + 1 + spacing;
            }
        }
    }

    public int getWidth() {

        if (handler == null) {
            handler = new FontPainter(GameScreen.graphics, GameMidlet.bodyFont);
        }

        // A label above gives the wider of the field and the label. An inline label adds field,
        // label and a 5-pixel gap. Example: a field of 100 and a label of 40 give 145.
        if (labelAbove()) {
            int required = fieldWidth();
            int actual = handler.stringWidth(text);
            if (required > actual) {
                return required;
            } else {
                return actual;
            }

        } else {
            // A fixed width, when set, replaces the measured text width
            if ( screen.maxLabelWidth > -1)
                return fieldWidth() + screen.maxLabelWidth + 5;
            else
                return fieldWidth() + handler.stringWidth(text) + 5;
        }

    }

    public final boolean labelAbove() {
        // An align value of 1 keeps the label inline, and items that are not editable never stack
        // their label above.
        return hasLabel() && align != 1 && editable;
    }

    public final boolean hasLabel() {
        return text != null && !text.equals("");
    }

    public int fieldWidth() {
        // Example: screenWidth 240, both paddings 4, padLeft and padRight 2, indent 0 gives 226.
        // An inline label with align bit 4 and width 50 on a screen that does not scroll then
        // gives 226 - 5 - 50 = 171. A maxWidth of 0 makes the result 0.
        int w = GameMidlet.screenWidth - (GameMidlet.horizontalPadding + GameMidlet.verticalPadding + padLeft + padRight + indent);

        if (align != 1 && hasLabel() && !labelAbove()) {
            w -= 5;
        }
        if (screen.scrollable) {
            w -= GameMidlet.scrollbarWidth;
        }

        if (handler == null) {
            handler = new FontPainter(GameScreen.graphics, GameMidlet.bodyFont);
        }

        if ((!labelAbove()) && hasLabel() && (align & 4) == 4) {

			if ( screen.maxLabelWidth > -1)
                w -= screen.maxLabelWidth;

			else
				w -= handler.stringWidth(text);
        }
        // maxWidth acts as an upper cap on the computed width.
        if (maxWidth < w) {
            return maxWidth;
        }
        return w;
    }

    public void paint(Graphics g, int scroll, int clipTop, int clipBottom) {
        // offset is rebuilt from layoutY on every paint, and the shifts below are undone at the
        // end.
        offset = layoutY + padTop + clipTop - scroll;
        int h = clipBottom - (offset);
        // The first clip limits drawing to the item's width (minus the scrollbar) and the part of
        // its height still visible.
        g.setClip(0, offset - padTop, Math.min(getWidth(), GameMidlet.screenWidth - (screen.scrollable ? GameMidlet.scrollbarWidth : 0)), Math.min(getHeight() - padTop, h));

		if (drawBackground) {
            Screen.display.fillBackground(g, screen.viewTop, screen.viewBottom);
        }

        int textX = GameMidlet.horizontalPadding;
        if (handler == null) {
            handler = new FontPainter(g, g.getFont());
        }

        if (selected) {
            g.setColor(GameMidlet.colorPalette[palette][GameMidlet.pressedBorderIndex]);
        } else {
            g.setColor(GameMidlet.colorPalette[palette][GameMidlet.normalBorderIndex]);
        }
        int height = handler.getHeight();

        // Before the box is drawn, a label above pushes offset down by the label height plus
        // bottomPadding, while an inline bit-4 label moves textX right past the label plus 5.
        if (labelAbove()) {
            offset += height + bottomPadding;
        }
		else if ((align & 4) == 4 && hasLabel()) {
            if (screen.maxLabelWidth > -1)
                textX += screen.maxLabelWidth + 5;
            else {
                textX += GameMidlet.bodyFont.stringWidth(text) + 5;
            }
        }
        {
            textX += indent;
        }
        g.setClip(textX, screen.viewTop, GameMidlet.screenWidth, screen.viewBottom - screen.viewTop);

        // The box height is always rowHeight plus the margins, whatever the font height.
        Screen.display.drawStateBox(g, textX, offset + spacing, fieldWidth(), GameScreen.rowHeight + marginTop + marginBottom, selected, palette);


        int txtColor = GameMidlet.colorPalette[palette][GameMidlet.hoverState];
        if (selected) {
            txtColor = GameMidlet.colorPalette[palette][GameMidlet.focusedState];
        }
        g.setFont(GameMidlet.bodyFont);

        // textX or offset is moved back to the label position, the label is drawn only when align
        // bit 4 is set, and then the shift is reapplied for the field.
        if (hasLabel()) {
            if ((!labelAbove()) && (align & 4) == 4) {
                if (screen.maxLabelWidth > -1)
                {
                    textX -= screen.maxLabelWidth + 5;
                } else {
                    textX -= handler.stringWidth(text) + 5;
                }
            }
            if (labelAbove()) {
                offset -= height + bottomPadding;
            }
            g.setFont(GameMidlet.bodyFont);
            if ((align & 4) == 4) {
                g.setClip(GameScreen.clipX, GameScreen.clipY, GameScreen.clipWidth, GameScreen.clipHeight);
                // Inside this branch the label x is always horizontalPadding plus indent, under
                // the full-screen clip.
                GameMidlet.drawTextLine(g, handler, text, (align & 4) == 4 ?GameMidlet.horizontalPadding + indent: textX + fieldWidth(), offset, Graphics.TOP | Graphics.LEFT, txtColor, index, style);
            }

            if (labelAbove()) {
                offset += height + bottomPadding;
            } else if ((align & 4) == 4) {
                if (screen.maxLabelWidth > -1)
                {
                    textX += screen.maxLabelWidth + 5;
                } else {
                    textX += handler.stringWidth(text) + 5;
                }
            }
        }


        offset += spacing;

        if (selected) {
            g.setColor(GameMidlet.colorPalette[palette][GameMidlet.disabledState]);
        } else {
            g.setColor(GameMidlet.colorPalette[palette][GameMidlet.noneState]);
        }
        int diff = 0;

        // Scroll the text left when it is wider than the field
        if (selected && g.getFont().stringWidth(title + cursorChar) > fieldWidth() - 2 * gap) {
            diff = g.getFont().stringWidth(title + cursorChar) + 2 * gap - fieldWidth();
        }
        g.setClip(textX + padLeft + gap, screen.viewTop, fieldWidth(), screen.viewBottom - screen.viewTop);
        g.setFont(GameMidlet.bodyFont);
        // textX still holds the value set during the previous paint, because it is updated
        // below.
        if (((align & 1) == 1 && title.length() == 0) && !hasPendingText) {
            GameMidlet.drawTextLine(g, handler, text, this.textX + 5, offset, Graphics.TOP | Graphics.LEFT, txtColor, index, style);
        }
        offset += marginTop;
        maxX = textX;

        // The new text start, with the scroll shift applied, is stored on the instance before
        // super.paint runs.
        this.textX = textX + gap - diff + padLeft;

        // The clip is saved and restored around super.paint so the inherited drawing stays inside
        // the field column.
        int[] originalClip = GameScreen.saveClip();
        g.setClip(maxX, screen.viewTop, fieldWidth(), screen.viewBottom - screen.viewTop);
        super.paint(g, scroll, clipTop, clipBottom);
        g.setClip(originalClip[0], originalClip[1], originalClip[2], originalClip[3]);

        if (labelAbove()) {
            // Reverses the offset changes made above, so the next paint starts from layoutY again.
            offset -= GameScreen.rowHeight + bottomPadding;
        }
        // Undoes the spacing and margin added above, so offset is back at its start value.
        offset -= spacing;

        offset -= marginTop;
        // The full screen clip is restored for whatever paints next.
        g.setClip(GameScreen.clipX, GameScreen.clipY, GameScreen.clipWidth, GameScreen.clipHeight);
    }

    public int getLabelWidth() {

        // Measured in the body font; a null label has width 0.
        if (text != null) {
            return GameMidlet.bodyFont.stringWidth(text);
        } else {
            return 0;
        }
    }
}
