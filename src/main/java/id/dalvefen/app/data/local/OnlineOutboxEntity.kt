package id.dalvefen.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

// Outbox persisten untuk pesan/media beramplop: ciphertext siap kirim
// beserta meta pesan dan data percobaan kirim ulang.
@Entity(tableName = "online_outbox")
data class OnlineOutboxEntity(
    @PrimaryKey val msgId: String,
    val localMsgId: String,
    val targetId: String,
    val groupId: String? = null,
    val kind: String,
    // base64 dari ciphertext
    val ciphertextB64: String,
    val mediaLocalPath: String? = null,
    val mediaMime: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val attempts: Int = 0,
    val lastAttemptAt: Long = 0,       // waktu percobaan kirim terakhir
    // Columns OnlineOutboxDao's SQL names: the chat the item belongs to, queue time, last try.
    val chatId: String = groupId ?: targetId,
    val queuedAt: Long = createdAt,
    val lastTryAt: Long = lastAttemptAt,
)
