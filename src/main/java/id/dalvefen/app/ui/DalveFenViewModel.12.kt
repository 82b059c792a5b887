/*
 * Keeps chat screen state in StateFlows seeded from the application's prefs, database and relay
 * client, and runs contact removal and group image sending on the IO dispatcher. Removing a
 * contact first records it as hidden, then deletes it locally, calls the contact sync and clears
 * the open chat if it was that contact. Sending a group image compresses it, encrypts a short
 * caption with the group key, offers it to the relay once per member, stores one local message row
 * and queues rejected members in an outbox. Every outcome is reported through the status banner
 * string.
 */
package id.dalvefen.app.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import id.dalvefen.app.DalveFenApp
import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.crypto.LocalIdentity
import id.dalvefen.app.data.local.GroupEntity
import id.dalvefen.app.data.local.MessageEntity
import id.dalvefen.app.network.ImageCompressor
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DalveFenViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as DalveFenApp
    private val db = app.database
    private val prefs = app.prefs
    private val relay = app.relayApiClient

    /**
     * Starts true, so group images are refused until something sets it false.
     */
    private val _isCrowdMode = MutableStateFlow(true)
    val isCrowdMode: StateFlow<Boolean> = _isCrowdMode
    private val _identity = MutableStateFlow(prefs.getOrCreateIdentity())
    val identity: StateFlow<LocalIdentity> = _identity
    private val _statusBanner = MutableStateFlow("Mode Hybrid siap.")
    private val _selectedChatId = MutableStateFlow<String?>(null)

    fun removeContact(userId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Remember the contact as hidden so it is not re-added from the server list
            val current = prefs.getHiddenContactIds()
            // The hidden set stores the trimmed, upper-cased form of the id.
            prefs.setHiddenContactIds(current + userId.trim().uppercase())
            db.contactDao().deleteByUserId(userId)
            syncContactsToServer()
            // Cleared only when the removed contact is the open chat, so the screen does not keep
            // pointing at a deleted entry.
            if (_selectedChatId.value == userId) {
                _selectedChatId.value = null
            }
            _statusBanner.value = "Kontak dihapus dari daftar teman"
        }
    }

    fun sendGroupCompressedImage(group: GroupEntity, uri: Uri) {
        // Checked before launching, so in crowd mode no file, message row or relay call is
        // created.
        if (isCrowdMode.value) {
            _statusBanner.value = "Kirim gambar dinonaktifkan pada Mode Offline/Mesh"
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Any exception from compression, file writing, the relay or the database ends here
            // and becomes the failure banner.
            runCatching {
                val bytes = ImageCompressor.compressUriToMax800Kb(app, uri)
                val identity = _identity.value
                val key = groupKey(group)
                // Integer division truncates the size: 819,200 bytes shows as 800 KB.
                val plain = "Foto grup (${bytes.size / 1024} KB)"
                val body = CryptoManager.encodeBase64(CryptoManager.encryptAes128Gcm(plain.toByteArray(), key))
                val messageId = "gimg_${UUID.randomUUID()}"
                val localFile = File(app.filesDir, "$messageId.jpg").also { it.writeBytes(bytes) }
                // Drops blank entries and the sender, so "A, B,,ME" sent by ME yields [A, B].
                val members = group.memberIdsCsv.split(",").map { it.trim() }.filter { it.isNotBlank() && it != identity.userId }

                // Registration is tried once; if it failed, every member is marked failed without
                // a relay call.
                val register = ensureRelayRegistered()
                var sent = false
                val failedMembers = mutableListOf<String>()
                for (member in members) {
                    if (register.isSuccess) {
                        // The per-member id matches the id later used for the outbox entry.
                        val ok = relay.sendEphemeralMessage("${messageId}_$member", identity.userId, member, body, "group_image", group.groupId, bytes, "image/jpeg")
                        if (ok) sent = true else failedMembers.add(member)
                    } else {
                        failedMembers.add(member)
                    }
                }

                // A single row covers the whole group, marked delivered if at least one member was
                // accepted.
                db.messageDao().insertIgnore(
                    MessageEntity(
                        messageId = messageId,
                        groupId = group.groupId,
                        senderId = identity.userId,
                        senderName = identity.displayName,
                        ciphertext = plain,
                        kind = "image",
                        mediaLocalPath = localFile.absolutePath,
                        incoming = false,
                        timestamp = System.currentTimeMillis(),
                        read = false,
                        delivered = sent,
                        deliveryAttempts = if (sent) 1 else 0
                    )
                )

                // Members the relay did not accept are queued for a later retry
                failedMembers.forEach { member ->
                    enqueueOutbox("${messageId}_$member", messageId, member, group.groupId, "group_image", body, localFile.absolutePath, "image/jpeg")
                }
                // The wording depends only on registration; members rejected individually are
                // handled by the outbox above.
                _statusBanner.value = if (register.isSuccess) "Foto grup terkompresi ${bytes.size / 1024} KB terkirim" else "Sesi Relay belum valid (${register.exceptionOrNull()?.message ?: "pendaftaran akun gagal"}); foto grup diantrekan"
            }.onFailure { err ->
                _statusBanner.value = "Gagal kirim foto grup: ${err.message}"
            }
        }
    }
}
