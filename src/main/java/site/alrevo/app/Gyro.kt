package site.alrevo.app

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Gyro look. Sums gyro rates between reads, using the gravity sensor to find the up axis, and
 * reports the phone's tilt for steering.
 */
class Gyro(context: Context) : SensorEventListener {
    private val sensors = context.getSystemService(SensorManager::class.java)!!
    private val gyroscope: Sensor? = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    private val gravitySensor: Sensor? = sensors.getDefaultSensor(Sensor.TYPE_GRAVITY)
    val available: Boolean get() = gyroscope != null
    private val lock = Any()
    private var accX = 0.0; private var accY = 0.0
    private var lastTimestamp = 0L
    private var running = false
    private var smoothX = 0.0; private var smoothY = 0.0
    private var rotation = Surface.ROTATION_90

    fun setRunning(on: Boolean, rotation: Int) {
        // Rotation is stored even when the running state does not change, so a turn of the display
        // while running still takes effect.
        synchronized(lock) { this.rotation = rotation }
        if (!available || on == running) return
        running = on
        if (on) {
            // The sampling period is in microseconds: 8333 µs is about 120 Hz.
            sensors.registerListener(this, gyroscope, 8333)   // ~120 Hz
            gravitySensor?.let { sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        } else {
            sensors.unregisterListener(this)
            // Clearing the timestamp makes the first event after a restart only set a start time,
            // instead of measuring a step across the pause.
            synchronized(lock) { accX = 0.0; accY = 0.0; lastTimestamp = 0 }
            smoothX = 0.0; smoothY = 0.0
        }
    }

    /** Read-and-clear the accumulated rotation since the last read, as a rate over [elapsed]
     *  seconds. Slow rates are smoothed and very small ones damped. */
    fun rate(active: Boolean, elapsed: Double): Pair<Double, Double> {
        // Read and clear in one locked step so that no event lands between them and gets lost.
        val (ax, ay) = synchronized(lock) {
            val out = accX to accY; accX = 0.0; accY = 0.0; out
        }
        if (!active || elapsed <= 0) { smoothX = 0.0; smoothY = 0.0; return 0.0 to 0.0 }
        val rawX = ax / elapsed; val rawY = ay / elapsed
        val below = 0.035; val above = 0.14
        // This is the weight of the raw rate. It is 0 at a speed of 0.035 or below and 1 at 0.14
        // or above. At 0.0875 it is 0.5, an even mix of raw and smoothed.
        val keep = min(1.0, max(0.0, (hypot(rawX, rawY) - below) / (above - below)))
        smoothX = smoothX * 0.5 + rawX * 0.5; smoothY = smoothY * 0.5 + rawY * 0.5
        val lo = (1 - keep)
        return rateTighten(rawX * keep + smoothX * lo) to rateTighten(rawY * keep + smoothY * lo)
    }

    /**
     * Below 0.026 the rate shrinks quadratically, so 0.013 becomes 0.0065. Both branches give
     * 0.026 at the threshold, so there is no jump.
     */
    private fun rateTighten(v: Double): Double =
        if (abs(v) < 0.026) v * abs(v) / 0.026 else v

    /** The angle (radians) the phone is tilted for the driving wheel, adjusted for display rotation;
     *  null without gravity data or when the phone lies too flat. */
    fun steeringAngle(): Double? {
        val (gravity, rot) = synchronized(lock) { gravity to rotation }
        gravity ?: return null
        val right = if (rot == Surface.ROTATION_90) -gravity[1] else gravity[1]
        val face = if (rot == Surface.ROTATION_90) gravity[0] else -gravity[0]
        // With less than 0.3 g of gravity along these two axes the angle is unsteady, so null is
        // returned.
        return if (hypot(right, face) > 0.3) atan2(right, -face) else null
    }

    // Negated gravity in g, null until the first gravity event.
    private var gravity: DoubleArray? = null

    override fun onSensorChanged(event: SensorEvent) {
        synchronized(lock) {
            if (event.sensor.type == Sensor.TYPE_GRAVITY) {
                gravity = doubleArrayOf(-event.values[0] / 9.81, -event.values[1] / 9.81, -event.values[2] / 9.81)
                return
            }
            val prev = lastTimestamp
            // The timestamp advances even before gravity data exists, so the first rate after
            // gravity arrives spans only one gyro interval.
            lastTimestamp = event.timestamp
            val gravity = gravity ?: return   // no rate without knowing the up axis
            if (prev == 0L) return
            // The step is clamped to 0 to 50 ms, so a late or out-of-order event adds no large or
            // negative step.
            val dt = min(max((event.timestamp - prev) / 1_000_000_000.0, 0.0), 0.05)
            val wx = event.values[0]; val wy = event.values[1]; val wz = event.values[2]   // rad/s
            val mag = sqrt(gravity[0] * gravity[0] + gravity[1] * gravity[1] + gravity[2] * gravity[2])
            // Projects the angular velocity onto the gravity axis, which is turning around the
            // vertical. The 0.1 g floor avoids dividing by a near-zero length.
            val up = if (mag > 0.1) (wx * gravity[0] + wy * gravity[1] + wz * gravity[2]) / mag else 0.0
            accX += up * dt
            accY += (if (rotation != Surface.ROTATION_90) -wy else wy) * dt
        }
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
