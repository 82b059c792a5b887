/*
 * Room access to the groups table: a name-sorted Flow for observers, lookups by groupId or
 * meshGroupHex, and writes that upsert, delete, toggle the lock flag or set a key once.
 */
package id.dalvefen.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupDao {

    @Query("SELECT * FROM groups ORDER BY name ASC")
    fun observeAll(): Flow<List<GroupEntity>>

    @Query("SELECT * FROM groups WHERE groupId = :groupId LIMIT 1")
    suspend fun findById(groupId: String): GroupEntity?

    @Query("SELECT * FROM groups WHERE meshGroupHex = :meshHex LIMIT 1")
    suspend fun findByMeshHex(meshHex: String): GroupEntity?

    @Query("SELECT * FROM groups")
    suspend fun getAll(): List<GroupEntity>

    /**
     * REPLACE makes this insert-or-overwrite on the groupId primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(group: GroupEntity)

    @Query("DELETE FROM groups WHERE groupId = :groupId")
    suspend fun deleteByGroupId(groupId: String)

    @Query("UPDATE groups SET isLocked = :locked WHERE groupId = :groupId")
    suspend fun setLocked(groupId: String, locked: Boolean)

    /**
     * The empty-string condition means an existing key is never overwritten; a second call changes
     * nothing.
     */
    @Query("UPDATE groups SET groupKeyB64 = :key WHERE groupId = :groupId AND groupKeyB64 = ''")
    suspend fun saveGroupKeyIfMissing(groupId: String, key: String)

    /** Ganti seluruh daftar grup. */
    @Transaction
    suspend fun replaceAll(rows: List<GroupEntity>) {
        // Existing rows are deleted one by one before the new list is inserted, all in one
        // transaction; an empty list leaves the table empty.
        getAll().forEach { deleteByGroupId(it.groupId) }
        rows.forEach { upsert(it) }
    }
}
