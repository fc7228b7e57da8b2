/*
 * Fetches one position fix on a background thread through the JSR-179 location API and passes
 * latitude and longitude to the midlet's updateGpsPosition. localiseStart starts a new thread on
 * this object. run creates the provider on first use, pauses briefly, then blocks on getLocation
 * for up to 300 seconds. Failures are logged or printed rather than thrown, so a failed attempt
 * reports nothing.
 */
import javax.microedition.location.Criteria;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public final class LocationFetcher implements Runnable {
    private LocationProvider provider;
    private MIDlet midlet;

    public LocationFetcher(final MIDlet midlet) {
        this.provider = null;
        this.midlet = midlet;
    }

    public final void run() {
        try {
            // A failed creation leaves provider null, so the next run tries again; once created,
            // the provider is reused.
            if (this.provider == null) {
                this.createLocationProvider();
                // wait till the provider is ready
                try {
                    Thread.sleep(100L);
                } catch (final Exception ignored) {
                }
            }
            // Request the location, waiting at most 300 seconds
            // The JSR-179 timeout is in seconds. A latitude of exactly 0.0 is treated as no fix,
            // and nothing is reported.
            final QualifiedCoordinates qualifiedCoordinates = this.provider.getLocation(300).getQualifiedCoordinates();
            if (qualifiedCoordinates == null || qualifiedCoordinates.getLatitude() == 0.0) {
            } else {
                this.midlet.updateGpsPosition(qualifiedCoordinates.getLatitude(), qualifiedCoordinates.getLongitude());
            }
        }
        catch (LocationException ex) {
            System.out.println("Error: " + ex.getMessage());
        }
        catch (InterruptedException ex) {
            System.out.println("Error: " + ex.getMessage());
        }
        catch (Exception ex) {
            System.out.println("General exception ");
            System.out.println("Error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Each call starts another thread, so several requests can run at once on the same provider.
     */
    public final void localiseStart() {
        MIDlet.log("LocationFetcher.updateLocationInfo start thread");
        new Thread(this).start();
        MIDlet.log("    started thread");
    }

    /**
     * Sets no address, altitude, speed or course requirement. If creation throws, the message is
     * logged and provider keeps its old value.
     */
    private void createLocationProvider() {
        MIDlet.log("====> LocationFetcher.createLocationProvider");
        try {
            Criteria criteria = new Criteria();
            criteria.setPreferredPowerConsumption(1);
            criteria.setCostAllowed(MIDlet.first);
            criteria.setAddressInfoRequired(false);
            criteria.setAltitudeRequired(false);
            criteria.setSpeedAndCourseRequired(false);
            criteria.setHorizontalAccuracy(0);
            criteria.setVerticalAccuracy(0);
            this.provider = LocationProvider.getInstance(criteria);
        }
        catch (Exception ex) {
            MIDlet.log("createLocationProvider: " + ex.getMessage());
        }
        MIDlet.log("<==== LocationFetcher.createLocationProvider");
    }
}
