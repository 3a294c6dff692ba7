/*
 * Holds the device orientation as a shared quaternion and 4x4 rotation matrix guarded by
 * syncToken, and hands them out as the live matrix, a cloned quaternion or Euler angles. start()
 * registers this object as listener for each sensor in sensorList at game rate, run() only calls
 * start(), and stop() unregisters them. Fixed quaternions for 180 and ±90 degree turns about Z are
 * kept ready, and setOrientation swaps the signs of the 90 degree pair. initArray sizes the
 * recording buffers and the sample interval, while setSave and unSetSave toggle the save flag and
 * stamp the recording start time.
 */
package com.galsalio.sdk.ui.orientation.orientationProvider;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.galsalio.sdk.ui.orientation.representation.EulerAngles;
import com.galsalio.sdk.ui.orientation.representation.Matrixf4x4;
import com.galsalio.sdk.ui.orientation.representation.Quaternion;

import java.util.ArrayList;
import java.util.List;

public abstract class OrientationProvider implements SensorEventListener, Runnable {
	
	/**
	 * Values accepted by setOrientation; any other value leaves the 90 degree quaternions
	 * unchanged and only logs a message.
	 */
	public static final int PORTRAIT_MODE=1;
	public static final int LANDSCAPE_MODE=2;
	
    /**
     * Guards access to the current orientation data.
     */
    protected final Object syncToken = new Object();
    /**
     * The quaternion corresponding to the current phone orientation.
     */
    protected final Quaternion currentOrientationQuaternion;
    /**
     * The orientation as a rotation matrix.
     */
    protected final Matrixf4x4 currentOrientationRotationMatrix;
    /**
     * Recording buffers, null until initArray allocates them with duration*frequency+1 slots;
     * getAll returns afterMult and getNormalQuaternions returns all.
     */
    Quaternion[] afterMult;
    Quaternion[] all;
    Quaternion[] afterSubtraction;
    protected boolean save;
    /**
     * First rotation around Z axis
     * (180 degrees)
     */
    Quaternion rotateZ180_1;
    /**
     * Second rotation around Z axis
     * (180 degrees)
     */
    Quaternion rotateZ180_2;
    /**
     * First rotation around Z axis (90 degrees, direction depends on the orientation mode)
     */
    Quaternion rotateZ1;
    /**
     * Second rotation around Z axis (90 degrees, direction depends on the orientation mode)
     */
    Quaternion rotateZ2;
    /**
     * Read by isPortrait and isLandscape to choose the signs of rotateZ1 and rotateZ2.
     */
    private int orientation;
    /**
     * Wall-clock milliseconds stamped by setSave when a recording starts.
     */
    long startingTime;
    EulerAngles[] angles;
    String[] allQuaternions;
    protected int counter;
    public OrientationProvider(SensorManager _sensorManager) {
    	sensorManager = _sensorManager;
		counter=0;
		save=false;
		currentOrientationRotationMatrix = new Matrixf4x4();
		currentOrientationQuaternion = new Quaternion();
		rotateZ1=new Quaternion();
		rotateZ2=new Quaternion();
		rotateZ180_1 = new Quaternion();
        rotateZ180_2 = new Quaternion();
        // (x,y,z,w) = (0,0,1,0) is a unit quaternion with w = cos(θ/2) = 0, so a 180 degree turn
        // about Z; rotateZ180_2 writes the same turn with z = -1.
        rotateZ180_1.setX(0.0f);
        rotateZ180_1.setY(0.0f);
        rotateZ180_1.setZ(1.0f);
        rotateZ180_1.setW(0.0f);
        rotateZ180_2.setX(0.0f);
        rotateZ180_2.setY(0.0f);
        rotateZ180_2.setZ(-1.0f);
        rotateZ180_2.setW(0.0f);
        // Set before the branch below, so a new provider starts in landscape with rotateZ1 at -90
        // and rotateZ2 at +90 degrees; setOrientation can change this later.
        orientation=LANDSCAPE_MODE;
        if(isPortrait()){    
        	rotateZ2.setX(0f);
        	rotateZ2.setY(0f);
        	// 0.70711 is about sin 45° = cos 45°, so w = cos(θ/2) and z = sin(θ/2) give θ = 90
        	// degrees, and a negative z gives -90 degrees.
        	rotateZ2.setZ(-0.70711f);
        	rotateZ2.setW(0.70711f);
        	
            rotateZ1.setX(0f);
            rotateZ1.setY(0f);
            rotateZ1.setZ(0.70711f);
            rotateZ1.setW(0.70711f);
        }else if(isLandscape()){
        	rotateZ1.setX(0f);
        	rotateZ1.setY(0f);
        	rotateZ1.setZ(-0.70711f);
        	rotateZ1.setW(0.70711f);
        	
            rotateZ2.setX(0f);
            rotateZ2.setY(0f);
            rotateZ2.setZ(0.70711f);
            rotateZ2.setW(0.70711f);
        }else{
        	Log.i("Orientation", "Orientation error - Not defined");
        }
    }

    protected List<Sensor> sensorList = new ArrayList<Sensor>();
    protected SensorManager sensorManager;

    public void start() {
        // With an empty sensorList nothing is registered and no sensor events arrive.
        for (Sensor s : sensorList)
            sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        for (Sensor s : sensorList)
            sensorManager.unregisterListener(this, s);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // not used
    }

    /**
     * @return the current rotation of the phone as a matrix
     */
    public Matrixf4x4 getRotationMatrix() {
        // Returns the shared matrix itself, not a copy; the lock only covers reading the
        // reference, so later in-place changes to the matrix are visible to the caller.
        synchronized (syncToken) {
            return currentOrientationRotationMatrix;
        }
    }

    /**
     * @return the current phone orientation as a quaternion.
     */
    public Quaternion getQuaternion() {
        synchronized (syncToken) {
            // Hands out clone() of the guarded field, taken while holding the lock, instead of the
            // field itself.
            return currentOrientationQuaternion.clone();
        }
    }

    /**
     * A orientation measure used internally and describing a rotation around a fixed space axis.
     *
     * @return [0] = Azimuth - rotation around Z; [1] = Pitch - rotation around X; [2] = Roll - rotation around Y;
     */
    public EulerAngles getEulerAngles() {
        synchronized (syncToken) {
            final float[] matrixAngles = new float[3];
            // SensorManager.getOrientation fills azimuth, pitch and roll in radians, in that
            // order, from the rotation matrix array.
            SensorManager.getOrientation(currentOrientationRotationMatrix.matrix, matrixAngles);
            return new EulerAngles(matrixAngles[0], matrixAngles[1], matrixAngles[2]);
        }
    }
    protected float interval;
    public void initArray(int duration,int frequency){
    	// One slot per sample plus one, e.g. duration 10 and frequency 50 give 501 slots in each
    	// buffer.
    	allQuaternions=new String[duration*frequency+1];
    	all = new Quaternion[duration*frequency+1];
        afterSubtraction = new Quaternion[duration*frequency+1];
        afterMult = new Quaternion[duration*frequency+1];
        angles = new EulerAngles[duration*frequency+1];
        // Sample spacing in milliseconds: frequency 50 gives 1000 * 0.02 = 20 ms; frequency 0
        // gives Infinity because the division is done in float.
        interval=1000*(1.0f/frequency);
    }
    public void setSave(){
    	save=true;
    	startingTime=System.currentTimeMillis();
    }
    public void unSetSave(){
    	save=false;
    }
    public String[] getAllQuaternions(){
    	return allQuaternions;
    }
    public Quaternion[] getAll(){
    	return afterMult;
    }
    public Quaternion[] getNormalQuaternions(){
    	return all;
    }
    public EulerAngles[] getAngles(){
    	return angles;
    }
    @Override
    public void run(){
    	// On a thread this only registers the listeners, after which run returns and the thread
    	// ends.
    	start();
        
    }
    
    /**
     * Repeats the constructor's sign choice for the new mode: portrait sets rotateZ1 to +90 and
     * rotateZ2 to -90 degrees about Z, landscape the reverse.
     */
    public void setOrientation(int orien){
    	orientation=orien;
    	if(isPortrait()){    
        	rotateZ2.setX(0f);
        	rotateZ2.setY(0f);
        	rotateZ2.setZ(-0.70711f);
        	rotateZ2.setW(0.70711f);
        	
            rotateZ1.setX(0f);
            rotateZ1.setY(0f);
            rotateZ1.setZ(0.70711f);
            rotateZ1.setW(0.70711f);
        }else if(isLandscape()){
        	rotateZ1.setX(0f);
        	rotateZ1.setY(0f);
        	rotateZ1.setZ(-0.70711f);
        	rotateZ1.setW(0.70711f);
        	
            rotateZ2.setX(0f);
            rotateZ2.setY(0f);
            rotateZ2.setZ(0.70711f);
            rotateZ2.setW(0.70711f);
        }else{
        	Log.i("Orientation", "Orientation error - Not defined");
        }
    }
    public boolean isPortrait(){
    	return orientation==PORTRAIT_MODE;
    }
    public boolean isLandscape(){
    	return orientation==LANDSCAPE_MODE;
    }
}
