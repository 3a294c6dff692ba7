package com.galsalio.sdk.ui.orientation.orientationProvider;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.galsalio.sdk.ui.orientation.representation.EulerAngles;
import com.galsalio.sdk.ui.orientation.representation.Quaternion;

/**
 * Orientation from the rotation vector sensor (the platform's fusion of gyroscope, accelerometer
 * and compass). While saving, each sample goes into the slot of its time (one slot per interval):
 * "all" holds the raw orientation, "afterSubtraction" the rotation since the first sample, and
 * "afterMult" that rotation turned into the camera's frame by rotateZ1 and rotateZ2.
 */
public class ImprovedOrientationSensor2Provider extends OrientationProvider {

    private final float[] q = new float[4];
    private Quaternion mStart;

    public ImprovedOrientationSensor2Provider(SensorManager sensorManager) {
        super(sensorManager);
        Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotationVector != null) {
            sensorList.add(rotationVector);
        }
    }

    @Override
    public void setSave() {
        mStart = null;
        counter = 0;
        super.setSave();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) {
            return;
        }
        // getQuaternionFromVector gives w, x, y, z
        SensorManager.getQuaternionFromVector(q, event.values);
        synchronized (syncToken) {
            currentOrientationQuaternion.set(q[1], q[2], q[3], q[0]);
            SensorManager.getRotationMatrixFromVector(currentOrientationRotationMatrix.matrix, event.values);
            if (save && all != null) {
                long elapsed = System.currentTimeMillis() - startingTime;
                int slot = Math.round(elapsed / interval);
                if (slot < all.length) {
                    Quaternion sample = currentOrientationQuaternion.clone();
                    sample.setTime(elapsed);
                    if (mStart == null) {
                        mStart = sample;
                    }
                    all[slot] = sample;
                    afterSubtraction[slot] = mStart.conjugate().multiply(sample);
                    afterMult[slot] = rotateZ1.multiply(afterSubtraction[slot]).multiply(rotateZ2);
                    afterMult[slot].setTime(elapsed);
                    float[] a = new float[3];
                    SensorManager.getOrientation(currentOrientationRotationMatrix.matrix, a);
                    angles[slot] = new EulerAngles(a[0], a[1], a[2]);
                    allQuaternions[slot] = sample.toString();
                    counter++;
                }
            }
        }
    }
}
