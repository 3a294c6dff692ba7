package com.galsalio.sdk.ui.orientation.representation;

/**
 * A rotation as a unit quaternion (x, y, z, w), stamped with the time it was sampled at
 * (milliseconds since the recording started).
 */
public class Quaternion implements Cloneable {

    private float x, y, z, w = 1;
    private float time;

    public void setX(float x) { this.x = x; }
    public void setY(float y) { this.y = y; }
    public void setZ(float z) { this.z = z; }
    public void setW(float w) { this.w = w; }

    public float getTime() { return time; }
    public void setTime(float time) { this.time = time; }

    public void set(float x, float y, float z, float w) {
        this.x = x; this.y = y; this.z = z; this.w = w;
    }

    /** Hamilton product this * q: the rotation q followed by this one. */
    public Quaternion multiply(Quaternion q) {
        Quaternion r = new Quaternion();
        r.set(w * q.x + x * q.w + y * q.z - z * q.y,
              w * q.y - x * q.z + y * q.w + z * q.x,
              w * q.z + x * q.y - y * q.x + z * q.w,
              w * q.w - x * q.x - y * q.y - z * q.z);
        r.time = time;
        return r;
    }

    /** The inverse rotation (the conjugate, for a unit quaternion). */
    public Quaternion conjugate() {
        Quaternion r = clone();
        r.set(-x, -y, -z, w);
        return r;
    }

    @Override
    public Quaternion clone() {
        try {
            return (Quaternion) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** "x y z w", the form the keyframe JSON uses for a rotation. */
    @Override
    public String toString() {
        return x + " " + y + " " + z + " " + w;
    }
}
