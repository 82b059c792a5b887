/*
 * Holds the app's screen state for identity, chat settings, the Relay address and a status banner,
 * and runs backup restore, automatic backup, profile photo changes and Relay address updates. Most
 * state lives in MutableStateFlow copies that are first read from IdentityPrefs, and each action
 * writes prefs and then refreshes the matching flow. The banner flow carries the user-facing
 * result text of each action. Plain vars track the Relay registration and contact sync state,
 * which restore and a changed Relay address reset.
 */
package id.dalvefen.app.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import id.dalvefen.app.DalveFenApp
import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.data.local.IdentityPrefs
import id.dalvefen.app.data.local.LocalBackupManager
import id.dalvefen.app.network.ImageCompressor
import id.dalvefen.app.network.RelayApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DalveFenViewModel(application: Application) : AndroidViewModel(application) {

    private val app = getApplication<DalveFenApp>()
    private val db = app.database
    private val backupManager = LocalBackupManager(application)
    private val prefs = IdentityPrefs(application)
    private val relay = RelayApiClient(prefs)

    /**
     * Read once at construction, which means an identity is obtained or created as soon as the
     * view model exists.
     */
    private val _identity = MutableStateFlow(prefs.getOrCreateIdentity())

    /**
     * These copies of prefs values are not refreshed on their own, so restoreBackup re-reads each
     * one after a successful restore.
     */
    private val _lockedChatIds = MutableStateFlow(prefs.getLockedChatIds())
    private val _manualCrowdMode = MutableStateFlow(prefs.getManualCrowdMode())
    private val _mutedChatIds = MutableStateFlow(prefs.getMutedChatIds())
    private val _globalAutoLocation = MutableStateFlow(prefs.getGlobalAllowAutoLocation())

    private val _relayUrl = MutableStateFlow(prefs.relayBaseUrl)

    private val _statusBanner = MutableStateFlow<String?>(null)

    /**
     * Plain vars written from IO coroutines and from updateRelayUrl.
     */
    private var isRegisteredOnRelay = false
    private var contactsSyncedThisSession = false
    private var lastRelayRegistrationAttemptAtMs = 0L
    private var lastRelayRegistrationError: Throwable? = null
    private var relayRegistrationRetryAtMs = 0L

    fun restoreBackup(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = backupManager.restoreBackup(uri, prefs)
            if (result.isFailure) {
                _statusBanner.value = "Restore gagal: ${result.exceptionOrNull()?.message}"
                return@launch
            }
            
            // This cannot throw, because the failure branch above has already returned.
            val count = result.getOrThrow()
            _identity.value = prefs.getOrCreateIdentity()
            _lockedChatIds.value = prefs.getLockedChatIds()
            _mutedChatIds.value = prefs.getMutedChatIds()
            _globalAutoLocation.value = prefs.getGlobalAllowAutoLocation()
            _manualCrowdMode.value = prefs.getManualCrowdMode()
            // The restored identity has to register with the Relay again.
            isRegisteredOnRelay = false
            contactsSyncedThisSession = false
            lastRelayRegistrationAttemptAtMs = 0L
            relayRegistrationRetryAtMs = 0L
            lastRelayRegistrationError = null

            // When offline, only local data is restored and every Relay step below is skipped.
            if (!isOnline.value) {
                _statusBanner.value = "Restore selesai: $count pesan dipulihkan. Sambungkan internet untuk menyambungkan akun ke Relay."
                return@launch
            }

            // onFailure is inline, so return@launch ends the whole coroutine, and contacts,
            // receipts and outbox are left alone.
            ensureRelayRegistered(true).onFailure { error ->
                _statusBanner.value = "Data berhasil dipulihkan, tetapi akun belum tersambung ke Relay: ${relaySessionFailureText(error)}"
                return@launch
            }

            restoreContactsFromServer()
            // The contact and group lists are pushed only after restoreContactsFromServer has run,
            // so server contacts are merged in first.
            relay.pushContacts(_identity.value.userId, db.contactDao().getAll(), db.groupDao().getAll(), true)
            contactsSyncedThisSession = true

            sendPendingOnlineReadReceipts()
            resendPendingOutbox()
            syncFromRelayServerInternal()
            _statusBanner.value = "Restore selesai: $count pesan dipulihkan dan sesi Relay tersambung"
        }
    }

    fun createAutomaticBackup() {
        viewModelScope.launch(Dispatchers.IO) {
            val result = backupManager.createAutomaticBackup(prefs)
            if (result.isSuccess) {
                val file = result.getOrThrow()
                // Integer division rounds down, so a 1500-byte file shows as 1 KB and any file
                // under 1024 bytes shows as 0 KB.
                _statusBanner.value = "Backup lokal tersimpan (${file.length() / 1024} KB): ${file.absolutePath}"
            } else {
                _statusBanner.value = "Backup otomatis gagal: ${result.exceptionOrNull()?.message}"
            }
        }
    }


    fun updateProfilePhoto(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val compressedBytes = ImageCompressor.compressAvatar(app, uri)
                val base64Encoded = CryptoManager.encodeBase64(compressedBytes)
                val updated = prefs.updateAvatar(base64Encoded)
                _identity.value = updated
                // When offline, isRegisteredOnRelay keeps its old value and only the local avatar
                // changes.
                if (isOnline.value) {
                    isRegisteredOnRelay = relay.registerUserResult(updated).isSuccess
                }
                _statusBanner.value = "Foto profil berhasil diperbarui"
            }.onFailure {
                _statusBanner.value = "Gagal mengubah foto profil: ${it.message}"
            }
        }
    }

    fun removeProfilePhoto() {
        viewModelScope.launch(Dispatchers.IO) {
            val updated = prefs.updateAvatar("")
            _identity.value = updated
            if (isOnline.value) {
                // Passing deleteAvatar = true sets this request apart from the upload in
                // updateProfilePhoto.
                isRegisteredOnRelay = relay.registerUserResult(updated, deleteAvatar = true).isSuccess
            }
            _statusBanner.value = "Foto profil dihapus"
        }
    }

    fun updateRelayUrl(url: String) {
        prefs.relayBaseUrl = url
        // The flow and the banner read the value back from prefs rather than using url, so they
        // show whatever prefs stored.
        _relayUrl.value = prefs.relayBaseUrl
        // Only these two flags are cleared here, while the retry timestamps and the last error,
        // which restoreBackup resets, keep their old values.
        isRegisteredOnRelay = false
        contactsSyncedThisSession = false
        _statusBanner.value = "Alamat Relay Server diperbarui: ${prefs.relayBaseUrl}"
    }
}
