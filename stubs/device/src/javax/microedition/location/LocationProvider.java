// Device stand-in for the JSR-179 Location API: the position source of the emulated phone.
// The position is taken from the system properties stub.lat and stub.lon (decimal degrees),
// read again at every getLocation so that a run can move the phone. Without them (or with a
// value that is not a number) the phone has no fix and getLocation throws LocationException.
package javax.microedition.location;

public class LocationProvider {
    private final Criteria criteria;

    private LocationProvider(Criteria criteria) {
        this.criteria = criteria;
    }

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        return new LocationProvider(criteria);
    }

    /**
     * @param timeout seconds to wait for a fix; -1 means the provider's default
     */
    public Location getLocation(int timeout) throws LocationException, InterruptedException {
        if (timeout == 0 || timeout < -1) {
            throw new IllegalArgumentException("timeout: " + timeout);
        }
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        String lat = System.getProperty("stub.lat");
        String lon = System.getProperty("stub.lon");
        if (lat == null || lon == null) {
            throw new LocationException("no position fix");
        }
        try {
            return new Location(new QualifiedCoordinates(Double.parseDouble(lat.trim()), Double.parseDouble(lon.trim())));
        } catch (NumberFormatException e) {
            throw new LocationException("no position fix: " + e.getMessage());
        }
    }
}
