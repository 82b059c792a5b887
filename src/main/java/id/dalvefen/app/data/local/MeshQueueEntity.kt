package id.dalvefen.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Antrian lokal paket yang menunggu dikirim lewat mesh atau diunggah lewat gateway.
 */
@Entity(tableName = "mesh_queue")
data class MeshQueueEntity(
    @PrimaryKey val msgIdHex: String,
    val rawPacketB64: String,          // paket ter-encode, dalam Base64
    val priority: Int,
    val ttlHops: Int,
    val msgType: Int,
    val localMsgId: String? = null,      // id pesan UI terkait
    val createdAt: Long = System.currentTimeMillis(),
    val nextTransmitAt: Long = System.currentTimeMillis(),
    val transmittedViaMesh: Boolean = false,
    val uploadedViaGateway: Boolean = false,
    val expectsAck: Boolean = false,
    val acked: Boolean = false,
    val attempts: Int = 0,             // jumlah percobaan kirim
    val expiresAt: Long = 0L,
)
