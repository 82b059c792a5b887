/*
 * Drives the app's background relay sync from a view model. A loop on the IO dispatcher repeats
 * every three seconds. Each pass refreshes connectivity and GPS, purges expired stories and, when
 * the relay answers its health probe, registers the user before syncing contacts, receipts, outbox
 * and messages. Registration is serialized by a mutex and throttled through shared timestamp and
 * error fields. It recovers the session once on an HTTP 409 conflict.
 */
package id.dalvefen.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import id.dalvefen.app.DalveFenApp
import id.dalvefen.app.crypto.LocalIdentity
import id.dalvefen.app.data.local.AppDatabase
import id.dalvefen.app.location.GpsHealthState
import id.dalvefen.app.location.GpsSnapshot
import id.dalvefen.app.network.RelayApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DalveFenViewModel(application: Application) : AndroidViewModel(application) {
    val app = application as DalveFenApp
    val db: AppDatabase = app.database
    val relay: RelayApiClient = app.relayApiClient

    /**
     * Read by ensureRelayRegistered so that registration is refused when offline, independent of
     * the loop's own refresh result.
     */
    private val isOnline: StateFlow<Boolean> = app.connectivityObserver.observe()

    private lateinit var _identity: MutableStateFlow<LocalIdentity>

    private lateinit var _relayReachable: MutableStateFlow<Boolean>

    private lateinit var _myGps: MutableStateFlow<GpsSnapshot>

    private lateinit var _gpsHealth: MutableStateFlow<GpsHealthState>

    private lateinit var _statusBanner: MutableStateFlow<String?>

    /**
     * Cached registration flag: ensureRelayRegistered returns success at once while it is true,
     * and the loop resets it when the relay is unreachable.
     */
    private var isRegisteredOnRelay = false

    private var lastRelayRegistrationAttemptAtMs = 0L

    private var relayRegistrationRetryAtMs = 0L

    private var lastRelayRegistrationError: Throwable? = null

    private lateinit var relayRegistrationMutex: Mutex

    /**
     * Set to true before the pull and push run, so they run at most once per view model even if
     * they fail.
     */
    private var contactsSyncedThisSession = false

    /**
     * Runs until viewModelScope is cancelled, and only syncs when online, reachable, registered
     * and not in manual crowd mode.
     */
    private fun startBackgroundLoops() {
        viewModelScope.launch(Dispatchers.IO) {
            startMeshService()
            while (isActive) {
                val online = app.connectivityObserver.refresh()
                val freshGps = app.locationHelper.getLastKnownSnapshot()
                // Jangan timpa GPS valid dengan fallback dari locationHelper
                if (freshGps.isDefaultFallback && !_myGps.value.isDefaultFallback) {
                    // Keeps the stored snapshot and only recomputes its health, so a fallback fix
                    // never replaces a real one.
                    _gpsHealth.value = buildGpsHealth(_myGps.value)
                } else {
                    applyGpsUpdate(freshGps)
                }
                // Deletes every story whose expiry is before the current clock time, on every
                // pass.
                db.storyDao().deleteExpired(System.currentTimeMillis())
                if (online) {
                    val reachable = relay.probeHealth()
                    _relayReachable.value = reachable
                    if (reachable) {
                        val registerResult = ensureRelayRegistered()
                        if (registerResult.isSuccess && !manualCrowdMode.value) {
                            // Hanya pull kontak+grup dari server (lalu push balik) sekali per sesi
                            if (!contactsSyncedThisSession) {
                                contactsSyncedThisSession = true
                                restoreContactsFromServer()
                                relay.pushContacts(
                                    ownerUserId = _identity.value.userId,
                                    contacts = db.contactDao().getAll(),
                                    groups = db.groupDao().getAll(),
                                    appendOnly = true,
                                )
                            }
                            // Kirim read-receipt yang masih tertunda.
                            sendPendingOnlineReadReceipts()
                            // Kirim outbox + pull pesan — setiap cycle 3 detik
                            resendPendingOutbox()
                            syncFromRelayServerInternal()
                            refreshContactsAndNamesFromServer()
                        }
                    } else {
                        // Forces a fresh registration attempt once the relay answers again.
                        isRegisteredOnRelay = false
                    }
                } else {
                    _relayReachable.value = false
                }
                delay(3_000)
            }
        }
    }

    fun clearBanner() {
        _statusBanner.value = null
    }

    /**
     * Serialized by the mutex so concurrent callers never register twice. force skips only the
     * retry wait, not the online or already-registered checks.
     */
    private suspend fun ensureRelayRegistered(force: Boolean = false): Result<String> = relayRegistrationMutex.withLock {
        if (isRegisteredOnRelay) return@withLock Result.success("")
        if (!isOnline.value) return@withLock Result.failure(IllegalStateException("Tidak ada koneksi internet"))
        val now = System.currentTimeMillis()
        // Example: last attempt at 100000 ms with no server delay gives allowedAt 160000, so a
        // call at 130000 returns the previous error.
        val allowedAt = maxOf(relayRegistrationRetryAtMs, lastRelayRegistrationAttemptAtMs + 60_000L)
        if (!force && now < allowedAt) {
            return@withLock Result.failure(lastRelayRegistrationError ?: IllegalStateException("Pendaftaran akun Relay sedang menunggu percobaan ulang"))
        }
        // Stamped before the network call, so a slow or failing call still starts the 60 s window.
        lastRelayRegistrationAttemptAtMs = now
        val identity = _identity.value
        var result = relay.registerUserResult(identity)
        // HTTP 409: pulihkan sesi akun, lalu daftar ulang
        result.exceptionOrNull()?.message?.let { errMsg ->
            if (errMsg.contains("HTTP 409")) {
                // On a conflict, recovery runs once and registration is retried once. A failed
                // recovery is folded into a single combined error message.
                val recoveryResult = relay.recoverUserSession(identity)
                result = when {
                    recoveryResult.isSuccess -> relay.registerUserResult(identity)
                    else -> Result.failure(IllegalStateException("$errMsg; pemulihan akun gagal: ${recoveryResult.exceptionOrNull()?.message ?: "kesalahan Relay"}"))
                }
            }
        }
        isRegisteredOnRelay = result.isSuccess
        lastRelayRegistrationError = result.exceptionOrNull()
        if (result.isSuccess) {
            relayRegistrationRetryAtMs = 0L
        } else {
            val detail = result.exceptionOrNull()?.message.orEmpty()
            // The delay comes from a Retry-After header in the error text, otherwise from the
            // Indonesian "try again in N seconds" phrase. Example: "Retry-After: 0" is raised to 1
            // s, and no match gives 60 s.
            val retrySeconds = Regex("""Retry-After:\s*(\d+)""", RegexOption.IGNORE_CASE)
                .find(detail)
                ?.groupValues
                ?.getOrNull(1)
                ?.toLongOrNull()
                ?: Regex("""Coba lagi dalam\s+(\d+)\s+detik""", RegexOption.IGNORE_CASE)
                    .find(detail)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.toLongOrNull()
            relayRegistrationRetryAtMs = now + (retrySeconds?.coerceAtLeast(1L) ?: 60L) * 1000L
        }
        result
    }

    /**
     * Turns a registration error into banner text. It adds deployment advice only when session
     * recovery failed with HTTP 404, and otherwise passes the message through or uses a default.
     */
    private fun relaySessionFailureText(error: Throwable?): String {
        val message = error?.message ?: "pendaftaran akun gagal"
        return when {
            message.contains("pemulihan akun gagal") && message.contains("HTTP 404") ->
                "$message. Endpoint pemulihan belum tersedia di Relay produksi; deploy relay.php terbaru lalu coba Sinkron Sekarang."
            else -> message
        }
    }

}
