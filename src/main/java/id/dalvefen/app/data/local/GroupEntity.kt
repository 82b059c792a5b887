/*
 * Room row for one group in the groups table, keyed by groupId; groupKeyB64 stays empty until a
 * key is saved.
 */
package id.dalvefen.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "groups")
data class GroupEntity(
    @PrimaryKey val groupId: String,
    val name: String,
    val meshGroupHex: String,
    val memberIdsCsv: String,
    val groupKeyB64: String = "",
    val isLocked: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
