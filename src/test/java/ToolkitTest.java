import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/**
 * The UI toolkit's rules that work without the running app: bitmap font glyphs and widths, digit entry in a
 * field, screen keys and pointer without a selection, scrolling a list row into view, an item's animation
 * without a list, and reading a tag attribute.
 */
public class ToolkitTest {

    /** An item that can always be selected. */
    private static class Item extends MenuItem2 {
        int pointerUps;

        public void paint(Graphics g, int x, int y, int width) {
        }

        public void onPointerReleased(int px, int py) {
            pointerUps++;
        }
    }

    private static Screen screen(MenuItem2... items) {
        Screen screen = new Screen() {
        };
        screen.items2 = items;
        for (MenuItem2 item : items) {
            item.screen = screen;
        }
        return screen;
    }

    @Test
    public void capitalsAfterTheLowercaseGlyphsAndSpacesMeasureAsDrawn() throws Exception {
        BitmapFont font = new BitmapFont();
        // 52 letters, a-z then A-Z, glyph i being i + 1 pixels wide, and one extra: '.'.
        int[] offsets = new int[54];
        for (int i = 1; i < offsets.length; i++) {
            offsets[i] = offsets[i - 1] + i;
        }
        set(font, "glyphOffsets", offsets);
        set(font, "upperAfterLower", true);
        set(font, "extraChars", new char[] {'.'});
        // 'A' is glyph 26 (27 wide), 'z' glyph 25 (26 wide).
        assertEquals(27, font.getTextWidth("A"));
        assertEquals(52, font.getTextWidth("Z"));
        // A space advances by glyph 8's span (9) when drawn, and measures so.
        assertEquals(1 + 9 + 2, font.getTextWidth("a b"));
    }

    @Test
    public void aKeyThatAddsNoDigitLeavesTheCursorWithinTheText() {
        DateTimeInputField field = new DateTimeInputField();
        field.mode = 2;
        field.title = "12";
        field.cursor = 2;
        // '*' has no game action and adds nothing; the next digit goes at the end.
        field.handleKey('*', 0);
        assertEquals(2, field.cursor);
        field.handleKey('3', 0);
        assertEquals("123", field.title);
        assertEquals(3, field.cursor);
    }

    @Test
    public void downWithNothingSelectedAndAPointerLiftedAfterAScrollbarTap() {
        Item first = new Item();
        Item second = new Item();
        Screen screen = screen(first, second);
        GameMidlet.screenWidth = 240;
        GameMidlet.scrollbarWidth = 6;
        // A tap on the scrollbar drops the selection; lifting and dragging the pointer then reach no item.
        screen.scrollable = true;
        screen.viewHeight = 100;
        screen.totalHeight = 200;
        screen.onPointerPressed(239, 10);
        assertEquals(-1, screen.selected);
        screen.onPointerReleased(239, 10);
        screen.onPointerDragged(0, 10);
        assertEquals(0, first.pointerUps + second.pointerUps);
        // Down then selects the first item.
        screen.navigate(6);
        assertEquals(0, screen.selected);
        assertTrue(first.selected);
    }

    @Test
    public void selectingARowAboveTheViewScrollsUpToIt() throws Exception {
        Screen screen = screen();
        screen.totalHeight = 1000;
        screen.viewHeight = 200;
        screen.scrollY = 100;
        ScrollList list = new ScrollList(null);
        list.screen = screen;
        LayoutNode[] rows = new LayoutNode[5];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new LayoutNode();
            set(rows[i], "fixedHeight", 50);
        }
        set(list, "items", rows);
        GameScreen.topHeight = 20;
        GameScreen.contentBottom = 220;
        // Row 1 spans 50-100 in the list, above the view that starts at 100.
        list.selectIndex(1);
        assertEquals(50, screen.scrollY);
    }

    @Test
    public void anItemWithoutAListTicksItsAnimation() {
        MenuItem item = new MenuItem("a long title");
        item.animating = true;
        item.nextTick();
        assertTrue(item.animating);
    }

    @Test
    public void aMissingAttributeReadsEmpty() {
        assertEquals("", TagParser.extractAttribute("lat", "<rsp lon=\"-3.7\">"));
        assertEquals("-3.7", TagParser.extractAttribute("lon", "<rsp lon=\"-3.7\">"));
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
