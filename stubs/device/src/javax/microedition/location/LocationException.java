// Device stand-in for the JSR-179 Location API: the checked exception thrown when no provider
// can be had or no position fix is available.
package javax.microedition.location;

public class LocationException extends Exception {
    public LocationException() {
    }

    public LocationException(String message) {
        super(message);
    }
}
