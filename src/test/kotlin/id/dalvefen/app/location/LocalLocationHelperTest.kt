/*
 * Runs LocalLocationHelper against Robolectric's shadow LocationManager, with fine-location
 * permission granted in both tests. One test simulates a GPS fix and checks the snapshot built
 * from it, then checks that LocationPayload survives an encode/decode round trip. The other test
 * switches system location off and expects only the default fallback.
 */
package id.dalvefen.app.location

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalLocationHelperTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Test
    fun shadowFixBecomesTheSnapshotThatThePayloadCarries() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -6.2; longitude = 106.8; accuracy = 7.6f; time = 1_700_000_123_456L
            altitude = 12.0; speed = 2.5f
        }
        shadowOf(locationManager).simulateLocation(fix)

        val snap = LocalLocationHelper(app).getLastKnownSnapshot()
        // The expected snapshot shows the conversions made. Accuracy 7.6 f becomes 7, which is
        // truncated rather than rounded. The time 1_700_000_123_456 ms becomes 1_700_000_123 s.
        // Provider, altitude and speed are carried over, and the last field stays null.
        assertEquals(GpsSnapshot(-6.2, 106.8, 7, 1_700_000_123L, "gps", false, 12.0, 2.5f, null), snap)
        // The decoded value is compared with from(snap), not with snap, so snapshot fields that
        // the payload does not carry may differ.
        assertEquals(LocationPayload.from(snap), LocationPayload.decode(LocationPayload.encode(snap)))
    }

    @Test
    fun locationSwitchedOffGivesOnlyTheFallback() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setLocationEnabled(false)
        val helper = LocalLocationHelper(app)

        assertFalse(helper.isSystemLocationEnabled())
        // The 100 ms timeout keeps the test short, and the result must carry the fallback flag.
        assertTrue(runBlocking { helper.getHighAccuracySnapshot(timeoutMs = 100L) }.isDefaultFallback)
    }
}
