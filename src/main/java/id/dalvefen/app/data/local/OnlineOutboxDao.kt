/*
 * Room access to online_outbox, the queue of messages waiting to go out over the online path.
 * Items are enqueued, read back oldest first in batches, have attempts counted per msgId and are
 * removed by msgId once handled. They can also be cleared per chat, backed up, or wholly replaced
 * on restore.
 */
package id.dalvefen.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface OnlineOutboxDao {
    /**
     * This returns the oldest 200 items by queuedAt; newer ones wait for a later call.
     */
    @Query("SELECT * FROM online_outbox ORDER BY queuedAt ASC LIMIT 200")
    suspend fun pending(): List<OnlineOutboxEntity>

    @Query("SELECT COUNT(*) FROM online_outbox")
    fun observePendingCount(): Flow<Int>

    /**
     * On a key conflict the old row is deleted and the new entity stored in full, so its own
     * attempts and lastTryAt values replace the old ones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun enqueue(item: OnlineOutboxEntity): Long

    @Query("DELETE FROM online_outbox WHERE msgId = :msgId")
    suspend fun remove(msgId: String)

    @Query("DELETE FROM online_outbox WHERE chatId = :chatId")
    suspend fun deleteForChat(chatId: String)

    @Query("SELECT EXISTS(SELECT 1 FROM online_outbox WHERE msgId = :msgId)")
    suspend fun exists(msgId: String): Boolean

    @Query("SELECT * FROM online_outbox")
    suspend fun allForBackup(): List<OnlineOutboxEntity>

    /**
     * This does nothing when no row has that msgId.
     */
    @Query("UPDATE online_outbox SET attempts = attempts + 1, lastTryAt = :ts WHERE msgId = :msgId")
    suspend fun recordAttempt(msgId: String, ts: Long)

    @Query("DELETE FROM online_outbox")
    suspend fun clearAll()

    /** Mengganti seluruh isi tabel dengan [rows]. */
    @Transaction
    suspend fun replaceAll(rows: List<OnlineOutboxEntity>) {
        // Clearing and refilling run in one transaction, so if an insert fails the old contents
        // are restored.
        clearAll()
        rows.forEach { enqueue(it) }
    }
}
