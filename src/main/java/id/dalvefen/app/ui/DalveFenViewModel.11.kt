/*
 * Holds the state behind the chat screens and runs chat actions: deleting one or all chats, muting
 * chats and sending group text. Each action updates its StateFlows, which the UI observes, and
 * writes a status banner message when it finishes. Database and network work runs in
 * viewModelScope on the IO dispatcher. Group sends choose between a mesh-only path and a relay
 * path that queues unreachable recipients in the outbox and may also spread a mesh copy.
 */
package id.dalvefen.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import id.dalvefen.app.DalveFenApp
import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.crypto.LocalIdentity
import id.dalvefen.app.data.local.GroupEntity
import id.dalvefen.app.data.local.IdentityPrefs
import id.dalvefen.app.data.local.MessageEntity
import id.dalvefen.app.mesh.TrafficValidator
import id.dalvefen.app.network.RelayApiClient
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DalveFenViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as DalveFenApp
    private val db = app.database
    private val prefs = IdentityPrefs(application)
    private val relay = RelayApiClient()

    /**
     * The identity is read once, when the view model is built, and is not refreshed afterwards.
     */
    private val _identity = MutableStateFlow(app.ensureIdentity())
    val identity: StateFlow<LocalIdentity> = _identity
    val isCrowdMode: StateFlow<Boolean> = app.isCrowdMode

    private val _mutedChatIds = MutableStateFlow(prefs.getMutedChatIds())
    val mutedChatIds: StateFlow<Set<String>> = _mutedChatIds

    private val _statusBanner = MutableStateFlow<String?>("Siap — identitas langsung aktif tanpa OTP")
    val statusBanner: StateFlow<String?> = _statusBanner

    private val _selectedChatId = MutableStateFlow<String?>(null)
    val selectedChatId: StateFlow<String?> = _selectedChatId

    fun deleteChat(chatId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Media paths are read before the message rows are deleted, because after deletion
            // this query would find nothing to clean up.
            val paths = db.messageDao().mediaPathsForChat(chatId)
            db.messageDao().deleteChat(chatId)
            db.onlineOutboxDao().deleteForChat(chatId)
            // If the deleted chat was the open one, both the selection and the app's foreground
            // chat id are cleared, so neither still points at a chat that no longer exists.
            if (_selectedChatId.value == chatId) {
                _selectedChatId.value = null
                app.setActiveForegroundChatId(null)
            }
            deleteMediaFiles(paths)
            _statusBanner.value = "Riwayat obrolan dihapus dari perangkat"
        }
    }

    fun clearAllChats() {
        viewModelScope.launch(Dispatchers.IO) {
            val paths = db.messageDao().allMediaPaths()
            db.messageDao().deleteAll()
            db.onlineOutboxDao().clearAll()
            _selectedChatId.value = null
            app.setActiveForegroundChatId(null)
            deleteMediaFiles(paths)
            _statusBanner.value = "Semua chat berhasil dibersihkan"
        }
    }

    /**
     * Each delete runs in its own runCatching, so one failing path does not stop the rest; files
     * that no longer exist are skipped.
     */
    private fun deleteMediaFiles(paths: List<String>) {
        paths.forEach { path -> runCatching { File(path).takeIf { it.exists() }?.delete() } }
    }

    fun toggleMuteChat(chatId: String) {
        // The set is rebuilt from prefs rather than from the flow. add returns false when the id
        // is already present, which turns that case into a removal. Example: with {a}, toggling a
        // gives {} (sound back on), and toggling b gives {a, b} (muted).
        val current = prefs.getMutedChatIds().toMutableSet()
        if (!current.add(chatId)) current.remove(chatId)
        prefs.setMutedChatIds(current)
        _mutedChatIds.value = current.toSet()
        val muted = current.contains(chatId)
        _statusBanner.value = if (muted) "Notifikasi obrolan dibisukan (pesan darurat tetap masuk)" else "Notifikasi obrolan dibunyikan kembali"
    }

    fun sendGroupChatText(group: GroupEntity, text: String) {
        val clean = text.trim()
        if (clean.isEmpty()) return

        // In crowd mode only the mesh path is used: nothing is encrypted, sent to the relay, or
        // inserted here.
        if (isCrowdMode.value) {
            viewModelScope.launch(Dispatchers.IO) {
                app.meshEngine.enqueueCustomGroupMeshChat(clean, group)
                    .onSuccess { _statusBanner.value = "Pesan grup 15 kata masuk antrean mesh" }
                    .onFailure { _statusBanner.value = it.message }
            }
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            val me = _identity.value
            val key = groupKey(group)
            val encrypted = CryptoManager.encryptAes128Gcm(clean.toByteArray(Charsets.UTF_8), key)
            val ciphertext = CryptoManager.encodeBase64(encrypted)
            val messageId = "gmsg_${UUID.randomUUID()}"
            // Example: "u1, u2,,me" with me as the local user id gives [u1, u2]. Blank entries and
            // the sender are dropped.
            val recipients = group.memberIdsCsv
                .split(",")
                .map { it.trim() }
                .filter { it.isNotBlank() && it != me.userId }
            val registration = ensureRelayRegistered()
            var relaySent = false
            // Recipients the relay could not reach are queued in the outbox below
            val relayFallback = mutableListOf<String>()
            // If registration failed, the && skips the relay call, so every recipient falls back
            // to the outbox. Each recipient gets its own id suffix on the shared message id.
            recipients.forEach { recipientId ->
                val sent = registration.isSuccess && relay.sendEphemeralMessage(
                    messageId = "${messageId}_$recipientId",
                    senderUserId = me.userId,
                    receiverUserId = recipientId,
                    encryptedBase64 = ciphertext,
                    type = "group_text",
                    chatGroupId = group.groupId
                )
                // relaySent becomes true once any single recipient is reached, so partial delivery
                // still marks the message as sent.
                if (sent) relaySent = true else relayFallback += recipientId
            }

            // The local row stores the plaintext body under the base message id. insertIgnore
            // leaves any existing row with that id untouched.
            db.messageDao().insertIgnore(
                MessageEntity(
                    id = messageId,
                    chatId = group.groupId,
                    senderId = me.userId,
                    senderName = me.displayName,
                    body = clean,
                    type = "text",
                    isIncoming = false,
                    timestamp = System.currentTimeMillis(),
                    isEmergency = false,
                    deliveredAtNetwork = relaySent,
                    sentViaRelay = relaySent
                )
            )

            // Outbox entries reuse the same per-recipient ids that the relay attempts used, and
            // keep the base id as the message link.
            relayFallback.forEach { recipientId ->
                enqueueOutbox("${messageId}_$recipientId", messageId, recipientId, group.groupId, "group_text", ciphertext)
            }

            // Also spread a mesh copy when the text passes the offline chat rules
            if (TrafficValidator.validateCustomOfflineChat(clean).isValid) {
                // This mesh copy reuses messageId and has a TTL of 5 × 60 × 1000 = 300000 ms.
                app.meshEngine.enqueueCustomGroupMeshChat(clean, group, emergencyExpansion = true, ttlMs = 5 * 60 * 1000L, messageId = messageId)
            }
            // The banner changes only when registration failed. Relay send failures that happen
            // under a valid registration leave the banner as it was.
            if (relayFallback.isNotEmpty() && registration.isFailure) {
                _statusBanner.value = "Sesi Relay belum valid (${registration.exceptionOrNull()?.message ?: "pendaftaran akun gagal"}); pesan grup diantrekan dan dicoba lewat Mesh"
            }
        }
    }

}
