/*
 * Room access to the contacts table: a name-sorted Flow for observers, lookups by userId or mesh
 * id, and writes that upsert, delete, toggle the lock or auto-location flag, or store the last
 * known location.
 */
package id.dalvefen.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {

    @Query("SELECT * FROM contacts ORDER BY displayName COLLATE NOCASE ASC")
    fun observeAll(): Flow<List<ContactEntity>>

    @Query("SELECT * FROM contacts")
    suspend fun getAll(): List<ContactEntity>

    @Query("SELECT * FROM contacts WHERE userId = :userId LIMIT 1")
    suspend fun findByUserId(userId: String): ContactEntity?

    /** Mesh ids are hex, so upper- and lower-case forms name the same contact. */
    @Query("SELECT * FROM contacts WHERE meshIdHex = :meshIdHex COLLATE NOCASE LIMIT 1")
    suspend fun findByMeshId(meshIdHex: String): ContactEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(contact: ContactEntity)

    @Query("DELETE FROM contacts WHERE userId = :userId")
    suspend fun deleteByUserId(userId: String)

    @Query("UPDATE contacts SET isLocked = :locked WHERE userId = :userId")
    suspend fun setLocked(userId: String, locked: Boolean)

    @Query("UPDATE contacts SET allowAutoLocation = :allowed WHERE userId = :userId")
    suspend fun setAutoLocationAllowed(userId: String, allowed: Boolean)

    /** tsMs is epoch milliseconds. */
    @Query(
        """
        UPDATE contacts SET lastKnownLat = :latitude, lastKnownLon = :longitude,
        lastLocationAccuracyM = :accuracyM, lastLocationTimestamp = :tsMs
        WHERE userId = :contactId
        """
    )
    suspend fun updateLastLocation(contactId: String, latitude: Double, longitude: Double, accuracyM: Int, tsMs: Long)

    /** Ganti seluruh daftar kontak. */
    @Transaction
    suspend fun replaceAll(rows: List<ContactEntity>) {
        getAll().forEach { deleteByUserId(it.userId) }
        rows.forEach { upsert(it) }
    }
}
