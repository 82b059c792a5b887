/*
 * Room queries over mesh_queue, whose rows are either ORIGINATED or RELAY. Sending code polls
 * ready rows oldest-first by seenAt, marks them by msgIdHex as transmitted, uploaded or acked, and
 * defers retries through recordAttempt or reschedule; the count Flows report what is still
 * pending.
 */
package id.dalvefen.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MeshQueueDao {

    @Query("SELECT COUNT(*) FROM mesh_queue WHERE direction = 'ORIGINATED' AND transmittedViaMesh = 0")
    fun observePendingMeshCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM mesh_queue WHERE direction = 'ORIGINATED' AND uploadedViaGateway = 0")
    fun observePendingGatewayCount(): Flow<Int>

    /**
     * Rows whose nextAttemptAt is still in the future are skipped, so a delay set by recordAttempt
     * or reschedule holds them back.
     */
    @Query(
        """
        SELECT * FROM mesh_queue
        WHERE direction = 'ORIGINATED' AND transmittedViaMesh = 0 AND nextAttemptAt <= :now
        ORDER BY seenAt ASC
        LIMIT 100
        """
    )
    suspend fun pollReadyOriginated(now: Long): List<MeshQueueEntity>

    /**
     * This ignores nextAttemptAt and transmittedViaMesh, so a row already sent over mesh can still
     * wait for upload.
     */
    @Query(
        """
        SELECT * FROM mesh_queue
        WHERE direction = 'ORIGINATED' AND uploadedViaGateway = 0
        ORDER BY seenAt ASC
        LIMIT 100
        """
    )
    suspend fun pollPendingGatewayUpload(): List<MeshQueueEntity>

    /**
     * Relays stop once relayExpiresAt is reached, with at most 50 rows per poll.
     */
    @Query(
        """
        SELECT * FROM mesh_queue
        WHERE direction = 'RELAY' AND transmittedViaMesh = 0 AND relayExpiresAt > :now
        ORDER BY seenAt ASC
        LIMIT 50
        """
    )
    suspend fun pollReadyRelay(now: Long): List<MeshQueueEntity>

    @Query("SELECT * FROM mesh_queue")
    suspend fun allForBackup(): List<MeshQueueEntity>

    @Query("SELECT * FROM mesh_queue WHERE msgIdHex = :msgIdHex LIMIT 1")
    suspend fun findByMsgIdHex(msgIdHex: String): MeshQueueEntity?

    @Query("SELECT EXISTS(SELECT 1 FROM mesh_queue WHERE msgIdHex = :msgIdHex)")
    suspend fun hasSeen(msgIdHex: String): Boolean

    /**
     * With IGNORE, a conflicting row is left untouched and -1 is returned instead of a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfNew(entry: MeshQueueEntity): Long

    @Query("UPDATE mesh_queue SET transmittedViaMesh = 1 WHERE msgIdHex = :msgIdHex")
    suspend fun markTransmittedViaMesh(msgIdHex: String)

    @Query("UPDATE mesh_queue SET uploadedViaGateway = 1 WHERE msgIdHex = :msgIdHex")
    suspend fun markUploadedViaGateway(msgIdHex: String)

    /**
     * strftime('%s','now') gives whole seconds since the epoch, so multiplying by 1000 yields
     * milliseconds with a zero sub-second part.
     */
    @Query("UPDATE mesh_queue SET ackedAt = (strftime('%s', 'now') * 1000) WHERE msgIdHex = :msgIdHex")
    suspend fun markAcked(msgIdHex: String)

    @Query(
        "UPDATE mesh_queue SET attempts = attempts + 1, nextAttemptAt = :nextAt WHERE msgIdHex = :msgIdHex"
    )
    suspend fun recordAttempt(msgIdHex: String, nextAt: Long)

    @Query("UPDATE mesh_queue SET nextAttemptAt = :nextAt WHERE msgIdHex = :msgIdHex")
    suspend fun reschedule(msgIdHex: String, nextAt: Long)

    /**
     * Rows absent from the list are kept; only conflicting rows are overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun replaceAll(rows: List<MeshQueueEntity>)
}
