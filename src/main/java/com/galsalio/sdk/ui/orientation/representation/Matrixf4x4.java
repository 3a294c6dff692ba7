package com.galsalio.sdk.ui.orientation.representation;

/**
 * A 4x4 rotation matrix in the row-major float[16] layout that SensorManager reads and writes.
 */
public class Matrixf4x4 {

    public final float[] matrix = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
}
