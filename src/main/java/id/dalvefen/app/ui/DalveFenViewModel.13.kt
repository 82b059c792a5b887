/*
 * Sends a one-to-one text chat. The text is encrypted for the contact, tried on the relay, saved
 * locally whatever the outcome, and also handed to the mesh engine when it passes the offline-chat
 * check. If the relay send does not succeed, the ciphertext goes to the outbox and _statusBanner
 * explains why. _identity supplies the sender's keys and user ID, and relay registration must
 * succeed before any relay send is tried.
 */
package id.dalvefen.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import id.dalvefen.app.DalveFenApp
import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.crypto.LocalIdentity
import id.dalvefen.app.data.local.AppDatabase
import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.data.local.MessageEntity
import id.dalvefen.app.mesh.TrafficValidator
import id.dalvefen.app.network.RelayApiClient
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DalveFenViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as DalveFenApp
    private val db: AppDatabase = app.database

    private val relay: RelayApiClient = app.relayClient

    private val _identity: MutableStateFlow<LocalIdentity>
    val identity: StateFlow<LocalIdentity>
    val isCrowdMode: StateFlow<Boolean>

    private val _statusBanner = MutableStateFlow<String?>(null)

    /**
     * In crowd mode the call returns at once and only sets the banner. Text that is empty after
     * trimming is dropped without any banner.
     */
    fun sendOnlineChatText(target: ContactEntity, text: String) {
        if (isCrowdMode.value) {
            _statusBanner.value = "Mode Kerumunan aktif: gunakan chat darurat 15 kata atau tombol preset"
            return
        }
        val clean = text.trim()
        if (clean.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            val me = _identity.value
            // The key comes from our private key and the contact's public key, so only that pair
            // shares it.
            val aes = CryptoManager.derivePeerAes128Key(me.privateKeyB64, target.publicKeyB64)
            val encrypted = CryptoManager.encryptAes128Gcm(clean.toByteArray(), aes)
            // This one Base64 ciphertext is both the relay payload and the outbox payload, so a
            // retry resends the same bytes.
            val wire = CryptoManager.encodeBase64(encrypted)
            // One ID tags the relay send, the local record, the mesh enqueue and the outbox entry.
            val id = "msg_${UUID.randomUUID()}"
            // Selalu coba relay dulu.
            val reg = ensureRelayRegistered()
            // The && short-circuits, so a failed registration skips the relay call and counts as
            // offline.
            val online = reg.isSuccess && relay.sendEphemeralMessage(id, me.userId, target.userId, wire, "chat_text")
            db.messageDao().insertIgnore(
                MessageEntity(
                    id = id,
                    threadId = target.userId,
                    senderId = me.userId,
                    senderName = me.displayName,
                    text = clean,
                    contentType = "text",
                    createdAt = System.currentTimeMillis(),
                    isDelivered = online,
                    isOfflineDraft = online
                )
            )
            val meshDiag = app.meshDiagnostics.value
            // hasMesh only chooses the banner wording.
            val hasMesh = meshDiag.ble.discoveredPeerCount > 0 || meshDiag.wifiDirect.connectedPeerCount > 0
            // The mesh path does not depend on the relay result, so valid short text can go out
            // both ways.
            if (TrafficValidator.validateCustomOfflineChat(clean).isValid) {
                // Perbarui profil target dari relay bila Mesh ID-nya berubah, sebelum dikirim lewat Mesh.
                val meshTarget = runCatching { relay.searchUser(target.userId) }.getOrNull()
                    ?.takeIf { it.meshIdHex.isNotBlank() }
                    ?.let { profile ->
                        val resolvedMeshId = CryptoManager.resolveMeshIdHex(profile.userId, profile.meshIdHex)
                        // A failed search or a blank mesh ID keeps the stored contact. A differing
                        // mesh ID, compared case-insensitively, is saved before the send.
                        if (!resolvedMeshId.equals(target.meshIdHex, ignoreCase = true)) {
                            target.copy(
                                meshIdHex = resolvedMeshId,
                                avatarB64 = profile.avatarB64.ifBlank { target.avatarB64 }
                            ).also { db.contactDao().upsert(it) }
                        } else target
                    } ?: target
                app.meshEngine.enqueueHybridBridgeChat(clean, meshTarget, id)
            }
            if (!online) {
                enqueueOutbox(id, id, target.userId, null, "chat_text", wire)
                // A registration error takes priority in the banner. Otherwise the wording depends
                // on whether any mesh peer is visible.
                _statusBanner.value = reg.exceptionOrNull()?.let { relayErr ->
                    "Sesi Relay belum valid (${relayErr.message ?: "pendaftaran akun gagal"}); pesan disimpan dan dicoba lewat Mesh"
                } ?: if (hasMesh)
                    "Relay gagal: pesan diantrekan & dicoba lewat Mesh"
                else
                    "Relay gagal: pesan diantrekan, akan terkirim otomatis saat server hidup"
            }
        }
    }
}
