/*
 * Streams accelerometer and gyroscope readings into the AR session as paired IMU samples. Start
 * commands carry the int extra "type": 0 registers both listeners at the fastest rate, 1
 * unregisters them, and any other value or a missing extra does nothing. The gyroscope listener
 * only stores its latest reading; each accelerometer event pairs with that reading and pushes both
 * with the accelerometer's timestamp. Until a first gyroscope reading arrives, accelerometer
 * events are dropped.
 */
package com.vivo.arruler.service;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.fentaria.sdk.arplus.Session;
import com.fentaria.sdk.arplus.Vector3;

public class SensorService extends Service {
    private static final String TAG = "SensorService";
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor gyroscope;
    private boolean accelRegistered = false;
    private boolean gyroRegistered = false;
    /**
     * Latest gyroscope reading, shared between the two listeners; it is not cleared on unregister,
     * so after re-registering the first accelerometer events may pair with the reading from
     * before.
     */
    Vector3 gyroVector = null;
    private SensorEventListener accListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            Log.i(TAG, "onSensorChanged: accListener");
            // values[0], values[1] and values[2] are the x, y and z axes of the event.
            Vector3 accVector = new Vector3(event.values[0], event.values[1], event.values[2]);
            if (gyroVector != null) {
                pushImuData(accVector, gyroVector, event.timestamp);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    private SensorEventListener gyroListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            Log.i(TAG, "onSensorChanged: gyroListener");
            gyroVector = new Vector3(event.values[0], event.values[1], event.values[2]);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };
    private long lastTimestamp = 0;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate: ");
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        gyroVector = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int type = intent.getIntExtra("type", -1);
            if (type == 0) {
                registerListeners();
            } else if (type == 1) {
                unregisterListeners();
            }
        }
        // The system does not recreate the service after killing it unless start commands are
        // pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy: ");
        unregisterListeners();
        super.onDestroy();
    }

    private void registerListeners() {
        Log.i(TAG, "registerSensorListener: ");
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        }
        if (sensorManager != null) {
            // Each flag holds registerListener's result, so a sensor that failed to register is
            // retried on the next start while one already registered is not added twice.
            if (!accelRegistered) {
                accelRegistered = sensorManager.registerListener(accListener, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (!gyroRegistered) {
                gyroRegistered = sensorManager.registerListener(gyroListener, gyroscope, SensorManager.SENSOR_DELAY_FASTEST);
            }
        }
    }

    private void unregisterListeners() {
        Log.i(TAG, "unregisterSensorListener: ");
        if (sensorManager != null) {
            sensorManager.unregisterListener(accListener);
            sensorManager.unregisterListener(gyroListener);
            accelRegistered = false;
            gyroRegistered = false;
            // Nulling the manager makes a second unregister call skip the work; registerListeners
            // fetches the manager again but reuses the sensors found in onCreate.
            sensorManager = null;
        }
    }

    private void pushImuData(Vector3 acceleration, Vector3 angularVel, long timestamp) {
        Session.pushImuData(timestamp, acceleration, angularVel);
    }
}
