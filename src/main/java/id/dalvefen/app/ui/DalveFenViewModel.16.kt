package id.dalvefen.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import id.dalvefen.app.DalveFenApp
import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.crypto.LocalIdentity
import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.data.local.GroupEntity
import id.dalvefen.app.data.local.MessageEntity
import id.dalvefen.app.data.local.StoryEntity
import id.dalvefen.app.location.GpsSnapshot
import id.dalvefen.app.location.LocationPayload
import id.dalvefen.app.location.LocationPrivacyPolicy
import java.io.File
import java.util.UUID
import kotlin.io.writeBytes
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DalveFenViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as DalveFenApp
    private val db = app.database
    private val prefs = app.identityPrefs
    private val relay = app.relayApiClient

    // ── State identitas ──────────────────────────────────────────────────────
    private val _identity = MutableStateFlow<LocalIdentity?>(null)
    private val _globalAutoLocation = MutableStateFlow(false)
    private val _statusBanner = MutableStateFlow<String?>(null)
    private val _peerOnlineStatus = MutableStateFlow<Map<String, Long>>(emptyMap()) // userId -> ts
    private val _myGps = MutableStateFlow<GpsSnapshot?>(null)

    /**
     * Sinkronisasi dari relay:
     * 1) pull pesan antrean beserta receipt
     * 2) pull & simpan stories
     */
    private suspend fun syncFromRelayServerInternal() {
        val me = _identity.value!!

        // 1) Pull messages + receipts (delivered/read) dari relay
        val pull = relay.pullMessagesAndReceipts(me.userId)

        if (pull.deliveredMsgIds.isNotEmpty()) {
            db.messageDao().markDelivered(pull.deliveredMsgIds)
            relay.ackDeliveryReceipts(me.userId, pull.deliveredMsgIds)
        }

        if (pull.readReceipts.isNotEmpty()) {
            val incomingReadContactMsgIds = mutableSetOf<String>()
            for (receipt in pull.readReceipts) {
                val targetMsgId = receipt.msgId.removeSuffix("_${receipt.readerId}")
                val entity = db.messageDao().findByMsgId(targetMsgId) ?: db.messageDao().findByMsgId(receipt.msgId)
                if (entity != null && !entity.isIncoming) {
                    val maybeGroup = db.groupDao().findById(entity.chatId)
                    if (maybeGroup == null) {
                        incomingReadContactMsgIds.add(entity.msgId)
                    }
                }
            }
            // Hanya pesan keluar ke kontak (bukan grup) yang ditandai sudah dibaca.
            if (incomingReadContactMsgIds.isNotEmpty()) {
                db.messageDao().markOutgoingRead(incomingReadContactMsgIds.toList())
            }
            relay.ackReadReceipts(me.userId, pull.readReceipts.map { it.msgId }.distinct())
        }

        if (pull.messages.isNotEmpty()) {
            val ackIds = mutableListOf<String>()

            for (e in pull.messages) {
                var sender = db.contactDao().findByUserId(e.senderId)

                // ── AUTO-ADD USER JIKA BELUM ADA DI KONTAK ──
                // Kita persist pesan walaupun pengirim belum ada di kontak aktif.
                // Jika lookup relay gagal, pesan tetap masuk tanpa dekripsi.
                val signalKind = setOf("presence_check", "presence_reply")

                if (sender == null && e.senderId != me.userId && e.kind !in signalKind) {
                    // Cek apakah user ini disembunyikan
                    val isHidden = prefs.getHiddenContactIds().any { it.equals(e.senderId.trim(), ignoreCase = true) }
                    if (!isHidden) {
                        val searchResult = relay.searchUser(e.senderId)
                        if (searchResult != null) {
                            val meshIdHex = searchResult.meshIdHex.ifBlank {
                                CryptoManager.deriveMeshId8BytesFromString(searchResult.userId)
                                    .joinToString("") { "%02x".format(it) }
                            }
                            val autoContact = ContactEntity(
                                userId = searchResult.userId,
                                username = searchResult.username.ifBlank { searchResult.userId },
                                displayName = searchResult.displayName,
                                publicKeyB64 = searchResult.publicKey,
                                meshIdHex = meshIdHex,
                                avatarB64 = searchResult.avatarB64,
                                geofenceDefined = false
                            )
                            db.contactDao().upsert(autoContact)
                            sender = autoContact // Seketika gunakan untuk dekripsi di bawah

                            _statusBanner.value = "Pesan baru dari ${autoContact.displayName} (ditambahkan ke daftar teman)"
                        }
                    }
                }
                // ───────────────────────────────────────────

                if (e.kind == "mesh_relay") {
                    val cipherBytes = CryptoManager.decodeBase64(e.ciphertextB64)
                    app.meshEngine.handleIncomingMeshBytes(cipherBytes)
                    ackIds.add(e.msgId)
                    continue
                }

                val text = if (e.groupId != null && (e.kind == "group_text" || e.kind == "group_image")) {
                    val groupId = e.groupId
                    runCatching {
                        val group = db.groupDao().findById(groupId)
                        val key = if (group != null) {
                            groupKey(group) ?: CryptoManager.deriveGroupAes128Key(groupId)
                        } else {
                            CryptoManager.deriveGroupAes128Key(groupId)
                        }
                        String(
                            CryptoManager.decryptAes128Gcm(
                                CryptoManager.decodeBase64(e.ciphertextB64),
                                key
                            ),
                            Charsets.UTF_8
                        )
                    }.getOrElse { "[Pesan grup terenkripsi]" }
                } else if (sender != null) {
                    runCatching {
                        val peerKey = CryptoManager.derivePeerAes128Key(me.privateKeyB64, sender.publicKeyB64)
                        String(
                            CryptoManager.decryptAes128Gcm(
                                CryptoManager.decodeBase64(e.ciphertextB64),
                                peerKey
                            ),
                            Charsets.UTF_8
                        )
                    }.getOrElse { "[Pesan terenkripsi]" }
                } else {
                    "[Pesan dari ${e.senderId}]"
                }

                // ── UNDANGAN GRUP: "x|groupId|namaGrup|anggotaCsv|kunciTerbungkusB64" ──
                if (e.kind == "group_invite") {
                    val parts = text.split("|")
                    val inviteGroupId = parts.getOrNull(1)?.trim()
                    val inviteGroupName = parts.getOrNull(2)?.trim()
                    val inviteMembersCsv = parts.getOrNull(3)?.trim() ?: ""
                    val wrappedKeyB64 = parts.getOrNull(4)?.trim() ?: ""
                    val groupKeyB64 = runCatching {
                        val inviter = sender ?: error("Pengirim grup tidak dikenal")
                        val peerKey = CryptoManager.derivePeerAes128Key(me.privateKeyB64, inviter.publicKeyB64)
                        CryptoManager.encodeBase64(
                            CryptoManager.unwrapGroupKey(CryptoManager.decodeBase64(wrappedKeyB64), peerKey)
                        )
                    }.getOrElse { "" }

                    if (!inviteGroupId.isNullOrBlank() && !inviteGroupName.isNullOrBlank()) {
                        val inviteMeshIdHex = CryptoManager.toHex(CryptoManager.deriveMeshId8BytesFromString(inviteGroupId))
                        // Kunci tak bisa dibuka: buat kunci grup baru
                        val keyB64 = groupKeyB64.ifBlank { CryptoManager.encodeBase64(CryptoManager.newGroupKey()) }
                        db.groupDao().upsert(
                            GroupEntity(inviteGroupId, inviteGroupName, inviteMeshIdHex, inviteMembersCsv, keyB64)
                        )
                        val inviterName = sender?.displayName ?: e.senderId
                        app.maybeNotifyIncomingMessage(
                            inviteGroupId,
                            inviteGroupName,
                            "$inviterName menambahkan Anda ke grup $inviteGroupName",
                            false,
                            false
                        )
                    }
                    ackIds.add(e.msgId)
                    continue
                }

                // Auto-persist grup jika pesan masuk ke grup yang belum dikenal lokal.
                if (e.groupId != null) {
                    val groupId = e.groupId
                    if (db.groupDao().findById(groupId) == null) {
                        val membersCsv = listOf(me.userId, e.senderId).distinct().joinToString(",")
                        db.groupDao().upsert(
                            GroupEntity(
                                groupId = groupId,
                                groupName = "Grup ${e.groupId}",
                                meshIdHex = CryptoManager.toHex(CryptoManager.deriveMeshId8BytesFromString(e.groupId)),
                                membersCsv = membersCsv
                            )
                        )
                    }
                }

                // ── PERMINTAAN LOKASI (location_req) — auto-respons atau bubble permintaan ──
                if (e.kind == "location_req") {
                    val globalAuto = _globalAutoLocation.value
                    val shouldAuto = LocationPrivacyPolicy.shouldAutoRespond(globalAuto, sender)

                    if (shouldAuto && sender != null) {
                        // Auto-respon: ambil GPS, enkripsi, kirim location_push
                        val gpsSnapshot = app.locationHelper.getHighAccuracySnapshot(timeoutMs = 3000L)
                        _myGps.value = gpsSnapshot
                        if (!gpsSnapshot.isDefaultFallback) {
                            val locJson = LocationPayload.encode(gpsSnapshot)
                            val peerKey = CryptoManager.derivePeerAes128Key(me.privateKeyB64, sender.publicKeyB64)
                            val cipherB64 = CryptoManager.encodeBase64(
                                CryptoManager.encryptAes128Gcm(locJson.toByteArray(Charsets.UTF_8), peerKey)
                            )
                            relay.sendEphemeralMessage(
                                msgId = "loc_${UUID.randomUUID()}",
                                senderId = me.userId,
                                receiverId = sender.userId,
                                ciphertextB64 = cipherB64,
                                kind = "location_push"
                            )
                            // ✨ Transparansi: hormati App Lock — jangan tumpahkan notifikasi bila terkunci.
                            if (!prefs.hasAppLock() || app.isAppUnlocked) {
                                app.locationHelper.showLocationTransparencyNotification(sender.displayName)
                            }
                            ackIds.add(e.msgId)
                            continue
                        }
                    }

                    // Fallback: bubble "minta lokasi"
                    if (sender != null) {
                        val locReqMsg = "${sender.displayName} meminta Anda membagikan lokasi."
                        val tsMs = e.createdAt * 1000.0
                        val isDupLoc = db.messageDao().hasCrossTransportDuplicate(
                            sender.userId, e.senderId, locReqMsg, false, tsMs.toLong() - 120_000L
                        )
                        if (!isDupLoc) {
                            val inserted = db.messageDao().insertIgnore(
                                MessageEntity(
                                    msgId = e.msgId,
                                    chatId = sender.userId,
                                    senderId = e.senderId,
                                    senderName = sender.displayName,
                                    textContent = locReqMsg,
                                    contentKind = "location_request",
                                    isIncoming = true,
                                    createdAt = tsMs.toLong(),
                                    syncedInternet = true
                                )
                            )
                            if (inserted > 0L) {
                                app.maybeNotifyIncomingMessage(sender.userId, sender.displayName, locReqMsg, false, false)
                            }
                        }
                    }
                    ackIds.add(e.msgId)
                    continue
                }

                // ── Lokasi masuk (location_push) ──
                if (e.kind == "location_push") {
                    val payload = LocationPayload.decode(text)
                    val chatId = e.groupId ?: e.senderId
                    val senderName = sender?.displayName ?: e.senderId
                    if (payload != null && payload.hasLocation) {
                        val tsMs = if (payload.timestampSeconds > 0) payload.timestampSeconds * 1000L else (e.createdAt * 1000.0).toLong()
                        if (sender != null) {
                            db.contactDao().updateLastLocation(
                                contactId = sender.userId,
                                latitude = payload.latitude,
                                longitude = payload.longitude,
                                accuracyM = payload.accuracyMeters,
                                tsMs = tsMs
                            )
                        }
                        val description = LocationPayload.describe(payload)
                        val inserted = db.messageDao().insertIgnore(
                            MessageEntity(
                                msgId = e.msgId,
                                chatId = chatId,
                                senderId = e.senderId,
                                isIncoming = true,
                                contentKind = "location_push",
                                textContent = description,
                                latitude = payload.latitude,
                                longitude = payload.longitude,
                                accuracyMeters = payload.accuracyMeters,
                                createdAt = tsMs,
                                senderName = senderName,
                                syncedInternet = true
                            )
                        )
                        if (inserted > 0L) {
                            app.maybeNotifyIncomingMessage(chatId, senderName, description, false, false)
                        }
                    }
                    ackIds.add(e.msgId)
                    continue
                }

                val chatId = e.groupId ?: e.senderId

                // ── HANDSHAKE PRESENCE (presence_check / presence_reply) ──
                if (e.kind == "presence_check" || e.kind == "presence_reply") {
                    if (sender != null) {
                        val peerKey = CryptoManager.derivePeerAes128Key(me.privateKeyB64, sender.publicKeyB64)
                        val plain = runCatching {
                            String(
                                CryptoManager.decryptAes128Gcm(CryptoManager.decodeBase64(e.ciphertextB64), peerKey),
                                Charsets.UTF_8
                            )
                        }.getOrElse { "" }

                        if (e.kind == "presence_check") {
                            // Balas ACK presence lewat relay
                            val ackMsg = "ONLINE_ACK:${text.removePrefix("ONLINE_CHECK:")}"
                            relay.sendEphemeralMessage(
                                msgId = "presence_reply_${UUID.randomUUID()}",
                                senderId = me.userId,
                                receiverId = e.senderId,
                                ciphertextB64 = CryptoManager.encodeBase64(
                                    CryptoManager.encryptAes128Gcm(ackMsg.toByteArray(Charsets.UTF_8), peerKey)
                                ),
                                kind = "presence_reply"
                            )
                        } else if (plain.startsWith("ONLINE_ACK:")) {
                            // Update status di UI
                            _peerOnlineStatus.update { it + (sender.userId to System.currentTimeMillis()) }
                        }
                    }
                    ackIds.add(e.msgId)
                    continue
                }

                // Persistensi dedup 2-arah agar tidak ada double-bubble
                if (e.kind == "chat_text" || e.kind == "group_text") {
                    val isCrossDup = db.messageDao().hasCrossTransportDuplicate(
                        chatId = chatId,
                        senderId = e.senderId,
                        textContent = text,
                        isIncoming = false,
                        sinceMs = System.currentTimeMillis() - 120_000L
                    )
                    if (isCrossDup) {
                        // Duplikat yang sudah dibaca lewat transport lain: kirim read receipt
                        val isReadDup = db.messageDao().hasReadCrossTransportDuplicate(
                            chatId, e.senderId, text, false, System.currentTimeMillis() - 120_000L
                        )
                        if (isReadDup) {
                            relay.sendReadReceipts(me.userId, listOf(e.msgId))
                        }
                        ackIds.add(e.msgId)
                        continue
                    }
                }

                val mediaFilePath = e.mediaB64?.let { b64 ->
                    val bytes = CryptoManager.decodeBase64(b64)
                    mediaFileInFilesDir("${e.msgId}.jpg")?.let { outFile ->
                        outFile.writeBytes(bytes)
                        outFile.absolutePath
                    }
                }
                val senderName = sender?.displayName ?: e.senderId
                val inserted = db.messageDao().insertIgnore(
                    MessageEntity(
                        msgId = e.msgId,
                        chatId = chatId,
                        senderId = e.senderId,
                        senderName = senderName,
                        textContent = text,
                        contentKind = when (e.kind) {
                            "chat_image", "group_image" -> "image"
                            "ping" -> "ping"
                            else -> "text"
                        },
                        mediaFilePath = mediaFilePath,
                        isIncoming = true,
                        createdAt = (1000 * e.createdAt).toLong(),
                        syncedInternet = true
                    )
                )
                if (inserted > 0L) {
                    app.maybeNotifyIncomingMessage(chatId, senderName, text, false, false, e.kind == "ping")
                }

                ackIds.add(e.msgId)
            }

            if (relay.sendDeliveryAck(me.userId, ackIds)) {
                db.messageDao().markAckSent(ackIds)
            }
        }

        // 2) Pull stories dan simpan ke database
        relay.pullStories(me.userId).forEach { s ->
            val sender = db.contactDao().findByUserId(s.senderId)
            val group = db.groupDao().findById(s.senderId)
            val key = if (group != null) {
                groupKey(group) ?: CryptoManager.deriveGroupAes128Key(s.senderId)
            } else {
                CryptoManager.deriveGroupAes128Key(s.senderId)
            }
            val raw = runCatching {
                String(
                    CryptoManager.decryptAes128Gcm(
                        CryptoManager.decodeBase64(s.ciphertextB64),
                        key
                    ),
                    Charsets.UTF_8
                )
            }.getOrElse { "Update Status" }

            val mediaPath = s.mediaB64?.let { b64 ->
                mediaFileInFilesDir("${s.storyId}.jpg")?.let { outFile ->
                    outFile.writeBytes(CryptoManager.decodeBase64(b64))
                    outFile.absolutePath
                }
            }

            val storyTs = (s.createdAt * 1000).toLong()
            db.storyDao().upsert(
                StoryEntity(
                    storyId = s.storyId,
                    senderId = s.senderId,
                    senderName = sender?.displayName ?: s.senderId,
                    textContent = raw,
                    mediaFilePath = mediaPath,
                    createdAt = storyTs,
                    expiresAt = storyTs + (24L * 60L * 60L * 1000L)
                )
            )
            relay.ackStory(me.userId, s.storyId)
        }
    }

    private fun mediaFileInFilesDir(fileName: String): File? {
        val base = app.filesDir.canonicalFile
        val outFile = File(app.filesDir, fileName)
        val resolved = outFile.canonicalFile
        return if (resolved.path.startsWith(base.path + File.separator)) outFile else null
    }

}
