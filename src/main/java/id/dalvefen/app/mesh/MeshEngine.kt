/*
 * The offline protocol engine. Outgoing messages become MeshPacketCodec packets (payload encrypted
 * with the pairwise key for a contact or the group key for a group; a broadcast to everyone nearby
 * carries its text in the clear, since no key is shared with strangers) and wait in mesh_queue.
 * pumpMeshQueue sends due rows through payloadBroadcaster: a row that reached no transport stays
 * queued, a row that expects an ack comes back with growing delays until the ack arrives, any other
 * row is sent once. handleIncomingMeshBytes drops packets already seen (the same packet arrives
 * over several transports), stores and acks what is addressed to this device, answers probes and
 * location requests, and relays everything else with one hop less after a random jitter. The
 * provider lambdas are read on every use; alerts are only reported, never posted here.
 */
package id.dalvefen.app.mesh

import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.crypto.LocalIdentity
import id.dalvefen.app.data.local.ContactDao
import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.data.local.GroupDao
import id.dalvefen.app.data.local.GroupEntity
import id.dalvefen.app.data.local.MeshQueueDao
import id.dalvefen.app.data.local.MeshQueueEntity
import id.dalvefen.app.data.local.MessageDao
import id.dalvefen.app.data.local.MessageEntity
import id.dalvefen.app.location.GpsSnapshot
import id.dalvefen.app.location.LocationPayload
import id.dalvefen.app.location.LocationPrivacyPolicy
import id.dalvefen.app.mesh.MeshPacketCodec.MeshPacket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class MeshEngine(
    private val myIdentityProvider: () -> LocalIdentity,
    private val autoFulfillEnabled: () -> Boolean,
    private val contactDao: ContactDao,
    private val messageDao: MessageDao,
    private val meshQueueDao: MeshQueueDao,
    private val localLocationProvider: () -> GpsSnapshot,
    private val onLocationSharedThroughMesh: (requester: ContactEntity) -> Unit,
    private val payloadBroadcaster: (raw: ByteArray) -> Int,
    private val unknownPeerResolver: suspend (meshIdHex: String) -> ContactEntity?,
    private val onChatMessageAlert: (chatId: String, senderName: String, bodyPreview: String, isUrgent: Boolean, isPing: Boolean) -> Unit,
    private val groupDao: GroupDao,
    private val onPeerProbeResult: (senderMeshHex: String, hops: Int, requestIdHex: String) -> Unit,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) {
    private val scheduler = MeshPriorityScheduler()
    private val cooldown = CooldownManager(clockMs)

    /** Msg ids handled lately, oldest first; capped at SEEN_CAPACITY. */
    private val seenIds = LinkedHashSet<String>()

    /** When this device last acked or answered a msg id, so a retransmission is answered again. */
    private val lastReplyAt = ConcurrentHashMap<String, Long>()

    // ---- sending ----

    /** Emergency preset with this device's last GPS fix in the header; null target = everyone nearby. */
    suspend fun enqueueOutgoingPreset(
        preset: PresetMessageItem,
        targetPeer: ContactEntity?,
        priority: Int = preset.priority,
        msgType: Int = preset.code,
    ): Result<MeshPacket> = runCatching {
        val me = myIdentityProvider()
        originate(
            msgType = msgType,
            priority = priority,
            targetId = targetIdOf(targetPeer),
            payload = seal(preset.text.toByteArray(Charsets.UTF_8), targetPeer, me),
            expectsAck = targetPeer != null,
            location = localLocationProvider(),
        )
    }

    suspend fun enqueueCustom15WordChat(text: String, targetPeer: ContactEntity?): Result<MeshPacket> = runCatching {
        val clean = validated(text)
        val me = myIdentityProvider()
        val localId = "mesh_${UUID.randomUUID()}"
        val packet = originate(
            msgType = MeshPacketCodec.MSG_TYPE_CUSTOM_CHAT,
            priority = MeshPacketCodec.PRIORITY_CUSTOM_CHAT,
            targetId = targetIdOf(targetPeer),
            payload = seal(clean.toByteArray(Charsets.UTF_8), targetPeer, me),
            expectsAck = targetPeer != null,
            localMsgId = localId,
        )
        if (targetPeer != null) storeOutgoing(localId, targetPeer.userId, me, clean, "text")
        packet
    }

    /**
     * The packet goes to the group's mesh id under the group key; emergencyExpansion widens its
     * reach from 8 to 10 hops. With messageId given the caller already stored the message, so no
     * row is added here; ttlMs > 0 makes the queued row expire after that long.
     */
    suspend fun enqueueCustomGroupMeshChat(
        text: String,
        group: GroupEntity,
        emergencyExpansion: Boolean = false,
        ttlMs: Long = 0L,
        messageId: String? = null,
    ): Result<MeshPacket> = runCatching {
        val clean = validated(text)
        val me = myIdentityProvider()
        val localId = messageId ?: "mesh_${UUID.randomUUID()}"
        val packet = originate(
            msgType = MeshPacketCodec.MSG_TYPE_CUSTOM_CHAT,
            priority = MeshPacketCodec.PRIORITY_CUSTOM_CHAT,
            targetId = hexToBytes(CryptoManager.resolveMeshIdHex(group.groupId, group.meshGroupHex)),
            payload = CryptoManager.encryptAes128Gcm(clean.toByteArray(Charsets.UTF_8), groupKey(group)),
            ttlHops = if (emergencyExpansion) MeshPacketCodec.MAX_CUSTOM_CHAT_TTL_HOPS else MeshPacketCodec.MIN_CUSTOM_CHAT_TTL_HOPS,
            expectsAck = false,
            localMsgId = localId,
            expiresAt = if (ttlMs > 0) clockMs() + ttlMs else 0L,
        )
        if (messageId == null) storeOutgoing(localId, group.groupId, me, clean, "text")
        packet
    }

    /** Mesh copy of a message the caller already sent over the relay and stored under messageId. */
    suspend fun enqueueHybridBridgeChat(text: String, target: ContactEntity, messageId: String): Result<MeshPacket> =
        runCatching {
            val clean = validated(text)
            originate(
                msgType = MeshPacketCodec.MSG_TYPE_CUSTOM_CHAT,
                priority = MeshPacketCodec.PRIORITY_CUSTOM_CHAT,
                targetId = targetIdOf(target),
                payload = seal(clean.toByteArray(Charsets.UTF_8), target, myIdentityProvider()),
                expectsAck = true,
                localMsgId = messageId,
            )
        }

    suspend fun sendPing(target: ContactEntity): Result<MeshPacket> = runCatching {
        val me = myIdentityProvider()
        val localId = "ping_${UUID.randomUUID()}"
        val packet = originate(
            msgType = MeshPacketCodec.MSG_TYPE_PING,
            priority = MeshPacketCodec.PRIORITY_HIGH,
            targetId = targetIdOf(target),
            payload = seal(PING_TEXT.toByteArray(Charsets.UTF_8), target, me),
            expectsAck = true,
            localMsgId = localId,
        )
        storeOutgoing(localId, target.userId, me, PING_TEXT, "ping")
        packet
    }

    /**
     * Reachability probe: the returned packet's msgIdHex comes back as requestIdHex in
     * onPeerProbeResult when the peer answers. It is retried until answered, for two minutes.
     */
    suspend fun requestPeerStatus(target: ContactEntity): Result<MeshPacket> = runCatching {
        originate(
            msgType = MeshPacketCodec.MSG_TYPE_PING_REQ,
            priority = MeshPacketCodec.PRIORITY_HIGH,
            targetId = targetIdOf(target),
            payload = ByteArray(0),
            expectsAck = true,
            expiresAt = clockMs() + PROBE_LIFETIME_MS,
            applyCooldown = false,
        )
    }

    /**
     * isBroadcast: the request is spread once without waiting for an ack (the relay carries the
     * same request); meshRequestId ties the queued row to the caller's request id.
     */
    suspend fun sendLocationRequest(
        targetPeer: ContactEntity,
        isBroadcast: Boolean = false,
        meshRequestId: String? = null,
    ): Result<MeshPacket> = runCatching {
        originate(
            msgType = MeshPacketCodec.MSG_TYPE_LOC_REQ,
            priority = MeshPacketCodec.PRIORITY_NORMAL,
            targetId = targetIdOf(targetPeer),
            payload = seal(LOC_REQ_TEXT.toByteArray(Charsets.UTF_8), targetPeer, myIdentityProvider()),
            expectsAck = !isBroadcast,
            localMsgId = meshRequestId,
        )
    }

    /** targetPeer null = everyone nearby; persistToDb stores the sent location in the chat. */
    suspend fun sendLocationPush(
        targetPeer: ContactEntity?,
        snapshot: GpsSnapshot,
        persistToDb: Boolean = false,
        messageIdOverride: String? = null,
    ): Result<MeshPacket> = runCatching {
        val me = myIdentityProvider()
        val localId = messageIdOverride ?: "loc_${UUID.randomUUID()}"
        val packet = originate(
            msgType = MeshPacketCodec.MSG_TYPE_LOC_PUSH,
            priority = MeshPacketCodec.PRIORITY_NORMAL,
            targetId = targetIdOf(targetPeer),
            payload = seal(LocationPayload.encode(snapshot).toByteArray(Charsets.UTF_8), targetPeer, me),
            expectsAck = targetPeer != null,
            localMsgId = localId,
            location = snapshot,
        )
        if (persistToDb && targetPeer != null) {
            storeOutgoing(
                localId, targetPeer.userId, me, LocationPayload.describe(LocationPayload.from(snapshot)),
                "location_push", snapshot,
            )
        }
        packet
    }

    /** Sends due rows: relayed packets whose jitter has passed first, then queued rows by priority. */
    suspend fun pumpMeshQueue() {
        val now = clockMs()
        while (true) {
            val item = scheduler.pollNext(now) ?: break
            if (payloadBroadcaster(item.wire) > 0) meshQueueDao.markTransmittedViaMesh(item.packet.msgIdHex)
        }
        val due = (meshQueueDao.pollReadyOriginated(now) + meshQueueDao.pollReadyRelay(now)).sortedBy { it.priority }
        for (row in due) {
            // Reaching no transport leaves the row as it is, so the next pump tries it again.
            if (payloadBroadcaster(CryptoManager.decodeBase64(row.rawPacketB64)) == 0) continue
            if (row.expectsAck) {
                val delay = (RETRY_BASE_MS shl row.attempts.coerceAtMost(4)).coerceAtMost(RETRY_MAX_MS)
                meshQueueDao.recordAttempt(row.msgIdHex, now + delay)
            } else {
                meshQueueDao.markTransmittedViaMesh(row.msgIdHex)
            }
        }
    }

    // ---- receiving ----

    suspend fun handleIncomingMeshBytes(raw: ByteArray) {
        val packet = runCatching { MeshPacketCodec.decode(raw) }.getOrNull() ?: return
        val me = myIdentityProvider()
        val myHex = CryptoManager.resolveMeshIdHex(me.userId, me.meshIdHex)
        // Our own packet coming back from a neighbour.
        if (packet.senderIdHex == myHex) return
        val id = packet.msgIdHex
        val toMe = packet.targetIdHex == myHex
        if (!markSeen(id) || meshQueueDao.hasSeen(id)) {
            // A retransmission means the sender missed our answer: answer again, at most every few
            // seconds (copies over other transports arrive together).
            val last = lastReplyAt[id]
            if (toMe && last != null && clockMs() - last >= REPLY_REPEAT_MS) reply(packet, replyTypeFor(packet.msgType))
            return
        }
        when {
            toMe -> if (!receiveAddressedToMe(packet, me)) forget(id)
            packet.targetId.contentEquals(BROADCAST_ID) -> {
                receive(packet, packet.payloadEnc, groupId = null)
                relay(packet)
            }
            else -> {
                groupDao.findByMeshHex(packet.targetIdHex)?.let { group ->
                    runCatching { CryptoManager.decryptAes128Gcm(packet.payloadEnc, groupKey(group)) }.getOrNull()
                        ?.let { receive(packet, it, groupId = group.groupId) }
                }
                relay(packet)
            }
        }
    }

    /** Returns false when the packet could not be read (unknown sender or wrong key). */
    private suspend fun receiveAddressedToMe(packet: MeshPacket, me: LocalIdentity): Boolean {
        when (packet.msgType) {
            MeshPacketCodec.MSG_TYPE_ACK -> {
                ackReceived(packet.payloadEnc)
                return true
            }
            MeshPacketCodec.MSG_TYPE_PONG_ACK -> {
                val requestIdHex = ackReceived(packet.payloadEnc) ?: return true
                onPeerProbeResult(packet.senderIdHex, hopsTravelled(packet), requestIdHex)
                return true
            }
            MeshPacketCodec.MSG_TYPE_PING_REQ -> {
                reply(packet, MeshPacketCodec.MSG_TYPE_PONG_ACK)
                return true
            }
        }
        val sender = senderOf(packet) ?: return false
        val plain = runCatching {
            CryptoManager.decryptAes128Gcm(packet.payloadEnc, pairKey(me, sender))
        }.getOrNull() ?: return false
        reply(packet, MeshPacketCodec.MSG_TYPE_ACK)
        if (packet.msgType == MeshPacketCodec.MSG_TYPE_LOC_REQ) {
            answerLocationRequest(packet, sender)
        } else {
            receive(packet, plain, groupId = null, knownSender = sender)
        }
        return true
    }

    /** Stores an incoming message (chat, ping, location or emergency) and reports it once. */
    private suspend fun receive(packet: MeshPacket, plain: ByteArray, groupId: String?, knownSender: ContactEntity? = null) {
        val sender = knownSender ?: senderOf(packet)
        val senderId = sender?.userId ?: packet.senderIdHex
        val senderName = sender?.displayName ?: "Perangkat ${packet.senderIdHex.take(6)}"
        val chatId = groupId ?: senderId
        val text = String(plain, Charsets.UTF_8)
        val now = clockMs()
        val row = when (packet.msgType) {
            MeshPacketCodec.MSG_TYPE_CUSTOM_CHAT -> {
                // The same text may already have come over the relay (hybrid bridge copy).
                if (messageDao.hasCrossTransportDuplicate(chatId, senderId, text, false, now - CROSS_DUP_WINDOW_MS)) return
                incomingRow("mesh_${packet.msgIdHex}", chatId, senderId, senderName, text, "text", packet, now)
            }
            MeshPacketCodec.MSG_TYPE_PING ->
                incomingRow("mesh_${packet.msgIdHex}", chatId, senderId, senderName, text, "ping", packet, now)
            MeshPacketCodec.MSG_TYPE_LOC_PUSH -> {
                val parsed = LocationPayload.decode(text)
                    ?: if (packet.hasLocation) LocationPayload.Parsed(packet.latitude, packet.longitude, packet.accuracyMeters, packet.timestampSeconds) else return
                val tsMs = if (parsed.timestampSeconds > 0) parsed.timestampSeconds * 1000L else now
                if (sender != null) {
                    contactDao.updateLastLocation(sender.userId, parsed.latitude, parsed.longitude, parsed.accuracyMeters, tsMs)
                }
                incomingRow("mesh_${packet.msgIdHex}", chatId, senderId, senderName, LocationPayload.describe(parsed), "location_push", packet, now)
                    .copy(latitude = parsed.latitude, longitude = parsed.longitude, accuracyM = parsed.accuracyMeters)
            }
            MeshPacketCodec.MSG_TYPE_LOC_REQ, MeshPacketCodec.MSG_TYPE_ACK, MeshPacketCodec.MSG_TYPE_PONG_ACK,
            MeshPacketCodec.MSG_TYPE_PING_REQ -> return
            // Everything else is an emergency status, preset, quick action or panic beacon; the
            // EMR- prefix puts it in the emergency feed.
            else -> incomingRow("EMR-${packet.msgIdHex}", chatId, senderId, senderName, text, "emergency", packet, now).let {
                if (packet.hasLocation) it.copy(latitude = packet.latitude, longitude = packet.longitude, accuracyM = packet.accuracyMeters) else it
            }
        }
        if (messageDao.insertIgnore(row) > 0) {
            onChatMessageAlert(
                chatId, senderName, row.body,
                row.kind == "emergency" && packet.priority <= MeshPacketCodec.PRIORITY_HIGH,
                packet.msgType == MeshPacketCodec.MSG_TYPE_PING,
            )
        }
    }

    private suspend fun answerLocationRequest(packet: MeshPacket, sender: ContactEntity) {
        if (LocationPrivacyPolicy.shouldAutoRespond(autoFulfillEnabled(), sender)) {
            val snapshot = localLocationProvider()
            if (!snapshot.isDefaultFallback) {
                originate(
                    msgType = MeshPacketCodec.MSG_TYPE_LOC_PUSH,
                    priority = MeshPacketCodec.PRIORITY_NORMAL,
                    targetId = packet.senderId,
                    payload = seal(LocationPayload.encode(snapshot).toByteArray(Charsets.UTF_8), sender, myIdentityProvider()),
                    expectsAck = true,
                    location = snapshot,
                    applyCooldown = false,
                )
                onLocationSharedThroughMesh(sender)
                return
            }
        }
        // Not answered automatically: the request shows as a bubble with "Kirim lokasi saya".
        val body = "${sender.displayName} meminta Anda membagikan lokasi."
        val row = incomingRow("mesh_${packet.msgIdHex}", sender.userId, sender.userId, sender.displayName, body, "location_request", packet, clockMs())
        if (messageDao.insertIgnore(row) > 0) onChatMessageAlert(sender.userId, sender.displayName, body, false, false)
    }

    /** Marks the acked row (payload = its 8-byte msg id) and its chat message delivered. */
    private suspend fun ackReceived(payload: ByteArray): String? {
        if (payload.size != 8) return null
        val ackedHex = CryptoManager.toHex(payload)
        val row = meshQueueDao.findByMsgIdHex(ackedHex)
        meshQueueDao.markAcked(ackedHex)
        row?.localMsgId?.let { messageDao.markDeliveredById(it) }
        return ackedHex
    }

    /** Relays a packet not (only) for this device: one hop less, after a random jitter. */
    private suspend fun relay(packet: MeshPacket) {
        val next = packet.decrementHop() ?: return
        val now = clockMs()
        val jitter = JitterCalculator.nextJitterMs(next.priority)
        if (!scheduler.enqueue(next, now, jitter)) return
        queue(next, expectsAck = false, localMsgId = null, expiresAt = 0L, nextTransmitAt = now + jitter)
    }

    private suspend fun reply(original: MeshPacket, msgType: Int) {
        originate(msgType, original.priority, original.senderId, original.msgId, expectsAck = false, applyCooldown = false)
        lastReplyAt[original.msgIdHex] = clockMs()
    }

    // ---- helpers ----

    private suspend fun originate(
        msgType: Int,
        priority: Int,
        targetId: ByteArray,
        payload: ByteArray,
        expectsAck: Boolean,
        ttlHops: Int = MeshPacketCodec.defaultTtlForPriority(priority),
        localMsgId: String? = null,
        expiresAt: Long = 0L,
        location: GpsSnapshot? = null,
        applyCooldown: Boolean = true,
    ): MeshPacket {
        val tier = CooldownTier.forMessage(priority, msgType)
        if (applyCooldown && !cooldown.canSend(tier)) {
            error("Tunggu ${(cooldown.remainingCooldownMs(tier) + 999L) / 1000L} detik sebelum mengirim lagi")
        }
        val me = myIdentityProvider()
        val fix = location?.takeUnless { it.isDefaultFallback }
        val now = clockMs()
        val packet = MeshPacket(
            msgId = MeshPacketCodec.newRandomMsgId(),
            senderId = hexToBytes(CryptoManager.resolveMeshIdHex(me.userId, me.meshIdHex)),
            targetId = targetId,
            priority = priority,
            ttlHops = ttlHops,
            latitude = fix?.latitude ?: 0.0,
            longitude = fix?.longitude ?: 0.0,
            accuracyMeters = fix?.accuracyMeters ?: 0,
            timestampSeconds = now / 1000L,
            msgType = msgType,
            payloadEnc = payload,
        )
        queue(packet, expectsAck, localMsgId, expiresAt, nextTransmitAt = now)
        if (applyCooldown) cooldown.recordSent(tier)
        return packet
    }

    private suspend fun queue(packet: MeshPacket, expectsAck: Boolean, localMsgId: String?, expiresAt: Long, nextTransmitAt: Long) {
        // encode also checks the payload size, so an oversized message fails before it is queued.
        val wire = MeshPacketCodec.encode(packet)
        meshQueueDao.insertIfNew(
            MeshQueueEntity(
                msgIdHex = packet.msgIdHex,
                rawPacketB64 = CryptoManager.encodeBase64(wire),
                priority = packet.priority,
                ttlHops = packet.ttlHops,
                msgType = packet.msgType,
                localMsgId = localMsgId,
                createdAt = clockMs(),
                nextTransmitAt = nextTransmitAt,
                expectsAck = expectsAck,
                expiresAt = expiresAt,
            )
        )
    }

    private suspend fun storeOutgoing(
        msgId: String, chatId: String, me: LocalIdentity, body: String, kind: String, fix: GpsSnapshot? = null,
    ) {
        messageDao.insertIgnore(
            MessageEntity(
                msgId = msgId,
                chatId = chatId,
                senderId = me.userId,
                senderName = me.displayName,
                body = body,
                kind = kind,
                latitude = fix?.latitude,
                longitude = fix?.longitude,
                accuracyM = fix?.accuracyMeters,
                viaMesh = true,
                timestamp = clockMs(),
            )
        )
    }

    private fun incomingRow(
        msgId: String, chatId: String, senderId: String, senderName: String, body: String, kind: String,
        packet: MeshPacket, now: Long,
    ) = MessageEntity(
        msgId = msgId,
        chatId = chatId,
        senderId = senderId,
        senderName = senderName,
        body = body,
        kind = kind,
        priority = packet.priority,
        viaMesh = true,
        timestamp = now,
        isIncoming = true,
    )

    private suspend fun senderOf(packet: MeshPacket): ContactEntity? =
        contactDao.findByMeshId(packet.senderIdHex) ?: unknownPeerResolver(packet.senderIdHex)

    private fun validated(text: String): String {
        val result = TrafficValidator.validateCustomOfflineChat(text)
        if (!result.isValid) error(result.errorMessage ?: "Pesan tidak valid")
        return text.trim()
    }

    private fun targetIdOf(contact: ContactEntity?): ByteArray =
        if (contact == null) BROADCAST_ID else hexToBytes(CryptoManager.resolveMeshIdHex(contact.userId, contact.meshIdHex))

    /** Encrypts for the contact; a broadcast (no contact) stays readable by everyone nearby. */
    private fun seal(plain: ByteArray, contact: ContactEntity?, me: LocalIdentity): ByteArray =
        if (contact == null) plain else CryptoManager.encryptAes128Gcm(plain, pairKey(me, contact))

    private fun pairKey(me: LocalIdentity, contact: ContactEntity): ByteArray =
        CryptoManager.derivePeerAes128Key(me.privateKeyB64, contact.publicKeyB64)

    private fun groupKey(group: GroupEntity): ByteArray =
        group.groupKeyB64.takeIf { it.isNotBlank() }?.let { CryptoManager.decodeBase64(it) }
            ?: CryptoManager.deriveGroupAes128Key(group.groupId)

    /** A direct neighbour counts as 1 hop; each relay took one hop off the sender's TTL. */
    private fun hopsTravelled(packet: MeshPacket): Int =
        (MeshPacketCodec.defaultTtlForPriority(packet.priority) - packet.ttlHops + 1).coerceAtLeast(1)

    private fun replyTypeFor(msgType: Int): Int =
        if (msgType == MeshPacketCodec.MSG_TYPE_PING_REQ) MeshPacketCodec.MSG_TYPE_PONG_ACK else MeshPacketCodec.MSG_TYPE_ACK

    /** False when the id was already seen. */
    private fun markSeen(id: String): Boolean = synchronized(seenIds) {
        if (!seenIds.add(id)) return false
        if (seenIds.size > SEEN_CAPACITY) seenIds.remove(seenIds.first())
        true
    }

    /** A packet that could not be read yet may be read when it comes again. */
    private fun forget(id: String) = synchronized(seenIds) { seenIds.remove(id) }

    private fun hexToBytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    companion object {
        /** Target id of a packet meant for everyone nearby. */
        val BROADCAST_ID = ByteArray(8)
        private const val PING_TEXT = "Ping!!"
        private const val LOC_REQ_TEXT = "LOC_REQ"
        private const val SEEN_CAPACITY = 4096
        private const val RETRY_BASE_MS = 5_000L
        private const val RETRY_MAX_MS = 60_000L
        private const val REPLY_REPEAT_MS = 5_000L
        private const val PROBE_LIFETIME_MS = 120_000L
        private const val CROSS_DUP_WINDOW_MS = 120_000L
    }
}
