/*
 * A menu item that paints either one Image or a grid of tile images, anchored left, right or
 * centre, plus static helpers that scale images. setTiles stores tiles row by row, the sizes come
 * from summing the first column and the first row, and drawTiles places the tiles while holding
 * lock. The first instance built sets the shared hasDrawBug flag from a device-name list and a
 * one-pixel alpha probe. Scaling then reads source pixels either directly or, when that flag is
 * set, by drawing over black and white backgrounds and comparing the two. setImage and clearTiles
 * call reset, which restores alignment, focus and yOffset from their init fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TiledImage extends MenuItem2 {

    public int           padding = 4;
    public int           margin = 0;
    /**
     * Field initializers run in order, so yOffset starts at margin's initial 0; reset copies
     * margin again and picks up any later change to it.
     */
    public int           yOffset = margin;
    public Image         image;
    public boolean       initAlignRight = false;
    public boolean       initAlignLeft = false;
    public boolean       initFocusable = false;
    /**
     * alignRight, alignLeft and focusable are the live values; reset restores them from the init
     * fields, so changes meant to survive a reset go into the init fields.
     */
    public boolean       alignRight = initAlignRight;
    public boolean       alignLeft = initAlignLeft;
    public boolean       focusable = initFocusable;
    public Image[]       tiles;
    public int           rowCount;
    public int           colCount;
    /**
     * Hides only the tiled rendering in drawIfVisible; a single image is painted regardless of
     * this flag.
     */
    public boolean       visible2 = true;

    /**
     * drawTiles synchronizes on this object while it reads tiles.
     */
    private Object       lock = new Object();

    /**
     * Class-wide: checked makes the probe run on the first construction only, and hasDrawBug then
     * selects the two-background pixel read in scaleImageInternal.
     */
    private static boolean checked = false;
    private static boolean hasDrawBug = false;

    public TiledImage() {
        if (!checked) {
            // A device on the name list is marked without probing; otherwise a failed alpha probe
            // marks it.
            hasDrawBug = isBuggyDevice();
            if (!hasDrawBug) hasDrawBug = !supportsAlphaPng();
            checked = true;
        }
    }

    /**
     * Copies each source image into a new array of tileRows * tileCols slots. source must not hold more
     * images than that, and slots past source.length stay null.
     */
    public final void setTiles(Image[] source, int tileRows, int tileCols) {
        // Slot r * colCount + c holds row r, column c; with 2 rows of 3, slot 4 is row 1, column
        // 1. The image field is left as it is, but sizing and drawing use tiles whenever tiles is
        // non-null.
        rowCount = tileRows;
        colCount = tileCols;
        tiles = new Image[this.colCount * this.rowCount];
        for (int i = 0; i < source.length; i++) tiles[i] = Image.createImage(source[i]);
    }

    /**
     * Builds an image from the embedded bytes and returns true only when the pixel at 0,0 reads
     * back with an alpha byte of 0; the constructor sets hasDrawBug when this returns false.
     */
    private static boolean supportsAlphaPng() { // This is called only once
        byte[] testImage = { (byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0D, (byte) 0x49, (byte) 0x48, (byte) 0x44, (byte) 0x52, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x01, (byte) 0x03, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x25, (byte) 0xDB, (byte) 0x56, (byte) 0xCA, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x03, (byte) 0x50,
            (byte) 0x4C, (byte) 0x54, (byte) 0x45, (byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x19, (byte) 0xE2, (byte) 0x09, (byte) 0x37,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x74, (byte) 0x52, (byte) 0x4E, (byte) 0x53, (byte) 0x00, (byte) 0x40,
            (byte) 0xE6, (byte) 0xD8, (byte) 0x66, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0A, (byte) 0x49, (byte) 0x44, (byte) 0x41,
            (byte) 0x54, (byte) 0x08, (byte) 0x99, (byte) 0x63, (byte) 0x60, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x00,
            (byte) 0x01, (byte) 0xF4, (byte) 0x71, (byte) 0x64, (byte) 0xA6, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x49,
            (byte) 0x45, (byte) 0x4E, (byte) 0x44, (byte) 0xAE, (byte) 0x42, (byte) 0x60, (byte) 0x82,
        };
        int[] argb = new int[1];
        Image img = Image.createImage(testImage, 0, testImage.length);
        img.getRGB(argb, 0, 1, 0, 0, 1, 1);
        if ((argb[0] & 0xFF000000) == 0) return true;
        return false;
    }

    /**
     * Fills buffer with the requested region, either directly through getRGB or through
     * readMaskedPixels. Both paths return buffer itself, and the masked path lays rows out width
     * apart, ignoring scanlength.
     */
    private static int[] readPixels(int[] buffer, Image image, int offset, int scanlength, int x, int y, int width, int height,
            boolean twoBufferMethod) {
        if (twoBufferMethod) {
            buffer = readMaskedPixels(buffer, image, offset, x, y, width, height);
        } else {
            image.getRGB(buffer, offset, scanlength, x, y, width, height);
        }
        return buffer;
    }

    // Pixels are read once over black and once over white; a pixel that shows both backgrounds is transparent
    private static int[] readMaskedPixels(int[] buffer, Image image, int offset, int x, int y, int width, int height)
            throws OutOfMemoryError {
        Image mask;
        int[] black, white;
        try {
            int n;
            // Two full copies of the region plus a mutable image of the same size are allocated;
            // an OutOfMemoryError from any of them goes straight to the caller.
            n = width * height;
            black = new int[n];
            white = new int[n];
            mask = Image.createImage(width, height);
        } catch (OutOfMemoryError e) {
            throw e;
        }
        Graphics g;
        g = mask.getGraphics();
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.drawRegion(image, x, y, width, height, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
        mask.getRGB(black, offset, width, 0, 0, width, height);

        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        g.drawRegion(image, x, y, width, height, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
        mask.getRGB(white, offset, width, 0, 0, width, height);

        // A fully transparent source pixel reads 0x000000 over black and 0xFFFFFF over white, so
        // it becomes 0. An opaque black pixel reads black on both and is kept, and a partly
        // transparent one keeps its colour blended over black. buffer must hold at least width *
        // height ints.
        for (int a = 0; a < black.length; a++)
            if ((black[a] & 0x00FFFFFF) == 0 && (white[a] & 0x00FFFFFF) == 0xFFFFFF)
                buffer[a] = 0;
            else
                buffer[a] = black[a];
        return buffer;
    }

    /**
     * clearTiles also runs reset, so alignment or focus set before setImage is lost; set them
     * afterwards or through the init fields.
     */
    public final void setImage(Image image) {
        clearTiles();
        this.image = image;
    }

    /**
     * tiles is not cleared here, but with rowCount and colCount at 0 the size sums are 0 and
     * drawTiles draws no tile.
     */
    public final void reset() {
        super.reset();
        yOffset = margin;
        alignRight = initAlignRight;
        alignLeft = initAlignLeft;
        focusable = initFocusable;
        rowCount = 0;
        colCount = 0;
    }

    /**
     * rowCount counts tile rows and colCount counts tiles per row, so tile i * colCount starts row
     * i. This sums the heights down the first column.
     */
    private int totalHeight() {
        // Example: two rows of 16x8 tiles give a height of 16; a null first tile in a row adds
        // nothing for that row.
        if (tiles != null) {
            int h = 0;
            for (int i = 0; i < rowCount; i++) {
                if (tiles[i * colCount] != null)
                    h += tiles[i * colCount].getHeight();
            }
            return h;
        }
        return 0;
    }

    private int totalWidth() {
        // Sums the widths of the first row, slots 0 to colCount - 1; three 16-wide tiles give 48.
        if (tiles != null) {
            int w = 0;
            for (int i = 0; i < colCount; i++) {
                if (tiles[i] != null)
                    w += tiles[i].getWidth();
            }
            return w;
        }
        return 0;
    }

    /**
     * Nulls each slot before dropping the array, then clears the single image as well and restores
     * the reset defaults.
     */
    private void clearTiles() {
        if (tiles != null) {
            for (int i = 0; i < tiles.length; i++) tiles[i] = null;
            tiles = null;
        }
        image = null;
        reset();
    }

    private void drawIfVisible(Graphics g, int scroll, int top, int anchor) {
        // As for a single image, right-anchored tiles end at the right edge and left-anchored ones
        // start at layoutX; the edge and the centre leave out any scrollbar.
        int x = GameMidlet.screenWidth - (screen.scrollable ? GameMidlet.scrollbarWidth : 0);
        // Example: screenWidth 176 with a 6-pixel scrollbar gives x 170 for a right anchor and 85
        // for a centred one.
        if ((anchor & Graphics.LEFT) == Graphics.LEFT) x = layoutX;
        else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) x /= 2;
        if (visible2) drawTiles(g, x, layoutY + top - scroll, anchor);
    }

    public final void drawTiles(Graphics g, int x, int y, int anchor) {
        // drawTiles is public and accepts any anchor, and it turns that anchor into a top-left
        // corner itself.
        synchronized (lock) {
            if (tiles != null) {

                // Korjataan aloituspiste ankkurin mukaan
                if ((anchor & Graphics.BOTTOM) == (Graphics.BOTTOM)) {
                    y -= totalHeight();
                } else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
                    y -= totalHeight() / 2;
                }
                if ((anchor & Graphics.RIGHT) == (Graphics.RIGHT)) {
                    x -= totalWidth();
                } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                    x -= totalWidth() / 2;
                }

                // Piirretään palat
                final int currentTileWidth = tiles[0] == null ? 0 : tiles[0].getWidth();
                final int currentTileHeight = tiles[0] == null ? 0 : tiles[0].getHeight();
                for (int i = 0; i < rowCount; i++) { // colCount = number of columns in a row
                    final int row = i * colCount;
                    for (int j = 0; j < colCount; j++)
                        if (tiles[row + j] != null)
                            g.drawImage(tiles[row + j], x + (currentTileWidth * j), y + (currentTileHeight * i), Graphics.TOP
                                    | Graphics.LEFT);
                }
            } else {
                // With no tiles the single image is drawn with the anchor unchanged, leaving
                // Graphics to resolve it.
                if (image != null) {
                    g.drawImage(image, x, y, anchor);
                }
            }
        }
    }

    /**
     * Height includes yOffset above the content, while getWidth adds padRight instead.
     */
    public final int getHeight() {
        int height;
        if (tiles != null) {
            height = totalHeight() + yOffset;
        } else {
            if (image != null) height = image.getHeight() + yOffset;
            else height = 0;
        }
        return height;
    }

    /**
     * Horizontal extent: the total tile or image width plus padRight, or 0 when nothing is
     * set.
     */
    public final int getWidth() {
        int width;
        if (tiles != null) width = totalWidth() + padRight;
        else {
            if (image != null) width = image.getWidth() + padRight;
            else width = 0;
        }
        return width;
    }

    public final void paint(Graphics g, int scroll, int top, int bottom) {
        // alignRight anchors to the right and alignLeft anchors to the left, at layoutX for a single
        // image. Otherwise the item is centred; the tile path centres within the screen less any
        // scrollbar.
        if (tiles != null) { // Tulee piirrettäväksi kuvan kokoisilta palasilta
            if (alignRight) drawIfVisible(g, scroll, top, Graphics.TOP | Graphics.RIGHT);
            else if (alignLeft) drawIfVisible(g, scroll, top, Graphics.TOP | Graphics.LEFT);
            else drawIfVisible(g, scroll, top, Graphics.TOP | Graphics.HCENTER);
        } else {
            if (image != null) {
                // Only this single-image path stores offset, the on-screen top that isActive
                // compares with the view bounds.
                offset = layoutY + top - scroll;
                if (alignRight) g.drawImage(image, GameMidlet.screenWidth, offset, Graphics.TOP | Graphics.RIGHT);
                else {
                    if (alignLeft) g.drawImage(image, layoutX, offset, Graphics.TOP | Graphics.LEFT);
                    else g.drawImage(image, GameMidlet.screenWidth / 2, offset, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
    }

    public final boolean isActive() {
        // Active only when visible and either focusable is set or its height plus one row exceeds
        // contentHeight.
        enabled = ((getHeight() + GameScreen.rowHeight > GameScreen.contentHeight) || focusable) && visible;
        // Example: rowHeight 10 and contentHeight 100 make an unfocusable item 95 high active,
        // since 105 > 100. When the item is not active, the screen scrolls one row toward
        // whichever view edge the item crosses, checking the top first.
        if (!enabled) {
            if (offset < screen.viewTop) screen.scrollBy(0 - GameScreen.rowHeight);
            else if ((offset + getHeight()) > screen.viewBottom) screen.scrollBy(GameScreen.rowHeight);
        }
        return enabled;
    }

    // Image scaling ------------------------------------------------------------

    public static Image scaleImage(Image sourceImage, int width, int height, int quality) throws OutOfMemoryError {
        // Delegates to scaleImageInternal. An OutOfMemoryError is passed on, and a null result
        // from other failures is returned as it is.
        Image image;
        try {
            image = scaleImageInternal(sourceImage, width, height, quality);
        } catch (OutOfMemoryError e) {
            throw e;
        }
        return image;
    }

    // quality 0 samples the nearest source pixel, any other value averages the covered pixels
    private static Image scaleImageInternal(Image sourceImage, int width, int height, int quality)
            throws OutOfMemoryError {
        try {
            int iw, ih;
            iw = sourceImage.getWidth();
            ih = sourceImage.getHeight();
            // A 0 dimension is derived from the other, keeping the aspect ratio in thousandths: a
            // 200x100 source scaled to height 50 gives 2000 and then width 100. If both are 0, the
            // ratio division below throws ArithmeticException and the method returns null.
            if (width == 0) width = height * (iw * 1000 / ih) / 1000;
            else if (height == 0) height = width * (ih * 1000 / iw) / 1000;
            int[] srcBuffer = new int[iw];
            int[] dest = new int[width * height];
            boolean repixel = hasDrawBug;
            // 13-bit fixed point ratios
            int xRatio = ((iw << 13) / width);
            int yRatio = ((ih << 13) / height);
            if (quality == 0) {
                int a = 0;
                for (int y = 0; y < height; y++) {
                    // One source row is read per target row, at the row picked by yRatio, into the
                    // reused srcBuffer of iw pixels.
                    srcBuffer = readPixels(srcBuffer, sourceImage, 0, iw, 0, (y * yRatio) >> 13, iw, 1, repixel);
                    for (int x = 0; x < width; x++) {
                        dest[a++] = srcBuffer[(x * xRatio) >> 13];
                    }
                }
            } else {
                // Four byte planes of width * ih hold the horizontally averaged channels, one
                // entry per target column for each source row.
                byte[] rPixel = new byte[width * ih];
                byte[] gPixel = new byte[rPixel.length];
                byte[] bPixel = new byte[rPixel.length];
                byte[] aPixel = new byte[rPixel.length];
                // Step 1: horizontally, one source row at a time
                int a = 0;
                for (int y = 0; y < ih; y++) {
                    srcBuffer = readPixels(srcBuffer, sourceImage, 0, iw, 0, y, iw, 1, repixel);
                    for (int x = 0; x < width; x++) {
                        // Averages source pixels x0 to x1 inclusive, clamped to the last column.
                        // With the example ratio, target x 3 covers source 6 to 8 with count 3, so
                        // neighbouring spans share an end pixel.
                        int x0 = (x * xRatio) >> 13;
                        int x1 = ((x + 1) * xRatio) >> 13;
                        if (x1 >= iw) x1 = iw - 1;
                        int count = x1 - x0 + 1;
                        int gSum = 0;
                        int bSum = 0;
                        int rSum = 0;
                        int aSum = 0;
                        for (; x0 <= x1; x0++) {
                            int pixel = srcBuffer[x0];
                            aSum += (pixel >> 24) & 0xff;
                            rSum += (pixel >> 16) & 0xff;
                            gSum += (pixel >> 8) & 0xff;
                            bSum += pixel & 0xff;
                        }
                        aPixel[a] = (byte) (aSum / count);
                        rPixel[a] = (byte) (rSum / count);
                        gPixel[a] = (byte) (gSum / count);
                        bPixel[a] = (byte) (bSum / count);
                        a++;
                    }
                }
                // Step 2: vertically, one target column at a time
                for (int x = 0; x < width; x++) {
                    int y = 0;
                    int target = x;
                    while (y < height) {
                        int y0 = (y * yRatio) >> 13;
                        int y1 = ((y + 1) * yRatio) >> 13;
                        if (y1 >= ih) y1 = ih - 1;
                        int count = y1 - y0 + 1;
                        int source = x + y0 * width;
                        int gSum = 0;
                        int bSum = 0;
                        int rSum = 0;
                        int aSum = 0;
                        while (y0 <= y1) {
                            aSum += aPixel[source] & 0xff;
                            rSum += rPixel[source] & 0xff;
                            gSum += gPixel[source] & 0xff;
                            bSum += bPixel[source] & 0xff;
                            y0++;
                            source += width;
                        }
                        dest[target] = aSum / count << 24 | rSum / count << 16 | gSum / count << 8 | bSum / count;
                        y++;
                        target += width;
                    }
                }
            }
            // processAlpha true keeps the averaged alpha in the resulting image.
            return Image.createRGBImage(dest, width, height, true);
        } catch (Error e) {
            // Errors such as OutOfMemoryError trigger a collection and are rethrown, while any
            // other exception makes the method return null.
            System.gc();
            throw e;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when platformName contains one of a fixed set of maker names, matched
     * case-insensitively, together with one of that maker's listed model strings, matched exactly
     * as written.
     */
    private static boolean isBuggyDevice() {
        return (GameMidlet.platformName.toUpperCase().indexOf("NOKIA") > -1)
                && (GameMidlet.platformName.indexOf("3230") > -1 || GameMidlet.platformName.indexOf("6670") > -1
                        || GameMidlet.platformName.indexOf("7610") > -1 || GameMidlet.platformName.indexOf("6620") > -1
                        || GameMidlet.platformName.indexOf("6260") > -1 || GameMidlet.platformName.indexOf("6600") > -1
                        || GameMidlet.platformName.indexOf("7710") > -1)
                || (GameMidlet.platformName.toUpperCase().indexOf("PANASONIC") > -1 && (GameMidlet.platformName.indexOf("X700") > -1 || GameMidlet.platformName
                        .indexOf("X800") > -1))
                || (GameMidlet.platformName.toUpperCase().indexOf("SAMSUNG") > -1 && GameMidlet.platformName.indexOf("SDH-D720") > -1);
    }

}
