/*
 * Holds the UI state for chat connectivity, the crowd (mesh) mode switch, onboarding flags,
 * profile edits and backups, and exposes it to the screens as read-only StateFlows. Most actions
 * either send an action Intent to MeshForegroundService, write a flag to the identity preferences,
 * or run relay and database work in viewModelScope on the IO dispatcher. Almost every path ends by
 * writing a human-readable line to the status banner, so the banner shows whichever action
 * finished last. Mesh actions check meshReadiness first, so permissions must be granted before the
 * service is started or refreshed.
 */
package id.dalvefen.app.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import id.dalvefen.app.DalveFenApp
import id.dalvefen.app.crypto.LocalIdentity
import id.dalvefen.app.data.local.LocalBackupManager
import id.dalvefen.app.mesh.MeshForegroundService
import id.dalvefen.app.network.RelayApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The defaults stand for "no test run yet": hasResult stays false until runOnlineConnectionTest
 * finishes, so the UI can tell an empty state from a failed test.
 */
data class OnlineConnectionTestState(
    val isTesting: Boolean = false,
    val hasResult: Boolean = false,
    val deviceOnline: Boolean = false,
    val serverReachable: Boolean = false,
    val registered: Boolean = false,
    val latencyMs: Long = 0,
    val cloudUserCount: Int = 0,
    val queuedMessageCount: Int = 0,
    val message: String = ""
)

class DalveFenViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Set from the outcome of the most recent registerUserResult call in the profile or alias
     * updates, so a later failure clears an earlier success.
     */
    private var isRegisteredOnRelay = false
    private var lastRelayRegistrationError: Throwable? = null

    private val app = application as DalveFenApp
    private val prefs = app.identityPrefs
    private val relay: RelayApiClient = app.relayApiClient
    private val localDb = app.localDb
    private val messageDao = localDb.messageDao()
    private val conversationDao = localDb.conversationDao()
    private val sessionDao = localDb.sessionDao()
    /**
     * Built once per ViewModel over the same DAO instances the rest of the app gets from localDb.
     */
    private val backupManager = LocalBackupManager(app, messageDao, conversationDao, sessionDao)

    /**
     * getOrCreateIdentity runs on the thread that builds the ViewModel, so an identity exists
     * before any screen reads identity.
     */
    private val _identity = MutableStateFlow(prefs.getOrCreateIdentity())
    val identity: StateFlow<LocalIdentity> = _identity

    /**
     * App-wide connectivity flow; it is only read through .value here, never collected.
     */
    private val isOnline = app.connectivityObserver.isOnline
    private val _relayReachable = MutableStateFlow(false)

    private val _statusBanner = MutableStateFlow("Memuat sistem DalveFen...")
    val statusBanner: StateFlow<String> = _statusBanner
    private val _manualCrowdMode = MutableStateFlow(prefs.manualCrowdMode)
    val manualCrowdMode: StateFlow<Boolean> = _manualCrowdMode
    private val _onlineTestState = MutableStateFlow(OnlineConnectionTestState())
    val onlineTestState: StateFlow<OnlineConnectionTestState> = _onlineTestState

    /**
     * The choice is saved to prefs before it is applied, so it survives a restart. Every branch
     * refreshes the mesh transports. Only the crowd-mode branch, taken when enabled is true or the
     * device is offline, closes the relay WebSocket. For example, enabled=false while online with
     * the relay unreachable keeps the mesh running and reports emergency mode.
     */
    fun toggleCrowdMode(enabled: Boolean) {
        prefs.manualCrowdMode = enabled
        _manualCrowdMode.value = enabled

        if (!enabled && isOnline.value) {
            if (!_relayReachable.value) {
                refreshMeshTransports()
                _statusBanner.value = "Internet ada, tetapi server relay mati: tetap Mode Darurat (Mesh + antrean kirim ulang)"
            } else {
                refreshMeshTransports()
                _statusBanner.value = "Mode Hybrid aktif (Ephemeral Cloud Relay + Gateway Mesh)"
            }
        } else {
            refreshMeshTransports()
            relay.disconnectWebSocket()
            // The banner wording depends on mesh readiness at this moment, telling the user to
            // enable Bluetooth and GPS when the mesh is not ready.
            _statusBanner.value = if (app.meshReadiness.state.value.isReady) {
                "Mode Kerumunan aktif: Mesh BLE & Wi-Fi Direct dinyalakan"
            } else {
                "Mode Kerumunan aktif, tetapi Mesh belum siap. Ketuk badge Mesh untuk mengaktifkan Bluetooth & GPS."
            }
        }
    }

    /**
     * Does nothing until permissions are granted. runCatching swallows any exception thrown when
     * the platform refuses to start a foreground service, so a failed start leaves no error in
     * state.
     */
    fun startMeshService() {
        if (!app.meshReadiness.state.value.permissionsGranted) return
        val intent = Intent(app, MeshForegroundService::class.java).apply {
            action = "id.dalvefen.ACTION_START_MESH"
        }
        runCatching { app.startForegroundService(intent) }
    }

    /**
     * Without permissions it only re-reads readiness and sends no Intent. The service is then left
     * as it is, and a later call after permissions are granted sends the refresh.
     */
    fun refreshMeshTransports() {
        if (!app.meshReadiness.state.value.permissionsGranted) {
            app.meshReadiness.refresh()
            return
        }
        val intent = Intent(app, MeshForegroundService::class.java).apply {
            action = "id.dalvefen.ACTION_REFRESH_MESH"
        }
        runCatching { app.startForegroundService(intent) }
    }

    fun onPermissionsResult() {
        refreshMeshReadinessAndMaybeStart()
    }

    fun refreshMeshReadiness() {
        app.meshReadiness.refresh()
    }

    /**
     * Refreshes first, so the permission check below sees the result of a grant the user has just
     * made.
     */
    fun refreshMeshReadinessAndMaybeStart() {
        app.meshReadiness.refresh()
        if (app.meshReadiness.state.value.permissionsGranted) {
            refreshMeshTransports()
        }
    }

    fun getMeshOnboardingSeen(): Boolean = prefs.meshOnboardingSeen
    fun getMeshOnboardingDismissed(): Boolean = prefs.meshOnboardingDismissed
    fun getBackgroundLocationRequested(): Boolean = prefs.backgroundLocationRequested
    fun getBackgroundLocationPromptDismissed(): Boolean = prefs.backgroundLocationPromptDismissed

    fun markMeshOnboardingSeen() { prefs.meshOnboardingSeen = true }
    fun deferMeshOnboarding() {
        prefs.meshOnboardingSeen = true
        prefs.meshOnboardingDismissed = true
    }
    fun markBackgroundLocationRequested() { prefs.backgroundLocationRequested = true }
    fun dismissBackgroundLocationPrompt() { prefs.backgroundLocationPromptDismissed = true }

    /**
     * Returns true when no reminder is needed, either because background location is already
     * granted or because the reminder was shown before. The shown flag is written only after a
     * successful show, so a notification that could not be shown is tried again on the next call.
     */
    fun maybeShowBackgroundLocationReminder(): Boolean {
        if (app.meshReadiness.state.value.backgroundLocationGranted) return true
        if (prefs.backgroundLocationReminderShown) return true
        val shown = app.incomingNotifier.showBackgroundLocationReminder()
        if (shown) prefs.backgroundLocationReminderShown = true
        return shown
    }

    fun runOnlineConnectionTest() {
        viewModelScope.launch(Dispatchers.IO) {
            // copy keeps the previous result fields visible while the new test is running.
            _onlineTestState.value = _onlineTestState.value.copy(
                isTesting = true,
                message = "Menguji koneksi ke Relay Server..."
            )
            val deviceOnline = app.connectivityObserver.refresh()
            val health = relay.checkHealthAndStats()
            // Registration is forced only when the health check reached the server, so an
            // unreachable relay is never asked to register.
            val registered = if (!health.reachable) {
                false
            } else {
                ensureRelayRegistered(force = true).isSuccess
            }
            // The checks run in order, so an unreachable server is reported ahead of a failed
            // registration. The latency and user counts from the health check are quoted only in
            // the reachable branches.
            val statusMessage = when {
                !health.reachable -> "Gagal terhubung ke ${prefs.relayBaseUrl}: ${health.errorMessage ?: "server tidak terjangkau"}"
                !registered -> "Relay terjangkau (${health.latencyMs} ms), tetapi sesi akun gagal dipulihkan: ${lastRelayRegistrationError?.message ?: "pendaftaran ditolak"}"
                else -> "Siap chat online! Latency ${health.latencyMs} ms • ${health.registeredUsers} pengguna terdaftar"
            }
            // Replaces the whole state rather than copying it, so no value from an earlier test
            // survives.
            _onlineTestState.value = OnlineConnectionTestState(
                isTesting = false,
                hasResult = true,
                deviceOnline = deviceOnline,
                serverReachable = health.reachable,
                registered = registered,
                latencyMs = health.latencyMs,
                cloudUserCount = health.registeredUsers,
                queuedMessageCount = health.queuedMessages,
                message = statusMessage
            )
            _statusBanner.value = statusMessage
        }
    }

    fun runOfflineConnectionTest() {
        refreshMeshTransports()
        _statusBanner.value = "Radar Offline (BLE 2.4GHz & Wi-Fi Direct) diaktifkan untuk pengujian"
    }

    /**
     * Unlike start and refresh, this uses startService and has no permission guard, so a stop can
     * be sent at any time.
     */
    fun stopMeshService() {
        val intent = Intent(app, MeshForegroundService::class.java).apply {
            action = "id.dalvefen.ACTION_STOP_MESH"
        }
        runCatching { app.startService(intent) }
    }

    fun updateProfileAndRegister(displayName: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // The profile is stored locally and published to identity before the relay call, so
            // the UI shows the new name even when registration fails.
            val updated = prefs.updateProfile(displayName)
            _identity.value = updated
            val result = relay.registerUserResult(updated)
            isRegisteredOnRelay = result.isSuccess
            _statusBanner.value = if (result.isSuccess) "Terdaftar no relay dengan PIN ${updated.userId}" else "Profil disimpan lokal (server relay belum terjangkau: ${result.exceptionOrNull()?.message ?: "offline"})"
        }
    }

    fun updateAlias(alias: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val updated = prefs.updateAlias(alias)
            _identity.value = updated
            val result = relay.registerUserResult(updated)
            isRegisteredOnRelay = result.isSuccess
            _statusBanner.value = if (result.isSuccess) "Nama alias diperbarui" else "Alias disimpan di perangkat"
        }
    }

    fun createBackup(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            // getOrThrow inside runCatching turns both a thrown exception and a failed Result into
            // one failure branch, and the success value is the message count shown in the banner.
            val result = runCatching { backupManager.createBackup(uri, prefs).getOrThrow() }
            _statusBanner.value = result.fold(
                onSuccess = { "Backup selesai: $it pesan disimpan" },
                onFailure = { "Backup gagal: ${it.message}" }
            )
        }
    }
}
