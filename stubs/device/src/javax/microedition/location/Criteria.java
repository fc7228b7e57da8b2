// Device stand-in for the JSR-179 Location API: the selection criteria an application hands to
// LocationProvider.getInstance. It only keeps what the application sets; the stand-in provider
// has a single position source and accepts any criteria.
package javax.microedition.location;

public class Criteria {
    private int preferredPowerConsumption;
    private boolean costAllowed = true;
    private boolean addressInfoRequired;
    private boolean altitudeRequired;
    private boolean speedAndCourseRequired;
    private int horizontalAccuracy;
    private int verticalAccuracy;

    public Criteria() {
    }

    public void setPreferredPowerConsumption(int level) {
        preferredPowerConsumption = level;
    }

    public void setCostAllowed(boolean costAllowed) {
        this.costAllowed = costAllowed;
    }

    public void setAddressInfoRequired(boolean required) {
        addressInfoRequired = required;
    }

    public void setAltitudeRequired(boolean required) {
        altitudeRequired = required;
    }

    public void setSpeedAndCourseRequired(boolean required) {
        speedAndCourseRequired = required;
    }

    public void setHorizontalAccuracy(int accuracy) {
        horizontalAccuracy = accuracy;
    }

    public void setVerticalAccuracy(int accuracy) {
        verticalAccuracy = accuracy;
    }
}
