// Server stand-in: part of a small replacement for the app's server, written from what the app
// sends and parses. The map tiles: the metadata (Box, Center) is computed from the POINT
// lon,lat,radius and the N/E tile offsets; the image is a plain 256x256 PNG drawn with
// javax.imageio in place of a real map renderer (a light background, a grid and the centre).
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import javax.imageio.ImageIO;

final class Tiles {
    static final double METRES_PER_DEGREE = 111320.0;

    private Tiles() {
    }

    /**
     * GetTileMetadata: the tile centred on POINT spans radius metres each way; N and E move it by
     * whole tiles north and east. The URL uses '#' for '&', which the app turns back.
     */
    static String metadata(String host, String point, int north, int east) {
        String[] p = point.split(",");
        double lon = Double.parseDouble(p[0].trim());
        double lat = Double.parseDouble(p[1].trim());
        double radius = Double.parseDouble(p[2].trim());
        double dLat = radius / METRES_PER_DEGREE;
        double dLon = radius / (METRES_PER_DEGREE * Math.max(0.01, Math.cos(Math.toRadians(lat))));
        double cLat = lat + north * 2 * dLat;
        double cLon = lon + east * 2 * dLon;
        String url = "http://" + host + "/map/Tile.ashx?BBOX=" + f(cLon - dLon) + "," + f(cLat - dLat) + ","
            + f(cLon + dLon) + "," + f(cLat + dLat) + "#WIDTH=256#HEIGHT=256";
        return "<TileMetadata><URL>" + url + "</URL><Box><MinLat>" + f(cLat - dLat) + "</MinLat><MaxLat>" + f(cLat + dLat)
            + "</MaxLat><MinLon>" + f(cLon - dLon) + "</MinLon><MaxLon>" + f(cLon + dLon) + "</MaxLon></Box><Center><Lat>"
            + f(cLat) + "</Lat><Lon>" + f(cLon) + "</Lon></Center></TileMetadata>";
    }

    /** The tile image for BBOX=minLon,minLat,maxLon,maxLat. */
    static byte[] image(String bbox) throws IOException {
        String label = "";
        if (bbox != null) {
            String[] b = bbox.split(",");
            double lon = (Double.parseDouble(b[0]) + Double.parseDouble(b[2])) / 2;
            double lat = (Double.parseDouble(b[1]) + Double.parseDouble(b[3])) / 2;
            label = f(lat) + ", " + f(lon);
        }
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xEDE8DC));
        g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(0xD0C8B8));
        for (int x = 0; x <= 256; x += 32) {
            g.drawLine(x, 0, x, 255);
            g.drawLine(0, x, 255, x);
        }
        g.setColor(new Color(0x9A9080));
        g.drawRect(0, 0, 255, 255);
        try {
            g.drawString(label, 8, 250);
        } catch (Throwable noFonts) {
            // a host without fonts gets the tile without its label
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static String f(double d) {
        return String.format(Locale.ROOT, "%.6f", d);
    }
}
