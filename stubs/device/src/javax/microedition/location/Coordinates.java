// Device stand-in for the JSR-179 Location API: a point given by latitude and longitude in
// degrees (WGS84).
package javax.microedition.location;

public class Coordinates {
    private final double latitude;
    private final double longitude;

    public Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
