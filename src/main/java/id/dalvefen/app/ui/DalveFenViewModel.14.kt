package id.dalvefen.app.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import id.dalvefen.app.DalveFenApp
import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.data.local.MessageEntity
import id.dalvefen.app.data.local.StoryEntity
import id.dalvefen.app.network.ImageCompressor
import id.dalvefen.app.network.RelayApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID

class DalveFenViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as DalveFenApp
    private val db = app.database
    private val relay = RelayApiClient()

    private val _identity = MutableStateFlow(CryptoManager.loadOrCreateIdentity(app))
    val identity = _identity.asStateFlow()

    private val _statusBanner = MutableStateFlow("")
    private val isCrowdMode = combine(_crowdOverride, identity) { override, id -> override ?: id.isCrowdMode }
        .stateIn(viewModelScope, SharingStarted.Eagerly, _identity.value.isCrowdMode)

    /**
     * Kirim gambar yang dikompresi otomatis ≤ 800 KB dengan caption terenkripsi AES-GCM.
     * Hanya untuk mode online.
     */
    fun sendOnlineCompressedImage(
        target: ContactEntity,
        uri: Uri,
        caption: String
    ) {
        if (isCrowdMode.value) {
            _statusBanner.value = "Kirim gambar dinonaktifkan pada Mode Offline/Kerumunan (PRD F-04)"
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val compressed = ImageCompressor.compressUriToMax800Kb(app, uri)
                val me = _identity.value
                val aes = CryptoManager.derivePeerAes128Key(me.privateKeyB64, target.publicKeyB64)
                val plain = caption.ifBlank { "Foto terkompresi (${compressed.size / 1024} KB)" }
                val ciphertext = CryptoManager.encodeBase64(
                    CryptoManager.encryptAes128Gcm(
                        plainPayload = plain.toByteArray(Charsets.UTF_8),
                        keyBytes = aes
                    )
                )
                val localId = "img_${UUID.randomUUID()}"
                val outFile = File(app.filesDir, "$localId.jpg").apply { writeBytes(compressed) }

                val reg = ensureRelayRegistered()
                val delivered = reg.isSuccess && relay.sendEphemeralMessage(
                    messageId = localId,
                    senderId = me.userId,
                    receiverId = target.userId,
                    ciphertext = ciphertext,
                    messageKind = "chat_image",
                    mediaBytes = compressed,
                    mediaContentType = "image/jpeg"
                )
                db.messageDao().insertIgnore(
                    MessageEntity(
                        id = localId,
                        conversationId = target.userId,
                        senderId = me.userId,
                        senderName = me.displayName,
                        plaintextPreview = plain,
                        kind = "image",
                        mediaLocalPath = outFile.absolutePath,
                        isRead = false,
                        timestamp = System.currentTimeMillis(),
                        isIncoming = false,
                        deliveredOnline = delivered,
                        relayDelivered = delivered
                    )
                )
                if (delivered) {
                    _statusBanner.value = "Gambar terkompresi ${compressed.size / 1024} KB terkirim (maks 800 KB)"
                } else {
                    enqueueOutbox(
                        outboxMsgId = localId,
                        localMsgId = localId,
                        targetId = target.userId,
                        groupId = null,
                        kind = "chat_image",
                        ciphertextB64 = ciphertext,
                        mediaLocalPath = outFile.absolutePath,
                        mediaMime = "image/jpeg"
                    ).also {
                        val failed = reg.exceptionOrNull()
                        _statusBanner.value = if (failed != null) {
                            "Sesi Relay belum valid (${failed.message ?: "pendaftaran akun gagal"}); gambar diantrekan"
                        } else {
                            "Relay gagal: gambar diantrekan, akan terkirim otomatis saat server hidup"
                        }
                    }
                }
            }.onFailure {
                _statusBanner.value = "Gagal kompres/kirim gambar: ${it.message}"
            }
        }
    }

    fun postOnlineStory(text: String, imageUri: Uri?) {
        if (isCrowdMode.value) {
            _statusBanner.value = "Update Status dinonaktifkan pada Mode Offline/Kerumunan (PRD F-04)"
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            val me = _identity.value
            val contacts = db.contactDao().getAll()
            var imageBytes: ByteArray? = null
            if (imageUri != null) {
                imageBytes = ImageCompressor.compressUriToMax800Kb(app, imageUri)
            }
            val storyId = "st_${UUID.randomUUID()}"
            var imageLocal: String? = null
            if (imageBytes != null) {
                imageLocal = File(app.filesDir, "$storyId.jpg").apply { writeBytes(imageBytes) }.absolutePath
            }
            val now = System.currentTimeMillis()
            // Status kedaluwarsa setelah 24 jam.
            val expiresAt = now + 86_400_000L
            db.storyDao().upsert(
                StoryEntity(
                    id = storyId,
                    ownerId = me.userId,
                    ownerDisplayName = me.displayName,
                    contentText = text.trim(),
                    imageLocalPath = imageLocal,
                    publishedAt = now,
                    expiresAt = expiresAt
                )
            )
            // Unggah status terenkripsi ke Relay untuk semua kontak.
            if (contacts.isNotEmpty()) {
                val storyKey = CryptoManager.deriveGroupAes128Key(me.userId)
                val cipherText = CryptoManager.encryptAes128Gcm(
                    plainPayload = text.trim().toByteArray(Charsets.UTF_8),
                    keyBytes = storyKey
                )
                relay.postStory(
                    storyId = storyId,
                    ownerId = me.userId,
                    recipientIds = contacts.map { it.userId },
                    ciphertextTextB64 = CryptoManager.encodeBase64(cipherText),
                    imageBytes = imageBytes
                )
            }
            _statusBanner.value = "Status diunggah (auto-purge 24 jam)"
        }
    }

    /** Sinkronisasi penuh dengan Relay. */
    fun syncNow() {
        viewModelScope.launch(Dispatchers.IO) {
            val reg = ensureRelayRegistered(force = true)
            if (!reg.isSuccess) {
                _statusBanner.value = "Gagal menyambungkan akun ke Relay: ${relaySessionFailureText(reg.exceptionOrNull())}"
                return@launch
            }
            sendPendingOnlineReadReceipts()
            resendPendingOutbox()
            syncFromRelayServerInternal()
            restoreContactsFromServer()
            _statusBanner.value = "Sinkronisasi Relay selesai"
        }
    }
}
