/*
 * Converts mesh packets to and from a fixed binary form: a 43-byte big-endian header followed by
 * an encrypted payload of at most 256 bytes. Encoding checks id sizes and priority, clamps TTL and
 * accuracy, scales coordinates to millionths of a degree and writes fields in one fixed order.
 * Decoding reads them back in that same order, masks them to unsigned values and only then
 * validates. MeshPacket holds the fields and derives hex ids and hop decrements, while
 * newRandomMsgId supplies fresh 8-byte ids from a shared SecureRandom.
 */
package id.dalvefen.app.mesh

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import kotlin.math.roundToInt

/**
 * Mesh Packet Binary Protocol (1024-byte MTU, big-endian).
 *
 * Wire layout: 43-byte fixed header (ending with payload_len) + payload_enc.
 * All multi-byte numeric fields are big-endian (network order).
 */
object MeshPacketCodec {
    /**
     * The header is 8+8+8 id bytes, 1 priority, 1 TTL, 4+4 coordinates, 2 accuracy, 4 timestamp, 1
     * type and 2 payload length, which adds up to 43.
     */
    const val MAX_PACKET_BYTES = 1024
    const val HEADER_BYTES = 43
    const val MAX_PAYLOAD_ENC_BYTES = 256

    const val PRIORITY_CRITICAL = 0x01
    const val PRIORITY_HIGH = 0x02
    const val PRIORITY_NORMAL = 0x03
    const val PRIORITY_CUSTOM_CHAT = 0x04

    const val MAX_TTL_HOPS = 15

    /** Panic beacon message type. */
    const val MSG_TYPE_LAST_GASP = 0x1E

    const val MIN_CUSTOM_CHAT_TTL_HOPS = 8

    /** TTL hops for custom Mesh Chat is clamped to at most 10 (not 15). */
    const val MAX_CUSTOM_CHAT_TTL_HOPS = 10

    /** Custom chat message type. */
    const val MSG_TYPE_CUSTOM_CHAT = 0x63

    const val MSG_TYPE_LOC_PUSH = 0x14
    const val MSG_TYPE_LOC_REQ = 0x15
    const val MSG_TYPE_PING_REQ = 0x28
    const val MSG_TYPE_PONG_ACK = 0x29
    const val MSG_TYPE_ACK = 0x2A
    const val MSG_TYPE_PING = 0x32

    /** Custom chat defaults to 10 hops; all other priorities use 15. */
    fun defaultTtlForPriority(priority: Int): Int =
        if (priority == PRIORITY_CUSTOM_CHAT) MAX_CUSTOM_CHAT_TTL_HOPS else MAX_TTL_HOPS

    /**
     * Ids are kept as raw 8-byte arrays, and encode rejects any other length.
     */
    data class MeshPacket(
        val msgId: ByteArray,
        val senderId: ByteArray,
        val targetId: ByteArray,
        val priority: Int,
        val ttlHops: Int,
        val latitude: Double,
        val longitude: Double,
        val accuracyMeters: Int,
        val timestampSeconds: Long,
        val msgType: Int,
        val payloadEnc: ByteArray,
    ) {
        /**
         * Each byte becomes two lowercase hex digits, so an 8-byte id gives a 16-character string;
         * the scheduler uses msgIdHex as its dedup key.
         */
        val msgIdHex: String get() = msgId.joinToString("") { String.format("%02x", it) }
        val senderIdHex: String get() = senderId.joinToString("") { String.format("%02x", it) }
        val targetIdHex: String get() = targetId.joinToString("") { String.format("%02x", it) }
        val hasLocation: Boolean get() = accuracyMeters > 0

        /**
         * Returns null once no hops remain; otherwise it returns a copy with one fewer hop, so 3
         * becomes 2.
         */
        fun decrementHop(): MeshPacket? {
            if (ttlHops <= 0) return null
            return copy(ttlHops = ttlHops - 1)
        }
    }

    private val random = SecureRandom()

    fun newRandomMsgId(): ByteArray = ByteArray(8).also { random.nextBytes(it) }

    fun encode(packet: MeshPacket): ByteArray {
        require(packet.msgId.size == 8) { "msg_id must be 8 bytes" }
        require(packet.senderId.size == 8) { "sender_id must be 8 bytes" }
        require(packet.targetId.size == 8) { "target_id must be 8 bytes" }
        require(packet.priority in PRIORITY_CRITICAL..PRIORITY_CUSTOM_CHAT) { "priority must be 1..4" }
        val custom = packet.priority == PRIORITY_CUSTOM_CHAT
        // Out-of-range TTL is clamped, not rejected: a custom chat TTL of 12 is sent as 10, a
        // normal TTL of 20 as 15, and -1 as 0.
        val clampedTtl = if (custom) {
            packet.ttlHops.coerceIn(0, MAX_CUSTOM_CHAT_TTL_HOPS)
        } else {
            packet.ttlHops.coerceIn(0, MAX_TTL_HOPS)
        }
        require(packet.payloadEnc.size <= MAX_PAYLOAD_ENC_BYTES) {
            "payload_enc exceeds $MAX_PAYLOAD_ENC_BYTES bytes (${packet.payloadEnc.size})"
        }
        val totalLen = HEADER_BYTES + packet.payloadEnc.size
        require(totalLen <= MAX_PACKET_BYTES) { "Mesh packet exceeds $MAX_PACKET_BYTES bytes ($totalLen)" }

        // Degrees are stored as signed millionths, so -6.2 becomes -6,200,000; roundToInt throws
        // on NaN.
        val latE6 = (packet.latitude * 1_000_000.0).roundToInt()
        val lonE6 = (packet.longitude * 1_000_000.0).roundToInt()
        val acc = packet.accuracyMeters.coerceIn(0, 0xFFFF)

        val buf = ByteBuffer.allocate(totalLen).order(ByteOrder.BIG_ENDIAN)
        buf.put(packet.msgId)
        buf.put(packet.senderId)
        buf.put(packet.targetId)
        buf.put(packet.priority.toByte())
        buf.put(clampedTtl.toByte())
        buf.putInt(latE6)
        buf.putInt(lonE6)
        buf.putShort(acc.toShort())
        // Only the low 32 bits are written, and decode reads them back unsigned, so values up to
        // 4,294,967,295 survive the round trip.
        buf.putInt(packet.timestampSeconds.toInt())
        buf.put(packet.msgType.toByte())
        buf.putShort(packet.payloadEnc.size.toShort())
        buf.put(packet.payloadEnc)
        return buf.array()
    }

    fun decode(raw: ByteArray): MeshPacket {
        require(raw.size <= MAX_PACKET_BYTES) { "Mesh packet exceeds $MAX_PACKET_BYTES bytes" }
        require(raw.size >= HEADER_BYTES) { "Mesh packet shorter than $HEADER_BYTES bytes" }
        val buf = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN)
        val msgId = ByteArray(8).also { buf.get(it) }
        val senderId = ByteArray(8).also { buf.get(it) }
        val targetId = ByteArray(8).also { buf.get(it) }
        // Masking with 0xFF and 0xFFFF turns the signed bytes and shorts from ByteBuffer into
        // unsigned values, so a stored 0xFF reads as 255, not -1.
        val priority = buf.get().toInt() and 0xFF
        val ttlHops = buf.get().toInt() and 0xFF
        val latE6 = buf.int
        val lonE6 = buf.int
        val acc = buf.short.toInt() and 0xFFFF
        val tsSeconds = buf.int.toLong() and 0xFFFFFFFFL
        val msgType = buf.get().toInt() and 0xFF
        val payloadLen = buf.short.toInt() and 0xFFFF

        require(priority in PRIORITY_CRITICAL..PRIORITY_CUSTOM_CHAT) { "Invalid priority $priority" }
        // These checks run after the whole header is read, and TTL is checked against 15 for every
        // priority.
        require(ttlHops <= MAX_TTL_HOPS) { "Invalid ttl_hops $ttlHops" }
        require(payloadLen <= MAX_PAYLOAD_ENC_BYTES) { "payload_enc exceeds $MAX_PAYLOAD_ENC_BYTES bytes" }
        // The payload must lie fully inside raw, and any bytes after it are not read.
        require(HEADER_BYTES + payloadLen <= raw.size) { "Truncated payload_enc" }

        val payloadEnc = ByteArray(payloadLen).also { buf.get(it) }
        return MeshPacket(
            msgId = msgId,
            senderId = senderId,
            targetId = targetId,
            priority = priority,
            ttlHops = ttlHops,
            latitude = latE6 / 1_000_000.0,
            longitude = lonE6 / 1_000_000.0,
            accuracyMeters = acc,
            timestampSeconds = tsSeconds,
            msgType = msgType,
            payloadEnc = payloadEnc,
        )
    }
}
