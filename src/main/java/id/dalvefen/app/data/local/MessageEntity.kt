/*
 * A single chat message row keyed by msgId, shared by incoming and outgoing messages and by mesh
 * and online delivery. It also holds optional media path and location, read and ack flags, and the
 * outgoing delivery status that MessageDao advances.
 */
package id.dalvefen.app.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * These indexes back the DAO's filters on chatId and senderId and its ordering and MAX on
 * timestamp.
 */
@Entity(
    tableName = "messages",
    indices = [Index("chatId"), Index("timestamp"), Index("senderId")],
)
data class MessageEntity(
    @PrimaryKey val msgId: String,
    val chatId: String,
    val senderId: String,
    val senderName: String,
    val body: String,
    val kind: String,
    val mediaLocalPath: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracyM: Int? = null,
    val priority: Int = 3,
    val viaMesh: Boolean = false,
    val timestamp: Long = System.currentTimeMillis(),
    val isIncoming: Boolean = false,
    val isRead: Boolean = false,
    /** true bila tanda dibaca sudah dikirim atau tidak diperlukan. */
    val readReceiptSent: Boolean = true,
    /** true setelah ack untuk pesan masuk dikirim. */
    val ackSent: Boolean = false,
    /** Status pengiriman pesan keluar. 0 = antri, 1 = terkirim ke relay, 2 = diterima penerima, 3 = dibaca. */
    val deliveryStatus: Int = 0,
)
