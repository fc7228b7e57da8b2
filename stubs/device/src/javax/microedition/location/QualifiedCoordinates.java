// Device stand-in for the JSR-179 Location API: coordinates as delivered in a position fix.
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {
    public QualifiedCoordinates(double latitude, double longitude) {
        super(latitude, longitude);
    }
}
