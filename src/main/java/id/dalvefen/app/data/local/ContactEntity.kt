/*
 * Room row for one contact in the contacts table, keyed by userId; the location columns stay null
 * until a fix is stored, and addedAt defaults to the creation time in epoch milliseconds.
 */
package id.dalvefen.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey val userId: String,
    val username: String,
    val displayName: String,
    val publicKeyB64: String,
    val meshIdHex: String,
    val avatarB64: String = "",
    val allowAutoLocation: Boolean = false,
    val lastKnownLat: Double? = null,
    val lastKnownLon: Double? = null,
    val lastLocationAccuracyM: Int? = null,
    val lastLocationTimestamp: Long? = null,
    val isLocked: Boolean = false,
    val addedAt: Long = System.currentTimeMillis()
)
