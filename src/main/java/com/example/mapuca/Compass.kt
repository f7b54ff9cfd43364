/*
 * Turns accelerometer and magnetometer readings into a compass heading. start registers this
 * object for both sensors, and onSensorChanged keeps the latest reading of each. Once both have
 * arrived, it derives a rotation matrix and an azimuth and hands it to the listener. stop
 * unregisters this object from every sensor. A reading that arrives before setListener is computed
 * and dropped.
 */
package com.example.mapuca

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Brújula a partir del acelerómetro y del magnetómetro: informa del azimut en grados (0 = norte,
 * 90 = este) a su listener. Sin alguno de los dos sensores no está disponible.
 */
class Compass(context: Context) : SensorEventListener {

    interface CompassListener {
        fun onNewAzimuth(azimuth: Float)
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelerometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val magnetometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    private var listener: CompassListener? = null

    /**
     * The latest reading of each sensor; the flags stay false until that sensor's first event, so
     * no azimuth comes from an unfilled array.
     */
    private val gravity = FloatArray(3)
    private val geomagnetic = FloatArray(3)
    private var hasGravity = false
    private var hasGeomagnetic = false
    private val rotationMatrix = FloatArray(9)
    private val orientation = FloatArray(3)

    fun isCompassAvailable(): Boolean = accelerometer != null && magnetometer != null

    fun setListener(listener: CompassListener) {
        this.listener = listener
    }

    fun start() {
        // Without both sensors nothing is registered, so no azimuth ever arrives.
        if (!isCompassAvailable()) return
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME)
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME)
    }

    fun stop() {
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                System.arraycopy(event.values, 0, gravity, 0, 3)
                hasGravity = true
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                System.arraycopy(event.values, 0, geomagnetic, 0, 3)
                hasGeomagnetic = true
            }
        }
        // getRotationMatrix returns false when the readings yield no usable matrix, for example in
        // free fall, and that event then reports nothing.
        if (hasGravity && hasGeomagnetic &&
            SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)
        ) {
            SensorManager.getOrientation(rotationMatrix, orientation)
            // orientation[0] is in radians from -π to π: -π/2 gives -90°, and (-90 + 360) % 360 =
            // 270, while 45° stays 45 because 405 % 360 = 45.
            val azimuth = (Math.toDegrees(orientation[0].toDouble()).toFloat() + 360f) % 360f
            listener?.onNewAzimuth(azimuth)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
