/*
 * A bound service that counts steps and pushes the counts into GameState. After binding through
 * GameServiceBinder, a client must call Initialize, which gets the SensorManager and registers the
 * service for the step-counter sensor. If GameState reports no step sensor, it also registers an
 * accelerometer listener that detects steps from alternating peaks and valleys in the averaged
 * signal. Hardware counts go to nSteps and setNumSteps; accelerometer counts go to nStepsAcc and
 * setNumAccSteps.
 */
package com.cyvevia.walkerschoice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class GameService extends Service implements SensorEventListener {


    private final IBinder binder = new GameServiceBinder();
    private SensorManager sensorManager;
    private Context context;
    private int nSteps = 0;
    /**
     * Holds the first counter reading, because the step-counter sensor reports a running total
     * rather than per-event steps.
     */
    private int initialCounterSteps = 0;
    private boolean hasStepCounterSensor = false;
    private float previousY = 0;
    private int nStepsAcc = 0;
    private static final int STEP_MAX_DELAY = 5000;

    // ********* ACCELEROMETER EMULATED STEP COUNTER FIELDS ******************

    private static final float ACCEL_STEP_THRESHOLD= 1.2f;

    /**
     * The minimum swing, in scaled units, between a valley and a peak before a reversal can count
     * as a step.
     */
    private float mLimit = 10;
    /**
     * History arrays for the accelerometer detector: the last sample value, the last direction,
     * the last minimum (row 0) and maximum (row 1), and the previous swing size.
     */
    private float mLastValues[] = new float[3*2];
    private float mScale[] = new float[2];
    private float mYOffset;

    private float mLastDirections[] = new float[3*2];
    private float mLastExtremes[][] = { new float[3*2], new float[3*2] };
    private float mLastDiff[] = new float[3*2];
    /**
     * Set to -1 when no step has been matched, otherwise the extreme type (0 or 1) at which the
     * last step was counted.
     */
    private int mLastMatch = -1;


    public void Initialize(Context activityContext) {

        context = activityContext;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

        // Enable batching with a max report latency of STEP_MAX_DELAY microseconds
        boolean batchMode = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL,
                STEP_MAX_DELAY);

        if (!batchMode)
            Log.w("GameService", "Could not register sensor listener in batch mode.");

        // The accelerometer fallback depends on the flag stored in GameState, not on whether
        // getDefaultSensor found a step counter above.
        hasStepCounterSensor = GameState.getInstance().getHasStepSensor();

        // Without a step counter sensor, count steps from the accelerometer
        if (!hasStepCounterSensor) {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            sensorManager.registerListener(accelEventListener, accelerometer,
                    SensorManager.SENSOR_DELAY_NORMAL);

            int h = 480;
            // With h = 480 the offset is 240. The scale factors map raw readings into that same
            // range, negated.
            mYOffset = h * 0.5f;
            mScale[0] = -(h * 0.5f * (1.0f / (SensorManager.STANDARD_GRAVITY * 2)));
            mScale[1] = -(h * 0.5f * (1.0f / (SensorManager.MAGNETIC_FIELD_EARTH_MAX)));
        }


    }

    @Override
    public void onDestroy(){
        // Guards against Initialize never having been called, in which case no listeners were
        // registered.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager.unregisterListener(accelEventListener);
        }
    }

    public int getNumSteps(){
        return this.nSteps;
    }

    public float getnStepsAcc (){return this.nStepsAcc;}

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Captured only while the stored value is below 1, so a counter whose first reading is 0
        // gets re-captured on the next event.
        if (initialCounterSteps < 1) {
            // initial value
            initialCounterSteps = (int) event.values[0];
        }

        // Steps since the first counter value, then added back onto that value
        nSteps = (int) event.values[0] - initialCounterSteps;
        nSteps = initialCounterSteps + nSteps;

        GameState.getInstance().setNumSteps(nSteps);

        Log.i("GameService", "New step detected by STEP_COUNTER sensor. Total step count: " + nSteps);

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * Lets bound clients in the same process reach the service instance to call Initialize and the
     * step getters.
     */
    public class GameServiceBinder extends Binder {
        GameService getService() {
            return GameService.this;
        }
    }


    private SensorEventListener accelEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            // Averages the three axes after mapping each through the offset and scale, giving one
            // value per sample.
            float vSum = 0;
            for (int i=0 ; i<3 ; i++) {
                final float v = mYOffset + event.values[i] * mScale[1];
                vSum += v;
            }
            int k = 0;
            float v = vSum / 3;

            // +1 when the value rose, -1 when it fell, 0 when it stayed the same.
            float direction = (v > mLastValues[k] ? 1 : (v < mLastValues[k] ? -1 : 0));
            if (direction == - mLastDirections[k]) {
                // Direction changed
                int extType = (direction > 0 ? 0 : 1); // minimum or maximum?
                mLastExtremes[extType][k] = mLastValues[k];
                float diff = Math.abs(mLastExtremes[extType][k] - mLastExtremes[1 - extType][k]);

                if (diff > mLimit) {

                    // A step needs consecutive swings of similar size. For example, a previous
                    // swing of 30 and a current swing of 24 passes both tests, since 24 > 20 and
                    // 30 > 8.
                    boolean isAlmostAsLargeAsPrevious = diff > (mLastDiff[k]*2/3);
                    boolean isPreviousLargeEnough = mLastDiff[k] > (diff/3);
                    // Blocks counting when the last matched step was at the opposite extreme type.
                    boolean isNotContra = (mLastMatch != 1 - extType);

                    if (isAlmostAsLargeAsPrevious && isPreviousLargeEnough && isNotContra) {
                        Log.i("GameService", "step");
                        nStepsAcc++;
                        GameState.getInstance().setNumAccSteps(nStepsAcc);
                        mLastMatch = extType;
                    }
                    else {
                        mLastMatch = -1;
                    }
                }
                // Saved even when the swing is below mLimit, so the next reversal is always
                // compared against the latest swing.
                mLastDiff[k] = diff;
            }
            mLastDirections[k] = direction;
            mLastValues[k] = v;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };
}
