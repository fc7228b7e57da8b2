/*
 * Checks UI toolkit parts that need the running app's fonts and images, so the app is started once
 * before every test. Text layout runs on a daemon thread joined with a timeout, so a layout that
 * never ends fails the test instead of hanging it. The resulting rows are read back from
 * TextLayout's private static caches through reflection. Painting is checked pixel by pixel on
 * in-memory images: tiled images are placed with left and right alignment, built corners are
 * flipped and turned, and the item pool grows past its starting size.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The UI toolkit's rules that need the phone's images and fonts, so the app runs (at its login): tagged text
 * laid out in rows, text items measured and painted, tiled images drawn, flipped and rotated, and the image
 * pool.
 */
public class ToolkitAppTest {
    /**
     * Opaque, with alpha FF, so pixel reads compare exactly, and any other value means something
     * was painted there.
     */
    private static final int BACKGROUND = 0xFF123456;

    @BeforeClass
    public static void start() throws Exception {
        // One app start is shared by every test in the class.
        AppHarness.start();
    }

    /** Lays out text as a label 200 pixels wide; returns its rows, segments joined by "|", rows by "/". */
    private static String layOut(final String text) throws Exception {
        final Graphics g = Image.createImage(240, 100).getGraphics();
        final String[] rows = new String[1];
        // The layout runs on its own thread so the join timeout below can catch a layout loop that
        // never ends.
        Thread layout = new Thread() {
            public void run() {
                TextLayout.drawCachedString(g, new FontPainter(g, GameMidlet.bodyFont), text, 0, 0, 200, 0, 0, 0, true);
                try {
                    // The cache is searched for the slot whose string equals the text, and that
                    // slot's rows are read from lines.
                    String[] strings = (String[]) field(TextLayout.class, "cacheStrings").get(null);
                    String[][][] lines = (String[][][]) field(TextLayout.class, "lines").get(null);
                    StringBuilder all = new StringBuilder();
                    for (int slot = 0; slot < strings.length; slot++) {
                        if (text.equals(strings[slot])) {
                            for (String[] row : lines[slot]) {
                                if (row != null) {
                                    all.append(String.join("|", row)).append('/');
                                }
                            }
                        }
                    }
                    rows[0] = all.toString();
                } catch (Exception e) {
                    // The exception ends only this thread, so rows[0] stays null and the test's
                    // comparison fails instead.
                    throw new RuntimeException(e);
                }
            }
        };
        // A daemon thread, so a stuck layout does not keep the JVM alive after the test has
        // failed.
        layout.setDaemon(true);
        layout.start();
        layout.join(5000);
        // A thread still alive after the five-second join means the layout never returned.
        assertFalse("the layout of \"" + text + "\" never ends", layout.isAlive());
        return rows[0];
    }

    @Test
    public void textWithATagLeftOpenEndsThereAndASecondEscapedSectionEnds() throws Exception {
        // An unclosed '<' ends the text there: only "Hi " is laid out, as one row, whatever
        // follows the open tag.
        assertEquals("Hi /", layOut("Hi <bold text"));
        assertEquals("Hi /", layOut("Hi <pizza"));
        assertEquals("Hi /", layOut("Hi <c red"));
        // Each e section becomes its own segment, and the second one is closed just like the
        // first: four segments on one row.
        assertEquals("a| b |c| d/", layOut("<e>a</e> b <e>c</e> d"));
    }

    @Test
    public void aTextItemWithoutTextMeasuresAndOneWithAMaxWidthPaintsWithinIt() throws Exception {
        LayoutNode node = new LayoutNode();
        TextItem2 empty = new TextItem2(null);
        // Without text the item takes the width it is offered, here 100, and has no height.
        assertEquals(100, empty.measureWidth(node, 100));
        assertEquals(0, empty.getTotalHeight());

        TextItem2 item = new TextItem2("one two three four five six seven eight nine ten");
        // maxWidth, at 60, is below the 200 offered below, so the text must wrap at 60.
        item.maxWidth = 60;
        item.measureWidth(node, 200);
        Image image = Image.createImage(200, 200);
        Graphics g = image.getGraphics();
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, 200, 200);
        item.paint(node, g, false, 0, 200, 0, 200);
        // The text wraps within maxWidth as measured: no ink right of it.
        for (int y = 0; y < 200; y++) {
            // Every column from 60 to the right edge must still hold the background colour.
            for (int x = 60; x < 200; x++) {
                assertEquals("ink at " + x + "," + y, BACKGROUND, AppHarness.pixel(image, x, y));
            }
        }
    }

    /**
     * Makes a solid-colour image, used both as a tile and as a canvas to paint on.
     */
    private static Image tile(int width, int height, int color) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        return image;
    }

    @Test
    public void tilesFewerThanTheGridAndAnchoredAsASingleImage() throws Exception {
        Image red = tile(10, 10, 0xFF0000);
        TiledImage tiles = new TiledImage();
        tiles.screen = (Screen) AppHarness.screen();
        // Two tile rows of two, one image given.
        tiles.setTiles(new Image[] {red}, 2, 2);
        assertEquals(10 + tiles.yOffset, tiles.getHeight());
        assertEquals(10 + tiles.padRight, tiles.getWidth());
        int width = GameMidlet.screenWidth;
        Image image = tile(width, 20, 0xFFFFFF);
        // Left-aligned at layoutX 5, the 10-pixel tile covers x 5 to 14, and x 15 stays white.
        tiles.layoutX = 5;
        tiles.alignLeft = true;
        tiles.paint(image.getGraphics(), 0, 0, 0);
        assertEquals(0xFFFF0000, AppHarness.pixel(image, 5, 5));
        assertEquals(0xFFFF0000, AppHarness.pixel(image, 14, 5));
        assertEquals(0xFFFFFFFF, AppHarness.pixel(image, 15, 5));

        image = tile(width, 20, 0xFFFFFF);
        tiles.alignLeft = false;
        tiles.alignRight = true;
        tiles.paint(image.getGraphics(), 0, 0, 0);
        // Right alignment ends at the screen width less the scrollbar when the screen scrolls, so
        // the tile covers right-10 to right-1.
        int right = width - (tiles.screen.scrollable ? GameMidlet.scrollbarWidth : 0);
        assertEquals(0xFFFF0000, AppHarness.pixel(image, right - 1, 5));
        assertEquals(0xFFFF0000, AppHarness.pixel(image, right - 10, 5));
        assertEquals(0xFFFFFFFF, AppHarness.pixel(image, right - 11, 5));
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    private static void assertMirrored(Image expected, Image actual, boolean horizontal) {
        int w = expected.getWidth(), h = expected.getHeight();
        int[] a = pixels(expected), b = pixels(actual);
        assertEquals(w, actual.getWidth());
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // A horizontal mirror maps (x, y) to (w-1-x, y), a vertical one to (x, h-1-y);
                // with w 32, x 0 pairs with x 31. Only the widths are compared, so both images
                // must have the same height.
                int mirror = horizontal ? y * w + (w - 1 - x) : (h - 1 - y) * w + x;
                assertEquals("pixel " + x + "," + y, a[y * w + x], b[mirror]);
            }
        }
    }

    @Test
    public void flipsAndTurnsMoveTheMiddleTilesPixelsToo() throws Exception {
        // 70 pixels: three tile columns and rows, 32, 32 and 6 wide.
        Image[] plain = new CornerBuilder().buildCorner(70, 0x00FF00, 0).tiles;
        // The assertions below require 0x20|4 to mirror left to right, 0x10|8 top to bottom, and
        // 0x10|4 to turn by half.
        Image[] flippedH = new CornerBuilder().buildCorner(70, 0x00FF00, 0x20 | 4).tiles;
        Image[] flippedV = new CornerBuilder().buildCorner(70, 0x00FF00, 0x10 | 8).tiles;
        Image[] turned = new CornerBuilder().buildCorner(70, 0x00FF00, 0x10 | 4).tiles;
        for (int row = 0; row < 3; row++) {
            // Tiles 1, 4 and 7 form the middle column of the three-by-three grid, stored row by
            // row.
            assertMirrored(plain[1 + row * 3], flippedH[1 + row * 3], true);
        }
        for (int col = 0; col < 3; col++) {
            // Tiles 3, 4 and 5 form the middle row.
            assertMirrored(plain[col + 3], flippedV[col + 3], false);
        }
        // Tile 4 is the centre, and a half turn reverses its pixel order: pixel i must equal pixel
        // length-1-i.
        int[] centre = pixels(plain[4]), centreTurned = pixels(turned[4]);
        for (int i = 0; i < centre.length; i++) {
            assertEquals(centre[i], centreTurned[centre.length - 1 - i]);
        }
    }

    @Test
    public void thePoolHandsOutEachSlotAndGrows() throws Exception {
        // The pool starts with room for two items but is asked for three, so its items array must
        // grow to three, each with content.
        ItemPool pool = new ItemPool(2);
        for (int i = 0; i < 3; i++) {
            pool.acquire(i * 40, 0, 32);
        }
        CornerBuilder[] items = (CornerBuilder[]) field(ItemPool.class, "items").get(pool);
        assertEquals(3, items.length);
        for (CornerBuilder item : items) {
            assertTrue(item.hasContent());
        }
    }

    /**
     * Gives read access to a private field by name, for the caches and arrays the tests inspect.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
