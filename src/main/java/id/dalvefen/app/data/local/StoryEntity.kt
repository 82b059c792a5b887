/*
 * One stored story row with its own 24-hour lifetime.
 */
package id.dalvefen.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "stories")
data class StoryEntity(
    @PrimaryKey val storyId: String,
    val senderId: String,
    val senderName: String,
    val text: String,                  // body teks
    val mediaLocalPath: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val expiresAt: Long = System.currentTimeMillis() + 86_400_000L, // 24h
)
