/*
 * Listens to the accelerometer and calls a callback, at most once per second, when acceleration
 * beyond gravity passes a threshold. start must run for events to arrive, and stop unregisters the
 * listener. On a device without an accelerometer, start does nothing.
 */
package com.sollemex.fieldwatch.lock

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/** Calls [onShake] when the device is shaken hard. */
class ShakeDetector(
    private val sensorManager: SensorManager,
    private val onShake: () -> Unit
) : SensorEventListener {

    /**
     * Starts at zero, so the first strong shake always fires.
     */
    private var lastShakeAtMillis = 0L

    fun start() {
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME)
    }

    fun stop() = sensorManager.unregisterListener(this)

    override fun onSensorChanged(event: SensorEvent) {
        // Acceleration beyond gravity, in m/s².
        val acceleration = sqrt(
            event.values[0] * event.values[0] +
                event.values[1] * event.values[1] +
                event.values[2] * event.values[2]
        ) - SensorManager.GRAVITY_EARTH
        // A device at rest reads about 9.81 m/s² in total, which comes to near zero here; the
        // total must exceed about 21.8 m/s² to count.
        if (acceleration > THRESHOLD) {
            val now = System.currentTimeMillis()
            // The one-second cooldown uses wall-clock time, so a burst of rapid readings triggers
            // only once.
            if (now - lastShakeAtMillis > COOLDOWN_MILLIS) {
                lastShakeAtMillis = now
                onShake()
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    companion object {
        private const val THRESHOLD = 12.0f
        private const val COOLDOWN_MILLIS = 1_000L
    }
}
