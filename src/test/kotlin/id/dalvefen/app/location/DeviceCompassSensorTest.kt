/*
 * Sends one rotation-vector event through Robolectric's shadow SensorManager and checks the
 * heading that DeviceCompassSensor.azimuthFlow emits. The collector is launched on
 * Dispatchers.Unconfined, so it runs on the calling thread up to its first suspension. The event
 * is sent and the job is cancelled from the same thread, after which the list holds whatever
 * headings arrived.
 */
package id.dalvefen.app.location

import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceCompassSensorTest {
    @Test
    fun deviceLyingFlatWithItsTopToTheEastHeads90Degrees() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val rotationVector = SensorBuilder.newBuilder().setType(Sensor.TYPE_ROTATION_VECTOR).build()
        shadowOf(sensorManager).addSensor(rotationVector)

        val headings = mutableListOf<Float>()
        val job = CoroutineScope(Dispatchers.Unconfined).launch {
            DeviceCompassSensor(app).azimuthFlow().collect { headings += it }
        }
        // Unit quaternion for a turn of -90° about the vertical axis: clockwise seen from above.
        val half = Math.toRadians(-45.0)
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(
                rotationVector, floatArrayOf(0f, 0f, sin(half).toFloat(), cos(half).toFloat())
            ).build()
        )
        job.cancel()

        // single() also requires exactly one emission, and the 0.5° tolerance absorbs float
        // rounding.
        assertEquals(90f, headings.single(), 0.5f)
    }
}
