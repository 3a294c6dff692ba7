package com.galsalio.sdk.ui.orientation.representation;

/**
 * An orientation as azimuth (around Z), pitch (around X) and roll (around Y), in radians.
 */
public class EulerAngles {

    public final float azimuth;
    public final float pitch;
    public final float roll;

    public EulerAngles(float azimuth, float pitch, float roll) {
        this.azimuth = azimuth;
        this.pitch = pitch;
        this.roll = roll;
    }
}
