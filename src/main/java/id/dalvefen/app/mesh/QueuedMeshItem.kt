/*
 * One encoded packet waiting in MeshPriorityScheduler: the packet, its wire bytes, when it was
 * queued and when its jitter delay ends.
 */
package id.dalvefen.app.mesh

/**
 * Ordered by priority (1 = critical first), then by readyAtMs, then by enqueuedAtMs, which is the
 * order the scheduler's PriorityQueue releases items in.
 */
data class QueuedMeshItem(
    val packet: MeshPacketCodec.MeshPacket,
    val wire: ByteArray,
    val enqueuedAtMs: Long,
    val readyAtMs: Long,
) : Comparable<QueuedMeshItem> {
    override fun compareTo(other: QueuedMeshItem): Int =
        compareValuesBy(this, other, { it.packet.priority }, { it.readyAtMs }, { it.enqueuedAtMs })
}
