/*
 * Checks that IdentityPrefs generates an identity on the first call and returns the same one on
 * later calls, and that the app-lock check tells the main PIN from the decoy PIN. Each call builds
 * new IdentityPrefs objects over the same Robolectric context, so agreement between instances
 * shows the values are stored rather than held by one object.
 */
package id.dalvefen.app.data.local

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class IdentityPrefsTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun identityIsCreatedOnceAndKept() {
        val first = IdentityPrefs(context).getOrCreateIdentity()
        // The user ID has exactly six characters drawn from uppercase letters and the digits 2 to
        // 9, so 0 and 1 never appear.
        assertTrue(Regex("[A-Z2-9]{6}").matches(first.userId))
        assertEquals(16, first.meshIdHex.length)
        assertEquals(first, IdentityPrefs(context).getOrCreateIdentity())
        assertEquals(first, IdentityPrefs(context).getOrCreateIdentity())
    }

    @Test
    fun mainAndDecoyPinsAreTold() {
        val prefs = IdentityPrefs(context)
        // Before any PIN is set, the PIN that is registered later is still rejected.
        assertEquals(AppLockPinResult.REJECTED, prefs.verifyAppLockPin("1234"))
        prefs.setAppLockPins(mainPin = "1234", decoyPin = "9999")
        assertTrue(prefs.hasAppLock())
        assertEquals(AppLockPinResult.MAIN, prefs.verifyAppLockPin("1234"))
        assertEquals(AppLockPinResult.DECOY, prefs.verifyAppLockPin("9999"))
        assertEquals(AppLockPinResult.REJECTED, prefs.verifyAppLockPin("0000"))
    }
}
