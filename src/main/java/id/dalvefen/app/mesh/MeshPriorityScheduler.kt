/*
 * Holds encoded mesh packets in a priority queue, admitting each message id only once and
 * releasing the head only after its jitter delay, unless the caller overrides that delay.
 */
package id.dalvefen.app.mesh

import java.util.PriorityQueue

class MeshPriorityScheduler {
    private val queue = PriorityQueue<QueuedMeshItem>()
    /**
     * Ids stay here after their items are polled or drained, so a repeated msg id is still refused
     * later.
     */
    private val seenIds = LinkedHashSet<String>()

    /** Dedup applies to every forwarded packet; returns false if its msg id was already seen. */
    @Synchronized
    fun enqueue(packet: MeshPacketCodec.MeshPacket, enqueuedAtMs: Long, jitterMs: Long): Boolean {
        val wire = MeshPacketCodec.encode(packet)
        if (!seenIds.add(packet.msgIdHex)) return false
        queue += QueuedMeshItem(
            packet = packet,
            wire = wire,
            enqueuedAtMs = enqueuedAtMs,
            readyAtMs = enqueuedAtMs + jitterMs,
        )
        return true
    }

    @Synchronized
    fun hasSeen(msgIdHex: String): Boolean = seenIds.contains(msgIdHex)

    @Synchronized
    fun pollNext(nowMs: Long, ignoreReadyDelay: Boolean = false): QueuedMeshItem? {
        val head = queue.peek() ?: return null
        // Only the head is checked: with readyAtMs 500 and nowMs 400 nothing is returned, even if
        // a later item is already ready.
        if (!ignoreReadyDelay && head.readyAtMs > nowMs) return null
        return queue.poll()
    }

    @Synchronized
    fun drainAllByPriority(): List<QueuedMeshItem> {
        val drained = mutableListOf<QueuedMeshItem>()
        while (queue.isNotEmpty()) {
            drained += queue.poll()
        }
        return drained
    }

    @Synchronized
    fun size(): Int = queue.size
}
