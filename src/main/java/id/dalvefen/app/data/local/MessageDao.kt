/*
 * Room access to the messages table, which holds one row per chat message in both directions and
 * over both transports. Flow queries feed live screens: a chat's history, the latest message per
 * chat, unread counts and the EMR-prefixed emergency feed. Suspend queries serve background work:
 * duplicate checks across transports, media-path collection, backup and restore, and the pending
 * lists for online sending and read receipts. The deliveryStatus updates are guarded so a
 * message's status only moves forward (0 queued, 1 relay, 2 delivered, 3 read). The one exception
 * is markOutgoingRead, which always writes 3.
 */
package id.dalvefen.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY timestamp ASC")
    fun observeChat(chatId: String): Flow<List<MessageEntity>>

    /**
     * For each chat, this joins back to the row whose timestamp equals that chat's maximum. Two
     * messages sharing the newest timestamp both appear. There is no ORDER BY, so the order of
     * chats is unspecified.
     */
    @Query("""
        SELECT m.* FROM messages m
        INNER JOIN (
        SELECT chatId, MAX(timestamp) AS maxTs
        FROM messages
        GROUP BY chatId
        )
        s ON m.chatId = s.chatId AND m.timestamp = s.maxTs
    """)
    fun observeRecent(): Flow<List<MessageEntity>>

    @Query("SELECT chatId, COUNT(*) AS unreadCount FROM messages WHERE isIncoming = 1 AND isRead = 0 GROUP BY chatId")
    fun observeUnreadCounts(): Flow<List<ChatUnreadCount>>

    /**
     * A message counts as an emergency-feed item only by its msgId starting with "EMR-". SQLite
     * LIKE ignores ASCII case, so "emr-" also matches.
     */
    @Query("SELECT COUNT(*) FROM messages WHERE msgId LIKE 'EMR-%'")
    fun observeEmergencyFeedTotal(): Flow<Int>

    @Query("SELECT * FROM messages WHERE msgId LIKE 'EMR-%' ORDER BY timestamp DESC LIMIT :limit")
    fun observeEmergencyFeed(limit: Int): Flow<List<MessageEntity>>

    @Query("SELECT * FROM messages WHERE isIncoming = 1 AND isRead = 0 AND chatId = :chatId ORDER BY timestamp ASC")
    suspend fun unreadMessagesForChat(chatId: String): List<MessageEntity>

    /**
     * On a msgId conflict the existing row is kept unchanged and Room returns -1 instead of a row
     * id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(message: MessageEntity): Long

    /**
     * Matching is by content (chat, sender, body, transport flag, time window) rather than msgId,
     * so the same text arriving under different ids is still found.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM messages WHERE chatId = :chatId AND senderId = :senderId AND body = :body AND viaMesh = :viaMesh AND timestamp >= :sinceTs AND isIncoming = 1)")
    suspend fun hasCrossTransportDuplicate(
        chatId: String,
        senderId: String,
        body: String,
        viaMesh: Boolean,
        sinceTs: Long,
    ): Boolean

    /**
     * This is the same content match, but it counts only rows already marked read.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM messages WHERE chatId = :chatId AND senderId = :senderId AND body = :body AND viaMesh = :viaMesh AND timestamp >= :sinceTs AND isIncoming = 1 AND isRead = 1)")
    suspend fun hasReadCrossTransportDuplicate(
        chatId: String,
        senderId: String,
        body: String,
        viaMesh: Boolean,
        sinceTs: Long,
    ): Boolean

    @Query("SELECT mediaLocalPath FROM messages WHERE chatId = :chatId AND mediaLocalPath IS NOT NULL")
    suspend fun mediaPathsForChat(chatId: String): List<String>

    /**
     * Unlike mediaPathsForChat, this drops duplicates and empty strings.
     */
    @Query("SELECT DISTINCT mediaLocalPath FROM messages WHERE mediaLocalPath IS NOT NULL AND mediaLocalPath != ''")
    suspend fun allMediaPaths(): List<String>

    @Query("DELETE FROM messages WHERE chatId = :chatId")
    suspend fun deleteChat(chatId: String)

    @Query("DELETE FROM messages")
    suspend fun deleteAll()

    @Query("SELECT * FROM messages")
    suspend fun allForBackup(): List<MessageEntity>

    /** Mengganti seluruh isi tabel dengan [rows]. */
    @Transaction
    suspend fun replaceAll(rows: List<MessageEntity>) {
        // Both steps run in one transaction. If the list repeats a msgId, IGNORE keeps the first
        // row and skips the later ones.
        deleteAll()
        rows.forEach { insertIgnore(it) }
    }

    @Query("SELECT * FROM messages WHERE msgId = :msgId LIMIT 1")
    suspend fun findByMsgId(msgId: String): MessageEntity?

    @Query("UPDATE messages SET ackSent = 1 WHERE msgId IN (:msgIds)")
    suspend fun markAckSent(msgIds: List<String>)

    /**
     * Every row in the chat is flagged, outgoing ones included, not only the incoming rows counted
     * as unread.
     */
    @Query("UPDATE messages SET isRead = 1 WHERE chatId = :chatId")
    suspend fun markChatRead(chatId: String)

    /**
     * The readReceiptSent = 0 guard makes repeated calls for the same ids no-ops.
     */
    @Query("UPDATE messages SET readReceiptSent = 1 WHERE msgId IN (:msgIds) AND readReceiptSent = 0")
    suspend fun markReadReceiptsSent(msgIds: List<String>)

    /**
     * Only rows still at 0 move to 1, so a delivered (2) or read (3) row is never pulled back.
     */
    @Query("UPDATE messages SET deliveryStatus = 1 WHERE msgId IN (:msgIds) AND deliveryStatus = 0")
    suspend fun markSentToRelay(msgIds: List<String>)

    /**
     * Rows at 0 or 1 become 2; a row already at 3 stays at 3.
     */
    @Query("UPDATE messages SET deliveryStatus = 2 WHERE msgId IN (:msgIds) AND deliveryStatus < 2")
    suspend fun markDelivered(msgIds: List<String>)

    @Query("UPDATE messages SET deliveryStatus = 2 WHERE msgId = :msgId AND deliveryStatus < 2")
    suspend fun markDeliveredById(msgId: String)

    /**
     * There is no guard, so any current status becomes 3.
     */
    @Query("UPDATE messages SET deliveryStatus = 3 WHERE msgId IN (:msgIds)")
    suspend fun markOutgoingRead(msgIds: List<String>)

    /** Pesan keluar online yang belum terkirim ke relay. */
    @Query(
        """
        SELECT * FROM messages
        WHERE isIncoming = 0 AND viaMesh = 0 AND deliveryStatus = 0
        ORDER BY timestamp ASC
        LIMIT 300
        """,
    )
    /**
     * At most 300 of the oldest rows come back; the rest wait for a later call.
     */
    suspend fun pendingOutgoingOnline(): List<MessageEntity>

    @Query(
        """
        SELECT * FROM messages
        WHERE isIncoming = 1 AND viaMesh = 0 AND isRead = 0 AND readReceiptSent = 0
        ORDER BY timestamp ASC
        LIMIT 200
        """,
    )
    /**
     * readReceiptSent defaults to true, so only rows inserted with it explicitly false are
     * returned, capped at the oldest 200.
     */
    suspend fun pendingOnlineReadReceipts(): List<MessageEntity>
}
