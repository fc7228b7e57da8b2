// Device stand-in for the JSR-179 Location API: the listener type. The application never
// registers one; it only checks by name that the Location API is present.
package javax.microedition.location;

public interface LocationListener {
}
