/*
 * Holds the UI state for location features and sends location requests to contacts. The state
 * lives in StateFlows that start from prefs. In crowd mode a request goes only through the mesh
 * engine. Otherwise the request is encrypted for the peer, sent over the relay when registration
 * succeeds, stored locally, queued if the relay did not take it, and broadcast over the mesh under
 * the same id. Each outcome is reported through the status banner flow, and the auto-location
 * toggles write prefs and the in-memory flag together.
 */
package id.dalvefen.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import id.dalvefen.app.DalveFenApp
import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.crypto.LocalIdentity
import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.data.local.MessageEntity
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// Friend location requests, the global and per-contact auto-location toggles,
// and setting the compass target.
class DalveFenViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as DalveFenApp
    private val db = app.db
    private val prefs = app.prefs
    private val relay = app.relay

    /**
     * The identity is read from prefs once at construction, and every request uses this snapshot.
     */
    private val _identity: MutableStateFlow<LocalIdentity> = MutableStateFlow(prefs.loadIdentity())
    val identity: StateFlow<LocalIdentity> = _identity.asStateFlow()

    private val _isCrowdMode = MutableStateFlow(prefs.isCrowdMode)
    val isCrowdMode: StateFlow<Boolean> = _isCrowdMode.asStateFlow()
    private val _globalAutoLocation = MutableStateFlow(prefs.isGlobalAllowAutoLocation)
    private val _statusBanner = MutableStateFlow<String?>(null)
    private val _compassTarget = MutableStateFlow<CompassTarget?>(null)

    fun requestFriendLocation(targetPeer: ContactEntity) {
        viewModelScope.launch(Dispatchers.IO) {
            // Crowd mode returns early: no relay send, no local message row and no outbox entry.
            // The banner gets the success text or the failure's message, which can be null.
            if (isCrowdMode.value) {
                val result = app.meshEngine.sendLocationRequest(targetPeer)
                _statusBanner.value = result.fold(
                    onSuccess = { "Permintaan lokasi (LOC_REQ) dikirim ke ${targetPeer.displayName}" },
                    onFailure = { it.message }
                )
                return@launch
            }

            val localId = _identity.value
            // The key is derived on each request from the local private key and the peer's public
            // key. The fixed marker text is then AES-GCM encrypted and Base64-encoded for
            // transport.
            val sharedKey = CryptoManager.derivePeerAes128Key(localId.privateKeyB64, targetPeer.publicKeyB64)
            val json = "LOC_REQ"
            val encrypted = CryptoManager.encryptAes128Gcm(json.toByteArray(Charsets.UTF_8), sharedKey)
            val encryptedB64 = CryptoManager.encodeBase64(encrypted)
            // One id is shared by the relay message, the local row, the outbox entry and the mesh
            // broadcast, so every copy of this request carries the same identifier.
            val requestId = "lreq_${UUID.randomUUID()}"

            val ensure = ensureRelayRegistered()
            // The relay is only tried after registration succeeds, and a failed registration
            // counts as not sent.
            val relaySent = if (ensure.isSuccess) {
                relay.sendEphemeralMessage(
                    id = requestId,
                    senderUserId = localId.userId,
                    targetUserId = targetPeer.userId,
                    encryptedPayloadB64 = encryptedB64,
                    messageType = "location_req"
                )
            } else {
                false
            }

            // The row stores readable local text in cipherText. Its sentViaServer and isSynced
            // both mirror relaySent, so a request sent over the relay is marked synced at once.
            db.messageDao().insertIgnore(
                MessageEntity(
                    id = requestId,
                    peerUserId = targetPeer.userId,
                    senderUserId = localId.userId,
                    senderName = localId.displayName,
                    cipherText = "Anda meminta lokasi ${targetPeer.displayName}.",
                    messageType = "location_request",
                    timestamp = System.currentTimeMillis(),
                    wasSent = false,
                    sentViaMesh = false,
                    sentViaServer = relaySent,
                    isSynced = relaySent
                )
            )

            // Only requests the relay did not accept are queued, with the request id in both of
            // the first two arguments.
            if (!relaySent) {
                enqueueOutbox(
                    requestId,
                    requestId,
                    targetPeer.userId,
                    null,
                    "location_req",
                    encryptedB64
                )
            }

            // hasPeers only picks the banner wording. The mesh broadcast below runs whatever the
            // peer count, and its result is ignored.
            val diag = app.meshDiagnostics.value
            val hasPeers = diag.ble.discoveredPeerCount > 0 || diag.wifiDirect.connectedPeerCount > 0
            app.meshEngine.sendLocationRequest(targetPeer, isBroadcast = true, meshRequestId = requestId)

            // The banner checks relay success first, then a registration failure (quoting its
            // message or a default), then whether mesh peers are visible.
            _statusBanner.value = if (relaySent) {
                "Permintaan lokasi dikirim ke ${targetPeer.displayName} (Online + Mesh)"
            } else if (ensure.isFailure) {
                val detail = ensure.exceptionOrNull()?.message ?: "pendaftaran gagal"
                "Sesi Relay belum valid ($detail); permintaan dicoba lewat Mesh"
            } else if (hasPeers) {
                "Relay gagal: permintaan lokasi diantrekan & dicoba lewat Mesh"
            } else {
                "Relay gagal: permintaan lokasi diantrekan, akan dikirim otomatis"
            }
        }
    }

    fun toggleGlobalAutoLocation(enabled: Boolean) {
        prefs.isGlobalAllowAutoLocation = enabled
        _globalAutoLocation.value = enabled
        _statusBanner.value = if (enabled) {
            "Izin lokasi otomatis global AKTIF (hanya untuk kontak yang dicentang)"
        } else {
            "Izin lokasi otomatis global NONAKTIF (semua LOC_REQ ditolak diam-diam)"
        }
    }

    /**
     * The contact flag is written before syncing to the server. Allowing a contact also switches
     * the global flag on if it was off, but disallowing one never switches it off.
     */
    fun toggleContactAutoLocation(userId: String, allowed: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            db.contactDao().setAutoLocationAllowed(userId, allowed)
            syncContactsToServer()
            if (allowed && !_globalAutoLocation.value) {
                prefs.isGlobalAllowAutoLocation = true
                _globalAutoLocation.value = true
            }
        }
    }

    /**
     * Each call replaces any earlier compass target.
     */
    fun focusCompassOnLocation(lat: Double, lon: Double, label: String) {
        _compassTarget.value = CompassTarget(label, lat, lon)
    }

}
