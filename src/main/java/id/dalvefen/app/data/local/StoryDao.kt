/*
 * Room access to the stories table, where the live list, cleanup and backup all go by expiresAt
 * against a caller-given now, and writes overwrite rows that share a storyId.
 */
package id.dalvefen.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface StoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(story: StoryEntity)

    /**
     * Strict > means a story whose expiresAt equals now is already hidden, matching
     * deleteExpired's <= cutoff.
     */
    @Query("SELECT * FROM stories WHERE expiresAt > :now ORDER BY createdAt DESC")
    fun observeActive(now: Long): Flow<List<StoryEntity>>

    @Query("DELETE FROM stories WHERE expiresAt <= :now")
    suspend fun deleteExpired(now: Long)

    // Status kamu sendiri aja (cerita orang lain ga di-backup).
    @Query("SELECT * FROM stories WHERE senderId = 'kamu' OR senderId = '__self__'")
    suspend fun allForBackup(): List<StoryEntity>

    /**
     * Rows with a new storyId are added and matching ones overwritten; other rows stay.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun replaceAll(rows: List<StoryEntity>)
}
