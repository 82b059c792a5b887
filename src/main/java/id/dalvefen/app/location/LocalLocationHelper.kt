/*
 * This device's own position through Android's LocationManager. Fixes become GpsSnapshots through
 * toGpsSnapshot; with no fix at all the default snapshot (isDefaultFallback) is returned, never
 * null. Continuous updates run while the activity is visible and also keep the newest fix here, so
 * getLastKnownSnapshot sees it. The transparency notification tells the user that a contact has
 * received this device's location.
 */
package id.dalvefen.app.location

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

class LocalLocationHelper(private val context: Context) {
    private val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Newest fix that reached this helper through its own listeners. */
    @Volatile
    private var latestFix: Location? = null

    /** Listener of the continuous updates; null while they are stopped. */
    private var activeListener: LocationListenerCompat? = null

    fun hasLocationPermission(): Boolean =
        isGranted(Manifest.permission.ACCESS_FINE_LOCATION) ||
            isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)

    /** The device-wide location switch, independent of this app's permission. */
    fun isSystemLocationEnabled(): Boolean = LocationManagerCompat.isLocationEnabled(locationManager)

    /** Newest fix any provider still holds, or the default fallback snapshot when there is none. */
    fun getLastKnownSnapshot(): GpsSnapshot = newestKnownFix()?.toGpsSnapshot() ?: GpsSnapshot.default()

    /**
     * A known fix no older than maxPeekAgeMs is returned at once. Otherwise GPS and network are
     * asked for a fresh fix: the first GPS fix wins, and when timeoutMs passes without one the most
     * accurate network fix is used, then the older known fix, then the default fallback.
     */
    suspend fun getHighAccuracySnapshot(
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        maxPeekAgeMs: Long = DEFAULT_MAX_PEEK_AGE_MS
    ): GpsSnapshot {
        val known = newestKnownFix()
        if (known != null && System.currentTimeMillis() - known.time <= maxPeekAgeMs) {
            return known.toGpsSnapshot()
        }
        val providers = FRESH_PROVIDERS.filter {
            runCatching { locationManager.isProviderEnabled(it) }.getOrDefault(false)
        }
        val fresh = if (providers.isEmpty() || !hasLocationPermission()) null else awaitFreshFix(providers, timeoutMs)
        return (fresh ?: known)?.toGpsSnapshot() ?: GpsSnapshot.default()
    }

    /** Starts GPS and network updates on the main looper; a running set of updates is replaced. */
    fun startActiveLocationUpdates(onUpdate: (GpsSnapshot) -> Unit) {
        stopActiveLocationUpdates()
        if (!hasLocationPermission()) return
        val listener = LocationListenerCompat { fix ->
            latestFix = fix
            onUpdate(fix.toGpsSnapshot())
        }
        activeListener = listener
        for (provider in FRESH_PROVIDERS) {
            // A provider this device lacks throws; the other one still runs.
            runCatching {
                locationManager.requestLocationUpdates(
                    provider, ACTIVE_INTERVAL_MS, ACTIVE_MIN_DISTANCE_M, listener, Looper.getMainLooper()
                )
            }
        }
    }

    fun stopActiveLocationUpdates() {
        activeListener?.let { locationManager.removeUpdates(it) }
        activeListener = null
    }

    /**
     * Transparansi: beri tahu pengguna bahwa lokasinya terkirim ke requesterName. One notification
     * per requester, so several requesters stay visible side by side.
     */
    fun showLocationTransparencyNotification(requesterName: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !isGranted(Manifest.permission.POST_NOTIFICATIONS)
        ) return
        notificationManager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_LOCATION_SHARE,
                "Berbagi Lokasi NexHop Chat",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Pemberitahuan saat lokasi Anda dikirim ke kontak"
            }
        )
        val notif = NotificationCompat
            .Builder(context, CHANNEL_LOCATION_SHARE)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Lokasi Anda dibagikan")
            .setContentText("$requesterName menerima lokasi Anda.")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        runCatching { notificationManager.notify(NOTIF_TAG, requesterName.hashCode(), notif) }
    }

    private fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    private fun newestKnownFix(): Location? {
        val known = locationManager.allProviders.mapNotNull { provider ->
            // Without permission the system throws; that provider then simply has no fix.
            runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull()
        } + listOfNotNull(latestFix)
        return known.maxByOrNull { it.time }
    }

    private suspend fun awaitFreshFix(providers: List<String>, timeoutMs: Long): Location? {
        val waitsForGps = LocationManager.GPS_PROVIDER in providers
        val winner = CompletableDeferred<Location>()
        val bestOther = AtomicReference<Location?>(null)
        val listener = LocationListenerCompat { fix ->
            latestFix = fix
            if (!waitsForGps || fix.provider == LocationManager.GPS_PROVIDER) {
                winner.complete(fix)
            } else {
                bestOther.getAndUpdate { best -> if (best == null || fix.accuracy < best.accuracy) fix else best }
            }
        }
        return try {
            for (provider in providers) {
                locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
            }
            withTimeoutOrNull(timeoutMs) { winner.await() } ?: bestOther.get()
        } catch (e: SecurityException) {
            bestOther.get()
        } finally {
            locationManager.removeUpdates(listener)
        }
    }

    companion object {
        private const val CHANNEL_LOCATION_SHARE = "dalvefen_location_share"
        private const val NOTIF_TAG = "location_share"
        private const val DEFAULT_TIMEOUT_MS = 8_000L
        private const val DEFAULT_MAX_PEEK_AGE_MS = 5_000L
        private const val ACTIVE_INTERVAL_MS = 2_000L
        private const val ACTIVE_MIN_DISTANCE_M = 1f
        private val FRESH_PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    }
}
