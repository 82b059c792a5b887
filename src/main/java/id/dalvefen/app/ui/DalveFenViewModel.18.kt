/*
 * Holds the chat screen's identity, crowd-mode flag and GPS state, and sends the user's current
 * position to a contact. GPS work runs in viewModelScope, so launched jobs end when the view model
 * is cleared, and onCleared also stops location updates. sendMyLocation reads a fresh snapshot. It
 * then either pushes that snapshot over the mesh alone, or encrypts it for the contact, tries the
 * relay, stores a Room row, pushes over the mesh with the same id and queues the payload in the
 * outbox when the relay did not take it. Every outcome ends in _statusBanner.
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
import id.dalvefen.app.location.GpsSnapshot
import id.dalvefen.app.location.LocationPayload
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DalveFenViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast assumes the application class is DalveFenApp; any other Application makes
     * construction throw ClassCastException.
     */
    private val app = application as DalveFenApp
    private val db = app.database
    private val relay = app.relayClient
    /**
     * The identity is loaded or created once, synchronously, while the view model is constructed,
     * so identity always holds a value from the start.
     */
    private val _identity = MutableStateFlow<LocalIdentity>(CryptoManager.loadOrCreateIdentity(application))
    val identity: StateFlow<LocalIdentity> = _identity.asStateFlow()
    val isCrowdMode: StateFlow<Boolean> = app.crowdMode
    private val _statusBanner = MutableStateFlow<String?>(null)
    private val _myGps = MutableStateFlow<GpsSnapshot?>(null)

    private fun Long?.orZero(): Long = this ?: 0L

    /**
     * Coroutine GPS aktif dengan lifecycle viewModelScope otomatis.
     */
    fun refreshAndStartGps() {
        // Runs on Main. After registering for continuous updates it calls refreshMyGps, so a
        // position is read at once instead of waiting for the first callback.
        viewModelScope.launch(Dispatchers.Main) {
            app.locationHelper.startActiveLocationUpdates { fresh ->
                applyGpsUpdate(fresh)
            }
            refreshMyGps()
        }
    }

    /** Hentikan pembaruan GPS aktif. */
    fun stopContinuousGps() {
        app.locationHelper.stopActiveLocationUpdates()
    }

    override fun onCleared() {
        // Updates are stopped before super.onCleared, so the helper stops delivering fixes to this
        // view model.
        app.locationHelper.stopActiveLocationUpdates()
        super.onCleared()
    }

    /** Baca fix terbaru. */
    fun refreshMyGps(onUpdated: ((GpsSnapshot) -> Unit)? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            // Accepts a fix up to 3 seconds old. onUpdated is invoked on the IO dispatcher, not on
            // Main.
            val latest = app.locationHelper.getHighAccuracySnapshot(maxPeekAgeMs = 3_000L)
            applyGpsUpdate(latest)
            onUpdated?.invoke(latest)
        }
    }

    /**
     * Kirim koordinat GPS aktual ke peer (bukan teks statis).
     * - Crowd mode / tanpa peer: dikirim lewat mesh saja.
     * - Lainnya: AES-128-GCM lewat relay + tabel messages + mesh; jika relay gagal, payload diantrekan ke outbox.
     */
    fun sendMyLocation(targetPeer: ContactEntity?) {
        viewModelScope.launch(Dispatchers.IO) {
            // Sending accepts a fix up to 2.5 seconds old, tighter than refreshMyGps. The snapshot
            // is published to _myGps before any check.
            val snap = app.locationHelper.getHighAccuracySnapshot(maxPeekAgeMs = 2_500L)
            _myGps.value = snap

            // A default fallback snapshot carries no real fix, so nothing is sent and only the
            // banner changes.
            if (snap.isDefaultFallback) {
                _statusBanner.value = "GPS belum tersedia. Aktifkan lokasi lalu coba kirim lagi."
                return@launch
            }

            // Without a contact there is no public key to derive a key from, so this path sends
            // over the mesh alone. A failure whose message is null sets the banner to null.
            if (isCrowdMode.value || targetPeer == null) {
                val meshResult = app.meshEngine.sendLocationPush(targetPeer, snap)
                _statusBanner.value = meshResult.fold(
                    onSuccess = { "Koordinat GPS Anda dikirim via mesh" },
                    onFailure = { it.message }
                )
                return@launch
            }

            val identity = _identity.value

            // Encrypt the LocationPayload with the peer's AES-128 key.
            val plain = LocationPayload.encode(snap)
            // The key comes from the local private key and the contact's public key. The
            // ciphertext is Base64-encoded so the relay and outbox can carry it as text.
            val aesKey = CryptoManager.derivePeerAes128Key(identity.privateKeyB64, targetPeer.publicKeyB64)
            val payloadB64 = CryptoManager.encodeBase64(CryptoManager.encryptAes128Gcm(plain.toByteArray(Charsets.UTF_8), aesKey))
            // One id is shared by the relay message, the Room row, the mesh push and the outbox
            // entry. Because insertIgnore is used, a second insert with this id keeps the first
            // row.
            val messageId = "loc_${UUID.randomUUID()}"

            // Coba kirim via relay terlebih dahulu (jika registered)
            val registerResult = ensureRelayRegistered()
            // && short-circuits, so the relay send is tried only after registration succeeds;
            // otherwise serverDelivered is false.
            val serverDelivered = registerResult.isSuccess && relay.sendEphemeralMessage(
                messageId = messageId,
                senderId = identity.userId,
                receiverId = targetPeer.userId,
                encryptedContentB64 = payloadB64,
                messageType = "location_push"
            )

            // Simpan pesan lokasi ke Room.
            db.messageDao().insertIgnore(
                MessageEntity(
                    id = messageId,
                    conversationUserId = targetPeer.userId,
                    senderId = identity.userId,
                    senderDisplayName = identity.displayName,
                    plaintext = LocationPayload.describe(LocationPayload.from(snap)),
                    messageType = "location_push",
                    latitude = snap.latitude,
                    longitude = snap.longitude,
                    gpsAccuracyMeters = snap.accuracyMeters,
                    geoPermissionGranted = false,
                    timestampMs = System.currentTimeMillis(),
                    read = false,
                    deliveredToServer = serverDelivered,
                    sentOverAir = serverDelivered
                )
            )

            val snapshot = app.meshDiagnostics.value
            // This value only selects the banner wording below; the mesh push happens either way.
            val hasMeshLink = snapshot.ble.discoveredPeerCount > 0 || snapshot.wifiDirect.connectedPeerCount > 0

            // Kirim juga via mesh, walau relay sukses.
            app.meshEngine.sendLocationPush(
                targetUserId = targetPeer,
                snapshot = snap,
                persistToDb = true,
                messageIdOverride = messageId
            )

            // The already encrypted payload is queued, so a retry does not need the snapshot or
            // the key again.
            if (!serverDelivered) {
                // Relay gagal: antrekan ke outbox untuk dicoba ulang.
                enqueueOutbox(messageId, messageId, targetPeer.userId, null, "location_push", payloadB64)
            }

            // There are three outcomes: the relay accepted; registration failed, using its
            // exception message or a default; or registration worked but the send failed, worded
            // by whether a BLE or Wi-Fi Direct peer is known.
            val statusText = if (serverDelivered) {
                "Lokasi Anda dikirim ke ${targetPeer.displayName} (Online + Mesh)"
            } else if (registerResult.isFailure) {
                "Sesi Relay belum valid (${registerResult.exceptionOrNull()?.message ?: "pendaftaran gagal"}); lokasi dicoba lewat Mesh"
            } else {
                if (hasMeshLink) "Relay gagal: lokasi diantrekan & dicoba lewat Mesh"
                else "Relay gagal: lokasi diantrekan, akan dikirim otomatis"
            }
            _statusBanner.value = statusText
        }
    }
}
