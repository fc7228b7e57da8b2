import javax.microedition.lcdui.Graphics;

/**
 * Paints rounded panels with a vertical gradient and a border. Colours may carry alpha
 * (0xAARRGGBB); a colour whose alpha byte is 0 is taken as opaque RGB. The pixels are drawn one
 * row at a time through drawRGB with alpha, and the corners outside the rounding stay untouched.
 */
public class ShapeRenderer {

    private static int[] row = new int[0];

    /**
     * A panel of the given size and corner radius. The gradient runs from startColor to endColor
     * between gradStartMargin and gradEndMargin percent of the height, in gradHeight colour bands
     * (0 for a smooth one). borderSize pixels along the edge take borderColor. outerColor and
     * gradientType are accepted for the callers; the area outside the panel is not painted.
     */
    public static void drawShape(Graphics g, int x, int y, int width, int height, int round, int gradHeight, int startColor, int endColor, int borderColor, int borderSize,
                                 int gradStartMargin, int gradEndMargin, int outerColor, int gradientType) {
        fill(g, x, y, width, height, round, gradHeight, startColor, endColor, borderColor, borderSize,
                height * gradStartMargin / 100, height * gradEndMargin / 100);
    }

    public static void drawPanel(Graphics g, int x, int y, int width, int height, int round, int gradHeight, int startColor, int endColor, int borderColor, int borderSize,
                                 int gradStartMargin, int gradEndMargin, int outerColor, int gradientType) {
        drawShape(g, x, y, width, height, round, gradHeight, startColor, endColor, borderColor, borderSize, gradStartMargin, gradEndMargin, outerColor, gradientType);
    }

    /**
     * A smooth vertical gradient from startColor at row gradStart to endColor at row gradEnd
     * (rows counted from y), with corner radius round and a border of borderSize pixels.
     */
    public static void drawGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor, int round, int borderColor, int borderSize,
                                    int gradStart, int gradEnd) {
        fill(g, x, y, width, height, round, 0, startColor, endColor, borderColor, borderSize, gradStart, gradEnd);
    }

    private static void fill(Graphics g, int x, int y, int width, int height, int round, int steps, int startColor, int endColor, int borderColor, int borderSize,
                             int gradStart, int gradEnd) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (row.length < width) {
            row = new int[width];
        }
        if (round * 2 > width) {
            round = width / 2;
        }
        if (round * 2 > height) {
            round = height / 2;
        }
        if (borderSize < 0) {
            borderSize = 0;
        }
        startColor = opaque(startColor);
        endColor = opaque(endColor);
        borderColor = opaque(borderColor);
        int innerRound = Math.max(0, round - borderSize);
        int innerHeight = height - 2 * borderSize;
        for (int r = 0; r < height; r++) {
            int color = gradientColor(r, steps, startColor, endColor, gradStart, gradEnd);
            int outer = inset(r, height, round);
            int inner = width;
            if (r >= borderSize && r < height - borderSize) {
                inner = borderSize + inset(r - borderSize, innerHeight, innerRound);
            }
            for (int c = 0; c < width; c++) {
                if (c < outer || c >= width - outer) {
                    row[c] = 0;
                } else if (c < inner || c >= width - inner) {
                    row[c] = borderColor;
                } else {
                    row[c] = color;
                }
            }
            // the host's drawRGB does not clip: draw only the part of the row inside the clip
            int from = Math.max(x, g.getClipX());
            int to = Math.min(x + width, g.getClipX() + g.getClipWidth());
            if (y + r >= g.getClipY() && y + r < g.getClipY() + g.getClipHeight() && from < to) {
                g.drawRGB(row, from - x, width, from, y + r, to - from, 1, true);
            }
        }
    }

    // Pixels left out at each end of row r of a box of the given height with corner radius round
    private static int inset(int r, int height, int round) {
        int d;
        if (r < round) {
            d = round - r;
        } else if (r >= height - round) {
            d = r - (height - round) + 1;
        } else {
            return 0;
        }
        double dy = d - 0.5;
        return (int) (round - Math.sqrt(round * round - dy * dy) + 0.5);
    }

    private static int gradientColor(int r, int steps, int startColor, int endColor, int gradStart, int gradEnd) {
        if (r <= gradStart) {
            return startColor;
        }
        if (r >= gradEnd) {
            return endColor;
        }
        int span = gradEnd - gradStart;
        int pos = r - gradStart;
        if (steps > 1) {
            // Whole bands: band b of steps takes the colour at b / (steps - 1) of the way
            int band = pos * steps / span;
            pos = band * span / (steps - 1);
            if (pos > span) {
                pos = span;
            }
        }
        return mix(startColor, endColor, pos, span);
    }

    private static int mix(int a, int b, int pos, int span) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF;
            int cb = (b >>> shift) & 0xFF;
            result |= ((ca + (cb - ca) * pos / span) & 0xFF) << shift;
        }
        return result;
    }

    private static int opaque(int color) {
        if ((color >>> 24) == 0) {
            return color | 0xFF000000;
        }
        return color;
    }
}
