/*
 * The app's Room database over the six tables: contacts, messages, groups, stories, the online
 * outbox and the mesh queue. getInstance hands out one instance per process.
 */
package id.dalvefen.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        ContactEntity::class, MessageEntity::class, GroupEntity::class,
        StoryEntity::class, OnlineOutboxEntity::class, MeshQueueEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun contactDao(): ContactDao
    abstract fun messageDao(): MessageDao
    abstract fun groupDao(): GroupDao
    abstract fun storyDao(): StoryDao
    abstract fun onlineOutboxDao(): OnlineOutboxDao

    /** Served by the committed MeshQueueDao_Impl, so Room generates no twin of it. */
    fun meshQueueDao(): MeshQueueDao = MeshQueueDao_Impl(this)

    companion object {
        @Volatile private var instance: Pair<Context, AppDatabase>? = null

        /**
         * One database per application; a new application (as each Robolectric test has) gets
         * a fresh one and the old one is closed.
         */
        fun getInstance(context: Context): AppDatabase = synchronized(this) {
            val app = context.applicationContext
            instance?.takeIf { it.first === app }?.second
                ?: Room.databaseBuilder(app, AppDatabase::class.java, "dalvefen.db").build()
                    .also { instance?.second?.close(); instance = app to it }
        }
    }
}
