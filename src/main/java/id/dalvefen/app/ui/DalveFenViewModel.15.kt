/*
 * The view model queues encrypted outgoing messages for a relay and sends them in order.
 * resendPendingOutbox takes pending online messages that have no outbox row yet. It encrypts each
 * body with a group key, or with a key derived from the local private key and the contact's public
 * key, and writes one outbox row per recipient before calling flushOutbox. flushOutbox sends the
 * queued rows through the relay client and clears each one that succeeds. Both steps read the
 * sender id and private key from the identity state flow.
 */
package id.dalvefen.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.crypto.LocalIdentity
import id.dalvefen.app.data.local.AppDatabase
import id.dalvefen.app.data.local.OnlineOutboxEntity
import id.dalvefen.app.network.RelayApiClient
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

class DalveFenViewModel(application: Application) : AndroidViewModel(application) {
    private val db: AppDatabase = AppDatabase.get(application)
    private val relay = RelayApiClient()
    /**
     * The identity is read once at construction, and verifyCode is the first 12 characters of the
     * local user id.
     */
    private val _identity = MutableStateFlow(
        LocalIdentity(
            userId = identityStore.localUserId(),
            publicKeyB64 = identityStore.publicKeyB64(),
            privateKeyB64 = identityStore.privateKeyB64(),
            signingPublicKeyB64 = identityStore.signingPublicKeyB64(),
            signingPrivateKeyB64 = identityStore.signingPrivateKeyB64(),
            verifyCode = identityStore.localUserId().take(12)
        )
    )
    /* ---------- Online outbox (antrean pesan untuk relay) ---------- */

    private suspend fun enqueueOutbox(
        outboxMsgId: String,
        localMsgId: String,
        targetId: String,
        groupId: String?,
        kind: String,
        ciphertextB64: String,
        mediaLocalPath: String?,
        mediaMime: String?
    ) {
        db.onlineOutboxDao().enqueue(
            OnlineOutboxEntity(
                outboxMsgId = outboxMsgId,
                localMsgId = localMsgId,
                targetId = targetId,
                groupId = groupId,
                kind = kind,
                ciphertextB64 = ciphertextB64,
                mediaLocalPath = mediaLocalPath,
                mediaMime = mediaMime
            )
        )
    }

    private suspend fun resendPendingOutbox() {
        val current = _identity.value
        val pending = db.messageDao().pendingOutgoingOnline()
        for (msg in pending) {
            // A message whose own id already has an outbox row is not queued again.
            if (db.onlineOutboxDao().exists(msg.msgId)) continue
            val group = db.groupDao().findById(msg.chatId)
            val contact = db.contactDao().findByUserId(msg.chatId)
            // If the chat id matches both a group and a contact, the group key wins. If it matches
            // neither, the message is skipped and stays pending.
            val aesKeyBytes = when {
                group != null -> groupKey(group)
                contact != null -> CryptoManager.derivePeerAes128Key(
                    current.privateKeyB64, contact.publicKeyB64
                )
                else -> continue
            }
            // The body is encrypted once per message, so every recipient of a group message gets
            // the same ciphertext.
            val cipherB64 = CryptoManager.encodeBase64(
                CryptoManager.encryptAes128Gcm(msg.body.toByteArray(Charsets.UTF_8), aesKeyBytes)
            )
            val isImage = msg.kind == "image"
            val eventType = when {
                group != null && isImage -> "group_image"
                group != null -> "group_text"
                isImage -> "chat_image"
                else -> "chat_text"
            }
            // For example, memberIdsCsv " a, b,,me,a" with local user id "me" yields [a, b]:
            // entries are trimmed, and blanks, the sender and duplicates are removed.
            val recipients = when (group) {
                null -> listOf(msg.chatId)
                else -> group.memberIdsCsv.split(",")
                    .map { it.trim() }
                    .filter { it.isNotBlank() && it != current.userId }
                    .distinct()
            }
            for (rid in recipients) {
                enqueueOutbox(
                    outboxMsgId = if (group != null) "${msg.msgId}_$rid" else msg.msgId,
                    localMsgId = msg.msgId,
                    targetId = rid,
                    groupId = group?.groupId,
                    kind = eventType,
                    ciphertextB64 = cipherB64,
                    mediaLocalPath = msg.mediaLocalPath,
                    mediaMime = if (isImage) "image/jpeg" else null
                )
            }
        }
        // The flush runs even when nothing new was queued, so rows left over from earlier failures
        // are retried.
        flushOutbox()
    }

    private suspend fun flushOutbox() {
        val current = _identity.value
        val queued = db.onlineOutboxDao().pending()
        for (entry in queued) {
            // If the media file is gone, the entry is still sent, just without image bytes.
            val imageBytes = entry.mediaLocalPath?.let { path ->
                val file = File(path)
                if (file.exists()) file.readBytes() else null
            }
            val ok = relay.sendEphemeralMessage(
                eventId = entry.msgId,
                fromUserId = current.userId,
                toUserId = entry.targetId,
                ciphertextB64 = entry.ciphertextB64,
                kind = entry.kind,
                groupId = entry.groupId,
                imageBytes = imageBytes,
                imageMime = entry.mediaMime
            )
            if (ok) {
                // The outbox row is removed before the message is marked sent, and both happen
                // only after the relay reports success.
                db.onlineOutboxDao().remove(entry.msgId)
                db.messageDao().markSentToRelay(listOf(entry.localMsgId))
            } else {
                // Stop at the first failed send; the rest stays queued for the next flush
                db.onlineOutboxDao().recordAttempt(entry.msgId, System.currentTimeMillis())
                // Breaking here keeps later entries from being sent ahead of an earlier failed
                // one.
                break
            }
        }
    }

}
